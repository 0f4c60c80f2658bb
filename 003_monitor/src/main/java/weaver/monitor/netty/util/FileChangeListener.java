/*
 * Receives JNotify folder events and turns each one about a file into a message for the server.
 * Each callback rebuilds the path from the watched root and the relative name, filters it, and
 * calls watchMsgSend with a type code: "1" modified, "2" deleted, "3" created, "4" renamed.
 * watchMsgSend puts the name, absolute path, current time, type and this listener's serverId, ip
 * and serverName into a map and sends it to "FileMonitorHandler" under "ui".
 */
package weaver.monitor.netty.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.contentobjects.jnotify.JNotifyListener;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.monitor.common.TimeUtil;

/**
 * 文件夹变化监控事件
 */
public class FileChangeListener implements JNotifyListener {
    private String serverId;

    private  String serverName ;
    private  String ip ;

    /**
     * With this constructor serverId, serverName and ip stay null, and watchMsgSend puts those
     * null values into the map.
     */
    public FileChangeListener() {
    }

    public FileChangeListener(String serverId, String serverName, String ip) {
        this.serverId = serverId;
        this.serverName = serverName;
        this.ip = ip;
    }

    public void fileCreated(int wd, String rootPath, String name) {


        //不打印文件夹，只打印文件夹下的文件
        File file = new File(rootPath + File.separator + name);
        if (file.exists() && file.isFile()){
            //rootPath 为根路径地址不变，name则是文件的name
            watchMsgSend(file,"3");
        }
    }


    public void fileDeleted(int wd, String rootPath, String name) {

        File file = new File(rootPath + File.separator + name);
        // A deleted path no longer exists, so exists() cannot filter here; isDirectory() is false
        // for a missing path, so deleted folders are reported too.
        if (!file.isDirectory()){
            //rootPath 为根路径地址不变，name则是文件的name
            watchMsgSend(file,"2");
        }
    }

    public void fileModified(int wd, String rootPath, String name) {

        //不打印文件夹，只打印文件夹下的文件
        File file = new File(rootPath + File.separator + name);
        if (file.exists() && file.isFile()){
            //rootPath 为根路径地址不变，name则是文件的name
            watchMsgSend(file,"1");
        }
    }

    public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
        // Only newName is checked and reported; oldName is never sent.
        File file = new File(rootPath + File.separator + newName);
        if (file.exists() && file.isFile()){
            //rootPath 为根路径地址不变，name则是文件的name
            watchMsgSend(file,"4");
        }

    }


    /**
     * 文件监控通知
     * @param file ：监控到的文件
     * @param type ： 监控类型
     */
    public void watchMsgSend(File file,String type){
        String fileName = file.getName();
        String timeStr = TimeUtil.getCurrentTimeString();
        String filePath = file.getAbsolutePath();

        Map<String, String> mapData = new HashMap<>();
        mapData.put("fileName", fileName);
        mapData.put("timeStr", timeStr);
        mapData.put("type", type);
        mapData.put("filePath", filePath);
        mapData.put("serverId",serverId);
        mapData.put("ip",ip);
        mapData.put("serverName",serverName);

        SendMsgProcessor.getInstance().sendDataToServer("ui","FileMonitorHandler",mapData);

    }
}
