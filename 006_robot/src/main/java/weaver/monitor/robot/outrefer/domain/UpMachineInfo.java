package weaver.monitor.robot.outrefer.domain;

import lombok.Data;

/**
 * The machine of an upgrade server (UpServerInfo): id, name, type, ip, sort order and enabled
 * flag, as the server sends them.
 */
@Data
public class UpMachineInfo {
    private String id;
    private String machineName;
    private String machineType;
    private String ip;
    private int sortOrder;
    private String enable;
}
