/*
 * Decides whether a freshly installed environment qualifies for a one-time hotfix upgrade, and if
 * so downloads and registers the hotfix package so the upgrade page can take over. The single
 * instance keeps a small JSON config file holding an environment tag and a close flag. The silent
 * check combines the local rules in selfCheckNeedUpgrade with an online query before it tells the
 * front end to show the upgrade page. runUpgradeAfterInstallProcess then starts run
 * asynchronously: run exports the version snapshot, asks the remote service for a package,
 * downloads it, writes its check code and records it. The static isRunning and isRunningFinish
 * flags, the error message and a poll counter are shared with the status, cancel and download
 * code, while progress goes out over a websocket.
 */
package weaver.monitor.upgrade.microup;

import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.infracore.util.SecurityHelper;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.MD5Coder;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.domain.EnvInfoVO;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.EcologyUpListMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;
import weaver.monitor.websocket.WebSocketSender;

/**
 * 安装后升级
 */
public class UpgradeAfterInstall {

    /**
     * Shared by every log call; all messages go to the "hotfixUpgradeAfterInstall" log category.
     */
    private static final UpgradeLogger uplogger = new UpgradeLogger();
    /**
     * volatile is required for the double-checked locking in getInstance, so other threads never
     * see a partly built instance.
     */
    private static volatile UpgradeAfterInstall upgradeAfterInstall = null;

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private UpgradeAfterInstall() {
    }

    /**
     * Static sender used by sendWsMsg for every progress message, whatever instance sends it.
     */
    private static WebSocketSender webSocket = new WebSocketSender();

    /**
     * Creates the instance lazily under the class lock and loads the JSON config once, at
     * creation. If loading fails, the error is logged and the instance is still returned. The
     * static config may then be stale or null until a later method reloads it.
     */
    public static UpgradeAfterInstall getInstance() {
        if (upgradeAfterInstall == null) {
            synchronized (UpgradeAfterInstall.class) {
                if (upgradeAfterInstall == null) {
                    upgradeAfterInstall = new UpgradeAfterInstall();
                    try {
                        // Fills the static upgradeAfterInstallJson before any check runs. Every
                        // entry point calls loadUpgradeAfterInstallJson again anyway, so a failure
                        // here does not block later calls.
                        upgradeAfterInstall.loadUpgradeAfterInstallJson();
                    } catch (Exception e) {
                        log("加载升级后安装配置失败：" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
        return upgradeAfterInstall;
    }

    /**
     * Static and shared by all callers. loadUpgradeAfterInstallJson replaces it, and the close
     * paths change it and write it back to the file.
     */
    public static UpgradeAfterInstallJson upgradeAfterInstallJson = null;

    /**
     * True while a run is in progress. runUpgradeAfterInstallProcess sets it before the async task
     * starts, so a second submit sees it at once. run clears it in its finally block, cancel
     * clears it too, and downloadFile checks it to abort.
     */
    private static AtomicBoolean isRunning = new AtomicBoolean(false);

    //isRunningFinish 正在执行的过程中，用于前端获取状态，等待获取到状态为true的时候，进行页面跳转，进入升级页面
    private static AtomicBoolean isRunningFinish = new AtomicBoolean(false);

    /**
     * Location of the JSON config with the environment tag and close flag. It is read by
     * loadUpgradeAfterInstallJson and overwritten by writeFile.
     */
    private static String hotfixUpgradeAfterInstallJsonPath =
            GCONSTUClient.upgradeCenterPath + "config" + File.separator + "hotfixUpgradeAfterInstall.json";

    /**
     * 请求该接口的页面类型
     */
    private static String targetPage = "";

    /**
     * 测试基线版本
     */
    private static final String testKBVersion = "10.0.2504.01";


    /**
     * 检查是否需要进行安装后升级（静默请求）
     */
    public JSONObject checkNeedUpgradeAfterInstallSilent(HttpServletRequest request) {
        // The close setting defaults to "0". "1" returns before any file, license or network work
        // is done.
        if (UpSettingEnum.CLOSE_UPGRADEAFTERINSTALL.getPropVal("0").equals("1")) {
            //配置为不允许安装后升级的话，直接返回
            JSONObject resJsonTmp = UpHelper.failed("测试环境不允许安装后升级");
            // A showUpgradePage value of "0" tells the front end not to open the upgrade page. The
            // tips keys added below are absent on this early return.
            resJsonTmp.put("showUpgradePage", "0");
            return resJsonTmp;
        }

        // Failure results from the check lack needUpgrade and isNetConnected, so the defaults
        // below turn them into "0" and the page stays hidden.
        JSONObject resJson = checkNeedUpgradeAfterInstall(request);
        // 是否需要进行安装后升级
        String needUpgrade = Util.null2String(resJson.getString("needUpgrade"), "0");
        // 是否联网
        String isNetConnected = Util.null2String(resJson.getString("isNetConnected"), "0");
        // Logs the full check result before the running-task override below can change
        // needUpgrade.
        log("检查是否需要进行安装后升级结果为：" + JSON.toJSONString(resJson, true));
        //默认描述
        String description = "";
        // An upgrade task that has reached START_UPGRADE overrides a positive check: needUpgrade
        // is forced to "0" and the explanation stays as the description.
        if (needUpgrade.equals("1") && upTaskIsRunning()) {
            //情况：当前环境可以进行安装后升级,也满足升级条件，但当前有正在升级中的upTask任务，不能进行
            description = "虽然当前环境可以进行安装后升级,也满足升级条件，但当前有正在升级中的upTask任务，因此当前环境不进行安装后升级。";
            log(description);
            needUpgrade = "0";
        }
        // Both flags must be "1". isNetConnected becomes "1" only when the online check reported a
        // newer hotfix.
        if (needUpgrade.equals("1") && isNetConnected.equals("1")) {
            //进行安装后升级，且联网成功，并且获取到最新hotfix版本
            resJson.put("showUpgradePage", "1");

            // HTML shown as-is by the front end in the confirmation dialog.
            description = " <h2 style='text-align: center; color: #007BFF; margin-bottom: 15px;'>检测到总部已发布新的 Hotfix 版本</h2>" +
                    "<p style='font-weight:Medium; margin-left: 50px; margin-bottom: 10px;'>请确认是否需要现在升级：</p>" +
                    "<div style='font-size: 14px; color: #444; line-height: 1.8; margin-left: 50px;'>" +
                    " <p>1. 您可以选择稍后升级，通过《E10功能及版本升级申请流程》流程，申请“基线hotfix全量升级包”，在首页点击“去升级”进行升级操作。</p>" +
                    " <p>2. 您也可以选择现在升级，整个升级过程会有一定耗时，请知悉。</p>" +
                    "</div>";

        } else {
            //不需要安装后升级,不进行升级操作
            resJson.put("showUpgradePage", "0");
        }
        // The description is always set. It is empty when no override or upgrade text was chosen.
        resJson.put("description", description);
        // These two tip keys are always present but empty in the silent check.
        // runUpgradeAfterInstallProcess sets closePageTips itself.
        resJson.put("upgradeAfterInstallLaterTips", "");
        resJson.put("closePageTips", "");
        return resJson;
    }


    /**
     * synchronized so two requests cannot both pass the isRunning check before it is set. The
     * targetPage request attribute goes into the static field that sendWsMsg uses, so the most
     * recent caller's page receives the progress.
     */
    public synchronized JSONObject runUpgradeAfterInstallProcess(HttpServletRequest request) {
        String targetPage = (String) request.getAttribute("targetPage");
        this.targetPage = targetPage;
        // A repeat submit gets a success reply rather than an error, so the second click looks
        // accepted while the first run keeps going.
        if (isRunning.get()) {
            //如果正在运行中，直接返回
            return UpHelper.successed("升级程序正在进行，请勿重复提交。");
        }
        // Checked again here because an upgrade task may have started since the silent check.
        if (upTaskIsRunning()) {
            log("虽然当前环境可以进行安装后升级,也满足升级条件，但当前有正在升级中的upTask任务，因此当前环境不进行安装后升级。");
            return UpHelper.failed("当前有正在升级中的upTask任务，不进行安装后升级。");
        } else {
            //情况：当前环境可以进行安装后升级,也满足升级条件，并且没有正在升级中的upTask任务，可以进行
            isRunning.set(true);
            //异步执行
            CompletableFuture.runAsync(() -> {
                // Runs on the common async pool. The request returns at once, and run clears
                // isRunning itself when it ends.
                JSONObject result = run();
                log(result.toString());
                // Only a failed result (status 0) stores its message, which
                // getUpgradeAfterInstallStatus later shows. Success leaves runErrorMsg empty, as
                // run reset it.
                if (result.getIntValue("status") == 0) {
                    runErrorMsg = result.getString("message");
                }
            });
        }
        // Returned before run finishes. The outcome reaches the front end through websocket
        // progress and the status poll.
        JSONObject result = UpHelper.successed("升级任务已提交，请耐心等待。");
        // Confirmation text the front end shows if the user tries to close the page during the
        // run.
        result.put("closePageTips", "是否确定取消升级？取消升级并不会对系统产生任何不良影响，后续可在首页点击“去升级”进行升级操作。");
        return result;
    }

    /**
     * 测试用
     */
    public JSONObject runTest(String targetPage) {
        // Only simulates progress: the loop sends percents 2 to 99 at 100 ms intervals, 98
        // messages over about 10 seconds. It changes no flags or files and uses the given page
        // rather than the static one.
        WSMsgBody wsMsgBody = new WSMsgBody("安装后升级主程序开始", 1, targetPage);
        sendWsMsg(wsMsgBody);
        for (int i = 2; i < 100; i++) {
            try {
                // Interruptions are printed and the loop simply continues, so the simulated run
                // always completes.
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendWsMsg(wsMsgBody.change("正在执行升级任务（test:" + i + "）...", i));
        }
        return UpHelper.successed("升级任务已完成。");
    }

    /**
     * Written by the async task and read by the status poll. An empty value means no failure
     * message is known yet.
     */
    private String runErrorMsg = "";
    /**
     * Counts status polls made while nothing is running, nothing has finished and no error message
     * exists yet. It is reset after a failure is reported.
     */
    private int waitCount = 0;

    /**
     * 安装后升级主程序
     */
    public JSONObject run() {
        // Also set here so that direct callers of run block duplicate submits. The finally block
        // clears it on every return path, including early failures.
        isRunning.set(true);
        // Clears the message of any earlier failed run so the status poll cannot show a stale
        // error.
        this.runErrorMsg = "";
        try {
            // 加载升级后安装JSON配置文件
            loadUpgradeAfterInstallJson();
            // 获取环境唯一标识
            String upgradeAfterInstallTag = upgradeAfterInstallJson.getUpgradeAfterInstallTag();
            // Progress runs on a 1 to 100 scale. This one message object is reused and changed
            // through change for every later step.
            WSMsgBody wsMsgBody = new WSMsgBody("安装后升级主程序开始", (float) 1.0, this.targetPage);
            sendWsMsg(wsMsgBody);
            // 导出版本快照
            VersionExprotUtil versionExprotUtil = new VersionExprotUtil();
            String versionJsonStr = "";
            sendWsMsg(wsMsgBody.change("正在获取E10版本信息...", (float) 2.0));
            // A status of 1 means the snapshot was exported. fullpath then names the exported
            // version file that is read below.
            JSONObject exportVersionJson = versionExprotUtil.exprotSysVersionSnapWithCF(null, false);
            if (exportVersionJson.getIntValue("status") != 1) {
                String message = "获取E10版本信息失败，" + exportVersionJson.getString("message");
                return UpHelper.failed(message);
            }
            // 测试环境读取test_version.txt，否则读取导出的版本文件
            String versionTxtFullPath = "";
            // In test mode a fixed test_version.txt under the config directory replaces the
            // exported snapshot.
            if (UpSettingEnum.IS_TEST.encryptEquals("1")) {
                versionTxtFullPath = GCONSTUClient.upgradeCenterPath + File.separator + "config" + File.separator + "test_version.txt";
            } else {
                versionTxtFullPath = exportVersionJson.getString("fullpath");
            }
            // A missing file leaves versionJsonStr empty and fails at the next check with
            // "data为空". A file that exists but is blank fails here with "json为空".
            if (new File(versionTxtFullPath).exists()) {
                versionJsonStr = UpFileUtil.readJsonFile(new File(versionTxtFullPath));
                if (Util.isBlank(versionJsonStr)) {
                    return UpHelper.failed("获取E10版本信息失败，json为空");
                }
            }
            if (Util.isBlank(versionJsonStr)) {
                return UpHelper.failed("获取E10版本信息失败，data为空");
            }
            sendWsMsg(wsMsgBody.change("正在获取E10版本信息已完成，开始解析版本信息...", (float) 3.0));
            // 解析版本信息
            JSONObject versionJson = JSONObject.parseObject(versionJsonStr);
            // A null parse result counts as empty content and stops the run before any network
            // call.
            if (versionJson == null) {
                return UpHelper.failed("获取E10版本信息失败，导出的版本信息内容为空。");
            }
            // Expects data.envInfo to exist, otherwise an exception drops to the outer catch. The
            // environment tag is sent inside versionJson as well as a separate request field.
            versionJson.getJSONObject("data").getJSONObject("envInfo").put("upgradeAfterInstallTag", upgradeAfterInstallTag);
            // 联网获取基线版本hotfix升级包信息,请求总部接口获取基线版本hotfix升级包信息，进行基线hotfix的升级
            sendWsMsg(wsMsgBody.change("联网获取基线版本hotfix升级包信息,此过程需要数分钟时间，请耐心等待...", (float) 4.0));
            // Can block for up to three hours, the HTTP timeout set in geneBaseLineHotfixPatch,
            // while the remote side produces the package.
            JSONObject geneBaseLineHotfixPatchResult = geneBaseLineHotfixPatch(upgradeAfterInstallTag, versionJson);
            log("联网获取基线版本hotfix升级包信息结果：" + JSONObject.toJSONString(geneBaseLineHotfixPatchResult, true) + "\n");
            if (geneBaseLineHotfixPatchResult.getIntValue("status") != 1) {
                String message = "获取基线版本升级hotfix失败，" + geneBaseLineHotfixPatchResult.getString("message");
                return UpHelper.failed(message);
            }
            // data is the whole response body. upAttachment supplies the download URL, the
            // check-code URL, the package file name and the check code.
            JSONObject upAttachment = geneBaseLineHotfixPatchResult.getJSONObject("data").getJSONObject("upAttachment");
            String hotfixPatchUrl = upAttachment.getString("entryptFileTmpUrl");
            String codeFileTmpUrl = upAttachment.getString("codeFileTmpUrl");
            String entryptFileName = upAttachment.getString("entryptFileName");
            // 获取要升级的hotfix包的校验码
            String upgradeCheckCode = upAttachment.getString("upgradeCheckCode");
            // The URL, the check-code URL and the check code are all required. A missing value
            // aborts before any local file is deleted or written.
            if (Util.isBlank(hotfixPatchUrl)) {
                return UpHelper.failed("获取基线版本升级hotfix失败，entryptFileTmpUrl为空。");
            }
            if (Util.isBlank(codeFileTmpUrl)) {
                return UpHelper.failed("获取基线版本升级hotfix失败，codeFileTmpUrl为空。");
            }
            if (Util.isBlank(upgradeCheckCode)) {
                return UpHelper.failed("获取基线版本hotfix升级包校验码失败，upgradeCheckCode为空。");
            }
            //hotfixPatchUrl下载到GCONSTUClient.localPackage_master，并写入校验码文件
            try {
                // 清理本地已有文件
                sendWsMsg(wsMsgBody.change("开始清理本地已有文件...", (float) 5.0));
                // Empties the local package directory before the reuse check and the download, so
                // only the package for this run ends up there.
                UpFileUtil.deleteFileWithForce(GCONSTUClient.localPackage_master, false);
                sendWsMsg(wsMsgBody.change("清理本地历史文件...", (float) 10.0));
                sendWsMsg(wsMsgBody.change("尝试联网获取基线版本hotfix升级包信息成功，开始下载基线版本hotfix升级包...", (float) 15.0));
                // Reuse needs a file whose signature matches the first part of the check code.
                // Otherwise the download moves progress from the current 15 by up to 60, ending
                // near 75, which matches the next message.
                if (hotfixPacakgeAlreadyExist(entryptFileName, upgradeCheckCode)) {
                    log("本地已存在hotfix升级包:" + entryptFileName + "，无需下载。");
                } else {
                    // 下载到本地
                    downloadFile(hotfixPatchUrl, entryptFileName, GCONSTUClient.localPackage_master, wsMsgBody, 60);
                }
                // The name is appended directly to the directory path, so localPackage_master must
                // end with a separator. This check catches both the reuse path and the download
                // path.
                if (!new File(GCONSTUClient.localPackage_master + entryptFileName).exists()) {
                    return UpHelper.failed("下载基线版本hotfix升级包失败，未能正常联网获取到完整的升级包文件。");
                }
                sendWsMsg(wsMsgBody.change("下载基线版本hotfix升级包成功，开始下载基线版本校验码文件...", (float) 75.0));
                // 写入校验码文件
                FileUtils.writeStringToFile(new File(GCONSTUClient.localPackage_master + entryptFileName.replace(".wes", ".txt")),
                        upgradeCheckCode, "utf-8", false);
                // The check-code file takes the package name with ".wes" replaced by ".txt", for
                // example "a.wes" becomes "a.txt", in the same directory. It holds the whole check
                // code string.
                if (!new File(GCONSTUClient.localPackage_master + entryptFileName.replace(".wes", ".txt")).exists()) {
                    return UpHelper.failed("下载基线版本校验码文件失败，未能正常联网获取到完整的校验码文件。");
                }
                sendWsMsg(wsMsgBody.change("下载基线版本校验码文件成功", (float) 85.0));
            } catch (Exception e) {
                log("下载基线版本hotfix升级包失败：" + e.getMessage());
                return UpHelper.failed("下载基线版本hotfix升级包失败：" + e.getMessage());
            }
            // 解析基线版本hotfix升级包
            sendWsMsg(wsMsgBody.change("开始解析基线版本hotfix升级包...", (float) 90.0));
            // Used twice below, first to look up the parsed package by pgCode and then to save its
            // post-install flag.
            UpPackageFileMapper upPackageFileMapper = new UpPackageFileMapper();

            MD5Coder md5coder = new MD5Coder();
            // pgCode is the MD5 of the file's MD5 string, two hashing steps. The lookup below only
            // finds the package if parsing stored it under the same code.
            String pgCode = md5coder.getMD5ofStr(MD5Coder.fileMD5(new File(GCONSTUClient.localPackage_master + entryptFileName)));
            UpPackageFileUtil upPackageFileUtil = new UpPackageFileUtil();
            // Parses every package in the directory. The failure message below treats a missing
            // database row as "not stored", so this step is expected to record the package.
            upPackageFileUtil.getPackagesWithDir(GCONSTUClient.localPackage_master);
            UpPackageFile upg = upPackageFileMapper.getByPgCodeInEm(pgCode);
            if (upg == null) {
                String msg = "解析基线版本hotfix升级包失败，包数据未能正常入库，根据pgCode=" + pgCode + "未能找到升级包信息。";
                log(msg);
                return UpHelper.failed(msg);
            }
            //写入pgCode后校验配置文件内容
            try {
                // The properties file is created first if needed, then pgCode is written and read
                // back. A missing file or a blank read-back fails the run.
                File config = new File(GCONSTUClient.hotfixUpgradeAfterInstallConfig);
                if (!config.exists()) {
                    UpFileUtil.createNewFile(config);
                }
                PropUtil.writeProperties(GCONSTUClient.hotfixUpgradeAfterInstallConfig, "pgCode", pgCode);
                if (!config.exists()) {
                    return UpHelper.failed("写入hotfix升级包信息失败，请检查权限。");
                } else {
                    String pgCodeTemp = PropUtil.getProperties(GCONSTUClient.hotfixUpgradeAfterInstallConfig, "pgCode");
                    if (Util.isBlank(pgCodeTemp)) {
                        return UpHelper.failed("校验hotfix升级包配置信息文件失败！");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return UpHelper.failed("写入hotfix升级包配置信息文件异常，异常信息：" + e.getMessage());
            }
            //标记为安装后升级包
            upg.setUpgradeAfterInstall(1);
            upPackageFileMapper.insertOrUpdateInEm(upg);
            //结束安装后升级,跳转升级页面（由前端担负跳转，这里告知完成）
            sendWsMsg(wsMsgBody.change("开始跳转升级页面...", 100));
            // During this pause isRunning is still true, so status polls keep reporting
            // "upgrading". Only afterwards does isRunningFinish turn true.
            Thread.sleep(3000);
            isRunningFinish.set(true);
        } catch (Exception e) {
            // Any unexpected exception, such as missing data or envInfo keys, ends here.
            // isRunningFinish stays false, so the status poll treats the run as failed.
            e.printStackTrace();
            String message = "获取基线版本升级hotfix失败，但不影响当前系统。后续可以通过导出版本申请流程获取升级包，进行升级系统。[异常信息：" + e.getMessage() + "]";
            log(message);
            return UpHelper.failed(message);
        } finally {
            isRunning.set(false);
        }
        // Reached only after isRunningFinish was set. Every failure returns earlier.
        return UpHelper.successed("升级任务已完成。");
    }

    /**
     * 判断本地是否已经存在包
     */
    public boolean hotfixPacakgeAlreadyExist(String packageName, String upgradeCheckCode) {

        // Returns true only when a file with this name whose signature matches the first
        // "##"-separated part of the check code ends up in the local directory. A valid history
        // copy is copied into place when needed. Any failure answers false, so the caller
        // downloads instead.
        try {
            // A check code without "##" cannot be split into its parts, so reuse is refused at
            // once.
            if (Util.isBlank(upgradeCheckCode) || !upgradeCheckCode.contains("##")) {
                return false;
            }

            File his = new File(GCONSTUClient.historyPackage_master + packageName);
            File local = new File(GCONSTUClient.localPackage_master + packageName);
            if (!his.exists() && !local.exists()) {
                return false;
            }
            // Only codes[0], the package signature, is compared here.
            String[] codes = upgradeCheckCode.split("##");

            if (local.exists()) {
                String packageMd5 = SecurityHelper.geneMd5(local);
                // The signature encrypts the file's MD5 with a key made of a fixed prefix plus the
                // byte length. A 1024-byte file, for example, uses the prefix followed by "1024",
                // so a change in size alone gives a different signature.
                String filecode_wes = SecurityHelper.encrypt("PACKAGE_CHECK_KEY_PLACEHOLDER" + local.length(), packageMd5);
                if (codes[0].equals(filecode_wes)) {
                    //local目录校验通过,直接返回true
                    return true;
                }
                // A local copy that fails the check is deleted, so neither the history copy step
                // nor the later existence check can pick it up.
                UpFileUtil.deleteFileWithForce(local.getAbsolutePath(), false);
            }
            if (!his.exists()) {
                return false;
            }
            // Same signature rule applied to the history copy. A mismatch means the package has to
            // be downloaded.
            String packageMd5 = SecurityHelper.geneMd5(his);
            String filecode_wes = SecurityHelper.encrypt("PACKAGE_CHECK_KEY_PLACEHOLDER" + his.length(), packageMd5);
            if (!codes[0].equals(filecode_wes)) {
                return false;
            }

            // The local directory is emptied before the verified history copy goes in, so no other
            // package sits next to it.
            UpFileUtil.deleteFileWithForce(GCONSTUClient.localPackage_master, false);
            UpFileUtil.copyFile(his, local);
            if (!local.exists()) {
                return false;
            }

        } catch (Exception e) {
            // Any exception means "not present", which sends the caller to the download.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 联网获取基线版本hotfix升级包信息
     */
    public JSONObject geneBaseLineHotfixPatch(String upgradeAfterInstallTag, JSONObject versionJson) {
        // getInstance is called for its side effect before the static envInfo is read. The version
        // and customer id must both be non-blank to contact the service.
        TaskManager.getInstance();
        String sysVersion = TaskManager.envInfo.getSysVersion();
        String customerId = TaskManager.envInfo.getCustomerId();
        if (!Util.isBlank(sysVersion) && !Util.isBlank(customerId)) {
            // In test mode the fixed test version replaces the real one in both the request and
            // the nested envInfo, and maxLabel is blanked.
            if (UpSettingEnum.IS_TEST.encryptEquals("1")) {
                log("当前环境为测试环境，sysVersion=" + sysVersion + ",此次模拟测试，改为：" + testKBVersion);
                sysVersion = testKBVersion;
                versionJson.getJSONObject("data").getJSONObject("envInfo").put("sysVersion", sysVersion);
                versionJson.getJSONObject("data").getJSONObject("envInfo").put("maxLabel", "");
            }

            // Same endpoint as checkHasNewHotfixOnline. The operation field tells the two requests
            // apart.
            String fileUrl = "https://hotfix-service.example:8880/apply/cs/E10/EMonitorOperation.jsp";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customerId", customerId);
            jsonObject.put("sysVersion", sysVersion);
            jsonObject.put("upgradeAfterInstallTag", upgradeAfterInstallTag);
            jsonObject.put("operation", "geneBaseLineHotfixPatch");
            // The version snapshot travels as a JSON string nested inside the JSON body.
            jsonObject.put("versionJson", versionJson.toJSONString());
            //请求总部接口获取基线版本hotfix升级包信息
            try {
                log("请求hasBaseLineHotfixPatch，参数：" + JSON.toJSONString(jsonObject, true) + "\n");
                // A timeout of 10800000 ms equals three hours, far longer than the five seconds of
                // the online check.
                HttpResponse httpResponse = HttpUtil.createPost(fileUrl)
                        .timeout(10800000)//3小时，按需设置
                        .body(jsonObject.toJSONString(), "application/json")
                        .execute();

                // 获取响应结果
                String responseBody = httpResponse.body();
                // 显式处理 responseBody 为 null 的情况
                if (responseBody != null) {
                    // This parse only serves the log. A body that is not valid JSON is logged raw
                    // here and then makes the parse after isOk throw, which the outer catch
                    // reports as no external network.
                    try {
                        JSONObject responseBodyJSON = JSON.parseObject(responseBody);
                        log("请求hasBaseLineHotfixPatch成功，返回结果：" + JSON.toJSONString(responseBodyJSON, true) + "\n");
                    } catch (Exception e) {
                        // 解析失败，记录原始字符串
                        log("请求hasBaseLineHotfixPatch成功，但返回结果不是有效的JSON：" + responseBody);
                    }
                } else {
                    log("请求hasBaseLineHotfixPatch成功，但返回结果为空");
                }
                // An OK status with a null body is reported as the environment having no outside
                // connection.
                if (httpResponse.isOk()) {
                    if (responseBody == null) {
                        String msg = "该环境无法连接外网（请求的到返回信息为：null），如需升级当前基线的hotfix，可通过导出版本申请流程获取升级包，进行升级系统。";
                        log(msg);
                        return UpHelper.failed(msg);
                    }

                    JSONObject responseBodyJson = JSON.parseObject(responseBody);
                    // Success requires an upAttachment with a non-empty entryptFileTmpUrl. Any
                    // other body is a failure carrying the service's msg field.
                    if (responseBodyJson.containsKey("upAttachment") && !Util.isEmpty(responseBodyJson.getJSONObject("upAttachment").getString("entryptFileTmpUrl"))) {
                        JSONObject resJson = UpHelper.successed("联网获取基线版本hotfix升级包成功，有新的hotfix版本，可以进行升级。");
                        // The whole response body becomes data. run reads data.upAttachment from
                        // it.
                        resJson.put("data", responseBodyJson);
                        return resJson;
                    } else {
                        String msg = "可以访问外网，但获取结果失败。返回的信息为：" + responseBodyJson.getString("msg");
                        log(msg);
                        return UpHelper.failed(msg);
                    }
                } else {
                    String msg = "可以访问外网，但获取结果失败。httpResponse.isOk()为false";
                    log(msg);
                    return UpHelper.failed(msg);
                }
            } catch (Exception e) {
                // Every exception, including timeouts and invalid JSON, is logged in detail and
                // then reported with the general no-external-network message.
                String message = "请求hasBaseLineHotfixPatch过程中发生异常:" + e.getMessage();
                log(message);
                String defaultMsg = "该环境无法连接外网，如需升级当前基线的hotfix，可通过导出版本申请流程获取升级包，进行升级系统。";
                log(defaultMsg);
                return UpHelper.failed(defaultMsg);
            }
        } else {
            String message = "获取E10系统版本失败，没有足够条件去联网检查是否有hotfix版本(customerId="
                    + customerId + ",sysVersion=" + sysVersion + ")";
            log(message);
            return UpHelper.failed(message);
        }
    }

    /**
     * 加载升级后安装JSON配置文件
     */
    public UpgradeAfterInstallJson loadUpgradeAfterInstallJson() throws Exception {
        // If the file exists and is not empty, its content replaces the static object. If the file
        // is missing but memory still holds a tag, the file is rewritten from memory, so the tag
        // survives the file's deletion. If no tag is present after that, a new one is generated
        // and written. Errors are logged and rethrown.
        try {
            File upgradeAfterInstallJsonFile = new File(hotfixUpgradeAfterInstallJsonPath);
            if (upgradeAfterInstallJsonFile.exists()) {
                String str = UpFileUtil.readJsonFile(upgradeAfterInstallJsonFile);
                if (!Util.isEmpty(str)) {
                    JSONObject jsonObject = JSONObject.parseObject(str);
                    // A file whose parsed content has a blank tag ends up in the branch below and
                    // receives a new tag, which overwrites the file.
                    upgradeAfterInstallJson = JSON.parseObject(str, UpgradeAfterInstallJson.class);
                }
            } else if (upgradeAfterInstallJson != null
                    && !Util.isBlank(upgradeAfterInstallJson.getUpgradeAfterInstallTag())) {
                //不存在，但对象有值，说明是人为删除导致的，先写入一次
                log("未检测到hotfixUpgradeAfterInstallJson,但内存中对象有值，可能是人为删除导致，先写入一次");
                // Rewriting from memory keeps the environment tag the same even though the file
                // was deleted.
                writeFile(upgradeAfterInstallJson);
            }

            if (upgradeAfterInstallJson != null
                    && !Util.isBlank(upgradeAfterInstallJson.getUpgradeAfterInstallTag())) {
                //存在，再检测一次
                log("获取环境唯一标识upgradeAfterInstallTag成功:" + JSON.toJSONString(upgradeAfterInstallJson, true) + "\n");
            } else {
                //不存在，生成一个新的
                upgradeAfterInstallJson = new UpgradeAfterInstallJson();
                // A new random tag is created only when neither the file nor memory holds one. A
                // changed tag means the remote service sees a different environment.
                upgradeAfterInstallJson.setUpgradeAfterInstallTag(Util.getUUID());
                // 0 marks a freshly created config, as opposed to -1 in a new object and 1 once
                // the feature is closed.
                upgradeAfterInstallJson.setCloseUpgradeAfterInstall(0);
                log("首次写入环境唯一标识upgradeAfterInstallTag成功");
                // 写入文件
                writeFile(upgradeAfterInstallJson);
            }
            return upgradeAfterInstallJson;
        } catch (Exception e) {
            e.printStackTrace();
            log("获取环境唯一标识upgradeAfterInstallTag失败：" + e.getMessage());
            throw e;
        }
    }

    /**
     * Starts from a success result and adds needUpgrade and isNetConnected as "1" or "0" strings.
     * The early returns below build new failure results without those keys, so the caller defaults
     * both to "0".
     */
    private JSONObject checkNeedUpgradeAfterInstall(HttpServletRequest request) {
        JSONObject resJson = UpHelper.successed("需要升级！");
        try {
            logln("#####################开始获取环境唯一标识upgradeAfterInstallTag#####################");
            // 加载升级后安装JSON配置文件
            loadUpgradeAfterInstallJson();
            // A close flag of 1, stored by cancel, "later" or a closed config, ends the check for
            // good. Other values (-1 or 0) continue.
            if (upgradeAfterInstallJson.getCloseUpgradeAfterInstall() == 1) {
                //已经关闭过，不需要再做安装后升级
                return UpHelper.failed("安装后升级hotfix包功能已关闭，通过导出版本申请流程获取升级包，"
                        + "进行E10升级。历史记录信息为：" + upgradeAfterInstallJson.getCloseUpgradeAfterInstallMessage());
            }
            //获取联网检查所需的环境信息
            try {
                //license未提交不做安装后hotfix升级
                if (!ServiceUtil.isLoadLicense()) {
                    // Without a loaded license the check stops before any environment data is
                    // read.
                    String message = String.format("license未提交，无法进行hotfix升级，需要提交license后，才能进行hotfix升级。");
                    log(message);
                    return UpHelper.failed(message);
                }
                // Environment info is reloaded up to three times: once unconditionally, once more
                // if it is null, and once more if the version or customer id is blank.
                TaskManager.getInstance();
                TaskManager.reloadEnvInfo();//1.修复环境信息，2.获取当前环境信息
                EnvInfoVO envInfo = TaskManager.envInfo;
                if (envInfo == null) {
                    TaskManager.reloadEnvInfo();//1.修复环境信息，2.获取当前环境信息
                    envInfo = TaskManager.envInfo;
                }
                // If envInfo is still null after the second reload, the exception thrown here is
                // caught by the inner catch and reported as a failure.
                String sysVersion = envInfo.getSysVersion();
                String customerId = envInfo.getCustomerId();
                if (Util.isBlank(sysVersion) || Util.isBlank(customerId)) {
                    TaskManager.reloadEnvInfo();//1.修复环境信息，2.获取当前环境信息
                    envInfo = TaskManager.envInfo;
                    sysVersion = envInfo.getSysVersion();
                    customerId = envInfo.getCustomerId();
                    if (Util.isBlank(sysVersion) || Util.isBlank(customerId)) {
                        String message = String.format("获取E10系统版本失败，没有足够条件去联网检查是否有hotfix版本(customerId=%s, sysVersion=%s)", customerId, sysVersion);
                        log(message);
                        return UpHelper.failed(message);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                String message = "获取E10系统版本和客户信息异常，没有足够条件去联网检查是否有hotfix版本，错误信息：" + e;
                return UpHelper.failed(message);
            }
            //验证环境是否满足安装后升级条件
            JSONObject selfCheckNeedUpgradeRes = selfCheckNeedUpgrade();
            // The local check's message is copied in first. The online check overwrites it when it
            // runs.
            resJson.put("message", selfCheckNeedUpgradeRes.getString("message"));
            if (selfCheckNeedUpgradeRes.getIntValue("status") == 0) {
                //不满足安装后升级条件
                resJson.put("needUpgrade", "0");
                //设置关闭标记
                upgradeAfterInstallJson.setCloseUpgradeAfterInstall(1);
                // The close flag is set only on the in-memory object. This method writes nothing,
                // so the flag reaches the file only when a later writeFile saves the object.
                upgradeAfterInstallJson.setCloseUpgradeAfterInstallMessage(selfCheckNeedUpgradeRes.getString("message"));
            } else {
                resJson.put("needUpgrade", "1");
            }
            //不满足条件就不联网检查了，节约时间
            if (resJson.getString("needUpgrade").equals("1")) {
                //满足安装后升级条件
                JSONObject checkHasNewHotfixOnlineRes = checkHasNewHotfixOnline();
                // The online result's message replaces the local one, so the caller sees why the
                // network step passed or failed.
                resJson.put("message", checkHasNewHotfixOnlineRes.get("message"));
                // Only status 1 from the online check, meaning a newer hotfix exists, marks the
                // network as connected.
                if (checkHasNewHotfixOnlineRes.getIntValue("status") == 1) {
                    //联网成功
                    resJson.put("isNetConnected", "1");
                    //将返回结果写入resJson
                    return resJson;
                } else {
                    //联网失败
                    resJson.put("isNetConnected", "0");
                }
            }

            // Reached when the local check failed or the online check failed. In the first case
            // isNetConnected is absent, which the caller reads as "0".
            return resJson;
        } catch (Exception e) {
            e.printStackTrace();
            // The status stays success but needUpgrade may be missing, which the silent caller
            // reads as "0", so an exception never opens the upgrade page.
            resJson.put("message", "获取基线版本升级hotfix失败，但不影响当前系统。后续可以通过导出版本申请流程获取升级包，进行升级系统。");
            return resJson;
        }
    }

    /**
     * 联网检查是否有hotfix版本
     */
    private JSONObject checkHasNewHotfixOnline() {
        // A short online query that only asks whether a newer hotfix exists. The heavy package
        // request is made later by geneBaseLineHotfixPatch.
        TaskManager.getInstance();
        String sysVersion = TaskManager.envInfo.getSysVersion();
        String customerId = TaskManager.envInfo.getCustomerId();
        // The test override comes before the blank check, so in test mode a blank real version
        // still passes it. The customer id is not overridden.
        if (UpSettingEnum.IS_TEST.encryptEquals("1")) {
            log("当前环境为测试环境，sysVersion=" + sysVersion + ",此次模拟测试，改为：" + testKBVersion);
            sysVersion = testKBVersion;
        }

        if (!Util.isBlank(sysVersion) && !Util.isBlank(customerId)) {
            String fileUrl = "https://hotfix-service.example:8880/apply/cs/E10/EMonitorOperation.jsp";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customerId", customerId);
            jsonObject.put("sysVersion", sysVersion);
            jsonObject.put("operation", "hasBaseLineHotfixPatch");
            try {
                log(">>>根据基线版本" + sysVersion + "（客户ID：" + customerId + "）连外网检查是否有更新的hotfix版本，开始请求外网接口<<<");
                // A timeout of 5000 ms keeps the silent page check from stalling when the service
                // is unreachable.
                HttpResponse httpResponse = HttpUtil.createPost(fileUrl)
                        .timeout(5000)//5秒超时，按需设置
                        .body(jsonObject.toJSONString(), "application/json")
                        .execute();

                // 获取响应结果
                String responseBody = httpResponse.body();
                log("联网检查是否有hotfix版本结果：" + responseBody);
                if (httpResponse.isOk()) {
                    // A blank body with an OK status counts as a failure, so isNetConnected stays
                    // "0".
                    if (Util.isBlank(responseBody)) {
                        String message = "该环境可以连接外网，但获取结果失败。";
                        log(message);
                        return UpHelper.failed(message);
                    }
                    JSONObject resJson = JSON.parseObject(responseBody);
                    // The response must contain hasBaseLineHotfixPatch. A body without it fails
                    // even with an OK status.
                    if (!resJson.containsKey("hasBaseLineHotfixPatch")) {
                        String message = "该环境根据基线版本" + sysVersion + "连外网检查是否有更新的hotfix版本成功，但获取hasBaseLineHotfixPatch结果失败。";
                        log(message);
                        return UpHelper.failed(message);
                    }
                    // Only a true value gives status 1. false is reported as a failure so that no
                    // upgrade page is shown.
                    if (resJson.getBoolean("hasBaseLineHotfixPatch")) {
                        String message = "该环境根据系统版本" + sysVersion + "连外网检查是否有更新的hotfix版本成功，检查结果：该环境有新的hotfix版本，可以立即升级。";
                        log(message);
                        return UpHelper.successed(message);
                    } else {
                        String message = "该环境根据基线版本" + sysVersion + "连外网检查是否有更新的hotfix版本成功，检查结果：没有新的hotfix版本，不需要升级。";
                        log(message);
                        return UpHelper.failed(message);
                    }
                } else {
                    String message = "可以访问外网，但获取结果失败。";
                    log(message);
                    return UpHelper.failed(message);
                }
            } catch (Exception e) {
                String message = "请求hasBaseLineHotfixPatch过程中发生异常:" + e.getMessage();
                log(message);
                return UpHelper.failed(message);
            }

        } else {
            String message = "获取系统版本失败，没有足够条件去联网检查是否有hotfix版本(customerId="
                    + customerId + ",sysVersion=" + sysVersion + ")";
            log(message);
            return UpHelper.failed(message);
        }
    }

    /**
     * 本地判断是否需要升级(返回status为1认为需要，为0认为不需要升级)
     */
    public JSONObject selfCheckNeedUpgrade() throws Exception {
        // Applies the rules in order: container, maxLabel above 1, blank version, version below
        // 10.0.2409.01, any ecologyUpList rows, and any upgrade task past TRANSFER_PACKAGE each
        // return status 0. Otherwise it returns status 1. Test mode neutralises the label, the row
        // count and the task list.
        String sysVersion = "";
        try {
            new ServiceUtil();
            //当前环境为容器环境的话不允许升级
            if (ServiceUtil.isContainer()) {
                String message = "当前环境为容器环境，不允许做安装后升级";
                log(message);
                return UpHelper.failed(message);
            }
            // 是否要升级
            TaskManager.getInstance();
            sysVersion = TaskManager.envInfo.getSysVersion();
            if (UpSettingEnum.IS_TEST.encryptEquals("1")) {
                log("当前环境为测试环境，不需要做安装后升级,此次模拟测试，改为" + testKBVersion);
                sysVersion = testKBVersion;
            }
            //大于1 说明已经升级过
            int maxLabel =
                    Integer.parseInt(Util.null2String(TaskManager.envInfo.getMaxLabel(), "0"));
            // Test mode ignores the real label so the remaining rules can be exercised.
            if (UpSettingEnum.IS_TEST.encryptEquals("1")) {
                maxLabel = 0;
            }
            if (maxLabel > 1) {
                String message = "检测到当前环境已经升级过，最大包号为：" + maxLabel + ",不需要做安装后升级";
                log(message);
                return UpHelper.failed(message);
            }

            if (Util.isBlank(sysVersion)) {
                String message = "获取系统版本失败，没有足够条件去联网检查是否有hotfix版本";
                log(message);
                return UpHelper.failed(message);
            }
            // A negative comparison result means the version is older than the threshold, which
            // rejects it.
            if (VersionUtil.compareVersion(sysVersion, "10.0.2409.01") < 0) {
                String message = "当前系统版本为" + sysVersion + ",不需要做安装后升级";
                log(message);
                return UpHelper.failed(message);
            }
        } catch (Exception e) {
            // Errors from the checks above become a failure result. The database calls below are
            // outside this try, and their exceptions propagate to the caller.
            e.printStackTrace();
            String message = "获取基线版本升级hotfix失败异常：" + e.getMessage();
            log(message);
            return UpHelper.failed(message);
        }

        //存在安装记录，直接返回
        EcologyUpListMapper ecologyUpListMapper = new EcologyUpListMapper();
        Long ecologyUpListCount = ecologyUpListMapper.countAll();
        // Test mode treats the table as empty, after logging the real count.
        if (UpSettingEnum.IS_TEST.encryptEquals("1")) {
            log("ecologyUpList表中存在记录ecologyUpListCount=" + ecologyUpListCount
                    + "，不需要做hotfix升级，此次模拟测试，改为0");
            ecologyUpListCount = 0L;
        }
        // Any row in ecologyUpList means an upgrade was already installed, which rules out the
        // post-install upgrade.
        if (ecologyUpListCount > 0) {
            String message = "ecologyUpList表中存在记录ecologyUpListCount=" + ecologyUpListCount + "，不需要做hotfix升级";
            log(message);
            return UpHelper.failed(message);
        }
        UpTaskMapper upTaskMapper = new UpTaskMapper();
        List<UpTaskDo> upTask = upTaskMapper.getAllInEm();
        // An empty or missing upgrade history qualifies the environment at once.
        if (Util.isEmpty(upTask)) {
            String message = "历史升级记录为空，未做过升级，符合安装后hotfix升级条件，继续执行后续逻辑";
            log(message);
            return UpHelper.successed(message);
        } else {
            //历史升级记录存在时，状态未超过传输升级包步骤的仍视为符合条件
            if (UpSettingEnum.IS_TEST.encryptEquals("1")) {
                log("历史升级记录upTask不为空，此次模拟测试，改为:记录为空");
                // Test mode empties the history so the loop below always passes.
                upTask.clear();
            }
            for (UpTaskDo upTaskDo : upTask) {
                // Tasks whose status is at or before TRANSFER_PACKAGE are tolerated. The first
                // task past that step rejects the environment.
                if (Status.keyOf(upTaskDo.getStatus()).getValue() > Status.TRANSFER_PACKAGE.getValue()) {
                    //历史升级记录存在，且不是特殊情况，那就退出去
                    String message = "存在历史升级记录，不符合安装后hotfix升级条件，不满足安装后hotfix升级条件";
                    log(message);
                    return UpHelper.failed(message);
                }
            }
            //历史升级记录存在，且是特殊情况，那就继续
            String message = "存在历史升级记录，但未执行到关键步骤，符合安装后hotfix升级条件，继续执行后续逻辑";
            log(message);
            return UpHelper.successed(message);
        }
    }

    /**
     * 写入文件
     */
    public void writeFile(UpgradeAfterInstallJson jsonObject) throws Exception {
        // Creates the file if it is missing, or logs its old content if it exists. It then refuses
        // a null object or a blank tag and overwrites the file with formatted JSON stamped with
        // the current time. Every failure is thrown as an Exception with a descriptive message.
        File file = new File(hotfixUpgradeAfterInstallJsonPath);
        if (!file.exists()) {
            try {
                UpFileUtil.createNewFile(file);
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("创建hotfixUpgradeAfterInstall.json文件出现异常！" + e.getMessage());
            }
        } else {
            //如果已经存在则打印一下里面的内容，方便排查
            String str = UpFileUtil.readJsonFile(file);
            log("hotfixUpgradeAfterInstall.json文件存在，写入前，原内容为：" + str);
        }
        // Guards against a creation helper that returned without producing the file.
        if (!file.exists()) {
            String msg = "hotfixUpgradeAfterInstall.json文件创建失败，请检查具体原因！";
            log(msg);
            throw new Exception(msg);
        }
        // The content check comes after file creation. Callers always pass an object carrying a
        // tag.
        if (jsonObject == null || Util.isBlank(jsonObject.getUpgradeAfterInstallTag())) {
            String msg = "hotfixUpgradeAfterInstall.json文件写入失败，写入的内容为空或upgradeAfterInstallTag为空！";
            log(msg);
            throw new Exception(msg);
        }
        try {
            //写入文本
            jsonObject.setWriteFileTime(Util.getCurrentTimeString());
            String resultString = JSON.toJSONString(jsonObject, true);
            // Replaces the whole file with the new content rather than appending to it.
            FileUtils.write(file, resultString, "UTF-8");
            log("hotfixUpgradeAfterInstall.json文件写入成功，内容为：" + resultString);
        } catch (IOException e) {
            throw new Exception("写入hotfixUpgradeAfterInstall.json文件出现异常！" + e.getMessage());
        }
    }

    /**
     * Every message of this feature goes through here into its one log category.
     */
    public static void log(String message) {
        uplogger.writeLog("hotfixUpgradeAfterInstall", message);
    }

    /**
     * Writes a separator entry first, so each check run starts a visible block in the log.
     */
    public static void logln(String message) {
        log("=================分隔符===================\n\n\n");
        log(message);
    }

    /**
     * 发送websocket进度消息
     */
    public static ResponseEntity<String> sendWsMsg(WSMsgBody wsMsgBody) {
        // Logs the text and percent, then sends the message to the page in the static targetPage.
        // Send errors are only printed, and the reply is always 200 OK whatever the send outcome.
        try {
            log(wsMsgBody.getCurrentContent() + " 进度：" + wsMsgBody.getPercent() + "%");
            webSocket.send(wsMsgBody, targetPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseEntity.ok("MSG SEND SUCCESS");
    }

    /**
     * 获取升级中状态，并根据状态返回信息
     * 升级中：正在执行
     * 升级完成：可以跳转进入升级页面
     * 升级异常：执行过程中抛出异常
     */
    public JSONObject getUpgradeAfterInstallStatus(HttpServletRequest request) {
        // Checks in order: running, finished, and otherwise failed. The failed branch allows a
        // grace period because the async task may not have written runErrorMsg yet.
        JSONObject jsonObject = null;
        if (isRunning.get()) {
            jsonObject = UpHelper.successed("升级中...");
            jsonObject.put("finishedAndSkipUpgradePage", "0");
        } else if (isRunningFinish.get()) {
            jsonObject = UpHelper.successed("升级完成，可跳转到升级页面进行升级！");
            jsonObject.put("finishedAndSkipUpgradePage", "1");
        } else {
            // With no message yet, the first ten polls (waitCount 0 to 9) answer "waiting". The
            // eleventh poll reports the failure even without a message.
            if (Util.isBlank(this.runErrorMsg) && waitCount < 10) {
                //如果异常消息为空，并且等待次数不超过10次，那么就返回升级中，等待异常消息中
                waitCount++;
                return UpHelper.successed("升级过程中出现异常，等待异常信息中...");
            }
            String message = "升级过程中出现异常" + (Util.isBlank(this.runErrorMsg) ? "" : "【" + this.runErrorMsg + "】") +
                    "，已自动取消升级！取消升级并不会对系统有任何影响，后续通过“导出版本”拿到准确的版本文件，走流程申请的方式，更为规范的获取hotfix升级包进行升级。当前页面可直接关闭。";
            jsonObject = UpHelper.failed(message);
            jsonObject.put("finishedAndSkipUpgradePage", "0");
            // Cancelling writes the close flag, so later silent checks stop offering the upgrade.
            // It also clears both running flags.
            cancelUpgradeAfterInstall(request);
            // A percent of 0 carries the failure text to the page over the websocket as well.
            sendWsMsg(new WSMsgBody(message, 0f, this.targetPage));
            // Resets the grace counter, so a later failed run gets its own ten polls.
            waitCount = 0;
        }
        return jsonObject;
    }

    /**
     * 取消升级
     */
    public JSONObject cancelUpgradeAfterInstall(HttpServletRequest request) {
        // Clearing isRunning makes an active download throw at its next progress check, which
        // aborts run with a failure.
        isRunning.set(false);
        isRunningFinish.set(false);
        return closeUpgradeAfterInstall("用户已关闭升级窗口，升级进程已停止！");
    }

    /**
     * 关闭安装后升级
     */
    public JSONObject closeUpgradeAfterInstall(String closeReasonMessage) {
        // Reloads the config so the current tag is kept, then sets the flag to 1 with the reason
        // and writes it. If any step throws, a failure is returned and the file may still be
        // unchanged.
        try {
            // 加载升级后安装JSON配置文件
            upgradeAfterInstallJson = loadUpgradeAfterInstallJson();
            upgradeAfterInstallJson.setCloseUpgradeAfterInstall(1);
            upgradeAfterInstallJson.setCloseUpgradeAfterInstallMessage(closeReasonMessage);
            // 写入文件
            writeFile(upgradeAfterInstallJson);
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("关闭安装后升级hotfix的功能失败：" + e.getMessage());
        }
        String message = "已关闭安装后升级hotfix的功能，下次进入页面不再提示升级hotfix。关闭原因：" + closeReasonMessage;
        log(message);
        return UpHelper.successed(message);
    }

    /**
     * 根据返回的连接地址下载文件
     *
     * @param fileUrl  下载链接
     * @param fileName 保存的文件名
     * @param saveDir  本地存放目录
     * @return <b>返回文件名</b>
     * @throws Exception
     */
    public String downloadFile(
            String fileUrl, String fileName, String saveDir, WSMsgBody wsMsgBody, float basePercent) throws Exception {
        // Downloads with GET and 28800000 ms (eight-hour) connect and read timeouts. Progress is
        // reported every 500 reads, scaled into basePercent points above the percent the message
        // held at entry.
        URL url = null;
        // The entry percent is kept as the base, because wsMsgBody's own percent changes with
        // every progress message.
        float currentPercent = wsMsgBody.getPercent();
        try {
            url = new URL(fileUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpURLConnection httpConn = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {

            int responseCode = 0;
            try {
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setRequestMethod("GET");
                httpConn.setConnectTimeout(28800000);
                httpConn.setReadTimeout(28800000);
                responseCode = httpConn.getResponseCode();
            } catch (Exception e) {
                // If the first attempt throws and the URL is https, a second connection is opened
                // with the default SSL factory and hostname verifier. Other failures are rethrown.
                if (fileUrl.startsWith("https")) {
                    HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                    httpsConn.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
                    httpsConn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                    httpConn = httpsConn;
                    httpConn.setRequestMethod("GET");
                    httpConn.setConnectTimeout(28800000);
                    httpConn.setReadTimeout(28800000);
                    responseCode = httpConn.getResponseCode();
                } else {
                    throw e;
                }
            }
            // Only status 200 is accepted. Redirects and errors abort the download.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String message = "下载文件失败，响应码：" + responseCode;
                log(message);
                throw new Exception(message);
            }

            // The length is -1 when the server does not send one. progress then stays 0 and the
            // shown percent remains at the base.
            long contentLength = httpConn.getContentLengthLong();
            long bytesCopied = 0;
            int flage = 0;
            // 获取输入流
            inputStream = httpConn.getInputStream();
            // 保存文件
            String saveFilePath = saveDir + fileName;
            File dest = new File(saveFilePath);
            if (!dest.getParentFile().exists()) {
                dest.getParentFile().mkdirs();
            }
            outputStream = new FileOutputStream(saveFilePath);
            int bytesRead = -1;
            byte[] buffer = new byte[4096];
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                if (wsMsgBody.getPercent() >= 0) {
                    bytesCopied += bytesRead;
                    float progress = contentLength > 0 ? (float) bytesCopied / contentLength : 0;
                    // Example: base 15, basePercent 60 and half the bytes copied give 15 + 0.5 ×
                    // 60 = 45, rounded to two decimals.
                    float showPercent = MathUtil.floatFormat(currentPercent + progress * basePercent, 2);
                    // Every 500th read of up to 4096 bytes, at most about 2 MB, sends progress and
                    // checks isRunning. If the run was cancelled, the method throws and leaves a
                    // partial file behind.
                    if (++flage == 500) {
                        sendWsMsg(wsMsgBody.change("正在下载：" + fileName, showPercent));
                        flage = 0;
                        if (!isRunning.get()) {
                            throw new Exception("升级进程已停止，但升级未完成！下载已终止！。");
                        }
                    }
                }
                outputStream.write(buffer, 0, bytesRead);
            }

            // The streams are also closed in finally, so error paths release them too.
            outputStream.close();
            inputStream.close();
            log("文件已下载到 " + saveFilePath);
            // 返回文件名
            return fileName;

        } catch (Exception e) {
            // Every failure is rethrown wrapped with the URL, and run turns it into a failed
            // result.
            e.printStackTrace();
            throw new Exception("根据返回的连接地址下载文件失败！" + e.getMessage() + ",连接为：" + fileUrl);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            httpConn.disconnect();
        }
    }

    /**
     * Uses the same close path as a failed run, so choosing "later" also stops the prompt for
     * good.
     */
    public JSONObject upgradeAfterInstallLater(HttpServletRequest request) {
        return closeUpgradeAfterInstall("用户选择稍后升级，下次进入页面不再提示升级hotfix。");
    }

    /**
     * Mutable progress message. change updates the text and percent and returns the same object,
     * so one instance carries the whole run's progress.
     */
    public class WSMsgBody {
        private String currentContent;
        private float percent;

        public WSMsgBody(String currentContent, float percent, String targetPage) {
            this.currentContent = currentContent;
            this.percent = percent;
        }

        /**
         * Returns this, so calls can sit directly inside sendWsMsg and the caller's object keeps
         * the latest values.
         */
        public WSMsgBody change(String currentContent, float percent) {
            this.currentContent = currentContent;
            this.percent = percent;
            return this;
        }

        public String getCurrentContent() {
            return currentContent;
        }

        public void setCurrentContent(String currentContent) {
            this.currentContent = currentContent;
        }

        /**
         * downloadFile reads this both for its base percent and for its check before each progress
         * update.
         */
        public float getPercent() {
            return percent;
        }

        public void setPercent(float percent) {
            this.percent = percent;
        }

        /**
         * Serialises through the getters, giving currentContent and percent.
         */
        public String toJsonString() {
            return JSON.toJSONString(this);
        }
    }

    /**
     * 升级后安装文件对象，按需扩展
     */
    public static class UpgradeAfterInstallJson {
        /**
         * 环境唯一标识Tag
         */
        private String upgradeAfterInstallTag;
        /**
         * 关闭升级后安装，默认为-1
         */
        private int closeUpgradeAfterInstall = -1;
        /**
         * 任务ID
         */
        private String taskId;
        /**
         * pgCode
         */
        private String pgCode;
        /**
         * pgFileName
         */
        private String pgFileName;
        /**
         * 关闭升级后安装的原因说明
         */
        private String closeUpgradeAfterInstallMessage;
        /**
         * 写入文件的时间
         */
        private String writeFileTime;

        public String getUpgradeAfterInstallTag() {
            return upgradeAfterInstallTag;
        }

        public void setUpgradeAfterInstallTag(String upgradeAfterInstallTag) {
            this.upgradeAfterInstallTag = upgradeAfterInstallTag;
        }

        /**
         * -1 in a newly built object, 0 for a newly generated tag, and 1 once closed. Only 1 stops
         * checkNeedUpgradeAfterInstall.
         */
        public int getCloseUpgradeAfterInstall() {
            return closeUpgradeAfterInstall;
        }

        public void setCloseUpgradeAfterInstall(int closeUpgradeAfterInstall) {
            this.closeUpgradeAfterInstall = closeUpgradeAfterInstall;
        }

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public String getPgCode() {
            return pgCode;
        }

        public void setPgCode(String pgCode) {
            this.pgCode = pgCode;
        }

        public String getPgFileName() {
            return pgFileName;
        }

        public void setPgFileName(String pgFileName) {
            this.pgFileName = pgFileName;
        }

        /**
         * Reason text written together with the close flag and shown in the close message of later
         * checks.
         */
        public String getCloseUpgradeAfterInstallMessage() {
            return closeUpgradeAfterInstallMessage;
        }

        public void setCloseUpgradeAfterInstallMessage(String closeUpgradeAfterInstallMessage) {
            this.closeUpgradeAfterInstallMessage = closeUpgradeAfterInstallMessage;
        }

        public String getWriteFileTime() {
            return writeFileTime;
        }

        /**
         * writeFile overwrites this just before every write.
         */
        public void setWriteFileTime(String writeFileTime) {
            this.writeFileTime = writeFileTime;
        }

        /**
         * Serialises the whole object through its getters, the same fields writeFile stores.
         */
        public String toJSONString() {
            return JSON.toJSONString(this);
        }
    }

    /**
     * upTask任务是否已经开始升级
     */
    public static boolean upTaskIsRunning() {
        // getInstance is called for its side effect before the task set is read. With no tasks the
        // answer is false.
        TaskManager.getInstance();
        Set<UpTask> taskSet = TaskManager.getAllTaskByType(null);
        if (taskSet.size() > 0) {
            // Only the first element in the set's iteration order is examined, not every task.
            UpTask upTask = new ArrayList<>(taskSet).get(0);
            // Statuses at or beyond START_UPGRADE count as running. Earlier ones, such as the
            // transfer steps, do not block the post-install upgrade.
            if (upTask.getStatus().getValue() >= Status.START_UPGRADE.getValue()) {
                return true;
            }
        }
        return false;
    }

}
