/*
 * Plans, installs and wires up a log pipeline of zookeeper, kafka, elasticsearch, logstash and
 * filebeat across managed Linux machines for an install task. saveServer validates the chosen
 * machines and records one ServerMachine row per service and host. installELK then reads those
 * rows back and installs each service in the order of elkServer, and updateElkConfig writes the
 * elasticsearch address and credentials into two Nacos property files. Cluster services go through
 * ansible playbooks, a Java route or containers; filebeat is built from heredoc templates in its
 * own install.sh. The elasticsearch password that getElasticsearchVars stores in the install
 * config is later read by getLogstashVars and updateNacosConfig.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.util.ZipUtil;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.ELKServerEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.bean.AroundServer;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.constant.InstallStatus;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.systemMigration.services.StartMigrationService;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.AnsibleUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.LinuxOP;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.YamlUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Install workflow for the log stack. It persists plans through MicroServerManager and
 * ServerMachineManager and runs remote commands through XcShellUtils, UtilShell and ansible.
 * Progress is reported over websocket and through the inherited writeLog.
 */
public class InstallELKService extends InstallBaseService {

    /**
     * Writes to the install log channel; excuteAansible uses it to record each service's install
     * time and result.
     */
    Logger logger=    Logger.getLogger(LoggerType.INSTALL_LOGGER);

    /**
     * Prefix for the unpacked ansible project of each service; appending a service name, for
     * example "kafka", gives the directory holding its hosts file and kafka.yml playbook.
     */
    private final String ansiblePath = InstallConstant.PACKAGE_PATH + "ansible-";


    /**
     * Install order used by installELK. Elasticsearch must run before logstash, because logstash
     * vars read the password that elasticsearch stores. Filebeat comes last because it needs the
     * kafka rows.
     */
    public  static String[] elkServer = new String[]{"zookeeper", "kafka", "elasticsearch", "logstash", "filebeat"};

    /**
     * Services that saveServer places on every selected machine with one common port.
     */
    String[] clusterServer = new String[]{"zookeeper", "kafka", "elasticsearch"};
    /**
     * Services that saveServer places only on the master machine chosen by checkMem.
     */
    String[] standalonServer = new String[]{"logstash"};

    /**
     * Fills the ELK form for a task. With no logstash row it returns the enum defaults. Otherwise
     * it returns the saved path, cut back to its parent, the saved port, and the zookeeper row's
     * machine id as the preselected target.
     */
    public JsonResponse queryELKConfig(String taskId) {

        List<Map<String, Object>> list = MicroServerManager.getInstance().queryByTaskIdAndTypeGroupByName(taskId, "logstash", "E10_ELK");
        Map<String, Object> resultMap = new HashMap<>();
        // Nothing saved yet, so default values are returned. For example, a default logstash path
        // ending in "/logstash" is cut back to its parent directory.
        if (list == null || list.size() == 0) {
            resultMap.put("installPath", ELKServerEnum.LOGSTASH.getInstallPath().replace("/logstash", ""));
            resultMap.put("port", String.valueOf(ELKServerEnum.LOGSTASH.getServerPort()));
            return successed(resultMap);
        }

        // Holds the logstash row despite its name; the query asks for server name "logstash".
        Map<String, Object> kibanaMap = list.get(0);
        String installPath = (String) kibanaMap.get("install_path");
        // 去除安装路径中的 logstash 目录
        String replace = installPath.replace(File.separator + "logstash", "");
        resultMap.put("installPath", replace);
        resultMap.put("port", kibanaMap.get("server_port"));


        // The target machines are read from the zookeeper row, which stores the selected cluster
        // machines. If that row is missing, only path and port are returned.
        List<Map<String, Object>> zookeeperList = MicroServerManager.getInstance().queryByTaskIdAndTypeGroupByName(taskId, "zookeeper", "E10_ELK");

        if (zookeeperList == null || zookeeperList.size() == 0) {
            return successed(resultMap);
        }
        // Only machineId is put into the result; the ip read from the row is not used.
        Map<String, Object> zookeeperMap = zookeeperList.get(0);
        String ip = (String) zookeeperMap.get("ip");
        String machineId = (String) zookeeperMap.get("machineId");
        resultMap.put("targetMachineId", machineId);
        return successed(resultMap);
    }


    /**
     * 保存ELK安装信息
     * 插入数据到MicroServer及serverMachine
     *
     * @param taskId
     * @return
     */
    public JsonResponse saveServer(String taskId, String installPath, Integer installPort, String targetMachineId) {

        // Checks run in a fixed order and each one returns early on failure: ELK chosen, machines
        // given, checkInstallElk rules, path given, absolute path, valid port, then enough memory.
        if (!checkELK(taskId)) {
            return failed("选择了不安装ELK");
        }
        if (StringUtils.isEmpty(targetMachineId)) {
            return failed("请选择要安装的服务器");
        }

        // A null result means the machine selection passed the already-installed, odd-count and
        // free-machine checks.
        JsonResponse checkResult = checkInstallElk(targetMachineId);
        if (checkResult != null) {
            return checkResult;
        }
        if (StringUtils.isBlank(installPath)) {
            return failed("请填写要安装的位置");
        }
        // Only absolute paths are accepted, because setServerMachineList appends the service name
        // under this directory for every service.
        if (!installPath.startsWith(File.separator)) {
            return failed("安装位置请以 " + File.separator + " 开头");
        }
        JsonResponse jsonResponse = checkPort(String.valueOf(installPort));
        if (jsonResponse != null) {
            return jsonResponse;
        }

        // targetMachineId is a comma-joined id list; its entries become the cluster hosts and the
        // candidates for the logstash master.
        String machineIds[] = targetMachineId.split(",");
        String masterId = "";
        // On success the data holds the master machine id, which decides where the standalone
        // services are placed.
        JsonResponse jsonResponse1 = checkMem(Arrays.asList(machineIds), taskId);
        int code = jsonResponse1.getCode();
        if (code != 0) {
            return jsonResponse1;
        }
        masterId= (String) jsonResponse1.getData();


        List<ServerMachine> serverMachineList = new ArrayList();
        // All earlier ELK rows of the task are removed before the plan is rebuilt, so saving twice
        // does not duplicate services.
        MicroServerManager.getInstance().deleteByTaskId(taskId, "E10_ELK");
        List<String> microMachineIds = MicroServerManager.getInstance().queryAllMachineByType(taskId, "E10_MICRO");
        // When isInstallElk holds, filebeat targets every machine that has a successfully
        // installed server, not only the task's microservice machines. Machine ids are read from
        // machine_id with nulls dropped and duplicates removed.
        if (isInstallElk(taskId)) {
            List<Map<String, Object>> allSuccess = ServerMachineManager.getInstance().getAllSuccess();
            microMachineIds = allSuccess.stream().map(map -> map.get("machine_id")).filter(value -> value != null).map(Object::toString).distinct().collect(Collectors.toList());
        }
        if (microMachineIds == null || microMachineIds.size() == 0) {
            return failed("没有可监控的E10服务");
        } else {
            //给需要安装的机器建立各个服务的对象
            setServerMachineList(taskId, installPath, installPort, microMachineIds, "filebeat", serverMachineList);
        }
        // Each standalone service gets one row on the master machine, with the port that checkPort
        // returns for that machine's ip, seeded with the service's default port.
        for (String serverName : standalonServer) {
            String machineId = masterId;
            List<String> machineIdList = new ArrayList<>();
            machineIdList.add(machineId);
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            Integer checkPort = checkPort(machineInfoById.getIp(), ELKServerEnum.getport(serverName));
            setServerMachineList(taskId, installPath, checkPort, machineIdList, serverName, serverMachineList);

        }
        List<String> list = Arrays.asList(machineIds);
        // Cluster services get one row per selected machine. getSamePort is seeded with the
        // service's default port and given all the machine ids, and its result is used for every
        // host.
        for (String serverName : clusterServer) {
            // With containerised supporting services zookeeper is not planned at all, so no
            // zookeeper row exists for installELK to pick up.
            if ("zookeeper".equals(serverName) && ServiceUtil.isContainerServer(serverName)) {
                writeLog("周边容器化不需要zookeeper");
                continue;
            }
            Integer samePort = getSamePort(ELKServerEnum.getport(serverName), machineIds);
            setServerMachineList(taskId, installPath, samePort, list, serverName, serverMachineList);
        }
        // All rows gathered above, filebeat, logstash and cluster rows, are saved in a single
        // batch call.
        MicroServerManager.getInstance().saveServerAndMachineBatch(serverMachineList);
        return successed("elk信息安装保存成功");

    }


    /**
     * Builds one ServerMachine row for a single machine and returns null if the machine id is
     * unknown. The path is the given directory plus the service name, or the enum default when the
     * path is empty. A given port is only honoured for logstash; other services use their enum
     * default. Both go through checkPort against the machine ip.
     */
    private ServerMachine setServerMachine(String taskId, String installPath, Integer installPort, String machineId, String serverName) {
        ServerMachine serverMachine = new ServerMachine();
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfoById == null) {
            logger.error("ELK信息保存失败，所选服务器id:{},不存在", machineId);
            return null;
        }
        // The row id is a random UUID with its dashes removed, giving a 32-character hex string.
        String id = UUID.randomUUID().toString().replace("-", "");//serverMachine的id
        serverMachine.setId(id);
        serverMachine.setTaskId(taskId);
        serverMachine.setMachineId(machineId);
        serverMachine.setServerType("E10_ELK");
        serverMachine.setServerName(serverName);
        if (StringUtils.isEmpty(installPath)) {
            serverMachine.setInstallPath(ELKServerEnum.getInstallPath(serverName));

        } else {
            //安装path需要拼接服务名
            serverMachine.setInstallPath(installPath + File.separator + serverName);
        }
        Integer enablePort;
        // Only logstash takes the caller's port; for other services installPort is ignored here.
        if (installPort != null && ELKServerEnum.LOGSTASH.getServerName().equals(serverName)) {
            enablePort = checkPort(machineInfoById.getIp(), installPort);
        } else {
            enablePort = checkPort(machineInfoById.getIp(), ELKServerEnum.getport(serverName));
        }


        // When checkPort returns null the row keeps no port.
        if (enablePort != null) {
            serverMachine.setServerPort(String.valueOf(enablePort));
        }


        return serverMachine;
    }

    /**
     * 给需要安装的机器建立各个服务的对象
     *
     * @param taskId
     * @param installPath
     * @param machineIds
     * @param serverName
     * @param serverMachineList
     */
    private void setServerMachineList(String taskId, String installPath, Integer installPort, List<String> machineIds, String serverName, List<ServerMachine> serverMachineList) {
        // Adds one row per machine id to the shared list, all with the same path rule and port.
        // For example, path /opt/elk with service kafka gives /opt/elk/kafka on each machine.
        for (String machineId : machineIds) {
            ServerMachine serverMachine = new ServerMachine();
            String id = UUID.randomUUID().toString().replace("-", "");//serverMachine的id
            serverMachine.setId(id);
            serverMachine.setTaskId(taskId);
            serverMachine.setMachineId(machineId);
            serverMachine.setServerType("E10_ELK");
            serverMachine.setServerName(serverName);
            if (StringUtils.isEmpty(installPath)) {
                serverMachine.setInstallPath(ELKServerEnum.getInstallPath(serverName));

            } else {
                serverMachine.setInstallPath(installPath + File.separator + serverName);
            }
            // The same port string is written to every machine of this service, unlike
            // setServerMachine, which checks a port per host.
            serverMachine.setServerPort(String.valueOf(installPort));

            serverMachineList.add(serverMachine);
        }
    }

    /**
     * 安装ELK
     *
     * @param taskId
     * @return
     */
    public JsonResponse installELK(String taskId) {

        // Statuses of the task's ELK rows are reset before installing, so a retried install starts
        // from fresh state.
        ServerMachineManager.getInstance().updateFiledService(taskId, "E10_ELK");
        MicroServerManager.getInstance().updateEnable(taskId, "E10_ELK");

        writeLog("开始安装ELK...");
        // If ELK was not chosen, the task's ELK rows are deleted for good and the step still
        // reports success, so the overall install can go on.
        if (!checkELK(taskId)) {
            writeLog("无需安装ELK");
            //清理elk数据
            MicroServerManager.getInstance().physicalDeleteByServerTypeAndTid(taskId, "E10_ELK");
            return successed(true);
        }

        // Services install one at a time in elkServer order; the first failure stops the loop, and
        // later services, config updates included, are skipped.
        for (String serverName : elkServer) {
            boolean b = installServer(taskId, serverName);
            writeLog("【ELK】 " + serverName + "安装结果：" + b);
            if (!b) {
                return failed(serverName + "服务安装失败");
            }
        }
        // A null response means both Nacos files and, when enabled, their env entries were
        // updated.
        JsonResponse jsonResponse = updateElkConfig(taskId);
        if (jsonResponse != null) {
            return jsonResponse;
        }
        writeLog("ELK安装完成");
        return successed("elk安装成功");
    }


    /**
     * 配置更新
     *
     * @param taskId
     * @return
     */
    public JsonResponse updateElkConfig(String taskId) {

        //更新配置文件
        boolean archResult = updateNacosConfig(taskId, "weaver-architecture-service.properties");
        writeLog("weaver-architecture-service.properties配置结果：" + archResult);
        boolean frontMonitorResult = updateNacosConfig(taskId, "weaver-front-monitor-service.properties");
        writeLog("weaver-front-monitor-service.properties配置结果：" + frontMonitorResult);

        // Both property files are updated before the result is checked, so one failure does not
        // stop the other from being written.
        if (!(archResult && frontMonitorResult)) {
            writeLog("ELK配置处理失败");
            return failed("配置处理失败");
        }
        // Env config entries are updated only when NacosUtil.openEnvConfig() is on, front-monitor
        // first and then architecture; the first failure is returned.
        if (NacosUtil.openEnvConfig()){
            EnvConfigService envConfigService = new EnvConfigService();
            boolean updateELKEnvFront = envConfigService.updateELKEnv(taskId, "weaver-front-monitor-service.properties");
            if (!updateELKEnvFront){
                return failed("weaver-front-monitor-service.properties的env配置更新失败");
            }
            boolean updateELKEnvArch = envConfigService.updateELKEnv(taskId, "weaver-architecture-service.properties");
            if (!updateELKEnvArch){
                return failed("weaver-architecture-service.properties的env配置更新失败");
            }

        }

        // Null signals success to installELK and to other callers; a non-null value is a failure
        // response to hand back.
        return null;
    }

    /**
     * Chooses the install route per service. Filebeat and "Mysql" have their own routes. Any other
     * service uses containers when aroundContainer is "1" in the install config, the Java route
     * when PlatformConfigHelper.withJar is set, and ansible otherwise.
     */
    public boolean installServer(String taskId, String serverName) {
        boolean isSuccess;

        if ("filebeat".equals(serverName)) {
            isSuccess = installFileBeat(taskId);
        } else  if ("Mysql".equals(serverName)) {
            isSuccess = installMysqlLinux(taskId);
        } else {

            String aroundContainer = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "aroundContainer");
            if ("1".equals(aroundContainer)) {
                InstallAroundContainerService installAroundContainerService = new InstallAroundContainerService();
                JsonResponse jsonResponse = installAroundContainerService.installByContainer(taskId, serverName);
                // The container route counts a null response as success, just like a response that
                // reports success.
                isSuccess = jsonResponse == null || jsonResponse.isSuccess();
            } else if (PlatformConfigHelper.withJar) {
                isSuccess = installByJava(taskId, serverName);
            } else {
                isSuccess = installByAnsible(taskId, serverName);
            }

        }
        return isSuccess;
    }

    /**
     * Resolves a package path in the tools directory. It keeps the last listed entry whose name
     * contains the service name and otherwise falls back to the bare name. For "kafka" with an
     * entry "kafka_2.12.zip", the result is ECOLOGY_TOOLS + "kafka_2.12.zip".
     */
    public String getPackageName(String serverName) {
        File tools = new File(InstallConstant.ECOLOGY_TOOLS);
        String[] list = tools.list();
        String newFileName = serverName;
        if (list != null && list.length != 0) {
            for (String s : list) {
                if (s.contains(serverName)) {
                    newFileName = s;
                }
            }
        }
        return InstallConstant.ECOLOGY_TOOLS + newFileName;
    }


    /**
     * Installs filebeat on every planned machine of the task. It needs a kafka row for the broker
     * address and at least one microservice row for the log path. Each machine is attempted even
     * after a failure, and the result is false if any machine failed.
     */
    public boolean installFileBeat(String taskId) {
        writeLog("开始安装 filebeat taskid为[" + taskId + "]");
        //查询kafka的地址
        List<Map<String, Object>> list = MicroServerManager.getInstance().queryHostByServerNameAndType("kafka", taskId, "E10_ELK");
        if (list == null || list.size() == 0) {
            LogUtil.writeLog("filebeat", "", "未查询到kafka信息");
            return false;
        }
        // Only the first kafka row's host string is used; it may hold several comma-separated
        // brokers.
        String kafkaHost = (String) list.get(0).get("host");

        // The microservice source switches the same way saveServer does: task microservices
        // normally, all successfully installed servers when isInstallElk holds.
        List<Map<String, Object>> microMaps = MicroServerManager.getInstance().queryAllByTaskIdAndType(taskId, "E10_MICRO");
        if (isInstallElk(taskId)) {
            microMaps = ServerMachineManager.getInstance().getAllSuccess();
        }
        if (microMaps == null || microMaps.size() == 0) {
            LogUtil.writeLog("filebeat", "", "未查询到需要收集日志的微服务列表");

            return false;
        }
        String microInstallPath = null;
        // The first install path of a row other than weaver-im is taken; weaver-im rows are
        // skipped.
        for (Map<String, Object> microMap : microMaps) {
            String serverName = (String) microMap.get("server_name");
            if ("weaver-im".equals(serverName)) {
                continue;
            }
            microInstallPath = (String) microMap.get("install_path");
            LogUtil.writeLog("filebeat", "", "微服务安装位置" + microInstallPath);
            break;
        }
        if (StringUtils.isEmpty(microInstallPath)) {
            LogUtil.writeLog("filebeat", "", "微服务安装位置为空");
            return false;
        }
        // The raw path is normalised by getMicroInstallPath before it is passed to the script
        // install route.
        microInstallPath = getMicroInstallPath(microInstallPath);
        LogUtil.writeLog("filebeat", "", "微服务安装位置" + microInstallPath);

        List<Map<String, Object>> fileBeatMaps = MicroServerManager.getInstance().queryByServerNameAndTid("filebeat", taskId);

        if (fileBeatMaps == null || fileBeatMaps.size() == 0) {
            LogUtil.writeLog("filebeat", "", "未查询到需要安装的filebeat列表");
            return false;
        }
        boolean succ = true;
        // Rows without a machine id are logged and skipped and do not count as failures.
        for (Map<String, Object> fileBeatMap : fileBeatMaps) {
            String machineId = (String) fileBeatMap.get("machineId");
            if (StringUtils.isEmpty(machineId)) {
                LogUtil.writeLog("filebeat", "", "开始安装的filebeat 但machineId为空，退出");
                continue;
            }
            LogUtil.writeLog("filebeat", "", "开始安装" + machineId + "的filebeat");
            boolean b;
            // The Java route, installFileBeatForOneMachine, is taken when running with jar or with
            // containers; only the plain case uses the install.conf script route with the shared
            // path and kafka host.
            if (PlatformConfigHelper.withJar) {
                b = installFileBeatByMachineByJava(taskId, machineId);
            } else {
                String aroundContainer = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "aroundContainer");
                if ("1".equals(aroundContainer)) {
                    b = installFileBeatByMachineByJava(taskId, machineId);
                } else {
                    b = installFileBeatByMachine(taskId, machineId, microInstallPath, kafkaHost);
                }
            }
            if (!b) {
                succ = false;
            }
        }
        return succ;
    }

    /**
     * Script route for one machine. It marks the row as installing, unpacks the filebeat package
     * onto the machine, writes install.conf, runs the install shell, then sets the row to STARTED
     * or FAIL. It expects a filebeat row to exist for this task and machine.
     */
    private boolean installFileBeatByMachine(String taskId, String machineId, String microInstallPath, String kafkaHost) {
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTidAndSNameAndMid(taskId, "filebeat", machineId);
        Map<String, Object> map = maps.get(0);
        String id = (String) map.get("id");
        String installPath = (String) map.get("install_path");
        // The INSTALL status is written and pushed to the page before unpacking and again before
        // the shell runs, so the UI shows progress at both steps.
        MicroServerManager.getInstance().updateStatus(id, InstallStatus.INTSALL.getStatus());
        new InstallMicroService().getServersStatus(taskId, machineId, 3);

        // The package is unzipped for this machine; setFileBeatConfig then edits the install.conf
        // inside it.
        unZipPackage(InstallConstant.ECOLOGY_TOOLS, "filebeat", null, machineId, machineId);
        setFileBeatConfig(installPath, microInstallPath, kafkaHost, machineId);
        MicroServerManager.getInstance().updateStatus(id, InstallStatus.INTSALL.getStatus());
        new InstallMicroService().getServersStatus(taskId, machineId, 3);
        SendWsProcessor.getInstance().sendWebsocketHavePage(machineId,
                "环境检测通过，开始安装...");
        boolean result = installByShell(machineId, "filebeat", "msg", "filebeat", "filebeat");
        if(!result){
            MicroServerManager.getInstance().updateStatus(id, InstallStatus.FAIL.getStatus());
            SendWsProcessor.getInstance().sendWebsocketHavePageFail(machineId,
                    "filebeat项目安装失败");
            return false;
        }
        MicroServerManager.getInstance().updateStatus(id, InstallStatus.STARTED.getStatus());

        return true;
    }

    /**
     * Returns the remote user that later steps should run as. On a root login it creates the group
     * and user and sets a password through passwd --stdin; otherwise it returns the current login
     * name unchanged.
     */
    private static String createUser(String ip, String username, String group,String mark) {
        //检查是否是root用户
        String amI = XcShellUtils.whoAmI(ip);
        if (StringUtils.equals("root", amI)) {
            List<String> installMysqlCmd = Arrays.asList(
                    "groupadd " + group,
                    "useradd -g " + group + " " + username,
                    "echo '" + username + "123456'|passwd " + username + " --stdin"
            );
            for (String s : installMysqlCmd) {
                XcShellUtils.doLinuxShellRemote_Root(ip, s,mark);
            }
            return username;
        }
        return amI;
    }


    /**
     * Installs filebeat on one machine from the rows currently in use. It returns true without
     * doing anything when logstash or kafka is not installed, when filebeat there already has
     * status 4, or when no microservice path is on the machine. A missing filebeat row is created
     * by copying an existing filebeat row.
     */
    public boolean installFileBeatForOneMachine(String machineId) {
        List<weaver.monitor.rule.common.entity.ServerMachine> serverMachines = ServerMachineManager.getInstance().getAllInUse();
        Optional<weaver.monitor.rule.common.entity.ServerMachine> logstash = serverMachines.stream().filter(s -> "logstash".equals(s.getServerName())).findFirst();
        Optional<weaver.monitor.rule.common.entity.ServerMachine> kafka = serverMachines.stream().filter(s -> "kafka".equals(s.getServerName())).findFirst();
        // Without both logstash and kafka there is nowhere to ship logs, so this counts as
        // success.
        if (!logstash.isPresent() || !kafka.isPresent()) {
            LogUtil.writeLog("filebeat", "", "未安装elk无需安装filebeat");
            return true;
        }
        Optional<weaver.monitor.rule.common.entity.ServerMachine> filebeat = serverMachines.stream().filter(s -> "filebeat".equals(s.getServerName()) && StringUtils.equals(machineId, s.getMachineId())).findFirst();
        final String[] installPath = {"/opt/elk/filebeat"};
        // Status 4 is read as a finished install, the same value checkInstallElk uses to detect an
        // earlier install.
        if (filebeat.isPresent()) {
            if (filebeat.get().getStatus() == 4) {
                LogUtil.writeLog("filebeat", "", "filebeat已在" + machineId + "安装");
                return true;
            }
            installPath[0] = filebeat.get().getInstallPath();
            LogUtil.writeLog("filebeat", "", "filebeat已在" + machineId + "安装,但安装失败，继续安装");
        }else {
            // The first filebeat row found is reused as a template: it gets a new id and this
            // machine id and is inserted, so the new row keeps the template's install path and
            // other fields.
            Optional<weaver.monitor.rule.common.entity.ServerMachine> filebeatFindOne = serverMachines.stream().filter(s -> "filebeat".equals(s.getServerName())).findFirst();
            weaver.monitor.rule.common.entity.ServerMachine serverMachine = filebeatFindOne.get();
            installPath[0] = filebeatFindOne.get().getInstallPath();
            serverMachine.setId(UUID.randomUUID().toString().replace("-", ""));
            serverMachine.setMachineId(machineId);
            Boolean succ = ServerMachineManager.getInstance().insertServerMachine(serverMachine);
            if (!succ) {
                LogUtil.writeLog("filebeat", "", "数据保存失败");
                return false;
            }
            LogUtil.writeLog("filebeat", "", "filebeat数据保存成功");
        }
        if (CollectionUtils.isEmpty(serverMachines)) {
            LogUtil.writeLog("filebeat", "", machineId + "---未查询到数据");
        } else {
            LogUtil.writeLog("filebeat", "", machineId + "---过滤前所有在使用的数据" + JSONUtil.toJsonStr(serverMachines));
        }

        // Install paths of this machine's microservice rows, normalised by Paths.get and with
        // duplicates removed; each one becomes a filebeat input.
        List<String> microInstallPaths = serverMachines.stream().filter(s -> StringUtils.equals(s.getMachineId(), machineId) && StringUtils.equals(s.getServerType(), "E10_MICRO") && StringUtils.isNotBlank(s.getInstallPath())).map(s -> Paths.get(s.getInstallPath()).toString()).distinct().collect(Collectors.toList());
        if (CollectionUtils.isEmpty(microInstallPaths)) {
            LogUtil.writeLog("filebeat", "", "未查询到需要收集日志的微服务");
            return true;
        }
        String kafkaHost = serverMachines.stream().filter(s -> "kafka".equals(s.getServerName())).map(s -> MachineInfoManager.getInstance().getMachineInfoById(s.getMachineId()).getIp() + ":" + s.getServerPort()).distinct().collect(Collectors.joining(","));
        boolean succ = installFileBeatOnly(installPath[0], machineId, microInstallPaths, kafkaHost);
        LogUtil.writeLog("filebeat", "", "filebeat安装结果:" + (succ ? "成功" : "失败"));
        return succ;
    }


    /**
     * Builds and deploys filebeat on one host without ansible. It takes four heredoc templates
     * from install.sh, renders the config, the unit file and the start/stop/restart/uninstall
     * scripts locally, copies them with the arch-specific tarball to installPath, then starts the
     * process and checks for it, with a second root-level start if the first check fails.
     */
    public boolean installFileBeatOnly(String installPath, String machineId, List<String> microInstallPaths, String kafkaHost) {
        LogUtil.writeLog("filebeat", machineId, "开始安装filebeat");
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfo.getIp();

        // The remote login user; it decides the start script form, the file owner and the
        // User/Group lines in the unit file.
        String userName = XcShellUtils.whoAmI(ip);
        //安装脚本不存在时解压安装包
        String installSh = InstallConstant.PACKAGE_PATH + "filebeat" + File.separator + "install.sh";
        // The filebeat package is unpacked only when its install.sh is missing. The hutool unzip
        // is tried first, the system unzip command is the fallback, and only the first matching
        // archive is used.
        if (!new File(installSh).exists()) {
            for (File file : new File(InstallConstant.ECOLOGY_TOOLS).listFiles()) {
                if (file.isFile()) {
                    if (file.getName().contains("filebeat")) {
                        try {
                            ZipUtil.unzip(file,new File(InstallConstant.PACKAGE_PATH));
                            LogUtil.writeLog("filebeat", "", "解压成功");
                            break;
                        } catch (Exception e) {
                            LogUtil.writeLog("filebeat", "", file.getAbsolutePath() + "文件解压失败" + XcUtils.getExceptionString(e));
                            XcShellUtils.doLinuxShellLocal("unzip -o " + InstallConstant.ECOLOGY_TOOLS + file.getName() + " -d " + InstallConstant.PACKAGE_PATH);
                            break;
                        }
                    }
                }
            }
        }



        // A per-machine scratch directory, filebeat<machineId>, keeps files rendered for different
        // hosts apart.
        String configDir = InstallConstant.PACKAGE_PATH + "filebeat" + File.separator + "filebeat" + machineId;
        new File(configDir).mkdirs();
        ArrayList<String> install_sh = new ArrayList<>();
        try {
            install_sh = XcUtils.getListByLine(installSh);
        } catch (Exception e) {
            LogUtil.writeLog("filebeat", machineId, "读取安装脚本失败" + XcUtils.getExceptionString(e));
            return false;
        }
        ArrayList<Integer> indexs = new ArrayList<>();
        // Every line containing "EOF" marks a heredoc boundary; the templates are the lines
        // between consecutive pairs of markers.
        for (int i = 0; i < install_sh.size(); i++) {
            if (install_sh.get(i).contains("EOF")) {
                indexs.add(i);
            }
        }
        // Exactly eight markers are required, giving four pairs. Any other count means the script
        // layout differs, and the install stops instead of cutting the templates wrongly.
        if (indexs.size() != 8) {
            LogUtil.writeLog("filebeat", machineId, "安装脚本存在新版本");
            return false;
        }
        // Pair 0–1 is the per-service input block, 2–3 is the config tail with the kafka output,
        // 4–5 is the systemd unit, and 6–7 is the uninstall script.
        StringBuilder filebeat_oa_Template_start = new StringBuilder();
        StringBuilder filebeat_oa_Template_end = new StringBuilder();
        StringBuilder filebeat_service_Template = new StringBuilder();
        StringBuilder uninstall_Template = new StringBuilder();
        String line = System.getProperty("line.separator");

        for (int i = indexs.get(0) + 1; i < indexs.get(1); i++) {
            filebeat_oa_Template_start.append(install_sh.get(i));
            if (i != indexs.get(1) - 1) {
                filebeat_oa_Template_start.append(line);
            }
        }
        for (int i = indexs.get(2) + 1; i < indexs.get(3); i++) {
            filebeat_oa_Template_end.append(install_sh.get(i));
            if (i != indexs.get(3) - 1) {
                filebeat_oa_Template_end.append(line);
            }
        }

        for (int i = indexs.get(4) + 1; i < indexs.get(5); i++) {
            filebeat_service_Template.append(install_sh.get(i));
            if (i != indexs.get(5) - 1) {
                filebeat_service_Template.append(line);
            }
        }
        for (int i = indexs.get(6) + 1; i < indexs.get(7); i++) {
            uninstall_Template.append(install_sh.get(i));
            if (i != indexs.get(7) - 1) {
                uninstall_Template.append(line);
            }
        }
        String hostname = "filebeat" + ip.replace(".", "");
        String hostStr = ip + " " + hostname;
        if (!XcShellUtils.doLinuxShellRemote_Root(ip, "cat /etc/hosts").contains(hostStr)) {
            XcShellUtils.doLinuxShellRemote_Root(ip, "echo '' >> /etc/hosts");
            XcShellUtils.doLinuxShellRemote_Root(ip, "echo \"" + hostStr + "\" >> /etc/hosts");
        }

        // The config starts with the filebeat inputs header; one rendered input block follows for
        // each accepted service directory.
        StringBuilder filebeat_oa = new StringBuilder();
        filebeat_oa.append("filebeat:" + line);
        filebeat_oa.append("  inputs:" + line);

        HashMap<String, String> logPath = new HashMap<>();
        // Paths are deduplicated by absolute path. Only directories matching the server path
        // constant, "E10/ins", the middleware domain fragment or "gateway" produce an input; all
        // others are skipped.
        for (String install_path : microInstallPaths) {
            File file = new File(install_path);
            if (logPath.containsKey(file.getAbsolutePath())) {
                continue;
            }
            logPath.put(file.getAbsolutePath(), "");
            if (!(install_path.contains(InstallConstant.SERVERPATH)
                    || install_path.contains("E10/ins")
                    || install_path.contains(MiddlewareContext.getDomainDirFragment())
                    || install_path.contains("gateway"))
            ) {
                continue;
            }

            // Template placeholders are filled with the service's absolute path, its last path
            // segment as app_name, the host name and the ip. For /opt/ins/gateway the app_name is
            // "gateway".
            String replace = filebeat_oa_Template_start.toString()
                    .replace("$E10_DIR/$i", file.getAbsolutePath())
                    .replace("$i/$j", file.getAbsolutePath())
                    .replace("app_name: $i", "app_name: " + file.getName())
                    .replace("app_name: $j", "app_name: " + file.getName())
                    .replace("$HostName", hostname)
                    .replace("$DefaultIP", ip);
            // Without Tomcat the collected log file name changes from catalina.out to server.log.
            if (!PlatformConfigHelper.isTomcat()) {
                replace = replace.replace("catalina.out", "server.log");
            }
            filebeat_oa.append(replace + line);
        }

        // Each broker is wrapped in double quotes for the YAML list, so a:9092,b:9092 becomes
        // "a:9092","b:9092".
        String[] kafkaHosts = kafkaHost.split(",");
        for (int i = 0; i < kafkaHosts.length; i++) {
            kafkaHosts[i] = "\"" + kafkaHosts[i] + "\"";
        }
        String kafka = String.join(",", kafkaHosts);
        // The command starts filebeat in the background with its home, config, data and log paths
        // all under installPath, and discards its output.
        String script = "nohup >/dev/null 2>&1 " + installPath + "/filebeat -c " + installPath + "/filebeat_oa.yml --path.home " + installPath + " --path.config " + installPath + " --path.data " + installPath + "/data --path.logs " + installPath + "/log &";
        String start = "";
        // For a root login only root may run start.sh. For another login, root switches to that
        // user through a heredoc, that user runs the command directly, and anyone else gets a
        // permission message.
        if ("root".equals(userName)) {
            start = "#!/bin/bash\nif [ `whoami` = root ];then\n" + script + "\nelse\n echo \"No permission to execute,use root\"\nfi\n";
        } else {
            start = "#!/bin/bash\nif [ `whoami` = root ];then\nsu " + userName + "<<EOF\n" + script + "\nEOF\nelif [ `whoami` = " + userName + " ];then\n" + script + "\nelse\n echo \"No permission to execute,use " + userName + "\"\nfi\n";
        }
        // Stop kills every process whose ps line contains installPath, so it also matches anything
        // else started from that directory; restart is simply stop followed by start.
        String stop = "ps -ef | grep " + installPath + " | grep -v grep | awk '{print $2}' |xargs kill -9 \n";
        String restart = stop + start;

        // The tail template gets the quoted broker list, and escaped dollars from the heredoc are
        // turned back into literal dollars.
        filebeat_oa.append(filebeat_oa_Template_end.toString().replace("$KAFKA_IP",kafka).replace("\\$","$"));
        try {
            XcUtils.writeContent2File(configDir + File.separator + "filebeat_oa.yml", filebeat_oa.toString());
            XcUtils.writeContent2File(configDir + File.separator + "uninstall.sh", uninstall_Template.toString().replace("$INSTALL_DIR", installPath));
            XcUtils.writeContent2File(configDir + File.separator + "filebeat.service", filebeat_service_Template.toString().replace("$INSTALL_DIR", installPath));
            XcUtils.writeContent2File(configDir + File.separator + "start.sh", start);
            XcUtils.writeContent2File(configDir + File.separator + "stop.sh", stop);
            XcUtils.writeContent2File(configDir + File.separator + "restart.sh", restart);
        } catch (IOException e) {
            LogUtil.writeLog("filebeat", machineId, "生成脚本失败" + XcUtils.getExceptionString(e));
        }
        // A User= and Group= line for the login user is inserted right after the first
        // Restart=always line, so systemd runs filebeat as the owner of installPath.
        ArrayList<String> filebeatService = XcUtils.getListByLine(configDir + File.separator + "filebeat.service");
        for (int i = 0; i < filebeatService.size(); i++) {
            if (filebeatService.get(i).contains("Restart=always")) {
                filebeatService.addAll(i + 1, Arrays.asList("User=" + userName, "Group=" + userName));
                try {
                    XcUtils.writeContent2File(configDir + File.separator + "filebeat.service", filebeatService);
                } catch (IOException e) {
                    LogUtil.writeLog("filebeat", machineId, "修改filebeat.service失败");
                    return false;
                }
                break;
            }
        }


        // The finished unit file is handed to MiddlewareContext.SaveServiceFile for this machine
        // under the name filebeat.service.
        MiddlewareContext.SaveServiceFile(configDir + File.separator + "filebeat.service", machineInfo, "filebeat.service");

        // Any running instance is stopped and the old data directory is renamed with a
        // yyyyMMddHHmmss suffix, so the new process starts with empty state.
        XcShellUtils.doLinuxShellRemote(ip, installPath + "/stop.sh");
        XcShellUtils.doLinuxShellRemote(ip, "mv " + installPath + "/data " + installPath + "/data" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));


        //准备安装包
        String fileBeatPath = InstallConstant.PACKAGE_PATH + "filebeat" + File.separator;

        if (!new File(fileBeatPath).exists()) {
            XcShellUtils.doLinuxShellLocal("unzip -o " + InstallConstant.ECOLOGY_TOOLS + "filebeat-7.1.1.zip -d " + InstallConstant.PACKAGE_PATH);
        }
        // The tarball is picked by CPU architecture: x86_64, else loongarch64 through
        // MiddlewareContext.isLoongarch64, with arm64 for every other host.
        String arch = MiddlewareContext.getArch(ip);
        String packageName = "";
        if (arch.contains("x86_64")) {
            packageName = "filebeat-7.17.21-linux-x86_64.tar.gz";
        } else if (MiddlewareContext.isLoongarch64(ip)) {
            packageName = "filebeat-7.13.0-linux-loong64.tar.gz";

        } else {
            packageName = "filebeat-8.4.3-linux-arm64.tar.gz";
        }

        String sourcePath = fileBeatPath + packageName;
        if (!XcUtils.fileExist(sourcePath)) {
            LogUtil.writeLog("filebeat", machineId, "未找到安装包" + sourcePath);
            return false;
        }

        // The tarball is copied into installPath and unpacked there with its top directory
        // stripped, so the binary lands directly in installPath.
        XcShellUtils.sendFileRemote(ip, sourcePath, installPath);
        XcShellUtils.doLinuxShellRemote(ip, "tar -zxvf " + installPath + File.separator + packageName + " --strip-components 1 -C " + installPath);

        // The six rendered files are copied over the unpacked package, replacing any files with
        // the same names.
        List<String> needToSend = Arrays.asList("filebeat_oa.yml", "filebeat.service", "start.sh", "stop.sh", "restart.sh", "uninstall.sh");
        for (String fileName : needToSend) {
            XcShellUtils.sendFileRemote(ip, configDir + File.separator + fileName, installPath);
        }
        // 调整文件夹权限
        ArrayList<String> cmds = new ArrayList<>();
        // Commands run in order as one batch: open permissions, hand ownership to the login user,
        // remove group and other write access from the config, then start.
        cmds.add("chmod -R 777 " + installPath);
        cmds.add("chown -R " + userName + ":" + userName + " " + installPath);
        cmds.add("chmod go-w " + installPath + "/filebeat_oa.yml");

        cmds.add(installPath + "/start.sh");

        boolean success = XcShellUtils.doLinuxShellBatch(ip, cmds);
        if (!success) {
            LogUtil.writeLog("filebeat", machineId, "filebeat项目安装失败...");
            SendWsProcessor.getInstance().sendWebsocketHavePageFail(machineId,
                    "filebeat项目安装失败");
            return false;
        }

        // Startup is checked by counting processes that mention installPath; any output not
        // starting with "0" counts as running.
        Boolean result = XcUtils.startServerSuccess(() -> {
            String line2 = XcShellUtils.doLinuxShellRemote(ip, "ps -ef | grep " + installPath + "|grep -v grep|wc -l");
            if (!line2.startsWith("0")) {
                return true;
            }
            return false;
        }, "filebeat", machineId);
        // On a failed start the parent directory is given to the login user, systemd is reloaded
        // and start.sh is rerun as root, followed by one more process check before the install is
        // reported as failed.
        if (!result) {
            String parent = Paths.get(installPath).getParent().toString();
            XcShellUtils.doLinuxShellRemote2(ip, "chown " + userName + ":" + userName + " " + parent);
            LogUtil.writeLog("filebeat", machineId, "给上层赋权" + parent);
            success = XcShellUtils.doLinuxShellByJava_Root(ip, "systemctl daemon-reload;" + installPath + "/start.sh").isSuccess();
            if (!XcUtils.startServerSuccess(() -> {
                String line2 = XcShellUtils.doLinuxShellRemote(ip, "ps -ef | grep " + installPath + "|grep -v grep|wc -l");
                if (!line2.startsWith("0")) {
                    return true;
                }
                return false;
            }, "filebeat", machineId)) {
                LogUtil.writeLog("filebeat", machineId, "filebeat项目安装失败");
                SendWsProcessor.getInstance().sendWebsocketHavePageFail(machineId,
                        "filebeat项目安装失败");
                return false;
            }
        }
        LogUtil.writeLog("filebeat", machineId, "启动成功");

        return true;
    }


    /**
     * Java route for a task's filebeat row: it sets the row to INSTALL, pushes the status,
     * delegates to installFileBeatForOneMachine and then sets STARTED or FAIL from its result. It
     * expects a filebeat row for this task and machine.
     */
    private boolean installFileBeatByMachineByJava(String taskId, String machineId) {
        LogUtil.writeLog("filebeat", "", "开始安装filebeat");
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTidAndSNameAndMid(taskId, "filebeat", machineId);
        Map<String, Object> map = maps.get(0);
        String id = (String) map.get("id");
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfo.getIp();
        LogUtil.writeLog("filebeat", "", "开始安装" + ip + "filebeat");

        MicroServerManager.getInstance().updateStatus(id, InstallStatus.INTSALL.getStatus());
        new InstallMicroService().getServersStatus(taskId, machineId, 3);
        boolean succ = installFileBeatForOneMachine(machineId);

        if (succ) {
            MicroServerManager.getInstance().updateStatus(id, InstallStatus.STARTED.getStatus());
            return true;
        } else {
            MicroServerManager.getInstance().updateStatus(id, InstallStatus.FAIL.getStatus());
            return false;
        }
    }

    /**
     * Writes INSTALL_DIR, E10_DIR and KAFKA_IP into the filebeat install.conf. The local package
     * copy is used on the master monitor machine and the per-machine package path everywhere else.
     */
    private void setFileBeatConfig(String installPath, String E10Path, String kafkaHost, String machineId) {
        //打开config配置文件，设置相关信息

        boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        String configPath;
        if (isMonitorMaster) {
            configPath = InstallConstant.PACKAGE_PATH + "filebeat" + File.separator + "install.conf";
        } else {
            configPath = getPackagePath(machineId) + "filebeat" + File.separator + "install.conf";
        }
        Map<String, Object> propMap = new HashMap<>();
        propMap.put("INSTALL_DIR", installPath);
        propMap.put("E10_DIR", E10Path);
        // Brokers are wrapped in backslash-escaped quotes, so "h1:9092,h2:9092" is stored as
        // \"h1:9092\",\"h2:9092\".
        String[] split = kafkaHost.split(",");
        List<String> strings = new ArrayList<>();
        for (String s : split) {
            s = "\\\"" + s + "\\\"";
            strings.add(s);
        }
        propMap.put("KAFKA_IP", String.join(",", strings));
        putProperties(machineId, configPath, propMap);
    }

    /**
     * java安装
     *
     * @param taskId
     * @param serverName
     */

    public boolean installByJava(String taskId, String serverName) {
        // Rows are grouped by service name, so one map can carry comma-joined values from several
        // hosts.
        List<Map<String, Object>> list = MicroServerManager.getInstance().queryByTaskIdAndTypeGroupByName(taskId, serverName, "E10_ELK");
        // With no planned row for the service there is nothing to install, and this counts as
        // success.
        if (list == null || list.size() == 0) {
            return true;
        }
        Map<String, Object> map = list.get(0);
        setServerConfig(map, taskId, serverName);
        boolean b = new InstallAroundService().excuteInstallAroundServerbyJava(map, taskId);
        if (!b) {
            return false;
        }
        return true;
    }

    /**
     * ansible安装
     *
     * @param taskId
     * @param serverName
     */
    public boolean installByAnsible(String taskId, String serverName) {
        // Ansible route; as in installByJava, a missing row counts as success, and the first
        // grouped row supplies the path, the comma-joined machine ids and the row ids.
        List<Map<String, Object>> list = MicroServerManager.getInstance().queryByTaskIdAndTypeGroupByName(taskId, serverName, "E10_ELK");


        if (list == null || list.size() == 0) {
            return true;
        }
        Map<String, Object> map = list.get(0);
        String installPath = (String) list.get(0).get("install_path");
        String machineId = (String) list.get(0).get("machineId");
        String id = (String) list.get(0).get("id");

        // The return value of setServerConfig is not checked; the playbook runs next either way.
        setServerConfig(map, taskId, serverName);
        boolean b = excuteInstallAroundServer(serverName, machineId, taskId, id, installPath);
        if (!b) {
            return false;
        }
        return true;
    }

    /**
     * Creates and opens permissions on the parent of installPath on every machine, runs the
     * service's playbook and sets every comma-separated row id to STARTED or FAIL. It then
     * refreshes the task status and logs the elapsed milliseconds.
     */
    public boolean excuteInstallAroundServer(String serverName, String machineId, String taskId, String id, String installPath) {
        long start = System.currentTimeMillis();

        File installFile = new File(installPath);

        // machineId may be a comma-joined list, so the directory is prepared on each machine.
        boolean chmod = mkdirchmodPath(machineId.split(","), installFile.getParent());
        if (!chmod) {
            SendWsProcessor.getInstance().sendWebsocketHavePageFail(machineId,
                    "周边服务目录赋权失败,路径：" + installFile.getParent());
            return false;
        }

        // The ansible output type is switched to default before the run; excuteAansible switches
        // it back to JSON in its finally block.
        AnsibleUtil.ansibleType2Default();
        String installShell = "ansible-playbook -i hosts " + serverName + ".yml";
        String reloadConfig = "systemctl daemon-reload ";

        // The playbook runs inside ansible-<serverName>, where setAroundConfig wrote the hosts
        // file and vars.
        boolean success = excuteAansible(installShell, ansiblePath + serverName, machineId, reloadConfig, "ansible-" + serverName);
        InstallMicroService installMicroService = new InstallMicroService();

        if (success) {

            String[] split = id.split(",");
            for (String s : split) {
                MicroServerManager.getInstance().updateStatus(s, InstallStatus.STARTED.getStatus());
            }
            installMicroService.getServersStatus(taskId, 3);
        } else {

            String[] split = id.split(",");
            for (String s : split) {
                MicroServerManager.getInstance().updateStatus(s, InstallStatus.FAIL.getStatus());
            }
            installMicroService.getServersStatus(taskId, 3);
            SendWsProcessor.getInstance().sendWebsocketHavePageFail(machineId,
                    "执行安装脚本异常,服务名：" + serverName);

        }
        long time = System.currentTimeMillis() - start;
        logger.error("安装服务 {} 耗时： {} 毫秒,安装结果：{}", serverName, time, success);
        return success;
    }


    /**
     * Runs systemctl daemon-reload and then the playbook in the given directory and reads the
     * playbook's output. Empty output or any exception counts as failure, and the ansible output
     * type is reset to JSON on every exit.
     */
    private boolean excuteAansible(String shell, String ansiblePath, String targetPage, String reload, String mark) {
        boolean success = true;

        try {

            UtilShell.getInstance().doLinuxShellScrollByStrings(reload,
                    new File(ansiblePath), targetPage);

            String result = UtilShell.getInstance().doLinuxShellScrollByStrings(shell,
                    new File(ansiblePath), targetPage, "", System.lineSeparator(), mark);


            // Each line is split on whitespace, and every key=value field whose text contains
            // failed or unreachable is checked. The recap "ok=5 changed=1 unreachable=0 failed=1"
            // yields false because of failed=1.
            String[] results = result.split(System.lineSeparator());
            if (results == null || results.length == 0 || (results.length == 1 && org.apache.commons.lang.StringUtils.isEmpty(results[0]))) {
                return false;
            }
            for (String string : results) {
                String[] fields = string.split("\\s");
                for (String field : fields) {
                    if (field.contains("failed") || field.contains("unreachable")) {
                        String[] pair = field.split("=");
                        if (pair.length != 2) {
                            continue;
                        }
                        String failed = pair[1];
                        if ("0".equals(failed)) {
                            continue;
                        }
                        //代表失败了
                        success = false;
                    }
                }
            }

        } catch (Exception e) {
            return false;
        } finally {
            // Runs on success, failure and exception alike, so the ansible output type never stays
            // at default after this call.
            AnsibleUtil.ansibleType2Json();
        }
        return success;
    }


    /**
     * @param serverName
     */
    private void setAnsibleHosts(String serverName, List<String> ips) {
        // An empty host list leaves any hosts file from an earlier run unchanged.
        if (ips == null || ips.size() == 0) {
            return;
        }
        AnsibleUtil.buildMiddlewareHost(serverName, ansiblePath + serverName, ips);
    }


    /**
     * Prepares one service for its install. It marks the service INSTALL, unzips ansible-<server>
     * locally, transfers the package when running with jar, and writes the hosts file and vars. It
     * returns true without work for an empty map or ip, and false, after a websocket failure
     * message, on any exception.
     */
    public boolean setServerConfig(Map<String, Object> map, String taskId, String serverName) {
        if (map == null || map.size() == 0) {
            return true;
        }
        String ip = (String) map.get("ip");
        String installPath = (String) map.get("install_path");
        String serverPort = (String) map.get("server_port");
        String machineId = (String) map.get("machineId");

        // The ip field may be comma-joined, because rows are grouped by service name; each entry
        // becomes one ansible host.
        String[] ipList = ip.split(",");
        List<String> ips = new ArrayList<String>(Arrays.asList(ipList));

        if (StringUtils.isEmpty(ip)) {
            return true;
        }

        try {
            //更改该服务状态
            MicroServerManager.getInstance().updateStatusByServerName(InstallStatus.INTSALL.getStatus(), serverName, taskId, "E10_ELK");
            //解压安装包

            unzipPackageLocal(InstallConstant.ECOLOGY_TOOLS, "ansible-" + serverName, InstallConstant.PACKAGE_PATH);
            if (PlatformConfigHelper.withJar) {
                new InstallAroundService().XCTransPackage(ip, InstallConstant.ECOLOGY_TOOLS, serverName, installPath);
            }
            setAroundConfig(taskId, ips, serverName, serverPort, installPath);
            return true;
        } catch (Exception e) {
            SendWsProcessor.getInstance().sendWebsocketHavePageFail(machineId, "周边服务配置出错,服务名：" + serverName);
            writeLog("周边服务配置出错,服务名：" + serverName);
            return false;
        }

    }


    /**
     * 配置配置文件
     *
     * @param taskId
     * @param ips
     * @param serverName
     * @param serverPort
     * @param installPath
     */
    public void setAroundConfig(String taskId, List<String> ips, String serverName, String serverPort, String installPath) {
        // Writes the hosts file and merges service-specific vars into <server>.yml. Services not
        // in the switch, and kafka when no zookeeper row exists, leave the playbook unchanged. A
        // wait_timeout var is added when ELKServerEnum defines one.
        List<String> hostList = new ArrayList<>(ips);

        setAnsibleHosts(serverName, hostList);
        //配置ansible的配置文件
        String configPath = ansiblePath + serverName + File.separator + serverName + ".yml";
        LinkedHashMap<String, Object> varsProp = new LinkedHashMap<>();
        // Each case builds its vars from the same ips, path and port; kafka, elasticsearch,
        // logstash and kibana also read other rows or config of the task.
        switch (serverName) {
            case "zookeeper":
                varsProp =

                        getZookeeperVars(ips, installPath, serverPort);

                break;
            case "kafka":
                varsProp = getkafkaVars(ips, installPath, serverPort, taskId);
                break;
            case "elasticsearch":
                varsProp = getElasticsearchVars(installPath, serverPort, ips, taskId);
                break;
            case "logstash":
                varsProp = getLogstashVars(installPath, serverPort, taskId);
                break;
            case "kibana":
                varsProp = getKibanaVars(installPath, serverPort, taskId);
                break;

        }
        if (varsProp == null || varsProp.size() == 0) {
            return;
        }
        Integer timeOut = ELKServerEnum.getTimeout(serverName);
        if (timeOut != null) {
            varsProp.put("wait_timeout", timeOut);
        }
        setPropVars(configPath, varsProp);
    }


    /**
     * Keeps a single supporting-service record per type: every existing record of that type is
     * deleted before the new one is saved.
     */
    @Override
    public void saveAroundServer(String serverName, String ip, String machineId, String port, String installPath, String taskId) {
        AroundServerManager.getInstance().deleteByType(serverName);
        AroundServer aroundServer = new AroundServer();
        String id = UUID.randomUUID().toString().replace("-", "");
        aroundServer.setId(id);
        aroundServer.setIp(ip);
        aroundServer.setMachineId(machineId);
        aroundServer.setPort(port);
        aroundServer.setInstallDir(installPath);
        aroundServer.setType(serverName);
        aroundServer.setTaskId(taskId);
        AroundServerManager.getInstance().save(aroundServer);
    }

    /**
     * 将变量合并写入ansible配置文件的vars中
     *
     * @param configPath
     * @param vars
     */
    public void setPropVars(String configPath, LinkedHashMap<String, Object> vars) {
        // Merges vars into a playbook only when the file exists and holds exactly one play. A vars
        // list of maps is flattened in order and a vars map is used directly; the given vars
        // override existing keys. For example, existing INSTALL_PORT 2181 with new INSTALL_PORT
        // 2182 gives 2182.
        File file = new File(configPath);
        if (!file.exists()) {
            return;
        }
        // The playbook is read as a YAML list of plays.
        List<LinkedHashMap> propList = (List<LinkedHashMap>) YamlUtil.getObject(file);

        if (propList == null || propList.size() == 0) {
            return;
        }
        // With more than one play the vars are not merged, but the file is still dumped again and
        // its quotes removed below.
        if (propList.size() == 1) {

            Object varsMap = propList.get(0).get("vars");
            LinkedHashMap<String, Object> propMap = new LinkedHashMap<>();
            if (varsMap instanceof ArrayList) {
                List<Map<String, Object>> varsmapList = (List<Map<String, Object>>) varsMap;
                for (Map<String, Object> map : varsmapList) {
                    propMap.putAll(map);
                }

            }
            if (varsMap instanceof Map) {
                propMap = (LinkedHashMap) varsMap;
            }
            propMap.putAll(vars);
            propList.get(0).put("vars", propMap);
        }
        try {
            YamlUtil.dumpYaml(configPath, propList);
            String read = FileUtil.read(configPath);
            // Every single quote the YAML dump adds is stripped. Values that need quoting are
            // built with literal double quotes, for example logstash_kafka_hosts, so they reach
            // the file in double quotes.
            String replace = read.replace("'", "");
            FileUtil.write(configPath, replace);
        } catch (IOException e) {
        }
    }


    /**
     * 获取Zookeeper集群配置文件变量
     *
     * @param ips
     * @param installDir
     * @param installPort
     * @return
     */
    private LinkedHashMap<String, Object> getZookeeperVars(List<String> ips, String installDir, String installPort) {

        // Zookeeper vars: JDK home, optional path and port, plus server, leader and election ports
        // from LinuxOP.getSamePort for all hosts, each seeded with its PortConstant value plus
        // 105.
        LinkedHashMap<String, Object> propMap = new LinkedHashMap<>();
        propMap.put("JAVA_HOME", getJDKHost());
        if (StringUtils.isNotEmpty(installDir)) {
            propMap.put("INSTALL_DIR", installDir);
        }

        if (StringUtils.isNotEmpty(installPort)) {
            propMap.put("INSTALL_PORT", installPort);
        }

        int serverPort = LinuxOP.getSamePort(PortConstant.ZOOKEEPER_SERVER_PORT_VAL + 105, ips);
        propMap.put("zookeeper_server_port", serverPort);
        int leaderPort = LinuxOP.getSamePort(PortConstant.ZOOKEEPER_LEADER_PORT_VAL + 105, ips);
        propMap.put("zookeeper_leader_port", leaderPort);
        int electionPort = LinuxOP.getSamePort(PortConstant.ZOOKEEPER_ELECTION_PORT_VAL + 105, ips);
        propMap.put("zookeeper_election_port", electionPort);


        return propMap;
    }


    /**
     * 获取kafka集群配置文件变量
     *
     * @param ips
     * @param installDir
     * @param installPort
     * @return
     */
    private LinkedHashMap<String, Object> getkafkaVars(List<String> ips, String installDir, String installPort, String taskId) {
        // Kafka vars need the zookeeper host list of the task. If the first zookeeper row is
        // empty, null is returned and setAroundConfig writes nothing; the zookeeper ports are
        // derived the same way as in getZookeeperVars.
        LinkedHashMap<String, Object> propMap = new LinkedHashMap<>();
        StringBuilder zookeeperHost = new StringBuilder();

        // The first zookeeper row is read directly, so at least one zookeeper row must exist when
        // kafka is configured.
        List<Map<String, Object>> result = MicroServerManager.getInstance().queryHostByServerNameAndType("zookeeper", taskId, "E10_ELK");
        Map<String, Object> objectMap = result.get(0);
        if (objectMap == null || objectMap.size() == 0) {
            return null;
        }
        propMap.put("JAVA_HOME", getJDKHost());
        if (StringUtils.isNotEmpty(installDir)) {
            propMap.put("INSTALL_DIR", installDir);
        }

        if (StringUtils.isNotEmpty(installPort)) {
            propMap.put("INSTALL_PORT", installPort);
        }
        String host = (String) objectMap.get("host");
        if (StringUtils.isNotEmpty(host)) {
            propMap.put("kafka_zookeeper_connect", host);
        }
        int serverPort = LinuxOP.getSamePort(PortConstant.ZOOKEEPER_SERVER_PORT_VAL + 105, ips);
        propMap.put("zookeeper_server_port", serverPort);
        int leaderPort = LinuxOP.getSamePort(PortConstant.ZOOKEEPER_LEADER_PORT_VAL + 105, ips);
        propMap.put("zookeeper_leader_port", leaderPort);
        int electionPort = LinuxOP.getSamePort(PortConstant.ZOOKEEPER_ELECTION_PORT_VAL + 105, ips);
        propMap.put("zookeeper_election_port", electionPort);

        return propMap;
    }


    /**
     * 获取elasticsearch集群配置文件变量
     *
     * @param installDir
     * @param installPort
     * @return
     */
    private LinkedHashMap<String, Object> getElasticsearchVars(String installDir, String installPort, List<String> ips, String taskId) {
        // Elasticsearch vars: path, port and an election port from getSamePort when it returns
        // one. A password for elasticsearch is also fetched, stored in the task config and set as
        // admin_password.
        LinkedHashMap<String, Object> propMap = new LinkedHashMap<>();
        if (StringUtils.isNotEmpty(installDir)) {
            propMap.put("INSTALL_DIR", installDir);
        }

        if (StringUtils.isNotEmpty(installPort)) {
            propMap.put("INSTALL_PORT", installPort);
        }

        Integer port = getSamePort(PortConstant.ES_ELECTION_PORT_VAL + 105, ips);
        if (port != null) {
            propMap.put("es_election_port", port);
        }
        // The password is stored as elk_es_password; getLogstashVars and updateNacosConfig read it
        // later, so elasticsearch must be configured before them.
        String password = getPassWordByType("elasticsearch");//保存es密码
        InstallConfigUtil.updateConfig(taskId,"elk_es_password",password);
        propMap.put("admin_password", password);

        // An EsAuthCheck value of "2" turns off xpack in the playbook vars.
        if ("2".equals(StartMigrationService.getEsAuthCheck())) {
            //关闭xpack
            propMap.put("is_open_xpack", false);
        }
        return propMap;
    }


    /**
     * 获取logstash配置文件变量
     *
     * @param installDir
     * @param installPort
     * @return
     */
    private LinkedHashMap<String, Object> getLogstashVars(String installDir, String installPort, String taskId) {
        // Logstash vars: path, port and JDK home, elasticsearch hosts as a YAML list, kafka hosts
        // as one double-quoted string, and a quoted username and password when the task config
        // holds an elasticsearch password.
        LinkedHashMap<String, Object> propMap = new LinkedHashMap<>();
        if (StringUtils.isNotEmpty(installDir)) {
            propMap.put("INSTALL_DIR", installDir);
        }

        if (StringUtils.isNotEmpty(installPort)) {
            propMap.put("INSTALL_PORT", installPort);
        }
        propMap.put("JAVA_HOME", getJDKHost());


        List<Map<String, Object>> esMaps = MicroServerManager.getInstance().queryHostByServerNameAndType("elasticsearch", taskId, "E10_ELK");
        if (esMaps != null && esMaps.size() != 0) {
            Map<String, Object> objectMap = esMaps.get(0);
            String host = (String) objectMap.get("host");
            if (StringUtils.isNotEmpty(host)) {
                String[] split = host.split(",");
                List<String> list = Arrays.asList(split);
                propMap.put("logstash_elasticsearch_hosts", list);
            }
        }

        List<Map<String, Object>> kafkaMaps = MicroServerManager.getInstance().queryHostByServerNameAndType("kafka", taskId, "E10_ELK");
        if (kafkaMaps != null && kafkaMaps.size() != 0) {
            Map<String, Object> objectMap2 = kafkaMaps.get(0);

            // The whole comma-joined kafka host string is wrapped in one pair of double quotes,
            // for example "a:9092,b:9092".
            propMap.put("logstash_kafka_hosts", "\"" + objectMap2.get("host") + "\"");
        }
        //有密码则配置密码
        String esPassword = InstallConfigUtil.getConfig(taskId, "elk_es_password");
        if (StringUtils.isNotBlank(esPassword)) {
            //有密码则添加密码
            propMap.put("logstash_elasticsearch_username", "\"weaver\"");
            propMap.put("logstash_elasticsearch_password", "\"" + esPassword + "\"");
        }

        return propMap;
    }


    /**
     * 获取kibana配置文件变量
     *
     * @param installDir
     * @param installPort
     * @return
     */
    private LinkedHashMap<String, Object> getKibanaVars(String installDir, String installPort, String taskId) {
        // Kibana vars: path, port, JDK home and the elasticsearch hosts split into a list; the
        // host key is set only when an elasticsearch row with a host exists.
        LinkedHashMap<String, Object> propMap = new LinkedHashMap<>();
        if (StringUtils.isNotEmpty(installDir)) {
            propMap.put("INSTALL_DIR", installDir);
        }

        if (StringUtils.isNotEmpty(installPort)) {
            propMap.put("INSTALL_PORT", installPort);
        }
        propMap.put("JAVA_HOME", getJDKHost());
        List<Map<String, Object>> esMaps = MicroServerManager.getInstance().queryHostByServerNameAndType("elasticsearch", taskId, "E10_ELK");
        if (esMaps != null && esMaps.size() != 0) {
            Map<String, Object> objectMap = esMaps.get(0);
            String host = (String) objectMap.get("host");

            if (StringUtils.isNotEmpty(host)) {
                String[] split = host.split(",");
                List<String> list = Arrays.asList(split);
                propMap.put("kibana_elasticsearch_hosts", list);
            }
        }

        return propMap;
    }

    /**
     * Machine picker for the current task: free machines when ELK was chosen, otherwise every
     * enabled machine, both paged by keyword.
     */
    public PageInfo getFreeMachine(String keyWord, Integer page, Integer size) {
        String currentTaskId = MicroServerManager.getInstance().getCurrentTaskId();
        if (checkELK(currentTaskId)) {
            return MachineInfoManager.getInstance().getFreeMachineInfo(keyWord, page, size, currentTaskId);
        }
        return MachineInfoManager.getInstance().getEnableMachineInfo(keyWord, page, size);
    }

    /**
     * Unpacks the Mysql package on the first Mysql row's machine and runs installMysql.sh with its
     * path and port. It returns false only when no row exists; the script's outcome does not
     * change the result.
     */
    public boolean installMysqlLinux(String taskId) {

        List<Map<String, Object>> list = MicroServerManager.getInstance().queryHostByServerNameAndType("Mysql", taskId, "E10_ELK");
        if (list == null || list.size() == 0) {
            return false;
        }
        Map<String, Object> map = list.get(0);
        String machineId = (String) map.get("machineId");
        String installPath = (String) map.get("installPath");
        String port = (String) map.get("port");
        unZipPackage(InstallConstant.ECOLOGY_TOOLS, "Mysql", "", machineId, machineId);

        String cmd = "sh " + InstallConstant.PACKAGE_PATH + "Mysql" + File.separator + "installMysql.sh " + installPath + " " + port;

        exShellByStrings(machineId, machineId, "", cmd, "mysql", "");

        return true;
    }

    /**
     * Only unpacks the Mysql package on the row's machine; no install command runs, and the result
     * is true whenever a row exists.
     */
    public boolean installMysqlWin(String taskId) {

        List<Map<String, Object>> list = MicroServerManager.getInstance().queryHostByServerNameAndType("Mysql", taskId, "E10_ELK");
        if (list == null || list.size() == 0) {
            return false;
        }
        Map<String, Object> map = list.get(0);

        String machineId = (String) map.get("machineId");
        String installPath = (String) map.get("installPath");
        String port = (String) map.get("port");
        unZipPackage(InstallConstant.ECOLOGY_TOOLS, "Mysql", "", machineId, machineId);


        return true;
    }

    /**
     * Checks memory and picks the master machine. When ELK or the memory check is off, the first
     * machine is the master. Otherwise every machine needs at least 6144 free units after a 2048
     * reserve and its existing use, and the first machine above 8192 becomes master.
     */
    private JsonResponse checkMem(List<String> machineList, String taskId) {
        // Skipping the check still returns a master, so saveServer always has a machine for the
        // standalone services.
        if (!(checkELK(taskId) && checkMem(taskId))) {
            return successed(machineList.get(0));
        }
        //检查所有
        long maxMem = 0;
        String masterId = "";
        for (String machineId : machineList) {
            // A machine whose free memory cannot be read fails the whole selection with its ip in
            // the message.
            Long freeMem = LinuxOP.getFreeMemByMachineId(machineId);
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (freeMem == null) {
                return failed("服务器[" + machineInfoById.getIp() + "]获取内存信息失败");
            }
            long usedMem = LinuxOP.getUsedMem(machineId, taskId);
            //6G起
            long needMem = 6 * 1024 * 1024/1024;
            // The message divides by 1024 to print gigabytes, so the values are in megabytes.
            // Example: free 10240 and used 1024 give 10240 − 2048 − 1024 = 7168, which passes the
            // 6144 minimum but is not above 8192, so that machine is not master.
            long canUse = freeMem - 2 * 1024 * 1024/1024 - usedMem;
            if (canUse < needMem) {
                LogUtil.writeLog("checkMem", "", "内存不足，服务器[" + machineInfoById.getIp() + "]可用内存为" + canUse / 1024 + "G,所需内存为" + needMem / 1024 + "G");
                return failed("内存不足，服务器[" + machineInfoById.getIp() + "]可用内存为" + canUse / 1024 + "G,所需内存为" + needMem / 1024 + "G");
            }
            // After a master is chosen, later machines are still checked against the minimum but
            // are not considered for master.
            if (StringUtils.isNotBlank(masterId)) {
                continue;
            }
            if (canUse > needMem + 2 * 1024  * 1024/1024) {
                masterId = machineId;
            }
        }

        // If every machine passed the minimum but none exceeded 8192, no master can be chosen and
        // the selection fails.
        if (StringUtils.isBlank(masterId)) {
            return failed("内存不足，没有服务器可以作为ELK的主节点");
        }


        return successed(masterId);
    }


    /**
     * Points one Nacos property file at the first planned elasticsearch node and adds credentials
     * when the task has a password. It downloads the file to source, copies it to target, applies
     * the changes to target and to a change record, and pushes target back. With no elasticsearch
     * row it returns true and does nothing.
     */
    public boolean updateNacosConfig(String taskId, String fileName) {
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByTypeAndName(taskId, "E10_ELK", "elasticsearch");
        if (mapList == null || mapList.size() == 0) {
            return true;
        }
        Map<String, Object> objectMap = mapList.get(0);
        String machineId = (String) objectMap.get("machine_id");
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfoById.getIp();
        String serverPort = (String) objectMap.get("server_port");

        /**
         * 更新文件
         */
        // 要写入的配置内容
        Map<String, Object> propMap = new HashMap<>();
        // Containerised elasticsearch uses the user elastic; otherwise weaver.
        String esUser = "weaver";
        if (ServiceUtil.isContainerServer("elasticsearch")){
            esUser = "elastic";
        }
        // The front-monitor file gets both the performance and the front-monitor key sets, with
        // the same ip, port and credentials.
        if (fileName.contains("weaver-front-monitor-service.properties")) {

            propMap.put("weaver.performance.es.server.ip", ip);
            propMap.put("weaver.performance.es.server.port", serverPort);

            propMap.put("weaver.front.monitor.es.server.ip", ip);
            propMap.put("weaver.front.monitor.es.server.port", serverPort);

            String esPassword = InstallConfigUtil.getConfig(taskId, "elk_es_password");
            if (StringUtils.isNotBlank(esPassword)) {
                //有密码则添加密码
                propMap.put("weaver.performance.es.server.username", esUser);
                propMap.put("weaver.performance.es.server.password", esPassword);
                propMap.put("weaver.front.monitor.es.server.username", esUser);
                propMap.put("weaver.front.monitor.es.server.password", esPassword);
            }
        }

        if (fileName.contains("weaver-architecture-service.properties")) {
            propMap.put("weaver.architecture.es.server.ip", ip);
            propMap.put("weaver.architecture.es.server.port", serverPort);
            String esPassword = InstallConfigUtil.getConfig(taskId, "elk_es_password");
            if (StringUtils.isNotBlank(esPassword)) {
                //有密码则添加密码
                propMap.put("weaver.architecture.es.server.username", esUser);
                propMap.put("weaver.architecture.es.server.password", esPassword);
            }
        }


        // The per-task layout is source/<dataId> as fetched, change/<dataId> holding only the
        // changed keys, and target/<dataId> holding the full file to push.
        String dataId = fileName;
        String source = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "source";
        String change = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "change" + File.separator + dataId;
        String target = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + dataId;
        // Any failure to fetch from Nacos, or a missing downloaded file, stops the update before
        // anything is pushed.
        try {
            NacosUtil.getPropFile(dataId, source);
        } catch (Exception e) {
            writeErrorLog("获取配置异常，原因：", e);
            return false;
        }

        String sourcePath = source + File.separator + dataId;
        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            writeLog("docker_install", "", dataId + "文件没获取到");
            return false;
        }
        try {
            weaver.monitor.rule.common.clearCloudUpgrade.FileUtil.copyFile(sourceFile, new File(target));
        } catch (Exception e) {
            writeErrorLog("配置文件复制失败，原因：", e);
            return false;
        }
        //修改target
        PropUtil.putSafeObjectProperties(target, propMap);
        // An empty target after the edit is not pushed, so the Nacos file is not replaced with
        // empty content.
        File file = new File(target);
        if (file.length() == 0) {
            writeLog("文件" + target + "内容为空，更新配置失败");
            return false;
        }

        PropUtil.putSafeObjectProperties(change, propMap);
        // The Nacos file keeps its previous content if the push fails; the local target and change
        // files are still written.
        boolean nacosPushResult = NacosUtil.push(dataId, target);
        if (!nacosPushResult) {
            LogUtil.writeLog("nacos_push", "", "文件路径：" + target + "推送失败");
            return nacosPushResult;
        }
        return true;
    }


    /**
     * Installs ELK from the elk.properties settings file without the UI. Synchronized so
     * concurrent calls run one at a time. Once succ=1 is written to that file, later calls return
     * at once.
     */
    public synchronized JsonResponse addelk() {
        String fileName = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "elk.properties";
        if (!new File(fileName).exists()) {
            return failed(fileName + "不存在");
        }
        // succ is set to "1" only after installELK succeeds, so a failed run can be retried with
        // the same file.
        String succ = PropUtil.getProperties(fileName, "succ");
        if (StringUtils.equals(succ, "1")) {
            return successed("已经安装成功，不要再请求了");
        }


        Properties properties = PropUtil.getProperties(new File(AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "elk.properties"));
        String installPath = (String) properties.get("installPath");
        String port = (String) properties.get("port");
        String ip = (String) properties.get("ip");
        if (StringUtils.isBlank(installPath)) {
            return failed("installPath没有填写");
        }
        if (StringUtils.isBlank(port)) {
            return failed("port没有填写");
        }
        if (StringUtils.isBlank(ip)) {
            return failed("ip没有填写");
        }
        // The elasticsearch package must still be in the tools directory, or the install stops
        // with a message on where to get it.
        File[] files = new File(InstallConstant.ECOLOGY_TOOLS).listFiles(f -> f.getName().contains("elasticsearch"));
        if (files == null || files.length == 0) {
            return failed("package被删除，重新下载tools和e-monitor-xc.zip外网地址：https://pan.baidu.com/s/EXAMPLE_SHARE_ID 提取码：<EXTRACT_CODE>  https://downloads.example/jiagou/tools.zip");
        }


        // Each configured ip must map to a known machine; the ids are joined in the same order to
        // form the target list for saveServer.
        String[] ips = ip.split(",");
        List<String> machineId = new ArrayList<>();
        for (String i : ips) {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(i);
            if (ObjectUtils.isEmpty(machineInfo)) {
                return failed(i + "没有在数据库查到");
            }
            machineId.add(machineInfo.getId());
        }
        // checkELK is set to 1 in the install config before saveServer and installELK, whose
        // checkELK checks this run depends on.
        PropUtil.putSafeProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "checkELK", "1");
        String targetMachineId = String.join(",", machineId);
        InstallELKService installELKService = new InstallELKService();


        String taskId = "";
        // The task used is the oldest normal install task that is not deleted and has status 4.
        String sql = "select task_id from server_install_task where deleted = 0 and status = 4 and install_type = 'normal' order by create_time limit 1;";
        List<Map<String, Object>> maps = SpringContextUtil.getBean(JdbcTemplate.class).queryForList(sql);


        if (ObjectUtils.isEmpty(maps)) {
            return failed(sql + "没有查到");
        }
        Map<String, Object> map = maps.get(0);
        taskId = (String) map.get("task_id");

        // A kafka row means a plan already exists, so saving is skipped; saveServer's result is
        // only logged, and installation runs either way.
        List<Map<String, Object>> list = MicroServerManager.getInstance().queryHostByServerNameAndType("kafka", taskId, "E10_ELK");
        if (list == null || list.size() == 0) {
            JsonResponse jsonResponse = installELKService.saveServer(taskId, installPath, Integer.parseInt(port), targetMachineId);
            LogUtil.writeLog("addelk", "", "插入数据结果" + JSONUtil.toJsonStr(jsonResponse));
        }else {
            LogUtil.writeLog("addelk", "", "有数据了，跳过插入");
        }

        LogUtil.writeLog("addelk", "", "开始安装");
        // installELK already runs updateElkConfig; on success the two Nacos files are updated
        // again here, and any failure is reported together with the statement that installation
        // has finished.
        JsonResponse jsonResponse = installELKService.installELK(taskId);
        if (jsonResponse.isSuccess()) {
            PropUtil.putSafeProperties(AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "elk.properties", "succ", "1");

            boolean archResult = updateNacosConfig(taskId, "weaver-architecture-service.properties");
            boolean frontMonitorResult = updateNacosConfig(taskId, "weaver-front-monitor-service.properties");

            if (!(archResult && frontMonitorResult)) {
                return failed("weaver-architecture-service.properties配置结果：" + archResult + "    weaver-front-monitor-service.properties配置结果：" + frontMonitorResult + "后续自行配置失败的，安装已经结束");
            }
        }

        return jsonResponse;
    }


    /**
     * Returns a failure response or null when the selection may proceed. It fails if any filebeat
     * row has status 4, if the machine count is even, if a chosen machine already has
     * elasticsearch, or, unless checkELKMachine is "0", if a chosen machine hosts any service row.
     */
    public JsonResponse checkInstallElk(String targetMachineId){
        //校验是否已经安装过elk
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryByServerNameNew("filebeat");
        if (ObjectUtils.isNotEmpty(mapList)){
            for (Map<String, Object> map : mapList) {
                Integer filebeatStatus = (Integer) map.get("status");
                if (filebeatStatus==4){
                    return failed("检测到已经安装过elk，无需再次安装");
                }
            }
        }

        String[] split = targetMachineId.split(",");
        // 0和2取余都为0

        boolean b = split.length >= 1 ? split.length % 2 == 1 : false;
        // Only odd counts pass: 1 and 3 machines are accepted, while 2 or 4 fail with the count in
        // the message.
        if (!b){
            return failed("节点数必须是大于等于1的奇数,当前选的是"+split.length+"个节点，请重新选择");
        }
        List<Map<String, Object>> esMachine = ServerMachineManager.getInstance().queryByServerNameNew("elasticsearch");
        for (String machineId : split) {

            if (!ObjectUtils.isEmpty(esMachine) && esMachine.stream().anyMatch(m -> StringUtils.equals(machineId, String.valueOf(m.get("machine_id"))))) {
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                return failed(machineInfoById.getIp() + "服务器上有elasticsearch服务,无法安装elk，请重新选择服务器");
            }

            // Setting checkELKMachine to "0" allows machines that already run other services, but
            // machines with elasticsearch are still refused.
            String checkELKMachine = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "checkELKMachine");
            if (!"0".equals(checkELKMachine)){
                List<Map<String, Object>> serverMachineListByMid = ServerMachineManager.getInstance().getServerMachineListByMid(machineId);
                if (ObjectUtils.isNotEmpty(serverMachineListByMid)) {
                    MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                    return failed(machineInfoById.getIp() + "服务器上有其他服务,无法安装elk，请重新选择服务器");
                }
            }
        }
        return null;
    }
}
