/*
 * Describes one service to move to a target machine: deployment package, service and product
 * names, service type, target ip, port and install path, and the previous ip and install path.
 * fakeDataForTest builds a one-element list of hard-coded values tied to the current
 * MigrationTask.taskId, which gives the migration flow a fixed entry.
 */
package weaver.monitor.rule.common.ui.systemMigration.entity;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.ui.systemMigration.util.MigrationTask;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;

public class MigrationServerMachineEntity {
    private String taskId;
    //目标机器id
    private String machineId;
    //部署包
    private String sourceFileName;
    //目标机器端口号
    private String port;
    //服务名称 weaver-bigdata-platform
    private String serverName;
    //服务名称 dw-streaming-calc
    private String productName;
    //服务类型 e10大容器/e10微服务
    private String serverType;

    /**
     * lastIp and lastInstallPath hold the previous location, while ip and installPath hold the
     * target.
     */
    private String lastIp;
    private String ip;

    /**
     * Stored as text; the sample data sets it to "0".
     */
    private String isMasterNode;

    private String installPath;
    private String lastInstallPath;

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getLastInstallPath() {
        return lastInstallPath;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIsMasterNode() {
        return isMasterNode;
    }

    public String getLastIp() {
        return lastIp;
    }

    public void setLastIp(String lastIp) {
        this.lastIp = lastIp;
    }

    public void setIsMasterNode(String isMasterNode) {
        this.isMasterNode = isMasterNode;
    }

    public void setLastInstallPath(String lastInstallPath) {
        this.lastInstallPath = lastInstallPath;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public void setSourceFileName(String sourceFileName) {
        this.sourceFileName = sourceFileName;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }


    /**
     * Logs and returns null when MigrationTask.taskId is null. Otherwise the list holds exactly
     * one entity carrying that taskId.
     */
    public static List<MigrationServerMachineEntity> fakeDataForTest() {
        List<MigrationServerMachineEntity> fakeDataMigrationList = new ArrayList<MigrationServerMachineEntity>();

        String taskId = MigrationTask.taskId;
        if (null == taskId) {
            SystemMigrationLogger.info("已有迁移任务,请等待上次迁移任务完成");
            return null;
        }

        // Every value below is fixed. The sample moves dw-streaming-calc of
        // weaver-bigdata-platform, type E10_MICRO, from an install path under /opt/e10 to
        // /weaver/e10 on port 23009, using a package whose name combines the previous ip, a port
        // number and the server name.
        MigrationServerMachineEntity entity = new MigrationServerMachineEntity();
        entity.setTaskId(taskId);
        entity.setMachineId("dd55788b-2a7a-44e8-8bf2-74e7ad45e06d");
        entity.setPort("23009");
        entity.setServerName("weaver-bigdata-platform");
        entity.setProductName("dw-streaming-calc");
        entity.setSourceFileName("10.12.103.64-23005-weaver-bigdata-platform.zip");
        entity.setServerType("E10_MICRO");
        entity.setInstallPath("/weaver/e10");
        entity.setLastInstallPath("/opt/e10/e10-server0/dw-streaming-calc/");
        entity.setIp("10.10.27.53");
        entity.setLastIp("10.12.103.64");
        entity.setIsMasterNode("0");
        fakeDataMigrationList.add(entity);

        return fakeDataMigrationList;
    }

}
