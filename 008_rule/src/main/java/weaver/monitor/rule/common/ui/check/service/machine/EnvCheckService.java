/*
 * Collects a snapshot of the machine this JVM runs on. It records total and free physical memory,
 * total and free space of the root filesystem, the Java version, the running user, and the OS
 * architecture with its version. Every value is returned as a string, with byte counts written as
 * decimal numbers. MachineCheckService calls this directly when the target machine is the master.
 */
package weaver.monitor.rule.common.ui.check.service.machine;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;

import weaver.monitor.rule.common.ui.check.pojo.MachineCheckInfo;

public class EnvCheckService {

    public MachineCheckInfo check(){
        MachineCheckInfo machineInfo = new MachineCheckInfo();
        machineInfo.setTotalMem(getTotalMemory());
        machineInfo.setFreeMem(getFreeMemory());
        machineInfo.setTotalDisk(getTotalDisk());
        machineInfo.setFreeDisk(getFreeDisk());
        machineInfo.setJdk(System.getProperty("java.version"));
        machineInfo.setUser(System.getProperty("user.name"));
        machineInfo.setArch(System.getProperty("os.arch") + "   "  + System.getProperty("os.version"));
        return machineInfo;
    }

    private String getTotalMemory(){
        // The cast needs the com.sun.management implementation of the bean, and any other
        // implementation throws ClassCastException.
        OperatingSystemMXBean osmb = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return osmb.getTotalPhysicalMemorySize() + "";
    }

    private String getFreeMemory(){
        OperatingSystemMXBean osmb = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return osmb.getFreePhysicalMemorySize() + "";
    }

    private String getTotalDisk(){
        // Measures the filesystem holding "/", in bytes.
        return new File("/").getTotalSpace() + "";
    }

    private String getFreeDisk(){
        return new File("/").getFreeSpace() + "";
    }

}
