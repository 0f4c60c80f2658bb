/*
 * Removes aged cloud-upgrade leftovers from disk when the cron rule fires. process first calls
 * deleteHistoryPackage, which sweeps four locations with a 13-day cutoff. Then, if the history
 * package path is a directory, process deletes its .zip files older than 10 days and its
 * subdirectories containing "_updatebak" that are older than 15 days. Age is the entry's
 * last-modified time compared with the current clock, and only the immediate children of each
 * location are examined. The helpers catch and log I/O failures through ToolUpgradeLogger instead
 * of throwing them.
 */
package weaver.monitor.rule.common.clearCloudUpgrade;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;

/**
 *  清理云升级相关的历史文件
 */
public class ClearCloudUpgradeHis  extends CronScheduleRuleTemplate {
    @Override
    public void process() {

        ToolUpgradeLogger.info("---定时任务CloudDelHistoryPackage开始执行");
        // This runs before the history path sweep, and its boolean result is ignored, so a failure
        // here does not stop the second stage.
        deleteHistoryPackage();

        //获取指定文件夹下所有文件信息
        String delPath = CloudConstant.historyPackagePath;
        if (new File(delPath) != null && new File(delPath).isDirectory()) {
            ToolUpgradeLogger.info("---开始清理历史十天前的备份文件，文件夹：delPath" + delPath);
            // The file sweep runs before the directory sweep, and each uses its own cutoff: 10
            // days for files, 15 days for directories.
            cleabAssignFile(delPath,".zip");
            clearAssignDir(delPath,"_updatebak");
        }
    }



    /**
     * Moves each immediate subdirectory of sourceDirPath whose name ends with prefix into
     * targetDirPath under the same name, by copying the whole tree and then deleting the source.
     * Both paths must already be directories; otherwise the method only logs and exits. It returns
     * false on every path, so the result does not tell a caller whether anything moved.
     */
    public static boolean moveAssignDirToTarget(String sourceDirPath,String targetDirPath,String prefix){
        File sourceDir = new File(sourceDirPath);
        if (null != sourceDir && sourceDir.isDirectory()){
            File targetDir = new File(targetDirPath);
            if (null != targetDir && targetDir.isDirectory()){
                File[] bakDirs = sourceDir.listFiles();
                if (null != bakDirs && bakDirs.length > 0){
                    ToolUpgradeLogger.info("---开始迭代sourceDirPath:" + sourceDirPath +"下附和规则的文件夹进行移动");
                    for (File bakDir : bakDirs){
                        if (bakDir.isDirectory() && bakDir.getName().endsWith(prefix)){
                            //对指定文件夹进行copy,到备份路径下，然后删除
                            ToolUpgradeLogger.info("--该文件夹需要被移动到指定路径下bakDir:" + bakDir.getAbsolutePath());
                            try {
                                // The copy finishes before the delete, so an IOException during
                                // copying leaves the source in place. The error is logged and the
                                // loop continues with the next directory.
                                FileUtils.copyDirectory(bakDir, new File(targetDir.getAbsoluteFile() + File.separator + bakDir.getName()));
                                ToolUpgradeLogger.info("--拷贝文件结束后,删除源文件");
                                FileUtils.deleteDirectory(bakDir);
                            } catch (IOException e) {
                                e.printStackTrace();
                                ToolUpgradeLogger.info("--移动文件夹出错");
                            }

                        }
                    }
                }
            }else {
                ToolUpgradeLogger.info("---targetDirPathh不是一个文件夹,退出移动:" + targetDirPath);
            }
        }else {
            ToolUpgradeLogger.info("---sourceDirPath不是一个文件夹,退出移动sourceDirPath:" + sourceDirPath);
        }
        return false;
    }


    public static boolean clearAssignDir(String assignPath,String prefix){
            // The cutoff is 15 days: 15*24*60*60*1000 = 1,296,000,000 ms, which fits in an int
            // before widening to Long. A directory is old when its last-modified time is earlier
            // than now minus that amount.
            Long tenDaysTime = System.currentTimeMillis() - 15 * 24 * 60 * 60 * 1000;
            File assignDir = new File(assignPath);
        try {
            //删除指定文件夹--超过十五天的
            if (null != assignDir && assignDir.isDirectory()){
                ToolUpgradeLogger.info("--开始清理:" + assignPath +"下超过十天的文件夹信息");
                File[] taskDirs = assignDir.listFiles();
                if (null != taskDirs && taskDirs.length > 0){
                    for (File dir : taskDirs){
                        if (dir.isDirectory() && tenDaysTime > dir.lastModified()){
                            //如果存在前缀需要过滤前缀
                            if (null == prefix || prefix.length() <=2){
                                // An IOException here is caught by the outer try, which abandons
                                // the remaining directories and returns false.
                                FileUtils.deleteDirectory(dir);
                                ToolUpgradeLogger.info("--开始清理:" + assignPath +"下超过十天的文件夹信息:" + dir.getAbsolutePath());
                            }else {
                                if (dir.getName().contains(prefix)){
                                    FileUtils.deleteDirectory(dir);
                                    ToolUpgradeLogger.info("--开始清理:" + assignPath +"下超过十天的文件夹信息:" + dir.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("--删除文件夹信息异常:" + e.toString());
        }
        return false;
    }


    /**
     * 清除十天前的指定后缀文件
     * @param assignFile
     * @param prefix
     * @return
     */
    public static boolean cleabAssignFile(String assignFile,String prefix){
        // The cutoff is 10 days, or 864,000,000 ms before now.
        Long tenDaysTime = System.currentTimeMillis() - 10 * 24 * 60 * 60 * 1000;
        try {
            File downloadDir = new File(assignFile);
            if (null != downloadDir && downloadDir.isDirectory()){
                ToolUpgradeLogger.info("开始清理 e-monitor/cloudversionupgrade/download下文件,保留十天内");
                File[] downloadFiles = downloadDir.listFiles();
                if (null != downloadFiles && downloadFiles.length > 0){
                    for (File file : downloadFiles){
                        // Only regular files are considered, and the prefix parameter is matched
                        // with endsWith, so ".zip" selects archives; subdirectories are never
                        // touched.
                        if (file.isFile() && tenDaysTime > file.lastModified() && file.getName().endsWith(prefix)){
                            ToolUpgradeLogger.info("--删除十天前的文件" + file.getName());
                            // The boolean from delete is not checked, so the method returns true
                            // even if some files remain.
                            file.delete();
                        }
                    }
                }
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("----cleabAssignFile删除文件出错:" + e.toString());
        }
        return false;
    }


    public static boolean deleteHistoryPackage(){

        // A single 13-day cutoff, 1,123,200,000 ms before now, is shared by all four locations
        // below.
        Long tenDaysTime = System.currentTimeMillis() - 13 * 24 * 60 * 60 * 1000;
        try {

            //清除十三天前的历史文件
            File downloadDir = new File(CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH);
            if (null != downloadDir && downloadDir.isDirectory()){
                ToolUpgradeLogger.info("开始清理 e-monitor/cloudversionupgrade/download下文件,保留十天内");
                File[] downloadFiles = downloadDir.listFiles();
                if (null != downloadFiles && downloadFiles.length > 0){
                    for (File file : downloadFiles){
                        // Every old regular file here is removed regardless of its name, while
                        // subdirectories in this folder are left alone.
                        if (file.isFile() && tenDaysTime > file.lastModified()){
                            ToolUpgradeLogger.info("--删除十天前的文件" + file.getName());
                            file.delete();
                        }
                    }
                }
            }

            //保留最近十三天内的内容
            File unzipTempDir = new File(CloudConstant.CLOUD_UPGRADE_UNZIP_PATH);
            if (null != unzipTempDir && unzipTempDir.isDirectory()){
                ToolUpgradeLogger.info("--开始清理主节点e-monitor/cloudversionupgrade/unziptemp下历史文件信息，保留十天内");
                File[] taskDirs = unzipTempDir.listFiles();
                if (null != taskDirs && taskDirs.length > 0){
                    for (File dir : taskDirs){
                        if (dir.isDirectory() && tenDaysTime > dir.lastModified()){
                            try {
                                FileUtils.deleteDirectory(dir);
                                ToolUpgradeLogger.info("--删除十天前unziptemp下的文件夹信息" + dir.getName());
                            } catch (IOException e) {
                                e.printStackTrace();
                                ToolUpgradeLogger.info("--删除文件夹出错:" + dir.getAbsolutePath() + " " + e.toString());
                            }
                        }
                    }
                }
            }

            //保留最近十三天内的内容
            File commonDbUnzip = new File(CloudConstant.commondbExecuteRootPath);
            // The unzip-temp rule is repeated for the common-db execution root, where old
            // subdirectories are deleted recursively as whole trees.
            if (null != commonDbUnzip && commonDbUnzip.isDirectory()){
                ToolUpgradeLogger.info("--开始清理主节点e-monitor/commondbExecuteRootPath/下历史文件信息，保留十天内");
                File[] taskDirs = commonDbUnzip.listFiles();
                if (null != taskDirs && taskDirs.length > 0){
                    for (File dir : taskDirs){
                        if (dir.isDirectory() && tenDaysTime > dir.lastModified()){
                            try {
                                FileUtils.deleteDirectory(dir);
                                ToolUpgradeLogger.info("--删除十天前unziptemp下的文件夹信息" + dir.getName());
                            } catch (IOException e) {
                                e.printStackTrace();
                                ToolUpgradeLogger.info("--删除文件夹出错:" + dir.getAbsolutePath() + " " + e.toString());
                            }
                        }
                    }
                }
            }




            // In the web application's download folder, only files whose names start with
            // "commonsql_" can be deleted, so other downloads there are kept whatever their age.
            String fileName = RuntimeUtil.getWebAppRootPath() + File.separator + "download";
            File downloadCommonDir = new File(fileName);
            if (null != downloadCommonDir && downloadCommonDir.isDirectory()){
                ToolUpgradeLogger.info("---开始删除app/download/下commdb相关内容");
                File[] commonsDirs = downloadCommonDir.listFiles();
                if (null !=commonsDirs && commonsDirs.length > 0){
                    for (File commonZipFile : commonsDirs){
                        if (null != commonZipFile && commonZipFile.isFile() && commonZipFile.getName().startsWith("commonsql_")){
                            //删除附和规则的压缩txt
                            if (tenDaysTime > commonZipFile.lastModified()){
                                ToolUpgradeLogger.info("开始删除app/download/下commdb相关内容:" + commonZipFile.getAbsolutePath());
                                commonZipFile.delete();
                            }
                        }
                    }
                }

            }

            // A directory that cannot be deleted is logged and skipped; any other exception stops
            // the remaining locations from being cleaned and makes the method return false.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("--删除文件夹信息异常:" + e.toString());
        }
        return false;
    }



}
