/*
 * Row of table fusion_server_database that names a dbName and a fusionTable, with an Integer
 * fusionType, under a taskId; no key field is declared.
 */
package weaver.monitor.rule.common.entity.fusion;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("fusion_server_database")
@Data
@NoArgsConstructor
public class FusionServerDatabase {
    private String fusionTable;

    private Integer fusionType;

    private String taskId;

    private String dbName;
}
