/*
 * Holds upgrade progress in static, process-wide maps. One maps a task id to a map from server
 * name to SQL upgrade status. The other maps a server name to a file upgrade status, which holds
 * node statuses keyed by server id. Callers must install the maps through the setters first. The
 * update methods only replace entries that already exist and return false otherwise, so they never
 * add tasks, servers or nodes. Every method except cleanMap is synchronized on the class.
 */
package weaver.monitor.cloudupgrade.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import weaver.monitor.cloudupgrade.services.CloudNodeUpgradeFileStatus;
import weaver.monitor.cloudupgrade.services.CloudServerUpgradeFileStatus;
import weaver.monitor.cloudupgrade.services.CloudSqlUpgradeStatus;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 升级任务状态管理
 */
public class CloudTaskManager {
    // 用来交互用的Map
    public static Map<String, Map<String, CloudSqlUpgradeStatus>> cloudUpgradeStatusMap;
    public static Set<String> transferPackSet = new HashSet<String>();
    /**
     * 服务节点状态的map
     */
    public static Map<String, CloudServerUpgradeFileStatus> cloudServerStatusMap;

    /**
     * 清空多级Map, 垃圾回收
     */
    public static void cleanMap() {
        // Only the task map is dropped; cloudServerStatusMap stays as it is. Afterwards the task
        // lookups log and return null or false until a new map is set.
        cloudUpgradeStatusMap = null;
    }

    /**
     * Finds the server by status's server name and then replaces the node entry keyed by
     * status.serverId. It returns false when the server map is unset or either key is missing. The
     * later set and put write back the objects already held, so the change takes effect in place.
     */
    public  synchronized static boolean updateCloudServerNodeStatus(CloudNodeUpgradeFileStatus status) {
        if(null != cloudServerStatusMap && cloudServerStatusMap.containsKey(status.getServerName())){
            //获取到服务的状态对象
            CloudServerUpgradeFileStatus serverStatusMap = cloudServerStatusMap.get(status.getServerName());
            Map<String, CloudNodeUpgradeFileStatus> nodeMap = serverStatusMap.getServerNodeStatusMap();
            if(null != nodeMap && nodeMap.containsKey(status.serverId)){
                nodeMap.put(status.serverId,status);
                serverStatusMap.setServerNodeStatusMap(nodeMap);
                cloudServerStatusMap.put(status.serverName,serverStatusMap);
                return true;
            }
        }
        return false;
    }
    /**
     * Swaps in a whole new status object for a server name that is already present; it cannot add
     * a server.
     */
    public  synchronized static boolean updateServerStatusByServerName(CloudServerUpgradeFileStatus status) {
        if(null != cloudServerStatusMap && cloudServerStatusMap.containsKey(status.getServerName())){
            //更新服务的状态对象
            cloudServerStatusMap.put(status.getServerName(),status);
            return true;
        }
        return false;
    }
    /**
     * Returns null both when the map is unset and when the name is absent, so callers cannot tell
     * the two apart.
     */
    public  synchronized static CloudServerUpgradeFileStatus getFileServerStatus(String servername) {
        if(null != cloudServerStatusMap && cloudServerStatusMap.containsKey(servername)){
            //获取到服务的状态对象
            return cloudServerStatusMap.get(servername);
        }
        return null;
    }


    /**
     * Returns the shared map itself rather than a copy.
     */
    public synchronized static Map<String, Map<String, CloudSqlUpgradeStatus>> getCloudUpgradeStatusMap() {
        return cloudUpgradeStatusMap;
    }

    public synchronized static void setCloudUpgradeStatusMap(Map<String, Map<String, CloudSqlUpgradeStatus>> cloudUpgradeStatusMap) {
        CloudTaskManager.cloudUpgradeStatusMap = cloudUpgradeStatusMap;
    }

    /**
     * 获取
     */
    public synchronized static Map<String, CloudServerUpgradeFileStatus> getCloudServerStatusMap() {
        return cloudServerStatusMap;
    }

    /**
     * 设置
     */
    public synchronized static void setCloudServerStatusMap(Map<String, CloudServerUpgradeFileStatus> cloudServerStatusMap) {
        CloudTaskManager.cloudServerStatusMap = cloudServerStatusMap;
    }

    /**
     * Has the same effect as setCloudUpgradeStatusMap.
     */
    public synchronized static void setCloduUpgradeStatusMapMethod(Map<String, Map<String, CloudSqlUpgradeStatus>> map) {
        cloudUpgradeStatusMap = map;
    }

    /**
     * Succeeds only when the task map is installed and non-empty, the task has a non-empty server
     * map, and serverName is already in that map. status then replaces the old entry. Each missing
     * step logs a message and returns false.
     */
    public synchronized static boolean updateStatusByTaskIdAndServerName(String taskId, String serverName, CloudSqlUpgradeStatus status) {
        boolean flag = false;
        if (null != cloudUpgradeStatusMap && cloudUpgradeStatusMap.size() >= 1) {
            Map<String, CloudSqlUpgradeStatus> statusMap = cloudUpgradeStatusMap.get(taskId);
            if (null != statusMap && statusMap.size() >= 1) {
                CloudUpgradeLogger.info("-----updateStatusByTaskIdAndServerName"+serverName);
                CloudSqlUpgradeStatus upgradeStatus = statusMap.get(serverName);
                if (null == upgradeStatus) {
                    CloudUpgradeLogger.info("---根据servername无法获取CloudSqlUpgradeStatus");
                    return flag;
                } else {
                    statusMap.put(serverName, status);
                    cloudUpgradeStatusMap.put(taskId, statusMap);
                    flag = true;
                }

            } else {
                CloudUpgradeLogger.info("---根据taskId无法获取本次升级信息");
            }
        } else {
            CloudUpgradeLogger.info("--未注入cloudUpgradeStatusMap信息");
        }
        return flag;
    }


    /**
     * An empty server map for the task gives null, just as a missing task does.
     */
    public synchronized static Map<String, CloudSqlUpgradeStatus> getCloudSqlUpgradeStatusMap(String taskId) {
        if (null != cloudUpgradeStatusMap && cloudUpgradeStatusMap.size() >= 1) {
            Map<String, CloudSqlUpgradeStatus> statusMap = cloudUpgradeStatusMap.get(taskId);
            if (null != statusMap && statusMap.size() >= 1) {
                return statusMap;
            } else {
                CloudUpgradeLogger.info("---根据taskId无法获取本次升级信息");
            }
        } else {
            CloudUpgradeLogger.info("--未注入cloudUpgradeStatusMap信息");
        }
        return null;
    }

    /**
     * 根据taskId,获取到某一个节点的信息
     */
    public synchronized static CloudSqlUpgradeStatus getCloudSqlUpgradeStatus(String taskId, String servername) {
        // Null when the task map is unset or empty, or when the task has no servers; otherwise the
        // stored entry, or the fallback described below.
        if (null != cloudUpgradeStatusMap && cloudUpgradeStatusMap.size() >= 1) {
            Map<String, CloudSqlUpgradeStatus> statusMap = cloudUpgradeStatusMap.get(taskId);
            if (null != statusMap && statusMap.size() >= 1) {
                CloudSqlUpgradeStatus upgradeStatus = statusMap.get(servername);
                // A servername not in the task's map yields a new status built from that server's
                // own info, or null when no server has that name. It is not stored in the map.
                if(null == upgradeStatus){
                    List<ServerInfo> infos = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(servername);
                    upgradeStatus = infos.isEmpty() ? null : new CloudSqlUpgradeStatus(infos.get(0));
                    return upgradeStatus;
                }else{
                    return upgradeStatus;
                }
            } else {
                CloudUpgradeLogger.info("---根据taskId无法获取本次升级信息");
            }
        } else {
            CloudUpgradeLogger.info("--未注入cloudUpgradeStatusMap信息");
        }
        return null;
    }
}
