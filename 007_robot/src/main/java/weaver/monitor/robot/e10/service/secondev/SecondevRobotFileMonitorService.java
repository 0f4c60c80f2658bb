/*
 * Runs one Commons IO polling monitor on a shared directory, with each observer reporting changes
 * to a SecondevRobotFileAlterationListener built from a server id, name and ip. The static monitor
 * list and thread id set are the shared state. startWatchFileMonitorThread reads them to decide
 * whether the running monitor can stay. addFileMonintor fills them, and killThread stops
 * everything in them and empties both. Separately, modifSecondedvFile rewrites a watchFlag key in
 * a properties file, and getDirPath lists a directory tree.
 */
package weaver.monitor.robot.e10.service.secondev;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.ThreadUtils;

public class SecondevRobotFileMonitorService {
    private static Logger logger = LogManager.getLogger(SecondevRobotFileAlterationListener.class);

    // 监听线程id列表
    public static Set<Long> secondevFileMonitorThreadList = new HashSet<>();
    /**
     * Monitors started by addFileMonintor. Only index 0 is inspected when deciding reuse, and
     * killThread stops then clears every entry.
     */
    public static List<FileAlterationMonitor> secondevAlterationList = new ArrayList<>();

    /**
     * Resolved once at class load from MonitroConfig.init().resinHome. If the weaSecondev
     * directory is missing, createNewFile throws and modifSecondedvFile returns false.
     */
    private static File secondevPropFile = new File(MonitroConfig.init().resinHome + File.separator + "weaSecondev" + File.separator + "secondevProp.properties");

    /**
     * Wraps startWatchFileMonitorThread so that any exception escaping it becomes a fail result
     * instead of propagating.
     */
    public static JSONObject startFunctionAPI(String sharePath, String serverId, String serverName, String ip){
        try{
            logger.info("startFunctionAPI >> " + sharePath + " " + serverId + " " + serverName + " " + ip);
            // 开启二开文件变动功能
            return startWatchFileMonitorThread(sharePath, serverId, serverName, ip);
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("开启文件变动功能抛出异常:" + e.toString());
            return SecondevUtil.fail("开启异常");
        }
    }

    /**
     * Loads the existing properties, replaces only watchFlag and writes the whole set back, so
     * other keys survive. Any exception, including a null flag rejected by setProperty, yields
     * false.
     */
    public static boolean modifSecondedvFile(String flag){
        try{
            if(!secondevPropFile.exists()){
                secondevPropFile.createNewFile();
            }

            Properties properties = PropUtil.getProperties(secondevPropFile);
            properties.setProperty("watchFlag", flag);
            // 然后使用OutputStream进行写操作
            try (FileOutputStream output = new FileOutputStream(secondevPropFile)) {
                properties.store(output, "Update key");
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reuses the running monitor only when it watches exactly sharePath. Otherwise it stops
     * whatever is cached and starts a fresh monitor for the new path.
     */
    public static JSONObject startWatchFileMonitorThread(String sharePath, String serverId, String serverName, String ip) {
        logger.info(">>>>> start secondevFileMonitorThreadList " + secondevFileMonitorThreadList.size());
        logger.info(">>>>> start secondevAlterationList " + secondevAlterationList.size());
        try {
            // A null or empty path is rejected before any state or directory is touched.
            if (StringUtils.isEmpty(sharePath)) {
                return SecondevUtil.fail(">>>sharePath开启文件监控参数无效");
            }

            File file = new File(sharePath);
            // The directory is created so the observer has something to scan. The mkdirs result is
            // not checked.
            if (!file.exists()) {
                file.mkdirs();
            }

            // Both caches non-empty means an earlier addFileMonintor registered a monitor and its
            // polling thread was created.
            if (null != secondevAlterationList && secondevAlterationList.size() > 0 && null != secondevFileMonitorThreadList && secondevFileMonitorThreadList.size() > 0) {
                FileAlterationMonitor fileAlterationMonitor = secondevAlterationList.get(0);
                Iterable<FileAlterationObserver> observers = fileAlterationMonitor.getObservers();
                int i = 0;
                String dirName = "";
                // Counts the observers and keeps the last directory. addFileMonintor registers
                // exactly one, so a monitor it built gives i == 1.
                for (FileAlterationObserver observer : observers) {
                    i++;
                    dirName = observer.getDirectory().getPath();
                }

                logger.info(">>>>> " + i + "  dirName " + dirName);
                // 上一次的监控线程还存活，不重复监控，通过缓存判断
                if (i == 1 && file.getPath().equals(dirName)) {
                    logger.info("secondedv上一次的监控线程还存活，不重复监控启用监控");
                    return SecondevUtil.success("上一次的监控线程还存活");
                }

                // 杀死原有监听线程，重新启用监听
                killThread();
                addFileMonintor(sharePath, serverId, serverName, ip);
                logger.info("secondedv监控目录变动，重新生成监控线程");
                return SecondevUtil.success("重新生成监控线程");
            }

            // This is reached on a first start or when only one cache is filled, and clears any
            // leftovers before adding.
            killThread();
            addFileMonintor(sharePath, serverId, serverName, ip);
        } catch (Exception e) {
            e.printStackTrace();

            String message = e.getMessage();
            return SecondevUtil.success("异常 " + message);
        }
        return SecondevUtil.success("success");
    }

    /**
     * Builds one observer on sharePath with a listener carrying the server details. The monitor
     * polls it every 20000 ms.
     */
    public static void addFileMonintor(String sharePath, String serverId, String serverName, String ip) {
        FileAlterationObserver[] observerArr = new FileAlterationObserver[1];

        FileAlterationObserver observer = new FileAlterationObserver(sharePath);
        observer.addListener(new SecondevRobotFileAlterationListener(serverId, serverName, ip));
        observerArr[0] = observer;

        FileAlterationMonitor monitor = new FileAlterationMonitor(20000, observerArr);

        try {
            // Records the id of each thread the monitor creates, so killThread can later pass it
            // to ThreadUtils.killThread.
            monitor.setThreadFactory(r -> {
                Thread thread = new Thread(r);
                secondevFileMonitorThreadList.add(thread.getId());
                return thread;
            });
            // The monitor entry is added before start, and the polling thread's id when start
            // creates it, so a failed start still leaves the monitor for the next killThread to stop.
            secondevAlterationList.add(monitor);

            // Exceptions are only logged, so the caller still reports success.
            monitor.start();
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("实时文件变动监控抛出异常:" + e.toString());
        }
    }

    /**
     * Works in two passes, killing each recorded thread id and then stopping each monitor, and
     * clears both collections so the next start sees empty caches. Any exception returns false,
     * and entries not yet reached stay cached.
     */
    public static boolean killThread() {
        try {
            logger.info(">>>>> secondevFileMonitorThreadList " + secondevFileMonitorThreadList.size());
            logger.info(">>>>> secondevAlterationList " + secondevAlterationList.size());
            if (secondevFileMonitorThreadList.size() > 0) {
                for (long threadId : secondevFileMonitorThreadList) {
                    // 关闭原有线程
                    ThreadUtils.killThread(threadId);
                }

                secondevFileMonitorThreadList.clear();
            }

            if (secondevAlterationList.size() > 0) {
                for (FileAlterationMonitor monitor : secondevAlterationList) {
                    // 关闭原有线程
                    monitor.stop();
                }

                secondevAlterationList.clear();
            }

            logger.info(">>>>>关闭后 secondevFileMonitorThreadList " + secondevFileMonitorThreadList.size());
            logger.info(">>>>>关闭后 secondevAlterationList " + secondevAlterationList.size());

        } catch (Exception e) {
            e.printStackTrace();
            logger.info(">>>>>>>ecode服务停止文件监控进程stop排除异常:" + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Returns the absolute paths of dirPath and every subdirectory below it in depth-first
     * pre-order. Plain files are left out, and a missing path gives an empty list.
     */
    public static List<String> getDirPath(String dirPath) {
        List<String> dirpathList = new ArrayList<>();
        recursionGetDir(dirPath, dirpathList);

        logger.info(">>>>>>>>>dirpathList " + JSONObject.toJSONString(dirpathList));
        return dirpathList;
    }

    private static void recursionGetDir(String dirPath, List<String> listPath) {
        File fileEnter = new File(dirPath);

        if (null == fileEnter || !fileEnter.exists()) {
            return;
        }

        if (fileEnter.isDirectory()) {
            listPath.add(fileEnter.getAbsolutePath());
            // listFiles can return null, for example on an I/O error, in which case recursion
            // stops at this directory.
            File[] files = fileEnter.listFiles();
            if (null != files && files.length > 0) {
                for (File file : files) {
                    recursionGetDir(file.getAbsolutePath(), listPath);
                }
            }
        }
    }

    /**
     * An instance method, unlike the rest, which maps the killThread result to a success or fail
     * response.
     */
    public JSONObject stopFunctionAPI() {
        logger.info("》》》》》》开始关闭文件监控功能");
        boolean b = killThread();
        if (b) {
            return SecondevUtil.success("成功");
        }

        return SecondevUtil.fail("关闭文件监控功能异常");
    }

}
