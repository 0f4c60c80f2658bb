package weaver.monitor.robot.server.entity;

import lombok.Data;

/**
 * Size of one disk root in MB, sent to the server as DiskSpacePacketHandler data.
 */
@Data
public class EntityDisk {
    private String shellPath;
    private Integer total;
    private Integer used;
    private Integer unused;
}
