package weaver.monitor.upgrade.domain;

import java.util.List;

import lombok.Data;

/**
 * How the jars of one server changed in one upgrade: the package's jar list and deletions, and the
 * server's jars before and after.
 */
@Data
public class FileChangeChainInfo {
    private String createTime;
    private String taskId;
    private String serverId;
    private String serverName;
    private String ip;
    private String port;
    private String pgCode;
    private String pgName;
    private String pgLable;
    private List<String> jarList;
    private List<String> delHis;
    private List<String> sourceJars;
    private List<String> targetJars;
}
