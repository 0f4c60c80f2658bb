/*
 * Supports a micro-service upgrade run. It resolves request IPs and server records, moves commondb
 * SQL data, and checks and extracts upgrade zips while reporting progress over a WebSocket. It
 * also compares extracted files with zip entries, detects restored databases, applies signed quick
 * settings, refreshes a tools package and tests database connections. Most results are built by
 * successed or failed as JSON whose status is 1 or 0, and methods such as checkDbRestore and
 * restart4Thread branch on that field. checkDbRestore needs getSqlfileloginfoMsgInEc1 or Ec2 to
 * produce keys in the same format as the stored snapshot that compareSqlfileloginfoMsg reads.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.infracore.util.SecurityHelper;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.infracore.util.Zip4jUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.upgrade.entity.ServerInfoExtra;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServer;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServerDetail;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.mapper.ServerInfoExtraMapper;
import weaver.monitor.rule.common.upgrade.mapper.UpMicroServerDetailMapper;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.upgrade.util.UpLinuxFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.DbInfoRelation;
import weaver.monitor.upgrade.domain.SqlFileLogInfo;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpServerVer;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.VersionOverview;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.DbInfoRelationMapper;
import weaver.monitor.upgrade.infrastructure.mapper.EcologyUpListMapper;
import weaver.monitor.upgrade.infrastructure.mapper.MicroserviceVersionMapper;
import weaver.monitor.upgrade.infrastructure.mapper.SqlFileLogInfoMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;

/**
 * 升级助手类
 *
 */
public class UpHelper {
    private static Logger logger = LogManager.getLogger(UpHelper.class);

    /**
     * Upgrade log shared by the static methods for progress text shown to the user, kept apart
     * from the log4j logger that receives stack traces.
     */
    private static UpgradeLogger uplogger = new UpgradeLogger();

    /**
     * Server-info manager shared by the methods that use this field; getSqlfileloginfoMsgInEc1,
     * getSqlfileloginfoMsgInEc2 and hasErrorDbConnectionForWeb declare a local usim that shadows
     * it, and reloadDbInfoRelation builds its own instance.
     */
    private static UpServerInfoManager usim = new UpServerInfoManager();

    /**
     * Micro-server manager used by findServerNameWithServerDir, getAllMergeService and
     * isSpecialServer; insertExtraServerInfo creates a fresh UpMicroServerManager inside its loop
     * instead.
     */
    private static UpMicroServerManager umsm = new UpMicroServerManager();

    /**
     * Picks the client address in this order: the x-real-ip header, then x-forwarded-for, then the
     * socket's remote address. A header holding the literal text "null" counts as missing, the
     * same as a blank one. x-forwarded-for is returned whole, so a proxy chain such as "client,
     * proxy1" comes back unsplit. If an exception occurs after the first call has returned, ip
     * still holds the remote address.
     */
    public static String getRequestIp(HttpServletRequest request) {
        String ip = "";
        try {
            ip = request.getRemoteAddr();
            String headerIP = request.getHeader("x-real-ip");
            if (Util.isBlank(headerIP) || "null".equals(headerIP)) {
                headerIP = request.getHeader("x-forwarded-for");
            }
            if (!Util.isBlank(headerIP) && !"null".equals(headerIP)) {
                ip = headerIP;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Util.null2String(ip);
    }

    /**
     * Resolves the configured name of the "eteams" database through DBUtil.getFinalDB and returns
     * the first server record stored against it, in the order usim returns them; null when nothing
     * matches or when either lookup throws.
     */
    public static UpServerInfo getOneEteamsServerInfo() {
        try {
            String finalEteamsName = DBUtil.getFinalDB("eteams");
            List<UpServerInfo> list = usim.getServerInfoByDbName(finalEteamsName);
            if (Util.isEmpty(list)) {
                return null;
            }
            return list.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gathers the commondb/data folder of each subfolder one level under
     * sqlExecuteRootPath/ecology/ into the single folder allecologysql/<final eteams db>/data,
     * deleting each source after its copy. For example ecology/X/commondb/data is merged into that
     * target and then removed. A missing ecology folder, an empty one, plain files and subfolders
     * without commondb/data are passed over without error.
     */
    public static void initCommondbSqls() throws Exception {
        File sqlExecuteDir = new File(GCONSTUClient.sqlExecuteRootPath + "ecology" + File.separator);
        if (!sqlExecuteDir.exists()) {
            return;
        }
        File[] sqlDirs = sqlExecuteDir.listFiles();
        // listFiles returns null when the path cannot be listed, so both null and zero entries end
        // the method.
        if (sqlDirs == null || sqlDirs.length < 1) {
            return;
        }
        // Built once outside the loop: every source folder is copied into this same target, so
        // their contents merge there.
        String commondbDataDir_em = GCONSTUClient.sqlExecuteRootPath + "allecologysql" + File.separator + DBUtil.getFinalDB("eteams") + File.separator + "data";
        for (File dir : sqlDirs) {
            if (dir.isFile()) {
                continue;
            }
            // Only an existing directory at <subfolder>/commondb/data is taken; a file with that
            // name is skipped.
            File dataDir = new File(dir.getAbsolutePath() + File.separator + "commondb" + File.separator + "data");
            if (!dataDir.exists() || !dataDir.isDirectory()) {
                continue;
            }
            //使用linux命令来copy
            try {
                // The shell-based copy is tried first; only an exception from it switches to the
                // Java file copy for the same folder.
                UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(dataDir.getAbsolutePath(), commondbDataDir_em, null);
            } catch (Exception e) {
                //linux 复制失败，使用文件复制
                UpFileUtil.copyDirectoryToDirectory(dataDir, new File(commondbDataDir_em));
            }
            // Runs only after one of the copies returned normally; if the fallback copy throws,
            // the exception leaves the method, and this source folder and any later ones stay in
            // place.
            UpFileUtil.deleteFileWithForce(dataDir.getAbsolutePath(), true);
        }
    }

    /**
     * @param list
     * @param sort true:降序 false：升序
     */
    public void packageComparator(List<UpPackageFile> list, boolean sort) {
        // Sorts the list in place by label read as an int. sort true gives descending order, so
        // labels "3", "10", "7" become 10, 7, 3. A label that does not parse counts as the largest
        // value, so such entries are ordered together.
        Collections.sort(list, new Comparator<UpPackageFile>() {
            @Override
            public int compare(UpPackageFile o1, UpPackageFile o2) {
                try {
                    int n1 = toNo(o1);
                    int n2 = toNo(o2);
                    // Integer.compare is used instead of n1 - n2, which could overflow: an
                    // unparseable label (MAX_VALUE) against -1 would wrap to a negative difference
                    // and invert the order.
                    int diff = Integer.compare(n1, n2);
                    // sort only flips the sign: with sort true a larger label returns -1 and is
                    // placed first.
                    if (diff > 0) {
                        return sort ? -1 : 1;
                    } else if (diff == 0) {
                        return 0;
                    } else {
                        return sort ? 1 : -1;
                    }
                } catch (Exception e) {

                }
                return 0;
            }

            // Unparseable labels, including null or text such as "v2", become Integer.MAX_VALUE.
            // They therefore sort last in ascending order and first in descending order, tied with
            // a real label of 2147483647.
            private int toNo(UpPackageFile p) {
                try {
                    return Integer.parseInt(p.getLable());
                } catch (Exception e) {
                    return Integer.MAX_VALUE;
                }
            }
        });
    }

    /**
     * 检证补丁包文件是否正确
     *
     * @return
     */
    public JSONObject verifyPackage(String taskid) {
        // Looks up the task from the TaskManager singleton and checks only file extensions, not
        // archive contents. Each package path must end in .zip or .wes, compared in lower case so
        // "PATCH.ZIP" passes. The first failing path stops the loop and is named in the message. A
        // task with no packages passes.
        UpTask upTask = TaskManager.getInstance().getUpTaskByTaskId(taskid);
        if (upTask == null) {
            // upTask is null here, so the failure JSON carries only status and message, without
            // taskId or step.
            return failed("获取升级进程失败!", upTask);
        }
        //升级包必须是zip或wes格式
        for (UpPackageFile upg : upTask.getUpgradePackages()) {
            String packagePath = upg.getPgFullPath();
            if (!packagePath.toLowerCase().endsWith(".zip") && !packagePath.toLowerCase().endsWith(".wes")) {
                return failed("升级包格式不正确,请检查升级包路径" + packagePath + "是否正确!", upTask);
            }
        }
        return successed("补丁包校验成功", upTask);
    }

    /**
     * 获取ecology-upgrade-xxx_xx_up.sql文件中的ecology数据库版本信息
     *
     * @param sqlfilename:ecology-upgrade-xxx_xx_up.sql或ecology-upgrade-xxx_xx_up等文件名
     */
    public static String getServerVersion(String sqlfilename) {
        // After "upgrade", the lazy .*? skips ahead to the first underscore from which the rest
        // can match, and the capture runs greedily from a digit to the last digit before "_up".
        // For "ecology-upgrade-base_10.0.2305_up.sql" the capture is "10.0.2305". The capture
        // needs at least two digits, so "_5_up.sql" yields an empty string. The name must also
        // have some character and then "sql" after "_up", because the dot there is unescaped.
        String serverVersion = "";
        String reg = "upgrade.*?_(\\d.*\\d)_up.sql";
        Pattern pattern = Pattern.compile(reg);
        // A null name throws inside this try; the method then logs it and returns the empty
        // string.
        try {
            Matcher matcher = pattern.matcher(sqlfilename.trim());
            if (matcher.find()) {
                serverVersion = matcher.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
        }
        return serverVersion;
    }

    /**
     * Extracts the whole archive into targetPath while a second thread polls zip4j's progress
     * monitor every 100 ms and pushes the percentage and current file name to the page over the
     * WebSocket. zip4j is put in run-in-thread mode, so extractAll hands the work to its own
     * thread and returns at once. The join on the polling thread is what keeps this method from
     * returning before the monitor reports 100 percent. password must be non-null whenever the
     * archive is encrypted.
     */
    public void unZipFileWithProgress(final ZipFile zipFile, final String targetPath, String password, boolean isDeleteZip, final WebSocketUtil webSocket, final WSMsgBody wsMsgBody, final String targetPage, final String currentOperation) throws ZipException, InterruptedException {
        // An invalid archive is rejected before any directory is created or thread started.
        if (!zipFile.isValidZipFile()) {
            throw new ZipException("exception!");
        }
        File destDir = new File(targetPath);
        if (!destDir.exists()) {
            // mkdir creates only the final folder, so it succeeds only when targetPath's parent
            // already exists.
            destDir.mkdir();
        }
        if (zipFile.isEncrypted()) {
            zipFile.setPassword(password.toCharArray());
        }
        // Taken before extraction starts so that the poller and zip4j share one monitor object.
        final ProgressMonitor progressMonitor = zipFile.getProgressMonitor();

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    int precentDone = 0;
                    String filename = "";
                    // do-while: at least one progress message is sent even if extraction has
                    // already finished. The loop ends at 100 percent or when the cancel flag is
                    // set.
                    do {
                        if (progressMonitor.isCancelAllTasks()) {
                            break;
                        }
                        // Sleeps before each read, so the first report comes about 100 ms after
                        // the thread starts.
                        Thread.sleep(100);
                        precentDone = progressMonitor.getPercentDone();
                        filename = progressMonitor.getFileName();
                        // getFileName can be null between files, and the replace below needs a
                        // non-null string.
                        if (filename == null) {
                            filename = "";
                        }
                        // Stripping targetPath shortens the shown name: "/data/up/pkg/lib/a.jar"
                        // with targetPath "/data/up/pkg" shows "/lib/a.jar".
                        wsMsgBody.change(currentOperation + ",解压进度：" + precentDone + "%", "正在解压文件：" + filename.replace(targetPath, ""));
                        webSocket.send(wsMsgBody, targetPage, 50);
                        System.out.println(precentDone);
                    } while (precentDone < 100);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("", e);
                }
            }
        });
        thread.start();
        // Set after the poller starts but before extractAll; with it the call returns while
        // extraction continues in zip4j's background thread.
        zipFile.setRunInThread(true);
        try {
            zipFile.extractAll(targetPath);
        } catch (Exception e) {
            // Raising the cancel flag lets the poller leave its loop on its next pass; the
            // exception is rethrown without waiting for that thread.
            progressMonitor.setCancelAllTasks(true);
            throw e;
        }

        try {
            // Blocks until the poller sees 100 percent or a cancel; an interrupt while waiting is
            // logged and rethrown.
            thread.join();
        } catch (InterruptedException e) {
            logger.error("", e);
            throw e;
        }
    }

    /*
     * 返回JSON判定结果
     */
    public static synchronized JSONObject successed(String message) {
        // Form for results not tied to a task; the JSON then holds only status and message.
        return successed(message, null);
    }

    /**
     * Success result: status 1 and message, plus taskId and step (the task's current status) when
     * a task is given. Code in this class tests getIntValue("status") == 1 on results shaped like
     * this.
     */
    public static synchronized JSONObject successed(String message, UpTask upTask) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 1);
        resObj.put("message", message);
        if (upTask != null) {
            resObj.put("taskId", Util.null2String(upTask.getTaskId()));
            resObj.put("step", upTask.getStatus());
        }
        return resObj;
    }

    /**
     * Failure form with only status 0 and message.
     */
    public static synchronized JSONObject failed(String message) {
        return failed(message, null);
    }

    /**
     * Same layout as successed but with status 0, so a caller can tell the two apart by that field
     * alone.
     */
    public static synchronized JSONObject failed(String message, UpTask upTask) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 0);
        resObj.put("message", message);
        if (upTask != null) {
            resObj.put("taskId", Util.null2String(upTask.getTaskId()));
            resObj.put("step", upTask.getStatus());
        }
        return resObj;
    }

    /**
     * Delegates to the UpServerInfo overload with the server record held by the process.
     */
    public static synchronized JSONObject getServerInfoParam(UpProcess upProcess) {
        return getServerInfoParam(upProcess.getUpServerInfo());
    }

    /**
     * Collects the six fields that identify a server instance on the page. The ip comes from the
     * attached machine info, which must be present.
     */
    public static synchronized JSONObject getServerInfoParam(UpServerInfo serverInfo) {
        JSONObject obj = new JSONObject();
        obj.put("serverName", serverInfo.getServerName());
        obj.put("serverId", serverInfo.getServerId());
        obj.put("serverType", serverInfo.getServerType());
        obj.put("serverPort", serverInfo.getServerPort());
        obj.put("ip", serverInfo.getMachineInfo().getIp());
        obj.put("showName", serverInfo.getShowName());
        return obj;
    }

    /**
     * 获取服务所在根目录的名称，serverDir中保存的是服务的绝对路径
     *
     * @param upServerInfo
     * @return
     */
    public static String getRootDirName(UpServerInfo upServerInfo) {
        // Returns the last path segment of the server's absolute directory after formatLinuxPath:
        // "/opt/weaver/svc-a" gives "svc-a". A blank directory gives an empty string. A path with
        // no slash makes lastIndexOf return -1, so the whole path comes back.
        String rootDirName = "";
        String rootDir = UpFileUtil.formatLinuxPath(upServerInfo.getServerDir());
        if (!Util.isBlank(rootDir)) {
            rootDirName = rootDir.substring(rootDir.lastIndexOf("/") + 1);
        }
        return rootDirName;
    }

    /**
     * 根据服务的根目录名称去查找服务的名字
     *
     * @param dirName
     * @return
     */
    public Set<String> findServerNameWithServerDir(String dirName) {
        // Maps a package folder name to service names. Callers must handle three outcomes: an
        // empty set when no micro-server record has that package name, a non-empty set on a match,
        // and null when nothing matches or a step throws. For a package that includes eb, every
        // non-blank server name among its detail rows is returned. Otherwise the record's own
        // server name is used, and only if that is blank are all server records searched for a
        // directory whose last segment equals dirName, ignoring case.
        Set<String> serverNames = new HashSet<>();
        if (dirName.equalsIgnoreCase("weaver-ebuilder-runtime-service")) {
        }
        List<UpMicroServer> umsList = umsm.getMicroServerByPackageName(dirName);
        String serverName = null;
        if (Util.isEmpty(umsList)) {
            return serverNames;
        }
        try {
            // Only the first record found for the package name is considered.
            UpMicroServer upMicroServer = umsList.get(0);
            if (upMicroServer.getIncludeEb() == 1) {
                UpMicroServerDetailMapper upMicroServerDetailMapper = new UpMicroServerDetailMapper();
                List<UpMicroServerDetail> detailList = upMicroServerDetailMapper.queryByServerNameParent(dirName);
                if (Util.isEmpty(detailList)) {
                    // Thrown to reach the catch below, so an eb package without detail rows yields
                    // null, not an empty set.
                    throw new Exception("eb服务找不到对应的服务信息！请检查基础数据！");
                }
                for (UpMicroServerDetail detail : detailList) {
                    serverName = detail.getServerName();
                    if (!Util.isBlank(serverName)) {
                        serverNames.add(serverName);
                    }
                }
                return serverNames;
            } else {
                //先从umsList中找
                serverName = umsList.get(0).getServerName();
                if (!Util.isBlank(serverName)) {
                    serverNames.add(serverName);
                    return serverNames;
                }
                //再从serverInfo列表中按目录名查找（不区分大小写）
                List<UpServerInfo> serverList = usim.getAllServerInfos();
                for (UpServerInfo serverInfo : serverList) {
                    String serverDir = UpFileUtil.formatLinuxPath(Util.null2String(serverInfo.getServerDir()));
                    if (Util.isBlank(serverDir)) {
                        continue;
                    }
                    // Same last-segment rule as getRootDirName; the first matching server ends the
                    // search.
                    serverDir = serverDir.substring(serverDir.lastIndexOf("/") + 1);
                    if (serverDir.equalsIgnoreCase(dirName)) {
                        serverNames.add(serverInfo.getServerName());
                        return serverNames;
                    }
                }
            }
            // Reached when the directory search finds no match.
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return null;
        }
    }

    /**
     * Builds a map from server name to micro-server record. It covers deployed servers of type
     * E10_MICRO or E10 whose record has isMerge 1, and skips servers flagged includeEb 1. An
     * exception for any single server is logged together with that server's JSON and rethrown, so
     * one bad record aborts the whole map.
     */
    public static Map<String, UpMicroServer> getAllMergeService() throws Exception {
        Map<String, UpMicroServer> mergeMap = new HashMap<>();
        List<UpServerInfo> list = usim.getAllServerInfos();
        // Indexes micro-server records by name. The merge function (o1, o2) -> o1 keeps the first
        // of repeated names; without it, toMap would throw IllegalStateException on a duplicate.
        Map<String, UpMicroServer> upMicroServerMap = umsm.getMicroServerList().stream().collect(Collectors.toMap(UpMicroServer::getServerName, Function.identity(), (o1, o2) -> o1));
        for (UpServerInfo usi : list) {
            if (usi.getIncludeEb() == 1) {
                continue;
            }
            try {
                if (usi.getServerType().equals("E10_MICRO") || usi.getServerType().equals("E10")) {
                    UpMicroServer ums = upMicroServerMap.get(usi.getServerName());
                    if (ums.getIsMerge() == 1) {
                        mergeMap.put(usi.getServerName(), ums);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("dev error=====" + usi.toJSONObject());
                throw e;
            }
        }
        return mergeMap;
    }

    /**
     * Judges an extraction by comparing the number of files under targetDir with the number of zip
     * entries under fromDir. Equal counts pass without comparing names. Unequal counts still pass
     * when closeUnzipCountCheck is "1". Otherwise the file lists are diffed, and the failure
     * message names at most ten files from each side. Any exception, or an empty diff map, ends in
     * the last failure, which states only the two counts.
     */
    public static JSONObject checkUnzipCount(ZipFile zipFile, String fromDir, String targetDir, String closeUnzipCountCheck) {
        int fileCount = 0;
        int zipCount = 0;
        try {
            File f = new File(targetDir);
            // A missing or non-directory target counts as zero files rather than an error.
            if (f.exists() && f.isDirectory()) {
                fileCount = UpFileUtil.countFiles(f);
            }
            String zipFilePath = zipFile.getFile().getAbsolutePath();
            Set<String> set = Zip4jUtil.getFilesNameUnderDirectory(zipFilePath, fromDir, true);
            zipCount = set == null ? 0 : set.size();
            if (fileCount == zipCount) {
                return successed("检查通过：升级包" + fromDir + "下共计" + zipCount + "个文件，与解压后数量一致");
            }
            String msg = "检查不通过，升级包文件" + fromDir + "下共计" + zipCount + "个文件，目标目录" + targetDir + "下共计" + fileCount + "个文件。";
            // null2String with default "0" means an absent setting keeps the check on.
            if ("1".equals(Util.null2String(closeUnzipCountCheck, "0"))) {
                uplogger.info(msg, true);
                return successed("当前已开启不检测数量，自动跳过：" + msg);
            } else {
                Map<String, List<String>> diffMap = compareDiff4DirAndZip(zipFilePath, fromDir, targetDir);
                if (diffMap.size() > 0) {
                    List<String> zipNewFiles = diffMap.get("zipNewFiles");
                    List<String> targetNewFiles = diffMap.get("targetNewFiles");
                    if (!Util.isEmpty(zipNewFiles)) {
                        // Lists longer than ten are cut: 25 zip-only files show the first ten,
                        // then "...", then the total of 25.
                        msg += "升级包中独有的文件：" + (zipNewFiles.size() > 10 ? zipNewFiles.subList(0, 10) + "..." + "等" + zipNewFiles.size() + "个文件" : zipNewFiles) + "。";
                    }
                    if (!Util.isEmpty(targetNewFiles)) {
                        msg += "目标目录中独有的文件：" + (targetNewFiles.size() > 10 ? targetNewFiles.subList(0, 10) + "..." + "等" + targetNewFiles.size() + "个文件" : targetNewFiles) + "。";
                    }
                    return failed(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return failed("检查不通过：升级包文件" + fromDir + "下共计" + zipCount + "个文件，目标目录" + targetDir + "下共计" + fileCount + "个文件");
    }

    /**
     * Diffs zip entries under zipDir against files under targetDir by relative path. Target paths
     * lose the targetDir prefix. Each file entry inside zipDir loses the zipDir prefix and, if the
     * remainder is in the target set, removes it. Unmatched entries go to "zipNewFiles" as zipDir
     * plus remainder; target paths never matched go to "targetNewFiles" with targetDir restored.
     * Matching is case-sensitive. After a normal run both keys are present, while an IOException
     * leaves the map empty.
     */
    public static Map<String, List<String>> compareDiff4DirAndZip(String zipFilePath, String zipDir, String targetDir) {
        Map<String, List<String>> result = new HashMap<>();
        // Zip entry names carry no leading slash, so one is stripped here for startsWith to match.
        zipDir = UpFileUtil.formatLinuxPath(zipDir);
        if (zipDir.startsWith("/")) {
            zipDir = zipDir.substring(1);
        }
        String targetDirFormat = UpFileUtil.formatLinuxPath(targetDir);
        try (org.apache.commons.compress.archivers.zip.ZipFile zipFile = new org.apache.commons.compress.archivers.zip.ZipFile(zipFilePath)) {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            List<String> targetFiles = UpFileUtil.getAllFilePath(targetDirFormat, null);
            // The relative forms must line up. With zipDir "pkg/lib" and targetDir "/opt/svc/lib",
            // entry "pkg/lib/a.jar" becomes "/a.jar" and file "/opt/svc/lib/a.jar" also becomes
            // "/a.jar". Both arguments therefore need the same ending, both with or both without a
            // trailing slash.
            Set<String> relativeTargetPaths = targetFiles.stream().map(f -> f.startsWith(targetDirFormat) ? f.substring(targetDirFormat.length()) : f).collect(Collectors.toSet());
            List<String> zipNewFiles = new ArrayList<>();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = UpFileUtil.formatLinuxPath(entry.getName());
                if (!entryName.startsWith(zipDir) || entry.isDirectory()) {
                    continue;
                }
                String tmpPath = entryName.substring(zipDir.length());
                // remove both tests and consumes the match, so whatever remains in the set
                // afterwards exists only in the target.
                if (!relativeTargetPaths.remove(tmpPath)) {
                    zipNewFiles.add(zipDir + tmpPath);
                }
            }
            List<String> targetNewFiles = relativeTargetPaths.stream().map(path -> targetDirFormat + path).collect(Collectors.toList());
            result.put("zipNewFiles", zipNewFiles);
            result.put("targetNewFiles", targetNewFiles);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns names of file entries whose lower-cased name was already seen, such as "lib/A.jar"
     * after "lib/a.jar". The first spelling is never listed, only later ones. On a
     * case-insensitive file system such names would land on the same file.
     */
    public static List<String> checkZipFileSameCase(String zipFilePath) {
        List<String> fileNames = new ArrayList<>();
        // On an IOException the list keeps whatever was found before the failure.
        try (java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(zipFilePath)) {
            Map<String, ZipEntry> entryMap = new HashMap<>();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // Directory entries are ignored; files are compared by their full lower-cased
                // path.
                if (entry.isDirectory()) {
                    continue;
                }
                String lowerCaseName = entryName.toLowerCase();
                ZipEntry existingEntry = entryMap.get(lowerCaseName);
                if (existingEntry != null) {
                    // Entry names differ only in case, add to result
                    fileNames.add(entry.getName());
                } else {
                    // Entry names are unique (ignoring case), add to map
                    entryMap.put(lowerCaseName, entry);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileNames;
    }

    /**
     * True when the first micro-server record for the name has project type "special", ignoring
     * case; the lookup must return at least one record.
     */
    public boolean isSpecialServer(String serverName) {
        UpMicroServer ums = umsm.getMicroServerByServerName(serverName).get(0);
        return "special".equalsIgnoreCase(ums.getProjectType());
    }


    /**
     * 对于专项服务，因为在基础数据中找不到服务的信息，这里基于迁入迁出服务的实例生成一条数据加入到库中
     *
     * @param serverName
     * @throws Exception
     */
    public synchronized boolean insertExtraServerInfo(String serverName) throws Exception {
        // Ensures a special service with no server record of its own gets one extra row per
        // instance of the ebuilder installer service. If serverName already has server records,
        // nothing is written and true is returned. Otherwise a non-special name or an undeployed
        // installer throws. For each installer instance without a row for (serverName, installer
        // serverId), that instance's record is relabelled and inserted. Duplicate rows for a pair
        // are then trimmed to the first.
        ServerInfoExtraMapper serverInfoExtraMapper = new ServerInfoExtraMapper();
        List<UpServerInfo> upServerInfos = usim.getServerInfosByServerName(serverName);
        if (Util.isEmpty(upServerInfos)) {
            if (!isSpecialServer(serverName)) {
                throw new Exception("解析服务失败，无法识别服务(not special server)：" + serverName);
            }

            // The installer's name goes through MicroServerManager first, and server records are
            // then looked up by that resolved name.
            String finalServerName = MicroServerManager.getInstance().getFinalServiceName("ebuilder-installer-service");
            List<UpServerInfo> ebInstallServers = usim.getServerInfosByServerName(finalServerName);
            if (Util.isEmpty(ebInstallServers)) {
                throw new Exception("解析服务失败，未部署迁入迁出服务（ebuilder-installer-service）：" + serverName);
            }
            for (UpServerInfo usi : ebInstallServers) {
                List<ServerInfoExtra> extraServerList = serverInfoExtraMapper.queryByServerNameAndFromServerId(serverName, usi.getServerId());
                if (Util.isEmpty(extraServerList)) {
                    // These setters change the list element itself, not a copy made here, before
                    // createSpecialServerInfo builds the row from it.
                    usi.setServerName(serverName);
                    usi.setShowName(serverName);
                    UpMicroServer ums = new UpMicroServerManager().getMicroServerByServerName(serverName).get(0);
                    usi.setProjectName(ums.getPackageName());
                    ServerInfoExtra sie = usim.createSpecialServerInfo(usi, serverName);
                    if (!serverInfoExtraMapper.insertInEm(sie)) {
                        throw new Exception("插入专项服务数据失败！");
                    }
                }
                // Uses the list read before any insert: when a pair already has several rows,
                // index 0 stays and each other row is deleted by id.
                if (extraServerList.size() > 1) {
                    extraServerList.remove(0);
                    for (ServerInfoExtra extra : extraServerList) {
                        serverInfoExtraMapper.deleteInEm(extra.getId());
                    }
                }
            }
        }
        return true;
    }

    /**
     * @param serverName
     * @return
     */
    public JSONObject deleteOneServer(String serverName) {
        // Removes a service from version bookkeeping and marks it deleted. For every instance with
        // that name, rows in the up-list and microservice-version tables are deleted on the ec
        // side by serverId and name, and on the em side by name. Then either server_machine is
        // soft-deleted by id or merge_module is soft-deleted by service_include. The first
        // exception stops the loop and becomes the failure message; deletes already done stay,
        // since no transaction is opened here.
        VersionOverview vo = VersionOverview.getInstance();
        EcologyUpListMapper eulm = new EcologyUpListMapper();
        MicroserviceVersionMapper msvm = new MicroserviceVersionMapper();
        JdbcTemplate jdbc = SpringContextUtil.getBean(JdbcTemplate.class);
        try {
            List<UpServerInfo> usiList = vo.getUpServerInfoBySingleServerName(serverName);
            if (Util.isEmpty(usiList)) {
                throw new Exception("系统中没有这个服务：" + serverName);
            }
            Map<String, UpServerVer> upServerVerMap = vo.getUpServerVerMap();
            // A missing or empty version map aborts before anything is deleted, because each
            // instance's merge flag comes from it.
            if (upServerVerMap == null || upServerVerMap.size() == 0) {
                throw new Exception("加载服务版本信息失败！");
            }
            for (UpServerInfo upServerInfo : usiList) {
                String serverId = upServerInfo.getServerId();
                UpServerVer upServerVer = upServerVerMap.get(serverId);
                // The em-side deletes use only the name, so they run once per instance with
                // identical arguments.
                eulm.deleteByServerNameInEc(serverId, serverName);
                eulm.deleteByServerNameInEm(serverName);
                msvm.deleteByServerNameInEc(serverId, serverName);
                msvm.deleteByServerNameInEm(serverName);
                // When the instance has no version entry, upServerVer is null and the merge_module
                // branch runs, not the server_machine one.
                if (upServerVer != null && upServerVer.getIsMerge() == 0) {
                    //不是组合模块
                    try {
                        // Soft delete: the row stays, with deleted=1 and enable=0.
                        jdbc.update("update server_machine set deleted=1,enable=0  where id = ?", serverId);
                    } catch (Exception e) {
                        throw new Exception("数据库执行删除服务脚本失败！" + e);
                    }
                } else {
                    try {
                        jdbc.update("update  merge_module set deleted=1  where service_include = ?", serverName);
                    } catch (Exception e) {
                        throw new Exception("数据库执行删除组合信息脚本失败！" + e);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            String errMsg = "删除服务" + serverName + "异常：" + e.getMessage();
            return failed(errMsg);
        }
        return successed("删除服务" + serverName + "成功！");
    }

    /**
     * Detects a restored database by comparing the sqlfileloginfo counts saved in
     * sqlfileloginfoMsg.json with live counts. Success is returned for a disabled check, for a
     * missing, blank or malformed file, for an unrecognised key format, and after any exception.
     * If counts differ and the first difference is an increase, the live side is recounted without
     * rows from certain tasks, and that second result replaces the first. A difference that
     * remains returns failure.
     */
    public static JSONObject checkDbRestore() {
        uplogger.info("开始检查数据库是否做过还原");
        if (UpSettingEnum.DONT_CHECK_DB_RESTORE.encryptEquals("1")) {
            String msg = "已配置不检查数据库是否做过还原，本次升级跳过校验。";
            uplogger.info(msg);
            return successed(msg);
        }
        File sqlfileloginfoMsgOld = new File(GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "sqlfileloginfoChange" + File.separator + "sqlfileloginfoMsg.json");
        if (!sqlfileloginfoMsgOld.exists()) {
            String msg = "未找到sqlfileloginfoMsg信息，无法检查数据库是否做过还原，本次升级跳过校验。";
            uplogger.info(msg);
            return successed(msg);
        }
        String jsonStr = "";
        try {
            jsonStr = UpFileUtil.readJsonFile(sqlfileloginfoMsgOld);
            if (Util.isBlank(jsonStr)) {
                String msg = "sqlfileloginfoMsg信息内容为空，无法检查数据库是否做过还原，本次升级跳过校验。";
                uplogger.info(msg);
                return successed(msg);
            }
            JSONObject jsonObj = JSONObject.parseObject(jsonStr);
            JSONObject oldDetail = jsonObj.getJSONObject("sqlfileloginfoMsg");
            if (oldDetail == null) {
                uplogger.info("sqlfileloginfoMsg信息内容格式错误，无法检查数据库是否做过还原，本次升级跳过校验。");
                return successed("忽略校验");
            }
            // The key format of the stored snapshot picks the live query. Keys like
            // "db-->serviceName" match getSqlfileloginfoMsgInEc2 (policy 2), and "db>>>serverId"
            // matches getSqlfileloginfoMsgInEc1 (policy 1). The first key carrying either marker
            // decides. The commondb entry, stored under the bare database name, has no marker and
            // is passed over.
            int recordCountPolicy = 0;
            for (String k : oldDetail.keySet()) {
                if (k.contains("-->")) {
                    recordCountPolicy = 2;
                    break;
                }
                if (k.contains(">>>")) {
                    recordCountPolicy = 1;
                    break;
                }
            }
            String resMsg = "";
            JSONObject nowDetail = null;
            if (recordCountPolicy == 2) {
                nowDetail = getSqlfileloginfoMsgInEc2(null);
            } else if (recordCountPolicy == 1) {
                nowDetail = getSqlfileloginfoMsgInEc1(null);
            } else {
                uplogger.info("sqlfileloginfoMsg信息内容格式错误，不包含关键特征，本次升级跳过校验。");
                return successed("跳过校验");
            }
            //首次对比
            JSONObject compareJson = compareSqlfileloginfoMsg(oldDetail, nowDetail);
            // Besides status and resMsg, the comparison carries nowCountGreateThanOldCount, which
            // reflects only the first differing database: 1 when its live count exceeds the saved
            // one, -1 when lower.
            if (compareJson.getIntValue("status") == 1) {
                resMsg = compareJson.getString("resMsg");
                uplogger.info("检查数据库是否做过还原结果：" + resMsg.toString());
                if (!Util.isBlank(resMsg)) {
                    //如果当前查询数量>本地记录，则排除未完成的任务后再次比较
                    if (compareJson.getIntValue("nowCountGreateThanOldCount") == 1) {
                        try {
                            uplogger.info("检测到数据库中的记录大于本地历史记录，进一步校验是否有执行脚本动作未完成的任务导致", true);
                            UpTaskMapper upTaskMapper = new UpTaskMapper();
                            List<UpTaskDo> upTaskDoList = upTaskMapper.queryAllTaskAfterLastSuccessTask();
                            if (!Util.isEmpty(upTaskDoList)) {
                                List<String> excludeTaskIds = new ArrayList<>();
                                for (UpTaskDo upTaskDo : upTaskDoList) {
                                    // Tasks after the last successful task whose status value is
                                    // above TRANSFER_PACKAGE are collected; their sqlfileloginfo
                                    // rows are then left out of the recount.
                                    if (Status.keyOf(upTaskDo.getStatus()).getValue() > Status.TRANSFER_PACKAGE.getValue()) {
                                        excludeTaskIds.add(upTaskDo.getTaskId());
                                    }
                                }
                                if (!Util.isEmpty(excludeTaskIds)) {
                                    //统计最后一次的id、执行时间以及总记录
                                    nowDetail = null;
                                    if (recordCountPolicy == 2) {
                                        nowDetail = getSqlfileloginfoMsgInEc2(excludeTaskIds);
                                    } else if (recordCountPolicy == 1) {
                                        nowDetail = getSqlfileloginfoMsgInEc1(excludeTaskIds);
                                    } else {
                                        uplogger.info("sqlfileloginfoMsg信息内容格式错误，不包含关键特征，本次升级跳过校验。");
                                        return successed("跳过校验");
                                    }
                                    uplogger.info("检测到存在执行脚本动作未完成的任务，导致数据库中的记录大于本地历史记录，开始二次校验", true);
                                    JSONObject compareJson2 = compareSqlfileloginfoMsg(oldDetail, nowDetail);
                                    // resMsg is overwritten only when the second comparison itself
                                    // succeeds. If it errors, if no task qualifies, or if the
                                    // recount throws, the first result stands.
                                    if (compareJson2.getIntValue("status") == 1) {
                                        //判定是否都一致
                                        resMsg = compareJson2.getString("resMsg");
                                        if (Util.isBlank(resMsg)) {
                                            uplogger.info("二次校验通过！");
                                        } else {
                                            uplogger.info("二次校验结果：" + resMsg);
                                        }
                                    } else {
                                        uplogger.info("二次校验失败：" + compareJson2.getString("message"));
                                    }
                                } else {
                                    uplogger.info("未发现执行脚本动作未完成的任务，维持首次校验结果");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                uplogger.info("检查数据库是否做过还原失败：" + compareJson.getString("message"));
            }
            // The failure wording is chosen by the first comparison's flag, even when resMsg came
            // from the second comparison.
            if (!Util.isBlank(resMsg)) {
                if (compareJson.getIntValue("nowCountGreateThanOldCount") == 1) {
                    //存在数据库中记录大于历史记录，且存在未完成升级任务叠加检测
                    return failed("存在数据库中记录大于历史记录，增加未完成升级任务叠加检测，二次校验结果：" + resMsg + "为了确保数据安全，请联系示例科技技术人员排查!");
                } else {
                    //以首次校验为准
                    return failed("历史记录大于数据库中实际记录，校验结果：" + resMsg + "为了确保数据安全，请联系示例科技技术人员排查!");
                }
            } else {
                uplogger.info("检查数据库是否做过还原通过！");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            uplogger.info("检查数据库是否做过还原出现异常：" + e.getMessage());
        }
        // Also reached after any exception above, so an error during the check returns success.
        return successed("检查数据库是否做过还原通过！");
    }

    /**
     * Walks only the live keys; keys present only in the snapshot are not examined. Counts are
     * compared, and execution times appear only in the message. A live key missing from the
     * snapshot, or a live 0 against a saved -1, is logged and not counted as a difference. Saved
     * 120 against live 125 appends to resMsg and, being first, sets the flag to 1. A later live 90
     * against saved 100 does not change it to -1.
     */
    private static JSONObject compareSqlfileloginfoMsg(JSONObject oldDetail, JSONObject nowDetail) {
        String resMsg = "";
        JSONObject resJson = null;
        int nowCountGreateThanOldCount = 0;
        try {
            for (String dbnam2key : nowDetail.keySet()) {
                JSONObject n = nowDetail.getJSONObject(dbnam2key);
                JSONObject o = oldDetail.getJSONObject(dbnam2key);
                int countOld = 0;
                String execTimeOld = "历史记录中未找到";
                String execTimeNow = Util.null2String(n.getString("execTime"));
                int countNow = Util.getIntValue(n.getString("count"), 0);
                if (null != o) {
                    countOld = Util.getIntValue(o.getString("count"), 0);
                    execTimeOld = Util.null2String(o.getString("execTime"));
                    //只比较记录数，不比较最后一次执行时间
                    if (countNow != countOld) {
                        if (countNow == 0 && countOld == -1) {
                            uplogger.info("检测到数据库" + dbnam2key + "可能做过还原操作，运维平台记录的历史执行脚本信息[" + countOld + "/" + execTimeOld + "]和数据库中实际的信息[" + countNow + "/" + execTimeNow + "]不一致！由于历史记录为-1，可能是以前遗留问题，先忽略该项检查。");
                        } else {
                            if (nowCountGreateThanOldCount == 0) {
                                nowCountGreateThanOldCount = (countNow > countOld) ? 1 : -1;
                            }
                            resMsg += "检测到数据库" + dbnam2key + "可能做过还原操作，运维平台记录的历史执行脚本信息[" + countOld + "/" + execTimeOld + "]和数据库中实际的信息[" + countNow + "/" + execTimeNow + "]不一致！";
                        }
                    }
                } else {
                    uplogger.info("检测到数据库" + dbnam2key + "可能做过还原操作，运维平台记录的历史执行脚本信息[" + countOld + "/" + execTimeOld + "]和数据库中实际的信息[" + countNow + "/" + execTimeNow + "]不一致！由于未找到历史记录，可能为迁移、复制节点导致，先忽略该项检查。");
                }
            }
            resJson = successed("对比完成");
            resJson.put("resMsg", resMsg);
        } catch (Exception e) {
            e.printStackTrace();
            resJson = failed("对比出错" + e.getMessage());
        }
        // Added after the try, so even a failed comparison carries the flag, holding whatever was
        // set before the error.
        resJson.put("nowCountGreateThanOldCount", nowCountGreateThanOldCount);
        return resJson;
    }

    /**
     * Builds the live snapshot in the "mainDb-->serverName" format. For each server with a main
     * database, the last sqlfileloginfo row is read by serverId, and a null result triggers table
     * initialisation and one retry. A result that is still null is recorded as count -1, an empty
     * list as count 0, and otherwise the row's fields plus the total count. Only the first
     * instance of a service on a given database is queried. Commondb totals are then added under
     * the bare final eteams database name.
     */
    public static JSONObject getSqlfileloginfoMsgInEc2(List<String> excludeTaskIds) {
        //从表中取出统计次数及最后一次记录，以库名-->服务名作为标记
        JSONObject sqlfileloginfoMsg = new JSONObject();
        try {
            SqlFileLogInfoMapper mapper = new SqlFileLogInfoMapper();
            UpServerInfoManager usim = new UpServerInfoManager();
            List<UpServerInfo> serverInfos = usim.getAllServerInfos();
            UpTablesInit upTablesInit = new UpTablesInit();
            for (UpServerInfo usi : serverInfos) {
                String serverId = usi.getServerId();
                String mainDb = usi.getMainDb();
                String serverName = usi.getServerName();
                if (!Util.isBlank(mainDb) && !(sqlfileloginfoMsg.containsKey(mainDb + "-->" + serverName) || sqlfileloginfoMsg.containsKey(mainDb))) {
                    try {
                        // excludeTaskIds is null on checkDbRestore's first pass and holds the
                        // collected task ids on the recount; it is passed through to both the row
                        // and count queries.
                        List<SqlFileLogInfo> list = mapper.queryLastOneInEc(serverId, excludeTaskIds);
                        if (null == list) {
                            //可能是没初始化，尝试初始化, 重新获取
                            try {
                                upTablesInit.initTablesInEc(serverId);
                                list = mapper.queryLastOneInEc(serverId, excludeTaskIds);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (null == list) {
                            JSONObject jsonObject = new JSONObject();
                            // -1 marks a count that could not be taken; compareSqlfileloginfoMsg
                            // treats a saved -1 against a live 0 as no difference.
                            jsonObject.put("count", -1);
                            jsonObject.put("execTime", "统计出错，请检查数据库连接是否正常");
                            sqlfileloginfoMsg.put(mainDb + "-->" + serverName, jsonObject);
                            continue;
                        }
                        if (Util.isEmpty(list)) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("count", 0);
                            jsonObject.put("execTime", "统计正常，但当前库中记录数为0");
                            sqlfileloginfoMsg.put(mainDb + "-->" + serverName, jsonObject);
                            continue;
                        }
                        int count = mapper.countAllInEc(serverId, excludeTaskIds);
                        // The entry is the last row converted to JSON fields with count added;
                        // compareSqlfileloginfoMsg reads its count and execTime.
                        JSONObject jsonObject = (JSONObject) JSONObject.toJSON(list.get(0));
                        jsonObject.put("count", count);
                        sqlfileloginfoMsg.put(mainDb + "-->" + serverName, jsonObject);
                    } catch (Exception e) {
                        // A failure for one server is printed and skipped, leaving no entry for
                        // it.
                        e.printStackTrace();
                    }
                }
            }
            String finalEteamsName = DBUtil.getFinalDB("eteams");
            // The commondb entry is added only when rows exist; an empty commondb leaves no key
            // for it at all.
            if (!sqlfileloginfoMsg.containsKey(finalEteamsName)) {
                //将公共库中的执行脚本信息也统计
                try {
                    List<SqlFileLogInfo> list = mapper.queryLastOneInCommondb(excludeTaskIds);
                    if (!Util.isEmpty(list)) {
                        int count = mapper.countAllInCommondb(excludeTaskIds);
                        JSONObject jsonObject = (JSONObject) JSONObject.toJSON(list.get(0));
                        jsonObject.put("count", count);
                        sqlfileloginfoMsg.put(finalEteamsName, jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
        }
        return sqlfileloginfoMsg;
    }

    /**
     * Same procedure as getSqlfileloginfoMsgInEc2, but entries are keyed "mainDb>>>serverId", so
     * instances sharing a database are recorded separately, one per server id. The null, empty and
     * row cases again give counts -1, 0 and the real total. Commondb totals are added under the
     * bare final eteams database name when rows exist.
     */
    public static JSONObject getSqlfileloginfoMsgInEc1(List<String> excludeTaskIds) {
        //从表中取出统计次数及最后一次记录，以库名>>>serverId作为标记
        JSONObject sqlfileloginfoMsg = new JSONObject();
        try {
            SqlFileLogInfoMapper mapper = new SqlFileLogInfoMapper();
            UpServerInfoManager usim = new UpServerInfoManager();
            List<UpServerInfo> serverInfos = usim.getAllServerInfos();
            UpTablesInit upTablesInit = new UpTablesInit();
            for (UpServerInfo usi : serverInfos) {
                String serverId = usi.getServerId();
                String mainDb = usi.getMainDb();
                if (!Util.isBlank(mainDb) && !sqlfileloginfoMsg.containsKey(mainDb)) {
                    try {
                        List<SqlFileLogInfo> list = mapper.queryLastOneInEc(serverId, excludeTaskIds);
                        if (null == list) {
                            //可能是没初始化，尝试初始化, 重新获取
                            try {
                                upTablesInit.initTablesInEc(serverId);
                                list = mapper.queryLastOneInEc(serverId, excludeTaskIds);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (null == list) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("count", -1);
                            jsonObject.put("execTime", "统计出错，请检查数据库连接是否正常");
                            sqlfileloginfoMsg.put(mainDb + ">>>" + serverId, jsonObject);
                            continue;
                        }
                        if (Util.isEmpty(list)) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("count", 0);
                            jsonObject.put("execTime", "统计正常，但当前库中记录数为0");
                            sqlfileloginfoMsg.put(mainDb + ">>>" + serverId, jsonObject);
                            continue;
                        }
                        int count = mapper.countAllInEc(serverId, excludeTaskIds);
                        JSONObject jsonObject = (JSONObject) JSONObject.toJSON(list.get(0));
                        jsonObject.put("count", count);
                        sqlfileloginfoMsg.put(mainDb + ">>>" + serverId, jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            String finalEteamsName = DBUtil.getFinalDB("eteams");
            if (!sqlfileloginfoMsg.containsKey(finalEteamsName)) {
                //将公共库中的执行脚本信息也统计
                try {
                    List<SqlFileLogInfo> list = mapper.queryLastOneInCommondb(excludeTaskIds);
                    if (!Util.isEmpty(list)) {
                        int count = mapper.countAllInCommondb(excludeTaskIds);
                        JSONObject jsonObject = (JSONObject) JSONObject.toJSON(list.get(0));
                        jsonObject.put("count", count);
                        sqlfileloginfoMsg.put(finalEteamsName, jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
        }
        return sqlfileloginfoMsg;
    }

    /**
     * Appends one column definition (title, dataIndex, width) to the array, so columns appear in
     * call order; width is stored as the given text.
     */
    public static void addColoum(String columnName, String columnField, String width, JSONArray coloums) {
        JSONObject json = new JSONObject();
        json.put("title", columnName);
        json.put("dataIndex", columnField);
        json.put("width", width);
        coloums.add(json);
    }

    /*
     *   快速参数密钥匹配
     */
    public static JSONObject fastDealConfig(HttpServletRequest request) {
        // Applies a signed quick setting. fastParam is decrypted into "key=value", where value is
        // realValueName, an underscore and a suffix. The setting is accepted only if
        // SecurityHelper.encryptUpKey, given the key's enum, realValueName, the customer id and a
        // salt, reproduces the whole value. Accepted values are written into the upgrade settings
        // properties file.
        String taskId = Util.null2String(request.getAttribute("taskId"));
        String fastParam = Util.null2String(request.getAttribute("fastParam")).trim();
        String fastParamDecrypt = Util.null2String(SecurityHelper.decrypt("<fast-param-key>", fastParam)).trim();
        // indexOf <= 0 rejects both text without "=" and text starting with it.
        if (fastParamDecrypt.indexOf("=") <= 0) {
            return failed("无效的快速参数秘钥！");
        }
        String[] arr = fastParamDecrypt.split("=");
        // Exactly one "=" is allowed: "a=b=c" splits into three parts, and "k=" into one, because
        // split drops trailing empty strings.
        if (arr.length != 2) {
            return failed("无效的快速参数秘钥,已忽略！");
        }
        String key = Util.null2String(arr[0]).trim();
        String value = Util.null2String(arr[1]).trim();
        // The last underscore separates the name from its suffix: "abc_d_x1" gives realValueName
        // "abc_d". A value with no underscore, or with one only at position 0, is refused.
        int index = value.lastIndexOf("_");
        if (index <= 0) {
            return failed("无效的快速参数秘钥,已忽略！");
        }
        String realValueName = value.substring(0, index);
        UpSettingEnum keyEnum = UpSettingEnum.keyOf(key);
        if (null == keyEnum) {
            return failed("无效的快速参数秘钥,还未支持该类型快速参数设置！");
        }
        String salt = taskId;
        // The salt defaults to the task id from the request; the key's encrypt type can switch it
        // to the current date string, the local machine IP or the customer id.
        if (keyEnum.getEncryptType() == UpSettingEnum.EncryptType.DATE) {
            salt = TimeUtil.getCurrentDateString();
        } else if (keyEnum.getEncryptType() == UpSettingEnum.EncryptType.IP) {
            salt = MachineInfoManager.getInstance().getLocalMachine().getIp();
        } else if (keyEnum.getEncryptType() == UpSettingEnum.EncryptType.CUSTOMERID) {
            salt = TaskManager.envInfo.getCustomerId();
        }
        // The customer id goes in on every check, in addition to the salt.
        String local = SecurityHelper.encryptUpKey(keyEnum, realValueName, TaskManager.envInfo.getCustomerId(), salt);
        if (!local.equals(value)) {
            return failed("快速参数秘钥已失效，请重新获取秘钥！");
        }
        // The exclude list is stored with each name bound to the commondb connection, as
        // name>MD5(url letters and digits + name).
        if (keyEnum == UpSettingEnum.PUBLIC_CHECK_EXCLUDE) {
            value = realValueName;
            List<String> excludeStrs = Arrays.asList(value.split(","));
            try {
                new UpDBUtils();
                Map<String, String> dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("assignDatabase", "commondb"));
                // Only the letters and digits of the commondb url go into each hash.
                String urlSecret = Util.null2String(dbparamsMap.get("url")).replaceAll("[^a-zA-Z0-9]+", "");
                String oldExcludeStrs = UpSettingEnum.PUBLIC_CHECK_EXCLUDE.getPropVal("");
                // Previously stored entries, indexed by the part before ">".
                Map<String, String> oldExcludeMap = new ConcurrentHashMap<>();
                if (!Util.isEmpty(oldExcludeStrs)) {
                    List<String> oldExcludeList = Arrays.asList(oldExcludeStrs.split(","));
                    for (String oldExcludeStr : oldExcludeList) {
                        if (!Util.isEmpty(oldExcludeStr) && oldExcludeStr.contains(">")) {
                            oldExcludeMap.put(oldExcludeStr.split(">")[0].trim(), oldExcludeStr);
                        }
                    }
                }
                String finalExcludeStrs = "";
                for (String excludeStr : excludeStrs) {
                    if (Util.isEmpty(excludeStr)) {
                        continue;
                    }
                    // Removing the old entry for a re-entered name lets the fresh hash replace it
                    // instead of both being written.
                    if (oldExcludeMap.containsKey(excludeStr.trim())) {
                        oldExcludeMap.remove(excludeStr.trim());
                    }
                    // Names are trimmed before hashing, so " a " and "a" give the same entry.
                    String excludeStrEncrypt = excludeStr.trim() + ">" + new SecurityHelper.MD5Coder().getMD5ofStr(urlSecret + excludeStr.trim());
                    finalExcludeStrs += excludeStrEncrypt + ",";
                }
                //没有出现在用户输入配置中的公共库校验项，进行保留
                if (oldExcludeMap.size() > 0) {
                    for (String oldExcludeStr : oldExcludeMap.values()) {
                        finalExcludeStrs += oldExcludeStr + ",";
                    }
                }
                // For saved "a>h1,b>h2" and new input "a,c", the result is "a>H(a),c>H(c),b>h2,"
                // with a trailing comma. Kept old entries follow the new ones, in the map's
                // iteration order.
                PropUtil.writeProperties(GCONSTUClient.upgradeSettingPath, key, finalExcludeStrs);
                return successed("快速参数秘钥已生效,公共检测过滤项已更新！");
            } catch (Exception e) {
                e.printStackTrace();
                return failed("公共检测过滤项设置失败！");
            }
        } else {
            // Other keys store the full value, suffix included, and then read it back; a mismatch
            // or empty read-back reports failure even though the write already ran.
            PropUtil.writeProperties(GCONSTUClient.upgradeSettingPath, key, value);
            String nowValue = Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeSettingPath, keyEnum.getKey()), "").trim();
            if (!Util.isEmpty(nowValue) && value.equals(nowValue)) {
                return successed("快速参数秘钥已生效！");
            } else {
                return failed("快速参数秘钥已失效，请重新获取秘钥！");
            }
        }
    }

    /**
     * Installs the e10-allinone-tools-latest package from the given path into upgradeCenterPath. A
     * file path must itself be a matching zip; a folder is searched for files whose path contains
     * that name and ends with .zip. The first one in the returned list is used, as nothing here
     * orders it. With no tools folder yet, the zip is simply extracted. Otherwise the zip's
     * version is compared with the installed one: an older zip is refused, and an equal or newer
     * one replaces the folder.
     */
    public static JSONObject updateE10AllinoneTools(String e10AllinoneToolsPackagePath) {
        try {
            File zipPackagePath = new File(e10AllinoneToolsPackagePath);
            List<String> allinoneTools = new ArrayList<>();
            if (!zipPackagePath.exists()) {
                return failed("根据路径" + e10AllinoneToolsPackagePath + "未找到e10-allinone-tools-latest工具包！");
            }
            if (zipPackagePath.isFile()) {
                if (zipPackagePath.getName().endsWith(".zip") && zipPackagePath.getName().contains("e10-allinone-tools-latest")) {
                    allinoneTools.add(zipPackagePath.getAbsolutePath());
                }
            } else {
                List<String> allfiles = UpFileUtil.getAllFilePath(e10AllinoneToolsPackagePath, "", true, false);
                allinoneTools = allfiles.stream().filter
                        (f -> new File(f).exists() && f.contains("e10-allinone-tools-latest") && f.endsWith(".zip")).collect(Collectors.toList());
            }
            if (Util.isEmpty(allinoneTools)) {
                return failed("根据路径" + e10AllinoneToolsPackagePath + "未找到e10-allinone-tools-latest工具包！");
            }
            File maxFile = new File(allinoneTools.get(0).toString());
            String version_new = "0.0.0";
            try {
                //读取工具包中的版本配置
                Properties prop = readOneFile(maxFile.getAbsolutePath(), "e10-allinone-tools-latest/conf/e10-allinone-tools_version.properties");
                if (prop != null) {
                    version_new = Util.null2String(prop.getProperty("version"), "0.0.0");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!new File(GCONSTUClient.e10AllinoneToolsLatestPath).exists()) {
                Zip4jUtil.extractFile(maxFile.getAbsolutePath(), "", GCONSTUClient.upgradeCenterPath, "");
                // Success is judged only by the folder existing after extraction.
                if (new File(GCONSTUClient.e10AllinoneToolsLatestPath).exists()) {
                    return successed("当前系统中没有e10-allinone-tools-latest工具包，更新升级包中的e10-allinone-tools-latest（" + version_new + "）成功！");
                } else {
                    return failed("更新升级包中的e10-allinone-tools-latest（" + version_new + "）失败！");
                }
            }
            File toolsVersionFile = new File(GCONSTUClient.e10AllinoneToolsLatestVerPropPath);
            if (toolsVersionFile.exists()) {
                // compareVersion below 0 means the zip is older and nothing changes. Equal
                // versions fall through and reinstall. The old folder is deleted before
                // extracting, so files absent from the new package do not remain.
                String version_cur = Util.null2String(PropUtil.getProperties(toolsVersionFile.getAbsolutePath(), "version"), "0.0.0");
                //已有 判定版本
                if (VersionUtil.compareVersion(version_new, version_cur) < 0) {
                    return failed("e10-allinone-tools-latest当前版本(" + version_cur + ")比升级包中的版本(" + version_new + ")高，无需更新！");
                }
                //删除原来的 解压新的
                UpFileUtil.deleteFileWithForce(GCONSTUClient.e10AllinoneToolsLatestPath, true);
                Zip4jUtil.extractFile(maxFile.getAbsolutePath(), "", GCONSTUClient.upgradeCenterPath, "");
                String msg = "e10-allinone-tools-latest当前版本(" + version_cur + ")不高于升级包中的版本(" + version_new + ")，更新e10-allinone-tools-latest成功！（" + version_new + ")";
                logger.info(msg);
                return successed(msg);
            } else {
                //删除原来的 解压新的
                UpFileUtil.deleteFileWithForce(GCONSTUClient.e10AllinoneToolsLatestPath, true);
                // With no version file the installed version is unknown, so the package replaces
                // the folder without a comparison.
                Zip4jUtil.extractFile(maxFile.getAbsolutePath(), "", GCONSTUClient.upgradeCenterPath, "");
                String msg = "e10-allinone-tools-latest当前环境中没有版本信息，升级包中的版本(" + version_new + ")，更新e10-allinone-tools-latest成功！";
                logger.info(msg);
                return successed(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "更新升级工具中的e10-allinone-tools-latest失败！（" + e.getMessage() + ")";
            logger.info(msg);
            return failed(msg);
        }
    }

    /**
     * Streams through the zip and loads properties from the first entry whose name equals
     * fileNameToExtract exactly, case included, as stored in the archive. It never returns null: a
     * missing entry or an IOException gives an empty Properties. Properties.load reads the entry
     * as ISO-8859-1 and stops at the end of the current entry.
     */
    public static Properties readOneFile(String zipFilePath, String fileNameToExtract) {
        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream(zipFilePath); ZipInputStream zis = new ZipInputStream(fis)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.getName().equals(fileNameToExtract)) {
                    properties.load(zis);
                    return properties;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties;
    }

    /**
     * Saves a database relation row for each server that has a main database. The row pairs the
     * server's id, name, dataId and machine IP with the JDBC url from its Nacos config and an IP
     * taken from that url. A failure on one server is printed and the next one is tried.
     */
    public static void reloadDbInfoRelation() throws Exception {
        DbInfoRelationMapper dbInfoRelationMapper = new DbInfoRelationMapper();
        UpServerInfoManager upServerInfoManager = new UpServerInfoManager();
        List<UpServerInfo> upServerInfos = upServerInfoManager.getAllServerInfos();
        for (UpServerInfo usi : upServerInfos) {
            try {
                //跳过没有主库的服务
                if (Util.isBlank(usi.getMainDb())) {
                    continue;
                }
                Map<String, String> dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", usi.getServerId()));
                String url = Util.null2String(dbparamsMap.get("url"));
                String ip = "";
                if (!Util.isBlank(url)) {
                    // Matches dotted four-number groups; the loop keeps the last match, so a url
                    // naming several hosts yields the last, and a url with only a host name leaves
                    // ip empty.
                    Pattern pattern = Pattern.compile("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");
                    Matcher matcher = pattern.matcher(url);
                    while (matcher.find()) {
                        ip = matcher.group();
                    }
                }
                DbInfoRelation dbInfoRelation = new DbInfoRelation();
                dbInfoRelation.setDataId(usi.getDataId());
                dbInfoRelation.setDbName(usi.getMainDb());
                dbInfoRelation.setDbUrl(url);
                dbInfoRelation.setDbIp(ip);
                dbInfoRelation.setServerId(usi.getServerId());
                dbInfoRelation.setServerName(usi.getServerName());
                dbInfoRelation.setIp(usi.getMachineInfo().getIp());
                dbInfoRelationMapper.save2Em(dbInfoRelation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restarts a service in two phases. On the caller's thread, if the status check for requestMap
     * "id" reports running (status 1), the service is stopped and the caller waits 15 seconds. A
     * new thread then stops it again and starts it only if that stop returns true. The method
     * returns as soon as that thread is launched. requestMap is shared with the thread and is
     * modified there.
     */
    public static void restart4Thread(Map<String, Object> requestMap) {
        try {
            String serverId = (String) requestMap.get("id");
            // The status check and first stop run on the caller's thread; an exception there is
            // logged, and the restart thread still starts.
            JSONObject statusJson = new UpCheckServerUtil().checkOneServerStatus(serverId);
            if (statusJson.getIntValue("status") == 1) {
                ServerAction.getInstance().stopServer(requestMap);
                // 15 * 1000 ms is 15 seconds, spent only when the service was running.
                Thread.sleep(15 * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
        }
        //在新线程中停止并启动服务
        Thread thread = new Thread(() -> {
            try {
                String serverName = (String) requestMap.get("serverName");
                //这两个服务标记 runContainer=1 以容器方式启动
                if ("ecode-ide".equalsIgnoreCase(serverName) || "weaver-serverless".equalsIgnoreCase(serverName)) {
                    // Put before stopServer, since the same map is passed to both stop and start.
                    requestMap.put("runContainer", "1");
                }
                // The result of this second stop, not the first, decides whether start is called.
                boolean restartRes = ServerAction.getInstance().stopServer(requestMap);
                if (restartRes) {
                    uplogger.info("执行启动服务" + requestMap.get("serverName") + "动作", true);
                    //start成功不代表服务已启动
                    ServerAction.getInstance().startServer(requestMap);
                } else {
                    uplogger.info("启动服务" + requestMap.get("serverName") + "失败", true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                uplogger.info("启动服务" + requestMap.get("serverName") + "出现异常" + e, true);
                logger.error("", e);
            }
        });
        thread.start();
    }

    /**
     * 刷新缓存
     */
    public static void refreshI18nCache() {
        // Runs in a background thread and returns at once; results appear only in the upgrade log.
        // It takes the first weaver-i18n-service instance and calls its
        // /papi/i18n/upgrade/refreshCache endpoint over HTTP GET on the instance's machine IP and
        // port. A missing service is skipped with a log line.
        new Thread(() -> {
            UpServerInfo usi_i18n = null;
            try {
                //调用国际化服务接口来刷新数据库表信息缓存
                UpCheckServerUtil upCheckServerUtil = new UpCheckServerUtil();
                List<UpServerInfo> usi_i18n_list = VersionOverview.getInstance().getUpServerInfoBySingleServerName("weaver-i18n-service");
                if (Util.isEmpty(usi_i18n_list)) {
                    uplogger.info("未找到weaver-i18n-service服务，跳过刷新缓存");
                    return;
                }
                usi_i18n = usi_i18n_list.get(0);
                // The endpoint is called only when checkOneServerStatus reports status 1 for the
                // instance.
                JSONObject statusJson = upCheckServerUtil.checkOneServerStatus(usi_i18n.getServerId());
                if (statusJson.getIntValue("status") == 1) {
                    //正常运行，才能调用其接口
                    uplogger.info("开始调用[" + usi_i18n.getServerName() + "]weaver-i18n-service服务来刷新缓存");
                    String url = "http://" + usi_i18n.getMachineInfo().getIp() + ":" + usi_i18n.getServerPort() + "/papi/i18n/upgrade/refreshCache";
                    String resMsg = HttpClient.doGetForLicense(url).entity;
                    uplogger.info("调用[" + usi_i18n.getServerName() + "]weaver-i18n-service服务来刷新缓存完成！调用地址：" + url + "---接口响应信息为:" + resMsg);
                } else {
                    uplogger.info("weaver-i18n-service服务未启动，跳过刷新缓存");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // usi_i18n is still null when the failure came before an instance was chosen, so
                // the plain service name is logged instead.
                String msg = null == usi_i18n ? "weaver-i18n-service" : usi_i18n.getMainInfoMsg();
                uplogger.info("调用" + msg + "服务来刷新数据库缓存出现异常！异常信息：" + e);
            }
        }).start();
    }

    /**
     * Deletes .zip files and robots.txt lying directly inside suitable subfolders of a front-end
     * build folder. Only immediate child folders are visited, skipping names with a dot, META-INF,
     * and names ending in bak in any case. Files deeper down are left: build/portal/a.zip is
     * deleted, while build/portal/img/b.zip and build/app.v2/c.zip are not. Once past the first
     * check it reports success even if some deletions failed.
     */
    public static JSONObject deleteFrontSpecialFile(String installPath) {
        File f = new File(installPath);
        // "build" is a plain substring test on the whole path, so any path containing those
        // letters passes.
        if (!f.exists() || !f.isDirectory() || !installPath.contains("build")) {
            return failed("获取前端服务目录：" + installPath + "失败!");
        }
        File[] files = f.listFiles();
        for (File file : files) {
            try {
                String filename = file.getName();
                //只处理build下符合格式的文件夹
                if (!file.isDirectory() || filename.contains(".") || filename.contains("META-INF") || filename.toLowerCase().endsWith("bak")) {
                    continue;
                }
                File[] specialFiles = file.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Case-sensitive: "A.ZIP" and "Robots.txt" are kept.
                        return name.endsWith(".zip") || name.equals("robots.txt");
                    }
                });
                // listFiles returns null when the folder cannot be read, which is skipped like an
                // empty result.
                if (specialFiles == null) {
                    //没有符合的无需删除
                    continue;
                }
                for (File specialFile : specialFiles) {
                    //删除
                    if (specialFile.exists()) {
                        logger.info("删除前端服务目录下的特殊指定文件：" + specialFile.getAbsolutePath());
                        UpFileUtil.deleteFileWithForce(specialFile.getAbsolutePath(), true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
        }
        return successed("删除前端服务目录下的特殊指定文件成功！");
    }

    /**
     * Returns plain HTML text, without the wrapping div or common tip that testEteamsDbNewForWeb
     * adds. Config loading sits outside the try, so an error there reaches the caller. A null
     * connection lists which of url, driver, username, password and dbtype were found or are
     * missing. A thrown error resets the name map and rebuilds the message, replacing anything
     * gathered before. Status is 1 only when no message was built.
     */
    public static JSONObject testEteamsDbNewForWebOld() throws Exception {
        Map<String, String> dbparamsMap = null;
        //从配置文件或者nacos中 获取数据库相关信息
        String errorMsg = "";
        Map<String, String> enumMap = new HashMap<String, String>();
        enumMap.put("url", "数据库url");
        enumMap.put("driver", "数据库驱动");
        enumMap.put("username", "数据库用户名");
        enumMap.put("password", "数据库密码");
        enumMap.put("dbtype", "数据库类型");
        dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("assignDatabase", "commondb"));
        try {
            try (Connection conn = UpDBHelper.getConnection(dbparamsMap)) {
                if (conn == null) {
                    errorMsg += "连接公共库数据库连接失败！<br/>";
                    if (dbparamsMap != null && dbparamsMap.size() > 0) {
                        if (dbparamsMap.size() > 0) {
                            errorMsg += "获取到的配置信息有：";
                            List<String> foundConfigs = new ArrayList<String>();
                            // Found names come out in dbparamsMap's iteration order and missing
                            // ones in enumMap's HashMap order, so neither order is fixed.
                            for (String k : dbparamsMap.keySet()) {
                                if (enumMap.containsKey(k)) {
                                    foundConfigs.add(enumMap.get(k));
                                    enumMap.remove(k);
                                }
                            }
                            errorMsg += String.join("、", foundConfigs);
                            if (foundConfigs.size() > 0) {
                                errorMsg += "<br/>";
                            }
                            if (enumMap.size() > 0) {
                                List<String> missingConfigs = new ArrayList<String>(enumMap.values());
                                errorMsg += "缺失的配置信息有：" + String.join("、", missingConfigs) + "<br/>";
                            }
                        }
                    } else {
                        errorMsg += "失败原因：未获取到公共库配置信息，请检查配置文件是否配置了正确的公共库信息。<br/>";
                    }
                }
            }
        } catch (Throwable throwables) {
            // Refilled because the branch above may have removed found keys before the failure.
            enumMap.clear();
            enumMap.put("url", "数据库url");
            enumMap.put("driver", "数据库驱动");
            enumMap.put("username", "数据库用户名");
            enumMap.put("password", "数据库密码");
            enumMap.put("dbtype", "数据库类型");
            throwables.printStackTrace();
            errorMsg = "连接公共库数据库连接失败！<br/>";
            if (dbparamsMap != null && dbparamsMap.size() > 0) {
                if (dbparamsMap.size() > 0) {
                    errorMsg += "获取到的配置信息有：";
                    List<String> foundConfigs = new ArrayList<String>();
                    for (String k : dbparamsMap.keySet()) {
                        if (enumMap.containsKey(k)) {
                            foundConfigs.add(enumMap.get(k));
                            enumMap.remove(k);
                        }
                    }
                    errorMsg += String.join("、", foundConfigs);
                    if (foundConfigs.size() > 0) {
                        errorMsg += "<br/>";
                    }
                    if (enumMap.size() > 0) {
                        List<String> missingConfigs = new ArrayList<String>(enumMap.values());
                        errorMsg += "缺失的配置信息有：" + String.join("、", missingConfigs) + "<br/>";
                    }
                }
            } else {
                errorMsg += "，失败原因：未获取到公共库配置信息。<br/>";
            }
            errorMsg += "异常信息：" + throwables.getMessage() + "<br/>";
        }
        JSONObject resJson = new JSONObject();
        if (Util.isBlank(errorMsg)) {
            resJson.put("status", 1);
            resJson.put("message", "所有数据库连接正常！");
        } else {
            resJson.put("status", 0);
            String nacosAddress = "";
            String helpMsg = "";
            // Help text is built only on failure; a Nacos lookup error leaves the address empty
            // and the mode reported as microservice.
            boolean isStandAlone = false;
            try {
                isStandAlone = NacosService.isStandAlone();
                nacosAddress = NacosUtil.queryConfigCenter("nacos");
                if (!Util.isBlank(nacosAddress) && !nacosAddress.endsWith("/nacos")) {
                    nacosAddress = nacosAddress + "/nacos";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!Util.isBlank(nacosAddress)) {
                helpMsg += "nacos内网地址：" + nacosAddress + "，请检查公共库数据库配置信息是否正确。";
            }
            if (isStandAlone) {
                helpMsg += "环境类型：单体模式。";
            } else {
                helpMsg += "环境类型：微服务模式。";
            }
            if (!Util.isBlank(helpMsg)) {
                errorMsg += "辅助信息：" + helpMsg + "<br/>";
            }
            resJson.put("message", errorMsg);
        }
        return resJson;
    }

    /**
     * Tests the commondb connection built from the Nacos config. It returns status 1, or status 0
     * with an HTML message inside a left-aligned div followed by TaskManager.commonTip. Loading
     * the config happens outside the try, so its exceptions reach the caller. A null connection or
     * an exception counts as failure, and only then are found and missing keys, the Nacos address
     * and the run mode appended.
     */
    public static JSONObject testEteamsDbNewForWeb() throws Exception {
        JSONObject resJson = new JSONObject();
        StringBuilder errorMsg = new StringBuilder();
        // LinkedHashMap keeps the listing order url, driver, username, password, dbtype in the
        // found and missing lists.
        Map<String, String> enumMap = new LinkedHashMap<>();
        enumMap.put("url", "数据库url");
        enumMap.put("driver", "数据库驱动");
        enumMap.put("username", "数据库用户名");
        enumMap.put("password", "数据库密码");
        enumMap.put("dbtype", "数据库类型");

        Map<String, String> dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("assignDatabase", "commondb"));
        try {
            try (Connection conn = UpDBHelper.getConnection(dbparamsMap)) {
                if (conn == null) {
                    errorMsg.append("连接公共库数据库连接失败！<br/>");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg.append("连接公共库数据库连接失败！<br/>");
            if (dbparamsMap != null && !dbparamsMap.isEmpty()) {
                // The cause, when present, follows the message after ">>".
                errorMsg.append("异常信息：").append(e.getMessage()).append(e.getCause()!= null ? ">>" + e.getCause() : "").append("<br/>");
            } else {
                errorMsg.append("失败原因：未获取到公共库配置信息。<br/>");
            }
        }

        if (errorMsg.length() > 0) {
            if (dbparamsMap != null && !dbparamsMap.isEmpty()) {
                List<String> foundConfigs = new ArrayList<>();
                // Iterates over a copy of the keys, so removing from enumMap inside the loop does
                // not throw ConcurrentModificationException.
                for (String key : new ArrayList<>(enumMap.keySet())) {
                    if (dbparamsMap.containsKey(key)) {
                        foundConfigs.add(enumMap.get(key));
                        enumMap.remove(key);
                    }
                }
                if (!foundConfigs.isEmpty()) {
                    errorMsg.append("获取到的配置信息有：").append(String.join("、", foundConfigs)).append("<br/>");
                }
                if (!enumMap.isEmpty()) {
                    errorMsg.append("缺失的配置信息有：").append(String.join("、", enumMap.values())).append("<br/>");
                }
            } else {
                // When an exception occurred with no config at all, this line follows the similar
                // one added in the catch, so both appear.
                errorMsg.append("失败原因：未获取到公共库配置信息，请检查配置文件是否配置了正确的公共库信息。<br/>");
            }

            // Help text is optional: an error while gathering it is printed, and the message goes
            // out without it.
            try {
                boolean isStandAlone = NacosService.isStandAlone();
                String nacosAddress = NacosUtil.queryConfigCenter("nacos");
                if (!Util.isBlank(nacosAddress) && !nacosAddress.endsWith("/nacos")) {
                    nacosAddress += "/nacos";
                }

                StringBuilder helpMsg = new StringBuilder();
                if (!Util.isBlank(nacosAddress)) {
                    helpMsg.append("nacos内网地址：").append(nacosAddress).append("，请检查公共库数据库配置信息是否正确。");
                }
                helpMsg.append("环境类型：").append(isStandAlone ? "单体模式。" : "微服务模式。");
                errorMsg.append("辅助信息：").append(helpMsg).append("<br/>");
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }

            resJson.put("status", 0);
            resJson.put("message", "<div style='text-align:left'>" + errorMsg + TaskManager.commonTip + "</div>");
        } else {
            resJson.put("status", 1);
            resJson.put("message", "所有数据库连接正常！");
        }

        return resJson;
    }


    /**
     * Tests one connection per service and database pair, in server-list order, and stops at the
     * first failure, so the report names at most one failing service. Servers without a main
     * database are skipped. A blank dataId throws out of the method instead of being reported.
     * Status 1 means every tested connection opened.
     */
    public static JSONObject hasErrorDbConnectionForWeb() throws Exception {
        List<String> testRes = new ArrayList();
        Set<String> alreadyTestDb = new HashSet();
        UpServerInfoManager usim = new UpServerInfoManager();
        List<UpServerInfo> serverInfos = usim.getAllServerInfos();
        new UpDBUtils();
        for (UpServerInfo usi : serverInfos) {
            String serverId = usi.getServerId();
            String mainDb = usi.getMainDb();
            String serverName = usi.getServerName();
            String dataId = usi.getDataId();
            // Keyed by serverName_mainDb: a second instance of the same service on the same
            // database is not retested, but two services sharing a database are each tested.
            if (Util.isBlank(mainDb) || alreadyTestDb.contains(serverName + "_" + mainDb)) {
                continue;
            }
            if (Util.isBlank(dataId)) {
                // Thrown outside the inner try, so it ends the whole test instead of being listed.
                throw new Exception("服务" + serverName + "未配置dataId，请检查基础数据！");
            }
            //尝试连接数据库，遇到第一个失败即停止
            Map<String, String> dbparamsMap = null;
            try {
                dbparamsMap = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId", serverId));
                try (Connection conn = UpDBHelper.getConnection(dbparamsMap)) {
                    // A null connection is reported like an exception but without exception text.
                    if (conn == null) {
                        String errorMsg = ">>服务" + serverName + "连接数据库" + mainDb + "失败！<br/>";
                        // The message only says whether a url key was present; password is removed
                        // from the map returned by getNacosDbConfig.
                        if (dbparamsMap != null && dbparamsMap.size() > 0) {
                            //移除密码信息
                            dbparamsMap.remove("password");
                            if (dbparamsMap.containsKey("url")) {
                                errorMsg += "失败原因：从配置文件" + dataId + "获取到了配置信息，但连接数据库失败！<br/>";
                            } else {
                                errorMsg += "失败原因：从配置文件" + dataId + "未获取到配置信息，请检查！<br/>";
                            }
                        } else {
                            errorMsg += "失败原因：从配置文件" + dataId + "未获取到配置信息，请检查！<br/>";
                        }
                        testRes.add(errorMsg);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                String errorMsg = ">>服务" + serverName + "连接数据库" + mainDb + "失败！<br/>";
                if (dbparamsMap != null && dbparamsMap.size() > 0) {
                    //移除密码信息
                    dbparamsMap.remove("password");
                    if (dbparamsMap.containsKey("url")) {
                        errorMsg += "失败原因：从配置文件" + dataId + "获取到了配置信息，但连接数据库失败！<br/>";
                    } else {
                        errorMsg += "失败原因：从配置文件" + dataId + "未获取到配置信息，请检查！<br/>";
                    }
                } else {
                    errorMsg += "失败原因：从配置文件" + dataId + "未获取到配置信息，请检查！<br/>";
                }
                errorMsg += "异常信息：" + e.getMessage() + (e.getCause() != null ? ">>" + e.getCause() : "") + "<br/>";
                testRes.add(errorMsg);
                break;
            } finally {
                // Runs on the break as well, marking the pair as tested.
                alreadyTestDb.add(serverName + "_" + mainDb);
            }
        }
        JSONObject resJson = new JSONObject();
        if (testRes.size() == 0) {
            resJson.put("status", 1);
            resJson.put("message", "所有数据库连接正常！");
        } else {
            resJson.put("status", 0);
            resJson.put("message", "<div style='text-align:left'><b>数据库连接测试不通过：</b>" + String.join("<br/>", testRes) + TaskManager.commonTip + "</div>");
        }
        return resJson;
    }
}
