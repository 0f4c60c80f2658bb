/*
 * Holds one backup record as a mutable bean: the server and task it belongs to, when and under
 * what name the backup was made, the upgrade package number, the backup file status, the host
 * address and the service's install path. Every value is a plain String with no parsing or
 * validation, so any format rules belong to the callers that fill and read it.
 */
package weaver.monitor.upgrade.domain;

public class BackupRecordInfo {
    private String id;
    private String serverName;
    private String bakDate;
    private String bakName;
    private String upgradePackageNum;
    private String serverId;
    private String taskId;
    /**
     * Kept as a raw String; no set of allowed status values is enforced here.
     */
    private String bakfileStatus;
    private String ip;
    //服务安装目录
    private String installPath;

    /**
     * Leaves every field null; callers or mapping code then fill it through the setters.
     */
    public BackupRecordInfo() {
    }

    /**
     * Copies the ten arguments straight into the fields. All ten are Strings in one long
     * positional list, so swapping two arguments still compiles; match the order of the field
     * declarations.
     */
    public BackupRecordInfo(String id, String serverName, String bakDate, String bakName, String upgradePackageNum, String serverId, String taskId, String bakfileStatus, String ip, String installPath) {
        this.id = id;
        this.serverName = serverName;
        this.bakDate = bakDate;
        this.bakName = bakName;
        this.upgradePackageNum = upgradePackageNum;
        this.serverId = serverId;
        this.taskId = taskId;
        this.bakfileStatus = bakfileStatus;
        this.ip = ip;
        this.installPath = installPath;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getBakDate() {
        return bakDate;
    }

    public void setBakDate(String bakDate) {
        this.bakDate = bakDate;
    }

    public String getBakName() {
        return bakName;
    }

    public void setBakName(String bakName) {
        this.bakName = bakName;
    }

    public String getUpgradePackageNum() {
        return upgradePackageNum;
    }

    public void setUpgradePackageNum(String upgradePackageNum) {
        this.upgradePackageNum = upgradePackageNum;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getBakfileStatus() {
        return bakfileStatus;
    }

    public void setBakfileStatus(String bakfileStatus) {
        this.bakfileStatus = bakfileStatus;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
