/*
 * Forwards file events from a commons-io FileAlterationObserver to the monitoring server. The
 * observer calls the on* callbacks, and only file create, change and delete do anything. Each of
 * those passes a type code to watchMsgSend, which packs the file name, absolute path, current time
 * and the server id, ip and name given at construction into a string map. It then hands the map to
 * the SendMsgProcessor singleton for "FileMonitorHandler". Directory events and observer start and
 * stop are ignored.
 */
package weaver.monitor.robot.e10.util;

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
 * 监听文件变更
 */
public class MyFileListener implements FileAlterationListener {
    private static Logger logger = LogManager.getLogger(MyFileListener.class
            .getName());

    //系统id，监听文件所属服务器
    public String serverId;
    //系统ip
    public String ip;
    //系统名称
    String serverName;

    /**
     * Kept private so every listener is built with the server identity that each message carries.
     */
    private MyFileListener(){
    }

    public MyFileListener(String serverId, String ip, String serverName) {
        this.serverId = serverId;
        this.ip = ip;
        this.serverName = serverName;
    }

    public void onStart(
            FileAlterationObserver fileAlterationObserver) {
    }

    public void onDirectoryCreate(File file) {
    }

    public void onDirectoryChange(File file) {
    }

    public void onDirectoryDelete(File file) {
    }

    public void onFileCreate(File file) {
        watchMsgSend(file, "3");
    }

    public void onFileChange(File file) {
        watchMsgSend(file, "1");
    }

    public void onFileDelete(File file) {
        watchMsgSend(file, "2");
    }

    public void onStop(
            FileAlterationObserver fileAlterationObserver) {
    }

    /**
     * The time sent is when the callback runs, not the file's own modification time, and a new map
     * is built for each event.
     */
    public void watchMsgSend(File file, String type) {
        //文件名称
        String fileName = file.getName();
        //时间
        String timeStr = TimeUtil.getCurrentTimeString();
        //路径
        String filePath = file.getAbsolutePath();
        Map<String, String> mapData = new HashMap<String, String>();
        //文件名称
        mapData.put("fileName", fileName);
        //时间
        mapData.put("timeStr", timeStr);
        //1：修改 2：删除  3: 新建
        mapData.put("type", type);
        //文件的路径(绝对路径)
        mapData.put("filePath", filePath);
        //系统id
        mapData.put("serverId", serverId);
        //系统ip
        mapData.put("ip", ip);
        //系统别名
        mapData.put("serverName", serverName);
        //发送到服务器端
        SendMsgProcessor.getInstance().sendDataToServer("ui",
                "FileMonitorHandler", mapData);
    }
}
