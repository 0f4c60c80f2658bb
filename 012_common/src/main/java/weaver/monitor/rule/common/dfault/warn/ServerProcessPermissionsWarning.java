/*
 * Compares a server's process permissions with the monitor's and returns the helper's message as
 * warning data when they differ. It skips new container deployments and servers whose status is 1,
 * returning null for those and for matching permissions.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serverOperation.ServerProcessPermissionHelper;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;

public class ServerProcessPermissionsWarning implements WarnData {
    // 对比服务进程权限与监控端是否一致
    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions){
        if(ContainerUtil.isNewContainerDeploy()){
            return null ;
        }
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        //服务状态为1时不检查
        if(serverInfo.getServerstatus().equals(1)){
            return null ;
        }
        ServerProcessPermissionHelper.ProcessPermissionCheckResult ppcr = null ;
        try {
            ppcr = ServerProcessPermissionHelper.compareProcessPermissionWithMonitor(serverInfo.getId());
        } catch (RobotStatusException e) {
            // The checked RobotStatusException is wrapped because getData declares no checked
            // exceptions, so a robot failure ends this rule run with an exception rather than
            // returning data.
            throw new RuntimeException("ServerProcessPermissionsWarning error" ,e);
        }
        if (ppcr.getIsSame()) {
            return null ;
        }
        return WarnRawDataList.newWarnRawDataList(ppcr.getMsg());
    }
}
