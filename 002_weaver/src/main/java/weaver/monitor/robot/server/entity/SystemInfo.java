package weaver.monitor.robot.server.entity;

import lombok.Data;

/**
 * Basic figures of this machine (SystemInfoService): operating system, logical CPU count, memory
 * modules and total memory in bytes; sent to the server as SystemInfoPacketHandler data.
 */
@Data
public class SystemInfo {
    private String os;
    private String cpu;
    private String mem;
    private Long memTotal;
}
