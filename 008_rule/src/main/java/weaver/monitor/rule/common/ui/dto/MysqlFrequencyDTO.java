package weaver.monitor.rule.common.ui.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A statement text and how many sessions run it now.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MysqlFrequencyDTO {
    private String info;
    private String count;
}
