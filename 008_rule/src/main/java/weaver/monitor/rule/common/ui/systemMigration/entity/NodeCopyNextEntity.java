package weaver.monitor.rule.common.ui.systemMigration.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A server to copy to the next node of a migration.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NodeCopyNextEntity {
    private String taskId;
    private String ip;
    private String serverName;
}
