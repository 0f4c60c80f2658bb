package weaver.monitor.rule.common.bus.complexOpe;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerInfoContainerMapper;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Status of the around servers (redis, nacos, rabbitmq, mongodb, elasticsearch ...; type
 * around_server) and of the log platform's servers (type E10_ELK): 6 when the process of its
 * directory runs and its port takes connections, 5 when the process runs but the port is closed,
 * 1 when no process runs. In a container deployment only the port tells. The status is written
 * back.
 * <p>
 * It also keeps which servers of the log platform (the monitor's own elasticsearch, E10_ELK) are
 * available.
 */
public class AroundServerAction {

    private static final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);

    private static final AroundServerAction INSTANCE = new AroundServerAction();

    /** Server name to the available servers of that name, of the log platform (E10_ELK). */
    private static final Map<String, List<ServerInfo>> ELK_AVAILABLE = new ConcurrentHashMap<>();
    /** Per machine: the lock of its listing, when it was last listed, and that listing (runningProcesses). */
    private static final Map<String, Object> LISTING_LOCKS = new ConcurrentHashMap<>();
    private static final Map<String, Long> LISTED_AT = new ConcurrentHashMap<>();
    private static final Map<String, List<OSProcessSimple>> LISTED = new ConcurrentHashMap<>();

    private AroundServerAction() {
    }

    public static AroundServerAction getInstance() {
        return INSTANCE;
    }

    public ServerInfo getStatus(ServerInfo serverInfo, Map<String, Object> requestMap) throws RobotStatusException {
        return processPortStatus(serverInfo);
    }

    /**
     * 6 when the process of the server's directory runs and its port takes connections, 5 when
     * only the process runs, 1 when none runs (in a container deployment the port alone tells);
     * written back to server_info.
     */
    static ServerInfo processPortStatus(ServerInfo serverInfo) throws RobotStatusException {
        boolean portOpen = isListening(serverInfo.getMachineInfo().getIp(), serverInfo.getServerport());
        int status;
        if (ContainerUtil.isNewContainerDeploy()) {
            status = portOpen ? 6 : 1;
        } else {
            List<OSProcessSimple> processes = runningProcesses(serverInfo);
            if (processes.isEmpty()) {
                status = portOpen ? 6 : 1;
            } else {
                serverInfo.setPid(processes.get(0).getProcessID());
                status = portOpen ? 6 : 5;
            }
        }
        serverInfo.setServerstatus(status);
        serverInfo.setMonitorstatus(1);
        SpringContextUtil.getBean(ServerInfoContainerMapper.class).updateServerStatus(serverInfo);
        return serverInfo;
    }

    /**
     * The running processes of the server's directory, read fresh from its machine: calls made
     * while a listing of that machine ran (ServerStatusCheckRule asks for every service at once)
     * take that listing, so the machine is listed once for them.
     */
    static List<OSProcessSimple> runningProcesses(ServerInfo serverInfo) throws RobotStatusException {
        String machineId = serverInfo.getMachineInfo().getId();
        long asked = System.currentTimeMillis();
        synchronized (LISTING_LOCKS.computeIfAbsent(machineId, id -> new Object())) {
            Map<String, List<OSProcessSimple>> cache = OshiScanHelper.osProcessThreadLocal.get();
            cache = cache == null ? new HashMap<>() : new HashMap<>(cache);
            OshiScanHelper.osProcessThreadLocal.set(cache);
            if (LISTED_AT.getOrDefault(machineId, 0L) < asked) {
                cache.remove(machineId);
                if (OshiScanHelper.getOsProcesses(serverInfo.getMachineInfo()) == null) {
                    throw new RobotStatusException("代理异常");
                }
                LISTED.put(machineId, cache.get(machineId));
                LISTED_AT.put(machineId, System.currentTimeMillis());
            }
            cache.put(machineId, LISTED.get(machineId));
            return OshiScanHelper.getInstance().getProcessByProcessPath(
                    new File(serverInfo.getServerDir()).getAbsolutePath(), serverInfo.getMachineInfo(), OSProcessSimple::isRunning);
        }
    }

    static boolean isListening(String ip, String port) {
        if (port == null || !port.trim().matches("\\d+")) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, Integer.parseInt(port.trim())), 3000);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * The log platform's servers of that name that are running; checked once, then kept until
     * updateELKEsCache.
     */
    public List<ServerInfo> getAvailableMonitorServer(String serverName) {
        return ELK_AVAILABLE.computeIfAbsent(serverName, name -> available(InstallConstant.E10_ELK, name));
    }

    private static List<ServerInfo> available(String type, String serverName) {
        List<ServerInfo> rs = new ArrayList<>();
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType(type).stream()
                .filter(serverInfo -> serverName.equals(serverInfo.getServerName())).collect(Collectors.toList());
        for (ServerInfo serverInfo : servers) {
            try {
                if (getInstance().getStatus(serverInfo, null).getServerstatus() == 6) {
                    rs.add(serverInfo);
                }
            } catch (Exception e) {
                logger.error("{}状态检查失败:{}", serverInfo.getIpPortServerName(), e.getMessage());
            }
        }
        return rs;
    }

    /** Checks the e10 search elasticsearch servers again (their status is written back). */
    public static void updateE10EsCache() {
        available("around_server", InstallConstant.ELASTICSEARCH);
    }

    /** Checks the log platform's elasticsearch servers again. */
    public static void updateELKEsCache() {
        ELK_AVAILABLE.put(InstallConstant.ELASTICSEARCH, available(InstallConstant.E10_ELK, InstallConstant.ELASTICSEARCH));
    }
}
