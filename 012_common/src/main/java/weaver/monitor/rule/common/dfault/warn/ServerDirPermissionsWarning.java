/*
 * Compares a server's directory permissions with those of the monitor and returns the mismatch
 * text as warning data. It returns null when the permissions match or when the deployment is the
 * new container mode.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serverOperation.ServerDirPermissionHelper;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;

public class ServerDirPermissionsWarning implements WarnData {
    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        if(ContainerUtil.isNewContainerDeploy()){
            return null ;
        }
        // Only the first ServerInfo found for the SERVERID condition is used; an empty result list
        // would throw on get(0).
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        ServerDirPermissionHelper.DirPermissionCheckResult ppcr = ServerDirPermissionHelper.compareDirPermissionWithMonitor(serverInfo.getId());
        if (ppcr.getIsSame()) {
            return null ;
        }
        String msg = String.join("", ppcr.getMsg()) ;
        // Long messages are capped at 1000 characters plus "...", so a 1500-character message
        // becomes 1003 characters.
        msg = msg.length()>1000 ? msg.substring(0,1000)+"..." : msg ;
        return WarnRawDataList.newWarnRawDataList(msg);
    }
}
