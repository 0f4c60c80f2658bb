package weaver.monitor.cloudupgrade.services;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudHuaWeiYun;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudMessage;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudSqlExecuteStop;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudUpgrade;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudHuaWeiYunMapper;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudSqlExceptionMapper;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudupgradeMapper;
import weaver.monitor.cloudupgrade.util.CloudTaskManager;
import weaver.monitor.cloudupgrade.util.CloudUnzipUtil;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.cloudupgrade.util.WebSocketBody;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUtilShell;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;
import weaver.monitor.websocket.WebSocketSender;

/**
 * Drives one cloud upgrade task end to end: unzip, nacos files, SQL scripts, repacking,
 * per-service file-upgrade threads, weaver-im restarts, then step bookkeeping. Static fields are
 * shared by every call.
 */
public class CloudUpgradeService{
    //华为云升级
    private static CloudupgradeMapper cloudupgradeMapper = new CloudupgradeMapper();
    //华为云升级状态数据
    private static CloudHuaWeiYunMapper huaWeiYunMapper   = new CloudHuaWeiYunMapper();
    //sql执行异常数据
    private CloudSqlExceptionMapper exceptionMapper = new CloudSqlExceptionMapper() ;

    /**
     * Services chosen on the page. It is read only when some service has scripts to run.
     */
    public static Set<String> chooseServiceSet;

    /**
     * Every call adds its own thread id. The list is cleared only on the successful return at the
     * end, so ids from failed runs stay in it.
     */
    public static List<Long> currentLongThreadIdList = new ArrayList<>();
    //jdbc
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Cancellation switch shared by all callers. It is reset to true at the start of every run and
     * only checked between stages. Once the per-service file threads are started, turning it off
     * no longer stops this method.
     */
    public static boolean autoUpgradeExecute = true ;
    /**
     * 升级总入口
     * @param request
     * @return
     */
    public JSONObject autoUpgrade(HttpServletRequest request) {
        //获取taskid
        String taskId = (String)request.getAttribute("taskId") ;
        JSONObject object = new JSONObject();
        //获取目标页面
        String targetPage = Util.null2String(request.getAttribute("targetPage"));
        //升级类型
        String operationType = Util.null2String(request.getAttribute("operationType"));

        long currentLongThreadId=Thread.currentThread().getId();
        currentLongThreadIdList.add(currentLongThreadId);

        // taskId must be a non-empty string. Otherwise nothing is touched and a failure is
        // returned.
        if(null != taskId && taskId.length() >= 1){


            //检测taskid是否复合升级规定的状态
            boolean checkTaskFlag = checkTaskIdFlag(taskId);

            // Tasks whose recorded state does not allow upgrading are refused before any unzip or
            // script work.
            if(!checkTaskFlag){
                CloudUpgradeLogger.info("---传入的taskId状态异常,请联系管理员检查升级状态:" + taskId);
                return failed("传入的taskId状态异常,停止升级" + taskId);
            }

            //websocket推送消息
            WebSocketBody body = new WebSocketBody();

            body.setStep("自动升级");

            //第一步解压,获取需要升级的服务
            AcquireApiHandle.allServerVersionMap = null ;
            // Must be reset before any stage runs, or a cancellation left over from an earlier run
            // would abort this one at the first check.
            autoUpgradeExecute = true ;
            //获取自动化升级目录下需要执行脚本的服务
            Map<String, String> serviceMap = getServiceName(taskId, "ecology");
            CloudUpgradeLogger.info("获取脚本抽取目录下，需要执行脚本的服务数量：" + serviceMap.size());
            // An empty map only skips the script step, and the file upgrade still runs.
            if(null == serviceMap || serviceMap.size() < 1){
                //serviceMap为空，不影响后续的文件升级操作，只是跳过脚本执行步骤
                CloudUpgradeLogger.info("----本次升级没有需要执行脚本的服务");
            }

            /**
             * 获取华为云升级信息
             */
            CloudHuaWeiYun huaWeiYun = huaWeiYunMapper.queryCloudUpgradeByTaskId(taskId);
            if(null != huaWeiYun && null != huaWeiYun.getServer_name()){
                // replaceAll takes a regular expression, so the dot matches any character. For
                // example "pkg.wes" becomes "pkg.zip", and any character followed by "wes" is
                // replaced as well.
                String zipFileName = huaWeiYun.getServer_name().replaceAll(".wes", ".zip");
                // 升级包所在路径
                String downloadZipName = CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH + File.separator + zipFileName;

                // The unzip directory is keyed by taskId, so repeated calls for one task share it.
                String unzipFilePath = CloudConstant.CLOUD_UPGRADE_UNZIP_PATH + File.separator + taskId;
                //解压目录已存在则不进行文件解压
                File file = new File(unzipFilePath);
                // An existing directory for this taskId is taken as a finished unzip. Both the
                // unzip and the folder rename are skipped, so whatever an earlier run left there
                // is reused as it is.
                if(file.exists()){
                    CloudUpgradeLogger.info("--本次升级已经解压过文件，无需重复解压");
                }else{
                    CloudUpgradeLogger.info("---开始对downloadZipName" + downloadZipName + "进行解压");
                    //将整个zip包解压到指定目录
                    boolean unzipFlag = CloudUnzipUtil.unzipCloudPackage(downloadZipName, unzipFilePath, "");
                    if(!unzipFlag){
                        CloudUpgradeLogger.info("解压升级包失败,停止升级");
                        return failed("解压升级包失败,停止升级");
                    }
                    
                    //升级包修改为服务正式名称
                    boolean changeFileNameFlag = changePackToServerName(unzipFilePath + File.separator + "ecology");
                    if(!changeFileNameFlag){
                        CloudUpgradeLogger.info("---根据micro_server中维护的包名和服务名关系，修改包文件夹名称为服务名命名失败，暂停升级");
                        return failed("根据micro_server中维护的包名和服务名关系，修改包文件夹名称为服务名命名失败，暂停升级");
                    }
                }

                //获取本次升级涉及的所有的服务
                Set<String> upgradeServerSet = CloudUnzipUtil.getZipPackUpgradeServer(unzipFilePath + File.separator + "ecology");

                // An unpacked package with no service folders ends the run as failed.
                if(null != upgradeServerSet && upgradeServerSet.size() >= 1){
                    CloudUpgradeLogger.info("---获取本次升级所有文件夹名称(成功)upgradeServerSet.size:" + upgradeServerSet.size());

                    //初始化升级页面信息
                    CloudMessage.cleanMemValue();


                    //upgradeServerSet本次所有服务的总数
                    int totalServer = upgradeServerSet.size();
                    //服务所有的节点数量
                    int totalNode = getAllNodeNumber(upgradeServerSet);

                    // A total of 0 is treated as an error from getAllNodeNumber rather than as an
                    // empty upgrade.
                    if(totalNode == 0){
                        CloudUpgradeLogger.info("获取节点总数报错异常阻断,AutoUpgrade需排查getAllNodeNumber中报错信息");
                        return failed("获取节点总数报错异常阻断");
                    }


                    //升级前配置nacos配置文件
                    CloudUpgradeLogger.info("处理nacos配置文件开始***************unzipFilePath:" + unzipFilePath);
                    // Nacos files are handled before scripts and file upgrade, using the unzipped
                    // package.
                    upgradeNacosFile(unzipFilePath);
                    //正在升级的服务
                    int upgradeingServer = totalServer;
                    //正在升级的节点数量
                    int upgradeingNode = 0;
                    //等待升级的服务
                    int waitServer = 0;
                    //等待的节点数量
                    int waitNode = totalNode;
                    //升级成功的服务
                    int successServer = 0;
                    //升级成功的节点数量
                    int successNode = 0;
                    //升级失败的服务
                    int failedServer = 0;
                    //升级失败的节点数
                    int failedNode = 0;

                    //用于给页面展示 totalServer&totalNode
                    JSONObject messageObj = new JSONObject();
                    // Starting snapshot: every service counts as upgrading and every node as
                    // waiting. For example, 3 services on 5 nodes give upgradeingServer 3,
                    // waitNode 5 and zero everywhere else.
                    messageObj.put("totalServer",totalServer);
                    messageObj.put("totalNode",totalNode);
                    messageObj.put("upgradeingServer",upgradeingServer);
                    messageObj.put("upgradeingNode",upgradeingNode);
                    messageObj.put("waitServer",waitServer);
                    messageObj.put("waitNode",waitNode);
                    messageObj.put("successServer",successServer);
                    messageObj.put("successNode",successNode);
                    messageObj.put("failedServer",failedServer);
                    messageObj.put("failedNode",failedNode);

                    //内存写入数据status
                    CloudMessage.setTotalServerSet(upgradeServerSet);
                    // CloudMessage mirrors messageObj, so both must be updated together when
                    // counts change.
                    CloudMessage.setTotalServer(totalServer);
                    CloudMessage.setTotalNode(totalNode);
                    CloudMessage.setUpgradeingServer(upgradeingServer);
                    CloudMessage.setUpgradeingNode(upgradeingNode);
                    CloudMessage.setWaitServer(waitServer);
                    CloudMessage.setWaitNode(waitNode);
                    CloudMessage.setSuccessServer(successServer);
                    CloudMessage.setSuccessNode(successNode);
                    CloudMessage.setFailedServer(failedServer);
                    CloudMessage.setFailedNode(failedNode);

                    //第二步 执行sql脚本
                    Map<String, String> sqlupgradeMap;
                    CloudUpgradeLogger.info("---开始脚本执行线程---");
                    if (null != serviceMap && serviceMap.size() > 0) {
                        sqlupgradeMap = new HashMap<>();
                        // A page selection is required whenever some service has scripts. With
                        // none, the run stops before any script executes.
                        if (null == chooseServiceSet || chooseServiceSet.size() <= 0) {
                            CloudUpgradeLogger.info("--页面未选择任何服务，或者注入chooseServiceSet异常，暂停升级");
                            return failed(object.getString("message"));
                        }

                        //根据选中升级的服务获取到对应路径的sql脚本文件
                        for (String chooseName : chooseServiceSet) {
                            CloudUpgradeLogger.info("---选中要升级的服务为:" + chooseName);
                            // Chosen services with no entry in serviceMap have no scripts and
                            // simply skip this step.
                            if(serviceMap.containsKey(chooseName)){
                                //判断当前服务是否存在DB配置
                                String dbname =
                                        new UpMicroServerManager().getDbNameByServerName(chooseName);
                                // A service runs its scripts only when a DB name is configured. A
                                // name containing the text "null" or "NULL" counts as missing, and
                                // such services go through executeE10FrontSql instead.
                                if(null != dbname && dbname.length() >= 1 &&
                                        !dbname.contains("null") && !dbname.contains("NULL")){
                                    sqlupgradeMap.put(chooseName, serviceMap.get(chooseName));
                                }else{
                                    CloudUpgradeLogger.info("没有数据库，不进行脚本执行:" + chooseName);

                                    CloudExecuteSql.executeE10FrontSql(chooseName);

                                }
                            }else{
                                CloudUpgradeLogger.info(
                                        "--serviceMap中没有页面选中的服务，可能是该服务没有升级脚本需要执行-chooseName:" + chooseName);
                            }
                        }

                        //执行脚本操作
                        CloudExecuteSqlState executeSqlState = new CloudExecuteSqlState(messageObj);
                        // object is replaced by the script step result, where status "0" means the
                        // whole upgrade stops.
                        object = executeSqlState.executeSql(sqlupgradeMap,taskId,targetPage,operationType);
                        String status = object.getString("status");
                        if ("0".equals(status)) {
                            //执行脚本失败，直接退出
                            CloudUpgradeLogger.info("---升级失败");
                            return failed(object.getString("message"));
                        }
                    } else {
                        CloudUpgradeLogger.info("--没有需要执行脚本的服务");
                    }

                    CloudUpgradeLogger.info("---脚本执行线程结束,开始文件升级操作");

                    //升级被取消则停止
                    if(!autoUpgradeExecute){return failed("升级被取消");}

                    /**
                     * 获取脚本执行异常停止的服务
                     */
                    List<CloudSqlExecuteStop> listStopServer =
                            exceptionMapper.queryCloudUpgradeByTaskId(taskId);
                    // Services that stopped on a script error leave the upgrading count and become
                    // the failed count. For example, 5 services with 2 stopped gives
                    // upgradeingServer 3 and failedServer 2.
                    upgradeingServer = upgradeingServer - listStopServer.size();
                    CloudUpgradeLogger.info("failedServer = listStopServer.size():" + listStopServer.size());
                    failedServer = listStopServer.size();
                    messageObj.put("upgradeingServer",upgradeingServer);
                    messageObj.put("failedServer",failedServer);

                    Set<String> failedServerNameSet = new HashSet<>();
                    //判断是否存在脚本执行异常停止的服务
                    if(null != listStopServer && listStopServer.size() > 0){
                        CloudUpgradeLogger.info("--脚本执行过程抛出异常，删除异常的服务，不对这些服务进行升级");
                        String failServerNames = "";

                        //对异常停止的服务剔除,不对这些服务进行升级
                        for (CloudSqlExecuteStop executeStop: listStopServer) {
                            // Names of one character or less are ignored. They are neither counted
                            // as failed nor removed from the upgrade set.
                            if(null != executeStop.getServerName() && executeStop.getServerName().length() > 1){
                                failServerNames = failServerNames + executeStop.getServerName() + ",";
                                failedServerNameSet.add(executeStop.getServerName());
                                // Removing script-failed services here keeps them out of packing,
                                // file threads and restarts.
                                if(upgradeServerSet.contains(executeStop.getServerName())){
                                    //剔除执行异常的服务
                                    upgradeServerSet.remove(executeStop.getServerName());
                                }
                            }
                        }

                        failedNode = getAllNodeNumber(failedServerNameSet);
                        //等待的节点数量
                        waitNode = totalNode - failedNode;

                        CloudUpgradeLogger.info(
                                "脚本执行过程，异常终止升级的服务为:" + failServerNames + "///失败节点数" + failedNode
                                        + "//待升级节点数:" + waitNode);
                        messageObj.put("failedNode",failedNode);
                        //正在升级的节点数量为0
                        messageObj.put("upgradeingNode",0);
                        messageObj.put("waitNode",waitNode);
                    }

                    // If every service failed in the script step, nothing is left to upgrade and
                    // the run ends as failed.
                    if(null == upgradeServerSet || upgradeServerSet.size() < 1){
                        CloudUpgradeLogger.info("需要进行文件升级的服务数量为空，停止升级");
                        return failed("升级失败");
                    }

                    //升级被取消则停止
                    if(!autoUpgradeExecute){return failed("升级被取消");}

                    //获取失败服务的节点
                    Set<String> failedNodeMap = getFailedNodeSet(failedServerNameSet);
                    //初始化所有内存属性
                    CloudMessage.setFailedNodeMap(failedNodeMap);
                    // Second full write of the in-memory status, now holding the post-script
                    // counts the page reads.
                    CloudMessage.setFailedServerMap(failedServerNameSet);
                    CloudMessage.setFailedServer(failedServer);
                    CloudMessage.setFailedNode(failedNode);
                    CloudMessage.setSuccessNode(successNode);
                    CloudMessage.setSuccessServer(successServer);
                    CloudMessage.setTotalServer(totalServer);
                    CloudMessage.setTotalNode(totalNode);
                    CloudMessage.setUpgradeingNode(upgradeingNode);
                    CloudMessage.setUpgradeingServer(upgradeingServer);
                    CloudMessage.setWaitServer(waitServer);
                    CloudMessage.setWaitNode(waitNode);

                    body.setStep("4");
                    //页面初次进入正常升级的状态信息
                    JSONObject data = new JSONObject();
                    data.put("messageObj", messageObj);
                    body.setData(data);
                    WebSocketSender webSocketSender = new WebSocketSender();
                    //发送ws消息
                    webSocketSender.send(body, targetPage);
                    CloudUpgradeLogger.info("---开始进入文件升级----");

                    /**
                     * 遍历各服务,此时unzipFilePath路径包含sqlupgrade
                     */
                    CloudUpgradeLogger.info("--因为上一步已经执行过脚本，此时直接对sqlupgrade文件夹重命名为data");
                    // This is the last cancellation check. After it, packing, file upgrade and
                    // restarts run to the end or to a failure.
                    if(!autoUpgradeExecute){return failed("升级被取消");}
                    // Scripts were already run in the script step, so sqlupgrade is renamed to
                    // data before packing. renameTo returns false without throwing when the folder
                    // is absent, so services without it pass through unchanged.
                    for(String serverName : upgradeServerSet){
                        //sqlupgrade目录重命名为data
                        String sqlupgradePath = unzipFilePath + File.separator + serverName +File.separator+ "webapps" + File.separator +"ROOT" +File.separator + "WEB-INF" + File.separator +"classes" + File.separator + "sqlupgrade";
                        String renameDataPath = unzipFilePath + File.separator + serverName +File.separator+ "webapps" + File.separator +"ROOT" +File.separator + "WEB-INF" + File.separator +"classes" + File.separator + "data";
                        File sqlupgradeFile =new File(sqlupgradePath);
                        sqlupgradeFile.renameTo(new File(renameDataPath));
                    }
                    CloudUpgradeLogger.info("开始对各个服务进行打包,文件升级前准备工作");
                    for(String serverName : upgradeServerSet){
                        //获取服务文件夹所在目录
                        String serverNameDir = unzipFilePath + File.separator + "ecology"+File.separator+serverName;

                        // weaver-im needs changeIm.sh run inside its unpacked folder before
                        // packing, so the script's changes end up in the zip built below.
                        if(serverName.equals("weaver-im")){
                            CloudUpgradeLogger.info("开始对weaver-im解压后文件进行处理");
                            //如果是IM，需要执行shell脚本
                            //判断/opt/e-monitor/cloudversionupgrade/changeIm.sh文件是否存在
                            String changeImPath = "/opt/e-monitor" + File.separatorChar + "cloudversionupgrade" + File.separator + "changeIm.sh";
                            File changeIMFileSource = new File(changeImPath);
                            if(!changeIMFileSource.exists()){
                                CloudUpgradeLogger.info("找不到changeIMFileSource文件:" + changeImPath +"//wevaer-im升级失败");
                                return failed("升级被取消");
                            }else{
                                //复制changeIm.sh到服务目录并赋予执行权限
                                String copyFileShell = " cp " +changeImPath + " " + serverNameDir;
                                CloudUpgradeLogger.info("开始执行copyFileShell:" + copyFileShell);

                                UtilShell.getInstance();
                                UtilShell.doLinuxShellByJava(copyFileShell, 0L, null, null);

                                File changeIMFileTarget =new File(serverNameDir + File.separator + "changeIm.sh");
                                // The copy command's result is not read, so the copied file's
                                // presence is the only proof the copy worked.
                                if(!changeIMFileTarget.exists()){
                                    CloudUpgradeLogger.info("找不到changeIMFileTarget文件:" + changeIMFileTarget.getAbsolutePath() +"//wevaer-im升级失败");
                                    return failed("升级被取消");
                                }
                                String  command = "chmod " + " 755 " + changeIMFileTarget.getAbsolutePath();
                                UtilShell.getInstance();
                                UtilShell.doLinuxShellByJava(command, 0L, null, null);

                                CloudUpgradeLogger.info("赋权结束,开始执行shell脚本");
                                String cmd = "bash "+ changeIMFileTarget.getAbsolutePath();
                                CloudUpgradeLogger.info("cmd:"+ cmd + "//direction:" + serverNameDir);

                                // The command runs with the service folder as its working
                                // directory. Its output is only logged and never decides success.
                                String responses = ToolUtilShell.executeCmd(cmd, serverNameDir);
                                CloudUpgradeLogger.info("调用IM提供的changeIm.sh脚本执行返回结果:" + responses);
                            }
                        }

                        File serverDirFile = new File(serverNameDir);
                        // Each service is packed next to its folder. For example, service "a" in
                        // <unzip>/ecology/a becomes <unzip>/ecology/a.zip.
                        String packFileName = unzipFilePath+ File.separator + "ecology"+File.separator + serverName+".zip";
                        File packFile = new File(packFileName);

                        ZipUtils.packDir(serverDirFile, packFile);
                    }
                    CloudUpgradeLogger.info("----对各服务重新打包成功---");


                    //开启每个服务的线程
                    Map<String, List<ServerInfo>> allServerMap = getAllServiceNodeInfo(upgradeServerSet, taskId);

                    //判断服务是否已在内存中注册文件升级状态
                    Set<String> fialedFileUpgradeSet = new HashSet<>();
                    // Only services already registered in CloudTaskManager's status map get a
                    // file-upgrade thread. An unregistered service is skipped and recorded in
                    // fialedFileUpgradeSet.
                    for(String serverName : allServerMap.keySet()){
                        CloudServerUpgradeFileStatus serverStatus =
                                CloudTaskManager.getCloudServerStatusMap().get(serverName);
                        if(null == CloudTaskManager.getCloudServerStatusMap() || null == CloudTaskManager.getCloudServerStatusMap().get(serverName)){
                            CloudUpgradeLogger.info("---内存中对文件升级服务状态未注册,停止本服务的升级,严重问题！！！！");
                            fialedFileUpgradeSet.add(serverName);
                            continue;
                        }
                        //是否全量升级
                        Boolean isFullUpgardeFlag = isFullUpgradeFlag(taskId, serverName);
                        //开启文件升级线程
                        ServeFileUpgradeThread fileUpgradeThread = new ServeFileUpgradeThread(taskId, serverName, targetPage, serverStatus,isFullUpgardeFlag);
                        Thread thread = new Thread(fileUpgradeThread);
                        // Threads are not joined. Completion is seen only through the finished
                        // flags in the status map.
                        thread.start();
                    }

                    //按失败服务更新升级信息
                    updateCloudMessageByFailed(failedServerNameSet);

                    //已推送完成消息的服务集合
                    Set<String> upprocessUpdateSet = new HashSet<>();
                    //等待所有文件升级线程结束
                    boolean blockFlag = true;

                    // Polls the shared status map every 3 seconds and ends only when every entry
                    // in it reports finished. There is no time limit, and the cancel flag is not
                    // checked here, so once file threads start the method waits for all of them.
                    while (blockFlag){
                        Map<String, CloudServerUpgradeFileStatus> cloudServerMap = CloudTaskManager.getCloudServerStatusMap();
                        if(null == cloudServerMap || cloudServerMap.size() < 1){
                            CloudUpgradeLogger.info("升级异常结束,cloudServerMap为空，文件升级状态异常");
                            return failed("升级异常结束,cloudServerMap为空，文件升级状态异常。");
                        }
                        Set<String> serverNameSetStatus = cloudServerMap.keySet();
                        //开关
                        boolean switchFlag = true ;
                        for(String key : serverNameSetStatus){
                            CloudServerUpgradeFileStatus fileStatus = cloudServerMap.get(key);
                            if(fileStatus.isUpgradeFinshed() == false){
                                CloudUpgradeLogger
                                        .info("该服务升级线程未结束:" +fileStatus.getServerName());
                                switchFlag = false ;
                            }
                            // upprocessUpdateSet makes each finished service produce at most one
                            // progress push. weaver-im gets none here because its restart happens
                            // after this loop.
                            if(fileStatus.isUpgradeFinshed() == true && !upprocessUpdateSet.contains(fileStatus.getServerName())){
                                upprocessUpdateSet.add(fileStatus.getServerName());
                                body.setStep("4");
                                JSONObject msgData = new JSONObject();
                                if(fileStatus.getServerName().contains("weaver-im")){
                                    //IM需等待后续启停操作
                                    CloudUpgradeLogger.info("weaver-im文件操作结束，启停操作尚未进行，等到处理");
                                }else{
                                    msgData.put("messageObj", getWsMessageObj());
                                    body.setData(msgData);

                                    CloudUpgradeLogger.info("ws推送升级消息:" + msgData.toJSONString());
                                    webSocketSender = new WebSocketSender();
                                    //发送ws消息
                                    webSocketSender.send(body, targetPage);
                                }

                            }
                        }
                        if(switchFlag){
                            //阻塞完成
                            blockFlag = false ;
                        }
                        //睡眠3s
                        if(blockFlag){
                            try {
                                Thread.sleep(3000L);
                            } catch (InterruptedException e) {
                                // An interrupt is only printed, and polling goes on.
                                e.printStackTrace();
                            }
                        }
                    }

                    //升级服务中包含weaver-im时依次重启
                    if(allServerMap.keySet().contains("weaver-im")){
                        CloudUpgradeLogger.info("开始依次重启weaver-im服务");
                        List<ServerInfo> infoListIM=  ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("weaver-im");
                        CloudUpgradeLogger.info("weaver-im一共：" + infoListIM.size());
                        for(ServerInfo info:infoListIM){
                            boolean stopFlag = this.stopUpgradeServer(info);
                            if(!stopFlag){
                                CloudUpgradeLogger.info("停服失败，本次weaver-im升级失败");
                                body.setStep("4");
                                JSONObject msgData = new JSONObject();
                                msgData.put("messageObj", getWsMessageObjFailWeaverIm());
                                body.setData(msgData);
                                CloudUpgradeLogger.info("ws推送升级消息:" + msgData.toJSONString());
                                CloudMessage.setSuccessServerMap(new HashSet<>());
                                return failed("停服失败，本次weaver-im升级失败");
                            }
                            CloudUpgradeLogger.info("停服成功,"+info.getIpPortServerName()+"开始启动weaver-im"+info.getIpPortServerName());
                            Map<String,Object> startPar=new HashMap<>();
                            startPar.put("id",info.getId());
                            boolean startFlag   = this.restart(startPar);
                            if(!startFlag){
                                CloudUpgradeLogger.info("启动weaver-im失败，本次weaver-im升级失败");
                                body.setStep("4");
                                JSONObject msgData = new JSONObject();
                                msgData.put("messageObj", getWsMessageObjFailWeaverIm());
                                body.setData(msgData);
                                CloudUpgradeLogger.info("ws推送升级消息:" + msgData.toJSONString());
                                CloudMessage.setSuccessServerMap(new HashSet<>());
                                return failed("启动weaver-im失败，本次weaver-im升级失败");
                            }
                            CloudUpgradeLogger.info("启动IM成功:"+info.getIpPortServerName());
                        }
                        //websocket推送消息
                        body.setStep("4");
                        JSONObject msgData = new JSONObject();
                        msgData.put("messageObj", getWsMessageObj());
                        body.setData(msgData);
                        CloudUpgradeLogger.info("ws推送升级消息:" + msgData.toJSONString());
                        webSocketSender = new WebSocketSender();
                        //发送ws消息
                        webSocketSender.send(body, targetPage);
                    }

                    // Services whose cloud_up_process row has upgradeFlag '0' for this task are
                    // collected once each.
                    Set<String> successServerForNacos = new HashSet<>();
                    //获取本次升级成功的服务
                    String query_Sql =
                            "select server_name from cloud_up_process where upgradeFlag = '0' and taskId=?";
                    CloudUpgradeLogger.info("查询获取本次升级成功的服务query_Sql:" + query_Sql);
                    List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_Sql, new Object[]{taskId});
                    if(null != mapList && mapList.size() > 0){
                        for(int i = 0 ; i < mapList.size();i++){
                            Map<String, Object> nameMap = mapList.get(i);
                            if(null != nameMap && nameMap.size()>0){
                                String server_name = nameMap.get("server_name") + "";
                                if(null==successServerForNacos || successServerForNacos.size() < 1 || !successServerForNacos.contains(server_name)){
                                    CloudUpgradeLogger.info("");
                                    successServerForNacos.add(server_name);
                                }else{
                                    CloudUpgradeLogger.info("successServerForNacos中已记录该服务");
                                }
                            }
                        }
                    }

                    //更新升级步骤
                    CloudUpgrade upgrade = new CloudUpgrade();
                    upgrade.setTaskId(taskId);
                    // Step "2" is recorded for this task only after all file threads and IM
                    // restarts have finished.
                    upgrade.setUpgrade_step("2");
                    cloudupgradeMapper.updateTableEMonitor(upgrade, taskId);
                    try {
                        //稍作等待
                        Thread.sleep(800L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //清空currentLongThreadIdList
                    currentLongThreadIdList.clear();
                    return   successed("升级结束");
                }else{
                    CloudUpgradeLogger.info("无法获取解压后文件包中的服务,请联系管理员检查下载包是否正常");
                    return failed("无法获取解压后文件包中的服务,请联系管理员检查下载包是否正常");
                }
            }else{
                CloudUpgradeLogger.info("华为云下载文件名获取异常,请排查升级过程中的下载");
                return failed("华为云下载文件名获取异常,请排查升级过程中的下载");
            }
        }else {
            CloudUpgradeLogger.info("未传入taskId");
            return failed("未传入taskId,停止升级");
        }
    }

}
