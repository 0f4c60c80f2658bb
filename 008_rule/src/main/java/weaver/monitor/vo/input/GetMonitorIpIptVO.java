/*
 * Filter for the monitored-service query; every field is a reference type that may be null, and
 * ips and serverIds carry several values.
 */
package weaver.monitor.vo.input;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 监控服务查询条件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GetMonitorIpIptVO {
    private String serverName;
    private List<String> ips;
    private String startTime;
    private String endTime;
    private Boolean robotStatus;
    private List<String> serverIds;
    private String search;
}
