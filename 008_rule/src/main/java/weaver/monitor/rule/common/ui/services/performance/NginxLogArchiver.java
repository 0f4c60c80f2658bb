/*
 * Removes leftover entries from a directory: deleteFolders lists it once and deletes each direct
 * child whose name fits isTargetFolder. Matched directories are emptied through the recursive
 * deleteFolder, and other matched entries go through deleteFile. clearDirtyDir points this at the
 * process working directory, and each failed deletion is logged while the scan goes on.
 */
package weaver.monitor.rule.common.ui.services.performance;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.util.ContainerUtil;

public class NginxLogArchiver {
    /** 日志处理 */
    private final static Logger logger = Logger.getLogger(NginxLogArchiver.class);

    private static String nginxLogFile = "";

    private static String archiveDir = "";

    public static void archiveNginxLog() throws IOException {
        // windows下不处理
        if (SystemUtils.IS_OS_WINDOWS) {
            return;
        }
        // docker下不执行
        if (ContainerUtil.isContainerDeploy()) {
            return;
        }
    }
    public void clearDirtyDir() {
        String currentDir = System.getProperty("user.dir");
        deleteFolders(currentDir);
    }
    /**
     * A missing path or a non-directory is logged and left alone. Matching subdirectories are
     * handled in the first pass and matching non-directories in the second, both over the same
     * listing taken at the start.
     */
    public static void deleteFolders(String directoryPath) {
        // 获取指定路径的文件夹对象
        File directory = new File(directoryPath);
        // 检查路径是否存在并是一个目录
        if (!directory.exists() || !directory.isDirectory()) {
            logger.error("指定路径不是目录或不存在: " + directoryPath);
            return;
        }

        // 获取目录下的所有文件和文件夹
        File[] files = directory.listFiles();
        // listFiles gives null on an I/O error, and the call then deletes nothing.
        if (files == null) {
            return;
        }
        // 遍历目录，只删除符合条件的文件夹
        for (File file : files) {
            if (file.isDirectory()) {
                String folderName = file.getName();
                // 检查文件夹名称是否符合条件
                if (isTargetFolder(folderName)) {
                    deleteFolder(file);
                    logger.info("已删除文件夹: " + file.getAbsolutePath());
                }
            }
        }
        for (File file : files) {
            if (!file.isDirectory()) {
                String fileName = file.getName();
                // 检查文件名称是否符合条件
                if (isTargetFolder(fileName)) {
                    deleteFile(file);
                    logger.info("已删除文件: " + file.getAbsolutePath());
                }
            }
        }
    }
    /**
     * The whole name must match: either eight digits starting with 2024 or 2025, such as 20240315
     * (20230315 and 2024031 fail), or the fixed log prefix followed by anything and ending in
     * .zip.
     */
    private static boolean isTargetFolder(String folderName) {
        // 使用正则表达式检查文件夹名称
        return Pattern.matches("^(?:(2024|2025)\\d{4}|nginx-access-log.*\\.zip)$",folderName);
    }
    // 递归删除文件夹及其内容
    private static void deleteFolder(File folder) {
        // Children are removed first because Files.delete fails on a non-empty directory; a child
        // that cannot be deleted leaves its parent non-empty, so the parent's delete fails as well
        // and is logged.
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteFolder(file); // 递归删除子文件或子文件夹
                }
            }
        }

        try {
            Files.delete(folder.toPath()); // 删除文件或空文件夹
        } catch (IOException e) {
            logger.error("删除失败: " + folder.getAbsolutePath());
            logger.error(e.getMessage(),e);
        }
    }
    public static void deleteFile(File file) {
        try {
            Files.delete(file.toPath());
            logger.info("文件删除成功: " + file.getAbsolutePath());
        } catch (IOException e) {
            logger.error("文件删除失败: " + file.getAbsolutePath());
            logger.error(e.getMessage());
        }
    }

}
