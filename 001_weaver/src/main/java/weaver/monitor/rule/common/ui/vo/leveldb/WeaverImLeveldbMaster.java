/*
 * Value object with Lombok-generated accessors, builder and constructors, holding a master node's
 * address, ports and its slave's address.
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
public class WeaverImLeveldbMaster {
    private String serverName;

    /**
     * Only the no-args constructor applies this default; the builder leaves identity null unless
     * it is set.
     */
    private String identity = "master";

    private String ip;

    private Integer machineOrder;

    private Integer nodeId;

    private Integer masterPort;

    private Integer masterSport;

    private String slaveIp;

    private Integer slavePort;
}
