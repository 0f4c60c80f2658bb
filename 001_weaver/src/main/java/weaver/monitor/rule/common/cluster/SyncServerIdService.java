package weaver.monitor.rule.common.cluster;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * Hands the ids the platform gave to installed services to the agents (action SyncServerId of the
 * e10 plugin), so that the agent's scan reports each service under the platform's id. The agent
 * keys a service by ip-port-serverName-absoluteInstallPath.
 */
public class SyncServerIdService {
    private static final Logger logger = Logger.getLogger(SyncServerIdService.class);

    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sync-server-id");
        t.setDaemon(true);
        return t;
    });

    /** installed, not deleted services with the ip of their machine */
    private static final String INSTALLED_SQL = "select sm.id, sm.server_name, sm.server_port, sm.install_path, sm.server_type, mi.ip from server_machine sm, machine_info mi"
            + " where sm.machine_id = mi.id and sm.status = 4 and sm.deleted = 0";

    /**
     * The agent's answer, null when it could not be reached.
     */
    public static String syncServerId(String ip, String serverName, String port, String installPath, String id) {
        Map<String, Object> params = new HashMap<>();
        params.put("ipPortServerNameServerPath", ip + "-" + port + "-" + serverName + "-" + new File(installPath).getAbsolutePath());
        params.put("serverId", id);
        String rs = HttpClient.doPostSecurity("SyncServerId", "e-monitor-robot-e10", ip, params, 60000, 5000);
        logger.info("SyncServerId {} {} -> {}", new Object[]{serverName, id, rs});
        return rs;
    }

    public static String syncServerInfo(ServerInfo serverInfo) {
        return syncServerId(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), String.valueOf(serverInfo.getServerport()),
                serverInfo.getServerDir(), serverInfo.getId());
    }

    private static void syncInstalled(String ip) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Map<String, Object>> rows = ip == null ? jdbcTemplate.queryForList(INSTALLED_SQL)
                : jdbcTemplate.queryForList(INSTALLED_SQL + " and mi.ip = ?", ip);
        for (Map<String, Object> row : rows) {
            try {
                syncServerId(String.valueOf(row.get("ip")), String.valueOf(row.get("server_name")), String.valueOf(row.get("server_port")),
                        String.valueOf(row.get("install_path")), String.valueOf(row.get("id")));
            } catch (Exception e) {
                logger.error("sync server id " + row.get("id"), e);
            }
        }
    }

    /**
     * Hands every installed service to the agent of its machine (RobotInstallServerHandler of the
     * e10 plugin, over netty), which then knows it under the platform's id, and hands the ids to the
     * agents for their scans.
     */
    public static void robotInstallServerSync() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        Map<String, List<Map<String, Object>>> serversByIp = new HashMap<>();
        for (Map<String, Object> row : jdbcTemplate.queryForList(INSTALLED_SQL)) {
            Map<String, Object> server = new HashMap<>();
            server.put("id", row.get("id"));
            server.put("serverName", row.get("server_name"));
            server.put("servertype", row.get("server_type"));
            server.put("serverport", row.get("server_port"));
            server.put("installPath", row.get("install_path"));
            server.put("serverDir", row.get("install_path"));
            server.put("machineInfo", Collections.singletonMap("ip", row.get("ip")));
            serversByIp.computeIfAbsent(String.valueOf(row.get("ip")), ip -> new ArrayList<>()).add(server);
        }
        serversByIp.forEach((ip, servers) -> SendMsgProcessor.getInstance().sendDataToClient(ip, "e10", "RobotInstallServerHandler", servers));
        syncInstalled(null);
    }

    /**
     * After delayMs, hands the ids of the services installed on that machine to its agent (the
     * agent asks for it when it starts).
     */
    public static void deferredSync(String ip, long delayMs) {
        SCHEDULER.schedule(() -> syncInstalled(ip), delayMs, TimeUnit.MILLISECONDS);
    }
}
