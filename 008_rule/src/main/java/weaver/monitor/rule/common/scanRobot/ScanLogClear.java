/*
 * Runs as a scheduled rule that frees disk space by removing old upgrade packages, earlier
 * migration data and downloaded folders under the web application root and the monitor root.
 * process runs each cleanup step inside its own try/catch in a fixed order, so an exception in one
 * step is swallowed and the later steps still run. The static helpers share one deletion path:
 * deleteFolder gathers every file below a root breadth-first with listAllFiles and hands the list
 * to batchDeleteFiles, which removes files one by one and leaves the emptied directories in place.
 * clearLastMigrationRecord uses the stored delete_os setting so that agents are asked to remove
 * their OS files only until that flag has been written.
 */
package weaver.monitor.rule.common.scanRobot;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.request.MonitorConfigOptionsDTO;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.JsonUtil;

/**
 * 日志清理工具
 */
public class ScanLogClear extends CronScheduleRuleTemplate {
    /**
     * Used by process to fetch config options and the master's monitor directory;
     * clearLastMigrationRecord is static and builds its own instance instead.
     */
    private MonitorAgentService server =new MonitorAgentService();


//删除这个路径下的download文件 ，这是下载存放的
    private String downloadPath= RuntimeUtil.getWebAppRootPath() +File.separator+"download"+ File.separator;
    /**
     * Built with a trailing separator so the static migration cleanup can append folder names such
     * as migration and app to it directly.
     */
    public static final String emonitorRootPath= FileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator);
    /**
     * Both package folders are handed to clearMonitorPackage, which keeps anything modified
     * yesterday or today.
     */
    private String updateMasterPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateMaster" + File.separator;
    private String masterAndAgentPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateMasterAndAgent" + File.separator;

    @Override
    public void process() {

        try {
            MonitorConfigOptionsDTO hh = new MonitorConfigOptionsDTO();
            // The filled options object is not read afterwards; a failure here is ignored so the
            // cleanup steps still run.
            server.getE10ConfigOptions(hh);
        } catch (Exception e) {
        }
        try {
            // Runs before the package cleanup; its boolean result is not used and any exception is
            // swallowed.
            clearLastMigrationRecord();
        } catch (Exception exception) {
        }

        // 升级包目录
        String upPackageFileUtilClassName = "weaver.monitor.upgrade.adapter.repository.impl.UpTaskRepositoryImpl";
        Class<?> upPackageFileUtilClass = null;

        try {

            // The repository class is loaded through the latest rule-ui rule's class loader and
            // called by reflection, so it needs an accessible no-argument constructor and a
            // no-argument getSuccessTaskIds returning an ArrayList; any failure in loading,
            // invoking or casting jumps to the outer catch and skips the package deletion.
            upPackageFileUtilClass = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(upPackageFileUtilClassName);
            Method uploadPackageHandlerMethod = upPackageFileUtilClass.getDeclaredMethod("getSuccessTaskIds");
            Object webSocketUtilInstance = upPackageFileUtilClass.getDeclaredConstructor().newInstance();
            ArrayList result = (ArrayList)uploadPackageHandlerMethod.invoke(webSocketUtilInstance);
            // Packages are considered only when at least one successful task is reported.
            if(!result.isEmpty()){
                try {
                    // 升级主服务升级状态假如是失败状态那么就不去删除E10 的升级包
                    int installStatus = ServiceUtil.getInstallStatus();
                    LogUtil.writeLog("clearLog", "", "安装状态" + installStatus);
                    // Deletion happens only for install status 4; any other status, or a status
                    // read that throws, leaves the packages in place.
                    if (4 == installStatus) {
                        // 先清除E10目录下 ,我们的升级包是ecology开头
                        MonitorInfo masterInfo = server.getMasterInfo();
                        String monitorDir = masterInfo.getMonitorDir();
                        File folder = new File(monitorDir);
                        File[] monitorFile = folder.listFiles();
                        // A plain file starting with ecology is deleted directly; for a directory,
                        // all its files are removed but its folder tree stays.
                        for (File file : monitorFile) {
                            if (file.getName().startsWith("ecology")) {
                                deleteFolder(file);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

        }
        catch (Exception diss){
        }
        try {
            // 个数就不限制了，太多的话自己去手动删除
            clearMonitorPackage(updateMasterPackagePath);
            // Both folders share one try block, so an exception while cleaning the first skips the
            // second.
            clearMonitorPackage(masterAndAgentPackagePath);
        }
        catch (Exception e){
        }

        try {
            //清除下载download
            cleanupFolders(downloadPath);
        }
        catch (Exception e){
        }


    }

    /**
     * Deletes entries in path whose name contains .zip and whose last-modified calendar date, in
     * the system time zone, is before yesterday. Only dates are compared, so a zip modified
     * yesterday at any hour is kept and one modified two days ago is deleted, which lets a package
     * survive for almost 48 hours. A missing or non-directory path does nothing.
     */
    private void clearMonitorPackage(String path){
        LogUtil.writeLog("clearLog", "", "清理"+path);
        File directory = new File(path);
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Each entry is checked in its own try, so an unreadable file is printed and
                    // the remaining entries are still processed.
                    try {
                        // updateMaster
                        // 清理修改日期早于昨天的zip包
                        BasicFileAttributes attrs = Files.readAttributes(Paths.get(file.getPath()), BasicFileAttributes.class);
                        Instant lastModifiedTime = attrs.lastModifiedTime().toInstant();
                        LocalDate lastModifiedDate = lastModifiedTime.atZone(ZoneId.systemDefault()).toLocalDate();
                        LocalDate yesterday = LocalDate.now().minusDays(1);
                        if (lastModifiedDate.isBefore(yesterday)) {
                          // The name test uses contains rather than a suffix check, so any name
                          // with .zip anywhere in it qualifies.
                          if(file.getName().contains(".zip")) {
                              LogUtil.writeLog("clearLog", "", "清理updateMaster" + file.getPath());
                              file.delete();
                          }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 获取一个月前的日期时间
     *
     * @return 一个月前的时间距离1970年1月1日 00:00:00的毫秒数
     */
    private static long getOneMonthAgoMillis() {
        // 获取当前日期
        Calendar calendar = Calendar.getInstance();

        // 减一个月
        calendar.add(Calendar.MONTH, -1);

        // 获取一个月前的日期
        Date oneMonthAgo = calendar.getTime();

        // 返回一个月前的时间距离1970年1月1日 00:00:00的毫秒数
        return oneMonthAgo.getTime();
    }

    /**
     * 清理上次的迁移文件夹，并通知各agent删除os
     * @return 迁移文件夹存在且处理完成时返回true
     */
    public static boolean clearLastMigrationRecord() {
        // E10 迁移文件夹
        //定义迁移文件的路径
        String migrationFileDir = emonitorRootPath+"migration";
        // When the migration folder is missing or is not a directory, nothing is deleted and false
        // is returned through the else branch.
        LogUtil.writeLog("clearLog", "", "迁移路径" + migrationFileDir);
        File parentFileDir = new File(migrationFileDir);
        if (parentFileDir.exists() && parentFileDir.isDirectory()) {
            // The OS cleanup runs only while delete_os is not "1", and a missing setting counts as
            // not done; once the agent loop finishes the setting is written as "1", so later runs
            // skip this block.
            if(!"1".equals(SystemSetting.getProperty("delete_os"))) {
                String libasyncProfiler = emonitorRootPath + "app" + File.separator + "async-profiler" + File.separator + "lib" + File.separator + "libasyncProfiler.so";
                LogUtil.writeLog("clearLog", "", "libasyncProfiler " + libasyncProfiler);
                // 先判断是否存在再删除
                File libasyncProfilerFileDir = new File(libasyncProfiler);
                // Removing the profiler library is best effort; the boolean result of delete is
                // not checked.
                if (libasyncProfilerFileDir.exists()) {
                    try {
                        libasyncProfilerFileDir.delete();
                    } catch (Exception e) {

                    }
                }
                MonitorAgentService server = new MonitorAgentService();
                PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(null, 1, 100);
                List<MonitorInfo> content = pageMS.getContent();
                for (MonitorInfo monitorInfo : content) {
                    try {
                        Map<String, Object> req = new HashMap<>();
                        // Each listed agent gets a DELETE_OS request with an empty body. The
                        // parsed response is not inspected, and an error for one agent is printed
                        // before the loop moves on, so the flag below is set even if some agents
                        // failed.
                        String respon = HttpClient.doPostSecurityByIp("DELETE_OS", monitorInfo.getIp(), req, 6000000, 60000);
                        Map<String, Object> resmap = null;
                        resmap = JsonUtil.toObjectMap(respon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                SystemSetting.setProperty("delete_os", "1");
            }
            Boolean delete = false;
            if (!PlatformConfigHelper.isTomcat()) {
                delete = false;
            }

            if(!delete){
                return true;
            }
            String todayStr = DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMdd");
            LogUtil.writeLog("clearLog", "", "todayStr" + todayStr);
            File[] files = parentFileDir.listFiles();
            if (null != files && files.length > 0) {
                for (File file : files) {
                        if (file.isDirectory() && !file.getName().contains(todayStr)) {
                            // 只需要删除文件夹名称不带日期的文件夹，因为按照名称带上了时间，只需要判断今天传的包跟今天的日期相等，其余都是需要删除的
                            //删除非今天的旧文件夹,包括安装包跟oslib的东西
                            LogUtil.writeLog("clearLog", "", "该文件夹不是今天创建的，属于历史迁移文件夹，删除:" + file.getAbsolutePath());
                            deleteFolder(file);
                            LogUtil.writeLog("clearLog", "", "删除该文件夹下内容完成");
                        }
                }
                LogUtil.writeLog("clearLog", "", "删除" + migrationFileDir + "文件夹下的文件夹完成");
                return true;
            }
            return false;
        }else {
            SystemMigrationLogger.info("该路径不是一个文件夹，无法清理上次迁移文件:" + migrationFileDir);
            return false;
        }
    }



    /**
     * 递归删除文件夹中的所有文件
     * @param folder
     */
    public static void clearFolder(File folder) {
        // Only regular files are deleted; subfolders are recursed into but never removed, so the
        // folder tree remains. A missing folder, or a listing that returns null, does nothing.
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // 递归删除子文件夹
                        clearFolder(file);
                    } else {
                        // 删除文件
                        file.delete();
                    }
                }
            }
        }
    }


    /**
     * 清理当年文件夹
     */
    public static void cleanupFolders(String directoryPath) {
        // Clears the files of each direct subfolder whose name begins with the current four-digit
        // year; plain files and folders named for earlier years are kept.
        LogUtil.writeLog("clearLog", "", "清理download" + directoryPath);
        // 创建File对象表示传入的路径
        File directory = new File(directoryPath);

        // 判断路径是否存在，并且是一个目录
        if (directory.exists() && directory.isDirectory()) {
            // 获取路径下的所有文件夹
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    // 判断如果是文件夹并且以今年年份开头就删除
                    if (file.isDirectory() && file.getName().startsWith(Year.now().getValue() + "")) {
                        deleteFolder(file);
                    }
                }
            }
        }
    }

    public static void deleteFolder(File folder) {
        // Every path is collected before any delete runs. Folders never appear in the list, so the
        // emptied directory tree stays on disk, and passing a plain file yields a one-element
        // list.
        List<String> filePaths = listAllFiles(folder.getPath());
        batchDeleteFiles(filePaths);
        System.out.println("文件清理完成。");
    }

    // 方法1：使用队列实现的广度优先搜索（BFS）
    private static List<String> listAllFiles(String folderPath) {
        // Breadth-first walk from folderPath: directories are expanded into the queue and every
        // non-directory is recorded by absolute path, so files nearer the root come first in the
        // result.
        List<String> filePaths = new ArrayList<>();
        Queue<File> queue = new LinkedList<>();
        queue.add(new File(folderPath));

        while (!queue.isEmpty()) {
            File file = queue.poll();
            if (file.isDirectory()) {
                for (File subFile : file.listFiles()) {
                    queue.add(subFile);
                }
            } else {
                filePaths.add(file.getAbsolutePath());
            }
        }
        return filePaths;
    }

    // 方法2：批量删除文件
    private static void batchDeleteFiles(List<String> filePaths) {
        for (String filePath : filePaths) {
            File file = new File(filePath);
            //跳过ecology路径下面的tools目录
            //有tools目录的删除不了
            if(file.getPath().contains("/ecology/tools")){
                continue;
            }
            // A failed delete is only printed; the loop continues with the next path.
            if (file.delete()) {
                System.out.println("已删除文件: " + filePath);
            } else {
                System.out.println("无法删除文件: " + filePath);
            }
        }
    }
}
