/*
 * Access-control request carrying ip and network lists plus MonitorIpReq entries; open is a boxed
 * Boolean and may be null, and nothing here validates addresses.
 */
package weaver.monitor.vo.input;

import java.util.List;

import weaver.monitor.rule.common.entity.MonitorIpReq;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 访问控制：允许访问平台的 ip
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NetWorkReq {
    private List<String> ipList;
    private List<String> network;
    private Boolean open;
    private String remoteAddr;
    private List<MonitorIpReq> monitorIpReqs;
}
