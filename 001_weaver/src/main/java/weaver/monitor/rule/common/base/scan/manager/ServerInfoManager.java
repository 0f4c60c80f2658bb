package weaver.monitor.rule.common.base.scan.manager;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.vo.dto.WaringMessageDTO;

/**
 * The platform's registry of scanned and installed services (micro services, around servers,
 * nginx ...). ServerInfoContainerManager is the implementation that holds them in the database;
 * getInstance hands it out for every kind of action.
 */
public abstract class ServerInfoManager {

    /**
     * E10 micro services that don't run on a JVM.
     */
    public static final List<String> notJavaServers = Arrays.asList("ecode-ide", "weaver-serverless", "weaver-im", "weaver-im-leveldb");

    /**
     * The action type tells what the caller does with the services (upgrade, other); all of them
     * read and write the same registry.
     */
    public static ServerInfoManager getInstance(ActionType actionType) {
        return ServerInfoContainerManager.getInstance();
    }

    public static class ClearServerInfoException extends Exception {
        public ClearServerInfoException(String message) {
            super(message);
        }
    }

    public abstract ServerInfo makeServerMachineToServerInfo(Map<String, Object> serverMachine);

    public abstract boolean deleteServer(String serverId);

    public abstract void putServerInfo(ServerInfo serverInfo);

    public abstract boolean addServerInfoInContainerEnv(ServerInfo serverInfo);

    public abstract void updatePortById(Integer serverPort, String id);

    public abstract void putNoInstallServerInfo(ServerInfo serverInfo);

    public abstract Map<String, List<ServerInfo>> getNodeKeyMap();

    public abstract Map<String, List<ServerInfo>> getServerTypeKeyMap();

    public abstract Map<String, List<ServerInfo>> getIpPortServerNameKeyMap();

    public abstract Map<String, List<ServerInfo>> getIdKeyMap();

    public abstract Map<String, List<ServerInfo>> getIpKeyMap();

    public abstract Map<String, List<ServerInfo>> getServerNameKeyMap();

    public abstract List<ServerInfo> getLocalServerInfos();

    public abstract List<ServerInfo> getLocalE10ServerInfos();

    public abstract List<ServerInfo> getRobotServerInfos();

    public abstract List<ServerInfo> getAllServerInfos();

    public abstract List<ServerInfo> getServerInfosByIp(String ip);

    public abstract List<ServerInfo> getServerInfosByMachineId(String machineId);

    public abstract List<ServerInfo> getServerInfosLikeIp(String ip);

    public abstract List<ServerInfo> getServerInfosByServerName(String serverName);

    public abstract List<ServerInfo> getServerInfosLikeServerName(String serverName);

    public abstract List<ServerInfo> getServerInfosByType(String type);

    public abstract IPage<ServerInfo> getByTypeAndKeywordAndStatusForPage(Page<ServerInfo> page, String type, Integer status, List<String> keywords, Integer cold, Integer attach, Long roleId,String serverId);

    public abstract IPage<ServerInfo> getByKeywordAndStatusForPage(Page<ServerInfo> page, Integer status, List<String> keywords);

    public abstract List<ServerInfo> getServerInfosByIpPortServerName(ServerInfo serverInfo);

    public abstract List<ServerInfo> getServerInfoByServerNameOrServerInclude(String serverName);

    public abstract List<ServerInfo> getServerInfosByID(String id);

    public abstract String getServerNameByID(String id);

    public abstract List<ServerInfo> updateAllServerStatus(List<ServerInfo> activatedServers);

    public abstract void updateInstallStatus(ServerInfo serverInfo);

    public abstract ServerInfo updateAccessStatusById(ServerInfo serverInfo);

    public abstract List<ServerInfo> scanAfterOperation(List<ServerInfo> serverInfos);

    public abstract List<ServerInfo> getE10ServerInfoList(List<ServerInfo> serverInfos);

    public abstract List<ServerInfo> getASServerInfoList(List<ServerInfo> serverInfos);

    public abstract void removeServerInfoByID(String id);

    public abstract void removeServerInfosByIp(String ip);

    public abstract Integer getMonitorAgentStatus(ServerInfo serverInfo);

    public abstract WaringMessageDTO getServerState(ServerInfo serverInfo);

    public abstract void clearServerInfos();

    public abstract void saveEnvIntoProp();

    public abstract void saveNoInstallIntoProp();

    public abstract void delServerInContainerEnvByName(String serverName);

    public abstract void delServerInContainerEnvById(String id);

    public abstract void reverseTriggerStorage(ServerInfo serverInfo);

    /**
     * The e10 micro services among all registered services.
     */
    public List<ServerInfo> getE10ServerInfoList() {
        return getE10ServerInfoList(new ArrayList<>(getAllServerInfos()));
    }

    /**
     * The e10 micro services that run on a JVM: every E10_MICRO service but the front (nginx).
     */
    public List<ServerInfo> getAllE10JavaServerInfos() {
        return getE10ServerInfoList().stream()
                .filter(serverInfo -> !notJavaServers.contains(serverInfo.getServerName()))
                .collect(Collectors.toList());
    }

    /**
     * Whether the service of that id runs on a JVM; false for an unknown id.
     */
    public boolean isJavaServer(String serverId) {
        List<ServerInfo> serverInfos = getServerInfosByID(serverId);
        return serverInfos != null && !serverInfos.isEmpty() && !notJavaServers.contains(serverInfos.get(0).getServerName());
    }

    /**
     * The registry row of a service id, also once the new container deploy has replaced the
     * service (the row is kept under its id).
     */
    public List<ServerInfo> getHistoryServerByServerid(String serverId) {
        return getServerInfosByID(serverId);
    }

    /**
     * The first service of that name, or null when none is registered.
     */
    public ServerInfo getServerInfoByServerName(String serverName) {
        List<ServerInfo> serverInfos = getServerInfosByServerName(serverName);
        return serverInfos == null || serverInfos.isEmpty() ? null : serverInfos.get(0);
    }

    /**
     * The services of a machine (by its name) deleted between startDelTime and endDelTime; their
     * rows stay in the registry with the time they were deleted.
     */
    public List<ServerInfo> getHistoryServerInfosByMachineNameAndDel(String machineName, java.util.Date startDelTime, java.util.Date endDelTime) {
        return weaver.monitor.util.SpringContextUtil.getBean(weaver.monitor.rule.common.mapper.ServerInfoMapper.class)
                .getServerInfosByMachineNameAndDelTime(machineName, startDelTime, endDelTime);
    }
}
