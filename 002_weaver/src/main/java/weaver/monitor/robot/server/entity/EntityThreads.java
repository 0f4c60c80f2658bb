package weaver.monitor.robot.server.entity;

import lombok.Data;

/**
 * Number of threads (processes on Windows), sent as ThreadsPacketHandler data.
 */
@Data
public class EntityThreads {
    private long time;
    private int threads;
}
