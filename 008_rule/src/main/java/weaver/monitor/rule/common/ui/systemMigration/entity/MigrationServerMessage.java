/*
 * Lombok bean whose fields are all strings, port, flags and times included. Each last* field pairs
 * with its unprefixed one: lastIp with ip, lastPort with port, and so on.
 */
package weaver.monitor.rule.common.ui.systemMigration.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A server of a migration: where it was (last*) and where it goes.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MigrationServerMessage {
    private String taskId;
    private String migration_uuid;
    private String serverName;
    private String productName;
    private String sourceFileName;
    private String xmx;
    private String lastIp;
    private String lastPort;
    private String lastMachineId;
    private String lastInstallPath;
    private String ip;
    private String port;
    private String machineId;
    private String installPath;
    private String isMasterNode;
    private String bakField;
    private String deleted;
    private String createTime;
}
