package weaver.monitor.cloudupgrade.mappertable.entity;

import lombok.Data;

/**
 * Status of one service's scripts in a cloud upgrade task (a row of CLOUD_SERVICE_PROCESS).
 */
@Data
public class CloudServiceProcess {
    private String taskId;
    private String serviceName;
    private String dbType;
    private String status;
    private String create_time;
}
