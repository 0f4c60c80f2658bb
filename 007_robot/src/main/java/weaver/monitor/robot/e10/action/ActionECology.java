package weaver.monitor.robot.e10.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;
import weaver.monitor.robot.core.base.entity.BaseException;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.DiskUtil;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.e10.action.log.ActionLog;
import weaver.monitor.robot.e10.action.sql.ActionSql;
import weaver.monitor.robot.e10.action.url.ActionUrl;
import weaver.monitor.robot.e10.entity.AsyncIptVO;
import weaver.monitor.robot.e10.entity.CreateLogDTO;
import weaver.monitor.robot.e10.entity.EntityFile;
import weaver.monitor.robot.e10.entity.EntityInfo;
import weaver.monitor.robot.e10.entity.EntityPid;
import weaver.monitor.robot.e10.entity.EntityWeaverProp;
import weaver.monitor.robot.e10.entity.MachineDfInfo;
import weaver.monitor.robot.e10.util.WProfilerDoTrace;

/**
 * The robot side of the e10 plug-in's actions (ControllerE10, the jobs and the netty handlers).
 * The application it watches is described by {@link #entityInfo}, filled from the services the
 * robot manages; questions for the application itself go to its monitorXOperation.jsp, machine
 * questions are answered with the shell and the JDK tools of the robot's jdk path.
 */
public class ActionECology extends ActionBase {

    private static Logger logger = LogManager.getLogger(ActionECology.class.getName());
    private static HelperRobot helperRobot = HelperRobot.getInstance();

    /** Ids of the services whose scheduled jstack is running now (cleared daily by JobCollectJstackLog). */
    public static Set<String> serverList = ConcurrentHashMap.newKeySet();
    /** Service id to the time (ms) its last scheduled jstack started. */
    public static Map<String, Long> staticTime = new ConcurrentHashMap<>();
    /** Service id to the pid of its running jstack process. */
    public static Map<String, Long> staticPid = new ConcurrentHashMap<>();
    /** The watched application; CommCacheService keeps this reference, so it is filled, never replaced. */
    public static EntityInfo entityInfo = new EntityInfo();
    /** Pids of the watched application, read by ActionServerOperation.stop. */
    public static EntityPid entityPid = null;

    /** The running heap dump (jmap) per service id, so STOPDUMP can end it. */
    private static final Map<String, Process> DUMPS = new ConcurrentHashMap<>();
    private static final String JSTACK_CONF = "jstackLog.properties";
    private static final long GB = 1024L * 1024 * 1024;

    private static class ActionECologyHolder {
        private static final ActionECology instance = new ActionECology();
    }

    public static ActionECology getInstance() {
        return ActionECologyHolder.instance;
    }

    private ActionECology() {
    }

    private static String getSalt() {
        return (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
    }

    /** The decrypted value of a request key, null when absent or not decryptable. */
    private static String param(JSONObject jsonObject, String key) {
        String value = jsonObject == null ? null : jsonObject.getString(key);
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        try {
            return AESCoder.decrypt(value, getSalt());
        } catch (Exception e) {
            logger.error("AESCoder.decrypt {} error", key, e);
            return null;
        }
    }

    // ---------------------------------------------------------------- the watched application

    /**
     * Fills entityInfo from the robot's services: the ecology service first, else the first e10
     * service. The url is built on the robot's inner ip and the service port.
     */
    public EntityInfo getEntityInfo() {
        List<ServerInfo> all = ServerInfoManager.getInstance().getAllServerInfos();
        ServerInfo app = all.stream().filter(v -> "ecology".equals(v.getServertype())).findFirst()
                .orElse(all.stream().filter(v -> "E10_MICRO".equals(v.getServertype())).findFirst().orElse(null));
        if (app != null) {
            String home = StringUtils.defaultIfEmpty(app.getServerDir(), app.getInstallPath());
            entityInfo.setOriResinHome(home);
            if (entityInfo.getEcologyRootDirectory() == null && home != null) {
                File ecology = new File(home, "ecology");
                entityInfo.setEcologyRootDirectory(ecology.isDirectory() ? ecology.getAbsolutePath() : home);
            }
            if (StringUtils.isNotEmpty(app.getServerport())) {
                entityInfo.setEcologyPort(app.getServerport());
            }
            entityInfo.setEcologyIp(IPUtil.getInnerIp());
            entityInfo.setEcologyUrl((entityInfo.isEcologyHttps() ? "https://" : "http://") + entityInfo.getEcologyIp() + ":" + entityInfo.getEcologyPort());
            entityInfo.setJavaExe(jdkTool("java"));
            EntityInfo.serverName = app.getServerName();
            if (EntityInfo.serverType == null) {
                EntityInfo.serverType = EntityInfo.SERVER_TOMCAT;
            }
            if (app.getPid() != null && app.getPid() > 0) {
                EntityPid pid = entityPid == null ? new EntityPid() : entityPid;
                pid.setPid(app.getPid());
                entityPid = pid;
            }
        }
        ActionServerOperation.getInstance().entityInfo = entityInfo;
        return entityInfo;
    }

    /**
     * Calls an operation of the application's monitorXOperation.jsp and returns its reply; null
     * when no application is known (no url) or it doesn't answer.
     */
    private String appOp(String op, Map<String, Object> params) {
        String ecologyUrl = getEntityInfo().getEcologyUrl();
        if (StringUtils.isEmpty(ecologyUrl)) {
            return null;
        }
        StringBuilder url = new StringBuilder(ecologyUrl).append("/join/monitorXOperation.jsp?dataType=json&op=").append(op);
        if (params != null) {
            params.forEach((k, v) -> {
                if (v != null) {
                    try {
                        url.append('&').append(k).append('=').append(URLEncoder.encode(v + "", "UTF-8"));
                    } catch (Exception e) {
                        logger.error("appOp encode {} error", k, e);
                    }
                }
            });
        }
        return doMonitorXOperationHttp(url.toString());
    }

    private Map<String, Object> appResult(String op, Map<String, Object> params) {
        String resp = appOp(op, params);
        if (resp == null) {
            return buildResult(0, op + " failed: " + (StringUtils.isEmpty(entityInfo.getEcologyUrl())
                    ? "no application known" : "no answer from " + entityInfo.getEcologyUrl()), null);
        }
        return buildResult(1, op + " success", resp.trim());
    }

    /** The decrypted request values (action and pluginId left out) as application parameters. */
    private Map<String, Object> appParams(JSONObject jsonObject) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (String key : jsonObject.keySet()) {
            if (!"action".equals(key) && !"pluginId".equals(key)) {
                params.put(key, param(jsonObject, key));
            }
        }
        return params;
    }

    private static ServerInfo server(String serverId) {
        if (serverId == null) {
            return null;
        }
        List<ServerInfo> list = ServerInfoManager.getInstance().getServerInfosByID(serverId);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    // ---------------------------------------------------------------- shell and jdk tools

    /** A tool of the robot's JDK: weaver.monitor.robot.jdkpath when set, else the robot's own java home. */
    private static String jdkTool(String name) {
        Object conf = UtilProperties.getInstance().get(UtilProperties.WEAVER_MONITOR_ROBOT_JDKPATH);
        String jdk = conf != null && StringUtils.isNotBlank(conf.toString()) ? conf.toString().trim() : helperRobot.getRobotJDKPath();
        return jdk + File.separator + "bin" + File.separator + name + (SystemUtils.IS_OS_WINDOWS ? ".exe" : "");
    }

    private static String shell(String command, long timeout) {
        List<String> cmds = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            cmds.add("cmd");
            cmds.add("/c");
        } else {
            cmds.add("/bin/sh");
            cmds.add("-c");
        }
        cmds.add(command);
        return UtilShell.getInstance().doLinuxShell(cmds, null, "\n", timeout, "e10-shell", SystemUtils.IS_OS_WINDOWS ? "GBK" : "utf-8");
    }

    private static boolean alive(Integer pid) {
        return pid != null && pid > 0 && ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    private static boolean isInside(File base, File file) {
        try {
            return file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static String collectDir(String name) {
        File dir = new File(helperRobot.getRobotRootPath() + File.separator + "collect" + File.separator + "monitor-robot-ecology" + File.separator + name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private static void zip(File src, File zipFile) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            List<File> files = src.isDirectory() ? new ArrayList<>(FileUtils.listFiles(src, null, true)) : Collections.singletonList(src);
            for (File f : files) {
                String name = src.isDirectory() ? src.toPath().relativize(f.toPath()).toString().replace('\\', '/') : f.getName();
                zos.putNextEntry(new ZipEntry(name));
                Files.copy(f.toPath(), zos);
                zos.closeEntry();
            }
        }
    }

    // ---------------------------------------------------------------- start / stop / state

    public Map<String, Object> start(JSONObject jsonObject) {
        getEntityInfo();
        return ActionServerOperation.getInstance().doStartCmd();
    }

    public Map<String, Object> stop(JSONObject jsonObject) {
        getEntityInfo();
        return ActionServerOperation.getInstance().stop();
    }

    /** The machine's figures: os, cpus, memory and the robot's jdk. */
    public Map<String, Object> info() {
        GlobalMemory memory = new SystemInfo().getHardware().getMemory();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ip", IPUtil.getInnerIp());
        data.put("osName", SystemUtils.OS_NAME);
        data.put("osArch", SystemUtils.OS_ARCH);
        data.put("cpuNum", Runtime.getRuntime().availableProcessors());
        data.put("memTotal", memory.getTotal());
        data.put("memAvailable", memory.getAvailable());
        data.put("loadAverage", ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
        data.put("jdkPath", helperRobot.getRobotJDKPath());
        return buildResult(1, "info success", data);
    }

    /** The state of one service (serverId) or of all the robot's services: id to serverstatus and whether its pid lives. */
    public Map<String, Object> status(JSONObject jsonObject) {
        String serverId = param(jsonObject, "serverId");
        List<ServerInfo> servers = serverId == null ? ServerInfoManager.getInstance().getAllServerInfos()
                : ServerInfoManager.getInstance().getServerInfosByID(serverId);
        Map<String, Object> data = new LinkedHashMap<>();
        for (ServerInfo s : servers) {
            Map<String, Object> one = new HashMap<>();
            one.put("serverName", s.getServerName());
            one.put("serverstatus", s.getServerstatus());
            one.put("running", alive(s.getPid()));
            data.put(s.getId(), one);
        }
        return buildResult(1, "status success", data);
    }

    public Map<String, Object> serverRunningState(JSONObject jsonObject) {
        ServerInfo s = server(param(jsonObject, "serverId"));
        if (s == null) {
            return buildResult(0, "server not found", false);
        }
        return buildResult(1, "ServerRunningState", alive(s.getPid()));
    }

    /** Requests the application's url and reports the failure, if any (plain reading of the name). */
    public Map<String, Object> getAccessException(JSONObject jsonObject) {
        String url = StringUtils.defaultIfEmpty(param(jsonObject, "url"), getEntityInfo().getEcologyUrl());
        HttpResonse resp = doGetSecurityForHttpResonse(url, new HashMap<>());
        Map<String, Object> data = new HashMap<>();
        data.put("url", url);
        data.put("statusCode", resp == null ? null : resp.statusCode);
        data.put("exception", resp == null ? "no answer" : (resp.statusCode >= 400 ? "http " + resp.statusCode : null));
        return buildResult(1, "getAccessException", data);
    }

    /** Whether the application's url answers (ACCESS). */
    public Map<String, Object> canAccess(JSONObject jsonObject) {
        String url = StringUtils.defaultIfEmpty(param(jsonObject, "url"), getEntityInfo().getEcologyUrl());
        HttpResonse resp = doGetSecurityForHttpResonse(url, new HashMap<>());
        boolean ok = resp != null && resp.statusCode < 400;
        return buildResult(ok ? 1 : 0, ok ? "access success" : "access failed", ok);
    }

    /** Moves a service of the robot from serverId to newServerId. */
    public Map<String, Object> modifyRobotServerId(JSONObject jsonObject) {
        String serverId = param(jsonObject, "serverId");
        String newServerId = param(jsonObject, "newServerId");
        ServerInfo s = server(serverId);
        if (s == null || StringUtils.isEmpty(newServerId)) {
            return buildResult(0, "modifyRobotServerId failed: server not found", false);
        }
        ServerInfoManager.getInstance().removeServerInfo(serverId);
        s.setId(newServerId);
        ServerInfoManager.getInstance().putServerInfo(s);
        return buildResult(1, "modifyRobotServerId success", true);
    }

    /** ecology.url / ecology.user / ecology.password of WEB-INF/prop/weaver.properties. */
    public Map<String, Object> weaverProp() {
        File prop = new File(getEntityInfo().getEcologyRootDirectory() + File.separator + "WEB-INF" + File.separator + "prop" + File.separator + "weaver.properties");
        if (!prop.isFile()) {
            return buildResult(0, "weaver.properties not exists: " + prop.getAbsolutePath(), null);
        }
        Properties p = PropUtil.getProperties(prop);
        EntityWeaverProp weaverProp = new EntityWeaverProp();
        weaverProp.setFileTime(prop.lastModified());
        weaverProp.setEcologyUrl(p.getProperty("ecology.url"));
        weaverProp.setEcologyUser(p.getProperty("ecology.user"));
        weaverProp.setEcologyPassword(p.getProperty("ecology.password"));
        return buildResult(1, "weaverProp success", weaverProp);
    }

    /** Heap figures of the service's JVM, from jstat -gc of the robot's jdk (columns to values). */
    public Map<String, Object> mem(JSONObject jsonObject) {
        ServerInfo s = server(param(jsonObject, "serverId"));
        Integer pid = s != null ? s.getPid() : (entityPid == null ? null : entityPid.getPid());
        if (!alive(pid)) {
            return buildResult(0, "mem failed: no running process", null);
        }
        String out = shell(jdkTool("jstat") + " -gc " + pid, 30000L);
        String[] lines = out == null ? new String[0] : out.trim().split("\n");
        if (lines.length < 2) {
            return buildResult(0, "mem failed: " + out, null);
        }
        String[] keys = lines[0].trim().split("\\s+");
        String[] values = lines[1].trim().split("\\s+");
        Map<String, Object> data = new LinkedHashMap<>();
        for (int i = 0; i < keys.length && i < values.length; i++) {
            data.put(keys[i], values[i]);
        }
        return buildResult(1, "mem success", data);
    }

    public Map<String, Object> pool() {
        return appResult("getPoolConNum", null);
    }

    /** Established tcp connections on the service port (CONN). */
    public Map<String, Object> getConcurrentInfo(JSONObject jsonObject) {
        ServerInfo s = server(param(jsonObject, "serverId"));
        String port = s != null ? s.getServerport() : getEntityInfo().getEcologyPort();
        String out = SystemUtils.IS_OS_WINDOWS ? shell("netstat -an", 30000L) : shell("netstat -ant 2>/dev/null || ss -ant", 30000L);
        int count = 0;
        if (out != null) {
            for (String line : out.split("\n")) {
                String l = line.toUpperCase();
                if ((l.contains("ESTABLISHED") || l.startsWith("ESTAB")) && Pattern.compile("[:.]" + Pattern.quote(port) + "\\s").matcher(line + " ").find()) {
                    count++;
                }
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("port", port);
        data.put("connections", count);
        return buildResult(1, "conn success", data);
    }

    public Map<String, Object> accesslog() {
        return appResult("getAccessInfo", null);
    }

    /** Requests the url the platform names through the signed monitorX call and hands back its reply (plain reading). */
    public Map<String, Object> exp(String url) {
        if (StringUtils.isEmpty(url)) {
            return buildResult(0, "exp failed: url is empty", null);
        }
        String target = url.startsWith("http") ? url : getEntityInfo().getEcologyUrl() + (url.startsWith("/") ? "" : "/") + url;
        String resp = doMonitorXOperationHttp(target);
        return resp == null ? buildResult(0, "exp failed", null) : buildResult(1, "exp success", resp.trim());
    }

    /** Disk usage (percent) of the first service directory that has one, else of the robot home. */
    public Map<String, Object> diskInfo() {
        Map<String, Object> result = new HashMap<>();
        for (ServerInfo s : ServerInfoManager.getInstance().getAllServerInfos()) {
            Double usage = s.getServerDir() == null ? null : DiskUtil.getDiskSpaceUsage(s.getServerDir());
            if (usage != null) {
                result.put("usage", usage);
                return result;
            }
        }
        Double usage = DiskUtil.getDiskSpaceUsage(helperRobot.getRobotResinHome());
        if (usage != null) {
            result.put("usage", usage);
        }
        return result;
    }

    // ---------------------------------------------------------------- logs

    public Map<String, Object> logsDeleteE10(String logPath, String fileName) {
        return ActionLog.getInstance().logsDeleteE10(logPath, fileName);
    }

    public Map<String, Object> logsE10(String desc, int start, int end, String type, String logPath, String fileName) {
        EntityInfo info = getEntityInfo();
        return ActionLog.getInstance().logsE10(desc, start, end, type, info.getEcologyRootDirectory(), info.getOriResinHome(), logPath, fileName);
    }

    public Map<String, Object> logsDelete(String logName, String type) {
        EntityInfo info = getEntityInfo();
        return ActionLog.getInstance().logsDelete(logName, type, info.getEcologyRootDirectory(), info.getOriResinHome() + File.separator);
    }

    /**
     * COLLECT: type 2 builds the log archive of the given services (ActionLog.collect); type 4
     * tells whether a custom log path exists here.
     */
    public Map<String, Object> collect(JSONObject jsonObject) throws Exception {
        String type = param(jsonObject, "type");
        if ("4".equals(type)) {
            String logpath = param(jsonObject, "logpath");
            Map<String, Object> data = new HashMap<>();
            data.put("fileExists", logpath != null && new File(logpath).exists());
            return buildResult(1, "collect check success", data);
        }
        String reqIptVO = param(jsonObject, "reqIptVO");
        if (reqIptVO == null) {
            throw new BaseException("500", "collect failed: reqIptVO is empty");
        }
        String ip = StringUtils.defaultString(param(jsonObject, "ipStr"));
        return ActionLog.getInstance().collect(reqIptVO, param(jsonObject, "targetAppIds"), ip);
    }

    public Map<String, Object> collectLoad(String fileName) {
        return ActionLog.getInstance().collectLoad(fileName);
    }

    /** Files of each installPath/logs folder (GETDISHLIST), as the platform's LogListDTO list in JSON. */
    public Map<String, Object> getFileList(String installPath, String ip) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object path : JSON.parseArray(installPath)) {
            listFiles(new File(path + File.separator + "logs"), ip, list);
        }
        return buildResult(1, "getFileList success", JSON.toJSONString(list));
    }

    /** Files of each async-profiler task folder (GETFILELIST). */
    public Map<String, Object> getFileListForAsp(String installPath, String ip) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object path : JSON.parseArray(installPath)) {
            listFiles(new File(path + ""), ip, list);
        }
        return buildResult(1, "getFileListForAsp success", JSON.toJSONString(list));
    }

    private static void listFiles(File folder, String ip, List<Map<String, Object>> list) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (File file : files) {
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("fileName", file.getPath());
            dto.put("ip", ip);
            dto.put("fileSize", file.length() / 1024 + "kb");
            dto.put("lastModifiedStr", sdf.format(file.lastModified()));
            list.add(dto);
        }
    }

    /** Analyses the async-profiler output (the task's files, else every file of installPath) with WProfilerDoTrace. */
    public Map<String, Object> analySeasprofLog(String installPath, String ip, AsyncIptVO asyncIptVO) throws Exception {
        if (asyncIptVO.getFiles() == null || asyncIptVO.getFiles().isEmpty()) {
            List<String> files = new ArrayList<>();
            for (Object path : JSON.parseArray(installPath)) {
                File[] fs = new File(path + "").listFiles(File::isFile);
                if (fs != null) {
                    Arrays.stream(fs).map(File::getAbsolutePath).forEach(files::add);
                }
            }
            asyncIptVO.setFiles(files);
        }
        if (asyncIptVO.getFiles().isEmpty()) {
            return buildResult(0, "analySeasprofLog failed: no profiler output", null);
        }
        CreateLogDTO dto = WProfilerDoTrace.analyseAsprofLog(asyncIptVO);
        Map<String, Object> data = new HashMap<>();
        data.put("fileName", new File(dto.getFileName()).getName());
        data.put("filePath", dto.getFileName());
        data.put("fileSize", dto.getFileSize());
        return buildResult(1, "analySeasprofLog success", data);
    }

    /**
     * CHECKFILE: zips the files of the robot's log folder of that type (mem, thread) that the
     * platform does not hold yet (fileName: JSON list of held names) and returns the zip path; with
     * delete set, fileName is that zip and it is removed.
     */
    public Map<String, Object> checkFile(String fileName, String type, String delete) throws Exception {
        File base = new File(RuntimeUtil.getAppLogPath() + File.separator + "monitor" + File.separator + type);
        if (StringUtils.isNotEmpty(delete)) {
            File zip = new File(fileName);
            boolean deleted = isInside(new File(collectDir("downloadlog")), zip) && zip.delete();
            return buildResult(1, "checkFile delete", deleted);
        }
        if (!isInside(new File(RuntimeUtil.getAppLogPath()), base) || !base.isDirectory()) {
            return buildResult(0, "checkFile: no " + type + " logs", null);
        }
        Set<String> held = JSON.parseArray(fileName).stream().map(Object::toString).collect(Collectors.toSet());
        List<File> fresh = FileUtils.listFiles(base, null, true).stream().filter(f -> !held.contains(f.getName())).collect(Collectors.toList());
        if (fresh.isEmpty()) {
            return buildResult(0, "checkFile: nothing new", null);
        }
        File zip = new File(collectDir("downloadlog"), type + "_" + System.currentTimeMillis() + ".zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : fresh) {
                zos.putNextEntry(new ZipEntry(f.getName()));
                Files.copy(f.toPath(), zos);
                zos.closeEntry();
            }
        }
        return buildResult(1, "checkFile success", zip.getAbsolutePath());
    }

    /** Size of a log file in bytes (CHECK_SIZEFILE). */
    public Map<String, Object> checkSIZEFile(String fileName) {
        File file = new File(fileName);
        if (!file.exists()) {
            return buildResult(0, "file not exists: " + fileName, 0L);
        }
        return buildResult(1, "checkSIZEFile", file.isDirectory() ? FileUtils.sizeOfDirectory(file) : file.length());
    }

    /** CLEAR_LOG: empties (delete=1: removes) the given folder. */
    public Map<String, Object> clearLog(String path, String delete) {
        File dir = new File(path);
        if (!dir.exists()) {
            return buildResult(1, "clearLog: not exists", true);
        }
        try {
            if ("1".equals(delete)) {
                FileUtils.forceDelete(dir);
            } else if (dir.isDirectory()) {
                FileUtils.cleanDirectory(dir);
            } else {
                Files.write(dir.toPath(), new byte[0]);
            }
            return buildResult(1, "clearLog success", true);
        } catch (IOException e) {
            logger.error("clearLog error {}", path, e);
            return buildResult(0, "clearLog failed: " + e.getMessage(), false);
        }
    }

    /** The robot's copy of the async-profiler library (DELETE_OS). */
    public Map<String, Object> deleteOs() {
        File lib = new File(helperRobot.getRobotRootPath() + File.separator + "async-profiler" + File.separator + "lib" + File.separator + "libasyncProfiler.so");
        boolean deleted = lib.exists() && lib.delete();
        return buildResult(1, "deleteOs", deleted);
    }

    /** UPDATE_LOG: the scheduled jstack of a service, on or off (jstackOpen) every IntervalTime seconds. */
    public Map<String, Object> updateLog(JSONObject jsonObject) {
        String serverId = param(jsonObject, "serverId");
        String open = param(jsonObject, "jstackOpen");
        String interval = param(jsonObject, "IntervalTime");
        if (serverId == null) {
            return buildResult(0, "updateLog failed: serverId is empty", null);
        }
        Map<String, String> conf = new HashMap<>();
        conf.put(serverId + ".open", StringUtils.defaultString(open, "0"));
        conf.put(serverId + ".time", StringUtils.defaultString(interval, "5"));
        PropUtil.putSafeObjectProperties(RuntimeUtil.getAppConfPath() + File.separator + JSTACK_CONF, conf);
        staticTime.remove(serverId);
        return buildResult(1, "updateLog success", conf);
    }

    // ---------------------------------------------------------------- jstack

    /**
     * JobCollectE10Jstack, every second, unless the platform switched them all off: for each service whose scheduled jstack is on and whose
     * interval has passed, a jstack of the robot's jdk writes
     * collect/monitor-robot-ecology/thread/&lt;name&gt;-&lt;port&gt;/&lt;yyyyMMdd&gt;/. One at a time per service.
     */
    public void jstack() {
        File confFile = new File(RuntimeUtil.getAppConfPath() + File.separator + JSTACK_CONF);
        if (!confFile.isFile()) {
            return;
        }
        Properties conf = PropUtil.getProperties(confFile);
        // jstackOpen: the platform's switch for all of them (changeJstackOpen of the server plug-in)
        if ("0".equals(conf.getProperty("jstackOpen"))) {
            return;
        }
        long now = System.currentTimeMillis();
        for (ServerInfo s : ServerInfoManager.getInstance().getAllServerInfos()) {
            String id = s.getId();
            if (!"1".equals(conf.getProperty(id + ".open")) || serverList.contains(id) || !alive(s.getPid())) {
                continue;
            }
            long interval = Math.max(5, NumberUtils.toLong(conf.getProperty(id + ".time"), 5)) * 1000L;
            Long last = staticTime.get(id);
            if (last != null && now - last < interval) {
                continue;
            }
            staticTime.put(id, now);
            runJstack(s);
        }
    }

    /** Starts jstack for the service in the background; its pid stays in staticPid until it ends. */
    private File runJstack(ServerInfo s) {
        String id = s.getId();
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File dir = new File(collectDir("thread") + File.separator + s.getServerName() + "-" + s.getServerport() + File.separator + day);
        dir.mkdirs();
        File out = new File(dir, "jstack_" + new SimpleDateFormat("HHmmss").format(new Date()) + ".log");
        try {
            serverList.add(id);
            Process p = new ProcessBuilder(jdkTool("jstack"), "-l", String.valueOf(s.getPid()))
                    .redirectErrorStream(true).redirectOutput(out).start();
            staticPid.put(id, p.pid());
            p.onExit().whenComplete((r, t) -> {
                serverList.remove(id);
                staticPid.remove(id);
            });
            return out;
        } catch (IOException e) {
            serverList.remove(id);
            logger.error("jstack {} error", s.getServerName(), e);
            return null;
        }
    }

    /** CREATE_JSTACK: one jstack of the service now, waited for. */
    public Map<String, Object> createJstack(String serverId) {
        ServerInfo s = server(serverId);
        if (s == null || !alive(s.getPid())) {
            return buildResult(0, "createJstack failed: no running process", null);
        }
        File out = runJstack(s);
        if (out == null) {
            return buildResult(0, "createJstack failed", null);
        }
        Long pid = staticPid.get(serverId);
        if (pid != null) {
            ProcessHandle.of(pid).ifPresent(h -> {
                try {
                    h.onExit().get(60, java.util.concurrent.TimeUnit.SECONDS);
                } catch (Exception e) {
                    logger.warn("createJstack wait {}", e.getMessage());
                }
            });
        }
        return buildResult(1, "createJstack success", out.getAbsolutePath());
    }

    // ---------------------------------------------------------------- heap dump

    /** DUMP: jmap heap dump of the service, zipped into collect/.../dump; data is the zip path. */
    public Map<String, Object> dump(JSONObject jsonObject) {
        String serverId = param(jsonObject, "serverId");
        ServerInfo s = server(serverId);
        if (s == null || !alive(s.getPid())) {
            return buildResult(0, "dump failed: no running process", null);
        }
        File dir = new File(collectDir("dump"));
        File[] old = dir.listFiles((d, n) -> n.endsWith(".hprof.zip"));
        if (old != null) {
            Arrays.stream(old).forEach(File::delete);
        }
        File hprof = new File(dir, s.getServerName() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".hprof");
        try {
            Process p = new ProcessBuilder(jdkTool("jmap"), "-dump:format=b,file=" + hprof.getAbsolutePath(), String.valueOf(s.getPid()))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            DUMPS.put(serverId, p);
            int code = p.waitFor();
            DUMPS.remove(serverId);
            if (code != 0 || !hprof.isFile()) {
                FileUtils.deleteQuietly(hprof);
                return buildResult(0, "dump failed: jmap exit " + code, null);
            }
            File zip = new File(hprof.getPath() + ".zip");
            zip(hprof, zip);
            FileUtils.deleteQuietly(hprof);
            return buildResult(1, "dump success", zip.getAbsolutePath());
        } catch (Exception e) {
            DUMPS.remove(serverId);
            FileUtils.deleteQuietly(hprof);
            logger.error("dump error", e);
            return buildResult(0, "dump failed: " + e.getMessage(), null);
        }
    }

    /** STOPDUMP: ends the running jmap of the service and removes the named dump file. */
    public Boolean stopDump(JSONObject jsonObject) {
        String serverId = param(jsonObject, "serverId");
        Process p = serverId == null ? null : DUMPS.remove(serverId);
        if (p != null) {
            p.destroyForcibly();
        }
        String file = param(jsonObject, "file");
        if (file != null) {
            File dir = new File(collectDir("dump"));
            for (File f : new File[]{new File(dir, file), new File(dir, file.replace(".zip", ""))}) {
                if (isInside(dir, f)) {
                    f.delete();
                }
            }
        }
        return true;
    }

    /** DUMPLOAD: hands a dump file of the dump folder to the download. */
    public Map<String, Object> dumpload(String fileName) {
        File dir = new File(collectDir("dump"));
        File file = new File(fileName).isAbsolute() ? new File(fileName) : new File(dir, fileName);
        if (!isInside(dir, file) || !file.isFile()) {
            return buildResult(0, "dumpload failed: dump file not exists", null);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("isDownload", "true");
        result.put("status", 1);
        result.put("msg", "dumpload success");
        result.put("path", file.getAbsolutePath());
        return result;
    }

    // ---------------------------------------------------------------- agents

    /** ATTACH: loads the ASM agent of the robot's asmAgent folder into the named Tomcat service. */
    public Map<String, Object> attachASMAgent(JSONObject jsonObject) {
        String serverName = param(jsonObject, "serverName");
        String upStatus = StringUtils.defaultString(param(jsonObject, "upStatus"), "0");
        ServerInfo s = serverName == null ? null : ServerInfoManager.getInstance().getAllServerInfos().stream()
                .filter(v -> serverName.equals(v.getServerName()) && alive(v.getPid())).findFirst().orElse(null);
        if (s == null) {
            return buildResult(0, "attach failed: " + serverName + " not running", null);
        }
        String asm = helperRobot.getRobotRootPath() + File.separator + "asmAgent";
        try {
            loadAgent(s.getPid(), new File(asm, "weaver-emonitor-agent-1.0.jar").getAbsolutePath(),
                    "web-middleware=Tomcat,upStatus=" + upStatus + ",jarPath=" + new File(asm, "weaver-emonitor-api-0.5.21.develop-SNAPSHOT.jar").getAbsolutePath());
            return buildResult(1, "attach success", null);
        } catch (Exception e) {
            logger.error("attachASMAgent error", e);
            return buildResult(0, "attach failed: " + e.getMessage(), null);
        }
    }

    private static void loadAgent(Integer pid, String jar, String options) throws Exception {
        VirtualMachine vm = VirtualMachine.attach(String.valueOf(pid));
        try {
            vm.loadAgent(jar, options);
        } finally {
            vm.detach();
        }
    }

    private static File apmJar(ServerInfo serverInfo) {
        return new File(new File(StringUtils.defaultIfEmpty(serverInfo.getServerDir(), serverInfo.getInstallPath()), "weaverAgent"), "weaver-emonitor-runtime.jar");
    }

    /** Loads weaverAgent/weaver-emonitor-runtime.jar of the service into its JVM. */
    public boolean attachAgent(ServerInfo serverInfo) {
        ServerInfo s = serverInfo.getPid() == null ? server(serverInfo.getId()) : serverInfo;
        if (s == null || !alive(s.getPid())) {
            return false;
        }
        File jar = apmJar(s);
        if (!jar.isFile()) {
            logger.info("attachAgent: {} not exists", jar);
            return false;
        }
        try {
            loadAgent(s.getPid(), jar.getAbsolutePath(), "5000,180000");
            return true;
        } catch (Exception e) {
            logger.error("attachAgent {} error", s.getServerName(), e);
            return false;
        }
    }

    /** Whether the apm agent jar is open in the service's JVM (Linux: its open files). */
    public Object apmAgentStatus(ServerInfo serverInfo) {
        ServerInfo s = serverInfo.getPid() == null ? server(serverInfo.getId()) : serverInfo;
        Map<String, Object> data = new HashMap<>();
        data.put("serverId", serverInfo.getId());
        boolean running = s != null && alive(s.getPid());
        boolean loaded = false;
        if (running && SystemUtils.IS_OS_LINUX) {
            File[] fds = new File("/proc/" + s.getPid() + "/fd").listFiles();
            if (fds != null) {
                for (File fd : fds) {
                    try {
                        if (Files.readSymbolicLink(fd.toPath()).toString().endsWith("weaver-emonitor-runtime.jar")) {
                            loaded = true;
                            break;
                        }
                    } catch (Exception ignored) {
                        // fd closed meanwhile
                    }
                }
            }
        }
        data.put("running", running);
        data.put("status", loaded ? 1 : 0);
        return data;
    }

    // ---------------------------------------------------------------- machine

    /** GETSTARTTIME: status 1 when the robot started within 5 minutes of the machine's boot. */
    public Map<String, Object> getstarttime(JSONObject jsonObject) {
        Long boot = bootTime();
        if (boot == null) {
            return buildResult(0, "boot time not found", null);
        }
        long diff = Math.abs(ManagementFactory.getRuntimeMXBean().getStartTime() - boot);
        Map<String, Object> result = buildResult(diff < 5 * 60 * 1000L ? 1 : 0, "getstarttime", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(boot)));
        return result;
    }

    private static Long bootTime() {
        try {
            long seconds = new SystemInfo().getOperatingSystem().getSystemBootTime();
            return seconds > 0 ? seconds * 1000L : null;
        } catch (Throwable t) {
            logger.error("bootTime error", t);
            return null;
        }
    }

    /** Available memory of the machine in whole GB (GETFREEMEM). */
    public Map<String, Object> getFreeMem() {
        return buildResult(1, "getFreeMem", new SystemInfo().getHardware().getMemory().getAvailable() / GB);
    }

    /** RESTART_STATUS: true once after a boot that left /tmp/start.log, which is then removed. */
    public Map<String, Object> restartStatus(JSONObject jsonObject) {
        File flag = new File("/tmp/start.log");
        boolean restarted = flag.exists() && flag.delete();
        return buildResult(1, "restartStatus", restarted);
    }

    /** NGINXSTATUS: the text of the nginx status page. */
    public Map<String, Object> nginxStatus(String url) {
        HttpResonse resp = doGetSecurityForHttpResonse(url, new HashMap<>());
        if (resp == null || resp.statusCode != 200) {
            return buildResult(0, "nginxStatus failed", null);
        }
        return buildResult(1, "nginxStatus", resp.entity);
    }

    /**
     * CREATE_LINUXSH: writes shell/updateRobot.sh that unpacks the uploaded package
     * (package/fileName of the robot's app folder, where /cu/uploadFile/updateMasterAndAgentPackage.json
     * puts it) over the robot folder and restarts the robot. A monitorInstall the platform leaves unset
     * comes as "null".
     */
    public Map<String, Object> createLinuxSH(JSONObject jsonObject) {
        String fileName = param(jsonObject, "fileName");
        String monitorInstall = param(jsonObject, "monitorInstall");
        String monitorDir = "null".equals(monitorInstall) ? param(jsonObject, "monitorDir") : StringUtils.defaultIfEmpty(monitorInstall, param(jsonObject, "monitorDir"));
        if (fileName == null || monitorDir == null) {
            return buildResult(0, "createLinuxSH failed: fileName or monitorDir is empty", null);
        }
        String home = helperRobot.getRobotRootPath();
        File pkg = new File(home + File.separator + "package", fileName);
        if (!isInside(new File(home + File.separator + "package"), pkg)) {
            return buildResult(0, "createLinuxSH failed: bad fileName", null);
        }
        String script = "#!/bin/bash\n"
                + "sleep 3\n"
                + "cd '" + monitorDir + "' || exit 1\n"
                + "sh stop.sh >/dev/null 2>&1\n"
                + "sleep 5\n"
                + "unzip -o -q '" + pkg.getAbsolutePath() + "' -d '" + monitorDir + "'\n"
                + "chmod -R 755 bin\n"
                + "sh bin/startup.sh\n";
        File sh = new File(RuntimeUtil.getCmdPath(), "updateRobot.sh");
        boolean ok = UtilShell.getInstance().buildShellFile(script, sh.getAbsolutePath());
        return buildResult(ok ? 1 : 0, ok ? "createLinuxSH success" : "createLinuxSH failed", sh.getAbsolutePath());
    }

    /** DO_LINUXSH: runs shell/updateRobot.sh detached, so it outlives the robot it restarts. */
    public Map<String, Object> doLinuxSh(JSONObject jsonObject) {
        File sh = new File(RuntimeUtil.getCmdPath(), "updateRobot.sh");
        if (!sh.isFile()) {
            return buildResult(0, "doLinuxSh failed: script not exists", null);
        }
        try {
            new ProcessBuilder("/bin/sh", "-c", "nohup sh '" + sh.getAbsolutePath() + "' >/dev/null 2>&1 &").start().waitFor();
            return buildResult(1, "doLinuxSh success", true);
        } catch (Exception e) {
            logger.error("doLinuxSh error", e);
            return buildResult(0, "doLinuxSh failed: " + e.getMessage(), false);
        }
    }

    /** DO_fILE: writes fileValue into fileName. */
    public Map<String, Object> doingConfigFile(JSONObject jsonObject) {
        String fileName = param(jsonObject, "fileName");
        String fileValue = param(jsonObject, "fileValue");
        if (fileName == null) {
            return buildResult(0, "doingConfigFile failed: fileName is empty", false);
        }
        try {
            File file = new File(fileName);
            file.getParentFile().mkdirs();
            FileUtils.writeStringToFile(file, StringUtils.defaultString(fileValue), StandardCharsets.UTF_8);
            return buildResult(1, "doingConfigFile success", true);
        } catch (IOException e) {
            logger.error("doingConfigFile error {}", fileName, e);
            return buildResult(0, "doingConfigFile failed: " + e.getMessage(), false);
        }
    }

    /** GET_JDK: the version text of the jdk at filePath (its bin/java -version). */
    public Map<String, Object> getJdk(String filePath) {
        File java = new File(filePath + File.separator + "bin" + File.separator + (SystemUtils.IS_OS_WINDOWS ? "java.exe" : "java"));
        if (!java.isFile()) {
            return buildResult(0, "jdk not exists: " + filePath, null);
        }
        String out = UtilShell.getInstance().doLinuxShell(new ArrayList<>(Arrays.asList(java.getAbsolutePath(), "-version")), null, "\n", 30000L, "getJdk", "utf-8");
        return buildResult(1, "getJdk", out);
    }

    /** DO_LINUXSHELL: the output of the command. */
    public Map<String, Object> doLinuxShell(String shell) {
        if (StringUtils.isBlank(shell)) {
            return buildResult(0, "shell is empty", null);
        }
        String out = shell(shell, 600000L);
        return out == null ? buildResult(0, "shell failed", null) : buildResult(1, "shell success", out);
    }

    /** DO_LINUXByDF: df of the machine as MachineDfInfo rows. */
    public Map<String, Object> doLinuxForDF() {
        String out = shell("df -hP -x tmpfs -x devtmpfs -x overlay", 60000L);
        List<MachineDfInfo> rows = new ArrayList<>();
        if (out != null) {
            for (String line : out.split("\\r?\\n")) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length < 6 || !parts[4].endsWith("%")) {
                    continue;
                }
                try {
                    rows.add(new MachineDfInfo(new BigDecimal(parts[4].replace("%", "")), parts[5], parts[1], parts[2]));
                } catch (NumberFormatException ignored) {
                    // header line
                }
            }
        }
        return buildResult(1, "df success", rows);
    }

    /** DO_LINUXCPUTOP: the 3 processes using most cpu, JSON list of {pid, cpuPercent, path}. */
    public Map<String, Object> doLinuxForCPUTop() {
        String out = shell("ps -eo pid,pcpu,comm --sort=-pcpu | head -4", 60000L);
        JSONArray rows = new JSONArray();
        if (out != null) {
            String[] lines = out.trim().split("\n");
            for (int i = 1; i < lines.length; i++) {
                String[] parts = lines[i].trim().split("\\s+", 3);
                if (parts.length == 3) {
                    JSONObject row = new JSONObject();
                    row.put("pid", parts[0]);
                    row.put("cpuPercent", parts[1]);
                    row.put("path", parts[2]);
                    rows.add(row.toJSONString());
                }
            }
        }
        return buildResult(1, "cpu top success", rows.toJSONString());
    }

    /** CPU: the application's heaviest urls above minRatio. */
    public Map<String, Object> cpu(float minRatio) {
        Map<String, Object> params = new HashMap<>();
        params.put("minRatio", minRatio);
        return appResult("getCpuDataMax", params);
    }

    /** KILLTHREADS: the application ends the threads of these urls; data is the count. */
    public Map<String, Object> killThreads(String urls) {
        String url = getEntityInfo().getEcologyUrl() + "/join/monitorXOperation.jsp?dataType=obj&op=killThreadsByUrl&threadUrls=" + urls;
        String resp = doMonitorXOperationHttp(url);
        return StringUtils.isBlank(resp) ? buildResult(0, "killThreads failed", -1) : buildResult(1, "killThreads success", resp.trim());
    }

    public Map<String, Object> commcache() {
        return appResult("getCommCache", null);
    }

    /**
     * WEBXMLCHECK: classes named in WEB-INF/web.xml (filter, servlet, listener) that neither
     * WEB-INF/classes nor a jar of WEB-INF/lib holds.
     */
    public Map<String, Object> webxmlcheck() {
        File webInf = new File(getEntityInfo().getEcologyRootDirectory(), "WEB-INF");
        File webXml = new File(webInf, "web.xml");
        if (!webXml.isFile()) {
            return buildResult(0, "web.xml not exists: " + webXml.getAbsolutePath(), null);
        }
        try {
            String xml = FileUtils.readFileToString(webXml, StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("<(filter|servlet|listener)-class>\\s*([^<\\s]+)\\s*</").matcher(xml);
            List<String> entries = new ArrayList<>();
            File[] jars = new File(webInf, "lib").listFiles((d, n) -> n.endsWith(".jar"));
            List<String> missing = new ArrayList<>();
            while (m.find()) {
                String cls = m.group(2);
                String entry = cls.replace('.', '/') + ".class";
                entries.add(cls);
                boolean found = new File(webInf, "classes" + File.separator + entry).isFile();
                for (int i = 0; !found && jars != null && i < jars.length; i++) {
                    try (ZipFile jar = new ZipFile(jars[i])) {
                        found = jar.getEntry(entry) != null;
                    } catch (IOException ignored) {
                        // unreadable jar
                    }
                }
                if (!found) {
                    missing.add(cls);
                }
            }
            Map<String, Object> data = new HashMap<>();
            data.put("classes", entries);
            data.put("missing", missing);
            return buildResult(1, "webxmlcheck success", data);
        } catch (IOException e) {
            return buildResult(0, "webxmlcheck failed: " + e.getMessage(), null);
        }
    }

    /** DISKCHECK: whether the robot may read and write the application's folders. */
    public Map<String, Object> diskCheck() {
        EntityInfo info = getEntityInfo();
        Map<String, Object> data = new LinkedHashMap<>();
        for (String dir : new String[]{info.getEcologyRootDirectory(), info.getOriResinHome()}) {
            if (dir != null) {
                Path p = new File(dir).toPath();
                data.put(dir, Files.isReadable(p) && Files.isWritable(p));
            }
        }
        return buildResult(1, "diskCheck", data);
    }

    // ---------------------------------------------------------------- url protection (ActionUrl)

    public Map<String, Object> saveURLProtectStatus(String status, String commonCount) {
        return ActionUrl.getInstance().saveURLProtectStatus(getEntityInfo(), status, commonCount);
    }

    public Map<String, Object> delURLProtect(String url) {
        return ActionUrl.getInstance().delURLProtect(getEntityInfo(), url);
    }

    public Map<String, Object> saveURLProtect(String url, String count) {
        return ActionUrl.getInstance().saveURLProtect(getEntityInfo(), url, count);
    }

    public Map<String, Object> getURlProtect() {
        return ActionUrl.getInstance().getURlProtect(getEntityInfo());
    }

    public Map<String, Object> getURlProtectList() {
        return ActionUrl.getInstance().getURlProtectList(getEntityInfo());
    }

    // ---------------------------------------------------------------- application queries

    /** HttpUrl: a GET of the url the platform sends (decrypted "url") and its status and body. */
    public Map<String, Object> HttpUrl(JSONObject jsonObject) {
        String url = param(jsonObject, "url");
        if (url == null) {
            throw new BaseException("500", "HttpUrl: url is empty");
        }
        HttpResonse resp = doGetSecurityForHttpResonse(url, new HashMap<>());
        if (resp == null) {
            return buildResult(0, "HttpUrl: no answer", null);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("statusCode", resp.statusCode);
        data.put("content", resp.entity);
        return buildResult(1, "HttpUrl", data);
    }

    public Map<String, Object> getApmMonitorList(String days, String name, String startTimes, String endTimes, String menus,
                                                 String start, String sortProp, String sort, String keys) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("days", days);
        params.put("name", name);
        params.put("startTimes", startTimes);
        params.put("endTimes", endTimes);
        params.put("menus", menus);
        params.put("start", start);
        params.put("sortProp", sortProp);
        params.put("sort", sort);
        params.put("keys", keys);
        return appResult("getApmMonitorList", params);
    }

    /** getSqlList: the sql logs (log/sql) of the last days, those starting with fileName when given. */
    public Map<String, Object> getSqlList(String days, String fileName) {
        File dir = new File(getEntityInfo().getEcologyRootDirectory() + File.separator + "log" + File.separator + "sql");
        File[] files = dir.listFiles(File::isFile);
        long from = System.currentTimeMillis() - NumberUtils.toLong(days, 1) * 24 * 3600 * 1000L;
        List<EntityFile> list = new ArrayList<>();
        if (files != null) {
            for (File f : files) {
                if (f.lastModified() >= from && (StringUtils.isEmpty(fileName) || f.getName().startsWith(fileName))) {
                    EntityFile e = new EntityFile();
                    e.setFileName(f.getName());
                    e.setFileCount(f.length());
                    list.add(e);
                }
            }
        }
        return buildResult(1, "getSqlList", list);
    }

    public Map<String, Object> interceptMonitor(JSONObject jsonObject) {
        return ActionSql.getInstance().interceptMonitor(getEntityInfo(), jsonObject);
    }

    public Map<String, Object> getCodePath(JSONObject jsonObject) {
        return appResult("getCodePath", appParams(jsonObject));
    }

    public Map<String, Object> getCodeInfo(JSONObject jsonObject) {
        return appResult("getCodeInfo", appParams(jsonObject));
    }

    public Map<String, Object> getShowLogPath(JSONObject jsonObject) {
        return appResult("getShowLogPath", appParams(jsonObject));
    }

    public Map<String, Object> getLogInfo(JSONObject jsonObject) {
        return appResult("getLogInfo", appParams(jsonObject));
    }

    public Map<String, Object> joinCluster(JSONObject jsonObject) {
        return appResult("joinCluster", appParams(jsonObject));
    }

    public Map<String, Object> syncEcologyClusterState_queryLocalRealTime(JSONObject jsonObject) {
        return appResult("syncEcologyClusterState_queryLocalRealTime", appParams(jsonObject));
    }

    /** getResinPid: the application's pid (its getPid operation), kept in entityPid. */
    public Map<String, Object> getResinPid() {
        String resp = doMonitorXOperationHttp(getEntityInfo().getEcologyUrl() + "/join/monitorXOperation.jsp?op=getPid&dataType=obj");
        if (StringUtils.isBlank(resp) || !resp.trim().matches("\\d+")) {
            return buildResult(0, "getResinPid failed", entityPid == null ? null : entityPid.getPid());
        }
        EntityPid pid = entityPid == null ? new EntityPid() : entityPid;
        pid.setPid(Integer.parseInt(resp.trim()));
        entityPid = pid;
        return buildResult(1, "getResinPid", pid.getPid());
    }
}
