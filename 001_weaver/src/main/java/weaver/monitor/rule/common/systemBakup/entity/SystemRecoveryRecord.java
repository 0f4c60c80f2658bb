package weaver.monitor.rule.common.systemBakup.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A restore of one service of a backup task: from which host and backup folder to which host and
 * folder, its status, error and times (system_recovery_record).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemRecoveryRecord {
    private String id;
    private String taskId;
    private String serverId;
    private String serverName;
    private String sourceIp;
    private String targetIp;
    private String backupPath;
    private String recoveryPath;
    private String status;
    private String errorMessage;
    private String startTime;
    private String endTime;
    private String deleted;
}
