/*
 * Thin wrapper over the shared MachineInfoManager singleton that gives upgrade code the
 * master-monitor check and the local machine record.
 */
package weaver.monitor.rule.common.upgrade.manager;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;

public class UpMachineInfoManager {

    private MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();

    public boolean inMasterMonitor(String id) {
        return machineInfoManager.isMasterMonitor(id);
    }

    public MachineInfo getLocalMachine() {
        return machineInfoManager.getLocalMachine();
    }
}
