/*
 * Holds one upgrade target server together with its machine details. toUpServerInfo fills it from
 * a fastjson object, and the getters read it back. getMainInfoMsg turns the display name, machine
 * IP and port into a short bracketed label.
 */
package weaver.monitor.robot.outrefer.domain;

import com.alibaba.fastjson.JSONObject;

public class UpServerInfo {
	/**
	 * Created eagerly so getMachineInfo returns an object callers can copy properties into; there
	 * is no setter to replace it.
	 */
	private UpMachineInfo machineInfo=new UpMachineInfo();  		//机器信息
	private String installPath;
	//原ServerInfo属性
	private String serverId;
	private String fromServerId;
	private String rootDir;
	private String serverPort;
	private String serverType;
	private String serverName;
	private String projectName;
	private String chineseName;
	private String serverDir;
	private String showName;
	/**
	 * Read with getIntValue, so a missing key gives 0 rather than null.
	 */
	private int includeEb;
	private String serverNameParent;
	private String group;
	/**
	 * Overwrites every field from the JSON keys of the same name and returns this for chaining;
	 * missing string keys become null. The serverId key fills both the machine id and the server
	 * id.
	 */
	public UpServerInfo toUpServerInfo(JSONObject jsonObject) {
		// Recreates the machine holder if it is null, so the setters below cannot throw.
		if (machineInfo == null) {
			machineInfo = new UpMachineInfo();
		}
		machineInfo.setId(jsonObject.getString("serverId"));
		machineInfo.setMachineName(jsonObject.getString("machineName"));
		machineInfo.setMachineType(jsonObject.getString("machineType"));
		machineInfo.setIp(jsonObject.getString("ip"));
		// sortOrder uses getIntValue and becomes 0 when absent.
		machineInfo.setSortOrder(jsonObject.getIntValue("sortOrder"));
		machineInfo.setEnable(jsonObject.getString("enable"));
		// installPath and the fields below are copied as given, with no path formatting.
		this.installPath = jsonObject.getString("installPath");
		this.serverId = jsonObject.getString("serverId");
		this.fromServerId = jsonObject.getString("fromServerId");
		this.rootDir = jsonObject.getString("rootDir");
		this.serverPort = jsonObject.getString("serverPort");
		this.serverType = jsonObject.getString("serverType");
		this.serverName = jsonObject.getString("serverName");
		this.projectName = jsonObject.getString("projectName");
		this.chineseName = jsonObject.getString("chineseName");
		this.serverDir = jsonObject.getString("serverDir");
		this.showName = jsonObject.getString("showName");
		this.includeEb = jsonObject.getIntValue("includeEb");
		this.serverNameParent = jsonObject.getString("serverNameParent");
		this.group = jsonObject.getString("group");
		return this;
	}

	/**
	 * Builds " [showName ip:port]", e.g. showName "svc", ip "h1", port "80" gives " [svc h1:80]".
	 * For a serverName of e10-front, in any case, the port is left out, giving " [svc h1]". Null
	 * parts print as "null".
	 */
	public String getMainInfoMsg() {
		if ("e10-front".equalsIgnoreCase(serverName)) {
			return " ["+ showName +" "+ machineInfo.getIp() +"]";
		}
		return " ["+ showName +" "+ machineInfo.getIp() +":"+serverPort +"]";
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getFromServerId() {
		return fromServerId;
	}

	public void setFromServerId(String fromServerId) {
		this.fromServerId = fromServerId;
	}

	public String getServerPort() {
		return serverPort;
	}

	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}

	public String getServerType() {
		return serverType;
	}

	public void setServerType(String serverType) {
		this.serverType = serverType;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public UpMachineInfo getMachineInfo() {
		return machineInfo;
	}

	public String getInstallPath() {
		return installPath;
	}

	public void setInstallPath(String installPath) {
		this.installPath = installPath;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getChineseName() {
		return chineseName;
	}

	public void setChineseName(String chineseName) {
		this.chineseName = chineseName;
	}

	public String getRootDir() {
		return rootDir;
	}

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	public String getServerDir() {
		return serverDir;
	}

	public void setServerDir(String serverDir) {
		this.serverDir = serverDir;
	}

	public String getShowName() {
		return showName;
	}

	public void setShowName(String showName) {
		this.showName = showName;
	}

	public int getIncludeEb() {
		return includeEb;
	}

	public void setIncludeEb(int includeEb) {
		this.includeEb = includeEb;
	}

	public String getServerNameParent() {
		return serverNameParent;
	}

	public void setServerNameParent(String serverNameParent) {
		this.serverNameParent = serverNameParent;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}
}
