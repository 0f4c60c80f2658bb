package weaver.monitor.cloudupgrade.mappertable.entity;

import lombok.Data;

/**
 * A failure of a cloud upgrade on a server (a row of CLOUD_UPGRADE_ERROR): the message, and for a
 * script failure the script and its failing content.
 */
@Data
public class CloudUpgradeError {
    private String taskId;
    private String server_id;
    private String server_name;
    private String ip;
    private String error_msg;
    private String sqlfilename;
    private String error_msg_sqlConetnt;
    private String create_time;
}
