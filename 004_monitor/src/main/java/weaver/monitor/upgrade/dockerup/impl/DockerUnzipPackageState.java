/*
 * Runs the Docker upgrade step that unpacks upgrade packages: unzipPackage, also reached via
 * continueExecute, does the work, the other operations return a state-mismatch failure, and
 * productImage returns null. unzipPackage walks the task's selected servers from a stored 1-based
 * index. It unzips locally through unzipPackageMaster when the process is on the monitor master
 * and posts to the host's agent otherwise. It advances the index only on success, so a retry
 * resumes at the failed server. It may then call extractAllPackageSqlsNew, which gathers script,
 * language-pack, mongodb and change-info folders into the SQL execution tree once per task.
 */
package weaver.monitor.upgrade.dockerup.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import net.lingala.zip4j.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.infracore.util.Zip4jUtil;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.upgrade.util.UpLinuxFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.VersionOverview;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.Util;

public class DockerUnzipPackageState extends DockerState {

    /**
     * Class logger for exceptions and for the extracted-script paths; most progress lines go to
     * uplogger and the task's WebSocket instead.
     */
    private static Logger logger = LogManager.getLogger(DockerUnzipPackageState.class);

    /**
     * Refused in this state. getStackTrace()[1] is the frame of the running method, so the failure
     * text names this class and createTask; every refusing method below builds its message the
     * same way.
     */
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    /**
     * Starting an upgrade is refused while this state is active, with the same mismatch failure.
     */
    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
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
    public JSONObject checkDB(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    /**
     * Synchronized on this state object, so concurrent unzip requests run one at a time. Returns
     * the first failure, which carries continue and retry prompts, or dontNeedRetryBtn when the
     * task was cancelled. Returns success only after every selected server is done and scripts are
     * extracted or skipped.
     */
    @Override
    public synchronized JSONObject unzipPackage(HttpServletRequest request) {
        // The task id arrives as a request attribute; if no task matches it, upTask is null and
        // the next dereference throws.
        String taskId = (String) request.getAttribute("taskId");
        String operationType = Util.null2String(request.getAttribute("operationType"));

        String currentOperation = "解压升级包";
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        WebSocketUtil webSocket = upTask.webSocket;
        // Normalised to "1" or "0" and forwarded to both the local unzip and the agent, where it
        // is handed to helper.checkUnzipCount.
        String closeUnzipCountCheck = UpSettingEnum.CLOSE_UNZIP_COUNT_CHECK.encryptEquals("1")?"1":"0";
        // Copied so the index-to-server mapping stays fixed for the rest of this call.
        List<String> selectedServerIds = new ArrayList(upTask.getRunningSelectServerIds());
        JSONObject obj = new JSONObject();
        List<String> unzipedMachineIds;
        int total = selectedServerIds.size();
        // The index is 1-based. A blank operationType means a fresh run from the first server;
        // otherwise the run resumes from the task's stored index. Example: three servers, stored
        // index 2 and operationType retry give i = 1, so the first server is not revisited.
        int index = Util.isBlank(operationType) ? 1 : upTask.getCurrentIndex();
        upTask.setCurrentIndex(index);
        // Reset on every call, so the first server handled after a resume unzips the public part
        // again, even if its machine was done in an earlier call.
        unzipedMachineIds = new ArrayList<>();
        // No increment in the header: i advances only after a successful server, and each failure
        // path returns, so the loop cannot spin on one server.
        for (int i = index - 1; i < total; ) {
            String serverId = selectedServerIds.get(i);
            UpProcess upProcess = upTask.getUpProcessById(serverId);
            UpServerInfo upServerInfo = upProcess.getUpServerInfo();
            String ip = upServerInfo.getMachineInfo().getIp();
            String machineId = upServerInfo.getMachineInfo().getId();
            // 按当前序号计算进度
            percent = MathUtil.floatDivide(1, total) * upTask.getPercentBase() * index +
                    upTask.getPercent();
            // percent, set just above, is floatDivide(1, total) * percentBase * index plus the
            // task's stored percent. If floatDivide(1, 4) yields 0.25, percentBase is 20 and the
            // stored percent is 40, server 2 reports 0.25*20*2+40 = 50. It is a shared field, so
            // extractAllPackageSqlsNew reports the last value set here.
            WSMsgBody wsMsgBody = buildWsMsg(upServerInfo).change(currentOperation, "开始进入解压相关处理阶段(UnzipPackage) ...", percent, index, total);
            webSocket.send(wsMsgBody, UpTask.targetPage, 2L);
            // "1" makes the unzip also handle the public part. The first server of each machine id
            // in this call gets "1", and later servers on the same machine get "0".
            String needUnzipPublic = "1";
            // 如果同机器
            if (unzipedMachineIds.contains(machineId)) {
                // 无需解压公共
                needUnzipPublic = "0";
            }
            // Set to "1" only when VersionOverview reports a weaver-i18n-upgrade-service version
            // for this server; the local unzip then inspects the extracted files to decide on a
            // restart. A lookup exception leaves "0", and the local unzip then always reports
            // needRestartServer "1".
            String checkNeedRestartServer = "0";
            try {
                if(VersionOverview.getInstance().getServerVer(serverId,"weaver-i18n-upgrade-service") != null){
                    checkNeedRestartServer = "1";
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // unzipPackageMaster reads these values back from request attributes and casts
                // index, total and percent directly, so they must be set before the call. A
                // missing one throws, and the catch below turns that into a retryable failure.
                if (1 == upProcess.getInMonitorMaster()) { // 如果在本地执行，直接解压；如果不在则发到远程执行
                    request.setAttribute("total", total);
                    request.setAttribute("index", index);
                    request.setAttribute("percent", percent);
                    request.setAttribute("currentOperation", currentOperation);
                    request.setAttribute("closeUnzipCountCheck", closeUnzipCountCheck);
                    request.setAttribute("needUnzipPublic", needUnzipPublic);
                    request.setAttribute("checkNeedRestartServer", checkNeedRestartServer);
                    obj = unzipPackageMaster(request, serverId);
                } else {
                    // The agent gets only the first upgrade package's decrypted file size and
                    // name, plus this process's package codes joined by commas. sqlupgradeDir is
                    // empty when the process has no db type.
                    Map<String, Object> requestParam = new HashMap<>();
                    requestParam.put("pgCode", Util.join(upProcess.getPgCodes().iterator(), ','));
                    requestParam.put("zipPgSize", new File(upTask.getUpgradePackages().get(0).getDecryptPgFullPath()).length());
                    requestParam.put("zipPgName", new File(upTask.getUpgradePackages().get(0).getDecryptPgFullPath()).getName());
                    requestParam.put("targetPage", Util.null2String(UpTask.targetPage));
                    requestParam.put("operationType", Util.null2String(request.getAttribute("operationType")));
                    requestParam.put("closeUnzipCountCheck",closeUnzipCountCheck);
                    requestParam.put("taskId", taskId);
                    requestParam.put("sqlupgradeDir", upProcess.getDbtype() == null? "": upProcess.getDbtype().orgindbType());
                    requestParam.put("serverId", serverId);
                    requestParam.put("total", total);
                    requestParam.put("index", index);
                    requestParam.put("currentBatch", upTask.getCurrentBatch());
                    requestParam.put("totalBatch",upTask.getSelectedServerIdsList().size());
                    requestParam.put("percent", percent);
                    requestParam.put("needUnzipPublic", needUnzipPublic);
                    requestParam.put("checkNeedRestartServer", checkNeedRestartServer);
                    requestParam.put("currentOperation", currentOperation);
                    requestParam.put("upServerInfo", upServerInfo.toJSONObject());
                    requestParam.put("useThreadTypeUpgrade", "0");
                    // Blocking POST to the agent at the server's IP with the Status.UNZIP_PACKAGE
                    // key. The agent's JSON reply becomes obj, and an empty reply becomes a
                    // failure that names the IP.
                    String resp = HttpClient.doPostSecurity(Status.UNZIP_PACKAGE.getKey(), "e-monitor-robot-upgrade", ip,
                            requestParam, 889032704, 86400000);
                    uplogger.info("resp:" + resp);
                    if(Util.isBlank(resp)){
                        obj = failed("未获取到代理解压升级包结果，解压失败,请检查代理" +  ip + "是否正常！");
                    } else {
                        // A reply that is not valid JSON makes parseObject throw, and the catch
                        // below turns that into a retryable failure.
                        obj = JSON.parseObject(resp);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
                obj = failed("解压出现异常：" + e);
                obj.put("continue", "选择继续,系统将尝试再次重新解压升级包");
                obj.put("retry", "选择重试,系统将尝试再次重新解压升级包");
                webSocket.send(wsMsgBody.change(currentOperation, "解压处理发生异常(UnzipPackage):" + e, percent, index, total), UpTask.targetPage, 2L);
            }

            try {
                // Cancellation check after each server. If the task has been removed from
                // taskManager in the meantime, the result is a failure flagged dontNeedRetryBtn
                // instead of the usual continue and retry prompts.
                if (taskManager.getUpTaskByTaskId(taskId) == null) {
                    obj = failed("当前任务:" + taskId + "已经被取消！");
                    obj.put("dontNeedRetryBtn", 1);
                    return obj;
                }
                // Success advances and stores the index so that a later continue starts on the
                // next server; at the last server the index stays equal to total. Example: with
                // total 3, a success at index 3 leaves currentIndex at 3, and i becomes 3, which
                // ends the loop.
                if (obj != null && obj.getIntValue("status") == 1) {
                    if (index != total) {
                        upTask.setCurrentIndex(++index);
                    }
                    // Only an explicit "0" clears the process's restart flag. A missing
                    // needRestartServer, as when the local restart check throws, leaves the flag
                    // untouched.
                    if(Util.null2String(obj.getString("needRestartServer")).equals("0")){
                        upProcess.setNeedRestartServer(false);
                    }
                    // Recorded so that later servers on the same machine skip the public part.
                    unzipedMachineIds.add(machineId);
                    i++;
                } else {
                    // The previous result is embedded as JSON text and the message is prefixed
                    // with the server's main info. Returning here leaves currentIndex pointing at
                    // this server.
                    obj = failed("解压处理失败,无法处理返回信息：" + obj.toJSONString());
                    obj.put("continue", "选择继续,系统将尝试再次重新解压升级包");
                    obj.put("retry", "选择重试,系统将尝试再次重新解压升级包");
                    obj.put("message", upServerInfo.getMainInfoMsg() + obj.getString("message"));
                    webSocket.send(wsMsgBody.change(currentOperation, "解压处理失败(UnzipPackage) ...", percent, index, total), UpTask.targetPage, 2L);
                    return obj;
                }
            } catch (Exception e) {
                // Exceptions in the cancellation or status handling, such as obj being null in the
                // wrapping branch, also end the call with a retryable failure.
                e.printStackTrace();
                String errorMsg = "解压补丁包出现异常：" + e.getMessage();
                uplogger.info(errorMsg);
                JSONObject resobj = failed(errorMsg);
                resobj.put("continue", "选择继续,系统将尝试再次重新解压升级包");
                resobj.put("retry", "选择重试,系统将尝试再次重新解压升级包");
                return resobj;
            }
        }

        // Read from the Docker config file, default "0". With "1" the task's percent jumps to its
        // percentBase and the call succeeds without extracting scripts.
        String skipExtractSql = Util.null2String(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "skipExtractSql"), "0");
        if ("1".equals(skipExtractSql)) {
            upTask.setPercent(upTask.getPercentBase());
            return successed("跳过备份文件");
        }
        // Scripts are extracted only under the DEFAULT policy or in batch 1, so later batches rely
        // on what batch 1 extracted. extractAllPackageSqlsNew also returns early once the task's
        // extracted flag is set.
        if(upTask.getUpPolicy() == UpPolicyEnum.DEFAULT || upTask.getCurrentBatch() == 1) {
            try {
                //解压后抽取公共脚本
                obj = extractAllPackageSqlsNew(request);
                // A non-success result is replaced by a generic failure whose message is the
                // extraction message prefixed with the master-node label.
                if (obj.getIntValue("status") != 1) {
                    JSONObject resobj = failed("抽取脚本文件失败");
                    resobj.put("continue", "选择继续,系统将尝试再次重新解压升级包");
                    resobj.put("retry", "选择重试,系统将尝试再次重新解压升级包");
                    resobj.put("message", "运维平台主节点" + Util.null2String(obj.getString("message")));
                    return resobj;
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
                JSONObject resobj = failed("抽取脚本出现异常：" + e);
                resobj.put("continue", "选择继续,系统将尝试再次重新抽取补丁包脚本");
                resobj.put("retry", "选择重试,系统将尝试再次重新抽取补丁包脚本");
                return resobj;
            }
        }
        return successed("解压成功！");
    }

    /**
     * Copies script-related folders from each package's unzip temp tree (ecology_<pgCode>) into
     * the SQL execution tree under GCONSTUClient.sqlExecuteRootPath. Runs at most once per task.
     * The extracted flag is set only after all packages and the eb step succeed, so any failure
     * lets a retry redo everything from the cleanup below. Returns the first failing count check,
     * stop request, cancellation or exception as its result.
     */
    public synchronized JSONObject extractAllPackageSqlsNew(HttpServletRequest request) throws Exception {
        String taskId = (String) request.getAttribute("taskId");
        String closeUnzipCountCheck = Util.null2String(request.getAttribute("closeUnzipCountCheck"),"0");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        // This early exit stops later batches and repeated calls from redoing a finished
        // extraction.
        if (upTask.getHasExtractAllPackageSqls()) {
            return successed("已经提取过脚本，无需再次提取");
        }
        WebSocketUtil webSocket = upTask.webSocket;
        List<UpPackageFile> packages = upTask.getUpgradePackages();
        String dbtypeDir = "";
        // Packages are put in helper.packageComparator order before the loop. The order matters
        // because every package copies into the same target folders.
        helper.packageComparator(packages,false);
        new UpDBUtils();
        // dbtypeDir is the commondb's original db type, lower-cased, mapped through DBTypeEnum to
        // a folder name, and followed by a separator. When either value is blank it stays empty,
        // and every path below then points straight at the sqlupgrade folder.
        String orgindbtype = UpDBUtils.getCommondbOrgindbtype();
        if (!Util.isBlank(orgindbtype)) {
            String filename = DBTypeEnum.getDbTypeEnumMap().get(orgindbtype.toLowerCase());
            if (!Util.isBlank(filename)) {
                dbtypeDir = filename + File.separator;
            }
        }

        // Leftovers from a previous extraction are removed first so that stale scripts do not mix
        // with this run's. old_commondb is also the copy target for commondb scripts and language
        // packs below.
        File oldPublic_sqlupgrade = new File(GCONSTUClient.sqlExecuteRootPath + File.separator + "public" + File.separator + "sqlupgrade");
        File oldPublic_config = new File(GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "config");
        File old_commondb = new File(GCONSTUClient.sqlExecuteRootPath + File.separator + "allecologysql" + File.separator + upTask.getCommondbName() + File.separator + "sqlupgrade");

        if (oldPublic_sqlupgrade.exists()) {
            UpFileUtil.deleteFileWithForce(oldPublic_sqlupgrade.getAbsolutePath(), true);
        }
        if (oldPublic_config.exists()) {
            UpFileUtil.deleteFileWithForce(oldPublic_config.getAbsolutePath(), true);
        }
        if (old_commondb.exists()) {
            UpFileUtil.deleteFileWithForce(old_commondb.getAbsolutePath(), true);
        }

        // All selected servers across batches, not only the running ones, decide which service
        // folders get extracted.
        List<String> allSelectedServerIds = new ArrayList<String>(upTask.getAllSelectServerIds());

        Set<String> updateDirs = new HashSet<>();
        // Each server adds its project name and its parent server name. A lookup failure is only
        // printed and leaves a partial set; folders missing from the set are skipped below.
        try {
            for (String serverId : allSelectedServerIds) {
                UpServerInfo usi = upServerInfoManager.getServerInfosByID(serverId).get(0);
                updateDirs.add(usi.getProjectName());
                updateDirs.add(usi.getServerNameParent());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean hasEbDirectory = false;
        // One iteration per package. Any exception not caught inside fails the whole extraction
        // with the outer message.
        for (UpPackageFile upg : packages) {
            try {
                String pgFileName = upg.getPgFileName();
                webSocket.send(new WSMsgBody().change("抽取脚本文件", "开始抽取补丁包【" + pgFileName + "】中需要升级的脚本文件", percent, 1, 1), UpTask.targetPage, 0L);
                // Opened once per package and used for every count check and for the
                // disableExecuteSql extraction below.
                ZipFile f = new ZipFile(upg.getDecryptPgFullPath());
                String zip_jarinfo = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "jarinfo";
                if (new File(zip_jarinfo).exists()) {
                    UpFileUtil.deleteFileWithForce(zip_jarinfo, true);
                }
                webSocket.send(new WSMsgBody().change("抽取public文件", "开始抽取public文件", percent, 1, 1), UpTask.targetPage, 0L);
                String zip_public_dir = upg.getRootDir() + File.separator + "public" + File.separator;
                String unzip_public_dir = GCONSTUClient.unzipVersionTempPath + "ecology" + "_" + upg.getPgCode() + File.separator + "public";
                String old_public_dir = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator;
                // This copy pattern is used throughout: the Linux copy helper first, and on any
                // exception the plain directory copy as a fallback.
                if (new File(unzip_public_dir).exists()) {
                    try {
                        UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(unzip_public_dir, old_public_dir, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        UpFileUtil.copyDirectoryToDirectory(new File(unzip_public_dir), new File(old_public_dir));
                    }
                }
                // Compares the archive's entries under the package's public/config with the copied
                // folder. A status of 0 stops the whole extraction with that result.
                JSONObject countRes = helper.checkUnzipCount(f, zip_public_dir + "config", old_public_dir + "config",closeUnzipCountCheck);
                if (countRes.getIntValue("status") == 0) {
                    return countRes;
                }
                webSocket.send(new WSMsgBody().change("抽取config配置文件", "抽取config配置文件结束" + countRes.get("message"), percent, 1, 1), UpTask.targetPage, 0L);

                countRes = helper.checkUnzipCount(f, zip_public_dir + "sqlupgrade", old_public_dir + "sqlupgrade",closeUnzipCountCheck);
                if (countRes.getIntValue("status") == 0) {
                    return countRes;
                }
                webSocket.send(new WSMsgBody().change("抽取public公共脚本", "抽取public公共脚本结束" + countRes.get("message"), percent, 1, 1), UpTask.targetPage, 0L);

                // The public sqlupgrade folder for this db type is given mode 775, and its .sql
                // files are listed once per package. The list is used below to hand public scripts
                // to each service folder.
                String executeSql_public = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "sqlupgrade" + File.separator + dbtypeDir;
                UpFileUtil.addRChmod(executeSql_public, "775");
                List<String> sqlfiles = UpFileUtil.getAllFilePath(executeSql_public, ".sql", true, false);
                // Each service folder in the package is checked for a stop request and for task
                // cancellation before any copying.
                for (String serverDir : upg.getServerDirNames()) {
                    //抽取脚本文件前 -- 判断自动升级按钮是否被停止
                    JSONObject checkJsonRes =  taskManager.beforeCheck(request,null);
                    if(checkJsonRes.getIntValue("status")==0){
                        return  checkJsonRes;
                    }
                    if (taskManager.getUpTaskByTaskId(taskId) == null) {
                        JSONObject obj = failed("当前任务:" + taskId + "已经被取消！");
                        obj.put("dontNeedRetryBtn", 1);
                        return obj;
                    }

                    // Marks the eb step below when serverDir occurs within the string
                    // weaver-ebuilder-runtime-service.
                    if ("weaver-ebuilder-runtime-service".contains(serverDir)) {
                        hasEbDirectory = true;
                    }

                    // The unzip_* paths point into the on-disk temp tree
                    // ecology_<pgCode>/<serverDir>/webapps/ROOT/WEB-INF/classes. The zip_* paths
                    // are the same relative paths inside the archive and are used only by the
                    // count checks.
                    String unzip_sqlupgrade = GCONSTUClient.unzipVersionTempPath + "ecology" + "_" + upg.getPgCode() + File.separator + serverDir
                            + File.separator + "webapps" + File.separator + "ROOT"
                            + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "sqlupgrade" + File.separator + dbtypeDir;
                    // The trailing slash lets the replace match even when dbtypeDir is empty:
                    // .../classes/sqlupgrade becomes .../classes/sqlupgrade/ and then
                    // .../classes/commondb/sqlupgrade/. With a dbtypeDir of mysql/,
                    // .../sqlupgrade/mysql/ turns into .../commondb/sqlupgrade/mysql/.
                    String unzip_commonDB = (UpFileUtil.formatLinuxPath(unzip_sqlupgrade) + "/").replace("/sqlupgrade/", "/commondb/sqlupgrade/");
                    String unzip_changeinfo = GCONSTUClient.unzipVersionTempPath + "ecology" + "_" + upg.getPgCode() + File.separator + serverDir
                            + File.separator + "change-info" + File.separator;
                    String unzip_languagepack = GCONSTUClient.unzipVersionTempPath + "ecology" + "_" + upg.getPgCode() + File.separator + serverDir
                            + File.separator + "webapps" + File.separator + "ROOT"
                            + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "languagepack";
                    String unzip_mongodb = GCONSTUClient.unzipVersionTempPath + "ecology" + "_" + upg.getPgCode() + File.separator + serverDir
                            + File.separator + "webapps" + File.separator + "ROOT"
                            + File.separator + "WEB-INF" + File.separator + "classes" + File.separator
                            + "nosqldb" + File.separator + "sqlupgrade" + File.separator + "mongodb";


                    String zip_sqlupgrade = "ecology" + File.separator + serverDir + File.separator + "webapps" + File.separator + "ROOT"
                            + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "sqlupgrade" + File.separator + dbtypeDir;
                    String zip_commonDB = (UpFileUtil.formatLinuxPath(zip_sqlupgrade) + "/").replace("/sqlupgrade/", "/commondb/sqlupgrade/");
                    String zip_languagepack = "ecology" + File.separator + serverDir + File.separator + "webapps" + File.separator + "ROOT"
                            + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "languagepack";
                    String zip_mongodb = "ecology" + File.separator + serverDir + File.separator + "webapps" + File.separator + "ROOT"
                            + File.separator + "WEB-INF" + File.separator + "classes" + File.separator
                            + "nosqldb" + File.separator + "sqlupgrade" + File.separator + "mongodb";
                    try {
                        // Only service folders in this upgrade are extracted. public, which is
                        // handled above, and build are excluded, and folders not in updateDirs are
                        // logged and skipped.
                        if (!serverDir.equalsIgnoreCase("public") && !"build".equals(serverDir) && updateDirs.contains(serverDir)) {
                            // The service's sqlupgrade target is cleared on every package that
                            // reaches this point. It is refilled, under its dbtypeDir subfolder,
                            // only if this package's temp tree has the folder.
                            File old_sqlupgrade = new File(GCONSTUClient.sqlExecuteRootPath + upg.getRootDir() + File.separator + serverDir + File.separator + "sqlupgrade");
                            if (old_sqlupgrade.exists()) {
                                UpFileUtil.deleteFileWithForce(old_sqlupgrade.getAbsolutePath(), true);
                            }
                            if (new File(unzip_sqlupgrade).exists()) {
                                try {
                                    UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(unzip_sqlupgrade, old_sqlupgrade.getAbsolutePath() + File.separator + dbtypeDir, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    UpFileUtil.copyDirectoryToDirectory(new File(unzip_sqlupgrade), new File(old_sqlupgrade.getAbsolutePath() + File.separator + dbtypeDir));
                                }
                                countRes = helper.checkUnzipCount(f, zip_sqlupgrade, old_sqlupgrade.getAbsolutePath() + File.separator + dbtypeDir,closeUnzipCountCheck);
                                if (countRes.getIntValue("status") == 0) {
                                    return countRes;
                                }
                                webSocket.send(new WSMsgBody().change("抽取脚本文件", "抽取目录" + serverDir + "（sqlupgrade）文件结束" + countRes.get("message"), percent, 1, 1), UpTask.targetPage, 0L);
                            }
                            // commondb scripts of all services collect in the shared old_commondb
                            // folder, which is not cleared per service or per package.
                            if (new File(unzip_commonDB).exists()) {
                                try {
                                    UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(unzip_commonDB, old_commondb.getAbsolutePath() + File.separator + dbtypeDir, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    UpFileUtil.copyDirectoryToDirectory(new File(unzip_commonDB), new File(old_commondb.getAbsolutePath() + File.separator + dbtypeDir));
                                }
                                // This count check compares the archive path with the temp folder
                                // the commondb scripts were copied from.
                                countRes = helper.checkUnzipCount(f, zip_commonDB, unzip_commonDB,closeUnzipCountCheck);
                                if (countRes.getIntValue("status") == 0) {
                                    return countRes;
                                }
                                webSocket.send(new WSMsgBody().change("抽取脚本文件", "抽取目录" + serverDir + "（commondb）文件结束" + countRes.get("message"), percent, 1, 1), UpTask.targetPage, 0L);
                            }
                            // Each language-pack subfolder contributes only its dbtypeDir part,
                            // copied into old_commondb/<dbtypeDir>/languagepack/<subfolder name>.
                            // The fallback copy here does not print the exception.
                            if (new File(unzip_languagepack).exists()) {
                                List<String> languagepackSubDir = UpFileUtil.getDirsNameUnderDirectory(unzip_languagepack, false);
                                if (!Util.isEmpty(languagepackSubDir)) {
                                    for (String subDir : languagepackSubDir) {
                                        String subDirName = new File(subDir).getName();
                                        String subDir_fullpath = subDir + File.separator + dbtypeDir;
                                        try {
                                            UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(subDir_fullpath, old_commondb.getAbsolutePath() + File.separator + dbtypeDir + File.separator + "languagepack" + File.separator + subDirName, null);
                                        } catch (Exception e) {
                                            UpFileUtil.copyDirectoryToDirectory(new File(subDir_fullpath), new File(old_commondb.getAbsolutePath() + File.separator + dbtypeDir + File.separator + "languagepack" + File.separator + subDirName));
                                        }
                                    }
                                }
                                countRes = helper.checkUnzipCount(f, zip_languagepack, unzip_languagepack,closeUnzipCountCheck);
                                if (countRes.getIntValue("status") == 0) {
                                    return countRes;
                                }
                                webSocket.send(new WSMsgBody().change("抽取脚本文件", "抽取目录" + serverDir + "（languagepack）文件结束" + countRes.get("message"), percent, 1, 1), UpTask.targetPage, 0L);
                            }
                            // mongodb scripts take no dbtypeDir. The target is cleared and
                            // refilled from nosqldb/sqlupgrade/mongodb.
                            File old_mongodb = new File(GCONSTUClient.sqlExecuteRootPath
                                    + upg.getRootDir() + File.separator + serverDir
                                    + File.separator + "nosqldb" + File.separator
                                    + "sqlupgrade" + File.separator + "mongodb");
                            if (old_mongodb.exists()) {
                                UpFileUtil.deleteFileWithForce(old_mongodb.getAbsolutePath(), true);
                            }
                            if (new File(unzip_mongodb).exists()) {
                                try {
                                    UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(unzip_mongodb, old_mongodb.getAbsolutePath(), null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    UpFileUtil.copyDirectoryToDirectory(new File(unzip_mongodb), new File(old_mongodb.getAbsolutePath()));
                                }
                                countRes = helper.checkUnzipCount(f, zip_mongodb, old_mongodb.getAbsolutePath(),closeUnzipCountCheck);
                                if (countRes.getIntValue("status") == 0) {
                                    return countRes;
                                }
                                webSocket.send(new WSMsgBody().change("抽取脚本文件", "抽取目录" + serverDir + "（mongodb）文件结束" + countRes.get("message"), percent, 1, 1), UpTask.targetPage, 0L);
                            }
                            // change-info is copied without a count check.
                            if (new File(unzip_changeinfo).exists()) {
                                try {
                                    UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(unzip_changeinfo, GCONSTUClient.sqlExecuteRootPath
                                            + upg.getRootDir() + File.separator + serverDir
                                            + File.separator + "change-info", null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    UpFileUtil.copyDirectoryToDirectory(new File(unzip_changeinfo), new File(GCONSTUClient.sqlExecuteRootPath
                                            + upg.getRootDir() + File.separator + serverDir
                                            + File.separator + "change-info"));
                                }
                            }
                            // Public scripts whose Linux-style path contains _<serverDir>_ are
                            // copied into ecology/<serverDir>/, keeping the path from sqlupgrade
                            // onward. An existing file is never overwritten, so the first package
                            // to supply a name keeps it. Example: for folder svc,
                            // .../public/sqlupgrade/mysql/a_svc_up.sql goes to
                            // <root>ecology/svc/sqlupgrade/mysql/a_svc_up.sql.
                            for (String sqlfileStr : sqlfiles) {
                                if (UpFileUtil.formatLinuxPath(sqlfileStr).contains("_" + serverDir + "_")) {
                                    File sqlfile = new File(sqlfileStr);
                                    if (sqlfile.exists()) {
                                        File sqlfile_target = new File(GCONSTUClient.sqlExecuteRootPath + "ecology" + File.separator + serverDir + File.separator +
                                                sqlfileStr.substring(sqlfileStr.indexOf("sqlupgrade")));
                                        if (!sqlfile_target.exists()) {
                                            UpFileUtil.copyFile(sqlfile, sqlfile_target);
                                        }
                                    }
                                }
                            }
                            // With disableExecuteSql "1", the scripts are also collected into a
                            // post-upgrade configuration folder. Its name, the label plus a
                            // yyyyMMddHHmmss stamp, is fixed the first time and stored on the
                            // task, so later packages and folders reuse it.
                            String disableExecuteSql = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "disableExecuteSql"), "");
                            if("1".equals(disableExecuteSql)){
                                String lable = upg.getLable();
                                String configPath;
                                if(StrUtil.isEmpty(upTask.getConfigFilePath())){
                                    configPath  = ConfigPath.POST_UPGRADE_CONFIGURATION_FILE + lable + "_" + DateUtil.format(new Date(), "yyyyMMddHHmmss");
                                    upTask.setConfigFilePath(configPath);
                                }else {
                                    configPath = upTask.getConfigFilePath();
                                }

                                // Runs once per qualifying service folder, each time for every
                                // selected server; servers without a main db are skipped. commondb
                                // scripts go to sql/commondb/<serverName> and sqlupgrade scripts
                                // to sql/<mainDb>/<serverName>. For mainDb eteams, the sqlupgrade
                                // scripts go into the commondb folder instead.
                                for (String serverId : allSelectedServerIds) {
                                    UpServerInfo upServerInfo = upServerInfoManager.getServerInfosByID(serverId).get(0);
                                    String mainDb = upServerInfo.getMainDb();
                                    String serverName = upServerInfo.getServerName();
                                    String projectName = upServerInfo.getProjectName();

                                    // These archive paths use each server's project name, not the
                                    // current serverDir.
                                    String path_sqlupgrade = "ecology" + File.separator + projectName + File.separator + "webapps" + File.separator + "ROOT"
                                            + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "sqlupgrade" + File.separator + dbtypeDir;
                                    String path_commonDB = (UpFileUtil.formatLinuxPath(path_sqlupgrade) + "/").replace("/sqlupgrade/", "/commondb/sqlupgrade/");

                                    if(StrUtil.isEmpty(mainDb)){
                                        continue;
                                    }
                                    String commondbPath = configPath + File.separator + "sql" + File.separator + "commondb" + File.separator + serverName;
                                    String sqlupgradePath = configPath + File.separator + "sql" + File.separator + mainDb + File.separator + serverName;

                                    FileUtil.mkdir(commondbPath);
                                    logger.info("抽取脚本文件:"+commondbPath);
                                    Zip4jUtil.extractFile(f, path_commonDB, commondbPath, "commondb");
                                    if("eteams".equalsIgnoreCase(mainDb)){
                                        Zip4jUtil.extractFile(f, path_sqlupgrade, commondbPath, "sqlupgrade");
                                    }else {
                                        FileUtil.mkdir(sqlupgradePath);
                                        logger.info("抽取脚本文件:"+sqlupgradePath);
                                        Zip4jUtil.extractFile(f, path_sqlupgrade, sqlupgradePath, "sqlupgrade");
                                    }

                                    // The two loops walk each output folder recursively and move
                                    // every file whose name ends in sql up into that folder
                                    // itself, overwriting files with the same name. The leftover
                                    // commondb and sqlupgrade subfolders are then deleted.
                                    FileUtil.loopFiles(commondbPath,aFile -> {
                                        if (aFile.getName().endsWith("sql")) {
                                            FileUtil.move(aFile, new File(commondbPath), true);
                                        }
                                        return true;
                                    });

                                    FileUtil.loopFiles(sqlupgradePath,aFile -> {
                                        if (aFile.getName().endsWith("sql")) {
                                            FileUtil.move(aFile, new File(sqlupgradePath), true);
                                        }
                                        return true;
                                    });

                                    File commondbDelFile = new File(commondbPath + File.separator + "commondb");
                                    File sqlupgradeDelFile = new File(sqlupgradePath + File.separator + "sqlupgrade");

                                    if(commondbDelFile.exists()){FileUtil.del(commondbDelFile);};
                                    if(sqlupgradeDelFile.exists()){FileUtil.del(sqlupgradeDelFile);};
                                }

                                // commondb scripts named in the eteams init list, read as UTF-8
                                // with one file name per line, are deleted from every server
                                // folder under sql/commondb. A missing list file means nothing is
                                // removed.
                                String commonSqlPath = configPath + File.separator + "sql" + File.separator + "commondb" ;
                                String whiteListPath = ConfigPath.EMONITOR_ROOT_PATH + "ecology" + File.separator + "data" + File.separator;
                                String commonDbWhiteList = whiteListPath + "eteams" + File.separator + "datainit" + File.separator + "config" + File.separator + "initSqlList_Mysql.txt";
                                if (FileUtil.exist(commonDbWhiteList)) {
                                    List<String> ignoreSql = FileUtil.readUtf8Lines(commonDbWhiteList);

                                    // 删除白名单中列出的commondb脚本
                                    List<File> fileList = FileUtil.loopFiles(commonSqlPath);
                                    for (File file : fileList) {
                                        String name = file.getName();
                                        if (ignoreSql.contains(name)) {
                                            FileUtil.del(file);
                                        }
                                    }
                                }

                                String e10SqlPath = configPath + File.separator + "sql" + File.separator + "ecology" ;

                                // Every entry under the data folder whose name contains neither im
                                // nor eteams supplies its own list, found by putting the entry
                                // name in place of eteams in the eteams list path. Names in that
                                // list are deleted from sql/ecology. Example: entry hr gives
                                // .../data/hr/datainit/config/initSqlList_Mysql.txt. A missing
                                // data folder gives no entries.
                                File[] e10WhiteDirs = new File(whiteListPath).listFiles(pathname -> {
                                    if (!pathname.getName().contains("im") && !pathname.getName().contains("eteams")) {
                                        return true;
                                    }
                                    return false;
                                });
                                List<File> e10whiteList = e10WhiteDirs == null ? new ArrayList<>() : Arrays.asList(e10WhiteDirs);

                                for (File file : e10whiteList) {

                                    String name = file.getName();
                                    String e10whitePath = commonDbWhiteList.replace("eteams", name);
                                    if(FileUtil.exist(e10whitePath)){
                                        List<String> e10IgnoreSql = FileUtil.readUtf8Lines(e10whitePath);

                                        // 删除白名单中列出的ecology脚本
                                        List<File> e10SqlList = FileUtil.loopFiles(e10SqlPath);
                                        for (File aFile : e10SqlList) {
                                            String sqlName = aFile.getName();
                                            if (e10IgnoreSql.contains(sqlName)) {
                                                FileUtil.del(aFile);
                                            }
                                        }
                                    }
                                }
                            }

                        } else {
                            uplogger.info("抽取脚本文件，目录" + serverDir + "不在本次升级范围内，不做抽取动作", true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("", e);
                        return failed("补丁包抽取脚本文件失败,请确认补丁包:" + pgFileName + "是否正常!错误信息：" + e);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return failed("解压升级包失败!" + e);
            }
        }//end for pg

        try {
            // Eb scripts reach ecology/weaver-ebuilder-runtime-service/sqlupgrade through the
            // public-script copy above. They are then copied to the project folder of every
            // process in the task marked includeEb, and each target is cleared first.
            if (hasEbDirectory) {
                String ebSqlexecuteDir_source = GCONSTUClient.sqlExecuteRootPath + "ecology" + File.separator + "weaver-ebuilder-runtime-service" + File.separator + "sqlupgrade";
                if (new File(ebSqlexecuteDir_source).exists()) {
                    Iterator<UpProcess> iterator = upTask.getUpProcessMap().values().iterator();
                    Set<String> ebProjectNames = new HashSet<>();
                    while (iterator.hasNext()) {
                        UpProcess upProcess = iterator.next();
                        UpServerInfo upServerInfo = upProcess.getUpServerInfo();
                        if (upServerInfo.getIncludeEb() == 1) {
                            ebProjectNames.add(upServerInfo.getProjectName());
                        }
                    }

                    // If no process is marked as including eb, nothing is copied and the page is
                    // told so instead.
                    if (!Util.isEmpty(ebProjectNames)) {
                        for (String ebProjectName : ebProjectNames) {
                            File ebSqlexecuteDir_target = new File(GCONSTUClient.sqlExecuteRootPath + "ecology" + File.separator + ebProjectName + File.separator + "sqlupgrade");
                            if (ebSqlexecuteDir_target.exists()) {
                                UpFileUtil.deleteFileWithForce(ebSqlexecuteDir_target.getAbsolutePath(), true);
                            }
                            try {
                                webSocket.send(new WSMsgBody().change("抽取脚本文件", "开始抽取eb服务：" + ebProjectName + "的脚本文件", percent, 1, 1), UpTask.targetPage, 0L);
                                UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(ebSqlexecuteDir_source, ebSqlexecuteDir_target.getAbsolutePath(), null);
                                webSocket.send(new WSMsgBody().change("抽取脚本文件", "抽取eb服务：" + ebProjectName + "的脚本文件完成", percent, 1, 1), UpTask.targetPage, 0L);
                            } catch (Exception e) {
                                e.printStackTrace();
                                UpFileUtil.copyDirectoryToDirectory(new File(ebSqlexecuteDir_source), ebSqlexecuteDir_target);
                            }
                        }
                    } else {
                        webSocket.send(new WSMsgBody().change("抽取脚本文件", "本次升级涉及到eb服务，但没有发现eb服务sql脚本，不进行抽取动作", percent, 1, 1), UpTask.targetPage, 0L);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed("抽取EB服务脚本出现异常：" + e);
        }
        // Set only here, after all copying has succeeded, so the early return at the top is taken
        // only after a complete extraction.
        upTask.setHasExtractAllPackageSqls(true);
        return successed("抽取脚本文件成功！");
    }

    /**
     * Unzips locally for one server on the monitor master. It reads its parameters from request
     * attributes set by unzipPackage, verifies the packages, empties the server's temp folder and
     * extracts each of this process's packages. It then decides whether the service needs a
     * restart. Returns the first failure; a success carries needRestartServer unless that check
     * throws.
     */
    private synchronized JSONObject unzipPackageMaster(HttpServletRequest request, String serverId) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        UpProcess upProcess = upTask.getUpProcessById(serverId);
        String operationType = Util.null2String(request.getAttribute("operationType"));
        String currentOperation = Util.null2String(request.getAttribute("currentOperation"));
        String closeUnzipCountCheck = Util.null2String(request.getAttribute("closeUnzipCountCheck"));
        String checkNeedRestartServer = Util.null2String(request.getAttribute("checkNeedRestartServer"));
        // These are unboxing casts: a missing index, total or percent attribute throws here,
        // outside the try, and the exception reaches the caller's catch.
        int index = (int) request.getAttribute("index");
        int total = (int) request.getAttribute("total");
        float percent = (float) request.getAttribute("percent");

        //需要返回给客户端的消息采用此对象
        WebSocketUtil webSocket = upTask.webSocket;
        UpServerInfo upServerInfo = upProcess.getUpServerInfo();
        WSMsgBody wsMsgBody = buildWsMsg(upServerInfo);
        String unzipTempPath;
        try {
            // The temp folder is per server and comes from
            // GCONSTUClient.getUnzipTempPath(serverId).
            unzipTempPath = GCONSTUClient.getUnzipTempPath(serverId);
            webSocket.send(wsMsgBody.change(currentOperation, "开始校验补丁包", percent, index, total), UpTask.targetPage, 20L);
            // helper.verifyPackage checks the task's packages before anything is deleted; on
            // status 0 its message is returned as the failure.
            JSONObject json = helper.verifyPackage(taskId);
            if (json.getIntValue("status") == 0) {
                return failed(json.getString("message"));
            }
            webSocket.send(wsMsgBody.change(currentOperation, upServerInfo.getMainInfoMsg() + "主节点开始检查并清理历史升级临时文件", percent, index, total), UpTask.targetPage, 20L);
            //检查、清理临时目录下文件
            try {
                // The folder is force-deleted, recreated and must then be empty. If mkdirs fails,
                // list() returns null, and the resulting exception becomes the cleanup failure
                // below.
                UpFileUtil.deleteFileWithForce(unzipTempPath, true);

                File unzipTemp = new File(unzipTempPath);
                unzipTemp.mkdirs();
                if (unzipTemp.list().length > 0) {
                    return failed("目录" + unzipTemp.getPath() + "下存在无法删除的文件,请检查并手动删除!");
                }
                webSocket.send(wsMsgBody.change(currentOperation, "检查并清理历史升级临时文件完成", percent, index, total), UpTask.targetPage, 20L);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
                return failed("清空临时目录：" + unzipTempPath + "出现异常!" + e.getMessage());
            }
            List<UpPackageFile> packages = upTask.getUpgradePackages();
            helper.packageComparator(packages,false);
            // Only packages whose pgCode belongs to this process are unzipped, in comparator
            // order, all into the same temp folder.
            for (UpPackageFile upPackage : packages) {
                if (!upProcess.getPgCodes().contains(upPackage.getPgCode())) {
                    continue;
                }
                String pgFileName = upPackage.getPgFileName();
                String decryptPackageFullPath = upPackage.getDecryptPgFullPath();
                String projectName = upServerInfo.getProjectName();
                // A server that includes eb takes its content from the package's
                // weaver-ebuilder-runtime-service folder. After extraction that folder is renamed
                // to the server's own project name.
                if (upServerInfo.getIncludeEb() == 1) {
                    //如果服务包含eb服务，需要将目录替换成weaver-ebuilder-runtime-service
                    projectName = "weaver-ebuilder-runtime-service";
                }
                try {
                    if (!new File(decryptPackageFullPath).exists()) {
                        return failed("文件【" + decryptPackageFullPath + "】不存在，可能传输后文件名乱码无法获取或者传输补丁包失败，请检查！");
                    }
                    uplogger.info("==解压升级包:" + decryptPackageFullPath);
                    if ("retry".equals(operationType)) {
                        webSocket.send(wsMsgBody.change(currentOperation, "正在尝试重新解压升级包" + pgFileName, percent, index, total), UpTask.targetPage, 20L);
                    } else if ("continue".equals(operationType)) {
                        webSocket.send(wsMsgBody.change(currentOperation, "文件无法跳过，已自动尝试重新解压升级包" + pgFileName, percent, index, total), UpTask.targetPage, 20L);
                    } else {
                        webSocket.send(wsMsgBody.change(currentOperation, "开始解压升级包" + pgFileName, percent, index, total), UpTask.targetPage, 20L);
                    }

                    try {
                        // Fails early when the archive has no entries under the package root
                        // folder for this project, so the server is reported instead of being
                        // given an empty unzip.
                        if (Zip4jUtil.getFilesNameUnderDirectory(decryptPackageFullPath, upPackage.getRootDir() + File.separator + projectName, true).size() == 0) {
                            String msg = "升级包:" + upPackage.getPgFileName() + "中,未找到服务:" + upServerInfo.getServerName() + "对应升级内容" + projectName + ",无法进行解压";
                            webSocket.send(wsMsgBody.change(currentOperation, msg, percent, index, total), UpTask.targetPage, 20L);
                            return failed("解压升级包【" + pgFileName + "】失败!" + msg);
                        }

                        // Entry names are read as UTF-8 first. If extraction throws, a second
                        // handle that reads names as GBK retries the same folder.
                        ZipFile f = new ZipFile(decryptPackageFullPath);
                        f.setCharset(Charset.forName("UTF-8"));
                        try {
                            String fromDir = "ecology" + "/" + projectName + "/";
                            webSocket.send(wsMsgBody.change(currentOperation, "正在解压【" + pgFileName + "】文件：" + fromDir, percent, index, total), UpTask.targetPage, 20L);
                            try {
                                f.extractFile(fromDir, unzipTempPath);
                            } catch (Exception e) {
                                e.printStackTrace();

                                ZipFile zipFile_tmp = new ZipFile(decryptPackageFullPath);
                                zipFile_tmp.setCharset(Charset.forName("GBK"));
                                zipFile_tmp.extractFile(fromDir, unzipTempPath);
                            }
                            // Counts the extracted entries under ecology/<project>/ against the
                            // temp folder; a status of 0 is returned as is.
                            JSONObject checkCountRes = helper.checkUnzipCount(f, fromDir, unzipTempPath,closeUnzipCountCheck);
                            if (checkCountRes.getIntValue("status") == 0) {
                                return checkCountRes;
                            }
                            if (upServerInfo.getIncludeEb() == 1) {//如果有eb服务，把升级包的目录重命名
                                // 软件升级包的eb服务目录使用环境目录
                                UpFileUtil.renameFile(unzipTempPath + "ecology" + File.separator + projectName
                                        , unzipTempPath + "ecology" + File.separator + upServerInfo.getProjectName());
                            }
                            uplogger.info(checkCountRes.getString("message"));
                            // 清理不需要的文件
                            List<String> unnecessarySqlfileDirs = new ArrayList<>();
                            // sqlupgrade, languagepack and commondb under classes are removed from
                            // this temp copy. Script folders are gathered separately by
                            // extractAllPackageSqlsNew.
                            String basePath = UpFileUtil.formatLinuxPath(unzipTempPath + "ecology/" + upServerInfo.getProjectName()+ "/webapps/ROOT/WEB-INF/classes/");

                            unnecessarySqlfileDirs.add(basePath + "sqlupgrade");
                            unnecessarySqlfileDirs.add(basePath + "languagepack");
                            unnecessarySqlfileDirs.add(basePath + "commondb");
                            for (String dir : unnecessarySqlfileDirs) {
                                File fileDir = new File(dir);
                                if (fileDir.exists()) {
                                    UpFileUtil.deleteFileWithForce(dir, true);
                                }
                            }
                            try {
                                // A chmod failure is only printed and does not fail the unzip.
                                UpFileUtil.addRChmod(unzipTempPath, "775");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error("", e);
                            return failed("解压升级包【" + pgFileName + "】异常 !" + e.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("", e);
                        return failed("解压升级包【" + pgFileName + "】失败!" + e.getMessage());
                    }
                    uplogger.info(upServerInfo.getMainInfoMsg() + "==解压结束,解压后路径:" + unzipTempPath);
                    webSocket.send(wsMsgBody.change(currentOperation, upServerInfo.getMainInfoMsg() + "解压升级包完成", percent, index, total), UpTask.targetPage, 20L);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("", e);
                    return failed("解压升级包【" + pgFileName + "】出现异常，错误信息：" + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return failed("解压升级包出现异常，异常信息：" + e.getMessage());
        }
        // Cancellation check after all packages; a cancelled task gets no retry button.
        if (taskManager.getUpTaskByTaskId(taskId) == null) {
            JSONObject cancleObj = failed("当前任务:" + taskId + "已经被取消！");
            cancleObj.put("dontNeedRetryBtn", 1);
            return cancleObj;
        }
        // 升级后解压完成,检查是否需要重启对应服务,只有包含 weaver-i18n-upgrade-service 模块才判断
        JSONObject resJson = successed("解压成功!");
        try {
            // Any .jar or .class file under the service's webapps means "1". Otherwise the files
            // counted are those not ending in _up.sql, _ver.sql or 05.sql and without 05_ in their
            // name; no such files, or no files at all, means "0". Example: a_up.sql and b_ver.sql
            // give "0"; a_up.sql and readme.txt give "1" with one file listed.
            if("1".equals(checkNeedRestartServer)){
                List<String> allfiles = UpFileUtil.getAllFilePath(unzipTempPath + "ecology" + File.separator + upServerInfo.getProjectName() + File.separator + "webapps", "");
                // 有jar包说明需要重启
                if(allfiles.stream().anyMatch(s ->  s.endsWith(".jar") || s.endsWith(".class"))){
                    resJson.put("needRestartServer","1");
                }else{
                    // I18N补丁包且后缀不是  *_up.sql,*_ver.sql,*05.sql  才需要重启
                    List<String> filteredList = allfiles.stream()
                            .filter(s -> !s.endsWith("_up.sql") && !s.endsWith("_ver.sql") && !s.endsWith("05.sql") && !new File(s).getName().contains("05_"))
                            .collect(java.util.stream.Collectors.toList());
                    String msg = "";
                    if(Util.isEmpty(allfiles) || filteredList.size() == 0){
                        resJson.put("needRestartServer","0");
                        msg = "当前服务仅包含i18n相关脚本文件，无需重启!";
                    }else {
                        resJson.put("needRestartServer","1");
                        // Lists of more than ten files are cut to a sublist followed by a trailing
                        // marker in the message.
                        msg =  "当前服务除了包含i18n相关脚本文件外，还包含其他"+ filteredList.size() + "个文件，需要重启！包含文件：" +
                                (filteredList.size() > 10? filteredList.subList(0, 9) + "等..." : filteredList );
                    }
                    webSocket.send(wsMsgBody.change(currentOperation, msg, percent, index, total), UpTask.targetPage, 20L);
                }
            }else {
                // Without the i18n service check, every local unzip reports that a restart is
                // needed.
                resJson.put("needRestartServer","1"); // 除了国际化补丁包的版本都需要重启服务
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resJson;
    }

    /**
     * File backup is refused here with the mismatch failure built from the running method's name.
     */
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
    public JSONObject productImage(HttpServletRequest request) {
        // Unlike the refusing methods, this returns null, so callers get no status field from it.
        return null;
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        // When the request's operationType attribute is non-blank, unzipPackage resumes at the
        // task's stored current index rather than at server 1; a blank one restarts the whole run.
        return unzipPackage(request);
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return failed(getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

}
