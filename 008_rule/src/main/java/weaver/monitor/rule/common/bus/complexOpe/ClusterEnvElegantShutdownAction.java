package weaver.monitor.rule.common.bus.complexOpe;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.PropUtil;

/**
 * Smooth switch of a down node when Nacos runs standalone: the node is taken out of the service
 * routing through the route configuration (weaver-common-serviceroute.properties, the exclusion
 * rule weaver.common.serviceroute.normal.exclusionRuleMap[ip&amp;port] = ip, the same rule the
 * health check reads in a Nacos cluster), so that the other nodes of the service take its
 * requests. The node's temporary&lt;ip&gt;&lt;serverName&gt; flag records that it was taken offline.
 */
public class ClusterEnvElegantShutdownAction {

    static final String ROUTE_DATA_ID = "weaver-common-serviceroute.properties";

    static String exclusionKey(ServerInfo serverInfo) {
        return "weaver.common.serviceroute.normal.exclusionRuleMap[" + serverInfo.getMachineInfo().getIp() + "&"
                + serverInfo.getServerport() + "]";
    }

    /**
     * Writes (offline) or removes (back online) the node's exclusion rule in the route
     * configuration and pushes it to Nacos; sets the node's temporary flag to match.
     */
    public static boolean pushConfig(ServerInfo serverInfo, boolean offline) {
        String ip = serverInfo.getMachineInfo().getIp();
        String path = NacosUtil.getProp("DEFAULT_GROUP", ROUTE_DATA_ID);
        File file = new File(path);
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        } catch (Exception e) {
            LogUtil.writeLog("checkMonitor", ip, "平滑切换 路由配置文件创建失败:" + path + " " + e.getMessage());
            return false;
        }
        if (offline) {
            PropUtil.putSafeProperties(path, exclusionKey(serverInfo), ip);
        } else {
            PropUtil.remove(path, exclusionKey(serverInfo));
        }
        boolean pushed = NacosUtil.pushNew(ROUTE_DATA_ID, path);
        if (pushed) {
            SystemSetting.setProperty("temporary" + ip + serverInfo.getServerName(), offline ? "1" : "0");
        }
        LogUtil.writeLog("checkMonitor", ip, "平滑切换 路由配置" + (offline ? "下线 " : "上线 ") + exclusionKey(serverInfo) + " 推送:" + pushed);
        return pushed;
    }

    /**
     * The other enabled nodes of the same service, which take the requests of the node.
     */
    public static List<ServerInfo> getNeedOperationServers(ServerInfo serverInfo) {
        List<ServerInfo> nodes = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverInfo.getServerName());
        return nodes.stream()
                .filter(node -> node.getIpPortServer() != null && !node.getIpPortServer().equals(serverInfo.getIpPortServer()))
                .filter(node -> !"0".equals(node.getEnable()))
                .collect(Collectors.toList());
    }

    /**
     * Keeps the node out of the routing only while other nodes of the service remain; with none
     * left the exclusion is taken back, since it would leave the service without any node.
     */
    public static boolean offlineInternal(ServerInfo serverInfo, List<ServerInfo> needOperationServers) {
        if (needOperationServers == null || needOperationServers.isEmpty()) {
            LogUtil.writeLog("checkMonitor", serverInfo.getMachineInfo().getIp(), "平滑切换 " + serverInfo.getServerName() + " 无其他节点，撤销下线");
            pushConfig(serverInfo, false);
            return false;
        }
        String takers = needOperationServers.stream().map(ServerInfo::getIpPortServer).collect(Collectors.joining(","));
        LogUtil.writeLog("checkMonitor", serverInfo.getMachineInfo().getIp(), "平滑切换 " + serverInfo.getIpPortServerName() + " 已下线，由 " + takers + " 承接");
        return true;
    }
}
