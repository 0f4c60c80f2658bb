package weaver.monitor.robot.server.entity;

import lombok.Data;

/**
 * Number of connected ports, sent as PortsPacketHandler data.
 */
@Data
public class EntityUsePorts {
    private long time;
    private int usePorts;
}
