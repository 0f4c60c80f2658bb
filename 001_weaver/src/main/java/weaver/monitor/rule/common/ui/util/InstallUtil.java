/*
 * Provides static helpers for service deployment. One rewrites a SQL text file from its backup,
 * putting the tenant key in place of the placeholder. Another loads the service install list from
 * a JSON file into the shared InstallConstant list and map, unpacking again through AnsibleConfig
 * when the file is missing. Others read version data and distribute version files. Cleanup runs
 * uninstall or stop scripts locally on the master monitor machine and posts clear requests to
 * other machines in parallel, reporting progress over websocket. getServerRelations parses the
 * file before returning the shared list, so callers always get a fresh load.
 */
package weaver.monitor.rule.common.ui.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.InstallVersion;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.UtilShell;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * @Description:部署工具类
 */
public class InstallUtil {

    private static final Logger logger = Logger.getLogger(InstallUtil.class);
    private static String TENANT_PREFIX = "t";
    /**
     * Placeholder that sqlTxtHandle replaces with the tenant key on every line of the SQL text.
     */
    private static String TENANT_VAR = "$[DKEY]";

    private static String tenantKey;

    /**
     * Set to true only after parseServerRelation has filled the shared server list and map.
     */
    private static boolean isInit = false;

    /**
     * All members are static, so no instance is created.
     */
    private InstallUtil() {
    }

    /**
     * 返回成功或失败
     * 将数据库管理详情里面的$[DKEY]替换成租户key
     * 如：$[DKEY]_cim➡t2_cim
     */
    public static boolean sqlTxtHandle(String fileFullPath, String fileBakPath) {
        // Stays false unless every step through writing the rewritten source completes; any
        // exception leaves it false.
        boolean success = false;
        // 文件备份，副本已经存在则忽略
        FileWriter out = null;
        BufferedReader bufIn = null;
        FileReader in = null;
        CharArrayWriter tempStream = null;
        try {
            File bakFile = new File(fileBakPath);
            // The backup is made only when absent, so the first run captures the untouched file
            // with its placeholder, and later runs rebuild from that copy instead of from an
            // already substituted source.
            if (!bakFile.exists()) {
                if (!bakFile.getParentFile().exists()) {
                    bakFile.getParentFile().mkdirs();
                }
                // An empty backup file is created, along with its directories, when none exists,
                // so the copy of the original has a target.
                bakFile.createNewFile();
                // If the copy fails, the empty backup is removed so that a later call retries the
                // copy instead of reading an empty backup as if it were the original.
                if (!FileUtil.copyFileUsingFileChannels(fileFullPath, fileBakPath)) {
                    bakFile.delete();
                    return false;
                }
            }
            String srcStr = TENANT_VAR;
            String replaceStr = getTenantKey();
            File file = new File(fileFullPath);
            in = new FileReader(bakFile);
            bufIn = new BufferedReader(in);
            // The whole rewritten text is held in memory, so the source file is not truncated
            // until every backup line has been read.
            tempStream = new CharArrayWriter();
            String line = null;
            while ((line = bufIn.readLine()) != null) {
                // String.replace is literal, not a regex, so the "$[" characters need no escaping,
                // and every occurrence on the line is replaced.
                line = line.replace(srcStr, replaceStr);
                tempStream.write(line);
                // Each line, including the last, ends with the platform line separator whatever
                // separator the backup used.
                tempStream.append(System.lineSeparator());
            }
            bufIn.close();
            // Opening the FileWriter truncates the source, which is then written with the platform
            // default charset.
            out = new FileWriter(file);
            tempStream.writeTo(out);
            out.close();
            // The source is rebuilt from the backup, which keeps the placeholder, e.g. "$[DKEY]_cim"
            // becomes "t2_cim" when the tenant key is "t2".
            success = true;
        } catch (Exception e) {
            logger.error("Unexpected error occur at sqlTxtHandle of InstallUtil, cause: ", e);
        } finally {
            // The finally block closes each stream again. On the normal path they are already
            // closed, and a second close of these streams does nothing.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (tempStream != null) {
                tempStream.close();
            }
            if (bufIn != null) {
                try {
                    bufIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * 获得租户key
     */
    public static String getTenantKey() {
        // Delegates to TenantKeyUtil, so the key can differ between calls if that class returns a
        // new value.
        return TenantKeyUtil.getTenantKey();
    }

    /**
     * 返回install配置信息
     */
    public static List<ServerRelation> getServerRelations() {
        // Parses the file on every call. Null marks a failed parse, as distinct from an empty
        // list.
        boolean success = parseServerRelation();
        if (!success) {
            return null;
        }
        return InstallConstant.SERVER_LIST;
    }

    /**
     * Runs "sh uninstall.sh" for each entry under /opt whose name starts with "libreoffice",
     * passing that entry as the directory argument. A missing /opt makes listFiles return null,
     * which ends in the catch and a false result.
     */
    public static boolean shLibreofficeClear() {
        boolean success = false;
        try {
            File dir = new File("/opt");
            File[] files = dir.listFiles();
            int len = files.length;
            for (int i = 0; i < len; i++) {
                if (files[i].getName().startsWith("libreoffice")) {
                    String commond = "sh uninstall.sh";
                    UtilShell.getInstance().doLinuxShellScrollByStrings(commond, files[i].getAbsoluteFile(), "");
                }
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    //shell方式清理
    private static boolean shClear(String path) {
        boolean success = false;
        try {
            File uninstallFile = new File(path);
            // A path that does not exist counts as already cleared.
            if (!uninstallFile.exists()) {
                return true;
            }
            // For a nacos path, an uninstall script is first run against /opt/weaverdb/mysql.
            // Control then falls through to the general scan of the path itself.
            if (path.endsWith("nacos")) {
                String commond = "sh uninstall.sh";
                File dir = new File("/opt/weaverdb/mysql");
                UtilShell.getInstance().doLinuxShellScrollByStrings(commond, dir, "");
            }
            // For a redis path, every sibling whose name starts with "redis" is scanned for
            // uninstall*.sh scripts. For example, /opt/redis scans /opt/redis and /opt/redis-6
            // alike. The general scan is then skipped by returning true.
            if (path.endsWith("redis")) {
                File[] itemsAround = new File(path).getParentFile().listFiles();
                for (File file : itemsAround) {
                    if (file.getName().startsWith("redis")) {
                        File[] itemsRedis = file.listFiles();
                        for (File fileRedis : itemsRedis) {
                            if (fileRedis.getName().startsWith("uninstall") && fileRedis.getName().endsWith(".sh")) {
                                String commond = "sh " + fileRedis.getAbsolutePath();
                                UtilShell.getInstance().doLinuxShellScrollByStrings(commond, null, null);
                            }
                        }
                    }
                }
                return true;
            }
            File[] items = uninstallFile.listFiles();
            // Runs every file in the directory named uninstall*.sh by its absolute path, in
            // listing order.
            for (File file : items) {
                if (file.getName().startsWith("uninstall") && file.getName().endsWith(".sh")) {
                    String commond = "sh " + file.getAbsolutePath();
                    UtilShell.getInstance().doLinuxShellScrollByStrings(commond, null, null);
                }
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    //shell方式清理e10
    private static boolean shE10Clear(String path) {
        boolean success = false;
        try {
            // Only stop.sh directly under the given path is run. If it is absent, the path counts
            // as already cleared.
            File uninstallFile = new File(path + File.separator + "stop.sh");
            if (!uninstallFile.exists()) {
                return true;
            }
            String commond = "sh " + uninstallFile.getAbsolutePath();
            LogUtil.writeLog("清理E10，执行命令：" + commond);
            UtilShell.getInstance().doLinuxShellScrollByStrings(commond, null, null);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 清场原始服务
     */
    public static boolean clearAroundServer(Map<String, Set<String>> clearMap) {
        AtomicBoolean success = new AtomicBoolean(true);
        try {
            if (clearMap != null && !clearMap.isEmpty()) {
                // The latch and the pool are both sized to the entry count, so every machine runs
                // at once and the caller waits for all of them.
                CountDownLatch latch = new CountDownLatch(clearMap.size());
                ExecutorService executorService = Executors.newFixedThreadPool(clearMap.size());
                for (Map.Entry<String, Set<String>> entry : clearMap.entrySet()) {
                    executorService.submit(() -> {
                        String machine_id = entry.getKey();
                        Set<String> value = entry.getValue();
                        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machine_id);
                        if (machineInfo != null) {
                            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machine_id);
                            if (isMaster) {
                                for (String path : value) {
                                    // Calls shClear with the redis path once for each entry in its
                                    // parent whose name contains "redis". If the parent has no
                                    // entries, nothing runs for that path.
                                    if (path.endsWith("redis")) {
                                        File file = new File(path);
                                        File parentFile = file.getParentFile();
                                        File[] files = parentFile.listFiles();
                                        if (files == null || files.length == 0) {
                                            continue;
                                        }
                                        for (File redisFile : files) {
                                            if (!redisFile.getName().contains("redis")) {
                                                continue;
                                            }
                                            shClear(file.getPath());
                                        }
                                        continue;
                                    }
                                    shClear(path);
                                }
                            } else {
                                try {
                                    Map<String, Object> paramMap = new HashMap<>();
                                    StringBuffer pathStr = new StringBuffer();
                                    for (String path : value) {
                                        // Paths are joined with a trailing comma. For example,
                                        // {"/opt/a","/opt/b"} becomes "/opt/a,/opt/b," in set
                                        // iteration order.
                                        pathStr.append(path).append(",");
                                    }
                                    paramMap.put("paths", pathStr.toString());
                                    // Sent as the text "false", not as a boolean.
                                    paramMap.put("physicallyDelete", "false");
                                    String ip = machineInfo.getIp();
                                    String response = HttpClient.doPostSecurityByIp("CLEAR_AROUND_SERVER",
                                            "e-monitor-robot-server", ip, paramMap, 600000, 50000);
                                    LogUtil.writeLog("服务器[" + ip + "]周边服务清理完成，结果：" + response);
                                    JSONObject jsonObject = JSON.parseObject(response);
                                    // A failed remote response clears the shared flag for good.
                                    if (!jsonObject.getBoolean("data")) {
                                        success.set(false);
                                    }
                                } catch (Exception e) {
                                    success.set(false);
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The count goes down before the websocket message is sent, so the waiting
                        // caller may resume before this machine's message goes out.
                        latch.countDown();
                        if(success.get()){
                            SendWsProcessor.getInstance().sendWebsocketHavePage(machine_id,"周边服务清理完成，等待执行其他安装任务...");
                        }else {
                            SendWsProcessor.getInstance().sendWebsocketHavePageFail(machine_id,"周边服务清理失败");
                        }
                    });

                }
                // shutdown stops new submissions but lets the running tasks finish. await then
                // blocks until every task has counted down.
                executorService.shutdown();
                latch.await();
            } else {
                // A null or empty map needs no cleanup and counts as success.
                return true;
            }
        } catch (Exception e) {
            success.set(false);
            e.printStackTrace();
        }
        return success.get();
    }

    /**
     * 清理E10
     */
    public static boolean clearE10Server(Map<String, Set<String>> clearMap) {
        AtomicBoolean success = new AtomicBoolean(true);
        try {
            if (clearMap != null && !clearMap.isEmpty()) {
                CountDownLatch latch = new CountDownLatch(clearMap.size());
                ExecutorService executorService = Executors.newFixedThreadPool(clearMap.size());
                for (Map.Entry<String, Set<String>> entry : clearMap.entrySet()) {

                    String machine_id = entry.getKey();
                    executorService.submit(() -> {
                        try {
                            Set<String> value = entry.getValue();
                            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machine_id);
                            if (machineInfo != null) {
                                boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machine_id);
                                if (isMaster) {
                                    for (String path : value) {
                                        shE10Clear(path);
                                    }
                                } else {

                                    Map<String, Object> paramMap = new HashMap<>();
                                    StringBuffer pathStr = new StringBuffer();
                                    for (String path : value) {
                                        pathStr.append(path).append(",");
                                    }
                                    paramMap.put("paths", pathStr.toString());
                                    paramMap.put("physicallyDelete", "false");
                                    String ip = machineInfo.getIp();
                                    String response = HttpClient.doPostSecurityByIp("CLEAR_E10_SERVER",
                                            "e-monitor-robot-server", ip, paramMap, 600000, 50000);
                                    JSONObject jsonObject = JSON.parseObject(response);
                                    if (!jsonObject.getBoolean("data")) {
                                        success.set(false);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            success.set(false);
                            e.printStackTrace();
                        } finally {
                            // Here the message goes out before countDown, so the caller resumes
                            // only after this machine has reported.
                            if(success.get()){
                                SendWsProcessor.getInstance().sendWebsocketHavePage(machine_id,"周边服务清理完成，等待执行其他安装任务...");
                            }else {
                                SendWsProcessor.getInstance().sendWebsocketHavePageFail(machine_id,"周边服务清理失败");
                            }
                            latch.countDown();
                        }
                    });

                }
                executorService.shutdown();
                latch.await();
            } else {
                return true;
            }
        } catch (Exception e) {
            success.set(false);
            e.printStackTrace();
        }
        return success.get();
    }

    /**
     * 解析服务安装配置文件，文件不存在时重新解压一次wes
     */
    public static boolean parseServerRelation() {
        String filePath = InstallConstant.SERVER_INSTALL;
        File file = new File(filePath);
        if (!file.exists()) {
            LogUtil.writeLog(filePath + "不存在，重新解压一次wes");
            // The wesInit argument depends only on whether a successful install task id exists.
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            boolean unpacked;
            if (StringUtils.isNotBlank(successTaskId)) {
                unpacked = AnsibleConfig.wesInit(false);
            } else {
                unpacked = AnsibleConfig.wesInit(true);
            }
            LogUtil.writeLog(filePath + "解压wes完成，结果：" + unpacked);

            // Checks the same path again after unpacking. The original File object is reused
            // below, which is valid because it names the same path.
            if (!new File(filePath).exists()) {
                LogUtil.writeLog("再次解压wes后，" + filePath + "依然不存在");
                return false;
            }
        }
        boolean success = false;
        try {
            List<String> contents = FileUtil.getLineContendByChart(file, "utf-8");
            String read = String.join(System.lineSeparator(), contents);
            List<ServerRelation> serverRelationList = JSON.parseArray(read, ServerRelation.class);
            // The list is replaced on each parse, but the map is only added to. Same-named servers
            // overwrite earlier ones, and a server dropped from the file stays in the map while
            // leaving the list.
            InstallConstant.SERVER_LIST = new ArrayList<>();
            for (ServerRelation serverRelation : serverRelationList) {
                InstallConstant.SERVER_MAP.put(serverRelation.getServerName(), serverRelation);
                InstallConstant.SERVER_LIST.add(serverRelation);
            }
            success = true;
            isInit = true;
        } catch (Exception e) {
            logger.error("Unexpected error occur at parseServerRelation of InstallUtil, cause: ", e);
        }
        return success;
    }
    /**
     * 方法描述：
     * 获取已安装服务
     *
     * @return 服务列表
     */
    public static Map<String, ServerRelation> parseServer() {
        return parseServer( InstallConstant.SERVER_INSTALL);
    }
    /**
     * 方法描述：
     * 获取已安装服务
     *
     * @return 服务列表
     */
    public static Map<String, ServerRelation> parseServer(String filePath) {
        boolean success = false;
        // Any failure returns an empty map rather than null, so a missing file and an empty list
        // look the same to callers.
        Map<String, ServerRelation> map = new HashMap<>();
        // 这里就不检查和重新解压了，直接安装失败

        try {
            List<String> contents = FileUtil.getLineContendByChart(new File(filePath), "utf-8");
            String read = String.join(System.lineSeparator(), contents);
            List<ServerRelation> serverRelationList = JSON.parseArray(read, ServerRelation.class);
            for (ServerRelation serverRelation : serverRelationList) {
                // With duplicate server names, the later entry in the file wins.
                map.put(serverRelation.getServerName(), serverRelation);
            }
            return map;
        } catch (Exception e) {
            LogUtil.writeErrorLog("installUtil", "解析serverinstall失败，原因：", e);
        }
        return map;

    }
    /**
     * 方法描述：
     * 获取install.version
     *
     * @return 版本列表
     */
    public static List<InstallVersion> parseInstallVersion() {
        File file = new File(InstallConstant.INSTALL_VERSION);
        List<String> contents = FileUtil.getLineContendByChart(file, "utf-8");
        String read = String.join(System.lineSeparator(), contents);
        // Blank content returns null, and getVersionByName treats that as no versions.
        if (StringUtils.isNotBlank(read)) {
            return JSON.parseArray(read, InstallVersion.class);
        }
        return null;
    }

    /**
     * 方法描述：
     * 获取版本号
     *
     * @param serviceName 服务名称
     * @return 版本号
     */
    public static String getVersionByName(String serviceName) {

        // Returns the package number of the first entry whose service name equals serviceName, or
        // "" when there is no data or no match. serviceName must not be null because equals is
        // called on it.
        List<InstallVersion> installVersions = parseInstallVersion();
        if (installVersions == null) {
            return "";
        }
        for (InstallVersion installVersion : installVersions) {
            String versionServiceName = installVersion.getServiceName();
            if (serviceName.equals(versionServiceName)) {
                return installVersion.getPackageNum();
            }
        }
        return "";
    }

    /**
     * 初始化信息的时候把im加上
     */
    public static void addIm(List<ServerRelation> serverRelationList) {
        // Builds a fixed weaver-im relation and appends it without checking for an existing one,
        // so two calls add two entries.
        ServerRelation serverRelation = new ServerRelation();
        serverRelation.setServerName("weaver-im");
        serverRelation.setChineseName("weaver-im");
        serverRelation.setProjectName("weaver-im");
        serverRelation.setNeed(false);
        serverRelation.setPackageName("weaver-im.zip");
        serverRelation.setInitXmx(10240L);
        serverRelation.setModuleName("IM");
        List<String> mainDB = new ArrayList<>();
        mainDB.add("db_im");
        serverRelation.setMainDBName(mainDB);
        // Double-brace initialization creates an anonymous ArrayList subclass holding the single
        // data id.
        serverRelation.setDataId(new ArrayList<String>() {{
            add("weaver-im.properties");
        }});
        serverRelation.setDesc("weaver-im");
        serverRelation.setFrontModule(new ArrayList<String>());
        List<String> depentService = new ArrayList<>();
        depentService.add("weaver-em-msg");
        serverRelation.setRelianceOnOptionalServices(depentService);
        serverRelation.setIfAllinone("Y");
        serverRelation.setAllinoneInstallationMode("N");
        serverRelationList.add(serverRelation);
    }

    /**
     * 复制version.txt
     */
    public static boolean distributeVersion(String filePath, String machineId, String destDir, String serverName) {
        boolean success = false;
        try {
            // The master monitor machine copies straight to destDir/version_<serverName>.txt.
            // Other machines get the file through a staging copy that is uploaded to their IP.
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if (isMaster) {
                String destFile = destDir + File.separator + "version_" + serverName + ".txt";
                return FileUtil.copyFileUsingFileChannels(filePath, destFile);
            } else {
                File ecologyVerFile = new File(filePath);
                // A UUID-named staging directory beside the source keeps concurrent calls from
                // writing into the same temporary path.
                String uuid = UUID.randomUUID().toString();
                String tmpDir = ecologyVerFile.getParent() + File.separator + uuid;
                FileUtil.createDirs(tmpDir);
                String tmpItemPath = tmpDir + File.separator + "version_" + serverName + ".txt";
                File tmpItemVersion = new File(tmpItemPath);
                tmpItemVersion.createNewFile();

                boolean copy = FileUtil.copyFileUsingFileChannels(filePath, tmpItemPath);
                // The progress message is sent before the copy result is checked, so it appears
                // even when the copy failed.
                SendWsProcessor.getInstance().sendWebsocketHavePage(machineId,"正在复制版本文件： " + tmpItemPath);

                if (!copy) {
                    logger.error("复制ecology.ver文件失败！目标文件：" + tmpItemPath);
                    SendWsProcessor.getInstance().sendWebsocketHavePageFail(machineId,"复制ecology.ver文件失败！目标文件：" + tmpItemPath);
                    return false;
                } else {
                    List<String> files = new ArrayList<>();
                    files.add(tmpItemPath);
                    // A machine id without info throws here, which ends in the catch and a false
                    // result.
                    String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
                    String response = HttpClient.postUpdateSecurity(ip, false, destDir, files);
                    success = parseRs(response);
                    if (success) {
                        // Staging files are removed only after a successful upload. After a
                        // failure they remain for inspection.
                        tmpItemVersion.delete();
                        new File(tmpDir).delete();
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Unexpected error occur at distributeVersion of InstallUtil, cause: ", e);
        }
        // Every path that has not returned reaches this point: a non-master machine after its
        // upload, or any branch that threw. The method's result is the upload's success value.
        return success;
    }

    /**
     * Returns true only when the response JSON has a status of 1. A null response, unparsable text
     * or a missing status all give false. A missing status fails when the null Integer is unboxed,
     * and the catch turns that into false.
     */
    private static boolean parseRs(String resp) {
        try {
            if(resp == null) {
                return false;
            }
            JSONObject obj = JSON.parseObject(resp);
            if (obj.getInteger("status") == 1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 简单校验端口格式
     */
    public static String checkPort(String port) {
        // Returns null for a valid port, or an error message otherwise. For example, "8080" gives
        // null, "80" fails the range check, and "123456" or "-1" fail the format check. "08080"
        // passes and parses as 8080.
        if (port == null) {
            return "端口号不能为空";
        }
        // Text that is not a number of at most five digits is out of range.
        if (!port.matches("\\d{1,5}")) {
            return "端口号取值必须在1000到65535之间";
        }
        Integer portInt = Integer.parseInt(port);
        if (portInt < 1000 || portInt > 65535) {
            return "端口号取值必须在1000到65535之间";
        }
        return null;
    }
}
