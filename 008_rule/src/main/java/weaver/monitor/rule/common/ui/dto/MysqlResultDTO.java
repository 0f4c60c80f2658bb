/*
 * Bundles the runtimeTop and frequencyTop result lists into one value; unlike its neighbours it is
 * neither Serializable nor Jackson-annotated.
 */
package weaver.monitor.rule.common.ui.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MysqlResultDTO {
    private List<MysqlRuntimeDTO> runtimeTop;
    private List<MysqlFrequencyDTO> frequencyTop;
}
