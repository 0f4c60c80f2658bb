package weaver.monitor.robot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.ScanAppRule;
import weaver.monitor.rule.common.base.scan.manager.ScanAdapterManager;
import weaver.monitor.rule.common.base.scan.manager.ScanModeManager;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleGroup;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleGroupManager;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The agent's work that the platform does for its own machine: the service list of this machine
 * comes from scanning it with the scan rule groups, as the agents scan theirs; the status of a
 * service on another machine is asked of that machine's agent.
 */
public class RobotServerAction {
    private static final Logger logger = Logger.getLogger(RobotServerAction.class);

    private static final RobotServerAction INSTANCE = new RobotServerAction();

    private RobotServerAction() {
    }

    public static RobotServerAction getInstance() {
        return INSTANCE;
    }

    /**
     * Scans this machine with every scan rule group of its system (groups named *windows* on
     * Windows only) and refreshes the services of the list with what runs. Returns the services
     * found.
     */
    public synchronized List<ServerInfo> getServerlist() {
        List<ServerInfo> activatedServers = new ArrayList<>();
        try {
            ScanModeManager.init();
            ScanAdapterManager.init();
            ScanRuleManager.init();
            ScanRuleGroupManager.init();
            ScanAppRule scanAppRule = new ScanAppRule();
            for (Map.Entry<String, ScanRuleGroup> group : ScanRuleGroupManager.getScanRuleGroups().entrySet()) {
                boolean windowsGroup = group.getKey().toLowerCase().contains("windows");
                if ((SystemUtils.IS_OS_WINDOWS && !windowsGroup) || (SystemUtils.IS_OS_LINUX && windowsGroup)) {
                    continue;
                }
                List<ServerInfo> found = scanAppRule.scanByGroup(group.getValue());
                logger.info("{} 扫描完成:已扫描服务数:{}", group.getKey(), found.size());
                activatedServers.addAll(found);
            }
            ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
            serverInfoManager.updateAllServerStatus(activatedServers);
            serverInfoManager.scanAfterOperation(activatedServers);
            for (ServerInfo serverInfo : activatedServers) {
                try {
                    serverInfoManager.putServerInfo(serverInfo);
                } catch (Exception e) {
                    logger.error("put " + serverInfo.getServerName(), e);
                }
            }
        } catch (Throwable t) {
            logger.error("scan of the platform's machine", t);
        }
        return activatedServers;
    }

    /**
     * The status of a service of an agent's machine, asked of that agent.
     */
    public ServerInfo getStatus(ServerInfo serverInfo) {
        return ServerAction.getInstance().getStatus(serverInfo);
    }
}
