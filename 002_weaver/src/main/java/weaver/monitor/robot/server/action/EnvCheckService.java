package weaver.monitor.robot.server.action;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;

import weaver.monitor.robot.server.entity.MachineCheckInfo;

public class EnvCheckService {

    /**
     * Memory and disk figures are byte counts, stored as decimal strings.
     */
    public MachineCheckInfo check() {
        MachineCheckInfo machineInfo = new MachineCheckInfo();
        // 获取部分机器属性参数，例如内存、磁盘等等
        machineInfo.setTotalMem(getTotalMemory());
        machineInfo.setFreeMem(getFreeMemory());
        machineInfo.setTotalDisk(getTotalDisk());
        machineInfo.setFreeDisk(getFreeDisk());
        machineInfo.setJdk(System.getProperty("java.version"));
        machineInfo.setUser(System.getProperty("user.name"));
        // 操作系统
        machineInfo.setArch(System.getProperty("os.arch") + "   " + System.getProperty("os.version"));

        return machineInfo;
    }

    /**
     * 获取系统总内存(byte)
     */
    private String getTotalMemory() {
        // This cast needs the com.sun.management bean. On a JVM without it, the cast throws
        // ClassCastException.
        OperatingSystemMXBean osmb = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

        return osmb.getTotalPhysicalMemorySize() + "";
    }

    /**
     * 获取系统剩余内存(byte)
     */
    private String getFreeMemory() {
        OperatingSystemMXBean osmb = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

        return osmb.getFreePhysicalMemorySize() + "";
    }

    /**
     * 获取系统总磁盘
     */
    private String getTotalDisk() {
        // Measures the file system that holds "/". On Windows this is the root of the current
        // drive.
        return new File("/").getTotalSpace() + "";
    }

    /**
     * 获取系统剩余磁盘
     */
    private String getFreeDisk() {
        return new File("/").getFreeSpace() + "";
    }

}
