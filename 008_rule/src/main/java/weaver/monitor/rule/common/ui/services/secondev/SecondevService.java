/*
 * Keeps secondev jar and dubbo XML files in line across a master monitor host, a shared directory
 * and each node's monitor process, and applies them to an app server before it restarts.
 * beforeRestartSecondv decides whether a restarting server is affected. It then either runs
 * operateFileBeforeRestart on this host, or stages the files, uploads them to the node's
 * monitorDir and asks that node to run the same step. syncFile and syncFileByServerName collect
 * every ecode node's file list with MD5 and modify time, merge it by newest time into the
 * monitBackDir tree, and copy the result back out through nodeFileMerge. The push methods zip a
 * secondev service's lib and classes into the weaSecondev export folder and place the zips in each
 * ecode node's jarCheckResource folder. They record the pushed version under "secondevVersion",
 * which checkVersion and compareVersion use to decide when a push is due.
 */
package weaver.monitor.rule.common.ui.services.secondev;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.LinkedMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.ServerShowNameManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.services.secondev.constant.SecondevPathConst;
import weaver.monitor.rule.common.ui.services.secondev.entity.SecLibFile;
import weaver.monitor.rule.common.ui.services.secondev.util.AsynTaskUtil;
import weaver.monitor.robot.e10.service.secondev.SecDevZipUtils;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileLogger;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevUtil;
import weaver.monitor.rule.common.ui.util.DateUtils;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;

public class SecondevService {


    /**
     * Shared by every method here, including the task that upgradePushSecondev runs on the
     * executor.
     */
    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();
    /**
     * Looked up once when the class is initialized; only checkVersion and getSecondevVersion use
     * it, for the version query.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Always returns an empty string; the work is done through side effects. It stops early when
     * secondev ops are off, when no secondev service is registered, or when the server is neither
     * that service nor one of the names tied to the first ecode service. It also stops when the
     * active staging mode has nothing to offer. Otherwise the server's files are applied here or
     * on its node, and upgradePushSecondev is queued unless an inner early return is hit first.
     */
    public static String beforeRestartSecondv(ServerInfo serverInfo){

        String serverName = serverInfo.getServerName();
        String serverIp = serverInfo.getMachineInfo().getIp();
        logger.info(">>>>>beforeRestartSecondv" + serverIp + " " + serverName);
        // serverShowName only feeds the log line; getShowName repeats the same lookup to pull out
        // the bracketed part.
        String serverShowName = ServerShowNameManager.getServerShowName(serverInfo.getId(), serverName);
        String showName = getShowName(serverInfo, serverName);
        logger.info(">>>> serverShowName " + serverShowName + " showname : " + showName);
        boolean opEnabled = SecondevUtil.checkSecondevOp();
        if(!opEnabled){
            logger.info(">>>>>关闭重启推送");
            return "";
        }

        // Only the first registered secondev service counts; its name decides which restarts are
        // treated as that service itself.
        List<ServerInfo> restartServer = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-secondev-service");

        // A null or empty lookup ends the method before the ecode lookup below, so nothing is
        // staged or pushed.
        if (Objects.isNull(restartServer) || restartServer.size()<=0){
            logger.info(">>>>>未查询到二开服务信息");
            return "";
        }
        ServerInfo serverInfos = restartServer.get(0);
        String secondevServername = serverInfos.getServerName();
        logger.info(">>>>>>>serverName check " + secondevServername);

        List<ServerInfo> ecodList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
        // Precondition: at least one ecode service must be registered, since get(0) is read here
        // without a size check.
        List<String> serverNameList = SecondevUtil.getServerNameList(ecodList.get(0).getId());

        // A server passes when it is the secondev service or appears among the names returned
        // above. A restart of any other server returns here with nothing copied and no push
        // queued.
        if(!serverName.equals(secondevServername) && !serverNameList.contains(serverName)){
            return "";
        }
        //重启前之前先备份文件
        String valueByKey = SecondevUtil.getValueByKey("fileMonitor");
        // With "fileMonitor" set to "y", the monitBackDir copy for this server must exist because
        // that tree is the staging source below; checkDirExist runs first so the test sees its
        // result. Otherwise "processFile" must be "y", and with neither switch on there is nothing
        // to stage.
        if("y".equals(valueByKey)){
            new SecondevFileMonitorService().checkDirExist(serverName);
            String masterServerBackDir = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir + File.separator + serverName;
            if(!new File(masterServerBackDir).exists()){
                logger.info(">>>>> "+serverName+" 无需进行二开文件升级");
                return "";
            }
        }else {
            String valueByKey1 = SecondevUtil.getValueByKey("processFile");
            if (!"y".equals(valueByKey1)) {
                return "";
            }
        }




        // From here on serverName is the bracketed show name when one exists, so every staging,
        // share and target path below uses it. The membership test above still used the real name.
        if (StringUtils.isNotEmpty(showName)){
            serverName = showName;
        }
        // An empty install path skips all file work but still reaches the queued push at the end.
        String installPath = serverInfo.getInstallPath();
        if (StringUtils.isNotEmpty(installPath)){
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            // A master-monitor machine applies the files itself. Any other machine has them
            // uploaded to its monitor directory and is then called to do the same work there.
            boolean moniFlag = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
            if (moniFlag && serverIp.equals(machineInfo.getIp())){
               operateFileBeforeRestart(installPath, serverName,serverInfo, showName);
            } else if (serverIp.equals(machineInfo.getIp())){
                //主机是其它监控节点  告知主机取文件
                Map<String, Object> map =new HashMap<>();
                // Body of the final operateFileBeforeRestart call; the key spelling is kept as it
                // stands, and monitorDir is added just before sending.
                map.put("inastallPath",serverInfo.getInstallPath());
                map.put("serverName",serverName);
                List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
                List<String> delList =new ArrayList<>();
                // The delete list comes from the first ecode service's records. A show name is
                // passed wrapped in single quotes; otherwise getChildServerNames builds the
                // argument for detDelFileLists.
                if (StringUtils.isNotEmpty(showName)) {
                    delList = SecondevUtil.detDelFileLists(serverInfoList.get(0).getId(), "'" + showName + "'");
                }else {
                    String childServerNames = SecondevUtil.getChildServerNames(serverInfo, serverInfoList.get(0).getId());
                    delList = SecondevUtil.detDelFileLists(serverInfoList.get(0).getId(), childServerNames);
                }
                map.put("delFileList",JSONObject.toJSONString(delList));
                // A 14-digit timestamp to the second, sent to the node as dirName.
                String dirName = DateUtils.getFormatDateTime(new Date(), "yyyyMMddHHmmss");
                map.put("dirName",dirName);
                try {
                    // parPath is the staging root. It stays empty when neither mode applies in
                    // this block, which ends the branch at the emptiness check further down.
                    String parPath ="";
                    if("y".equals(SecondevUtil.getValueByKey("fileMonitor"))){
                        // fileMonitor mode stages from monitBackDir. Deleted jars are first
                        // removed from this host's copy so they are not uploaded, and the ecode
                        // host gets the same delete list through getEcodeSecFile; its reply is not
                        // read.
                        parPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir;
                        if(delList != null && delList.size() >0){
                            String libBak = parPath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib";
                            for(String s: delList){
                                File file = new File(libBak + File.separator + s);
                                if(file.exists()){
                                    logger.info(">>>>删除 " + file.getAbsolutePath());
                                    FileUtils.delete(file);
                                }
                            }
                        }
                        Map<String, Object> maps = new HashMap<>();
                        String sharePath = SecondevUtil.getSharePath(serverInfoList.get(0).getId());
                        // The share path is per server, share/<serverName>/WEB-INF/lib, using the
                        // show name when one was found.
                        maps.put("sharePath",sharePath + File.separator + serverName+ File.separator + "WEB-INF" + File.separator + "lib");
                        maps.put("delFileList",JSONObject.toJSONString(delList));
                        // The two numeric arguments are 6 hours and 15 seconds in milliseconds;
                        // every doPostSecurity call in this class passes the same pair.
                        HttpClient.doPostSecurity("getEcodeSecFile", "e-monitor-robot-e10", serverInfoList.get(0).getMachineInfo().getIp(), maps, 6 * 3600 * 1000, 15 * 1000);

                    }else if ("y".equals(SecondevUtil.getValueByKey("processFile"))) {
                        List<ServerInfo> ecodeServerInfos = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
                        // An empty ecode list leaves parPath empty, so the branch returns at the
                        // emptiness check without uploading anything.
                        if(ecodeServerInfos != null && ecodeServerInfos.size() > 0){
                            ServerInfo ecodeServerInfo = ecodeServerInfos.get(0);
                            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(ecodeServerInfo.getMachineInfo().getId());
                            // processFile mode: when the ecode host is itself the master monitor,
                            // the share directory is on this host. It becomes the staging root,
                            // and deleted jars are removed from it in place.
                            if(isMaster){
                                //如果主机是监控节点的话,直接删除文件
                                parPath = SecondevUtil.getSharePath(ecodeServerInfo.getId());
                                delShareFileByList(ecodeServerInfo, delList,serverName);
                            }else {
                                String ipDir = serverIp.replace(".", "");
                                parPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitorRestartByIp + File.separator + ipDir;
                                String backlibPath =  parPath + File.separator + serverName+ File.separator + "WEB-INF" + File.separator + "lib";
                                //先删除文件
                                Map<String, Object> maps = new HashMap<>();
                                String sharePath = SecondevUtil.getSharePath(ecodeServerInfo.getId());
                                maps.put("sharePath",sharePath + File.separator + serverName+ File.separator + "WEB-INF" + File.separator + "lib");
                                maps.put("delFileList",JSONObject.toJSONString(delList));
                                String respon = HttpClient.doPostSecurity("getEcodeSecFile", "e-monitor-robot-e10", ecodeServerInfo.getMachineInfo().getIp(), maps, 6 * 3600 * 1000, 15 * 1000);
                                logger.info(">>>>>>下载共享目录的文件为"+respon);
                                // The reply is read as a JSON object whose "data" array lists the
                                // share paths to fetch. Any failure while parsing or fetching
                                // lands in the outer catch, which logs it and skips the upload and
                                // remote call.
                                JSONObject jsonObject = JSONObject.parseObject(respon);
                                List<String> data =  (List<String>) jsonObject.getObject("data", List.class);
                                if(data != null && data.size() > 0){
                                    // The local lib copy is emptied only when the reply lists
                                    // files, so an empty reply keeps the jars staged by an earlier
                                    // run.
                                    FileUtil.clean(backlibPath);
                                    for(String str: data){
                                       // Maps a remote path onto the staging root by swapping the
                                       // share prefix, e.g. /share/app/WEB-INF/lib/a.jar with
                                       // parPath /mon/10123 gives
                                       // /mon/10123/app/WEB-INF/lib/a.jar. String.replace swaps
                                       // every occurrence of the prefix, not only the leading one.
                                       String localPath = str.replace(sharePath,parPath);
                                       // A path that resolves outside the staging root after
                                       // canonicalization, for example through ".." segments, is
                                       // skipped rather than fetched.
                                       if(!isInsideDir(parPath, localPath)){
                                           logger.info(">>>>>>跳过目录外的文件 " + str);
                                           continue;
                                       }
                                       // Each file is fetched on its own call with 3-minute and
                                       // 5-second limits in milliseconds.
                                       HttpClient.postDownLoadSecurity(ecodeServerInfo.getMachineInfo().getIp(), str, localPath,180 * 1000, 5 * 1000);
                                    }
                                }
                                //再下载文件
                                maps.put("sharePath",sharePath + File.separator + serverName+ File.separator + "WEB-INF" + File.separator + "classes");
                                // The same request map is reused for the classes folder with an
                                // empty delete list, so only the jar request carries deletions.
                                maps.put("delFileList","");
                                 respon = HttpClient.doPostSecurity("getEcodeSecFile", "e-monitor-robot-e10", ecodeServerInfo.getMachineInfo().getIp(), maps, 6 * 3600 * 1000, 15 * 1000);
                                logger.info(">>>>>>下载共享目录的文件为"+respon);
                                JSONObject jsonObjects = JSONObject.parseObject(respon);
                                List<String> datas =  (List<String>) jsonObjects.getObject("data", List.class);
                                if(datas != null && datas.size() > 0){
                                    // The classes staging folder is cleared the same way, only
                                    // when the reply lists files.
                                    FileUtil.clean(parPath + File.separator + serverName+ File.separator + "WEB-INF" + File.separator + "classes");
                                    for(String str: datas){
                                        String localPath = str.replace(sharePath,parPath);
                                        if(!isInsideDir(parPath, localPath)){
                                            logger.info(">>>>>>跳过目录外的文件 " + str);
                                            continue;
                                        }
                                        HttpClient.postDownLoadSecurity(ecodeServerInfo.getMachineInfo().getIp(), str, localPath,180 * 1000, 5 * 1000);
                                    }
                                }
                            }


                        }
                    }
                    // parPath is still empty when neither switch reads "y" now, or when no ecode
                    // service was found in processFile mode. The method then returns without
                    // uploading and without queuing upgradePushSecondev.
                    if (StringUtils.isEmpty(parPath)){
                        return "";
                    }
                    String masterBack = parPath + File.separator + serverName+ File.separator + "WEB-INF";
                    String masterLibBack = masterBack + File.separator + "lib";
                    String masterXmlBack = masterBack + File.separator + "classes";
                    logger.info(">>>> 重启前需要推送的目录 " + masterLibBack + "  " + masterXmlBack);
                    // Every regular file directly inside the staged lib folder is uploaded;
                    // subfolders are not walked.
                    List<String> fileLists = new ArrayList<>();
                    File libFile = new File(masterLibBack);
                    if(libFile.exists() && libFile.isDirectory()){
                        for(File file:libFile.listFiles()){
                            if(file.isFile()){
                                fileLists.add(file.getAbsolutePath());
                            }
                        }
                    }

                    // From classes, only files ending in -secondev-dubbo.xml are uploaded, e.g.
                    // applicationContext-secondev-dubbo.xml; all other class files stay behind.
                    List<String> xmlFileLists = new ArrayList<>();
                    File xmlFile = new File(masterXmlBack);
                    if(xmlFile.exists() && xmlFile.isDirectory()){
                        for(File file:xmlFile.listFiles()){
                            if(file.isFile() && file.getName().endsWith("-secondev-dubbo.xml")){
                                xmlFileLists.add(file.getAbsolutePath());
                            }
                        }
                    }
                    logger.info(">>>>> 重启推送的文件 " + JSONObject.toJSONString(fileLists));
                    logger.info(">>>>> 重启推送的文件 " + JSONObject.toJSONString(xmlFileLists));

                    // The machine's own monitorDir is used first, with SecondevUtil.getMonitorDir
                    // as the lookup when it is null or empty. Without either the uploads have no
                    // target, so the method returns.
                    String monitorDir = machineInfo.getMonitorDir();
                    if (Objects.isNull(monitorDir) || StringUtils.isEmpty(monitorDir)){
                        monitorDir = SecondevUtil.getMonitorDir(machineInfo.getId());
                    }
                    if(StringUtils.isEmpty(monitorDir)){
                        logger.info(">>>>>>>>monitorDir 为空不做处理");
                        return "";
                    }

                    // Files land under monitorDir/weaSecondev/robotBack/<serverName>/WEB-INF on
                    // the node, mirroring the staging layout with lib and classes kept apart.
                    String targetLibDir =  monitorDir + File.separator + "weaSecondev" + File.separator + "robotBack" + File.separator + serverName+ File.separator + "WEB-INF" + File.separator + "lib";

                    String targetxmlDir =  monitorDir + File.separator + "weaSecondev" + File.separator + "robotBack" + File.separator + serverName+ File.separator + "WEB-INF" + File.separator + "classes";

                    logger.info(">>>>> 推送文件的目标目录为： " + targetLibDir);
                    logger.info(">>>>> 推送文件的目标目录为： " + targetxmlDir);
                    // Each upload runs only when its list has entries; the boolean argument is
                    // false for both calls.
                    if(fileLists.size() > 0){
                        HttpClient.postUpdateSecurity(machineInfo.getIp(), false, targetLibDir, fileLists);
                    }
                    if(xmlFileLists.size() >0 ){
                        HttpClient.postUpdateSecurity(machineInfo.getIp(), false, targetxmlDir, xmlFileLists);
                    }
                    map.put("monitorDir",monitorDir);
                    // Called only after both uploads, so the uploaded files are already on the
                    // node when its operateFileBeforeRestart runs with monitorDir in the body.
                    String respon = HttpClient.doPostSecurity("operateFileBeforeRestart", "e-monitor-robot-e10", machineInfo.getIp(), map, 6 * 3600 * 1000, 15 * 1000);
                    logger.info(">>>>>> operateFileBeforeRestart end " + respon);
                }catch (Exception e){
                    logger.info(">>>>>>getSharePath 异常");
                    e.printStackTrace();
                }

            }

        }

        // Queued on an executor and not awaited, so this method returns before the version check
        // and push finish.
        upgradePushSecondev(serverInfo);

        return "";
    }


    /**
     * 获取serverShowname
     * @param serverName
     * @return
     */
    public static String getShowName(ServerInfo serverInfo,String serverName){
        // Returns the text inside the first 【 】 pair of the show name, e.g. "Order【ord-a】" gives
        // "ord-a". Because the group is lazy, "a【x】【y】" gives "x". A name without 【, or with no
        // closing 】, yields an empty string.
        String serverShowName = ServerShowNameManager.getServerShowName(serverInfo.getId(), serverName);
        if(serverShowName.contains("【")){
            Pattern pattern = Pattern.compile("【(.*?)】");
            Matcher matcher = pattern.matcher(serverShowName);
            if (matcher.find()) {
                String result = matcher.group(1);
                return result;
            }
        }
        return "";
    }

    /**
     * Compares canonical paths so ".." segments and symbolic links are resolved before the prefix
     * test. A separator is appended to the base, so /data/back rejects /data/backup/x. An
     * IOException during canonicalization counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String target) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String path = new File(target).getCanonicalPath();
            return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Applies a server's staged files to its install folder on this host. It builds the delete
     * list, refreshes the staging copy for the active mode, and backs up installed jars that the
     * staged lib will overwrite. It then copies the staged lib over the install lib and the dubbo
     * XML files into classes, and finally moves jars on the delete list out of the install lib.
     * The two try blocks are separate, so the delete step still runs when the staging or copy step
     * throws.
     */
    public static void operateFileBeforeRestart(String inastallPath,String serverName,ServerInfo serverInfo, String showName){
        // If this list is empty, get(0) below throws inside the first try. The catch logs it and
        // leaves delList empty for the second block, which then moves nothing.
        List<ServerInfo> ecodeServerInfos = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
        // A single timestamp serves both backup paths, so jars that are overwritten and jars that
        // are deleted in one run end up in the same folder.
        String dirName = DateUtils.getFormatDateTime(new Date(), "yyyyMMddHHmmss");
        List<String> delList=new ArrayList<>();
        // Install targets follow the webapps/ROOT/WEB-INF layout under the install path.
        String libPath = inastallPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib";
        String xmlPath = inastallPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes";
        try {
            String parPath ="";
            if (StringUtils.isNotEmpty(showName)) {
                delList = SecondevUtil.detDelFileLists(ecodeServerInfos.get(0).getId(), "'" + showName + "'");
            } else {
                String childServerNames = SecondevUtil.getChildServerNames(serverInfo, ecodeServerInfos.get(0).getId());
                delList = SecondevUtil.detDelFileLists(ecodeServerInfos.get(0).getId(), childServerNames);
            }
            // fileMonitor mode removes each deleted jar both from this host's monitBackDir copy
            // and from the share lib. A failure on the share file is logged and the loop goes on
            // to the next name.
            if("y".equals(SecondevUtil.getValueByKey("fileMonitor"))){
                parPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir;
                String sharePath = SecondevUtil.getSharePath(ecodeServerInfos.get(0).getId());
                if(delList != null && delList.size() >0){
                    String libBak = parPath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib";
                    String sharePathFile = sharePath + File.separator + serverName+ File.separator + "WEB-INF" + File.separator + "lib";
                    logger.info(">>>>> "+ libBak + "  "+sharePathFile );
                    for(String s: delList){
                        File file = new File(libBak + File.separator + s);
                        if(file.exists()){
                            logger.info(">>>>删除 " + file.getAbsolutePath());
                            FileUtils.delete(file);
                        }
                        try{
                            File shareFile = new File(sharePathFile + File.separator + s);
                            if(shareFile.exists()){
                                logger.info(">>>>删除 " + shareFile.getAbsolutePath());
                                FileUtils.delete(shareFile);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }else if ("y".equals(SecondevUtil.getValueByKey("processFile"))) {
                // processFile mode with no ecode service leaves parPath empty, so the staged paths
                // below are built from an empty root.
                if(ecodeServerInfos != null && ecodeServerInfos.size() > 0) {
                    ServerInfo ecodeServerInfo = ecodeServerInfos.get(0);
                    boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(ecodeServerInfo.getMachineInfo().getId());
                    if (isMaster) {
                        //如果主机是监控节点的话,直接删除文件
                        parPath = SecondevUtil.getSharePath(ecodeServerInfo.getId());
                        delShareFileByList(ecodeServerInfo, delList, serverName);
                    } else {
                        // Unlike the node branch of beforeRestartSecondv, a non-master ecode host
                        // here stages into monitBackDir rather than the per-IP restart folder.
                        parPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir;
                        String backlibPath = parPath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib";
                        //先删除文件
                        Map<String, Object> map = new HashMap<>();
                        String sharePath = SecondevUtil.getSharePath(ecodeServerInfo.getId());
                        map.put("sharePath", sharePath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib");
                        map.put("delFileList", JSONObject.toJSONString(delList));
                        String respon = HttpClient.doPostSecurity("getEcodeSecFile", "e-monitor-robot-e10", ecodeServerInfo.getMachineInfo().getIp(), map, 6 * 3600 * 1000, 15 * 1000);
                        JSONObject jsonObject = JSONObject.parseObject(respon);
                        List<String> data = (List<String>) jsonObject.getObject("data", List.class);
                        if (data != null && data.size() > 0) {
                            FileUtil.clean(backlibPath);
                            for (String str : data) {
                                // Uses the same prefix swap and containment check as
                                // beforeRestartSecondv, with monitBackDir as the root.
                                String localPath = str.replace(sharePath, parPath);
                                if (!isInsideDir(parPath, localPath)) {
                                    logger.info(">>>>>>跳过目录外的文件 " + str);
                                    continue;
                                }
                                HttpClient.postDownLoadSecurity(ecodeServerInfo.getMachineInfo().getIp(), str, localPath, 180 * 1000, 5 * 1000);
                            }
                        }
                        //再下载文件
                        map.put("sharePath", sharePath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "classes");
                        map.put("delFileList", "");
                        // The second request lists the share classes folder; the empty delete list
                        // keeps deletions to the jar request.
                        respon = HttpClient.doPostSecurity("getEcodeSecFile", "e-monitor-robot-e10", ecodeServerInfo.getMachineInfo().getIp(), map, 6 * 3600 * 1000, 15 * 1000);
                        JSONObject jsonObjects = JSONObject.parseObject(respon);
                        List<String> datas = (List<String>) jsonObjects.getObject("data", List.class);
                        if (datas != null && datas.size() > 0) {
                            FileUtil.clean(parPath + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "classes");
                            for (String str : datas) {
                                String localPath = str.replace(sharePath, parPath);
                                if (!isInsideDir(parPath, localPath)) {
                                    logger.info(">>>>>>跳过目录外的文件 " + str);
                                    continue;
                                }
                                HttpClient.postDownLoadSecurity(ecodeServerInfo.getMachineInfo().getIp(), str, localPath, 180 * 1000, 5 * 1000);
                            }
                        }
                    }
                }
            }



            // Backup folder for this run, e.g. secDevDelBackDir/app/WEB-INF/lib/<timestamp>; the
            // second block rebuilds the same path from the same dirName.
            String jarDelBackPath = RuntimeUtil.getWebAppRootPath()+ File.separator + SecondevPathConst.secDevDelBackDir + File.separator + serverName+ File.separator + "WEB-INF"
                    + File.separator + "lib" + File.separator + dirName;
            String oriLibPath = parPath + File.separator + serverName+ File.separator + "WEB-INF" + File.separator + "lib";
            String oriXmlPath = parPath + File.separator + serverName+ File.separator + "WEB-INF" + File.separator + "classes";
           //被覆盖的lib包备份
            File oriLibDir = new File(oriLibPath);
            // A jar is backed up only when a file with the same name is already installed, since
            // new jars replace nothing. The whole staged lib is then copied over the install lib
            // when it has any entry.
            if (oriLibDir.exists()){
                for (File file : oriLibDir.listFiles()) {
                    File existingFile = new File(libPath + File.separator + file.getName());
                    if (existingFile.exists()) {
                        // 将文件复制到备份目录
                        SecondevUtil.copyFileToDirectory(existingFile.getAbsolutePath(), jarDelBackPath);
                    }

                }
                //新包覆盖旧包
                if(oriLibDir.listFiles().length > 0){
                    SecondevUtil.copyFilesFromDirectory(oriLibPath,libPath);
                }

            }
            //客制化文件复制
            File file = new File(oriXmlPath);
            // Only *-secondev-dubbo.xml files from the staged classes are copied into the install
            // classes folder; nothing else there is touched.
            if (file.exists()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    if (f.isFile() && f.getName().endsWith("-secondev-dubbo.xml")) {
                        SecondevUtil.copyFileToDirectory(f.getAbsolutePath(), xmlPath);
                    }
                }
            }



        }catch (Exception e){
            logger.info(">>>>>>主节点operateFileBeforeRestart异常 " + e.getMessage());
            e.printStackTrace();
        }

        try {
            String jarDelBackPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.secDevDelBackDir + File.separator + serverName + File.separator + "WEB-INF"
                    + File.separator + "lib" + File.separator + dirName;
            // Jars on the delete list are moved, not erased, into the timestamped backup. The
            // first move that reports failure ends the method, leaving the later jars installed.
            for (String jarName : delList) {
                File jarFile = new File(libPath + File.separator + jarName);
                if (jarFile.exists()) {
                    boolean moveFlag = SecondevUtil.moveFileToDirectory(jarFile.getAbsolutePath(), jarDelBackPath);
                    if (!moveFlag) {
                        return;
                    }
                }
            }





        }catch (Exception e){
            logger.info(">>>>>operateFileBeforeRestart 异常 " + e.getMessage());
            e.printStackTrace();
        }


    }
    /**
     * Runs syncFileByServerName once for each subfolder of monitBackDir, taking the folder name as
     * the server name. Plain files there are ignored, and a missing tree does nothing.
     */
    public void  syncFile() {
        String masterBackPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir;
        File masterDir = new File(masterBackPath);
        if (masterDir.exists()){
            File[] files = masterDir.listFiles();
            for (File f:files){
                if (f.exists() && f.isDirectory()){
                    syncFileByServerName(f.getName());
                }
            }
        }

    }

    /**
     * 按服务名同步各监控节点与主节点的二开文件
     * @param serverName
     */
    public void  syncFileByServerName(String serverName){
        logger.info(">>>>>syncFilestart 开始 " + serverName);
        try {
            // There are two cases. With several ecode nodes, every node's files are gathered,
            // merged and copied back out. With one node, only the master copy is refreshed.
            // Precondition: the list is not empty, since the single-node branch reads get(0).
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            String sharePath = "";
            if(serverInfoList.size() > 1 ){
                Map<String,Map<String, JSONObject>> listAll = new HashMap<>(serverInfoList.size());
                List<String> delFileT = new ArrayList<>();
                Map<String, JSONObject> fileInfoT = new HashMap<>();
                for (ServerInfo serverInfo:serverInfoList){
                    // The share path is looked up node by node until one returns a non-empty
                    // value, then reused for every node, so all nodes' paths are expected under
                    // that one prefix.
                    if(StringUtils.isEmpty(sharePath)){
                        sharePath = SecondevUtil.getSharePath(serverInfo.getId());
                    }
                    List<String> delFilePathList = SecondevUtil.getDelFilePathList(serverInfo.getId(), serverName,sharePath);
                    logger.info(">>>>>>>>delFilePathList "+serverName + " "+JSONObject.toJSONString(delFilePathList));
                    // delFileT gathers the deletions reported by every node, so a file deleted on
                    // any node is treated as deleted everywhere in the steps below.
                    delFileT.addAll(delFilePathList);
                    Map<String, JSONObject> fileInfo = getFileInfo(sharePath, serverInfo,serverName);
                    // The master's map is keyed "0" and every other node's by its IP;
                    // nodeFileMerge uses that key to choose local copying over HTTP. Two nodes
                    // with the same IP end up with only the later map.
                    boolean moniFlag = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
                    if(moniFlag){
                        listAll.put("0",fileInfo);
                    }else {
                        listAll.put(serverInfo.getMachineInfo().getIp(),fileInfo);
                    }
                    // compareInfos folds this node's files into fileInfoT, keeping the newest
                    // modify time for each path.
                    compareInfos(fileInfoT,delFilePathList,fileInfo);

                }

                // Order matters. masterFileCompare first brings monitBackDir up to the merged
                // newest state, and nodeFileMerge then copies from monitBackDir to each node; run
                // the other way round, the old master copies would be spread.
                masterFileCompare(fileInfoT,delFileT,sharePath);
                nodeFileMerge(listAll,sharePath,delFileT,fileInfoT);
            }else {
                //若仅有一个监控节点
                ServerInfo serverInfo = serverInfoList.get(0);
                MachineInfo machineInfo = serverInfo.getMachineInfo();
                boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
                sharePath = SecondevUtil.getSharePath(serverInfo.getId());
                // With a single master node the share folder is on this host, so checkDirFile
                // compares it file by file against monitBackDir and logs each copy.
                if(masterMonitor){
                    checkDirFile(sharePath + File.separator + serverName,serverInfo,serverName);
                }else {
                    // A single remote node is read over HTTP and merged into monitBackDir. Nothing
                    // is copied back, because that node is the only source; a null file map skips
                    // the merge.
                    List<String> delInfos = SecondevUtil.getDelFilePathList(serverInfo.getId(), serverName,sharePath);
                    Map<String, JSONObject> fileInfo = getFileInfo(sharePath, serverInfo,serverName);
                    if (fileInfo != null && fileInfo.size() >0){
                        masterFileCompare(fileInfo,delInfos,sharePath);
                    }
                }

            }
        }catch (Exception e){
            // A failure of the whole pass is logged and swallowed, so syncFile goes on with the
            // next server folder.
            logger.info(">>>>定时同步出现异常 " + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Brings every node in line with monitBackDir after masterFileCompare. Files on the merged
     * delete list are removed, and files from fileInfoT that are missing or have a different MD5
     * on the node are copied from monitBackDir. Key "0" is this host and uses local file calls;
     * every other key is an IP reached through removeSecondevFile and postUpdateSecurity. Each
     * change marks its server through addServerInit with "n".
     */
    public void nodeFileMerge(Map<String,Map<String, JSONObject>> listAll,String sharePath,List<String> delInfos,Map<String, JSONObject> fileInfoT){
        logger.info(">>>>>>>>>>>>nodeFileMerge start");
        logger.info(">>>>listAll " + JSONObject.toJSONString(listAll));
        // Master copies are found by swapping the share prefix for monitBackDir, e.g. share /share
        // and key /share/app/WEB-INF/lib/a.jar give monitBackDir/app/WEB-INF/lib/a.jar.
        String masterBackPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir;
        for(Map.Entry<String,Map<String, JSONObject>> entry:listAll.entrySet()){
            String  key = entry.getKey();
            Map<String, JSONObject> value = entry.getValue();
            if("0".equals(key)){
                //主机先处理
                for(Map.Entry<String,JSONObject> entry1:value.entrySet()){
                    String key1 = entry1.getKey();
                    JSONObject value1 = entry1.getValue();
                    String serverName = value1.getString("serverName");
                    // Only paths this node reported can be deleted, since the loop walks the
                    // node's own map.
                    if(delInfos.contains(key1)){
                        File file = new File(key1);
                        if(file.exists()){
                            FileUtil.del(key1);
                            //未上次下行推送的
                            SecondevUtil.addServerInit(serverName,"","n");
                        }
                    }
                }

                for(Map.Entry<String,JSONObject> entry1:fileInfoT.entrySet()){
                    String key1 = entry1.getKey();
                    JSONObject value1 = entry1.getValue();
                    String mds1 =value1.getString("md5");
                    String serverName = value1.getString("serverName");
                    String masterFilepath = masterBackPath + key1.replace(sharePath,"");
                    // The MD5 in fileInfoT belongs to the newest node copy. A node whose hash
                    // differs gets the monitBackDir file, which masterFileCompare has already
                    // brought up to date.
                    if(value.containsKey(key1)){
                        JSONObject jsonObject = value.get(key1);
                        String string = jsonObject.getString("md5");
                        if(!mds1.equals(string)){
                            SecondevUtil.copyFile(masterFilepath,key1);
                            SecondevUtil.addServerInit(serverName,"","n");
                        }
                    }else {
                        SecondevUtil.copyFile(masterFilepath,key1);
                        //未上次下行推送的
                        SecondevUtil.addServerInit(serverName,"","n");
                    }
                }

            }else {
                // Remote deletions are batched into one removeSecondevFile call per node, with the
                // paths sent as a JSON array string under "filePath".
                List<String> delList = new ArrayList<>();
                for(Map.Entry<String,JSONObject> entry1:value.entrySet()){
                    String key1 = entry1.getKey();
                    JSONObject value1 = entry1.getValue();
                    String serverName = value1.getString("serverName");
                    if(delInfos.contains(key1)){
                        delList.add(key1);
                        //未上次下行推送的
                        SecondevUtil.addServerInit(serverName,"","n");
                    }
                }
                if(delList.size() > 0){
                    Map<String, Object> map = new HashMap<>();
                    map.put("filePath",JSONObject.toJSONString(delList));
                    String respon = HttpClient.doPostSecurity("removeSecondevFile", "e-monitor-robot-e10", key, map, 6 * 3600 * 1000, 15 * 1000);
                    logger.info(">>>>>从主节点告知监控节点删除 ip："+key+" 入参："+JSONObject.toJSONString(map) + "  结果 ："+respon);
                }

                for(Map.Entry<String,JSONObject> entry1:fileInfoT.entrySet()){
                    String key1 = entry1.getKey();
                    JSONObject value1 = entry1.getValue();
                    String mds1 =value1.getString("md5");
                    String fileName =value1.getString("name");
                    String ip= key;
                    String serverName = value1.getString("serverName");
                    logger.info(">>>>key1 " + key1 + " "+ mds1 + " " + ip);
                    if(value.containsKey(key1)){
                        JSONObject jsonObject = value.get(key1);
                        String string = jsonObject.getString("md5");
                        if(!mds1.equals(string)){
                            String masterFilepath = masterBackPath + key1.replace(sharePath,"");
                            List<String> fileList =new ArrayList<>();
                            fileList.add(masterFilepath);
                            // The upload target is the file's folder on the node, found by cutting
                            // the name from the end of the path, e.g. /share/app/WEB-INF/lib/a.jar
                            // with name a.jar gives /share/app/WEB-INF/lib/.
                            String copyResult = HttpClient.postUpdateSecurity(ip, false, key1.substring(0, key1.length() - fileName.length()), fileList);
                            logger.info(">>>>>从主节点更新到监控节点 ："+ip + "  结果 ："+copyResult);
                            //未上次下行推送的
                            SecondevUtil.addServerInit(serverName,"","n");
                        }
                    }else {
                        // A file the node lacks is uploaded the same way, into the folder its path
                        // names.
                        String masterFilepath = masterBackPath + key1.replace(sharePath,"");
                        List<String> fileList =new ArrayList<>();
                        fileList.add(masterFilepath);
                        String copyResult = HttpClient.postUpdateSecurity(ip, false, key1.substring(0, key1.length() - fileName.length()), fileList);
                        logger.info(">>>>>从主节点更新到监控节点 ："+ip + "  结果 ："+copyResult);
                        //未上次下行推送的
                        SecondevUtil.addServerInit(serverName,"","n");
                    }
                }
            }

        }




    }

    /**
     * Merges one node's file map into the running result fileInfoT. Paths on that node's delete
     * list are skipped, new paths are added, and an existing path is replaced only by a strictly
     * newer modifyTime: 1000 held and 2000 offered replaces it, while an equal time keeps the
     * first. The first non-null map seen is copied whole before the loop, delete-list paths
     * included. A null map adds nothing.
     */
    public void compareInfos(Map<String, JSONObject> fileInfoT,List<String> delFileInfo,Map<String, JSONObject> fileInfo){
        if(fileInfoT.size() == 0 && fileInfo != null){
            fileInfoT.putAll(fileInfo);
        }
        if (fileInfo != null && fileInfo.size() >0){
            for(Map.Entry<String,JSONObject> entry:fileInfo.entrySet()){
                String key = entry.getKey();
                JSONObject value = entry.getValue();
                if(delFileInfo.contains(key)){
                    continue;
                }
                if(fileInfoT.containsKey(key)){
                    JSONObject jsonObject = fileInfoT.get(key);
                    Long modifyTimeT = jsonObject.getLong("modifyTime");
                    Long modifyTime = value.getLong("modifyTime");
                    if(modifyTimeT.compareTo(modifyTime)<0){
                        fileInfoT.put(key,value);
                    }
                }else {
                    fileInfoT.put(key,value);
                }
            }
        }


    }
    /**
     * Returns the delete records under a share path as full jar path mapped to the Long stored in
     * delList.txt. The master reads them from disk; any other node is asked through
     * getSecondevDelInfo. An empty map comes back when the reply is empty, reports a false status
     * or cannot be parsed.
     */
    public Map<String,Long> getDelFileInfo(String sharePath,ServerInfo serverInfo){
       Map<String,Long> delInfos = new HashMap<>();
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
        if(masterMonitor){
            getDelFileInfo(sharePath,delInfos);
            return delInfos;
        }else {
            Map<String, Object> map = new HashMap<>();
            map.put("sharePath",sharePath);
            String respon = HttpClient.doPostSecurity("getSecondevDelInfo", "e-monitor-robot-e10", serverInfo.getMachineInfo().getIp(), map, 6 * 3600 * 1000, 15 * 1000);
            logger.info(">>>>>getSecondevDelInfo " + respon);
            if(StringUtils.isNotEmpty(respon)){
                try{
                    JSONObject res =JSONObject.parseObject(respon);
                    boolean status = res.getBooleanValue("status");
                    if(status){
                        delInfos = (Map<String, Long>) res.getObject("data",Map.class);
                    }
                }catch (Exception e){
                    logger.info(">>>>>getdelFileInfo error" + e.getMessage());
                    e.printStackTrace();
                }
            }

        }
        return delInfos;
    }

    /**
     * Applies the merged file map to monitBackDir. A path on the delete list has its master copy
     * removed when that copy lies inside monitBackDir and exists; every other path goes to
     * mergeSingleFile. Each removal marks the server through addServerInit.
     */
    public void  masterFileCompare(Map<String, JSONObject> fileInfos ,List<String> delInfos,String sharePath) {
        String masterBackPath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir;

        for (Map.Entry<String,JSONObject> entry:fileInfos.entrySet()){
            String key = entry.getKey();
            JSONObject value = entry.getValue();
            String serverName = value.getString("serverName");
            Long modifyTime = value.getLong("modifyTime");
            logger.info(">>>>>masterFileCompare key :"+key+" modifyTime : " + modifyTime);
            if(delInfos.contains(key)){
                String masterFilePath = masterBackPath + key.replace(sharePath,"");
                File file = new File(masterFilePath);

                if(isInsideDir(masterBackPath, masterFilePath) && file.exists()){
                    FileUtil.del(file);
                    //未上次下行推送的
                    SecondevUtil.addServerInit(serverName,"","n");
                }

            }else {

                logger.info(">>>> delinfo不包含当前文件");
                mergeSingleFile(masterBackPath,sharePath,key,value);

            }
        }


    }

    /**
     * Copies one file into monitBackDir when the master copy is missing, or when its MD5 differs
     * and its lastModified is strictly earlier than the reported modifyTime. Master time 1000
     * against reported 2000 gives compare -1, so the copy happens; a differing but newer master
     * copy is kept. An ip of "0" marks a file gathered on this host by getFileInfos and is copied
     * locally; any other value is the host to fetch from.
     */
    public void mergeSingleFile(String masterBackPath,String sharePath,String key,JSONObject value){
        logger.info(">>>>>>> mergeSingleFile 开始");
        String masterFilePath = masterBackPath + key.replace(sharePath,"");
        // Paths that resolve outside monitBackDir are skipped before any file is touched.
        if(!isInsideDir(masterBackPath, masterFilePath)){
            logger.info(">>>>>>跳过目录外的文件 " + key);
            return;
        }
        File masterFile = new File(masterFilePath);
        String ip = value.getString("ip");
        String md5sum = value.getString("md5");
        Long modifyTime = value.getLong("modifyTime");
        String serverName = value.getString("serverName");
        if(masterFile.exists()){
            String md5 = SecondevUtil.getMd5(masterFile);
            if(!md5.equals(md5sum)){
                 long modified = masterFile.lastModified();
                 int compare = Long.compare(modified, modifyTime);
                 // 主节点文件较旧时才覆盖
                 if (compare < 0){
                     if("0".equals(ip)){
                         SecondevUtil.copyFile(key,masterFilePath);
                     }else {
                         logger.info(">>>>>从子节点获取文件 ip ："+ip+" key : " + key + " masterFilePath : " + masterFilePath);
                         boolean b = HttpClient.postDownLoadSecurity(ip, key, masterFilePath, 180 * 1000, 5 * 1000);
                         logger.info(">>>>>> postDownLoadSecurity " + b);
                     }

                     //未上次下行推送的
                     SecondevUtil.addServerInit(serverName,"","n");
                 }
            }

        }else{
            logger.info(">>>>主节点不存在此文件 "+masterFilePath);
            if("0".equals(ip)){
                SecondevUtil.copyFile(key,masterFilePath);
            }else {
                HttpClient.postDownLoadSecurity(ip, key, masterFilePath, 180 * 1000, 5 * 1000);
            }
            //未上次下行推送的
            SecondevUtil.addServerInit(serverName,"","n");
        }
    }


    /**
     * Lists every file under share/<serverName> for one node, keyed by absolute path, with name,
     * md5, modifyTime, ip and serverName. The master walks the folder itself; other nodes answer
     * getSecondevFilesInfo. Returns null for an empty reply, a false status or a parse error, so
     * callers must allow for null.
     */
    public Map<String, JSONObject> getFileInfo(String sharePath, ServerInfo serverInfo,String serverName){
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
        //主节点自己执行
        if(masterMonitor){
            Map<String, JSONObject> map = new HashMap<>();
           getFileInfos(sharePath + File.separator + serverName, serverInfo.getMachineInfo().getIp(), map,serverName);

           return map;
        }else {
            Map<String, Object> map = new HashMap<>();
            map.put("sharePath", sharePath+File.separator+serverName);
            map.put("serverIp", serverInfo.getMachineInfo().getIp());
            map.put("serverName",serverName);
            String respon = HttpClient.doPostSecurity("getSecondevFilesInfo", "e-monitor-robot-e10", serverInfo.getMachineInfo().getIp(), map, 6 * 3600 * 1000, 15 * 1000);
            if(StringUtils.isNotEmpty(respon)){
                try {
                    JSONObject res = JSONObject.parseObject(respon);
                    boolean status = res.getBooleanValue("status");
                    if(!status){
                        return null;
                    }
                    Map<String, JSONObject> info =  (Map<String, JSONObject>)res.getObject("data", Map.class);
                    return info;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
        return null;

    }

    /**
     * Recursive walk that fills the given map. Every entry is tagged ip "0" whatever ip is passed
     * in, which mergeSingleFile reads as a local file. Precondition: path must name a readable
     * folder, since listFiles returns null otherwise and the loop would throw.
     */
    public void getFileInfos(String path,String ip,Map<String, JSONObject> map,String serverName){

        File file = new File(path);
        File[] files = file.listFiles();
        for (File f:files){
            if(f.isDirectory()){
                getFileInfos(f.getAbsolutePath(),ip,map ,serverName);
            }else {
                String filePath = f.getAbsolutePath();
                String md5 = SecondevUtil.getMd5(f);
                JSONObject info = new JSONObject();
                info.put("name",f.getName());
                info.put("md5",md5);
                info.put("modifyTime",f.lastModified());
                info.put("ip","0");
                info.put("serverName",serverName);
                map.put(filePath,info);
            }
        }

    }
    /**
     * Each server folder under the share path may hold WEB-INF/lib/delList.txt, a JSON object
     * mapping jar name to Long. Keys get the lib path prepended, so {"a.jar":5} under share/app
     * becomes share/app/WEB-INF/lib/a.jar mapped to 5. Folders without the file are skipped, and
     * any error is logged while keeping the entries already added.
     */
    public void getDelFileInfo(String sharePath,Map<String,Long> map){
        try {
            File file = new File(sharePath);
            if(!file.exists()){
                return ;
            }
            File[] files = file.listFiles();
            for (File f:files){
                if(f.isDirectory()){
                    String  libPath = f.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + "lib" + File.separator;
                    String delFilePath = f.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + "lib" + File.separator + "delList.txt";
                    if(!new File(delFilePath).exists()) continue;
                    String delFileText = FileUtil.readString(delFilePath, "UTF-8");
                    if(StringUtils.isNotEmpty(delFileText)){
                        Map<String,Long> delMap = JSONObject.parseObject(delFileText, Map.class);
                        for (Map.Entry<String,Long> entry:delMap.entrySet()){
                            map.put(libPath + entry.getKey(),entry.getValue());
                        }
                    }
                }
            }
        }catch (Exception e){
            logger.info(">>>>>>getDelFileInfo error "+e.getMessage());
            e.printStackTrace();
        }


    }
    /**
     * Single-master sync for one server's share folder. For each file whose path contains WEB-INF,
     * only the name is kept and mapped to monitBackDir/<server>/WEB-INF/lib for .jar files or
     * .../classes otherwise, so share/app/WEB-INF/classes/x/y.xml maps to .../classes/y.xml. A
     * missing or differing master copy is overwritten from the share, a log entry and file info
     * are written with type "1", and the server is marked through addServerInit. One timestamp is
     * taken per folder level.
     */
    public void checkDirFile(String path,ServerInfo serverInfo,String serverName){

        File file = new File(path);
        File[] files = file.listFiles();
        String currentTimeString = TimeUtil.getCurrentTimeString();
        for (File f:files){
            logger.info(">>>>checkDirFile " + f.getAbsolutePath());
            if(f.isDirectory()){
                checkDirFile(f.getAbsolutePath(),serverInfo,serverName);
            }else {
                String filePath = f.getAbsolutePath();
                if(filePath.contains("WEB-INF")) {
                    String secDir = "classes";
                    if (f.getName().endsWith(".jar")) {
                        secDir = "lib";
                    }
                    //获取主节点目录,并进行校验
                    String masterFilePath = RuntimeUtil.getWebAppRootPath() + File.separator + SecondevPathConst.monitBackDir + File.separator + serverName + File.separator+ "WEB-INF" + File.separator + secDir+ File.separator + f.getName();
                    File masterFile = new File(masterFilePath);
                    String fileMds = SecondevUtil.getMd5(f);
                    if (masterFile.exists()) {
                        String masterMds = SecondevUtil.getMd5(masterFile);
                        //md5值不一致，以共享目录的文件覆盖主节点文件
                        if (!masterMds.equals(fileMds)) {
                            SecondevUtil.copyFile(filePath, masterFilePath);
                            SecondevFileService.addFileLog(f.getName(), filePath, serverName, serverInfo.getMachineInfo().getIp(), fileMds, "1", currentTimeString);
                            SecondevFileService.addFileInfo(f.getName(), filePath, fileMds, currentTimeString);
                            //未上次下行推送的
                            SecondevUtil.addServerInit(serverName,"","n");
                        }
                    } else {
                        //主节点不存在此文件，从共享目录同步文件到主节点
                        SecondevUtil.copyFile(filePath, masterFilePath);
                        SecondevFileService.addFileLog(f.getName(), filePath, serverName, serverInfo.getMachineInfo().getIp(), fileMds, "1", currentTimeString);
                        SecondevFileService.addFileInfo(f.getName(), filePath, fileMds, currentTimeString);
                        //未上次下行推送的
                        SecondevUtil.addServerInit(serverName,"","n");
                    }
                }

            }
        }


    }
    /**
     * Deletes each named file from share/<server>/WEB-INF/lib on this host. Names that are missing
     * or are folders are skipped, and an empty share path does nothing.
     */
    public static void delShareFileByList(ServerInfo serverInfo, List<String> delFileList,String serverName){
        String sharePath = SecondevUtil.getSharePath(serverInfo.getId());
        if(StringUtils.isEmpty(sharePath)){
            return ;
        }
        for(String fileName : delFileList){
            String path = sharePath +File.separator + serverName+ File.separator + "WEB-INF" + File.separator + "lib" + File.separator + fileName;
            logger.info(">>>>>>> 需要删除 " + path);
            File file = new File(path);
            if(file.exists() && file.isFile()){
                FileUtil.del(file);
            }
        }


    }

    /**
     * Runs on the auto-setup executor. When checkVersion reports a new version, it pushes under
     * the "upgradeSecondev" lock and then rescans every secondev service; a held lock skips the
     * run. With the version unchanged, stored lib rows for the server lead to a jar comparison,
     * and a push of the current version happens only when checkEcologyXReplace returns true. No
     * stored rows means a first scan that only records data.
     */
    public static void upgradePushSecondev(ServerInfo serverInfo){
        AsynTaskUtil.getAutoSetupExecutor().execute(()->{
            SecondevUtil secondevUtil = new SecondevUtil();
            String version = checkVersion();
            if(StringUtils.isNotEmpty(version)){
                boolean lock = secondevUtil.isLock("upgradeSecondev");
                if(lock){
                    logger.info("upgradePushSecondev已存在进程处理，跳过当前推送");
                    return;
                }
                try {
                    secondevUtil.tryLock("upgradeSecondev");
                    logger.info(">>>版本变更，重新推送"+version);
                    // The restarting server's IP is passed so pushSecondevService prefers the
                    // secondev service on that machine.
                    pushSecondevService(version,serverInfo.getMachineInfo().getIp());
                    secUpgradeUpdateLibInfo();//更新
                }catch (Exception e){
                    e.printStackTrace();
                } finally {
                    // Released in finally so a failed push does not block later runs;
                    // pushSecondevService also takes its own "pushSecondev" lock inside.
                    secondevUtil.unLock("upgradeSecondev");
                }
            }else {
                Map<String, SecLibFile> secLibFileMap = SecondevFileCompareService.queryServerLibData(serverInfo);
                if(secLibFileMap.size() > 0){// 本次 包对比
                    logger.info(">>>版本未变更，校验是否存在jar变更");
                    long startTime = System.currentTimeMillis();
                    boolean pushFlag = SecondevFileCompareService.checkEcologyXReplace(serverInfo);
                    logger.info(">>>checkEcologyXReplace time:" + (System.currentTimeMillis() - startTime) + "ms");
                    if(pushFlag){
                        logger.info("存在jar变更，重新推送二开依赖");
                        // An empty version from the database skips the push even though a jar
                        // change was found.
                        String secondevVersion = getSecondevVersion();
                        if(StringUtils.isNotEmpty(secondevVersion)){
                            pushSecondevService(secondevVersion,serverInfo.getMachineInfo().getIp());
                        }
                    }

                }else {//初次
                    logger.info(">>>版本未变更,数据库文件数据记录，只扫描插入数据，不做推送");
                    SecondevFileCompareService.checkEcologyXReplace(serverInfo);
                }
            }
        });
    }
    /**
     * Rescans every registered secondev service; the first exception stops the loop and is logged.
     */
    public static void secUpgradeUpdateLibInfo(){
        try {
            List<ServerInfo> restartServer = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
            for (ServerInfo serverInfo : restartServer) {
                SecondevFileCompareService.checkEcologyXReplace(serverInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("secUpgradeUpdateLibInfo error " + e.getMessage());
        }
    }
    /**
     * Reports whether share/ecode/jarCheckResource exists for the first ecode service. It checks
     * the disk when that host is the master monitor; otherwise it returns true when
     * getEcodeSecFile on the ecode host lists at least one path there. Any exception, or no ecode
     * service, gives false.
     */
    public static boolean checkFileExist() {
        try{
            List<ServerInfo> ecodeServerInfos = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            if(ecodeServerInfos != null && ecodeServerInfos.size() > 0){
                ServerInfo ecodeServerInfo = ecodeServerInfos.get(0);
                String sharePath =  SecondevUtil.getSharePath(ecodeServerInfo.getId());
                String targetPath  = sharePath + File.separator + "ecode" + File.separator + "jarCheckResource";
                boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(ecodeServerInfo.getMachineInfo().getId());
                logger.info(">>>>> targetPath " + targetPath + " isMaster " + isMaster);
                if(isMaster){
                    File file = new File(targetPath);
                    if(file.exists()){
                        return true;
                    }else {
                        return false;
                    }

                }else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("sharePath",targetPath);
                    String respon = HttpClient.doPostSecurity("getEcodeSecFile", "e-monitor-robot-e10", ecodeServerInfos.get(0).getMachineInfo().getIp(), map, 6 * 3600 * 1000, 15 * 1000);
                    logger.info(">>>>>checkFileExist respon "+ respon);
                    JSONObject jsonObject = JSONObject.parseObject(respon);
                    List<String> data =  (List<String>) jsonObject.getObject("data", List.class);
                    if(data != null && data.size() > 0){
                        return true;
                    }else {
                        return false;
                    }
                }
            }else {
                return false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A new version is pushed with no preferred IP, so the first secondev service is used. With
     * the version unchanged and a secondev service not under the standard name, a single push
     * through secCombtion runs while the "rePush" key lacks the fixed marker. The marker is stored
     * before the push, so the push is not repeated even if it fails. backDirClean runs on every
     * call.
     */
    public static void halfDayTask(){

            String version = checkVersion();
            if(StringUtils.isNotEmpty(version)){
                pushSecondevService(version,"");
            }else {
                List<ServerInfo> secDevServerList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
                if (secDevServerList != null && secDevServerList.size() > 0){
                    String serverName = secDevServerList.get(0).getServerName();
                    if(!"weaver-secondev-service".equals(serverName)){
                        String valueByKey = SecondevUtil.getValueByKey("rePush");
                        // 只补偿推送一次
                        if(!"250408".equals(valueByKey)){
                            String secondevVersion = getSecondevVersion();
                            SecondevUtil.setValueByKey("rePush","250408");
                            secCombtion(secDevServerList.get(0),secondevVersion);
                        }
                    }
                }
            }
        SecondevUtil.backDirClean();
    }

    /**
     * Zips a secondev service's lib and classes and places lib.zip and classes.zip in
     * share/ecode/jarCheckResource/<serverName> on every ecode node, then stores the version under
     * "secondevVersion". Only one run at a time: a held "pushSecondev" lock returns at once, and
     * the lock is released in finally. With ip set, the service on that IP is used if exactly one
     * matches, otherwise the first one. A non-standard service name hands off to secCombtion.
     */
    public static void pushSecondevService(String version,String ip){
        String exportPath = RuntimeUtil.getWebAppRootPath() + File.separator + "weaSecondev";
        SecondevUtil secondevUtil = new SecondevUtil();
        boolean lock = secondevUtil.isLock("pushSecondev");
        if(lock){
            logger.info(">>>>>已存在推送lib "+ip);
            return;
        }
        secondevUtil.tryLock("pushSecondev");
        try {
            List<ServerInfo> secDevServerList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
            if (secDevServerList==null||secDevServerList.size()<=0){
                return;
            }
            ServerInfo secDevServer = null;
            if(StringUtils.isNotEmpty(ip)){
                List<ServerInfo> collect = secDevServerList.stream().filter(serverInfo -> ip.equals(serverInfo.getMachineInfo().getIp())).collect(Collectors.toList());
                if(Objects.nonNull(collect) && collect.size()==1){
                    secDevServer  = collect.get(0);
                }else {
                    secDevServer = secDevServerList.get(0);
                }
            }else {
                secDevServer = secDevServerList.get(0);
            }

            String serverName = secDevServer.getServerName();
            if(!"weaver-secondev-service".equals(serverName)){
                secCombtion(secDevServer,version);
                return ;
            }
            List<ServerInfo> ecodeServerList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            // An empty ecode list throws here and the catch below only logs it, so nothing is
            // pushed and the version is not stored.
            String sharePath = SecondevUtil.getSharePath(ecodeServerList.get(0).getId());
            if(StringUtils.isEmpty(sharePath)){
                logger.info(">>>>获取sharePath为空,不做推送lib.zip");
                return;
            }
            String targetPath = sharePath + File.separator + "ecode" + File.separator + "jarCheckResource" + File.separator;
            targetPath = targetPath + secDevServer.getServerName();
            logger.info(">>>>>>targetPath "+targetPath );
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(secDevServer.getMachineInfo().getId());
            // When the secondev service runs on the master host, its folders are zipped here and
            // then copied straight into the share for master ecode nodes or uploaded to the
            // others.
            if(masterMonitor){
                List<String> list = zipSecDevFile(secDevServer.getInstallPath());
                if(list != null && list.size() > 0){
                    for (ServerInfo ecodeServer : ecodeServerList) {
                        boolean monitor = MachineInfoManager.getInstance().isMasterMonitor(ecodeServer.getMachineInfo().getId());
                        if(monitor){
                            File targetDir = new File(targetPath);
                            if(!targetDir.exists()){
                                targetDir.mkdirs();
                            }
                            for(String str:list){
                                File src = new File(str);
                                FileUtils.copyFile(src, new File( targetPath + File.separator + src.getName()));
                            }
                        }else {
                            String copyResult = HttpClient.postUpdateSecurity(ecodeServer.getMachineInfo().getIp(), false, targetPath, list);
                            logger.info(">>>>>> 推送文件返回 "+ copyResult);
                        }
                    }
                    // Stored without reading the upload results; zipping must have produced paths
                    // for this line to run.
                    SecondevUtil.setValueByKey("secondevVersion", version);
                }
            }else {
                // Otherwise the secondev host zips its own folders. Each returned path is mapped
                // into the local export folder by its part after "weaSecondev", e.g.
                // /opt/m/weaSecondev/lib.zip becomes <export>/lib.zip.
                String expLib = exportPath + File.separator + "lib.zip";
                String expClass = exportPath + File.separator + "classes.zip";
                Map<String, Object> map = new HashMap<>();
                map.put("sharePath",secDevServer.getInstallPath());
                String respon = HttpClient.doPostSecurity("zipSecDevFile", "e-monitor-robot-e10", secDevServer.getMachineInfo().getIp(), map, 6 * 3600 * 1000, 15 * 1000);
                logger.info(">>>> zipSecDevFile " + respon);
                if(StringUtils.isNotEmpty(respon)){
                    JSONObject jsonObject = JSONObject.parseObject(respon);
                    List<String> data =  (List<String>) jsonObject.getObject("data", List.class);
                    if(data != null && data.size() >0){
                        for(String str: data){
                            String localPath = exportPath + str.split("weaSecondev")[1];
                            if(!isInsideDir(exportPath, localPath)){
                                logger.info(">>>>>>跳过目录外的文件 " + str);
                                continue;
                            }
                            HttpClient.postDownLoadSecurity(secDevServer.getMachineInfo().getIp(), str, localPath, 180 * 1000, 5 * 1000);
                        }
                    }
                }

                // 入本地路径后推送给监控节点
                for(ServerInfo ecodeSer : ecodeServerList){

                    // The zips in the export folder are distributed even if the fetch above
                    // failed, so zips left from an earlier run may be sent. Master nodes copy only
                    // files that exist; other nodes are sent both paths as listed.
                    boolean monitor = MachineInfoManager.getInstance().isMasterMonitor(ecodeSer.getMachineInfo().getId());
                    if(monitor){
                        File targetDir = new File(targetPath);
                        if(!targetDir.exists()){
                            targetDir.mkdirs();
                        }
                        //主机推送文件
                        File libFile = new File(expLib);
                        if(libFile.exists()){
                            FileUtils.copyFile(libFile, new File( targetDir+ File.separator + libFile.getName()));
                        }
                        //主机推送文件
                        File clasFile = new File(expClass);
                        if(clasFile.exists()){
                            FileUtils.copyFile(clasFile, new File( targetDir+ File.separator + clasFile.getName()));
                        }
                    }else {
                        //其它监控节点
                        List<String> list = Arrays.asList(new String[]{expLib, expClass});
                        String copyResult = HttpClient.postUpdateSecurity(ecodeSer.getMachineInfo().getIp(), false, targetPath, list);
                        logger.info(">>>>>> 推送文件返回 "+ copyResult);
                    }



                }
                // Stored after the loop whether or not the remote zip, fetches or uploads
                // succeeded.
                SecondevUtil.setValueByKey("secondevVersion", version);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            secondevUtil.unLock("pushSecondev");
        }

    }

     /**
     * 非标准二开服务名时按文件类型打包并推送
     * @param secondevInfo
     * @param version
     */
    public static void secCombtion(ServerInfo secondevInfo,String version){
        // Differs from pushSecondevService only in what is packed. On the master host
        // secFileByType picks files from the service's manifest and zipSecondevFile packs them; a
        // remote host is asked through zipSecDevFileByList instead. No lock is taken here; when
        // called from pushSecondevService it runs under that method's lock.
        try {
            List<ServerInfo> ecodeServerList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            String sharePath = SecondevUtil.getSharePath(ecodeServerList.get(0).getId());
            if(StringUtils.isEmpty(sharePath)){
                logger.info(">>>>获取sharePath为空,不做推送lib.zip");
                return;
            }
            // Unlike pushSecondevService, the target here ends with a separator.
            String targetPath = sharePath + File.separator + "ecode" + File.separator + "jarCheckResource"+ File.separator + secondevInfo.getServerName() + File.separator;
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(secondevInfo.getMachineInfo().getId());
            if(masterMonitor){
                Map<String, List<String>> map  = secFileByType(secondevInfo.getInstallPath());
                List<String> classesList = map.get("classes");
                List<String> jarList = map.get("jar");
                List<String> list = zipSecondevFile(secondevInfo.getInstallPath(),jarList,classesList);
                if(list != null && list.size() > 0){
                    for (ServerInfo ecodeServer : ecodeServerList) {
                        boolean monitor = MachineInfoManager.getInstance().isMasterMonitor(ecodeServer.getMachineInfo().getId());
                        if(monitor){
                            File targetDir = new File(targetPath);
                            if(!targetDir.exists()){
                                targetDir.mkdirs();
                            }
                            for(String str:list){
                                File src = new File(str);
                                FileUtils.copyFile(src, new File( targetPath + File.separator + src.getName()));
                            }
                        }else {
                            String copyResult = HttpClient.postUpdateSecurity(ecodeServer.getMachineInfo().getIp(), false, targetPath, list);
                            logger.info(">>>>>> 推送文件返回 "+ copyResult);
                        }
                    }
                    SecondevUtil.setValueByKey("secondevVersion", version);
                }
            }else {
                String exportPath = RuntimeUtil.getWebAppRootPath() + File.separator + "weaSecondev";
                String expLib = exportPath + File.separator + "lib.zip";
                String expClass = exportPath + File.separator + "classes.zip";
                Map<String, Object> maps = new HashMap<>();
                maps.put("sharePath",secondevInfo.getInstallPath());
                String respon = HttpClient.doPostSecurity("zipSecDevFileByList", "e-monitor-robot-e10",secondevInfo.getMachineInfo().getIp(), maps, 6 * 3600 * 1000, 15 * 1000);
                logger.info(">>>> zipSecDevFile " + respon);
                if(StringUtils.isNotEmpty(respon)){
                    JSONObject jsonObject = JSONObject.parseObject(respon);
                    List<String> data =  (List<String>) jsonObject.getObject("data", List.class);
                    if(data != null && data.size() >0){
                        for(String str: data){
                            // A returned path not ending in lib.zip is saved as classes.zip, so
                            // the fetches always write the two fixed export names.
                            if(str.endsWith("lib.zip")){
                                HttpClient.postDownLoadSecurity(secondevInfo.getMachineInfo().getIp(), str, expLib, 180 * 1000, 5 * 1000);
                            }else {
                                HttpClient.postDownLoadSecurity(secondevInfo.getMachineInfo().getIp(), str, expClass, 180 * 1000, 5 * 1000);
                            }
                        }
                    }
                }

                // 入本地路径后推送给监控节点
                for(ServerInfo ecodeSer : ecodeServerList){

                    boolean monitor = MachineInfoManager.getInstance().isMasterMonitor(ecodeSer.getMachineInfo().getId());
                    if(monitor){
                        File targetDir = new File(targetPath);
                        if(!targetDir.exists()){
                            targetDir.mkdirs();
                        }
                        //主机推送文件
                        File libFile = new File(expLib);
                        if(libFile.exists()){
                            FileUtils.copyFile(libFile, new File( targetDir+ File.separator + libFile.getName()));
                        }
                        //主机推送文件
                        File clasFile = new File(expClass);
                        if(clasFile.exists()){
                            FileUtils.copyFile(clasFile, new File( targetDir+ File.separator + clasFile.getName()));
                        }
                    }else {
                        //其它监控节点
                        List<String> list = Arrays.asList(new String[]{expLib, expClass});
                        String copyResult = HttpClient.postUpdateSecurity(ecodeSer.getMachineInfo().getIp(), false, targetPath, list);
                        logger.info(">>>>>> 推送文件返回 "+ copyResult);
                    }
                }
                SecondevUtil.setValueByKey("secondevVersion", version);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Builds lib.zip and classes.zip in the export folder from selected files. The lib and classes
     * staging folders are emptied or created first, then listed jars are copied by their manifest
     * path. A listed jar that is missing from the install is replaced by an installed jar with the
     * same base name. Returns the classes zip then the lib zip, or an empty list when anything
     * throws before the end.
     */
    public static List<String> zipSecondevFile(String installPath,List<String> jarList,List<String> classList){
        List<String> list =new ArrayList<>();
        try {
            String exportPath = RuntimeUtil.getWebAppRootPath() + File.separator + "weaSecondev";
            String rootPath = installPath + File.separator + "webapps" + File.separator + "ROOT";
            String expLib = exportPath + File.separator + "lib.zip";
            String expClass = exportPath + File.separator + "classes.zip";
            File dDir = new File(exportPath + File.separator + "lib");
            File cDir = new File(exportPath + File.separator + "classes");
            if (dDir.exists()){
                FileUtils.cleanDirectory(dDir);
            }else {
                dDir.mkdirs();
            }
            if (cDir.exists()){
                FileUtils.cleanDirectory(cDir);
            }else {
                cDir.mkdirs();
            }
            if (jarList != null && jarList.size() > 0){
                List<String> nameList =new ArrayList<>();
                for (String jPath:jarList){
                    // Manifest paths start below webapps/ROOT, e.g. /WEB-INF/lib/a.jar, so they
                    // are appended to rootPath as they are.
                    File jFile = new File(rootPath + jPath);
                    if(jFile.exists()){
                        FileUtils.copyFileToDirectory(jFile, dDir);
                    }else {
                        if(jFile.getName().endsWith(".jar")){
                            nameList.add(jFile.getName());
                        }

                    }
                }
                if (nameList.size() > 0){
                    Map<String,String> map = new HashMap<>();
                    File libFile = new File(rootPath + File.separator + "WEB-INF" + File.separator + "lib");
                    for (File file:libFile.listFiles()){
                        if (file.isFile()&& file.getName().endsWith(".jar")){
                            // Strips a trailing version, so foo-1.2.3.jar and
                            // foo-1.2.3.RELEASE.jar both give foo, while foo.jar stays foo.jar.
                            // Installed jars sharing a base name overwrite each other in the map,
                            // so the last one listed wins.
                            String baseName = file.getName().replaceAll("-\\d+(?:\\.\\d+)*(?:\\.\\w+)*\\.jar$", "");
                            map.put(baseName,file.getName());
                        }
                    }

                    for (String name: nameList){
                        String baseName = name.replaceAll("-\\d+(?:\\.\\d+)*(?:\\.\\w+)*\\.jar$", "");//去掉版本号
                        if (map.containsKey(baseName)){
                            String libFileName = map.get(baseName);
                            File file = new File(rootPath + File.separator + "WEB-INF" + File.separator + "lib" + File.separator + libFileName);
                            if (file.exists()){
                                FileUtils.copyFileToDirectory(file, dDir);
                            }
                        }
                    }
                }

            }
            // The classes zip is filled only when the manifest lists at least one file under the
            // secondev package. application.properties and applicationContext-secondev-dubbo.xml
            // are then added whenever they exist, and the whole secondev package folder is copied,
            // not just the listed files.
            if (classList != null && classList.size() > 0){
                String classPath = rootPath + File.separator + "WEB-INF" + File.separator + "classes";
                //客制化取application.properties文件和applicationContext-secondev-dubbo.xml文件
                File appFile = new File(classPath + File.separator + "application.properties");
                File dubboFile = new File(classPath + File.separator + "applicationContext-secondev-dubbo.xml");
                if (appFile.exists()){
                    FileUtils.copyFileToDirectory(appFile, cDir);
                }
                if (dubboFile.exists()){
                    FileUtils.copyFileToDirectory(dubboFile, cDir);
                }
                //以下的在com.weaver.secondev 文件全部拷过去
                File secoFIle = new File(exportPath + File.separator + "classes" + File.separator  +"com" + File.separator + "weaver" );
                if (!secoFIle.exists()){
                    secoFIle.mkdirs();
                }
                 String secClass = classPath + File.separator + "com" + File.separator + "weaver" + File.separator + "secondev";
                if (new File(secClass).exists()){
                    FileUtils.copyDirectoryToDirectory(new File(secClass), secoFIle);
                }
            }

            // Old zips are deleted before each zip is rebuilt; each is rebuilt even when its
            // staging folder is empty.
            File exLibFile = new File(expLib);
            File exClassFile = new File(expClass);
            if(exLibFile.exists()){
                logger.info(">>>>删除 " + exLibFile.getAbsolutePath());
                FileUtils.delete(exLibFile);
            }
            SecDevZipUtils.zipFiles(exLibFile,"",dDir.listFiles());
            if(exClassFile.exists()){
                logger.info(">>>>删除 " + exClassFile.getAbsolutePath());
                FileUtils.delete(exClassFile);
            }
            SecDevZipUtils.zipFiles(exClassFile,"",cDir.listFiles());
            list.add(expClass);
            list.add(expLib);

        }catch (Exception e){
            e.printStackTrace();
            logger.info(">>>>zipSecondevFile error "+e.getMessage());
        }
        return list;

    }

    /**
     * 二开服务文件区分处理
     * lib下的jar包
     * 主要是com/weaver/secondev文件(classes文件夹下)
     * 客制化文件 application.properties和 applicationContext-secondev-dubbo.xml
     * @param installPath
     * @return
     */
    public static Map<String ,List<String>> secFileByType(String installPath){
        // Reads the JSON array in the manifest under WEB-INF and sorts each entry's filePath.
        // Paths in the secondev package under WEB-INF/classes go to "classes", paths containing
        // /WEB-INF/lib/ go to "jar", and all others are dropped. The tests use forward slashes, so
        // manifest paths must too. A missing manifest gives two empty lists; an exception gives an
        // empty map, so get returns null for callers.
        Map<String ,List<String>> map =new HashMap<>();
        try {
            List<String> classList = new ArrayList<>();
            List<String> jarList = new ArrayList<>();
            String fileInfoPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "weaver-secondev.json";
            File jsonFile = new File(fileInfoPath);
            if(jsonFile.exists()){
                String fileText = FileUtils.readFileToString(jsonFile);
                JSONArray objects = JSONObject.parseArray(fileText);
                for (Object object: objects.toJavaList(JSONObject.class)){
                    JSONObject jsonObject = (JSONObject)object;
                   String filePath = jsonObject.getString("filePath");
                   if (filePath.contains("/WEB-INF/classes/com/weaver/secondev/")){
                       classList.add(filePath);
                   }else if(filePath.contains("/WEB-INF/lib/")){
                       jarList.add(filePath);
                   }
                }
                }


            map.put("classes",classList);
            map.put("jar",jarList);
        }catch (Exception e){
            e.printStackTrace();

        }
        return map;
    }

    /**
     * Repeats the opening checks of beforeRestartSecondv using only a name and IP. Every branch
     * returns an empty string, so its only effect is logging.
     */
    public static String beforeRestartCheck(String serverName,String serverIp){
        logger.info(">>>>>beforeRestartSecondv" + serverIp + " " + serverName);
        boolean opEnabled = SecondevUtil.checkSecondevOp();
        if(!opEnabled){
            logger.info(">>>>>关闭重启推送");
            return "";
        }
        List<ServerInfo> restartServer = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-secondev-service");
        logger.info(">>>>>" + JSONObject.toJSONString(restartServer));
        if (Objects.isNull(restartServer) || restartServer.size()<=0){
            logger.info(">>>>>未查询到二开服务信息");
            return "";
        }
        ServerInfo serverInfo = restartServer.get(0);
        String secondevServername = serverInfo.getServerName();
        logger.info(">>>>>>>serverName check " + secondevServername);
        if(!serverName.equals(secondevServername)){
            return "";
        }
        return "";
    }

    /**
     * 将安装目录下的lib和classes分别打包为zip
     * @param installPath 根路径
     * @return
     */
    public static List<String> zipSecDevFile(String installPath){
        // Zips the full lib and classes folders under webapps/ROOT into the export folder,
        // replacing earlier zips. Returns lib then classes, or an empty list when anything throws,
        // in which case pushSecondevService pushes nothing and keeps the old version.
        List<String> list =new ArrayList<>();
        logger.info(">>>>> zipSecDevFile installPath" + installPath);
        String exportPath = RuntimeUtil.getWebAppRootPath() + File.separator + "weaSecondev";
        String libPath =  installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib";
        String classPath =  installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes";
        String expLib = exportPath + File.separator + "lib.zip";
        String expClass = exportPath + File.separator + "classes.zip";
        try{
            logger.info(">>>>>>exportPath " + exportPath);
            File file = new File(exportPath);
            if(!file.exists()){
                file.mkdirs();
            }
            File libFile = new File(expLib);
            if(libFile.exists()){
                logger.info(">>>>删除 " + libFile.getAbsolutePath());
                FileUtils.delete(libFile);
            }
            SecDevZipUtils.zipFiles(libFile,"",new File(libPath).listFiles());
            File clasFile = new File(expClass);
            if(clasFile.exists()){
                logger.info(">>>>删除 " + clasFile.getAbsolutePath());
                FileUtils.delete(clasFile);
            }
            SecDevZipUtils.zipFiles(clasFile,"",new File(classPath).listFiles());
            list.add(expLib);
            list.add(expClass);
        }catch (Exception e){
            logger.info(" >>>>zipSecDevFile " + e.getMessage());
            e.printStackTrace();
        }
        return list;
    }
    /**
     * Returns the highest secondev version in up_microserviceversion when it differs from the one
     * stored under "secondevVersion", else an empty string. Rows 10.0.2404 and 10.0.2405 with
     * 10.0.2404 stored return 10.0.2405. An empty result thus means no change, no rows, or a query
     * or parsing error.
     */
    public static String checkVersion(){
        String sql ="select single_service_version from up_microserviceversion where  deleted=0 and single_service_name='weaver-secondev-service'";
        try{
            String maxVersion ="";
            List<String> list = jdbcTemplate.queryForList(sql,String.class);
            logger.info(">>>>checkVersion " +sql + " " +JSONObject.toJSONString(list));
            if(list == null || list.size() == 0){
                return "";
            }
            // Sorted ascending with compareVersion, so the last element is the highest.
            Collections.sort(list, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return compareVersion(o1,o2);
                }
            });
            maxVersion = list.get(list.size()-1);
            logger.info(">>>>>checkVersion "+maxVersion);
            if(StringUtils.isEmpty(maxVersion)){
                return "";
            }
            String valueByKey = SecondevUtil.getValueByKey("secondevVersion");
            if(!maxVersion.equals(valueByKey)){
                return maxVersion;
            }else {
                return "";
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same query and ordering as checkVersion, but returns the highest version even when it
     * matches the stored one, so callers can push the current version again.
     */
    public static String getSecondevVersion(){
        String sql ="select single_service_version from up_microserviceversion where  deleted=0 and single_service_name='weaver-secondev-service'";
        try{
            String maxVersion ="";
            List<String> list = jdbcTemplate.queryForList(sql,String.class);
            logger.info(">>>>checkVersion " +sql + " " +JSONObject.toJSONString(list));
            if(list == null || list.size() == 0){
                return "";
            }
            Collections.sort(list, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return compareVersion(o1,o2);
                }
            });
            maxVersion = list.get(list.size()-1);
            logger.info(">>>>>checkVersion "+maxVersion);
            if(StringUtils.isEmpty(maxVersion)){
                return "";
            }
            return maxVersion;
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Compares two version strings segment by segment in a fixed priority. The main number comes
     * first, then the feat, snapshot, release and hotfix markers, a further numbered suffix, and
     * last a bare number used for non-standard strings; the first segment that differs decides.
     * For 10.0.2405.01 against 10.0.2404.03 the main segment decides, and 2405 > 2404 gives 1.
     */
    public static int compareVersion(String s1, String s2) {
        // 按下列顺序逐段比较，前面的优先级高于后面
        String[] suffixes = {
                "(?<=^|[._-a-zA-Z])\\d+(\\.\\d+)+(.*?)",    // 主版本号
                "(-|\\.)feat\\d+(\\.\\d+)?",
                "(-|\\.)snapshot",
                "(-|\\.)release",
                "(-|\\.)hotfix\\d+",
                "(-|\\.)weaver\\.\\d+",
                "\\d+"
        };
        LinkedMap<String, String> s1Map = parseVersion(s1);
        LinkedMap<String, String> s2Map = parseVersion(s2);
        for (String suffix : suffixes) {
            // A segment missing on one side reads as "", which compareNormalVersion treats as 0.
            String v1 = Util.null2String(s1Map.get(suffix), "");
            String v2 = Util.null2String(s2Map.get(suffix), "");
             int compareRes = compareNormalVersion(v1, v2);
            if (compareRes!=0){
                return compareRes;
            }
        }
        return 0;
    }
    /**
     * Splits a version into segments keyed by the pattern that found them. The suffix patterns run
     * first, and each match is cut out of the string before the next runs, so the main-number
     * pattern sees only what remains: 10.0.2405-hotfix3 yields hotfix "-hotfix3" and main
     * "10.0.2405". Matching ignores case. When nothing matches, the first digit run, or "0", is
     * stored under the bare-number key.
     */
    private static LinkedMap<String, String> parseVersion(String s) {
        // 格式顺序按照查询的先后进行设定
        String[] suffixes = {
                "(-|\\.)feat\\d+(\\.\\d+)?",
                "(-|\\.)snapshot",
                "(-|\\.)release",
                "(-|\\.)hotfix\\d+",
                "(-|\\.)weaver\\.\\d+",
                "(?<=^|[._-a-zA-Z])\\d+(\\.\\d+)+(.*?)"    // 主版本号
        };
        LinkedMap<String, Pattern> patternCache = new LinkedMap<>();
        for (String suffix : suffixes) {
            patternCache.put(suffix, Pattern.compile(suffix, Pattern.CASE_INSENSITIVE));
        }
        List<VersionUtil.Pair<Integer, String, String>> matches = Collections.synchronizedList(new ArrayList<>());
        for (String suffix : patternCache.keySet()) {
            Pattern pattern = patternCache.get(suffix);
            Matcher m = pattern.matcher(s);
            if(m.find()){
                synchronized (matches){
                    matches.add(new VersionUtil.Pair<>(m.start(),m.group(), suffix));
                    s = s.replace(m.group(), "");
                }
            }

        }
        // Entries are reordered by match start, though each start is measured in the string as it
        // stood when that pattern ran. compareVersion looks segments up by key, so this order does
        // not change results.
        Collections.sort(matches, Comparator.comparing(VersionUtil.Pair::getKey));
        LinkedMap<String, String> res = new LinkedMap<>();
        for (VersionUtil.Pair<Integer, String, String> match : matches) {
            res.put(match.getReg(),match.getValue());
        }
        if (res.size()==0){
            // 非标准的版本号,取s内的第一个数字
            String findV = "0";
            Pattern pattern = Pattern.compile("\\d+");
            Matcher m = pattern.matcher(s);
            if (m.find()){
                findV = m.group();
            }
            res.put("\\d+", findV);
        }
        return res;
    }
    /**
     * Compares two dotted number strings numerically. Characters other than digits, '.', '_' and
     * '-' are removed, the rest is split on those separators, empty pieces are dropped, and pieces
     * compare as long from the left. When the common prefix is equal, the longer side wins only if
     * an extra piece is above zero, so 2.2.0 equals 2.2, 2.2.1 beats 2.2, and 1.10 beats 1.9.
     * Blank input counts as "0".
     */
    public static int compareNormalVersion(String v1, String v2) {
        v1 = Util.isBlank(v1) ? "0" : v1.replaceAll("[^0-9._-]", "");
        v2 = Util.isBlank(v2) ? "0" : v2.replaceAll("[^0-9._-]", "");
        if (v1.equals(v2)) {
            return 0;
        }
        // Text without digits, such as a bare -snapshot, reduces to no pieces here and so equals
        // an absent segment. A piece too long for long throws NumberFormatException, which
        // checkVersion catches and turns into an empty result.
        final String[] version1Array = Arrays.stream(v1.split("[._-]")).filter(s -> !Util.isBlank(s)).toArray(String[]::new);
        final String[] version2Array = Arrays.stream(v2.split("[._-]")).filter(s -> !Util.isBlank(s)).toArray(String[]::new);
        int index = 0;
        final int minLen = Math.min(version1Array.length, version2Array.length);
        long diff = 0;
        // 前面范围去判断
        while (index < minLen && (diff = Long.parseLong(version1Array[index]) - Long.parseLong(version2Array[index])) == 0) {
            index++;
        }
        if (diff == 0) {
            // 版本号前面号码相等，比较剩余部分, 剩余部分存在不为0的版本号较大
            // 例如 version A:2.2.0 version B:2.2 因为一直相等到最后遍历
            for (int i = index; i < version1Array.length; i++) {
                if (Long.parseLong(version1Array[i]) > 0) {
                    //说明字符串A较长(A中第i位>0),则A>B
                    return 1;
                }
            }
            for (int i = index; i < version2Array.length; i++) {
                if (Long.parseLong(version2Array[i]) > 0) {
                    //说明字符串B较长(B中第i位>0),则A<B
                    return -1;
                }
            }
            //版本号相等
            return 0;
        } else {
            //版本号A大于版本号B,直接返回1,B大于A，返回-1
            return diff > 0 ? 1 : -1;
        }
    }

    /**
     * Container variant of the push. It zips the lib and classes of a server copied under
     * versionupgrade/dockerserver in E_MONITOR_ROOT_PATH, then uses kubectl exec to create
     * share/ecode/jarCheckResource/<server> in the first ecode service's pod and kubectl cp to
     * copy each zip there. The version is stored only when the mkdir command reports success; the
     * copy results are not checked. A missing server folder or an empty share path ends the method
     * without pushing.
     */
    public static void pushContainerSec(String serverName,String version){
        try{
            String serverRootPath = RuntimeUtil.E_MONITOR_ROOT_PATH  + File.separator + "versionupgrade"  + File.separator + "dockerserver" + File.separator +"ecology" + File.separator + serverName;
            String exportPath = RuntimeUtil.getWebAppRootPath() + File.separator + "weaSecondev";
            logger.info(">>>>serverRootPath "+serverRootPath + " " + exportPath);
            File serverDir = new File(serverRootPath);
            if(!serverDir.exists()){
                return;
            }
            String libPath =  serverRootPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib";
            String classPath =  serverRootPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes";
            String expLib = exportPath + File.separator + "lib.zip";
            String expClass = exportPath + File.separator +"classes.zip";
            File file = new File(exportPath);
            if(!file.exists()){
                file.mkdirs();
            }
            File libFile = new File(expLib);
            if(libFile.exists()){
                logger.info(">>>>删除 " + libFile.getAbsolutePath());
                FileUtils.delete(libFile);
            }
            SecDevZipUtils.zipFiles(libFile,"",new File(libPath).listFiles());
            File clasFile = new File(expClass);
            if(clasFile.exists()){
                logger.info(">>>>删除 " + clasFile.getAbsolutePath());
                FileUtils.delete(clasFile);
            }
            SecDevZipUtils.zipFiles(clasFile,"",new File(classPath).listFiles());

            // The pod name comes from the OTHER lookup while the share path comes from the UPGRADE
            // lookup; both take the first ecode service.
            List<ServerInfo> ecodeServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
            if(ecodeServerInfos != null && ecodeServerInfos.size() > 0){
                ServerInfo ecodeServerInfo = ecodeServerInfos.get(0);
                List<ServerInfo> ecodeServers = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfoByServerNameOrServerInclude("weaver-ecode-service");
                String sharePath =  SecondevUtil.getSharePath(ecodeServers.get(0).getId());
                if(StringUtils.isEmpty(sharePath)){
                    return;
                }
                String targetPath = sharePath + File.separator +  "ecode" + File.separator + "jarCheckResource" + File.separator + serverName;
                // 先在容器中创建目标目录
                String machineName = ecodeServerInfo.getMachineInfo().getMachineName();
                // mkdir -p succeeds when the folder already exists, so a repeated push for the
                // same server still proceeds to the copies.
                String cmdMkdir = "kubectl exec " + machineName + " -- mkdir -p " + targetPath;
                logger.info( ">>>targetPath " + targetPath + "  >>>cmdMkdir "+cmdMkdir);
                boolean mkFlag = SecondevUtil.secDoLinuxShell(cmdMkdir);
                if(mkFlag){
                    //推送lib包
                    if(libFile.exists()){
                        String absolutePath = libFile.getAbsolutePath();
                        String cpFileStr = "kubectl cp " + absolutePath + " " + machineName + ":" + targetPath;
                        SecondevUtil.secDoLinuxShell(cpFileStr);
                    }
                    //推送classes包
                    if(clasFile.exists()){
                        String absolutePath = clasFile.getAbsolutePath();
                        String cpClassStr = "kubectl cp " + absolutePath + " " + machineName + ":" + targetPath;
                        SecondevUtil.secDoLinuxShell(cpClassStr);
                    }
                    SecondevUtil.setValueByKey("secondevVersion", version);
                }
            }
        }catch (Exception e){
            logger.info("pushContainerSec error " + serverName);
            e.printStackTrace();
        }



    }
}
