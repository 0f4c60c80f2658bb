package weaver.monitor.robot.server.action;

import java.util.List;
import java.util.Properties;

import org.springframework.util.CollectionUtils;

import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.PhysicalMemory;

import weaver.monitor.robot.server.entity.SystemInfo;

public class SystemInfoService {
    /**
     * 获取系统基础数据
     */
    public SystemInfo getSystemInfo() {
        // Fully qualified to avoid a clash with the entity class of the same name.
        oshi.SystemInfo si = new oshi.SystemInfo();

        HardwareAbstractionLayer hal = si.getHardware();

        Properties props = System.getProperties();

        SystemInfo systemInfo = new SystemInfo();
        systemInfo.setCpu(getCpuInfo(hal));
        systemInfo.setMem(getMemInfo(hal));
        systemInfo.setMemTotal(getMemTotal(hal));
        // For example "Linux-amd64".
        systemInfo.setOs(props.getProperty("os.name")+"-"+props.getProperty("os.arch"));

        return systemInfo;
    }

    public String getMemInfo(HardwareAbstractionLayer hal) {
        GlobalMemory globalMemory = hal.getMemory();
        List<PhysicalMemory> physicalMemories = globalMemory.getPhysicalMemory();
        // When OSHI lists no memory modules, the virtual-memory description is returned instead.
        if(CollectionUtils.isEmpty(physicalMemories)) {
            return globalMemory.getVirtualMemory().toString();
        }
        StringBuilder physicalMemoriesString = new StringBuilder();
        for (int i = 0; i < physicalMemories.size(); i++) {
            PhysicalMemory physicalMemory = physicalMemories.get(i);
            // Module descriptions are joined with "_", with no leading or trailing separator.
            if(i != 0) {
                physicalMemoriesString.append("_");
            }
            physicalMemoriesString.append(physicalMemory.toString());
        }

        return physicalMemoriesString.toString();
    }

    public Long getMemTotal(HardwareAbstractionLayer hal) {
        GlobalMemory globalMemory = hal.getMemory();
        // Total physical memory in bytes.
        return globalMemory.getTotal();
    }

    public String getCpuInfo(HardwareAbstractionLayer hal) {
        CentralProcessor processor = hal.getProcessor();
        // Counts logical processors, so hyper-threads are included. Returned as a string.
        return String.valueOf(processor.getLogicalProcessorCount());
    }
}
