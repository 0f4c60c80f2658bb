/*
 * Keeps the backup schedule for one MongoDB server, which is the last backup time, its size and
 * the next due time, in a properties file named after the server IP. The constructor loads that
 * file. shouldBackup decides whether a backup is due. After a backup, updateBackupInfo records the
 * size, computes the next 02:00 slot from the size tier and writes the file. Saving writes a .tmp
 * file and then moves it over the old file. The class also builds the backup directory under the
 * install path and timestamped backup directory names.
 */
package weaver.monitor.rule.backup.mongodb.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * MongoDB备份配置管理类
 * 基于文件大小的自动备份策略和备份配置管理
 */
public class MongoDbBackupConfig {
    
    /**
     * Dots in the IP become underscores, so IP a.b.c.d maps to
     * mongodb_backup_config_a_b_c_d.properties.
     */
    private static final String CONFIG_FILE_PREFIX = "mongodb_backup_config_";
    private static final String BACKUP_DIR_NAME = "backup";
    private static final String CONFIG_DIR_NAME = "mongodbBackup";
    /**
     * This compact pattern is used for lastBackupTime and for backup directory names;
     * nextBackupTime is instead stored in ISO form.
     */
    private static final DateTimeFormatter BACKUP_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    
    // 备份频率阈值设置（基于文件大小）
    private static final double SMALL_FILE_THRESHOLD = 1.0;    // 小于1GB：每日备份
    /**
     * The tiers are under 1.0 GB, then 1.0 up to but not including 5.0 GB, then 5.0 GB and above;
     * getBackupFrequencyDescription repeats the same bounds.
     */
    private static final double LARGE_FILE_THRESHOLD = 5.0;    // 大于5GB：每周备份
    /**
     * Only exposed through getters; no logic in this class reads this constant or
     * MAX_BACKUP_COUNT.
     */
    private static final double MIN_DISK_SPACE_GB = 10.0;      // 最小磁盘空间要求(GB)
    private static final int MAX_BACKUP_COUNT = 7;             // 最多保留备份数量
    
    private final String serverIp;
    private final String mongoInstallPath;
    /**
     * An empty value means no backup has been recorded, and shouldBackup then returns true.
     */
    private String lastBackupTime;
    private double lastBackupSizeGB;
    /**
     * Null means no schedule, and shouldBackup then returns true.
     */
    private LocalDateTime nextBackupTime;
    
    /**
     * 构造函数
     * 
     * @param serverIp 服务器IP地址
     * @param mongoInstallPath MongoDB安装路径
     */
    public MongoDbBackupConfig(String serverIp, String mongoInstallPath) {
        // The defaults set below are overwritten by loadConfigFromFile when a readable file
        // exists.
        this.serverIp = serverIp;
        this.mongoInstallPath = mongoInstallPath;
        
        // 初始化默认值
        this.lastBackupTime = "";
        this.lastBackupSizeGB = 0.0;
        this.nextBackupTime = null;
        
        // 从配置文件加载配置
        loadConfigFromFile();
    }
    
    /**
     * 计算下次备份时间（基于备份大小的频率策略）
     * 策略：
     * - 小于1GB：每日检查备份
     * - 1-5GB：每3天检查一次备份
     * - 大于5GB：每周日检查备份
     * 
     * @param backupSizeGB 当前备份大小(GB)
     * @return 下次备份时间
     */
    public LocalDateTime calculateNextBackupTime(double backupSizeGB) {
        LocalDateTime now = LocalDateTime.now();
        // The base slot is 02:00 today. Any time from 02:00:00 onward, including 02:00 itself,
        // moves it to 02:00 tomorrow, while 01:30 keeps it today.
        LocalDateTime nextBackup = now.withHour(2).withMinute(0).withSecond(0).withNano(0);
        
        // 如果当前时间已经过了今日的备份时间，则安排到明天
        if (now.getHour() >= 2) {
            // Example: Monday 10:00 gives Tuesday 02:00; a 3 GB backup then adds two days and
            // lands on Thursday 02:00.
            nextBackup = nextBackup.plusDays(1);
        }
        
        // 根据备份大小调整下次备份时间
        if (backupSizeGB < SMALL_FILE_THRESHOLD) {
            // 小于1GB：最近的一次备份时间点
            return nextBackup;
        } else if (backupSizeGB < LARGE_FILE_THRESHOLD) {
            // 1-5GB：在最近的备份时间点上再推迟两天
            return nextBackup.plusDays(2);
        } else {
            // 大于5GB：下周日备份
            int daysUntilSunday = 7 - nextBackup.getDayOfWeek().getValue();
            // getValue runs from Monday=1 to Sunday=7, so a Wednesday slot adds 4 days to reach
            // Sunday. A slot already on Sunday would give 0, so it is pushed a full week.
            if (daysUntilSunday == 0) {
                daysUntilSunday = 7; // 如果已经是周日，安排到下周日
            }
            // The weekly tier can therefore be up to eight days away: from Saturday after 02:00
            // the slot becomes Sunday, and that moves on to the next Sunday.
            return nextBackup.plusDays(daysUntilSunday);
        }
    }
    
    /**
     * 判断是否应该进行备份检查（基于文件大小和时间）
     * 
     * @return 是否应该备份
     */
    public boolean shouldBackup() {
        // 首次备份检查
        if (lastBackupTime == null || lastBackupTime.trim().isEmpty()) {
            // A blank last time forces a backup even if a next time was loaded.
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s] 首次备份检查：需要执行备份", serverIp));
            return true;
        }
        
        // 检查下次备份时间
        if (nextBackupTime == null) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s] 下次备份时间未设置：需要执行备份", serverIp));
            return true;
        }
        
        LocalDateTime now = LocalDateTime.now();
        // Due at or after the scheduled instant, so an exact match also counts.
        boolean shouldBackup = now.isAfter(nextBackupTime) || now.isEqual(nextBackupTime);
        
        if (shouldBackup) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s] 到达备份时间：%s，当前时间：%s",
                    serverIp, 
                    nextBackupTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                    now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        }
        
        return shouldBackup;
    }
    
    /**
     * 更新备份信息（基于文件大小的策略）
     * 
     * @param backupSizeGB 备份大小(GB)
     */
    public void updateBackupInfo(double backupSizeGB) {
        // Only the emptiness of this value matters to shouldBackup; the formatted text is for logs
        // and the saved file.
        this.lastBackupTime = LocalDateTime.now().format(BACKUP_TIME_FORMAT);
        this.lastBackupSizeGB = backupSizeGB;
        this.nextBackupTime = calculateNextBackupTime(backupSizeGB);
        
        // A failed save is logged inside and not thrown, so the in-memory schedule is updated even
        // when the file is not.
        saveConfigToFile();
        
        // calculateNextBackupTime never returns null, so formatting here cannot fail on a null.
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s] 备份信息已更新：大小=%.2fGB, 下次备份时间=%s",
                serverIp, backupSizeGB, nextBackupTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
    }
    
    /**
     * 获取备份文件存放目录
     * 
     * @return 备份目录路径
     */
    public String getBackupDirectory() {
        String backupDir = mongoInstallPath;
        // A trailing separator is not doubled: "/opt/mongo/" and "/opt/mongo" both give
        // "/opt/mongo/backup".
        if (!backupDir.endsWith(File.separator)) {
            backupDir += File.separator;
        }
        backupDir += BACKUP_DIR_NAME;
        return backupDir;
    }
    
    /**
     * 生成带时间戳的备份目录名
     * 
     * @return 备份目录名
     */
    public String generateBackupFileName() {
        String timestamp = LocalDateTime.now().format(BACKUP_TIME_FORMAT);
        // Gives mongodb_backup_, then the IP with underscores, then a timestamp down to the
        // second, so two calls in the same second return the same name.
        String dirName = String.format("mongodb_backup_%s_%s", 
                serverIp.replace(".", "_"), timestamp);
        
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s] 生成备份目录名: %s", serverIp, dirName));
        return dirName;
    }
    
    /**
     * 从文件加载配置
     */
    private void loadConfigFromFile() {
        String configFilePath = getConfigFilePath();
        Properties properties = new Properties();
        
        try {
            Path configPath = Paths.get(configFilePath);
            // A missing file is the first-run case: defaults leave lastBackupTime empty, so the
            // first shouldBackup returns true.
            if (!Files.exists(configPath)) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]配置文件不存在，使用默认配置: %s", 
                        serverIp, configFilePath));
                initializeDefaultValues();
                return;
            }
            
            try (InputStream inputStream = Files.newInputStream(configPath);
                 InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                // Missing keys fall back to the defaults below; an unparsable size is reset to 0.0
                // without failing the load.
                properties.load(reader);
                
                // 读取配置值
                String loadedLastBackupTime = properties.getProperty("lastBackupTime", "");
                String loadedLastBackupSizeGB = properties.getProperty("lastBackupSizeGB", "0.0");
                String loadedNextBackupTime = properties.getProperty("nextBackupTime", "");
                
                // 设置最终值
                this.lastBackupTime = loadedLastBackupTime;
                
                try {
                    this.lastBackupSizeGB = Double.parseDouble(loadedLastBackupSizeGB);
                } catch (NumberFormatException e) {
                    this.lastBackupSizeGB = 0.0;
                    LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 解析lastBackupSizeGB失败，使用默认值: %s", loadedLastBackupSizeGB));
                }
                
                // An unreadable time becomes null, which makes shouldBackup request a backup.
                this.nextBackupTime = parseLocalDateTime(loadedNextBackupTime);
                
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 成功加载服务器[%s]的备份配置 - 上次备份时间: %s, 备份大小: %.2fGB, 下次备份时间: %s",
                        serverIp, lastBackupTime, lastBackupSizeGB, 
                        nextBackupTime != null ? nextBackupTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : "未设置"));
                
            }
            
        } catch (IOException e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 读取服务器[%s]配置文件失败: %s，使用默认配置", serverIp, e.getMessage()));
            initializeDefaultValues();
        }
    }
    
    /**
     * 初始化默认值
     */
    private void initializeDefaultValues() {
        this.lastBackupTime = "";
        this.lastBackupSizeGB = 0.0;
        this.nextBackupTime = null;
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]已初始化默认配置值", serverIp));
    }
    
    /**
     * 保存配置到文件
     */
    private void saveConfigToFile() {
        // A failure to create the directory is only logged; the write below then fails and is
        // handled by the catches.
        ensureConfigDirectoryExists();
        
        String configFilePath = getConfigFilePath();
        Path configPath = Paths.get(configFilePath);
        // The temp file sits beside the target, so the move stays within one directory.
        Path tempPath = Paths.get(configFilePath + ".tmp");
        
        Properties properties = new Properties();
        try {
            // 设置配置值
            properties.setProperty("lastBackupTime", safeString(lastBackupTime));
            properties.setProperty("lastBackupSizeGB", String.valueOf(lastBackupSizeGB));
            // toString gives the ISO-8601 form that LocalDateTime.parse reads back in
            // parseLocalDateTime; changing this format would break loading.
            properties.setProperty("nextBackupTime", safeString(nextBackupTime != null ? nextBackupTime.toString() : null));
            
            // 写入临时文件
            try (OutputStream outputStream = Files.newOutputStream(tempPath);
                 OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
                // The custom header comes first; properties.store then adds its own date comment
                // line before the keys.
                writer.write(buildConfigFileHeader());
                properties.store(writer, null);
            }
            
            // 用临时文件替换原文件
            Files.move(tempPath, configPath, StandardCopyOption.REPLACE_EXISTING);
            logConfigSaveSuccess(configFilePath);
            
        } catch (AccessDeniedException e) {
            // AccessDeniedException and NoSuchFileException are subclasses of IOException, so
            // their catches must come before the general one. Every path deletes the leftover temp
            // file and leaves the previous config unchanged.
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]配置文件权限不足: %s", serverIp, e.getMessage()));
            cleanupTempFile(tempPath);
        } catch (NoSuchFileException e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]配置目录不存在: %s", serverIp, e.getMessage()));
            cleanupTempFile(tempPath);
        } catch (IOException e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 保存服务器[%s]配置文件失败: %s", serverIp, e.getMessage()));
            cleanupTempFile(tempPath);
        }
    }
    
    /**
     * 安全地将字符串转换为有效值，避免null值
     */
    private String safeString(String value) {
        // Properties.setProperty rejects null values, so null is stored as an empty string.
        return value != null ? value : "";
    }
    
    /**
     * 构建配置文件头注释
     */
    private String buildConfigFileHeader() {
        StringBuilder header = new StringBuilder();
        header.append(String.format("# MongoDB备份配置 - 服务器IP: %s%n", serverIp));
        header.append(String.format("# 配置文件生成时间: %s%n", 
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        header.append(String.format("# MongoDB安装路径: %s%n%n", mongoInstallPath));
        return header.toString();
    }
    
    /**
     * 记录配置保存成功日志
     */
    private void logConfigSaveSuccess(String configFilePath) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 成功保存服务器[%s]的备份配置到文件: %s", serverIp, configFilePath));
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 配置详情 - 上次备份时间: %s, 备份大小: %.2fGB, 下次备份时间: %s",
                safeString(lastBackupTime), lastBackupSizeGB, 
                nextBackupTime != null ? nextBackupTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : "未设置"));
    }
    
    /**
     * 清理临时文件
     */
    private void cleanupTempFile(Path tempPath) {
        try {
            // deleteIfExists does nothing if the temp file was never created, such as when opening
            // the stream failed.
            Files.deleteIfExists(tempPath);
        } catch (IOException cleanupException) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 清理临时文件失败: %s", cleanupException.getMessage()));
        }
    }
    
    // Getter方法
    public String getServerIp() { return serverIp; }
    public String getMongoInstallPath() { return mongoInstallPath; }
    public double getLastBackupSizeGB() { return lastBackupSizeGB; }
    public LocalDateTime getNextBackupTime() { return nextBackupTime; }
    public double getMinDiskSpaceGB() { return MIN_DISK_SPACE_GB; }
    public int getMaxBackupCount() { return MAX_BACKUP_COUNT; }
    
    /**
     * 获取备份频率描述
     * 
     * @param backupSizeGB 备份大小
     * @return 频率描述
     */
    public String getBackupFrequencyDescription(double backupSizeGB) {
        // The bounds match calculateNextBackupTime, so the text stays true only if both are
        // changed together.
        if (backupSizeGB < SMALL_FILE_THRESHOLD) {
            return "每日备份（文件<1GB）";
        } else if (backupSizeGB < LARGE_FILE_THRESHOLD) {
            return "每3天备份（文件1-5GB）";
        } else {
            return "每周备份（文件>5GB）";
        }
    }
    
    // ==================== 私有辅助方法 ====================
    
    /**
     * 生成配置文件路径
     */
    private String getConfigFilePath() {
        // No separator is added between CONFIG_PATH and the directory name, so the path is as
        // intended only when CONFIG_PATH ends with one.
        String configDir = ConfigPath.CONFIG_PATH + CONFIG_DIR_NAME + File.separator;
        String fileName = CONFIG_FILE_PREFIX + serverIp.replace(".", "_") + ".properties";
        return configDir + fileName;
    }
    
    /**
     * 确保配置目录存在
     */
    private void ensureConfigDirectoryExists() {
        try {
            // This must name the same directory that getConfigFilePath uses, without its trailing
            // separator.
            String configDir = ConfigPath.CONFIG_PATH + CONFIG_DIR_NAME;
            Path dirPath = Paths.get(configDir);
            if (!Files.exists(dirPath)) {
                Files.createDirectories(dirPath);
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 创建配置目录: %s", configDir));
            }
        } catch (IOException e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 创建配置目录失败: %s", e.getMessage()));
        }
    }
    
    /**
     * 解析时间字符串
     */
    private LocalDateTime parseLocalDateTime(String timeStr) {
        if (timeStr == null || timeStr.trim().isEmpty()) {
            return null;
        }
        
        try {
            // Expects the ISO-8601 text that saveConfigToFile writes. Any parse error yields null
            // instead of an exception.
            return LocalDateTime.parse(timeStr);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 解析时间字符串失败: %s, error: %s", timeStr, e.getMessage()));
            return null;
        }
    }
}
