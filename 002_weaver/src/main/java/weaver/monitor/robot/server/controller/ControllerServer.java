package weaver.monitor.robot.server.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import cn.hutool.core.comparator.VersionComparator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.base.helper.OshiScanHelper;
import weaver.monitor.robot.core.constant.ConfigPath;
import weaver.monitor.robot.core.helper.WeaverImHelper;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.split.SplitCommonHelper;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.CommandUtil;
import weaver.monitor.robot.core.util.DiskUtil;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;
import weaver.monitor.robot.core.util.TomcatScriptUpdater;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.XmlUtils;
import weaver.monitor.robot.core.util.ZipUtils;
import weaver.monitor.robot.server.action.ActionServer;
import weaver.monitor.robot.server.action.EnvCheckService;
import weaver.monitor.robot.server.action.FileAccessHelper;
import weaver.monitor.robot.server.action.OtherJavaProcessMonitorService;
import weaver.monitor.robot.server.action.SystemInfoService;
import weaver.monitor.robot.server.action.jstack.JStackBatchParser;
import weaver.monitor.robot.server.util.LargeDirectoryFinder;
import weaver.monitor.robot.server.util.LargeSizeFinder;
import weaver.monitor.robot.server.util.LinuxOP;
import weaver.monitor.robot.server.util.MessageLogReader;
import weaver.monitor.robot.server.util.ArthasFileEditUtil;
import weaver.monitor.robot.server.util.CleanServerUtil;
import weaver.monitor.robot.server.util.MigrationUtil;
import weaver.monitor.robot.server.util.MonitorConfigUtils;
import weaver.monitor.robot.server.util.WindowsTomcatUpgrader;

/**
 * Execute class of the e-monitor-robot-server plug-in: ServletRobot hands it the request JSON of
 * POST /robot; the action and every parameter come AES-encrypted with the robot salt (a value that
 * does not decrypt is taken as sent). Each action is served by ActionServer or the other classes
 * of this plug-in; the answer is {status 1|0, msg, data}.
 */
public class ControllerServer implements PluginController {

    private static Logger logger = LogManager.getLogger(ControllerServer.class.getName());

    /** Parameters whose names start with these prefixes fill the configMatchReplace/Split maps. */
    private static final String REPLACE_PREFIX = "cmr_";
    private static final String SPLIT_PREFIX = "cms_";

    private final ActionServer actionServer = ActionServer.getInstance();

    @Override
    public Map<String, Object> execute(Object object) {
        JSONObject json = (JSONObject) object;
        String action = param(json, "action");
        if (UtilString.isEmpty(action)) {
            return result(0, "Please set the action parameter", null);
        }
        try {
            return dispatch(action, json);
        } catch (Exception e) {
            logger.error("e-monitor-robot-server action {} error", action, e);
            return result(0, action + " error: " + e.getMessage(), null);
        }
    }

    private Map<String, Object> dispatch(String action, JSONObject json) throws Exception {
        switch (action) {
            case "getCpu":
                return actionServer.getCpu();
            case "getMem":
                return actionServer.getMem();
            case "getIOInfo":
                return actionServer.getIOInfo();
            case "getLoginUsers":
                return actionServer.getLoginUsers();
            case "getUsePorts":
                return actionServer.getUsePorts();
            case "getThreads":
                return actionServer.getThreads();
            case "getNetInfo":
                return actionServer.getNetInfo();
            case "getLoadAvg":
                return actionServer.getLoadAvg();
            case "getDiskSpace":
                return actionServer.getDiskSpace();
            case "TIME":
                return actionServer.getTime();
            case "nettyMarkOff":
                actionServer.nettyMarkOff();
                return result(1, "netty mark off", null);
            case "getSystemInfo":
                return result(1, "get system info success", new SystemInfoService().getSystemInfo());
            case "getProcessMemTop10":
                return result(1, "get process mem top10 success", actionServer.getProcessMemTop10());
            case "getProcessCpuTop10":
                return result(1, "get process cpu top10 success", actionServer.getProcessCpuTop10());
            case "DiskCapacity":
                return result(1, "get disk capacity success", actionServer.getDiskCapacity(param(json, "path")));
            case "ENV_CHECK":
                return result(1, "env check success", new EnvCheckService().check());
            case "setMonitorProp":
                // a setting the platform pushes into a file of app/conf (the system event options)
                PropUtil.writeProperties(new File(RuntimeUtil.getAppConfPath(), new File(param(json, "config")).getName()).getPath(),
                        param(json, "key"), param(json, "value"));
                return result(1, "set monitor property success", null);
            case "systemProp":
                return result(1, "get system property success", System.getProperty(param(json, "key")));
            case "getRobotPID":
                return result(1, "get robot pid success", ProcessHandle.current().pid());
            case "getFilePermissionInfo":
                return result(1, "get file permission success", FileAccessHelper.check(param(json, "file")));
            case "getMemInfo":
                return result(1, "get jvm mem info success", OtherJavaProcessMonitorService.getJvmInfoByCmd(
                        (String) UtilProperties.getInstance().get("weaver.monitor.robot.jdkpath"), param(json, "pid")));
            case "getLargeDirectory":
                return result(1, "get large directory success", LargeDirectoryFinder.find(param(json, "path"),
                        Long.parseLong(param(json, "threshold")), Boolean.parseBoolean(param(json, "currentPartitionOnly"))));
            case "getLargeSize":
                return result(1, "get large size success", LargeSizeFinder.find(param(json, "path"),
                        Integer.parseInt(param(json, "topN")), skipPaths(param(json, "skipPaths"))));
            case "messageLogReader":
                return result(1, "read message log success", MessageLogReader.read(date(param(json, "start")), date(param(json, "end"))));
            case "getMonitorConfigValue": {
                // the platform sends its patterns comma-joined, each beginning with ^ (getMonitorConfigOptions)
                List<String> values = new ArrayList<>();
                for (String match : param(json, "configMatch").split(",(?=\\^)")) {
                    values.addAll(MonitorConfigUtils.getMonitorConfigValue(match, param(json, "filePath")));
                }
                return result(1, "get monitor config success", values);
            }
            case "updateMonitorConfigValue":
                return bool(MonitorConfigUtils.updateMonitorConfigValue(param(json, "oldValue"), param(json, "newValue"), param(json, "filePath")));
            case "getConfigValue":
                return result(1, "get config value success", actionServer.getConfigValue(param(json, "configMatch"),
                        prefixed(json, REPLACE_PREFIX), prefixed(json, SPLIT_PREFIX), param(json, "filePath"), Integer.parseInt(param(json, "fileType"))));
            case "modifyConfig":
                return actionServer.modifyConfig(param(json, "value"), param(json, "configMatch"), prefixed(json, REPLACE_PREFIX),
                        prefixed(json, SPLIT_PREFIX), param(json, "filePath"), Integer.parseInt(param(json, "fileType")), param(json, "configVerify"));
            case "ADD_CONFIG":
                if ("checkFileExist".equals(param(json, "type"))) {
                    return bool(new File(param(json, "catalinaPath")).exists());
                }
                return bool(MigrationUtil.addConfig(param(json, "catalinaPath"), param(json, "value")));
            case "DELETE_CONFIG":
                return bool(MigrationUtil.deleteConfig(param(json, "catalinaPath"), param(json, "value")));
            case "UPDATE_CONFIG":
                return bool(MigrationUtil.updateConfig(param(json, "catalinaPath"), param(json, "value")));
            case "UPDATE_CONFIG_TOMCAT":
                return bool(MigrationUtil.updateConfigForTomcat(param(json, "catalinaPath")));
            case "GET_CONFIG_VALUE":
                return result(1, "get config value success", MigrationUtil.getConfigValue(param(json, "catalinaPath"), param(json, "value")));
            case "GET_NGINX_CONFIG":
                return result(1, "get nginx config success", MigrationUtil.getNginxConfig(param(json, "catalinaPath")));
            case "NGINX_HOTFIX":
                return bool(MigrationUtil.nginxFixweapp(param(json, "weappPath")));
            case "MODIFY_SERVER":
                return bool(MigrationUtil.modifyServerCatalinaSh(param(json, "installPath"), param(json, "sourceIp"),
                        param(json, "targetIp"), param(json, "sourceInstallPath"), param(json, "jdkPath")));
            case "DELETE_JAR_WAR":
                return bool(LinuxOP.deleteJarWar(param(json, "destDir")));
            case "FREE_MACHINE_MEM":
                return result(1, "get free mem success", LinuxOP.getMachineFreeMem());
            case "doClear":
                return bool(actionServer.doClear(Long.valueOf(param(json, "timeDiff")), param(json, "fileName"), param(json, "logPath"),
                        param(json, "serverName"), param(json, "warringClear")));
            case "getOsProcesses":
                return result(1, "get os processes success", OshiScanHelper.getOsProcesses(param(json, "filterNames"), param(json, "filterPaths")));
            case "EXEC_SCRIPT_NORMAL": {
                // shellPath: the command, its arguments joined by ##monitor-split## (else by spaces)
                String mark = param(json, "mark");
                return result(1, "exec script success", UtilShell.getInstance().executeScriptNormal(param(json, "shellPath"),
                        dir(json), "\n", Long.parseLong(param(json, "overTime")),
                        mark == null ? "" : mark, param(json, "targetPage"), param(json, "dataType")));
            }
            case "EXEC_SCRIPT":
                return result(1, "exec script success", script(json));
            case "EXEC_SCRIPT_PUSH_MSG":
                return result(1, "exec script success", UtilShell.getInstance().executeScriptPushMsg(param(json, "shellPath"),
                        dir(json), "\n", Long.parseLong(param(json, "overTime")), mark(json), param(json, "targetPage"), param(json, "dataType")));
            case "EXEC_SCRIPT_NORMAL_ARTHASCOMPLIER":
                return result(1, "exec script success", UtilShell.getInstance().executeScriptNormal(param(json, "shellPath"),
                        dir(json), "\n", Long.parseLong(param(json, "overTime")), mark(json), param(json, "targetPage"), param(json, "dataType")));
            case "EXEC_SCRIPT_JAVA":
                return result(1, "exec script success", UtilShell.getInstance().executeScriptJavaWithResult(param(json, "shellPath")).getResult());
            case "EXEC_SCRIPT_PRECHECK": {
                // as the master checks itself: pre_check.sh once per service of install.conf, each with its own config
                List<Map<String, String>> services = MigrationUtil.parseInstallConf();
                for (Map<String, String> service : services == null ? new ArrayList<Map<String, String>>() : services) {
                    MigrationUtil.buidConfigForCheckEnv(param(json, "targetPath"), service.get("serverName"), service.get("serverPort"),
                            "", param(json, "javaHome"));
                    String output = script(json);
                    if (!scriptOk(output)) {
                        return result(1, "pre check failed", output);
                    }
                }
                return result(1, "pre check success", "true");
            }
            case "EXEC_SCRIPT_INSTALL": {
                String output = script(json);
                String serverName = param(json, "serverName");
                if (scriptOk(output) && serverName != null && serverName.contains("gateway")) {
                    MigrationUtil.handlerGateWay(serverName, param(json, "lastPort"), param(json, "targetPort"), param(json, "lastIp"),
                            param(json, "newIp"), param(json, "lastPath"), param(json, "targetPath") + File.separator + serverName);
                }
                return result(1, "exec script success", output);
            }
            case "execSystemCommand":
                try {
                    return message(result(1, "success", CommandUtil.execSystemCommand(param(json, "command"), true)), true);
                } catch (Exception e) {
                    return message(result(0, String.valueOf(e.getMessage()), null), false);
                }
            case "netstat":
                return result(1, "netstat success", WeaverImHelper.getNetStat());
            case "tcp":
                return result(1, "tcp success", WeaverImHelper.tcp(param(json, "host"), Integer.parseInt(param(json, "port")), param(json, "input")));
            case "tcps": {
                List<Integer> ports = new ArrayList<>();
                for (String port : list(param(json, "ports"))) {
                    ports.add(Integer.valueOf(port.trim()));
                }
                // a port that did not answer is left out: the platform reads each reply as text
                Map<Integer, String> replies = WeaverImHelper.tcps(param(json, "host"), ports, param(json, "input"));
                replies.values().removeIf(java.util.Objects::isNull);
                return result(1, "tcps success", replies);
            }
            case "webSocket":
                return result(1, "webSocket success", WeaverImHelper.webSocket(param(json, "url")));
            case "getDiskUsage":
                return nonNull(DiskUtil.getDiskUsage(param(json, "dirPath")));
            case "getDiskFree":
                return nonNull(DiskUtil.getDiskFree(param(json, "dirPath")));
            case "getHttp":
                return nonNull(get(param(json, "url")));
            case "batchGetHttp": {
                Map<String, String> bodies = new HashMap<>();
                for (String url : list(param(json, "urls"))) {
                    bodies.put(url, get(url));
                }
                return result(1, "get http success", bodies);
            }
            case "UNZIP":
                ZipUtils.unpack(new File(param(json, "srcPath")), new File(param(json, "dest")));
                return result(1, "unzip success", null);
            case "COPY_DIR": {
                // as the master backs up a service folder: zipped, then moved into the backup folder
                File src = new File(param(json, "srcPath"));
                File zip = new File(home(param(json, "zipPath")));
                File target = new File(home(param(json, "targetPath")));
                zip.getParentFile().mkdirs();
                target.mkdirs();
                ZipUtils.packDir(src, zip);
                return bool(src.renameTo(new File(target, src.getName())));
            }
            case "NETTY_SEND":
                return bool(SendMsgProcessor.getInstance().sendFileToServer(param(json, "sourcePath"), param(json, "destPath"),
                        Long.valueOf(param(json, "overTime"))));
            case "writeFile": {
                File file = new File(param(json, "filePath"));
                file.getParentFile().mkdirs();
                actionServer.writeFile(file.getPath(), param(json, "fileContent"), false);
                return result(1, "write file success", null);
            }
            case "split_test":
                return result(1, "check jar success", SplitCommonHelper.checkJarUpgrade(list(param(json, "jarNames")), param(json, "libPath")));
            case "CLEAR_AROUND_SERVER":
            case "CLEAR_E10_SERVER": {
                boolean cleared = true;
                boolean physicallyDelete = Boolean.parseBoolean(param(json, "physicallyDelete"));
                for (String path : param(json, "paths").split(",")) {
                    if (!path.isEmpty()) {
                        cleared &= "CLEAR_E10_SERVER".equals(action) ? CleanServerUtil.clearE10(path, physicallyDelete)
                                : CleanServerUtil.clearAround(path, physicallyDelete);
                    }
                }
                return bool(cleared);
            }
            case "MigrationRenameFile": {
                // as the master keeps a migrated node's folder: renamed to bak_<dataStr>_<name> beside it
                File source = new File(param(json, "installPath"));
                boolean renamed = source.isDirectory()
                        && source.renameTo(new File(source.getParentFile(), "bak_" + param(json, "dataStr") + "_" + source.getName()));
                return result(renamed ? 1 : 0, renamed ? "success" : "failed", renamed ? "ok" : "failed");
            }
            case "jstackParser":
                return result(1, "parse jstack success", JStackBatchParser.parse(param(json, "path"),
                        localDateTime(param(json, "startTime")), localDateTime(param(json, "endTime"))));
            case "getOneStackContent":
                return result(1, "get stack content success", JStackBatchParser.getOneStackContent(param(json, "dir"),
                        localDateTime(param(json, "endTime"))));
            case "getTomcatXmlAttribute":
            case "getTomcatXmlTag": {
                String xml = param(json, "contextXmlPath");
                if (!new File(xml).isFile()) {
                    return result(0, "file not found: " + xml, null);
                }
                org.dom4j.Element tag = XmlUtils.getTag(xml, param(json, "tagName"), param(json, "attributeName"), param(json, "attributeValue"));
                if (tag == null) {
                    return result(0, "tag not found", null);
                }
                // the tag's port, as the shutdown check reads it; else the attribute asked for
                return result(1, "获取成功", tag.attributeValue("getTomcatXmlTag".equals(action) ? "port" : param(json, "attributeName")));
            }
            case "viewNginxConfig":
                return result(1, "view nginx config success", Files.readAllLines(Paths.get(param(json, "nginxConfPath"))).toString());
            case "editNginxConfig":
                return result(1, "edit nginx config success", editNginx(param(json, "nginxConfPath"), param(json, "editStatus"),
                        param(json, "nginxConfContent")));
            case "getRandomFreePort":
                return result(1, "get free port success", freePort(Integer.parseInt(param(json, "start")), Integer.parseInt(param(json, "end"))));
            case "safeRenameDirectory":
                try {
                    Files.move(Paths.get(param(json, "sourcePath")), Paths.get(param(json, "targetPath")));
                    return message(result(1, "rename success", null), true);
                } catch (IOException e) {
                    return message(result(0, "rename failed: " + e, null), false);
                }
            case "listFileLengthGt0": {
                String[] files = new File(param(json, "path")).list();
                return result(1, "list files success", files != null && files.length > 0);
            }
            case "getFileSizeBatch": {
                Path dir = Paths.get(param(json, "dirPath")).normalize();
                Map<String, Long> sizes = new HashMap<>();
                for (String name : param(json, "files").split(",")) {
                    Path file = dir.resolve(name).normalize();
                    if (file.startsWith(dir) && Files.exists(file)) {
                        sizes.put(name, cn.hutool.core.io.FileUtil.size(file.toFile()));
                    }
                }
                return result(1, "get file size success", sizes);
            }
            case "registerServerDet": {
                // as the platform checks its own: any of the service's sign classes under WEB-INF/classes
                String classes = param(json, "installPath") + File.separator + "webapps" + File.separator + "ROOT"
                        + File.separator + "WEB-INF" + File.separator + "classes";
                boolean found = false;
                for (String signClass : param(json, "signClassStr").replace(".", File.separator)
                        .replace(File.separator + "class", ".class").split(",")) {
                    found |= new File(classes + File.separator + signClass).exists();
                }
                return result(1, "register det success", String.valueOf(found));
            }
            case "unregisteredServerDet": {
                // the service folders of each e10-server* / weaver-im* folder under basePath
                List<String> names = new ArrayList<>();
                File[] groups = new File(param(json, "basePath")).listFiles(f -> f.getName().contains("e10-server") || f.getName().contains("weaver-im"));
                for (File group : groups == null ? new File[0] : groups) {
                    File[] services = group.listFiles(File::isDirectory);
                    for (File service : services == null ? new File[0] : services) {
                        names.add(service.getName());
                    }
                }
                return result(1, "unregistered det success", names);
            }
            case "cleanTempFiles": {
                // one temp folder, or the backup's temp folders: <tempDirPrefix><id of 32 or more characters>
                String folder = param(json, "tempFolderPath");
                int deleted = 0;
                if (folder != null) {
                    deleted += cn.hutool.core.io.FileUtil.del(folder) ? 1 : 0;
                } else {
                    String prefix = param(json, "tempDirPrefix");
                    File[] temps = new File(param(json, "bakupPath")).listFiles(f -> f.isDirectory() && !Files.isSymbolicLink(f.toPath())
                            && f.getName().startsWith(prefix) && f.getName().length() - prefix.length() >= 32);
                    for (File temp : temps == null ? new File[0] : temps) {
                        deleted += cn.hutool.core.io.FileUtil.del(temp) ? 1 : 0;
                    }
                }
                return result(1, "clean temp files success", deleted);
            }
            case "deleteDump": {
                // as the platform does for its own: the *.hprof in the -XX:HeapDumpPath of JAVA_OPTS (a folder, or a file's folder)
                int deleted = 0;
                for (String line : MonitorConfigUtils.getMonitorConfigValue(param(json, "configMatch"), param(json, "filePath"))) {
                    java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("-XX:HeapDumpPath=(\\S+)")
                            .matcher(line.split("=", 2)[1].replaceAll("\"|'", ""));
                    File dir = matcher.find() ? new File(matcher.group(1)) : null;
                    File[] dumps = dir != null ? (dir.isDirectory() ? dir : dir.getParentFile()).listFiles(f -> f.getName().endsWith(".hprof")) : null;
                    for (File dump : dumps == null ? new File[0] : dumps) {
                        deleted += dump.delete() ? 1 : 0;
                    }
                }
                return result(1, "delete dump success", deleted);
            }
            case "clearDirtyNginxDir": {
                // as the platform clears its own working folder: the dated folders and access-log zips left there
                int deleted = 0;
                File[] dirty = new File(System.getProperty("user.dir"))
                        .listFiles(f -> f.getName().matches("^(?:(2024|2025)\\d{4}|nginx-access-log.*\\.zip)$"));
                for (File file : dirty == null ? new File[0] : dirty) {
                    deleted += cn.hutool.core.io.FileUtil.del(file) ? 1 : 0;
                }
                return result(1, "clear dirty nginx dir success", deleted);
            }
            case "serviceCompression": {
                // a service folder zipped into the backup folder; a missing folder is skipped
                File serverDir = new File(param(json, "serverDir"));
                if (!serverDir.exists()) {
                    return result(1, "fileNotExists", "fileNotExists");
                }
                File zip = new File(param(json, "realBakPath"), param(json, "serverName"));
                zip.getParentFile().mkdirs();
                ZipUtils.packDir(serverDir, zip);
                boolean zipped = zip.length() > 0;
                return message(result(zipped ? 1 : 0, zipped ? "compressed" : "empty zip: " + zip, zip.getPath()), zipped);
            }
            case "mvLib": {
                // as the platform does for its own lib: of the jars of one name the highest version stays, the rest move to targetPath
                File lib = new File(param(json, "libPath"));
                File target = new File(param(json, "targetPath"));
                target.mkdirs();
                String[] jars = lib.list();
                Map<String, String> highest = new HashMap<>();
                for (String jar : jars == null ? new String[0] : jars) {
                    highest.merge(jarSimpleName(jar), jar, (old, now) -> VersionComparator.INSTANCE.compare(now, old) > 0 ? now : old);
                }
                List<String> moved = new ArrayList<>();
                for (String jar : jars == null ? new String[0] : jars) {
                    if (!highest.containsValue(jar) && new File(lib, jar).renameTo(new File(target, jar))) {
                        moved.add(jar);
                    }
                }
                return result(1, "mv lib success", moved);
            }
            case "arthasCreateJavaFileEdit":
                return result(1, "arthas file edit end", ArthasFileEditUtil.edit(param(json, "filepath"), param(json, "type"),
                        param(json, "logContent"), param(json, "lineNum")));
            case "getAllClassName":
                return result(1, "get class names success", ArthasFileEditUtil.allClassNames(param(json, "serverName"), param(json, "className")));
            case "upgradeMiddleware":
                try {
                    // the platform tells the package by its suffix: a .zip is the Windows one
                    if (param(json, "tomcatFile").toLowerCase().endsWith(".zip")) {
                        return result(1, "success", WindowsTomcatUpgrader.upgrade(param(json, "installPath"), param(json, "tomcatFile"),
                                param(json, "backupTimestamp"), param(json, "serverName"), param(json, "serverPort"), param(json, "xmx"),
                                param(json, "xms"), param(json, "jdkHome")));
                    }
                    return upgradeTomcat(param(json, "installPath"), param(json, "tomcatFile"), param(json, "backupTimestamp"));
                } catch (Exception e) {
                    // the platform reads the failure from data
                    logger.error("upgradeMiddleware failed", e);
                    return result(0, "failed", "upgrade error: " + e.getMessage());
                }
            case "compressFrontResource":
                return compressFrontResource(param(json, "dirPath"), param(json, "files"), param(json, "fileType"),
                        param(json, "packName"), param(json, "pageHash"));
            case "backupAndDelFile": {
                // as the platform keeps a replaced SDK jar: moved to the backup folder (here the robot's app/fusionServer/backup/sdk)
                File file = new File(param(json, "filePath"));
                if (!file.exists()) {
                    return result(1, "file does not exist", false);
                }
                File target = new File(ConfigPath.EMONITOR_ROBOT_PATH + "app" + File.separator + "fusionServer" + File.separator + "backup"
                        + File.separator + "sdk", file.getName());
                target.getParentFile().mkdirs();
                return bool(file.renameTo(target));
            }
            case "changeJstackOpen":
                // the platform's jstackOpen setting, kept where the robot's jstack job reads its settings
                return bool(PropUtil.putSafeObjectProperties(RuntimeUtil.getAppConfPath() + File.separator + "jstackLog.properties",
                        Map.of("jstackOpen", String.valueOf(param(json, "jstackOpen")))));
            default:
                return result(0, "unknown action: " + action, null);
        }
    }

    /**
     * With the Linux package (.tar.gz), as the platform upgrades the Tomcat of a service on its own machine: the
     * service folder moves to tomcat-update-bak/&lt;backupTimestamp&gt;/ beside it, the package's tomcat/ takes its
     * place with the old webapps and catalina.sh (brought up to date) and the old server.xml's port. data is the message.
     * A folder without webapps or bin/catalina.sh is refused where it is; when the package gives no tomcat/ it is moved back.
     */
    private static Map<String, Object> upgradeTomcat(String installPath, String tomcatFile, String backupTimestamp) {
        File install = new File(installPath);
        String parentPath = install.getParent();
        String dirName = install.getName();
        if (!install.exists()) {
            return result(0, "failed", "install path does not exist: " + installPath);
        }
        if (!new File(install, "webapps").exists() || !new File(install, "bin" + File.separator + "catalina.sh").exists()) {
            return result(0, "failed", "the service has no webapps or bin/catalina.sh: " + installPath);
        }
        File backup = new File(parentPath + File.separator + "tomcat-update-bak" + File.separator + backupTimestamp, dirName);
        backup.getParentFile().mkdirs();
        cn.hutool.core.io.FileUtil.move(install, backup, true);
        CommandUtil.execSystemCommand(String.format("tar -zxf %s -C %s", tomcatFile, parentPath));
        File tomcat = new File(parentPath, "tomcat");
        if (!tomcat.exists()) {
            cn.hutool.core.io.FileUtil.move(backup, install, true);
            return result(0, "failed", "the package gave no tomcat folder in " + parentPath);
        }
        try {
            CommandUtil.execSystemCommand("chmod -R 755 " + tomcat.getPath());
        } catch (Exception e) {
            logger.warn("chmod {} failed: {}", tomcat, e.getMessage());
        }
        cn.hutool.core.io.FileUtil.rename(tomcat, dirName, true);
        File oldWebapps = new File(backup, "webapps");
        File oldCatalina = new File(backup, "bin" + File.separator + "catalina.sh");
        cn.hutool.core.io.FileUtil.copy(oldWebapps, install, true);
        cn.hutool.core.io.FileUtil.copy(oldCatalina, new File(install, "bin"), true);
        TomcatScriptUpdater.updateCatalinaScript(installPath + File.separator + "bin" + File.separator + "catalina.sh");
        TomcatScriptUpdater.updateServerScript(backup + File.separator + "conf" + File.separator + "server.xml",
                installPath + File.separator + "conf" + File.separator + "server.xml");
        return result(1, "success", "Tomcat upgraded: " + installPath + ", backup " + backup);
    }

    /**
     * As the platform packs a page's front resources: the files (url?v=hash, comma-joined) of dirPath joined
     * into build/.merge-dist/&lt;pageHash&gt;/&lt;fileType&gt;/&lt;packName&gt;, each after a comment with its name; a js
     * pack ends with the page loader's callback. Files outside dirPath or missing are left out.
     */
    private static Map<String, Object> compressFrontResource(String dirPath, String files, String fileType, String packName,
                                                             String pageHash) throws IOException {
        Path base = Paths.get(dirPath).toAbsolutePath().normalize();
        Path mergeDist = base.resolve(Paths.get("build", ".merge-dist"));
        Path pack = mergeDist.resolve(Paths.get(pageHash, fileType, packName)).normalize();
        if (!pack.startsWith(mergeDist) || pack.equals(mergeDist)) {
            return result(0, "Pack path is outside of " + mergeDist + ": " + pack, null);
        }
        StringBuilder builder = new StringBuilder();
        List<String> names = new ArrayList<>();
        for (String name : files.split(",")) {
            names.add("\"/" + name + "\"");
            Path file = base.resolve(name.replaceAll("\\?v=([0-9a-z]{8})", "")).normalize();
            if (!file.startsWith(base) || !Files.isRegularFile(file)) {
                logger.error("Front-end resource is outside of directory or missing: {}", name);
                continue;
            }
            builder.append("/*").append(name).append("*/").append("\n");
            for (String line : Files.readAllLines(file)) {
                builder.append(line).append("\n");
            }
        }
        if ("js".equals(fileType)) {
            builder.append("if (window.webpackIntercepter && window.webpackIntercepter.jsonpLoadCallback) {\n")
                    .append("  window.webpackIntercepter.jsonpLoadCallback.call(null, \"/build/.merge-dist/").append(pageHash).append("/")
                    .append(fileType).append("/").append(packName).append("\", ").append(names).append(");\n}\n");
        }
        Files.createDirectories(pack.getParent());
        Files.writeString(pack, builder.toString());
        return result(1, "compress front resource success", pack.toString());
    }

    /** The parameter decrypted with the robot salt, or as sent when it is not encrypted. */
    private static String param(JSONObject json, String key) {
        String value = json.getString(key);
        if (value == null) {
            return null;
        }
        try {
            return AESCoder.decrypt(value, (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt"));
        } catch (Exception e) {
            return value;
        }
    }

    /** The parameters named prefix+key, as key -> value. */
    private static Map<String, String> prefixed(JSONObject json, String prefix) {
        Map<String, String> map = new HashMap<>();
        for (String key : json.keySet()) {
            if (key.startsWith(prefix)) {
                map.put(key.substring(prefix.length()), param(json, key));
            }
        }
        return map;
    }

    private static List<LargeDirectoryFinder.DirectoryInfo> skipPaths(String text) {
        List<LargeDirectoryFinder.DirectoryInfo> list = new ArrayList<>();
        JSONArray array = UtilString.isEmpty(text) ? null : JSON.parseArray(text);
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject item = array.getJSONObject(i);
                list.add(new LargeDirectoryFinder.DirectoryInfo(item.getString("path"), item.getLongValue("count")));
            }
        }
        return list;
    }

    /** The script of shellPath run in execPath (EXEC_SCRIPT); its output. */
    private static String script(JSONObject json) {
        return UtilShell.getInstance().executeScript(param(json, "shellPath"), dir(json), "\n", Long.parseLong(param(json, "overTime")),
                mark(json), param(json, "targetPage"), param(json, "dataType"));
    }

    /** A migration script's output reports {"status":"true"} when it passed. */
    private static boolean scriptOk(String output) {
        try {
            return "true".equals(JSON.parseObject(output).getString("status"));
        } catch (Exception e) {
            return false;
        }
    }

    /** The working folder execPath; none when it is blank or "null" (the platform's signed null, ExecShellUtil). */
    private static File dir(JSONObject json) {
        String execPath = param(json, "execPath");
        return UtilString.isEmpty(execPath) || "null".equals(execPath) ? null : new File(execPath);
    }

    private static String mark(JSONObject json) {
        String mark = param(json, "mark");
        return mark == null ? "" : mark;
    }

    /** A list sent as a JSON array or as Java's List.toString ("[a, b]"). */
    private static List<String> list(String text) {
        List<String> list = new ArrayList<>();
        if (UtilString.isEmpty(text)) {
            return list;
        }
        try {
            for (Object item : JSON.parseArray(text)) {
                list.add(String.valueOf(item));
            }
        } catch (Exception e) {
            for (String item : text.replaceAll("^\\[|\\]$", "").split(",\\s*")) {
                if (!item.isEmpty()) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /** The body of a GET of url, or null when it does not answer 200. */
    private static String get(String url) {
        return (String) weaver.monitor.robot.core.connect.HttpClient.doGetAndCode(url, null, "UTF-8").get("content");
    }

    /** ${monitor.home} in a path the platform sends is this robot's home. */
    private static String home(String path) {
        return path.replace("${monitor.home}", new File(ConfigPath.EMONITOR_ROBOT_PATH).getAbsolutePath());
    }

    private static Map<String, Object> nonNull(Object data) {
        return data == null ? result(0, "failed", null) : result(1, "success", data);
    }

    /** The answer also under "message" and "success", the names the command's callers read. */
    private static Map<String, Object> message(Map<String, Object> result, boolean success) {
        result.put("message", result.get("msg"));
        result.put("success", success);
        return result;
    }

    private static LocalDateTime localDateTime(String text) {
        return LocalDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * As the platform edits its own nginx: the content given (a line per comma) replaces the file,
     * or every access_log line is switched on (editStatus true) or commented out. The lines now.
     */
    private static String editNginx(String confPath, String editStatus, String content) throws IOException {
        Path conf = Paths.get(confPath);
        List<String> lines;
        if (content != null) {
            lines = Arrays.asList(content.split(","));
        } else {
            boolean status = Boolean.parseBoolean(editStatus);
            lines = new ArrayList<>();
            for (String line : Files.readAllLines(conf)) {
                if (line.trim().contains("access_log")) {
                    line = status ? "access_log logs/access.log main;" : "#access_log logs/access.log main;";
                }
                lines.add(line);
            }
        }
        Files.write(conf, lines);
        return Files.readAllLines(conf).toString();
    }

    /** A random port of [start, end) that is free for UDP, as the platform picks an Arthas port. */
    private static int freePort(int start, int end) {
        while (true) {
            int port = new Random().nextInt(Math.abs(end - start)) + start;
            try (DatagramSocket socket = new DatagramSocket(port)) {
                return socket.getLocalPort();
            } catch (IOException e) {
                logger.debug("port {} in use", port);
            }
        }
    }

    /** A jar's name without its version: "spring-core-5.3.jar" gives "spring-core". */
    private static String jarSimpleName(String jarName) {
        String name = jarName.contains(".") ? jarName.substring(0, jarName.lastIndexOf(".")) : jarName;
        return name.contains("-") ? name.substring(0, name.lastIndexOf("-")) : name;
    }

    private static Date date(String text) {
        return cn.hutool.core.date.DateUtil.parseDateTime(text);
    }

    private static Map<String, Object> bool(Boolean ok) {
        return result(Boolean.TRUE.equals(ok) ? 1 : 0, Boolean.TRUE.equals(ok) ? "success" : "failed", ok);
    }

    private static Map<String, Object> result(int status, String msg, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }
}
