package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.JdkInstallHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.cluster.SyncServerIdService;
import weaver.monitor.rule.common.constant.FrameworkEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.InstallStepConstant;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.entity.InstallVersion;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.entity.install.ServerInstallInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.bean.ServerInstallDbInfo;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.constant.InstallStatus;
import weaver.monitor.rule.common.ui.imservice.service.ImConfigService;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallDbInfoManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.impl.ServerInstallInfoServiceImpl;
import weaver.monitor.rule.common.ui.util.ExJarUtil;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.InstallUtil;
import weaver.monitor.rule.common.util.ConfigProcess;
import weaver.monitor.rule.common.util.LinuxOP;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.ZipUtils;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * The install of the micro services: placing services on machines, ports and the JDK of the
 * machines, the install steps of a task (MySQL, surrounding services, services, databases, IM,
 * versions, start), the add, split, fusion and remerge tasks, and the wizard's choices. Steps the
 * stand-alone wizard (InstallAloneService) already does are handed on to it. progressStop pauses
 * the install progress reports while the databases are set up.
 */
public class InstallMicroService extends InstallBaseService {

    /** Set while the database initialisation runs, so no install progress is reported. */
    public static volatile boolean progressStop = false;

    private static final int DEFAULT_PORT = 8080;

    /**
     * count free ports of the machine, from startPort on.
     */
    public static List<Integer> getAvailablePorts(int startPort, int count, String machineId) {
        return LinuxOP.getAvailablePorts(startPort, count, machineId);
    }

    /**
     * Puts the JDK of the install (jdk_dir of the install settings) on the machine and makes it
     * its JAVA_HOME.
     */
    public boolean createJdk(String machineId) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machine == null) {
            writeLog("未找到机器：" + machineId);
            return false;
        }
        String jdkDir = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
        JdkInstallHelper helper = new JdkInstallHelper();
        boolean sent = helper.sendJdk(machine.getIp(), jdkDir);
        writeLog("向" + machine.getIp() + "发送jdk结果：" + sent);
        if (sent && StringUtils.isNotBlank(jdkDir)) {
            helper.setJAVA_HOME(machine.getIp(), jdkDir);
        }
        return sent;
    }

    private static int portOf(Map<?, ?> server, String serverName) {
        Object port = server.get("port");
        if (port != null && StringUtils.isNumeric(port.toString())) {
            return Integer.parseInt(port.toString());
        }
        List<ServerInfo> infos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
        if (infos != null) {
            for (ServerInfo info : infos) {
                if (StringUtils.isNumeric(info.getServerport())) {
                    return Integer.parseInt(info.getServerport());
                }
            }
        }
        return DEFAULT_PORT;
    }

    /**
     * Places the nodes of the services ({serverName, count}) on the machines: each node of a
     * service on another machine, the least loaded machines first, each with a free port (the
     * service's port where it is free). status "1" with the placements (ServerMachine) in data,
     * or "0" with msg.
     */
    public JSONObject distributeMachine(List<Map> serverList, List<String> machineList, String taskId) {
        JSONObject result = new JSONObject();
        if (machineList == null || machineList.isEmpty()) {
            result.put("status", "0");
            result.put("msg", "请选择服务器");
            return result;
        }
        Map<String, Integer> load = new LinkedHashMap<>();
        Map<String, Set<Integer>> usedPorts = new HashMap<>();
        for (String machineId : machineList) {
            load.put(machineId, 0);
            usedPorts.put(machineId, new HashSet<>());
        }
        List<ServerMachine> placements = new ArrayList<>();
        for (Map<?, ?> server : serverList) {
            String serverName = String.valueOf(server.get("serverName"));
            int count = server.get("count") == null ? 1 : Integer.parseInt(server.get("count").toString());
            if (count > machineList.size()) {
                result.put("status", "0");
                result.put("msg", serverName + "的节点数" + count + "大于服务器数" + machineList.size());
                return result;
            }
            List<String> machines = new ArrayList<>(machineList);
            machines.sort((a, b) -> load.get(a) - load.get(b));
            int port = portOf(server, serverName);
            for (String machineId : machines.subList(0, count)) {
                MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                if (machine == null) {
                    result.put("status", "0");
                    result.put("msg", "未找到服务器：" + machineId);
                    return result;
                }
                int free = port;
                do {
                    free = LinuxOP.getAvailablePort(machine.getIp(), free);
                    if (free == 0) {
                        result.put("status", "0");
                        result.put("msg", machine.getIp() + "上没有可用端口");
                        return result;
                    }
                } while (!usedPorts.get(machineId).add(free) && ++free > 0);
                load.put(machineId, load.get(machineId) + 1);
                placements.add(ServerMachine.builder().id(UUID.randomUUID().toString().replace("-", "")).serverName(serverName)
                        .machineId(machineId).serverPort(String.valueOf(free)).taskId(taskId).build());
            }
        }
        result.put("status", "1");
        result.put("data", placements);
        return result;
    }

    /**
     * The add task may take services that are installed already: it splits them off.
     */
    public boolean isAllowAddExistServer(String taskId) {
        return isSplit(taskId);
    }

    /**
     * Gives the installed micro services of the task their platform server ids (once a task).
     */
    public void syncServerId(String taskId) {
        if (checkSkip("sync_serverId", taskId)) {
            writeLog("已执行过同步服务id，直接跳过");
            return;
        }
        List<Map<String, Object>> rows = SpringContextUtil.getBean(JdbcTemplate.class).queryForList(
                "select sm.id, mi.ip, sm.server_port, sm.server_name, sm.install_path from server_machine sm"
                        + " left join machine_info mi on sm.machine_id = mi.id"
                        + " where sm.task_id = ? and sm.server_type = 'E10_MICRO' and sm.deleted = '0'", taskId);
        for (Map<String, Object> row : rows) {
            String installPath = new File(String.valueOf(row.get("install_path"))).getAbsolutePath();
            SyncServerIdService.syncServerId((String) row.get("ip"), (String) row.get("server_name"), (String) row.get("server_port"),
                    installPath, (String) row.get("id"));
        }
        writeLog("服务id同步完成");
        updateSuccessStep("sync_serverId", taskId);
    }

    /**
     * Records the services the install task installs (server_install), each with its module.
     */
    public boolean saveInstallServers(List<String> serverNames, String taskId) {
        List<Object[]> batchArgs = new ArrayList<>();
        for (String serverName : serverNames) {
            if (ServerInstallManager.getInstance().isExsits(taskId, serverName)) {
                continue;
            }
            Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(serverName);
            String module = micro == null ? serverName : String.valueOf(micro.get("module"));
            batchArgs.add(new Object[]{UUID.randomUUID().toString().replace("-", ""), serverName, taskId, module});
        }
        return batchArgs.isEmpty() || ServerInstallManager.getInstance().saveInstallBatch(batchArgs);
    }

    /**
     * Takes a placement of a service off its machine (server_machine row of that id).
     */
    public boolean deleteServerMachine(String id) {
        return SpringContextUtil.getBean(JdbcTemplate.class).update("update server_machine set deleted = '1' where id = ?", id) > 0;
    }

    /**
     * The time zone (UTC offset, such as +0800) that every machine of the micro services keeps;
     * "" when it cannot be read or the machines differ.
     */
    public String getServerTimeZone() {
        String zone = null;
        for (MachineInfo machine : MachineInfoManager.getInstance().getEnableE10_MicroAndE10FrontMachineInfo()) {
            String offset = StringUtils.trimToEmpty(XcShellUtils.doLinuxShellRemoteWithMachineId(machine.getId(), "date +%z", "timezone"));
            if (!offset.matches("[+-]\\d{4}")) {
                writeLog("获取" + machine.getIp() + "时区失败：" + offset);
                return "";
            }
            if (zone != null && !zone.equals(offset)) {
                writeLog(machine.getIp() + "时区" + offset + "与其他节点" + zone + "不一致");
                return "";
            }
            zone = offset;
        }
        return zone == null ? "" : zone;
    }

    // ---------------------------------------------------------------- install flow (micro)

    private static final String MICRO = "E10_MICRO";
    private static final String AROUND = "around_server";
    private static final String FRONT = "e10-front";
    private static final String VERSION_KEY = "version.";
    private static volatile ScheduledExecutorService progressScheduler;

    private static JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    private InstallAloneService alone() {
        return new InstallAloneService();
    }

    /** Runs one install step once a task: null when done (or done before), else the failure. */
    private JsonResponse step(String stepName, String taskId, String failMsg, BooleanSupplier action) {
        if (checkSkip(stepName, taskId)) {
            return null;
        }
        boolean ok;
        try {
            ok = action.getAsBoolean();
        } catch (Exception e) {
            writeErrorLog(failMsg + "，原因：", e);
            ok = false;
        }
        if (!ok) {
            updateFailStep(stepName, taskId);
            writeLog(failMsg);
            return failed(failMsg);
        }
        updateSuccessStep(stepName, taskId);
        return null;
    }

    /** Runs the steps in order up to the first that fails: its response, null when all are done. */
    @SafeVarargs
    private static JsonResponse firstFailure(java.util.concurrent.Callable<JsonResponse>... steps) throws InterruptedException {
        for (java.util.concurrent.Callable<JsonResponse> step : steps) {
            JsonResponse res;
            try {
                res = step.call();
            } catch (InterruptedException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (res != null) {
                return res;
            }
        }
        return null;
    }

    /**
     * The upgrade package (unpacked in versionDir) carries an install package
     * (public/install/package/*.wes): it becomes the install package of the platform, unpacked, and
     * its services are recorded (micro_server).
     */
    public boolean analysisWesFileFromUpgrade(String versionDir) {
        File packageDir = new File(versionDir, "public" + File.separator + "install" + File.separator + "package");
        File[] wes = packageDir.listFiles((d, name) -> name.toLowerCase().endsWith(".wes"));
        if (wes == null || wes.length == 0) {
            writeLog("升级包中没有安装包：" + packageDir);
            return false;
        }
        try {
            for (File file : wes) {
                FileUtils.copyFileToDirectory(file, new File(InstallConstant.E10PACKAGE));
            }
        } catch (IOException e) {
            writeErrorLog("复制升级包中的安装包失败，原因：", e);
            return false;
        }
        if (!AnsibleConfig.wesInit(true)) {
            writeLog("解压安装包失败：" + wes[0].getName());
            return false;
        }
        return saveAllMicroServers();
    }

    /** The data-sync service is installed with the task only when it was chosen (server_install). */
    public void updateSyncDataService(String taskId) {
        boolean chosen = ServerInstallManager.getInstance().isExsits(taskId, "weaver-datasync-service");
        InstallConfigUtil.updateConfig(taskId, "syncDataService", chosen ? "1" : "0");
    }

    /** Installs the MySQL of the task when the auto MySQL was chosen; null when done. */
    public JsonResponse installMysql(String taskId) {
        if (!new InitNewDBService().useAutoMysql(taskId)) {
            return null;
        }
        return step(InstallStepConstant.INSTALL_AUTO_MYSQL, taskId, "安装mysql失败", () -> {
            List<Map<String, Object>> rows = ServerMachineManager.getInstance().queryByTypeAndName(taskId, AROUND, "mysql");
            for (Map<String, Object> row : rows) {
                String machineId = (String) row.get("machine_id");
                if (!installByShell(machineId, machineId, "msg", "mysql", "mysql")) {
                    return false;
                }
                getServersStatus(taskId, machineId, 3);
            }
            return true;
        });
    }

    /** Installs the MySQL on the Windows machine of that ip (windows-mysql/MysqlInstall.ps1); null once it listens. */
    public JsonResponse installMysqlWinRemote(String taskId, String ip) throws InterruptedException {
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
        if (StringUtils.isBlank(machineId)) {
            return failed("未找到服务器：" + ip);
        }
        String shellPath = getPackagePath(machineId) + "windows-mysql" + File.separator + "MysqlInstall.ps1";
        if (!excutePowerShell(machineId, shellPath, machineId)) {
            return failed("安装mysql失败");
        }
        int port = PortConstant.MYSQL_PORT;
        for (int i = 0; i < 30; i++) {
            if (LinuxOP.getAvailablePort(ip, port) != port) {
                writeLog("mysql", ip, "mysql已启动，taskId=" + taskId);
                return null;
            }
            Thread.sleep(2000);
        }
        return failed("mysql未启动");
    }

    /**
     * Installs the surrounding services of the task (around_server rows), each service once on all
     * its machines; null when every one is installed, else the first failure.
     */
    public JsonResponse installAround(String taskId) throws InterruptedException {
        if (isWindows()) {
            return new InstallAroundWinService().autoInstall(taskId) ? null : failed("安装周边服务失败");
        }
        Map<String, List<Map<String, Object>>> byServer = new LinkedHashMap<>();
        for (Map<String, Object> row : ServerMachineManager.getInstance().queryByTaskIdAndServerType(taskId, AROUND)) {
            String serverName = (String) row.get("server_name");
            if (!"mysql".equals(serverName) && !FRONT.equals(serverName)) {
                byServer.computeIfAbsent(serverName, k -> new ArrayList<>()).add(row);
            }
        }
        for (Map.Entry<String, List<Map<String, Object>>> entry : byServer.entrySet()) {
            String serverName = entry.getKey();
            List<Map<String, Object>> nodes = entry.getValue();
            MicroServerManager.getInstance().updateStatusByServerName(InstallStatus.INTSALL.getStatus(), serverName, taskId, AROUND);
            boolean ok;
            try {
                ok = installAroundServer(taskId, serverName, nodes);
            } catch (Exception e) {
                writeErrorLog("安装" + serverName + "异常，原因：", e);
                ok = false;
            }
            writeLog(serverName + "安装结果：" + ok);
            int status = ok ? InstallStatus.STARTED.getStatus() : InstallStatus.FAIL.getStatus();
            MicroServerManager.getInstance().updateStatusByServerName(status, serverName, taskId, AROUND);
            if ("nginx".equals(serverName)) {
                MicroServerManager.getInstance().updateStatusByServerName(status, FRONT, taskId, AROUND);
            }
            getServersStatus(taskId, 3);
            if (!ok) {
                return failed("安装" + serverName + "失败");
            }
            for (Map<String, Object> node : nodes) {
                saveAroundServer(serverName, (String) node.get("ip"), (String) node.get("machine_id"), (String) node.get("server_port"),
                        (String) node.get("install_path"), taskId);
            }
        }
        return null;
    }

    private boolean installAroundServer(String taskId, String serverName, List<Map<String, Object>> nodes) {
        if (isContainer(taskId)) {
            JsonResponse res = new InstallAroundContainerService().installByContainer(taskId, serverName);
            return res == null || res.isSuccess();
        }
        // the installers take the machines of a cluster together, the first as its master
        String machineIds = nodes.stream().map(n -> (String) n.get("machine_id")).collect(Collectors.joining(","));
        Map<String, Object> first = nodes.get(0);
        InstallAroundServiceWithJar withJar = new InstallAroundServiceWithJar();
        switch (serverName) {
            case "nacos": return InstallAroundServiceWithJar.InstallNacos(machineIds, first, taskId);
            case "redis": return InstallAroundServiceWithJar.InstallRedis(machineIds, first);
            case "zookeeper": return withJar.InstallZookeeper(machineIds, first);
            case "kafka": return InstallAroundServiceWithJar.InstallKafka(machineIds, first);
            case "elasticsearch": return withJar.InstallElasticsearch(machineIds, first);
            case "kibana": return InstallAroundServiceWithJar.InstallKibana(machineIds, first);
            case "logstash": return withJar.InstallLogstash(machineIds, first);
            case "rabbitmq": return withJar.InstallRabbitmq(machineIds, first);
            case "skywalking": return InstallAroundServiceWithJar.InstallSkywalking(machineIds, first);
            case "nginx": return withJar.InstallNginx(taskId, machineIds, first);
            default:
                for (Map<String, Object> node : nodes) {
                    String machineId = (String) node.get("machine_id");
                    if (!installByShell(machineId, machineId, "msg", serverName, serverName)) {
                        return false;
                    }
                }
                return true;
        }
    }

    /** Installs the stand-alone (all in one) server of the task; null when done. */
    public JsonResponse installAppServer(String taskId) {
        return step(InstallStepConstant.INSTALL_MICRO, taskId, "安装单体服务失败", () -> alone().installAllinoneServer(taskId));
    }

    /** Initialises the databases of the task; null when done. */
    public JsonResponse initDB(String taskId) {
        String machineId = getMasterMachineId();
        return step(InstallStepConstant.INIT_DB, taskId, "数据库初始化失败", () -> new InitNewDBService().initDBMicro(taskId, machineId, "0"));
    }

    /** Installs the micro services of an add task; null when done. */
    public JsonResponse incrementInstallMicroServer(String taskId) {
        return step(InstallStepConstant.INSTALL_MICRO, taskId, "补充安装微服务失败", () -> installMicroServer(taskId));
    }

    /** Initialises the databases of an add task; null when done. */
    public JsonResponse incrementInitDB(String taskId) {
        return alone().increamentInitDb(taskId);
    }

    /** Installs the IM of the task (weaver-im) when it was chosen; null when done. */
    public JsonResponse installIMServer(String taskId) {
        if (imNodes(taskId).isEmpty()) {
            return null;
        }
        return step(InstallStepConstant.INSTALL_IM, taskId, "安装IM失败", () -> {
            if (!createIMPackageForIp(taskId)) {
                return false;
            }
            for (Map<String, Object> node : imNodes(taskId)) {
                if (!unzipIM(node) || !runIMScript(node, InstallConstant.IM_CONFIG) || !runIMScript(node, InstallConstant.IM_RUN)) {
                    sendFailMsg((String) node.get("machine_id"), "IM安装失败");
                    return false;
                }
            }
            return true;
        });
    }

    /** Installs the special services (weaver-im-leveldb and the like) of the task; null when done. */
    public JsonResponse installSpecial(String taskId) {
        return step("install_special", taskId, "安装专项服务失败", () -> installLeveldb(taskId));
    }

    /**
     * Installs weaver-im-leveldb on its nodes of the task: the install package's
     * weaver-im-leveldb.zip sent and unpacked beside the install folder, then started
     * (bin/start-all.sh); true when there is none to install or all started.
     */
    public boolean installLeveldb(String taskId) {
        String leveldb = "weaver-im-leveldb";
        List<Map<String, Object>> nodes = ServerMachineManager.getInstance().queryByTypeAndName(taskId, MICRO, leveldb);
        if (nodes.isEmpty()) {
            return true;
        }
        File zip = new File(InstallConstant.ECOLOGY_PROJECT, leveldb + ".zip");
        if (!zip.exists()) {
            writeLog("没有" + leveldb + "安装包：" + zip);
            return false;
        }
        for (Map<String, Object> node : nodes) {
            String machineId = (String) node.get("machine_id");
            String installPath = (String) node.get("install_path");
            boolean ok = unZipPackage(InstallConstant.ECOLOGY_PROJECT, zip.getName(), new File(installPath).getParent(), machineId, leveldb)
                    && excuteShell(machineId, machineId, leveldb, installPath + File.separator + "bin", "start-all.sh", leveldb);
            if (!ok) {
                sendFailMsg(machineId, leveldb + "安装失败");
                return false;
            }
        }
        return true;
    }

    /**
     * Records the package version of each service the install brings (ver/packageInfo.json) with the
     * task (server_install_config "version.name"), so it is known once the package is cleaned up.
     */
    public JsonResponse saveInstallVersion(String taskId) {
        return recordVersions(taskId, InstallStepConstant.SAVE_VERSION);
    }

    /** The add task's record of the package versions. */
    public JsonResponse updateInstallVersion(String taskId) {
        return recordVersions(taskId, InstallStepConstant.UPDATE_VERSION);
    }

    private JsonResponse recordVersions(String taskId, String stepName) {
        if (checkSkip(stepName, taskId)) {
            return null;
        }
        List<InstallVersion> versions = InstallUtil.parseInstallVersion();
        if (versions == null) {
            updateFailStep(stepName, taskId);
            return failed("读取安装版本失败");
        }
        for (InstallVersion version : versions) {
            InstallConfigUtil.updateConfig(taskId, VERSION_KEY + version.getServiceName(), version.getPackageNum());
        }
        updateSuccessStep(stepName, taskId);
        return null;
    }

    /** Records the services of the installed package (serverinstall.json) in server_install_info. */
    public void saveInstallInfo(String taskId) {
        List<ServerInstallInfo> infos = new ArrayList<>();
        for (ServerRelation relation : InstallUtil.parseServer().values()) {
            ServerInstallInfo info = new ServerInstallInfo();
            info.setServerName(relation.getServerName());
            info.setProjectName(relation.getProjectName());
            info.setPackageName(relation.getPackageName());
            info.setMainDb(relation.getMainDBName() == null ? null : String.join(",", relation.getMainDBName()));
            infos.add(info);
        }
        if (infos.isEmpty()) {
            writeLog("未解析到安装服务信息，taskId=" + taskId);
            return;
        }
        ServerInstallInfoServiceImpl service = new ServerInstallInfoServiceImpl();
        service.delete();
        service.save(infos);
        writeLog("保存安装服务信息" + infos.size() + "条，taskId=" + taskId);
    }

    /** Tells the page of the machine that its install failed. */
    public void sendFailMsg(String machineId, String msg) {
        writeLog("install", machineId, msg);
        SendWsProcessor.getInstance().sendWebsocketHavePageFail(machineId, msg);
    }

    /** Runs the script (a full path) on the machine, in its folder: true when it ended well. */
    public boolean exShell(String machineId, String targetMachineId, String mark, String script, String logType) {
        File file = new File(script);
        return excuteShell(machineId, targetMachineId, mark, file.getParent(), file.getName(), logType);
    }

    /** Runs the script of that directory on the machine: true when it ended well. */
    public boolean excuteShell(String machineId, String targetMachineId, String mark, String directory, String script, String logType) {
        String output = exShellByStrings(machineId, targetMachineId, mark, "sh " + script + " && echo shell_ok", logType, directory);
        return output != null && output.contains("shell_ok");
    }

    /**
     * Builds the dependency jars of the service (listed by jarinfo/list/package.txt) into the lib
     * folder of its node on the machine, as the Linux install does after unpacking.
     */
    public JsonResponse sendJar(String machineId, String productName, String taskId) {
        String packageName = packageOf(productName);
        if (!isNeedJar(productName, taskId, packageName)) {
            return finished(true);
        }
        List<Map<String, Object>> nodes = jdbc().queryForList("select install_path from server_machine"
                + " where task_id = ? and machine_id = ? and product_name = ? and deleted = '0'", taskId, machineId, productName);
        boolean ok = !nodes.isEmpty();
        String listFile = InstallConstant.ECOLOGY_JARINFO_LIST + File.separator + packageName + ".txt";
        for (Map<String, Object> node : nodes) {
            ok &= ExJarUtil.buildExByJar(machineId, node.get("install_path") + File.separator + InstallConstant.LIB_PATH, listFile);
        }
        if (!ok) {
            sendFailMsg(machineId, "获取jar包异常，项目名：" + productName);
        }
        return finished(ok);
    }

    /** The package (without .war) of the service; E10 is E10.war. */
    private static String packageOf(String productName) {
        String packageName = "E10".equals(productName) ? "E10.war" : MicroServerManager.getInstance().getPackageNameByProductName(productName);
        return StringUtils.removeEnd(StringUtils.defaultString(packageName), ".war");
    }

    /** The service takes dependency jars: the install package lists them (jarinfo/list/package.txt). */
    public boolean isNeedJar(String productName, String taskId, String packageName) {
        String name = StringUtils.isBlank(packageName) ? packageOf(productName) : packageName;
        return StringUtils.isNotBlank(name) && new File(InstallConstant.ECOLOGY_JARINFO_LIST, name + ".txt").exists();
    }

    /**
     * The JVM options (Other_Args) the services of the task start with: how they register and, for
     * a stand-alone deploy, where the config center (the nginx of the task) answers.
     */
    private String otherArgs(String taskId, String deploy) {
        StringBuilder args = new StringBuilder("-Dweaver.framework.registrycenter.registermode=").append(getRegistermode(taskId)).append(' ');
        if (DeployEnum.STANDALONE.getType().equals(deploy)) {
            List<Map<String, Object>> nginx = MicroServerManager.getInstance().queryHostByServerName("nginx", taskId);
            args.append("-Dweaver.allinone.configcenter.address=");
            if (nginx != null && !nginx.isEmpty()) {
                args.append("http://").append(nginx.get(0).get("ip")).append(':').append(nginx.get(0).get("server_port"));
            }
            args.append(' ');
        }
        return args.toString();
    }

    /** The Windows service's install_conf.ps1 variables beyond the port and memory: its names and JVM options. */
    public void setOtherArgs(String machineId, String deploy, Map<String, Object> propertyMap, String taskId, String projectName,
                             String packageName) {
        propertyMap.put("$PROJECT_NAME", "\"" + projectName + "\"");
        if (StringUtils.isNotBlank(packageName)) {
            propertyMap.put("$PACKAGE_NAME", "\"" + packageName + "\"");
        }
        propertyMap.put("$" + InstallConstant.OTHER_ARGS, "\"" + otherArgs(taskId, deploy).trim() + "\"");
    }

    /** Installs the micro services of the task on each machine, in parallel; true when all did. */
    public boolean installMicroServer(String taskId) {
        return alone().installAllinoneServer(taskId);
    }

    /** Starts the services an add task installed; null when they run. */
    public JsonResponse incrementStartServer(String taskId) throws InterruptedException {
        startServer(taskId);
        return alone().checkAllServerStart() ? null : failed("服务启动失败：" + alone().getStartErrorMsg());
    }

    /** Starts the micro services of the task. */
    public void startServer(String taskId) throws InterruptedException {
        alone().startServer(taskId);
    }

    /** Starts the nodes of one service. */
    public void startServerByName(String serverName) {
        for (Map<String, Object> row : ServerMachineManager.getInstance().queryByServerName(serverName)) {
            String machineId = (String) row.get("machine_id");
            exShell(machineId, machineId, "msg", row.get("install_path") + File.separator + "start.sh", "start");
        }
    }

    /**
     * Reads the services of the install package (serverinstall.json) into micro_server: they
     * replace the rows of the package read before (no task id), a service still named keeping its
     * row and marks; rows bound to a task stay.
     */
    public boolean saveAllMicroServers() {
        if (!InstallUtil.parseServerRelation()) {
            return false;
        }
        List<String> names = new ArrayList<>();
        InstallConstant.SERVER_LIST.forEach(relation -> names.add(relation.getServerName()));
        MicroServerManager.getInstance().deletePackageMicroServersBut(names);
        List<ServerRelation> news = new ArrayList<>();
        for (ServerRelation relation : InstallConstant.SERVER_LIST) {
            if (!MicroServerManager.getInstance().isExsits(relation.getServerName())) {
                news.add(relation);
            } else {
                MicroServerManager.getInstance().updatePackageMicroServer(relation);
            }
        }
        return news.isEmpty() || MicroServerManager.getInstance().saveMicroServerBatch(news);
    }

    /**
     * Makes taskId an install task (server_install_task) of that type and deploy mode, status 0; an
     * existing row keeps its container flag.
     */
    private void saveTask(String taskId, String installType, String deploy, int container) {
        if (ServerInstallTaskManager.getInstance().queryByTid(taskId) != null) {
            ServerInstallTaskManager.getInstance().updateTask(taskId, 0, deploy, installType);
            return;
        }
        ServerInstallTask task = new ServerInstallTask();
        task.setTaskId(taskId);
        task.setStatus(0);
        task.setInstallType(installType);
        task.setDeploy(deploy);
        task.setContainer(container);
        ServerInstallTaskManager.getInstance().saveTask(task);
    }

    private static int containerSetting() {
        return "1".equals(PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "isContainer")) ? 1 : 0;
    }

    /** A task that changes the installed system: it keeps that system's deploy mode and container flag. */
    private void saveTaskOnInstalled(String taskId, DeployEnum installType) {
        ServerInstallTask installed = ServerInstallTaskManager.getInstance().queryByTid(ServerInstallTaskManager.getInstance().getSuccessTaskId());
        String deploy = installed == null ? DeployEnum.MICRO.getType() : installed.getDeploy();
        int container = installed == null || installed.getContainer() == null ? containerSetting() : installed.getContainer();
        saveTask(taskId, installType.getType(), deploy, container);
    }

    /** The stand-alone wizard's task. */
    public void saveInstallTask(String taskId) {
        saveTask(taskId, DeployEnum.NORMAL.getType(), DeployEnum.STANDALONE.getType(), containerSetting());
    }

    /** The single-machine install's task (its services are chosen by module). */
    public void saveInstallTaskNew(String taskId) {
        saveInstallTask(taskId);
    }

    public void saveSplitInstallTask(String taskId) {
        saveTaskOnInstalled(taskId, DeployEnum.SPLIT);
    }

    public void saveFusionInstallTask(String taskId) {
        saveTaskOnInstalled(taskId, DeployEnum.FUSION);
    }

    /** A remerge task recombines services: merge deploy, as RemergeServerInstallService records it. */
    public void saveRemergeInstallTask(String taskId) {
        saveTask(taskId, DeployEnum.REMERGE.getType(), DeployEnum.MERGE.getType(), containerSetting());
    }

    /** Fills the around-service keys into the configs prepared for the task (nacos/taskId/target) and pushes them. */
    private boolean pushNacos(String taskId) {
        return ConfigProcess.getInstance().install(taskId, "", true);
    }

    public void pushSplitNacos(String taskId) {
        writeLog("拆分推送nacos配置结果：" + pushNacos(taskId));
    }

    public void pushFusionNacos(String taskId) {
        writeLog("合并推送nacos配置结果：" + pushNacos(taskId));
    }

    public void splitNacos(String taskId) throws Exception {
        if (!pushNacos(taskId)) {
            throw new Exception("推送nacos配置失败");
        }
    }

    public void incrementNacos(String taskId) {
        writeLog("补充安装推送nacos配置结果：" + pushNacos(taskId));
    }

    /** Pushes the configs prepared for the task (nacos/taskId/target): true when all went. */
    public boolean updatenacos(String taskId) {
        return new NacosService().updateNacos(taskId);
    }

    /** Installs the new nodes of a split or fusion task, then starts them. */
    private JsonResponse installNewNodes(String taskId) {
        if (!installMicroServer(taskId)) {
            return failed("安装服务失败");
        }
        syncServerId(taskId);
        return finished(true);
    }

    public JsonResponse splitInstall(String taskId) {
        return installNewNodes(taskId);
    }

    public JsonResponse fusionInstall(String taskId) {
        return installNewNodes(taskId);
    }

    /** The full install of a micro-service task. */
    public JsonResponse autoInstall(String taskId, Integer isClearAround, Integer isClearE10) {
        if (isStandAlone(taskId)) {
            return alone().autoInstall(taskId, isClearAround, isClearE10);
        }
        updateSyncDataService(taskId);
        MicroServerManager.getInstance().updateEnable(taskId);
        ServerInstallTaskManager.getInstance().updateTask(taskId, 1);
        try {
            JsonResponse res = firstFailure(() -> createJdkByTid(taskId), () -> clearAndStartAroundBar(taskId, isClearAround),
                    () -> installMysql(taskId), () -> installAround(taskId), () -> clearAndStartE10Bar(taskId, isClearE10),
                    () -> incrementInstallMicroServer(taskId), () -> initDB(taskId), () -> installIMServer(taskId),
                    () -> installSpecial(taskId), () -> saveInstallVersion(taskId));
            if (res != null) {
                ServerInstallTaskManager.getInstance().updateTask(taskId, 5);
                return res;
            }
            if (!pushNacos(taskId)) {
                ServerInstallTaskManager.getInstance().updateTask(taskId, 5);
                return failed("推送nacos配置失败");
            }
            saveInstallInfo(taskId);
            startServer(taskId);
            syncServerId(taskId);
            ServerInstallTaskManager.getInstance().updateTask(taskId, 4);
            return finished(true);
        } catch (Exception e) {
            writeErrorLog("安装异常，原因：", e);
            ServerInstallTaskManager.getInstance().updateTask(taskId, 5);
            return failed("安装发生异常");
        } finally {
            getServersStatus(taskId, 2);
        }
    }

    /** The unpacked package holds only front files (project/build_add.zip), no service list. */
    public boolean onlyFront() {
        return !new File(InstallConstant.SERVER_INSTALL).exists()
                && new File(InstallConstant.ECOLOGY_PROJECT, "build_add.zip").exists();
    }

    public Map<String, Object> getFrontInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("serverName", FRONT);
        info.put("version", frontVersion());
        info.put("machines", ServerMachineManager.getInstance().queryByServerName(FRONT));
        return info;
    }

    /** The front version of the package (packageInfo.json), else the one the last install recorded. */
    public String frontVersion() {
        String version = InstallUtil.getVersionByName(FRONT);
        if (StringUtils.isBlank(version)) {
            version = InstallConfigUtil.getConfig(ServerInstallTaskManager.getInstance().getSuccessTaskId(), VERSION_KEY + FRONT);
        }
        return StringUtils.defaultString(version);
    }

    public boolean incrementFrontOnly(String taskId) {
        JsonResponse res = incrementFront(taskId);
        return res == null || res.isSuccess();
    }

    public JsonResponse incrementFront(String taskId) {
        return alone().incrementFront(taskId);
    }

    /** The add task of the secondary development services. */
    public JsonResponse incrementInstallSecondev(String taskId) {
        return new InstallSecdevService().autoInstall(taskId);
    }

    /** The add task of a micro-service platform. */
    public JsonResponse incrementInstall(String taskId) throws InterruptedException {
        MicroServerManager.getInstance().updateEnable(taskId);
        ServerInstallTaskManager.getInstance().updateTask(taskId, 1);
        JsonResponse res = firstFailure(() -> alone().increamentAround(taskId), () -> incrementInstallMicroServer(taskId),
                () -> incrementInitDB(taskId), () -> installSpecial(taskId), () -> updateInstallVersion(taskId));
        if (res != null) {
            return res;
        }
        incrementNacos(taskId);
        saveInstallInfo(taskId);
        res = incrementStartServer(taskId);
        return res != null ? res : finished(true);
    }

    // ---------------------------------------------------------------- databases of the install

    /** The database name mappings of the task (server_install_db_info). */
    public JsonResponse queryDBMapping(String taskId) {
        return successed(ServerInstallDbInfoManager.getInstance().getByTid(taskId));
    }

    /** Saves the mappings {dbName, newDbName, dbUser, dbPassword} of the task, in place of the old ones. */
    public JsonResponse saveDBMapping(List<Map<String, String>> dbMapList, String taskId) {
        List<ServerInstallDbInfo> infos = new ArrayList<>();
        if (dbMapList != null) {
            for (Map<String, String> m : dbMapList) {
                infos.add(ServerInstallDbInfo.builder().dbName(m.get("dbName")).newDbName(m.get("newDbName"))
                        .dbUser(m.get("dbUser")).dbPassword(m.get("dbPassword")).build());
            }
        }
        ServerInstallDbInfoManager.getInstance().saveDbInfoBatch(infos, taskId);
        return finished(true);
    }

    public JsonResponse queryDbUserInfo(String taskId) {
        return queryDBMapping(taskId);
    }

    @SuppressWarnings("unchecked")
    public JsonResponse saveDbUserInfo(Map<String, Object> requestBody) {
        return saveDBMapping((List<Map<String, String>>) requestBody.get("dbMapList"), (String) requestBody.get("taskId"));
    }

    /** Binds the databases to the services of the task and records whether the current database is kept. */
    public JsonResponse setDBPropNew(String taskId, List<Map<String, Object>> dbInfo, String targetPage, Integer needCurrentDb) {
        JsonResponse res = new InitNewDBService().saveDBBind(taskId, dbInfo);
        if (res != null && !res.isSuccess()) {
            SendWsProcessor.getInstance().sendWebsocketHavePageFail(targetPage, "数据库绑定失败");
            return res;
        }
        InstallConfigConstant.putVaue(InstallConfigConstant.NEEDCURRENTDB, needCurrentDb == null ? 0 : needCurrentDb);
        return finished(true);
    }

    /** The database type of the task and whether the install sets up its own MySQL (useAutoMysql). */
    public boolean selectDBType(String taskId, String dbType, Integer autoMysql) {
        return InstallConfigUtil.updateConfig(taskId, InstallConfigConstant.DB_TYPE, dbType)
                && InstallConfigConstant.putVaue("useAutoMysql", autoMysql == null ? 0 : autoMysql);
    }

    public Map<String, Object> getDBTypeSelect(String taskId) {
        Map<String, Object> map = new HashMap<>();
        map.put("dbType", InstallConfigUtil.getConfig(taskId, InstallConfigConstant.DB_TYPE));
        map.put("autoMysql", InstallConfigConstant.getValue("useAutoMysql"));
        return map;
    }

    // ---------------------------------------------------------------- choices of the wizard

    /** Begins an install task of that type (normal, add ...): its new task id. */
    public JsonResponse selectInstallType(String installType) {
        if (DeployEnum.getIndex(installType) < 0) {
            return failed("不支持的安装类型：" + installType);
        }
        String taskId = UUID.randomUUID().toString().replace("-", "");
        saveTask(taskId, installType, DeployEnum.MICRO.getType(), containerSetting());
        return successed(taskId);
    }

    /** The deploy mode (standalone, micro ...) of the task and whether it runs in containers. */
    public JsonResponse selectDeployMode(String deployMode, String container, String taskId) {
        ServerInstallTask task = ServerInstallTaskManager.getInstance().queryByTid(taskId);
        if (task == null) {
            saveTask(taskId, DeployEnum.NORMAL.getType(), deployMode, "1".equals(container) ? 1 : 0);
            return finished(true);
        }
        boolean ok = ServerInstallTaskManager.getInstance().updateTask(taskId, task.getStatus(), deployMode, task.getInstallType());
        if ("1".equals(container)) {
            ok &= ServerInstallTaskManager.getInstance().updateContainerTask(taskId);
        }
        return finished(ok);
    }

    /**
     * The technical choices of the task (configCenter, registerCenter, framework): for each its
     * options (FrameworkEnum) and the value chosen.
     */
    public JsonResponse getFramework(String taskId) {
        List<Map<String, Object>> choices = new ArrayList<>();
        for (FrameworkEnum framework : FrameworkEnum.values()) {
            Map<String, Object> choice = new HashMap<>();
            choice.put("type", framework.getType());
            choice.put("desc", framework.getDesc());
            choice.put("options", Arrays.asList(framework.getInclude().split(",")));
            choice.put("value", InstallConfigUtil.getConfig(taskId, framework.getType()));
            choices.add(choice);
        }
        return successed(choices);
    }

    /** Saves the technical choices of the task that the request carries. */
    public JsonResponse setFramework(Map<String, Object> requestBody) {
        String taskId = (String) requestBody.get("taskId");
        for (FrameworkEnum framework : FrameworkEnum.values()) {
            Object value = requestBody.get(framework.getType());
            if (value == null) {
                continue;
            }
            if (!Arrays.asList(framework.getInclude().split(",")).contains(value.toString())) {
                return failed(framework.getDesc() + "不支持：" + value);
            }
            InstallConfigUtil.updateConfig(taskId, framework.getType(), value.toString());
        }
        return finished(true);
    }

    /** The registry the services use (the register center chosen, rc-nacos giving nacos); nacos by default. */
    public String getRegistermode(String taskId) {
        String center = InstallConfigUtil.getConfig(taskId, InstallConfigConstant.REGISTER_CENTER);
        return StringUtils.isBlank(center) ? "nacos" : StringUtils.removeStart(center, "rc-");
    }

    /** The address of the service's registry (or the service itself): ip:port of its first node. */
    public String getDiscoveryUrl(String taskId, String name) {
        List<Map<String, Object>> hosts = MicroServerManager.getInstance().queryIpAndPort(name, taskId);
        if (hosts == null || hosts.isEmpty()) {
            return "";
        }
        Map<String, Object> host = hosts.get(0);
        return host.get("ip") + ":" + host.get("server_port");
    }

    /** Reinstall: forgets the finished steps of the current task, so every step runs again. */
    public void resetStepName() {
        String taskId = ServerInstallTaskManager.getInstance().getCurrentTaskId();
        if (StringUtils.isNotBlank(taskId)) {
            FileUtils.deleteQuietly(new File(InstallStepConstant.STEP_PATH + taskId));
            writeLog("重新安装，清除任务" + taskId + "的步骤记录");
        }
    }

    // ---------------------------------------------------------------- paths and machines

    /**
     * The default install folder of that kind of service (path), as the stand-alone wizard finds
     * it for the current task; msg when there is none.
     */
    public Map<String, Object> getInstallPath(String serverType) {
        Map<String, Object> map = new HashMap<>();
        JsonResponse res = alone().getInstallPath(ServerInstallTaskManager.getInstance().getCurrentTaskId());
        map.put(res.isSuccess() ? "path" : "msg", res.getData());
        map.put("serverType", serverType);
        return map;
    }

    /** The install, nfs and JDK folders of the task's micro services (as the stand-alone wizard sets them). */
    public boolean setMicroInstallPath(String installPath, String nfsPath, String jdkPath, String taskId) {
        Map<String, Object> body = new HashMap<>();
        body.put("taskId", taskId);
        body.put("path", installPath);
        body.put("nfsPath", nfsPath);
        body.put("jdkPath", jdkPath);
        return alone().updateInstallPath(body)
                && InstallConfigUtil.updateConfig(taskId, InstallConfigConstant.E10_INSTALL_PATH, installPath)
                && InstallConfigUtil.updateConfig(taskId, InstallConfigConstant.NFSPATH, nfsPath);
    }

    public JsonResponse bindMachine(Map<String, Object> requestBody) {
        return alone().bindMachine(requestBody);
    }

    /** Takes every placement of the task off (server_machine). */
    public boolean reset(String taskId) {
        MicroServerManager.getInstance().deleteByTaskId(taskId, MICRO);
        return true;
    }

    public List<Map<String, Object>> getBindListByName(String serverName, String taskId) {
        return MicroServerManager.getInstance().queryHostByServerName(serverName, taskId);
    }

    /** Moves a placement to another machine or port; the port must be free there. */
    public JsonResponse editServerMchine(String id, String machineId, String port, String taskId, String serverName,
                                         String serverType, String groupName) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machine == null) {
            return failed("未找到服务器：" + machineId);
        }
        int p = Integer.parseInt(port);
        if (LinuxOP.getAvailablePort(machine.getIp(), p) != p) {
            return failed(machine.getIp() + "的端口" + port + "已被占用");
        }
        int n = jdbc().update("update server_machine set machine_id = ?, server_port = ?, server_type = ? where id = ? and task_id = ?",
                machineId, port, serverType, id, taskId);
        writeLog("修改" + serverName + "(" + groupName + ")的部署为" + machine.getIp() + ":" + port);
        return finished(n > 0);
    }

    /** Install page of the machines: the placements of the task (of one machine), page by page. */
    public PageInfo<Map<String, Object>> getInstallDetailList(String taskId, String machineId, Integer page, Integer size) {
        String sql = "select sm.*, mi.ip from server_machine sm left join machine_info mi on sm.machine_id = mi.id"
                + " where sm.task_id = ? and sm.deleted = '0'";
        List<Object> args = new ArrayList<>();
        args.add(taskId);
        if (StringUtils.isNotBlank(machineId)) {
            sql += " and sm.machine_id = ?";
            args.add(machineId);
        }
        return JdbcTemplateUtil.queryListForPage(sql + " order by sm.server_name", args.toArray(),
                page == null || page < 1 ? 1 : page, size == null || size < 1 ? 10 : size);
    }

    /** Every period seconds, sends each machine the install state of its services. */
    public synchronized void sendProgress(List<String> machineIds, Integer period) {
        stopScheduled();
        String taskId = ServerInstallTaskManager.getInstance().getCurrentTaskId();
        progressScheduler = Executors.newSingleThreadScheduledExecutor();
        progressScheduler.scheduleAtFixedRate(() -> {
            if (progressStop) {
                return;
            }
            for (String machineId : machineIds) {
                getServersStatus(taskId, machineId, 3);
            }
        }, 0, period == null || period < 1 ? 5 : period, TimeUnit.SECONDS);
    }

    public synchronized void stopScheduled() {
        if (progressScheduler != null) {
            progressScheduler.shutdownNow();
            progressScheduler = null;
        }
    }

    /** The task installs the service and the services it depends on (micro_server.dependent_service). */
    public void saveDependentService(String taskId, String serverName) {
        Set<String> names = new LinkedHashSet<>();
        names.add(serverName);
        Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(serverName);
        if (micro != null && micro.get("dependent_service") != null) {
            for (String dependent : micro.get("dependent_service").toString().split(",")) {
                if (StringUtils.isNotBlank(dependent)) {
                    names.add(dependent.trim());
                }
            }
        }
        saveInstallServers(new ArrayList<>(names), taskId);
    }

    /** The services of the package by module. */
    public Map<String, List<ServerRelation>> getServiceListMap(Map<String, Object> requestBody, InstallMicroService service) {
        Map<String, List<ServerRelation>> byModule = new LinkedHashMap<>();
        String keyword = (String) requestBody.get("keyword");
        for (ServerRelation relation : MicroServerManager.getInstance().getAll()) {
            if (StringUtils.isNotBlank(keyword) && !StringUtils.containsIgnoreCase(relation.getServerName(), keyword)
                    && !StringUtils.containsIgnoreCase(relation.getChineseName(), keyword)) {
                continue;
            }
            byModule.computeIfAbsent(StringUtils.defaultString(relation.getModuleName()), k -> new ArrayList<>()).add(relation);
        }
        return byModule;
    }

    /** As getServiceListMap, each module with the services the task chose marked. */
    public List<Map<String, Object>> getServiceListMapNew(Map<String, Object> requestBody, InstallMicroService service) {
        String taskId = (String) requestBody.get("taskId");
        List<String> chosen = ServerInstallManager.getInstance().queryAllInstalledService(taskId);
        List<Map<String, Object>> modules = new ArrayList<>();
        getServiceListMap(requestBody, service).forEach((module, relations) -> {
            for (ServerRelation relation : relations) {
                relation.setNeed(chosen != null && chosen.contains(relation.getServerName()));
            }
            Map<String, Object> m = new HashMap<>();
            m.put("module", module);
            m.put("servers", relations);
            modules.add(m);
        });
        return modules;
    }

    /**
     * The install.conf of the service's install scripts (package folder/path): what the stand-alone
     * wizard writes (install dir, nacos, JAVA_HOME), then the gateway ports, the deploy mode and the
     * JVM options (Other_Args) of this node.
     */
    public void setConfig(String path, String machineId, String installPath, String gatewayPort, String openGatewayPort, String deploy,
                          String taskId, int isMigration, String serverName) {
        alone().setConfig(path, machineId, installPath);
        Map<String, Object> propMap = new HashMap<>();
        propMap.put("SERVER_NAME", serverName);
        propMap.put("GATEWAY_PORT", gatewayPort);
        propMap.put("OPEN_GATEWAY_PORT", openGatewayPort);
        propMap.put("DEPLOY", deploy);
        propMap.put("IS_MIGRATION", String.valueOf(isMigration));
        propMap.put(InstallConstant.OTHER_ARGS, otherArgs(taskId, deploy));
        String confPath = getPackagePath(machineId) + path + File.separator + "install.conf";
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            PropUtil.putSafeObjectProperties(confPath, propMap);
        } else {
            RemoteFileUtil.updatePropFileObject(confPath, propMap, MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp());
        }
    }

    /** Takes an uploaded install package (.wes) into the package folder, unpacks it and reads its services. */
    public JsonResponse uploadInstallPackage2(HttpServletRequest request) {
        try {
            Part part = request.getPart("file");
            String fileName = new File(part.getSubmittedFileName()).getName();
            if (!fileName.endsWith(".wes")) {
                return failed("安装包格式错误");
            }
            File target = new File(InstallConstant.E10PACKAGE, fileName);
            target.getParentFile().mkdirs();
            part.write(target.getAbsolutePath());
            // unpacked as InstallUtil.parseServerRelation unpacks the first one: over the installed files once an install succeeded
            if (!AnsibleConfig.wesInit(StringUtils.isBlank(ServerInstallTaskManager.getInstance().getSuccessTaskId()))) {
                return failed("解压安装包失败");
            }
            return finished(saveAllMicroServers());
        } catch (Exception e) {
            writeErrorLog("上传安装包失败，原因：", e);
            return failed("上传安装包失败");
        }
    }

    /** Deletes the unpacked package files (ecology, ecology.zip) once the install is over. */
    public boolean cleanInstallFiles() {
        try {
            FileUtils.deleteDirectory(new File(InstallConstant.ECOLOGY_PATH));
            FileUtils.deleteQuietly(new File(AnsibleConfig.E_MONITOR_ROOT_PATH, "ecology.zip"));
            return true;
        } catch (IOException e) {
            writeErrorLog("清理安装文件失败，原因：", e);
            return false;
        }
    }

    /**
     * Drops what the former unfinished install tasks of the same deploy mode left (their
     * placements, chosen services and the tasks themselves).
     */
    public void clearOldService(String taskId) {
        ServerInstallTask task = ServerInstallTaskManager.getInstance().queryByTid(taskId);
        List<String> oldTaskIds = task == null ? null : ServerInstallTaskManager.getInstance().queryOldTaskId(taskId, task.getDeploy());
        if (oldTaskIds == null) {
            return;
        }
        for (String oldTaskId : oldTaskIds) {
            ServerMachineManager.getInstance().deleteByTid(oldTaskId);
            ServerInstallManager.getInstance().deleteInstall(oldTaskId);
            ServerInstallTaskManager.getInstance().deleteTask(oldTaskId);
            writeLog("清理未完成的安装任务：" + oldTaskId);
        }
    }

    // ---------------------------------------------------------------- IM

    private static final String IM = "weaver-im";
    private static final String IM_ZIP = "weaver-im.zip";

    /** The IM nodes of the task (server_machine with the ip of each). */
    private List<Map<String, Object>> imNodes(String taskId) {
        return MicroServerManager.getInstance().queryHostByServerName(IM, taskId);
    }

    /** Where the IM package of one node is made: package/im/ip. */
    private static File imWorkDir(String ip) {
        return new File(InstallConstant.PACKAGE_PATH + "im" + File.separator + ip);
    }

    /**
     * Makes the IM package of each IM node of the task: the install package's weaver-im.zip
     * unpacked, its config (imConfig.txt) written for the node, packed again in package/im/ip.
     */
    public Boolean createIMPackageForIp(String taskId) {
        File source = new File(InstallConstant.ECOLOGY_PROJECT, IM_ZIP);
        List<Map<String, Object>> nodes = imNodes(taskId);
        if (!source.exists() || nodes.isEmpty()) {
            writeLog(IM, "", "没有IM安装包" + source + "或IM节点，taskId=" + taskId);
            return false;
        }
        for (Map<String, Object> node : nodes) {
            File work = imWorkDir((String) node.get("ip"));
            File content = new File(work, IM);
            FileUtils.deleteQuietly(work);
            ZipUtils.unzip(source, content.getPath());
            boolean configured = new ImConfigService("imConfig", "txt")
                    .setImConfigAndPush(taskId, content.getPath() + File.separator + "config", (String) node.get("install_path"));
            if (!configured) {
                writeLog(IM, (String) node.get("ip"), "生成IM配置失败");
                return false;
            }
            ZipUtils.packDir(content, new File(work, IM_ZIP));
        }
        return true;
    }

    /** Sends an IM package (by default the one made for the machine) into the machine's package folder. */
    public JsonResponse sendIMPackage(String machineId, String packagePath) {
        String path = packagePath;
        if (StringUtils.isBlank(path)) {
            MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machine == null) {
                return failed("未找到服务器：" + machineId);
            }
            path = new File(imWorkDir(machine.getIp()), IM_ZIP).getPath();
        }
        return finished(sendFile(machineId, getFileName(path), new File(path).getParent() + File.separator, getPackagePath(machineId)));
    }

    public void sendPackageForIp(String taskId) {
        for (Map<String, Object> node : imNodes(taskId)) {
            sendIMPackage((String) node.get("machine_id"), null);
        }
    }

    /** Unpacks the IM package made for the node into its install folder. */
    private boolean unzipIM(Map<String, Object> node) {
        return unZipPackage(imWorkDir((String) node.get("ip")).getPath(), IM_ZIP, (String) node.get("install_path"),
                (String) node.get("machine_id"), IM);
    }

    private boolean runIMScript(Map<String, Object> node, String script) {
        String machineId = (String) node.get("machine_id");
        return excuteShell(machineId, machineId, IM, (String) node.get("install_path"), script, IM);
    }

    public void moveIMFile(String taskId) {
        imNodes(taskId).forEach(this::unzipIM);
    }

    /** Runs the IM's own set-up script (config.sh) on each IM node. */
    public void runIm2(String taskId) {
        imNodes(taskId).forEach(node -> runIMScript(node, InstallConstant.IM_CONFIG));
    }

    /** Starts the IM of each IM node (run.sh). */
    public void startIM(String taskId) {
        imNodes(taskId).forEach(node -> runIMScript(node, InstallConstant.IM_RUN));
    }

    /** Keeps a copy of each IM node's config folder (config.bak) before it is rewritten. */
    public void backupConfig(String taskId) {
        for (Map<String, Object> node : imNodes(taskId)) {
            String path = (String) node.get("install_path");
            doLinux((String) node.get("machine_id"), "cp -rf " + path + "/config " + path + "/config.bak", IM);
        }
    }

    /** Turns an IM folder (source) into an IM package for the machine and sends it there. */
    public void convertIM(String source, String machineId) throws IOException {
        File dir = new File(source);
        if (!dir.isDirectory()) {
            throw new IOException("IM目录不存在：" + source);
        }
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machine == null) {
            throw new IOException("未找到服务器：" + machineId);
        }
        File zip = new File(imWorkDir(machine.getIp()), IM_ZIP);
        FileUtils.forceMkdirParent(zip);
        ZipUtils.packDir(dir, zip);
        sendIMPackage(machineId, zip.getPath());
    }

    // ---------------------------------------------------------------- addresses

    /** updateIpv6 of every node of the service. */
    public void updateIpv6(String serverName) {
        for (Map<String, Object> row : ServerMachineManager.getInstance().queryByServerName(serverName)) {
            updateIpv6((String) row.get("machine_id"), (String) row.get("install_path"));
        }
    }

    /**
     * Applies the IPv6 replacements of the install settings (updateIpv6.properties: each key replaced
     * by its value) to the JVM options file of the service installed in installPath.
     */
    public void updateIpv6(String machineId, String installPath) {
        Properties replacements = PropUtil.getProperties(new File(InstallConfigConstant.UPDATE_IPV6));
        if (replacements == null || replacements.isEmpty()) {
            writeLog("没有ipv6替换配置：" + InstallConfigConstant.UPDATE_IPV6);
            return;
        }
        String jvmConf = MiddlewareContext.getJvmConfPath(installPath);
        for (String source : replacements.stringPropertyNames()) {
            boolean ok = RemoteFileUtil.updateFile(jvmConf, source, replacements.getProperty(source), source, machineId);
            writeLog("ipv6", machineId, jvmConf + "中" + source + "替换结果：" + ok);
        }
    }

    /**
     * The password the Windows Elasticsearch install gave (installPath/config/es.password), recorded
     * for the current task as elk_es_password; "" when there is none.
     */
    public String getWinEsPassword(String machineId, String installPath) {
        String password = StringUtils.trimToEmpty(RemoteFileUtil.read(installPath + File.separator + "config" + File.separator + "es.password", machineId));
        if (StringUtils.isNotBlank(password)) {
            InstallConfigUtil.updateConfig(ServerInstallTaskManager.getInstance().getCurrentTaskId(), InstallConstant.ELK_ES_PASSWORD, password);
        }
        return password;
    }

    /** Gives a machine a new ip (machine_info), e.g. after it moved. */
    public JsonResponse updateMachineIp(String oldIp, String newIp) {
        if (StringUtils.isAnyBlank(oldIp, newIp)) {
            return failed("ip不能为空");
        }
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoByIp(oldIp);
        if (machine == null) {
            return failed("未找到服务器：" + oldIp);
        }
        machine.setIp(newIp);
        return finished(MachineInfoManager.getInstance().updateMachine(machine));
    }

    /** Points the nacos configs at the new ip of the master. */
    public JsonResponse updateIp(String sourceIp, String targetIp) {
        JsonResponse res = updateMachineIp(sourceIp, targetIp);
        if (!res.isSuccess()) {
            return res;
        }
        return finished(updatenacos(ServerInstallTaskManager.getInstance().getSuccessTaskId()));
    }

    /** As updateIp, from the ip the master had at install to the ip it has now. */
    public JsonResponse updateIp() {
        String oldIp = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "master_ip");
        String newIp = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        if (StringUtils.isBlank(oldIp) || oldIp.equals(newIp)) {
            return finished(true);
        }
        return updateIp(oldIp, newIp);
    }
}
