/*
 * Plain data record for one slave node: its server name, IP, order, node id and port, plus the
 * master IP and port it connects to.
 */
package weaver.monitor.rule.common.ui.vo.leveldb;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WeaverImLeveldbSlave {
    private String serverName;
    /**
     * The no-args constructor keeps this "slave" default.
     */
    private String identity = "slave";
    private String ip;
    private Integer machineOrder;
    private Integer nodeId;
    private Integer slavePort;
    private String slaveConnMasterIp;
    private Integer slaveConnMasterPort;
}
