package weaver.monitor.rule.common.bus.complexOpe;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.startBefore.CheckAroundServerStatusHelper;
import weaver.monitor.rule.common.bus.complexOpe.startBefore.CheckXCLicenseHelper;
import weaver.monitor.rule.common.bus.complexOpe.startBefore.RepairServerConfigHelper;
import weaver.monitor.rule.common.bus.complexOpe.startFailed.StartFailedHelper;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerInfoContainerMapper;
import weaver.monitor.rule.common.request.TemporaryReq;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.WebSocketSender;

/**
 * Start, stop and status of the services of server_info. A service runs where its agent is: the
 * start and stop scripts the scan found (startServerSh/stopServerSh) run on that machine through
 * RemoteShellUtils (locally on the platform's own machine, else by the agent's EXEC_SCRIPT_NORMAL),
 * and its process is looked up by its directory through OshiScanHelper. Services of the platform's
 * machine (and all of a container deployment) are probed over HTTP for access; the others keep the
 * status their agent reports, as long as their process runs. Around servers, the IM servers and the
 * container services (weaver-serverless, ecode-ide) have actions of their own.
 * <p>
 * Statuses: -1 checking, 1 not started, 2 stopping, 3 starting, 4 started and checking, 5 process
 * up but not reachable, 6 normal, 7 start failed. monitorstatus 0 means the agent is lost.
 */
public class ServerAction {

    private static final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);

    private static final ServerAction INSTANCE = new ServerAction();

    /** Route configuration that takes a node out of the service routing (temporary maintenance). */
    private static final String ROUTE_DATA_ID = "weaver-common-serviceroute.properties";

    /** Service id to the time its start was issued, until it comes up, fails or is stopped. */
    private final Map<String, Long> starting = new ConcurrentHashMap<>();

    private ServerAction() {
    }

    public static ServerAction getInstance() {
        return INSTANCE;
    }

    private static ServerInfoManager manager() {
        return ServerInfoManager.getInstance(ActionType.OTHER);
    }

    private static ServerInfoContainerMapper mapper() {
        return SpringContextUtil.getBean(ServerInfoContainerMapper.class);
    }

    private static ServerInfo find(String id) {
        List<ServerInfo> serverInfos = manager().getServerInfosByID(id);
        if (serverInfos == null || serverInfos.isEmpty()) {
            throw new BaseException("500", "服务不存在:" + id);
        }
        return serverInfos.get(0);
    }

    private static ServerInfo find(Map<String, Object> requestMap) {
        Object id = requestMap.get("id");
        if (id == null && requestMap.get("serverName") != null) {
            ServerInfo serverInfo = manager().getServerInfoByServerName(String.valueOf(requestMap.get("serverName")));
            if (serverInfo == null) {
                throw new BaseException("500", "服务不存在:" + requestMap.get("serverName"));
            }
            return serverInfo;
        }
        return find(String.valueOf(id));
    }

    private static boolean isAround(ServerInfo serverInfo) {
        return "around_server".equals(serverInfo.getServertype()) || "E10_ELK".equals(serverInfo.getServertype());
    }

    private static boolean isContainerServer(ServerInfo serverInfo) {
        return "weaver-serverless".equals(serverInfo.getServerName()) || "ecode-ide".equals(serverInfo.getServerName());
    }

    /** Whether the platform itself probes this service (its own machine, or a container deployment). */
    private static boolean probedHere(ServerInfo serverInfo) {
        return MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId()) || ContainerUtil.isNewContainerDeploy();
    }

    /** The running processes of the service's directory, read fresh (the per-thread cache is dropped). */
    private static List<OSProcessSimple> processes(ServerInfo serverInfo) throws RobotStatusException {
        return AroundServerAction.runningProcesses(serverInfo);
    }

    /** The minutes a start may take before it counts as failed (the same threshold warns of long starts). */
    private static long startTimeoutMillis() {
        return Long.parseLong(SystemSetting.getProperty("start.server.runtime.warn.threshold", "30")) * 60 * 1000;
    }

    // ---------------------------------------------------------------- status

    public ServerInfo getStatus(Map<String, Object> requestMap) {
        return getStatus(find(requestMap));
    }

    public ServerInfo getStatus(String serverId) {
        return getStatus(find(serverId));
    }

    /**
     * The current status of the service, written back to server_info.
     */
    public ServerInfo getStatus(ServerInfo serverInfo) {
        List<ServerInfo> stored = manager().getServerInfosByID(serverInfo.getId());
        ServerInfo current = stored == null || stored.isEmpty() ? serverInfo : stored.get(0);
        current.setMonitorstatus(1);
        try {
            if (isAround(current)) {
                return AroundServerAction.getInstance().getStatus(current, null);
            }
            if (isContainerServer(current)) {
                return ContainerServerAction.getInstance().getStatus(current, null);
            }
            if ("weaver-im-leveldb".equals(current.getServerName())) {
                return ImLevelDBServerAction.getInstance().getStatus(current, null);
            }
            if ("weaver-im".equals(current.getServerName())) {
                return ImServerAction.getInstance().getStatus(current, null);
            }
        } catch (RobotStatusException e) {
            logger.error("服务{}状态检查失败:{}", current.getIpPortServerName(), e.getMessage());
            current.setMonitorstatus(0);
            return current;
        }
        if (ContainerUtil.isNewContainerDeploy()) {
            // The services are pods: only their access tells (probed inside the pod).
            manager().updateAccessStatusById(current);
            applyStarting(current);
            mapper().updateServerStatus(current);
            return current;
        }
        if (!probedHere(current)) {
            try {
                Integer agentStatus = manager().getMonitorAgentStatus(current);
                if (agentStatus != null && agentStatus == 0) {
                    current.setMonitorstatus(0);
                    return current;
                }
            } catch (Exception e) {
                logger.error("服务{}代理状态读取失败:{}", current.getIpPortServerName(), e.getMessage());
            }
        }
        List<OSProcessSimple> processes;
        try {
            processes = processes(current);
        } catch (RobotStatusException e) {
            logger.error("服务{}进程检查失败:{}", current.getIpPortServerName(), e.getMessage());
            current.setMonitorstatus(0);
            return current;
        }
        if (processes.isEmpty()) {
            current.setPid(null);
            // A failed start stays shown until the service is started or stopped again.
            if (current.getServerstatus() == null || current.getServerstatus() != 7) {
                current.setServerstatus(1);
            }
        } else {
            current.setPid(processes.get(0).getProcessID());
            if (probedHere(current)) {
                manager().updateAccessStatusById(current);
            } else if (!"E10_MICRO".equals(current.getServertype())) {
                // A robot's scan reports the access of its E10_MICRO services alone (putServerInfo
                // keeps no other type's): the others are asked on their port from here.
                current.setServerstatus(AroundServerAction.isListening(current.getMachineInfo().getIp(), current.getServerport()) ? 6 : 5);
            } else if (current.getServerstatus() == null || current.getServerstatus() < 4 || current.getServerstatus() == 7) {
                // The process is up but the agent has not reported its access yet.
                current.setServerstatus(4);
            }
        }
        applyStarting(current);
        mapper().updateServerStatus(current);
        if (current.getServerstatus() == 7) {
            StartFailedHelper.getInstance().setStartFailedInfoToServerInfo(current);
        }
        ServerStartTimeLogManager.getInstance().setLastStartInfo(current);
        return current;
    }

    /**
     * A service being started shows 3 until it answers (its start time is logged) or the start
     * time is over (7, start failed).
     */
    private void applyStarting(ServerInfo serverInfo) {
        Long startTime = starting.get(serverInfo.getId());
        if (startTime == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (serverInfo.getServerstatus() == 6) {
            starting.remove(serverInfo.getId());
            ServerStartTimeLogManager.getInstance().putServerStartTimeLog(serverInfo, true, new Date(startTime), new Date(now), now - startTime);
        } else if (now - startTime > startTimeoutMillis()) {
            starting.remove(serverInfo.getId());
            serverInfo.setServerstatus(7);
            StartFailedHelper.getInstance().saveStartFailedInfo(serverInfo, "启动超时，" + (startTimeoutMillis() / 60000) + "分钟内服务未能正常访问");
        } else {
            ServerStartTimeLogManager.getInstance().setStarting(serverInfo, new Date(startTime), ServerStartTimeLogManager.getInstance().getAvgStartTime(serverInfo));
            serverInfo.setServerstatus(3);
        }
    }

    /**
     * In a container deployment the node of a service id may have been replaced; its history row
     * is kept under the id.
     */
    public ServerInfo getHistStatus(Map<String, Object> requestMap) {
        List<ServerInfo> serverInfos = manager().getHistoryServerByServerid(String.valueOf(requestMap.get("id")));
        if (serverInfos == null || serverInfos.isEmpty()) {
            throw new BaseException("500", "服务不存在:" + requestMap.get("id"));
        }
        return getStatus(serverInfos.get(0));
    }

    public boolean isStarting(String serverId) {
        Long startTime = starting.get(serverId);
        return startTime != null && System.currentTimeMillis() - startTime <= startTimeoutMillis();
    }

    /**
     * Probes the service's access (status 6 or 5, written back); true when it answers.
     */
    public boolean getAccess(ServerInfo serverInfo) {
        ServerInfo rs = manager().updateAccessStatusById(serverInfo);
        return rs.getServerstatus() != null && rs.getServerstatus() == 6;
    }

    public boolean getAccess(Map<String, Object> requestMap) {
        ServerInfo serverInfo = getStatus(requestMap);
        return serverInfo.getServerstatus() != null && serverInfo.getServerstatus() == 6;
    }

    public int getContainerNodeNum(String serverName) {
        List<ServerInfo> serverInfos = manager().getServerInfosByServerName(serverName);
        return serverInfos == null ? 0 : serverInfos.size();
    }

    /**
     * Checks the services of the ids one by one in the background and pushes each to the page.
     */
    public void batchCheckServerStatus(String targetPage, String[] serverIds) {
        for (String serverId : serverIds) {
            CompletableFuture.runAsync(() -> {
                try {
                    new WebSocketSender().send(getStatus(serverId.trim()), targetPage);
                } catch (Exception e) {
                    logger.error("检查服务状态失败:" + serverId, e);
                }
            });
        }
    }

    /**
     * Pushes the status of every e10 service to the page; true when at least one answers.
     */
    public static boolean checkOneE10Started(String targetPage) {
        boolean started = false;
        for (ServerInfo serverInfo : manager().getE10ServerInfoList()) {
            ServerInfo status = getInstance().getStatus(serverInfo);
            new WebSocketSender().send(status, targetPage);
            started = started || (status.getServerstatus() != null && status.getServerstatus() == 6);
        }
        return started;
    }

    // ---------------------------------------------------------------- start / stop

    public boolean startServer(ServerInfo serverInfo) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("id", serverInfo.getId());
        return startServer(requestMap);
    }

    public boolean stopServer(ServerInfo serverInfo) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("id", serverInfo.getId());
        return stopServer(requestMap);
    }

    /**
     * Issues the start of the service (a true result means the start was issued, not that the
     * service is up: it shows 3 until it answers). The checks before the start (middleware
     * licence, around servers, database configuration) run for e10 services; a failed check
     * throws its BaseException.
     */
    public boolean startServer(Map<String, Object> requestMap) {
        ServerInfo serverInfo = find(requestMap);
        String targetPage = requestMap.get("targetPage") == null ? null : String.valueOf(requestMap.get("targetPage"));
        String ip = serverInfo.getMachineInfo().getIp();
        if ("E10_MICRO".equals(serverInfo.getServertype())) {
            CheckXCLicenseHelper.checkXCLicense(ip);
            CheckAroundServerStatusHelper.aroundServerCheck(serverInfo);
            RepairServerConfigHelper.repairServerConfig(serverInfo);
        }
        logger.info("启动服务:{}", serverInfo.getIpPortServerName());
        boolean issued;
        try {
            if (isContainerServer(serverInfo) || "1".equals(String.valueOf(requestMap.get("runContainer")))) {
                issued = StringUtils.isNotBlank(XcShellUtils.doLinuxShellRemote(ip,
                        "docker start " + ContainerServerAction.containerName(serverInfo.getServerName()), "startServer"));
            } else if (StringUtils.isBlank(serverInfo.getStartServerSh())) {
                StartFailedHelper.getInstance().saveStartFailedInfo(serverInfo, "未读取到服务的启动脚本");
                issued = false;
            } else {
                RemoteShellUtils.executeCommand(shellDir(serverInfo.getStartServerShDir(), serverInfo), command(serverInfo.getStartServerSh()),
                        "startServer", 60 * 1000L, serverInfo.getMachineInfo().getId());
                issued = true;
            }
        } catch (Exception e) {
            logger.error("启动服务失败:" + serverInfo.getIpPortServerName(), e);
            StartFailedHelper.getInstance().saveStartFailedInfo(serverInfo, "启动命令执行失败:" + e.getMessage());
            issued = false;
        }
        if (issued) {
            Date startTime = new Date();
            starting.put(serverInfo.getId(), startTime.getTime());
            StartFailedHelper.getInstance().saveStartFailedInfo(serverInfo, null);
            serverInfo.setServerstatus(3);
            ServerStartTimeLogManager.getInstance().setStartTimeParamsBeforeStart(serverInfo, startTime);
        } else {
            serverInfo.setServerstatus(7);
        }
        mapper().updateServerStatus(serverInfo);
        if (targetPage != null) {
            new WebSocketSender().send(serverInfo, targetPage);
        }
        return issued;
    }

    /**
     * Stops the service with its stop script, then kills what of its processes is left; true
     * when none runs any more.
     */
    public boolean stopServer(Map<String, Object> requestMap) {
        ServerInfo serverInfo = find(requestMap);
        String targetPage = requestMap.get("targetPage") == null ? null : String.valueOf(requestMap.get("targetPage"));
        starting.remove(serverInfo.getId());
        logger.info("停止服务:{}", serverInfo.getIpPortServerName());
        boolean stopped;
        try {
            if (isContainerServer(serverInfo) || "1".equals(String.valueOf(requestMap.get("runContainer")))) {
                XcShellUtils.doLinuxShellRemote(serverInfo.getMachineInfo().getIp(),
                        "docker stop " + ContainerServerAction.containerName(serverInfo.getServerName()), "stopServer");
                serverInfo.setServerstatus(1);
                stopped = true;
            } else {
                serverInfo.setServerstatus(2);
                mapper().updateServerStatus(serverInfo);
                if (StringUtils.isNotBlank(serverInfo.getStopServerSh())) {
                    RemoteShellUtils.executeCommand(shellDir(serverInfo.getStopServerShDir(), serverInfo), command(serverInfo.getStopServerSh()),
                            "stopServer", 60 * 1000L, serverInfo.getMachineInfo().getId());
                }
                List<OSProcessSimple> left = waitForExit(serverInfo, 30);
                if (!left.isEmpty()) {
                    OshiScanHelper.getInstance().killProcesses(left, serverInfo.getMachineInfo());
                    left = waitForExit(serverInfo, 10);
                }
                stopped = left.isEmpty();
                serverInfo.setServerstatus(stopped ? 1 : 5);
            }
        } catch (Exception e) {
            logger.error("停止服务失败:" + serverInfo.getIpPortServerName(), e);
            stopped = false;
        }
        if (stopped) {
            serverInfo.setPid(null);
        }
        mapper().updateServerStatus(serverInfo);
        if (targetPage != null) {
            new WebSocketSender().send(serverInfo, targetPage);
        }
        return stopped;
    }

    /** Waits up to the seconds for the service's processes to end; the ones still running. */
    private static List<OSProcessSimple> waitForExit(ServerInfo serverInfo, int seconds) throws RobotStatusException, InterruptedException {
        List<OSProcessSimple> left = processes(serverInfo);
        for (int i = 0; i < seconds && !left.isEmpty(); i += 2) {
            Thread.sleep(2000);
            left = processes(serverInfo);
        }
        return left;
    }

    /** A script path runs with sh (or cmd on Windows machines); a full command runs as it is. */
    private static String command(String script) {
        String s = script.trim();
        if (s.toLowerCase().endsWith(".bat") || s.toLowerCase().endsWith(".cmd")) {
            return "cmd /c " + s;
        }
        if (s.endsWith(".sh") && !s.startsWith("sh ") && !s.startsWith("bash ")) {
            return "sh " + s;
        }
        return s;
    }

    private static String shellDir(String dir, ServerInfo serverInfo) {
        return StringUtils.isNotBlank(dir) ? dir : serverInfo.getServerDir();
    }

    /**
     * Stops, waits the seconds and starts the service again; true when the start was issued.
     */
    public boolean reStartServer(ServerInfo serverInfo, int waitSeconds) throws InterruptedException {
        stopServer(serverInfo);
        Thread.sleep(waitSeconds * 1000L);
        return startServer(serverInfo);
    }

    /** The ids of "serverIds": a list, or a comma separated text. */
    @SuppressWarnings("unchecked")
    private static List<String> serverIds(Map<String, Object> requestMap) {
        Object ids = requestMap.get("serverIds");
        List<String> rs = new ArrayList<>();
        if (ids instanceof Collection) {
            for (Object id : (Collection<Object>) ids) {
                rs.add(String.valueOf(id));
            }
        } else if (ids != null) {
            for (String id : String.valueOf(ids).split(",")) {
                if (StringUtils.isNotBlank(id)) {
                    rs.add(id.trim());
                }
            }
        }
        return rs;
    }

    private Map<String, Object> one(String serverId, Map<String, Object> requestMap) {
        Map<String, Object> rq = new HashMap<>(requestMap);
        rq.remove("serverIds");
        rq.put("id", serverId);
        return rq;
    }

    /** Stops the services of "serverIds"; the result of each id (false for an unknown one). */
    public Map<String, Boolean> batchStopserver(Map<String, Object> requestMap) {
        Map<String, Boolean> rs = new LinkedHashMap<>();
        for (String serverId : serverIds(requestMap)) {
            try {
                rs.put(serverId, stopServer(one(serverId, requestMap)));
            } catch (BaseException e) {
                logger.error("停止服务{}失败:{}", serverId, e.getMessage());
                rs.put(serverId, false);
            }
        }
        return rs;
    }

    /** Starts the services of "serverIds"; whether the start of each id was issued. */
    public Map<String, Boolean> batchStartserver(Map<String, Object> requestMap) {
        Map<String, Boolean> rs = new LinkedHashMap<>();
        for (String serverId : serverIds(requestMap)) {
            try {
                rs.put(serverId, startServer(one(serverId, requestMap)));
            } catch (BaseException e) {
                logger.error("启动服务{}失败:{}", serverId, e.getMessage());
                rs.put(serverId, false);
            }
        }
        return rs;
    }

    /** Stops and starts the services of "serverIds". */
    public Map<String, Boolean> batchReStartserver(Map<String, Object> requestMap) {
        Map<String, Boolean> rs = new LinkedHashMap<>();
        for (String serverId : serverIds(requestMap)) {
            Map<String, Object> rq = one(serverId, requestMap);
            boolean ok;
            try {
                ok = stopServer(rq) && startServer(rq);
            } catch (BaseException e) {
                logger.error("重启服务{}失败:{}", serverId, e.getMessage());
                ok = false;
            }
            rs.put(serverId, ok);
        }
        return rs;
    }

    // ---------------------------------------------------------------- deleted services

    /**
     * Takes the service out of the list (enable 0 with the deletion time); it can be brought
     * back with cancelDeleteServer.
     */
    public boolean deleteServer(String serverId) {
        find(serverId);
        starting.remove(serverId);
        manager().delServerInContainerEnvById(serverId);
        return true;
    }

    /** The deleted services, newest deletion first, filtered by name or ip. */
    public IPage<ServerInfo> selectDeleteServer(int currentPage, int pageSize, String searchInput) {
        IPage<ServerInfo> page = mapper().selectPage(new Page<>(currentPage, pageSize), new LambdaQueryWrapper<ServerInfo>()
                .eq(ServerInfo::getEnable, "0")
                .like(StringUtils.isNotBlank(searchInput), ServerInfo::getServerName, searchInput)
                .orderByDesc(ServerInfo::getDelTime));
        List<ServerInfo> records = new ArrayList<>();
        for (ServerInfo serverInfo : page.getRecords()) {
            List<ServerInfo> full = manager().getServerInfosByID(serverInfo.getId());
            records.add(full.isEmpty() ? serverInfo : full.get(0));
        }
        page.setRecords(records);
        return page;
    }

    public boolean cancelDeleteServer(String serverId) {
        return mapper().update(new ServerInfo(), new LambdaUpdateWrapper<ServerInfo>()
                .set(ServerInfo::getEnable, "1").set(ServerInfo::getDelTime, null).eq(ServerInfo::getId, serverId)) > 0;
    }

    // ---------------------------------------------------------------- temporary maintenance

    /**
     * Takes a node out of the service routing for maintenance (up 1, or not given) or puts it
     * back (up 0): its exclusion rule in the route configuration is written or removed and pushed
     * to Nacos, and its temporary&lt;ip&gt;&lt;serverName&gt; flag follows.
     */
    public Map<String, Object> temporaryUpDown(TemporaryReq temporaryReq) {
        boolean offline = temporaryReq.getUp() == null || temporaryReq.getUp() == 1;
        String ip = temporaryReq.getIp();
        String key = "weaver.common.serviceroute.normal.exclusionRuleMap[" + ip + "&" + temporaryReq.getPort() + "]";
        String path = NacosUtil.getProp("DEFAULT_GROUP", ROUTE_DATA_ID);
        Map<String, Object> rs = new HashMap<>();
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        } catch (Exception e) {
            rs.put("success", false);
            rs.put("msg", "路由配置文件创建失败:" + path);
            return rs;
        }
        if (offline) {
            PropUtil.putSafeProperties(path, key, ip);
        } else {
            PropUtil.remove(path, key);
        }
        boolean pushed = NacosUtil.pushNew(ROUTE_DATA_ID, path);
        if (pushed) {
            SystemSetting.setProperty("temporary" + ip + temporaryReq.getServerName(), offline ? "1" : "0");
        }
        logger.info("临时维护 {} {}:{} {} 推送:{}", offline ? "下线" : "上线", ip, temporaryReq.getPort(), temporaryReq.getServerName(), pushed);
        rs.put("success", pushed);
        rs.put("msg", (offline ? "下线" : "上线") + (pushed ? "成功" : "失败"));
        if (StringUtils.isNotBlank(temporaryReq.getTargetPage())) {
            new WebSocketSender().send(rs, temporaryReq.getTargetPage());
        }
        return rs;
    }
}
