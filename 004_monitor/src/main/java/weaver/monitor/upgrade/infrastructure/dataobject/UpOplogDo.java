package weaver.monitor.upgrade.infrastructure.dataobject;

import lombok.Data;

/**
 * A row of UP_OPLOG: an operation done on a server during an upgrade task, by whom and when.
 */
@Data
public class UpOplogDo {
    private String taskId;
    private String serverId;
    private String serverName;
    private String showName;
    private String serverIp;
    private String serverPort;
    private String opIp;
    private String opDesc;
    private String opTime;
}
