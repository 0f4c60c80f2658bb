/*
 * Runs the file-backup step of an upgrade task and refuses every other step with a state-mismatch
 * failure. bakFiles, which continueExecute calls again, groups the task's servers by IP and runs
 * one BakFileTask per group on a thread pool, with one thread per group. It polls those futures
 * every 100 ms and cancels the rest once any group reports a status other than 1 or throws. Each
 * task backs up its servers in turn: locally through bakupFiles for servers where
 * getInMonitorMaster is 1, or by an HTTP call to the agent when it is 0. All threads share the
 * UpTask found by taskId: its progress index, total, per-server step markers and websocket. A task
 * missing from taskManager counts as cancelled.
 */
package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.util.DiskUtil;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.upgrade.util.UpLinuxFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.Util;

/**
 * The State for the backup step, used as one shared instance.
 */
public class BakFileState extends State {

    /**
     * Built from the runtime class, so log lines carry this class's name.
     */
    private final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * The constructor is private and instance is created once, so getInstance always returns the
     * same object. Because of that, the synchronized bakFiles lets only one backup run at a time
     * across all tasks.
     */
    private BakFileState() {
    }

    private static BakFileState instance = new BakFileState();

    public static BakFileState getInstance() {
        return instance;
    }

    @Override
    public JSONObject createTask(HttpServletRequest request) {
        // Like every operation this state does not accept, this returns a failure naming this
        // class and the method, read from element 1 of the current stack trace, and changes
        // nothing.
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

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
    public JSONObject stopServer(HttpServletRequest request) {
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
     * 多线程备份服务文件
     */
    @Override
    public synchronized JSONObject bakFiles(HttpServletRequest request) {
        // The task must be registered under taskId when this is called. Removal during the run is
        // handled by the cancellation checks below.
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        upTask.setCurrentOperation("多线程备份服务文件");
        WebSocketUtil webSocket = upTask.webSocket;
        // total is the number of selected servers. BakFileTask uses it as the upper bound when it
        // advances the shared progress index.
        List<String> selectedServerIds = new ArrayList<>(upTask.getRunningSelectServerIds());
        JSONObject obj = new JSONObject();
        int total = selectedServerIds.size();
        upTask.setTotal(total);
        // A blank operationType means a fresh run and restarts the progress index at 0, once,
        // before the tasks start.
        if (Util.isBlank(Util.null2String(request.getAttribute("operationType")))) {
            upTask.setCurrentIndex(0);
        }
        // Servers with the same IP share one group, so they are backed up one after another, while
        // different machines run in parallel.
        Map<String, List<String>> serverIdsMap = upTask.getSelectServerIdsGroupByIp();

        // The pool has exactly one thread per IP group, so every submitted group starts at once
        // and none waits in the queue.
        ExecutorService executorService = Executors.newFixedThreadPool(serverIdsMap.size());
        // Only submit is used. The futures are kept in bakFileTasks and polled in the loop below,
        // and the completion queue is never read.
        CompletionService<JSONObject> completionService = new ExecutorCompletionService<>(executorService);
        List<Future<JSONObject>> bakFileTasks = new ArrayList<>();
        try {
            for (String ip : serverIdsMap.keySet()) {
                List<String> serverIds = serverIdsMap.get(ip);
                BakFileTask task = new BakFileTask(request, serverIds);
                bakFileTasks.add(completionService.submit(task));
            }
            // resultJson is overwritten by each group result that is read, so after the loop it
            // holds the last result taken from a future.
            AtomicBoolean allTasksCompleted = new AtomicBoolean(false);
            AtomicBoolean stopAllTasks = new AtomicBoolean(false);
            List<String> doneTask = new ArrayList<>();
            JSONObject resultJson = UpHelper.failed("执行备份文件任务失败");
            while (!allTasksCompleted.get()) {
                // On cancellation this returns without cancelling the futures. The finally block
                // only shuts the pool down, so running groups carry on until their own per-server
                // cancellation check stops them.
                if (taskManager.getUpTaskByTaskId(taskId) == null) {
                    obj = this.failed("当前任务:" + taskId + "已经被取消！");
                    obj.put("dontNeedRetryBtn", 1);
                    return obj;
                }
                for (Future<JSONObject> future : bakFileTasks) {
                    // doneTask holds each future by its toString, so each finished group's result
                    // is read and reported only once.
                    if (doneTask.contains(future.toString())) continue;
                    // One pass scans futures in submission order. Example with groups A, B and C,
                    // where A is still running and B has just finished with status 0: A is not
                    // done and no stop is set, so the scan continues; B is read, its message is
                    // sent, stop is set and the scan breaks. C is then handled by the cancel block
                    // below.
                    if (future.isDone()) {
                        doneTask.add(future.toString());
                        try {
                            resultJson = future.get();
                            webSocket.send(new WSMsgBody(taskId, resultJson.getString("message")), UpTask.targetPage, 20);
                            // Status 1 is the only success value; it lets the scan move on to the
                            // next future.
                            if (resultJson.getIntValue("status") == 1) {
                                continue;
                            } else {
                                stopAllTasks.set(true);
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            resultJson = failed("多线程备份文件任务报错：" + e);
                            e.printStackTrace();
                            stopAllTasks.set(true);
                        }
                    } else {
                        // A running group is only passed over while no stop is set. Once a stop is
                        // set, the scan logs it and breaks, and the block below cancels it.
                        if (!stopAllTasks.get()) {
                            continue;
                        }
                        uplogger.info("备份任务被终止" + future.toString());
                    }
                    // Reached after a failed read or after logging a running group under a stop,
                    // so each pass acts on one such event at most.
                    break;
                }
                if (stopAllTasks.get()) {
                    // 终止所有线程
                    for (Future<JSONObject> future : bakFileTasks) {
                        if (!future.isDone()) {
                            uplogger.info("备份任务被终止" + future.toString(), true);
                            future.cancel(true);
                        }
                    }
                }
                // A cancelled future also counts as done, so after a stop the loop ends once every
                // group has either finished or been cancelled. Without a stop, every group's result
                // must also have been read.
                if (bakFileTasks.stream().allMatch(Future::isDone) && (stopAllTasks.get() || doneTask.size() == bakFileTasks.size())) {
                    allTasksCompleted.set(true);
                }
                try {
                    // Polls every 100 ms. An interrupt here is printed and the loop keeps polling.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A final result with status 0 is returned as it is, together with any continue, retry
            // or dontNeedRetryBtn keys the group added. Any other value falls through to the
            // generic success message.
            if (resultJson.getIntValue("status") == 0) {
                return resultJson;
            }
        } catch (Exception e) {
            e.printStackTrace();
            String errorMsg = "备份服务文件出现异常：" + e.getMessage();
            uplogger.info(errorMsg);
            JSONObject resobj = failed(errorMsg);
            resobj.put("continue", "选择继续,系统将不对文件进行备份");
            resobj.put("retry", "选择重试,系统将尝试再次备份文件");
            return resobj;
        } finally {
            // shutdown stops new submissions but does not interrupt running groups. The pool's
            // threads end once their groups return.
            executorService.shutdown();
        }
        return successed("多线程备份文件成功！");
    }

    /**
     * 备份单个服务的文件
     */
    public JSONObject bakupFiles(UpProcess upProcess) {
        // Backups go under bakRecordPath/<projectName>/, which is created first. Each run writes
        // into the bakupDirName subfolder, while change-info, version and lib copies are placed
        // outside that subfolder.
        UpServerInfo usi = upProcess.getUpServerInfo();
        String bakupRoot = GCONSTUClient.bakRecordPath + usi.getProjectName() + File.separator;
        UpFileUtil.createDirs(bakupRoot);
        String serverName = usi.getServerName();
        try {
            // For the build project, only the directories in the unzipped package's ecology/build
            // folder are used. Example: if the package holds folders a and b, installPath/a is
            // copied to <bakupDirName>/a, and b is skipped when installPath/b does not exist.
            if (usi.getProjectName().equalsIgnoreCase("build")) { //前端的备份，直接复制原来的文件
                String unzipTempPath = GCONSTUClient.getUnzipTempPath(usi.getServerId()) + "ecology" + File.separator
                        + usi.getProjectName() + File.separator;
                if (!new File(unzipTempPath).exists()) {
                    // Thrown inside the outer try, so it becomes the failed result returned at the
                    // end of this method.
                    throw new Exception("未找到解压目录" + unzipTempPath + "！");
                }
                File[] unzipWebProjectDirs = new File(unzipTempPath).listFiles();//解压到本地的前端项目目录
                for (int i = 0; i < unzipWebProjectDirs.length; i++) {
                    File unzipWebProjectDir = unzipWebProjectDirs[i];
                    if (unzipWebProjectDir.isDirectory()) {
                        String webProjectName = unzipWebProjectDir.getName();
                        File sourceServerDir = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator
                                + webProjectName));
                        if (sourceServerDir.exists()) {
                            try {
                                String excludeStr = "--exclude=*.bak --exclude=*_bak " +
                                        "--exclude=*.zip --exclude=*.gz --exclude=*.tar " +
                                        "--exclude=*.js.map --exclude=*.css.map";
                                // If the shell copy throws, the Java copy below runs with a filter
                                // that rejects the same suffixes.
                                UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(sourceServerDir.getAbsolutePath(), bakupRoot + upProcess.getBakupDirName() + File.separator + webProjectName, excludeStr);
                            } catch (Exception e) {
                                FileUtils.copyDirectory(sourceServerDir, new File(bakupRoot + upProcess.getBakupDirName() + File.separator + webProjectName), new FileFilter() {
                                    @Override
                                    public boolean accept(File pathname) {
                                        String formatPath = UpFileUtil.formatLinuxPath(pathname.getAbsolutePath());
                                        // The checks run on the formatLinuxPath form of the
                                        // absolute path and reject both files and directories
                                        // whose path ends with a listed suffix.
                                        return !formatPath.endsWith(".bak") &&
                                                !formatPath.endsWith("_bak") &&
                                                !formatPath.endsWith(".zip") &&
                                                !formatPath.endsWith(".tar") &&
                                                !formatPath.endsWith(".gz") &&
                                                !formatPath.endsWith(".css.map") &&
                                                !formatPath.endsWith(".js.map");
                                    }
                                }, true);
                            }
                        }
                    }
                }
            } else if ("weaver-im".equalsIgnoreCase(serverName) ||
                    "weaver-serverless".equalsIgnoreCase(serverName) ||
                    "ecode-ide".equalsIgnoreCase(serverName)) {
                // 直接复制原来的文件
                try {
                    // Exclusions with a leading slash apply to top-level folders only, in the Java
                    // fallback below too.
                    UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(usi.getInstallPath(), bakupRoot + upProcess.getBakupDirName(), "--exclude=/versionupgrade --exclude=/log --exclude=/db --exclude=/bin ");
                } catch (Exception e) {
                    // top is the absolute install directory. The filter uses it to tell top-level
                    // entries apart from deeper ones.
                    final File top = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath())).getAbsoluteFile();
                    FileUtils.copyDirectory(new File(UpFileUtil.formatLinuxPath(usi.getInstallPath())), new File(bakupRoot + upProcess.getBakupDirName()), new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            // Anything whose parent is not top is always kept. Example:
                            // install/log is rejected, while install/app/log is copied.
                            if (!top.equals(pathname.getAbsoluteFile().getParentFile())) return true;
                            String name = pathname.getName();
                            return !name.equals("versionupgrade") && !name.equals("log") && !name.equals("db") && !name.equals("bin");
                        }
                    }, true);
                }
            } else if (usi.getServerType().equalsIgnoreCase("E10_MICRO")) {
                // AUTOBAK_COMMON is shared by all backups. The lib jars are kept there once by
                // file name, and each backup only records a manifest of them.
                String upgradeBase = GCONSTUClient.bakRecordPath + "AUTOBAK_COMMON" + File.separator;
                File upgradeBaseFile = new File(upgradeBase);
                if (!upgradeBaseFile.exists()) upgradeBaseFile.mkdirs();

                // 备份change-info
                File changeInfoFile = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator + "change-info"));
                // The install-path prefix is replaced by bakupRoot, so a file under
                // installPath/change-info lands under bakupRoot/change-info, outside the
                // per-backup folder. An existing copy is never overwritten, yet every current file
                // still gets a line path==length==lastModified in the backup's change-info.txt.
                if (changeInfoFile.exists()) {
                    File changeInfoTxt = new File(bakupRoot + upProcess.getBakupDirName() + File.separator + "change-info" + File.separator + "change-info.txt");
                    List<String> changeFilesNameList = UpFileUtil.getAllFilePath(changeInfoFile.getAbsolutePath(), null, false, false);
                    for (String changeFilesName : changeFilesNameList) {
                        File f = new File(changeFilesName);
                        File f_target = new File(UpFileUtil.formatLinuxPath(f.getAbsolutePath()).replace(UpFileUtil.formatLinuxPath(usi.getInstallPath()), UpFileUtil.formatLinuxPath(bakupRoot)));
                        if (!f_target.exists()) {
                            FileUtils.copyFile(f, f_target);
                        }
                        FileUtils.writeStringToFile(changeInfoTxt, f.getAbsolutePath() + "==" + f.length() + "==" + f.lastModified() + "\n", "utf-8", true);
                    }
                }

                // 备份version
                File versionFile = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator + "version"));
                // Uses the same pattern as change-info: the files are copied into
                // bakupRoot/version only when missing there, and each is listed with its length
                // and modification time in this backup's version.txt.
                if (versionFile.exists()) {
                    File versionFileTxt = new File(bakupRoot + upProcess.getBakupDirName() + File.separator + "version" + File.separator + "version.txt");
                    List<String> versionFileNameList = UpFileUtil.getAllFilePath(versionFile.getAbsolutePath(), null, false, false);
                    for (String versionFileName : versionFileNameList) {
                        File f = new File(versionFileName);
                        File f_target = new File(UpFileUtil.formatLinuxPath(f.getAbsolutePath()).replace(UpFileUtil.formatLinuxPath(usi.getInstallPath()), UpFileUtil.formatLinuxPath(bakupRoot)));
                        if (!f_target.exists()) {
                            FileUtils.copyFile(f, f_target);
                        }
                        FileUtils.writeStringToFile(versionFileTxt, f.getAbsolutePath() + "==" + f.length() + "==" + f.lastModified() + "\n", "utf-8", true);
                    }
                }

                // 备份lib文件
                File libFiles = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib"));
                if (libFiles.exists()) {
                    File libFileTxt = new File(bakupRoot + upProcess.getBakupDirName() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib" + File.separator + "lib.txt");
                    List<String> libs = UpFileUtil.getAllFilePath(libFiles.getAbsolutePath(), null, false, false);
                    for (String lib : libs) {
                        File f = new File(lib);
                        // Jars are stored flat under AUTOBAK_COMMON/lib by name alone, so a jar
                        // already present under that name is not copied again, even if its content
                        // differs.
                        File f_target = new File(upgradeBase + "lib" + File.separator + f.getName());
                        if (!f_target.exists()) {
                            FileUtils.copyFile(f, f_target);
                        }
                        // Example: a 1024-byte lib a.jar adds the line a.jar==1024==<its
                        // lastModified millis>. Only the name is recorded, since the copies live
                        // in the common folder.
                        FileUtils.writeStringToFile(libFileTxt, f.getName() + "==" + f.length() + "==" + f.lastModified() + "\n", "utf-8", true);
                    }
                }

                // 备份服务文件
                File bakMainDir = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT"));
                File bakMainDir_target = new File(bakupRoot + upProcess.getBakupDirName() + File.separator + "webapps" + File.separator + "ROOT");
                if (bakMainDir.exists()) {
                    // If the value getDiskCapacity reports for webapps/ROOT exceeds the free space
                    // reported for bakupRoot, this returns a failure before copying anything, and
                    // nothing is thrown.
                    Double bakupRootSpaceFree = DiskUtil.getFreeDiskSpace(bakupRoot);
                    Double bakMainDirSpace = DiskUtil.getDiskCapacity(bakMainDir.getAbsolutePath());
                    if (bakMainDirSpace > bakupRootSpaceFree) {
                        return this.failed("备份服务" + usi.getServerName() + "失败！当前服务器剩余磁盘空间：" + bakupRootSpaceFree + "G,小于待备份文件:" + bakMainDir + "所需要的磁盘空间！");
                    }
                    try {
                        // Leading-slash patterns are meant relative to ROOT. The lib folder is
                        // excluded here because its jars are already recorded through the common
                        // folder above.
                        String excludeStr = "--exclude=/WEB-INF/lib* --exclude=/WEB-INF/classes/languagepack --exclude=/WEB-INF/classes/sqlupgrade --exclude=/WEB-INF/classes/data --exclude=/WEB-INF/classes/commondb " +
                                "--exclude=*.log --exclude=*.out --exclude=*.exe --exclude=accessInfo/info-*.txt";
                        UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(bakMainDir.getAbsolutePath(), bakMainDir_target.getAbsolutePath(), excludeStr);
                    } catch (Exception e) {
                        //复制服务文件,过滤无用文件
                        FileUtils.copyDirectory(bakMainDir, bakMainDir_target, new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                // The fallback matches substrings of the whole normalised path. It
                                // therefore relies on webapps/ROOT/WEB-INF appearing in the path,
                                // and it rejects any path that contains .log, .out or .exe
                                // anywhere.
                                String formatPath = UpFileUtil.formatLinuxPath(pathname.getAbsolutePath());
                                return !(
                                        (formatPath.contains("webapps/ROOT/WEB-INF/lib")) ||
                                                (formatPath.contains("webapps/ROOT/WEB-INF/classes/sqlupgrade/")) ||
                                                (formatPath.contains("webapps/ROOT/WEB-INF/classes/languagepack/")) ||
                                                (formatPath.contains("webapps/ROOT/WEB-INF/classes/data/")) ||
                                                (formatPath.contains("webapps/ROOT/WEB-INF/classes/commondb/")) ||
                                                (formatPath.contains(".log")) ||
                                                (formatPath.contains(".out")) ||
                                                (formatPath.contains(".exe")) ||
                                                ((formatPath.contains("accessInfo/info-")) && (formatPath.endsWith(".txt"))));
                            }
                        }, true);
                    }
                }
            }
            // A server that matches none of the branches also gets this success, with nothing
            // copied.
            return this.successed("备份成功!");
        } catch (Exception e) {
            logger.error("", e);
            return this.failed("备份文件出现异常:" + e.getMessage());
        }
    }

    /**
     * 多线程备份文件任务
     */
    class BakFileTask implements Callable<JSONObject> {
        /**
         * The same request object is handed to every group's task and read here for taskId and
         * operationType.
         */
        private HttpServletRequest request;
        private List<String> serverIds;

        public BakFileTask(HttpServletRequest request, List<String> serverIds) {
            this.request = request;
            this.serverIds = serverIds;
        }

        @Override
        public JSONObject call() throws Exception {
            String taskId = (String) request.getAttribute("taskId");
            String operationType = Util.null2String(request.getAttribute("operationType"));
            UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
            // Captured once at the start and sent to the agent unchanged for every server in this
            // group.
            String currentOperation = upTask.getCurrentOperation();
            WebSocketUtil webSocket = upTask.webSocket;
            // The exclude setting is lowercased and matched as a comma-separated list of whole
            // names. For example, with "Weaver-A,weaver-b" the servers weaver-a and weaver-b
            // match, and a-weaver-b does not.
            String bakFilesExclude = UpSettingEnum.BAKFILESEXCLUDE.getPropVal("").toLowerCase();//不进行备份服务的配置项，不区分大小写自动转换为小写
            JSONObject resJson = null;
            // 设置当前服务ID索引
            int index = Util.isBlank(operationType) ? 0 : upTask.getCurrentIndex();
            for (String serverId : serverIds) {
                UpProcess upProcess = upTask.getUpProcessById(serverId);
                UpServerInfo upServerInfo = upProcess.getUpServerInfo();
                WSMsgBody wsMsgBody = new WSMsgBody(taskId, "").addServerInfo(upServerInfo);
                // Step value 1 is set after a successful backup, so a retry or continue only
                // redoes the servers not yet backed up.
                if (upProcess.getCurrentStep(Status.BAK_FILES) == 1) {
                    uplogger.info("已备份过，跳过备份" + upServerInfo.getMainInfoMsg(), true);
                    continue;
                }
                String ip = upServerInfo.getMachineInfo().getIp();
                String serverName = upServerInfo.getServerName();
                try {
                    webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "开始备份文件(" + serverName + ")"), UpTask.targetPage, 2);
                    // 不进行备份服务文件
                    if (UpSettingEnum.DONT_BAK_FILES.encryptEquals("1") || UpSettingEnum.DONT_BAK_FILES_ONCE.encryptEquals("1")) {
                        webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "已设置为不备份..."), UpTask.targetPage, 2);
                        resJson = successed(serverName + "已设置为不备份，自动跳过...");
                    } else if (("," + bakFilesExclude.replaceAll("\\s", "") + ",").contains("," + serverName.toLowerCase() + ",")) {
                        resJson = successed("已根据配置，自动跳过当前服务备份" + serverName);
                    } else if (upServerInfo.isSpecial()) {
                        //专项服务跳过操作
                        webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "专项服务跳过当前服务备份"), UpTask.targetPage, 2);
                        resJson = successed(serverName + "专项服务跳过当前服务备份");
                    } else if (1 == upProcess.getInMonitorMaster()) { //主程序
                        try {
                            // Sets serverId on the request shared by all groups just before the
                            // local backup.
                            request.setAttribute("serverId", serverId);
                            resJson = bakupFiles(upProcess);
                            // The permission change runs after bakupFiles whatever result it
                            // returned. It only throws to the catch below.
                            UpFileUtil.addRChmod(GCONSTUClient.bakRecordPath + upServerInfo.getProjectName() + File.separator + upProcess.getBakupDirName(), "775");
                        } catch (Exception e) {
                            logger.error("", e);
                            resJson = failed(upServerInfo.getMainInfoMsg() + "备份文件出现异常" + e.getMessage());
                        }
                    } else if (upProcess.getInMonitorMaster() == 0) { //代理程序
                        // For agent servers the agent does the backup itself. These parameters
                        // carry the task, server, backup folder name and progress values it needs.
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("taskId", taskId);
                        params.put("serverId", serverId);
                        params.put("targetPage", UpTask.targetPage);
                        params.put("total", upTask.getTotal());
                        params.put("index", index);
                        params.put("currentBatch", upTask.getCurrentBatch());
                        params.put("totalBatch", upTask.getSelectedServerIdsList().size());
                        params.put("percent", percent);
                        params.put("bakupDirName", upProcess.getBakupDirName());
                        params.put("upServerInfo", upServerInfo.toJSONObject());
                        params.put("currentOperation", currentOperation);
                        params.put("useThreadTypeUpgrade", "1");
                        String resp = HttpClient.doPostSecurity(Status.BAK_FILES.getKey(), "e-monitor-robot-upgrade", ip, params, 889032704, 86400000);
                        // A blank reply is treated as a failure naming the agent IP. Otherwise the
                        // reply is parsed as the result JSON, and its status field decides
                        // success.
                        if (Util.isBlank(resp)) {
                            resJson = failed("未获取到代理备份文件结果，备份文件失败,请检查代理" + ip + "是否正常！");
                        } else {
                            resJson = JSON.parseObject(resp);
                        }
                    } else {
                        resJson = failed("无法判断该服务为主程序或代理程序!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("", e);
                    resJson = failed("备份文件出现异常" + e.getMessage());
                    resJson.put("continue", "选择继续,系统将不对文件进行备份!");
                    resJson.put("retry", "选择重试,系统将尝试再次备份文件");
                    webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "备份补丁包对应文件发生异常(BakFile...):" + e.getMessage()), UpTask.targetPage, 2);
                }
                // Checked after every server, so a cancelled task stops its groups between servers
                // and not in the middle of a copy.
                if (taskManager.getUpTaskByTaskId(taskId) == null) {
                    resJson = failed("当前任务:" + taskId + "已经被取消！");
                    resJson.put("dontNeedRetryBtn", 1);
                    return resJson;
                }
                if (resJson == null || resJson.getIntValue("status") != 1) {
                    webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "备份补丁包对应文件处理失败(bakFile) ..."), UpTask.targetPage, 2);
                    // 继续按钮--跳过当前服务的备份
                    if ("continue".equals(operationType)) {
                        webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "已点击继续按钮，此次升级对服务[" + upServerInfo.getServerName() + "]不做备份..."), UpTask.targetPage, 2);
                        // 备份文件--继续按钮，备份文件结束后，置空
                        operationType = "";
                        continue;
                    } else {
                        resJson.put("continue", "选择继续,系统将不对文件进行备份!");
                        resJson.put("retry", "选择重试,系统将尝试再次备份文件");
                        // The failing server's info is put in front of the message, so the user
                        // can tell which server in the group failed.
                        resJson.put("message", upServerInfo.getMainInfoMsg() + Util.null2String(resJson.getString("message")));
                        return resJson;
                    }
                } else { //无问题
                    // Several groups advance the same counter, so the update is locked on upTask
                    // and capped at total. Example with total 3: the index goes 0, 1, 2, 3 and
                    // then stays at 3.
                    synchronized (upTask) {
                        if (upTask.getCurrentIndex() != upTask.getTotal()) {
                            upTask.setCurrentIndex(upTask.getCurrentIndex() + 1);
                        }
                    }
                    webSocket.send(wsMsgBody.change(upTask.getCurrentOperation(), "备份文件成功（" + serverName + "）"), UpTask.targetPage, 2);
                    // Marking the step is done last, after the success message, so a server is
                    // only skipped later once its backup has been reported.
                    upProcess.putCurrentStep(Status.BAK_FILES, 1);
                }
            }
            // Also returned when every server in the group was skipped or had already been backed
            // up.
            return successed("备份文件成功！");
        }
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return this.failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return this.failed(this.getClass().getName() + "执行" + Thread.currentThread().getStackTrace()[1].getMethodName() + "方法失败，状态不匹配！");
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        // Runs the same backup again with the request it was given. Servers already marked done
        // are skipped, and the request's operationType decides whether the index is reset and
        // whether one failure is skipped.
        return this.bakFiles(request);
    }

    @Override
    public JSONObject restartServer(HttpServletRequest request) {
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
