/*
 * Runs a scheduled backup of service directories and configuration into a backup directory, which
 * may sit on another machine, with each run guarded by a lock file. process() takes the lock,
 * checks the on/off switch and the time window, and frees space by deleting the oldest timestamp
 * batches. It then zips configuration fetched by NacosUtil into a config folder and backs up each
 * service into a per-run temp folder before moving the zips into per-service folders. Depending on
 * which machine is the master monitor and where each service lives, zips are made locally (zip
 * command or zip4j) or by HTTP calls to remote agents, then downloaded or uploaded as needed. The
 * taskId and taskTimestamp fields are set once per run and read by every later step and pool
 * thread. Progress rows are recorded at each step, and temp folders are removed across machines at
 * the end, on failure and when a stale lock is found.
 */
package weaver.monitor.rule.backup;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.StrUtil;
import cn.hutool.setting.Setting;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupProcess;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupRule;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupSwtich;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupProcessMapper;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupRuleMapper;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupSwitchMapper;
import weaver.monitor.rule.common.systemBakup.services.SystemBakupService;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;

/**
 * Runs one backup per call to process(). taskId and taskTimestamp are instance fields written at
 * the start of a run and read by every later step, including tasks on the backup thread pools. Two
 * overlapping runs on one instance would therefore mix their zip names and temp folders. The lock
 * file checked at the start of process() keeps a second run from entering the backup steps while a
 * fresh lock exists.
 */
public class EcologyBackupRule extends CronScheduledExecutableTemplate {
    /**
     * The mappers and the service are built once per instance and reused by every method. The rule
     * is queried again by each step rather than passed around, so each step reads the rule as
     * currently stored.
     */
    SystemBakupSwitchMapper systemBakupSwitchMapper = new SystemBakupSwitchMapper();
    SystemBakupRuleMapper systemBakupRuleMapper = new SystemBakupRuleMapper();
    SystemBakupProcessMapper systemBakupProcessMapper = new SystemBakupProcessMapper();
    SystemBakupService systemBakupService = new SystemBakupService();
    // 当前定时任务的主控taskId和时间戳
    String taskId = "";
    /**
     * Timestamp text for the run. It goes into every config and service zip name, and
     * emergencyCleanupTempFiles matches config zip names against it. It stays empty until
     * process() has passed the switch and time checks.
     */
    String taskTimestamp = "";

    /**
     * The lock path is the settings file path with "_backup.lock" appended, so for a settings path
     * P the lock is P_backup.lock, beside it. tryAcquireBackupLock uses this file's modification
     * time to decide whether a run is still alive.
     */
    private static final String BACKUP_LOCK_FILE = ConfigPath.ECOLOGY_BACKUP_PATH + "_backup.lock";
    /**
     * 5 × 60 × 60 × 1000 = 18,000,000 ms, which is five hours. A lock file last modified longer
     * ago than this is treated as left by a dead run and cleared. This value is also used when the
     * configured timeout is zero or negative.
     */
    private static final long DEFAULT_BACKUP_LOCK_TIMEOUT_MS = 5 * 60 * 60 * 1000L;
    /**
     * 60 × 1000 = 60,000 ms, one minute. It is handed to the lock's heartbeat once a run has
     * started, and used when the configured interval is missing, unparsable or not positive.
     */
    private static final long DEFAULT_BACKUP_LOCK_HEARTBEAT_INTERVAL_MS = 60 * 1000L;
    /**
     * Keys looked up in the same settings file as the other backup options. Their values are
     * milliseconds and are parsed by getLongSetting.
     */
    private static final String BACKUP_LOCK_TIMEOUT_MS_KEY = "backupLockTimeoutMs";
    private static final String BACKUP_LOCK_HEARTBEAT_INTERVAL_MS_KEY = "backupLockHeartbeatIntervalMs";
    /**
     * 10 × 60 × 1000 = 600,000 ms. The "already running" skip message is written at most once per
     * ten minutes, so frequent cron ticks during a long backup do not flood the log.
     */
    private static final long LOCK_STATUS_LOG_THROTTLE_MS = 10 * 60 * 1000L;
    /**
     * Static, so the throttle is shared by every instance in the JVM. Because it starts at 0, the
     * first skip message is always written.
     */
    private static final AtomicLong LAST_LOCK_RUNNING_LOG_MS = new AtomicLong(0L);

    // 需从备份结果中排除的文件夹
    List<String> excludeFolders = Arrays.asList("log", "logs", "temp", "versionupgrade", "commondb", "sqlupgrade", "data", "languagepack");

    /**
     * Entry point of one run. Early returns (lock held, switch off, outside the time window)
     * happen before backupStarted is set, so they never trigger emergency cleanup, yet finally
     * still releases any lock that was taken. The pre-check, configuration and service stages each
     * catch their own errors, so one failing stage does not stop the next. Only errors outside
     * those stages reach the outer catch.
     */
    @Override
    public void process() {
        // Owned by this call only. It is set once acquired and released in finally, whichever path
        // the method takes.
        EcologyBackupLock lock = null;
        boolean backupStarted = false;
        try {
            // 重置任务ID和时间戳，避免复用上一个任务导致临时文件目录错位
            this.taskId = "";
            this.taskTimestamp = "";

            // 互斥锁：防止并行任务重复执行
            lock = tryAcquireBackupLock();
            // A null lock means either a fresh lock exists or acquisition failed. Returning inside
            // the try still runs finally, where the null check skips release.
            if (lock == null) {
                return;
            }

            // 生态备份开头要先判断开关
            SystemBakupSwtich systemBakupSwtich = systemBakupSwitchMapper.querySwitch();
            // If querySwitch returns null, getStatus throws and the outer catch logs it. Since
            // backupStarted is still false, no emergency cleanup runs. Only the exact string "0"
            // stops the run; a null status or any other value lets it continue.
            String status = systemBakupSwtich.getStatus();
            if ("0".equals(status)) {
                return;
            }

            // 判断此时是否为合理的备份时间
            if (!systemBakupService.timeCheck()) {
                return;
            }

            // 进入正式备份流程后再标记，异常时据此决定是否紧急清理
            backupStarted = true;

            // 初始生成taskId和时间戳，贯穿整个备份过程
            this.taskId = UUID.randomUUID().toString();
            // The id is created before updateTaskId so the lock can carry this run's id;
            // cleanupAbnormalState later looks for a taskId= line in a stale lock file. The
            // heartbeat starts only at this point, so a run that stops at the switch or time check
            // never starts one.
            this.taskTimestamp = EcologyBackupNamingUtils.nowTimestamp();
            lock.updateTaskId(taskId);
            lock.startHeartbeat(getBackupLockHeartbeatIntervalMs());
            LoggerUtil.writeInfoLog("Ecology Backup: 开始备份，taskId: " + taskId + "，timestamp: " + taskTimestamp);

            // 获取备份路径、ip等资源信息
            SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
            String ip = systemBakupRule.getIp();
            String bakupPath = systemBakupRule.getBakupPath();
            // The rule supplies the backup machine's ip, its id and the backup directory. A null
            // rule throws here and goes to the outer catch, which runs emergency cleanup because
            // backupStarted is now true.
            String machineId = systemBakupRule.getMachineId();

            // 如不存在，先创建该文件夹
            RemoteFileUtil.createDir(machineId, bakupPath);

            // 获取最大备份空间
            String maxOccupiedSpace = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "maxOccupiedSpace"), "80");
            // The setting is in gigabytes and is converted to kilobytes. The default "80" gives 80
            // × 1024 × 1024 = 83,886,080 KB. A non-numeric value makes parseLong throw, which ends
            // the run through the outer catch.
            long maxOccupiedSpaceKb = Long.parseLong(maxOccupiedSpace) * 1024 * 1024;// kb

            // 计算所需空间
            SystemBakupService.ServiceSpaceInfo spaceInfo = systemBakupService.calculateServicesSpace();
            // This figure is in kilobytes, since cleanupBackupSpaceLocal multiplies it by 1024 to
            // get bytes. Space is freed before any new zip is written, so old batches are removed
            // to make room for this run.
            long totalNeedBackupSpace = spaceInfo.getTotalNeedBackupSpace();

            // 清理本次备份所需的空间
            cleanupBackupSpace(ip, bakupPath, maxOccupiedSpaceKb, totalNeedBackupSpace);

            // If the pre-check throws, serverInfos stays null and the service backup below is
            // skipped, while the configuration backup still runs.
            List<ServerInfo> serverInfos = null;
            try {
                // 获取各个产品目录的文件信息并且检测是否下一步流程存在异常
                serverInfos = systemBakupService.diskSpaceCheck(spaceInfo);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: preCheck failed");
            }

            // Configuration is backed up whatever the outcome of the pre-check, and a failure here
            // does not block the service backup.
            try {
                // 备份配置
                backupConfiguration();
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: nacos config backup failed");
            }

            // CollUtil.isEmpty is true for both null and an empty list. In either case
            // lastBackupTime is left unchanged.
            if (!CollUtil.isEmpty(serverInfos)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 备份预检通过，开始备份");
                try {
                    // 备份服务
                    backup(serverInfos);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: server backup failed");
                }
                // The time is recorded even when backup() threw and was logged above.
                // lastBackupTime therefore marks that a backup was attempted with a non-empty
                // service list, not that it succeeded.
                String dateTimeStr = DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                // touch makes sure the settings file exists before it is loaded. The value is then
                // stored back to the same file that SharedUtility.getSetting reads for every
                // backup option.
                FileUtil.touch(ConfigPath.ECOLOGY_BACKUP_PATH);
                Setting setting = new Setting(ConfigPath.ECOLOGY_BACKUP_PATH);
                setting.set("lastBackupTime", dateTimeStr);
                setting.store(ConfigPath.ECOLOGY_BACKUP_PATH);
                LoggerUtil.writeInfoLog("Ecology backup: 备份结束");
            } else {
                LoggerUtil.writeInfoLog("Ecology Backup: 可备份服务为空，暂不备份");
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 备份过程中发生异常");
            // Emergency cleanup runs only when the failure came after backupStarted was set, which
            // is when this run's temp folders, config zip or DEFAULT_GROUP folder may exist.
            if (backupStarted) {
                LoggerUtil.writeInfoLog("Ecology Backup: 正在执行紧急清理");
                try {
                    emergencyCleanupTempFiles();
                } catch (Exception cleanupException) {
                    LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 紧急清理临时文件时发生异常");
                }
            }
        } finally {
            if (lock != null) {
                // Release happens on every path once a lock was acquired, including early returns
                // and exceptions.
                lock.release();
            }
        }
    }

    /**
     * 尝试获取备份锁，带有异常状态检测和自动恢复机制
     * 
     * @return 成功时返回备份锁，否则返回null
     */
    private EcologyBackupLock tryAcquireBackupLock() {
        try {
            File lockFile = new File(BACKUP_LOCK_FILE);
            Path lockPath = lockFile.toPath();

            // 检查锁文件是否存在
            if (lockFile.exists()) {
                // Staleness is judged by the lock file's modification time. Worked case with the
                // default five-hour timeout: a file modified three hours ago is 10,800,000 ms old,
                // which is within 18,000,000, so this call skips. A file modified six hours ago is
                // cleared.
                long lastModified = lockFile.lastModified();
                long currentTime = System.currentTimeMillis();
                long timeoutMs = getBackupLockTimeoutMs();
                // getBackupLockTimeoutMs returns whatever was configured, so a zero or negative
                // value is replaced here. Otherwise every existing lock would count as stale.
                if (timeoutMs <= 0) {
                    timeoutMs = DEFAULT_BACKUP_LOCK_TIMEOUT_MS;
                }

                if (currentTime - lastModified <= timeoutMs) {
                    writeInfoLogThrottled(LAST_LOCK_RUNNING_LOG_MS, LOCK_STATUS_LOG_THROTTLE_MS,
                            String.format("Ecology Backup: 备份任务正在运行中，跳过本次检查 (lockAge=%ds)", (currentTime - lastModified) / 1000));
                    return null;
                }

                LoggerUtil.writeInfoLog("Ecology Backup: 发现超时的备份锁，正在清理异常状态");
                // The stale file is read for a task id, temp files are cleaned across machines,
                // and the file is deleted, so tryAcquire below finds no file in the way.
                cleanupAbnormalState(lockFile);
            }

            // A null result is handled the same way as a fresh lock: the run is skipped with a
            // throttled message.
            EcologyBackupLock lock = EcologyBackupLock.tryAcquire(lockPath);
            if (lock != null) {
                return lock;
            }

            writeInfoLogThrottled(LAST_LOCK_RUNNING_LOG_MS, LOCK_STATUS_LOG_THROTTLE_MS,
                    "Ecology Backup: 备份任务正在运行中，跳过本次检查");
            return null;
        } catch (Exception e) {
            // Any failure while checking or acquiring gives null, so the run is skipped instead of
            // going ahead without the lock.
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 获取备份锁失败");
            return null;
        }
    }

    /**
     * No range check is done here; the caller replaces a zero or negative timeout with the
     * default.
     */
    private long getBackupLockTimeoutMs() {
        return getLongSetting(BACKUP_LOCK_TIMEOUT_MS_KEY, DEFAULT_BACKUP_LOCK_TIMEOUT_MS);
    }

    /**
     * Unlike the timeout, the interval is clamped here, because startHeartbeat receives this value
     * directly. For example, "0" and "-5" both give 60,000 ms.
     */
    private long getBackupLockHeartbeatIntervalMs() {
        long intervalMs = getLongSetting(BACKUP_LOCK_HEARTBEAT_INTERVAL_MS_KEY, DEFAULT_BACKUP_LOCK_HEARTBEAT_INTERVAL_MS);
        if (intervalMs <= 0) {
            return DEFAULT_BACKUP_LOCK_HEARTBEAT_INTERVAL_MS;
        }
        return intervalMs;
    }

    /**
     * Reads a long from the backup settings file. It falls back to defaultValue for a blank key, a
     * missing or blank value, or any parse error. For example, " 120000 " is trimmed and gives
     * 120000, while "2h" fails to parse and gives the default.
     */
    private long getLongSetting(String key, long defaultValue) {
        if (StringUtils.isBlank(key)) {
            return defaultValue;
        }
        try {
            String val = SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, key);
            if (StringUtils.isBlank(val)) {
                return defaultValue;
            }
            return Long.parseLong(val.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 紧急清理临时文件
     * 在系统异常退出时使用
     */
    private void emergencyCleanupTempFiles() {
        try {
            // 获取备份路径信息
            SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
            if (systemBakupRule == null) {
                LoggerUtil.writeInfoLog("Ecology Backup: 紧急清理 - 无法获取备份规则，跳过清理");
                return;
            }

            // Uses the same path normalization as backupConfiguration, so the config folder
            // checked here is the one that method writes into.
            String bakupPath = SharedUtility.formatLinuxPath(systemBakupRule.getBakupPath());
            String machineId = systemBakupRule.getMachineId();
            // 安全检查：若taskId为空，也执行前缀扫描清理，避免遗漏临时目录
            if (StringUtils.isBlank(taskId)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 紧急清理 - taskId为空，将按前缀清理所有临时目录");
            }

            // 清理可能的临时文件
            // 1. 清理可能不完整的配置文件
            String configPath = bakupPath + File.separator + "config";
            if (FileUtil.exist(configPath)) {
                // 查找最近可能不完整的zip文件
                File configDir = new File(configPath);

                // 使用统一的时间戳进行清理
                String timestampForCleanup = StringUtils.defaultIfBlank(taskTimestamp, EcologyBackupNamingUtils.nowTimestamp());
                File[] configFiles = configDir.listFiles((dir, name) ->
                    name.startsWith("config_") && name.endsWith(".zip") &&
                    name.contains(timestampForCleanup)
                );

                if (configFiles != null) {
                    for (File configFile : configFiles) {
                        // 检查文件大小是否异常（小于1KB可能不完整）
                        if (configFile.length() < 1024) {
                            // A config zip of 1024 bytes or more from this run is kept even though
                            // the run failed.
                            boolean deleted = configFile.delete();
                            LoggerUtil.writeInfoLog("Ecology Backup: 紧急清理可能不完整的配置文件结果: " +
                                    (deleted ? "成功" : "失败") + " - " + configFile.getAbsolutePath());
                        }
                    }
                }
            }

            // 2. 清理备份过程中的临时目录
            // 3. 清理DEFAULT_GROUP临时配置目录
            cleanupTempFiles(machineId, bakupPath);

            LoggerUtil.writeInfoLog("Ecology Backup: 清理临时文件完成");
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 清理过程发生异常");
        }
    }

    /**
     * Compares the free space at bakupPath on the given ip, multiplied by 1024 and read as
     * kilobytes, with the remainingDiskSpace setting in gigabytes. The default "30" gives 30 ×
     * 1024 × 1024 = 31,457,280 KB. A scaled free value of 20,971,520 KB fails the check and logs
     * 20GB against 30GB.
     */
    private boolean checkDiskSpace(String ip, String bakupPath) {
        // 单位：kb
        long availableSpace =  RemoteFileUtil.getDiskSpaceByIp(ip, bakupPath) * 1024L;
        String remainingDiskSpace = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "remainingDiskSpace"), "30");
        int remainingDiskSpaceCountInt = Integer.parseInt(remainingDiskSpace);
        long requiredSpace = remainingDiskSpaceCountInt * 1024 * 1024L; // kb
        if (availableSpace < requiredSpace) {
            LoggerUtil.writeInfoLog("Ecology Backup: 可用磁盘空间不足。可用: " + availableSpace / (1024 * 1024) + "GB, 需要: " + requiredSpace / (1024 * 1024) + "GB");
            return false;
        }
        return true;
    }

    /**
     * Frees room in the backup directory before the run. When the rule's machine is the master
     * monitor, the work is done in this process. Otherwise the same three values are posted to the
     * cleanupBackupSpace action at that ip, and only the reply is logged. In both cases a failure
     * is logged and the run continues.
     */
    private void cleanupBackupSpace(String ip, String bakupPath, long maxOccupiedSpaceKb, long totalNeedBackupSpace) {
        SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
        String machineId = systemBakupRule.getMachineId();
        boolean isMasterNode = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if (isMasterNode) {
            // 主节点备份，直接本地执行清理逻辑
            cleanupBackupSpaceLocal(bakupPath, maxOccupiedSpaceKb, totalNeedBackupSpace);
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("bakupPath", bakupPath);
            params.put("maxOccupiedSpaceKb", maxOccupiedSpaceKb);
            params.put("totalNeedBackupSpace", totalNeedBackupSpace);
            String resp = HttpClient.doPostSecurity("cleanupBackupSpace", "e-monitor-robot-upgrade", ip, params, 889032704, 86400 * 1000);

            // 检查响应是否为空
            if (StringUtils.isBlank(resp)) {
                // An empty reply is logged as a connection problem and space cleanup is abandoned
                // for this run; the backup itself still proceeds.
                LoggerUtil.writeErrorLog(new RuntimeException(ip + "代理连通异常"), "Ecology Backup: 清理备份空间失败");
                return;
            }

            JSONObject result = JSON.parseObject(resp);
            // status is read as a string. Only "0" counts as failure; a missing status becomes
            // "null" through String.valueOf and is logged as success.
            String status = String.valueOf(result.get("status"));
            if ("0".equals(status)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 清理备份空间失败，原因: " + result.getString("message"));
            } else {
                LoggerUtil.writeInfoLog("Ecology Backup: 清理备份空间成功");
            }
        }
    }

    /**
     * 本地执行的备份空间清理逻辑
     *
     * @param bakupPath 备份路径
     * @param maxOccupiedSpaceKb 最大占用空间(kb)
     * @param totalNeedBackupSpace 本次备份所需空间(kb)
     */
    private void cleanupBackupSpaceLocal(String bakupPath, long maxOccupiedSpaceKb, long totalNeedBackupSpace) {
        File backupDir = new File(bakupPath);
        // With no backup directory there is nothing to measure or free, so the method returns at
        // once.
        if (!backupDir.exists() || !backupDir.isDirectory()) {
            LoggerUtil.writeInfoLog("Ecology Backup: 备份目录不存在，无需清理");
            return;
        }

        // 1. 识别并分组同一批次的备份文件
        Map<String, Map<String, File>> backupGroups = identifyBackupGroups(backupDir);

        // 2. 按时间戳排序，便于按“批次”清理（从最老的批次开始）
        List<String> sortedTimestamps = new ArrayList<>(backupGroups.keySet());
        // Groups are keyed by the timestamp text taken from file names, and each group maps a
        // folder name to that folder's file, so a whole batch is deleted together. Sorting uses
        // natural string order, so batches come out oldest first as long as the timestamp text
        // sorts in time order, as fixed-width numeric stamps do.
        sortedTimestamps.sort(Comparator.naturalOrder());

        // 3. 以“批次”为单位的空间优先清理策略：当预计占用超过上限时，按批次从最旧开始删除整批文件
        long maxOccupiedSpaceBytes = maxOccupiedSpaceKb * 1024;
        long usedSpace = FileUtil.size(backupDir);
        // Units: used space is in bytes, and both the need and the cap are KB × 1024. Example with
        // the 80 GB cap: 70 GB used plus 15 GB needed is 85 GB, over 80, so cleanupBySpace runs.
        // With 60 GB used plus 15 GB needed (75 GB), nothing is deleted.
        if (usedSpace + totalNeedBackupSpace * 1024 > maxOccupiedSpaceBytes) {
            cleanupBySpace(backupDir, backupGroups, sortedTimestamps, maxOccupiedSpaceBytes, totalNeedBackupSpace * 1024);
        }
        // 以批次为粒度清理
        LoggerUtil.writeInfoLog("Ecology Backup: 清理备份空间成功，当前占用: " + FileUtil.size(backupDir) / (1024 * 1024) + "MB");
    }

    /**
     * 识别并分组同一批次的备份文件
     *
     * @param backupDir 备份目录
     * @return 按时间戳分组的文件映射
     */
    private Map<String, Map<String, File>> identifyBackupGroups(File backupDir) {
        Map<String, Map<String, File>> backupGroups = new HashMap<>();

        // 遍历备份目录下的所有子目录（每个微服务一个目录）
        File[] subDirs = backupDir.listFiles(File::isDirectory);
        // Only first-level subfolders are read, and only the .zip or .tar.gz files directly inside
        // each one. The config folder is one of these subfolders, so config zips join batches like
        // any service. Files nested deeper, such as those inside a temp run folder's service
        // folders, are never grouped and so never deleted here.
        if (subDirs != null) {
            for (File subDir : subDirs) {
                String serviceName = subDir.getName();

                // 获取该微服务目录下的所有备份文件，按时间戳分组
                File[] backupFiles = subDir.listFiles(file ->
                    file.isFile() && (file.getName().endsWith(".zip") || file.getName().endsWith(".tar.gz"))
                );

                if (backupFiles != null) {
                    for (File file : backupFiles) {
                        // Files whose name yields no timestamp are ignored. If two files in one
                        // folder yield the same timestamp, whichever is put last replaces the
                        // other in the group, so only that one is deleted with the batch.
                        String timestamp = extractTimestamp(file.getName());
                        if (timestamp != null) {
                            backupGroups.computeIfAbsent(timestamp, k -> new HashMap<>()).put(serviceName, file);
                        }
                    }
                }
            }
        }

        return backupGroups;
    }

    /**
     * 按空间需求清理旧备份批次
     *
     * @param backupDir 备份目录
     * @param backupGroups 备份文件分组
     * @param sortedTimestamps 按时间排序的时间戳列表
     * @param maxOccupiedSpace 最大占用空间(bytes)
     * @param totalNeedBackupSpace 本次备份所需空间(bytes)
     */
    private void cleanupBySpace(File backupDir, Map<String, Map<String, File>> backupGroups,
                              List<String> sortedTimestamps, long maxOccupiedSpace, long totalNeedBackupSpace) {
        // The directory is re-measured here instead of using the caller's figure, and it is
        // measured again after each batch.
        long usedSpace = FileUtil.size(backupDir);

        // 从最旧的批次开始删除，直到空间足够
        for (int i = 0; i < sortedTimestamps.size(); i++) {
            // Checked before each deletion, so no batch is removed once used space plus the need
            // fits under the cap. If every batch is removed and it still does not fit, the loop
            // simply ends.
            if (usedSpace + totalNeedBackupSpace <= maxOccupiedSpace) {
                break; // 空间已满足要求
            }

            String timestamp = sortedTimestamps.get(i);
            Map<String, File> groupFiles = backupGroups.get(timestamp);
            long beforeSize = usedSpace;

            // 删除整个批次的所有微服务文件
            for (File file : groupFiles.values()) {
                // A failed delete is logged and the loop moves on; the re-measured size then shows
                // less space freed than the batch held.
                if (FileUtil.del(file)) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 按空间需求清理，删除文件: " + file.getAbsolutePath());
                } else {
                    LoggerUtil.writeInfoLog("Ecology Backup: 删除文件失败: " + file.getAbsolutePath());
                }
            }

            // 重新计算已用空间
            usedSpace = FileUtil.size(backupDir);
            // beforeSize − usedSpace is the freed amount in bytes, shown in whole MB. For example,
            // 3,221,225,472 freed bytes are logged as 3072 MB.
            LoggerUtil.writeInfoLog(String.format("Ecology Backup: 删除批次 %s 后，释放空间: %d MB", timestamp, (beforeSize - usedSpace) / (1024 * 1024)));

            // 从分组中移除已删除的批次
            backupGroups.remove(timestamp);
        }
    }

    /**
     * 从文件名中提取时间戳
     *
     * @param fileName 文件名
     * @return 最后一个下划线与最后一个点之间的部分，无法解析时返回null
     */
    private String extractTimestamp(String fileName) {
        // 简单解析文件名中的时间戳
        int underscoreIndex = fileName.lastIndexOf("_");
        // Takes the text between the last underscore and the last dot. "svc_abc.zip" gives "abc",
        // and "svc_abc.tar.gz" gives "abc.tar" because the last dot comes before gz. "_abc.zip"
        // gives null because the underscore is at index 0, and "svc.abc_x" gives null because no
        // dot follows the underscore.
        if (underscoreIndex > 0) {
            int dotIndex = fileName.lastIndexOf(".");
            if (dotIndex > underscoreIndex) {
                return fileName.substring(underscoreIndex + 1, dotIndex);
            }
        }
        return null;
    }

    /**
     * Backs up configuration as a single zip. NacosUtil.getAllConfig writes into a DEFAULT_GROUP
     * folder under the backup path, the folder is zipped into the config folder, and the zip is
     * uploaded when the rule's machine is not the master monitor. Progress rows go 0, 30, 60, 80
     * (upload only) and 100. Failures inside the try are recorded as rows and not thrown.
     */
    private void backupConfiguration() {
        SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
        String machineId = systemBakupRule.getMachineId();
        String ip = systemBakupRule.getIp();
        String bakupPath = SharedUtility.formatLinuxPath(systemBakupRule.getBakupPath());
        // A fixed folder name shared by all runs; the lock file keeps two runs from writing it at
        // once. Every cleanup method also removes this path as the config temp folder.
        String temp = bakupPath + File.separator + "DEFAULT_GROUP";
        // 使用一致的命名规则，运行时用统一时间戳保持前后一致
        String configName = EcologyBackupNamingUtils.buildConfigZipName(taskTimestamp);
        // The name is built from the run's taskTimestamp, the same value emergencyCleanupTempFiles
        // looks for in config zip names.
        String zipPath = bakupPath + File.separator + "config" + File.separator + configName;

        // 初始化配置备份过程
        recordBackupProcess(taskId, configName, "开始备份配置", "0");

        try {
            // The config folder is created before the temp folder, so the zip has somewhere to
            // land even if the fetch writes nothing.
            FileUtil.mkdir(bakupPath + File.separator + "config");
            // 临时目录在 try-finally 之外创建，创建失败由外层异常处理
            FileUtil.mkdir(temp);
            try {
                recordBackupProcess(taskId, configName, "正在获取Nacos配置", "30");
                // If this throws, the finally below still deletes the temp folder, and the outer
                // catch records failure at 0 and deletes any zip at zipPath.
                NacosUtil.getAllConfig(temp);
                try {
                    // An empty exclusion list is passed, so every file written into the temp
                    // folder goes into the zip.
                    recordBackupProcess(taskId, configName, "正在压缩配置文件", "60");
                    compressFolder(temp, zipPath, Collections.emptyList());
                } catch (IOException e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: 配置压缩失败");
                    recordBackupProcess(taskId, configName, "配置备份失败: 压缩异常 - " + e.getMessage(), "60");
                    // Returning here still runs the finally, so the temp folder is removed on this
                    // path too.
                    return;
                }
                // When the rule's machine is the master monitor, the local zip is the final copy.
                // Otherwise it is uploaded to the rule's ip.
                boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
                if (!masterMonitor) {
                    recordBackupProcess(taskId, configName, "正在传输配置到备份节点", "80");
                    List<String> list = new ArrayList<>();
                    list.add(zipPath);
                    try {
                        // Uploads into the same config folder path on the backup machine. The
                        // local copy stays for cleanupLocalStagingConfigZipFiles, which removes
                        // staging config zips when the backup machine is another machine.
                        HttpClient.postUpdateSecurity(ip, false, bakupPath + File.separator + "config", list);
                    } catch (Exception e) {
                        LoggerUtil.writeErrorLog(e, "Ecology Backup: 配置传输到备份节点失败");
                        recordBackupProcess(taskId, configName, "配置备份失败: 传输异常 - " + e.getMessage(), "80");
                        return;
                    }
                }
                recordBackupProcess(taskId, configName, "备份完成", "100");
            } finally {
                // 无论成功与否都清理配置临时目录
                try {
                    // FileUtil.exist guards the delete, so a fetch that never created the folder
                    // produces no failure log.
                    if (FileUtil.exist(temp)) {
                        boolean deleted = FileUtil.del(temp);
                        LoggerUtil.writeInfoLog("Ecology Backup: 清理配置临时目录结果: " + (deleted ? "成功" : "失败") + " - " + temp);
                    }
                } catch (Exception cleanupException) {
                    // 日志记录：记录清理失败，但不向上抛出
                    LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 清理配置临时目录时发生异常: " + temp);
                }
            }
        } catch (Exception e) {
            // Only unexpected errors reach this catch. The zip is deleted because it may be
            // partial; compression and upload failures above are handled on their own.
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 配置备份过程出现未预期异常");
            recordBackupProcess(taskId, configName, "配置备份失败: 系统异常 - " + e.getMessage(), "0");
            try {
                File zipFile = new File(zipPath);
                if (zipFile.exists()) {
                    boolean deleted = zipFile.delete();
                    LoggerUtil.writeInfoLog("Ecology Backup: 异常清理配置压缩文件结果: " + (deleted ? "成功" : "失败") + " - " + zipPath);
                }
            } catch (Exception cleanupException) {
                LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 清理配置压缩文件时发生异常: " + zipPath);
            }
        }
    }

    /**
     * Backs up every service into a temp folder named after the run's taskId, then moves the zips
     * into per-service folders under the backup path. Errors before or during the move delete the
     * temp folder and are rethrown to process(), which logs them. The finally block always runs
     * the cross-machine temp cleanup afterwards.
     */
    private void backup(List<ServerInfo> serverInfos) {
        SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
        String machineId = systemBakupRule.getMachineId();
        // 备份ip
        String bakupIp = systemBakupRule.getIp();
        String bakupPath = SharedUtility.formatLinuxPath(systemBakupRule.getBakupPath());
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        LoggerUtil.writeInfoLog("Ecology Backup: 当前备份服务数量: " + serverInfos.size());

        // 临时目录以taskId区分
        String tempFolderName = "ecology_backup_temp_" + taskId;
        // The same ecology_backup_temp_ prefix is sent as tempDirPrefix in remote cleanup
        // requests, so folders left by earlier runs can be found by prefix without knowing their
        // taskId.
        String tempFolderPath = bakupPath + File.separator + tempFolderName;

        // The folder is created on this machine because both routes compress or download some zips
        // locally before moving or uploading them.
        try {
            // 创建备份目录
            FileUtil.mkdir(tempFolderPath);
            // 主节点
            if (masterMonitor) {
                // Both branches wait for every service task before returning, so the move below
                // never runs while a task is still writing.
                LoggerUtil.writeInfoLog("Ecology Backup: 开始主节点备份 path: " + tempFolderPath + " ip: " + bakupIp);
                localBackup(serverInfos, tempFolderPath);
            } else {
                LoggerUtil.writeInfoLog("Ecology Backup: 开始异机备份 path: " + tempFolderPath + " ip: " + bakupIp);
                remoteBackup(serverInfos, machineId, tempFolderPath, bakupIp);
            }
            // The move runs even when some services failed, since per-service failures are only
            // counted and logged.
            LoggerUtil.writeInfoLog("Ecology Backup: 文件备份完成，开始移动备份文件");

            // 将临时目录中的文件移动到最终位置
            moveFilesToFinalLocation(tempFolderPath, bakupPath, machineId, bakupIp);

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 备份过程发生异常，正在清理临时文件");
            // 确保在异常情况下也清理临时文件
            try {
                if (FileUtil.exist(tempFolderPath)) {
                    boolean deleted = FileUtil.del(tempFolderPath);
                    LoggerUtil.writeInfoLog("Ecology Backup: 异常清理临时文件夹结果: " + (deleted ? "成功" : "失败") + " - " + tempFolderPath);
                }
            } catch (Exception cleanupException) {
                LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 清理临时文件夹时发生异常: " + tempFolderPath);
            }
            throw e; // 重新抛出异常，让上层处理
        } finally {
            // 确保清理临时配置文件，无论成功还是失败
            try {
                LoggerUtil.writeInfoLog("Ecology Backup: 开始清理临时文件");
                // Runs after both success and failure, and swallows its own errors so they never
                // replace the exception being rethrown.
                cleanupTempFiles(machineId, bakupPath);
                LoggerUtil.writeInfoLog("Ecology Backup: 成功清理临时文件");
            } catch (Exception cleanupException) {
                LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 清理临时文件时发生异常");
            }
        }
    }

    /**
     * 将临时目录中的文件移动到最终的备份位置
     *
     * @param tempFolderPath 临时目录路径
     * @param finalPath 最终备份路径
     * @param machineId 目标机器ID
     * @param bakupIp 备份IP
     */
    private void moveFilesToFinalLocation(String tempFolderPath, String finalPath, String machineId, String bakupIp) {
        // Uses the same master test as backup(). When the rule's machine is the master monitor,
        // the temp folder is local and moved here; otherwise the backup machine is asked to move
        // it.
        boolean isMasterNode = MachineInfoManager.getInstance().isMasterMonitor(machineId);

        if (isMasterNode) {
            // 本地执行文件移动
            moveFilesLocally(tempFolderPath, finalPath);
        } else {
            // 远程执行文件移动
            moveFilesRemotely(tempFolderPath, finalPath, bakupIp);
        }
    }

    /**
     * 本地执行文件移动
     *
     * @param tempFolderPath 临时目录路径
     * @param finalPath 最终备份路径
     */
    private void moveFilesLocally(String tempFolderPath, String finalPath) {
        // 使用 NIO Files API 进行文件操作
        Path tempFolder = Paths.get(tempFolderPath);

        // 检查临时目录是否存在
        if (!Files.exists(tempFolder) || !Files.isDirectory(tempFolder)) {
            LoggerUtil.writeInfoLog("Ecology Backup: 临时文件夹不存在或不是目录: " + tempFolderPath);
            return;
        }

        // Files.list must be closed, hence try-with-resources. Only direct subfolders are treated
        // as services. After all of them have been handled, the whole temp folder is deleted,
        // including any file that was not moved.
        try (Stream<Path> serviceFolders = Files.list(tempFolder)) {
            // 遍历临时目录下的每个服务文件夹
            serviceFolders.filter(Files::isDirectory)
                         .forEach(serviceFolder -> {
                             String serviceName = serviceFolder.getFileName().toString();
                             Path destinationFolder = Paths.get(finalPath, serviceName);

                             try {
                                 // 确保目标服务目录存在
                                 Files.createDirectories(destinationFolder);

                                 try (Stream<Path> zipFiles = Files.list(serviceFolder)) {
                                     // .zip is matched case-insensitively. Any other file stays in
                                     // the service folder and is removed with the temp folder.
                                     zipFiles.filter(file -> file.toString().toLowerCase().endsWith(".zip"))
                                           .forEach(zipFile -> {
                                               try {
                                                   Path destFile = destinationFolder.resolve(zipFile.getFileName());
                                                   // REPLACE_EXISTING lets a same-named zip in the
                                                   // destination be overwritten instead of failing the
                                                   // move. A failure is logged and the next zip is
                                                   // tried.
                                                   Files.move(zipFile, destFile, StandardCopyOption.REPLACE_EXISTING);
                                                   LoggerUtil.writeInfoLog("Ecology Backup: 成功移动文件 " + zipFile.getFileName() + " 到 " + destFile);
                                               } catch (IOException e) {
                                                   LoggerUtil.writeErrorLog(e, "Ecology Backup: 移动文件失败: " + zipFile);
                                               }
                                           });
                                 }
                             } catch (IOException e) {
                                 LoggerUtil.writeErrorLog(e, "Ecology Backup: 处理服务文件夹失败: " + serviceFolder);
                             }
                         });

            // 文件移动完成后，删除临时文件夹
            FileUtils.deleteDirectory(tempFolder.toFile());
            LoggerUtil.writeInfoLog("Ecology Backup: 成功删除临时文件夹: " + tempFolderPath);

        } catch (IOException e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 处理临时文件夹失败: " + tempFolderPath);
        }
    }

    /**
     * 远程执行文件移动
     *
     * @param tempFolderPath 临时目录路径
     * @param finalPath 最终备份路径
     * @param bakupIp 备份节点IP
     */
    private void moveFilesRemotely(String tempFolderPath, String finalPath, String bakupIp) {
        Map<String, Object> params = new HashMap<>();
        params.put("tempFolderPath", tempFolderPath);
        params.put("finalPath", finalPath);
        // Asks the backup machine's moveFilesToFinalLocation action to do the same move there. An
        // empty reply or status "0" is only logged, so backup() goes on to temp cleanup.
        String resp = HttpClient.doPostSecurity("moveFilesToFinalLocation", "e-monitor-robot-upgrade", bakupIp, params, 889032704, 86400 * 1000);

        // 检查响应是否为空
        if (StringUtils.isBlank(resp)) {
            LoggerUtil.writeErrorLog(new RuntimeException(bakupIp + "代理连通异常"), "Ecology Backup: 移动文件到最终位置失败");
            return;
        }

        JSONObject result = JSON.parseObject(resp);
        String status = String.valueOf(result.get("status"));
        // As elsewhere, only "0" is failure; a missing status is logged as success.
        if ("0".equals(status)) {
            LoggerUtil.writeInfoLog("Ecology Backup: 移动文件到最终位置失败，原因: " + result.getString("message"));
        } else {
            LoggerUtil.writeInfoLog("Ecology Backup: 成功移动文件到最终位置");
        }
    }

    /**
     * 清理临时文件，不清理已移动到最终位置的zip文件
     *
     * @param backupMachineId 备份节点机器ID
     * @param bakupPath 备份目录
     */
    private void cleanupTempFiles(String backupMachineId, String bakupPath) {
        // The scene label "正常" only changes log text; the stale-lock path calls the same sweep
        // with "异常恢复".
        cleanupAllTempFilesAcrossMachines(backupMachineId, bakupPath, "正常");
    }

    /**
     * 跨多机（启用节点）清理全部临时文件，确保备份与异常恢复完成后磁盘干净。
     */
    private void cleanupAllTempFilesAcrossMachines(String backupMachineId, String bakupPath, String scene) {
        try {
            MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
            MachineInfo localMachine = machineInfoManager.getLocalMachine();
            // When the local machine is unknown, the empty id never equals a target id, so every
            // target is handled as remote.
            String localMachineId = localMachine != null ? localMachine.getId() : "";
            String configTempDir = bakupPath + File.separator + "DEFAULT_GROUP";

            // 共享存储模式优化：只清理本机，跳过远程 HTTP 调用
            boolean sharedStorage = isSharedStorage();
            List<MachineInfo> cleanupTargets;

            if (sharedStorage) {
                LoggerUtil.writeInfoLog("Ecology Backup: " + scene + "清理临时文件 (共享存储模式)，备份目录: " + bakupPath);

                // 只清理本机的备份临时目录
                File localBackupDir = new File(bakupPath);
                // When the backup directory is reachable here, both temp run folders and
                // DEFAULT_GROUP are removed locally. The method then returns without any HTTP call
                // or staging zip cleanup.
                if (localBackupDir.exists() && localBackupDir.isDirectory()) {
                    int deletedCount = cleanupBackupTempDirsLocally(bakupPath);
                    LoggerUtil.writeInfoLog("Ecology Backup: 共享存储模式，本机已清理备份临时目录，删除数量: " + deletedCount + "，备份目录: " + bakupPath);

                    // 清理本机的配置临时目录
                    try {
                        if (FileUtil.exist(configTempDir)) {
                            boolean deleted = FileUtil.del(configTempDir);
                            LoggerUtil.writeInfoLog("Ecology Backup: 本机删除配置临时目录结果: " + (deleted ? "成功" : "失败") + " -> " + configTempDir);
                        } else {
                            LoggerUtil.writeInfoLog("Ecology Backup: 本机配置临时目录不存在，无需清理 -> " + configTempDir);
                        }
                    } catch (Exception e) {
                        LoggerUtil.writeErrorLog(e, "Ecology Backup: 本机清理配置临时目录异常 -> " + configTempDir);
                    }
                    return;
                }

                // 本地目录不存在时，仍尝试由备份节点或本机清理
                MachineInfo backupMachine = null;
                try {
                    if (StringUtils.isNotBlank(backupMachineId)) {
                        backupMachine = machineInfoManager.getMachineInfoById(backupMachineId);
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: 获取备份节点信息失败，回退使用本机/启用节点清理");
                }

                // If the directory is not visible here, one machine is asked instead: the rule's
                // backup machine when it can be looked up, else this machine. If both are null, no
                // cleanup happens.
                MachineInfo cleanupTarget = (backupMachine != null) ? backupMachine : localMachine;
                cleanupTargets = (cleanupTarget == null) ? Collections.emptyList() : Collections.singletonList(cleanupTarget);
            } else {
                // 非共享存储模式：清理本机、备份节点及所有启用节点
                cleanupTargets = collectCleanupTargets(machineInfoManager, backupMachineId);
            }

            LoggerUtil.writeInfoLog("Ecology Backup: " + scene + "清理临时文件，覆盖节点数 " + cleanupTargets.size() + (sharedStorage ? " (共享存储模式)" : " (非共享存储模式)") + "，备份目录: " + bakupPath);

            // Each target gets two requests: one removes temp run folders by prefix under
            // bakupPath, the other removes the DEFAULT_GROUP folder. Each call catches its own
            // errors, so one unreachable machine does not stop the rest.
            for (MachineInfo target : cleanupTargets) {
                cleanupBackupTempDirsOnMachine(bakupPath, target, localMachineId);
                cleanupPathOnMachine(configTempDir, "配置临时目录", target, localMachineId);
            }

            if (!sharedStorage) {
                cleanupLocalStagingConfigZipFiles(bakupPath, backupMachineId, localMachineId, scene);
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 清理临时文件时发生异常");
        }
    }

    /**
     * 清理本机 staging 中生成的、只用于上传的配置临时压缩包。
     *
     * 仅在“本机执行备份 + 备份节点在其他机器”的场景下才会清理。
     */
    private void cleanupLocalStagingConfigZipFiles(String bakupPath, String backupMachineId, String localMachineId, String scene) {
        try {
            if (StringUtils.isBlank(bakupPath)) {
                return;
            }

            // 无法判定本机或备份节点时跳过
            if (StringUtils.isBlank(backupMachineId) || StringUtils.isBlank(localMachineId)) {
                // Without both ids it cannot tell whether the local config folder holds the final
                // copy, so it deletes nothing.
                LoggerUtil.writeInfoLog("Ecology Backup: " + scene + "清理配置压缩包跳过：无法判定本机/备份节点 (localMachineId=" + localMachineId + ", backupMachineId=" + backupMachineId + ")" );
                return;
            }
            if (Objects.equals(localMachineId, backupMachineId)) {
                // 备份节点就在本机，保留 zip
                return;
            }

            Path configDir = Paths.get(bakupPath, "config");
            // EcologyBackupConfigZipUtils decides which zips are candidates. Each is deleted
            // separately so one failure does not stop the rest, and null entries are skipped.
            List<Path> candidates = EcologyBackupConfigZipUtils.listConfigZipCandidates(configDir);
            if (CollUtil.isEmpty(candidates)) {
                return;
            }

            int deletedCount = 0;
            for (Path candidate : candidates) {
                if (candidate == null) {
                    continue;
                }
                String candidatePath = candidate.toString();
                try {
                    boolean deleted = FileUtil.del(candidatePath);
                    LoggerUtil.writeInfoLog("Ecology Backup: 本机删除配置压缩包结果: " + (deleted ? "成功" : "失败") + " -> " + candidatePath);
                    if (deleted) {
                        deletedCount++;
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: 本机删除配置压缩包异常 -> " + candidatePath);
                }
            }

            LoggerUtil.writeInfoLog("Ecology Backup: " + scene + "清理配置压缩包完成，删除数量: " + deletedCount + "，目录: " + configDir);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: " + scene + "清理配置压缩包失败");
        }
    }

    private void cleanupBackupTempDirsOnMachine(String bakupPath, MachineInfo targetMachine, String localMachineId) {
        try {
            if (targetMachine == null) {
                LoggerUtil.writeInfoLog("Ecology Backup: 找不到目标节点，跳过备份临时目录清理 -> " + bakupPath);
                return;
            }
            if (StringUtils.isBlank(bakupPath)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 备份目录为空，跳过备份临时目录清理");
                return;
            }

            // A target whose id equals the local id is cleaned on disk here. Any other target goes
            // through its cleanTempFiles action, and only whether a reply came back is logged.
            boolean localTarget = Objects.equals(localMachineId, targetMachine.getId());
            if (localTarget) {
                int deletedCount = cleanupBackupTempDirsLocally(bakupPath);
                LoggerUtil.writeInfoLog("Ecology Backup: 本机备份临时目录清理完成，删除数量: " + deletedCount + "，备份目录: " + bakupPath);
                return;
            }

            String targetIp = targetMachine.getIp();
            if (StringUtils.isBlank(targetIp)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 目标节点IP为空，无法远程清理备份临时目录 -> " + bakupPath);
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("bakupPath", bakupPath);
            // The prefix lets the remote side find run folders without a taskId; the local branch
            // relies on EcologyBackupTempDirUtils for the same job.
            params.put("tempDirPrefix", "ecology_backup_temp_");
            String resp = HttpClient.doPostSecurity("cleanTempFiles", "e-monitor-robot-server", targetIp, params, 889032704, 86400 * 1000);
            if (StringUtils.isBlank(resp)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 远程清理备份临时目录未收到响应，节点: " + targetIp + " 备份目录: " + bakupPath);
            } else {
                LoggerUtil.writeInfoLog("Ecology Backup: 已触发节点" + targetIp + "清理备份临时目录(按前缀扫描) -> " + bakupPath);
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 清理备份临时目录时发生异常 -> " + bakupPath);
        }
    }

    private int cleanupBackupTempDirsLocally(String bakupPath) {
        try {
            File backupDir = new File(bakupPath);
            if (!backupDir.exists() || !backupDir.isDirectory()) {
                LoggerUtil.writeInfoLog("Ecology Backup: 本机备份目录不存在或不是目录，跳过备份临时目录清理 -> " + bakupPath);
                return 0;
            }

            // Candidate folders come from EcologyBackupTempDirUtils. The count returned covers
            // only folders FileUtil.del reported as deleted, and any error gives 0.
            List<Path> candidates = EcologyBackupTempDirUtils.listBackupTempDirCandidates(backupDir.toPath());
            if (CollUtil.isEmpty(candidates)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 本机未发现备份临时目录残留，无需清理 -> " + bakupPath);
                return 0;
            }

            int deletedCount = 0;
            for (Path candidate : candidates) {
                String candidatePath = candidate.toString();
                try {
                    boolean deleted = FileUtil.del(candidatePath);
                    LoggerUtil.writeInfoLog("Ecology Backup: 本机删除备份临时目录结果: " + (deleted ? "成功" : "失败") + " -> " + candidatePath);
                    if (deleted) {
                        deletedCount++;
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: 本机删除备份临时目录异常 -> " + candidatePath);
                }
            }
            return deletedCount;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 本机清理备份临时目录时发生异常 -> " + bakupPath);
            return 0;
        }
    }

    private List<MachineInfo> collectCleanupTargets(MachineInfoManager machineInfoManager, String backupMachineId) {
        // Keyed by machine id in insertion order: this machine first, then the backup machine,
        // then enabled machines, with putIfAbsent dropping repeats. For example, local A, backup A
        // and enabled [A, B] give [A, B]. Entries with blank ids are dropped, and each lookup can
        // fail on its own without losing the others.
        Map<String, MachineInfo> machineMap = new LinkedHashMap<>();

        try {
            MachineInfo localMachine = machineInfoManager.getLocalMachine();
            if (localMachine != null && StringUtils.isNotBlank(localMachine.getId())) {
                machineMap.put(localMachine.getId(), localMachine);
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 获取本机信息失败");
        }

        try {
            MachineInfo backupMachine = machineInfoManager.getMachineInfoById(backupMachineId);
            if (backupMachine != null && StringUtils.isNotBlank(backupMachine.getId())) {
                machineMap.putIfAbsent(backupMachine.getId(), backupMachine);
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 获取备份节点信息失败");
        }

        try {
            List<MachineInfo> enableMachines = machineInfoManager.getEnableMachineInfo();
            if (CollUtil.isNotEmpty(enableMachines)) {
                for (MachineInfo machine : enableMachines) {
                    if (machine != null && StringUtils.isNotBlank(machine.getId())) {
                        machineMap.putIfAbsent(machine.getId(), machine);
                    }
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 获取启用节点列表失败");
        }

        return new ArrayList<>(machineMap.values());
    }

    private void cleanupPathOnMachine(String path, String desc, MachineInfo targetMachine, String localMachineId) {
        try {
            if (targetMachine == null) {
                LoggerUtil.writeInfoLog("Ecology Backup: 找不到目标节点，跳过" + desc + "清理 -> " + path);
                return;
            }
            // The path is removed directly when the target is this machine. Otherwise the
            // cleanTempFiles action is called with the path as tempFolderPath; this is the same
            // action used for prefix cleanup, but with a different parameter.
            boolean localTarget = Objects.equals(localMachineId, targetMachine.getId());
            if (localTarget) {
                if (FileUtil.exist(path)) {
                    boolean deleted = FileUtil.del(path);
                    LoggerUtil.writeInfoLog("Ecology Backup: 本机删除" + desc + "结果: " + (deleted ? "成功" : "失败") + " -> " + path);
                } else {
                    LoggerUtil.writeInfoLog("Ecology Backup: 本机" + desc + "不存在，无需清理 -> " + path);
                }
                return;
            }

            String targetIp = targetMachine.getIp();
            if (StringUtils.isBlank(targetIp)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 目标节点IP为空，无法远程清理" + desc + " -> " + path);
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("tempFolderPath", path);
            String resp = HttpClient.doPostSecurity("cleanTempFiles", "e-monitor-robot-server", targetIp, params, 889032704, 86400 * 1000);
            if (StringUtils.isBlank(resp)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 远程清理" + desc + "未收到响应，节点: " + targetIp + " 路径: " + path);
            } else {
                LoggerUtil.writeInfoLog("Ecology Backup: 已触发节点" + targetIp + "清理" + desc + " -> " + path);
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 清理" + desc + "时发生异常 -> " + path);
        }
    }

    /**
     * 检查是否使用共享存储模式
     * 在共享存储模式下，主控机和备份节点共享同一存储路径，无需远程传输 zip 文件
     */
    private boolean isSharedStorage() {
        // Only the text "true", in any letter case, turns shared mode on. A missing value or any
        // other value means storage is not shared.
        String val = SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "sharedStorage");
        return StrUtil.equalsIgnoreCase(val, "true");
    }

    private void remoteBackup(List<ServerInfo> serverInfos, String machineId, String bakupPath, String bakIp) {
        // Used when the rule's machine is not the master monitor, with a pool of five threads.
        // Every service is submitted, skips included, so futures line up one to one with
        // serverInfos and index i names the right service in the logs.
        ExecutorService executor = Executors.newFixedThreadPool(5);
        List<Future<Boolean>> futures = new ArrayList<>();

        // 提交所有备份任务
        for (ServerInfo serverInfo : serverInfos) {
            // taskId and taskTimestamp are set before submit, and submit happens-before the task
            // runs, so workers read this run's values.
            futures.add(executor.submit(() -> backupSingleService(serverInfo, machineId, bakupPath, bakIp)));
        }

        // 等待所有任务完成并处理结果
        int successCount = 0;
        int failCount = 0;
        for (int i = 0; i < futures.size(); i++) {
            try {
                // get() blocks until that task ends. A task that throws is counted as a failure
                // here rather than stopping the loop.
                boolean result = futures.get(i).get();
                if (result) {
                    successCount++;
                } else {
                    failCount++;
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfos.get(i).getServerName() + " 远程备份失败");
                }
            } catch (Exception e) {
                failCount++;
                LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfos.get(i).getServerName() + " 远程备份任务执行异常");
            }
        }

        LoggerUtil.writeInfoLog("Ecology Backup: 远程备份完成。成功: " + successCount + ", 失败: " + failCount);
        // By this point every future has been waited on, so no task is running and shutdown only
        // lets the pool's threads end.
        executor.shutdown();
    }

    /**
     * Backs up one service when the backup machine is not the master monitor, choosing one of
     * three routes by where the service lives. It returns true for success and for deliberate
     * skips, and false for failures, which remoteBackup counts. mongodb and any name containing
     * leveldb are skipped as successes before any progress row is written.
     */
    private boolean backupSingleService(ServerInfo serverInfo, String machineId, String bakupPath, String bakIp) {
        // 跳过MongoDB备份
        if ("mongodb".equals(serverInfo.getServerName())) {
            LoggerUtil.writeInfoLog("Ecology Backup: 跳过MongoDB备份");
            return true;
        }

        // 检查是否为weaver-im-leveldb服务
        if (serverInfo.getServerName().contains("leveldb")) {
            LoggerUtil.writeInfoLog("Ecology Backup: 跳过weaver-im-leveldb独立部署服务备份");
            return true;
        }

        String serverDir = serverInfo.getServerDir();
        String ip = serverInfo.getMachineInfo().getIp();
        String id = serverInfo.getMachineInfo().getId();
        // bakupPath here is the run's temp folder from backup(), so realBakPath is
        // tempFolder/serviceName. serverName holds the zip file name, not the service name.
        String realBakPath = bakupPath + File.separator + serverInfo.getServerName();
        String serverName = EcologyBackupNamingUtils.buildServiceZipName(serverInfo.getServerName(), taskTimestamp);

        // 初始化该微服务的备份过程
        recordBackupProcess(taskId, serverName, "开始备份", "0");

        LoggerUtil.writeInfoLog("Ecology Backup: 开始备份服务 " + serverInfo.getServerName() +
                              " 源机器: " + serverInfo.getMachineInfo().getIp() +
                              " 备份路径: " + realBakPath);

        try {
            // 情况1: 备份节点就是服务所在机器
            if (Objects.equals(machineId, id)) {
                // Service and backup on the same machine: that machine compresses straight into
                // realBakPath, so no download or upload is needed.
                recordBackupProcess(taskId, serverName, "正在压缩服务文件", "20");
                Map<String, Object> params = new HashMap<>();
                params.put("serverDir", serverDir);
                params.put("serverName", serverName);
                params.put("realBakPath", realBakPath);

                String resp = HttpClient.doPostSecurity("serviceCompression", "e-monitor-robot-server", ip, params, 889032704, 86400 * 1000);

                // 检查响应是否为空
                if (StringUtils.isBlank(resp)) {
                    LoggerUtil.writeErrorLog(new RuntimeException(ip + "代理连通异常"), "Ecology Backup: 服务 " + serverInfo.getServerName() + " 备份失败");
                    recordBackupProcess(taskId, serverName, "备份失败: 代理连通异常", "0");
                    return false;
                }

                JSONObject result = JSON.parseObject(resp);
                String bakInfo = (String) result.get("data");
                String status = String.valueOf(result.get("status"));

                // data is checked before status, so a missing source path counts as a skip even if
                // status reports failure.
                if ("fileNotExists".equals(bakInfo)) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() +
                                          " 路径: " + serverDir + " 不存在, 跳过备份");
                    recordBackupProcess(taskId, serverName, "备份跳过: 路径不存在", "100");
                    return true;
                }

                if ("0".equals(status)) {
                    String errorMsg = result.getString("message");
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() +
                                          " 备份失败，原因: " + errorMsg);
                    recordBackupProcess(taskId, serverName, "备份失败: " + errorMsg, "0");
                    return false;
                }

                // 服务所在机器即备份节点，压缩完成即备份完成
                recordBackupProcess(taskId, serverName, "备份完成", "100");
            }
            // 情况2: 服务在主控节点本机，备份节点在其他机器
            else if (MachineInfoManager.getInstance().isMasterMonitor(id)) {
                // Service on the master monitor: compressFolder writes into the local temp folder,
                // then the zip is uploaded to the backup machine under the same realBakPath
                // folder.
                if (!FileUtil.exist(serverDir)) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() +
                                          " 路径: " + serverDir + " 不存在, 跳过备份");
                    recordBackupProcess(taskId, serverName, "备份跳过: 路径不存在", "100");
                    return true;
                }

                recordBackupProcess(taskId, serverName, "正在压缩服务文件", "20");
                FileUtil.mkdir(realBakPath);
                try {
                    // Service-specific exclusions apply here; the configuration zip uses none.
                    compressFolder(serverDir, realBakPath + File.separator + serverName, buildExcludeFoldersForService(serverInfo));
                } catch (IOException e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfo.getServerName() + " 压缩失败");
                    recordBackupProcess(taskId, serverName, "备份失败: 压缩异常 - " + e.getMessage(), "0");
                    return false;
                }

                recordBackupProcess(taskId, serverName, "正在传输到备份节点", "60");
                List<String> list = new ArrayList<>();
                list.add(realBakPath + File.separator + serverName);
                try {
                    // Only an exception counts as a failed upload. The local zip stays in the temp
                    // folder for the temp cleanup to remove.
                    HttpClient.postUpdateSecurity(bakIp, false, realBakPath, list);
                    recordBackupProcess(taskId, serverName, "备份完成", "100");
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfo.getServerName() + " 传输到备份节点失败");
                    recordBackupProcess(taskId, serverName, "备份失败: 传输异常 - " + e.getMessage(), "60");
                    return false;
                }
            }
            // 情况3: 服务在其他代理节点
            else {
                // Service on another agent: the agent compresses and returns the zip's path in
                // data. That zip is then either used in place under shared storage, or downloaded
                // here and uploaded to the backup machine.
                recordBackupProcess(taskId, serverName, "正在远程压缩服务文件", "20");
                Map<String, Object> params = new HashMap<>();
                params.put("serverDir", serverDir);
                params.put("serverName", serverName);
                params.put("realBakPath", realBakPath);

                String resp = HttpClient.doPostSecurity("serviceCompression", "e-monitor-robot-server", ip, params, 889032704, 86400 * 1000);

                // 检查响应是否为空
                if (StringUtils.isBlank(resp)) {
                    LoggerUtil.writeErrorLog(new RuntimeException(ip + "代理连通异常"), "Ecology Backup: 服务 " + serverInfo.getServerName() + " 备份失败");
                    recordBackupProcess(taskId, serverName, "备份失败: 代理连通异常", "0");
                    return false;
                }

                JSONObject result = JSON.parseObject(resp);
                String bakInfo = (String) result.get("data");
                String status = String.valueOf(result.get("status"));

                if ("fileNotExists".equals(bakInfo)) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() +
                                          " 路径: " + serverDir + " 不存在, 跳过备份");
                    recordBackupProcess(taskId, serverName, "备份跳过: 路径不存在", "100");
                    return true;
                }

                if ("0".equals(status)) {
                    String errorMsg = result.getString("message");
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() +
                                          " 压缩失败，原因: " + errorMsg);
                    recordBackupProcess(taskId, serverName, "备份失败: 压缩失败 - " + errorMsg, "20");
                    return false;
                }

                // 共享存储模式：压缩文件已在共享路径，直接使用
                if (isSharedStorage()) {
                    // bakInfo 就是压缩文件的完整路径（共享存储下可直接访问）
                    File sharedFile = new File(bakInfo);
                    // In shared mode the returned path must exist here and be non-empty. The zip
                    // is left where the agent wrote it, with no copy into the temp folder.
                    if (sharedFile.exists() && sharedFile.length() > 0) {
                        recordBackupProcess(taskId, serverName, "备份完成", "100");
                        LoggerUtil.writeInfoLog("Ecology Backup: 共享存储模式，跳过下载/上传，直接使用 " + bakInfo);
                        return true;
                    } else {
                        recordBackupProcess(taskId, serverName, "备份失败: 共享存储路径未找到文件", "20");
                        LoggerUtil.writeInfoLog("Ecology Backup: 共享存储模式下未找到压缩文件，路径: " + bakInfo);
                        return false;
                    }
                }

                // 非共享存储模式：下载并传输
                recordBackupProcess(taskId, serverName, "正在下载压缩文件", "40");
                // Downloads the agent's zip into realBakPath on this machine before the upload. A
                // false result fails the service with progress at 40.
                boolean downloaded = HttpClient.postDownLoadSecurity(ip, bakInfo, realBakPath + File.separator + serverName, 1800000, 1800000);
                if (!downloaded) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 从代理节点 " + ip + " 获取文件失败，源文件：" + bakInfo);
                    recordBackupProcess(taskId, serverName, "备份失败: 下载文件失败", "40");
                    return false;
                }

                recordBackupProcess(taskId, serverName, "正在上传到备份节点", "70");
                List<String> list = new ArrayList<>();
                list.add(realBakPath + File.separator + serverName);
                try {
                    // The target folder is built again from bakupPath and the service name, which
                    // gives the same path as realBakPath.
                    HttpClient.postUpdateSecurity(bakIp, false, bakupPath + File.separator + serverInfo.getServerName(), list);
                    recordBackupProcess(taskId, serverName, "备份完成", "100");
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfo.getServerName() + " 上传到备份节点失败");
                    recordBackupProcess(taskId, serverName, "备份失败: 上传异常 - " + e.getMessage(), "70");
                    return false;
                }
            }

            LoggerUtil.writeInfoLog("Ecology Backup: 成功备份服务 " + serverInfo.getServerName() + " 源机器: " + serverInfo.getMachineInfo().getIp() + " 备份路径: " + realBakPath);
            return true;
        } catch (Exception e) {
            // Any other error, such as a reply JSON.parseObject cannot read, records failure at 0
            // and returns false instead of throwing into the pool.
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfo.getServerName() + " 备份过程出现未预期异常");
            recordBackupProcess(taskId, serverName, "备份失败: 系统异常 - " + e.getMessage(), "0");
            return false;
        }
    }

    /**
     * Used when the rule's machine is the master monitor, with a pool of five threads, so zips are
     * gathered into the temp folder on this machine. mongodb is filtered out before submission, so
     * submittedInfos is kept next to futures to name the right service when counting results.
     */
    private void localBackup(List<ServerInfo> serverInfos, String bakupPath) {
        ExecutorService executor = Executors.newFixedThreadPool(5);
        List<Future<Boolean>> futures = new ArrayList<>();
        // 与 futures 一一对应的已提交服务
        List<ServerInfo> submittedInfos = new ArrayList<>();

        // 提交所有备份任务
        for (ServerInfo serverInfo : serverInfos) {
            // 跳过MongoDB备份
            if ("mongodb".equals(serverInfo.getServerName())) {
                LoggerUtil.writeInfoLog("Ecology Backup: 跳过MongoDB备份");
                continue;
            }
            futures.add(executor.submit(() -> backupSingleLocalService(serverInfo, bakupPath)));
            submittedInfos.add(serverInfo);
        }

        // 等待所有任务完成并处理结果
        int successCount = 0;
        int failCount = 0;
        for (int i = 0; i < futures.size(); i++) {
            try {
                boolean result = futures.get(i).get();
                if (result) {
                    successCount++;
                } else {
                    failCount++;
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + submittedInfos.get(i).getServerName() + " 本地备份失败");
                }
            } catch (Exception e) {
                failCount++;
                LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + submittedInfos.get(i).getServerName() + " 本地备份任务执行异常");
            }
        }

        LoggerUtil.writeInfoLog("Ecology Backup: 本地备份完成。成功: " + successCount + ", 失败: " + failCount);
        executor.shutdown();
    }

    /**
     * Chooses between two routes by whether the service's own machine is the master monitor:
     * compress locally, or have the agent compress and then use the shared path or download the
     * zip here. There is no upload step in either route. Names containing leveldb are skipped as
     * successes.
     */
    private boolean backupSingleLocalService(ServerInfo serverInfo, String bakupPath) {
        // 检查是否为weaver-im-leveldb服务
        if (serverInfo.getServerName().contains("leveldb")) {
            LoggerUtil.writeInfoLog("Ecology Backup: 跳过weaver-im-leveldb独立部署服务备份");
            return true;
        }

        String serverDir = serverInfo.getServerDir();
        String ip = serverInfo.getMachineInfo().getIp();
        String id = serverInfo.getMachineInfo().getId();
        String realBakPath = bakupPath + File.separator + serverInfo.getServerName();
        String serverName = EcologyBackupNamingUtils.buildServiceZipName(serverInfo.getServerName(), taskTimestamp);

        // 初始化该微服务的备份过程
        recordBackupProcess(taskId, serverName, "开始本地备份", "0");

        LoggerUtil.writeInfoLog("Ecology Backup: 开始备份服务 " + serverInfo.getServerName() +
                              " 源机器: " + serverInfo.getMachineInfo().getIp() +
                              " 备份路径: " + realBakPath);

        // The master test inside uses the service's machine id, not the backup machine's.
        try {
            // 检查是否是主控制机节点
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(id);

            // 情况1: 当前机器是主控制机，服务也在本机
            if (masterMonitor) {
                if (!FileUtil.exist(serverDir)) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() +
                                          " 路径: " + serverDir + " 不存在, 跳过备份");
                    recordBackupProcess(taskId, serverName, "备份跳过: 路径不存在", "100");
                    return true;
                }

                recordBackupProcess(taskId, serverName, "正在压缩服务文件", "30");
                FileUtil.mkdir(realBakPath);
                try {
                    compressFolder(serverDir, realBakPath + File.separator + serverName, buildExcludeFoldersForService(serverInfo));
                    recordBackupProcess(taskId, serverName, "备份完成", "100");
                } catch (IOException e) {
                    LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfo.getServerName() + " 压缩失败");
                    recordBackupProcess(taskId, serverName, "备份失败: 压缩异常 - " + e.getMessage(), "30");
                    return false;
                }
            }
            // 情况2: 当前机器是主控制机，但服务在其他机器
            else {
                recordBackupProcess(taskId, serverName, "正在远程压缩服务文件", "30");
                Map<String, Object> params = new HashMap<>();
                params.put("serverDir", serverDir);
                params.put("serverName", serverName);
                params.put("realBakPath", realBakPath);

                String resp = HttpClient.doPostSecurity("serviceCompression", "e-monitor-robot-server", ip, params, 889032704, 86400 * 1000);

                // 检查响应是否为空
                if (StringUtils.isBlank(resp)) {
                    LoggerUtil.writeErrorLog(new RuntimeException(ip + "代理连通异常"), "Ecology Backup: 服务 " + serverInfo.getServerName() + " 备份失败");
                    recordBackupProcess(taskId, serverName, "备份失败: 代理连通异常", "0");
                    return false;
                }

                JSONObject result = JSON.parseObject(resp);
                // As in backupSingleService, data carries either the fileNotExists marker or the
                // path of the zip on the agent.
                String bakInfo = (String) result.get("data");
                String status = String.valueOf(result.get("status"));

                if ("fileNotExists".equals(bakInfo)) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() +
                                          " 路径: " + serverDir + " 不存在, 跳过备份");
                    recordBackupProcess(taskId, serverName, "备份跳过: 路径不存在", "100");
                    return true;
                }

                if ("0".equals(status)) {
                    String errorMsg = result.getString("message");
                    LoggerUtil.writeInfoLog("Ecology Backup: 服务 " + serverInfo.getServerName() +
                                          " 压缩失败，原因: " + errorMsg);
                    recordBackupProcess(taskId, serverName, "备份失败: 压缩失败 - " + errorMsg, "30");
                    return false;
                }

                // 共享存储模式：压缩文件已在共享路径，直接使用
                if (isSharedStorage()) {
                    // In shared mode the agent's zip is used where it is, so it never lands in the
                    // temp folder and moveFilesLocally does not move it.
                    File sharedFile = new File(bakInfo);
                    if (sharedFile.exists() && sharedFile.length() > 0) {
                        recordBackupProcess(taskId, serverName, "备份完成", "100");
                        LoggerUtil.writeInfoLog("Ecology Backup: 共享存储模式，跳过下载，直接使用 " + bakInfo);
                        return true;
                    } else {
                        recordBackupProcess(taskId, serverName, "备份失败: 共享存储路径未找到文件", "30");
                        LoggerUtil.writeInfoLog("Ecology Backup: 共享存储模式下未找到压缩文件，路径: " + bakInfo);
                        return false;
                    }
                }

                recordBackupProcess(taskId, serverName, "正在下载压缩文件到主控节点", "60");
                // The download lands in realBakPath, from which moveFilesLocally later moves it
                // into the service's final folder.
                boolean downloaded = HttpClient.postDownLoadSecurity(ip, bakInfo, realBakPath + File.separator + serverName, 1800000, 1800000);
                if (!downloaded) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 从代理节点 " + ip + " 获取文件失败，源文件" + bakInfo + "，服务：" + serverInfo.getServerName());
                    recordBackupProcess(taskId, serverName, "备份失败: 下载文件失败", "60");
                    return false;
                }

                // 备份完成
                recordBackupProcess(taskId, serverName, "备份完成", "100");
            }

            LoggerUtil.writeInfoLog("Ecology Backup: 成功备份服务 " + serverInfo.getServerName() + " 源机器: " + serverInfo.getMachineInfo().getIp() + " 备份路径: " + realBakPath);
            return true;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 服务 " + serverInfo.getServerName() + " 本地备份过程出现未预期异常");
            recordBackupProcess(taskId, serverName, "备份失败: 系统异常 - " + e.getMessage(), "0");
            return false;
        }
    }

    /**
     * 为指定服务构建一份“定制”的排除目录列表。
     * 包含：对所有服务通用的 excludeFolders + 按服务名及目录存在情况追加的资源目录
     */
    private List<String> buildExcludeFoldersForService(ServerInfo serverInfo) {
        // 复制一份类的成员变量基础列表，避免污染全局
        List<String> folders = new ArrayList<>(excludeFolders);

        // Starts from the base list (log, logs, temp and the other names), whose entries are
        // matched from the service root down, so "logs" excludes root/logs but not root/app/logs.
        // A blank serverDir skips every existence check, leaving only the base list.
        String serverDir = serverInfo.getServerDir();
        // 针对 webapps/ROOT/WEB-INF/classes 下的大资源库进行自动推断
        List<String> classpathExcludes = Arrays.asList(
                "webapps/ROOT/WEB-INF/classes/commondb",
                "webapps/ROOT/WEB-INF/classes/sqlupgrade",
                "webapps/ROOT/WEB-INF/classes/data",
                "webapps/ROOT/WEB-INF/classes/languagepack"
        );

        // Nested classpath paths are added only when present under the service, so no exclusion is
        // built for a folder that is absent.
        if (StringUtils.isNotBlank(serverDir)) {
            for (String rel : classpathExcludes) {
                if (StringUtils.isBlank(rel)) {
                    continue;
                }
                // contains() prevents duplicates, although the nested paths never equal the
                // single-name base entries.
                if (new File(serverDir, rel).exists() && !folders.contains(rel)) {
                    folders.add(rel);
                }
            }
        }

        // 集成部署的 weaver-im 服务：排除其数据目录（leveldb 相关）
        if (serverInfo.getServerName().contains("weaver-im") && !serverInfo.getServerName().contains("leveldb")) {
            // For example, a service named weaver-im with a db folder under its root gets "db"
            // added. Names containing leveldb get neither path.
            List<String> weaverImExcludes = Arrays.asList(
                    "weaver-im/db",
                    "db"
            );
            if (StringUtils.isNotBlank(serverDir)) {
                for (String rel : weaverImExcludes) {
                    if (StringUtils.isBlank(rel)) {
                        continue;
                    }
                    if (new File(serverDir, rel).exists() && !folders.contains(rel)) {
                        folders.add(rel);
                    }
                }
            }
            LoggerUtil.writeInfoLog("Ecology Backup: 集成部署weaver-im服务，排除leveldb相关目录");
        }
        return folders;
    }

    /**
     * 压缩文件夹，带重试机制和文件完整性验证
     *
     * @param sourcePath 源路径
     * @param targetPath 目标路径
     * @param excludeFolders 需要排除的文件夹列表
     * @throws IOException 压缩失败时抛出
     */
    private void compressFolder(String sourcePath, String targetPath, List<String> excludeFolders) throws IOException {
        // At most two attempts. After a failed first attempt the partial zip is deleted and the
        // thread waits 2,000 ms; after the second failure the last error is wrapped and thrown.
        int maxRetries = 2;
        IOException lastException = null;

        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                // Windows uses zip4j inside this process; other systems run the zip command.
                if (SystemUtil.getOsInfo().isWindows()) {
                    // Windows 使用 Zip4j 压缩
                    zipFolderWithZip4j(sourcePath, targetPath, excludeFolders);
                } else {
                    // 其他系统使用 zip 命令
                    zipFolderWithLinuxCommand(sourcePath, targetPath, excludeFolders);
                }

                // 验证压缩文件是否完整
                File zipFile = new File(targetPath);
                // Both routes must leave a non-empty file at targetPath; anything else counts as a
                // failed attempt.
                if (zipFile.exists() && zipFile.length() > 0) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 压缩文件创建成功，大小: " +
                        FileUtils.byteCountToDisplaySize(zipFile.length()));
                    return;
                } else {
                    throw new IOException("压缩文件创建失败或为空文件: " + targetPath);
                }
            } catch (IOException e) {
                lastException = e;
                LoggerUtil.writeInfoLog(String.format("Ecology Backup: 压缩尝试 %d/%d 失败: %s",
                    attempt, maxRetries, e.getMessage()));

                if (attempt < maxRetries) {
                    // 清理可能不完整的压缩文件
                    File zipFile = new File(targetPath);
                    if (zipFile.exists()) {
                        try {
                            Files.delete(zipFile.toPath());
                            LoggerUtil.writeInfoLog("Ecology Backup: 清理不完整的压缩文件，准备重试");
                        } catch (IOException cleanupException) {
                            LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 清理不完整压缩文件失败");
                        }
                    }

                    // 等待一段时间后重试
                    try {
                        // An interrupt during the wait restores the flag and ends the retries at
                        // once with an IOException.
                        Thread.sleep(2000); // 等待2秒
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new IOException("压缩过程被中断", ie);
                    }
                }
            }
        }

        // 所有重试都失败了
        LoggerUtil.writeErrorLog(lastException, "Ecology Backup: 压缩最终失败，已尝试 " + maxRetries + " 次");
        // Each failed attempt sets lastException, so after the loop it holds the second attempt's
        // error.
        throw new IOException("压缩过程最终失败: " + lastException.getMessage(), lastException);
    }

    private void zipFolderWithZip4j(String sourcePath, String targetPath, List<String> excludeFolders) throws IOException {
        boolean isWindows = SystemUtil.getOsInfo().isWindows();
        // There are three routes: fast streaming when windowsFastMode is on (the default), the
        // batch engine when useOptimizedCompression is "true", and otherwise the legacy recursive
        // walk.
        boolean windowsFastMode = isWindows && isWindowsFastModeEnabled();
        if (windowsFastMode) {
            // Windows 快速模式：跳过预统计，直接流式压缩，降低 I/O 压力
            zipFolderWithZip4jFast(sourcePath, targetPath, excludeFolders);
            return;
        }

        boolean useOptimizedCompression = StrUtil.equalsIgnoreCase(SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "useOptimizedCompression"), "true");

        if (useOptimizedCompression) {
            // 使用批量压缩引擎
            BatchZipProcessor processor = null;
            try {
                LoggerUtil.writeInfoLog("Ecology Backup: 使用批量压缩引擎");
                processor = new BatchZipProcessor();
                processor.executeOptimizedCompression(sourcePath, targetPath, excludeFolders);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: 批量压缩失败，尝试回退到普通压缩");

                // 先停止并等待批量压缩线程结束，避免与回退压缩同时写同一文件
                try {
                    if (processor != null) {
                        processor.stopAndAwait();
                    }
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("压缩过程被中断", ie);
                }

                // 安全清理不完整的压缩文件
                File targetFile = new File(targetPath);
                if (targetFile.exists()) {
                    try {
                        Files.delete(targetFile.toPath());
                        LoggerUtil.writeInfoLog("Ecology Backup: 已清理不完整的压缩文件");
                    } catch (Exception cleanupException) {
                        LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 清理不完整压缩文件失败");
                    }
                }

                // 回退到普通压缩方式
                try {
                    LoggerUtil.writeInfoLog("Ecology Backup: 回退到普通压缩方式");
                    // The fallback writes targetPath from scratch after the partial file has been
                    // deleted. If it fails too, compressFolder receives an IOException and may
                    // retry.
                    zipFolderWithZip4jLegacy(sourcePath, targetPath, excludeFolders);
                } catch (Exception fallbackException) {
                    LoggerUtil.writeErrorLog(fallbackException, "Ecology Backup: 普通压缩方式也失败");
                    throw new IOException("压缩失败：批量压缩和普通压缩均失败", fallbackException);
                }
            } finally {
                // 确保资源释放
                if (processor != null) {
                    // After stopAndAwait the pool is already shut down, so this call does nothing
                    // on the fallback path. On success it waits up to 30 seconds for the pool to
                    // end.
                    processor.shutdown();
                }
            }
        } else {
            // 使用普通压缩方式
            zipFolderWithZip4jLegacy(sourcePath, targetPath, excludeFolders);
        }
    }

    /**
     * Windows 快速流式压缩：不做预统计，遇到排除目录直接跳过；
     * 主要通过减少扫描次数和降低压缩等级来缓解 Windows 下的锁/IO 问题
     */
    private void zipFolderWithZip4jFast(String sourcePath, String targetPath, List<String> excludeFolders) throws IOException {
        long startTime = System.currentTimeMillis();
        String actualSourcePath = sourcePath;
        String stagingPath = null;

        // The staging copy is optional, and any failure leaves actualSourcePath as the original
        // source.
        if (isWindowsStagingCopyEnabled()) {
            try {
                stagingPath = performWindowsStagingCopy(sourcePath, excludeFolders);
                if (StringUtils.isNotBlank(stagingPath)) {
                    actualSourcePath = stagingPath;
                }
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: staging 预复制失败，回退直接压缩");
            }
        }

        File sourceFile = new File(actualSourcePath);
        if (!sourceFile.exists()) {
            throw new IOException("源路径不存在: " + actualSourcePath);
        }

        // 供 Lambda 使用的最终变量（使用 Path 以正确识别层级）
        final String finalSourcePath = actualSourcePath;
        // The walk, the exclusions and the entry names all use the path actually read, which is
        // the staging copy when one was made, so names inside the zip follow the source layout
        // either way.
        final Path rootPath = sourceFile.toPath();
        List<String> skippedSamples = new ArrayList<>();
        AtomicInteger skippedCount = new AtomicInteger(0);
        AtomicInteger totalCount = new AtomicInteger(0);
        AtomicLong totalSize = new AtomicLong(0);

        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
        zipParameters.setCompressionLevel(CompressionLevel.FAST); // 使用 FAST 以提升速度

        // try-with-resources closes the ZipFile before the staging folder is deleted in finally.
        try (ZipFile zipFile = new ZipFile(targetPath)) {
            // 使用 Files.walk 进行流式遍历
            try (Stream<Path> stream = Files.walk(rootPath)) {
                stream.filter(Files::isRegularFile)
                      .filter(path -> !isExcluded(path, rootPath, excludeFolders))
                      .forEach(path -> {
                          totalCount.incrementAndGet();
                          try {
                              long len = Files.size(path);
                              totalSize.addAndGet(len);
                          } catch (IOException ignored) {
                          }

                          String relativePath = getRelativePathSafely(finalSourcePath, path.toString());
                          // Each file gets its own copy of the parameters, so setting the entry
                          // name never leaks into the next file.
                          ZipParameters fileParams = new ZipParameters(zipParameters);
                          if (StringUtils.isNotBlank(relativePath)) {
                              fileParams.setFileNameInZip(relativePath);
                          }

                          int maxRetry = getWindowsLockRetryCount();
                          long retryInterval = getWindowsLockRetryIntervalMs();
                          // i runs from 0 to maxRetry inclusive, so the default 1 gives two tries,
                          // 300 ms apart. Only lock or access errors are retried. A file still
                          // locked after the last try is counted, sampled (first five only) and
                          // left out of the zip.
                          for (int i = 0; i <= maxRetry; i++) {
                              try {
                                  zipFile.addFile(path.toFile(), fileParams);
                                  return;
                              } catch (Exception addError) {
                                  if (isLockOrAccessError(addError)) {
                                      if (i < maxRetry) {
                                          sleepQuietly(retryInterval);
                                          continue;
                                      }
                                      skippedCount.incrementAndGet();
                                      if (skippedSamples.size() < 5) {
                                          skippedSamples.add(relativePath + " (" + addError.getMessage() + ")");
                                      }
                                      LoggerUtil.writeInfoLog("Ecology Backup: 文件被占用或拒绝访问，已跳过 " + relativePath);
                                      return;
                                  }
                                  // Other errors are wrapped because forEach cannot throw checked
                                  // exceptions; the catch below unwraps them.
                                  throw new RuntimeException(addError);
                              }
                          }
                      });
            }
        } catch (RuntimeException runtimeException) {
            // Restores an IOException wrapped by the stream or by the add step, so
            // compressFolder's retry applies. Other runtime errors pass through unchanged.
            if (runtimeException.getCause() instanceof IOException) {
                throw (IOException) runtimeException.getCause();
            }
            throw runtimeException;
        } finally {
            // The staging copy is removed on every path, success or failure.
            if (StringUtils.isNotBlank(stagingPath)) {
                try {
                    FileUtil.del(stagingPath);
                    LoggerUtil.writeInfoLog("Ecology Backup: 清理 staging 目录 " + stagingPath);
                } catch (Exception deleteException) {
                    LoggerUtil.writeErrorLog(deleteException, "Ecology Backup: 清理 staging 目录失败 " + stagingPath);
                }
            }
        }

        long cost = System.currentTimeMillis() - startTime;
        // Throughput in MB per second from bytes and milliseconds: 524,288,000 bytes read in
        // 10,000 ms gives 524,288,000 / 1,048,576 / 10 = 50.00. A zero duration gives 0.
        double speed = cost > 0 ? (totalSize.get() / 1024d / 1024d) / (cost / 1000d) : 0d;
        LoggerUtil.writeInfoLog(String.format("Ecology Backup: Windows 快速压缩完成，耗时 %d ms，文件数 %d，跳过 %d，吞吐 %.2f MB/s",
                cost, totalCount.get(), skippedCount.get(), speed));
        if (!skippedSamples.isEmpty()) {
            LoggerUtil.writeInfoLog("Ecology Backup: 被跳过文件示例: " + String.join(", ", skippedSamples));
        }
    }

    private void zipFolderWithZip4jLegacy(String sourcePath, String targetPath, List<String> excludeFolders) throws IOException {
        // 创建ZIP参数
        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
        // Uses the NORMAL level instead of FAST. A single parameter object is shared, and
        // addSingleFileToZip sets its entry name per file.
        zipParameters.setCompressionLevel(CompressionLevel.NORMAL);

        List<String> skippedFiles = new ArrayList<>();
        AtomicInteger totalFiles = new AtomicInteger(0);
        AtomicInteger successFiles = new AtomicInteger(0);

        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            throw new IOException("源路径不存在: " + sourcePath);
        }

        // 使用 try-with-resources 确保 zipFile 正确关闭
        try (ZipFile zipFile = new ZipFile(targetPath)) {

            // 如果是目录，手动处理文件添加
            if (sourceFile.isDirectory()) {
                // 手动遍历目录，过滤并添加文件
                processDirectoryManually(sourceFile, zipFile, zipParameters, excludeFolders, skippedFiles, totalFiles, successFiles, sourcePath);
            } else {
                // 如果是单个文件，直接添加
                totalFiles.set(1);
                // A single file is added under zip4j's own naming, since the empty relative path
                // leaves the entry name unset.
                if (addSingleFileToZip(zipFile, sourceFile, zipParameters, skippedFiles, "")) {
                    successFiles.set(1);
                }
            }

            LoggerUtil.writeInfoLog(String.format("Ecology Backup: 压缩完成 - 总文件数: %d, 成功: %d, 跳过: %d",
                totalFiles.get(), successFiles.get(), skippedFiles.size()));

            if (!skippedFiles.isEmpty()) {
                LoggerUtil.writeInfoLog("Ecology Backup: 跳过的文件列表（前10个）: " +
                    skippedFiles.stream().limit(10).collect(Collectors.joining(", ")));
                if (skippedFiles.size() > 10) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 总共跳过 " + skippedFiles.size() + " 个文件");
                }
            }

        } catch (Exception e) {
            // Every error, including one from closing the zip, becomes an IOException so
            // compressFolder can retry.
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 普通压缩过程发生异常");
            throw new IOException("普通压缩失败: " + e.getMessage(), e);
        }
    }

    /**
     * 手动处理目录，遍历所有文件并添加到ZIP，跳过无法访问的文件
     */
    private void processDirectoryManually(File directory, ZipFile zipFile, ZipParameters zipParameters,
                                        List<String> excludeFolders, List<String> skippedFiles,
                                        AtomicInteger totalFiles, AtomicInteger successFiles, String basePath) {
        // listFiles gives null for an unreadable folder. That folder is logged and skipped without
        // being added to skippedFiles.
        File[] files = directory.listFiles();
        if (files == null) {
            LoggerUtil.writeInfoLog("Ecology Backup: 无法读取目录内容: " + directory.getAbsolutePath());
            return;
        }

        // Exclusions are matched against the original source root, not the current folder, so a
        // nested entry such as webapps/ROOT/WEB-INF/classes/data applies at any depth of
        // recursion. An excluded folder is skipped before recursion, so nothing under it is
        // listed.
        Path rootPath = Paths.get(basePath).normalize();

        for (File file : files) {
            // 检查是否需要排除
            if (isExcluded(file.toPath(), rootPath, excludeFolders)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 跳过排除目录: " + file.getAbsolutePath());
                continue;
            }

            try {
                if (file.isDirectory()) {
                    // 递归处理子目录
                    processDirectoryManually(file, zipFile, zipParameters, excludeFolders,
                                           skippedFiles, totalFiles, successFiles, basePath);
                } else {
                    // 处理文件
                    totalFiles.incrementAndGet();
                    String relativePath = getRelativePathSafely(basePath, file.getAbsolutePath());
                    if (addSingleFileToZip(zipFile, file, zipParameters, skippedFiles, relativePath)) {
                        successFiles.incrementAndGet();
                    }
                }
            } catch (Exception e) {
                // A failure on one entry, whether a file or a whole subfolder, is recorded and the
                // loop goes on with the next.
                skippedFiles.add(file.getAbsolutePath() + " (处理异常: " + e.getMessage() + ")");
                LoggerUtil.writeInfoLog("Ecology Backup: 处理文件时发生异常，跳过: " + file.getAbsolutePath() + " - " + e.getMessage());
            }
        }
    }

    /**
     * 添加单个文件到ZIP，处理各种异常情况，包括文件不存在和文件被占用
     */
    private boolean addSingleFileToZip(ZipFile zipFile, File file, ZipParameters zipParameters,
                                     List<String> skippedFiles, String relativePath) {
        // 1. 首先检查文件是否存在
        if (!file.exists()) {
            skippedFiles.add(file.getAbsolutePath() + " (文件不存在)");
            LoggerUtil.writeInfoLog("Ecology Backup: 文件不存在，跳过: " + file.getAbsolutePath());
            return false;
        }

        // 2. 检查文件是否可读
        if (!file.canRead()) {
            skippedFiles.add(file.getAbsolutePath() + " (无读取权限)");
            LoggerUtil.writeInfoLog("Ecology Backup: 文件无读取权限，跳过: " + file.getAbsolutePath());
            return false;
        }

        // 3. 检查文件是否被占用
        if (isFileLocked(file)) {
            skippedFiles.add(file.getAbsolutePath() + " (文件被占用)");
            LoggerUtil.writeInfoLog("Ecology Backup: 文件被占用，跳过: " + file.getAbsolutePath());
            return false;
        }

        // 4. 尝试添加文件到ZIP
        try {
            // 设置相对路径
            if (StringUtils.isNotBlank(relativePath)) {
                // The name is set on the shared parameters immediately before addFile, so the
                // entry gets this file's relative path.
                zipParameters.setFileNameInZip(relativePath);
            }
            zipFile.addFile(file, zipParameters);
            return true;
        } catch (Exception e) {
            // 5. 根据异常类型进行分类处理
            String errorMsg = e.getMessage();
            String errorType = "处理异常";

            // The message text only picks the label stored in skippedFiles. Every failure is
            // skipped the same way and returns false.
            if (errorMsg != null) {
                if (errorMsg.contains("另一个程序正在使用此文件") ||
                    errorMsg.contains("正在使用此文件") ||
                    errorMsg.contains("进程无法访问") ||
                    errorMsg.contains("file is being used") ||
                    errorMsg.contains("process cannot access")) {
                    errorType = "文件被占用";
                } else if (errorMsg.contains("权限") || errorMsg.contains("access denied")) {
                    errorType = "权限不足";
                } else if (errorMsg.contains("空间") || errorMsg.contains("space")) {
                    errorType = "磁盘空间不足";
                }
            }

            skippedFiles.add(file.getAbsolutePath() + " (" + errorType + ")");
            LoggerUtil.writeInfoLog("Ecology Backup: 添加文件到ZIP失败，跳过: " +
                file.getAbsolutePath() + " - " + errorMsg);
            return false;
        }
    }

    /**
     * 安全地获取相对路径
     */
    private String getRelativePathSafely(String basePath, String fullPath) {
        try {
            if (StringUtils.isBlank(basePath) || StringUtils.isBlank(fullPath)) {
                return "";
            }

            String normalizedBasePath = Paths.get(basePath).normalize().toString();
            String normalizedFullPath = Paths.get(fullPath).normalize().toString();

            // Example: base /srv/app and file /srv/app/conf/a.xml give conf/a.xml. On Windows,
            // backslashes in the remainder are turned into slashes, as zip entry names need.
            if (normalizedFullPath.startsWith(normalizedBasePath)) {
                String relativePath = normalizedFullPath.substring(normalizedBasePath.length());
                // 移除开头的路径分隔符
                if (relativePath.startsWith(File.separator) || relativePath.startsWith("/")) {
                    relativePath = relativePath.substring(1);
                }
                // 将路径分隔符统一为ZIP格式要求的斜杠
                return relativePath.replace("\\", "/");
            }
            // A file outside the base is stored under its bare file name.
            return Paths.get(fullPath).getFileName().toString();
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("Ecology Backup: 计算相对路径失败: " + e.getMessage() +
                ", 使用文件名: " + Paths.get(fullPath).getFileName().toString());
            return Paths.get(fullPath).getFileName().toString();
        }
    }

    /**
     * 检查文件是否被占用（特别针对Windows环境）
     */
    private boolean isFileLocked(File file) {
        if (!file.exists() || !file.isFile()) {
            return false;
        }

        // 以只读方式打开文件
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            // 尝试获取共享文件锁
            try (FileLock lock = channel.tryLock(0, Long.MAX_VALUE, true)) {
                // Takes a shared lock on a read-only channel. A null result from tryLock means
                // another process holds a conflicting lock.
                return lock == null; // 如果无法获取锁，说明文件被占用
            }
        } catch (NoSuchFileException e) {
            return false; // 文件不存在
        } catch (Exception e) {
            // 如果遇到"文件被占用"的异常，返回true
            String errorMsg = e.getMessage();
            // Lock errors are recognised only by message text, in Chinese or English. For any
            // other error, the file counts as free if one byte can be read and as locked
            // otherwise.
            if (errorMsg != null && (
                errorMsg.contains("另一个程序正在使用此文件") ||
                errorMsg.contains("正在使用此文件") ||
                errorMsg.contains("进程无法访问") ||
                errorMsg.contains("file is being used") ||
                errorMsg.contains("process cannot access"))) {
                return true;
            }
            // 其他异常时尝试直接读取判断
            try (FileInputStream fis = new FileInputStream(file)) {
                // 尝试读取一个字节
                fis.read();
                return false; // 能读取说明没被占用
            } catch (Exception readException) {
                return true; // 无法读取视为被占用
            }
        }
    }

    private void zipFolderWithLinuxCommand(String sourcePath, String targetPath, List<String> excludeFolders) {
        List<String> existingFolders = excludeFolders.stream()
                .filter(folder -> new File(sourcePath, folder).exists())
                .collect(Collectors.toList());

        String excludeOptions = String.join(" ", existingFolders.stream()
                .map(folder -> "-x \"./" + folder + "/*\"")
                .collect(Collectors.toList()));
        // The command changes into the source and zips ".", so entries are stored relative to the
        // service root. Both paths are single-quoted by quoteShellArg; the exclude patterns are
        // added as built above.
        String cmd = String.format("cd %s && zip -rq %s . %s", quoteShellArg(sourcePath), quoteShellArg(targetPath), excludeOptions);
        CommandUtil.execSystemCommand(cmd, new int[]{0, 1, 12});
    }

    /**
     * 将参数包裹为 shell 单引号字符串，防止路径中的特殊字符被 shell 解释
     */
    private static String quoteShellArg(String arg) {
        if (arg == null) {
            return "''";
        }
        // Example: /opt/it's becomes '/opt/it'\''s'. The quote closes, an escaped quote is added,
        // and a new quote opens.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Turns a relative path into slash form with no leading / or ./ and no trailing slash, so it
     * compares equal to normalizeExcludeEntry output; ./a/b/ becomes a/b. Unlike that method, it
     * does not trim spaces.
     */
    private static String normalizeRelativePath(Path path) {
        if (path == null) {
            return "";
        }
        String rel = path.toString().replace("\\", "/");
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        while (rel.startsWith("./")) {
            rel = rel.substring(2);
        }
        while (rel.endsWith("/")) {
            rel = rel.substring(0, rel.length() - 1);
        }
        return rel;
    }

    /**
     * Example: " .\logs\ " is trimmed and converted to slashes, giving ./logs/, which is stripped
     * to logs. A blank entry gives an empty string, which callers skip.
     */
    private static String normalizeExcludeEntry(String entry) {
        if (StringUtils.isBlank(entry)) {
            return "";
        }
        String normalized = entry.trim().replace("\\", "/");
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        while (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Matches whole path segments from the root: with the exclusion logs, both logs and
     * logs/app.log match but logsarchive/x does not. The root itself, whose relative path is
     * empty, is never excluded.
     */
    private static boolean isExcluded(Path path, Path root, List<String> excludeFolders) {
        if (CollUtil.isEmpty(excludeFolders) || path == null || root == null) {
            return false;
        }
        Path relative;
        try {
            // relativize throws when the two paths cannot be related, for example one absolute and
            // one relative; the path is then kept.
            relative = root.relativize(path);
        } catch (Exception e) {
            return false;
        }
        String rel = normalizeRelativePath(relative);
        if (StringUtils.isBlank(rel)) {
            return false;
        }
        for (String entry : excludeFolders) {
            String exclude = normalizeExcludeEntry(entry);
            if (StringUtils.isBlank(exclude)) {
                continue;
            }
            if (rel.equals(exclude) || rel.startsWith(exclude + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否启用 Windows 快速流式压缩（默认启用）
     */
    private boolean isWindowsFastModeEnabled() {
        String val = SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "windowsFastMode");
        // A missing setting means fast mode is on. Only a non-blank value other than true, in any
        // case, turns it off.
        if (StringUtils.isBlank(val)) {
            return true;
        }
        return StrUtil.equalsIgnoreCase(val, "true");
    }

    /**
     * 是否启用 Windows staging 预复制（默认关闭，减少无谓磁盘开销）
     */
    private boolean isWindowsStagingCopyEnabled() {
        String val = SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "windowsStagingCopy");
        return StrUtil.equalsIgnoreCase(val, "true");
    }

    private int getWindowsLockRetryCount() {
        // The default 1 is used for blank or unparsable values. The fast zip loop makes maxRetry +
        // 1 tries, so 1 means two tries.
        try {
            String val = SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "windowsLockRetryCount");
            if (!StringUtils.isNotBlank(val)) {
                return 1;
            }
            return Integer.parseInt(val);
        } catch (Exception e) {
            return 1;
        }
    }

    private long getWindowsLockRetryIntervalMs() {
        // The pause between those tries is 300 ms unless configured.
        try {
            String val = SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "windowsLockRetryIntervalMs");
            if (!StringUtils.isNotBlank(val)) {
                return 300L;
            }
            return Long.parseLong(val);
        } catch (Exception e) {
            return 300L;
        }
    }

    private boolean isLockOrAccessError(Exception e) {
        String msg = e.getMessage();
        if (StringUtils.isBlank(msg)) {
            return false;
        }
        // English phrases are matched in lower case and Chinese ones as given. A null or blank
        // message is never treated as a lock error.
        String lower = msg.toLowerCase();
        return lower.contains("in use") || lower.contains("being used") || lower.contains("cannot access")
                || lower.contains("access is denied") || msg.contains("被占用") || msg.contains("拒绝访问")
                || msg.contains("另一个程序正在使用此文件") || msg.contains("正在使用此文件")
                || msg.contains("进程无法访问");
    }

    private void sleepQuietly(long intervalMs) {
        try {
            Thread.sleep(intervalMs);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag instead of throwing, so the retry loop continues and
            // later blocking calls see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 在 Windows 下执行 staging 预复制，允许部分文件锁定被跳过。
     *
     * @return staging 目录路径；如组件不可用或复制失败则返回 null
     */
    private String performWindowsStagingCopy(String sourcePath, List<String> excludeFolders) {
        if (!robocopyAvailable()) {
            LoggerUtil.writeInfoLog("Ecology Backup: robocopy 不可用，跳过 staging 旁路");
            return null;
        }
        File src = new File(sourcePath);
        if (!src.exists()) {
            return null;
        }
        // The staging folder sits beside the source, or inside it when the source has no parent.
        String parent = src.getParent();
        if (StringUtils.isBlank(parent)) {
            parent = src.getAbsolutePath();
        }
        // Characters other than letters, digits, dot, underscore and dash become underscores, so a
        // folder named "my app" gives "my_app".
        String sanitizedName = src.getName().replaceAll("[^a-zA-Z0-9._-]", "_");
        if (StringUtils.isBlank(sanitizedName)) {
            sanitizedName = "root";
        }
        // The name carries the ecology_backup_temp_ prefix, the taskId, the sanitized folder name
        // and the current milliseconds, so names differ between runs and between services.
        String stagingDir = parent + File.separator + "ecology_backup_temp_" + taskId + "_" + sanitizedName + "_" + System.currentTimeMillis() + "_staging";
        FileUtil.mkdir(stagingDir);

        // 使用绝对路径避免在不同工作目录时解析错误
        List<String> existingExcludePaths = new ArrayList<>();
        if (CollUtil.isNotEmpty(excludeFolders)) {
            for (String entry : excludeFolders) {
                String normalized = normalizeExcludeEntry(entry);
                if (StringUtils.isBlank(normalized)) {
                    continue;
                }
                // Excluded folders are passed to robocopy as absolute paths, and only those that
                // exist.
                File excludedDir = new File(sourcePath, normalized);
                if (excludedDir.exists()) {
                    existingExcludePaths.add(excludedDir.getAbsolutePath());
                }
            }
        }

        String exclude = existingExcludePaths.stream()
                .map(path -> "/XD \"" + path + "\"")
                .collect(Collectors.joining(" "));

        // /MIR mirrors the tree and /ZB uses restartable mode with backup mode as fallback. /R:1
        // /W:1 retry a failed file once after one second, /MT:16 copies with sixteen threads, and
        // /XD excludes directories.
        String cmd = String.format("robocopy \"%s\" \"%s\" /MIR /ZB /R:1 /W:1 /MT:16 %s", sourcePath, stagingDir, exclude);
        long begin = System.currentTimeMillis();
        try {
            // Exit codes 0 to 7 are robocopy's non-failure results, some of which report skipped
            // or extra files, so a copy that had to leave out locked files still counts as done.
            CommandUtil.execSystemCommand(cmd, src.getAbsolutePath(), new int[]{0, 1, 2, 3, 4, 5, 6, 7});
            long cost = System.currentTimeMillis() - begin;
            LoggerUtil.writeInfoLog("Ecology Backup: staging 预复制完成，耗时 " + cost + " ms -> " + stagingDir);
            return stagingDir;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: staging 预复制失败，退出回退主路径");
            // On failure the partial staging folder is removed, and null sends the caller back to
            // the original source.
            FileUtil.del(stagingDir);
            return null;
        }
    }

    private boolean robocopyAvailable() {
        try {
            // Any exception from the lookup is taken to mean robocopy is not available.
            CommandUtil.execSystemCommand("where robocopy", ConfigPath.EMONITOR_ROOT_PATH, new int[]{0});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 记录备份过程
     *
     * @param taskId 任务ID
     * @param fileName 文件名
     * @param status 状态描述
     * @param processPercent 进度百分比
     */
    private void recordBackupProcess(String taskId, String fileName, String status, String processPercent) {
        // Each call stamps endTime with the current time, so a row's endTime is the time of its
        // latest step. processPercent is passed as text such as "60".
        String dateTimeStr = DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        SystemBakupProcess bakupProcess = SystemBakupProcess.builder()
                .taskId(taskId)
                .fileName(fileName)
                .status(status)
                .process(processPercent)
                .endTime(dateTimeStr)
                .build();
        systemBakupProcessMapper.insertOrUpdateTable(bakupProcess);
        LoggerUtil.writeInfoLog("Ecology Backup: 记录备份进度 - 文件: " + fileName + ", 状态: " + status + ", 进度: " + processPercent + "%");
    }

    private void writeInfoLogThrottled(AtomicLong lastLogMs, long throttleMs, String message) {
        if (lastLogMs == null || throttleMs <= 0 || StringUtils.isBlank(message)) {
            return;
        }
        long now = System.currentTimeMillis();
        long last = lastLogMs.get();
        // After a write at time t, messages before t + 600,000 ms are dropped. A call at t +
        // 300,000 is dropped, and one at t + 650,000 is written.
        if (now - last < throttleMs) {
            return;
        }
        // compareAndSet lets only one of several threads that pass the check at the same moment
        // write the message.
        if (lastLogMs.compareAndSet(last, now)) {
            LoggerUtil.writeInfoLog(message);
        }
    }

    /**
     * 清理异常状态的taskId临时资源
     * 
     * @param lockFile 锁文件
     */
    private void cleanupAbnormalState(File lockFile) {
        try {
            // 读取锁文件内容，获取异常状态的taskId
            String content = FileUtil.readUtf8String(lockFile);
            // Expects UTF-8 text with a taskId= line. Without that line no temp cleanup runs, but
            // the file is still deleted, which is what lets the caller go on to acquire a new
            // lock.
            String abnormalTaskId = extractTaskIdFromLockFile(content);
            
            if (StringUtils.isNotBlank(abnormalTaskId)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 发现异常退出的taskId: " + abnormalTaskId + "，正在清理");
                
                // 根据taskId清理相关的临时文件
                cleanupTempFilesByTaskId(abnormalTaskId);
            }
            
            // 删除锁文件
            boolean deleted = lockFile.delete();
            LoggerUtil.writeInfoLog("Ecology Backup: 清理异常状态" + (deleted ? "成功" : "失败"));
            
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 清理异常状态失败");
            // 即使清理失败，也要尝试删除锁文件
            try {
                // The file is also deleted when reading or cleanup failed, so a broken lock file
                // does not stay in place for later runs.
                lockFile.delete();
            } catch (Exception deleteException) {
                LoggerUtil.writeErrorLog(deleteException, "Ecology Backup: 强制删除锁文件失败");
            }
        }
    }
    
    /**
     * 从锁文件内容中提取taskId
     * 
     * @param content 锁文件内容
     * @return taskId
     */
    private String extractTaskIdFromLockFile(String content) {
        if (StringUtils.isBlank(content)) {
            return null;
        }
        
        // Lines are split on \n only, and the first line starting with taskId= wins.
        String[] lines = content.split("\n");
        for (String line : lines) {
            if (line.startsWith("taskId=")) {
                return line.substring("taskId=".length());
            }
        }
        return null;
    }
    
    /**
     * 根据taskId清理临时文件
     * 
     * @param targetTaskId 目标taskId
     */
    private void cleanupTempFilesByTaskId(String targetTaskId) {
        try {
            // Runs the same cross-machine sweep by prefix that a normal run ends with, labelled as
            // abnormal recovery. A missing rule means nothing is cleaned.
            SystemBakupRule systemBakupRule = systemBakupRuleMapper.queryRule();
            if (systemBakupRule == null) {
                return;
            }
            
            String bakupPath = SharedUtility.formatLinuxPath(systemBakupRule.getBakupPath());
            String backupMachineId = systemBakupRule.getMachineId();

            cleanupAllTempFilesAcrossMachines(backupMachineId, bakupPath, "异常恢复");
            
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 根据taskId清理临时文件失败");
        }
    }
    
    /**
     * 优化的文件收集器，支持批量处理和智能分组
     */
    private static class OptimizedFileCollector {
        /**
         * Size classes: up to 10,485,760 bytes is small, up to 104,857,600 bytes is medium, and
         * anything larger is large. A file of exactly 10 MiB is small and one of 50 MiB is medium.
         */
        private static final long SMALL_FILE_SIZE = 10 * 1024 * 1024;      // 10MB
        private static final long LARGE_FILE_SIZE = 100 * 1024 * 1024;     // 100MB
        /**
         * Small files are grouped into batches that close at 1,000 files or 100 MiB, whichever is
         * reached first.
         */
        private static final int BATCH_SIZE = 1000;                         // 每批最多文件数
        private static final long BATCH_SIZE_BYTES = 100 * 1024 * 1024;    // 每批最大字节数
        
        private final List<String> excludeFolders;
        private final List<File> smallFiles = new ArrayList<>();
        private final List<File> mediumFiles = new ArrayList<>();
        private final List<File> largeFiles = new ArrayList<>();
        private final List<String> skippedFiles = new ArrayList<>();
        
        private final AtomicLong totalSize = new AtomicLong(0);
        private final AtomicInteger totalCount = new AtomicInteger(0);
        
        // 预计算相对路径缓存
        private final Map<String, String> pathCache = new HashMap<>();
        
        /**
         * A null exclusion list becomes empty, so isExcluded returns false for every path.
         * pathCache is a plain HashMap filled here on the calling thread before any task is
         * submitted; workers only read it afterwards.
         */
        public OptimizedFileCollector(List<String> excludeFolders) {
            this.excludeFolders = excludeFolders != null ? excludeFolders : Collections.emptyList();
        }
        
        /**
         * 收集所有文件并进行智能分类
         */
        public void collectFiles(File rootDir, String basePath) {
            // A missing or unreadable root leaves every list empty, so the caller sees a count of
            // 0.
            if (!rootDir.exists() || !rootDir.canRead()) {
                LoggerUtil.writeInfoLog("Ecology Backup: 根目录不存在或无法读取: " + rootDir.getAbsolutePath());
                return;
            }
            
            long startTime = System.currentTimeMillis();
            // Exclusions are matched against the normalized root, the same rule the legacy walk
            // uses.
            Path rootPath = Paths.get(basePath).normalize();
            collectFilesRecursively(rootDir, basePath, rootPath);
            long collectTime = System.currentTimeMillis() - startTime;
            
            LoggerUtil.writeInfoLog(String.format("Ecology Backup: 文件收集完成 - 耗时: %dms, 总数: %d, 大小: %s", 
                collectTime, totalCount.get(), FileUtils.byteCountToDisplaySize(totalSize.get())));
            LoggerUtil.writeInfoLog(String.format("Ecology Backup: 文件分类 - 小文件: %d, 中等文件: %d, 大文件: %d, 跳过: %d",
                smallFiles.size(), mediumFiles.size(), largeFiles.size(), skippedFiles.size()));
        }
        
        private void collectFilesRecursively(File directory, String basePath, Path rootPath) {
            // Unreadable folders are skipped without being recorded in skippedFiles.
            File[] files = directory.listFiles();
            if (files == null) {
                return;
            }
            
            for (File file : files) {
                if (isExcluded(file.toPath(), rootPath, excludeFolders)) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 跳过排除目录: " + file.getAbsolutePath());
                    continue;
                }

                if (file.isDirectory()) {
                    collectFilesRecursively(file, basePath, rootPath);
                } else {
                    processFile(file, basePath);
                }
            }
        }
        
        private void processFile(File file, String basePath) {
            // 基础验证
            if (!isValidFile(file)) {
                return;
            }
            
            // Counts and sizes include only files that pass isValidFile; skipped files go to
            // skippedFiles instead.
            totalCount.incrementAndGet();
            long fileSize = file.length();
            totalSize.addAndGet(fileSize);
            
            // 预计算相对路径
            String relativePath = calculateRelativePath(basePath, file.getAbsolutePath());
            if (StringUtils.isNotBlank(relativePath)) {
                pathCache.put(file.getAbsolutePath(), relativePath);
            }
            
            // 智能分类
            if (fileSize <= SMALL_FILE_SIZE) {
                smallFiles.add(file);
            } else if (fileSize <= LARGE_FILE_SIZE) {
                mediumFiles.add(file);
            } else {
                largeFiles.add(file);
            }
        }
        
        private String calculateRelativePath(String basePath, String fullPath) {
            // Same rule as getRelativePathSafely: a path under the base gives its slash-separated
            // remainder, and anything else gives its bare file name.
            try {
                if (StringUtils.isBlank(basePath) || StringUtils.isBlank(fullPath)) {
                    return "";
                }
                
                String normalizedBasePath = Paths.get(basePath).normalize().toString();
                String normalizedFullPath = Paths.get(fullPath).normalize().toString();
                
                if (normalizedFullPath.startsWith(normalizedBasePath)) {
                    String relativePath = normalizedFullPath.substring(normalizedBasePath.length());
                    if (relativePath.startsWith(File.separator) || relativePath.startsWith("/")) {
                        relativePath = relativePath.substring(1);
                    }
                    return relativePath.replace("\\", "/");
                }
                return Paths.get(fullPath).getFileName().toString();
            } catch (Exception e) {
                return Paths.get(fullPath).getFileName().toString();
            }
        }
        
        /**
         * 获取预计算的相对路径
         */
        public String getCachedRelativePath(String fullPath) {
            return pathCache.get(fullPath);
        }
        
        private boolean isValidFile(File file) {
            // Empty files are skipped here, so they never appear in zips built by this engine.
            if (!file.exists() || !file.isFile() || file.length() == 0) {
                skippedFiles.add(file.getAbsolutePath() + " (无效文件)");
                return false;
            }
            
            if (!file.canRead()) {
                skippedFiles.add(file.getAbsolutePath() + " (无读取权限)");
                return false;
            }
            
            // 检查文件扩展名，跳过已知的临时文件
            String fileName = file.getName().toLowerCase();
            // Names ending in .lock or .tmp, starting with ~ or containing .tmp. are dropped. The
            // test uses the lower-cased name, so FOO.TMP is dropped too.
            if (fileName.endsWith(".lock") || fileName.endsWith(".tmp") || 
                fileName.startsWith("~") || fileName.contains(".tmp.")) {
                skippedFiles.add(file.getAbsolutePath() + " (临时文件)");
                return false;
            }
            
            return true;
        }
        
        // Getter 方法
        public List<File> getSmallFiles() { return smallFiles; }
        public List<File> getMediumFiles() { return mediumFiles; }
        public List<File> getLargeFiles() { return largeFiles; }
        public List<String> getSkippedFiles() { return skippedFiles; }
        public long getTotalSize() { return totalSize.get(); }
        public int getTotalCount() { return totalCount.get(); }
        
        /**
         * 获取优化的文件批次，用于并行处理
         */
        public List<List<File>> getSmallFileBatches() {
            List<List<File>> batches = new ArrayList<>();
            List<File> currentBatch = new ArrayList<>();
            long currentBatchSize = 0;
            
            for (File file : smallFiles) {
                currentBatch.add(file);
                currentBatchSize += file.length();
                
                // 达到批次限制时创建新批次
                if (currentBatch.size() >= BATCH_SIZE || currentBatchSize >= BATCH_SIZE_BYTES) {
                    // Worked example: 2,500 files of 1 KB give batches of 1,000, 1,000 and 500.
                    // With 9 MiB files a batch closes at the 12th file, when its total reaches 108
                    // MiB. A copy is stored because currentBatch is cleared and reused; the last
                    // partial batch is stored as it is.
                    batches.add(new ArrayList<>(currentBatch));
                    currentBatch.clear();
                    currentBatchSize = 0;
                }
            }
            
            // 添加最后一个批次
            if (!currentBatch.isEmpty()) {
                batches.add(currentBatch);
            }
            
            return batches;
        }
    }
    
    /**
     * 批量压缩处理器，优化压缩性能
     */
    private static class BatchZipProcessor {
        /**
         * At most four threads, and fewer on machines with fewer processors.
         */
        private static final int MAX_THREADS = Math.min(4, Runtime.getRuntime().availableProcessors());
        private static final int BUFFER_SIZE = 64 * 1024;                   // 64KB缓冲区
        private static final long MEMORY_THRESHOLD = 200 * 1024 * 1024;     // 200MB内存阈值
        
        /**
         * One lock guards the shared ZipFile and the shared ZipParameters for every writer,
         * including the large-file path on the calling thread.
         */
        private final Object zipLock = new Object();
        private ExecutorService executor;
        /**
         * volatile, so a flag set by checkMemoryUsage on one thread is seen by the others.
         */
        private volatile boolean memoryWarning = false;
        
        public BatchZipProcessor() {
            this.executor = Executors.newFixedThreadPool(MAX_THREADS);
        }
        
        /**
         * 执行优化的压缩
         */
        public void executeOptimizedCompression(String sourcePath, String targetPath, List<String> excludeFolders) throws IOException {
            long startTime = System.currentTimeMillis();
            File sourceFile = new File(sourcePath);
            
            LoggerUtil.writeInfoLog("Ecology Backup: 开始高速压缩 - 源路径: " + sourcePath);
            
            try {
                // 1. 收集和分类文件
                OptimizedFileCollector collector = new OptimizedFileCollector(excludeFolders);
                // Collection runs on the calling thread and finishes before any task is submitted.
                collector.collectFiles(sourceFile, sourcePath);
                
                // With nothing to add, no ZipFile is opened and no target file is created, so
                // compressFolder's non-empty check fails that attempt.
                if (collector.getTotalCount() == 0) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 没有找到有效文件进行压缩");
                    return;
                }
                
                // 2. 内存检查
                checkMemoryUsage();
                
                // 3. 执行并行压缩
                executeParallelCompression(collector, targetPath, sourcePath);
                
                // 4. 统计汇总
                long totalTime = System.currentTimeMillis() - startTime;
                long totalSize = collector.getTotalSize();
                // Same MB-per-second formula as the fast path, computed from the collected byte
                // total and the whole run's time.
                double speed = totalSize > 0 ? (totalSize / 1024.0 / 1024.0) / (totalTime / 1000.0) : 0;
                
                LoggerUtil.writeInfoLog(String.format(
                    "Ecology Backup: 优化压缩完成 - 总耗时: %dms, 处理文件: %d, 平均速度: %.2f MB/s",
                    totalTime, collector.getTotalCount(), speed));
                
                if (!collector.getSkippedFiles().isEmpty()) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 跳过文件数量: " + collector.getSkippedFiles().size());
                    collector.getSkippedFiles().stream().limit(5).forEach(file -> 
                        LoggerUtil.writeInfoLog("跳过: " + file));
                }
                
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: 优化压缩过程发生异常");
                throw new IOException("优化压缩失败: " + e.getMessage(), e);
            }
        }
        
        private void executeParallelCompression(OptimizedFileCollector collector, String targetPath, String basePath) throws IOException {
            // The target is opened once for all writers, and try-with-resources closes it only
            // after waitForCompletion has returned or thrown.
            try (ZipFile zipFile = new ZipFile(targetPath)) {
                // One parameter object is shared by every task; each writer sets the entry name on
                // it inside zipLock just before adding.
                ZipParameters zipParameters = createOptimizedZipParameters();
                List<Future<Boolean>> futures = new ArrayList<>();
                
                // 处理小文件批次（并行）
                List<List<File>> smallBatches = collector.getSmallFileBatches();
                for (List<File> batch : smallBatches) {
                    // Small batches are submitted first, then medium files. Since every task and
                    // the large-file loop take zipLock, files are still written one at a time, in
                    // whatever order the lock is granted.
                    futures.add(executor.submit(() -> processBatchFiles(zipFile, batch, zipParameters, collector)));
                }
                
                // 处理中等文件（并行）
                for (File mediumFile : collector.getMediumFiles()) {
                    futures.add(executor.submit(() -> processSingleFile(zipFile, mediumFile, zipParameters, collector)));
                }
                
                // 处理大文件（串行，避免内存问题）
                for (File largeFile : collector.getLargeFiles()) {
                    // Large files are added here on the calling thread while pool tasks may still
                    // be waiting for the lock. An error here throws before waitForCompletion is
                    // reached.
                    processLargeFile(zipFile, largeFile, zipParameters, basePath);
                }
                
                // 等待所有任务完成
                waitForCompletion(futures);
                
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: 并行压缩执行异常");
                throw new IOException("并行压缩失败: " + e.getMessage(), e);
            }
        }
        
        private ZipParameters createOptimizedZipParameters() {
            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
            zipParameters.setCompressionLevel(CompressionLevel.FAST); // 使用FAST提升速度
            return zipParameters;
        }
        
        /**
         * All batches hold zipLock for their whole run, so pool threads never write the shared
         * archive at the same time. The shared zipParameters has its entry name changed inside the
         * same lock for the same reason. A retryable message returns false. Any other error is
         * thrown, so waitForCompletion fails the compression.
         */
        private boolean processBatchFiles(ZipFile zipFile, List<File> files, ZipParameters zipParameters, OptimizedFileCollector collector) {
            try {
                synchronized (zipLock) {
                    for (File file : files) {
                        // The flag is checked per file. While it stays set, each file costs a gc
                        // request, a 100 ms sleep and a fresh memory check, all while holding
                        // zipLock.
                        if (memoryWarning) {
                            // 内存警告时暂停一下
                            LoggerUtil.writeInfoLog("Ecology Backup: 内存使用过高，暂停批量处理");
                            System.gc();
                            Thread.sleep(100);
                            checkMemoryUsage();
                        }
                        
                        // 使用预计算的相对路径
                        String relativePath = collector.getCachedRelativePath(file.getAbsolutePath());
                        if (StringUtils.isNotBlank(relativePath)) {
                            zipParameters.setFileNameInZip(relativePath);
                        }
                        
                        zipFile.addFile(file, zipParameters);
                    }
                }
                return true;
            } catch (Exception e) {
                LoggerUtil.writeInfoLog("Ecology Backup: 批量处理文件失败: " + e.getMessage());
                if (isRetryableError(e)) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 错误可重试，标记为部分失败");
                    return false;
                }
                LoggerUtil.writeInfoLog("Ecology Backup: 致命错误，终止压缩");
                throw new IllegalStateException("批量处理文件失败: " + e.getMessage(), e);
            }
        }
        
        private boolean processSingleFile(ZipFile zipFile, File file, ZipParameters zipParameters, OptimizedFileCollector collector) {
            try {
                synchronized (zipLock) {
                    String relativePath = collector.getCachedRelativePath(file.getAbsolutePath());
                    if (StringUtils.isNotBlank(relativePath)) {
                        zipParameters.setFileNameInZip(relativePath);
                    }
                    zipFile.addFile(file, zipParameters);
                }
                return true;
            } catch (Exception e) {
                LoggerUtil.writeInfoLog("Ecology Backup: 处理中等文件失败: " + file.getName() + " - " + e.getMessage());
                return isRetryableError(e) ? false : true;
            }
        }
        
        private void processLargeFile(ZipFile zipFile, File file, ZipParameters zipParameters, String basePath) throws IOException {
            LoggerUtil.writeInfoLog("Ecology Backup: 开始处理大文件: " + file.getName() + " (" + FileUtils.byteCountToDisplaySize(file.length()) + ")");
            
            try {
                // The relative path is computed outside the lock because it touches no shared
                // state.
                String relativePath = getRelativePath(basePath, file.getAbsolutePath());
                // 与并行任务共用 zipFile 和 zipParameters，需同一把锁
                synchronized (zipLock) {
                    if (StringUtils.isNotBlank(relativePath)) {
                        zipParameters.setFileNameInZip(relativePath);
                    }
                    zipFile.addFile(file, zipParameters);
                }
                LoggerUtil.writeInfoLog("Ecology Backup: 大文件处理完成: " + file.getName());
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Ecology Backup: 大文件处理失败: " + file.getName());
                throw new IOException("大文件处理失败: " + e.getMessage(), e);
            }
        }
        
        private void waitForCompletion(List<Future<Boolean>> futures) throws IOException {
            int successCount = 0;
            int failCount = 0;
            
            for (Future<Boolean> future : futures) {
                try {
                    if (future.get()) {
                        successCount++;
                    } else {
                        failCount++;
                    }
                } catch (Exception e) {
                    failCount++;
                    LoggerUtil.writeInfoLog("Ecology Backup: 并行任务执行异常: " + e.getMessage());
                    // The first task that threw stops the wait at once, and futures after it are
                    // not examined here.
                    throw new IOException("并行任务执行异常: " + e.getMessage(), e);
                }
            }
            
            LoggerUtil.writeInfoLog(String.format("Ecology Backup: 并行任务完成 - 成功: %d, 失败: %d", successCount, failCount));
            
            // Throws only when failures outnumber successes. Three failed and two succeeded
            // throws; two and two does not. Medium-file tasks that failed without a retryable
            // message have already reported true; a batch task that threw fails at once above.
            if (failCount > successCount) {
                throw new IOException("并行压缩失败任务过多，成功: " + successCount + ", 失败: " + failCount);
            }
        }
        
        /**
         * Same computation as getRelativePathSafely, repeated here because this static nested
         * class cannot call the outer class's instance methods.
         */
        private String getRelativePath(String basePath, String fullPath) {
            try {
                if (StringUtils.isBlank(basePath) || StringUtils.isBlank(fullPath)) {
                    return "";
                }
                
                String normalizedBasePath = Paths.get(basePath).normalize().toString();
                String normalizedFullPath = Paths.get(fullPath).normalize().toString();
                
                if (normalizedFullPath.startsWith(normalizedBasePath)) {
                    String relativePath = normalizedFullPath.substring(normalizedBasePath.length());
                    if (relativePath.startsWith(File.separator) || relativePath.startsWith("/")) {
                        relativePath = relativePath.substring(1);
                    }
                    return relativePath.replace("\\", "/");
                }
                return Paths.get(fullPath).getFileName().toString();
            } catch (Exception e) {
                return Paths.get(fullPath).getFileName().toString();
            }
        }
        
        private void checkMemoryUsage() {
            Runtime runtime = Runtime.getRuntime();
            long usedMemory = runtime.totalMemory() - runtime.freeMemory();
            long maxMemory = runtime.maxMemory();
            double memoryUsagePercent = (double) usedMemory / maxMemory * 100;
            
            // Hysteresis: usage above 80% sets the warning, below 60% clears it, and between the
            // two the flag keeps its last value, so at 70% a set flag stays set.
            if (memoryUsagePercent > 80) {
                memoryWarning = true;
                LoggerUtil.writeInfoLog(String.format(
                    "Ecology Backup: 内存使用率过高: %.1f%%, 已用: %s, 最大: %s",
                    memoryUsagePercent,
                    FileUtils.byteCountToDisplaySize(usedMemory),
                    FileUtils.byteCountToDisplaySize(maxMemory)));
            } else if (memoryUsagePercent < 60) {
                memoryWarning = false;
            }
        }
        
        private boolean isRetryableError(Exception e) {
            String message = e.getMessage();
            if (message == null) return false;
            
            String lowerMessage = message.toLowerCase();
            // Whether an error is retryable is decided only by words in its lower-cased message. A
            // null message is never retryable.
            return lowerMessage.contains("timeout") || 
                   lowerMessage.contains("connection") ||
                   lowerMessage.contains("network") ||
                   lowerMessage.contains("temporarily") ||
                   lowerMessage.contains("busy") ||
                   lowerMessage.contains("locked");
        }
        
        /**
         * Drops queued tasks and waits until running ones have ended.
         */
        private void stopAndAwait() throws InterruptedException {
            executor.shutdownNow();
            // Long.MAX_VALUE nanoseconds is about 292 years, so the wait has no practical limit.
            // shutdownNow also interrupts running tasks.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        }

        public void shutdown() {
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
                try {
                    // Graceful end first: tasks get up to 30 seconds to finish, then shutdownNow
                    // is called. An interrupt while waiting forces shutdownNow and restores the
                    // flag.
                    if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                        executor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    executor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
