/*
 * Builds the dashboard's machine inventory, grouping enabled machines by CPU logical count, total
 * memory and operating system, and also reads single values for one machine. getSystemInfo drives
 * the work: it loads every system-info row, keeps only rows whose id matches an enabled machine,
 * and passes each row to putCpuMap, putMemMap and putOsMap, which add the machine to a group keyed
 * by the parsed value. cateSystemInfoData then reduces the CPU and memory groups to the highest
 * value, the lowest value and one merged range for the rest. Machines with no row at all get a
 * shared no-data group. The per-machine getters read one row by id and reuse the same parsers.
 */
package weaver.monitor.rule.common.ui.services;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.system.SystemInfo;
import weaver.monitor.rule.common.mapper.SystemInfoMapper;
import weaver.monitor.rule.common.ui.vo.dashboard.SystemDetailInfoVO;
import weaver.monitor.rule.common.ui.vo.dashboard.SystemInfoVO;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.POJOUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Stateless apart from the static mapper, so the single holder-created instance can be shared by
 * callers.
 */
public class SystemInfoService {
    private static final Logger LOGGER = Logger.getLogger(SystemInfoService.class);

    /**
     * The nested holder class is initialised only on the first getInstance call, which creates the
     * instance lazily and once.
     */
    private static class SystemInfoServiceHolder{
        private static final SystemInfoService systemInfoService = new SystemInfoService();
    }

    public static SystemInfoService getInstance(){
        return SystemInfoServiceHolder.systemInfoService;
    }

    /**
     * Looked up from the Spring context once, when this class is initialised, so the context must
     * already hold a SystemInfoMapper by then.
     */
    private static SystemInfoMapper systemInfoMapper = SpringContextUtil.getBean(SystemInfoMapper.class);

    /**
     * Returns three entries in fixed order (CPU, memory, OS), each holding a set of groups with
     * the machine maps in that group.
     */
    public List<SystemInfoVO> getSystemInfo(){
        List<SystemInfoVO> rs = new ArrayList<>();
        try {

            //get enabled machine info
            List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();

            //get all system info
            List<SystemInfo> systemInfos = systemInfoMapper.selectList(null);

            //split(merge) system info data
            Set<SystemDetailInfoVO> cpu = new HashSet<>();
            Set<SystemDetailInfoVO> mem = new HashSet<>();
            Set<SystemDetailInfoVO> os = new HashSet<>();
            for (SystemInfo systemInfo : systemInfos){
                // A row that throws is logged and skipped so the other rows still count; a throw
                // partway can leave the machine in the CPU set but not in the memory or OS sets.
                try {
                    if (machineInfos.stream().noneMatch(machineInfo -> (machineInfo.getId().equals(systemInfo.getId())))){
                        //机器信息不存在或者is_enable=0 直接跳过
                        continue;
                    }

                    // Each call looks up the group for this row's value in its set and appends the
                    // machine, creating the group on first sight.
                    putCpuMap(cpu, systemInfo);
                    putMemMap(mem, systemInfo);
                    putOsMap(os, systemInfo);
                }catch (Exception e){
                    LOGGER.info("parse systemInfo error!!!", systemInfo);
                    e.printStackTrace();
                }

            }

            // Only CPU and memory are reduced to max, min and range groups; OS groups are returned
            // unchanged.
            Set<SystemDetailInfoVO> cpuRs = cateSystemInfoData(cpu, "核");

            Set<SystemDetailInfoVO> memRs = cateSystemInfoData(mem, "G");

            //记录下没有基本数据的数据
            List<Map<String, Object>> noData = new ArrayList<>();
            // Compares every enabled machine with every row by id; a machine with no row has no
            // CPU, memory or OS data, so it is collected separately.
            for (MachineInfo machineInfo : machineInfos){
                boolean find  = false;
                for (SystemInfo systemInfo : systemInfos){
                    if (systemInfo.getId().equals(machineInfo.getId())){
                        find  = true;
                        break;
                    }
                }
                if (!find){
                    Map<String, Object> noDataMap = POJOUtil.beanToMap(machineInfo);
                    noDataMap.put("detail", "无数据");
                    noData.add(noDataMap);
                }
            }

            // One shared group object is added to all three result sets, so changing it in one
            // place changes it in all three.
            if (noData.size() > 0){
                SystemDetailInfoVO noDataSys = new SystemDetailInfoVO();
                noDataSys.setGroup("无数据");
                noDataSys.setSystemInfos(noData);

                cpuRs.add(noDataSys);
                memRs.add(noDataSys);
                os.add(noDataSys);
            }


            rs.add(new SystemInfoVO("CPU核心", cpuRs));
            rs.add(new SystemInfoVO("内存总量", memRs));
            rs.add(new SystemInfoVO("操作系统", os));
        }catch (Exception e){
            e.printStackTrace();
        }

        return rs;
    }

    /**
     * Reduces the groups to at most three numeric ones: the largest value, the smallest value, and
     * one merged group for everything between. For keys 4, 8, 16 and 32 with suffix 核 the result
     * is 32核, 4核 and 8-16核, the last holding the machines of both 8 and 16. The caller's set is
     * changed: no-data groups and the two extremes are removed from it.
     */
    public Set<SystemDetailInfoVO> cateSystemInfoData(Set<SystemDetailInfoVO> cpu, String suffix){
        Set<SystemDetailInfoVO> cpuRs = new HashSet<>();

        // Groups without a numeric key are kept as they are and left out of the ranking.
        cpuRs.addAll(cpu.stream().filter(c->"无数据".equals(c.getGroup())).collect(Collectors.toList()));
        // Removed so the integer parsing below never sees the no-data label.
        cpu.removeIf(c->"无数据".equals(c.getGroup()));
        if (cpu.isEmpty()){
            return cpuRs;
        }

        // With a single group only the suffix is appended.
        if (cpu.size() == 1){
            for (SystemDetailInfoVO systemDetailInfoVO : cpu){
                systemDetailInfoVO.setGroup(systemDetailInfoVO.getGroup() + suffix);
                cpuRs.add(systemDetailInfoVO);
            }
            return cpuRs;
        }

        // Zero means not set yet, so the first key always replaces it.
        int maxCpu = 0, minCpu = 0;
        for (String cpuKey : cpu.stream().map(SystemDetailInfoVO::getGroup).collect(Collectors.toList())){
            // Only the part before the first dot is compared, so a key of 8.5 ranks as 8.
            int cpuInt = Integer.parseInt(cpuKey.split("\\.")[0]);

            if (maxCpu == 0 || cpuInt>maxCpu){
                maxCpu = cpuInt;
            }
            if (minCpu == 0 || cpuInt<minCpu){
                minCpu = cpuInt;
            }

        }
        int finalMaxCpu = maxCpu;
        // The group is found by exact match between its label and the integer text, then copied at
        // 143 so the caller's object keeps its label.
        SystemDetailInfoVO maxSysTmp = cpu.stream().filter(c->c.getGroup().equals(String.valueOf(finalMaxCpu))).collect(Collectors.toList()).get(0);
        SystemDetailInfoVO maxSys = new SystemDetailInfoVO(maxSysTmp.getGroup(), maxSysTmp.getSystemInfos());
        maxSys.setGroup(maxCpu + suffix);
        cpuRs.add(maxSys);

        int finalMinCpu = minCpu;
        SystemDetailInfoVO minSysTmp  = cpu.stream().filter(c->c.getGroup().equals(String.valueOf(finalMinCpu))).collect(Collectors.toList()).get(0);
        SystemDetailInfoVO minSys = new SystemDetailInfoVO(minSysTmp.getGroup(), minSysTmp.getSystemInfos());
        minSys.setGroup(minCpu + suffix);
        cpuRs.add(minSys);

        // Both extremes are taken out so the remaining groups are only those strictly between
        // them; with exactly two groups nothing remains and no range group is made.
        cpu.removeIf(systemDetailInfoVO -> systemDetailInfoVO.getGroup().equals(String.valueOf(finalMaxCpu)));

        cpu.removeIf(systemDetailInfoVO -> systemDetailInfoVO.getGroup().equals(String.valueOf(finalMinCpu)));

        if (cpu.size()>0){
            List<Integer> keysInt = new ArrayList<>();
            List<Map<String, Object>> values = new ArrayList<>();
            // Gathers every remaining key as an integer and concatenates their machine lists into
            // one list for the range group.
            for (String key : cpu.stream().map(SystemDetailInfoVO::getGroup).collect(Collectors.toList())){
                keysInt.add(Integer.parseInt(key.split("\\.")[0]));
                values.addAll(cpu.stream().filter(c->c.getGroup().equals(key)).collect(Collectors.toList()).get(0).getSystemInfos());
            }


            Integer max = Collections.max(keysInt);
            Integer min = Collections.min(keysInt);

            SystemDetailInfoVO mid = new SystemDetailInfoVO();

            //剩余分组的最小值与最大值相同时只显示一个值
            if (min.equals(max)){
                mid.setGroup(max+suffix);
            }else {
                mid.setGroup(min + "-" + max+suffix);
            }

            mid.setSystemInfos(values);

            cpuRs.add(mid);
        }

        return cpuRs;
    }

    /**
     * Groups machines by their OS text as stored; an empty OS is relabelled as no data. Both
     * branches share the same steps: reuse the list of a group with the same label if one exists,
     * append this machine with the OS as its detail, and add a new group only when none matched.
     */
    public void putOsMap(Set<SystemDetailInfoVO> oss, SystemInfo systemInfo){
        List<Map<String, Object>> machineInfos = new ArrayList<>();

        if (StringUtils.isEmpty(systemInfo.getOs())){
            // Writes the no-data label back onto the row object, so later reads of this row see it
            // too.
            systemInfo.setOs("无数据");

            String finalCpuLogicalCount = systemInfo.getOs();
            List<SystemDetailInfoVO> findOss = oss.stream().filter(cpu->cpu.getGroup().equals(finalCpuLogicalCount)).collect(Collectors.toList());
            if (findOss.size() > 0){
                machineInfos = findOss.get(0).getSystemInfos();
            }

            Map<String,Object> machine = POJOUtil.beanToMap(MachineInfoManager.getInstance().getMachineInfoById(systemInfo.getId()));
            machine.put("detail", systemInfo.getOs());
            machineInfos.add(machine);

            if (findOss.size() == 0){
                findOss.add(new SystemDetailInfoVO(finalCpuLogicalCount, machineInfos));
                oss.addAll(findOss);
            }
        }else {

            String finalCpuLogicalCount = systemInfo.getOs();
            List<SystemDetailInfoVO> findOss = oss.stream().filter(cpu->cpu.getGroup().equals(finalCpuLogicalCount)).collect(Collectors.toList());
            if (findOss.size() > 0){
                machineInfos = findOss.get(0).getSystemInfos();
            }

            Map<String,Object> machine = POJOUtil.beanToMap(MachineInfoManager.getInstance().getMachineInfoById(systemInfo.getId()));
            machine.put("detail", systemInfo.getOs());
            machineInfos.add(machine);

            if (findOss.size() == 0){
                findOss.add(new SystemDetailInfoVO(finalCpuLogicalCount, machineInfos));
                oss.addAll(findOss);
            }

        }
    }

    /**
     * Groups machines by whole gigabytes of total memory; a row with no total is logged and left
     * out of every memory group, and is not counted as no-data.
     */
    public void putMemMap(Set<SystemDetailInfoVO> mems, SystemInfo systemInfo){
        List<Map<String, Object>> machineInfos = new ArrayList<>();

        if (systemInfo.getMemTotal() == null) {
            LOGGER.error("systemInfo data error!!!,{}", systemInfo);
            return ;
        }

        String memKey = null;
        try {
            // A parse failure is caught here and leaves the key empty, which sends the row to the
            // first branch.
            memKey = parseMemTotal(systemInfo);
        }catch (Exception e){
            e.printStackTrace();
        }

        if (StringUtils.isEmpty(memKey)){
            String finalCpuLogicalCount = memKey;
            List<SystemDetailInfoVO> findMems = mems.stream().filter(cpu->cpu.getGroup().equals(finalCpuLogicalCount)).collect(Collectors.toList());
            memKey = "无数据";
            if (findMems.size() > 0){
                machineInfos = findMems.get(0).getSystemInfos();
            }

            Map<String,Object> machine = POJOUtil.beanToMap(MachineInfoManager.getInstance().getMachineInfoById(systemInfo.getId()));
            machine.put("detail", memKey);
            machineInfos.add(machine);

            if (findMems.size() == 0){
                findMems.add(new SystemDetailInfoVO(finalCpuLogicalCount, machineInfos));
                mems.addAll(findMems);
            }
        }else {

            String finalCpuLogicalCount = memKey;
            List<SystemDetailInfoVO> findMems = mems.stream().filter(cpu->cpu.getGroup().equals(finalCpuLogicalCount)).collect(Collectors.toList());
            if (findMems.size() > 0){
                machineInfos = findMems.get(0).getSystemInfos();
            }

            Map<String,Object> machine = POJOUtil.beanToMap(MachineInfoManager.getInstance().getMachineInfoById(systemInfo.getId()));
            // The group key is the bare number, which cateSystemInfoData compares as an integer;
            // only the machine's detail text carries the G suffix.
            machine.put("detail", memKey+"G");
            machineInfos.add(machine);

            if (findMems.size() == 0){
                findMems.add(new SystemDetailInfoVO(finalCpuLogicalCount, machineInfos));
                mems.addAll(findMems);
            }

        }
    }

    /**
     * Scales the stored total down by 1024 three times to give the gigabyte figure used as the
     * memory key; a null total gives null.
     */
    public String parseMemTotal(SystemInfo systemInfo){
        if (systemInfo.getMemTotal() != null){
            return String.valueOf(systemInfo.getMemTotal()/1024/1024/1024);
        }
        return null;
    }

    /**
     * Same as parseMemTotal but divides by 1024 twice, giving megabytes.
     */
    public String parseMemTotalMB(SystemInfo systemInfo){
        if (systemInfo.getMemTotal() != null){
            return String.valueOf(systemInfo.getMemTotal()/1024/1024);
        }
        return null;
    }

    /**
     * Adds up the capacity figures in the free-text memory description and returns the sum as
     * text, or null when the text is empty. Text with no Capacity: segment returns 0.
     */
    public String parseMem(SystemInfo systemInfo){
        BigDecimal memTotal = BigDecimal.ZERO;
        if (!StringUtils.isEmpty(systemInfo.getMem())){
            try {
                // Segments are split on underscores; for a segment such as Capacity: 8192 MB the
                // first token after the label, 8192, is added.
                for (String line : systemInfo.getMem().split("_")){
                    if (line.contains("Capacity:")){
                        memTotal = memTotal.add(new BigDecimal(line.split("Capacity:")[1].trim().split("\\s")[0]));
                    }
                }
            }catch (Exception e){
                // If any capacity figure fails to parse, the sum restarts from zero and a second
                // format is read instead: comma-separated parts where the figure after the slash
                // is added. For Virtual Memory In Use/Max: 3000 MB/ 9000 MB the text after the
                // label is split on slashes and 9000 is taken.
                memTotal = BigDecimal.ZERO;
                String[] split = systemInfo.getMem().split(",");
                for (String sp : split){
                    String availOrMax = null;
                    if (sp.split("Swap Used/Avail:").length>1){
                        availOrMax = sp.split("Swap Used/Avail:")[1].trim().split("/")[1];
                    }else if (sp.split("Virtual Memory In Use/Max").length>1){
                        availOrMax = sp.split("Virtual Memory In Use/Max")[1].trim().split("/")[1];
                    }
                    // Parts matching neither label add nothing; a failure in this fallback is not
                    // caught and reaches the caller.
                    if (availOrMax == null) continue;
                    memTotal = memTotal.add(new BigDecimal(availOrMax.trim().split(" ")[0]));
                }

            }

            return memTotal.toString();
        }

        return null;
    }

    /**
     * Groups machines by logical CPU count; blank CPU text is logged and the machine is left out
     * of every CPU group. A count that cannot be read, or is empty, goes to the no-data group
     * instead.
     */
    public void putCpuMap(Set<SystemDetailInfoVO> cpus, SystemInfo systemInfo){
        if (StringUtils.isBlank(systemInfo.getCpu())) {
            LOGGER.error("systemInfo data error!!!,{}", systemInfo);
            return ;
        }
        List<Map<String, Object>> machineInfos = new ArrayList<>();

        String cpuLogicalCount = null;
        try {
            cpuLogicalCount = parseCpuLogicalCount(systemInfo);
        }catch (Exception e){
            e.printStackTrace();
        }

        if (StringUtils.isEmpty(cpuLogicalCount)){
            cpuLogicalCount = "无数据";

            String finalCpuLogicalCount = cpuLogicalCount;
            List<SystemDetailInfoVO> findCpus = cpus.stream().filter(cpu->cpu.getGroup().equals(finalCpuLogicalCount)).collect(Collectors.toList());
            if (findCpus.size() > 0){
                machineInfos = findCpus.get(0).getSystemInfos();
            }

            Map<String,Object> machine = POJOUtil.beanToMap(MachineInfoManager.getInstance().getMachineInfoById(systemInfo.getId()));
            machine.put("detail", cpuLogicalCount);
            machineInfos.add(machine);

            if (findCpus.size() == 0){
                findCpus.add(new SystemDetailInfoVO(finalCpuLogicalCount, machineInfos));
                cpus.addAll(findCpus);
            }
        }else {

            String finalCpuLogicalCount = cpuLogicalCount;
            List<SystemDetailInfoVO> findCpus = cpus.stream().filter(cpu->cpu.getGroup().equals(finalCpuLogicalCount)).collect(Collectors.toList());
            if (findCpus.size() > 0){
                machineInfos = findCpus.get(0).getSystemInfos();
            }

            Map<String,Object> machine = POJOUtil.beanToMap(MachineInfoManager.getInstance().getMachineInfoById(systemInfo.getId()));
            // The key is the bare count, and only the machine's detail text gets the 核 suffix, as
            // in putMemMap.
            machine.put("detail", cpuLogicalCount+"核");
            machineInfos.add(machine);

            if (findCpus.size() == 0){
                findCpus.add(new SystemDetailInfoVO(finalCpuLogicalCount, machineInfos));
                cpus.addAll(findCpus);
            }

        }
    }

    /**
     * The CPU text must be non-null. Text without the word logical is taken whole as the count.
     * Otherwise each line containing logical CPU(s) is checked and its first token is kept, so the
     * last matching line wins: a line reading 8 logical CPU(s) gives 8. If no line matches, the
     * result is an empty string.
     */
    public String parseCpuLogicalCount(SystemInfo systemInfo){
        String cpuLogicalCount = "";
        if (!systemInfo.getCpu().contains("logical")){
            cpuLogicalCount = systemInfo.getCpu();
        }else {
            for (String line : systemInfo.getCpu().split("\\n")){
                if (line.contains("logical CPU(s)")){
                    cpuLogicalCount = line.trim().split("\\s")[0];
                }
            }
        }

        return cpuLogicalCount;
    }

    /**
     * A missing row gives an empty string here but null from getMemMB, so callers must handle
     * both.
     */
    public String getMem(String machineId){
        SystemInfo systemInfo = systemInfoMapper.selectById(machineId);
        if (systemInfo == null) return "";
        return parseMemTotal(systemInfo);
    }

    public String getMemMB(String machineId){
        SystemInfo systemInfo = systemInfoMapper.selectById(machineId);
        if (systemInfo == null) return null;
        return parseMemTotalMB(systemInfo);
    }

    /**
     * Returns the raw memory description without parsing it; parseMem can read the capacity total
     * from it.
     */
    public String getMemDesc(String machineId){
        SystemInfo systemInfo = systemInfoMapper.selectById(machineId);
        if (systemInfo == null) return "";
        return systemInfo.getMem();
    }

    public String getCpuLogicalCount(String machineId){
        SystemInfo systemInfo = systemInfoMapper.selectById(machineId);
        if (systemInfo == null) return "";
        return parseCpuLogicalCount(systemInfo);
    }

    public String getOs(String machineId){
        SystemInfo systemInfo = systemInfoMapper.selectById(machineId);
        if (systemInfo == null) return "";
        return systemInfo.getOs();
    }
}
