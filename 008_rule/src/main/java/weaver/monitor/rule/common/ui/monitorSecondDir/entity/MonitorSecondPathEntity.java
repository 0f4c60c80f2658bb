/*
 * Lombok data holder for one monitored second-level path, with its create and update times and a
 * deleted flag, all kept as strings.
 */
package weaver.monitor.rule.common.ui.monitorSecondDir.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A second directory to monitor.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MonitorSecondPathEntity {
    private String secondPath;
    private String createTime;
    private String updateTime;
    private String deleted;
}
