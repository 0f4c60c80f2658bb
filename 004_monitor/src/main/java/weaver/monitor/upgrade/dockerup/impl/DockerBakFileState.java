/*
 * Runs the file-backup step of a container upgrade task as a subclass of DockerState: bakFiles
 * does the work, continueExecute re-enters it, and every other step override returns a failure.
 * bakFiles walks the task's selected servers from a one-based index stored on the UpTask, so a
 * retry or continue resumes at the server that stopped it. For each server it skips by setting,
 * backs up locally through bakupFiles, or posts the job to an agent at the server's IP, and
 * reports progress over the task's WebSocket. bakupFiles picks what to copy by project name,
 * server name and server type, and tries a Linux copy before a Java copy with a matching filter.
 */
package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.util.DiskUtil;
import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.upgrade.util.UpLinuxFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.util.Util;

public class DockerBakFileState extends DockerState {

    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Each refusing override builds its message from the class name and getStackTrace()[1], the
     * frame of the method that is running, because frame 0 is getStackTrace itself. The message
     * says the call does not fit the current state.
     */
    @Override
    public JSONObject createTask(HttpServletRequest request) {return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");}

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    /**
     * Synchronized on this state object, so two requests for the same instance never back up at
     * the same time. The request must carry a taskId attribute for a live task; otherwise upTask
     * is null and the next line throws.
     */
    @Override
    public synchronized JSONObject bakFiles(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        String curOperation = "备份服务文件";
        // The operation name is set before the skip check, so even a skipped step shows this
        // operation on the task.
        upTask.setCurrentOperation(curOperation);

        String operationType = Util.null2String(request.getAttribute("operationType"));
        // The exclude list is lowercased once here and compared against lowercased server names
        // further down, so matching ignores case.
        String bakFilesExclude = UpSettingEnum.BAKFILESEXCLUDE.getPropVal("").toLowerCase();
        WebSocketUtil webSocket = upTask.webSocket;
        // A copy of the running server ids, so changes to the task's list do not move the
        // positions that index walks.
        List<String> selectedServerIds = new ArrayList<>(upTask.getRunningSelectServerIds());
        JSONObject resJson = null;
        int total = selectedServerIds.size();
        // A blank operationType starts a fresh pass at server 1. A retry or continue resumes at
        // the stored index, e.g. 3 after servers 1 and 2 succeeded and server 3 failed.
        int index = Util.isBlank(operationType) ? 1 : upTask.getCurrentIndex();
        upTask.setCurrentIndex(index);
        List<String> excludeFiles = new ArrayList<>();

        // The setting defaults to "0" when absent, so backup runs unless skipBakFile is exactly
        // "1".
        String skipBakFile = Util.null2String(SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "skipBakFile"), "0");
        if("1".equals(skipBakFile)){
            // On a skip, progress jumps straight to this step's base share and no server is
            // visited.
            upTask.setPercent(upTask.getPercentBase());
            return successed("跳过备份文件");
        }
 
        // The loop index i is zero-based while index is one-based. Both advance together each
        // pass, so index stays equal to i + 1.
        for (int i = index - 1; i < total; i++) {
            String serverId = selectedServerIds.get(i);
            resJson = null;
            UpProcess upProcess = upTask.getUpProcessById(serverId);
            UpServerInfo upServerInfo = upProcess.getUpServerInfo();
            String ip = upServerInfo.getMachineInfo().getIp();
            String serverName = upServerInfo.getServerName();

            // Writes the percent field inherited from the parent rather than a local. If
            // floatDivide(1, 4) yields 0.25, with a base of 20, index 2 and a task percent of 40,
            // it gives 0.25 × 20 × 2 + 40 = 50.
            percent = MathUtil.floatDivide(1, total) * upTask.getPercentBase() * index + upTask.getPercent();
            WSMsgBody wsMsgBody = buildWsMsg(upServerInfo).change(curOperation, "开始备份补丁包对应文件(BakFile)...", percent, index, total);
            webSocket.send(wsMsgBody, UpTask.targetPage, 2);
            // Checked in order: the global or one-time no-backup setting, the per-server exclude
            // list, special servers, and then local or agent backup by getInMonitorMaster.
            try {
                //是否跳过备份
                if (UpSettingEnum.DONT_BAK_FILES.encryptEquals("1") || UpSettingEnum.DONT_BAK_FILES_ONCE.encryptEquals("1")) {
                    webSocket.send(wsMsgBody.change(curOperation, "已设置为不备份...", percent, index, total), UpTask.targetPage, 2);
                    resJson = successed("已设置为不备份");
                } else {
                    // 跳过指定 备份
                    if (("," + bakFilesExclude.replaceAll("\\s", "") + ",").contains("," + serverName.toLowerCase() + ",")) {
                        // Both sides are wrapped in commas so only whole names match. With the
                        // setting "Svc-A, b", the stripped and lowercased text is ",svc-a,b,".
                        // Server "B" matches ",b,", while server "a" does not match inside
                        // "svc-a".
                        resJson = successed("已根据配置，自动跳过当前服务备份" + serverName);
                    }
                    else if (upServerInfo.isSpecial()) {
                        webSocket.send(wsMsgBody.change(curOperation, "专项服务跳过当前服务备份", percent, index, total), UpTask.targetPage, 10);
                        resJson = successed("专项服务跳过当前服务备份");
                    }
                    else {
                        //在主程序中备份的
                        if (1 == upProcess.getInMonitorMaster()) {
                            // Only the value 1 backs up in this process. The serverId attribute is
                            // set on the shared request before bakupFiles runs.
                            try {
                                request.setAttribute("serverId",serverId);
                                resJson = bakupFiles(upProcess);
                                // After a local backup, permissions 775 are applied to the backup
                                // folder bakupRoot + bakupDirName. A failure here is caught by the
                                // same handler as the backup itself.
                                UpFileUtil.addRChmod(GCONSTUClient.bakRecordPath + upServerInfo.getProjectName() + File.separator + upProcess.getBakupDirName(),"775");
                            } catch (Exception e) {
                                logger.error("", e);
                                resJson = failed(upServerInfo.getMainInfoMsg() + "备份文件出现异常");
                            }
                        }
                        //在代理中备份
                        else if (upProcess.getInMonitorMaster() == 0) {
                            // For an agent (value 0), the agent gets everything it needs to back
                            // up and report progress: task and server ids, position, batch
                            // counters, current percent, the backup folder name and the server
                            // details as JSON.
                            Map<String, Object> params  = new HashMap<>();
                            params.put("taskId",taskId);
                            params.put("serverId",serverId);
                            params.put("targetPage",upTask.targetPage);
                            params.put("total",total);
                            params.put("index",index);
                            params.put("currentBatch",upTask.getCurrentBatch());
                            params.put("totalBatch",upTask.getSelectedServerIdsList().size());
                            params.put("percent",percent);
                            params.put("bakupDirName",upProcess.getBakupDirName());
                            params.put("upServerInfo",upServerInfo.toJSONObject());

                            // The reply body is parsed as the step's result JSON, so the agent's
                            // status decides success exactly as a local result would.
                            String resp = HttpClient.doPostSecurity(Status.BAK_FILES.getKey(), "e-monitor-robot-upgrade", ip, params, 889032704, 86400000);

                            if (Util.isBlank(resp)) {
                                // An empty reply is treated as a failure naming the agent IP.
                                resJson = failed("未获取到代理备份文件结果，备份文件失败,请检查代理" + ip + "是否正常！");
                            } else {
                                resJson = JSON.parseObject(resp);
                            }
                        } else {
                            // Any value other than 0 or 1 fails the server without copying.
                            resJson = failed("无法判断该服务为主程序或代理程序!");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
                // resJson can still be null if the exception came before any result was set, e.g.
                // while parsing the agent reply. A generic failure is built so that continue and
                // retry options can be attached.
                if (resJson == null) {
                    resJson = failed(upServerInfo.getMainInfoMsg() + "备份文件出现异常");
                }
                resJson.put("continue", "选择继续,系统将不对文件进行备份!");
                resJson.put("retry", "选择重试,系统将尝试再次备份文件");
                webSocket.send(wsMsgBody.change(curOperation, "备份补丁包对应文件发生异常(BakFile...):" + e, percent, index, total), UpTask.targetPage, 2);
            }

            //判断任务是否被取消
            if(taskManager.getUpTaskByTaskId(taskId)==null){
                // The task is looked up again after each server. If it has been cancelled
                // meanwhile, the method returns at once and flags the reply so no retry button is
                // shown.
                resJson = failed("当前任务:"+taskId+"已经被取消！");
                resJson.put("dontNeedRetryBtn",1);
                return resJson;
            }

            // A status of 1 moves to the next server. index is never raised past total, so after
            // the last server the stored index stays at total.
            if(resJson.getIntValue("status")==1){
                if (index != total) {
                    upTask.setCurrentIndex(++index);
                }
            }
            else{
                webSocket.send(wsMsgBody.change(curOperation, "备份补丁包对应文件处理失败(bakFile) ...", percent, index, total), UpTask.targetPage, 2);
                // Without a continue, the failure is returned with continue and retry options and
                // the server's info prefixed to the message. The stored index still points at this
                // server, so a later call resumes here.
                if (!"continue".equals(operationType)) {
                    resJson.put("continue", "选择继续,系统将不对文件进行备份!");
                    resJson.put("retry", "选择重试,系统将尝试再次备份文件");
                    resJson.put("message",upServerInfo.getMainInfoMsg()+Util.null2String(resJson.getString("message")));
                    return resJson;
                } else {
                    webSocket.send(wsMsgBody.change(curOperation, "已点击继续按钮，此次升级对服务[" + upServerInfo.getServerName() + "]不做备份...", percent, index, total), UpTask.targetPage, 2);
                    // A continue skips only this one failed server. Clearing operationType means a
                    // later failure in the same pass stops again.
                    operationType = "";
                    if (index != total) {
                        upTask.setCurrentIndex(++index);
                    }
                }

            }
        }
        // Reached only when every server passed, was skipped, or was continued past.
        return successed("备份文件成功！");
    }

    /**
     * 在主程序中备份文件
     */
    public JSONObject bakupFiles(UpProcess upProcess) {
        UpServerInfo upServerInfo = upProcess.getUpServerInfo();
        // Every project gets its own folder under the backup record path, and each task's copy
        // sits in the bakupDirName sub-folder beneath it.
        String bakupRoot = GCONSTUClient.bakRecordPath+upServerInfo.getProjectName() + File.separator;
        UpFileUtil.createDirs(bakupRoot);
        String serverName=upServerInfo.getServerName();
        try {
            //build 项目：按解压目录中的各个 web 项目分别备份
            if (upServerInfo.getProjectName().equalsIgnoreCase("build")) {
                // Only for project "build": the web project folders found in the unzipped package
                // decide which install sub-folders are copied, so only folders the package touches
                // are backed up.
                String unzipTempPath= GCONSTUClient.getUnzipTempPath(upServerInfo.getServerId()) +"ecology" + File.separator + upServerInfo.getProjectName() + File.separator;
                if (!new File(unzipTempPath).exists()) {
                    // This exception is caught at the bottom of the method and returned as a
                    // failure carrying this message.
                    throw new Exception("未找到解压目录" + unzipTempPath + "！");
                }
                File[] unzipWebProjectDirs = new File(unzipTempPath).listFiles();
                // Plain files at the top of the unzip folder are ignored. Install folders that do
                // not exist are skipped without error.
                for (int i = 0; i < unzipWebProjectDirs.length; i++) {
                    File unzipWebProjectDir = unzipWebProjectDirs[i];
                    if (unzipWebProjectDir.isDirectory()) {
                        String webProjectName = unzipWebProjectDir.getName();
                        // 构建服务work路径
                        File sourceServerDir = new File(UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath() + File.separator + webProjectName));
                        if (sourceServerDir.exists()) {
                            try {
                                // The shell copy skips backup, archive and source-map files.
                                String excludeStr="--exclude=*.bak --exclude=*_bak --exclude=*.zip --exclude=*.gz --exclude=*.tar --exclude=*.js.map --exclude=*.css.map";
                                UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(sourceServerDir.getAbsolutePath(),bakupRoot+upProcess.getBakupDirName()+File.separator+webProjectName,excludeStr);
                            } catch (Exception e) {
                                // If the shell copy throws, the Java copy runs with a filter built
                                // from the same suffixes, tested with endsWith on the Linux-style
                                // path.
                                fileUtils.copyDirectory(sourceServerDir, new File(bakupRoot + upProcess.getBakupDirName() + File.separator + webProjectName), new FileFilter() {
                                    public boolean accept(File pathname) {
                                        String formatPath = UpFileUtil.formatLinuxPath(pathname.getAbsolutePath());
                                        return !(formatPath.endsWith(".bak") || formatPath.endsWith("_bak") || formatPath.endsWith(".zip") || formatPath.endsWith(".tar")
                                                || formatPath.endsWith(".gz") || formatPath.endsWith(".css.map")||formatPath.endsWith(".js.map"));
                                    }
                                }, true);
                            }
                        }
                    }
                }
            }

            //weaver-im、weaver-serverless、ecode-ide 整体备份安装目录
            else if("weaver-im".equalsIgnoreCase(serverName)||"weaver-serverless".equalsIgnoreCase(serverName)||"ecode-ide".equalsIgnoreCase(serverName)){
                // These three servers are copied as a whole install folder, minus the
                // versionupgrade folder and log files.
                try {
                    UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(upServerInfo.getInstallPath(),bakupRoot + upProcess.getBakupDirName(),"--exclude=/versionupgrade --exclude=*.log ");
                } catch (Exception e) {
                    // The fallback filter tests substrings, so it drops any path that contains
                    // "/versionupgrade" or ".log" anywhere, not only log file suffixes.
                    fileUtils.copyDirectory(new File(UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath())), new File(bakupRoot + upProcess.getBakupDirName()), new FileFilter() {
                        public boolean accept(File pathname) {
                            String formatPath = UpFileUtil.formatLinuxPath(pathname.getAbsolutePath());
                            return !(formatPath.contains("/versionupgrade") || formatPath.contains(".log"));
                        }

                    }, true);
                }
            }

            //一般服务
            else {
                //E10_MICRO 服务备份修改文件、version、lib 及主目录
                if (upServerInfo.getServerType().equalsIgnoreCase("E10_MICRO")) {
                    // A common folder shared by all projects. Below, it holds library jars keyed
                    // only by file name.
                    String upgradeBase = GCONSTUClient.bakRecordPath + "AUTOBAK_COMMON"+File.separator;
                    File upgradeBaseFile = new File(upgradeBase);
                    if (!upgradeBaseFile.exists()) {
                        upgradeBaseFile.mkdirs();
                    }

                    //备份修改文件
                    File changeInfoFile = new File(UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath() + File.separator + "change-info"));
                    if (changeInfoFile.exists()) {
                        // A record of the listed change-info files is appended to this text file
                        // inside the task's backup folder.
                        File changeInfoTxt = new File(bakupRoot + upProcess.getBakupDirName() + File.separator + "change-info" + File.separator + "change-info.txt");
                        List<String> changeFilesNameList = UpFileUtil.getAllFilePath(changeInfoFile.getAbsolutePath(), null, false, false);
                        for (String changeFilesName : changeFilesNameList) {
                            File f = new File(changeFilesName);
                            // The target swaps the install path for bakupRoot, so files land under
                            // the project folder, not under bakupDirName. For example,
                            // installPath/change-info/a.txt goes to bakupRoot/change-info/a.txt.
                            File f_target = new File(UpFileUtil.formatLinuxPath(f.getAbsolutePath()).replace(UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath()), UpFileUtil.formatLinuxPath(bakupRoot)));
                            // An existing target is kept, so the first copy ever taken of a path
                            // is preserved across later backups.
                            if (!f_target.exists()) {
                                fileUtils.copyFile(f, f_target);
                            }

                            // Each line is path==length==lastModified, appended with append set to
                            // true, so repeated backups into the same folder add lines rather than
                            // replace them.
                            fileUtils.writeStringToFile(changeInfoTxt, f.getAbsolutePath() + "==" + f.length() + "==" + f.lastModified() + "\n", "utf-8", true);
                        }
                    }

                    File versionFile = new File(UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath() + File.separator + "version"));
                    //备份version
                    if (versionFile.exists()) {
                        // Same scheme as change-info: files are copied under bakupRoot if absent,
                        // and the record goes to version.txt in the task folder.
                        File versionFileTxt = new File(bakupRoot + upProcess.getBakupDirName() + File.separator + "version" + File.separator + "version.txt");
                        List<String> versionFileNameList = UpFileUtil.getAllFilePath(versionFile.getAbsolutePath(), null, false, false);
                        for (String versionFileName : versionFileNameList) {
                            File f = new File(versionFileName);
                            File f_target = new File(UpFileUtil.formatLinuxPath(f.getAbsolutePath()).replace(UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath()), UpFileUtil.formatLinuxPath(bakupRoot)));
                            if (!f_target.exists()) {
                                fileUtils.copyFile(f, f_target);
                            }

                            fileUtils.writeStringToFile(versionFileTxt, f.getAbsolutePath() + "==" + f.length() + "==" + f.lastModified() + "\n", "utf-8", true);
                        }
                    }

                    File libFiles = new File(UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib"));
                    //备份lib
                    if (libFiles.exists()) {
                        File libFileTxt = new File(bakupRoot + upProcess.getBakupDirName() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib" + File.separator + "lib.txt");
                        List<String> libs = UpFileUtil.getAllFilePath(libFiles.getAbsolutePath(), null, false, false);
                        for (String lib : libs) {
                            File f = new File(lib);
                            // Jars go to AUTOBAK_COMMON/lib by name only. A jar with the same name
                            // already there is not copied again, even if it came from another
                            // service.
                            File f_target = new File(upgradeBase + "lib" + File.separator + f.getName());
                            if (!f_target.exists()) {
                                fileUtils.copyFile(f, f_target);
                            }

                            // lib.txt records only the jar name with its length and timestamp,
                            // e.g. "x.jar==1024==<millis>", which ties this task to the shared
                            // copies.
                            fileUtils.writeStringToFile(libFileTxt, f.getName() + "==" + f.length() + "==" + f.lastModified() + "\n", "utf-8", true);
                        }
                    }

                    File bakMainDir = new File(UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT"));
                    File bakMainDir_target = new File(bakupRoot + upProcess.getBakupDirName() + File.separator + "webapps" + File.separator + "ROOT");
                    //备份服务主文件夹
                    if (bakMainDir.exists()) {
                        // The main folder is copied only when the disk holding bakupRoot has more
                        // free space than DiskUtil reports for the source. Otherwise a failure is
                        // returned and nothing is copied.
                        Double bakupRootSpaceFree = DiskUtil.getFreeDiskSpace(bakupRoot);
                        Double bakMainDirSpace = DiskUtil.getDiskCapacity(bakMainDir.getAbsolutePath());
                        if (bakMainDirSpace > bakupRootSpaceFree) {
                            return failed("备份服务" + upServerInfo.getServerName() + "失败！当前服务器剩余磁盘空间：" + bakupRootSpaceFree + "G,小于待备份文件:" + bakMainDir + "所需要的磁盘空间！");
                        }else {
                            try {
                                // The shell copy leaves out the library folder, already stored in
                                // AUTOBAK_COMMON, the bundled data folders under classes, and log,
                                // out and exe files.
                                String excludeStr="--exclude=/WEB-INF/lib* --exclude=/WEB-INF/classes/languagepack --exclude=/WEB-INF/classes/sqlupgrade --exclude=/WEB-INF/classes/data --exclude=/WEB-INF/classes/commondb --exclude=*.log --exclude=*.out --exclude=*.exe";
                                UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(bakMainDir.getAbsolutePath(),bakMainDir_target.getAbsolutePath(), excludeStr);
                            } catch (Exception e) {
                                // The fallback filter matches these by substring on the
                                // Linux-style path, so it also drops any other path containing
                                // ".log", ".out" or ".exe".
                                fileUtils.copyDirectory(bakMainDir, bakMainDir_target, new FileFilter() {
                                    public boolean accept(File pathname) {
                                        String formatPath = UpFileUtil.formatLinuxPath(pathname.getAbsolutePath());
                                        return !(formatPath.contains("webapps/ROOT/WEB-INF/lib") || formatPath.contains("webapps/ROOT/WEB-INF/classes/sqlupgrade/") ||
                                                formatPath.contains("webapps/ROOT/WEB-INF/classes/languagepack/") || formatPath.contains("webapps/ROOT/WEB-INF/classes/data/") ||
                                                formatPath.contains("webapps/ROOT/WEB-INF/classes/commondb/") || formatPath.contains(".log") || formatPath.contains(".out") ||
                                                formatPath.contains(".exe"));
                                    }
                                }, true);
                            }
                        }
                    }
                }
            }
            // Success is also returned for server types other than E10_MICRO outside the named
            // cases, and in those cases nothing is copied.
            return successed("备份成功!");
        } catch (Exception e) {
            logger.error("", e);
            return failed("备份文件出现异常:" + e.getMessage());
        }
    }

    /**
     * Rejected here like the other steps; in this class only file backup and its continuation do
     * work.
     */
    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    /**
     * Continue and retry both go through bakFiles, which uses the request's operationType and the
     * stored index to resume.
     */
    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return bakFiles(request);
    }

    /**
     * Rejected, like the other steps other than file backup.
     */
    @Override
    public JSONObject productImage(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }
}
