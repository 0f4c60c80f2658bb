/*
 * Mutable bean describing one group of scan rules for a server: its name, type, rule names, the
 * groups it depends on, and the start and stop scripts with their directories. It only stores
 * values set by its callers and performs no checks.
 */
package weaver.monitor.robot.core.base.scan.manager;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组
 *
 */
public class ScanRuleGroup {
	// 分组名称
	private String scanRuleGroupName;

	// 服务名
	private String serverName;

	// 该分组下的扫描模块
	private List<String> scanRules;

	// 依赖的其他分组
	private List<ScanRuleGroup> depScanRuleGroups = new ArrayList<ScanRuleGroup>();

	// 服务类型
	private String serverType;

	// 启动服务
	private String startServerSh;
	private String startServerShDir;

	// 停止服务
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

	/**
	 * This returns the stored list itself, which is null until setScanRules is called.
	 */
	public List<String> getScanRules() {
		return scanRules;
	}

	public void setScanRules(List<String> scanRules) {
		this.scanRules = scanRules;
	}

	/**
	 * This returns the live list, so changes the caller makes are seen by this group.
	 */
	public List<ScanRuleGroup> getDepScanRuleGroups() {
		return depScanRuleGroups;
	}

	/**
	 * This replaces the list reference, and later setDepScanRuleGroup calls append to the list
	 * passed here, so that list must be modifiable and not null.
	 */
	public void setDepScanRuleGroups(List<ScanRuleGroup> depScanRuleGroups) {
		this.depScanRuleGroups = depScanRuleGroups;
	}

	/**
	 * This appends one group instead of replacing the list; the list starts empty, so groups can
	 * be added one by one without calling setDepScanRuleGroups.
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
}
