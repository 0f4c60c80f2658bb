package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallStepConstant;
import weaver.monitor.rule.common.constant.LogTypeConstant;
import weaver.monitor.rule.common.constant.PropConstant;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.bean.AroundServer;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallDbInfoManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.FileUtils;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.LinuxOP;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.PropUtil;

/**
 * Base of the install services: the install log, the answers of a step (JsonResponse), the step
 * status kept per task in package/step/&lt;taskId&gt; ("1" done, "5" failed, "0" not run), the kind of
 * an install task (server_install_task) and the paths and passwords of the machines taking part.
 */
public class InstallBaseService {

    protected final Logger logger = Logger.getLogger(this.getClass());

    public static final String STEP_DONE = "1";

    public static final String STEP_FAILED = "5";

    public static boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }

    // ---------------------------------------------------------------- log

    public void writeLog(String msg) {
        LogUtil.writeLog(msg);
    }

    public void writeLog(String type, String msg) {
        LogUtil.writeLog(type, msg);
    }

    public void writeLog(String type, String ip, String msg) {
        LogUtil.writeLog(type, ip, msg);
    }

    public void writeErrorLog(String msg, Exception e) {
        LogUtil.writeErrorLog(msg, e);
    }

    public void writeErrorLog(String type, String msg, Exception e) {
        LogUtil.writeErrorLog(type, msg, e);
    }

    // ---------------------------------------------------------------- answers

    public JsonResponse successed(Object data) {
        return new JsonResponse(true, data);
    }

    /**
     * A success with its own code (e.g. 300: nothing left to do).
     */
    public JsonResponse successed(Object data, int code) {
        JsonResponse response = new JsonResponse(true, data);
        response.setCode(code);
        return response;
    }

    public JsonResponse failed(Object data) {
        return new JsonResponse(false, data);
    }

    public JsonResponse finished(boolean status) {
        return new JsonResponse(status, null);
    }

    // ---------------------------------------------------------------- steps

    public String getStepStatus(String stepName, String taskId) {
        String status = PropUtil.getProperties(InstallStepConstant.STEP_PATH + taskId, stepName);
        return StringUtils.isEmpty(status) ? "0" : status;
    }

    /**
     * The status of the step on one machine (the step name is suffixed with the machine's ip).
     */
    public String getStepStatus(String stepName, String taskId, String machineId) {
        return getStepStatus(stepKey(stepName, machineId), taskId);
    }

    /**
     * True when the step is done already, so the caller skips it.
     */
    public boolean checkSkip(String stepName, String taskId) {
        return checkSkip(stepName, taskId, "");
    }

    public boolean checkSkip(String stepName, String taskId, String machineId) {
        if (STEP_DONE.equals(getStepStatus(stepName, taskId, machineId))) {
            writeLog(stepName + "已执行过，跳过此步骤");
            return true;
        }
        return false;
    }

    public void updateStepStatus(String stepName, String taskId, String status) {
        PropUtil.putSafeProperties(InstallStepConstant.STEP_PATH + taskId, stepName, status);
    }

    public void updateStepStatus(String stepName, String taskId, String status, String machineId) {
        updateStepStatus(stepKey(stepName, machineId), taskId, status);
    }

    public void updateSuccessStep(String stepName, String taskId) {
        updateStepStatus(stepName, taskId, STEP_DONE);
    }

    public void updateSuccessStep(String stepName, String taskId, String machineId) {
        updateStepStatus(stepName, taskId, STEP_DONE, machineId);
    }

    public void updateFailStep(String stepName, String taskId) {
        updateStepStatus(stepName, taskId, STEP_FAILED);
    }

    public void updateFailStep(String stepName, String taskId, String machineId) {
        updateStepStatus(stepName, taskId, STEP_FAILED, machineId);
    }

    private String stepKey(String stepName, String machineId) {
        if (StringUtils.isNotBlank(machineId)) {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machineInfo != null) {
                return stepName + "_" + machineInfo.getIp();
            }
        }
        return stepName;
    }

    // ---------------------------------------------------------------- kind of task

    private ServerInstallTask task(String taskId) {
        return StringUtils.isBlank(taskId) ? null : ServerInstallTaskManager.getInstance().queryByTid(taskId);
    }

    public String getInstallTypeByTaskId(String taskId) {
        ServerInstallTask task = task(taskId);
        return task == null ? null : task.getInstallType();
    }

    private boolean installTypeIs(String taskId, DeployEnum type) {
        return type.getType().equals(getInstallTypeByTaskId(taskId));
    }

    /**
     * An install that adds to an existing system: add, split and fusion tasks.
     */
    public boolean isAdd(String taskId) {
        return installTypeIs(taskId, DeployEnum.ADD) || installTypeIs(taskId, DeployEnum.SPLIT) || installTypeIs(taskId, DeployEnum.FUSION);
    }

    public boolean isSplit(String taskId) {
        return installTypeIs(taskId, DeployEnum.SPLIT);
    }

    public boolean isFusion(String taskId) {
        return installTypeIs(taskId, DeployEnum.FUSION);
    }

    public boolean isRemerge(String taskId) {
        return installTypeIs(taskId, DeployEnum.REMERGE);
    }

    /**
     * The task deploys the system standalone (one application instead of microservices).
     */
    public boolean isStandAlone(String taskId) {
        ServerInstallTask task = task(taskId);
        return task != null && DeployEnum.STANDALONE.getType().equals(task.getDeploy());
    }

    /**
     * The installed system (the last successful install task) is standalone.
     */
    public boolean isStandAlone() {
        return isStandAlone(ServerInstallTaskManager.getInstance().getSuccessTaskId());
    }

    public boolean isAddStandAlone(String taskId) {
        return isAdd(taskId) && isStandAlone(taskId);
    }

    /**
     * The task deploys into containers.
     */
    public boolean isContainer(String taskId) {
        ServerInstallTask task = task(taskId);
        return task != null && task.getContainer() != null && task.getContainer() == 1;
    }


    public boolean isNormal(String taskId) {
        return installTypeIs(taskId, DeployEnum.NORMAL);
    }

    /**
     * A service of that name is registered (installed) on the platform.
     */
    public boolean isServerHadInstall(String serverName) {
        return ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerName(serverName) != null;
    }

    // ---------------------------------------------------------------- commands and files

    /**
     * Runs cmd on the machine (through its robot) and answers the output.
     */
    public String doLinux(String machineId, String cmd, String mark) {
        return XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, cmd, StringUtils.isBlank(mark) ? "install" : mark);
    }

    /**
     * Runs command in folder directory (none: the robot's working folder) on targetMachineId,
     * logging under logType; answers the output. machineId names the machine the step is for.
     */
    public String doLinux(String machineId, String targetMachineId, String mark, String command, String logType, String directory) {
        String cmd = StringUtils.isBlank(directory) ? command : "cd " + shellQuote(directory) + " && " + command;
        String output = XcShellUtils.doLinuxShellRemoteWithMachineId(targetMachineId, cmd, StringUtils.isBlank(logType) ? "install" : logType);
        writeLog(StringUtils.isBlank(logType) ? "install" : logType, "", mark + " " + machineId + " " + command + " -> " + output);
        return output;
    }

    public String exShellByStrings(String machineId, String targetMachineId, String mark, String command, String logType, String directory) {
        return doLinux(machineId, targetMachineId, mark, command, logType, directory);
    }

    /**
     * Runs cmds in folder director on the machine and answers the output.
     */
    public String doLinuxNew(String machineId, String cmds, String director) {
        return doLinux(machineId, machineId, "", cmds, "install", director);
    }

    /**
     * Sends sourcePath + fileName to folder destPath of the machine (nothing to send on the
     * platform's own machine).
     */
    public boolean sendFile(String machineId, String fileName, String sourcePath, String destPath) {
        return FileUtils.sendFileToRemote(machineId, fileName, sourcePath, destPath);
    }

    public String getFileName(String path) {
        return path == null ? null : new File(path).getName();
    }

    /**
     * The first port from port on that is free on all the machines.
     */
    public Integer getSamePort(Integer port, String[] machineIds) {
        return getSamePort(port, Arrays.asList(machineIds));
    }

    /**
     * The first port from port on that is free on all the machines (ips or machine ids).
     */
    public Integer getSamePort(int port, List<String> machines) {
        List<String> ips = new ArrayList<>();
        for (String machine : machines) {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machine);
            ips.add(machineInfo == null ? machine : machineInfo.getIp());
        }
        if (ips.isEmpty()) {
            return null;
        }
        return LinuxOP.getSamePort(port, ips);
    }

    /**
     * The first port from port on that is free on the machine at ip.
     */
    public Integer checkPort(String ip, Integer port) {
        return LinuxOP.getAvailablePort(ip, port);
    }

    /**
     * The value of key in the properties file configPath; a value that refers to the environment
     * config (${env.xxx}) is replaced by the value the install task's environment config holds.
     */
    public String getEnvProp(String configPath, String key, String taskId) {
        String value = PropUtil.getProperties(configPath, key);
        if (NacosUtil.isEnvValue(value)) {
            String envValue = NacosUtil.getSingleConfigByDataId(PropConstant.ENV_PROP, NacosUtil.getEnvKey(value), taskId);
            if (envValue != null) {
                return envValue;
            }
        }
        return value;
    }

    /**
     * Unpacks the zip packageName (".zip" added when missing) of folder sourceDir into targetPath
     * (none: a folder of the package's name in the machine's package folder) on the machine: on the
     * platform's own machine directly, on another machine the zip is sent to its package folder
     * and unpacked there. mark names the log lines. true when unpacked.
     */
    public boolean unZipPackage(String sourceDir, String packageName, String targetPath, String machineId, String mark) {
        String zipName = packageName.endsWith(".zip") ? packageName : packageName + ".zip";
        String baseName = zipName.substring(0, zipName.length() - 4);
        String source = sourceDir.endsWith(File.separator) ? sourceDir : sourceDir + File.separator;
        String packagePath = getPackagePath(machineId);
        String target = StringUtils.isBlank(targetPath) ? packagePath + baseName + File.separator : targetPath;
        if (!new File(source + zipName).isFile()) {
            writeLog(mark, "", "安装包不存在：" + source + zipName);
            return false;
        }
        try {
            if (machineId == null || machineId.equals(getMasterMachineId())) {
                new File(target).mkdirs();
                cn.hutool.core.util.ZipUtil.unzip(source + zipName, target);
                writeLog(mark, "", "解压" + source + zipName + "到" + target + "完成");
                return true;
            }
            if (!sendFile(machineId, zipName, source, packagePath)) {
                writeLog(mark, "", "发送" + zipName + "失败");
                return false;
            }
            String cmd = "mkdir -p " + shellQuote(target) + " && unzip -o -q " + shellQuote(packagePath + zipName) + " -d " + shellQuote(target)
                    + " && echo unzip_ok";
            String output = doLinux(machineId, cmd, mark);
            return output != null && output.contains("unzip_ok");
        } catch (Exception e) {
            writeErrorLog(mark, "解压" + zipName + "失败，原因：", e);
            return false;
        }
    }

    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }


    // ---------------------------------------------------------------- around services and config

    /**
     * Records an around service installed by the task (table around_server).
     */
    public void saveAroundServer(String serverName, String ip, String machineId, String port, String installPath, String taskId) {
        AroundServer aroundServer = new AroundServer();
        aroundServer.setId(UUID.randomUUID().toString().replace("-", ""));
        aroundServer.setIp(ip);
        aroundServer.setMachineId(machineId);
        aroundServer.setPort(port);
        aroundServer.setInstallDir(installPath);
        aroundServer.setType(serverName);
        aroundServer.setTaskId(taskId);
        AroundServerManager.getInstance().save(aroundServer);
    }

    /**
     * Sets propMap in the nacos config dataId and pushes it: the config is fetched to
     * path/source/dataId, copied to path/target/dataId and changed there, the changed keys are also
     * written to path/change/dataId; true when nacos took the new config.
     */
    public boolean pushConfig(String path, String dataId, Map<String, Object> propMap) {
        String source = path + "source";
        String change = path + "change" + File.separator + dataId;
        String target = path + "target" + File.separator + dataId;
        try {
            NacosUtil.getPropFile(dataId, source);
        } catch (Exception e) {
            writeErrorLog("获取配置文件" + dataId + "发生异常，原因：", e);
            return false;
        }
        File sourceFile = new File(source + File.separator + dataId);
        if (!sourceFile.exists()) {
            writeLog("nacos_push", "", dataId + "文件没获取到");
            return false;
        }
        try {
            org.apache.commons.io.FileUtils.copyFile(sourceFile, new File(target));
        } catch (Exception e) {
            writeErrorLog("nacos_push", "配置文件复制失败，原因：", e);
            return false;
        }
        PropUtil.putSafeObjectProperties(target, propMap);
        PropUtil.putSafeObjectProperties(change, propMap);
        if (!NacosUtil.push(dataId, target)) {
            writeLog("nacos_push", "", "文件路径：" + target + "推送失败");
            return false;
        }
        return true;
    }


    // ---------------------------------------------------------------- databases of the install (server_install_db_info)

    /**
     * The new name the install gives database dbName, "" when it keeps no mapping.
     */
    public String getMappingDB(String dbName, String taskId) {
        return ServerInstallDbInfoManager.getInstance().getNewDbByDb(taskId, dbName);
    }

    /**
     * The name database dbName has after the install: its new name, else dbName.
     */
    public String getFinalDB(String dbName, String taskId) {
        String mapped = getMappingDB(dbName, taskId);
        return StringUtils.isBlank(mapped) ? dbName : mapped;
    }

    /**
     * The original name of the database that the install named dbName, else dbName.
     */
    public String getOldDB(String dbName, String taskId) {
        String old = ServerInstallDbInfoManager.getInstance().getDbByNewDb(taskId, dbName);
        return StringUtils.isBlank(old) ? dbName : old;
    }

    public String getPassWordByUser(String dbUser, String taskId) {
        return ServerInstallDbInfoManager.getInstance().getPasswordByUser(taskId, dbUser);
    }

    /**
     * The password of the user of database dbName (an original or a new name) in the install.
     */
    public String getPassWordByDB(String dbName, String taskId) {
        String user = ServerInstallDbInfoManager.getInstance().getUserByDb(taskId, dbName);
        if (StringUtils.isBlank(user)) {
            user = ServerInstallDbInfoManager.getInstance().getUserByNewDb(taskId, dbName);
        }
        return getPassWordByUser(user, taskId);
    }


    // ---------------------------------------------------------------- this machine

    private static final long GB = 1024L * 1024L * 1024L;

    /**
     * Physical memory of this machine, whole GB rounded to the nearest (a 15.6 GB machine counts
     * as 16).
     */
    public Long getTotalMem() {
        return Math.round((double) new SystemInfo().getHardware().getMemory().getTotal() / GB);
    }

    /**
     * Memory available to new processes on this machine, whole GB (rounded down).
     */
    public Long getFreeMem() {
        return new SystemInfo().getHardware().getMemory().getAvailable() / GB;
    }

    /**
     * Available memory and free swap of this machine together, whole GB (rounded down).
     */
    public Long getFreeMemAll() {
        GlobalMemory memory = new SystemInfo().getHardware().getMemory();
        long freeSwap = memory.getVirtualMemory().getSwapTotal() - memory.getVirtualMemory().getSwapUsed();
        return (memory.getAvailable() + Math.max(freeSwap, 0)) / GB;
    }

    /**
     * null when this platform runs with UTF-8 as its file encoding, else the failure to show.
     */
    public JsonResponse checkEncode() {
        String encoding = System.getProperty("file.encoding");
        if (encoding != null && encoding.replace("-", "").equalsIgnoreCase("UTF8")) {
            return null;
        }
        return failed("运维平台的系统编码为" + encoding + "，需要为UTF-8");
    }

    /**
     * null when the unzip command is there (or on Windows, where it is not used), else the failure.
     */
    public JsonResponse checkUnzip() {
        return checkCommand("unzip");
    }

    /**
     * null when the tar command is there (or on Windows, where it is not used), else the failure.
     */
    public JsonResponse checkTar() {
        return checkCommand("tar");
    }

    private JsonResponse checkCommand(String command) {
        if (isWindows()) {
            return null;
        }
        XcShellResult result = XcShellUtils.doLinuxShell("command -v " + command, "install");
        if (result != null && Boolean.TRUE.equals(result.getSuccess()) && StringUtils.isNotBlank(result.getResult())) {
            return null;
        }
        return failed("服务器未安装" + command + "命令，请先安装" + command);
    }

    /**
     * The address users reach the installed system at (weaver.cas.private.single.custom.domains of
     * weaver-common-cas-core.properties in nacos).
     */
    public String getE10Addr() {
        return NacosUtil.getSingleConfigByDataId(CAS_DATA_ID, CUSTOM_DOMAINS);
    }

    // ---------------------------------------------------------------- machines

    public String getMasterMachineId() {
        MachineInfo local = MachineInfoManager.getInstance().getLocalMachine();
        return local == null ? null : local.getId();
    }

    /**
     * The monitor (robot) folder on the machine.
     */
    public String getMonitorPath(String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        return machineInfo == null ? null : machineInfo.getMonitorDir();
    }

    /**
     * The folder of the install packages on the machine, ending with a separator: the platform's
     * package folder on its own machine, else "package" beside the robot folder.
     */
    public String getPackagePath(String machineId) {
        if (machineId == null || machineId.equals(getMasterMachineId())) {
            return InstallConstant.PACKAGE_PATH;
        }
        String monitorPath = getMonitorPath(machineId);
        if (monitorPath == null) {
            return InstallConstant.PACKAGE_PATH;
        }
        File parent = new File(monitorPath).getParentFile();
        String root = parent == null ? monitorPath : parent.getPath();
        return root + File.separator + "package" + File.separator;
    }

    /**
     * The password set for the around service of that type at install ("&lt;type&gt;_password", for
     * nacos "Nacos_PASSWORD"), else the default database password of the install.
     */
    public String getPassWordByType(String type) {
        String key = "nacos".equalsIgnoreCase(type) ? InstallConstant.NACOS_PASSWORD : type.toLowerCase() + "_password";
        String password = InstallConfigUtil.getConfig(key);
        if (StringUtils.isBlank(password)) {
            password = InstallConfigUtil.getConfig(InstallConstant.DB_DEFAULT_PASSWORD);
        }
        return password;
    }

    // ---------------------------------------------------------------- what the task installs

    /**
     * The names of the services the task installs (server_machine rows of the task).
     */
    protected List<String> taskServerNames(String taskId, String serverType) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> row : weaver.monitor.rule.common.ui.manage.ServerMachineManager.getInstance().queryByTaskId(taskId)) {
            Object name = row.get("server_name");
            if (name != null && (serverType == null || serverType.equals(row.get("server_type"))) && !names.contains(name.toString())) {
                names.add(name.toString());
            }
        }
        return names;
    }

    private boolean onlyServices(String taskId, java.util.function.Predicate<String> kind) {
        List<String> names = taskServerNames(taskId, "E10_MICRO");
        return !names.isEmpty() && names.stream().allMatch(kind);
    }

    /**
     * The install runs the SQL of the databases only (onlySql=1 in install.properties).
     */
    public boolean onlySql() {
        return "1".equals(PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "onlySql"));
    }

    /**
     * A SQL-only install: initialises the databases of the task and ends the task.
     */
    public JsonResponse onlySqlInstall(String taskId) {
        writeLog("本次只执行sql");
        JsonResponse result = new InstallMicroService().initDB(taskId);
        ServerInstallTaskManager.getInstance().updateTask(taskId, result == null ? 2 : 3);
        return result;
    }

    /**
     * An add task that installs weaver-im alone.
     */
    public boolean onlyWeaverIM(String taskId) {
        return isAdd(taskId) && onlyServices(taskId, "weaver-im"::equals);
    }

    /**
     * An add task that installs more instances of weaver-secondev-service onto an installed one.
     */
    public boolean isInstallExtendSecdev(String taskId) {
        return isAdd(taskId) && isServerHadInstall("weaver-secondev-service") && onlyServices(taskId, "weaver-secondev-service"::equals);
    }

    /**
     * An add task that installs elasticsearch alone (no micro service, only the around server).
     */
    public boolean isInstallElasticsearch(String taskId) {
        if (!isAdd(taskId) || !taskServerNames(taskId, "E10_MICRO").isEmpty()) {
            return false;
        }
        List<String> around = taskServerNames(taskId, "around_server");
        return around.size() == 1 && "elasticsearch".equals(around.get(0));
    }

    /**
     * An add task that installs only ide and serverless services (the docker services).
     */
    public boolean onlyIdeAndServerless(String taskId) {
        return isAdd(taskId) && onlyServices(taskId, name -> Arrays.asList(InstallIdeService.dockerServer).contains(name) || name.contains("ide"));
    }

    /**
     * The task installs special (project) services only.
     */
    public boolean onlySpecial(String taskId) {
        return onlyServices(taskId, weaver.monitor.rule.common.ui.util.ServiceUtil::isSpecial);
    }

    /**
     * The task installs ebuilder services (the ebuilder runtime deployed on its own).
     */
    public boolean isInstallEb(String taskId) {
        return taskServerNames(taskId, "E10_MICRO").stream().anyMatch(weaver.monitor.rule.common.ui.util.ServiceUtil::isEbService);
    }

    /**
     * An add task that deploys ebuilder on its own.
     */
    public boolean isAddEbuilder(String taskId) {
        return isAdd(taskId) && isInstallEb(taskId);
    }

    /**
     * A standalone install on one machine.
     */
    public boolean isStandAloneSingle(String taskId) {
        return isStandAlone(taskId) && weaver.monitor.rule.common.ui.manage.ServerMachineManager.getInstance().getAllMachine(taskId).size() <= 1;
    }

    /**
     * An add task that installs only the ELK services (E10_ELK, no micro service).
     */
    public boolean isInstallElk(String taskId) {
        return isAdd(taskId) && MicroServerManager.getInstance().queryAllMachineByType(taskId, "E10_MICRO").isEmpty();
    }

    /**
     * ELK is chosen for the install (checkELK of the task's install settings).
     */
    public boolean checkELK(String taskId) {
        String value = InstallConfigUtil.getConfig(taskId, InstallConfigConstant.CHECKELK);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * The memory check is on (checkMem of install.properties not 0).
     */
    public boolean checkMem(String taskId) {
        return !"0".equals(PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, InstallConfigConstant.CHECKMEM));
    }

    /**
     * The check of the database parameters is on (checkDbProp of install.properties not 0).
     */
    public boolean checkDbProp() {
        return !"0".equals(PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, InstallConfigConstant.CHECK_DB_PROP));
    }

    public boolean isIpv6(String ip) {
        return weaver.monitor.rule.common.ui.util.ServiceUtil.isIpv6(ip);
    }

    /**
     * Records the install status of the task's servers (on one machine when machineId is given):
     * 0 installing, 2 done, 3 failed.
     */
    public void getServersStatus(String taskId, int status) {
        getServersStatus(taskId, null, status);
    }

    public void getServersStatus(String taskId, String machineId, int status) {
        updateStepStatus("servers_status", taskId, String.valueOf(status), machineId);
    }

    // ---------------------------------------------------------------- databases

    public String getDBType(String taskId) {
        return weaver.monitor.rule.common.ui.util.DBUtil.getDBType(taskId);
    }

    public String getUserName(String dbName, String taskId, String dbType, boolean logicalName) {
        return weaver.monitor.rule.common.ui.util.DBUtil.getUserName(dbName, taskId, dbType, logicalName);
    }

    public String getUserName(String dbName, String taskId) {
        return weaver.monitor.rule.common.ui.util.DBUtil.getUserName(dbName, taskId, getDBType(taskId));
    }

    /**
     * The database (main_db) of the service before merges: its original name.
     */
    public String getBeforeMergeDB(String serviceName, String taskId) {
        String db = getDBByServiceName(serviceName, taskId);
        return db == null ? null : getOldDB(db, taskId);
    }

    /**
     * The database (main_db) the service uses in the task, null when it has none.
     */
    public String getDBByServiceName(String serviceName, String taskId) {
        Map<String, Object> micro = MicroServerManager.getInstance().queryByTidAndSName(taskId, serviceName);
        if (micro == null) {
            micro = MicroServerManager.getInstance().queryMicroByServerName(serviceName);
        }
        Object db = micro == null ? null : micro.get("main_db");
        return db == null || StringUtils.isBlank(db.toString()) ? null : db.toString();
    }

    /**
     * The ip of the mysql the install sets up (mysqlIp of the task's install settings).
     */
    public String getMysqlIp(String taskId) {
        return InstallConfigUtil.getConfig(taskId, InstallConfigConstant.MYSQL_IP);
    }

    public void setMysqlIp(String taskId, String ip) {
        InstallConfigUtil.updateConfig(taskId, InstallConfigConstant.MYSQL_IP, ip);
    }

    /**
     * The connection (connection_db) the service of the row (server_name, task_id of
     * server_machine) is bound to; null when none.
     */
    public weaver.monitor.rule.common.entity.ConnectionDb getConnectionDB(Map<String, Object> map) {
        return weaver.monitor.rule.common.ui.util.DBUtil.getConnByName((String) map.get("server_name"), (String) map.get("task_id"));
    }

    /**
     * null when the time zone of the databases (the open "connection" of each map) matches this
     * platform's, else the failure. Only mysql keeps a session time zone to compare; the check is
     * off with checkTimezone=0 in install.properties.
     */
    public JsonResponse checkTimezone(List<Map<String, Object>> connections, String dbType) {
        if (connections == null || !"mysql".equalsIgnoreCase(dbType)
                || "0".equals(PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, InstallConfigConstant.CHECK_TIMEZONE))) {
            return null;
        }
        int offset = java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        for (Map<String, Object> map : connections) {
            Object connection = map.get("connection");
            if (!(connection instanceof java.sql.Connection)) {
                continue;
            }
            try (java.sql.Statement st = ((java.sql.Connection) connection).createStatement();
                 java.sql.ResultSet rs = st.executeQuery("select timestampdiff(second, utc_timestamp(), now())")) {
                if (rs.next() && Math.abs(rs.getInt(1) - offset) > 60) {
                    return failed("数据库" + map.get("address") + "的时区与运维平台不一致");
                }
            } catch (Exception e) {
                writeErrorLog("checkDbProp", "检测时区失败，原因：", e);
                return failed("检测数据库时区失败：" + e.getMessage());
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- addresses, users, jdk

    public String getE10Host() {
        return weaver.monitor.rule.common.ui.util.ServiceUtil.getInnerE10Addr(ServerInstallTaskManager.getInstance().getSuccessTaskId());
    }

    /**
     * ip:port of the instances of the service in the task, comma separated.
     */
    public String getHostByServerName(String taskId, String serverName) {
        List<String> hosts = new ArrayList<>();
        for (Map<String, Object> row : MicroServerManager.getInstance().queryIpAndPort(serverName, taskId)) {
            hosts.add(row.get("ip") + ":" + row.get("server_port"));
        }
        return String.join(",", hosts);
    }

    public String getSecondevHost(String taskId) {
        return getHostByServerName(taskId, "weaver-secondev-service");
    }

    /**
     * The JDK the install uses (jdk_dir of install.properties, else the default).
     */
    public String getJDKHost() {
        String jdk = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, InstallConstant.JDK_DIR);
        return StringUtils.isBlank(jdk) ? InstallConstant.java_home : jdk;
    }

    /**
     * The JDK on the machine: its own JAVA_HOME when set, else the install's.
     */
    public String getJDKHost(String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        return machineInfo != null && StringUtils.isNotBlank(machineInfo.getJdkHome()) ? machineInfo.getJdkHome() : getJDKHost();
    }

    /**
     * Puts the install's JDK on every machine of the task; null when done, else the failure.
     */
    public JsonResponse createJdkByTid(String taskId) {
        if (isWindows() || checkSkip("createJdk", taskId)) {
            return null;
        }
        InstallMicroService microService = new InstallMicroService();
        for (String machineId : weaver.monitor.rule.common.ui.manage.ServerMachineManager.getInstance().getAllMachine(taskId)) {
            if (!microService.createJdk(machineId)) {
                updateFailStep("createJdk", taskId);
                return failed("jdk安装失败");
            }
        }
        updateSuccessStep("createJdk", taskId);
        return null;
    }

    private String systemAdminInfo(String key, String defaultValue) {
        String value = InstallConfigUtil.getConfig(key);
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    public String getSysadminUser() {
        return systemAdminInfo("sysadminUser", "sysadmin");
    }

    public String getSysadminPassword() {
        return systemAdminInfo("sysadminPassword", getPassWordByType("sysadmin"));
    }

    public String getTenantUser() {
        return systemAdminInfo("tenantUser", "admin");
    }

    public String getTenantPassword() {
        return systemAdminInfo("tenantPassword", getPassWordByType("tenant"));
    }

    public String getSysadminUserInfo(String taskId) {
        return getSysadminUser() + "/" + getSysadminPassword();
    }

    public String getTenantUserInfo(String taskId) {
        return getTenantUser() + "/" + getTenantPassword();
    }

    // ---------------------------------------------------------------- checks of input

    /**
     * null when ip is an IPv4 or IPv6 address, else the failure.
     */
    public JsonResponse checkIp(String ip) {
        if (StringUtils.isNotBlank(ip) && (cn.hutool.core.lang.Validator.isIpv4(ip.trim()) || cn.hutool.core.lang.Validator.isIpv6(ip.trim()))) {
            return null;
        }
        return failed("ip格式不正确：" + ip);
    }

    /**
     * null when port is a port number (1-65535), else the failure.
     */
    public JsonResponse checkPort(String port) {
        if (port != null && port.trim().matches("\\d{1,5}") && Integer.parseInt(port.trim()) > 0 && Integer.parseInt(port.trim()) <= 65535) {
            return null;
        }
        return failed("端口格式不正确：" + port);
    }

    /**
     * For each port, the first port from it on that is free on the machine at ip.
     */
    public List<Integer> checkPorts(String ip, List<Integer> ports) {
        List<Integer> result = new ArrayList<>();
        for (Integer port : ports) {
            int free = LinuxOP.getAvailablePort(ip, port);
            while (result.contains(free)) {
                free = LinuxOP.getAvailablePort(ip, free + 1);
            }
            result.add(free);
        }
        return result;
    }

    // ---------------------------------------------------------------- files and commands on the machines

    /**
     * The package folder of the machine at ip.
     */
    public String getPackagePathByIp(String ip) {
        return getPackagePath(MachineInfoManager.getInstance().getMachineIdByIp(ip));
    }

    /**
     * The install root of the micro services: the folder holding the service's folder.
     */
    public String getMicroInstallPath(String installPath) {
        File parent = new File(installPath).getParentFile();
        return parent == null ? installPath : parent.getPath();
    }

    /**
     * Where the install package lies on the platform: the merge folder for a merged package, else
     * the project folder.
     */
    public String getPackgeSource(String packageName, String ifMerge, Integer isMerge) {
        boolean merged = "1".equals(ifMerge) || (isMerge != null && isMerge == 1);
        return (merged ? InstallConstant.MERGE_PATH : InstallConstant.ECOLOGY_PROJECT + File.separator) + packageName;
    }

    /**
     * Unpacks the zip packageName of sourceDir into targetPath on the platform's machine.
     */
    public boolean unzipPackageLocal(String sourceDir, String packageName, String targetPath) {
        return unZipPackage(sourceDir, packageName, targetPath, getMasterMachineId(), "install");
    }

    /**
     * Unpacks the zip packageName of sourceDir into targetPath on the machine.
     */
    public boolean unzipPackageRemote(String sourceDir, String packageName, String targetPath, String machineId, String mark) {
        return unZipPackage(sourceDir, packageName, targetPath, machineId, mark);
    }

    /**
     * Creates path on the machines and opens it to all (755); true when done on all.
     */
    public boolean mkdirchmodPath(String[] machineIds, String path) {
        boolean ok = true;
        for (String machineId : machineIds) {
            String output = doLinux(machineId, "mkdir -p " + shellQuote(path) + " && chmod -R 755 " + shellQuote(path) + " && echo chmod_ok", "install");
            ok &= output != null && output.contains("chmod_ok");
        }
        return ok;
    }

    /**
     * Sets the variables of a PowerShell script ($KEY = value lines) of the machine to the values
     * of propMap.
     */
    public boolean putProperties(String machineId, String path, Map<String, Object> propMap) {
        File file = new File(path);
        try {
            List<String> lines = org.apache.commons.io.FileUtils.readLines(file, java.nio.charset.StandardCharsets.UTF_8);
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                for (Map.Entry<String, Object> entry : propMap.entrySet()) {
                    if (line.startsWith(entry.getKey()) && line.substring(entry.getKey().length()).trim().startsWith("=")) {
                        lines.set(i, entry.getKey() + " = " + entry.getValue());
                    }
                }
            }
            org.apache.commons.io.FileUtils.writeLines(file, "UTF-8", lines);
        } catch (Exception e) {
            writeErrorLog("修改" + path + "失败，原因：", e);
            return false;
        }
        if (machineId != null && !machineId.equals(getMasterMachineId())) {
            return sendFile(machineId, file.getName(), file.getParent() + File.separator, file.getParent() + File.separator);
        }
        return true;
    }

    /**
     * Runs the PowerShell script shellPath on this (Windows) platform; true when it ran without
     * an error.
     */
    public boolean excutePowerShell(String machineId, String shellPath, String targetPage) {
        List<String> cmds = new ArrayList<>();
        cmds.add("powershell -ExecutionPolicy Bypass -File \"" + shellPath + "\"");
        File script = new File(shellPath);
        File dir = script.getParentFile() != null ? script.getParentFile() : new File(InstallConstant.PACKAGE_PATH);
        String output = weaver.monitor.util.UtilShell.getInstance().doWindowsCmd(cmds, dir, "\n", 3600000L, "install", "GBK");
        writeLog("install", machineId, shellPath + "执行结果：" + output);
        return output != null && !output.toLowerCase().contains("error");
    }

    /**
     * Sends the script shellPath to the package folder of targetMachineId and runs it there (within
     * timeout ms, logged under mark); answers the output.
     */
    public String installServerRemoteHaveResult(String machineId, String targetMachineId, String targetPage, long timeout, String mark,
                                                String shellPath) {
        File script = new File(shellPath);
        String dest = getPackagePath(targetMachineId);
        if (!sendFile(targetMachineId, script.getName(), script.getParent() + File.separator, dest)) {
            writeLog(mark, "", "发送" + shellPath + "失败");
            return null;
        }
        return XcShellUtils.doLinuxShellRemoteWithMachineId(targetMachineId, "cd " + shellQuote(dest) + " && sh " + shellQuote(script.getName()),
                StringUtils.isBlank(mark) ? "install" : mark);
    }

    /**
     * Unpacks the JDK package into jdkHome on this machine; true when jdkHome/bin/java is there.
     */
    public boolean installJdkLocal(String packagePath, String machineId, String targetPage, String jdkHome, boolean strip) {
        String cmd = "mkdir -p " + shellQuote(jdkHome) + " && tar -xzf " + shellQuote(packagePath) + " -C " + shellQuote(jdkHome)
                + (strip ? " --strip-components=1" : "");
        XcShellUtils.doLinuxShell(cmd, "install");
        boolean ok = new File(jdkHome, "bin" + File.separator + "java").exists();
        writeLog("install", machineId, "安装jdk到" + jdkHome + "结果：" + ok);
        return ok;
    }

    /**
     * Maps the host name of each machine of the task in its /etc/hosts; answers, by ip, the
     * machines where no mapping could be made.
     */
    public Map<String, String> setHosts(String taskId) {
        Map<String, String> failures = new java.util.HashMap<>();
        for (String machineId : weaver.monitor.rule.common.ui.manage.ServerMachineManager.getInstance().getAllMachine(taskId)) {
            MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machine == null) {
                continue;
            }
            String hostname = StringUtils.trimToEmpty(XcShellUtils.doLinuxShellRemote_Root(machine.getIp(), "hostname", "install"));
            if (hostname.isEmpty()) {
                failures.put(machine.getIp(), "获取主机名失败");
                continue;
            }
            String check = "grep -qw " + shellQuote(hostname) + " /etc/hosts && echo mapped";
            if (!StringUtils.contains(XcShellUtils.doLinuxShellRemote_Root(machine.getIp(), check, "install"), "mapped")) {
                XcShellUtils.doLinuxShellRemote_Root(machine.getIp(), "echo " + shellQuote(machine.getIp() + " " + hostname) + " >> /etc/hosts", "install");
                if (!StringUtils.contains(XcShellUtils.doLinuxShellRemote_Root(machine.getIp(), check, "install"), "mapped")) {
                    failures.put(machine.getIp(), "主机名" + hostname + "在/etc/hosts中没有映射");
                }
            }
        }
        return failures;
    }

    /**
     * The standalone install maps the host names too; null when all are mapped, else the failure.
     */
    public JsonResponse setHostsForStandAlone(String taskId) {
        Map<String, String> failures = setHosts(taskId);
        return failures.isEmpty() ? null : failed(String.join(",", failures.values()));
    }

    // ---------------------------------------------------------------- micro service details (micro_server_detail)

    private weaver.monitor.rule.common.ui.services.MicroServerDetailService detailService() {
        return new weaver.monitor.rule.common.ui.services.impl.MicroServerDetailServiceImpl();
    }

    /**
     * Records a sub service (group) of a service installed on server_machine row serverId.
     */
    public void saveMicroDetail(String serverId, String serverName, String subServiceName, String groupName, String taskId) {
        weaver.monitor.rule.common.entity.install.MicroServerDetail detail = new weaver.monitor.rule.common.entity.install.MicroServerDetail();
        detail.setId(UUID.randomUUID().toString().replace("-", ""));
        detail.setServerId(serverId);
        detail.setServerNameParent(serverName);
        detail.setServerName(subServiceName);
        detail.setGroupName(groupName);
        detail.setTaskId(taskId);
        detail.setMainDb(getDBByServiceName(serverName, taskId));
        detailService().saveDetail(detail);
    }

    /**
     * Drops the sub services the task recorded for serverName.
     */
    public void deleteMicroDetail(String serverName, String taskId) {
        weaver.monitor.rule.common.entity.install.MicroServerDetail condition = new weaver.monitor.rule.common.entity.install.MicroServerDetail();
        condition.setServerNameParent(serverName);
        condition.setTaskId(taskId);
        for (weaver.monitor.rule.common.entity.install.MicroServerDetail detail : detailService().selectByCondition(condition)) {
            detailService().deltedByServerId(detail.getServerId());
        }
    }

    /**
     * The sub service of serverName that the task put on the machine.
     */
    public weaver.monitor.rule.common.entity.install.MicroServerDetail getDetail(String taskId, String serverName, String machineId) {
        for (Map<String, Object> row : weaver.monitor.rule.common.ui.manage.ServerMachineManager.getInstance().queryByTypeAndName2(taskId, "E10_MICRO", serverName)) {
            if (machineId.equals(row.get("machine_id"))) {
                return detailService().selectByServerId((String) row.get("id"));
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- steps of the install

    /**
     * Runs the ansible playbook of the package ansible-&lt;middleware&gt; (unpacked from the tools
     * folder when missing) on the machines at ips; true when no host failed.
     */
    protected boolean runAnsible(String middleware, List<String> ips) {
        String dir = InstallConstant.PACKAGE_PATH + "ansible-" + middleware;
        if (!new File(dir).isDirectory() && !unzipPackageLocal(InstallConstant.ECOLOGY_TOOLS, "ansible-" + middleware, InstallConstant.PACKAGE_PATH)) {
            return false;
        }
        List<String> hosts = new ArrayList<>();
        hosts.add("[" + middleware + "-nodes]");
        for (String ip : ips) {
            hosts.add(weaver.monitor.rule.common.util.AnsibleUtil.getAnsibleByIp(ip));
        }
        try {
            weaver.monitor.rule.common.util.FileUtil.writeToFile(dir + File.separator + "hosts", hosts);
        } catch (java.io.IOException e) {
            writeErrorLog(middleware, "生成hosts失败，原因：", e);
            return false;
        }
        weaver.monitor.rule.common.util.AnsibleUtil.ansibleType2Default();
        String output = weaver.monitor.util.UtilShell.getInstance().doLinuxShellScrollByStrings(InstallConstant.ANSIBLE_SHELL + middleware + ".yml",
                new File(dir), null);
        writeLog(middleware, "", "执行" + middleware + "安装结果：" + output);
        return output != null && output.contains("PLAY RECAP") && !output.matches("(?s).*(failed|unreachable)=[1-9].*");
    }

    protected List<String> taskIps(String taskId) {
        List<String> ips = new ArrayList<>();
        for (String machineId : weaver.monitor.rule.common.ui.manage.ServerMachineManager.getInstance().getAllMachine(taskId)) {
            MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machine != null && !ips.contains(machine.getIp())) {
                ips.add(machine.getIp());
            }
        }
        return ips;
    }

    /**
     * Puts the fonts of the install on the machines of the task (ansible-fonts).
     */
    public void installFontConfig(String taskId) {
        if (isWindows() || checkSkip(LogTypeConstant.FONT_CONFIG, taskId)) {
            return;
        }
        List<String> ips = taskIps(taskId);
        boolean ok = !ips.isEmpty() && runAnsible("fonts", ips);
        updateStepStatus(LogTypeConstant.FONT_CONFIG, taskId, ok ? STEP_DONE : STEP_FAILED);
    }

    /**
     * Turns IPv6 off (now and after reboot) on the machines of the task that are reached by an
     * IPv4 address; true when done on all.
     */
    public boolean disableIPv6(String taskId) {
        if (isWindows()) {
            return true;
        }
        String cmd = "sysctl -w net.ipv6.conf.all.disable_ipv6=1 && sysctl -w net.ipv6.conf.default.disable_ipv6=1"
                + " && (grep -q '^net.ipv6.conf.all.disable_ipv6' /etc/sysctl.conf || echo 'net.ipv6.conf.all.disable_ipv6 = 1' >> /etc/sysctl.conf)"
                + " && (grep -q '^net.ipv6.conf.default.disable_ipv6' /etc/sysctl.conf || echo 'net.ipv6.conf.default.disable_ipv6 = 1' >> /etc/sysctl.conf)"
                + " && echo ipv6_off";
        boolean ok = true;
        for (String ip : taskIps(taskId)) {
            if (isIpv6(ip)) {
                continue;
            }
            String output = XcShellUtils.doLinuxShellRemote_Root(ip, cmd, "install");
            writeLog("install", ip, "关闭ipv6结果：" + output);
            ok &= output != null && output.contains("ipv6_off");
        }
        return ok;
    }

    private java.util.Map<String, java.util.Set<String>> installPaths(String taskId, String serverType) {
        java.util.Map<String, java.util.Set<String>> paths = new java.util.HashMap<>();
        for (Map<String, Object> row : weaver.monitor.rule.common.ui.manage.ServerMachineManager.getInstance().queryByTaskIdAndServerType(taskId, serverType)) {
            String path = (String) row.get("install_path");
            if (StringUtils.isNotBlank(path)) {
                paths.computeIfAbsent((String) row.get("machine_id"), k -> new java.util.HashSet<>()).add(path);
            }
        }
        return paths;
    }

    /**
     * With isClear 1, clears the around services a former install left in the folders of the
     * task's around services, and moves the install progress on; null when done, else the failure.
     */
    public JsonResponse clearAndStartAroundBar(String taskId, Integer isClear) {
        if (isClear != null && isClear == 1) {
            weaver.monitor.rule.common.util.ProgressUtils.sendProgress("installLoadingProgress", 2, "清理周边服务中");
            if (!weaver.monitor.rule.common.ui.util.InstallUtil.clearAroundServer(installPaths(taskId, "around_server"))) {
                return failed("周边服务清理失败");
            }
        }
        return null;
    }

    /**
     * With isClear 1, clears the E10 a former install left in the folders of the task's services.
     */
    public JsonResponse clearAndStartE10Bar(String taskId, Integer isClear) {
        if (isClear != null && isClear == 1) {
            weaver.monitor.rule.common.util.ProgressUtils.sendProgress("installLoadingProgress", 2, "清理E10服务中");
            if (!weaver.monitor.rule.common.ui.util.InstallUtil.clearE10Server(installPaths(taskId, "E10_MICRO"))) {
                return failed("E10服务清理失败");
            }
        }
        return null;
    }

    /**
     * A container install ends with the cluster and application steps; null when done.
     */
    public JsonResponse containerAfterInstall(String taskId) {
        if (!isContainer(taskId)) {
            return null;
        }
        weaver.monitor.rule.common.container.context.ContainerAfterInstallOpResult result =
                weaver.monitor.rule.common.container.service.ContainerAfterInstallOpService.afterInstallOp(taskId, "installLoadingProgress");
        writeLog("容器环境安装后操作：" + result.getMsg());
        return result.isSuccess() ? null : failed(result.getMsg());
    }

    /**
     * Records the baseline version of the installed E10 package (baselineVersion of the param
     * settings); null when done.
     */
    public JsonResponse saveE10Vserion(String taskId) {
        String version = weaver.monitor.rule.common.ui.util.InstallUtil.getVersionByName("E10");
        if (StringUtils.isBlank(version)) {
            return failed("未获取到E10安装包的基线版本");
        }
        boolean saved = PropUtil.putSafeProperties(weaver.monitor.rule.common.commondetect.constant.ConfigPath.PARAM_PATH, "baselineVersion", version);
        writeLog("保存E10安装包基线版本" + version + "：" + saved);
        return saved ? null : failed("保存E10安装包基线版本失败");
    }

    /**
     * Sets the heap of the service (init_xmx MB of its micro_server row; E10 8550, Xms 6550 under
     * 24G) in JAVA_OPTS of its bin/catalina.sh.
     */
    public void setXmx(String productName, String machineId, String installPath, String taskId) {
        Map<String, Object> micro = MicroServerManager.getInstance().queryByTidAndPName(taskId, productName);
        Object initXmx = micro == null ? null : micro.get("init_xmx");
        if (initXmx == null && !"E10".equals(productName)) {
            return;
        }
        long xmx = "E10".equals(productName) ? 8550L : Long.parseLong(initXmx.toString());
        long xms = "E10".equals(productName) && getTotalMem() < 24 ? 6550L : xmx;
        String path = installPath + File.separator + "bin" + File.separator + "catalina.sh";
        if (!weaver.monitor.rule.common.util.RemoteFileUtil.existsForMachineId(path, machineId)) {
            writeLog("install", machineId, path + "不存在，不设置内存");
            return;
        }
        List<String> lines = weaver.monitor.rule.common.util.RemoteFileUtil.getLineContendForMachineId(path, machineId);
        List<String> rewritten = new ArrayList<>();
        for (String line : lines) {
            if (line.trim().startsWith("JAVA_OPTS") && line.contains("-Xmx")) {
                line = line.replaceAll("-Xmx\\d+[mMgG]?", "-Xmx" + xmx + "m").replaceAll("-Xms\\d+[mMgG]?", "-Xms" + xms + "m");
            }
            rewritten.add(line);
        }
        weaver.monitor.rule.common.util.RemoteFileUtil.writeToFile(path, String.join("\n", rewritten), machineId);
        weaver.monitor.rule.common.util.RemoteFileUtil.power(path, machineId);
        writeLog("install", machineId, productName + "设置内存Xmx=" + xmx + "m,Xms=" + xms + "m");
    }

    /**
     * Runs install.sh of directory (a folder of the machine's package folder unless absolute) on
     * the machine; true when it ended well.
     */
    public boolean installByShell(String machineId, String targetPage, String mark, String directory, String logType) {
        String dir = new File(directory).isAbsolute() ? directory : getPackagePath(machineId) + directory;
        String output = exShellByStrings(machineId, machineId, mark, "sh install.sh && echo install_ok", logType, dir);
        boolean ok = output != null && output.contains("install_ok");
        if (!ok && StringUtils.isNotBlank(targetPage)) {
            weaver.monitor.websocket.SendWsProcessor.getInstance().sendWebsocketHavePageFail(targetPage, "执行" + dir + "/install.sh失败");
        }
        return ok;
    }

    /**
     * The value of the jvm argument key (e.g. "-Dxx=") of the first service named name; null when
     * it has none.
     */
    public String getJvmargs(String name, String key) {
        List<weaver.monitor.rule.common.entity.ServerInfo> infos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(name);
        if (infos == null || infos.isEmpty()) {
            return null;
        }
        weaver.monitor.rule.common.entity.ServerInfo info = infos.get(0);
        List<String> args = new ArrayList<>();
        if (!weaver.monitor.core.PlatformConfigHelper.isTomcat()) {
            args.addAll(weaver.monitor.rule.common.middleware.MiddlewareContext.getServerJvms(info.getMachineInfo().getIp(), info.getServerName()));
        } else {
            String path = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
            for (String line : weaver.monitor.rule.common.util.RemoteFileUtil.getLineContendForMachineId(path, info.getMachineInfo().getId())) {
                if (line.trim().startsWith("JAVA_OPTS")) {
                    args.addAll(Arrays.asList(line.replace("\"", " ").split("\\s+")));
                }
            }
        }
        for (String arg : args) {
            if (arg.startsWith(key)) {
                return arg.substring(key.length());
            }
        }
        return null;
    }

    /**
     * Sets the jvm argument value ("-Dxx=v") on every service named name; true when done.
     */
    public boolean updateJvmargs(String name, String value) {
        List<weaver.monitor.rule.common.entity.ServerInfo> infos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(name);
        if (infos == null || infos.isEmpty()) {
            return false;
        }
        weaver.monitor.vo.input.ServerConfigIptVO vo = new weaver.monitor.vo.input.ServerConfigIptVO();
        List<String> ids = new ArrayList<>();
        infos.forEach(info -> ids.add(info.getId()));
        vo.setIds(ids);
        vo.setValue(value);
        try {
            writeLog(String.join(System.lineSeparator(), new MigrationMicroservice().batchConfigUpdate(vo)));
            return true;
        } catch (Exception e) {
            writeErrorLog("修改jvmargs发生异常，原因：", e);
            return false;
        }
    }

    // ---------------------------------------------------------------- install page operations

    /**
     * null when the install packages are in place (the project folder holds files), else the
     * failure.
     */
    public JsonResponse checkInstallPackage(String taskId) {
        String[] files = new File(InstallConstant.ECOLOGY_PROJECT).list();
        if (files == null || files.length == 0) {
            return failed("安装包不存在，请先上传并解压安装包：" + InstallConstant.ECOLOGY_PROJECT);
        }
        return null;
    }

    /**
     * The JAVA_HOME of each machine (machine id to jdk folder).
     */
    public JsonResponse initJDKHome() {
        Map<String, Object> homes = new java.util.LinkedHashMap<>();
        for (MachineInfo machine : MachineInfoManager.getInstance().getAllNormalMachineInfos()) {
            homes.put(machine.getId(), StringUtils.defaultIfBlank(machine.getJdkHome(), getJDKHost()));
        }
        return successed(homes);
    }

    /**
     * Sets the JAVA_HOME (jdkHome) of the machine (machineId).
     */
    public JsonResponse updateJDKHome(Map<String, Object> map) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById((String) map.get("machineId"));
        if (machine == null) {
            return failed("未找到机器：" + map.get("machineId"));
        }
        machine.setJdkHome((String) map.get("jdkHome"));
        return MachineInfoManager.getInstance().updateMachine(machine) ? successed(true) : failed("更新jdk路径失败");
    }

    /**
     * The IPv4 addresses of the machine.
     */
    public List<String> getMoreIp(String machineId) {
        List<String> ips = new ArrayList<>();
        String output = doLinux(machineId, "hostname -I", "install");
        for (String ip : StringUtils.defaultString(output).trim().split("\\s+")) {
            if (cn.hutool.core.lang.Validator.isIpv4(ip) && !ips.contains(ip)) {
                ips.add(ip);
            }
        }
        return ips;
    }

    /**
     * The machine is reached at ip from now on.
     */
    public boolean saveIp(String machineId, String ip) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machine == null || checkIp(ip) != null) {
            return false;
        }
        machine.setIp(ip);
        return MachineInfoManager.getInstance().updateMachine(machine);
    }

    /**
     * The free space (MB) of the file system of path on the machine at ip.
     */
    public Object getDiskInfo2(String ip, String path) {
        Map<String, Object> info = new java.util.HashMap<>();
        info.put("ip", ip);
        info.put("path", path);
        info.put("freeSpace", weaver.monitor.rule.common.util.RemoteFileUtil.getDiskSpaceByIp(ip, path));
        return info;
    }

    /**
     * Removes the services of the former tasks this task replaces.
     */
    public boolean cleanOldData(String taskId) {
        new InstallMicroService().clearOldService(taskId);
        return true;
    }

    public void cleanInstallFile() {
        new InstallMicroService().cleanInstallFiles();
    }

    /**
     * An action on a machine: unzipFile unpacks the zip sourcePath into destPath.
     */
    public boolean remoteAction(String action, String targetMachineId, String sourcePath, String destPath, String param, String mark,
                                String logType) {
        if ("unzipFile".equals(action)) {
            File zip = new File(sourcePath);
            return unZipPackage(zip.getParent() + File.separator, zip.getName(), destPath, targetMachineId, logType);
        }
        writeLog(logType, targetMachineId, "不支持的操作：" + action);
        return false;
    }

    /**
     * Adds the web port to E10 of the installed system.
     */
    public JsonResponse updateE10WebPort(String port) {
        return updateE10WebPort(ServerInstallTaskManager.getInstance().getSuccessTaskId(), port);
    }

    /**
     * Adds an HTTP connector on port to conf/server.xml of each E10 of the task (Tomcat); null
     * when every E10 listens on it.
     */
    public JsonResponse updateE10WebPort(String taskId, String port) {
        if (checkPort(port) != null) {
            return checkPort(port);
        }
        for (Map<String, Object> row : MicroServerManager.getInstance().queryByTaskIdAndServerName(taskId, "E10")) {
            String machineId = (String) row.get("machine_id");
            String serverXml = row.get("install_path") + File.separator + "conf" + File.separator + "server.xml";
            if (!weaver.monitor.rule.common.util.RemoteFileUtil.existsForMachineId(serverXml, machineId)) {
                writeLog("install", machineId, serverXml + "不存在，无法添加端口" + port);
                return failed("添加" + port + "端口失败");
            }
            List<String> lines = weaver.monitor.rule.common.util.RemoteFileUtil.getLineContendForMachineId(serverXml, machineId);
            if (lines.stream().anyMatch(line -> line.contains("<Connector") && line.contains("port=\"" + port + "\""))) {
                continue;
            }
            List<String> rewritten = new ArrayList<>();
            boolean added = false;
            for (String line : lines) {
                if (!added && line.contains("<Connector")) {
                    rewritten.add("    <Connector port=\"" + port + "\" protocol=\"HTTP/1.1\" connectionTimeout=\"20000\" />");
                    added = true;
                }
                rewritten.add(line);
            }
            if (!added || !weaver.monitor.rule.common.util.RemoteFileUtil.writeToFile(serverXml, String.join("\n", rewritten), machineId)) {
                return failed("添加" + port + "端口失败");
            }
            writeLog("install", machineId, "E10添加端口" + port + "完成");
        }
        return null;
    }

    /**
     * Index step after an elasticsearch install. The install package holds no index definitions,
     * so no index is created: true when elasticsearch on ip:port answers the user (HTTP 200),
     * checked with curl on that host. installPath is the install folder of elasticsearch.
     */
    public boolean pushEsIndex(String ip, String port, String installPath, String user, String pwd) {
        String cmd = "curl -s -o /dev/null -w '%{http_code}' -u " + shellQuote(user + ":" + pwd) + " "
                + shellQuote("http://" + ip + ":" + port + "/");
        String result = weaver.monitor.rule.common.util.XcShellUtils.doLinuxShellRemote(ip, cmd, "elasticsearch");
        writeLog("elasticsearch", "", ip + ":" + port + " elasticsearch响应：" + result + "，安装目录：" + installPath);
        return result != null && result.trim().endsWith("200");
    }

    private static final String DEPLOYMENT_DATA_ID = "weaver-emonitor-deployment.properties";

    /**
     * Sets the deployment tag of the system in nacos (weaver.emonitor.deployment.environment of
     * weaver-emonitor-deployment.properties, the tag PushTagJob keeps): containerized when the
     * docker config of the platform exists, else non_containerized; null when nacos took it.
     */
    public JsonResponse updateDeploymentConfig(String taskId) {
        boolean docker = new File(weaver.monitor.rule.common.commondetect.constant.ConfigPath.DOCKER_CONFIG_PATH).exists()
                || new File(weaver.monitor.rule.common.util.DockerUtils.DOCKER_CONFIG).exists();
        Map<String, Object> prop = new java.util.HashMap<>();
        prop.put("weaver.emonitor.deployment.environment", docker ? "containerized" : "non_containerized");
        String path = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + taskId + File.separator + "deployment" + File.separator;
        if (!pushConfig(path, DEPLOYMENT_DATA_ID, prop)) {
            writeLog("推送" + DEPLOYMENT_DATA_ID + "失败");
            return failed("推送" + DEPLOYMENT_DATA_ID + "失败");
        }
        return null;
    }

    /**
     * Lets the machines of the task through the access rules of the nginx config: in each file of
     * around_config/nginx that has "deny all;", an "allow ip;" per machine goes before it, then
     * the config is pushed to every nginx machine of the task and reloaded. Null when done or
     * when no rule restricts access.
     */
    public JsonResponse updateNginxAllow(String taskId) {
        List<String> allows = new ArrayList<>();
        for (String machineId : weaver.monitor.rule.common.ui.manage.ServerMachineManager.getInstance().getAllMachine(taskId)) {
            weaver.monitor.bean.MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machine != null && StringUtils.isNotBlank(machine.getIp()) && !allows.contains("allow " + machine.getIp() + ";")) {
                allows.add("allow " + machine.getIp() + ";");
            }
        }
        File root = new File(InstallAroundService.NGINX_CONFIG_PATH);
        boolean changed = false;
        try {
            for (File file : root.isDirectory() ? org.apache.commons.io.FileUtils.listFiles(root, null, true) : new ArrayList<File>()) {
                List<String> lines = org.apache.commons.io.FileUtils.readLines(file, java.nio.charset.StandardCharsets.UTF_8);
                List<String> rewritten = new ArrayList<>();
                boolean fileChanged = false;
                for (String line : lines) {
                    if (line.trim().equals("deny all;")) {
                        String indent = line.substring(0, line.indexOf("deny"));
                        for (String allow : allows) {
                            if (lines.stream().noneMatch(l -> l.trim().equals(allow))) {
                                rewritten.add(indent + allow);
                                fileChanged = true;
                            }
                        }
                    }
                    rewritten.add(line);
                }
                if (fileChanged) {
                    org.apache.commons.io.FileUtils.writeLines(file, "UTF-8", rewritten, "\n");
                    changed = true;
                }
            }
        } catch (Exception e) {
            writeErrorLog("修改nginx的allow失败，原因：", e);
            return failed("修改nginx的allow失败");
        }
        if (!changed) {
            return null;
        }
        InstallAroundService aroundService = new InstallAroundService();
        for (Map<String, Object> row : weaver.monitor.rule.common.ui.manage.ServerMachineManager.getInstance()
                .queryByTypeAndName(taskId, "around_server", "nginx")) {
            String machineId = (String) row.get("machine_id");
            if (!aroundService.pushNginxConfAndReload(taskId, machineId)) {
                return failed("nginx(" + machineId + ")重新加载失败");
            }
        }
        return null;
    }

    private static final String CAS_DATA_ID = "weaver-common-cas-core.properties";

    private static final String CUSTOM_DOMAINS = "weaver.cas.private.single.custom.domains";

    /**
     * The domains users reach the system at (the custom domains of the cas config).
     */
    public JsonResponse getCustomerDomains() {
        return successed(StringUtils.defaultString(getE10Addr()));
    }

    /**
     * Sets the custom domains of the cas config in nacos.
     */
    public JsonResponse updateOrSaveCustomerDomains(String domains) {
        Map<String, Object> prop = new java.util.HashMap<>();
        prop.put(CUSTOM_DOMAINS, StringUtils.defaultString(domains));
        String path = InstallConstant.NACOS_FILE_PATH + "customDomains" + File.separator;
        return pushConfig(path, CAS_DATA_ID, prop) ? successed(true) : failed("保存域名失败");
    }

    /**
     * After the around services: the web port 20600 of E10 and the mongodb scripts (indexes) of
     * the task; true when both are done.
     */
    public boolean afterAroundInstall(String taskId) {
        JsonResponse port = updateE10WebPort(taskId, "20600");
        JsonResponse mongo = new MongodbService().initMongoScript(taskId);
        writeLog("处理20600端口结果：" + (port == null ? "成功" : port.getData()) + "，mongodb脚本结果：" + (mongo == null ? "成功" : mongo.getData()));
        return port == null && (mongo == null || mongo.isSuccess());
    }

    /**
     * Gives the nacos of the install (its around_server row) the account the install sets up
     * (user nacos, the nacos password of the install), so the config push signs in; null when
     * done or when there is no nacos (the config stays local).
     */
    public JsonResponse updateNacosSetting(String taskId) {
        List<Map<String, Object>> rows = AroundServerManager.getInstance().queryByType("nacos");
        if (rows == null || rows.isEmpty() || StringUtils.isNotBlank((String) rows.get(0).get("username"))) {
            return null;
        }
        Map<String, Object> row = rows.get(0);
        AroundServer nacos = new AroundServer();
        nacos.setId(UUID.randomUUID().toString().replace("-", ""));
        nacos.setShowName((String) row.get("show_name"));
        nacos.setType("nacos");
        nacos.setIp((String) row.get("ip"));
        nacos.setPort((String) row.get("port"));
        nacos.setTaskId((String) row.get("task_id"));
        nacos.setMachineId((String) row.get("machine_id"));
        nacos.setInstallType((String) row.get("install_type"));
        nacos.setUsername("nacos");
        nacos.setPassword(getPassWordByType("nacos"));
        AroundServerManager.getInstance().deleteByType("nacos");
        if (!AroundServerManager.getInstance().save(nacos)) {
            return failed("更新nacos账号失败");
        }
        writeLog("nacos账号已更新，taskId=" + taskId);
        return null;
    }
}
