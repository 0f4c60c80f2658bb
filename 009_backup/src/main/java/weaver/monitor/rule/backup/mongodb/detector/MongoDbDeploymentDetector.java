/*
 * Builds the shell command line that runs mongodump for one server, in one of three forms: a
 * docker exec call, a direct call to the executable, or a Windows-quoted variant. The public entry
 * point first classifies the deployment and then dispatches to one generator per type. A Windows
 * host OS always wins; otherwise the "mongodb" deploy-type string from ServiceUtil decides. Each
 * generator reads host, port and password from the same properties data id via NacosUtil, and
 * substitutes defaults when host or port is blank. The VM and Windows generators also derive the
 * executable and backup directory from the server's install path, and the result comes back as an
 * immutable BackupCommand.
 */
package weaver.monitor.rule.backup.mongodb.detector;

import cn.hutool.system.SystemUtil;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * MongoDB部署方式检测器
 * 
 * 支持的部署方式：
 * 1. 容器部署：docker exec命令格式
 * 2. 虚拟机部署：完整路径的mongodump命令
 * 3. Windows部署：Windows适配的命令格式
 * 
 */
public class MongoDbDeploymentDetector {
    
    /**
     * 备份命令信息内部类
     */
    public static class BackupCommand {
        /**
         * Full command text ready to run; it is the empty string when the deployment type is
         * UNKNOWN.
         */
        private final String command;
        private final DeploymentType deploymentType;
        /**
         * Holds "mongodb" only for CONTAINER results; every other type passes the empty string.
         */
        private final String containerName;
        
        public BackupCommand(String command, DeploymentType deploymentType, String containerName) {
            this.command = command;
            this.deploymentType = deploymentType;
            this.containerName = containerName;
        }
        
        public String getCommand() { return command; }
        public DeploymentType getDeploymentType() { return deploymentType; }
        public String getContainerName() { return containerName; }
    }
    
    
    /**
     * 主要方法：检测部署类型并生成相应的备份命令
     * 
     * @param serverInfo 服务器信息
     * @param backupFileName 备份文件名
     * @return BackupCommand 备份命令对象
     */
    public BackupCommand detectAndGenerateBackupCommand(ServerInfo serverInfo, String backupFileName) {
        // The server IP appears in every log line here, so serverInfo and its machine info must be
        // non-null before detection starts.
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 开始检测服务器[%s]的MongoDB部署方式", 
                serverInfo.getMachineInfo().getIp()));
        
        // 1. 检测部署类型
        DeploymentType deploymentType = detectDeploymentType(serverInfo);
        
        // 2. 根据部署类型生成相应的备份命令
        switch (deploymentType) {
            // Each case hands the same backupFileName on as the name of the output directory under
            // the chosen backup base.
            case CONTAINER:
                return generateContainerBackupCommand(serverInfo, backupFileName);
            case VIRTUAL_MACHINE:
                return generateVirtualMachineBackupCommand(serverInfo, backupFileName);
            case WINDOWS_MACHINE:
                return generateWindowsMachineBackupCommand(serverInfo, backupFileName);
            default:
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]无法检测到有效的MongoDB部署方式", 
                        serverInfo.getMachineInfo().getIp()));
                // UNKNOWN yields an empty command rather than an exception, so a caller must check
                // the type or the blank command before executing it.
                return new BackupCommand("", DeploymentType.UNKNOWN, "");
        }
    }
    
    /**
     * 步骤1: 部署类型检测
     * 使用ServiceUtil.getServerDeployType方法
     */
    private DeploymentType detectDeploymentType(ServerInfo serverInfo) {
        // Any exception from OS or deploy-type lookup is absorbed below and reported as UNKNOWN.
        try {
            // 1. 优先检测操作系统类型
            if (SystemUtil.getOsInfo().isWindows()) {
                // This check runs before the deploy-type lookup, so on a Windows OS the
                // ServiceUtil value is never consulted.
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]检测到Windows系统，使用虚拟机部署模式", 
                        serverInfo.getMachineInfo().getIp()));
                return DeploymentType.WINDOWS_MACHINE;
            }
            
            // 2. 使用ServiceUtil.getServerDeployType检测部署类型
            String mongodbDeployType = ServiceUtil.getServerDeployType("mongodb");
            
            // A blank deploy type is logged as the placeholder text but still falls through to
            // UNKNOWN.
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]检测到MongoDB部署类型：%s", 
                    serverInfo.getMachineInfo().getIp(), StringUtils.isNotBlank(mongodbDeployType) ? mongodbDeployType : "未知"));
            
            // 3. 根据mongodbDeployType值进行判断
            if (StringUtils.isNotBlank(mongodbDeployType)) {
                if ("docker".equals(mongodbDeployType) || "k8s".equals(mongodbDeployType)) {
                    return DeploymentType.CONTAINER;
                } else if ("normal".equals(mongodbDeployType) || "vm".equals(mongodbDeployType)) {
                    // Matching is exact and case-sensitive: "docker" and "k8s" map to CONTAINER,
                    // "normal" and "vm" to VIRTUAL_MACHINE, and anything else such as "Docker"
                    // ends as UNKNOWN.
                    return DeploymentType.VIRTUAL_MACHINE;
                }
            }
            
            // 4. 无法检测到有效部署类型
            return DeploymentType.UNKNOWN;
            
        } catch (Exception e) {
            // Only the exception message is logged, so the stack trace is not recorded.
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]部署检测失败：%s", 
                    serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return DeploymentType.UNKNOWN;
        }
    }
    
    /**
     * 步骤2: 容器部署命令生成
     * 使用docker exec命令格式
     */
    private BackupCommand generateContainerBackupCommand(ServerInfo serverInfo, String backupDirName) {
        // 从Nacos配置中心获取MongoDB连接信息
        String host = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.host");
        // The password has no default; if it is missing, String.format inserts whatever value was
        // returned, and a null shows up as the text "null".
        String port = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.port");
        String password = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.password");
        
        // 设置默认值
        if (StringUtils.isBlank(host)) {
            host = "localhost";
        }
        if (StringUtils.isBlank(port)) {
            // Container and VM commands default to port 20501, while the Windows generator uses
            // 20500.
            port = "20501";
        }
        
        // 容器命令格式
        String containerName = "mongodb";
        // This path lies inside the container, so the dump lands in the container's filesystem,
        // e.g. /data/db/backup/<backupDirName>.
        String containerBackupDir = "/data/db/backup";
        
        // The command always authenticates as user admin, and -o points at
        // containerBackupDir/backupDirName.
        String command = String.format(
            "docker exec -i %s mongodump -h %s --port %s -u admin -p %s -o %s/%s",
            containerName, host, port, password, containerBackupDir, backupDirName);
        
        // The regex masks the token that follows "-p " in the log copy only. "--port 20501" is
        // untouched because "-p" there is followed by "o", not a space.
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]生成容器备份命令：%s", 
                serverInfo.getMachineInfo().getIp(), command.replaceAll("-p \\S+", "-p ****")));
        
        return new BackupCommand(command, DeploymentType.CONTAINER, containerName);
    }
    
    /**
     * 步骤3: 虚拟机部署或其他环境命令生成
     * 使用完整路径的mongodump命令
     */
    private BackupCommand generateVirtualMachineBackupCommand(ServerInfo serverInfo, String backupDirName) {
        // 从Nacos配置中心获取MongoDB连接信息
        String host = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.host");
        String port = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.port");
        String password = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.password");
        
        // 设置默认值
        if (StringUtils.isBlank(host)) {
            host = "localhost";
        }
        if (StringUtils.isBlank(port)) {
            port = "20501";
        }
        
        // 根据操作系统类型获取mongodump路径和备份路径
        String mongodumpPath = getMongodumpPathFromInstallDir(serverInfo);
        // Both the executable path and the backup path come from the same install path, so a blank
        // install path gives "mongodump" on the PATH and the OS default backup directory.
        String backupBasePath = getBackupBasePath(serverInfo);
        
        // 虚拟机命令格式
        String command = String.format(
            "%s -h %s --port %s -u admin -p %s -o %s/%s",
            mongodumpPath, host, port, password, backupBasePath, backupDirName);
        
        // The same masking as the container branch applies: the returned command keeps the real
        // password.
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]生成虚拟机备份命令：%s", 
                serverInfo.getMachineInfo().getIp(), command.replaceAll("-p \\S+", "-p ****")));
        
        // The VM result carries no container name.
        return new BackupCommand(command, DeploymentType.VIRTUAL_MACHINE, "");
    }
    
    /**
     * 步骤4: Windows部署命令生成
     * 适配Windows系统的命令格式
     */
    private BackupCommand generateWindowsMachineBackupCommand(ServerInfo serverInfo, String backupDirName) {
        // 从Nacos配置中心获取MongoDB连接信息
        String host = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.host");
        String port = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.port");
        String password = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.password");
        
        // 设置默认值
        if (StringUtils.isBlank(host)) {
            host = "localhost";
        }
        if (StringUtils.isBlank(port)) {
            port = "20500";
        }
        
        // 获取MongoDB安装路径和备份路径
        String mongodumpPath = getMongodumpPathFromInstallDir(serverInfo);
        // On this branch both helpers see a Windows OS, so they return backslash paths, e.g.
        // D:\mongo\bin\mongodump.exe and D:\mongo\backup.
        String backupBasePath = getBackupBasePath(serverInfo);
        
        // 路径含空格时加引号
        String quotedMongodumpPath = mongodumpPath.contains(" ") ? 
            "\"" + mongodumpPath + "\"" : mongodumpPath;
        // Only backupBasePath is tested for spaces. With base C:\Program Files\mongo\backup and
        // directory d1, the output becomes "C:\Program Files\mongo\backup\d1" in quotes, and a
        // space in backupDirName alone leaves it unquoted.
        String quotedBackupPath = backupBasePath.contains(" ") ?
            "\"" + backupBasePath + "\\" + backupDirName + "\"" : backupBasePath + "\\" + backupDirName;
        // Unlike the other forms, -o receives a single prebuilt path, so no "/" separator is added
        // here.
        String command = String.format(
            "%s -h %s --port %s -u admin -p %s -o %s",
            quotedMongodumpPath, host, port, password, quotedBackupPath);
        
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]生成Windows备份命令：%s", 
                serverInfo.getMachineInfo().getIp(), command.replaceAll("-p \\S+", "-p ****")));
        
        return new BackupCommand(command, DeploymentType.WINDOWS_MACHINE, "");
    }
    
    /**
     * 从安装目录获取mongodump路径
     */
    private String getMongodumpPathFromInstallDir(ServerInfo serverInfo) {
        String installPath = serverInfo.getInstallPath();
        
        // A null or whitespace-only install path falls back to a bare mongodump, which the shell
        // must resolve from PATH.
        if (StringUtils.isBlank(installPath)) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]未配置MongoDB安装路径，使用默认mongodump命令", 
                    serverInfo.getMachineInfo().getIp()));
            return "mongodump";
        }
        
        // 统一使用斜杠，然后根据操作系统转换
        String normalizedPath = installPath.replace("\\", "/");
        // Backslashes become slashes and one trailing slash is ensured, so "D:\mongo" and
        // "D:\mongo\" both become "D:/mongo/".
        if (!normalizedPath.endsWith("/")) {
            normalizedPath = normalizedPath + "/";
        }
        
        // 构建mongodump路径
        String mongodumpPath = normalizedPath + "bin/mongodump";
        
        // Windows系统需要添加.exe扩展名
        if (SystemUtil.getOsInfo().isWindows()) {
            // The .exe suffix is appended before the slashes are turned back, giving
            // "D:\mongo\bin\mongodump.exe".
            mongodumpPath = mongodumpPath + ".exe";
            mongodumpPath = mongodumpPath.replace("/", "\\");
        }
        
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]使用安装目录下的mongodump工具：%s", 
                serverInfo.getMachineInfo().getIp(), mongodumpPath));
        
        return mongodumpPath;
    }
    
    /**
     * 获取备份基础路径
     */
    private String getBackupBasePath(ServerInfo serverInfo) {
        // The derivation mirrors getMongodumpPathFromInstallDir, but appends "backup" instead of
        // "bin/mongodump".
        String installPath = serverInfo.getInstallPath();
        
        if (StringUtils.isBlank(installPath)) {
            // 提供默认的备份路径
            if (SystemUtil.getOsInfo().isWindows()) {
                // This default depends on the OS where this code runs, not on any field of
                // serverInfo.
                return "C:\\mongodb\\backup";
            } else {
                return "/opt/mongodb/backup";
            }
        }
        
        // 统一使用斜杠处理路径
        String normalizedPath = installPath.replace("\\", "/");
        // Normalising the separator first prevents a double separator, e.g. "/opt/mongo/" gives
        // "/opt/mongo/backup" rather than "/opt/mongo//backup".
        if (!normalizedPath.endsWith("/")) {
            normalizedPath = normalizedPath + "/";
        }
        
        // 构建备份路径
        String backupPath = normalizedPath + "backup";
        
        // Windows系统转换路径分隔符
        if (SystemUtil.getOsInfo().isWindows()) {
            // Slashes are restored to backslashes only on Windows; other systems keep the slash
            // form.
            backupPath = backupPath.replace("/", "\\");
        }
        
        return backupPath;
    }
    
    
    /**
     * 部署类型枚举
     */
    public enum DeploymentType {
        /**
         * 容器部署
         */
        CONTAINER("容器部署"),
        
        /**
         * 虚拟机部署
         */
        VIRTUAL_MACHINE("虚拟机部署"),
        
        /**
         * Windows部署
         */
        WINDOWS_MACHINE("Windows部署"),
        
        /**
         * 未知部署方式
         */
        UNKNOWN("未知部署");
        
        /**
         * The Chinese label is informational only; detection and dispatch compare the enum
         * constants themselves, never this text.
         */
        private final String description;
        
        DeploymentType(String description) {
            this.description = description;
        }
        
        public String getDescription() {
            return description;
        }
    }
}
