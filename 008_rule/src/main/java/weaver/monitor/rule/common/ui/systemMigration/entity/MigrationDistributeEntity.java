/*
 * Carries one distribution record of a migration task as plain strings. It holds where a service
 * was before (lastIp, lastPort, lastInstallPath, lastXmx) and where it goes (ip, port,
 * installPath, xmx, machineId), plus module, NFS, JDK and bookkeeping fields. Setters store values
 * unchanged, except setServerName, which drops a prefix ending in $.
 */
package weaver.monitor.rule.common.ui.systemMigration.entity;

public class MigrationDistributeEntity {

    /**
     * Every field is a String, including flags and timestamps such as isMasterNode, deleted and
     * createTime, so callers compare and parse them as text.
     */
    private String id;

    private String relationId;

    //迁移任务id
    private String taskId;

    /**
     * This is the counterpart of ip; lastPort and lastInstallPath pair with port and installPath
     * in the same way.
     */
    private String lastIp;

    private String lastPort;

    private String lastInstallPath;
    //目标机器ip
    private String ip;

    //目标机器端口号
    private String port;

    /**
     * lastXmx and xmx pair like the other last/current fields, but neither appears in toString.
     */
    private String lastXmx;

    private String xmx;

    private String sourceFileName;

    //服务名称 weaver-bigdata-platform
    private String serverName;

    //目标机器安装路径  /opt/e10/
    private String installPath;

    //目标机器id
    private String machineId;

    /**
     * machineName sits beside machineId, and nothing here keeps the two consistent.
     */
    private String machineName;

    //模块名称
    private String moduleName;

    //nfs路径
    private String nfsPath;

    //jdk路径
    private String jdkPath;

    // 是否是双端模式部署主节点(0 || 1)
    private String isMasterNode;

    //是否已删除
    private String deleted;

    //创建时间
    private String createTime;

    public String getLastXmx() {
        return lastXmx;
    }

    public void setLastXmx(String lastXmx) {
        this.lastXmx = lastXmx;
    }

    public String getXmx() {
        return xmx;
    }

    public void setXmx(String xmx) {
        this.xmx = xmx;
    }

    public String getLastIp() {
        return lastIp;
    }

    public String getIsMasterNode() {
        return isMasterNode;
    }

    public void setIsMasterNode(String isMasterNode) {
        this.isMasterNode = isMasterNode;
    }

    public void setLastIp(String lastIp) {
        this.lastIp = lastIp;
    }

    public String getLastPort() {
        return lastPort;
    }

    public void setLastPort(String lastPort) {
        this.lastPort = lastPort;
    }

    public String getLastInstallPath() {
        return lastInstallPath;
    }

    public void setLastInstallPath(String lastInstallPath) {
        this.lastInstallPath = lastInstallPath;
    }

    public String getNfsPath() {
        return nfsPath;
    }

    public void setNfsPath(String nfsPath) {
        this.nfsPath = nfsPath;
    }

    public String getJdkPath() {
        return jdkPath;
    }

    public void setJdkPath(String jdkPath) {
        this.jdkPath = jdkPath;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public void setSourceFileName(String sourceFileName) {
        this.sourceFileName = sourceFileName;
    }

    public String getServerName() {
        return serverName;
    }

    //含$时只取$后面的部分作为serverName
    public void setServerName(String serverName) {
        // serverName must not be null, because contains is called on it directly. Splitting on the
        // escaped $ keeps only segment 1, so "grp$weaver-bigdata-platform" becomes
        // "weaver-bigdata-platform" and "a$b$c" becomes "b".
        if (serverName.contains("$")) {
            serverName = serverName.split("\\$")[1];
        }
        this.serverName = serverName;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }


    public String getDeleted() {
        return deleted;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        // Lists every field except lastXmx and xmx, each wrapped in single quotes. Null fields
        // print as 'null'.
        return "MigrationDistributeEntity{" +
                "id='" + id + '\'' +
                ", relationId='" + relationId + '\'' +
                ", taskId='" + taskId + '\'' +
                ", lastIp='" + lastIp + '\'' +
                ", lastPort='" + lastPort + '\'' +
                ", lastInstallPath='" + lastInstallPath + '\'' +
                ", ip='" + ip + '\'' +
                ", port='" + port + '\'' +
                ", sourceFileName='" + sourceFileName + '\'' +
                ", serverName='" + serverName + '\'' +
                ", installPath='" + installPath + '\'' +
                ", machineId='" + machineId + '\'' +
                ", machineName='" + machineName + '\'' +
                ", moduleName='" + moduleName + '\'' +
                ", nfsPath='" + nfsPath + '\'' +
                ", jdkPath='" + jdkPath + '\'' +
                ", isMasterNode='" + isMasterNode + '\'' +
                ", deleted='" + deleted + '\'' +
                ", createTime='" + createTime + '\'' +
                '}';
    }
}
