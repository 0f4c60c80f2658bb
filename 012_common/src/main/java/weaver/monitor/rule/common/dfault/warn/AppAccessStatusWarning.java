/*
 * Decides whether to raise an access-status warning for the one server named by the SERVERID
 * condition. It returns early with no warning in two cases: an E10_MICRO server outside new
 * container mode that has no scan group, and any call where no install task has status 4.
 * Otherwise it reads the server status through ServerAction and, when the status is 5, reads it
 * again up to twice more in new container mode. Only a status that is still 5 leads it to the app
 * state property, which decides between a warning and a quiet result.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.thread.ThreadUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.PropUtil;

/**
 * 应用访问状态预警
 * <li/>服务状态持续为故障且应用不在启动中时预警
 */
public class AppAccessStatusWarning implements WarnData {

    private static Map<String, Integer> count = new HashMap<>();
    private static Logger logger = Logger.getLogger(AppAccessStatusWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // Takes the first server returned for the SERVERID condition, so the lookup must yield at
        // least one entry.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        if (serverInfo.getServertype().equals("E10_MICRO") && !ContainerUtil.isNewContainerDeploy()) {
            if (serverInfo.getScanGroupName() == null)
                return WarnRawDataList.newWarnRawDataList(false);
        }
        //没有状态为4的安装任务时不预警
        List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
        if (serverInstallTasks.size() == 0)
            return WarnRawDataList.newWarnRawDataList(false);

        ServerAction serverAction = ServerAction.getInstance();
        // getStatus returns a refreshed ServerInfo, which replaces the local reference so every
        // later check sees the current status.
        serverInfo = serverAction.getStatus(serverInfo);
        if (serverInfo.getServerstatus() == 5) {
            // In new container mode the second read comes one second after the first; elsewhere it
            // follows at once.
            if (ContainerUtil.isNewContainerDeploy()) {
                ThreadUtil.sleep(1000);
            }
            serverInfo = serverAction.getStatus(serverInfo);
            //新容器部署下仍为5时再等待1秒重新获取状态
            if (ContainerUtil.isNewContainerDeploy() && serverInfo.getServerstatus() == 5){
                ThreadUtil.sleep(1000);
                serverInfo = serverAction.getStatus(serverInfo);
            }
            // A warning is only considered when status 5 survived every re-read; any other value
            // on the last read ends with no warning.
            if (serverInfo.getServerstatus() == 5) {
                String state = PropUtil.getProperties(
                        new File(serverInfo.getServerDir(), "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "weaver-app-stats.properties").getAbsolutePath(),
                        "weaver.framework.stats.app.state"
                );

                // In the test below, precedence groups it as (state present and either "1" or
                // above 3) or starting, so a missing state is decided by isStarting alone. For
                // example, state "4" stays quiet, while state "2" on a server that is not starting
                // produces the warning.
                logger.info("appStat,file:{},state:{}", serverInfo.getServerDir(), state);
                //state为1或大于3，或服务正在启动时不提示
                if (state != null && (state.equals("1") || Integer.parseInt(state) > 3) || ServerAction.getInstance().isStarting(serverInfo.getId())) {
                    return WarnRawDataList.newWarnRawDataList(WarnRawData
                            .builder()
                            .data(false)
                            .build());
                } else {
                    // The health-check message is appended only outside new container mode and
                    // only when it is not blank; otherwise the detail is an empty string.
                    return WarnRawDataList.newWarnRawDataList(WarnRawData
                            .builder()
                            .data(true)
                            .detail(!ContainerUtil.isNewContainerDeploy() && StringUtils.isNotBlank(serverInfo.getAccessStatus().getMsg()) ? ",健康检查结果：" + serverInfo.getAccessStatus().getMsg() : "")
                            .build());
                }
            } else {
                return WarnRawDataList.newWarnRawDataList(false);
            }
        } else {
            return WarnRawDataList.newWarnRawDataList(false);
        }
    }
}
