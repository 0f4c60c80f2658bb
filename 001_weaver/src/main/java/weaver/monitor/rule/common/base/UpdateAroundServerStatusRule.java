/*
 * Refreshes the status of around servers that run under k8s: it loads every server info, narrows
 * the list with getASServerInfoList, and asks AroundServerAction for the status of each entry
 * whose server name ServiceUtil.isK8sDeploy accepts.
 */
package weaver.monitor.rule.common.base;

import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.AroundServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.util.ServiceUtil;

/**
 * 刷新周边服务状态规则
 *
 */
public class UpdateAroundServerStatusRule extends CronScheduleRuleTemplate {

    @Override
    public void process() {
        List<ServerInfo> aroundServerList = ServerInfoManager.getInstance(ActionType.OTHER).getASServerInfoList(ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos());
        for (ServerInfo serverInfo : aroundServerList) {
            if (ServiceUtil.isK8sDeploy(serverInfo.getServerName())) {
                // Errors are caught per server, so one failing status call does not stop the loop
                // over the rest.
                try {
                    AroundServerAction.getInstance().getStatus(serverInfo, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
