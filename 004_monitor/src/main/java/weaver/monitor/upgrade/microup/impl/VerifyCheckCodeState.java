/*
 * Runs the check-code verification step of an upgrade task. It looks up the task named in the
 * request and checks the first queued package against the submitted code. The first time that
 * package passes, it unpacks the decrypted package into a temporary version directory and records
 * per-service jar lists, deletion lists and versions. After a pass it compares any bundled monitor
 * update zip with the running monitor version. When the zip is newer, it stages the zip and adds
 * upgrade hints to the response. The upload calls move the task to UPLOAD_PACKAGE and delegate to
 * UpBatchStateHandler, and every other State operation here returns null.
 */
package weaver.monitor.upgrade.microup.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;

import weaver.monitor.infracore.util.JarUpgradeSemanticUtil;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.infracore.util.Zip4jUtil;
import weaver.monitor.monitorX.bean.MonitorVersionDTO;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.MonitorVersionUtils;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.adapter.repository.impl.UpPackageFileRepositoryImpl;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpPackageFileDetail;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileDetailMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.JarHandler;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpBatchStateHandler;
import weaver.monitor.upgrade.microup.ZipLinuxUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;
import weaver.monitor.util.ZipUtils;

/**
 * Only uploadPackage, weaverPackageUpNext and verifyCheckCode carry behaviour in this state. The
 * private helpers fillPackageFileInfoNew, fillServiceVersion, emonitorUpdate and moveWithRetry
 * support verifyCheckCode.
 */
public class VerifyCheckCodeState extends State {

    /**
     * The private constructor makes the eager instance below the only one, so the synchronized
     * fillPackageFileInfoNew locks one shared monitor across all requests.
     */
    private VerifyCheckCodeState(){}

    /**
     * The instance is created when the class loads, so getInstance needs no locking or null check.
     */
    private static VerifyCheckCodeState instance = new VerifyCheckCodeState();

    public static VerifyCheckCodeState getInstance(){
        return instance;
    }

    private static Logger logger = LogManager.getLogger(VerifyCheckCodeState.class);

    private UpMicroServerManager umsm = new UpMicroServerManager();

    /**
     * This stage does not handle this operation, and callers receive null.
     */
    @Override
    public com.alibaba.fastjson.JSONObject createTask(javax.servlet.http.HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject startUpgrade(javax.servlet.http.HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject stopUpgrade(javax.servlet.http.HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        // The task id comes from a request attribute, not a request parameter, so an upstream step
        // must set it before this call.
        String taskId = (String) request.getAttribute("taskId");
        if(Util.isBlank(taskId)){
            return failed("未找到要升级的任务!");
        }
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if(null == upTask ){
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        // The status moves from the task's current status to UPLOAD_PACKAGE before the handler
        // runs, so the change happens even if the delegated call later fails.
        TaskManager.changeStatus(taskId,upTask.getStatus(), Status.UPLOAD_PACKAGE);
        UpBatchStateHandler handler = UpBatchStateHandler.getInstance();
        return  handler.uploadPackage(request);
    }

    @Override
    public com.alibaba.fastjson.JSONObject weaverPackageUpNext(javax.servlet.http.HttpServletRequest request) {
        // This uses the same guards and the same UPLOAD_PACKAGE transition as uploadPackage. Only
        // the handler method it delegates to differs.
        String taskId = (String) request.getAttribute("taskId");
        if(Util.isBlank(taskId)){
            return failed("未找到要升级的任务!");
        }
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if(null == upTask ){
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        TaskManager.changeStatus(taskId,upTask.getStatus(), Status.UPLOAD_PACKAGE);
        UpBatchStateHandler handler = UpBatchStateHandler.getInstance();
        return  handler.weaverPackageUpNext(request);
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        // An absent attribute becomes "0", so verification runs unless the caller passes exactly
        // "1".
        String notNeedVerifyCheck = Util.null2String(request.getAttribute("notNeedVerifyCheck"),"0");
        if(Util.isBlank(taskId)){
            return failed("未找到要升级的任务!");
        }
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if(null == upTask ){
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        JSONArray jsonArray = new JSONArray();
        WebSocketUtil webSocket = upTask.webSocket;
        // The checkPackageInfo array is serialised again and read back as a list of JSONObject.
        // Only index 0 is read, so an empty array makes get(0) throw instead of producing a failed
        // response.
        JSONArray checkPackageArray = JSON.parseArray(Util.null2String(request.getAttribute("checkPackageInfo")));
        List<JSONObject> checkPackageArrayParse = JSON.parseObject(checkPackageArray.toJSONString(), new TypeReference<List<JSONObject>>() {});
        JSONObject o = checkPackageArrayParse.get(0);
        boolean existCheckError = false;
        String pgCode = Util.null2String(o.getString("pgCode"));
        // Only ordinary spaces are stripped, so a code typed as "AB 12 CD" is compared as
        // "AB12CD", while tabs and other whitespace stay.
        String checkCode = Util.null2String(o.getString("checkCode")).replaceAll(" ","");
        // The submitted code is always checked against the task's first package, even when several
        // are queued. The loop after a pass still walks every package for monitor updates.
        UpPackageFile upPackage = upTask.getUpgradePackages().get(0);
        String pgFileName = upPackage.getPgFileName();
        String verifyStepLog = "开始校验补丁包 "+pgFileName+"("+upPackage.getPgCode()+")";
        uplogger.info(verifyStepLog,true);
        WSMsgBody wsMsgBody = new WSMsgBody().change("校验补丁包",verifyStepLog,null,null,null);
        webSocket.send(wsMsgBody,UpTask.targetPage,20L,true);
        // Only pgCode is tested for emptiness here. An empty checkCode still goes on to
        // packageUtil.checkCode, or it passes straight through when the skip flag is set.
        if("".equals(pgCode)){
            webSocket.send(wsMsgBody.change("校验补丁包","校验码或补丁包码为空，校验失败!"),UpTask.targetPage,20L,true);
            return failed("校验码为空，校验失败!");
        }
        JSONObject json_check = new JSONObject();
        json_check.put("pgCode",pgCode);
        JSONObject obj ;
        //免校验
        if (notNeedVerifyCheck.equals("1")){
            // With the skip flag, obj is a plain success, so the package is treated exactly like a
            // verified one: it is filled, marked checkpass and reported as passed.
            obj = successed("校验成功");
            uplogger.info("补丁包："+pgFileName+"符合免校验的条件，直接通过，校验完成",true);
        }else {
            obj = packageUtil.checkCode(upPackage, checkCode);
            uplogger.info("补丁包："+pgFileName+"校验完成",true);

        }
        File upgFile = new File(upPackage.getPgFullPath());
        // The length is filled in only when it is unknown (zero or negative) and the file exists.
        // The unzip log later prints it in whole megabytes, so 52,428,800 bytes shows as 50MB.
        if (upPackage.getPglength() <= 0 &&  upgFile.exists()){
            upPackage.setPglength(upgFile.length());
        }
        // A status of 0 from the check means a mismatch. Any other value, including a missing
        // status that getIntValue reads as 0, goes to the other branch only when non-zero.
        if (obj.getIntValue("status") == 0) {
            //扫描的升级包和key不对应
            existCheckError = true;
            json_check.put("checkStatus",0);
            json_check.put("info", obj.getString("message"));
            // 校验通过
        } else {
            json_check.put("checkStatus",1);
            json_check.put("info", "校验通过");
            // The code is stored only when non-blank, so a skipped check with an empty code keeps
            // whatever code the package already had.
            if(!Util.isBlank(checkCode)){
                upPackage.setCheckCode(checkCode);
            }
            // checkpass makes the expensive unpack-and-record run once per package object. The
            // flag is set only after the fill returns normally, so a failed fill leaves 0 and the
            // next verify call retries it.
            if(upPackage.getCheckpass()==0){
                long startTime = new Date().getTime();
                try {
                    uplogger.info("开始填充补丁包信息",true);
                    fillPackageFileInfoNew(upPackage,taskId);
                    uplogger.info("填充补丁包信息完成",true);
                } catch (Exception e) {
                    logger.error("",e);
                    // A fill failure returns early, without the "data" array that the normal path
                    // attaches. Appending "" turns a null message into the text "null" rather than
                    // throwing.
                    return failed(e.getMessage()+"");
                }
                logger.info("======================================================填充信息时间spendTime:" + (new Date().getTime() - startTime) + "=====wenc");
                upPackage.setCheckpass(1);
            }
        }
        jsonArray.add(json_check);
        // 判断校验码校验是否通过，如果不通过不进行后续的校验
        JSONObject resJson;
        // A failed check skips the monitor comparison entirely, and the response carries the check
        // message.
        if(existCheckError){
            resJson = failed("补丁包校验失败," + obj.getString("message"));
        }else{
            resJson = successed("补丁包校验成功!");
            try {
                // Each package is inspected independently. A package whose monitor path is blank
                // or whose file is missing leaves upgEmonitorVersion empty, and nothing is staged
                // for it.
                for (UpPackageFile upg : upTask.getUpgradePackages()) {
                    String emonitorUpgPath = upg.getEmonitorUpgPath();

                    //当前运维平台服务版本
                    String curEmonitorVersion = VersionUtil.pickUpVersionStr(MonitorAgentService.getMonitorNewVersionLog().getVersion());

                    //升级包里运维平台版本
                    String upgEmonitorVersion = "";
                    //用于升级的运维平台包文件夹路径
                    String targetPath = GCONSTUClient.emonitorRootPath+"app"+File.separator+"updateMasterAndAgent"+File.separator;
                    File emonitorPackage = null;
                    if (!Util.isBlank(emonitorUpgPath)) {
                        emonitorPackage = new File(emonitorUpgPath);
                        if (emonitorPackage.exists()) {
                            // The package version is taken from the zip's file name, not its
                            // contents, so renaming the file changes the comparison.
                            upgEmonitorVersion = VersionUtil.pickUpVersionStr(emonitorPackage.getName());
                        }
                    }
                    MonitorVersionDTO version = MonitorVersionUtils.getVersion();
                    String latestVersion = version.getLatestVersion();
                    uplogger.info("当前版本："+curEmonitorVersion+"，升级包版本："+upgEmonitorVersion+"，最新版本："+latestVersion,true);
                    // 清空最新版本，跳过在线升级判断
                    latestVersion = "";
                    if (!StrUtil.isEmpty(latestVersion)) {
                        //在线升级
                        // 当前版本不低于线上版本
                        boolean curVerMoreThanOLVer = VersionUtil.compareVersion(curEmonitorVersion,VersionUtil.pickUpVersionStr(latestVersion)) >= 0;

                        // 本地更新包的版本
                        boolean hasLocalVer = !StrUtil.isEmpty(upgEmonitorVersion);
                        boolean curVerMoreThanLocalVer = VersionUtil.compareVersion(curEmonitorVersion,upgEmonitorVersion) >= 0;
                        // 当前版本已是最新，无需更新
                        if ((curVerMoreThanOLVer && !hasLocalVer) || (curVerMoreThanOLVer && curVerMoreThanLocalVer)){
                            break;
                        }
                        if (hasLocalVer){
                            boolean localVerMoreThanOLVer = VersionUtil.compareVersion(upgEmonitorVersion,VersionUtil.pickUpVersionStr(latestVersion)) >= 0;
                            //本地包不低于线上版本，使用本地更新包
                            if (localVerMoreThanOLVer){
                                emonitorUpdate(resJson,emonitorPackage,upgEmonitorVersion,curEmonitorVersion, targetPath, false);
                                continue;
                            }
                            emonitorUpdate(resJson,emonitorPackage,latestVersion,curEmonitorVersion, targetPath, true);
                            continue;
                        }
                        emonitorUpdate(resJson,emonitorPackage,latestVersion,curEmonitorVersion, targetPath, true);
                    }else if (!StrUtil.isEmpty(upgEmonitorVersion)) {
                           // 本地升级包大于当前版本
                        boolean localVerMoreThanCurVer = VersionUtil.compareVersion(upgEmonitorVersion,curEmonitorVersion) > 0;
                        //本地升级
                        if (localVerMoreThanCurVer) {
                            // With several packages carrying newer monitor zips, each call empties
                            // targetPath and copies again. The last package processed is what
                            // remains on disk and what the response names.
                            emonitorUpdate(resJson,emonitorPackage,upgEmonitorVersion,curEmonitorVersion, targetPath, false);
                        }
                    }


                }
            } catch (Exception e) {
                // Any error while checking or staging turns the whole response into a failure,
                // even though the code check passed. The "data" array is still attached below.
                e.printStackTrace();
                resJson = failed("更新运维平台检测失败！");
            }
        }
        // "data" always holds exactly one entry, with pgCode, checkStatus and info, for both the
        // success and the failure responses built above.
        resJson.put("data", jsonArray);
        return resJson;
    }

    /**
     * emonitor升级方法
     * @param resJson
     * @param emonitorPackage
     * @param newEmonitorVersion 当前运维平台的最新版本或者上传的运维平台升级包版本
     * @param curEmonitorVersion
     * @param targetPath
     * @param isOnline
     * @throws Exception
     */
    private static void emonitorUpdate(JSONObject resJson, File emonitorPackage, String newEmonitorVersion, String curEmonitorVersion, String targetPath, boolean isOnline) throws Exception {

        // In local mode targetPath is emptied before the copy, so only one monitor zip sits there,
        // and the response names that file. In online mode the response carries only the target
        // version.
        if (!isOnline){
            //发现当前运维平台存在新版本，框架会从上传的升级包里面拿emonitor安装包进行升级
            UpFileUtil.deleteFileWithForce(targetPath,false);
            UpFileUtil.copyFile(emonitorPackage,new File(targetPath+emonitorPackage.getName()));
            resJson.put("emonitorPackageName",emonitorPackage.getName());
        }else {
            //发现当前运维平台存在新版本，框架会进行在线升级更新。
            resJson.put("version",newEmonitorVersion);
        }
        // The message and needUpgradeEmonitor="1" tell the client to offer a jump to the monitor's
        // own upgrade page. The message says the monitor will restart during that upgrade.
        resJson.put("upgradeEmonitorVerifyMessage","当前运维平台版本为：V"+curEmonitorVersion+"，即将升级到运维平台新版本：V"+newEmonitorVersion+"。点击“确定”即跳转到运维平台自动升级页面。期间会自动重启运维平台，请知悉！");
        resJson.put("needUpgradeEmonitor","1");
        // The permission is taken from the first task that TaskManager returns after copying its
        // collection, not from the task being verified. An empty task collection makes get(0)
        // throw, and the exception reaches verifyCheckCode's catch.
        List<UpTask> collect = new ArrayList<>(TaskManager.getAllTask());
        UpTask upTask = collect.get(0);
        //type为1的进行预升级
        if(upTask.getIsPreUpgrade() == 1) {
            resJson.put("monitorMenuPerms","upgradeCenter:home:preServerUpgrade");
        }else {
            resJson.put("monitorMenuPerms", "upgradeCenter:home:serverUpgrade");
        }
    }


    /**
     * 校验通过时填充补丁包信息
     * @param upg
     * @param taskId
     */
    public synchronized void fillPackageFileInfoNew(UpPackageFile upg,String taskId) throws Exception {
        // This map is keyed by service name and collects versions from every server directory of
        // the package. It is stored on upg and persisted along with it.
        Map<String, UpPackageFile.UpPackageVersion> packageVersionMap = new HashMap<>();

        // The decrypted package is the zip that gets unpacked. The SDK branch later replaces this
        // same file with a zip it builds again.
        String decryptPgPath = upg.getDecryptPgFullPath();
        UpPackageFileDetailMapper upfdm = new UpPackageFileDetailMapper();
        // 清理解析版本临时目录
        try {
            // Cleanup runs only when this package's unpacked directory is absent. If a previous
            // run already produced ecology_<pgCode>, the whole temp root is kept and reused.
            if (!new File(GCONSTUClient.unzipVersionTempPath+"ecology_"+upg.getPgCode()).exists()) {
                String unzipVersionTempPath_waitDelete =UpFileUtil.formatLinuxPath(GCONSTUClient.unzipVersionTempPath)+System.currentTimeMillis();
                if (new File(GCONSTUClient.unzipVersionTempPath).exists()) {

                    // The old temp directory is renamed first and deleted on a background thread,
                    // so the slow recursive delete does not hold up the unpack. The fresh
                    // directory can then be created at the original path.
                    UpFileUtil.renameFile(GCONSTUClient.unzipVersionTempPath,unzipVersionTempPath_waitDelete);
                    Thread deleteThread = new Thread(() -> {
                        try {
                            UpFileUtil.deleteFileWithForce(unzipVersionTempPath_waitDelete,true);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    });
                    deleteThread.start();
                }
                File unzipVersionTemp = new File(GCONSTUClient.unzipVersionTempPath);
                unzipVersionTemp.mkdirs();
                // Content still present after mkdirs means the rename did not clear the path, so
                // the method stops here rather than unpacking over stale files.
                if (unzipVersionTemp.list().length>0){
                    throw new Exception("删除解析版本临时目录失败！");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // Every cleanup failure, including the one thrown just above, is rethrown as a plain
            // Exception with a prefixed message. The original stack trace is only printed.
            throw new Exception("删除解析版本临时目录异常！"+e.getMessage());
        }
        // The same existence check is repeated to choose between unpacking now and reusing an
        // earlier extraction.
        if (!new File(GCONSTUClient.unzipVersionTempPath+"ecology_"+upg.getPgCode()).exists()) {
            // When this setting equals "1", the command-line unzip is skipped and zip4j is tried
            // first.
            boolean forceJavaUnzip = UpSettingEnum.USE_JAVA_UNZIP.encryptEquals("1");
            uplogger.info("开始解压补丁包："+upg.getPgFileName());

            Path unzipVersionTempPath = Paths.get(GCONSTUClient.unzipVersionTempPath);
            // The archive is expected to unpack to a top-level "ecology" folder. That folder is
            // renamed to ecology_<pgCode>, for example ecology_P100, which is the marker the
            // checks above look for.
            final Path ecologySrc = unzipVersionTempPath.resolve("ecology");
            final Path ecologyDst = unzipVersionTempPath.resolve("ecology_" + upg.getPgCode());
            final File unzipDir = unzipVersionTempPath.toFile();

            // Separate executors keep the five-second size poll running while the unzip thread is
            // blocked inside extraction.
            ExecutorService unzipExecutor = Executors.newSingleThreadExecutor();
            ScheduledExecutorService statExecutor = Executors.newSingleThreadScheduledExecutor();

            // The unzip thread writes these flags and the poller reads them. Once either flag is
            // true, each later poll returns at once.
            final AtomicBoolean isUnzipComplete = new AtomicBoolean(false);
            final AtomicBoolean unzipError = new AtomicBoolean(false);

            // 可见性标记与活跃计数，用于安全关停
            final AtomicBoolean skipFullStat = new AtomicBoolean(false);
            final AtomicInteger activeScans = new AtomicInteger(0);

            try {
                // 提交解压任务（单独线程池，不占用统计线程池的线程）
                Future<?> unzipFuture = unzipExecutor.submit(() -> {
                    // The size is shown in whole megabytes by integer division. For example,
                    // 157,286,400 bytes shows as 150MB, and anything under 1MB shows as 0MB.
                    String sizeInfo = "大小：" + (upg.getPglength() / 1024 / 1024) + "MB";
                    try {
                        // Throwing into its own catch jumps straight to the zip4j fallback without
                        // trying the command.
                        if (forceJavaUnzip) {
                            throw new Exception("配置文件强制要求使用非命令来解压");
                        }
                        uplogger.info("开始解压（command）补丁包：" + upg.getPgFileName(), true);
                        new ZipLinuxUtil();
                        // Extraction tries the command-line unzip, then zip4j, then ZipUtils. Each
                        // catch starts the next method, and isUnzipComplete is set only by the one
                        // that succeeds.
                        ZipLinuxUtil.unzip(decryptPgPath,unzipVersionTempPath.toString());
                        isUnzipComplete.set(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        uplogger.info("解压（command）抛出异常，将回退到 zip4j。原因：" + e.getMessage());
                        try (ZipFile zf = new ZipFile(decryptPgPath)) {
                            uplogger.info("开始解压（zip4j）补丁包：" + decryptPgPath + " " + sizeInfo, true);
                            zf.extractAll(unzipVersionTempPath.toString());
                            isUnzipComplete.set(true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            uplogger.info("解压（zip4j）抛出异常，将回退到 ZipUtils。原因：" + ex.getMessage());
                            try {
                                uplogger.info("开始解压（ZipUtils）补丁包：" + decryptPgPath + " " + sizeInfo, true);
                                ZipUtils.unzip(new File(decryptPgPath), unzipVersionTempPath.toString());
                                isUnzipComplete.set(true);
                            } catch (Exception ex1) {
                                ex1.printStackTrace();
                                uplogger.info("解压（ZipUtils）抛出异常，异常信息：" + ex1.getMessage(), true);
                                unzipError.set(true);
                                // The flag is set before throwing, but the RuntimeException comes
                                // back through unzipFuture.get() as an ExecutionException. The
                                // outer catch then wraps it as a package-parsing failure.
                                throw new RuntimeException("所有解压方式均失败", ex1);
                            }
                        }
                    }
                    uplogger.info("解压补丁包已完成");
                    // Permissions 775 are applied recursively only after an extraction succeeds,
                    // because every failure path throws before this line.
                    UpFileUtil.addRChmod(unzipVersionTempPath.toString(),"775");
                });

                // 统计控制：达到阈值限制即停止后续统计，避免影响性能；但不阻塞、也不结束主流程
                final long THRESHOLD_SIZE_MB = (Util.isWin() ? 3500 : 8000);
                final long OVER_THRESHOLD_LOG_INTERVAL_MS = 30000; // 30秒周期性提示一次
                final AtomicLong lastOverThresholdLogTime = new AtomicLong(0);
                Runnable statTask = () -> {
                    // The poll returns at once when it is interrupted, when extraction has
                    // finished or failed, or while the target directory does not exist yet.
                    if (Thread.currentThread().isInterrupted()) return;
                    if (isUnzipComplete.get() || unzipError.get()) return;
                    if (!unzipDir.exists()) return;           // 目录尚未准备好，静默跳过

                    // 达到阈值后，不再进行目录大小统计；仅定期提示一次
                    if (skipFullStat.get()) {
                        long now = System.currentTimeMillis();
                        long last = lastOverThresholdLogTime.get();
                        if (now - last >= OVER_THRESHOLD_LOG_INTERVAL_MS) {
                            if (lastOverThresholdLogTime.compareAndSet(last, now)) {
                                uplogger.info("解压中（程序正常运行）：无需操作，耐心等待完成即可...");
                            }
                        }
                        return;
                    }

                    // The counter is raised before the walk and lowered in finally, so it is
                    // balanced on every exit, including the early return in the else branch.
                    activeScans.incrementAndGet();
                    try {
                        // 仅计算目录大小
                        long unzipDirSize = FileUtils.sizeOfDirectory(unzipDir);
                        // For example, 8,600,000,000 bytes gives 8201MB, which is above the 8000MB
                        // limit on Linux, so full scans stop. The same size on Windows had already
                        // passed the limit at 3500MB.
                        long unzipSizeMB = unzipDirSize  / 1024 / 1024;
                        if (unzipSizeMB > THRESHOLD_SIZE_MB) {
                            skipFullStat.set(true);
                            lastOverThresholdLogTime.set(System.currentTimeMillis());
                            // Dividing by 1048576, which is 1024×1024, gives the same megabyte
                            // unit with two decimals, for example "8201.61MB".
                            uplogger.info("已解压出：" + String.format("%.2f", (double) unzipDirSize / 1048576) + "MB，当前解压大小已超过" + THRESHOLD_SIZE_MB + "MB，不再继续详细统计，避免影响性能，解压仍在进行...");
                        }else {
                            uplogger.info("已解压出：" + String.format("%.2f", (double) unzipDirSize / 1048576) + "MB");
                            return;
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        uplogger.info("统计目录大小异常：" + t.getMessage());
                    } finally {
                        activeScans.decrementAndGet();
                    }
                };

                // The poll starts at once and repeats every five seconds. A fixed-rate task never
                // runs concurrently with itself, so a slow scan delays the next run rather than
                // overlapping it.
                ScheduledFuture<?> statFuture = statExecutor.scheduleAtFixedRate(statTask, 0, 5, TimeUnit.SECONDS);

                // 等待解压任务完成（非必要可设置 get 超时）
                unzipFuture.get();
                // 若解压异常，抛出由 catch 统一处理
                if (unzipError.get()) {
                    throw new Exception("解压补丁包失败");
                }

                // 安全地停止统计线程：先取消、再等待活跃计数清零，最后关闭线程池
                statFuture.cancel(false);
                final int MAX_WAIT_ROUNDS = 120; // 最多60秒（500ms*120）
                final long waitIntervalMs = 500L;
                int waitRounds = 0;
                // Because of the post-increment, the log shows 0 when no scan was active, and 121
                // when the wait ran out while a scan was still counted.
                while (activeScans.get() > 0 && waitRounds++ < MAX_WAIT_ROUNDS) {       // 超时后继续执行重命名，不再无限等待
                    try { Thread.sleep(waitIntervalMs); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                }
                uplogger.info("统计线程活跃计数清零等待轮次：" + waitRounds);
                // The stat executor is shut down normally and given five seconds. The finally
                // block calls shutdownNow on it anyway.
                statExecutor.shutdown();
                statExecutor.awaitTermination(5, TimeUnit.SECONDS);

                // 避免文件句柄未及时释放导致的重命名失败，重命名前短暂让出时间片
                try { Thread.sleep(300); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }

                // 检查解压目录后重命名
                if (!Files.exists(ecologySrc)) {
                    throw new IOException("未找到解压后的目录：" + ecologySrc);
                }
                if (!Files.isDirectory(ecologySrc)) {
                    throw new IOException("未找到解压后的目录或不是目录：" + ecologySrc);
                }
                if (Files.exists(ecologyDst)) {
                    throw new IOException("目标目录已存在：" + ecologyDst);
                }

                // The move is tried up to 60 times, three seconds apart, which is about three
                // minutes before giving up.
                moveWithRetry(ecologySrc, ecologyDst, 60, 3000L);
                uplogger.info("补丁包解压完成");
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                uplogger.info("线程被中断：" + ie.getMessage());
                throw new RuntimeException("解析补丁包失败（线程被中断）", ie);
            } catch (Exception e) {
                e.printStackTrace();
                uplogger.info("解压/重命名流程失败：" + upg.getPgFileName() + " " + e.getMessage());
                throw new RuntimeException("解析补丁包失败", e);
            } finally {
                // 关闭解压线程池
                unzipExecutor.shutdown();
                try {
                    if (!unzipExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                        unzipExecutor.shutdownNow();
                    }
                } catch (InterruptedException ie) {
                    unzipExecutor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
                statExecutor.shutdownNow();
                try { statExecutor.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            }
        }else {
            // Reusing the existing directory skips both the unpack and the executors. The steps
            // below then read the earlier extraction.
            uplogger.info("目标解压目录 ecology_"+upg.getPgCode()+" 已存在，跳过解压");
        }


        try {
            // These paths use rootDir plus "_" plus pgCode, while the unpack created "ecology_"
            // plus pgCode, so they point at the extracted tree only when rootDir is "ecology".
            String emonitorPackageDir = GCONSTUClient.unzipVersionTempPath+upg.getRootDir()+"_"+upg.getPgCode()+File.separator+"public"+File.separator+"emonitorPackage";
            List<String> emPgs = UpFileUtil.getAllFilePath(emonitorPackageDir, ".zip");
            for(String s : emPgs){
                // Each matching zip overwrites the stored path, so the last match in the listing
                // is the monitor package used later.
                if(s.contains("e-monitor-update-V") && s.endsWith(".zip")){
                    upg.setEmonitorUpgPath(s);
                }
            }
            // 获取包类型 SDK上传/常规包
            String replaceJsonDir = GCONSTUClient.unzipVersionTempPath+upg.getRootDir()+"_"+upg.getPgCode()+File.separator+"public"+File.separator+"replace";
            List<String> replaces = UpFileUtil.getAllFilePath(replaceJsonDir, ".json");
            for(String s : replaces){
                // A single replaceRule JSON file marks the package as SDK_UP. Without one, pgType
                // is left as it is and may later be set from the label file.
                if(s.contains("replaceRule") && s.endsWith(".json")){
                    upg.setPgType(PackageTypeEnum.SDK_UP);
                    break;
                }
            }
//            存在envConfig配置时复制到热更新配置目录
            String envConfig = GCONSTUClient.unzipVersionTempPath+upg.getRootDir()+"_"+upg.getPgCode()+File.separator+"public"+File.separator+"extra"+File.separator+"envConfig";
            if(new File(envConfig).exists()){
//                复制文件，覆盖已存在的文件
                FileUtil.copyContent(new File(envConfig),new File(ConfigPath.HOT_SWAP_PATH),true);
                uplogger.info("复制envConfig文件成功");
            }
            // For SDK packages, each eligible service's current jars are run through every rule
            // file. The resulting additions and removals are written into the package as jarList
            // and del_his files, and the decrypted package is then zipped again from the result.
            if (PackageTypeEnum.SDK_UP == upg.getPgType()){
                try {
                    List<UpServerInfo> serverInfos = upServerInfoManager.getAllServerInfos();
                    for (UpServerInfo usi : serverInfos) {
                        // weaver-im, build and services flagged special get no jar rules.
                        if (usi.getServerName().equals("weaver-im")||usi.getServerName().equals("build")||usi.isSpecial()){
                            continue;
                        }
                        // Services with includeEb equal to 1 write their lists under the
                        // weaver-ebuilder-runtime-service directory instead of their own project
                        // name.
                        String projectName= usi.getIncludeEb()==1?"weaver-ebuilder-runtime-service":usi.getProjectName();
                        List<String> sourceJarList = JarHandler.getOneServerJars(usi.getServerId(),true);
                        if (Util.isEmpty(sourceJarList)){
                            uplogger.info("获取节点："+usi.getMachineInfo().getIp()+"服务："+usi.getServerName()+"中的jar包列表为空，跳过当前服务节点升级");
                            continue;
                        }
                        // The working copy is changed by the rules, while sourceJarList stays
                        // untouched for the before-and-after comparison below.
                        List<String> executeJarList = new ArrayList<>(sourceJarList);
                        uplogger.info(usi.getMainInfoMsg()+"开始根据jar批量升级包规则，扫描服务中的jar包");
                        for (String s : replaces) {
                            if(s.contains("replaceRule") && s.endsWith(".json")) {
                                // Rule files are applied in listing order, each to the list left
                                // by the previous one. Any result that is null or whose status is
                                // not 1 aborts SDK handling for the whole package.
                                JSONObject result = JarUpgradeSemanticUtil.getExeJars(new ArrayList<>(executeJarList), s);
                                if (result == null || result.getIntValue("status")!=1){
                                    String errorMsg = result == null ? "" : Util.null2String(result.getString("message"));
                                    String msg = usi.getMainInfoMsg()+"sdk升级包处理规则"+new File(s).getName()+"失败："+(Util.isEmpty(errorMsg)?"未知错误":errorMsg);
                                    uplogger.info(msg);
                                    throw new Exception(msg);
                                }
                                // The results are cast to Set<String> without a check, so a result
                                // holding another type fails only when an element is used.
                                Set<String> addJarSet = (Set<String>) result.get("addJarSet");
                                Set<String> deleteJarSet = (Set<String>) result.get("deleteJarSet");
                                Set<String> duplicateJarSet = (Set<String>) result.get("duplicateJarSet");
                                if(!Util.isEmpty(addJarSet)){
                                    for (String jarName : addJarSet) {
                                        executeJarList.add(jarName);
                                    }
                                }
                                if(!Util.isEmpty(deleteJarSet)){
                                    for (String jarName : deleteJarSet) {
                                        executeJarList.remove(jarName);
                                    }
                                }
                                // Conflicting jars are removed just like deletions. For example,
                                // from source [a.jar, b.jar] with add {c.jar} and delete {a.jar},
                                // the list becomes [b.jar, c.jar], giving addJarFinal [c.jar] and
                                // deleteJarFinal [a.jar].
                                if (!Util.isEmpty(duplicateJarSet)){
                                    String msg = usi.getMainInfoMsg()+"sdk升级包处理规则检测到冲突jar包，自动做进升级包处理，冲突jar包："+duplicateJarSet;
                                    uplogger.info(msg);
                                    for (String jarName : duplicateJarSet) {
                                        executeJarList.remove(jarName);
                                    }
                                }

                            }
                        }
                        uplogger.info(usi.getMainInfoMsg()+"根据jar批量升级包规则处理完毕!\n" );

                        List<String> addJarFinal = executeJarList.stream().filter(item -> !sourceJarList.contains(item)).collect(Collectors.toList());
                        if (!Util.isEmpty(addJarFinal)) {
                            // The list file name joins the current date string and the package
                            // name without ".wes". Lines are appended, so an existing file with
                            // the same name grows.
                            String jarListFilePath = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + "/" + projectName + "/webapps/ROOT/WEB-INF/lib/jarList-" + TimeUtil.getCurrentDateString() + "-" + upg.getPgFileName().replace(".wes","")  + ".txt";
                            File jarListFile = new File(jarListFilePath);
                            for(String s : addJarFinal){
                                fileUtils.writeStringToFile(jarListFile,s+"\n","utf-8",true);
                            }
                        }
                        List<String> deleteJarFinal = sourceJarList.stream().filter(item -> !executeJarList.contains(item)).collect(Collectors.toList());
                        if (!Util.isEmpty(deleteJarFinal)) {
                            // Each removed jar is written as "/WEB-INF/lib/<jar>". Unlike the
                            // jarList file, this name keeps the package's full file name,
                            // extension included.
                            String delHisFilePath = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + projectName + File.separator + "change-info/del_his-sdk" + TimeUtil.getCurrentDateString() +"-"+upg.getPgFileName()+ ".txt";
                            File delHisFile = new File(delHisFilePath);
                            for (String s : deleteJarFinal) {
                                fileUtils.writeStringToFile(delHisFile,"/WEB-INF/lib/"+s+"\n","utf-8",true);
                            }
                        }
                    }
//                    改造解压包 ecologyV2包 重命名目录
                    File temp_s = new File(GCONSTUClient.unzipVersionTempPath + "ecology_"+upg.getPgCode());
                    File temp_t =  new File(GCONSTUClient.unzipVersionTempPath +"ecology");
                    temp_s.renameTo(temp_t);
//                    移除解密包
                    if(new File(decryptPgPath).exists()){
                        UpFileUtil.deleteFileWithForce(decryptPgPath,true);
                    }
                    // The decrypted package is deleted first and rebuilt from the changed tree.
                    // The existence check below catches a zip that was not written.
                    Zip4jUtil.zipFolder(temp_t.getAbsolutePath(),decryptPgPath);
                    if(!new File(decryptPgPath).exists()){
                        throw new Exception("处理sdk升级包失败!");
                    }
                    try {
                        // A copy of the rebuilt zip is kept with ".wes" replaced by
                        // "_<taskId>.zip", so a.wes for task 42 becomes a_42.zip. Failing to keep
                        // this copy is only logged.
                        File jarUpgradeRelPackage = new File(GCONSTUClient.jarupgradePackage_master + upg.getPgFileName().replace(".wes", "_" + taskId + ".zip"));
                        if (jarUpgradeRelPackage.exists()) {
                            UpFileUtil.deleteFileWithForce(jarUpgradeRelPackage.getAbsolutePath(), true);
                        }
                        UpFileUtil.copyFile(new File(decryptPgPath),jarUpgradeRelPackage);
                    }catch (Exception e){
                        uplogger.info("留存jar包升级包失败："+e.getMessage());
                    }
                    temp_t.renameTo(temp_s);

                }catch (Exception e){
                    e.printStackTrace();
                    throw new Exception("处理sdk升级包失败:"+e);
                }
            }
            //获取包标签
            String labelDir = GCONSTUClient.unzipVersionTempPath+upg.getRootDir()+"_"+upg.getPgCode()+File.separator+"public"+File.separator+"packageDesc"+File.separator;
            // The first .properties file found under packageDesc gives the label: its file name
            // without folder or extension, so ".../packageDesc/v1.2.properties" gives "v1.2".
            // Folders are cut at "/" only.
            List<String> labels = UpFileUtil.getAllFilePath(labelDir, ".properties");
            if(!Util.isEmpty(labels)){
                String label_t = labels.get(0);
                upg.setLable(label_t.substring(label_t.lastIndexOf("/")+1).replaceAll("\\.[^.]+$",""));
                // upgradeType sets the type only when none was set earlier, so an SDK_UP marking
                // from the replace rules wins. A missing or unreadable value falls back to
                // DEFAULT_TYPE.
                if (upg.getPgType()==null){
                    int pgType = Util.getIntValue(PropUtil.getProperties(label_t, "upgradeType"), PackageTypeEnum.DEFAULT_TYPE.getCode());
                    upg.setPgType(PackageTypeEnum.parse(pgType));
                }
                //sysVersion，基线版本号
                String sysVersion = Util.null2String(PropUtil.getProperties(label_t, "baseLineVersion"), "");
                upg.setSysVersion(sysVersion);
            }//每个服务的版本信息存放在对应版本目录下version/version_前台服务名.properties
            //本地检测中是否有执行中的任务
            try{
                // When this setting equals "1", the check for interrupted earlier tasks is skipped
                // entirely.
                if(!UpSettingEnum.DONT_CHECK_INCOMPLETE_TASK.encryptEquals("1")){
                    UpTaskMapper upTaskMapper = new UpTaskMapper();
                    List<UpTaskDo> upTaskDoList = upTaskMapper.queryAllTaskAfterLastSuccessTask();
                    UpTaskDo oneTask = null;
                    if (!Util.isEmpty(upTaskDoList)){
                        for (UpTaskDo upTaskDo : upTaskDoList) {
                            // A task counts as interrupted if its status is OVERWRITE_FILE,
                            // EXECUTE_SQL or PRODUCT_IMAGE, or if it is past batch 1 without
                            // UPGRADE_SUCCESS. The first match in query order is used.
                            double statusValue = Status.keyOf(upTaskDo.getStatus()).getValue();
                            if (statusValue == Status.OVERWRITE_FILE.getValue() ||
                                    statusValue == Status.EXECUTE_SQL.getValue() ||
                                    statusValue == Status.PRODUCT_IMAGE.getValue() ||
                                    ((upTaskDo.getCurrentBatch() > 1) && statusValue != Status.UPGRADE_SUCCESS.getValue())
                            ){
                                oneTask = upTaskDo;
                                break;
                            }
                        }
                        if (oneTask != null && !Util.isBlank(oneTask.getPgCodes())){
                            UpPackageFileMapper upgMapper = new UpPackageFileMapper();
                            // Only the first package code of the interrupted task is compared. A
                            // matching md5 means the same package is being upgraded again, which
                            // is allowed to continue.
                            String pgCodeTmp = (oneTask.getPgCodes().split(","))[0];
                            UpPackageFile upgTmp = upgMapper.getByPgCodeInEm(pgCodeTmp);
                            if (null != upgTmp){
                                String pgName = upgTmp.getPgFileName();
                                String pgLable = Util.null2String(upgTmp.getLable());
                                if(!upg.getMd5Code().equals(upgTmp.getMd5Code())){
                                    String message = "上次升级过程发生中断，任务ID："+oneTask.getTaskId()+"，升级包名称："+pgName+"，升级包号："+(Util.isBlank(pgLable)?"无":pgLable)+"，当前正在升级的包号："+upg.getLable()+"。请先完成上次升级任务！如需忽略上次未完成的升级任务，继续当前升级，请联系运维平台申请秘钥跳过此检查。";
                                    throw new Exception(message);
                                }
                            }
                        }
                    }else{
                        logger.info("没有未完成的任务,可以往下升级。");

                    }
                }

            }catch (Exception e){
                e.printStackTrace();
                // Every failure here, including the interrupted-task message, is thrown again with
                // a prefix. Verification then fails with that message.
                throw new Exception("检测到异常项："+e.getMessage());
            }
            // Server directories are read from ecology_<pgCode>, and a copy of the list is stored
            // on the package before the loop walks it.
            List<String> serverDirNames = UpFileUtil.getDirsNameUnderDirectory(GCONSTUClient.unzipVersionTempPath
                    + "ecology_"+upg.getPgCode(), true);
            upg.setServerDirNames(new ArrayList<>(serverDirNames));

            for (Iterator<String> iterator = serverDirNames.iterator(); iterator.hasNext(); ) {
                String serverDir = iterator.next();
                Set<String> serverNames = new HashSet<>();
                // "public" holds shared data and gets no service record. "build" maps to
                // e10-front, "weaver-im" maps to itself, and any other folder is resolved to
                // service names by helper.
                if (serverDir.equalsIgnoreCase("public")){
                    continue;
                }else if(serverDir.equalsIgnoreCase("build")){
                    //单独处理
                    serverNames.add("e10-front");
                }else if(serverDir.equalsIgnoreCase("weaver-im")){
                    // 不区分im种类，都直接新增对应升级记录
                    serverNames.add("weaver-im");
                }else{
                    serverNames = helper.findServerNameWithServerDir(serverDir);
                }
                // A folder that resolves to no service name is logged and skipped rather than
                // failing the fill.
                if(Util.isEmpty(serverNames)){
                    uplogger.info("根据"+serverDir+"解析服务名失败！",true);
                    continue;
                }else{
                    uplogger.info("根据"+serverDir+"解析服务名成功，服务名为："+serverNames,true);
                }
                // Each resolved service name gets its own detail record. Every record from the
                // same folder shares that folder's jar list, deletion list and version files.
                for(String serverName : serverNames){
                    UpPackageFileDetail upfd = new UpPackageFileDetail();
                    upfd.setPgCode(upg.getPgCode());
                    upfd.setServerName(serverName);
                    upfd.setProjectname(serverDir);
                    List<String> jarListFiles = UpFileUtil.getAllFilePath(GCONSTUClient.unzipVersionTempPath+upg.getRootDir()+"_"+upg.getPgCode()+"/"+serverDir+"/webapps/ROOT/WEB-INF/lib/", "jarList-");
                    // The first jarList-*.txt file with non-empty content sets the jar list, and
                    // any later files are ignored.
                    if(!Util.isEmpty(jarListFiles)){
                        for(String jarListFile : jarListFiles){
                            if(jarListFile.contains("jarList-") && jarListFile.endsWith(".txt")){
                                List<String> jarList = UpFileUtil.readTxtFileContent(jarListFile,true);
                                if(!Util.isEmpty(jarList)){
                                    upfd.setJarList(jarList);
                                    break;
                                }
                            }
                        }
                    }
                    List<String> delHisFiles = UpFileUtil.getAllFilePath(GCONSTUClient.unzipVersionTempPath+upg.getRootDir()+"_"+upg.getPgCode()+"/"+serverDir+"/change-info/", "del_his-");
                    if(!Util.isEmpty(delHisFiles)){
                        for(String delHisFile : delHisFiles){
                            if(delHisFile.contains("del_his-") && delHisFile.endsWith(".txt")){
                                List<String> delHis = UpFileUtil.readTxtFileContent(delHisFile,true);
                                if(!Util.isEmpty(delHis)){
                                    List<String> delHisFilter = new ArrayList<>();
                                    for (String fp : delHis) {
                                       // Anything from the first colon onward is dropped, so
                                       // "/WEB-INF/lib/a.jar:x" becomes "/WEB-INF/lib/a.jar". Only
                                       // entries ending in .jar are kept.
                                       fp = fp.contains(":")?fp.substring(0,fp.indexOf(":")):fp;
                                       delHisFilter.add(fp);
                                    }
                                    delHisFilter = delHisFilter.stream().filter(item->item.endsWith(".jar")).collect(Collectors.toList());
                                    upfd.setDelHis(delHisFilter);
                                    break;
                                }
                            }
                        }
                    }
                    uplogger.info("开始填充服务版本信息（"+serverDir+"）",true);

                    // "build" contains one subfolder per front-end service, and each has its own
                    // version folder. Every other server folder has a single version folder.
                    if(serverDir.equalsIgnoreCase("build")){
                        String buildPath = GCONSTUClient.unzipVersionTempPath+upg.getRootDir()+"_"+upg.getPgCode()+File.separator+serverDir+File.separator;
                        if (new File(buildPath).exists()) {
                            File[] frontServices = new File(buildPath).listFiles();
                            if (frontServices.length > 0) {
                                for (File frontService : frontServices) {
                                    if (frontService.isDirectory()) {
                                        String versionDir = frontService.getAbsolutePath() + File.separator + "version" + File.separator;
                                        fillServiceVersion(packageVersionMap, versionDir);
                                    }
                                }
                            }
                        }
                    }else{
                        String versionDir = GCONSTUClient.unzipVersionTempPath+upg.getRootDir()+"_"+upg.getPgCode()+File.separator+serverDir+File.separator+"version"+File.separator;
                        fillServiceVersion(packageVersionMap, versionDir);
                    }

                    // Each service's detail record is saved as soon as it is built. The same map
                    // object is set on upg again each time.
                    upfdm.insertOrUpdateInEm(upfd);
                    upg.setPackageVersionMap(packageVersionMap);
                }
                // The package record is saved once per server folder, so the stored copy reflects
                // progress after each folder.
                new UpPackageFileRepositoryImpl().insertOrUpdateInEm(upg);
            }
            // When the runtime service has a version, every eb-included service still missing from
            // the map gets a copy of that version entry under its own name. The package is then
            // saved again.
            if(packageVersionMap.get("weaver-ebuilder-runtime-service")!=null) {
                //eb新增下方服务，与weaver-ebuilder-runtime-service版本号一致
                List<UpServerInfo> allServerInfos = upServerInfoManager.getAllServerInfos();
                for (UpServerInfo usi : allServerInfos) {
                    String serverName = usi.getServerName();
                    if (usi.getIncludeEb() == 1 && packageVersionMap.get(serverName) == null) {
                        UpPackageFile.UpPackageVersion ebServerVersion = new UpPackageFile.UpPackageVersion();
                        // copyProperties copies property values by reference, so collection-valued
                        // properties such as the version list are shared with the runtime
                        // service's entry.
                        BeanUtils.copyProperties(packageVersionMap.get("weaver-ebuilder-runtime-service"), ebServerVersion);
                        ebServerVersion.setServerName(serverName);
                        packageVersionMap.put(serverName, ebServerVersion);
                    }
                }
                upg.setPackageVersionMap(packageVersionMap);
                new UpPackageFileRepositoryImpl().insertOrUpdateInEm(upg);
            }
        } catch (Exception e) {
            // The error is logged with its stack trace and rethrown unchanged, so verifyCheckCode
            // returns its message.
            logger.error("",e);
            throw e;
        }
    }

    /**
     * Each version_*.properties file adds one version to its service's entry, and the entry is
     * created on first sight. A missing or empty folder is only logged, and other errors are
     * logged rather than thrown.
     */
    public void fillServiceVersion(Map<String, UpPackageFile.UpPackageVersion> packageVersionMap, String versionDir) {
        try {
            if (!new File(versionDir).exists()||new File(versionDir).listFiles().length==0) {
                logger.info("=======================填充版本失败：目录" + versionDir + "不存在或缺少版本文件");
                return;
            }
            File[] versionFileNames = new File(versionDir).listFiles();
            for (File f : versionFileNames) {
                String fileName = f.getName();
                if (fileName.startsWith("version_") && fileName.endsWith(".properties")) {
                    // The service name is the text between "version_" and ".properties" with its
                    // last "_suffix" removed. For example, "version_weaver-doc_1.2.properties"
                    // gives "weaver-doc", while a name without an underscore is kept whole.
                    String singleServiceName = fileName.substring("version_".length(), fileName.indexOf(".properties")).replaceAll("\\_[^_]+$", "");
                    UpPackageFile.UpPackageVersion upgVersion = null;
                    // The entry is created only once, so several files or folders for the same
                    // service add several versions to one list.
                    if (packageVersionMap.get(singleServiceName) == null) {
                        packageVersionMap.put(singleServiceName, new UpPackageFile.UpPackageVersion());
                    }
                    upgVersion = packageVersionMap.get(singleServiceName);
                    upgVersion.setServerName(singleServiceName);
                    // The version string is taken from the file name through pickUpVersionStr, not
                    // from the file's contents.
                    upgVersion.getCurServiceVer().add(VersionUtil.pickUpVersionStr(f.getName()));
                }
            }
        }catch (Exception e){
            logger.error("",e);
        }
    }

    /**
     * 重命名目录的方法
     *
     * @param src         原目录路径
     * @param dst         目标目录路径
     * @param maxAttempts 最大重试次数
     * @param sleepMillis 每次重试间隔时间（毫秒）
     * @throws IOException 如果多次重命名失败
     */
    private static void moveWithRetry(Path src, Path dst, int maxAttempts, long sleepMillis) throws IOException, InterruptedException {
        int attempts = 0;
        IOException last = null;
        // The loop runs at most maxAttempts times. Files.move with no options fails when dst
        // already exists, and that case is retried like any other IO failure.
        while (attempts++ < maxAttempts) { // 循环尝试重命名目录
            try {
                // A successful move returns at once. An interrupt during a retry sleep leaves the
                // method immediately with InterruptedException.
                Files.move(src, dst); // 重命名目录
                return;
            } catch (FileSystemException fse) { // 捕获文件系统异常
                // FileSystemException is a subtype of IOException, so it is caught here first.
                // Both branches store the error and wait the same interval.
                last = fse;
                Thread.sleep(sleepMillis); // 等待指定时间后重试
            } catch (IOException ioe) { // 捕获 IO 异常
                last = ioe;
                Thread.sleep(sleepMillis); // 等待指定时间后重试
            }
        }
        // After the last attempt, the final error supplies both the message text and the cause of
        // the thrown IOException.
        throw new IOException("重命名目录失败（重试 " + maxAttempts + " 次后仍失败）: " + src + " -> " + dst + "。最后一次异常：" + (last == null ? "未知" : last.getMessage()), last);
    }

    /**
     * This stage does not handle server listing, server selection, transfer, database checks,
     * stop, backup, unzip, overwrite, SQL, continue, restart, final work or success, and each of
     * these calls returns null.
     */
    @Override
    public com.alibaba.fastjson.JSONObject getAllServers(javax.servlet.http.HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject selectServers(javax.servlet.http.HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject transferPackage(javax.servlet.http.HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject checkDB(javax.servlet.http.HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject stopServer(javax.servlet.http.HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject customerVerifyDbBak(javax.servlet.http.HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject unzipPackage(javax.servlet.http.HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject bakFiles(javax.servlet.http.HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject bakDB(javax.servlet.http.HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject overwriteFile(javax.servlet.http.HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject executeSql(javax.servlet.http.HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject continueExecute(javax.servlet.http.HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject restartServer(javax.servlet.http.HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject lastWork(javax.servlet.http.HttpServletRequest request) {
        return null;
    }

    @Override
    public com.alibaba.fastjson.JSONObject upgradeSuccess(javax.servlet.http.HttpServletRequest request) {
        return null;
    }

}
