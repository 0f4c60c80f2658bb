package weaver.monitor.robot.server.entity;

import lombok.Data;

/**
 * Receive and send rate in kB/s of one network interface (sar), sent as NETPacketHandler data.
 */
@Data
public class EntityNetInfo {
    private long time;
    private String ifFace;
    private double rxkB;
    private double txkB;
}
