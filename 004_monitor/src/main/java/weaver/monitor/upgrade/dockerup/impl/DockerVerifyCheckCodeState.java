/*
 * Runs the check-code step of a container upgrade task and prepares the uploaded package for the
 * steps that follow. verifyCheckCode reads the task id and package check info from request
 * attributes and checks the task's first package, or passes it when the request asks for that. On
 * the first pass it calls fillPackageFileInfoNew, which extracts the decrypted package into a
 * shared temp directory and renames the extracted folder after the package code. It then reads
 * that folder's public area and version files and saves package and per-service detail rows. After
 * a successful check, the response can gain fields that send the page to an operations-platform
 * upgrade first. Upload and next-step calls move the task to UPLOAD_PACKAGE and delegate to
 * UpDockerStateHandler; the other state methods return null.
 */
package weaver.monitor.upgrade.dockerup.impl;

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
import weaver.monitor.upgrade.dockerup.UpDockerStateHandler;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpPackageFile.UpPackageVersion;
import weaver.monitor.upgrade.domain.UpPackageFileDetail;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileDetailMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.JarHandler;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.ZipLinuxUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;
import weaver.monitor.util.ZipUtils;

/**
 * One shared state object for the verification step. All tasks use this instance, so its fields
 * are shared between callers, and the synchronized fill method runs one package unpack at a time.
 */
public class DockerVerifyCheckCodeState extends DockerState {
    private DockerVerifyCheckCodeState() {
    }

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static DockerVerifyCheckCodeState instance = new DockerVerifyCheckCodeState();

    public static DockerVerifyCheckCodeState getInstance() {
        return instance;
    }

    private static Logger logger = LogManager.getLogger(DockerVerifyCheckCodeState.class);

    /**
     * Built once per instance; because the class is a singleton, every caller shares this manager.
     */
    private UpMicroServerManager umsm = new UpMicroServerManager();


    /**
     * Like the other steps this state does not handle, these return null, so a caller that routes
     * such a request here must cope with a null response.
     */
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return null;
    }

    /**
     * Validates the task, advances its status, then hands the whole upload to the shared Docker
     * state handler, which produces the response.
     */
    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        // The task id is read from a request attribute, not a parameter, so whatever dispatches
        // the request must set it first; a blank id ends the call with a failure JSON.
        String taskId = (String) request.getAttribute("taskId");
        if (Util.isBlank(taskId)) {
            return failed("未找到要升级的任务!");
        }

        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        // The status moves from the task's current value to UPLOAD_PACKAGE before delegating, so
        // the handler works on a task already marked as uploading, even if the upload then fails.
        TaskManager.changeStatus(taskId, upTask.getStatus(), Status.UPLOAD_PACKAGE);

        UpDockerStateHandler handler = UpDockerStateHandler.getInstance();
        return handler.uploadPackage(request);
    }

    /**
     * Same guard and status change as uploadPackage, then defers to the handler's next-step logic.
     */
    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        if (Util.isBlank(taskId)) {
            return failed("未找到要升级的任务!");
        }

        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        TaskManager.changeStatus(taskId, upTask.getStatus(), Status.UPLOAD_PACKAGE);

        UpDockerStateHandler handler = UpDockerStateHandler.getInstance();
        return handler.weaverPackageUpNext(request);
    }

    /**
     * Verifies the first package of the task, unpacks it once on success, and then checks whether
     * the package carries a newer operations-platform update. Validation failures return early
     * without the data array; otherwise the per-package result is attached under data.
     */
    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");

        // Defaults to "0" when the attribute is absent; only the exact string "1" bypasses the
        // check-code comparison further down.
        String notNeedVerifyCheck = Util.null2String(request.getAttribute("notNeedVerifyCheck"), "0");

        if (Util.isBlank(taskId)) {
            return failed("未找到要升级的任务!");
        }
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }

        JSONArray jsonArray = new JSONArray();
        // The task's socket sends progress messages to the page while verification and unpacking
        // run.
        WebSocketUtil webSocket = upTask.webSocket;

        // checkPackageInfo must be a JSON array string with at least one object; only its first
        // element is read.
        JSONArray checkPackageArray = JSON.parseArray(Util.null2String(request.getAttribute("checkPackageInfo")));
        // The array is re-serialized and parsed as a list of JSONObject to take element 0; an
        // empty list makes get(0) throw IndexOutOfBoundsException.
        JSONObject o = JSON.parseObject(checkPackageArray.toJSONString(), new TypeReference<List<JSONObject>>() {
        }).get(0);

        boolean existCheckError = false;
        String pgCode = Util.null2String(o.getString("pgCode"));
        // All spaces are removed before comparing, so a code typed as "AB12 CD34" is checked as
        // "AB12CD34".
        String checkCode = Util.null2String(o.getString("checkCode")).replaceAll(" ", "");

        // Only the first package of the task is verified here, so the task's package list must not
        // be empty.
        UpPackageFile upPackage = upTask.getUpgradePackages().get(0);
        String pgFileName = upPackage.getPgFileName();
        JSONObject obj;
        String verifyStepLog = "开始校验补丁包 " + pgFileName + "(" + upPackage.getPgCode() + ")";
        uplogger.info(verifyStepLog, true);
        WSMsgBody wsMsgBody = new WSMsgBody().change("校验补丁包", verifyStepLog, null, null, null);
        // The step start goes to the page before any check, so the page shows the step even when
        // it fails right after.
        webSocket.send(wsMsgBody, UpTask.targetPage, 20, true);

        // The package code comes from the request, not from the stored package. An empty value
        // stops here, before any check or unpacking, and the response carries no data array.
        if ("".equals(pgCode)) {
            webSocket.send(wsMsgBody.change("校验补丁包", "校验码或补丁包码为空，校验失败!"), UpTask.targetPage, 20, true);
            return failed("校验码为空，校验失败!");
        }

        // Holds this package's result row; it is added to the data array whether the check passed
        // or failed.
        JSONObject json_check = new JSONObject();
        json_check.put("pgCode", pgCode);

        // Building a success object here lets the rest of the method follow the same path as a
        // real pass.
        if (notNeedVerifyCheck.equals("1")) {//点击“直接升级”的情况，不走校验
            obj = successed("校验成功");
            uplogger.info("补丁包：" + pgFileName + "符合免校验的条件，直接通过，校验完成", true);
        } else {
            obj = packageUtil.checkCode(upPackage, checkCode);
            uplogger.info("补丁包：" + pgFileName + "校验完成", true);
        }

        File upgFile = new File(upPackage.getPgFullPath());
        // Fills in the length from the file on disk when it is not yet known. The unzip task later
        // logs it as whole megabytes, for example 52428800 bytes prints as 50MB.
        if(upPackage.getPglength() <= 0 && upgFile.exists()) {
            upPackage.setPglength(upgFile.length());
        }

        // A zero status marks the error and copies the utility's message into the row's info
        // field.
        if (obj.getIntValue("status") == 0) {
            existCheckError = true;

            json_check.put("checkStatus", 0);
            json_check.put("info", obj.getString("message"));
        } else {
            json_check.put("checkStatus", 1);
            json_check.put("info", "校验通过");
            // Only a non-blank, space-stripped code is stored, so a direct upgrade sent without a
            // code keeps whatever code the package already had.
            if (!Util.isBlank(checkCode)) {
                upPackage.setCheckCode(checkCode);
            }


            // checkpass makes the unpack happen once per package. It is set to 1 only after the
            // fill succeeds, so a failed fill leaves 0 and the next verify call tries again.
            if (upPackage.getCheckpass() == 0) {
                long startTime = new Date().getTime();
                try {
                    uplogger.info("开始填充补丁包信息", true);
                    fillPackageFileInfoNew(upPackage, taskId);
                    uplogger.info("填充补丁包信息完成", true);
                } catch (Exception e) {
                    logger.error("", e);
                    // A fill failure returns straight away without the data array; a null
                    // exception message becomes the text "null" through the string concatenation.
                    return failed(e.getMessage() + "");
                }
                // Logs the fill's elapsed wall time in milliseconds.
                logger.info("======================================================填充信息时间spendTime:" + (new Date().getTime() - startTime) + "=====dev");

                upPackage.setCheckpass(1);
            }
        }

        jsonArray.add(json_check);

        JSONObject resJson;

        // On a failed check the operations-platform check is skipped, and the failure message
        // includes the utility's reason.
        if (existCheckError) {
            resJson = failed("补丁包校验失败," + obj.getString("message"));
        } else {
            resJson = successed("补丁包校验成功!");


            //运维平台版本校验
            try {
                // Every package of the task is checked here, not just the verified one. Each call
                // to emonitorUpdate writes the same response keys, so a later package overwrites
                // the keys of an earlier one.
                for (UpPackageFile upg : upTask.getUpgradePackages()) {
                    /*************************运维平台版本校验 开始****************************/
                    String emonitorUpgPath = upg.getEmonitorUpgPath();
                    // The current platform version is taken from the monitor's newest version log
                    // and cut down to its version string by VersionUtil.
                    String curEmonitorVersion = VersionUtil.pickUpVersionStr(MonitorAgentService.getMonitorNewVersionLog().getVersion()); //当前版本
                    String upgEmonitorVersion = ""; //升级包版本
                    // Folder where a local platform update zip is copied so the platform upgrade
                    // page can pick it up.
                    String targetPath = GCONSTUClient.emonitorRootPath + "app" + File.separator + "updateMasterAndAgent" + File.separator;
                    File emonitorPackage = null;
                    if (!Util.isBlank(emonitorUpgPath)) {
                        emonitorPackage = new File(emonitorUpgPath);
                        if (emonitorPackage.exists()) {
                            // The package's update zip path was set during the fill, and its
                            // version is parsed from the zip's file name. A missing file leaves
                            // the version empty, so no local update is offered.
                            upgEmonitorVersion = VersionUtil.pickUpVersionStr(emonitorPackage.getName());
                        }
                    }

                    MonitorVersionDTO version = MonitorVersionUtils.getVersion();
                    String latestVersion = version.getLatestVersion(); // 没有数据时是空

                    uplogger.info("当前版本：" + curEmonitorVersion + "，升级包版本：" + upgEmonitorVersion + "，最新版本：" + latestVersion, true);

                    //忽略在线版本，只比较升级包版本
                    latestVersion = "";
                    // 处理三种需要升级的场景
                    if (!StrUtil.isEmpty(latestVersion)) {
                        //场景1处理：当前版本比在线版本高 && 升级版本为空，不弹窗 || 当前版本比在线版本高 && 当前版本比升级版本高，不弹窗
                        boolean curVerMoreThanOLVer = VersionUtil.compareVersion(curEmonitorVersion, VersionUtil.pickUpVersionStr(latestVersion)) >= 0; // 当前版本 > = 在线版本
                        boolean hasLocalVer = !StrUtil.isEmpty(upgEmonitorVersion); // 有升级包版本
                        boolean curVerMoreThanLocalVer = VersionUtil.compareVersion(curEmonitorVersion, upgEmonitorVersion) >= 0; // 当前版本 > = 升级包版本

                        //场景1处理
                        if ((curVerMoreThanOLVer && !hasLocalVer) ||//当前版本比在线版本高 && 升级版本为空，不弹窗
                                (curVerMoreThanOLVer && curVerMoreThanLocalVer)) {//当前版本比在线版本高 && 当前版本比升级版本高，不弹窗
                            break;
                        }


                        if (!StrUtil.isEmpty(upgEmonitorVersion)) {//升级包内有版本

                            boolean localVerMoreThanOLVer = VersionUtil.compareVersion(upgEmonitorVersion, VersionUtil.pickUpVersionStr(latestVersion)) >= 0; //升级包版本 >= 在线版本
                            //场景4处理：当前版本和升级包版本比在线版本低，并且 升级包版本 >= 在线版本，则使用升级包
                            //场景3处理：当前版本和升级包版本比在线版本低，并且 升级包<在线版本，https下载最新版本
                            if (localVerMoreThanOLVer) {//升级包版本 >= 在线版本
                                emonitorUpdate(resJson, emonitorPackage, upgEmonitorVersion, curEmonitorVersion, targetPath, false);
                                continue;
                            } else {
                                emonitorUpdate(resJson, emonitorPackage, latestVersion, curEmonitorVersion, targetPath, true);
                                continue;
                            }
                        } else {//升级包内无版本,并且 当前版本比在线版本低，https下载最新版本
                            emonitorUpdate(resJson, emonitorPackage, latestVersion, curEmonitorVersion, targetPath, true);
                        }
                    } else {
                        // With no online version in play, only the version shipped inside the
                        // package is weighed against the running one.
                        if (!StrUtil.isEmpty(upgEmonitorVersion)) {
                            //场景2处理：当前版本比升级包版本高，无在线版本，不弹窗
                            boolean localVerMoreThanCurVer = VersionUtil.compareVersion(upgEmonitorVersion, curEmonitorVersion) > 0;//升级包版本 > 当前版本
                            //比较当前和升级包的版本，高版本覆盖低版本
                            if (localVerMoreThanCurVer) {
                                // Only a package version that compareVersion ranks strictly above
                                // the current one triggers the update. For example, current 1.2.0
                                // with package 1.3.0 offers the update, while both at 1.3.0 do
                                // nothing.
                                emonitorUpdate(resJson, emonitorPackage, upgEmonitorVersion, curEmonitorVersion, targetPath, false);
                            }
                        }
                    }
                    /*************************运维平台版本校验 结束****************************/
                }
            } catch (Exception e) {
                // Any failure here, such as the zip copy or the task lookup, replaces the success
                // response with a failure. The package has still been verified and marked
                // checkpass by this point.
                e.printStackTrace();
                resJson = failed("更新运维平台检测失败！");
            }


        }

        // The data array is attached both to a success and to a check failure that reaches this
        // line.
        resJson.put("data", jsonArray);
        return resJson;
    }

    /**
     * Fills the response with what the page needs to start an operations-platform upgrade. In
     * local mode it clears the target folder and copies the package's update zip there, so
     * emonitorPackage must be non-null. In online mode only the version to fetch is returned.
     * Exceptions propagate to the caller's catch, which turns them into a failure response.
     */
    private static void emonitorUpdate(JSONObject resJson, File emonitorPackage, String newEmonitorVersion, String curEmonitorVersion, String targetPath, boolean isOnline) throws Exception {
        if (!isOnline) {
            // The target folder is cleared first so only the newly copied zip is left for the
            // platform upgrade to find.
            UpFileUtil.deleteFileWithForce(targetPath, false);
            UpFileUtil.copyFile(emonitorPackage, new File(targetPath + emonitorPackage.getName()));

            resJson.put("emonitorPackageName", emonitorPackage.getName());
        } else {
            resJson.put("version", newEmonitorVersion);
        }

        // The message the page shows for confirmation, naming the current and new versions and
        // warning that the platform will restart.
        resJson.put("upgradeEmonitorVerifyMessage", "当前运维平台版本为：V" + curEmonitorVersion
                + "，即将升级到运维平台新版本：V" + newEmonitorVersion
                + "。点击“确定”即跳转到运维平台自动升级页面。期间会自动重启运维平台，请知悉！");

        //自动升级使用，是否自动升级运维平台，1：是 0：否
        resJson.put("needUpgradeEmonitor", "1");

        // The task is the first element of TaskManager's full task collection, copied into a list
        // so it can be indexed. An empty collection throws IndexOutOfBoundsException, which ends
        // up in the caller's catch.
        UpTask upTask = new ArrayList<>(TaskManager.getAllTask()).get(0);
        // The pre-upgrade flag decides which menu permission, and so which upgrade page, the
        // response points the page to.
        if (upTask.getIsPreUpgrade() == 1) {
            resJson.put("monitorMenuPerms", "upgradeCenter:home:preServerUpgrade");
        } else {
            resJson.put("monitorMenuPerms", "upgradeCenter:home:containerUpgrade");
        }
    }

    /**
     * Extracts the package into the shared temp directory and derives its metadata. It then
     * persists the package row and one detail row per resolved service. Being synchronized on the
     * singleton means two tasks cannot clear or fill that shared directory at the same time.
     * Failures are thrown, mostly wrapped with a message that verifyCheckCode passes back to the
     * page.
     */
    public synchronized void fillPackageFileInfoNew(UpPackageFile upg, String taskId) throws Exception {
        // Service name to version info, filled from every server folder's version files and stored
        // on the package at the end.
        Map<String, UpPackageVersion> packageVersionMap = new HashMap<>();

        String decryptPgPath = upg.getDecryptPgFullPath();
        UpPackageFileDetailMapper upfdm = new UpPackageFileDetailMapper();
        //清理原有解压临时目录
        try {
            // The temp directory is only reset when this package code has no extracted folder yet.
            // A repeat fill for the same code keeps the earlier extraction and skips straight to
            // reading it.
            if (!new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode()).exists()) {

                // Rather than deleting the whole temp tree inline, it is renamed aside with a
                // millisecond suffix and deleted on a background thread, so this request does not
                // wait on a large delete.
                String unzipVersionTempPath_waitDelete = UpFileUtil.formatLinuxPath(GCONSTUClient.unzipVersionTempPath) + System.currentTimeMillis();
                if (new File(GCONSTUClient.unzipVersionTempPath).exists()) {
                    UpFileUtil.renameFile(GCONSTUClient.unzipVersionTempPath, unzipVersionTempPath_waitDelete);
                    // The delete thread's errors are only printed; the main flow has already moved
                    // on and does not learn of them.
                    Thread deleteThread = new Thread(() -> {
                        try {
                            UpFileUtil.deleteFileWithForce(unzipVersionTempPath_waitDelete, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    deleteThread.start();
                }
                File unzipVersionTemp = new File(GCONSTUClient.unzipVersionTempPath);
                unzipVersionTemp.mkdirs();
                // After the rename the recreated directory should be empty. Any leftover entries
                // mean the old tree was not moved away, so extraction stops rather than mixing
                // with stale files.
                if (unzipVersionTemp.list().length > 0) {//判空，多加一道保护，避免进行命令解压时缺少父目录
                    throw new Exception("删除解析版本临时目录失败！");
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
            // Wraps every cleanup failure, including the one just thrown, in a single exception
            // with the cleanup message prefixed.
            throw new Exception("删除解析版本临时目录异常！" + e.getMessage());
        }


        // Checked again after cleanup; an existing folder for this code means extraction is
        // skipped and only the metadata reading below runs.
        if (!new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode()).exists()) {

            // When this setting equals "1" the command path throws on purpose, which sends
            // extraction straight to the Java fallbacks.
            final boolean forceJavaUnzip = UpSettingEnum.USE_JAVA_UNZIP.encryptEquals("1");

            uplogger.info("开始解压补丁包：" + upg.getPgFileName());
            final Path unzipVersionTempPath = Paths.get(GCONSTUClient.unzipVersionTempPath);
            // The package is expected to extract into a top-level ecology folder. It is renamed to
            // ecology_<package code> so later reads find it by code and a later fill for the same
            // code skips extraction.
            final Path ecologySrc = unzipVersionTempPath.resolve("ecology");
            final Path ecologyDst = unzipVersionTempPath.resolve("ecology_" + upg.getPgCode());
            final File unzipDir = unzipVersionTempPath.toFile();


            // Extraction runs on its own thread so this thread can block on its future while a
            // second, scheduled thread reports progress.
            final ExecutorService unzipExecutor = Executors.newSingleThreadExecutor();
            final ScheduledExecutorService statExecutor = Executors.newSingleThreadScheduledExecutor();
            final AtomicBoolean isUnzipComplete = new AtomicBoolean(false);
            final AtomicBoolean unzipError = new AtomicBoolean(false);
            // Counts size scans in progress, so the folder rename waits until no scan is still
            // walking the directory.
            final AtomicInteger activeScans = new AtomicInteger(0); // 统计线程是否有进行中的统计

            try {
                // 提交解压任务，捕获解压线程本身同步异常（如输入源不存在等）
                final Future<?> unzipFuture = unzipExecutor.submit(() -> {
                    // Integer division yields whole megabytes for the log text; sizes below 1 MB
                    // show as 0MB.
                    String sizeInfo = "大小：" + upg.getPglength() / 1024 / 1024 + "MB";
                    try {
                        if (forceJavaUnzip) {
                            throw new Exception("配置文件强制要求使用非命令来解压");
                        } else {
                            uplogger.info("开始解压（command）补丁包：" + upg.getPgFileName(), true);
                            final ZipLinuxUtil cl = new ZipLinuxUtil();
                            // First choice is the command-line unzip. Any exception from it,
                            // including the forced one above, drops to zip4j and then to ZipUtils;
                            // each successful path sets the completion flag.
                            ZipLinuxUtil.unzip(decryptPgPath, unzipVersionTempPath.toString());
                            isUnzipComplete.set(true);
                        }
                    } catch (Exception commandException) {
                        commandException.printStackTrace();
                        uplogger.info("解压（command）抛出异常，将回退到 zip4j。原因：" + commandException.getMessage());
                        try {
                            try (ZipFile zf = new ZipFile(decryptPgPath)) {
                                uplogger.info("开始解压（zip4j）补丁包：" + decryptPgPath + " " + sizeInfo, true);
                                zf.extractAll(unzipVersionTempPath.toString());
                                isUnzipComplete.set(true);
                            }
                        } catch (Exception zip4Exception) {
                            zip4Exception.printStackTrace();
                            uplogger.info("解压（zip4j）抛出异常，将回退到 ZipUtils。原因：" + zip4Exception.getMessage());
                            try {
                                uplogger.info("开始解压（ZipUtils）补丁包：" + decryptPgPath + " " + sizeInfo, true);
                                ZipUtils.unzip(new File(decryptPgPath), unzipVersionTempPath.toString());
                                isUnzipComplete.set(true);
                            } catch (Exception zipUtilsException) {
                                zipUtilsException.printStackTrace();
                                uplogger.info("解压（ZipUtils）抛出异常，异常信息：" + zipUtilsException.getMessage(), true);
                                // The error flag is set before throwing so the progress task stops
                                // scanning and the main thread's flag check sees the failure even
                                // apart from the future's exception.
                                unzipError.set(true);
                                // 抛出异常，确保外层 unzipFuture.get() 能感知失败
                                throw new RuntimeException("所有解压方式均失败", zipUtilsException);
                            }
                        }
                    }
                    uplogger.info("解压补丁包已完成");
                    // Only reached on a successful extraction, since every failure path throws
                    // first. The extracted tree is given mode 775.
                    UpFileUtil.addRChmod(unzipVersionTempPath.toString(), "775");
                });

                // 统计任务：结合文件的存在性 + 目录递归（仅线程数量为1，串行执行 walk），规避与 moveWithRetry 并发
                final AtomicBoolean skipFullStat = new AtomicBoolean(false);
                final AtomicLong lastOverThresholdLogTime = new AtomicLong(0);


                // Above this many extracted megabytes the progress task stops full directory
                // scans.
                long THRESHOLD_SIZE_MB = Util.isWin() ? 3500 : 8000; // 阈值：Windows 3500MB，其他 8000MB
                long OVER_THRESHOLD_LOG_INTERVAL_MS = 30000; //30秒的日志

                // Progress task. It returns at once when interrupted, finished, failed, or before
                // the directory exists. After the size threshold is crossed it only writes a
                // heartbeat line, otherwise it logs the extracted size.
                final Runnable statTask = () -> {
                    // 1. 检查是否需要终止统计（中断/解压完成/任务完成）
                    if (Thread.currentThread().isInterrupted() ||
                            isUnzipComplete.get() ||
                            unzipError.get()
                    ) {
                        return;
                    }

                    // 2. 目录不存在直接返回（减少无效遍历）
                    if (!unzipDir.exists()) {
                        return;
                    }

                    // 3. 跳过全量统计的处理
                    if (skipFullStat.get()) {
                        long currentTime = System.currentTimeMillis();
                        long lastLogTime = lastOverThresholdLogTime.get();
                        // The heartbeat is throttled to one line per 30 seconds. compareAndSet
                        // only logs if the stored time is still the value just read.
                        if (currentTime - lastLogTime >= OVER_THRESHOLD_LOG_INTERVAL_MS) {
                            if (lastOverThresholdLogTime.compareAndSet(lastLogTime, currentTime)) {
                                uplogger.info("解压中（程序正常运行）：无需操作，耐心等待完成即可...");
                            }
                        }
                        return;
                    }

                    // Incremented before the scan and decremented in finally, so the counter drops
                    // back even when the scan throws.
                    activeScans.incrementAndGet();
                    // 4. 执行目录大小统计（此处不使用递归遍历walk，FileUtils#sizeOfDirectory内部就是递归遍历walk）
                    try {
                        long directorySize = FileUtils.sizeOfDirectory(unzipDir);
                        // 正常日志输出（MB，保留2位小数）
                        long sizeInMB = directorySize / 1024 / 1024;
                        // For example, on Linux a scan that finds 9000 MB exceeds 8000, so later
                        // runs skip scanning and only send heartbeats; on Windows the limit is
                        // 3500 MB.
                        if (sizeInMB > THRESHOLD_SIZE_MB) {
                            skipFullStat.set(true);
                            lastOverThresholdLogTime.set(System.currentTimeMillis()); // 记录当次输出时间
                            uplogger.info("已解压出：" + String.format("%.2f", directorySize / 1024d / 1024d) + "MB，当前解压大小已超过" + THRESHOLD_SIZE_MB + "MB，不再继续详细统计，避免影响性能，解压仍在进行...");
                            return;
                        }
                        // Sizes are printed as megabytes with two decimals, for example 1572864
                        // bytes shows as 1.50MB.
                        uplogger.info("已解压出：" + String.format("%.2f", directorySize / 1024d / 1024d) + "MB");
                    } catch (Throwable t) {
                        // 兜底捕获：所有异常+Error都输出日志，禁止中断后续统计
                        // 覆盖：IllegalArgumentException（IO并发）、NullPointerException、RuntimeException、LinkageError等JVM严重错误
                        t.printStackTrace();
                        // Throwable is caught so a scan that fails while files are still being
                        // written does not cancel the fixed-rate schedule; the next run scans
                        // again.
                        uplogger.info("统计目录大小异常：" + t.getMessage());
                        return;
                    } finally {
                        activeScans.decrementAndGet();
                    }
                };

                // 启动统计定时任务（5秒间隔）
                final ScheduledFuture<?> statFuture = statExecutor.scheduleAtFixedRate(statTask, 0, 5, TimeUnit.SECONDS);

                // 等待解压任务完成（成功或失败）
                unzipFuture.get(); // 若解压线程内部抛出异常，会在此处重新抛出 ExecutionException

                // 明确检查 unzipError 标志（即使没异常，但业务上认为失败也提前退出）
                if (unzipError.get()) {
                    // Reaching this line means the unzip future's get returned normally. A failure
                    // inside the task would have come out of get as an ExecutionException and been
                    // caught by the generic catch below.
                    throw new Exception("解压补丁包失败");
                }

                // 取消统计任务（以后台频率安全地停止）
                statFuture.cancel(false);

                // 在关闭统计执行器前，等待所有“已经在执行”的统计完成，避免与 move 并发
                final int maxWaitRounds = 120; // 最长约60秒
                // The progress task is cancelled without interrupting a scan already running, so
                // this loop waits for in-flight scans. 120 rounds of 500 ms cap the wait near 60
                // seconds, after which the move goes ahead regardless.
                final long waitIntervalMs = 500;
                int rounds = 0;
                while (activeScans.get() > 0 && rounds++ < maxWaitRounds) {
                    try {
                        Thread.sleep(waitIntervalMs);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                uplogger.info("统计线程活跃计数清零等待轮次：" + rounds);

                // Orderly shutdown with a five-second wait; the sleep that follows gives the file
                // system a short extra pause before the rename.
                statExecutor.shutdown();
                statExecutor.awaitTermination(5, TimeUnit.SECONDS);

                // 额外保险：再等待短暂时间，确保操作系统已释放文件句柄
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }

                // 校验目标目录是否存在
                if (!Files.exists(ecologySrc)) {
                    // The extraction must have produced an ecology directory, otherwise there is
                    // nothing to rename.
                    throw new IOException("未找到解压后的目录：" + ecologySrc);
                }
                if (!Files.isDirectory(ecologySrc)) {
                    throw new IOException("未找到解压后的目录或不是目录：" + ecologySrc);
                }

                // 若目标目录已存在，直接报错
                if (Files.exists(ecologyDst)) {
                    // An existing folder for this code fails the step instead of merging into it.
                    // This folder is normally absent because cleanup and the outer check ran
                    // first.
                    throw new IOException("目标目录已存在：" + ecologyDst);
                }

                // 在同一父目录下重命名（同文件系统操作）
                moveWithRetry(ecologySrc, ecologyDst, 60, 3000);

                // The rename before this line retries up to 60 times with 3000 ms sleeps, about
                // three minutes in total, in case a handle on the folder is still open.
                uplogger.info("补丁包解压完成");
            } catch (InterruptedException ie) {
                // The interrupt flag is restored before wrapping, so code further up the stack can
                // still see the interruption.
                Thread.currentThread().interrupt();
                uplogger.info("线程被中断：" + ie.getMessage());
                throw new RuntimeException("解析补丁包失败（线程被中断）", ie);
            } catch (Exception e) {
                e.printStackTrace();
                uplogger.info("解压/重命名流程失败：" + upg.getPgFileName() + " " + e.getMessage());
                // Every other failure, including the ExecutionException from the unzip future, is
                // logged with the package name and rethrown unchecked.
                throw new RuntimeException("解析补丁包失败", e);
            } finally {
                // 统一关闭资源，防止泄漏
                unzipExecutor.shutdown();
                // Waits up to ten seconds for the extraction thread to finish on every exit path,
                // and forces it down if it does not.
                try {
                    // 等待解压线程真正退出，最多 10 秒
                    if (!unzipExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                        unzipExecutor.shutdownNow();
                    }
                } catch (InterruptedException ie) {
                    unzipExecutor.shutdownNow();
                    Thread.currentThread().interrupt();
                }

                // shutdownNow also covers failure paths that left the statistics executor still
                // scheduled.
                statExecutor.shutdownNow();
                try {
                    statExecutor.awaitTermination(5, TimeUnit.SECONDS);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }

        } else {
            uplogger.info("目标解压目录 ecology_" + upg.getPgCode() + " 已存在，跳过解压");
        }


        // From here the extracted tree is read. The paths are built from getRootDir(), so they
        // match the folder created above when the root directory equals the ecology prefix used in
        // the rename.
        try {
            //读取emonitor升级包路径
            String emonitorPackageDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "emonitorPackage";
            List<String> emPgs = UpFileUtil.getAllFilePath(emonitorPackageDir, ".zip");
            for (String s : emPgs) {
                // Each matching update zip overwrites the previous one, so the last path returned
                // by the listing is the one recorded.
                if (s.contains("e-monitor-update-V") && s.endsWith(".zip")) {
                    upg.setEmonitorUpgPath(s);
                }
            }

            String replaceJsonDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "replace";
            List<String> replaces = UpFileUtil.getAllFilePath(replaceJsonDir, ".json");

            for (String s : replaces) {
                // Any replace-rule JSON under public/replace marks the package as an SDK upgrade;
                // the first match is enough.
                if (s.contains("replaceRule") && s.endsWith(".json")) {
                    upg.setPgType(PackageTypeEnum.SDK_UP);
                    break;
                }
            }

            //处理临时变量文件
            String envConfig = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "extra" + File.separator + "envConfig";
            if (new File(envConfig).exists()) {
                // The env config file's contents are copied to the hot-swap path, with overwrite
                // enabled.
                FileUtil.copyContent(new File(envConfig), new File(ConfigPath.HOT_SWAP_PATH), true);
                uplogger.info("复制envConfig文件成功");
            }
            //处理因替换规则需要增加/删除的jar，写入jarList和del_his文件
            if (PackageTypeEnum.SDK_UP == upg.getPgType()) {
                try {
                    List<UpServerInfo> serverInfos = upServerInfoManager.getAllServerInfos();
                    for (UpServerInfo usi : serverInfos) {
                        // These two service names and services flagged special are left out of the
                        // jar rule processing.
                        if (usi.getServerName().equals("weaver-im") || usi.getServerName().equals("build") || usi.isSpecial()) {
                            continue;
                        }
                        // Servers that include the eb runtime write their list files under the
                        // runtime service's project folder instead of their own.
                        String projectName = usi.getIncludeEb() == 1 ? "weaver-ebuilder-runtime-service" : usi.getProjectName();
                        List<String> sourceJarList = JarHandler.getOneServerJars(usi.getServerId(), true);
                        // A server with no jar list is logged and skipped; no list files are
                        // written for it.
                        if (Util.isEmpty(sourceJarList)) {
                            uplogger.info("获取节点：" + usi.getMachineInfo().getIp() + "服务：" + usi.getServerName() + "中的jar包列表为空，跳过当前服务节点升级");
                            continue;
                        }
                        // sourceJarList stays as the original set, while this mutable copy
                        // collects the rule changes for the diff further down.
                        List<String> executeJarList = new ArrayList<>(sourceJarList);
                        for (String s : replaces) {
                            if (s.contains("replaceRule") && s.endsWith(".json")) {
                                // Each rule is applied to a copy of the list as changed by the
                                // rules before it, so rules run in file listing order.
                                JSONObject result = JarUpgradeSemanticUtil.getExeJars(new ArrayList<>(executeJarList), s);
                                if (result != null && result.getIntValue("status") == 1) {
                                    Set<String> addJarSet = (Set<String>) result.get("addJarSet");
                                    Set<String> deleteJarSet = (Set<String>) result.get("deleteJarSet");
                                    Set<String> duplicateJarSet = (Set<String>) result.get("duplicateJarSet");
                                    if (!Util.isEmpty(addJarSet)) {
                                        for (String jarName : addJarSet) {
                                            // Added names are appended even if already present,
                                            // and remove(Object) below removes only the first
                                            // occurrence of a name.
                                            executeJarList.add(jarName);
                                        }
                                    }
                                    if (!Util.isEmpty(deleteJarSet)) {
                                        for (String jarName : deleteJarSet) {
                                            executeJarList.remove(jarName);
                                        }
                                    }
                                    if (!Util.isEmpty(duplicateJarSet)) {
                                        String msg = usi.getMainInfoMsg() + "sdk升级包处理规则检测到冲突jar包，自动做进升级包处理，冲突jar包：" + duplicateJarSet;
                                        uplogger.info(msg);
                                        // Conflicting jars are logged for the server and dropped
                                        // from the list the rules produce.
                                        for (String jarName : duplicateJarSet) {
                                            executeJarList.remove(jarName);
                                        }
                                    }
                                } else {
                                    String errorMsg = result == null ? "" : Util.null2String(result.getString("message"));
                                    String msg = usi.getMainInfoMsg() + "sdk升级包处理规则" + new File(s).getName() + "失败：" + (Util.isEmpty(errorMsg) ? "未知错误" : errorMsg);
                                    uplogger.info(msg);
                                    // A null result or a status other than 1 stops the whole SDK
                                    // step; the outer catch wraps this in the SDK failure message.
                                    throw new Exception(msg);
                                }
                            }
                        }

                        //最终执行包列表与原始包列表 求差集，添加进jarList文件内
                        List<String> addJarFinal = executeJarList.stream().filter(item -> !sourceJarList.contains(item)).collect(Collectors.toList());

                        // addJarFinal holds the names in the new list that are not in the source
                        // list, and deleteJarFinal the reverse. For example, source [a.jar, b.jar]
                        // with result [b.jar, c.jar] gives add [c.jar] and delete [a.jar].
                        if (!Util.isEmpty(addJarFinal)) {
                            // <解压目录>/<项目名>/webapps/ROOT/WEB-INF/lib/jarList-<时间>-<补丁包名>.txt
                            String jarListFilePath = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + "/" + projectName +
                                    "/webapps/ROOT/WEB-INF/lib/jarList-" + TimeUtil.getCurrentDateString() + "-" + upg.getPgFileName().replace(".wes", "") + ".txt";
                            // The file name is jarList-<date string>-<package name without
                            // .wes>.txt under the project's WEB-INF/lib.
                            File jarListFile = new File(jarListFilePath);
                            for (String s : addJarFinal) {
                                // Lines are appended, so a second run on the same day for the same
                                // package adds to the file instead of replacing it.
                                weaver.monitor.rule.common.upgrade.util.FileUtils.writeStringToFile(jarListFile, s + "\n", "utf-8", true);
                            }
                        }

                        List<String> deleteJarFinal = sourceJarList.stream().filter(item -> !executeJarList.contains(item)).collect(Collectors.toList());
                        if (!Util.isEmpty(deleteJarFinal)) {
                            // <解压目录>/<项目名>/change-info/del_his-sdk<时间>-<补丁包名>.txt
                            String delHisFilePath = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + projectName +
                                    File.separator + "change-info/del_his-sdk" + TimeUtil.getCurrentDateString() + "-" + upg.getPgFileName() + ".txt";
                            File delHisFile = new File(delHisFilePath);
                            for (String s : deleteJarFinal) {
                                // Entries are written as /WEB-INF/lib/<jar>; the del_his reader
                                // below keeps only the part before any colon and only names ending
                                // in .jar.
                                weaver.monitor.rule.common.upgrade.util.FileUtils.writeStringToFile(delHisFile, "/WEB-INF/lib/" + s + "\n", "utf-8", true);
                            }
                        }
                    }

                    // 1.将ecology_<补丁包码>目录临时改名为ecology
                    final File temp_s = new File(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode());
                    // The folder is given back its ecology name for zipping, so the rebuilt
                    // archive keeps the same top-level folder as the package.
                    final File temp_t = new File(GCONSTUClient.unzipVersionTempPath + "ecology");//后面再改名回来
                    temp_s.renameTo(temp_t);
                    // 2.重新压缩
                    if (new File(decryptPgPath).exists()) {
                        // The old decrypted package is removed and the edited tree is zipped to
                        // the same path, so later steps pick up the package with the rule changes.
                        UpFileUtil.deleteFileWithForce(decryptPgPath, true);
                    }
                    Zip4jUtil.zipFolder(temp_t.getAbsolutePath(), decryptPgPath);//压缩
                    if (!new File(decryptPgPath).exists()) {
                        throw new Exception("处理sdk升级包失败!");
                    }

                    try {
                        // A copy named after the package with the task id in place of .wes is kept
                        // under the master jar upgrade folder; failure here is only logged.
                        File jarUpgradeRelPackage = new File(GCONSTUClient.jarupgradePackage_master + upg.getPgFileName().replace(".wes", "_" + taskId + ".zip"));
                        if (jarUpgradeRelPackage.exists()) {
                            UpFileUtil.deleteFileWithForce(jarUpgradeRelPackage.getAbsolutePath(), true);
                        }
                        UpFileUtil.copyFile(new File(decryptPgPath), jarUpgradeRelPackage);
                    } catch (Exception e) {
                        uplogger.info("留存jar包升级包失败：" + e.getMessage());
                    }

                    // 3.将目录名改回ecology_<补丁包码>
                    temp_t.renameTo(temp_s);//改名回来
                } catch (Exception e) {
                    e.printStackTrace();
                    // Wraps any SDK-step failure, including rule errors, as one exception with the
                    // SDK failure prefix.
                    throw new Exception("处理sdk升级包失败:" + e);
                }

            }
            //处理补丁包标识信息
            String labelDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "packageDesc" + File.separator;
            // Only the first properties file in packageDesc is used, both as the label source and
            // as the properties source.
            List<String> labels = UpFileUtil.getAllFilePath(labelDir, ".properties");
            if (!Util.isEmpty(labels)) {
                String label_t = labels.get(0);
                // The label is the file name without its last extension, for example
                // .../packageDesc/P123.properties becomes P123. The cut is made after the last
                // forward slash.
                upg.setLable(label_t.substring(label_t.lastIndexOf("/") + 1).replaceAll("\\.[^.]+$", ""));

                // The upgradeType property decides the type only when none is set yet, so an SDK
                // upgrade found above keeps its type; a missing or non-numeric value falls back to
                // the default code.
                if (upg.getPgType() == null) {
                    int pgType = Util.getIntValue(PropUtil.getProperties(label_t, "upgradeType"), PackageTypeEnum.DEFAULT_TYPE.getCode());
                    upg.setPgType(PackageTypeEnum.parse(pgType));
                }

                // The baseline version is read from the same label file and stored on the package,
                // or an empty string when absent.
                String sysVersion = Util.null2String(PropUtil.getProperties(label_t, "baseLineVersion"), "");
                upg.setSysVersion(sysVersion);
            }

            try {
                // The check runs unless this setting equals "1". It blocks the upgrade when an
                // earlier task stopped midway with a different package.
                if (!UpSettingEnum.DONT_CHECK_INCOMPLETE_TASK.encryptEquals("1")) {//该选项为未勾选时才执行该逻辑，勾选则不执行
                    //处理上次未完成发布：比较当前升级包和上次升级包的md5，不一致则提示先完成上次任务
                    UpTaskMapper upTaskMapper = new UpTaskMapper();
                    // The first task after the last success counts as unfinished when its status
                    // is file overwrite, SQL execution, or image build, or when it ran past batch
                    // 1 without reaching success.
                    List<UpTaskDo> upTaskDoList = upTaskMapper.queryAllTaskAfterLastSuccessTask();
                    UpTaskDo oneTask = null;
                    if (!Util.isEmpty(upTaskDoList)) {
                        for (UpTaskDo upTaskDo : upTaskDoList) {
                            final double statusValue = Status.keyOf(upTaskDo.getStatus()).getValue();
                            if (statusValue == Status.OVERWRITE_FILE.getValue() ||//数据盘、文件覆盖
                                    statusValue == Status.EXECUTE_SQL.getValue() ||//sql执行
                                    statusValue == Status.PRODUCT_IMAGE.getValue() ||//生成镜像
                                    (upTaskDo.getCurrentBatch() > 1 && //进行中止重载前的升级
                                            statusValue != Status.UPGRADE_SUCCESS.getValue())
                            ) {
                                oneTask = upTaskDo;
                                break;
                            }
                        }

                        if (oneTask != null && !Util.isBlank(oneTask.getPgCodes())) {
                            final UpPackageFileMapper upgMapper = new UpPackageFileMapper();
                            // Only the first package code listed on the unfinished task is
                            // compared.
                            final String pgCodeTmp = oneTask.getPgCodes().split(",")[0];
                            final UpPackageFile upgTmp = upgMapper.getByPgCodeInEm(pgCodeTmp);

                            if (upgTmp != null) {
                                final String pgName = upgTmp.getPgFileName();
                                final String pgLable = Util.null2String(upgTmp.getLable());

                                // 和上次的升级包进行md5校验，上次未完成的任务中使用的升级包和当前的不一致，以上次为主
                                if (!upg.getMd5Code().equals(upgTmp.getMd5Code())) {
                                    // Matching md5 means the same package is being re-run and the
                                    // flow continues; a different md5 stops it with the earlier
                                    // task's id, package name and label.
                                    String message = "上次升级过程发生中断，任务ID：" + oneTask.getTaskId() + "，升级包名称：" + pgName + "，升级包号：" + (Util.isBlank(pgLable) ? "无" : pgLable) + "，当前正在升级的包号：" + upg.getLable() + "。请先完成上次升级任务！如需忽略上次未完成的升级任务，继续当前升级，请联系运维平台申请秘钥跳过此检查。";
                                    throw new Exception(message);
                                }
                            }

                        }
                    } else {
                        logger.info("没有未完成的任务,可以往下升级。");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Every problem from this check, including a failed query, is rethrown under one
                // prefix.
                throw new Exception("检测到异常项：" + e.getMessage());
            }
            // The top-level folders of the extracted package are taken as server folders, and a
            // copy of the list is stored on the package.
            List<String> serverDirNames = UpFileUtil.getDirsNameUnderDirectory(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode(), true);
            upg.setServerDirNames(new ArrayList<>(serverDirNames));//注意要用副本
            Iterator<String> iterator = serverDirNames.iterator();
            while (iterator.hasNext()) {
                String serverDir = iterator.next();
                Set<String> serverNames = new HashSet<>();
                // The public folder holds package-wide data, not a server, so it gets no detail
                // row.
                if (serverDir.equalsIgnoreCase("public")) {
                    continue;
                }

                // Two folder names map directly to fixed service names; every other folder is
                // resolved through the helper, which can return several names.
                if (serverDir.equalsIgnoreCase("build")) {
                    serverNames.add("e10-front");
                } else if (serverDir.equalsIgnoreCase("weaver-im")) {
                    serverNames.add("weaver-im");
                } else {
                    serverNames = helper.findServerNameWithServerDir(serverDir);
                }
                // A folder whose services cannot be resolved is logged and skipped, which also
                // skips saving the package for that folder.
                if (Util.isEmpty(serverNames)) {
                    uplogger.info("根据" + serverDir + "解析服务名失败！", true);
                    continue;
                }

                uplogger.info("根据" + serverDir + "解析服务名成功，服务名为：" + serverNames, true);
                for (String serverName : serverNames) {
                    // One detail row per resolved service name; all services of a folder get the
                    // same jar and delete lists.
                    UpPackageFileDetail upfd = new UpPackageFileDetail();
                    upfd.setPgCode(upg.getPgCode());
                    upfd.setServerName(serverName);
                    upfd.setProjectname(serverDir);

                    //读取jarList信息
                    List<String> jarListFiles = UpFileUtil.getAllFilePath(GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + "/" + serverDir + "/webapps/ROOT/WEB-INF/lib/", "jarList-");
                    // The first jarList-*.txt file with content wins; later files in the listing
                    // are ignored.
                    if (!Util.isEmpty(jarListFiles)) {
                        for (String jarListFile : jarListFiles) {
                            if (jarListFile.contains("jarList-") && jarListFile.endsWith(".txt")) {
                                List<String> jarList = UpFileUtil.readTxtFileContent(jarListFile, true);
                                if (!Util.isEmpty(jarList)) {
                                    upfd.setJarList(jarList);
                                    break;
                                }
                            }
                        }
                    }

                    //读取del_his信息
                    List<String> delHisFiles = UpFileUtil.getAllFilePath(GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + "/" + serverDir + "/change-info/", "del_his-");
                    if (!Util.isEmpty(delHisFiles)) {
                        for (String delHisFile : delHisFiles) {
                            if (delHisFile.contains("del_his-") && delHisFile.endsWith(".txt")) {
                                List<String> delHis = UpFileUtil.readTxtFileContent(delHisFile, true);
                                if (!Util.isEmpty(delHis)) {
                                    //此处只获取jar包的文件信息
                                    List<String> delHisFilter = new ArrayList<>();
                                    for (String fp : delHis) {
                                        // Keeps only the path before any colon, for example
                                        // "/WEB-INF/lib/x.jar:extra" becomes "/WEB-INF/lib/x.jar";
                                        // non-jar paths are then filtered out.
                                        fp = fp.contains(":") ? fp.substring(0, fp.indexOf(":")) : fp;
                                        delHisFilter.add(fp);
                                    }
                                    delHisFilter = delHisFilter.stream().filter(item -> item.endsWith(".jar")).collect(Collectors.toList());
                                    upfd.setDelHis(delHisFilter);
                                    break;
                                }
                            }
                        }
                    }

                    //填充版本信息
                    uplogger.info("开始填充服务版本信息（" + serverDir + "）", true);
                    // The build folder holds several front-end services, each with its own version
                    // folder, and all of them feed the same version map.
                    if (serverDir.equalsIgnoreCase("build")) {
                        //针对e10新建一级目录build，下面有多个单页面服务，每个都有一个ecology风格的version目录
                        String buildPath = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + serverDir + File.separator;
                        if (new File(buildPath).exists()) {
                            File[] frontServices = new File(buildPath).listFiles();
                            // An empty build folder adds no version data; the detail row is still
                            // saved below.
                            if (frontServices.length > 0) {
                                for (File frontService : frontServices) {
                                    if (frontService.isDirectory()) {
                                        String versionDir = frontService.getAbsolutePath() + File.separator + "version" + File.separator;
                                        fillServiceVersion(packageVersionMap, versionDir);
                                    }
                                }
                            }
                        }
                    } else {
                        String versionDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + serverDir + File.separator + "version" + File.separator;
                        fillServiceVersion(packageVersionMap, versionDir);
                    }
                    // The detail row is saved per service. The same version map object is set on
                    // the package each time, so it keeps growing across folders.
                    upfdm.insertOrUpdateInEm(upfd);
                    upg.setPackageVersionMap(packageVersionMap);
                }
                // The package row is saved once per resolved folder with the map as it stands at
                // that point.
                new UpPackageFileRepositoryImpl().insertOrUpdateInEm(upg);
            }
            //将ebuilder运行时服务的版本号扩充到每个包含eb且尚无版本信息的服务上
            if (packageVersionMap.get("weaver-ebuilder-runtime-service") != null) {
                // Servers that include eb but have no version of their own get a copy of the
                // runtime service's entry with their own server name, then the package is saved
                // again.
                for (UpServerInfo usi : upServerInfoManager.getAllServerInfos()) {
                    String serverName = usi.getServerName();
                    if (usi.getIncludeEb() == 1 && packageVersionMap.get(serverName) == null) {
                        UpPackageVersion ebServerVersion = new UpPackageVersion();
                        // Spring's BeanUtils copies property values as references, so each copy
                        // shares its version list object with the runtime service entry.
                        BeanUtils.copyProperties(packageVersionMap.get("weaver-ebuilder-runtime-service"), ebServerVersion);
                        ebServerVersion.setServerName(serverName);

                        packageVersionMap.put(serverName, ebServerVersion);
                    }
                }
                upg.setPackageVersionMap(packageVersionMap);
                new UpPackageFileRepositoryImpl().insertOrUpdateInEm(upg);
            }

            return;
        } catch (Exception e) {
            logger.error("", e);
            // Logs and rethrows unchanged, so verifyCheckCode receives this method's own messages.
            throw e;
        }
    }

    /**
     * Adds every version_*.properties file in one version folder to the map, creating an entry per
     * service the first time it is seen. Errors are logged, not thrown, so a bad folder does not
     * stop the fill.
     */
    public void fillServiceVersion(Map<String, UpPackageVersion> packageVersionMap, String versionDir) {
        try {
            // A missing or empty folder only logs and returns, leaving the map as it was.
            if (!new File(versionDir).exists() || new File(versionDir).listFiles().length == 0) {
                logger.info("=======================填充版本失败：目录" + versionDir + "不存在或缺少版本文件");
                return;
            }
            File[] versionFileNames = new File(versionDir).listFiles();
            for (File f : versionFileNames) {
                String fileName = f.getName();
                // The service name is the text between version_ and .properties, minus the last
                // underscore segment. For example, version_order-service_2.1.0.properties gives
                // order-service_2.1.0 and then order-service.
                if (fileName.startsWith("version_") && fileName.endsWith(".properties")) {
                    //填充单个文件的版本信息
                    //e.g version_weaver-ebuilder-runtime-service_xxx.properties --> weaver-ebuilder-runtime-service
                    String singleServiceName = fileName.substring("version_".length(), fileName.indexOf(".properties")).replaceAll("\\_[^_]+$", "");
                    UpPackageVersion upgVersion = null;
                    if (packageVersionMap.get(singleServiceName) == null) {
                        packageVersionMap.put(singleServiceName, new UpPackageVersion());
                    }
                    // Versions accumulate per service, so several version files for one service,
                    // including ones from different build subfolders, all end up in its list.
                    upgVersion = packageVersionMap.get(singleServiceName);
                    upgVersion.setServerName(singleServiceName);
                    upgVersion.getCurServiceVer().add(VersionUtil.pickUpVersionStr(f.getName()));
                }
            }
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /// <summary>
    /// 重命名文件或文件夹，失败则重试 maxAttempts 次, 重试间隔为 sleepMillis 毫秒
    /// </summary>
    private static void moveWithRetry(Path src, Path dst, int maxAttempts, long sleepMillis) throws IOException, InterruptedException {
        // attempt counts total tries, so maxAttempts 3 means three Files.move calls. A sleep
        // follows every failure, including the last, and an interrupted sleep throws
        // InterruptedException to the caller.
        int attempt = 0;
        IOException last = null;
        while (attempt++ < maxAttempts) {
            try {
                // Files.move without options fails when the target exists, so the caller checks
                // the target first.
                Files.move(src, dst);
                return;
            } catch (FileSystemException fse) {
                // FileSystemException is a subclass of IOException; both branches retry the same
                // way.
                last = fse;
                // 文件可能仍被占用，稍后重试
                Thread.sleep(sleepMillis);
            } catch (IOException ioe) {
                last = ioe;
                // 其他IO错误也进行重试，兼容不同平台当抛出的异常类型
                Thread.sleep(sleepMillis);
            }
        }
        // After all tries it throws an IOException that includes both paths, the last failure's
        // message and that failure as the cause.
        throw new IOException(
                "重命名目录失败（重试 " + maxAttempts + " 次后仍失败）: " + src + " -> " + dst + "。最后一次异常：" + (last == null ? "未知" : last.getMessage()),
                last
        );

    }


    /****用不到的活***/
    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject productImage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }
}
