package weaver.monitor.upgrade.infrastructure.dataobject;

import java.util.List;

import lombok.Data;

/**
 * A row of UP_PROCESS: the upgrade of one server within one task. processStatus holds the code of
 * UpProcess.ProcessStatusEnum; the jar lists are stored comma-joined.
 */
@Data
public class UpProcessDo {
    private String id;
    private String taskId;
    private String serverId;
    private String serverName;
    private String projectName;
    private String ip;
    private String serverPort;
    private int inMonitorMaster;
    private String dbtype;
    private int processStatus;
    private String pgCodes;
    private List<String> sourceJars;
    private List<String> targetJars;
    private String createTime;
}
