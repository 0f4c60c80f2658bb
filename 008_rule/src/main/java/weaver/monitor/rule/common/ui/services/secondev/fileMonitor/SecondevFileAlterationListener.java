/*
 * Reacts to file events from a commons-io directory observer by mirroring class and jar files
 * under WEB-INF into a backup tree under the web app root and pushing them to the other nodes.
 * Create and change events first wait until the file looks settled, then call insertData with a
 * type code ("3" create, "1" change, "2" delete). Delete events go straight to insertData.
 * insertData checks the secondev switch and the fileMonitor setting, computes an MD5 and skips
 * files whose path and MD5 already match a recorded sync. It then copies or deletes the backup
 * copy, notifies every other node of the named service over HTTP and records a log entry.
 */
package weaver.monitor.rule.common.ui.services.secondev.fileMonitor;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.services.secondev.SecondevFileService;
import weaver.monitor.rule.common.ui.services.secondev.constant.SecondevPathConst;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileLogger;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevUtil;

/**
 * 监听文件变化
 */
public class SecondevFileAlterationListener implements FileAlterationListener {
    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();
    private String serverId;
    private String serverName;
    /**
     * This node's own address; it is compared with each peer's machine IP so a node never notifies
     * itself.
     */
    private String ip;
    /**
     * Together with 10 retries, this can block the observer thread for about 15 s in the worst
     * case, because each failed check also spends 500 ms in isFileSizeStable.
     */
    private final long checkInterval = 1000; // 检查间隔1秒
    private final int maxRetries = 10; // 最大重试次数

    public SecondevFileAlterationListener() {}

    public SecondevFileAlterationListener(String serverId, String serverName, String ip) {
        this.serverId = serverId;
        this.serverName = serverName;
        this.ip = ip;
    }

    @Override
    public void onStart(FileAlterationObserver fileAlterationObserver) {
        
    }

    @Override
    public void onDirectoryCreate(File file) {

    }

    @Override
    public void onDirectoryChange(File file) {

    }

    @Override
    public void onDirectoryDelete(File file) {

    }

    @Override
    public void onFileCreate(File file) {
        // Waiting only delays insertData, which runs whether or not the file ever became ready.
        waitForFileReady(file);
        insertData(file, "3");
    }

    @Override
    public void onFileChange(File file) {
        waitForFileReady(file);
        insertData(file, "1");
    }

    @Override
    public void onFileDelete(File file) {
        // There is no wait here, because the file is already gone and waitForFileReady would
        // return at once.
        insertData(file, "2");
    }

    @Override
    public void onStop(FileAlterationObserver fileAlterationObserver) {
        
    }
    
    /**
     * 等待文件就绪（文件未被占用）
     * 使用文件锁机制来检测文件是否已被其他进程释放
     */
    private void waitForFileReady(File file) {
        // A file removed before the wait starts skips the wait entirely.
        if (!file.exists()) {
            return;
        }
        
        int retryCount = 0;
        // At most 10 checks run, each failure followed by a 1 s sleep; after the tenth sleep
        // retryCount is 10 and the loop ends without an eleventh check.
        while (retryCount < maxRetries) {
            if (isFileReady(file)) {
                logger.info("文件已就绪: " + file.getAbsolutePath());
                return;
            }
            
            try {
                Thread.sleep(checkInterval);
                retryCount++;
                logger.info("等待文件就绪: " + file.getAbsolutePath() + ", 重试: " + retryCount);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the thread still sees the interrupt; the loop
                // stops and the caller still goes on to insertData.
                Thread.currentThread().interrupt();
                logger.info("等待文件就绪被中断: " + file.getAbsolutePath());
                break;
            }
        }
        
        // Reached only when every retry failed; an interrupt leaves with a smaller count and logs
        // nothing here.
        if (retryCount >= maxRetries) {
            logger.info("文件未就绪，达到最大重试次数: " + file.getAbsolutePath());
        }
    }
    
    /**
     * 检查文件是否就绪（未被占用）
     * 使用多种方法验证文件可用性
     */
    private boolean isFileReady(File file) {
        // 方法1：尝试获取文件锁
        if (canLockFile(file)) {
            // The lock probe runs first; the slower 500 ms size check runs only when it fails.
            return true;
        }
        
        // 方法2：检查文件大小是否稳定
        if (isFileSizeStable(file)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * 尝试获取文件锁来检测文件是否被占用
     */
    private boolean canLockFile(File file) {
        // Opening for WRITE fails on a file without write permission, which counts as not
        // lockable. tryLock returns null when another process holds an overlapping lock, and a
        // lock already held inside this JVM throws; that exception is caught the same way.
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            FileLock lock = channel.tryLock();
            if (lock != null) {
                // The lock is released at once because it only probes availability.
                lock.release();
                return true;
            }
            return false;
        } catch (Exception e) {
            // 如果无法获取锁，说明文件可能被占用
            return false;
        }
    }
    
    /**
     * 检查文件大小是否稳定（连续两次检查大小相同）
     */
    private boolean isFileSizeStable(File file) {
        // A file whose length is the same 500 ms apart, including a file that is still empty,
        // counts as ready.
        long size1 = file.length();
        try {
            Thread.sleep(500); // 等待500ms
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        long size2 = file.length();
        return size1 == size2;
    }
    
    public void insertData(File file, String type) {
        try {
            // Both gates are read on each event, so turning either off stops syncing without
            // restarting the observer.
            boolean b = SecondevUtil.checkSecondevOp();
            if (!b) {
                return;
            }
            //判断是否开启文件监控
            if (!"y".equals(SecondevUtil.getValueByKey("fileMonitor"))) {
                return;
            }
            String timeStr = TimeUtil.getCurrentTimeString();
            String md5sum = "";
            String fileName = file.getName();
            String filePath = file.getAbsolutePath();
            // Paths containing jarCheckResource are dropped before the WEB-INF filter is applied.
            if (filePath.contains("jarCheckResource")) {
                return;
            }
            logger.info(">>>>>>>>SecondevFileAlterationListener " + type + " path " + filePath);
            //只监控web里面的lib 和classes
            if (filePath.contains("WEB-INF" + File.separator + "lib") ||  filePath.contains("WEB-INF" + File.separator + "classes")) {
                
            } else {
                return;
            }
            //删除的时候不用算md5
            if (!"2".equals(type)) {
                // On delete md5sum stays an empty string, and that is what checkSyncFlag and
                // addFileLog receive.
                md5sum = SecondevUtil.getMd5(file);
                logger.info(">>>>> md5 " + md5sum);
            }
            //md5与已记录的一致则跳过，避免重复同步
            boolean flag = SecondevFileService.checkSyncFlag(filePath, md5sum);
            if (!flag) {
                logger.info(">>>>>SecondevFileHandler checkSyncFlag  ："+flag);
                return;
            }
            // 创建目录（如果目录已存在也无影响）
            String parent = file.getParent();
            // parentDir is the watched file's own directory, not the backup target's.
            File parentDir = new File(parent);
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            String secDir = "classes";
            // The backup subfolder follows the extension, not the source folder, so a .jar found
            // under classes is still mirrored into lib.
            if (fileName.endsWith(".jar")) {
                secDir = "lib";
            }
    
            // The directory above WEB-INF, e.g. /apps/app1/WEB-INF/lib/a.jar gives "app1"; package dirs under classes are kept.
            String webInfDir = File.separator + "WEB-INF" + File.separator;
            // lastIndexOf picks the innermost WEB-INF when the path contains more than one.
            int webInfIdx = filePath.lastIndexOf(webInfDir);
            String name = new File(filePath.substring(0, webInfIdx)).getName();
            String relPath = filePath.substring(webInfIdx + webInfDir.length());
            // Drops the first folder after WEB-INF. For /apps/app1/WEB-INF/classes/com/x/A.class,
            // relPath goes from classes/com/x/A.class to com/x/A.class, and the target becomes
            // root/monitBackDir/app1/WEB-INF/classes/com/x/A.class.
            relPath = relPath.substring(relPath.indexOf(File.separator) + 1);
            String targetFilePath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir + File.separator + name + File.separator + "WEB-INF" +  File.separator + secDir + File.separator + relPath;
            logger.info( ">>>  "+ filePath + " " + targetFilePath);
    
            // 删除
            if ("2".equals(type)) {
                logger.info(">>>>>SecondevFileHandler 移除文件  ："+filePath);
                //删除开发插件包 并同步给从节点
                FileUtil.del(targetFilePath);
                List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
                for (ServerInfo serverInfo : serverInfoList) {
                    String rotbotIp = serverInfo.getMachineInfo().getIp();
                    //自身ip跳过
                    if (ip.equals(rotbotIp)) {
                        continue;
                    }
                    Map<String, Object> map = new HashMap<>();
                    map.put("filePath", JSONObject.toJSONString(Arrays.asList(filePath)));
                    // Each peer receives the removed path as a JSON array string under filePath;
                    // the response is only logged.
                    String respon = HttpClient.doPostSecurity("removeSecondevFile", "e-monitor-robot-e10",rotbotIp ,map ,21600000,15000);
                    logger.info(">>>>>从主节点告知监控节点删除 ："+ rotbotIp + "  结果 ："+respon);
                }
                SecondevUtil.delMd5ByInstallPath(filePath);
            } else {
                //新增或更新二开开发插件包 并同步给从节点
                SecondevFileService.addFileInfo(fileName, filePath , md5sum , timeStr);
                // Overwrite is on, so an existing backup copy is replaced.
                FileUtil.copy(filePath, targetFilePath, true);
                List<String> fileList = new ArrayList<>();
                fileList.add(filePath);
                List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
                for (ServerInfo serverInfo : serverInfoList) {
                    String rotbotIp = serverInfo.getMachineInfo().getIp();
                    //自身ip跳过
                    if (ip.equals(rotbotIp)) {
                        continue;
                    }
                    // Sends the file's directory, e.g. /apps/app1/WEB-INF/lib/a.jar becomes
                    // /apps/app1/WEB-INF/lib/. Only the trailing file name is removed from the
                    // path.
                    String copyResult = HttpClient.postUpdateSecurity(rotbotIp,false,filePath.substring(0, filePath.length() - fileName.length()), fileList);
                    logger.info(">>>>>从主节点推到监控节点 ："+ rotbotIp + " result ："+copyResult);
                }
            }
            // Both branches end here, logging the event with its type code and timestamp and then
            // calling addServerInit for this server.
            SecondevFileService.addFileLog(fileName, filePath , serverName , ip , md5sum , type, timeStr);
            SecondevUtil.addServerInit(serverName,"","n");
        } catch (Exception e) {
            // Any exception ends handling of this event and is only logged, so the observer keeps
            // running, but later steps such as the log entry are skipped.
            e.printStackTrace();
            logger.info( ">>>>> SecondevFileAlterationListener SecondevFileHandler 异常" + (e.getMessage()));
        }
    
    }
}
