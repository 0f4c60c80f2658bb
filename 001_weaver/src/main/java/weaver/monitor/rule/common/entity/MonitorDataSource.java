package weaver.monitor.rule.common.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MonitorDataSource {
    private String conditionFields;

    private String timeField;

    private String tableName;

    private String fields;

    private String querySql;

    private String className;

    private String type;

    private Integer queryWay;

    private String datasourceName;

    private Integer resultType;
}
