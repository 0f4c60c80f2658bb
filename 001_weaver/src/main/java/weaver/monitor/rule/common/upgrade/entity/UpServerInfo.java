/*
 * Describes one deployed server: its install location, identity, port, type, display names,
 * project grouping and the machine it runs on. Getters and setters expose each field. Two helpers
 * derive output from several fields at once: toJSONObject flattens the server and its machine into
 * a single JSON object, and getMainInfoMsg builds a short bracketed label from the display name,
 * machine IP and port. isSpecial classifies the server by its project type.
 */
package weaver.monitor.rule.common.upgrade.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class UpServerInfo {
    /**
     * Machine fields are copied as top-level keys (machineId, machineName, machineType, ip,
     * sortOrder, enable), not as a nested object, so a reader finds them beside the server fields.
     * versionMap is not written. If machineInfo has been set to null, the first machine getter
     * throws and the exception reaches the caller.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("installPath", this.installPath);
        json.put("serverId", this.serverId);
        json.put("fromServerId", this.fromServerId);
        json.put("rootDir", this.rootDir);
        json.put("serverPort", this.serverPort);
        json.put("serverType", this.serverType);
        json.put("serverName", this.serverName);
        json.put("serverNameParent", this.serverNameParent);
        json.put("projectName", this.projectName);
        json.put("chineseName", this.chineseName);
        json.put("serverDir", this.serverDir);
        json.put("machineId", this.machineInfo.getId());
        json.put("machineName", this.machineInfo.getMachineName());
        json.put("machineType", this.machineInfo.getMachineType());
        json.put("ip", this.machineInfo.getIp());
        json.put("sortOrder", this.machineInfo.getSortOrder());
        json.put("enable", this.machineInfo.getEnable());
        json.put("showName", this.showName);
        json.put("mainDb", this.mainDb);
        // Boxes the primitive so the JSON value is an Integer, which is 0 when includeEb was never
        // set.
        json.put("includeEb", Integer.valueOf(this.includeEb));
        json.put("dataId", this.dataId);
        json.put("group", this.group);
        json.put("projectType", this.projectType);
        return json;
    }

    /**
     * Starts as an empty UpMachineInfo so both helpers work before setMachineInfo is called;
     * fields read from it may still be null.
     */
    private UpMachineInfo machineInfo = new UpMachineInfo();
    private String installPath;
    private String serverId;
    private String fromServerId;
    private String rootDir;
    private String serverPort;
    private String serverType;
    private String serverName;
    private String serverNameParent;
    private String projectName;
    private String chineseName;
    private String serverDir;
    private String showName;
    private String mainDb;
    /**
     * A primitive, so an unset value is 0 rather than null.
     */
    private int includeEb;
    private String dataId;
    private String group;
    private String projectType;
    /**
     * Kept only for callers of the getter; toJSONObject leaves it out, and the setter stores the
     * caller's map reference as given.
     */
    private Map<String, String> versionMap;

    public String getMainInfoMsg() {
        try {
            // The literal is the receiver, so a null serverName falls through to the branch that
            // includes the port.
            if ("e10-front".equalsIgnoreCase(this.serverName)) {
                return " [" + this.showName + " " + this.machineInfo.getIp() + "]";
            }
            return " [" + this.showName + " " + this.machineInfo.getIp() + ":" + this.serverPort + "]";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Case-insensitive match on the literal, so a null projectType gives false.
     */
    public boolean isSpecial() {
        return "special".equalsIgnoreCase(this.projectType);
    }

    public String getServerId() {
        return this.serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getFromServerId() {
        return this.fromServerId;
    }

    public void setFromServerId(String fromServerId) {
        this.fromServerId = fromServerId;
    }

    public String getServerPort() {
        return this.serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getServerType() {
        return this.serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getServerName() {
        return this.serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public UpMachineInfo getMachineInfo() {
        return this.machineInfo;
    }

    public void setMachineInfo(UpMachineInfo machineInfo) {
        this.machineInfo = machineInfo;
    }

    public String getInstallPath() {
        return this.installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getProjectName() {
        return this.projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getChineseName() {
        return this.chineseName;
    }

    public void setChineseName(String chineseName) {
        this.chineseName = chineseName;
    }

    public String getRootDir() {
        return this.rootDir;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    public String getServerDir() {
        return this.serverDir;
    }

    public void setServerDir(String serverDir) {
        this.serverDir = serverDir;
    }

    public String getShowName() {
        return this.showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getMainDb() {
        return this.mainDb;
    }

    public void setMainDb(String mainDb) {
        this.mainDb = mainDb;
    }

    public int getIncludeEb() {
        return this.includeEb;
    }

    public void setIncludeEb(int includeEb) {
        this.includeEb = includeEb;
    }

    public String getDataId() {
        return this.dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getGroup() {
        return this.group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getProjectType() {
        return this.projectType;
    }

    public void setProjectType(String projectType) {
        this.projectType = projectType;
    }

    public String getServerNameParent() {
        return this.serverNameParent;
    }

    public void setServerNameParent(String serverNameParent) {
        this.serverNameParent = serverNameParent;
    }

    public Map<String, String> getVersionMap() {
        return this.versionMap;
    }

    public void setVersionMap(Map<String, String> versionMap) {
        this.versionMap = versionMap;
    }
}
