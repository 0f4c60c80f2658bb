package weaver.monitor.cloudupgrade.mappertable.entity;

import lombok.Data;

/**
 * Progress of one service in a cloud upgrade task (a row of CLOUD_UP_PROCESS): script and process
 * status, whether it was a full upgrade, and the message of failed nodes.
 */
@Data
public class CloudUPProcess {
    private String taskId;
    private String server_name;
    private String sqlexecute_status;
    private String process_status;
    private String upgradeFlag;
    private String failNodeMsg;
    private String create_time;
}
