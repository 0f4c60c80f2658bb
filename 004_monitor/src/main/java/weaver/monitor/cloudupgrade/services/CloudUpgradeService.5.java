package weaver.monitor.cloudupgrade.services;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;
import weaver.monitor.websocket.WebSocketSender;

/**
 * Drives one automatic cloud upgrade from start to finish. Most of its state is static (task id,
 * chosen services, cancel flag, thread ids), so every instance shares it and only one upgrade
 * should run at a time.
 */
public class CloudUpgradeService {

    private static CloudupgradeMapper cloudupgradeMapper = new CloudupgradeMapper();
    private static CloudHuaWeiYunMapper huaWeiYunMapper = new CloudHuaWeiYunMapper();
    private CloudSqlExceptionMapper exceptionMapper = new CloudSqlExceptionMapper();
    /**
     * Services picked for this run. It must be filled before the upgrade starts, because a null or
     * empty set stops the run as soon as any service has scripts to execute.
     */
    public static Set<String> chooseServiceSet;
    /**
     * Holds the ids of threads that entered the upgrade. Only the successful end of the upgrade
     * clears it, so early returns leave their ids here.
     */
    public static List<Long> currentLongThreadIdList = new ArrayList<Long>();
    //从Spring容器中获取的JdbcTemplate对象
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * 通过curl方式传入的taskId
     */
    public static String taskIdFromCurl = "";

    /**
     * 自动升级
     * 主入口,出错时返回失败信息供外部调用者进行解析
     * CloudUpgradeLogger 记录
     */
    public JSONObject autoUpgradeByCurl(String operationType,String targetPage) {
        // The task id is read from the static field here, and the final success query reads the
        // field again. Both reads match only if nothing changes the field while the upgrade runs.
        String taskId = taskIdFromCurl;
        JSONObject object = new JSONObject();
        long currentLongThreadId = Thread.currentThread().getId();
        // The thread is registered before any validation, so it is also registered when the run is
        // refused.
        currentLongThreadIdList.add(currentLongThreadId);
        if (null == taskIdFromCurl || taskIdFromCurl.length() < 1) {
            CloudUpgradeLogger.info("\u672a\u4f20\u5165taskId");
            return failed("\u672a\u4f20\u5165taskId,\u505c\u6b62\u5347\u7ea7");
        }
        if (!checkTaskIdFlag(taskId)) {
            CloudUpgradeLogger.info("---\u4f20\u5165\u7684taskId\u72b6\u6001\u5f02\u5e38,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u68c0\u67e5\u5347\u7ea7\u72b6\u6001:"+taskId);
            return failed("\u4f20\u5165\u7684taskId\u72b6\u6001\u5f02\u5e38,\u505c\u6b62\u5347\u7ea7"+taskId);
        }
        WebSocketBody body = new WebSocketBody();
        body.setStep("\u81ea\u52a8\u5347\u7ea7");
        //清空上次缓存信息
        AcquireApiHandle.allServerVersionMap = null;
        // Re-arms the shared cancel flag so a cancel from an earlier run does not stop this one.
        // Other code cancels by setting it to false.
        autoUpgradeExecute = true;
        //获取需要执行脚本的服务
        Map<String, String> serviceMap = getServiceName(taskId, "ecology");
        CloudUpgradeLogger.info("\u83b7\u53d6\u811a\u672c\u62bd\u53d6\u76ee\u5f55\u4e0b\uff0c\u9700\u8981\u6267\u884c\u811a\u672c\u7684\u670d\u52a1\u6570\u91cf\uff1a" + serviceMap.size());
        if (null == serviceMap || serviceMap.size() < 1) {
            CloudUpgradeLogger.info("----\u672c\u6b21\u5347\u7ea7\u6ca1\u6709\u9700\u8981\u6267\u884c\u811a\u672c\u7684\u670d\u52a1");
        }
        CloudHuaWeiYun huaWeiYun = huaWeiYunMapper.queryCloudUpgradeByTaskId(taskId);
        if (null == huaWeiYun || null == huaWeiYun.getServer_name()) {
            CloudUpgradeLogger.info("\u534e\u4e3a\u4e91\u4e0b\u8f7d\u6587\u4ef6\u540d\u83b7\u53d6\u5f02\u5e38,\u8bf7\u6392\u67e5\u5347\u7ea7\u8fc7\u7a0b\u4e2d\u7684\u4e0b\u8f7d");
            return failed("\u534e\u4e3a\u4e91\u4e0b\u8f7d\u6587\u4ef6\u540d\u83b7\u53d6\u5f02\u5e38,\u8bf7\u6392\u67e5\u5347\u7ea7\u8fc7\u7a0b\u4e2d\u7684\u4e0b\u8f7d");
        }
        // The server name is turned into the zip name by replacing the extension, for example
        // "pkg.wes" becomes "pkg.zip". replaceAll treats ".wes" as a regular expression.
        String zipFileName = huaWeiYun.getServer_name().replaceAll(".wes", ".zip");
        String downloadZipName = CloudConstant.CLOUD_UPGRADE_DOWNLOAD_PATH + File.separator + zipFileName;
        // The extraction folder is keyed by task id. Running the same task again reuses the
        // folder, and the folder-renaming step is skipped along with the unzip.
        String unzipFilePath = CloudConstant.CLOUD_UPGRADE_UNZIP_PATH + File.separator + taskId;
        File copyFile = new File(unzipFilePath);
        //解压目录已存在时不重复解压
        if (copyFile.exists()) {
            CloudUpgradeLogger.info("--\u672c\u6b21\u5347\u7ea7\u5df2\u7ecf\u89e3\u538b\u8fc7\u6587\u4ef6\uff0c\u65e0\u9700\u91cd\u590d\u89e3\u538b");
        } else {
            CloudUpgradeLogger.info("---\u5f00\u59cb\u5bf9downloadZipName" + downloadZipName + "\u8fdb\u884c\u89e3\u538b");
            boolean unzipFlag = CloudUnzipUtil.unzipCloudPackage(downloadZipName, unzipFilePath, "");
            if (!unzipFlag) {
                CloudUpgradeLogger.info("\u89e3\u538b\u5347\u7ea7\u5305\u5931\u8d25,\u505c\u6b62\u5347\u7ea7");
                return failed("\u89e3\u538b\u5347\u7ea7\u5305\u5931\u8d25,\u505c\u6b62\u5347\u7ea7");
            }
            //解压完成后,修改包的文件夹名称
            boolean changeFileNameFlag = changePackToServerName(unzipFilePath + File.separator + "ecology");
            if (!changeFileNameFlag) {
                CloudUpgradeLogger.info("---\u6839\u636emicro_server\u4e2d\u7ef4\u62a4\u7684\u5305\u540d\u548c\u670d\u52a1\u540d\u5173\u7cfb\uff0c\u4fee\u6539\u5305\u6587\u4ef6\u5939\u540d\u79f0\u4e3a\u670d\u52a1\u540d\u547d\u540d\u5931\u8d25\uff0c\u6682\u505c\u5347\u7ea7");
                return failed("\u6839\u636emicro_server\u4e2d\u7ef4\u62a4\u7684\u5305\u540d\u548c\u670d\u52a1\u540d\u5173\u7cfb\uff0c\u4fee\u6539\u5305\u6587\u4ef6\u5939\u540d\u79f0\u4e3a\u670d\u52a1\u540d\u547d\u540d\u5931\u8d25\uff0c\u6682\u505c\u5347\u7ea7");
            }
        }
        //获取本次升级所有servername
        Set<String> upgradeServerSet = CloudUnzipUtil.getZipPackUpgradeServer(unzipFilePath + File.separator + "ecology");
        if (null == upgradeServerSet || upgradeServerSet.size() < 1) {
            CloudUpgradeLogger.info("\u65e0\u6cd5\u83b7\u53d6\u89e3\u538b\u540e\u6587\u4ef6\u5305\u4e2d\u7684\u670d\u52a1,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u68c0\u67e5\u4e0b\u8f7d\u5305\u662f\u5426\u6b63\u5e38");
            return failed("\u65e0\u6cd5\u83b7\u53d6\u89e3\u538b\u540e\u6587\u4ef6\u5305\u4e2d\u7684\u670d\u52a1,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u68c0\u67e5\u4e0b\u8f7d\u5305\u662f\u5426\u6b63\u5e38");
        }
        CloudUpgradeLogger.info("---\u83b7\u53d6\u672c\u6b21\u5347\u7ea7\u6240\u6709\u6587\u4ef6\u5939\u540d\u79f0(\u6210\u529f)upgradeServerSet.size:" + upgradeServerSet.size());
        CloudMessage.cleanMemValue();
        int totalServer = upgradeServerSet.size();
        int totalNode = getAllNodeNumber(upgradeServerSet);
        // A node total of zero is treated as a lookup failure, not as an empty upgrade.
        if (totalNode == 0) {
            CloudUpgradeLogger.info("\u83b7\u53d6\u8282\u70b9\u603b\u6570\u62a5\u9519\u5f02\u5e38\u963b\u65ad,AutoUpgrade\u9700\u6392\u67e5getAllNodeNumber\u4e2d\u62a5\u9519\u4fe1\u606f");
            return failed("\u83b7\u53d6\u8282\u70b9\u603b\u6570\u62a5\u9519\u5f02\u5e38\u963b\u65ad");
        }
        //nacos配置信息文件升级
        CloudUpgradeLogger.info("\u5904\u7406nacos\u914d\u7f6e\u6587\u4ef6\u5f00\u59cb***************unzipFilePath:"+unzipFilePath);
        // Nacos configuration files are upgraded before any script runs. A later failure or cancel
        // does not undo them.
        upgradeNacosFile(unzipFilePath);
        // Starting counts: every server counts as upgrading, every node as waiting, and nothing
        // has succeeded or failed yet.
        int upgradeingServer = totalServer;
        int upgradeingNode = 0;
        int waitServer = 0;
        int waitNode = totalNode;
        int successServer = 0;
        int successNode = 0;
        int failedServer = 0;
        int failedNode = 0;
        JSONObject messageObj = new JSONObject();
        messageObj.put("totalServer", totalServer);
        messageObj.put("totalNode", totalNode);
        messageObj.put("upgradeingServer", upgradeingServer);
        messageObj.put("upgradeingNode", upgradeingNode);
        messageObj.put("waitServer", waitServer);
        messageObj.put("waitNode", waitNode);
        messageObj.put("successServer", successServer);
        messageObj.put("successNode", successNode);
        messageObj.put("failedServer", failedServer);
        messageObj.put("failedNode", failedNode);
        //内存变量信息更新(CloudMessage)
        CloudMessage.setTotalServerSet(upgradeServerSet);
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
        CloudUpgradeLogger.info("---\u5f00\u59cb\u811a\u672c\u6267\u884c\u7ebf\u7a0b---");
        //执行脚本
        if (null != serviceMap && serviceMap.size() > 0) {
            Map<String, String> sqlupgradeMap = new HashMap<>();
            if(null ==  CloudUpgradeService.chooseServiceSet || CloudUpgradeService.chooseServiceSet.size()<=0){
                CloudUpgradeLogger.info("--\u9875\u9762\u672a\u9009\u62e9\u4efb\u4f55\u670d\u52a1\uff0c\u6216\u8005\u6ce8\u5165chooseServiceSet\u5f02\u5e38\uff0c\u6682\u505c\u5347\u7ea7");
                return failed(object.getString("message"));
            }
            // Scripts run only for services that were both chosen and present in serviceMap. A
            // chosen service without scripts is only logged.
            for(String chooseName :chooseServiceSet){
                CloudUpgradeLogger.info("---\u9009\u4e2d\u8981\u5347\u7ea7\u7684\u670d\u52a1\u4e3a:"+ chooseName);
                if(serviceMap.containsKey(chooseName)){
                    UpMicroServerManager microServerManager = new UpMicroServerManager();
                    String dbname = null;
                    dbname = microServerManager.getDbNameByServerName(chooseName);
                    // A blank database name, or one containing the text "null" or "NULL", counts
                    // as no database. Such a service gets only the E10 front-end scripts.
                    if(null != dbname && dbname.length()>=1 && !dbname.contains("null") && !dbname.contains("NULL")){
                        sqlupgradeMap.put(chooseName,serviceMap.get(chooseName));
                    }else{
                        CloudUpgradeLogger.info("\u6ca1\u6709\u6570\u636e\u5e93\uff0c\u4e0d\u8fdb\u884c\u811a\u672c\u6267\u884c:"+chooseName);
                        //顺带处理E10前端的脚本
                        CloudExecuteSql.executeE10FrontSql(chooseName);
                    }
                }else{
                    CloudUpgradeLogger.info("--serviceMap\u4e2d\u6ca1\u6709\u9875\u9762\u9009\u4e2d\u7684\u670d\u52a1\uff0c\u53ef\u80fd\u662f\u8be5\u670d\u52a1\u6ca1\u6709\u5347\u7ea7\u811a\u672c\u9700\u8981\u6267\u884c-chooseName:"+chooseName);
                }
            }
            CloudExecuteSqlState executeSqlState = new CloudExecuteSqlState(messageObj);
            object = executeSqlState.executeSql(sqlupgradeMap, taskId,targetPage,operationType);
            String status = object.getString("status");
            // A status of "0" from the script phase means the whole upgrade fails before any file
            // is touched.
            if ("0".equals(status)) {
                CloudUpgradeLogger.info("---\u5347\u7ea7\u5931\u8d25");
                return failed(object.getString("message"));
            }
        }else{
            CloudUpgradeLogger.info("--\u6ca1\u6709\u9700\u8981\u6267\u884c\u811a\u672c\u7684\u670d\u52a1");
        }
        CloudUpgradeLogger.info("---\u811a\u672c\u6267\u884c\u7ebf\u7a0b\u7ed3\u675f,\u5f00\u59cb\u6587\u4ef6\u5347\u7ea7\u64cd\u4f5c");
        //判断升级是否被取消
        if(autoUpgradeExecute == false){
            return failed("\u5347\u7ea7\u88ab\u53d6\u6d88");
        }
        //获取脚本线程中，失败的服务列表
        List<CloudSqlExecuteStop> listStopServer  = exceptionMapper.queryCloudUpgradeByTaskId(taskId);
        //从升级中的服务数里扣除脚本失败的服务
        upgradeingServer = upgradeingServer - listStopServer.size();
        CloudUpgradeLogger.info("failedServer = listStopServer.size():"+listStopServer.size());
        failedServer = failedServer + listStopServer.size();
        messageObj.put("upgradeingServer",upgradeingServer);
        messageObj.put("failedServer",failedServer);
        Set<String> failedServerNameSet = new HashSet<>();
        if (null != listStopServer && listStopServer.size()>0){
            CloudUpgradeLogger.info("--\u811a\u672c\u6267\u884c\u8fc7\u7a0b\u629b\u51fa\u5f02\u5e38\uff0c\u5220\u9664\u5f02\u5e38\u7684\u670d\u52a1\uff0c\u4e0d\u5bf9\u8fd9\u4e9b\u670d\u52a1\u8fdb\u884c\u5347\u7ea7");
            String failServerNames = "";
            for(CloudSqlExecuteStop executeStop :listStopServer){
                // Server names of one character or less are ignored. They are neither counted in
                // the name set nor removed from the file upgrade.
                if(null != executeStop.getServerName() && executeStop.getServerName().length()>1){
                    failServerNames = failServerNames+executeStop.getServerName()+",";
                    failedServerNameSet.add(executeStop.getServerName());

                    if(upgradeServerSet.contains(executeStop.getServerName())){
                        // Removing the service here keeps it out of the rename, repack and
                        // file-upgrade steps below.
                        upgradeServerSet.remove(executeStop.getServerName());
                    }
                }
            }
            failedNode = getAllNodeNumber(failedServerNameSet);
            // Waiting nodes are the total minus the nodes of failed services. For example, 10
            // nodes with 3 on failed services gives 7 waiting.
            waitNode = totalNode - failedNode;
            CloudUpgradeLogger.info("\u811a\u672c\u6267\u884c\u8fc7\u7a0b\uff0c\u5f02\u5e38\u7ec8\u6b62\u5347\u7ea7\u7684\u670d\u52a1\u4e3a:"+failServerNames+"///\u5931\u8d25\u8282\u70b9\u6570"+failedNode+"//\u5f85\u5347\u7ea7\u8282\u70b9\u6570:"+waitNode);
            messageObj.put("failedNode",failedNode);
            messageObj.put("upgradeingNode",0);
            messageObj.put("waitNode",waitNode);
        }
        // 到现在为止，还需要处理文件升级的服务数量为0，则失败
        if (null == upgradeServerSet || upgradeServerSet.size()< 1 ){
            CloudUpgradeLogger.info("\u9700\u8981\u8fdb\u884c\u6587\u4ef6\u5347\u7ea7\u7684\u670d\u52a1\u6570\u91cf\u4e3a\u7a7a\uff0c\u505c\u6b62\u5347\u7ea7");
            return failed("\u5347\u7ea7\u5931\u8d25");
        }
        //升级取消判断
        if(autoUpgradeExecute == false){
            return failed("\u5347\u7ea7\u88ab\u53d6\u6d88");
        }
        //message推送
        Set<String> failedNodeMap = getFailedNodeSet(failedServerNameSet);
        CloudMessage.setFailedNodeMap(failedNodeMap);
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
        JSONObject data = new JSONObject();
        data.put("messageObj", messageObj);
        body.setData(data);
        // Pushes the counts after the script phase, before any file work starts.
        new WebSocketSender().send(body,targetPage);
        //整体文件升级
        CloudUpgradeLogger.info("---\u5f00\u59cb\u8fdb\u5165\u6587\u4ef6\u5347\u7ea7----");
        //需要特殊处理的服务
        String changeFileName = "weaver-im";
        CloudUpgradeLogger.info("--\u56e0\u4e3a\u4e0a\u4e00\u6b65\u5df2\u7ecf\u6267\u884c\u8fc7\u811a\u672c\uff0c\u6b64\u65f6\u76f4\u63a5\u5bf9sqlupgrade\u6587\u4ef6\u5939\u91cd\u547d\u540d\u4e3adata");
        //执行取消判断
        if(autoUpgradeExecute == false){
            return failed("\u5347\u7ea7\u88ab\u53d6\u6d88");
        }
        //脚本：sqlupgrade 变更为文件data
        for (String serverName : upgradeServerSet) {
            String sqlupgradePath = unzipFilePath + File.separator + serverName + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "sqlupgrade";
            String renameDataPath = unzipFilePath + File.separator + serverName + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "data";
            File sqlupgradeFile = new File(sqlupgradePath);
            sqlupgradeFile.renameTo(new File(renameDataPath));
        }
        //开始对各服务文件夹执行打包操作
        CloudUpgradeLogger.info("\u5f00\u59cb\u5bf9\u5404\u4e2a\u670d\u52a1\u8fdb\u884c\u6253\u5305,\u6587\u4ef6\u5347\u7ea7\u524d\u51c6\u5907\u5de5\u4f5c");
        for (String serverName : upgradeServerSet) {
            //重新打包路径
            String serverNameDir = unzipFilePath + File.separator + "ecology" + File.separator + serverName;
            //IM 特殊处理
            if (serverName.equals(changeFileName)) {
                CloudUpgradeLogger.info("\u5f00\u59cb\u5bf9weaver-im\u89e3\u538b\u540e\u6587\u4ef6\u8fdb\u884c\u5904\u7406");
                String changeImPath = "/opt/e-monitor" + File.separatorChar + "cloudversionupgrade" + File.separator + "changeIm.sh";
                File changeIMFileSource = new File(changeImPath);
                if (!changeIMFileSource.exists()) {
                    CloudUpgradeLogger.info("\u627e\u4e0d\u5230changeIMFileSource\u6587\u4ef6:" + changeImPath + "//wevaer-im\u5347\u7ea7\u5931\u8d25");
                    return failed("\u5347\u7ea7\u88ab\u53d6\u6d88");
                }
                //复制changeIm.sh 到服务目录
                String copyFileShell = " cp " + changeImPath + " " + serverNameDir;
                CloudUpgradeLogger.info("\u5f00\u59cb\u6267\u884ccopyFileShell:" + copyFileShell);
                UtilShell.getInstance();
                UtilShell.doLinuxShellByJava(copyFileShell, 0L, null, null);
                File changeIMFileTarget = new File(serverNameDir + File.separator + "changeIm.sh");
                if (!changeIMFileTarget.exists()) {
                    CloudUpgradeLogger.info("\u627e\u4e0d\u5230changeIMFileTarget\u6587\u4ef6:" + changeIMFileTarget.getAbsolutePath() + "//wevaer-im\u5347\u7ea7\u5931\u8d25");
                    return failed("\u5347\u7ea7\u88ab\u53d6\u6d88");
                }
                String command = "chmod  755 " + changeIMFileTarget.getAbsolutePath();
                UtilShell.getInstance();
                UtilShell.doLinuxShellByJava(command, 0L, null, null);
                CloudUpgradeLogger.info("\u8d4b\u6743\u7ed3\u675f,\u5f00\u59cb\u6267\u884cshell\u811a\u672c");
                String cmd = "bash " + changeIMFileTarget.getAbsolutePath();
                CloudUpgradeLogger.info("cmd:" + cmd + "//direction:" + serverNameDir);
                // The script's output is only logged. It does not decide success.
                String responses = ToolUtilShell.executeCmd(cmd, serverNameDir);
                CloudUpgradeLogger.info("\u8c03\u7528IM\u63d0\u4f9b\u7684changeIm.sh\u811a\u672c\u6267\u884c\u8fd4\u56de\u7ed3\u679c:" + responses);
            }
            //更新完成后打包
            File serverDirFile = new File(serverNameDir);
            String packFileName = unzipFilePath + File.separator + "ecology" + File.separator + serverName + ".zip";
            File packFile = new File(packFileName);
            // Every remaining service folder is zipped to <service>.zip next to the folder. The
            // file-upgrade threads are started only after all packing is done.
            ZipUtils.packDir(serverDirFile, packFile);
        }
        CloudUpgradeLogger.info("----\u5bf9\u5404\u670d\u52a1\u91cd\u65b0\u6253\u5305\u6210\u529f---");
        //获取各服务的节点信息
        Map<String, List<ServerInfo>> allServerMap = getAllServiceNodeInfo(upgradeServerSet, taskId);
        //为每个已注册状态的服务启动文件升级线程
        Set<String> fialedFileUpgradeSet = new HashSet<String>();
        // A thread starts only for a service that has node info and a status already registered in
        // CloudTaskManager. A service without a registered status is skipped and gets no thread.
        for (String serverName : allServerMap.keySet()) {
            CloudServerUpgradeFileStatus serverStatus = (CloudServerUpgradeFileStatus) CloudTaskManager.getCloudServerStatusMap().get(serverName);
            if (null == CloudTaskManager.getCloudServerStatusMap() || null == CloudTaskManager.getCloudServerStatusMap().get(serverName)) {
                CloudUpgradeLogger.info("---\u5185\u5b58\u4e2d\u5bf9\u6587\u4ef6\u5347\u7ea7\u670d\u52a1\u72b6\u6001\u672a\u6ce8\u518c,\u505c\u6b62\u672c\u670d\u52a1\u7684\u5347\u7ea7,\u4e25\u91cd\u95ee\u9898\uff01\uff01\uff01\uff01");
                fialedFileUpgradeSet.add(serverName);
                continue;
            }
            //是否整服务升级标识
            Boolean isFullUpgardeFlag = isFullUpgradeFlag(taskId, serverName);
            ServeFileUpgradeThread fileUpgradeThread = new ServeFileUpgradeThread(taskId, serverName,targetPage,serverStatus,isFullUpgardeFlag);
            Thread thread = new Thread(fileUpgradeThread);
            thread.start();
        }
        //升级失败状态汇总
        updateCloudMessageByFailed(failedServerNameSet);
        Set<String> upprocessUpdateSet = new HashSet<>();
        boolean blockFlag = true;
        // Polls every 3 seconds until every status in the map reports finished. There is no
        // timeout, and the cancel flag is not checked inside this loop.
        while (blockFlag) {
            //取决于状态是否执行完成
            Map<String, CloudServerUpgradeFileStatus> cloudServerMap = CloudTaskManager.getCloudServerStatusMap();
            // An empty or missing status map ends the upgrade as failed, because completion can no
            // longer be judged.
            if (null == cloudServerMap || cloudServerMap.size() < 1) {
                CloudUpgradeLogger.info("\u5347\u7ea7\u5f02\u5e38\u7ed3\u675f,cloudServerMap\u4e3a\u7a7a\uff0c\u6587\u4ef6\u5347\u7ea7\u72b6\u6001\u5f02\u5e38");
                return failed("\u5347\u7ea7\u5f02\u5e38\u7ed3\u675f,cloudServerMap\u4e3a\u7a7a\uff0c\u6587\u4ef6\u5347\u7ea7\u72b6\u6001\u5f02\u5e38\u3002");
            }
            Set<String> serverNameSetStatus = cloudServerMap.keySet();
            boolean switchFlag = true;
            //全部执行完成，退出阻塞循环，不完成继续执行
            for (String key : serverNameSetStatus) {
                CloudServerUpgradeFileStatus fileStatus = cloudServerMap.get(key);
                //准备websocket推送数据
                if (fileStatus.isUpgradeFinshed() == false) {
                    CloudUpgradeLogger.info("\u8be5\u670d\u52a1\u5347\u7ea7\u7ebf\u7a0b\u672a\u7ed3\u675f:" + fileStatus.getServerName());
                    switchFlag = false;
                }
                // upprocessUpdateSet makes sure each finished service triggers exactly one
                // progress push.
                if (fileStatus.isUpgradeFinshed() == true && !upprocessUpdateSet.contains(fileStatus.getServerName())) {
                    upprocessUpdateSet.add(fileStatus.getServerName());
                    body.setStep("4");
                    JSONObject msgData = new JSONObject();
                    //weaver-im 在此只做文件升级,启停在全部服务完成后处理
                    if(fileStatus.getServerName().contains("weaver-im")){
                        CloudUpgradeLogger.info("weaver-im\u6587\u4ef6\u64cd\u4f5c\u7ed3\u675f\uff0c\u542f\u505c\u64cd\u4f5c\u5c1a\u672a\u8fdb\u884c\uff0c\u7b49\u5230\u5904\u7406");
                        continue;
                    }
                    msgData.put("messageObj", getWsMessageObj());
                    body.setData(msgData);
                    CloudUpgradeLogger.info("ws\u63a8\u9001\u5347\u7ea7\u6d88\u606f:" + msgData.toJSONString());
                    new WebSocketSender().send(body,targetPage);
                }
            }
            if (switchFlag) {
                blockFlag = false;
            }
            if (blockFlag) {
                //循环隔3秒醒来询问一次
                try {
                    // An interrupt is only printed. The loop keeps waiting.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        //weaver-im的处理,所有服务首先都要处理完成以后再进行此操作
        if (allServerMap.keySet().contains("weaver-im")) {
            CloudUpgradeLogger.info("\u5f00\u59cb\u4f9d\u6b21\u91cd\u542fweaver-im\u670d\u52a1");
            List<ServerInfo> infoListIM = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("weaver-im");
            CloudUpgradeLogger.info("weaver-im\u4e00\u5171\uff1a"+infoListIM.size());
            for (ServerInfo info : infoListIM) {
                boolean stopFlag = stopUpgradeServer(info);
                if (stopFlag == false) {
                    //服务停止失败
                    CloudUpgradeLogger.info("\u505c\u670d\u5931\u8d25\uff0c\u672c\u6b21weaver-im\u5347\u7ea7\u5931\u8d25");
                    body.setStep("4");
                    JSONObject msgData = new JSONObject();
                    msgData.put("messageObj", getWsMessageObjFailWeaverIm());
                    body.setData(msgData);
                    CloudUpgradeLogger.info("ws\u63a8\u9001\u5347\u7ea7\u6d88\u606f:" + msgData.toJSONString());
                    CloudMessage.setSuccessServerMap(new HashSet<String>());
                    return failed("\u505c\u670d\u5931\u8d25\uff0c\u672c\u6b21weaver-im\u5347\u7ea7\u5931\u8d25");
                } else {
                    CloudUpgradeLogger.info("\u505c\u670d\u6210\u529f," + info.getIpPortServerName() + "\u5f00\u59cb\u542f\u52a8weaver-im" + info.getIpPortServerName());
                    Map<String, Object> startPar = new HashMap<String, Object>();
                    startPar.put("id", info.getId());
                    boolean startFlag = restart(startPar);
                    if (startFlag == false) {
                        CloudUpgradeLogger.info("\u542f\u52a8weaver-im\u5931\u8d25\uff0c\u672c\u6b21weaver-im\u5347\u7ea7\u5931\u8d25");
                        body.setStep("4");
                        JSONObject msgData = new JSONObject();
                        msgData.put("messageObj", getWsMessageObjFailWeaverIm());
                        body.setData(msgData);
                        CloudUpgradeLogger.info("ws\u63a8\u9001\u5347\u7ea7\u6d88\u606f:" + msgData.toJSONString());
                        CloudMessage.setSuccessServerMap(new HashSet<String>());
                        return failed("\u542f\u52a8weaver-im\u5931\u8d25\uff0c\u672c\u6b21weaver-im\u5347\u7ea7\u5931\u8d25");
                    } else {
                        CloudUpgradeLogger.info("\u542f\u52a8IM\u6210\u529f:" + info.getIpPortServerName());
                    }
                }
            }
            body.setStep("4");
            JSONObject msgData = new JSONObject();
            msgData.put("messageObj", getWsMessageObj());
            body.setData(msgData);
            CloudUpgradeLogger.info("ws\u63a8\u9001\u5347\u7ea7\u6d88\u606f:" + msgData.toJSONString());
            new WebSocketSender().send(body,targetPage);
        }
        //服务成功列表
        Set<String> successServerForNacos = new HashSet<String>();
        //查询本次升级成功的服务
        String query_Sql = "select server_name from cloud_up_process where upgradeFlag = '0' and taskId= ?";
        CloudUpgradeLogger.info("\u67e5\u8be2\u83b7\u53d6\u672c\u6b21\u5347\u7ea7\u6210\u529f\u7684\u670d\u52a1query_Sql:"+query_Sql);
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_Sql, taskIdFromCurl.toString());
        if (null != mapList && mapList.size() > 0) {
            Map<String, Object> nameMap = null;
            for (int i = 0; i < mapList.size(); i++) {
                nameMap = mapList.get(i);
                if (null == nameMap || nameMap.size() <= 0) {
                    continue;
                }
                // Concatenation turns a null column value into the text "null" instead of
                // throwing.
                String server_name = nameMap.get("server_name") + "";
                if (null != successServerForNacos && successServerForNacos.size() > 0 && successServerForNacos.contains(server_name)) {
                    CloudUpgradeLogger.info("successServerForNacos\u4e2d\u5df2\u8bb0\u5f55\u8be5\u670d\u52a1");
                } else {
                    CloudUpgradeLogger.info("");
                    successServerForNacos.add(server_name);
                }
            }
        }
        CloudUpgrade upgrade = new CloudUpgrade();
        upgrade.setTaskId(taskId);
        upgrade.setUpgrade_step("2");
        //更新表E_Monitor,升级步骤置为2
        cloudupgradeMapper.updateTableEMonitor(upgrade, taskId);
        try {
            Thread.sleep(800);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Only the successful path reaches this clear.
        currentLongThreadIdList.clear();
        return successed("\u5347\u7ea7\u7ed3\u675f");
    }

    /**
     * Shared cancel switch for all instances. Setting it to false stops the run only at the next
     * phase check, not inside the polling loop or the weaver-im restart.
     */
    public static boolean autoUpgradeExecute = true;

}
