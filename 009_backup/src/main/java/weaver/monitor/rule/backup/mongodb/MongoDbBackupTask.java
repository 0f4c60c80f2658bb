/*
 * Runs a scheduled MongoDB backup by looking up the servers registered under the service name
 * "mongodb" and backing up only the first one. That server goes through a fixed sequence: the
 * config decides whether a backup is due, the remote directory is created, disk space is checked,
 * old backups are pruned, the deployment type is detected to build the command, and the executor
 * runs it. On success the file is verified and sized, and the size is fed back into the config. A
 * failure whose error text looks transient starts a daemon thread that re-runs the same per-server
 * sequence after five minutes.
 */
package weaver.monitor.rule.backup.mongodb;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.backup.mongodb.checker.DiskSpaceChecker;
import weaver.monitor.rule.backup.mongodb.config.MongoDbBackupConfig;
import weaver.monitor.rule.backup.mongodb.detector.MongoDbDeploymentDetector;
import weaver.monitor.rule.backup.mongodb.entity.MongoDbBackupResult;
import weaver.monitor.rule.backup.mongodb.executor.MongoDbBackupExecutor;
import weaver.monitor.rule.backup.mongodb.manager.BackupFileManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;

/**
 * MongoDB备份定时任务
 */
public class MongoDbBackupTask extends CronScheduledExecutableTemplate {
    
    /**
     * The four helpers are created once per task instance and reused by every run, including retry
     * threads, so any state they keep is shared across those calls.
     */
    private final MongoDbDeploymentDetector deploymentDetector = new MongoDbDeploymentDetector();
    private final DiskSpaceChecker diskSpaceChecker = new DiskSpaceChecker();
    private final BackupFileManager backupFileManager = new BackupFileManager();
    private final MongoDbBackupExecutor backupExecutor = new MongoDbBackupExecutor();

    @Override
    public void process() {
        LoggerUtil.writeInfoLog("[MongoDB备份] 开始执行MongoDB备份定时任务");
        
        try {
            // 获取所有MongoDB服务器信息
            List<ServerInfo> mongodbServers = getMongoDbServers();
            // getMongoDbServers never returns null; both "no service found" and "lookup failed"
            // arrive here as an empty list.
            if (mongodbServers.isEmpty()) {
                LoggerUtil.writeInfoLog("[MongoDB备份] 未找到MongoDB服务，跳过备份");
                return;
            }
            
            // 只选择第一个服务器进行备份
            ServerInfo targetServer = mongodbServers.get(0);
            // Extra nodes are only counted in the log. With three nodes, only the server at index
            // 0 is backed up.
            if (mongodbServers.size() > 1) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 检测到MongoDB集群[%d个节点]，选择服务器[%s]进行备份", 
                    mongodbServers.size(), targetServer.getMachineInfo().getIp()));
            }
            
            executeBackupForServer(targetServer);
            
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 备份任务执行异常：%s", e.getMessage()));
            e.printStackTrace();
        }
        
        LoggerUtil.writeInfoLog("[MongoDB备份] MongoDB备份定时任务执行完成");
    }

    /**
     * 获取MongoDB服务器信息列表
     */
    private List<ServerInfo> getMongoDbServers() {
        try {
            ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
            // The lookup is by the exact name "mongodb". A null or empty answer becomes a new
            // empty list, so the caller needs no null check.
            List<ServerInfo> mongodbInfos = serverInfoManager.getServerInfosByServerName("mongodb");
            
            if (mongodbInfos == null || mongodbInfos.isEmpty()) {
                LoggerUtil.writeInfoLog("[MongoDB备份] 未找到名称为'mongodb'的服务");
                return new ArrayList<>();
            }
            
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 找到%d个MongoDB服务", mongodbInfos.size()));
            return mongodbInfos;
            
        } catch (Exception e) {
            // Any lookup exception is turned into an empty list, so process treats it like "no
            // servers" apart from this log line.
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 获取MongoDB服务信息失败：%s", e.getMessage()));
            return new ArrayList<>();
        }
    }

    /**
     * 为单台服务器执行备份
     */
    private void executeBackupForServer(ServerInfo serverInfo) {
        // Each step can stop the flow with a log line and a return. Later steps run only when
        // every earlier gate has passed.
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 开始为服务器[%s]执行备份流程", 
            serverInfo.getMachineInfo().getIp()));
        
        try {
            // 1. 提取MongoDB安装路径
            String mongoInstallPath = serverInfo.getInstallPath();
            
            // 2. 初始化配置（包含智能频率计算）
            MongoDbBackupConfig config = new MongoDbBackupConfig(
                serverInfo.getMachineInfo().getIp(), 
                mongoInstallPath
            );
            
            // This gate comes before any remote change, so a skipped run creates no directory and
            // deletes no old backups.
            if (!config.shouldBackup()) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]根据智能频率策略，当前无需备份，下次备份时间：%s",
                    serverInfo.getMachineInfo().getIp(), 
                    config.getNextBackupTime()));
                return;
            }
            
            // 3. 准备备份目录
            String backupDirectory = config.getBackupDirectory();
            // The directory is created before the space check, which is handed this same path.
            RemoteFileUtil.createDir(serverInfo.getMachineInfo().getId(), backupDirectory);
            
            // 4. 检查磁盘空间
            if (!diskSpaceChecker.hasEnoughSpace(
                    serverInfo, backupDirectory, config.getMinDiskSpaceGB())) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]磁盘空间不足，需要至少%.1fGB，终止备份", 
                    serverInfo.getMachineInfo().getIp(), config.getMinDiskSpaceGB()));
                return;
            }
            
            // 5. 清理旧备份
            backupFileManager.cleanOldBackups(
                serverInfo, backupDirectory, config.getMaxBackupCount());
            
            // 6. 生成备份文件名和路径
            String backupFileName = config.generateBackupFileName();
            // This joined path is used only as a fallback for verification when the result carries
            // no path of its own. For example, "/data/backup" and "x.gz" give "/data/backup/x.gz".
            String fullBackupPath = backupDirectory + "/" + backupFileName;
            
            // 7. 检测部署架构并生成备份命令
            MongoDbDeploymentDetector.BackupCommand backupCommand = deploymentDetector
                .detectAndGenerateBackupCommand(serverInfo, backupFileName);
            
            // By the time an UNKNOWN deployment aborts the run, old backups have already been
            // pruned.
            if (backupCommand.getDeploymentType() == MongoDbDeploymentDetector.DeploymentType.UNKNOWN) {
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]无法检测到有效的MongoDB部署，终止备份", 
                    serverInfo.getMachineInfo().getIp()));
                return;
            }
            
            // 8. 执行备份
            MongoDbBackupResult result = backupExecutor
                .executeBackup(serverInfo, backupCommand, backupFileName);
            
            // 9. 处理备份结果
            handleBackupResult(serverInfo, config, result, fullBackupPath);
            
        } catch (Exception e) {
            // This catch also guards retry threads, which call this method directly, so an
            // exception there ends with a log line rather than an uncaught throw.
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]备份流程异常：%s", 
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
            e.printStackTrace();
        }
    }
    
    /**
     * 处理备份执行结果
     */
    private void handleBackupResult(ServerInfo serverInfo, MongoDbBackupConfig config, 
            MongoDbBackupResult result, String expectedBackupPath) {
        if (result.isSuccess()) {
            // 优先使用结果中的实际备份路径进行验证
            String actualBackupPath = StringUtils.isNotBlank(result.getBackupPath()) ? 
                result.getBackupPath() : expectedBackupPath;
            
            // 验证备份文件
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]开始验证备份文件，路径：%s", 
                serverInfo.getMachineInfo().getIp(), actualBackupPath));
                
            if (backupFileManager.verifyBackupFile(serverInfo, actualBackupPath)) {
                // 计算备份大小
                double backupSizeGB = backupFileManager
                    .calculateBackupSize(serverInfo, actualBackupPath);
                // The size is set on the result before getSummary is called in the log line below.
                result.setBackupSizeGB(backupSizeGB);
                
                // 更新配置中的备份信息（用于下次频率计算）
                config.updateBackupInfo(backupSizeGB);
                
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]备份成功！路径：%s，%s，%s", 
                    serverInfo.getMachineInfo().getIp(), 
                    actualBackupPath,
                    result.getSummary(),
                    config.getBackupFrequencyDescription(backupSizeGB)));
            } else {
                // A command that succeeded but whose file fails verification still calls
                // updateBackupInfo, with a fixed 0.1 GB in place of a measured size. This branch
                // never schedules a retry.
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]备份命令执行成功，但文件验证失败。" +
                    "可能原因：1.容器路径映射问题 2.备份目录权限问题 3.备份内容为空。" +
                    "验证路径：%s", 
                    serverInfo.getMachineInfo().getIp(), actualBackupPath));
                    
                // 验证失败时按较小的备份大小更新配置
                config.updateBackupInfo(0.1);
            }
        } else {
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]备份失败：%s", 
                serverInfo.getMachineInfo().getIp(), result.getMessage()));
            
            // Only a failed command reaches the retry logic; the verification branch above does
            // not.
            handleBackupFailure(serverInfo, result);
        }
    }
    
    /**
     * 处理备份失败情况
     */
    private void handleBackupFailure(ServerInfo serverInfo, MongoDbBackupResult result) {
        // 记录详细的失败信息
        LoggerUtil.writeInfoLog(String.format(
            "[MongoDB备份失败详情] 服务器[%s]：", 
            serverInfo.getMachineInfo().getIp()));
        // These three lines expand on the single failure line already logged by
        // handleBackupResult.
        LoggerUtil.writeInfoLog(String.format("  - 部署类型：%s", result.getDeploymentType()));
        LoggerUtil.writeInfoLog(String.format("  - 错误信息：%s", result.getErrorDetail()));
        LoggerUtil.writeInfoLog(String.format("  - 执行时间：%d秒", result.getExecutionTimeSeconds()));
        
        // 临时性错误（超时、网络等）时安排重试
        if (isRetryableError(result)) {
            // A retry re-runs the whole sequence, including shouldBackup. If it fails again with
            // retryable text, another retry is scheduled, so retries repeat for as long as the
            // error stays retryable.
            LoggerUtil.writeInfoLog(String.format(
                "[MongoDB备份] 服务器[%s]检测到可重试错误，5分钟后重试", 
                serverInfo.getMachineInfo().getIp()));
            scheduleRetry(serverInfo);
        }
    }
    
    /**
     * 判断是否为可重试的错误
     */
    private boolean isRetryableError(MongoDbBackupResult result) {
        // The match ignores case and looks for substrings. For example, "Connection refused"
        // becomes "connection refused" and matches "connection".
        String errorMessage = result.getErrorDetail().toLowerCase();
        return errorMessage.contains("timeout") || 
               errorMessage.contains("connection") || 
               errorMessage.contains("network") ||
               errorMessage.contains("temporary");
    }
    
    /**
     * 在后台守护线程中等待5分钟后重试备份
     */
    private void scheduleRetry(ServerInfo serverInfo) {
        Thread retryThread = new Thread(() -> {
            try {
                // After the wait, the saved ServerInfo is reused directly instead of calling
                // process, so the server list is not fetched again.
                TimeUnit.MINUTES.sleep(5);
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 开始重试服务器[%s]的备份", 
                    serverInfo.getMachineInfo().getIp()));
                executeBackupForServer(serverInfo);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared when it threw, so the thread's
                // interrupted state is kept.
                Thread.currentThread().interrupt();
                LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]重试备份被中断", 
                    serverInfo.getMachineInfo().getIp()));
            }
        });
        // As a daemon, the thread does not keep the JVM alive, so a pending retry is dropped if
        // the JVM exits during the five-minute wait.
        retryThread.setDaemon(true);
        // The server IP in the thread name lets each retry be told apart in thread dumps.
        retryThread.setName("MongoDB-Backup-Retry-" + serverInfo.getMachineInfo().getIp());
        retryThread.start();
    }
}
