/*
 * Collects a hardware and OS snapshot of the host through OSHI and system properties, and stores
 * it as a SystemInfo row keyed by machine id. getSystemInfo builds the snapshot from the three
 * hardware helpers. updateLocalSystemInfo passes that snapshot to updateSystemInfo, which checks
 * whether the id already exists and then either updates or inserts. The mapper is looked up from
 * the Spring context when each instance is created, so the context must be ready before
 * construction.
 */
package weaver.monitor.rule.common.system;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.List;
import java.util.Properties;

import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.PhysicalMemory;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.system.SystemInfo;
import weaver.monitor.rule.common.mapper.SystemInfoMapper;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 获取系统信息并获取系统CPU、内存信息
 *
 */
public class SystemInfoService {
    Logger logger = Logger.getLogger(SystemInfoService.class);

    SystemInfoMapper systemInfoMapper = SpringContextUtil.getBean(SystemInfoMapper.class);

    public SystemInfo getSystemInfo() {
        oshi.SystemInfo si = new oshi.SystemInfo();
        HardwareAbstractionLayer hal = si.getHardware();
        Properties props = System.getProperties();

        SystemInfo systemInfo = new SystemInfo();
        // The row id is the local machine's id, so each host writes to its own record.
        systemInfo.setId(MachineInfoManager.getInstance().getLocalMachine().getId());
        //获取CPU信息
        systemInfo.setCpu(getCpuInfo(hal));
        //获取内存信息
        systemInfo.setMem(getMemInfo(hal));
        //获取内存总量
        systemInfo.setMemTotal(getMemTotal(hal));
        //获取操作系统名称以及架构
        systemInfo.setOs(props.getProperty("os.name") + "-" + props.getProperty("os.arch"));
        return systemInfo;
    }

    /**
     * 获取内存信息
     */
    public String getMemInfo(HardwareAbstractionLayer hal) {
        GlobalMemory globalMemory = hal.getMemory();
        List<PhysicalMemory> physicalMemories = globalMemory.getPhysicalMemory();
        StringBuilder physicalMemoriesString = new StringBuilder();
        // Module descriptions are joined with an underscore between them, so two modules give
        // "A_B". A host reporting no modules yields an empty string.
        for (int i = 0; i < physicalMemories.size(); i++) {
            PhysicalMemory physicalMemory = physicalMemories.get(i);
            if (i != 0)
                physicalMemoriesString.append("_");
            physicalMemoriesString.append(physicalMemory.toString());
        }
        return physicalMemoriesString.toString();
    }

    /**
     * 获取内存总量
     */
    public Long getMemTotal(HardwareAbstractionLayer hal) {
        GlobalMemory globalMemory = hal.getMemory();
        // OSHI reports this total in bytes.
        return globalMemory.getTotal();
    }

    /**
     * 获取CPU信息
     */
    public String getCpuInfo(HardwareAbstractionLayer hal) {
        CentralProcessor processor = hal.getProcessor();
        // Only the logical processor count is kept, as text, for example "8".
        return String.valueOf(processor.getLogicalProcessorCount());
    }

    public void updateLocalSystemInfo() {
        SystemInfo systemInfo = new SystemInfoService().getSystemInfo();
        logger.error("systemInfo-->" + systemInfo);
        updateSystemInfo(systemInfo);
        if (ContainerUtil.isNewContainerDeploy()) {
            List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
            for (MachineInfo machineInfo : machineInfos) {
                // The same snapshot object is reused with only its id overwritten. Every enabled
                // machine therefore receives this host's hardware values, and the object ends up
                // holding the last machine's id.
                systemInfo.setId(machineInfo.getId());
                updateSystemInfo(systemInfo);
            }
        }
    }

    public void updateSystemInfo(SystemInfo systemInfo) {
        QueryWrapper<SystemInfo> queryWrapper = new QueryWrapper();
        queryWrapper.eq("id", systemInfo.getId());
        if (systemInfoMapper.exists(queryWrapper)) {
            systemInfoMapper.updateById(systemInfo);
        } else {
            systemInfoMapper.insert(systemInfo);
        }
    }
}
