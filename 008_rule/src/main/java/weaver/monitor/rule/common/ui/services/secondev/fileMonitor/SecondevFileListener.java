/*
 * Mirrors changes to files in a watched tree into a backup directory under the web-app root and
 * spreads them to peer nodes. Each JNotify callback checks whether the path still exists as a
 * regular file, then calls insertData with a type code. insertData takes the file's MD5 and asks
 * SecondevFileService.checkSyncFlag whether to go on. For a deletion it removes the mirrored copy,
 * tells peers to delete, and drops the stored MD5. For any other type it copies the file into the
 * mirror and pushes it to every other "weaver-ecode-service" server, skipping the one whose IP
 * equals this listener's ip.
 */
package weaver.monitor.rule.common.ui.services.secondev.fileMonitor;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.contentobjects.jnotify.JNotifyListener;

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
 * 源文件监听类
 */
public class SecondevFileListener implements JNotifyListener {

    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();

    private String serverId;

    private String serverName;

    private String ip;

    /**
     * With this constructor ip stays null, so a peer is skipped only if its reported IP is also
     * null.
     */
    public SecondevFileListener(){}

    /**
     * Of these three values, only ip is read by insertData, where it keeps this node out of the
     * fan-out.
     */
    public SecondevFileListener(String serverId,String serverName,String ip){
        this.serverId = serverId;
        this.serverName = serverName;
        this.ip = ip;
    }

    public void fileCreated(int wd, String rootPath, String name) {

        File file = new File(rootPath+ File.separator + name);
        // Directory creation is ignored; only a path that now exists as a regular file is handled,
        // as type "3".
        if(file.exists()&&file.isFile()){
            insertData(file,"3",rootPath,name);
        }
    }

    public void fileDeleted(int wd, String rootPath, String name) {
        File file = new File(rootPath + File.separator + name);
        // A delete is acted on only if the path is really gone at callback time.
        if(!file.exists()){
            insertData(file,"2",rootPath,name);
        }
    }

    public void fileModified(int wd, String rootPath, String name) {
        File file = new File(rootPath + File.separator + name);
        if(file.exists()&&file.isFile()){
            // Empty path and name are fine here because insertData takes both from the File when
            // it is non-null.
            insertData(file,"1","","");
        }
    }

    public void fileRenamed(int wd, String rootPath, String oldName, String newName) {

        // Only the new name is examined, and the event is handled as type "4" for that file.
        File file = new File(rootPath + File.separator + newName);
        if(file.exists()&&file.isFile()){
            insertData(file,"4","","");
        }
    }

    /**
     * Type codes: 1 modified, 2 deleted, 3 created, 4 renamed. Callers pass regular files that
     * currently exist, except for deletions, where the path is already gone.
     */
    public void insertData(File file,String type ,String filePath,String fileName){
        try {
            TimeUtil.getCurrentTimeString();
            String md5sum ="";
            String backPath = RuntimeUtil.getWebAppRootPath()+File.separator+"secondev"+File.separator+"jar"+File.separator;
            // Every callback passes a non-null File, so name and path come from it. A deleted file
            // has no MD5, so checkSyncFlag gets an empty string for deletions.
            if(!Objects.isNull(file)){
                fileName = file.getName();
                filePath = file.getAbsolutePath();
                if(file.exists()){
                    md5sum = SecondevUtil.getMd5(file);
                }
            }
            boolean flag = SecondevFileService.checkSyncFlag(filePath, md5sum);
            // When the flag is false, nothing is mirrored, propagated or removed for this event.
            if(!flag){
                logger.info(">>>>>SecondevFileHandler checkSyncFlag  ："+flag);
                return;
            }
            // Recreates the source file's parent directory if it no longer exists.
            String parent = file.getParent();
            File parentDir = new File(parent);
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            // The mirror path is the part after the first "ecode_secdev_deploy" marker. For
            // example, /d/ecode_secdev_deploy/a/B.class becomes webroot/monitBackDir/a/B.class.
            // Without the marker pathParts has one element, and the index throws into the catch
            // below.
            String[] pathParts = filePath.split("ecode_secdev_deploy");
            String targetFilePath  = RuntimeUtil.getWebAppRootPath()+ File.separator + SecondevPathConst.monitBackDir+pathParts[1];
            if("2".equals(type)){
                logger.info(">>>>>SecondevFileHandler 移除文件  ："+filePath);
                FileUtil.del(targetFilePath);
                //调用其他节点删除文件的接口
                List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
                // Every peer except the one matching this node's ip is notified.
                for(ServerInfo serverInfo : serverInfoList) {
                    String rotbotIp = serverInfo.getMachineInfo().getIp();
                    if (Objects.equals(ip, rotbotIp)) {
                        continue;
                    }
                   Map<String,Object> map = new HashMap<>();
                   // The path is sent as a one-element JSON array, such as
                   // ["/d/ecode_secdev_deploy/a/B.class"].
                   map.put("filePath", JSONObject.toJSONString(Arrays.asList(filePath)));
                   String respon = HttpClient.doPostSecurity("removeSecondevFile","e-monitor-robot-e10",rotbotIp,map,21600000,15000);
                   logger.info(">>>>>从主节点告知监控节点删除 ："+rotbotIp+"  结果 ："+respon);
                }
                // The stored MD5 record is removed only after every peer has been called.
                SecondevUtil.delMd5ByInstallPath(filePath);
            }else{
                // The overwrite flag replaces any existing mirrored copy.
                FileUtil.copy(filePath,targetFilePath,true);
                List<String> fileList = new ArrayList<>();
                fileList.add(filePath);
                //推送文件到其他节点
                List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
                for(ServerInfo serverInfo : serverInfoList) {
                    String rotbotIp = serverInfo.getMachineInfo().getIp();
                    if (Objects.equals(ip, rotbotIp)) {
                        continue;
                    }
                    // Each peer gets the same single-element file list for this source path.
                    String copyResult = HttpClient.postUpdateSecurity(rotbotIp, false, filePath,fileList);
                    logger.info(">>>>>从主节点推到监控节点 ："+rotbotIp+" result ："+copyResult);
                }
            }
        } catch (Exception e) {
            // Any failure ends handling of this event. It is printed and logged, not rethrown to
            // the caller.
            e.printStackTrace();
            logger.info(">>>>>SecondevFileHandler 异常"+e.getMessage());
        }
    }
}
