package weaver.monitor.robot.server.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One of the ten processes using the most CPU (getProcessCpuTop10): CPU percent over its uptime
 * and resident memory formatted for display.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessCpuInfo {
    private Integer pid;
    private String processName;
    private Double cpuPercent;
    private String memUsage;
}
