/*
 * Warns when the server named by SERVERID has status 5 or 1, after a series of checks that each
 * return no warning. These skip a disable-cache entry, an externally installed service, a
 * start.server.check setting of "0", a call with no status-4 install task, monitoring switched
 * off, and e10-front under Docker or on Windows. The static isInstalling flag carries state
 * between calls: it is set whenever no status-4 task exists, and the next elasticsearch check that
 * finds such a task clears it and refreshes the two Elasticsearch caches. On Windows or for
 * E10_ELK servers the status is re-read after three seconds before returnRs builds the result.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.thread.ThreadUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.AroundServerAction;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.warn.WarnDisableCache;
import weaver.monitor.rule.common.warn.common.CommonUtil;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * 周边服务状态预警
 */
public class AroundServerStatusWarning implements WarnData {

    private static Logger logger = Logger.getLogger(AroundServerStatusWarning.class);
    /**
     * Shared across all instances and calls; set by any server's check when no status-4 task
     * exists, and cleared only by an elasticsearch check.
     */
    private static boolean isInstalling = false;

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {

        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        // The disable cache is keyed here by the simple class name; returnRs checks again with the
        // fully qualified name.
        if (WarnDisableCache.isDisabled(this.getClass().getSimpleName(), serverInfo.getServerName())) {
            logger.info("{} {} 已禁用", this.getClass().getName(), serverInfo.getServerName());
            return WarnRawDataList.newWarnRawDataList(false);
        }

        //外部安装的服务不预警
        if (CommonUtil.isOutInstall(serverInfo.getServerName())) {
            logger.info("外部安装{}跳过", serverInfo.getServerName());
            return WarnRawDataList.newWarnRawDataList(false);
        }

        //配置关闭启动检查时不预警
        if (SystemSetting.getRealProperty("start.server.check." + serverInfo.getServerName(), "1").equals("0")) {
            // Reached only when the per-server setting is exactly "0"; getRealProperty defaults to
            // "1", so a missing setting keeps the check on.
            return WarnRawDataList.newWarnRawDataList(false);
        }

        //没有状态为4的安装任务时记为安装中，不预警
        List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
        if (serverInstallTasks.size() == 0) {
            // The flag stays set until an elasticsearch check finds a status-4 task again.
            isInstalling = true;
            return WarnRawDataList.newWarnRawDataList(false);
        }
        //安装完es后
        if (isInstalling && serverInfo.getServerName().equals("elasticsearch")) {
            // Blocks the calling thread for at least 61 seconds; each cache refresh has its own
            // try, so a failure in the first does not skip the second.
            isInstalling = false;
            ThreadUtil.sleep(60 * 1000);
            try {
                AroundServerAction.updateE10EsCache();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                AroundServerAction.updateELKEsCache();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ThreadUtil.sleep(1000);
        }


        //E10前端在docker里，不预警
        if (serverInfo.getServerName().equals("e10-front") && ServiceUtil.isDockerDeploy(serverInfo.getServerName())) {
            return WarnRawDataList.newWarnRawDataList(false);
        }

        //E10前端在windows里，不预警
        if (serverInfo.getServerName().equals("e10-front") && SystemUtils.IS_OS_WINDOWS) {
            return WarnRawDataList.newWarnRawDataList(false);
        }

        // Monitoring switched off (monitorstatus 0) ends the check before any status is judged.
        serverInfo = ServerAction.getInstance().getStatus(serverInfo);
        if (serverInfo.getMonitorstatus().intValue() == 0) {
            return WarnRawDataList.newWarnRawDataList(false);
        }

        //预警
        if (serverInfo.getServerstatus() == 5 || serverInfo.getServerstatus() == 1) { //故障 或者进程未启动 做预警
            logger.error("周边服务{}状态{}异常", serverInfo.getIpPortServerName(), serverInfo.getServerstatus());
            // The re-read lets a passing status clear; if the new status is neither 5 nor 1,
            // returnRs yields null and the method falls through to false.
            if (SystemUtils.IS_OS_WINDOWS || StringUtils.equalsIgnoreCase(serverInfo.getServertype(), "E10_ELK")) {
                //windows或ELK等待3秒后重新获取状态
                ThreadUtil.sleep(3000);
                serverInfo = ServerAction.getInstance().getStatus(serverInfo);
                WarnRawDataList newWarnRawDataList = returnRs(serverInfo);
                if (newWarnRawDataList != null) {
                    return newWarnRawDataList;
                }
            } else {
                WarnRawDataList newWarnRawDataList = returnRs(serverInfo);
                if (newWarnRawDataList != null) return newWarnRawDataList;
            }
        }

        return WarnRawDataList.newWarnRawDataList(false);
    }

    /**
     * Maps status 5 to a warning whose detail carries the health-check message when one is
     * present, and status 1 to a warning with a fixed detail. Any other status returns null so the
     * caller can fall back to false.
     */
    private WarnRawDataList returnRs(ServerInfo serverInfo) {
        if (WarnDisableCache.isDisabled(this.getClass().getName(), serverInfo.getServerName())) {
            logger.info("{} {} 已禁用", this.getClass().getName(), serverInfo.getServerName());
            return WarnRawDataList.newWarnRawDataList(false);
        }

        //预警
        if (serverInfo.getServerstatus() == 5) { //故障 做预警
            return WarnRawDataList.newWarnRawDataList(WarnRawData
                    .builder()
                    .data(true)
                    .detail(StringUtils.isNotBlank(serverInfo.getAccessStatus().getMsg()) ? ",健康检查结果：" + serverInfo.getAccessStatus().getMsg() : "")
                    .build());
        } else if (serverInfo.getServerstatus() == 1) { //进程未启动 做预警
            return WarnRawDataList.newWarnRawDataList(WarnRawData
                    .builder()
                    .data(true)
                    .detail("进程未启动!")
                    .build());
        }
        return null;
    }

}
