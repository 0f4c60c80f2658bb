package weaver.monitor.rule.common.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class OracleData {
    private String createTime;

    private String usedPercent;

    private String name;

    private String oracleName;
}
