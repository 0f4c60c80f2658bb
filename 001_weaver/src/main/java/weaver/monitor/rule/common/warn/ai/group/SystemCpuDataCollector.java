/*
 * Builds a text report for server CPU warnings, and separately stores the per-process CPU
 * snapshots that the report reads back. collect looks up the machine by the warning IP and appends
 * sections in order: OS and logical CPU count, ten minutes of stored CPU usage, the newest stored
 * process snapshot from the forty minutes before the warning, an inherited top section, and the
 * PIDs of running services plus the monitor program. saveProcessCpuTop10 fills the process table,
 * sampling the local host with OSHI on the master monitor or asking the remote agent over HTTP. It
 * is throttled per IP through the static lastGetTime map, which every instance shares.
 */
package weaver.monitor.rule.common.warn.ai.group;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;
import oshi.util.FormatUtil;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.collect.CpuInfo;
import weaver.monitor.rule.common.entity.collect.ProcessCpuInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.CpuInfoMapper;
import weaver.monitor.rule.common.mapper.ProcessCpuInfoMapper;
import weaver.monitor.rule.common.serverOperation.ServerProcessPermissionHelper;
import weaver.monitor.rule.common.ui.services.SystemInfoService;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务器cpu类告警数据采集
 */
public class SystemCpuDataCollector extends BaseCollector implements DataCollector {

    private static Logger logger = Logger.getLogger(SystemCpuDataCollector.class);

    /**
     * Maps an IP to the epoch millis of its last saveProcessCpuTop10 attempt; being static, the
     * throttle holds across all instances.
     */
    private static Map<String, Long> lastGetTime = new HashMap<>();

    /**
     * Both mappers are taken from the Spring context when an instance is created, so the context
     * must already be running.
     */
    private CpuInfoMapper cpuInfoMapper = SpringContextUtil.getBean(CpuInfoMapper.class);

    private ProcessCpuInfoMapper processCpuInfoMapper = SpringContextUtil.getBean(ProcessCpuInfoMapper.class);

    @Override
    public String collect(WarningMessage warningMessage) {
        //1、ip
        String ip = warningMessage.getIp();
        Date time = warningMessage.getTime();
        DateField dateField = DateField.MINUTE;
        int offset = -10;
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        StringBuilder rs = new StringBuilder();
        //2、服务器信息
        collectSystemInfoCpu(ip, machineInfo, rs);

        //3、服务器之前cpu情况
        collectSystemCpuHistoryData(ip, time, dateField, offset, rs);

        //4、服务器进程cpu top10
        collectSystemCpuTop10(ip, time, dateField, rs);

        collectLinuxTop(ip, time, dateField, rs);

        //5、应用和平台脚本pid
        collectAppPid(ip, machineInfo, rs);
        return rs.toString();

    }

    /**
     * Uses two queries. The first finds the newest snapshot time in (time minus 40 minutes, time];
     * with MINUTE, a warning at 10:40 searches after 10:00 up to 10:40. The second loads every row
     * for this IP with exactly that createTime, highest CPU first, so only one snapshot is
     * printed. Nothing is appended when no snapshot falls in the window.
     */
    public void collectSystemCpuTop10(String ip, Date time, DateField dateField, StringBuilder rs) {

        Date beforeThirty = DateTime.of(time).offset(dateField, -40).toJdkDate();

        // The raw "limit 1" is appended to the SQL so only the single newest row is fetched.
        ProcessCpuInfo lastProCpuInfo = processCpuInfoMapper.selectOne(new LambdaQueryWrapper<ProcessCpuInfo>()
                .eq(ProcessCpuInfo::getIp, ip)
                .gt(ProcessCpuInfo::getCreateTime, beforeThirty)
                .le(ProcessCpuInfo::getCreateTime, time)
                .orderByDesc(ProcessCpuInfo::getCreateTime)
                .last("limit 1"));
        if (lastProCpuInfo != null) {
            Date lastTime = lastProCpuInfo.getCreateTime();
            List<ProcessCpuInfo> processCpuInfos = processCpuInfoMapper.selectList(new LambdaQueryWrapper<ProcessCpuInfo>()
                    .eq(ProcessCpuInfo::getCreateTime, lastTime)
                    .eq(ProcessCpuInfo::getIp, ip)
                    .orderByDesc(ProcessCpuInfo::getCpuPercent)
            );
            if (processCpuInfos.size() > 0) {
                rs.append("\n-------------------------------------------------------------------\n");
                rs.append("服务器中占用Cpu的进程top10(数据采集时间：").append(DateUtil.formatDateTime(processCpuInfos.get(0).getCreateTime())).append("):\n");
                rs.append("PID").append("\t").append("进程名").append("\t").append("Cpu占用百分比").append("\t").append("使用内存").append("\t").append("时间").append("\n");
                for (ProcessCpuInfo processCpuInfo : processCpuInfos) {
                    rs.append(processCpuInfo.getPid()).append("\t")
                            .append(processCpuInfo.getProcessName()).append("\t")
                            .append(processCpuInfo.getCpuPercent()).append("\t")
                            .append(processCpuInfo.getMemUsage()).append("\t")
                            .append(DateUtil.formatDateTime(processCpuInfo.getCreateTime())).append("\n");
                }
            }
        }
    }

    /**
     * The heading is built from the offset and the enum name, e.g. offset -10 with MINUTE gives
     * "10MINUTE". Rows are listed newest first, and the column header is written even when no rows
     * match.
     */
    private void collectSystemCpuHistoryData(String ip, Date time, DateField dateField, int offset, StringBuilder rs) {
        rs.append("\n-------------------------------------------------------------------\n");
        rs.append("服务器").append(Math.abs(offset)).append(dateField.toString()).append("前Cpu使用率\n");

        Date beforeThree = DateTime.of(time).offset(dateField, offset);

        // between includes both ends, so samples stamped exactly at the window start or at the
        // warning time are included.
        List<CpuInfo> cpuInfos = cpuInfoMapper.selectList(new LambdaQueryWrapper<CpuInfo>()
                .between(CpuInfo::getInfoTime, beforeThree, time)
                .eq(CpuInfo::getIp, ip)
                .orderByDesc(CpuInfo::getInfoTime)
        );
        rs.append("cpu使用率(%)").append("\t").append("时间").append("\n");
        for (CpuInfo cpuInfo : cpuInfos) {
            // Stored usage is a fraction, scaled to percent here; 0.5 prints as 50.0.
            rs.append(cpuInfo.getCpuUsage().doubleValue() * 100.0).append("\t").append(DateUtil.formatDateTime(cpuInfo.getInfoTime())).append("\n");
        }
    }

    /**
     * OS name and the logical processor count, which fills the core-count column, are both looked
     * up by the machine id rather than the IP.
     */
    public void collectSystemInfoCpu(String ip, MachineInfo machineInfo, StringBuilder rs) {
        rs.append("\n-------------------------------------------------------------------\n");
        rs.append("服务器信息：");
        rs.append("ip").append("\t").append("操作系统").append("\t").append("Cpu核数").append("\n");
        SystemInfoService systemInfoService = new SystemInfoService();
        rs.append(ip).append("\t").append(systemInfoService.getOs(machineInfo.getId())).append("\t").append(systemInfoService.getCpuLogicalCount(machineInfo.getId())).append("\n");


    }

    /**
     * Each service on the IP has its status refreshed, and only those with status 5 or 6 are
     * listed. For services other than E10_MICRO, the PID is reset from a process scan of the
     * service directory. A failed scan is logged and the row still prints whatever PID the
     * ServerInfo already had. The monitor program's row is always appended, labelled as the main
     * program or the agent.
     */
    public void collectAppPid(String ip, MachineInfo machineInfo, StringBuilder rs) {
        rs.append("\n-------------------------------------------------------------------\n");
        rs.append("当前服务器中正在运行的OA应用服务及运维平台服务对应PID、服务路径:\n");
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip).stream()
                .map(s -> ServerAction.getInstance().getStatus(s))
                .filter(s -> s.getServerstatus() == 5 || s.getServerstatus() == 6)
                .collect(Collectors.toList());
        rs.append("PID").append("\t").append("服务名").append("\t").append("服务路径").append("\n");
        if (!serverInfos.isEmpty()) {
            for (ServerInfo serverInfo : serverInfos) {
                if (!serverInfo.getServertype().equals("E10_MICRO")) {
                    try {
                        List<OSProcessSimple> aroundServerProcess = OshiScanHelper.getInstance().getProcessByProcessPath(
                                serverInfo.getServerDir(),
                                machineInfo,
                                null
                        );
                        if (!aroundServerProcess.isEmpty()) {
                            // Only the first matching process is taken as the service's PID; with
                            // no match the existing PID is kept.
                            serverInfo.setPid(aroundServerProcess.get(0).getProcessID());
                        }
                    } catch (Exception e) {
                        logger.error(e);
                    }

                }
                rs.append(serverInfo.getPid()).append("\t").append(serverInfo.getServerName()).append("\t").append(serverInfo.getServerDir()).append("\n");
            }
        }
        Integer monitorPid = ServerProcessPermissionHelper.getMonitorPid(machineInfo);
        rs
                .append(monitorPid).append("\t")
                .append(MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId()) ? "运维平台主程序" : "运维平台代理程序").append("\t")
                .append(machineInfo.getMonitorDir())
                .append("\n");
    }

    /**
     * Takes the top ten processes by CPU for one IP and inserts them as one snapshot. The
     * timestamp is recorded before collecting, so a failed attempt also blocks retries. A call at
     * 12:00:00 blocks one at 12:09:59, while 12:10:00 proceeds because 600000 is not below 600000.
     */
    public void saveProcessCpuTop10(String ip) {
        // 每个ip 10分钟内只采集一次
        long now = System.currentTimeMillis();
        Long lastTime = lastGetTime.get(ip);
        if (lastTime != null && (now - lastTime < 10 * 60 * 1000)) {
            return;
        }

        lastGetTime.put(ip, now);
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);

        List<ProcessCpuInfo> processCpuInfos = new ArrayList<>();

        // The OSHI sampling reads the host this code runs on, so it is used only when the target
        // machine is the master monitor.
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            SystemInfo systemInfo = new SystemInfo();
            List<OSProcess> procs = systemInfo.getOperatingSystem().getProcesses(null, OperatingSystem.ProcessSorting.CPU_DESC, 10);
            double cpuNum = (systemInfo.getHardware().getProcessor().getLogicalProcessorCount());
            // Process names are cut to at most 20 characters, and resident memory is stored as a
            // formatted string.
            processCpuInfos = procs.stream().map(p -> ProcessCpuInfo.builder()
                            .ip(ip)
                            .pid(p.getProcessID())
                            .processName(p.getName().substring(0, Math.min(20, p.getName().length())))
                            .cpuPercent(100d * (p.getKernelTime() + p.getUserTime()) / p.getUpTime() / cpuNum)
                            .memUsage(FormatUtil.formatBytes(p.getResidentSetSize()))
                            .build())
                    .collect(Collectors.toList());
        } else {
            // Other machines are asked through their agent by action name, with an empty parameter
            // map.
            String response = HttpClient.doPostSecurityByIp(
                    "getProcessCpuTop10",
                    "e-monitor-robot-server",
                    machineInfo.getIp(),
                    new HashMap<>(),
                    10 * 60 * 1000,
                    5 * 1000
            );
            // An empty response is treated as the agent being unreachable: it is logged and
            // nothing is stored for this round.
            if (StringUtils.isEmpty(response)) {
                logger.error(machineInfo.getIp() + "代理失联", new RuntimeException());
            } else {
                JSONObject jsonObject = JSON.parseObject(response);
                int status = jsonObject.getInteger("status");
                // Status 0 marks an agent-side error; any other status means the data array holds
                // the process rows.
                if (status == 0) {
                    logger.error(machineInfo.getIp() + "代理异常", new RuntimeException());
                } else {
                    processCpuInfos = jsonObject.getJSONArray("data").toJavaList(ProcessCpuInfo.class);
                    for (ProcessCpuInfo processCpuInfo : processCpuInfos) {
                        // The IP is overwritten with the requested one so that the rows match the
                        // IP filter used by collectSystemCpuTop10.
                        processCpuInfo.setIp(ip);
                    }
                }
            }
        }

        // Rows are inserted one by one; an empty list, after a failure or an empty answer, inserts
        // nothing.
        for (ProcessCpuInfo processCpuInfo : processCpuInfos) {
            processCpuInfoMapper.insert(processCpuInfo);
        }

    }
}
