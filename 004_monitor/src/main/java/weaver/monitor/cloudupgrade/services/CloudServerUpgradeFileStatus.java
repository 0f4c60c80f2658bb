/*
 * Holds the upgrade state of one server for a task, including a map of per-node
 * CloudNodeUpgradeFileStatus objects. Every accessor is synchronized on the instance, but the
 * fields are public, so direct field access bypasses that lock.
 */
package weaver.monitor.cloudupgrade.services;

import java.util.Map;

public class CloudServerUpgradeFileStatus {
    public String serverName;
    public String taskId;
    public String conetnt;
    /**
     * step and upgradeFinshed start as "0" and false, while conetnt stays null until set.
     */
    public String step="0";
    public boolean upgradeFinshed=false;

    public synchronized String getStep() {
        return step;
    }

    public synchronized void setStep(String step) {
        this.step = step;
    }

    /**
     * Null until setServerNodeStatusMap is called. The getter hands back the same map reference,
     * so the lock guards only swapping the reference, not reads or writes on the map's contents.
     */
    public Map<String, CloudNodeUpgradeFileStatus> serverNodeStatusMap;

    public synchronized Map<String, CloudNodeUpgradeFileStatus> getServerNodeStatusMap() {
        return serverNodeStatusMap;
    }

    public synchronized void setServerNodeStatusMap(Map<String, CloudNodeUpgradeFileStatus> serverNodeStatusMap) {
        this.serverNodeStatusMap = serverNodeStatusMap;
    }

    public CloudServerUpgradeFileStatus(String taskId,String serverName){
        this.serverName=serverName;
        this.taskId=taskId;
    }

    public synchronized String getServerName() {
        return serverName;
    }

    public synchronized void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public synchronized String getTaskId() {
        return taskId;
    }

    public synchronized void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public synchronized String getConetnt() {
        return conetnt;
    }

    public synchronized void setConetnt(String conetnt) {
        this.conetnt = conetnt;
    }

    public synchronized boolean isUpgradeFinshed() {
        return upgradeFinshed;
    }

    public synchronized void setUpgradeFinshed(boolean upgradeFinshed) {
        this.upgradeFinshed = upgradeFinshed;
    }
}
