/*
 * Replicates a reported change to a secondary-development file from the reporting node into this
 * server's backup directory and on to the other "weaver-ecode-service" nodes. run reads the packet
 * body, maps the reported path under the share path onto the backup directory, and only acts on a
 * target that stays inside it. A deletion (type "2") removes the backup copy, tells each other
 * node to remove the file and drops its stored md5. Any other type downloads the file into the
 * backup and pushes it on only if the download worked. Both branches then log the change and
 * re-run server initialisation.
 */
package weaver.monitor.rule.netty.handler;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.secondev.SecondevFileService;
import weaver.monitor.rule.common.ui.services.secondev.constant.SecondevPathConst;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileLogger;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevUtil;

public class SecondevFileHandler extends RcBaseService implements BasePacketHandler {
    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();
    
    // Windows路径正则表达式模式（匹配C:\、D:\等格式）
    private static final Pattern WINDOWS_PATH_PATTERN = Pattern.compile("^[A-Za-z]:[\\\\/]");
    
    /**
     * Returns "" when the feature or file monitoring is off, and null in every other case,
     * including early exits and failures. Any exception from a missing field, a cast or a network
     * call ends up in the catch block, so a failure part-way can leave some nodes updated and
     * others not.
     */
    @Override
    public Object run(DataPacket message) {
        try {
            boolean b = SecondevUtil.checkSecondevOp();
            if(!b){
                return "";
            }

            //是否监听文件变动
            if(!"y".equals(SecondevUtil.getValueByKey("fileMonitor"))){
                return "";
            }

            logger.info(">>>>>>>>监控有文件变动 "+ JSONObject.toJSONString(message));
            // The backup root; each target path below is this root plus the part of filePath after
            // the share path.
            String backPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir;

            // The body is cast without a check; a non-map body or non-string values throw here and
            // are caught below.
            Map<String, String> data = (Map<String, String>) message.getBody();

            String filePath = data.get("filePath");
            String md5sum = data.get("md5sum");
            String serverName = data.get("serverName");
            String type = data.get("type");
            String ip = data.get("ip");
            String timeStr = data.get("timeStr");
            String fileName = data.get("fileName");
            String serverId = data.get("serverId");

            File file = new File(filePath);
            String parent = file.getParent();
            File parentDir = new File(parent);
            // This creates the parent of the reported path on the local machine. A filePath with
            // no parent makes new File(null) throw.
            if(!parentDir.exists()){
                parentDir.mkdirs();
            }

            //校验是否已同步
            boolean flag = SecondevFileService.checkSyncFlag(filePath,md5sum);
            // When checkSyncFlag rejects the path and md5, the method returns before logging or
            // re-initialising.
            if(!flag){
                logger.info(">>>>>SecondevFileHandler checkSyncFlag  ："+flag);
                return null;
            }

            //如果是删除
            if("2".equals(type)){
                String sharePath = SecondevUtil.getSharePath(serverId);
                // Example on Linux: filePath "/share/app/a.jar" with sharePath "/share" gives
                // "/app/a.jar", so the backup copy is backPath + "/app/a.jar".
                String subFilePath = getSubFilePath(filePath, sharePath);
                String targetFilePath = backPath + subFilePath;

                // This stops a path that climbs out of the backup, for example with "..", from
                // being deleted.
                if(!isWithin(backPath, targetFilePath)){
                    logger.info(">>>>>SecondevFileHandler 路径不在备份目录内 ："+targetFilePath);
                    return null;
                }

                logger.info(">>>>>SecondevFileHandler 主节点删除  ："+targetFilePath);

                FileUtil.del(new File(targetFilePath));

                //查找从节点通知删除
                List<ServerInfo> serverInfoList = ServerInfoManager
                        .getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
                // Nodes are matched by the reporting ip string, so the reporter itself is never
                // told to delete again.
                for (ServerInfo serverInfo: serverInfoList) {
                    String rotbotIp = serverInfo.getMachineInfo().getIp();
                    //跳过上报变动的节点
                    if(ip.equals(rotbotIp)){
                        continue;
                    }
                    //判断已安装的服务器节点中，哪个节点属于监控端
                    boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());

                    //如果是伪多节点
                    if(isMaster){
                        File file1 = new File(filePath);
                        // On a monitor node the original file is deleted in place, but only when
                        // it lies under the share path.
                        if(file1.exists() && isWithin(sharePath, filePath)){
                            FileUtil.del(file1);
                        }
                        continue;
                    }

                    // The remote call takes a JSON list, here holding one path.
                    Map<String, Object> map = new HashMap<>();
                    map.put("filePath",JSONObject.toJSONString(Arrays.asList(filePath)));

                    String respon = HttpClient.doPostSecurity("removeSecondevFile", "e-monitor-robot-e10", rotbotIp, map, 6 * 60 * 60 * 1000, 15000);
                    logger.info(">>>>>从主节点告知监控节点删除 ："+rotbotIp + "  结果 ："+respon);
                }

                //删除该文件存储的md5
                SecondevUtil.delMd5ByInstallPath(filePath);
            } else {

                String sharePath = SecondevUtil.getSharePath(serverId);
                logger.info(">>>>>SecondevFileHandler filePath is "+filePath);
                String subFilePath = getSubFilePath(filePath, sharePath);
                logger.info(">>>>>SecondevFileHandler subFilePath is "+subFilePath);
                String targetFilePath = backPath + subFilePath;

                if(!isWithin(backPath, targetFilePath)){
                    logger.info(">>>>>SecondevFileHandler 路径不在备份目录内 ："+targetFilePath);
                    return null;
                }

                logger.info(">>>>>从监控节点下载文件到当前服务器 targetFilePath is ："+targetFilePath);

                // The target's parent directory is created first so the download has a place to
                // write.
                File file1 = new File(targetFilePath);
                if(!file1.getParentFile().exists()){
                    file1.getParentFile().mkdirs();
                }

                //从监控节点下载到主节点
                boolean copyFlag = HttpClient.postDownLoadSecurity(ip, filePath, targetFilePath, 3 * 60 * 1000, 5000);

                // The file info is saved whatever copyFlag is; only the push to other nodes
                // depends on it.
                logger.info(">>>>>从监控节点复制文件到主节点 ："+ip + " result ："+copyFlag);

                //将增量信息进行保存
                SecondevFileService.addFileInfo(fileName,filePath,md5sum,timeStr);

                //成功才推送给其它从节点
                if(copyFlag){
                    // The list holds the backup copy, which becomes the source for every push
                    // below.
                    List<String> fileList = new ArrayList<>();
                    fileList.add(targetFilePath);

                    //查找从节点
                    List<ServerInfo> serverInfoList = ServerInfoManager
                            .getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
                    for (ServerInfo serverInfo: serverInfoList) {
                        String rotbotIp = serverInfo.getMachineInfo().getIp();
                        //跳过上报变动的节点
                        if(ip.equals(rotbotIp)){
                            continue;
                        }
                        //判断已安装的服务器节点中，哪个节点属于监控端,如果是监控端，说明是伪多节点，直接复制覆盖源文件就行，不进行同步推包
                        boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
                        //如果是伪多节点
                        if(isMaster){
                            // On a monitor node the backup copy overwrites the original in its own
                            // directory, but only when the original lies under the share path.
                            if(!isWithin(sharePath, filePath)){
                                continue;
                            }
                            File parentFile = new File(filePath).getParentFile();
                            if(!parentFile.exists()){
                                parentFile.mkdirs();
                            }
                            FileUtils.copyFileToDirectory(new File(targetFilePath),parentFile);
                            continue;
                        }

                        // Cutting fileName off the end of filePath leaves its directory, e.g.
                        // "/share/app/a.jar" minus "a.jar" gives "/share/app/". This relies on
                        // filePath ending with fileName; a longer fileName throws here.
                        HttpClient.postUpdateSecurity(rotbotIp,false,filePath.substring(0, filePath.length() - fileName.length()),fileList);
                        logger.info(">>>>>从主节点推到监控节点 ："+rotbotIp + " result ："+copyFlag);
                    }
                }
            }

            //记录更新日志
            SecondevFileService.addFileLog(fileName,filePath,serverName,ip,md5sum,type,timeStr);

            //重新做一次服务器初始化
            SecondevUtil.addServerInit(serverName,"","n");

        }catch (Exception e){
            // The error is printed and logged, and the method still returns null.
            e.printStackTrace();
            logger.info(">>>>>SecondevFileHandler 异常"+e.getMessage());
        }
        return null;
    }

    /**
     * 兼容处理Linux和Windows两种系统的路径
     * Windows通常使用以\\开头的UNC路径、网络驱动器路径等
     */
    public static String getSubFilePath(String filePath, String sharePath) {
        // For a non-Windows path, replace removes each occurrence of sharePath, not just a leading
        // one. If sharePath does not occur at all, the whole filePath is kept and appended to the
        // backup root.
        String subFilePath;
        
        // 判断是否是Windows系统路径
        if (isWindowsPath(filePath)) {
            // Windows系统特殊处理
            // 去除驱动器和冒号，只保留相对路径部分
            String filePathWithoutDrive = removeDriveLetter(filePath);
            // 将共享路径的斜杠转换为反斜杠
            String windowsStyleSharePath = sharePath.replace("/", "\\");
            
            // 尝试在路径中查找共享目录部分
            if (filePathWithoutDrive.contains(windowsStyleSharePath)) {
                // 获取共享目录之后的路径
                int startIndex = filePath.indexOf(windowsStyleSharePath);
                if (startIndex != -1) {
                    // Example: filePath "D:\data\share\x\a.jar" with sharePath "/data/share" gives
                    // "\data\share" at index 2 of the full path, so the result starts at 13 and is
                    // "\x\a.jar".
                    subFilePath = filePath.substring(startIndex + windowsStyleSharePath.length());
                } else {
                    subFilePath = filePathWithoutDrive.replace(windowsStyleSharePath, "");
                }
            } else {
                // 如果没有找到完整共享路径，尝试获取最后部分作为共享目录名
                String lastDir = "";
                if (sharePath.contains("/")) {
                    lastDir = sharePath.substring(sharePath.lastIndexOf("/") + 1);
                }
                
                // Fallback: with sharePath "/mnt/share", the last segment "share" is found at its
                // first place in filePath and whatever follows it is kept. With no usable segment,
                // only the bare file name is kept.
                if (!lastDir.isEmpty() && filePath.contains(lastDir)) {
                    int pos = filePath.indexOf(lastDir);
                    subFilePath = filePath.substring(pos + lastDir.length());
                } else {
                    // 实在找不到，就使用文件名
                    subFilePath = File.separator + new File(filePath).getName();
                }
            }
        } else {
            // Linux系统直接去掉共享路径
            subFilePath = filePath.replace(sharePath, "");
        }
        
        return subFilePath;
    }
    
    /**
     * 判断是否是Windows系统路径
     */
    public static boolean isWindowsPath(String path) {
        // A null path counts as non-Windows, so getSubFilePath goes to the plain replace branch.
        if (path == null) {
            return false;
        }
        // 检查是否以\\开头的UNC路径或者含有驱动器名称格式(C:\, D:\等)
        return path.startsWith("\\\\") || WINDOWS_PATH_PATTERN.matcher(path).find();
    }
    
    /**
     * 判断路径是否位于指定目录之内
     */
    private static boolean isWithin(String basePath, String path) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links before the paths are compared, so a
        // path cannot look inside the base and still point outside it.
        String base = new File(basePath).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The added separator keeps a sibling such as "/back2/x" from matching a base of "/back".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * 移除Windows路径中的驱动器字母和冒号
     */
    private static String removeDriveLetter(String path) {
        // The pattern only matches a letter, a colon and a slash at the very start, so dropping
        // two characters removes exactly "C:" and keeps the slash.
        if (WINDOWS_PATH_PATTERN.matcher(path).find()) {
            // 移除驱动器部分（如C:）
            return path.substring(2);
        }
        return path;
    }
}
