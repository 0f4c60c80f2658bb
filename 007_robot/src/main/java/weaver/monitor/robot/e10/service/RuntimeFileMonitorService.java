/*
 * Starts and stops polling watchers on the files under each local server's WEB-INF directory, or
 * under the install path for gateway servers, controlled by the saved property
 * weaver.monitor.robot.watchFlag. watchFileChange looks up the servers for an IP, clears leftover
 * watchers and passes each existing directory to extractedFileWatch. extractedFileWatch builds one
 * observer per directory found by getDirPath and starts one FileAlterationMonitor for them.
 * Monitors and the ids of their threads are kept in static collections here and in
 * WatchFileChangeUtil, so killThread can stop them all. Windows hosts are skipped.
 */
package weaver.monitor.robot.e10.service;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.util.WatchFileChangeUtil;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.util.ThreadUtils;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.e10.util.FileFilterImpl;
import weaver.monitor.robot.e10.util.MyFileListener;

public class RuntimeFileMonitorService {

    private static Logger logger = LogManager.getLogger(RuntimeFileMonitorService.class.getName());

    /**
     * Returns false only when the property is exactly "false". A missing, empty or other value, or
     * an exception while reading it, gives true, so monitoring is on by default.
     */
    public static boolean watchFlag(){
        try {
            String watchFlag = (String) UtilProperties.getInstance().get("weaver.monitor.robot.watchFlag");
            if (null == watchFlag || watchFlag.length() <=0 || !"false".equals(watchFlag.toString())){
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Set to true once watchFileChange has found servers for the IP, and while true further calls
     * return early. It is reset at the end of the server loop or by destoryWatchFileMonitorThread.
     * The early returns after it is set leave it true.
     */
    private static volatile  boolean distinctWatchFlag = false;
    // 记录监控的线程id防止重复触发

    public static Set<Long> runtomeFileMonitorThreadList = new HashSet<Long>();
    /**
     * extractedFileWatch adds each monitor here before starting it, and the thread factory adds
     * each thread id to the set above, so killThread can find both.
     */
    public static List<FileAlterationMonitor> runtimeAlterationList = new ArrayList<FileAlterationMonitor>();

    /**
     * 停止所有已记录的文件监控线程和监控器
     */
    public static synchronized void killThread()  {
        // Threads are killed by id first, then each monitor is stopped. The same two steps then
        // run on WatchFileChangeUtil's collections, so one call stops watchers started by either
        // class. An exception while stopping skips the remaining monitors and the clear of that
        // list, but the other steps still run.
        if (runtomeFileMonitorThreadList.size() > 0){
            for (long threadId : runtomeFileMonitorThreadList){
                ThreadUtils.killThread(threadId);
            }
            runtomeFileMonitorThreadList.clear();
        }
        try {
            if (runtimeAlterationList.size() >0){
                for (FileAlterationMonitor monitor : runtimeAlterationList){
                    monitor.stop();
                }
                runtimeAlterationList.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("停止文件监控进程stop排除异常:" + e.toString());
        }

        if (WatchFileChangeUtil.runtomeFileMonitorThreadList.size() > 0){
            // The double cast reads WatchFileChangeUtil's set as Set<Long>, so each element
            // unboxes to a long thread id.
            for (long threadId : (Set<Long>) (Set) WatchFileChangeUtil.runtomeFileMonitorThreadList){
                ThreadUtils.killThread(threadId);
            }
            WatchFileChangeUtil.runtomeFileMonitorThreadList.clear();
        }
        try {
            if (WatchFileChangeUtil.runtimeAlterationList.size() >0){
                for (FileAlterationMonitor monitor : WatchFileChangeUtil.runtimeAlterationList){
                    monitor.stop();
                }
                WatchFileChangeUtil.runtimeAlterationList.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("停止文件监控进程stop排除异常:" + e.toString());
        }
    }

    public static void startWatchFileMonitorThread(String ip){
        if (SystemUtils.IS_OS_WINDOWS){
            logger.info("WINDOWS系统不开启文件变动监控");
            return;
        }
        try {
            // Saving true first makes the watchFlag() check in watchFileChange pass, and the
            // setting is kept across restarts.
            UtilProperties.getInstance().setProperty("weaver.monitor.robot.watchFlag","true");
            UtilProperties.getInstance().saveProp();
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("关闭文件变动功能配置文件抛出异常:" + e.toString());
        }
        watchFileChange(ip);

    }

    /**
     * 关闭文件监控
     */
   public static void destoryWatchFileMonitorThread(String ip){
       // If monitoring is already off in the configuration, only the watchers are stopped. The
       // property is not rewritten and distinctWatchFlag is left as it is.
       if (!watchFlag()){
           killThread();
           return;
       }
       logger.info("开始关闭文件监控功能");
       try {
           // Saving false first makes later watchFileChange calls stop at their watchFlag() check.
           UtilProperties.getInstance().setProperty("weaver.monitor.robot.watchFlag","false");
           UtilProperties.getInstance().saveProp();
       } catch (Exception e) {
           e.printStackTrace();
           logger.info("关闭文件变动功能配置文件抛出异常:" + e.toString());
       }
       killThread();
       distinctWatchFlag = false;
   }

    /**
     * 监控本机服务WEB-INF目录下的文件变动
     */
   public static synchronized void watchFileChange(String ip){
       if (SystemUtils.IS_OS_WINDOWS){
           logger.info("WINDOWS系统不开启文件变动监控");
           return;
       }
       if (!watchFlag()){
           logger.info("weaver.monitor.robot.watchFlag要求不进行文件变动监控");
           return;
       }

       // An IP with no matching servers returns before distinctWatchFlag is set, so a later call
       // can try again.
       if (null == ip || ip.length() < 1){
           logger.info("未出入正确的入参ip:" + ip );
           return;
       }

       if (distinctWatchFlag){
           logger.info("已经开始调用了监控:" + ip);
           return;
       }

       List<ServerInfo> infoList = ServerInfoManager.getInstance().getServerInfosByIp(ip);
       if (null == infoList || infoList.size() < 1){
           logger.info("获取到本机上的服务数量为空infoList.size:"+(null == infoList ? 0 : infoList.size()));
           return;
       }
       distinctWatchFlag = true;
       // 存在历史进程那么不进行新的进程监控启动
       if (null != runtimeAlterationList && runtimeAlterationList.size() >0 && null != runtomeFileMonitorThreadList && runtomeFileMonitorThreadList.size() > 0){
           // An earlier start counts as still alive only when both this class's monitor list and
           // its thread id set are non-empty.
           logger.info("上一次的监控线程还存活，不重复监控启用监控");
           return;
       }
       // 杀死所有的线程
       killThread();

       // netty触发的监控仍存活时同样不重复启动
       if (null != WatchFileChangeUtil.runtimeAlterationList && WatchFileChangeUtil.runtimeAlterationList.size() >0
               && null != WatchFileChangeUtil.runtomeFileMonitorThreadList
               && WatchFileChangeUtil.runtomeFileMonitorThreadList.size() > 0){
           logger.info("上一次的监控线程还存活，不重复监控启用监控");
           return;
       }
       killThread();


       for (ServerInfo info : infoList){
           String install_path = info.getInstallPath();
           if (!new File(install_path).exists()){
               continue;
           }
           // Example on Unix: an install path of /opt/app gives /opt/app/webapps/ROOT/WEB-INF. A
           // server whose name contains "gateway" watches its install path itself. Servers whose
           // install path or watch directory is missing are skipped.
           String webInfoPath = install_path + File.separator + "webapps" +
                   File.separator + "ROOT" + File.separator + "WEB-INF";
           if (info.getServerName().contains("gateway")){
               webInfoPath = install_path;
           }
           if (!new File(webInfoPath).exists()){
               continue;
           }

           // 获取WEB-INF目录下所有的文件并且实时设置观察者为List<FileAlterationObserver>
           if (extractedFileWatch(info.getId(), info.getServerName(), info.getMachineInfo().getIp(), webInfoPath))
               return;
       }
       // This line is reached only when no call to extractedFileWatch returned true. Resetting the
       // flag lets a later call start monitoring again.
       distinctWatchFlag = false;
   }

    /**
     * Each directory gets an observer with FileFilterImpl and a MyFileListener bound to this
     * server's id, ip and name. All observers share one monitor that polls every 20 * 1000 ms,
     * which is 20 seconds. Returns true only when no directory was found, and that makes
     * watchFileChange end its whole loop.
     */
    public static synchronized boolean extractedFileWatch(String id, String serverName, String ip, String webInfoPath) {
        logger.info("文件变动监控开始服务名:"+serverName +"//监控路径为:"+webInfoPath);
        List<String> dirPathList = getDirPath(webInfoPath);
        if (null == dirPathList || dirPathList.size() < 1){
            return true;
        }
        FileAlterationObserver[] observerArr = new FileAlterationObserver[dirPathList.size()];
        logger.info("需要监控的目录数量:"+observerArr.length);
        for (int i=0 ;i<dirPathList.size();i++){
            FileAlterationObserver observer = new FileAlterationObserver(dirPathList.get(i),new FileFilterImpl());
            observer.addListener(new MyFileListener(id,ip,serverName));
            observerArr[i] = observer;
        }
        //设置初始化的遍历间隔时间
        FileAlterationMonitor monitor = new FileAlterationMonitor(20 * 1000,observerArr);
        try {
            // The factory records the id of the monitor's polling thread for killThread. The
            // monitor is added to the list before start, so it is still tracked if start throws.
            monitor.setThreadFactory(r -> {
                Thread thread = new Thread(r);
                runtomeFileMonitorThreadList.add(thread.getId());
                return thread;
            });
            runtimeAlterationList.add(monitor);
            monitor.start();
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("实时文件变动监控抛出异常:"+e.toString());
        }
        return false;
    }

    /**
     * 获取所有的文件夹路径
     */
    public static List<String> getDirPath(String dirPath){
        // Always returns a non-null list. The list is empty when the path is missing or is not a
        // directory.
        List<String> dirpathList = new ArrayList<String>();
        //递归收集目录
        recursionGetDir(dirPath, dirpathList);
        return dirpathList;
    }

    /**
     * 递归获取所有的文件夹路径
     */
    private static void recursionGetDir(String dirPath,List<String> listPath){
        // Walks depth-first and adds a parent before its children, using absolute paths. Plain
        // files are not added, and a null result from listFiles stops the descent at that
        // directory.
        File fileEnter = new File(dirPath);
        if (null == fileEnter || !fileEnter.exists()){
            return;
        }
        if (fileEnter.isDirectory()){
            // Excluded directories are still walked. Their subdirectories carry the same substring
            // in their paths, so they are excluded too. This is a substring match, so
            // classes/database also matches "classes/data".
            if (!fileEnter.getAbsolutePath().contains("classes"+File.separator+"commondb")
                    && !fileEnter.getAbsolutePath().contains("classes"+File.separator+"data") && !fileEnter.getAbsolutePath().contains("sqlupgrade")){
                //跳过commondb、data和sqlupgrade目录
                listPath.add(fileEnter.getAbsolutePath());
            }

            File[] files = fileEnter.listFiles();
            if (null != files && files.length > 0){
                for (File file : files){
                    recursionGetDir(file.getAbsolutePath(),listPath);
                }
            }
        }
    }


}
