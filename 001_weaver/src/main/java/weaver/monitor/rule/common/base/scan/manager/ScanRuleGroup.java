/*
 * Mutable holder for one rule group as read from the rule-group properties. It holds the group and
 * server names, the server type, the start and stop scripts with their directories, the ordered
 * list of scan rule names and the groups it depends on. ScanRuleGroupManager fills it through the
 * setters, reorders the rule list in place and links dependencies in a second pass once all groups
 * exist.
 */
package weaver.monitor.rule.common.base.scan.manager;

import java.util.ArrayList;
import java.util.List;

public class ScanRuleGroup {
    private String scanRuleGroupName;
    private String serverName;
    /**
     * Ordered rule names, null until a scanRules key is read. The setter stores the given list
     * itself, so reordering by ScanRuleGroupManager.formatScanRule shows through getScanRules.
     */
    private List<String> scanRules;
    /**
     * Starts as an empty list, but ScanRuleGroupManager sets it to null when depScanRules is
     * blank. setDepScanRuleGroup needs it non-null.
     */
    private List<ScanRuleGroup> depScanRuleGroups = new ArrayList<>();
    private String serverType;
    private String startServerSh;
    private String startServerShDir;
    private String stopServerSh;
    private String stopServerShDir;

    public String getScanRuleGroupName() {
        return scanRuleGroupName;
    }

    public void setScanRuleGroupName(String scanRuleGroupName) {
        this.scanRuleGroupName = scanRuleGroupName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public List<String> getScanRules() {
        return scanRules;
    }

    public void setScanRules(List<String> scanRules) {
        this.scanRules = scanRules;
    }

    public List<ScanRuleGroup> getDepScanRuleGroups() {
        return depScanRuleGroups;
    }

    public void setDepScanRuleGroups(List<ScanRuleGroup> depScanRuleGroups) {
        this.depScanRuleGroups = depScanRuleGroups;
    }

    /**
     * Appends one dependency to the current list, unlike setDepScanRuleGroups, which replaces the
     * whole list.
     */
    public void setDepScanRuleGroup(ScanRuleGroup depScanRuleGroup) {
        this.depScanRuleGroups.add(depScanRuleGroup);
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getStartServerSh() {
        return startServerSh;
    }

    public void setStartServerSh(String startServerSh) {
        this.startServerSh = startServerSh;
    }

    public String getStartServerShDir() {
        return startServerShDir;
    }

    public void setStartServerShDir(String startServerShDir) {
        this.startServerShDir = startServerShDir;
    }

    public String getStopServerSh() {
        return stopServerSh;
    }

    public void setStopServerSh(String stopServerSh) {
        this.stopServerSh = stopServerSh;
    }

    public String getStopServerShDir() {
        return stopServerShDir;
    }

    public void setStopServerShDir(String stopServerShDir) {
        this.stopServerShDir = stopServerShDir;
    }

    @Override
    public String toString() {
        // Dependencies print through their own toString, so each dependent group appears in full
        // inside this one.
        return "ScanRuleGroup{" +
                "scanRuleGroupName='" + scanRuleGroupName + '\'' +
                ", serverName='" + serverName + '\'' +
                ", scanRules=" + scanRules +
                ", depScanRuleGroups=" + depScanRuleGroups +
                ", serverType='" + serverType + '\'' +
                ", startServerSh='" + startServerSh + '\'' +
                ", startServerShDir='" + startServerShDir + '\'' +
                ", stopServerSh='" + stopServerSh + '\'' +
                ", stopServerShDir='" + stopServerShDir + '\'' +
                '}';
    }
}
