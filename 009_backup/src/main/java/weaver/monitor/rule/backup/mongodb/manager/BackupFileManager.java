/*
 * Finds, measures, checks and prunes dated MongoDB backup entries on a remote machine, doing all
 * file access through RemoteFileUtil with either the machine id or the IP. cleanOldBackups first
 * resolves the directory through getActualBackupDirectory, which asks the deployment detector
 * whether MongoDB runs in a container. It then reads the entries from listBackupFiles, newest
 * first, and deletes everything past the retention count, confirming each delete with an existence
 * check. verifyBackupFile checks that a path exists and then looks one level down for .bson or
 * .metadata.json files. Most failures are logged and turned into an empty list, 0.0, false or null
 * instead of being thrown.
 */
package weaver.monitor.rule.backup.mongodb.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.backup.mongodb.detector.MongoDbDeploymentDetector;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * MongoDB备份文件管理器
 * 负责管理备份文件，包括备份大小计算、历史备份清理等功能
 */
public class BackupFileManager {

    /** MongoDB备份文件名前缀 */
    private static final String BACKUP_PREFIX = "mongodb_backup_";

    /** MongoDB备份文件名模式 */
    private static final Pattern BACKUP_FILE_PATTERN = Pattern.compile("^mongodb_backup_.*_(\\d{8}_\\d{6})$");

    /** 容器化部署的默认数据目录 */
    private static final String CONTAINER_DATA_DIR = "data";

    /** 备份目录默认名称 */
    private static final String BACKUP_DIR_NAME = "backup";

    /**
     * Only getActualBackupDirectory uses this detector; it is created once per manager and reused
     * on every clean.
     */
    private final MongoDbDeploymentDetector deploymentDetector = new MongoDbDeploymentDetector();

    /**
     * 获取备份目录中的所有备份文件
     *
     * @param serverInfo 服务器信息
     * @param backupDirectory 备份目录路径
     * @return 备份文件列表，按时间降序排序
     */
    public List<BackupFileInfo> listBackupFiles(ServerInfo serverInfo, String backupDirectory) {
        // This log call reads serverInfo.getMachineInfo() before the try block, so a null
        // serverInfo or machine info is thrown to the caller rather than logged.
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]扫描备份目录：%s",
            serverInfo.getMachineInfo().getIp(), backupDirectory));

        // The result stays empty when the listing has no entries or when the listing call throws,
        // so callers get an empty list rather than null.
        List<BackupFileInfo> backupFiles = new ArrayList<>();

        try {
            // 获取目录中的所有文件
            List<String> fileNames = RemoteFileUtil.fileList(backupDirectory, serverInfo.getMachineInfo().getId());
            // A null listing and an empty listing are treated alike.
            if (fileNames == null || fileNames.isEmpty()) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份目录中无文件",
                    serverInfo.getMachineInfo().getIp()));
                return backupFiles;
            }

            // 解析备份文件信息
            for (String fileName : fileNames) {
                // The prefix test is only a cheap filter; createBackupFileInfo applies the full
                // pattern, and names that pass here but fail the pattern come back null and are
                // dropped.
                if (StringUtils.isNotBlank(fileName) && fileName.startsWith(BACKUP_PREFIX)) {
                    BackupFileInfo fileInfo = createBackupFileInfo(fileName, backupDirectory, serverInfo);
                    if (fileInfo != null) {
                        backupFiles.add(fileInfo);
                    }
                }
            }

            // 按时间戳降序排序（最新的在前面）
            backupFiles.sort((a, b) -> b.getTimestamp().compareTo(a.getTimestamp()));

            // At this point the list is sorted descending by the captured digit string; the
            // strings all have the same 8_6 digit shape, so comparing them character by character
            // gives the same order as comparing them as numbers.
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]找到%d个备份文件",
                serverInfo.getMachineInfo().getIp(), backupFiles.size()));

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]扫描备份文件失败：%s",
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
        }

        return backupFiles;
    }

    /**
     * 创建备份文件信息对象
     *
     * @param fileName 文件名
     * @param backupDirectory 备份目录
     * @param serverInfo 服务器信息
     * @return 备份文件信息对象
     */
    private BackupFileInfo createBackupFileInfo(String fileName, String backupDirectory, ServerInfo serverInfo) {
        try {
            // The directory and name are joined with the separator of the local JVM, not of the
            // remote machine.
            String filePath = backupDirectory + File.separator + fileName;

            // 解析文件名
            Matcher matcher = BACKUP_FILE_PATTERN.matcher(fileName);
            // matches() needs the whole name to fit, so "mongodb_backup_orders_12345678_123456"
            // captures "12345678_123456", while the same name with a ".tar.gz" suffix is rejected
            // and yields null.
            if (!matcher.matches()) {
                return null;
            }

            String timestamp = matcher.group(1);

            // 获取文件大小（GB）
            double sizeGB = 0.0;
            try {
                // The size is looked up by IP, while the listing in listBackupFiles used the
                // machine id.
                Long fileSizeBytes = RemoteFileUtil.getFileSizeByIp(serverInfo.getMachineInfo().getIp(), filePath);
                // A null, zero or negative size leaves 0.0; for example, 1610612736 bytes divided
                // by 1073741824 gives 1.5 GB.
                if (fileSizeBytes != null && fileSizeBytes > 0) {
                    sizeGB = fileSizeBytes / (1024.0 * 1024.0 * 1024.0);
                }
            } catch (Exception e) {
                // A failed size lookup is only logged, so the entry is still returned with size
                // 0.0.
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 获取文件[%s]大小失败：%s", fileName, e.getMessage()));
            }

            // 以当前时间作为修改时间
            long lastModified = System.currentTimeMillis();

            // lastModified holds the time of this scan, not a time read from the remote file, so
            // ordering and retention rely on the parsed timestamp instead.
            return new BackupFileInfo(filePath, fileName, sizeGB, timestamp, lastModified);

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 创建备份文件信息失败：%s", fileName));
            // Returning null tells listBackupFiles to skip this name, not to abort the scan.
            return null;
        }
    }

    /**
     * 计算备份文件大小
     *
     * @param serverInfo 服务器信息
     * @param backupPath 备份文件路径
     * @return 备份文件大小（GB），无法获取时为0
     */
    public double calculateBackupSize(ServerInfo serverInfo, String backupPath) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]计算备份文件大小：%s",
            serverInfo.getMachineInfo().getIp(), backupPath));

        try {
            // 作为文件获取大小
            Long fileSizeBytes = RemoteFileUtil.getFileSizeByIp(serverInfo.getMachineInfo().getIp(), backupPath);
            // An empty file and a failed lookup both end in 0.0, so callers cannot tell them
            // apart; for example, 524288000 bytes is logged as 0.49GB.
            if (fileSizeBytes != null && fileSizeBytes > 0) {
                double sizeGB = fileSizeBytes / (1024.0 * 1024.0 * 1024.0);
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份文件大小：%.2fGB (%d字节)",
                    serverInfo.getMachineInfo().getIp(), sizeGB, fileSizeBytes));
                return sizeGB;
            }

            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]无法获取备份文件大小",
                serverInfo.getMachineInfo().getIp()));
            return 0.0;

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]计算备份文件大小失败：%s",
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return 0.0;
        }
    }

    /**
     * 清理旧备份文件
     * 保留最新的maxBackupCount个备份，删除其余的
     *
     * @param serverInfo 服务器信息
     * @param backupDirectory 备份目录
     * @param maxBackupCount 最大保留备份数量
     * @return 是否清理成功
     */
    public boolean cleanOldBackups(ServerInfo serverInfo, String backupDirectory, int maxBackupCount) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]开始清理旧备份，最大保留数量：%d",
            serverInfo.getMachineInfo().getIp(), maxBackupCount));

        try {
            // 首先获取实际的备份目录路径
            String actualBackupDirectory = getActualBackupDirectory(serverInfo, backupDirectory);

            List<BackupFileInfo> backupFiles = listBackupFiles(serverInfo, actualBackupDirectory);

            // With maxBackupCount 0, any non-empty list goes on to deletion of every entry; a
            // negative count makes subList throw, which is caught below and returns false.
            if (backupFiles.size() <= maxBackupCount) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]当前备份数量[%d]未超过限制[%d]，无需清理",
                    serverInfo.getMachineInfo().getIp(), backupFiles.size(), maxBackupCount));
                return true;
            }

            // 需要删除的备份数量
            int filesToDelete = backupFiles.size() - maxBackupCount;
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]需要删除%d个旧备份文件",
                serverInfo.getMachineInfo().getIp(), filesToDelete));

            // 删除最旧的备份文件（列表末尾的文件）
            List<BackupFileInfo> filesToRemove = backupFiles.subList(maxBackupCount, backupFiles.size());

            // The sublist is a view of the newest-first list from index maxBackupCount to the end,
            // so it holds the oldest entries; with 7 entries and a limit of 5, indices 5 and 6 are
            // deleted.
            for (BackupFileInfo fileInfo : filesToRemove) {
                if (deleteBackupFile(serverInfo, fileInfo.getFilePath())) {
                    LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]删除旧备份文件：%s",
                        serverInfo.getMachineInfo().getIp(), fileInfo.getFileName()));
                } else {
                    LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]删除旧备份文件失败：%s",
                        serverInfo.getMachineInfo().getIp(), fileInfo.getFileName()));
                }
            }

            // A failed delete of a single file is only logged, so true means the pass finished,
            // not that every file was removed; only an exception gives false.
            return true;

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]清理旧备份失败：%s",
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return false;
        }
    }

    /**
     * 删除备份文件
     *
     * @param serverInfo 服务器信息
     * @param filePath 备份文件路径
     * @return 是否删除成功
     */
    private boolean deleteBackupFile(ServerInfo serverInfo, String filePath) {
        try {
            // The result of the delete call is not used; success is judged only by the existence
            // check that follows.
            RemoteFileUtil.deleteFileForMachineId(filePath, serverInfo.getMachineInfo().getId());
            // 验证文件是否还存在来确认删除结果
            return !RemoteFileUtil.existsForMachineId(filePath, serverInfo.getMachineInfo().getId());
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 删除备份文件失败[%s]：%s",
                filePath, e.getMessage()));
            return false;
        }
    }

    /**
     * 验证备份文件完整性
     *
     * @param serverInfo 服务器信息
     * @param backupPath 备份文件路径
     * @return 备份文件是否完整
     */
    public boolean verifyBackupFile(ServerInfo serverInfo, String backupPath) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]验证备份文件：%s",
            serverInfo.getMachineInfo().getIp(), backupPath));

        try {
            // 检查路径是否存在（可能是目录或文件）
            boolean pathExists = RemoteFileUtil.existsForMachineId(backupPath, serverInfo.getMachineInfo().getId());
            if (!pathExists) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份路径不存在：%s",
                    serverInfo.getMachineInfo().getIp(), backupPath));
                return false;
            }

            // 对于目录备份，检查是否包含BSON文件和元数据
            boolean hasValidBackup = verifyMongoDbBackupContent(serverInfo, backupPath);

            // A path counts as valid only when verifyMongoDbBackupContent finds a database entry
            // with BSON or metadata files inside it.
            if (hasValidBackup) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份文件验证成功",
                    serverInfo.getMachineInfo().getIp()));
                return true;
            } else {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份目录存在但内容无效",
                    serverInfo.getMachineInfo().getIp()));
                return false;
            }

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]验证备份文件失败：%s",
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return false;
        }
    }

    /**
     * 验证MongoDB备份内容是否有效
     * 检查备份目录是否包含MongoDB备份所需的文件结构
     *
     * @param serverInfo 服务器信息
     * @param backupPath 备份文件路径
     * @return 备份内容是否有效
     */
    private boolean verifyMongoDbBackupContent(ServerInfo serverInfo, String backupPath) {
        try {
            // 检查备份目录是否包含子目录和文件
            List<String> fileList = RemoteFileUtil.fileList(backupPath, serverInfo.getMachineInfo().getId());
            // A null or empty listing of the backup path counts as invalid content.
            if (fileList == null || fileList.isEmpty()) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份目录为空：%s",
                    serverInfo.getMachineInfo().getIp(), backupPath));
                return false;
            }

            // 检查是否有数据库备份目录（通常包含数据库名称）
            boolean hasDatabase = false;
            for (String fileName : fileList) {
                // Blank names and names starting with a dot are skipped and never listed.
                if (!StringUtils.isNotBlank(fileName) || fileName.startsWith(".")) {
                    continue;
                }

                // 检查是否是数据库备份目录
                String subPath = backupPath + "/" + fileName;
                // Each visible entry is listed with "/" as the separator; it counts as a database
                // backup when its listing has a name ending in ".bson" or ".metadata.json", and
                // the search goes only this one level deep.
                if (RemoteFileUtil.existsForMachineId(subPath, serverInfo.getMachineInfo().getId())) {
                    // 检查子目录是否包含BSON文件
                    List<String> subFileList = RemoteFileUtil.fileList(subPath, serverInfo.getMachineInfo().getId());
                    if (subFileList != null) {
                        for (String subFile : subFileList) {
                            if (subFile.endsWith(".bson") || subFile.endsWith(".metadata.json")) {
                                hasDatabase = true;
                                break;
                            }
                        }
                    }
                }

                // The first match ends the outer loop too, so later entries are not listed.
                if (hasDatabase) {
                    break;
                }
            }

            if (hasDatabase) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份内容验证成功，包含有效的数据库备份",
                    serverInfo.getMachineInfo().getIp()));
                return true;
            } else {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份目录未包含有效的MongoDB备份文件",
                    serverInfo.getMachineInfo().getIp()));
                return false;
            }

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]验证备份内容时发生异常：%s",
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return false;
        }
    }

    /**
     * 获取实际备份目录路径
     * 根据部署类型确定备份路径
     *
     * @param serverInfo 服务器信息
     * @param configBackupDirectory 配置中的备份路径
     * @return 实际备份目录路径
     */
    private String getActualBackupDirectory(ServerInfo serverInfo, String configBackupDirectory) {
        try {
            // 检测部署类型
            MongoDbDeploymentDetector.BackupCommand backupCommand =
                deploymentDetector.detectAndGenerateBackupCommand(serverInfo, "temp_detection");

            // The "temp_detection" name is passed only to obtain the deployment type; the rest of
            // the generated command is not used here.
            MongoDbDeploymentDetector.DeploymentType deploymentType = backupCommand.getDeploymentType();
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]检测到部署类型：%s",
                serverInfo.getMachineInfo().getIp(), deploymentType.getDescription()));

            // 如果是容器化部署，使用安装路径下的宿主机映射路径
            if (deploymentType == MongoDbDeploymentDetector.DeploymentType.CONTAINER) {
                String installPath = serverInfo.getInstallPath();
                // A container deployment with a blank install path falls through to the configured
                // directory.
                if (StringUtils.isNotBlank(installPath)) {
                    String containerBackupPath = buildContainerBackupPath(installPath);
                    LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]容器化部署，使用宿主机映射路径：%s",
                        serverInfo.getMachineInfo().getIp(), containerBackupPath));
                    return containerBackupPath;
                }
            }

            // 其他情况使用配置路径
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]使用默认备份路径：%s",
                serverInfo.getMachineInfo().getIp(), configBackupDirectory));
            return configBackupDirectory;

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]部署类型检测异常，降级使用默认路径：%s。异常详情：%s",
                serverInfo.getMachineInfo().getIp(), configBackupDirectory, e.getMessage()));
            // Any failure during detection, including a null command or type, gives back the
            // configured directory, so cleanup still runs on that path.
            return configBackupDirectory;
        }
    }

    /**
     * 构建容器化部署的备份路径
     *
     * @param installPath MongoDB安装路径（对应的宿主机路径）
     * @return 备份路径
     */
    private String buildContainerBackupPath(String installPath) {
        // For example, "/opt/mongo" becomes "/opt/mongo/data/backup" on a JVM that uses "/", and a
        // trailing separator in "/opt/mongo/" is not doubled.
        StringBuilder pathBuilder = new StringBuilder(installPath);
        if (!installPath.endsWith(File.separator)) {
            pathBuilder.append(File.separator);
        }
        pathBuilder.append(CONTAINER_DATA_DIR).append(File.separator).append(BACKUP_DIR_NAME);
        return pathBuilder.toString();
    }

    /**
     * 备份文件信息类
     */
    public static class BackupFileInfo {
        /**
         * filePath joins the scanned directory and the file name, and cleanOldBackups passes it to
         * the delete call.
         */
        private final String filePath;
        private final String fileName;
        /**
         * sizeGB is 0.0 when the size lookup failed or returned no positive byte count.
         */
        private final double sizeGB;
        /**
         * timestamp is the digit group captured by the file-name pattern and is the only sort key
         * used for retention.
         */
        private final String timestamp;
        /**
         * lastModified holds the scan time in epoch milliseconds, set by createBackupFileInfo
         * rather than read from the file.
         */
        private final long lastModified;

        public BackupFileInfo(String filePath, String fileName, double sizeGB, String timestamp, long lastModified) {
            this.filePath = filePath;
            this.fileName = fileName;
            this.sizeGB = sizeGB;
            this.timestamp = timestamp;
            this.lastModified = lastModified;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getFileName() {
            return fileName;
        }

        public double getSizeGB() {
            return sizeGB;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public long getLastModified() {
            return lastModified;
        }

        @Override
        public String toString() {
            // The size is rounded to two decimals for display only; getSizeGB keeps the full
            // value.
            return String.format("备份文件[%s]: 大小=%.2fGB, 时间=%s", fileName, sizeGB, timestamp);
        }
    }
}
