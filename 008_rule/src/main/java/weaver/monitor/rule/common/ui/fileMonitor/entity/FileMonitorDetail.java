package weaver.monitor.rule.common.ui.fileMonitor.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A watched file: its path, server, last md5 and compare state.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileMonitorDetail {
    private String id;
    private String fileName;
    private String md5;
    private String checkData;
    private String filePath;
    private String serverName;
    private String serverId;
    private String status;
    private String compareFlag;
    private String bakField1;
}
