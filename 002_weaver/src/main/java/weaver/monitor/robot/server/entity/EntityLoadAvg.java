package weaver.monitor.robot.server.entity;

import lombok.Data;

/**
 * Contents of /proc/loadavg: the three load averages, running/total tasks and the last pid.
 */
@Data
public class EntityLoadAvg {
    private long currentTime;
    private double loadAvg1;
    private double loadAvg5;
    private double loadAvg15;
    private int active;
    private int total;
    private int lastPid;
}
