package weaver.monitor.rule.common.ui.systemMigration.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A nacos config item of a migration task: its data id and the source and new ip.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NacosMessage {
    private String taskId;
    private String serverName;
    private String sourceIp;
    private String nowIp;
    private String data_id;
    private String createTime;
}
