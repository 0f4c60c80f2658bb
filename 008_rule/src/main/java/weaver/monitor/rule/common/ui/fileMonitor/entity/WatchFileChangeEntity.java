/*
 * Records one change to a watched file: where it happened (IP, server id and name), when, the
 * change type, and the file's path and name, all as strings.
 */
package weaver.monitor.rule.common.ui.fileMonitor.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One change seen on a watched file.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WatchFileChangeEntity {
    private String bakField;
    private String ip;
    private String changeDate;
    private String type;
    private String filePath;
    private String fileName;
    private String serverId;
    private String serverName;
}
