package weaver.monitor.cloudupgrade.mappertable.entity;

import lombok.Data;

/**
 * A script marked on the cloud upgrade page for a server (a row of CLOUD_MARK_SQL).
 */
@Data
public class CloudMarkSql {
    private String taskId;
    private String server_id;
    private String server_name;
    private String mark_sqlfilename;
    private String create_time;
}
