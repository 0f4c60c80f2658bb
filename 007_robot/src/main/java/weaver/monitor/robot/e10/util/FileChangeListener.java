/*
 * Turns JNotify file-system callbacks into messages for the server. Each callback rebuilds the
 * full path from rootPath and name. Except for deletions, it drops paths that are no longer
 * regular files. It then passes the file and a type code to watchMsgSend. watchMsgSend sends the
 * file details, together with the identifying fields set at construction, to FileMonitorHandler on
 * the ui side.
 */
package weaver.monitor.robot.e10.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.contentobjects.jnotify.JNotifyListener;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.monitor.common.TimeUtil;

/**
 * 1MODIFIED
 * 2DELETED
 * 3CREATED
 * 4RENAMED
 */
public class FileChangeListener implements JNotifyListener {

    //监控来源的服务标识
    private String serverId;
    /**
     * serverId, serverName and ip are copied into every message; the no-argument constructor
     * leaves them null, and null values are sent as they are.
     */
    private String serverName;
    private String ip;

    public FileChangeListener() {

    }

    public FileChangeListener(String serverId,String serverName,String ip) {
        this.serverId = serverId;
        this.serverName = serverName;
        this.ip = ip;
    }

    @Override
    public void fileCreated(int wd, String rootPath, String name) {
        // Directories, and files that vanished before the callback ran, are not reported.
        File file = new File(rootPath + File.separator + name);
        if (file.exists() && file.isFile()) {
            watchMsgSend(file, "3");
        }
    }

    @Override
    public void fileDeleted(int wd, String rootPath, String name) {
        // 文件已被删除，无法再检查是否存在
        File file = new File(rootPath + File.separator + name);
        watchMsgSend(file, "2");
    }

    @Override
    public void fileModified(int wd, String rootPath, String name) {
        File file = new File(rootPath + File.separator + name);
        if (file.exists() && file.isFile()) {
            watchMsgSend(file, "1");
        }
    }

    @Override
    public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
        // Only the new name is checked and sent; the old name does not appear in the message.
        File file = new File(rootPath + File.separator + newName);
        if (file.exists() && file.isFile()) {
            watchMsgSend(file, "4");
        }
    }

    public void watchMsgSend(File file, String type) {
        // File only holds the path, so name and absolute path still work after the file is
        // deleted; a relative rootPath is resolved against the working directory.
        String fileName = file.getName();
        String timeStr = TimeUtil.getCurrentTimeString();
        String filePath = file.getAbsolutePath();
        Map<String, String> mapData = new HashMap<String, String>();
        mapData.put("fileName", fileName);
        mapData.put("timeStr", timeStr);
        mapData.put("type", type);
        mapData.put("filePath", filePath);
        mapData.put("serverId", serverId);
        mapData.put("ip", ip);
        mapData.put("serverName", serverName);
        // The target ui and handler name FileMonitorHandler select the receiver; the map carries
        // seven string entries.
        SendMsgProcessor.getInstance().sendDataToServer("ui", "FileMonitorHandler", mapData);
    }

}
