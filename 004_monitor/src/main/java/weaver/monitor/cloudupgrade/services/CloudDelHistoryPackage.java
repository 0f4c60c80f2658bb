/*
 * Housekeeping for the cloud upgrade working directories: it removes old downloaded files and old
 * extracted task folders, moves matching folders from one directory to another, and prunes old
 * folders or files under a path the caller gives. Each static method works on the file system by
 * itself, shares no state with the others, and reports through CloudUpgradeLogger. Age is judged
 * by comparing lastModified with a cutoff taken from the clock at call time. Only direct children
 * of the given directory are examined, and the recursive copy and delete work is left to the rule
 * upgrade FileUtils.
 */
package weaver.monitor.cloudupgrade.services;

import java.io.File;
import java.io.IOException;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;

public class CloudDelHistoryPackage {

    /**
     * The cutoff is a fixed millisecond offset before now, and an entry counts as old when its
     * lastModified is strictly below it. A directory that is missing is skipped and the method
     * still returns true, so true means only that no exception escaped.
     */
    public static boolean deleteHistoryPackage() {
        Long tenDaysTime = System.currentTimeMillis() - 1123200000L;


        try {

            File downloadDir = new File(CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH);
            if (null != downloadDir && downloadDir.isDirectory()) {
                CloudUpgradeLogger.info("开始" +
                        "清理 e-monitor/cloudversionupgrade/download下文件,保留十天内");
                File[] downloadFiles = downloadDir.listFiles();
                if (null != downloadFiles && downloadFiles.length > 0) {
                    for (File file : downloadFiles) {
                        // Only plain files are removed in this pass, and subfolders of the
                        // download directory are left alone. The result of delete is not checked,
                        // so a file that cannot be removed stays in place and the loop moves on.
                        if (file.isFile() && tenDaysTime > file.lastModified()) {
                            CloudUpgradeLogger.info("--删除十天前的文件" + file.getName());
                            file.delete();
                        }
                    }
                }

            }
            File unzipTempDir = new File(CloudConstant.CLOUD_UPGRADE_UNZIP_PATH);
            if (null != unzipTempDir && unzipTempDir.isDirectory()) {
                CloudUpgradeLogger.info("--开始清理" +
                        "主节点e-monitor/cloudversionupgrade/unziptemp下历史文件信息，保留十天内");
                File[] taskDirs = unzipTempDir.listFiles();
                if (null != taskDirs && taskDirs.length > 0) {
                    for (File dir : taskDirs) {
                        // Unlike the download pass, this pass looks only at subfolders and removes
                        // each one as a whole tree, so loose files in unziptemp remain.
                        if (dir.isDirectory() && tenDaysTime > dir.lastModified()) {
                            weaver.monitor.rule.common.upgrade.util.FileUtils.deleteDirectory(dir);
                            CloudUpgradeLogger.info("--删除十天前unziptemp下的文件夹信息" + dir.getName());
                        }
                    }
                }

            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            CloudUpgradeLogger.info("--删除文件夹信息异常:" + e.toString());
            return false;
        }

    }
    /**
     * Moves each child folder of sourceDirPath whose name ends with prefix into targetDirPath
     * under the same name, by copying it and then deleting the source. For example, with prefix
     * "_bak" the folder "task1_bak" is moved but "task1_bak_old" is not. It returns false only
     * when either path is not an existing directory.
     */
    public static boolean moveAssignDirToTarget(String sourceDirPath, String targetDirPath, String prefix) {
        File sourceDir = new File(sourceDirPath);
        if (null != sourceDir && sourceDir.isDirectory()) {
            File targetDir = new File(targetDirPath);
            if (null != targetDir && targetDir.isDirectory()) {
                File[] bakDirs = sourceDir.listFiles();
                if (null != bakDirs && bakDirs.length > 0) {
                    CloudUpgradeLogger.info("---开始迭代sourceDirPath:" + sourceDirPath + "下附和规则的文件夹进行移动");
                    for (File bakDir : bakDirs) {
                        if (bakDir.isDirectory() && bakDir.getName().endsWith(prefix)) {
                            CloudUpgradeLogger.info("--该文件夹需要被移动到指定路径下bakDir:" + bakDir.getAbsolutePath());
                            try {
                                // The copy must finish before the delete runs. If copyDirectory
                                // throws, the delete is skipped, the source folder is kept, and
                                // the next folder is tried, while the method still returns true.
                                weaver.monitor.rule.common.upgrade.util.FileUtils.copyDirectory(bakDir, new File(targetDir.getAbsoluteFile() + File.separator + bakDir.getName()));
                                CloudUpgradeLogger.info("--拷贝文件结束后,删除源文件");
                                weaver.monitor.rule.common.upgrade.util.FileUtils.deleteDirectory(bakDir);
                            } catch (IOException e) {
                                e.printStackTrace();
                                CloudUpgradeLogger.info("--移动文件夹出错");
                            }

                        }

                    }

                }
                return true;
            } else {
                CloudUpgradeLogger.info("---targetDirPathh不是一个文件夹,退出移动:" + targetDirPath);
                return false;
            }

        } else {
            CloudUpgradeLogger.info("---sourceDirPath不是一个文件夹,退出移动sourceDirPath:" + sourceDirPath);
            return false;
        }
    }


    public static boolean clearAssignDir(String assignPath, String prefix) {
        // Worked cutoff: 1000*60*60*24 is 86,400,000 as an int, and multiplying by 10L gives
        // 864,000,000 ms in long arithmetic, which is ten days.
        Long tenDaysTime = System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 10L;
        File assignDir = new File(assignPath);
        try {
            if (null != assignDir && assignDir.isDirectory()) {
                CloudUpgradeLogger.info("--开始清理:" + assignPath + "下超过十天的文件夹信息");
                File[] taskDirs = assignDir.listFiles();
                if (null != taskDirs && taskDirs.length > 0) {
                    for (File dir : taskDirs) {
                        if (dir.isDirectory() && tenDaysTime > dir.lastModified()) {
                            // A prefix longer than two characters works as a substring filter on
                            // the folder name. A null prefix, or one of up to two characters such
                            // as "ab", removes every old folder.
                            if (null != prefix && prefix.length() > 2) {

                                if (dir.getName().contains(prefix)) {
                                    weaver.monitor.rule.common.upgrade.util.FileUtils.deleteDirectory(dir);
                                    CloudUpgradeLogger.info("--开始清理:" + assignPath + "下超过十天的文件夹信息:" + dir.getAbsolutePath());
                                }
                            } else {
                                weaver.monitor.rule.common.upgrade.util.FileUtils.deleteDirectory(dir);
                                CloudUpgradeLogger.info("--开始清理:" + assignPath + "下超过十天的文件夹信息:" + dir.getAbsolutePath());
                            }

                        }
                    }
                }

            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            CloudUpgradeLogger.info("--删除文件夹信息异常:" + e.toString());
            return false;
        }
    }

    /**
     * Deletes files, not folders, directly under assignFile when they are older than ten days and
     * their names end with prefix. If prefix is null, the first old file makes endsWith throw, and
     * the catch turns that into a false result.
     */
    public static boolean cleabAssignFile(String assignFile, String prefix) {
        Long tenDaysTime = System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 10L;
        try {

            File downloadDir = new File(assignFile);
            if (null != downloadDir && downloadDir.isDirectory()) {
                CloudUpgradeLogger.info("开始" +
                        "清理 e-monitor/cloudversionupgrade/download下文件,保留十天内");
                File[] downloadFiles = downloadDir.listFiles();
                if (null != downloadFiles && downloadFiles.length > 0) {
                    for (File file : downloadFiles) {
                        if (file.isFile() && tenDaysTime > file.lastModified()) {
                            if (file.getName().endsWith(prefix)) {
                                CloudUpgradeLogger.info("--删除十天前的文件" + file.getName());
                                file.delete();
                            }

                        }
                    }
                }

            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            CloudUpgradeLogger.info("----cleabAssignFile删除文件出错:" + e.toString());
            return false;
        }
    }
}
