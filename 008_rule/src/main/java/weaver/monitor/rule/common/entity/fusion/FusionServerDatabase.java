package weaver.monitor.rule.common.entity.fusion;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class FusionServerDatabase {
    private String fusionTable;

    private Integer fusionType;

    private String taskId;
}
