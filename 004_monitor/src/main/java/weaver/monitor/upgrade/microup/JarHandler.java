/*
 * Finds and removes conflicting or discarded jar files in the WEB-INF/lib folder of E10_MICRO
 * services. Each operation first checks whether the server's machine is the master monitor: if it
 * is, the work runs on the local file system; otherwise the same step (list files, read a text
 * file, delete, move) is sent to the remote agent at the server's IP through
 * HttpClient.doPostSecurity. parseJars groups jar names either with an external SDK tool run by a
 * shell script or with JarParser. The choice comes from the shared static useSdkCheck flag, which
 * reloadUseSdkCheck recomputes on every parse. handleOneServerDuplicateJars moves the surplus
 * entries of each duplicate group into a lib_duplicateJar folder, and handleOneServerDiscardJars
 * deletes the current jars named by each discardJarList.txt in the unpacked upgrade package.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.upgrade.domain.JarVersionInfo;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.VersionUtil;

/**
 * All members are static; the only shared mutable state is useSdkCheck, which every parseJars call
 * overwrites and which the result message of getOneServerDuplicateJars reads afterwards.
 */
public class JarHandler {

    private static Logger logger = LogManager.getLogger(JarHandler.class);

    private static UpgradeLogger uplogger = new UpgradeLogger();
    // 使用SDK工具进行jar冲突检查的标识
    public static int useSdkCheck = reloadUseSdkCheck();

    public JarHandler() {
    }

    /**
     * 获取一台服务器下所有jar包路径
     *
     * @param serverId
     * @param justName 只返回jar包的文件名
     * @return
     * @throws Exception
     */
    public static List<String> getOneServerJars(String serverId, boolean justName) throws Exception {

        // Only the first server record for the id is used; callers in this class all rely on the
        // id resolving to at least one record.
        UpServerInfoManager usim = new UpServerInfoManager();

        UpServerInfo serverInfo = usim.getServerInfosByID(serverId).get(0);

        List<String> allJars = new ArrayList<>();

        // Non-E10_MICRO services get an empty list rather than an error, so callers treat "no
        // jars" and "not applicable" the same way.
        if (!serverInfo.getServerType().equalsIgnoreCase("E10_MICRO")) {
            return allJars;
        }
        String ip = serverInfo.getMachineInfo().getIp();

        // Builds installPath/webapps/ROOT/WEB-INF/lib; the same folder is rebuilt in
        // deleteDiscardJarHandle and must stay in step with it.
        String jarPath = UpFileUtil.formatLinuxPath(serverInfo.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib");

        // On the master monitor the folder is read directly; listFiles returns null when the path
        // is missing or not a directory, which the null check turns into an empty result.
        if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {

            File[] jars = (new File(jarPath)).listFiles();
            if (jars != null && jars.length > 0) {
                for (File jarFile : jars) {
                    if (jarFile.isFile()) {
                        if (jarFile.getName().endsWith(".jar")) {
                            allJars.add(jarFile.getAbsolutePath());
                        }
                    }
                }
            }
        } else {
            // justName is always sent as "0" so the agent returns full paths; shortening to names
            // happens locally below, which keeps both branches producing the same shape before the
            // justName step.
            Map<String, Object> requestParam = new HashMap<>();
            requestParam.put("fileType", ".jar");
            requestParam.put("fromDir", jarPath);
            requestParam.put("justName", "0");
            String resp = HttpClient.doPostSecurity("getFileList", "e-monitor-robot-upgrade", ip, requestParam, 889032704, 86400000);
            // A blank reply means the agent could not be reached, so this throws; a reply whose
            // status is not 1 instead falls through and yields an empty list without an error.
            if (Util.isBlank(resp)) {
                throw new Exception("获取jar包列表失败！调用代理服务" + serverInfo.getMainInfoMsg() + "失败,请检查代理后重试！");
            }
            JSONObject resJson = null;
            try {
                resJson = JSON.parseObject(resp);
            } catch (Exception e) {
                throw new Exception("获取jar包列表失败！错误信息：" + e.getMessage() + "  调用代理服务" + serverInfo.getMainInfoMsg() + "无法解析返回结果：" + resp);
            }
            if (resJson.getIntValue("status") == 1) {
                List<String> curJars = JSONObject.parseArray(resJson.getString("data"), String.class);
                if (!Util.isEmpty(curJars)) {
                    // The agent's list is filtered again by the .jar suffix, matching the local
                    // branch, which keeps only regular files ending in .jar.
                    List<String> filteredList = curJars.stream()
                            .filter(str -> str.endsWith(".jar"))
                            .collect(Collectors.toList());
                    allJars.addAll(filteredList);
                }
            }
        }

        // Reduces each path to its file name, e.g. /opt/app/webapps/ROOT/WEB-INF/lib/a-1.0.jar
        // becomes a-1.0.jar; with an empty list the original empty list is returned unchanged.
        if (justName && !Util.isEmpty(allJars)) {
            List<String> allJars_justName = new ArrayList<>();
            for (String s : allJars) {
                allJars_justName.add(new File(s).getName());
            }
            return allJars_justName;
        }
        return allJars;

    }


    /**
     * 获取单个服务下的冲突并重复jar包，获取重复jar的最低版本包
     *
     * @param serverId
     * @return
     * @throws Exception
     */
    private static JSONObject getOneServerDuplicateJars(String serverId) throws Exception {

        UpServerInfoManager usim = new UpServerInfoManager();
        UpServerInfo usi = usim.getServerInfosByID(serverId).get(0);

        Map<String, List<JarVersionInfo>> resMap = new HashMap<>();

        List<JarVersionInfo> dupJars = new ArrayList<JarVersionInfo>();

        // The reply always carries a dupJars key, even when empty, because
        // handleOneServerDuplicateJars reads that key and casts it to a list.
        if (!usi.getServerType().equalsIgnoreCase("E10_MICRO")) {
            //非E10_MICRO服务不做重复jar校验
            JSONObject resJson = UpHelper.successed("该服务无需校验jar包\n");
            resJson.put("dupJars", dupJars);
            return resJson;
        }

        //获取当前服务下所有jar包绝对路径
        //获取失败时直接抛出异常
        logger.info("处理高低版本jar冲突，服务：" + usi.getMainInfoMsg() + "->查询当前服务下所有jar包...");
        // Full paths are requested here, not names, because the moves in
        // handleOneServerDuplicateJars use each entry's jar path.
        List<String> allJars = getOneServerJars(serverId, false);
        if (Util.isEmpty(allJars)) {
            JSONObject resJson = UpHelper.successed("该服务下未找到jar包，不做重复jar包检查\n");
            resJson.put("dupJars", dupJars);
            return resJson;
        }
        logger.info("处理高低版本jar冲突，服务：" + usi.getMainInfoMsg() + "->开始计算jar包版本冲突，共" + allJars.size() + "个jar包...");
        // The map is keyed by the kept jar's name and holds the jars that conflict with it.
        resMap = geDuplicateJars(allJars);

        StringBuilder sb = new StringBuilder();
        //可能为null
        if (resMap != null && resMap.size() > 0) {
            // dupJars flattens every conflicting jar from all groups into one list; the per-key
            // loop below builds the readable "kept->conflicts" lines for the message.
            dupJars = resMap.values().stream()
                    .filter(Objects::nonNull) // 过滤掉空的列表
                    .filter(list -> !list.isEmpty()) // 过滤掉空列表的情况
                    .flatMap(Collection::stream) // 将Stream<List<JarVersionInfo>>展开为Stream<JarVersionInfo>
                    .collect(Collectors.toList());
            for (String key : resMap.keySet()) {
                List<JarVersionInfo> jviList = resMap.get(key);
                String jarNames = jviList.stream().map(JarVersionInfo::getJarName).collect(Collectors.joining(","));
                sb.append(key + "->" + jarNames + " ;\n");
            }
        }
        // The tool label is read from useSdkCheck after parseJars has refreshed it, so it names
        // the method actually used in this run; e.g. two conflicts give "detected 2 conflicting
        // jar packages" followed by the kept->conflict lines.
        String resMessage = "===使用【" + (useSdkCheck == 1 ? "SDK工具" : "本地jar包兜底检查") + "】检测出" + dupJars.size() + "个冲突jar包\n" + (dupJars.size() == 0 ? "" : "冲突jar信息(保留jar->冲突jar)：【\n" + sb.toString() + "】\n");
        JSONObject resJson = UpHelper.successed(resMessage);
        resJson.put("dupJars", dupJars);
        return resJson;


    }


    /**
     * Turns parser groups into duplicate sets: a group with one entry is not a conflict and is
     * skipped, and a group whose first entry has a blank name is skipped too. For example, a group
     * [x-2.0.jar, x-1.0.jar, x-1.5.jar] becomes key x-2.0.jar with value [x-1.0.jar, x-1.5.jar].
     */
    public static Map<String, List<JarVersionInfo>> geDuplicateJars(List<String> allJars) throws Exception {

        Map<String, List<JarVersionInfo>> resMap = new HashMap<>();

        Map<String, List<JarVersionInfo>> jarParseRss = parseJars(allJars);

        if (jarParseRss != null && jarParseRss.size() > 0) {
            for (String jarName : jarParseRss.keySet()) {
                List<JarVersionInfo> jviList = jarParseRss.get(jarName);
                if (!Util.isEmpty(jviList) && jviList.size() > 1) {
                    String key = jviList.get(0).getJarName();
                    if (Util.isBlank(key)) {
                        continue;
                    }
                    // Copies the list before removing the first entry so the parser's own list is
                    // not altered.
                    List<JarVersionInfo> resList = new ArrayList<>(jviList);

                    //第0个为保留版本，其余版本为重复版本
                    resList.remove(0);
                    resMap.put(key, resList);
                }
            }
        }
        return resMap;
    }


    /**
     * 解析jar包，使用SDK工具处理或者使用本地jar包兜底处理
     * 版本号通过SDK版本文件配置，KEY：version
     * 当version>="1.1.77"时，使用SDK工具进行解析，如果SDK工具不存在，则使用本地jar包兜底处理
     * @param allJars
     * @return
     * @throws Exception
     */
    public static Map<String, List<JarVersionInfo>> parseJars(List<String> allJars) throws Exception {
        Map<String, List<JarVersionInfo>> jarParseRss = new HashMap<>();
        // The flag is reloaded on every call, so changes to the settings, the SDK version file or
        // the tool jar take effect without a restart, and the static field ends up describing this
        // call.
        useSdkCheck = reloadUseSdkCheck();
        try {
            // 使用sdk工具进行jar冲突检查 1.1.77
            if (useSdkCheck == 1) {
                //使用sdk工具进行jar冲突检查，一次性解析全部jar包
                jarParseRss = checkJarWhitSDK(allJars);
            } else {
                // 使用本地jar包兜底处理
                jarParseRss = checkJarWhitLocal(allJars);
                // 使用本地兜底时将useSdkCheck标记为0
                useSdkCheck = 0;
            }
        } catch (Exception e) {
            // Errors are logged with the chosen method's name and then rethrown unchanged, so
            // callers see the original exception.
            e.printStackTrace();
            logger.info("使用【" + (useSdkCheck == 1 ? "SDK工具" : "本地jar包兜底检查") + "】检查jar包失败,异常信息" + e);
            throw e;
        }

        logger.info("使用【" + (useSdkCheck == 1 ? "SDK工具" : "本地jar包兜底检查") + "】解析jar包版本信息->解析完成，共" + jarParseRss.size() + "个jar包...");
        return jarParseRss;
    }


    /**
     * 根据配置文件删除废弃的jar包
     *
     * @param taskId
     * @param serverId
     * @return
     * @throws Exception
     */
    public static JSONObject handleOneServerDiscardJars(String taskId, String serverId) throws Exception {
        JSONObject js = new JSONObject();
        UpServerInfoManager usim = new UpServerInfoManager();

        //先判断任务是否存在
        UpTask upTask = TaskManager.getInstance().getUpTaskByTaskId(taskId);
        // Stops before any file work when the upgrade task is no longer known to TaskManager.
        if (upTask == null) {
            js = UpHelper.failed("后台未找到本次升级的进程,请重新升级!");
            return js;
        }

        UpServerInfo usi = usim.getServerInfosByID(serverId).get(0);

        List<String> discardJarFiles = new ArrayList<>();

        logger.info("处理discardJarList.txt文件，服务：" + usi.getMainInfoMsg() + "->开始...");
        try {
            // Looks inside the unpacked upgrade package at ecology/<projectName>/, where the
            // discardJarList.txt files of this service are searched for.
            String fromDir = GCONSTUClient.getUnzipTempPath(serverId) + "ecology" + File.separator + usi.getProjectName() + File.separator;

            logger.info("处理discardJarList.txt文件，服务：" + usi.getMainInfoMsg() + "->获取discardJarList.txt文件内容...");

            //查询当前服务下的discardJarList.txt文件
            discardJarFiles = getDiscardJarFiles(serverId, fromDir);

            // No discard list found is a success, since there is nothing to clean.
            if (Util.isEmpty(discardJarFiles)) {
                logger.info("处理discardJarList.txt文件，服务：" + usi.getMainInfoMsg() + "未发现discardJarList.txt文件,无需执行清理操作", true);
                js = UpHelper.successed("discardJarList.txt文件处理成功！");
                return js;
            }

            // Each list file is handled in turn; the first one whose handler returns status 0 ends
            // the loop and that failure is returned, so later list files are not processed.
            for (String discardJarTxt_path : discardJarFiles) {
                //处理本次升级废弃的jar包
                js = deleteDiscardJarHandle(discardJarTxt_path, usi);
                logger.info("处理discardJarList.txt文件，服务：" + usi.getMainInfoMsg() + "->根据文件" + discardJarTxt_path + "删除本次升级相关jar文件end\n", true);
                if (js.getIntValue("status") == 0) {
                    return js;
                }
            }
            js = UpHelper.successed("discardJarList.txt文件处理成功！");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return js;

    }

    /**
     * 处理本次升级废弃的jar文件
     *
     * @param discardTxt_path
     * @param usi
     * @return
     */
    public static JSONObject deleteDiscardJarHandle(String discardTxt_path, UpServerInfo usi) {
        // Every exception in the body is caught at the end and turned into a failed reply, so
        // callers get status 0 rather than an exception.
        try {
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(usi.getMachineInfo().getId());
            //本次升级相关jar包
            List<String> waitDeleteJarList = new ArrayList<>();
            //本服务下的所有jar包
            List<String> currJars;
            //本次升级相关文件名称
            String thisUpgradeId = Paths.get(discardTxt_path).getFileName().toString();

            if (isMaster) {
                File f = new File(discardTxt_path);
                // A missing list file on the master is a failure, not a skip, because the path
                // came from a directory scan moments earlier.
                if (!f.exists()) {
                    uplogger.info("文件" + discardTxt_path + "不存在！删除jar包失败", true);
                    return UpHelper.failed("文件" + discardTxt_path + "不存在！删除jar包失败！");
                }
                waitDeleteJarList = UpFileUtil.readTxtFileContent(discardTxt_path, true);
            } else {
                Map<String, Object> requestParam = new HashMap<>();
                requestParam.put("txtFilePath", discardTxt_path);
                String resp = HttpClient.doPostSecurity("readTxtFileContent", "e-monitor-robot-upgrade", usi.getMachineInfo().getIp(), requestParam, 889032704, 86400000);
                if (Util.isBlank(resp)) {
                    throw new Exception("获取discardJarList.txt文件列表失败！调用代理服务" + usi.getMainInfoMsg() + "失败,请检查代理后重试！");
                }
                JSONObject resJson = null;
                try {
                    resJson = JSON.parseObject(resp);
                    // A non-1 status from the agent is passed back as is, so its message reaches
                    // handleOneServerDiscardJars, which stops on status 0.
                    if (resJson.getIntValue("status") == 1) {
                        waitDeleteJarList = JSONObject.parseArray(resJson.getString("data"), String.class);
                    } else {
                        return (resJson);
                    }
                } catch (Exception e) {
                    // This catch also wraps a JSON parse failure of the agent reply, so the raw
                    // response text ends up in the error message.
                    throw new Exception("获取discardJarList.txt文件列表失败！错误信息：" + e.getMessage() + "  调用代理服务" + usi.getMainInfoMsg() + "无法解析返回结果：" + resp);
                }
            }

            // An empty list file counts as success, and the method skips the jar listing and
            // parsing below.
            if (Util.isEmpty(waitDeleteJarList)) {
                uplogger.info("文件" + discardTxt_path + "中未指定待删除内容，跳过删除jar包步骤！", true);
                return UpHelper.successed("文件" + discardTxt_path + "中未指定待删除内容，跳过删除jar包步骤！");
            }

            //要删除的目标地址文件夹
            String deleteRootPath = UpFileUtil.formatLinuxPath(usi.getInstallPath()) + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib" + File.separator;

            // Names only are requested, because each file to delete is rebuilt as deleteRootPath
            // plus the parsed jar name.
            currJars = getOneServerJars(usi.getServerId(), true);
            if (Util.isEmpty(currJars)) {
                uplogger.info("获取服务" + usi.getMainInfoMsg() + "jar包信息为空！无法根据文件" + discardTxt_path + "删除jar文件！", true);
                return UpHelper.successed("删除本次升级冲突文件成功（无jar包可处理）");
            }

            // Groups the current jars by their name without version, so a listed jar can be
            // matched against every version present.
            Map<String, List<JarVersionInfo>> jarParseRes_curr = parseJars(currJars);

            // An empty parse result is a failure here, because jars were found on the server but
            // none could be grouped.
            if (jarParseRes_curr == null || jarParseRes_curr.size() == 0) {
                return UpHelper.failed("解析服务" + usi.getMainInfoMsg() + "的jar包信息失败！");
            }

            //根据废弃的jar包，找到本次升级相关的jar包，并删除
            for (String waitDelJarName : waitDeleteJarList) {

                // Entries in the list may carry directories; only the file name is used for
                // matching.
                waitDelJarName = Paths.get(waitDelJarName).getFileName().toString();

                // JarParser.getJar gives the name without version used as the group key; an empty
                // result marks the entry as not a jar, so it is logged and skipped.
                String jarNameWithoutVersion = JarParser.getJar(waitDelJarName);
                if (Util.isEmpty(jarNameWithoutVersion)) {
                    //非jar包
                    uplogger.info("文件：" + waitDelJarName + "不是jar包，无需删除！", true);
                    continue;
                }
                // Every current jar in the matching group is deleted, whatever its version; e.g. a
                // listed a-1.0.jar removes both a-1.0.jar and a-1.2.jar if both are present.
                if (jarParseRes_curr.containsKey(jarNameWithoutVersion) && !Util.isEmpty(jarParseRes_curr.get(jarNameWithoutVersion))) {
                    //可能有多个相同，依次删除
                    for (JarVersionInfo jvi : jarParseRes_curr.get(jarNameWithoutVersion)
                    ) {
                        // Failures are caught per file and only logged, so one bad delete does not
                        // stop the remaining jars or the overall success reply.
                        try {
                            String deleteFilePath = UpFileUtil.formatLinuxPath(deleteRootPath + jvi.getJarName());
                            if (isMaster) {
                                File currJarFile = new File(deleteFilePath);
                                if (currJarFile.exists()) {
                                    UpFileUtil.deleteFileWithForce(currJarFile.getAbsolutePath(), false);
                                    uplogger.info("》根据" + waitDelJarName + "找到关联jar：" + deleteFilePath + "删除成功！", true);
                                } else {
                                    uplogger.info("》根据" + waitDelJarName + "未找到关联jar:" + deleteFilePath + "，无需删除！", true);
                                }
                            } else {
                                // On remote machines existence is checked first, so a missing file
                                // is logged as "no need to delete" instead of calling the agent's
                                // deleteFile.
                                if (RemoteFileUtil.checkFileExsits(deleteFilePath, usi.getMachineInfo().getId())) {
                                    Map<String, Object> requestParam = new HashMap<>();
                                    requestParam.put("deleteFilePath", deleteFilePath);
                                    String delResp = HttpClient.doPostSecurity("deleteFile", "e-monitor-robot-upgrade", usi.getMachineInfo().getIp(), requestParam, 889032704, 86400000);
                                    // A blank reply or any status other than 1 is treated as a
                                    // failed delete and lands in the per-file catch above.
                                    if (Util.isBlank(delResp) || JSON.parseObject(delResp).getIntValue("status") != 1) {
                                        throw new Exception("调用代理服务" + usi.getMainInfoMsg() + "删除" + deleteFilePath + "失败，返回结果：" + delResp);
                                    }
                                    uplogger.info("》根据" + waitDelJarName + "找到关联jar：" + deleteFilePath + "删除成功！", true);
                                } else {
                                    uplogger.info("》根据" + waitDelJarName + "未找到关联jar:" + deleteFilePath + "，无需删除！", true);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            uplogger.info("服务" + usi.getMainInfoMsg() + "删除jar包：" + waitDelJarName + "失败！原因：" + e.getMessage(), true);
                        }
                    }
                } else {
                    uplogger.info("》根据" + waitDelJarName + "在服务" + usi.getMainInfoMsg() + "未找到关联jar，无需删除！", true);
                }
            }

        } catch (Exception e) {
            // Reaching here means the list or the current jars could not be obtained or parsed;
            // the message is logged and returned as a failed result.
            e.printStackTrace();
            logger.error("", e);
            uplogger.info("删除本次升级冲突文件出现异常：" + e.getMessage(), true);
            return UpHelper.failed("删除本次升级冲突文件出现异常：" + e.getMessage());
        }
        return UpHelper.successed("删除本次升级冲突文件成功");
    }


    /**
     * 获取服务文件列表
     *
     * @param serverId
     * @param fromDir
     * @return
     * @throws Exception
     */
    private static List<String> getDiscardJarFiles(String serverId, String fromDir) throws Exception {
        UpServerInfoManager usim = new UpServerInfoManager();
        UpServerInfo usi = usim.getServerInfosByID(serverId).get(0);
        // On the master the directory must exist; otherwise an empty list is returned and the
        // caller treats it as "no discard list".
        if (MachineInfoManager.getInstance().isMasterMonitor(usi.getMachineInfo().getId())) {
            File dirfile = new File(fromDir);
            if (!(dirfile.exists() && dirfile.isDirectory())) {
                return new ArrayList<>();
            }
            return UpFileUtil.getAllFilePath(fromDir, "discardJarList.txt");
        }

        // The remote agent is asked for files by the discardJarList.txt name, and its reply is
        // filtered by that suffix again below.
        Map<String, Object> requestParam = new HashMap<>();
        requestParam.put("fileType", "discardJarList.txt");
        requestParam.put("fromDir", fromDir);
        requestParam.put("justName", "0");
        String resp = HttpClient.doPostSecurity("getFileList", "e-monitor-robot-upgrade", usi.getMachineInfo().getIp(), requestParam, 889032704, 86400000);
        if (Util.isBlank(resp)) {
            throw new Exception("获取discardJarList.txt文件列表失败！调用代理服务" + usi.getMainInfoMsg() + "失败,请检查代理后重试！");
        }
        JSONObject resJson = null;
        try {
            resJson = JSON.parseObject(resp);
        } catch (Exception e) {
            throw new Exception("获取discardJarList.txt文件列表失败！错误信息：" + e.getMessage() + "  调用代理服务" + usi.getMainInfoMsg() + "无法解析返回结果：" + resp);
        }
        // A non-1 status yields an empty list, which the caller reads as "no discard list found"
        // rather than an error.
        if (resJson.getIntValue("status") == 1) {
            List<String> discardJarList = JSONObject.parseArray(resJson.getString("data"), String.class);
            if (!Util.isEmpty(discardJarList)) {
                List<String> filteredList = discardJarList.stream()
                        .filter(str -> str.endsWith("discardJarList.txt"))
                        .collect(Collectors.toList());
                return filteredList;
            }
        }
        return new ArrayList<>();
    }


    /**
     * 处理冲突jar包 只处理E10_MICRO架构
     *
     * @param autoDelete true:自动删除冲突jar包
     * @param serverId
     * @return
     * @throws Exception
     */
    public static JSONObject handleOneServerDuplicateJars(String serverId, boolean autoDelete) throws Exception {
        UpServerInfoManager usim = new UpServerInfoManager();
        JSONObject resObj = new JSONObject();
        List<JarVersionInfo> dupJars = new ArrayList<>();

        UpServerInfo usi = usim.getServerInfosByID(serverId).get(0);


        JSONObject dupJarsJson;

        // Any failure of the check, including a failed file listing, is rethrown as a new
        // exception with a message naming the server, so the original stack is not kept.
        try {
            logger.info("处理高低版本jar冲突，服务：" + usi.getMainInfoMsg() + "->获取服务jar包冲突列表...");
            dupJarsJson = JarHandler.getOneServerDuplicateJars(serverId);
        } catch (Exception e) {
            String errorMsg = "处理高低版本jar冲突，服务：" + usi.getMainInfoMsg() + "->获取服务jar包列表失败！原因：" + e.getMessage();
            logger.info(errorMsg);
            throw new Exception(errorMsg);
        }

        // The list put in by getOneServerDuplicateJars is read back here and cast to the list type
        // it was stored as.
        dupJars = (List<JarVersionInfo>) dupJarsJson.get("dupJars");
        logger.info("服务(" + usi.getMainInfoMsg() + ")冲突jar包检查完成：" + dupJarsJson.getString("message"));

        // With autoDelete false, only the check result is returned and no file is moved.
        if (!autoDelete) {
            return dupJarsJson;
        }

        if (Util.isEmpty(dupJars)) {
            String message = "未查到冲突jar包，无需删除！";
            logger.info(message);
            resObj = UpHelper.successed(message);
            resObj.put("dupJars", dupJars);
            return resObj;
        }

        // The surplus jars are moved, not deleted, into lib_duplicateJar next to lib, so they can
        // be recovered.
        String dupJarPath = UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib_duplicateJar");

        logger.info("处理高低版本jar冲突，服务：" + usi.getMainInfoMsg() + "->开始删除冲突jar包备份文件夹...");

        //删除冲突备份文件夹
        deleteDupJarDir(usi, dupJarPath);

        logger.info("处理高低版本jar冲突，服务：" + usi.getMainInfoMsg() + "->开始删除冲突的低版本jar包...");

        if (MachineInfoManager.getInstance().isMasterMonitor(usi.getMachineInfo().getId())) {
            //拿到所有冲突jar包列表
            for (JarVersionInfo jarVersionInfo : dupJars) {
                // On the master each jar is moved on its own; an exception from a move stops the
                // loop and propagates to the caller.
                UpFileUtil.moveFileToDirectory(new File(jarVersionInfo.getJarPath()), new File(dupJarPath), true);
            }

        } else {
            // Remote moves are sent in groups of up to 500 comma-joined paths; e.g. 1203 jars send
            // three requests at i = 499, 999 and 1202, holding 500, 500 and 203 paths.
            int batchSize = 500;
            List<JarVersionInfo> batchList = new ArrayList<>();

            for (int i = 0; i < dupJars.size(); i++) {
                batchList.add(dupJars.get(i));
                if ((i + 1) % batchSize == 0 || i == dupJars.size() - 1) {
                    // 转换成逗号分隔的字符串
                    String filePaths = batchList.stream()
                            .map(jar -> jar.getJarPath())
                            .collect(Collectors.joining(","));
                    Map<String, Object> requestParam = new HashMap<>();
                    requestParam.put("filePath", filePaths);
                    // The target folder is sent as a File object, not a string, and the agent must
                    // accept that form.
                    requestParam.put("toDirectory", new File(dupJarPath));
                    String moveResp = HttpClient.doPostSecurity("moveFileToDirectory", "e-monitor-robot-upgrade", usi.getMachineInfo().getIp(), requestParam, 889032704, 86400000);
                    // The first failed group throws; earlier groups have already been moved and
                    // are not rolled back.
                    if (Util.isBlank(moveResp) || JSON.parseObject(moveResp).getIntValue("status") != 1) {
                        String errorMsg = "处理高低版本jar冲突，服务：" + usi.getMainInfoMsg() + "->移动冲突jar包失败！返回结果：" + moveResp;
                        logger.info(errorMsg);
                        throw new Exception(errorMsg);
                    }
                    //重置，开始收集下一个批次
                    batchList.clear();
                }
            }

        }
        logger.info("处理高低版本jar冲突，服务：" + usi.getMainInfoMsg() + "->删除冲突的低版本jar包成功！");
        // The check message from getOneServerDuplicateJars is appended, so the reply also lists
        // what was moved.
        resObj = UpHelper.successed("删除冲突jar包成功！" + dupJarsJson.getString("message"));
        resObj.put("dupJars", dupJars);
        return resObj;

    }

    /**
     * 根据情况删除冲突jar包文件夹
     *
     * @param usi
     * @param dupJarPath
     */
    private static void deleteDupJarDir(UpServerInfo usi, String dupJarPath) {
        // Every error is swallowed after logging so a missing or locked backup folder never blocks
        // the moves that follow.
        try {
            if (MachineInfoManager.getInstance().isMasterMonitor(usi.getMachineInfo().getId())) {
                if (new File(dupJarPath).exists()) {
                    UpFileUtil.deleteFileWithForce(dupJarPath, false);
                }
            } else {
                Map<String, Object> requestParam = new HashMap<>();
                requestParam.put("deleteFilePath", dupJarPath);
                // The remote deleteFile reply is not checked; the folder may be left in place if
                // the agent fails.
                HttpClient.doPostSecurity("deleteFile", "e-monitor-robot-upgrade", usi.getMachineInfo().getIp(), requestParam, 889032704, 86400000);
            }
        } catch (Exception e) {
            logger.error("Error occurred while deleting duplicate JAR directory: {}", dupJarPath, e);
        }
    }


    /**
     * 使用内置【本地jar包兜底检查】 方法
     * 不使用SDK工具时使用
     *
     * @param jarNames
     * @return
     * @throws Exception
     */
    public static Map<String, List<JarVersionInfo>> checkJarWhitLocal(List<String> jarNames) throws Exception {
        // An empty or null list returns an empty map, which callers read as "no groups".
        if (Util.isEmpty(jarNames)) {
            logger.info("jarNames为空，无需检查冲突！", true);
            return new HashMap<>();
        }

        if (jarNames.size() > 1) {
            logger.info("开始使用【本地jar包兜底检查（1.1.77）】解析jar包版本信息->共" + jarNames.size() + "个jar包...");
        }
        try {
            new JarParser();
            // The SDK version property path is passed to JarParser.parse along with the names; the
            // result has the same map shape as the SDK tool's output.
            Map<String, List<JarVersionInfo>> jarParseRss = JarParser.parse(jarNames, GCONSTUClient.e10AllinoneToolsLatestVerPropPath);

            return jarParseRss;
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("使用【本地jar包兜底检查】检查jar包失败,异常信息" + e);
            throw e;
        }


    }


    /**
     * 使用SDK工具进行jar冲突检查
     * 使用时传入jar包全路径集合到【exec/validateJars_{uuid}.txt】文件中，并通过SDK工具进行冲突检查，结果将写入【exec/validateJars_{uuid}_output.txt】文件中
     *
     * @param jarNames
     * @return
     * @throws Exception
     */
    private static Map<String, List<JarVersionInfo>> checkJarWhitSDK(List<String> jarNames) throws Exception {
        // The input and output files share a fresh UUID so each run gets its own file pair under
        // exec.
        logger.info("开始使用【SDK工具（" + getSDKToolsVersion() + "）】解析jar包版本信息->共" + jarNames.size() + "个jar包...");
        String uuid = Util.getUUID();
        //定义初始执行文件
        File sourceFile = new File(GCONSTUClient.e10AllinoneToolsLatestPath + "exec" + File.separator + "validateJars_" + uuid + ".txt");
        //定义输出文件
        File outputFile = new File(GCONSTUClient.e10AllinoneToolsLatestPath + "exec" + File.separator + "validateJars_" + uuid + "_output.txt");

        String finalStr = "";
        List<String> cmds = new ArrayList<>();
        //执行startupjar.sh的目录
        String derector = GCONSTUClient.e10AllinoneToolsLatestPath + "bin";
        //版本号文件
        File toolsVersionFile = new File(GCONSTUClient.e10AllinoneToolsLatestVerPropPath);
        try {
            // A missing version file ends the run before the input file is written.
            if (!toolsVersionFile.exists()) {
                throw new Exception("SDK版本太低！无法处理jar包冲突！");
            }
            // The tool reads one comma-joined line of jar paths from the input file.
            FileUtil.write(sourceFile.getAbsolutePath(), String.join(",", jarNames));
            // Runs "sh startupjar.sh <jdkPath> <inputFile>" from the tools bin folder with a
            // timeout of 1000*60*30 ms, that is 30 minutes.
            cmds.add("sh");
            cmds.add("startupjar.sh");
            cmds.add(getJdkPath());
            cmds.add(UpFileUtil.formatLinuxPath(sourceFile.getAbsolutePath()));

            logger.info("===使用新版本SDK工具进行jar冲突检查:" + cmds);
            UtilShell.getInstance().doLinuxShellScroll(cmds, new File(derector), 1000L * 60 * 30, "", "utf-8", "", "");

            // The tool's result is read from the _output file named after the input file, not from
            // the shell's output stream.
            finalStr = FileUtil.read(outputFile.getAbsolutePath());
            // A blank result triggers one retry after recursively setting mode 755 on the upgrade
            // center folder; a second blank result throws.
            if (Util.isBlank(finalStr)) {
                //将文件夹设置755权限后再尝试执行
                UpFileUtil.addRChmod(GCONSTUClient.upgradeCenterPath,"755");
                UtilShell.getInstance().doLinuxShellScroll(cmds, new File(derector), 1000L * 60 * 30, "", "utf-8", "", "");
                finalStr = FileUtil.read(outputFile.getAbsolutePath());
                if (Util.isBlank(finalStr)) {
                    throw new Exception("SDK工具检查jar包结果为空！");
                }
            }

        } catch (Exception e) {
            throw e;
        } finally {
            //删除输出文件
            if (outputFile.exists()) {
                UpFileUtil.deleteFileWithForce(outputFile.getAbsolutePath(), false);
            }
            if (sourceFile.exists()) {
                UpFileUtil.deleteFileWithForce(sourceFile.getAbsolutePath(), false);
            }
        }

        try {
            // The output must be JSON with status 1 and a data object mapping group names to
            // JarVersionInfo lists; any other status throws with the tool's message.
            JSONObject finalJson = JSON.parseObject(finalStr);
            if (finalJson.getIntValue("status") != 1) {
                throw new Exception(finalJson.getString("message"));
            }
            String dataStr = finalJson.getJSONObject("data").toJSONString();

            ObjectMapper objectMapper = new ObjectMapper();
            // Unknown fields in the tool output are ignored, so extra fields added by the tool do
            // not break parsing.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            Map<String, List<JarVersionInfo>> jarParseRss = objectMapper.readValue(dataStr, new TypeReference<Map<String, List<JarVersionInfo>>>() {
            });

            // Every input jar must appear in exactly one group; e.g. 120 jars in but 119 entries
            // out throws, and this error is rethrown by the catch below.
            int size = 0;
            for (List<JarVersionInfo> jarList : jarParseRss.values()) {
                size += jarList.size();
            }
            if (size != jarNames.size()) {
                throw new Exception("SDK工具检查jar包结果数量为：" + size + "，与传入的jar包数量：" + jarNames.size() + " 不一致，SDK处理的结果可能不正确！");
            }

            return jarParseRss;
        } catch (Exception e) {
            // All parse and count failures are rethrown with one common prefix; the original
            // exception is not chained.
            throw new Exception("SDK工具检查jar包结果解析失败！" + e.getMessage());
        }
    }

    /**
     * Reads the version key from the tools version property file; a missing file, a missing key or
     * any error gives 1.0.0.
     */
    private static String getSDKToolsVersion() {
        try {
            File toolsVersionFile = new File(GCONSTUClient.e10AllinoneToolsLatestVerPropPath);
            if (toolsVersionFile.exists()) {
                return Util.null2String(PropUtil.getProperties(toolsVersionFile.getAbsolutePath(), "version"), "1.0.0").trim();
            } else {
                logger.info("SDK版本文件" + toolsVersionFile.getAbsolutePath() + "不存在,使用默认版本1.0.0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "1.0.0";
    }

    /**
     * Decides SDK (1) or local parser (0) in this order: Windows gives 0 at once; a USE_SDK_CHECK
     * setting of "0" gives 0; otherwise an SDK version below 1.1.77 or a missing
     * e10-allinone-tools-parse-jar.jar gives 0, and only then 1. It writes the static field as it
     * goes and returns it.
     */
    private static int reloadUseSdkCheck() {
        try {
            if (Util.isWin()) {
                logger.info("当前环境为windows，不使用SDK工具进行jar冲突检查，强制使用本地jar包兜底检查！");
                return 0;
            }

            //默认使用sdk检查
            useSdkCheck = UpSettingEnum.USE_SDK_CHECK.encryptEquals("0") ? 0 : 1;

            if (useSdkCheck == 0) {
                logger.info("已强制指定不使用sdk工具进行jar冲突检查！本地兜底版本为：1.1.77");
            } else {
                String sdkVersion = getSDKToolsVersion();
                // For example, version 1.1.76 compares below 1.1.77 and selects the local parser,
                // while 1.1.77 or later continues to the tool jar check.
                if (VersionUtil.compareVersion(sdkVersion, "1.1.77") < 0) {
                    logger.info("SDK版本为：" + sdkVersion + "，小于" + "1.1.77" + "，使用本地jar包兜底检查！当前兜底版本为：" + "1.1.77");
                    useSdkCheck = 0;
                } else {

                    //检查SDK工具包是否存在
                    List<String> toolsJars = UpFileUtil.getAllFilePath(GCONSTUClient.e10AllinoneToolsLatestPath, "e10-allinone-tools-parse-jar.jar");
                    if (Util.isEmpty(toolsJars)) {
                        logger.info("SDK工具处理包缺失，使用本地jar包兜底检查！当前兜底版本为：1.1.77");
                        useSdkCheck = 0;
                    } else {
                        logger.info("SDK版本为：" + sdkVersion + "，大于等于" + "1.1.77" + "，使用SDK工具进行jar冲突检查！");
                        useSdkCheck = 1;
                    }
                }
            }
        } catch (Exception e) {
            useSdkCheck = 0;
            logger.info("error===========加载useSdkCheck失败！使用本地兜底逻辑处理，当前兜底版本为：1.1.77", e);
            e.printStackTrace();
        }

        // USE_SDK_CHECK_FORCE of "0" (default "1") overrides every earlier result except the
        // Windows return, which has already exited.
        if ("0".equals(UpSettingEnum.USE_SDK_CHECK_FORCE.getPropVal("1"))) {
            useSdkCheck = 0;
            logger.info("加载useSdkCheck时，已强制指定不使用sdk工具进行jar冲突检查！本地兜底版本为：1.1.77");
        }
        return useSdkCheck;
    }

    /**
     * Finds the JDK to pass to startupjar.sh: JAVA_HOME is used if it contains "jdk", then
     * java.home, and otherwise <emonitorRootPath>jdk.
     */
    public static String getJdkPath() {
        String jdkPath = GCONSTUClient.emonitorRootPath + "jdk";

        try {
            String javaHomeEnv = System.getenv("JAVA_HOME");

            if (Util.isNotBlank(javaHomeEnv) && javaHomeEnv.toLowerCase().contains("jdk")) {
                jdkPath = javaHomeEnv;
            } else {
                String javaHome = UpFileUtil.formatLinuxPath(Util.null2String(System.getProperty("java.home")));

                if (Util.isNotBlank(javaHome)) {
                    //判断javaHome是否为jdk目录名称
                    if (javaHome.toLowerCase().endsWith("jre")) {
                        javaHome = javaHome.substring(0, javaHome.lastIndexOf("/"));
                    }
                    if (javaHome.toLowerCase().contains("jdk")) {
                        jdkPath = javaHome;
                    }
                }

            }
        } catch (Exception e) {
            // An error while reading the environment is logged and the default path is kept, so
            // this method always returns a path.
            e.printStackTrace();
            logger.error("获取JAVA_HOME失败！", e);
        }
        logger.info("获取JAVA_HOME成功！jdkPath=" + jdkPath);
        return UpFileUtil.formatLinuxPath(jdkPath);
    }


}
