package weaver.monitor.bean;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 监控代理实例：an agent node as listed and checked by the platform, also the progress message sent to the page while agents are installed or updated.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorInfo {
    private String ip;
    private String port;
    private String machineId;
    private String machineName;
    private String monitorDir;
    /** the monitoragent row id */
    private String serverId;
    /** MonitorStatusEnum type */
    private Integer monitorStatus;
    /** NettyStatusEnum type */
    private Integer nettyStatus;
    private String version;
    private String errorMessage;
    private String message;
    private BigDecimal percent;
    private Boolean display;
    private Boolean highlight;
    private Integer type;
    private List<PermissionDTO> permissions;
}
