/*
 * Reports file changes seen by a Commons IO FileAlterationObserver to the "ui" side's
 * FileMonitorHandler, tagged with the server id, ip and name given at construction. Only file
 * events send anything: created maps to type 3, changed to 1 and deleted to 2. The start, stop and
 * directory callbacks do nothing. The observer compares snapshots, so a rename arrives as a delete
 * followed by a create.
 */
package weaver.monitor.netty.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.monitor.common.TimeUtil;

/**
 * 文件夹变化监控事件
 */
@SuppressWarnings("all")
public class MyFileListener implements FileAlterationListener {
    private static Logger logger = LogManager.getLogger(MyFileListener.class.getName());
    public String serverId;
    public String ip;
    String serverName;

    /**
     * The constructor is private so that every instance gets the three identifiers. The public
     * constructor takes serverId, ip, serverName, unlike FileChangeListener's order of serverId,
     * serverName, ip.
     */
    private MyFileListener() {
    }

    public MyFileListener(String serverId,String ip,String serverName) {
        this.serverId = serverId;
        this.ip = ip;
        this.serverName = serverName;
    }

    @Override
    public void onStart(final FileAlterationObserver observer) {

    }

    @Override
    public void onDirectoryCreate(final File directory) {

    }

    @Override
    public void onDirectoryChange(final File directory) {

    }

    @Override
    public void onDirectoryDelete(final File directory) {

    }

    /**
     * 文件新建时通知主节点
     *
     * @param file ：新的文件
     */
    @Override
    public void onFileCreate(final File file) {
        watchMsgSend(file, "3");
    }

    /**
     * 文件修改时通知主节点
     *
     * @param file
     */
    @Override
    public void onFileChange(final File file) {
        watchMsgSend(file, "1");

    }

    /**
     * 文件删除时通知主节点
     *
     * @param file
     */
    @Override
    public void onFileDelete(final File file) {
        watchMsgSend(file, "2");
    }

    @Override
    public void onStop(final FileAlterationObserver observer) {

    }


    /**
     * 文件监控通知
     *
     * @param file ：监控到的文件
     * @param type ： 监控类型
     */
    public void watchMsgSend(File file, String type) {
        String fileName = file.getName();
        String timeStr = TimeUtil.getCurrentTimeString();
        String filePath = file.getAbsolutePath();

        Map<String, String> mapData = new HashMap<>();
        mapData.put("fileName", fileName);
        mapData.put("timeStr", timeStr);
        mapData.put("type", type);
        mapData.put("filePath", filePath);
        mapData.put("serverId", serverId);
        mapData.put("ip", ip);
        mapData.put("serverName", serverName);
        // Logs the absolute path before sending; the map keys and type codes match
        // FileChangeListener's, so both listeners produce the same map shape.
        logger.info("文件变动通知主节点:" + filePath);
        SendMsgProcessor.getInstance().sendDataToServer("ui", "FileMonitorHandler", mapData);

    }
}
