/*
 * MyBatis-Plus row of monitor_data_source, keyed by the id column. Its datasourceName is what
 * ExternalDataSource looks up in the datasource.<name>.* settings to build and cache a
 * JdbcTemplate.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("monitor_data_source")
@Data
@NoArgsConstructor
public class MonitorDataSource {
    @TableId("id")
    private String id;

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
