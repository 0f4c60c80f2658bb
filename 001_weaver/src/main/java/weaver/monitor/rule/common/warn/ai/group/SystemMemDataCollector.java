/*
 * Builds a plain-text memory report for a warning on the server at the warning's IP. collect calls
 * four section builders in a fixed order, and each appends a dashed-separator section to one
 * shared StringBuilder: a server summary, memory and swap usage for the ten minutes before the
 * warning, the latest stored per-process memory snapshot, and the PID, directory and -Xmx of
 * running services and the monitor process. saveProcessMemTop10 runs separately and stores the
 * snapshots that the process section later reads. It is throttled per IP through a static map.
 */
package weaver.monitor.rule.common.warn.ai.group;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.collect.MemInfo;
import weaver.monitor.rule.common.entity.collect.ProcessMemInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.MemInfoMapper;
import weaver.monitor.rule.common.mapper.ProcessMemInfoMapper;
import weaver.monitor.rule.common.request.MonitorConfigOptionsDTO;
import weaver.monitor.rule.common.response.MonitorConfigOptionsRes;
import weaver.monitor.rule.common.serverOperation.ServerProcessPermissionHelper;
import weaver.monitor.rule.common.ui.services.ConfigManageService;
import weaver.monitor.rule.common.ui.services.SystemInfoService;
import weaver.monitor.util.SpringContextUtil;

public class SystemMemDataCollector extends BaseCollector implements DataCollector{

    private static Logger logger = Logger.getLogger(SystemMemDataCollector.class);


    private MemInfoMapper memInfoMapper = SpringContextUtil.getBean(MemInfoMapper.class);

    private ProcessMemInfoMapper processMemInfoMapper = SpringContextUtil.getBean(ProcessMemInfoMapper.class);

    /**
     * Maps an IP to the epoch millis of its last accepted saveProcessMemTop10 run. The map is
     * static, so the throttle is shared by every instance of this collector.
     */
    private static Map<String,Long> lastGetTime = new HashMap<>();

    @Override
    public String collect(WarningMessage warningMessage){
        String ip = warningMessage.getIp();
        Date time = warningMessage.getTime();
        DateField dateField = DateField.MINUTE;
        // With DateField.MINUTE, an offset of -10 makes the history window the ten minutes before
        // the warning time.
        int offset = -10;
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);

        StringBuilder rs = new StringBuilder();
        // The order of these calls is the order of the sections in the returned text.
        collectSystemInfoMem(ip, machineInfo, rs);
        collectSystemMemHistoryData(ip, time, dateField, offset, rs);
        collectSystemMemTop10(ip, time, dateField, rs);
        collectAppPidAndXmx(ip, machineInfo, rs);
        return rs.toString();
    }

    public void collectAppPidAndXmx(String ip, MachineInfo machineInfo, StringBuilder rs) {
        rs.append("\n-------------------------------------------------------------------\n");
        rs.append("当前服务器中正在运行的OA应用服务及运维平台服务对应PID、服务路径、Jvm-Xmx配置:\n");

        // Each server's status is refreshed first, and only servers whose refreshed status is 5 or
        // 6 are kept. setXmx then fills each kept server's Xmx from its stored configuration.
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip)
                .stream()
                .map(serverInfo -> ServerAction.getInstance().getStatus(serverInfo))
                .filter(serverInfo -> serverInfo.getServerstatus()==5 || serverInfo.getServerstatus()==6)
                .map(SystemMemDataCollector::setXmx)
                .collect(Collectors.toList());
        rs.append("PID").append("\t服务名").append("\t服务路径").append("\tJvm-Xmx").append("\n");
        if(!serverInfos.isEmpty()) {
            for (ServerInfo serverInfo : serverInfos) {
                //E10_MICRO 类型的服务不进行进程扫描
                if (!serverInfo.getServertype().equals("E10_MICRO")) {
                    try {
                        // The first process found under the server's directory supplies the PID.
                        // For nacos and elasticsearch, the -Xmx from that process's command line
                        // replaces the configured value. Any exception is only logged, so one
                        // failing server does not stop the rest of the report.
                        List<OSProcessSimple> aroundServerProcess = OshiScanHelper.getInstance().getProcessByProcessPath(serverInfo.getServerDir(), machineInfo, null);

                        if (!aroundServerProcess.isEmpty()) {
                            serverInfo.setPid(aroundServerProcess.get(0).getProcessID());
                            if (serverInfo.getServerName().equals("nacos") || serverInfo.getServerName().equals("elasticsearch")) {
                                serverInfo.setXmx(extractXmxValue(aroundServerProcess.get(0).getCommandLine()));
                            }
                        }
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
                // A row is written for every kept server, even when the scan was skipped or
                // failed. In that case the row shows whatever PID and Xmx the ServerInfo already
                // held.
                rs.append(serverInfo.getPid()).append("\t")
                        .append(serverInfo.getServerName()).append("\t")
                        .append(serverInfo.getServerDir()).append("\t")
                        .append(serverInfo.getXmx()).append("\n");

            }
        }

        Integer monitorPid = ServerProcessPermissionHelper.getMonitorPid(machineInfo);
        List<MonitorConfigOptionsRes> monitorConfigOptionsRes = new MonitorAgentService().getMonitorConfigOptions(MonitorConfigOptionsDTO.builder().ip(ip).build());
        // Only CATALINA_OPTS entries of the monitor configuration are used, and only the first
        // extracted Xmx is shown. The monitor row is omitted when no such entry exists.
        List<String> xmxs = monitorConfigOptionsRes.stream().filter(mco -> mco.getConfigName().equals("CATALINA_OPTS")).map(mco -> extractXmxValue(mco.getConfigValue())).collect(Collectors.toList());
        if(xmxs.size() > 0) {
            // The label depends on whether this machine is the master monitor or an agent.
            rs.append(monitorPid).append("\t").append(MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId()) ? "运维平台主程序" : "运维平台代理程序").append("\t").append(machineInfo.getMonitorDir()).append("\t").append(xmxs.get(0)).append("\n");
        }
    }

    public void collectSystemMemTop10(String ip, Date time, DateField dateField, StringBuilder rs) {
        // First finds the newest snapshot time for the IP, after 40 minutes before the warning and
        // at or before the warning time. For a warning at 10:00 with snapshots at 09:15 and 09:45,
        // 09:45 is chosen. If the only snapshot is at 09:10, nothing is found and the whole
        // section, separator included, is left out.
        Date beforeThirty = DateTime.of(time).offset(dateField, -40).toJdkDate();
        ProcessMemInfo lastProMemInfo = processMemInfoMapper.selectOne(
                new LambdaQueryWrapper<ProcessMemInfo>()
                        .eq(ProcessMemInfo::getIp,ip)
                        .gt(ProcessMemInfo::getCreateTime,beforeThirty)
                        .le(ProcessMemInfo::getCreateTime, time)
                        .orderByDesc(ProcessMemInfo::getCreateTime)
                        .last("limit 1"));
        if(lastProMemInfo!=null){
            Date lastTime = lastProMemInfo.getCreateTime();
            // Every row that shares the chosen creation time belongs to one snapshot written by
            // saveProcessMemTop10. Those rows are listed by memory percentage, highest first.
            List<ProcessMemInfo> processMemInfos = processMemInfoMapper.selectList(
                    new LambdaQueryWrapper<ProcessMemInfo>()
                            .eq(ProcessMemInfo::getCreateTime, lastTime)
                            .eq(ProcessMemInfo::getIp, ip)
                            .orderByDesc(ProcessMemInfo::getMemPercent));
            if (processMemInfos.size() > 0) {
                rs.append("\n-------------------------------------------------------------------\n");
                rs.append("服务器中占用内存的进程top10(数据采集时间：").append(DateUtil.formatDateTime(processMemInfos.get(0).getCreateTime())).append("):\n");
                rs.append("PID").append("\t进程名").append("\t进程路径")
                        .append("\t使用内存").append("\t内存占用百分比")
                        .append("\t运行时间").append("\t时间").append("\n");
                for (ProcessMemInfo processMemInfo : processMemInfos ) {
                    rs.append(processMemInfo.getPid())
                            .append("\t").append(processMemInfo.getProcessName())
                            .append("\t").append(processMemInfo.getProcessPath())
                            .append("\t").append(processMemInfo.getMemUsage())
                            .append("\t").append(processMemInfo.getMemPercent())
                            .append("\t").append(processMemInfo.getUptime())
                            .append("\t").append(processMemInfo.getCreateTime())
                            .append("\n");
                }
            }
        }

    }

    public void collectSystemMemHistoryData(String ip, Date time, DateField dateField, int offset, StringBuilder rs) {
        rs.append("\n-------------------------------------------------------------------\n");
        // The between condition bounds both ends, so a 10:00 warning covers rows from 09:50 to
        // 10:00. The header uses the absolute offset and the field's toString. Rows are newest
        // first.
        Date beforeThree = DateTime.of(time).offset(dateField, offset);
        rs.append("服务器").append(Math.abs(offset)).append(dateField.toString()).append("前内存使用\n");
        List<MemInfo> memInfos = memInfoMapper.selectList(new LambdaQueryWrapper<MemInfo>()
                .between(MemInfo::getInfoTime, beforeThree, time)
                .eq(MemInfo::getIp,ip)
                .orderByDesc(MemInfo::getInfoTime));
        rs.append("内存使用率(%)").append("\tswap区使用率(%)").append("\t时间").append("\n");
        for (MemInfo memInfo : memInfos) {
            // Usage values are treated as fractions and shown as percentages rounded to two
            // places, so 0.87654 becomes 87.65.
            rs.append(NumberUtil.round(memInfo.getMemUsage()*100,2).doubleValue())
                    .append("\t").append(NumberUtil.round(memInfo.getSwapUsage()*100,2).doubleValue())
                    .append("\t").append(DateUtil.formatDateTime(memInfo.getInfoTime()))
                    .append("\n");
        }
    }

    public void collectSystemInfoMem(String ip, MachineInfo machineInfo, StringBuilder rs) {
        rs.append("\n-------------------------------------------------------------------\n");
        rs.append("服务器信息：");
        rs.append("ip").append("\t操作系统").append("\t内存总量").append("\t内存设备详情").append("\n");
        SystemInfoService systemInfoService = new SystemInfoService();
        // The OS, total memory (suffixed with G) and memory device details are all looked up by
        // the machine's id.
        rs.append(ip)
                .append("\t").append(systemInfoService.getOs(machineInfo.getId()))
                .append("\t").append(systemInfoService.getMem(machineInfo.getId())).append("G")
                .append("\t").append(systemInfoService.getMemDesc(machineInfo.getId()))
                .append("\n");
    }

    public void saveProcessMemTop10(String ip) {
        long now = System.currentTimeMillis();
        Long lastTime = lastGetTime.get(ip);
        if(lastTime != null){
            // Returns early when less than 30 minutes (1,800,000 ms) have passed since the last
            // run for this IP. The timestamp is recorded before any collection, so a run that
            // stores nothing still blocks another attempt for 30 minutes.
            if(now - lastTime < 30 * 60 * 1000) {
                return;
            }
        }
        lastGetTime.put(ip, now);

        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);

        List<ProcessMemInfo> processMemInfos = new ArrayList<>();
        // On the master monitor, processes are read locally, sorted by resident set size in
        // descending order, and cut to the ten largest. Otherwise the agent at the machine's IP is
        // asked over HTTP.
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            OperatingSystem operatingSystem = OshiScanHelper.getRealOperatingSystem();
            processMemInfos = operatingSystem.getProcesses().stream()
                    .sorted(Comparator.comparingLong(OSProcess::getResidentSetSize).reversed())
                    .limit(10)
                    .map(ProcessMemInfo::build)
                    .collect(Collectors.toList());
        } else {
            String response = HttpClient.doPostSecurityByIp("getProcessMemTop10", "e-monitor-robot-server", machineInfo.getIp(), new HashMap(), 600000, 5000);
            // An empty response is logged as the agent being out of contact, and a status of 0 is
            // logged as an agent error. In both cases the list stays empty and nothing is
            // inserted.
            if (StringUtils.isEmpty(response)) {
                logger.error(machineInfo.getIp() + "代理失联", new RuntimeException());
            } else {
                JSONObject jsonObject = JSON.parseObject(response);
                int status = jsonObject.getInteger("status");
                if (status == 0) {
                    logger.error(machineInfo.getIp() + "代理异常", new RuntimeException());
                } else {
                    // Each remote row gets the IP set here so that collectSystemMemTop10 can find
                    // it by IP.
                    processMemInfos = jsonObject.getJSONArray("data").toJavaList(ProcessMemInfo.class);
                    for (ProcessMemInfo processMemInfo : processMemInfos) {
                        processMemInfo.setIp(ip);
                    }
                }
            }
        }
        // Rows are inserted one by one, one insert call per row.
        for (ProcessMemInfo processMemInfo : processMemInfos) {
            processMemInfoMapper.insert(processMemInfo);
        }


    }

    /**
     * Scans the server's configuration entries for the name xmx. If several match, the last one
     * wins. If none matches, the existing Xmx is left unchanged. Returns the same object so it can
     * be used inside a stream map.
     */
    private static ServerInfo setXmx(ServerInfo serverInfo) {
        List<Map<String, String>> valueByServer = ConfigManageService.getInstance().getValueByServer(serverInfo.getId());
        for (Map<String, String> config : valueByServer) {
            if("xmx".equals(config.get("configName"))){
                serverInfo.setXmx(config.get("value"));
            }
        }
        return serverInfo;
    }


    /**
     * Takes the run of non-whitespace characters after the first -Xmx. For example, "-Xms512m
     * -Xmx4096m -Dx=1" gives "4096m".
     */
    public static String extractXmxValue(String input) {
        String regex = "-Xmx(\\S+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            return matcher.group(1); // 返回捕获组中的值（即 "18G" 或其他具体值）
        } else {
            return ""; // 如果未找到，返回空字符串
        }
    }

}
