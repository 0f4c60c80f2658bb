/*
 * Lombok-generated value object for one LevelDB server entry, holding its name, role, IP, node
 * numbering and master/slave addresses, built through the builder or either constructor.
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
public class WeaverImLeveldbServer {
    private String serverName;

    /**
     * Objects built with the builder get "master" here unless identity(...) is called.
     */
    @Builder.Default
    private String identity = "master";

    private String ip;

    private Integer machineOrder;

    private String nodeType;

    private Integer nodeId;

    private Integer masterPort;

    private Integer masterSport;

    private String slaveIp;

    private Integer slavePort;

    private String slaveConnMasterIp;

    private Integer slaveConnMasterPort;
}
