/*
 * Watches for file creates, changes and deletes reported by a Commons IO observer, and sends each
 * event to a server as a string map through SendMsgProcessor, tagged with type "3", "1" or "2" in
 * that order. For creates and changes it first blocks for up to ten attempts until the file can be
 * locked or its size holds steady, then hashes it with MD5. Deletes skip both the wait and the
 * hash. Only paths containing WEB-INF/lib or WEB-INF/classes are sent, and paths containing
 * "jarCheckResource" are dropped.
 */
package weaver.monitor.robot.e10.service.secondev;

import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.monitor.common.TimeUtil;

public class SecondevRobotFileAlterationListener implements FileAlterationListener {
    private static SecondevLogger logger = SecondevLogger.getInstance();

    // 等待文件就绪相关常量
    private static final long CHECK_INTERVAL = 1000; // 检查间隔(毫秒)
    /**
     * Each failed attempt costs a 500 ms size check plus this 1000 ms sleep, so a file that never
     * settles holds the calling thread for about 10 × 1.5 s = 15 s before processing continues
     * anyway.
     */
    private static final int MAX_RETRIES = 10; // 最大重试次数

    /**
     * These three values are copied into every message and are null when the no-argument
     * constructor is used.
     */
    private String serverId;
    private String serverName;
    private String ip;

    public SecondevRobotFileAlterationListener() {

    }

    public SecondevRobotFileAlterationListener(String serverId, String serverName, String ip) {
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
        // Waiting first lets the MD5 cover the finished content. The wait never throws, so the
        // event is always processed, even if the file never became ready.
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
        // No readiness wait here, because the file no longer exists.
        insertData(file, "2");
    }

    @Override
    public void onStop(FileAlterationObserver fileAlterationObserver) {
    }

    // 等待文件就绪方法
    private void waitForFileReady(File file) {
        // A file that is already gone is not waited on.
        if (!file.exists()) {
            return;
        }

        int retryCount = 0;
        while (retryCount < MAX_RETRIES) {
            if (isFileReady(file)) {
                logger.info("文件已就绪: " + file.getAbsolutePath());
                return;
            }

            try {
                Thread.sleep(CHECK_INTERVAL);
                retryCount++;
                logger.info("等待文件就绪: " + file.getAbsolutePath() + ", 重试: " + retryCount);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. Breaking out leaves retryCount below MAX_RETRIES,
                // so the give-up message below is not logged for an interrupt.
                Thread.currentThread().interrupt();
                logger.info("等待文件就绪被中断: " + file.getAbsolutePath());
                break;
            }
        }

        // 达到最大重试次数后仍然继续处理
        if (retryCount >= MAX_RETRIES) {
            logger.info("文件未就绪，达到最大重试次数: " + file.getAbsolutePath());
        }
    }

    // 判断文件是否就绪
    private boolean isFileReady(File file) {
        // 方法1：尝试获取文件锁
        if (canLockFile(file)) {
            return true;
        }

        // 方法2：检查文件大小是否稳定
        return isFileSizeStable(file);
    }

    // 尝试获取文件锁检查文件是否就绪
    private boolean canLockFile(File file) {
        // Any exception counts as not ready: the open fails (for example, on a read-only file) or
        // tryLock throws (for example, when this JVM already holds an overlapping lock). A null
        // lock means another process holds one.
        try (FileChannel channel = FileChannel.open(file.toPath(),
                StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            try (FileLock lock = channel.tryLock()) {
                return lock != null; // 成功获取锁表示文件就绪
            }
        } catch (Exception e) {
            return false; // 无法获取锁表示文件仍在使用
        }
    }

    // 通过检查文件大小是否稳定判断文件是否就绪
    private boolean isFileSizeStable(File file) {
        // Two samples taken 500 ms apart. For example, 1000 then 1000 bytes counts as stable,
        // while 1000 then 2048 means the file is still growing. A writer that pauses for longer
        // than 500 ms also looks stable.
        long size1 = file.length();

        try {
            Thread.sleep(500); // 等待一小段时间再次检查大小
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }

        long size2 = file.length();

        // 如果两次检查大小相同，认为文件已写入完成
        return size1 == size2;
    }

    public void insertData(File file, String type) {
        try {
            // The hash stays empty for deletes.
            String md5sum = "";
            String fileName = file.getName();
            String filePath = file.getAbsolutePath();
            if(!"2".equals(type)){
                // 已删除的文件无法计算md5
                md5sum = DigestUtil.md5Hex(file);
            }

            // This check runs after the MD5 is computed, so excluded files are still hashed.
            if(filePath.contains("jarCheckResource")){
                return;
            }

            logger.info(">>>>>>>>SecondevFileAlterationListener " + type + " path " + filePath);

            // The check uses File.separator, so on Windows it matches "WEB-INF\lib". For example,
            // .../WEB-INF/lib/a.jar is sent, while .../WEB-INF/web.xml returns here.
            if (!filePath.contains("WEB-INF" + File.separator + "lib") && !filePath.contains("WEB-INF" + File.separator + "classes")) {
                return;
            }

            String timeStr = TimeUtil.getCurrentTimeString();

            Map<String, String> mapData = new HashMap<>();
            mapData.put("fileName", fileName);
            mapData.put("timeStr", timeStr);
            mapData.put("type", type);
            mapData.put("filePath", filePath);
            mapData.put("serverId", serverId);
            mapData.put("ip", ip);
            mapData.put("md5sum", md5sum);
            mapData.put("serverName", serverName);

            // 根据自身需求，将mapData存储到主节点服务器
            logger.info(">>>>>> 回调给主节点 " + JSONObject.toJSONString(mapData));

            SendMsgProcessor.getInstance().sendDataToServer("ui", "SecondevFileHandler", mapData);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
