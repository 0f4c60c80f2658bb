/*
 * Turns JNotify callbacks into the same key set of string messages and sends them under the
 * handler name "FileMonitorHandler". Renames are reported by their new name as type "4",
 * modifications as "1", creations as "3" and deletions as "2". Rename, modify and create events
 * are sent only when the path is an existing regular file. Deletes are always sent, with an empty
 * MD5 and the path built from the callback.
 */
package weaver.monitor.robot.e10.service.secondev;

import cn.hutool.crypto.digest.DigestUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.contentobjects.jnotify.JNotifyListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.monitor.common.TimeUtil;

public class SecondevRobotFileListener implements JNotifyListener {
    private static Logger logger = LogManager.getLogger(SecondevRobotFileListener.class);

    private String serverId;
    private String serverName;
    private String ip;

    public SecondevRobotFileListener() {

    }

    public SecondevRobotFileListener(String serverId, String serverName, String ip) {
        this.serverId = serverId;
        this.serverName = serverName;
        this.ip = ip;
    }

    public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
        File file = new File(rootPath + File.separator + newName);
        if (file.exists() && file.isFile()) {
            // Empty path and name are passed because insertData replaces them with values taken
            // from the file.
            insertData(file, "4", "", "");
        }
    }

    public void fileModified(int wd, String rootPath, String name) {
        File file = new File(rootPath + File.separator + name);
        if (file.exists() && file.isFile()) {
            insertData(file, "1", "", "");
        }
    }

    public void fileDeleted(int wd, String rootPath, String name) {
        // A null file is how insertData recognises a delete. The filePath passed here already ends
        // with the name.
        insertData(null, "2", rootPath + File.separator + name, name);
    }

    public void fileCreated(int wd, String rootPath, String name) {
        File file = new File(rootPath + File.separator + name);
        if (file.exists() && file.isFile()) {
            // rootPath and name are overwritten inside insertData, because the file is non-null.
            insertData(file, "3", rootPath, name);
        }
    }

    public void insertData(File file, String type, String filePath, String fileName) {
        String md5sum = "";
        // In the delete branch, fileName and filePath are sent exactly as passed.
        if (Objects.isNull(file)) {
            logger.info(">>>>>insertData二开文件改变，需要同步" + filePath + File.separator + fileName + " type : " + type);
        } else {
            logger.info(">>>>>insertData二开文件改变，需要同步" + file.getAbsolutePath() + " type : " + type);
            fileName = file.getName();
            filePath = file.getAbsolutePath();
            // There is no exception handling here, so a hashing failure propagates to the JNotify
            // caller.
            md5sum = DigestUtil.md5Hex(file);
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
        SendMsgProcessor.getInstance().sendDataToServer("ui", "FileMonitorHandler", mapData);
    }
}
