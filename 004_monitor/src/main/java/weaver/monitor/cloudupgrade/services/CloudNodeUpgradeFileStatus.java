/*
 * Holds the upgrade state of one server node within a task: identity fields from the constructor,
 * a step string, a free-text content field and several boolean flags that all start false. Every
 * field is public and plain, with matching getters and setters, and nothing is synchronized, so
 * concurrent updates need outside coordination. Instances are the values of the per-server map
 * kept by CloudServerUpgradeFileStatus.
 */
package weaver.monitor.cloudupgrade.services;

public class CloudNodeUpgradeFileStatus {
    /**
     * serverId and serverName default to "", but the constructor overwrites them with whatever is
     * passed, including null.
     */
    public String serverId="";

    /**
     * content has no default and stays null until set; toString then prints it as content='null'.
     */
    public String content;
    /**
     * step is kept as a string and starts at "0"; no code here checks or orders its values.
     */
    public String step="0";


    public boolean upgradeFinshed=false;
    public String serverName="";
    public boolean unzipFileFlag=false;
    public boolean bakupFileFlag=false;
    public boolean coverFileFlag=false;
    public boolean transferFlag=false;
    /**
     * taskId is set only by the constructor or setTaskId. With no no-argument constructor, every
     * instance gets its id, name and task up front.
     */
    public String taskId;

    @Override
    public String toString() {
        return "CloudNodeUpgradeFileStatus{" +
                "serverId='" + serverId + '\'' +
                ", content='" + content + '\'' +
                ", step='" + step + '\'' +
                ", upgradeFinshed=" + upgradeFinshed +
                ", serverName='" + serverName + '\'' +
                ", unzipFileFlag=" + unzipFileFlag +
                ", bakupFileFlag=" + bakupFileFlag +
                ", coverFileFlag=" + coverFileFlag +
                ", transferFlag=" + transferFlag +
                ", taskId='" + taskId + '\'' +
                '}';
    }

    public boolean isTransferFlag() {
        return transferFlag;
    }

    public void setTransferFlag(boolean transferFlag) {
        this.transferFlag = transferFlag;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public boolean isUnzipFileFlag() {
        return unzipFileFlag;
    }

    public void setUnzipFileFlag(boolean unzipFileFlag) {
        this.unzipFileFlag = unzipFileFlag;
    }

    public boolean isBakupFileFlag() {
        return bakupFileFlag;
    }

    public void setBakupFileFlag(boolean bakupFileFlag) {
        this.bakupFileFlag = bakupFileFlag;
    }

    public boolean isCoverFileFlag() {
        return coverFileFlag;
    }

    public void setCoverFileFlag(boolean coverFileFlag) {
        this.coverFileFlag = coverFileFlag;
    }

    /**
     * Arguments are (serverId, serverName, taskId), an order that differs from the (taskId,
     * serverName) constructor of CloudServerUpgradeFileStatus.
     */
    public CloudNodeUpgradeFileStatus(String serverId,String serverName,String taskId) {
        this.serverId = serverId;
        this.serverName=serverName;
        this.taskId=taskId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isUpgradeFinshed() {
        return upgradeFinshed;
    }

    public void setUpgradeFinshed(boolean upgradeFinshed) {
        this.upgradeFinshed = upgradeFinshed;
    }



    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
