package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * A FileChangeChainInfo as the page shows it: the jar lists joined into text and ip:port in one
 * column.
 */
@Data
public class FileChangeChainInfoVO {
    private String createTime;
    private String taskId;
    private String serverId;
    private String serverName;
    private String ip;
    private String port;
    private String ipPort;
    private String pgCode;
    private String pgName;
    private String pgLable;
    private String jarList;
    private String delHis;
    private String sourceJars;
    private String targetJars;
}
