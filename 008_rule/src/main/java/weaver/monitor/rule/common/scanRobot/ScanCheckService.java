/*
 * Periodically probes every E10_MICRO service instance and picks the unhealthy ones, sends
 * warnings for them and, when the SystemSetting switches allow, takes them offline and restarts
 * them. process first sets a per-service budget of nodes that may be acted on, then reads the last
 * minute of CPU samples. It then runs two probe passes in turn, getShouldDownServer and
 * getShouldDownServer5s, whose per-instance checks run on checkServiceExecutor and are joined
 * before it acts on the result. serverStartingStatus and subServerNode share the static serverNode
 * budget and the subNodeKeys set with process. restartName holds a deadline for instances seen
 * starting up, and later passes only re-check those instances until the deadline passes.
 */
package weaver.monitor.rule.common.scanRobot;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ClusterEnvElegantShutdownAction;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.WaringSetting;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.entity.collect.CpuInfo;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.jvmstack.JVMStackCollectRule;
import weaver.monitor.rule.common.mapper.CpuInfoMapper;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.mapper.WaringSettingMapper;
import weaver.monitor.rule.common.request.TemporaryReq;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.ApplogService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.warn.entity.WarnMessageResult;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.rule.common.warn.helper.OOMCheck;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.LinuxOP;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

/**
 * Scheduled rule whose process() override is the entry point. The static maps (serverNode,
 * subNodeKeys, nextTime, jstackCount, serverRestartTimeMap) are shared by every instance of this
 * class, while restartName and waringTimeNum belong to one instance.
 */
public class ScanCheckService extends CronScheduleRuleTemplate {
    protected static final Logger logger = Logger.getLogger(ScanCheckService.class);

    /**
     * Beans are looked up through SpringContextUtil when the instance is created, not injected.
     */
    private ServerInfoMapper serverInfoMapper=SpringContextUtil.getBean(ServerInfoMapper.class);
    /**
     * Runs warring, so process does not wait while messages are sent.
     */
    private Executor waringExecutor = SpringContextUtil.getBean("waringExecutor", Executor.class);

    /**
     * Only the first row of this table is used; it supplies openStatus, mixNode, autoRestart and
     * waringTime in process.
     */
    private static WaringSettingMapper systemRelationMapper=SpringContextUtil.getBean(WaringSettingMapper.class);

    /**
     * Runs one task per instance in both probe passes; each pass blocks on join until all of its
     * tasks finish.
     */
    private Executor checkServiceExecutor = SpringContextUtil.getBean("checkServiceExecutor",Executor.class);

    /**
     * Runs the stop, 90-second sleep and start restart sequence, so process is not held up by the
     * sleep.
     */
    private Executor getServerLogListExecutor = SpringContextUtil.getBean("getServerLogListExecutor",Executor.class);

    private static final ServerOperationRule OPERATION_RULE = ServerOperationRule.getInstance();

    /**
     * Holds two kinds of key: ipPortServerName maps to the earliest time of the next jstack, and
     * ipPortServerName + "BigTime" maps to the end of the current 30-minute window.
     */
    private static Map<String, LocalDateTime> nextTime = new HashMap<>();

    /**
     * Number of jstack dumps taken for an ipPortServerName in the current 30-minute window; once
     * it exceeds 5, dumps stop until the window ends.
     */
    private static Map<String, Integer> jstackCount = new HashMap<>();

    /**
     * Filled from the settings row, but the gate in process reads the SystemSetting property
     * through a local variable of the same name.
     */
    private Boolean openStatus;

    /**
     * One hour in milliseconds: 1000 * 60 * 60 * 1 = 3,600,000.
     */
    private final long MAX_LOG_EXIST_TIME = 1000L * 60L * 60L * 1L;

    private final String split = "\t";

    /**
     * Accepts plain files ending in ".log" that were last modified more than an hour ago;
     * createJstak zips and deletes them. A dump written 90 minutes ago passes, one written 30
     * minutes ago is kept.
     */
    private final FileFilter logFilter = new FileFilter() {

        public boolean accept(File f) {

            return f.isFile() && f.getName().endsWith(".log")
                    && (System.currentTimeMillis() - f.lastModified() > (MAX_LOG_EXIST_TIME));
        }
    };

    private Integer mixNode;

    /**
     * Maps ip:port to an epoch-second deadline set by serverStartingStatus. While the current time
     * is at or before the deadline, both probe passes only re-check health and count the node
     * against the budget. Writes from executor threads lock on this map.
     */
    HashMap<String, Long> restartName = new HashMap<>();

    /**
     * Maps server id to the millisecond time of its last permitted restart, which limits each id
     * to one restart per hour; static, so it lasts across instances of this class.
     */
    private static Map<String, Long> serverRestartTimeMap = new HashMap<String, Long>();

    /**
     * Filled from the settings row; the restart gate in process reads the SystemSetting property
     * autoRestart instead.
     */
    private Boolean autoRestart;

    private static SentMessage sentMessage = SentMessage.getInstance();

    /**
     * Threshold compared with the per-instance counter in warring; the counter grows by 10 per
     * reported run.
     */
    private Integer waringTime;

    /**
     * Per-instance warning counter keyed by IP followed by server name.
     */
    private Map<String,Integer> waringTimeNum = new HashMap<>();

    private CpuInfoMapper cpuInfoMapper = SpringContextUtil.getBean(CpuInfoMapper.class);


    /**
     * Runs one check cycle: setup, CPU window, two probe passes, asynchronous warnings, then
     * offline and restart actions under the temporaryUpDown and autoRestart switches and the
     * per-service budget.
     */
    @Override
    public void process() {
        LogUtil.writeLog("checkMonitor","","平滑切换 任务开始执行");
        // Only instances of type E10_MICRO are checked.
        List<ServerInfo> serverInfos=serverInfoMapper.getServerInfosByType("E10_MICRO");
        if (ContainerUtil.isNewContainerDeploy()) {
            // In the new container deployment, instances whose machine name contains the fixed
            // marker text are dropped before any check.
            serverInfos = serverInfos.stream().filter(x -> !x.getMachineInfo().getMachineName().contains("运维平台")).collect(Collectors.toList());
            serverInfos.forEach(x -> LogUtil.writeLog("checkMonitor","","准备检测 服务节点信息 - 服务名: " + x.getMachineInfo().getMachineName()));
        }
        // Budget per service is its instance count halved with long division: 5 instances give 2,
        // 4 give 2, and 1 gives 0, so a single-instance service always falls into the "limited"
        // branch below.
        serverNode = serverInfos.stream().collect(Collectors.groupingBy(ServerInfo::getServerName, Collectors.counting()));
        // Putting to a key that already exists does not change the HashMap's structure, so
        // replacing values inside forEach is allowed.
        serverNode.forEach((x,y) -> serverNode.put(x,y/2));
        // Emptied at the start of each run so that subServerNode may charge each ip:port against
        // the budget once again in this run.
        subNodeKeys.clear();
        WaringSetting waringSetting=new WaringSetting();
        // selectList(null) loads every row. When the table is empty, the fields keep their earlier
        // values and a default WaringSetting is passed to the probe passes.
        List<WaringSetting> waringSettings=systemRelationMapper.selectList(null);
        if (!CollectionUtils.isEmpty(waringSettings)) {
            waringSetting=waringSettings.get(0);
            openStatus=waringSetting.getOpenStatus();
            mixNode=waringSetting.getMixNode();
            autoRestart=waringSetting.getAutoRestart();
            waringTime=waringSetting.getWaringTime();
        }
        Set<ServerInfo> shouldDownServer=new HashSet<>();

        List<ServerInfo> shouldDownServerMap=null;

        // This local hides the field of the same name; the run stops here unless the property is
        // exactly "1".
        String openStatus = SystemSetting.getProperty("openStatus");
        LogUtil.writeLog("checkMonitor","","openStatus"+openStatus);
        if (!"1".equals(openStatus)) {
            LogUtil.writeLog("checkMonitor","","平滑切换 未开启");
            return;
        }
        LogUtil.writeLog("checkMonitor","",JSONObject.toJSONString(waringSetting));
        // The sample window is the last 60 seconds as formatted strings: a run at 10:00:30 queries
        // INFO_TIME between 09:59:30 and 10:00:30.
        QueryWrapper<CpuInfo> query = new QueryWrapper<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long currentTime = System.currentTimeMillis();
        long oneMinuteAgo = currentTime - 60 * 1000;

        String currentTimeStr = sdf.format(new Date(currentTime));
        String oneMinuteAgoStr = sdf.format(new Date(oneMinuteAgo));

        query.between("INFO_TIME", oneMinuteAgoStr, currentTimeStr);

        List<CpuInfo> cpuInfos = cpuInfoMapper.selectList(query);

        // IP to its samples, for IPs whose every sample in the window is above 0.8. Samples of
        // 0.85, 0.9 and 0.82 qualify; adding one of 0.7 disqualifies the IP. An IP with no samples
        // never appears.
        Map<String, List<CpuInfo>> sustainedHighCpuMap = new HashMap<>();
        if (cpuInfos != null && !cpuInfos.isEmpty()) {
            Map<String, List<CpuInfo>> ipToCpuInfos = new HashMap<>();
            for (CpuInfo cpuInfo : cpuInfos) {
                String ip = cpuInfo.getIp();
                ipToCpuInfos.computeIfAbsent(ip, k -> new ArrayList<>()).add(cpuInfo);
            }
            for (Map.Entry<String, List<CpuInfo>> entry : ipToCpuInfos.entrySet()) {
                String ip = entry.getKey();
                List<CpuInfo> ipCpuInfos = entry.getValue();
                // Each group holds at least one row, because it is created only when a row
                // arrives, so allMatch never passes on an empty list here.
                boolean allHighCpu = ipCpuInfos.stream()
                        .allMatch(cpuInfo -> cpuInfo.getCpuUsage() > 0.8);
                if (allHighCpu) {
                    sustainedHighCpuMap.put(ip, ipCpuInfos);
                }
            }
        }
        if (!sustainedHighCpuMap.isEmpty()) {
            LogUtil.writeLog("checkMonitor","","检测到持续高CPU使用率(>80%)的服务器: " + sustainedHighCpuMap.keySet());
            for (Map.Entry<String, List<CpuInfo>> entry : sustainedHighCpuMap.entrySet()) {
                LogUtil.writeLog("checkMonitor","","IP: 持续高CPU使用率，共 条记录" + entry.getKey() + "--------" + entry.getValue().size());
            }
        }

        // The two passes run one after the other. Both add the same ServerInfo objects taken from
        // serverInfos, so an instance found by both is held once in the set.
        shouldDownServer.addAll(getShouldDownServer(serverInfos, waringSetting, sustainedHighCpuMap));
        shouldDownServer.addAll(getShouldDownServer5s(serverInfos, waringSetting, sustainedHighCpuMap));
        shouldDownServerMap = new ArrayList<>(shouldDownServer);
        List<ServerInfo> finalShouldDownServerMap = shouldDownServerMap;
        // Not awaited; exceptions are only printed. Warnings are dispatched before the
        // temporaryUpDown gate, so they go out even when offline and restart are switched off.
        CompletableFuture.supplyAsync(() -> {
            try {
                warring(finalShouldDownServerMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }, waringExecutor);


        // The counts logged here have already been lowered by subServerNode for nodes found
        // offline, excluded or starting during the passes.
        serverNode.forEach((serverName, nodeCount) -> {
            LogUtil.writeLog("checkMonitor", "", "服务节点信息 - 服务名: " + serverName + ", 可重启或下线节点数: " + nodeCount);
        });
        for (ServerInfo serverInfo:shouldDownServerMap) {
            LogUtil.writeLog("checkMonitor", "", "平滑切换 需重启的服务>>>>>>>>>>" + serverInfo.getMachineInfo().getMachineName());
        }
        String temporaryUpDown = SystemSetting.getProperty("temporaryUpDown");
        LogUtil.writeLog("checkMonitor", "", "temporaryUpDown" + temporaryUpDown);
        // Offline and restart only happen when this property is exactly "1".
        if (!"1".equals(temporaryUpDown)) {
            LogUtil.writeLog("checkMonitor", "", "平滑切换 下线标识未开启");
            return;
        }
        if (!CollectionUtils.isEmpty(shouldDownServerMap)) {
            for (ServerInfo serverInfo:shouldDownServerMap) {
                // Each node acted on lowers its service's remaining budget by one. With a budget
                // of 1 and two failing nodes of one service, the first in the set's iteration
                // order is handled and the second is logged as limited.
                Long nodeNum = serverNode.get(serverInfo.getServerName());
                if (nodeNum > 0) {
                    serverNode.put(serverInfo.getServerName(),serverNode.get(serverInfo.getServerName()) - 1);
                    // Offline steps run only outside the new container deployment; in that
                    // deployment the flow goes straight to the restart gate.
                    if (!ContainerUtil.isNewContainerDeploy()) {
                        boolean standAlone = NacosService.isStandAlone();
                        if (!standAlone){
                            try {
                                // Written before the offline call. Later passes read this flag to
                                // count the node as already offline, and they reset it to "0" once
                                // the health endpoint answers normally again.
                                SystemSetting.setProperty("temporary"+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName(),"1");
                                LogUtil.writeLog("checkMonitor","","平滑切换 健康检测服务下线 "+JSONObject.toJSONString(serverInfo));
                                HashMap<String,Object> serverInfoMap=new HashMap();
                                serverInfoMap.put("id",serverInfo.getId());
                                TemporaryReq temporaryReq=new TemporaryReq();
                                temporaryReq.setIp(serverInfo.getMachineInfo().getIp());
                                temporaryReq.setServerName(serverInfo.getServerName());
                                temporaryReq.setPort(Integer.parseInt(serverInfo.getServerport()));
                                temporaryReq.setInstallPath(serverInfo.getInstallPath());
                                // Master node is flagged by getIsMasterNode() equal to 1.
                                temporaryReq.setIsMasterNode(serverInfo.getIsMasterNode() == 1);
                                ServerAction.getInstance().temporaryUpDown(temporaryReq);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            LogUtil.writeLog("checkMonitor","","平滑切换服务下线 ：ip:{}服务名{} shellResult{}"+serverInfo.getMachineInfo().getIp()+serverInfo.getInstallPath());
                        }else {
                            // Standalone mode takes the node offline through
                            // ClusterEnvElegantShutdownAction, applied to the servers returned by
                            // getNeedOperationServers.
                            ClusterEnvElegantShutdownAction.pushConfig(serverInfo,true);
                            List<ServerInfo> needOperationServers = ClusterEnvElegantShutdownAction.getNeedOperationServers(serverInfo);
                            ClusterEnvElegantShutdownAction.offlineInternal(serverInfo,needOperationServers);
                            LogUtil.writeLog("checkMonitor","","平滑切换服务下线（单体） ：ip:{}服务名{} shellResult{}"+serverInfo.getMachineInfo().getIp()+serverInfo.getInstallPath());
                        }
                    }
                    // The budget was already consumed at the decrement above, even if the restart
                    // is then skipped by this gate or by the one-hour limit.
                    String autoRestart = SystemSetting.getProperty("autoRestart");
                    LogUtil.writeLog("checkMonitor","","autoRestart"+autoRestart);
                    if (!"1".equals(autoRestart)){
                        LogUtil.writeLog("checkMonitor","","平滑切换 重启标识未开启");
                        continue;
                    }
                    String serverId = serverInfo.getId();
                    long currentTime2 = System.currentTimeMillis();
                    long oneHourInMillis = 3600000;

                    // At most one restart per server id per hour. Last restart at 10:00 and now
                    // 10:20 gives (3600000 - 1200000) / 1000 / 60 = 40 minutes remaining, so this
                    // run skips it.
                    if (serverRestartTimeMap.containsKey(serverId)) {
                        Long lastRestartTime = serverRestartTimeMap.get(serverId);
                        long timeSinceLastRestart = currentTime2 - lastRestartTime;

                        if (timeSinceLastRestart < oneHourInMillis) {
                            long remainingTime = (oneHourInMillis - timeSinceLastRestart) / 1000 / 60;
                            LogUtil.writeLog("checkMonitor","","平滑切换 服务ID:" + serverId + " 一小时内已重启过，剩余限制时间:" + remainingTime + "分钟，跳过本次重启。ip:" +
                                    serverInfo.getMachineInfo().getIp() + " serverName:" + serverInfo.getServerName());
                            continue;
                        }
                    }
                    // Recorded before the restart is started, so a restart that later fails still
                    // blocks that id for an hour.
                    serverRestartTimeMap.put(serverId, currentTime2);
                    LogUtil.writeLog("checkMonitor","","平滑切换 服务ID:" + serverId + " 允许重启，记录重启时间。ip:" +
                            serverInfo.getMachineInfo().getIp() + " serverName:" + serverInfo.getServerName());
                    if (ContainerUtil.isNewContainerDeploy()) {
                        LogUtil.writeLog("checkMonitor","","健康检测服务重启  server" + serverInfo.getMachineInfo().getMachineName());
                        // In the new container deployment, a restart means force-deleting the pod
                        // named after the machine name.
                        UtilShell.getInstance().doLinuxShellAddNByJava("kubectl delete pod " + serverInfo.getMachineInfo().getMachineName() + " --force", 0L, null, null);
                    } else {
                        // Stop, wait 90000 ms, then start, all on getServerLogListExecutor; the
                        // log line below is written as soon as the task is scheduled, not when it
                        // completes.
                        CompletableFuture.supplyAsync(() -> {
                            try {
                                LogUtil.writeLog("checkMonitor","","健康检测服务重启 shangxia restart server" + JSONObject.toJSONString(serverInfo));
                                HashMap<String,Object> serverInfoMap=new HashMap();
                                serverInfoMap.put("id",serverInfo.getId());
                                LogUtil.writeLog("checkMonitor","","健康检测服务停止  server" + JSONObject.toJSONString(serverInfo));
                                ServerAction.getInstance().stopServer(serverInfoMap);
                                Thread.sleep(90000);
                                LogUtil.writeLog("checkMonitor","","健康检测服务启动  server" + JSONObject.toJSONString(serverInfo));
                                ServerAction.getInstance().startServer(serverInfoMap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }, getServerLogListExecutor);
                        LogUtil.writeLog("checkMonitor","","平滑切换服务重启：ip:"+serverInfo.getMachineInfo().getIp()+"服务名"+serverInfo.getInstallPath());
                    }
                }else {
                    // The service's budget is already zero, so this node is neither taken offline
                    // nor restarted.
                    LogUtil.writeLog("checkMonitor","","平滑切换 节点受限不重启不下线：ip:"+serverInfo.getMachineInfo().getIp()+"serverName:"+serverInfo.getServerName()+serverInfo.getMachineInfo().getMachineName());
                }
            }
        }
    }

    /**
     * Sends one warning per reported instance, throttled by waringTimeNum. With waringTime 30: the
     * first report sends and stores 0, the next three reports store 10, 20 and 30, and the fifth
     * sends and resets to 0. After the first, one message goes out every fourth report.
     */
    private void warring(List<ServerInfo> shouldDownServerMap){
        if (!CollectionUtils.isEmpty(shouldDownServerMap)) {
            for (ServerInfo serverInfo:shouldDownServerMap) {
                try {
                    // No entry means this instance has not been reported before, so the else
                    // branch sends at once.
                    Integer intergeNum = waringTimeNum.get(serverInfo.getMachineInfo().getIp() + serverInfo.getServerName());
                    if (intergeNum != null) {
                        // Sends once the counter has reached waringTime, then restarts counting
                        // from 0.
                        if (waringTime <= intergeNum) {
                            String message = "告警项:" + serverInfo.getServerName() +",平滑切换探测检测到服务宕机";
                            WarningMessage warningMessage = WarningMessage.builder()
                                    .ip(serverInfo.getMachineInfo().getIp())
                                    .title(message)
                                    .msgType(serverInfo.getServerName() + UUID.randomUUID())
                                    .build();
                            List<WarnMessageResult> result = sentMessage.message(warningMessage, serverInfo.getServerName() + UUID.randomUUID(), new WarnWayInfo[]{WarnWayInfo.weiXinInfoTemp()});
                            logger.info("推送结果："+ result);
                            waringTimeNum.put(serverInfo.getMachineInfo().getIp() + serverInfo.getServerName(),0);
                        }else {
                            // Below the threshold: no message, the counter grows by 10.
                            waringTimeNum.put(serverInfo.getMachineInfo().getIp() + serverInfo.getServerName(),intergeNum+10);
                        }
                    }else {
                        String message = "告警项:" + serverInfo.getServerName() +",平滑切换探测检测到服务宕机";
                        WarningMessage warningMessage = WarningMessage.builder()
                                .ip(serverInfo.getMachineInfo().getIp())
                                .title(message)
                                .msgType(serverInfo.getServerName() + UUID.randomUUID())
                                .build();
                        List<WarnMessageResult> result = sentMessage.message(warningMessage, serverInfo.getServerName() + UUID.randomUUID(), new WarnWayInfo[]{WarnWayInfo.weiXinInfoTemp()});
                        logger.info("推送结果："+ result);
                        waringTimeNum.put(serverInfo.getMachineInfo().getIp() + serverInfo.getServerName(),0);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    logger.info("告警事件 event 推送异常, errMsg: {}", new Object[]{t.getMessage()});
                }
            }
        }
    }

    /**
     * Removes from the list, in place, every instance that should not be reported. Gateway and
     * weaver-im installs are always removed. Others are removed when no Tomcat Bootstrap process
     * matches the install directory, or when jstack output filtered for localhost-startStop is not
     * empty. Master nodes are checked with local shell commands, other nodes through XcShellUtils
     * on their IP.
     */
    private void filterServer(List<ServerInfo> shouldDownServerMap) {
        shouldDownServerMap.removeIf(serverInfo -> {
            Integer isMasterNode = serverInfo.getIsMasterNode();
            // The process is matched on the last install-path segment: "/opt/app/svc" gives "svc".
            String[] pathParts = serverInfo.getInstallPath().split("/");
            if (pathParts[pathParts.length - 1].contains("gateway") || pathParts[pathParts.length - 1].contains("weaver-im")) {
                return true;
            } else {
                if (isMasterNode == 1){
                    // The brackets require a non-alphanumeric character on both sides of the name,
                    // so "svc" does not match a process of "svc2". Only Tomcat Bootstrap lines are
                    // kept.
                    String result = LinuxOP.doLinuxShellLocal("ps -ef|grep [^a-zA-Z0-9]" + pathParts[pathParts.length - 1] + "[^a-zA-Z0-9]  |grep org.apache.catalina.startup.Bootstrap |grep -v grep");
                    // sx[1] is taken as the PID, the second column of a ps -ef line.
                    String[] sx = result.split("\\s+");
                    logger.info("平滑切换ps -ef：ip:{}服务名{} shellResult{}",serverInfo.getMachineInfo().getIp(),serverInfo.getInstallPath(),result);
                    boolean flagex = result.contains(pathParts[pathParts.length - 1]);
                    if (!flagex) {
                        logger.info("平滑切换未启动：ip:{}服务名{} shellResult{}",serverInfo.getMachineInfo().getIp(),serverInfo.getInstallPath(),result);
                        return true;
                    }
                    // Any non-empty output removes the instance, whether or not it contains
                    // localhost-startStop; only an empty result reaches the final return false.
                    String jstack = LinuxOP.doLinuxShellLocal(serverInfo.getMachineInfo().getJdkHome() + "/bin/jstack -F " + sx[1] +" |grep localhost-startStop");
                    if (!StringUtils.isEmpty(jstack)) {
                        if (jstack.contains("localhost-startStop")) {
                            logger.info("平滑切换启动中：ip:{}服务名{} shellResult{}",serverInfo.getMachineInfo().getIp(),serverInfo.getInstallPath(),jstack);
                            return true;
                        }
                        logger.error("平滑切换启动中报错：ip:{}服务名{} shellResult{}",serverInfo.getMachineInfo().getIp(),serverInfo.getInstallPath(),jstack);
                        return true;
                    }
                }else {
                    // Same check as the master branch, run on the node's IP, and using jstack -l
                    // instead of -F.
                    XcShellResult xcShellResult = XcShellUtils.doLinuxShellRemote2(serverInfo.getMachineInfo().getIp(),"ps -ef|grep [^a-zA-Z0-9]" + pathParts[pathParts.length - 1] + "[^a-zA-Z0-9]  |grep org.apache.catalina.startup.Bootstrap |grep -v grep");
                    String result = xcShellResult.getResult();
                    String[] s = result.split("\\s+");
                    boolean flage = result.contains(pathParts[pathParts.length - 1]);
                    logger.info("平滑切换ps -ef：ip:{}服务名{} shellResult{}",serverInfo.getMachineInfo().getIp(),serverInfo.getInstallPath(),result);
                    if (!flage) {
                        logger.info("平滑切换未启动：ip:{}服务名{} shellResult{}",serverInfo.getMachineInfo().getIp(),serverInfo.getInstallPath(),result);
                        return true;
                    }
                    XcShellResult xcShellResult2 = XcShellUtils.doLinuxShellRemote2(serverInfo.getMachineInfo().getIp(), serverInfo.getMachineInfo().getJdkHome() + "/bin/jstack -l " + s[1]+" |grep localhost-startStop");
                    if (!StringUtils.isEmpty(xcShellResult2.getResult())) {
                        if (xcShellResult2.getResult().contains("localhost-startStop")) {
                            logger.info("平滑切换启动中：ip:{}服务名{} shellResult{}",serverInfo.getMachineInfo().getIp(),serverInfo.getInstallPath(),xcShellResult2.getResult());
                            return true;
                        }
                        logger.error("平滑切换启动中报错：ip:{}服务名{} shellResult{}",serverInfo.getMachineInfo().getIp(),serverInfo.getInstallPath(),xcShellResult2.getResult());
                        return true;
                    }
                }
                logger.info("平滑切换告警：ip:{}服务名{}",serverInfo.getMachineInfo().getIp(),serverInfo.getServerName());
                // The instance passed every check and stays in the list.
                return false;
            }
        });
    }

    /**
     * First probe pass, using the configurable socketTimeOut. It marks an instance when its OOM
     * check reports true, or when its health probe keeps failing through every retry and its IP is
     * in sustainedHighCpuMap. Instances that are starting, excluded or already offline are charged
     * against the budget instead. It returns only after every task has finished.
     */
    private List<ServerInfo> getShouldDownServer(List<ServerInfo> serverInfos,WaringSetting waringSetting,Map<String, List<CpuInfo>> sustainedHighCpuMap){
        // Vector, because tasks on checkServiceExecutor add to it at the same time.
        Vector<ServerInfo> shouldDownService=new Vector<>();

        List<CompletableFuture<Object>> result=new ArrayList<>();

        for (ServerInfo serverInfo:serverInfos) {
            // Read again for every instance. The default is 300, and a non-numeric value makes
            // parseInt throw out of process.
            String socketTimeOut1 = SystemSetting.getProperty("socketTimeOut");
            Integer socketTimeOut = 300;
            if (!StringUtils.isEmpty(socketTimeOut1)) {
                socketTimeOut = Integer.parseInt(SystemSetting.getProperty("socketTimeOut"));
            }
            LogUtil.writeLog("checkMonitor","","平滑切换 socketTimeOut"+socketTimeOut);
            // Instances whose name contains im-leveldb are never checked.
            if (serverInfo.getServerName().contains("im-leveldb")) continue;
            if (restartName.containsKey(serverInfo.getIpPortServer())){
                Long s = restartName.get(serverInfo.getIpPortServer());
                // Still within the starting window set by serverStartingStatus: only re-probe. A
                // 200 answer clears the window and resets the temporary flag.
                if (Instant.now().getEpochSecond() <= s) {
                    Map<String, Object> map = HttpClient.doGetAndTimeOutForK8s("http://" + serverInfo.getIpPortServer() + "/remote/emonitor/health", serverInfo, "utf-8", "9999",socketTimeOut);
                    if ((Integer)map.get("code") == 200) {
                        LogUtil.writeLog("checkMonitor","","平滑切换 恢复 ：ip:{}serverName{}"+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                        if (!ContainerUtil.isNewContainerDeploy()) {
                            LogUtil.writeLog("checkMonitor","","平滑切换下线节点恢复：ip:{}服务名{}{}"+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                            SystemSetting.setProperty("temporary" + serverInfo.getMachineInfo().getIp() + serverInfo.getServerName(),"0");
                        }
                        restartName.remove(serverInfo.getIpPortServer());
                    }
                    // Charged against the budget whether or not the node recovered, so this run
                    // never acts on it.
                    subServerNode(serverInfo);
                    continue;
                }else {
                    // Deadline passed: the entry is dropped and the instance is checked normally
                    // below.
                    LogUtil.writeLog("checkMonitor","","平滑切换 启动中恢复：ip:{}serverName{}"+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                    restartName.remove(serverInfo.getIpPortServer());
                }
            }
            boolean standAlone = NacosService.isStandAlone();
            if (!standAlone){
                // The key looks like
                // "weaver.common.serviceroute.normal.exclusionRuleMap[<ip>&<port>]", with the port
                // taken after the colon of ip:port.
                String value = NacosUtil.getSingleConfigByDataId("weaver-common-serviceroute.properties", "weaver.common.serviceroute.normal.exclusionRuleMap[" + serverInfo.getMachineInfo().getIp() + "&" + serverInfo.getIpPortServer().split(":")[1] + "]");
                if (!ContainerUtil.isNewContainerDeploy()) {
                    LogUtil.writeLog("checkMonitor","","weaver-common-serviceroute.propertie："+value);
                }
                // Not excluded in the route config. If the temporary flag is "1", the node was
                // taken offline by process and is counted, but it is still probed because there is
                // no continue.
                if (org.apache.commons.lang3.StringUtils.isEmpty(value) || !value.contains(serverInfo.getMachineInfo().getIp())) {
                    String property = SystemSetting.getProperty("temporary" + serverInfo.getMachineInfo().getIp() + serverInfo.getServerName());
                    if ("1".equals(property)) {
                        LogUtil.writeLog("checkMonitor","","平滑切换服务已下线 ："+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                        subServerNode(serverInfo);
                    }
                }else {
                    if (!ContainerUtil.isNewContainerDeploy()) {
                        LogUtil.writeLog("checkMonitor","","平滑切换服务已下线 ："+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                        // Excluded in the route config outside the new container deployment:
                        // counted as offline and skipped.
                        subServerNode(serverInfo);
                        continue;
                    }
                }
            }
            // Effectively-final copy so the lambda can capture it.
            Integer finalSocketTimeOut = socketTimeOut;
            CompletableFuture<Object> objectCompletableFuture = CompletableFuture.supplyAsync(() -> {
                // Names containing gateway or weaver-im are never probed; their task returns null
                // at once.
                if ((!serverInfo.getServerName().contains("gateway")) && !serverInfo.getServerName().contains("weaver-im")) {
                    LogUtil.writeLog("checkMonitor","","平滑切换内存溢出检测开始"+serverInfo.getMachineInfo().getMachineName());
                    WarnRawDataList warnRawDataList = OOMCheck.checkJvmOOM(serverInfo);
                    LogUtil.writeLog("checkMonitor","","平滑切换内存溢出检测响应"+JSONObject.toJSONString(warnRawDataList));
                    // The first raw data item is read as a Boolean; true marks the instance at
                    // once, and the health probe still runs after it.
                    if ((Boolean) warnRawDataList.getWarnRawDataList().get(0).getData()) {
                        LogUtil.writeLog("checkMonitor","","平滑切换内存溢出"+serverInfo.getMachineInfo().getMachineName());
                        shouldDownService.add(serverInfo);
                    }
                    Map<String, Object> map = HttpClient.doGetAndTimeOutForK8s("http://" + serverInfo.getIpPortServer() + "/remote/emonitor/health", serverInfo, "utf-8", "9999",finalSocketTimeOut);
                    // Codes 403, 402 and 0 count as failure; any other code counts as reachable
                    // and goes to the else branch, which resets the temporary flag.
                    if ((Integer)map.get("code") == 403 || (Integer)map.get("code") == 402 || (Integer)map.get("code") == 0) {
                        // A node that is stopped or still starting is charged against the budget
                        // and not marked.
                        if (serverStartingStatus(serverInfo)) {
                            LogUtil.writeLog("checkMonitor","","平滑切换 return"+ JSONObject.toJSONString(waringSetting));
                            return null;
                        }
                        LogUtil.writeLog("checkMonitor","","平滑切换 多次检测参数 "+JSONObject.toJSONString(waringSetting));
                        // Up to getRuntimeNum() retries, each sleeping getRuntime() ms. With 3 and
                        // 10000, the node is retried for about 30 seconds plus probe time before
                        // it counts as failed.
                        for (int i = 0; i < waringSetting.getRuntimeNum(); i++) {
                            if (ContainerUtil.isNewContainerDeploy()) {
                                LogUtil.writeLog("checkMonitor","","平滑切换服务{}次检测：ip:{}服务名{}"+i+serverInfo.getMachineInfo().getMachineName());
                            } else {
                                LogUtil.writeLog("checkMonitor","","平滑切换服务{}次检测：ip:{}服务名{}"+i+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                            }
                            if (ContainerUtil.isNewContainerDeploy()) {
                                LogUtil.writeLog("checkMonitor","","平滑切换打印线程日志：ip:{}服务名{}"+serverInfo.getMachineInfo().getMachineName());
                            } else {
                                LogUtil.writeLog("checkMonitor","","平滑切换打印线程日志：ip:{}服务名{}"+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                            }
                            try {
                                // One dump per retry is requested; createJstak's own throttle
                                // decides whether it really runs.
                                this.createJstak(serverInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                Thread.sleep(waringSetting.getRuntime());
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            map = HttpClient.doGetAndTimeOutForK8s("http://" + serverInfo.getIpPortServer() + "/remote/emonitor/health", serverInfo, "utf-8", "9999",finalSocketTimeOut);
                            // A 200 on any retry ends the check without marking the node.
                            if (map.get("code") != null && (Integer) map.get("code") == 200) {
                                if (ContainerUtil.isNewContainerDeploy()) {
                                    LogUtil.writeLog("checkMonitor","","平滑切换检测服务抖动"+serverInfo.getMachineInfo().getMachineName());
                                } else {
                                    LogUtil.writeLog("checkMonitor","","平滑切换检测服务抖动{}：ip:{}服务名{}"+i+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                                }
                                return null;
                            }
                            // Still failing: check again whether the node is starting, otherwise
                            // try again. Any other code (500, for example) ends the check
                            // unmarked.
                            if ((Integer) map.get("code") == 403 || (Integer) map.get("code") == 402 || (Integer) map.get("code") == 0) {
                                if (serverStartingStatus(serverInfo)) {
                                    return null;
                                }
                                continue;
                            } else {
                                if (ContainerUtil.isNewContainerDeploy()) {
                                    LogUtil.writeLog("checkMonitor","","平滑切换检测过滤"+serverInfo.getMachineInfo().getMachineName());
                                } else {
                                    LogUtil.writeLog("checkMonitor","","平滑切换检测过滤：ip:{}服务名{}{}"+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName()+map.get("code"));
                                }
                                return null;
                            }
                        }
                        if (ContainerUtil.isNewContainerDeploy()) {
                            LogUtil.writeLog("checkMonitor","","平滑切换检测读取超时：ip:{}服务名{}"+serverInfo.getMachineInfo().getMachineName());
                        } else {
                            LogUtil.writeLog("checkMonitor","","平滑切换检测读取超时：ip:{}服务名{}"+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                        }
                        // Even after every retry fails, this pass marks the node only when its IP
                        // had sustained high CPU in the last minute.
                        if (sustainedHighCpuMap.containsKey(serverInfo.getMachineInfo().getIp())) {
                            shouldDownService.add(serverInfo);
                        }
                    } else {
                        if (ContainerUtil.isNewContainerDeploy()) {
                            LogUtil.writeLog("checkMonitor","","平滑切换检测过滤：ip:{}服务名{}{}"+serverInfo.getMachineInfo().getMachineName() + "-----" + map.get("code"));
                        } else {
                            // The node answers again, so an earlier offline flag is reset to "0".
                            String property = SystemSetting.getProperty("temporary" + serverInfo.getMachineInfo().getIp() + serverInfo.getServerName());
                            if ("1".equals(property)) {
                                LogUtil.writeLog("checkMonitor","","平滑切换下线节点恢复：ip:{}服务名{}{}"+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                                SystemSetting.setProperty("temporary" + serverInfo.getMachineInfo().getIp() + serverInfo.getServerName(),"0");
                            }
                            LogUtil.writeLog("checkMonitor","","平滑切换检测过滤：ip:{}服务名{}{}"+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName()+map.get("code"));
                        }
                    }
                } else {
                    return null;
                }
                return null;
            }, checkServiceExecutor);
            result.add(objectCompletableFuture);
        }
        // join blocks until every task of this pass has finished; the collected list is discarded.
        result.stream().map(CompletableFuture::join).filter(Objects::nonNull).collect(Collectors.toList());
        return shouldDownService;
    }

    /**
     * Second probe pass with a fixed socket timeout of 5000. It has no OOM check and no jstack,
     * and it marks a node whenever every retry fails, whatever its CPU. The restart-window,
     * route-exclusion and budget handling match getShouldDownServer.
     */
    private List<ServerInfo> getShouldDownServer5s(List<ServerInfo> serverInfos,WaringSetting waringSetting,Map<String, List<CpuInfo>> sustainedHighCpuMap){
        Vector<ServerInfo> shouldDownService=new Vector<>();

        List<CompletableFuture<Object>> result=new ArrayList<>();

        for (ServerInfo serverInfo:serverInfos) {
            // Fixed value, not read from SystemSetting.
            Integer socketTimeOut = 5000;
            LogUtil.writeLog("checkMonitor","","平滑切换 socketTimeOut" + socketTimeOut);
            if (serverInfo.getServerName().contains("im-leveldb")) continue;
            if (restartName.containsKey(serverInfo.getIpPortServer())){
                Long s = restartName.get(serverInfo.getIpPortServer());
                if (Instant.now().getEpochSecond() <= s) {
                    Map<String, Object> map = HttpClient.doGetAndTimeOutForK8s("http://" + serverInfo.getIpPortServer() + "/remote/emonitor/health", serverInfo, "utf-8", "9999",socketTimeOut);
                    if ((Integer)map.get("code") == 200) {
                        LogUtil.writeLog("checkMonitor","","平滑切换 恢复 ：ip:{}serverName{}"+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                        if (!ContainerUtil.isNewContainerDeploy()) {
                            LogUtil.writeLog("checkMonitor","","平滑切换下线节点恢复：ip:{}服务名{}{}"+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                            SystemSetting.setProperty("temporary" + serverInfo.getMachineInfo().getIp() + serverInfo.getServerName(),"0");
                        }
                        restartName.remove(serverInfo.getIpPortServer());
                    }
                    subServerNode(serverInfo);
                    continue;
                }else {
                    LogUtil.writeLog("checkMonitor","","平滑切换 启动中恢复：ip:{}serverName{}"+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                    restartName.remove(serverInfo.getIpPortServer());
                }
            }
            boolean standAlone = NacosService.isStandAlone();
            if (!standAlone){
                String value = NacosUtil.getSingleConfigByDataId("weaver-common-serviceroute.properties", "weaver.common.serviceroute.normal.exclusionRuleMap[" + serverInfo.getMachineInfo().getIp() + "&" + serverInfo.getIpPortServer().split(":")[1] + "]");
                if (!ContainerUtil.isNewContainerDeploy()) {
                    LogUtil.writeLog("checkMonitor","","weaver-common-serviceroute.propertie："+value);
                }
                if (org.apache.commons.lang3.StringUtils.isEmpty(value) || !value.contains(serverInfo.getMachineInfo().getIp())) {
                    String property = SystemSetting.getProperty("temporary" + serverInfo.getMachineInfo().getIp() + serverInfo.getServerName());
                    if ("1".equals(property)) {
                        LogUtil.writeLog("checkMonitor","","平滑切换服务已下线 ："+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                        subServerNode(serverInfo);
                    }
                }else {
                    if (!ContainerUtil.isNewContainerDeploy()) {
                        LogUtil.writeLog("checkMonitor","","平滑切换服务已下线 ："+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                        subServerNode(serverInfo);
                        continue;
                    }
                }
            }
            Integer finalSocketTimeOut = socketTimeOut;
            CompletableFuture<Object> objectCompletableFuture = CompletableFuture.supplyAsync(() -> {
                if ((!serverInfo.getServerName().contains("gateway")) && !serverInfo.getServerName().contains("weaver-im")) {
                    Map<String, Object> map = HttpClient.doGetAndTimeOutForK8s("http://" + serverInfo.getIpPortServer() + "/remote/emonitor/health", serverInfo, "utf-8", "9999",finalSocketTimeOut);
                    if ((Integer)map.get("code") == 403 || (Integer)map.get("code") == 402 || (Integer)map.get("code") == 0) {
                        if (serverStartingStatus(serverInfo)) {
                            LogUtil.writeLog("checkMonitor","","平滑切换 return"+ JSONObject.toJSONString(waringSetting));
                            return null;
                        }
                        LogUtil.writeLog("checkMonitor","","平滑切换 多次检测参数 "+JSONObject.toJSONString(waringSetting));
                        for (int i = 0; i < waringSetting.getRuntimeNum(); i++) {
                            if (ContainerUtil.isNewContainerDeploy()) {
                                LogUtil.writeLog("checkMonitor","","平滑切换服务{}次检测：ip:{}服务名{}"+i+serverInfo.getMachineInfo().getMachineName());
                            } else {
                                LogUtil.writeLog("checkMonitor","","平滑切换服务{}次检测：ip:{}服务名{}"+i+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                            }
                            if (ContainerUtil.isNewContainerDeploy()) {
                                LogUtil.writeLog("checkMonitor","","平滑切换打印线程日志：ip:{}服务名{}"+serverInfo.getMachineInfo().getMachineName());
                            } else {
                                LogUtil.writeLog("checkMonitor","","平滑切换打印线程日志：ip:{}服务名{}"+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                            }
                            try {
                                Thread.sleep(waringSetting.getRuntime());
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            map = HttpClient.doGetAndTimeOutForK8s("http://" + serverInfo.getIpPortServer() + "/remote/emonitor/health", serverInfo, "utf-8", "9999",finalSocketTimeOut);
                            if (map.get("code") != null && (Integer)map.get("code") == 200) {
                                if (ContainerUtil.isNewContainerDeploy()) {
                                    LogUtil.writeLog("checkMonitor","","平滑切换检测服务抖动"+serverInfo.getMachineInfo().getMachineName());
                                } else {
                                    LogUtil.writeLog("checkMonitor","","平滑切换检测服务抖动{}：ip:{}服务名{}"+i+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                                }
                                return null;
                            }
                            if ((Integer)map.get("code") == 403 || (Integer)map.get("code") == 402 || (Integer)map.get("code") == 0) {
                                if (serverStartingStatus(serverInfo)) {
                                    return null;
                                }
                                continue;
                            } else {
                                if (ContainerUtil.isNewContainerDeploy()) {
                                    LogUtil.writeLog("checkMonitor","","平滑切换检测过滤"+serverInfo.getMachineInfo().getMachineName());
                                } else {
                                    LogUtil.writeLog("checkMonitor","","平滑切换检测过滤：ip:{}服务名{}{}"+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName()+map.get("code"));
                                }
                                return null;
                            }
                        }
                        if (ContainerUtil.isNewContainerDeploy()) {
                            LogUtil.writeLog("checkMonitor","","平滑切换检测读取超时：ip:{}服务名{}"+serverInfo.getMachineInfo().getMachineName());
                        } else {
                            LogUtil.writeLog("checkMonitor","","平滑切换检测读取超时：ip:{}服务名{}"+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                        }
                        // Unlike the first pass, there is no sustainedHighCpuMap condition here.
                        shouldDownService.add(serverInfo);
                    } else {
                        if (ContainerUtil.isNewContainerDeploy()) {
                            LogUtil.writeLog("checkMonitor","","平滑切换检测过滤：ip:{}服务名{}{}"+serverInfo.getMachineInfo().getMachineName() + "-----" + map.get("code"));
                        } else {
                            String property = SystemSetting.getProperty("temporary" + serverInfo.getMachineInfo().getIp() + serverInfo.getServerName());
                            if ("1".equals(property)) {
                                LogUtil.writeLog("checkMonitor","","平滑切换下线节点恢复：ip:{}服务名{}{}"+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName());
                                SystemSetting.setProperty("temporary" + serverInfo.getMachineInfo().getIp() + serverInfo.getServerName(),"0");
                            }
                            LogUtil.writeLog("checkMonitor","","平滑切换检测过滤：ip:{}服务名{}{}"+serverInfo.getMachineInfo().getIp()+serverInfo.getServerName()+map.get("code"));
                        }
                    }
                } else {
                    return null;
                }
                return null;
            }, checkServiceExecutor);
            result.add(objectCompletableFuture);
        }
        result.stream().map(CompletableFuture::join).filter(Objects::nonNull).collect(Collectors.toList());
        return shouldDownService;
    }

    /**
     * Takes a thread dump for the instance, at most once per getJstackTime() seconds and at most 5
     * times per 30-minute window. Synchronized because probe tasks call it from several executor
     * threads and the maps it uses are plain HashMaps. Does nothing in the new container
     * deployment.
     */
    public synchronized void createJstak(ServerInfo serverInfo) {
        if (ContainerUtil.isNewContainerDeploy()) {
            return;
        }
        Boolean flage = false;
        LocalDateTime now = LocalDateTime.now();
        // First request for this key: schedule the next slot, open a 30-minute window, and start
        // the count at 1.
        if (nextTime.get(serverInfo.getIpPortServerName()) == null) {
            String jstackTime = getJstackTime();
            LocalDateTime localDateTime = now.plusSeconds(Integer.parseInt(jstackTime));
            nextTime.put(serverInfo.getIpPortServerName(),localDateTime);
            LocalDateTime minutes = now.plusMinutes(30L);
            nextTime.put(serverInfo.getIpPortServerName() + "BigTime",minutes);
            jstackCount.put(serverInfo.getIpPortServerName(),1);
            System.out.println("线程正在打印"+serverInfo.getIpPortServerName()+"线程日志，下次打印时间" + localDateTime.toString());
            flage = true;
        }else {
            // Past the next slot: schedule another, add one to the count, and allow the dump.
            // Inside the slot nothing changes and no dump is taken.
            if (now.compareTo(nextTime.get(serverInfo.getIpPortServerName())) > 0) {
                String jstackTime = getJstackTime();
                LocalDateTime localDateTime = now.plusSeconds(Integer.parseInt(jstackTime));
                nextTime.put(serverInfo.getIpPortServerName(),localDateTime);
                System.out.println("线程正在打印"+serverInfo.getIpPortServerName()+"线程日志，下次打印时间" + localDateTime.toString());
                jstackCount.put(serverInfo.getIpPortServerName(),jstackCount.get(serverInfo.getIpPortServerName()) + 1);
                flage = true;
            }else {
                System.out.println("线程正在打印"+serverInfo.getIpPortServerName()+ " 下次打印时间" + nextTime.get(serverInfo.getIpPortServerName()).toString());
            }
        }
        // Count above 5: blocked until the window ends, then the count resets to 1 and a new
        // 30-minute window starts. The count still increases at each passed slot while blocked, so
        // the sixth eligible call and later ones are refused until "BigTime" passes.
        if (jstackCount.get(serverInfo.getIpPortServerName()) > 5) {
            if (now.compareTo(nextTime.get(serverInfo.getIpPortServerName() + "BigTime")) > 0) {
                jstackCount.put(serverInfo.getIpPortServerName(),1);
                LocalDateTime minutes = now.plusMinutes(30L);
                nextTime.put(serverInfo.getIpPortServerName() + "BigTime",minutes);
                flage = true;
            }else {
                flage = false;
                System.out.println("线程正在打印"+serverInfo.getIpPortServerName()+"线程日志，下次打印时间" + nextTime.get(serverInfo.getIpPortServerName() + "BigTime").toString());
            }
        }
        if (!flage) return;
        // When this machine's IP is the master monitor, the dump is written locally; otherwise the
        // node's own IP receives a CREATE_JSTACK request with the server id.
        if (MachineInfoManager.getInstance().isMasterMonitor_ByIp(serverInfo.getMachineInfo().getIp())) {
            File dir = OPERATION_RULE.getJstackDirInDefaultPath(0,serverInfo.getServerName() + "-" + serverInfo.getServerport());
            if (dir.isDirectory()) {
                File[] logs = dir.listFiles(logFilter);
                if (logs != null && logs.length > 0) {
                    for (File log : logs) {
                        // The archive name is the log name with its last four characters, ".log",
                        // replaced: "dump.log" becomes "dump.zip" in the same directory, and the
                        // log is then deleted.
                        ZipUtils.packEntry(log, new File(log.getParentFile(),
                                (log.getName().subSequence(0, log.getName().length() - 4) + ".zip")));
                        FileUtils.deleteQuietly(log);
                    }
                }
            }
            try {
                // The dump file is passed to JVMStackCollectRule to compute and store concurrency
                // data; any Throwable is only logged.
                File jsFile = OPERATION_RULE.generateResinJstack(serverInfo.getPid(),serverInfo.getServerName(),serverInfo.getServerport());
                JVMStackCollectRule jvmStackCollectRule=new JVMStackCollectRule();
                jvmStackCollectRule.caculateAndSaveConcurrentInfo(serverInfo.getId(),jsFile);
            }catch (Throwable t){
                logger.info("平滑切换生成jstack文件异常：ip:{}服务名{}",serverInfo.getMachineInfo().getIp(),serverInfo.getServerName());
            }
        }else {
            Map<String,Object> req = new HashMap<>();
            req.put("serverId",serverInfo.getId());
            String create_jstack = HttpClient.doPostSecurityByIp("CREATE_JSTACK",serverInfo.getMachineInfo().getIp(),req,6000000,60000);
            logger.info("平滑切换打印线程日志",create_jstack);
        }
    }

    /**
     * Seconds between dumps from the jstackTime property, clamped to the range 5 to 30: empty
     * gives "5", "2" gives "5", "45" gives "30". A non-numeric value makes parseInt throw.
     */
    private String getJstackTime() {
        String jstackTime = SystemSetting.getProperty("jstackTime");
        if (StringUtils.isEmpty(jstackTime)) {
            jstackTime = "5";
        } else {
            if (Integer.parseInt(jstackTime) < 5) {
                jstackTime = "5";
            } else if (Integer.parseInt(jstackTime) > 30) {
                jstackTime = "30";
            }
        }
        return jstackTime;
    }

    /**
     * Lowers the service's budget by one for a node found offline, excluded, stopped or starting,
     * at most once per ip:port per run. The add runs first, so the key is recorded even when the
     * budget is already 0, and a budget of 0 never goes negative. Synchronized because probe tasks
     * call it concurrently.
     */
    private synchronized void subServerNode(ServerInfo serverInfo){
        if (subNodeKeys.add(serverInfo.getIpPortServer()) && serverNode.get(serverInfo.getServerName()) > 0) {
            serverNode.put(serverInfo.getServerName(),serverNode.get(serverInfo.getServerName()) - 1);
        }
    }

    /**
     * Service name to the number of its nodes that may still be taken offline or restarted in this
     * run: half the instance count, then reduced by subServerNode and by each node process acts
     * on.
     */
    private static Map<String,Long> serverNode = new HashMap<>();

    /**
     * ip:port of nodes already counted against the budget in the current run.
     */
    private static Set<String> subNodeKeys = new HashSet<>();

    /**
     * Returns true when the instance should not be treated as failed: its status is 1, its
     * app-state setting is empty, or the state is "1" or a number above 3. The last case also
     * opens a 120-minute restartName window. Every true result charges the node against the
     * budget. States 2 and 3, other result types, and any exception return false.
     */
    private boolean serverStartingStatus(ServerInfo serverInfo){
        try {
            ServerInfo status = null;
            try {
                status = ServerAction.getInstance().getStatus(serverInfo.getId());
                logger.info("平滑切换检测服务状态：ip:{}服务名{}状态{}",serverInfo.getMachineInfo().getIp(),serverInfo.getServerName(),status);
            }catch (Exception e){
                // A failed status lookup is treated as status 1, so the node is counted and
                // skipped instead of being marked.
                status = new ServerInfo();
                status.setServerstatus(1);
            }
            if (status.getServerstatus() == 1) {
                logger.info("平滑切换检测服务未启动：ip:{}服务名{}",serverInfo.getMachineInfo().getIp(),serverInfo.getServerName());
                subServerNode(serverInfo);
                return true;
            }
            Map<String,Object> requestMap = new HashMap<>();
            requestMap.put("serverId",serverInfo.getId());
            Object resultDTO =  ApplogService.init().getSettingForServerStarting(serverInfo);
            logger.info("平滑切换检测服务：ip:{}服务名{}resultDTO:{}",serverInfo.getMachineInfo().getIp(),serverInfo.getServerName(),JSONObject.toJSONString(resultDTO));
            // The settings result may come back as Properties or as a JSONObject; the two branches
            // apply the same rules to the same key.
            if (resultDTO instanceof Properties) {
                Properties setting = (Properties) resultDTO;
                if (setting != null) {
                    String property = setting.getProperty("weaver.framework.stats.app.state");
                    if (StringUtils.isEmpty(property)) {
                        logger.info("平滑切换检测未找到weaver.framework.stats.app.state：ip:{}服务名{}",serverInfo.getMachineInfo().getIp(),serverInfo.getServerName());
                        subServerNode(serverInfo);
                        return true;
                    }
                    // "1" is checked before parsing. "5" counts as starting and returns true; "2"
                    // or "3" falls through to false. A non-numeric value throws and is caught
                    // below, which also gives false.
                    if ("1".equals(property) || Integer.parseInt(property) > 3) {
                        logger.info("平滑切换检测服务启动中：ip:{}服务名{}",serverInfo.getMachineInfo().getIp(),serverInfo.getServerName());
                        LocalDateTime now = LocalDateTime.now();
                        // The window ends 120 minutes from now. It is stored as epoch seconds in
                        // the system zone, and getShouldDownServer compares it with
                        // Instant.now().getEpochSecond().
                        LocalDateTime after30Minutes = now.plus(120, ChronoUnit.MINUTES);
                        Long timestamp = after30Minutes.atZone(ZoneId.systemDefault()).toEpochSecond();
                        logger.info("shangxia filter：ip:{}serverName{}",serverInfo.getMachineInfo().getIp(),serverInfo.getServerName());
                        subServerNode(serverInfo);
                        synchronized (restartName) { restartName.put(serverInfo.getIpPortServer(),timestamp); }
                        logger.info("平滑切换检测服务状态：ip:{}服务名{}Properties返回{}",serverInfo.getMachineInfo().getIp(),serverInfo.getServerName(),true);
                        return true;
                    }
                }
            }
            else if (resultDTO instanceof JSONObject) {
                // Same rules as the Properties branch, including the 120-minute window stored in
                // epoch seconds.
                JSONObject setting = (JSONObject) resultDTO;
                if (setting != null) {
                    String property = setting.getString("weaver.framework.stats.app.state");
                    if (StringUtils.isEmpty(property)) {
                        logger.info("平滑切换检测未找到weaver.framework.stats.app.state：ip:{}服务名{}",serverInfo.getMachineInfo().getIp(),serverInfo.getServerName());
                        subServerNode(serverInfo);
                        return true;
                    }
                    if ("1".equals(property) || Integer.parseInt(property) > 3) {
                        logger.info("平滑切换检测服务启动中：ip:{}服务名{}",serverInfo.getMachineInfo().getIp(),serverInfo.getServerName());
                        LocalDateTime now = LocalDateTime.now();
                        LocalDateTime after30Minutes = now.plus(120, ChronoUnit.MINUTES);
                        Long timestamp = after30Minutes.atZone(ZoneId.systemDefault()).toEpochSecond();
                        logger.info("shangxia filter：ip:{}serverName{}",serverInfo.getMachineInfo().getIp(),serverInfo.getServerName());
                        subServerNode(serverInfo);
                        synchronized (restartName) { restartName.put(serverInfo.getIpPortServer(),timestamp); }
                        logger.info("平滑切换检测服务状态：ip:{}服务名{}JSONObject返回{}",serverInfo.getMachineInfo().getIp(),serverInfo.getServerName(),true);
                        return true;
                    }
                }
            }
        }catch (Exception e){
            // Exceptions, including parse errors of the app-state value, are logged here and the
            // method returns false.
            logger.info("平滑切换检测异常：ip:{}服务名{}err{}",serverInfo.getMachineInfo().getIp(),serverInfo.getServerName(),e.getMessage());
            e.printStackTrace();
        }
        // Reached when nothing shows the node is stopped or starting, so the caller goes on
        // treating the failed probe as real.
        logger.info("平滑切换检测服务状态：ip:{}服务名{}返回{}",serverInfo.getMachineInfo().getIp(),serverInfo.getServerName(),false);
        return false;
    }
}
