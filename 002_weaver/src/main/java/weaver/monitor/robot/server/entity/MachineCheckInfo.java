package weaver.monitor.robot.server.entity;

import lombok.Data;

/**
 * Environment check of this machine (EnvCheckService): memory and disk byte counts as decimal
 * strings, the JDK version, the user and the architecture. The server reads it into its own
 * MachineCheckInfo of the same fields.
 */
@Data
public class MachineCheckInfo {
    private String totalMem;
    private String freeMem;
    private String totalDisk;
    private String freeDisk;
    private String user;
    private String arch;
    private String jdk;
}
