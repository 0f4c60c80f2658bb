package weaver.monitor.rule.common.entity.remerge;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RemergeSplitDbRule {
    private Integer enable;

    private String taskId;

    private String tableType;

    private String dbName;

    private String splitTable;

    private String splitType;

    private String tableStatus;
}
