/*
 * Scheduled cleanup of cloud-upgrade working files, run through the process hook of
 * CronScheduleRuleTemplate. process first calls deleteHistoryPackage, which clears four areas with
 * a thirteen-day cutoff: download files, unzip and common-DB directories, and commonsql_ files in
 * the web app's download folder. If the history package path is a directory, process then applies
 * the ten-day helpers to .zip files and _updatebak directories there. Each cleanup helper computes
 * its cutoff from the current time, compares it with lastModified, logs deletions and turns any
 * exception into a false return. moveAssignDirToTarget is a separate copy-then-delete helper for
 * directories.
 */
package weaver.monitor.rule.common;

import java.io.File;
import java.io.IOException;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.upgrade.util.FileUtils;

/**
 *  定时删除云升级中的历史过程文件
 */

public class CloudDelHistoryPackageSchedule extends CronScheduleRuleTemplate {

    @Override
    public void process() {
        CloudUpgradeLogger.info("---定时任务CloudDelHistoryPackage开始执行");
        // Runs unconditionally and its boolean result is ignored, so a failure here does not stop
        // the history-path cleanup below.
        deleteHistoryPackage();
        String path  = CloudConstant.historyPackagePath;
        File delPath = new File(path);
        //清理当前文件下10天前的备份文件
        if(delPath == null || !delPath.isDirectory()) {
            return;
        }
        CloudUpgradeLogger.info("---开始清理历史十天前的备份文件，文件夹：delPath"+path);
        // The two helpers run independently. They remove files ending in .zip and directories
        // whose names contain _updatebak, both older than ten days; everything else under the path
        // is kept.
        cleabAssignFile(path,".zip");
        clearAssignDir(path,"_updatebak");
    }

    /**
     * 清理过程文件，保留十三天内的信息
     * @return 清理过程未出现异常时返回true
     */
    public static boolean deleteHistoryPackage(){
        // The cutoff is now minus 13 days: 13*24*60*60 = 1,123,200, and *1000L gives 1,123,200,000
        // ms in long arithmetic. Anything last modified strictly before the cutoff is removed.
        Long start_time = System.currentTimeMillis()-13*24*60*60*1000L;
        try {
            File tempDownPath = new File(CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH);
            //清理download下的过期文件
            if(null != tempDownPath && tempDownPath.isDirectory()) {
                CloudUpgradeLogger.info("开始清理 e-monitor/cloudversionupgrade/download下文件,保留十天内");
                // Only top-level regular files are considered; subdirectories of the download
                // folder are left alone.
                File[] files = tempDownPath.listFiles();
                if(null != files && files.length>0){
                    for (File file : files) {
                        if(file.isFile()){
                            if(start_time>file.lastModified()){
                                //删除
                                CloudUpgradeLogger.info("--删除十天前的文件"+file.getName());
                                file.delete();
                            }
                        }
                    }
                }
            }

            //unziptemp文件夹下数据也需要进行清理
            File unZipTAempPath = new File(CloudConstant.CLOUD_UPGRADE_UNZIP_PATH);
            if(null != unZipTAempPath && unZipTAempPath.isDirectory()) {
                CloudUpgradeLogger.info("--开始清理主节点e-monitor/cloudversionupgrade/unziptemp下历史文件信息，保留十天内");
                File[] deleFile = unZipTAempPath.listFiles();
                if(null!=deleFile&&deleFile.length>0){
                    for (File file : deleFile) {
                        // Here only subdirectories are deleted, each judged by its own
                        // modification time; loose files stay.
                        if(file.isDirectory()){
                            if(start_time>file.lastModified()){
                                //删除
                                FileUtils.deleteDirectory(file);
                                CloudUpgradeLogger.info("--删除十天前unziptemp下的文件夹信息"+file.getName());
                            }
                        }
                    }
                }
            }

            //云版数据库缓存文件夹清理
            //commondbExecuteRootPath
            File commonDBTempPath = new File(CloudConstant.commondbExecuteRootPath);
            if(null != commonDBTempPath && commonDBTempPath.isDirectory()) {
                CloudUpgradeLogger.info("--开始清理主节点e-monitor/commondbExecuteRootPath/下历史文件信息，保留十天内");
                File[] commonDBfile = commonDBTempPath.listFiles();
                if(null!=commonDBfile&&commonDBfile.length>0){
                    for (File file : commonDBfile) {
                        if(file.isDirectory()){
                            if(start_time>file.lastModified()){
                                //删除
                                FileUtils.deleteDirectory(file);
                                CloudUpgradeLogger.info("--删除十天前unziptemp下的文件夹信息"+file.getName());
                            }
                        }
                    }
                }
            }

            //应用download文件夹下的commonsql_文件也需要清理
            String downloadPath = RuntimeUtil.getWebAppRootPath() + File.separator + "download";
            File downFileAppPath = new File(downloadPath);
            if (null != downFileAppPath && downFileAppPath.isDirectory()) {
                CloudUpgradeLogger.info("---开始删除app/download/下commdb相关内容");
                File[] dbZipFile = downFileAppPath.listFiles();
                if(null != dbZipFile && dbZipFile.length>0){
                    for (File file : dbZipFile) {
                        if(null == file || !file.isFile()){
                            continue;
                        }
                        //判断是否为commonsql_开头的文件
                        if(!file.getName().startsWith("commonsql_")){
                            continue;
                        }
                        if(start_time>file.lastModified()){
                            CloudUpgradeLogger.info("开始删除app/download/下commdb相关内容:"+file.getAbsolutePath());
                            //删除
                            file.delete();
                        }
                    }
                }
            }
            // An exception in any area skips all later areas and yields false instead of being
            // rethrown.
            return true;
        }catch(Exception e){
            e.printStackTrace();
            CloudUpgradeLogger.info("--删除文件夹信息异常:"+e.toString());
            return false;
        }
    }

    /**
     * 将后缀是所指定的文件夹移动到目标路径
     * @param sourceDirPath 暂存文件路径
     * @param targetDirPath 目标移动路径
     * @param suffix 结尾字符串
     * @return 始终返回false
     */
    public static boolean moveAssignDirToTarget(String sourceDirPath,String targetDirPath,String suffix){
        // Both paths must already be directories; nothing is created. Each subdirectory whose name
        // ends with suffix is copied to target/<name> and then deleted. Both steps share one try,
        // so a failed copy leaves the source in place and the loop moves on. The result is false
        // on every path, so callers cannot tell success from failure through it.
        File sourceAppPath = new File(sourceDirPath);
        if(null == sourceAppPath || !sourceAppPath.isDirectory()) {
            CloudUpgradeLogger.info("---sourceDirPath不是一个文件夹,退出移动sourceDirPath:"+sourceDirPath);
            return false;
        }
        //验证目标文件夹
        File targetAppPath = new File(targetDirPath);
        if(null == targetAppPath || !targetAppPath.isDirectory()) {
            CloudUpgradeLogger.info("---targetDirPathh不是一个文件夹,退出移动:"+targetDirPath);
            return false;
        }
        //判断源目录文件夹是否存在符合的信息
        File[] filesBakDir = sourceAppPath.listFiles();
        // An empty or unreadable source directory returns false before the move is logged.
        if(null ==filesBakDir || filesBakDir.length<=0){
            return false;
        }

        CloudUpgradeLogger.info("---开始迭代sourceDirPath:"+sourceDirPath+"下附和规则的文件夹进行移动");
        for (File bakDir : filesBakDir) {
            if(!bakDir.isDirectory()){
                continue;
            }
            if(!bakDir.getName().endsWith(suffix)){
                continue;
            }
            CloudUpgradeLogger.info("--该文件夹需要被移动到指定路径下bakDir:"+bakDir.getAbsolutePath());
            //开始拷贝文件至目标文件夹，拷贝完毕后进行删除操作

            try {
                FileUtils.copyDirectory(bakDir, new File(targetAppPath.getAbsoluteFile()+File.separator+bakDir.getName()));
                CloudUpgradeLogger.info("--拷贝文件结束后,删除源文件");
                FileUtils.deleteDirectory(bakDir);
            } catch (IOException e) {
                e.printStackTrace();
                CloudUpgradeLogger.info("--移动文件夹出错");
            }
        }
        return false;
    }


    /**
     * 清理指定文件夹下十天前的符合要求的文件夹
     * @param assignPath 指定文件夹
     * @param suffix 长度大于2时只清理名称包含该字符串的文件夹
     * @return 清理过程未出现异常时返回true
     */
    public static boolean clearAssignDir(String assignPath,String suffix){
        // Ten-day cutoff: 10*24*60*60 = 864,000, and times 1000L gives 864,000,000 ms.
        Long start_time = System.currentTimeMillis()-10*24*60*60*1000L;
        try {
            File tempDownPath = new File(assignPath);
            //清理10天前文件
            if(null != tempDownPath && tempDownPath.isDirectory()) {
                CloudUpgradeLogger.info("--开始清理:"+assignPath+"下超过十天的文件夹信息");
                File[] files = tempDownPath.listFiles();
                if(null != files && files.length>0){
                    for (File file : files) {
                        if(file.isDirectory()){
                            if(start_time>file.lastModified()){
                                //删除
                                if(null == suffix || suffix.length() <= 2){
                                    FileUtils.deleteDirectory(file);
                                    CloudUpgradeLogger.info("--开始清理:"+assignPath+"下超过十天的文件夹信息:"+file.getAbsolutePath());
                                } else {
                                    if(file.getName().contains(suffix)) {
                                        FileUtils.deleteDirectory(file);
                                        CloudUpgradeLogger.info("--开始清理:"+assignPath+"下超过十天的文件夹信息:"+file.getAbsolutePath());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // true only means no exception was thrown; it says nothing about how many directories
            // were removed.
            return true;
        }catch(Exception e){
            e.printStackTrace();
            CloudUpgradeLogger.info("--删除文件夹信息异常:"+e.toString());
            return false;
        }
    }

    /**
     * 清理指定文件夹下十天前以指定后缀结尾的文件
     * @param assignPath 指定文件夹
     * @param suffix 文件名后缀，如".zip"
     * @return 清理过程未出现异常时返回true
     */
    public static boolean cleabAssignFile(String assignPath,String suffix){
        // Uses the same ten-day cutoff as clearAssignDir, computed separately so each call
        // measures from its own start time.
        Long start_time = System.currentTimeMillis()-10*24*60*60*1000L;
        try {
            File tempDownPath = new File(assignPath);
            //清理10天前文件
            if(null != tempDownPath && tempDownPath.isDirectory()) {
                CloudUpgradeLogger.info("开始清理 e-monitor/cloudversionupgrade/download下文件,保留十天内");
                File[] files = tempDownPath.listFiles();
                if(null != files && files.length>0){
                    for (File file : files) {
                        // Only regular files are checked. The suffix test uses endsWith, which is
                        // case-sensitive, so files ending in .ZIP are kept.
                        if(file.isFile()){
                            if(start_time>file.lastModified()){
                                //删除
                                if(file.getName().endsWith(suffix)){
                                    CloudUpgradeLogger.info("--删除十天前的文件"+file.getName());
                                    file.delete();
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
            CloudUpgradeLogger.info("----cleabAssignFile删除文件出错:"+e.toString());
            return false;
        }
    }
}
