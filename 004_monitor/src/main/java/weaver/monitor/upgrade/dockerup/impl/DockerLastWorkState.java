/*
 * Final stage of a Docker-based upgrade: it runs the post-upgrade work for one batch of a task and
 * rejects most other upgrade actions. lastWork is the driver. On the first step of the first batch
 * it applies new configuration directories through checkConfigFile and runs the package's upgrade
 * hook. It then writes cluster info, and after the last batch it clears package directories and
 * starts background cleanup, export and push threads. The upgrade task held in the task manager,
 * looked up by the request's taskId attribute, is the shared state that carries the batch, index,
 * packages and websocket between these steps.
 */
package weaver.monitor.upgrade.dockerup.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import hotswap.HookUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.api.service.OutputMessageService;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.ui.manage.ServerInstallConfigManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.NacosSDK;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.ConfigProcess;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpE10ServerInfosCheck;
import weaver.monitor.upgrade.microup.UpPackageFileUtil;
import weaver.monitor.upgrade.microup.VersionExprotUtil;
import weaver.monitor.util.Util;

/**
 * A state in the Docker upgrade state machine that fits only the end of an upgrade; calls that
 * belong to earlier stages get a failure response instead of running.
 */
public class DockerLastWorkState extends DockerState {
    private static Logger logger = LogManager.getLogger(DockerLastWorkState.class);
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        // The message names this class and the current method, taken from element 1 of the current
        // thread's stack trace, plus a fixed state-mismatch text; the other rejecting methods
        // build it the same way.
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        // Drops the task from the TaskManager singleton, so later lookups by its taskId find
        // nothing and lastWork would then report that no running upgrade exists.
        TaskManager.getInstance().removeUpTask(request);
        return successed("升级完成!");
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request){
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }
    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject productImage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }


    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }


    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }


    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        // The taskId and operationType come from request attributes rather than parameters, so the
        // caller must set them before dispatching here.
        String taskId = (String) request.getAttribute("taskId");
        if(Util.isBlank(taskId)){
            return failed("未找到要升级的任务!");
        }
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if(upTask==null){
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        try{
            //修改更新状态
            uplogger.info("修改lastUpdateCacheTime为1");
            // A failure here is only logged; the rest of the post-upgrade work still runs.
            SystemSetting.setProperty("lastUpdateCacheTime","1");
        }catch (Exception e){
            e.printStackTrace();
            uplogger.info("修改lastUpdateCacheTime为1失败："+e.getMessage(),true);
        }
        UpSettingEnum.clearUnknowProp();
        String operationType = Util.null2String(request.getAttribute("operationType"));//升级操作类型
        WebSocketUtil webSocket = upTask.webSocket;
        //---- 配置文件同步
        LinkedList<String> selectedServerIds = new LinkedList<>(upTask.getRunningSelectServerIds());
        int total = selectedServerIds.size();
        // With no operationType the step counts as index 1; otherwise the task's stored index is
        // kept. For example, batch 1 with a blank operationType gives index 1 and enables the
        // config and hook steps below, while operationType set with a stored index of 3 skips
        // both.
        int index = Util.isBlank(operationType)?1:upTask.getCurrentIndex();
        upTask.setCurrentIndex(index);
        try {
            WSMsgBody wsMsgBody = new WSMsgBody();
            if (upTask.getCurrentBatch() == 1 && index == 1) {
                webSocket.send(wsMsgBody.change("配置文件处理", "检查配置文件...", percent, index, total), UpTask.targetPage, 20L);
                JSONObject configRes = checkConfigFile(request);
                // Any status other than 1 ends lastWork here with the config result, so the hook,
                // cluster info and cleanup steps do not run.
                if (configRes.getIntValue("status") != 1) {
                    return configRes;
                }
                webSocket.send(wsMsgBody.change("配置文件处理成功", "配置文件处理成功", percent, index, total), UpTask.targetPage, 20L);
            }
        }catch (Exception e){
            e.printStackTrace();
            logger.error("配置文件处理失败",e);
            // An exception from the config step also aborts the whole last-work step, unlike the
            // cluster-info failure further down.
            return failed("配置文件处理失败"+e);
        }
        //执行升级钩子
        if(upTask.getCurrentBatch()==1&&index==1){//只在第一批次第一步执行
            //先寻找升级包才进行后面文件等操作
            CopyOnWriteArrayList<UpPackageFile> upgradePackages = upTask.getUpgradePackages();
            // With no upgrade packages the hook step is skipped; otherwise only the first package
            // is used.
            if(!CollectionUtils.isEmpty(upgradePackages)){
                UpPackageFile upPackageFile = upTask.getUpgradePackages().get(0);
                // The hook directory lies under the unzipped package in unzipVersionTempPath, so
                // this must run before that directory is deleted later in lastWork; for a pgCode P
                // the path ends in ecology_P/public/other/upgradeHook.
                String hookPath = GCONSTUClient.unzipVersionTempPath + "ecology_" + upPackageFile.getPgCode() + File.separator + "public" + File.separator + "other" + File.separator + "upgradeHook";
                try {
                    //执行升级钩子
                    //operationType:钩子执行时机
                    HookUtil.execute(operationType, hookPath);
                } catch (Exception e) {
                    // The message is reshaped for HTML display: newlines become <br>, carriage
                    // returns are dropped, tabs become &emsp;. A null message becomes "".
                    String message = StrUtil.nullToEmpty(e.getMessage());
                    String formattedMessage = message.replace("\n", "<br>")
                            .replace("\r", "")
                            .replace("\t", "&emsp;");
                    return failed("执行升级钩子时发生异常，请联系总部技术处理"+formattedMessage);
                }
            }
        }
        //生成集群信息
        try{
            UpE10ServerInfosCheck upE10ServerInfosCheck = new UpE10ServerInfosCheck();
            // A failure while building or writing the cluster info is logged only and does not
            // fail the upgrade.
            Map<String, List<UpServerInfo>> upClusterInfo = upE10ServerInfosCheck.generateAllE10ServerInfo(taskId);
            upE10ServerInfosCheck.writeUpCluster2Json(upClusterInfo,taskId);

        }catch (Exception e){
            e.printStackTrace();
            uplogger.info("生成集群信息失败："+e.getMessage(),true);
        }

        //升级完成后处理
        try {
            WSMsgBody wsMsgBody = new WSMsgBody();
            // The cleanup below runs only when the current batch number equals the count of
            // selected-server batches, i.e. after the last one; with 3 batches, batches 1 and 2
            // skip it.
            if(upTask.getCurrentBatch() == upTask.getSelectedServerIdsList().size()){
                //清理upgradePackage/uploadPackage_master/目录
                String uploadPackage_master = GCONSTUClient.uploadPackage_master;//包储存目录
                File packageDirFile = new File(uploadPackage_master);
                if(packageDirFile.exists()){
                    // The master upload directory is removed synchronously, before any of the
                    // background threads start.
                    UpFileUtil.deleteFileWithForce(uploadPackage_master,true);
                }
                //异步执行自动清理历史发布包
                getAllRefreshedNormalHistoryPackage();
                //异步清理emonitorPackage下升级包
                autoClearEmonitorPacakge();
                //异步清理allinoneTools下升级包
                autoClearEmonitorAllinoneToolsPacakge();
                //异步执行升级完成自动导出系统版本信息
                if("1".equals(UpSettingEnum.AUTO_EXPROT_VERSIONINFO_UPGRADED.getPropVal("0"))){
                    // The version export runs only when the setting reads "1"; an unset value
                    // defaults to "0" and skips it.
                    exprotSysVersionSnapAfterUpgradeFinish();
                }
                //异步推送升级完成数据
                endUpgradePushForEbuilder();
            }
            //清理upgradePackage/unzipVersionTemp
            File unzipVersionTemp = new File(GCONSTUClient.unzipVersionTempPath);
            // This temp directory is cleared after every batch, not just the last, so the hook and
            // any supplementary-install config step must already have read from it.
            if(unzipVersionTemp.exists()){
                fileUtils.deleteDirectory(unzipVersionTemp);
            }

            upTask.setPercent(100f);
            // Percent is forced to 100 on the task and in the message, with null index and total.
            webSocket.send(wsMsgBody.change("升级后处理","#########升级第"+upTask.getCurrentBatch()+"批次成功！#########", 100f, null, null), UpTask.targetPage, 20L);
        }catch (Exception e){
            e.printStackTrace();
            logger.error("",e);
            return failed("升级完成后处理异常"+e);
        }
        // The success answer does not wait for the background threads started above; their
        // failures only reach the log.
        return successed("升级成功!");
    }

    /**
     * 自动导出
     */
    public static void exprotSysVersionSnapAfterUpgradeFinish(){
        // Runs the export on a new thread and returns at once; the export result message is
        // written to the upgrade log and exceptions are logged inside the thread.
        Thread thread = new Thread(()->{
            try{
                JSONObject exprotJsonRes = new VersionExprotUtil().exprotSysVersionSnapAfterUpgradeFinish();
                UpgradeLogger upgradeLogger = new UpgradeLogger();
                upgradeLogger.info("升级后自动导出版本文件："+exprotJsonRes.getString("message"));
            }catch (Exception e){
                e.printStackTrace();
                logger.error("",e);
            }

        });
        thread.start();
    }

    /**
     * 自动清理历史升级包
     */
    public static void getAllRefreshedNormalHistoryPackage(){
        // Same pattern: the history-package cleanup runs on its own thread and its errors never
        // reach the caller.
        Thread thread = new Thread(()->{
            try{
                UpPackageFileUtil upPackageFileUtil = new UpPackageFileUtil();
                upPackageFileUtil.getAllRefreshedNormalHistoryPackage();
                UpgradeLogger upgradeLogger = new UpgradeLogger();
                upgradeLogger.info("升级完成自动清理升级包");
            }catch (Exception e){
                e.printStackTrace();
                logger.error("",e);
            }
        });
        thread.start();
    }


    /**
     * 结束升级数据推送
     */
    public static void endUpgradePushForEbuilder(){
        // Pushes the upgrade-finished data on a separate thread; the log line is written before
        // the push, so it appears even if the push then fails.
        Thread thread = new Thread(()->{
            try{
                UpgradeLogger upgradeLogger = new UpgradeLogger();
                upgradeLogger.info("升级完成推送升级完成数据...");
                OutputMessageService outputMessageService = new OutputMessageService();
                outputMessageService.endUpgradePushForEbuilder();
            }catch (Exception e){
                e.printStackTrace();
                logger.error("",e);
            }
        });
        thread.start();
    }

    /**
     * 自动清理emonitorPackage升级包
     */
    public static void autoClearEmonitorPacakge() {
        // Deletes the emonitorPackage path only if it exists, then logs; the whole deletion runs
        // off the calling thread.
        Thread thread = new Thread(()->{
            try {
                File f = new File(GCONSTUClient.emonitorPackagePath);
                if(f.exists()){
                    UpFileUtil.deleteFileWithForce(f.getAbsolutePath(), false);
                }
                UpgradeLogger upgradeLogger = new UpgradeLogger();
                upgradeLogger.info("升级完成自动清理emonitorPackage升级包");
            }catch (Exception e){
                e.printStackTrace();
                logger.error("",e);
            }
        });
        thread.start();

    }

    /**
     * 自动清理allinoneTools升级包
     */
    public static void autoClearEmonitorAllinoneToolsPacakge() {
        // Same as the emonitorPackage cleanup, applied to the allinoneTools path.
        Thread thread = new Thread(()->{
            try {
                File f = new File(GCONSTUClient.allinoneToolsPath);
                if(f.exists()){
                    UpFileUtil.deleteFileWithForce(f.getAbsolutePath(), false);
                }
                UpgradeLogger upgradeLogger = new UpgradeLogger();
                upgradeLogger.info("升级完成自动清理allinoneTools升级包");
            }catch (Exception e){
                e.printStackTrace();
                logger.error("",e);
            }
        });
        thread.start();

    }


    /**
     * Requires a task for the request's taskId; it is called from lastWork after that method has
     * already checked that the task exists.
     */
    public JSONObject checkConfigFile(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        String targetPage = (String) request.getAttribute("targetPage");
        WebSocketUtil webSocket = upTask.webSocket;
        boolean allsuccess = true;
        String errorMsg = "";
        // Directories still waiting to be applied sit under public/config, and each handled entry
        // is moved to public/configed so a later run does not see it again.
        String waitConfigFilePath = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "config" + File.separator;
        String configedFilePath = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "configed" + File.separator;
        File configF = new File(waitConfigFilePath);
        // With no config directory there is nothing to apply, but a helm upgrade is still run when
        // enableAutoDeploy is "1".
        if (!configF.exists()) {
            String enableAutoDeploy = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH,"enableAutoDeploy"), "0");
            String valuesYamlPath = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH,"valuesYamlPath"), "");

            if("1".equals(enableAutoDeploy)){
                String cmd="helm upgrade weaver-e10 -f values.yaml .";
                // The helm command runs in the directory that holds the configured values.yaml, so
                // its relative -f values.yaml and . resolve there.
                CommandUtil.execSystemCommand(cmd, FileUtil.file(valuesYamlPath).getParent());
            }
            return successed("未发现新增的配置文件，检查配置文件结束");
        }
        //发现新增的配置文件
        File[] files = configF.listFiles();
        WSMsgBody wsMsgBody = new WSMsgBody();
        Map ccMap=new HashMap();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String configPath = f.getAbsolutePath();
            try {
                if (!f.isDirectory()) {//不是目录不做处理
                    webSocket.send(wsMsgBody.change("自动配置", "配置文件" + f.getAbsolutePath() + "不是配置文件目录，不做处理", percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20L);
                    //剪切不是配置文件目录到configed
                    UpFileUtil.moveFileToDirectory(f, new File(configedFilePath), true);
                    continue;
                }

                webSocket.send(wsMsgBody.change("自动配置", "开始处理配置文件" + f.getAbsolutePath(), percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20L);
                ConfigProcess configProcess = ConfigProcess.getInstance();
                JSONObject configRes = configProcess.upgrade(configPath);
                // Status 1 from ConfigProcess means the directory was applied; only then are nacos
                // sync, move, supplementary-install handling and auto-deploy done.
                if (configRes.getIntValue("status") == 1) {//成功
                    //配置nacos
                    String DISABLE_NACOS = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "disableNacos"), "");
                    // The labelled block lets the empty-nacosFile case below jump past the sync
                    // and zip with break; the block runs only when the disableNacos setting reads
                    // "1".
                    nacosSync: if("1".equals(DISABLE_NACOS)&&true){
                        //同步config下nacos文件到nacosFile中
                        FileUtil.mkdir(upTask.getConfigFilePath()+ File.separator + "nacosFile");
                        if (NacosService.isStandAlone()) {
                            File file = new File(configPath + File.separator + "nacosFile");
                            File[] listFiles = file.listFiles();
                            // With no entries under nacosFile, the nacos sync and zip are
                            // skipped; the directory still goes on to the move and deploy steps.
                            if(ArrayUtil.isEmpty(listFiles)){

                                break nacosSync;
                            }
                            // Encryption happens only when configEncryptionEnabled is "1"; any
                            // other value leaves the files as they are.
                            String enableConfigEncryption = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "configEncryptionEnabled"), "");
                            if (!"1".equals(enableConfigEncryption)) {

                            }else{
                                //加密nacos配置文件
                                List<File> fileList = FileUtil.loopFiles(configPath + File.separator + "nacosFile", aFile -> aFile.getAbsolutePath().contains("target") && aFile.getName().endsWith("properties"));
                                for (File subFile : fileList) {
                                    String content = FileUtil.readUtf8String(subFile);
                                    String name = subFile.getName();
                                    String encryptContent = NacosSDK.getEncryptContent(name, content, ServerInstallConfigManager.getInstance().getConfigSecretkey(), true);
                                    FileUtil.writeUtf8String(encryptContent, subFile);
                                }

                            }
                            // In standalone mode each child of nacosFile that has a target folder
                            // has that folder's contents merged into DEFAULT_GROUP; children
                            // without one are skipped.
                            for (File listFile : listFiles) {
                                String path = listFile.getAbsolutePath();
                                if(new File(path + File.separator+"target").exists()){
                                    FileUtil.copyContent(new File(path + File.separator+"target"), new File(upTask.getConfigFilePath()+ File.separator + "nacosFile" + File.separator+"DEFAULT_GROUP"), true);
                                }
                            }
                        } else {
                            //直接复制nacosFile/target
                            FileUtil.copyContent(new File(configPath + File.separator + "nacosFile" + File.separator + "target"), new File(upTask.getConfigFilePath() + File.separator + "nacosFile"+File.separator+"DEFAULT_GROUP"), true);
                        }
                        //压缩为zip
                        //文件名 当前时间
                        String zipName = "nacos-"+ DateUtil.format(new Date(), "yyyyMMddHHmm");
                        //压缩命令 zip -r 名字 文件夹名
                        String zipCmd = StrUtil.format("zip -r {} DEFAULT_GROUP", zipName +".zip");
                        // Run inside the nacosFile folder so the archive holds DEFAULT_GROUP as a
                        // relative path; StrUtil.format fills {} with the zip file name.
                        CommandUtil.execSystemCommand(zipCmd, upTask.getConfigFilePath() + File.separator + "nacosFile");
                    }
                    // Moving the applied directory out of config is what keeps the next call from
                    // applying it a second time.
                    UpFileUtil.moveDirectoryToDirectory(f, new File(configedFilePath), true);//剪切已处理的配置目录到configed
                    webSocket.send(wsMsgBody.change("自动配置", "配置文件" + f.getAbsolutePath() + "处理完成", percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20L);
                    // Status 2 marks a supplementary install; its config step reads the first
                    // package from its unzipped folder, named rootDir_pgCode under
                    // unzipVersionTempPath.
                    if (upTask.getAddInstallStatu() == 2){//补充安装
                        UpPackageFile upPackageFile = upTask.getUpgradePackages().get(0);
                        //升级包解压后的路径
                        String upPackageFilePath = UpFileUtil.formatLinuxPath(GCONSTUClient.unzipVersionTempPath + upPackageFile.getRootDir()+"_"+ upPackageFile.getPgCode());
                        boolean result = ServiceUtil.updateAddConfig(upPackageFilePath, upPackageFile.getPgCode());
                        if(!result){
                            // This return stops the loop; the current directory is already moved
                            // to configed, while any remaining directories stay in config.
                            return failed("补充安装处理配置中心失败");
                        } else {
                            webSocket.send(wsMsgBody.change("自动配置", "补充安装特殊处理配置成功", percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20L);
                        }
                    }
                    String enableAutoDeploy = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH,"enableAutoDeploy"), "0");
                    String valuesYamlPath = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH,"valuesYamlPath"), "");

                    if("1".equals(enableAutoDeploy)){
                        String cmd="helm upgrade weaver-e10 -f values.yaml .";
                        // The helm upgrade runs once per applied directory, so three applied
                        // directories trigger three runs when auto-deploy is on.
                        CommandUtil.execSystemCommand(cmd, FileUtil.file(valuesYamlPath).getParent());
                    }
                }else {//失败
                    // Only the last failure message is kept, falling back to a text naming the
                    // directory when the result has no message.
                    errorMsg = StrUtil.emptyToDefault((String) configRes.get("message"), "配置文件" + f.getAbsolutePath() + "配置失败");
                    allsuccess = false;
                    webSocket.send(wsMsgBody.change("自动配置", errorMsg, percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20L);
                }
                //进入下一个目录
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("升级时配置处理失败：", e);
                // An exception marks the run as failed but the loop goes on; if it happened before
                // the move, the directory stays in config for a later run.
                allsuccess = false;
                webSocket.send(wsMsgBody.change("自动配置", "处理配置文件" + f.getAbsolutePath() + "出现异常", percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20L);
            }
        }
        // Any failed or throwing directory makes the whole check fail; errorMsg changes only on a
        // reported failure, not on an exception.
        if(allsuccess){
            return successed("配置文件处理成功");
        } else {
            return failed(errorMsg);
        }
    }

    /**
     * 异步重启服务
     */
    public void restart (Map<String, Object> requestMap){
        // Stop and start run in order on one background thread, and the start is attempted only
        // when stopServer returned true; errors are logged there and this method returns at once.
        Thread thread = new Thread(() -> {
            try {
                boolean restartRes = action.stopServer(requestMap);
                if (restartRes) {
                    // 停止成功后再启动
                    action.startServer(requestMap);
                }
            } catch (Exception e) {
                logger.error("", e);
            }
        });
        thread.start();
    }
}
