package weaver.monitor.rule.common.bus.complexOpe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The IM storage server (weaver-im-leveldb). Deployed on more than one machine it runs as master
 * and slaves: the machines in order of their ip, the first is the master. Its nodes are the
 * leveldb processes (weaver-im-leveldb-master-g, -p ...) running under its directory.
 */
public class ImLevelDBServerAction {

    private static final String LEVELDB = "weaver-im-leveldb";

    private static final ImLevelDBServerAction INSTANCE = new ImLevelDBServerAction();

    private ImLevelDBServerAction() {
    }

    public static ImLevelDBServerAction getInstance() {
        return INSTANCE;
    }

    public ServerInfo getStatus(ServerInfo serverInfo, Map<String, Object> requestMap) throws RobotStatusException {
        return AroundServerAction.processPortStatus(serverInfo);
    }

    private static List<ServerInfo> leveldbServers() {
        return ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(LEVELDB).stream()
                .sorted(Comparator.comparing(serverInfo -> serverInfo.getMachineInfo().getIp()))
                .collect(Collectors.toList());
    }

    /** Whether the leveldb server runs on more than one machine (master and slaves). */
    public static boolean isMasterSalveDeploy() {
        return leveldbServers().size() > 1;
    }

    /** "master" for the first leveldb server in ip order, "slave" for the others. */
    public String getMachineOrderByServer(String serverId) {
        List<ServerInfo> servers = leveldbServers();
        return !servers.isEmpty() && servers.get(0).getId().equals(serverId) ? "master" : "slave";
    }

    /** The leveldb processes running under the server's directory (name and pid of each). */
    public List<Map<String, Object>> getLeveldbServersByServerId(String serverId) {
        List<Map<String, Object>> rs = new ArrayList<>();
        List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        if (servers == null || servers.isEmpty()) {
            return rs;
        }
        try {
            for (OSProcessSimple process : AroundServerAction.runningProcesses(servers.get(0))) {
                if (process.getName() != null && process.getName().startsWith(LEVELDB)) {
                    Map<String, Object> node = new HashMap<>();
                    node.put("serverName", process.getName());
                    node.put("pid", process.getProcessID());
                    node.put("ip", servers.get(0).getMachineInfo().getIp());
                    rs.add(node);
                }
            }
        } catch (RobotStatusException e) {
            return rs;
        }
        return rs;
    }
}
