package weaver.monitor.rule.base.frontend.util;

import weaver.monitor.manager.MachineInfoManager;

/**
 * Whether an ip is the platform's own machine.
 */
public class MonitorUtil {

    public static boolean isMonitor(String ip) {
        return MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
    }
}
