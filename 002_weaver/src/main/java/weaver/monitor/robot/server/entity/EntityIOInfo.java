package weaver.monitor.robot.server.entity;

import lombok.Data;

/**
 * Read and write rate of one block device (iostat), sent as IoPacketHandler data.
 */
@Data
public class EntityIOInfo {
    private long time;
    private String device;
    private double read;
    private double write;
}
