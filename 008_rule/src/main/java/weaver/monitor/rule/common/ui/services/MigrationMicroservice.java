/*
 * Drives the microservice node-migration and node-copy flow behind a page, and also holds batch
 * editors for service start-up options in catalina.sh, server.xml or middleware JVM settings. A
 * task id keys two static caches: MigrationTargetServicesEntity.migrationServiceMap holds each
 * chosen service's source ip, and distributeEntiryMap holds the target ServerMachine rows plus the
 * install and JDK paths. Because of this, distributeMachine must run before saveAutoDistribute,
 * saveTargetInstallPath and any start method. The start methods turn both caches into two comma
 * lists, confMachine (machine id and install path) and confServer (machine id, source server id
 * and port). For each service they then pack on the source, ship the package, write install.conf,
 * run install.sh on the target, rewrite catalina.sh, update server_machine and restart. Each file
 * or script step runs locally when a machine is the monitor master and otherwise through an HTTP
 * call to that machine's agent.
 */
package weaver.monitor.rule.common.ui.services;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.ScriptConstant;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.StepOfMigrationMicroservice;
import weaver.monitor.rule.common.entity.MigationAutoDistributeEntiry;
import weaver.monitor.rule.common.entity.MigrationTargetServicesEntity;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerMachineMapper;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.monitorSecondDir.services.MonitorSecondPathService;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationE10Service;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.WebSocketBody;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.WebSocketSender;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import java.util.HashSet;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.rule.common.constant.OperationTaskType;
import weaver.monitor.rule.common.entity.AutoDistributeResponse;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.websocket.SendWsProcessor;
import com.alibaba.fastjson.JSON;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.config.MigrationConfig;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rsa.Charsets;
import weaver.monitor.rsa.FileUtils;
import weaver.monitor.rule.common.base.scan.manager.MonitorInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.util.DateUtils;
import java.io.FileWriter;
import java.util.Properties;
import org.apache.commons.lang3.ObjectUtils;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.SyncServerIdService;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.ServerNameUtil;
import weaver.monitor.rule.common.util.XcUtils;
import java.sql.Timestamp;
import weaver.monitor.rule.common.clearCloudUpgrade.CloudUpgradeLogger;
import weaver.monitor.rule.common.constant.OperationTaskResult;
import weaver.monitor.rule.common.operationLog.api.OperationTaskUtil;
import weaver.monitor.rule.common.operationLog.entity.OperationTask;
import com.alibaba.fastjson.JSONArray;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;
import java.util.regex.Pattern;
import org.springframework.util.CollectionUtils;
import weaver.monitor.rule.common.ui.systemMigration.services.NacosBakProperties;
import java.util.regex.Matcher;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.vo.input.ServerConfigIptVO;

/**
 * Runs migration steps and reports progress to the page through WebSocket. Every message reuses
 * the single body field, so each send carries whatever content was set last.
 *
 * 微服务迁移
 */
public class MigrationMicroservice extends RcBaseService {
    /**
     * Resolved once when the class loads and shared by the static query helpers and by every
     * instance.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static final Logger logger = Logger.getLogger(MigrationMicroservice.class);

    /**
     * Looked up again for every new MigrationMicroservice; only updateTomcatServer reads it.
     */
    private ServerMachineMapper serverMachineMapper = SpringContextUtil.getBean(ServerMachineMapper.class);

    /**
     * 自动迁移:新增taskId
     */
    public JSONObject migrationCreateTask(Map<String, Object> requesBody) {
        // A random UUID becomes the task id that keys both static caches and every later
        // operation-log row; later requests carry it back as taskId.
        String taskId = UUID.randomUUID().toString();
        if (StringUtils.isEmpty(taskId)) {
            return failNew("获取taskId失败");
        }

        String step = StepOfMigrationMicroservice.CREATE_TASK;
        String inParam = "";
        // inParam is logged as given and defaults to an empty string when absent; a value that is
        // not a String fails the cast with ClassCastException.
        if (null != (String) requesBody.get("inParam")) {
            inParam = (String) requesBody.get("inParam");
        }

        // The CREATE_TASK row is saved before preCheck runs, so a task that the XC guard rejects
        // is still logged.
        boolean res = saveMigrationTask(step, taskId, inParam);
        // On XC platforms preCheck can throw BaseException. Nothing here catches it, so the caller
        // gets the exception instead of a failNew body, and the new task id is not returned.
        if (res) {
            //迁移之前清空历史废弃数据
            preCheck(taskId);
            return successedNew(taskId);
        } else {
            ToolUpgradeLogger.info("--迁移之保存日志失败");
            return failNew("获取taskId失败");
        }
    }

    /**
     * Guards migration on XC platforms only; other platforms return at once. The guard needs the
     * migration config file to hold startMigration=true. When the file is missing, it is created
     * with startMigration=false and the call still throws, so later calls keep throwing until that
     * key is set to true. Once the guard passes, every server_machine row with status 0 and a null
     * install_path is marked status 5, deleted and disabled. The SQL has no task filter, so rows
     * of any task are affected.
     */
    public void preCheck(final String taskId) {
        if (!PlatformConfigHelper.isXC()) {
            return;
        }
        File file = new File(InstallConstant.MIGRATION_CONFIG_PATH);
        if (!file.exists()) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("startMigration", "false");
            PropUtil.putSafeProperties(InstallConstant.MIGRATION_CONFIG_PATH, map);
            throw new BaseException(500, "当前提示为误操作限制，如果需要扩充节点，请先查看扩充节点文档!");
        }
        String startMigration = PropUtil.getProperties(InstallConstant.MIGRATION_CONFIG_PATH, "startMigration");
        if (!StringUtils.equals(startMigration, "true")) {
            throw new BaseException(500, "当前提示为误操作限制，如果需要扩充节点，请先查看扩充节点文档!");
        }
        String sql = "update server_machine set status = 5,deleted = 1,enable = 0 where  status = 0 and install_path is null";
        int update = jdbcTemplate.update(sql);
        LogUtil.writeLog("xcMigation", "", sql + "清空历史废弃数据" + update);
    }

    /**
     * Copies migrationMsg into a fresh serverName-to-ip map and stores it with the step in
     * MigrationTargetServicesEntity.migrationServiceMap under taskId, replacing any earlier entry
     * for that task. Values are cast to String, so a non-text ip throws ClassCastException. A null
     * or empty input returns false and leaves the cache as it was. Example:
     * {"svc-a":"ip1","svc-b":"ip2"} yields two entries, which the start methods later compare with
     * each ServerInfo's machine ip.
     */
    public boolean saveMigrationSource(String taskId, String step, Map migrationMsgMap) {
        if (null != migrationMsgMap && migrationMsgMap.size() > 0) {
            Set<String> keySet = migrationMsgMap.keySet();
            Map<String, String> migrationMap = new HashMap<>();

            MigrationTargetServicesEntity migrationTargetServicesEntity = new MigrationTargetServicesEntity();

            for (String serverName : keySet) {
                String ip = (String) migrationMsgMap.get(serverName);
                migrationMap.put(serverName, ip);
            }

            migrationTargetServicesEntity.setTaskId(taskId);
            migrationTargetServicesEntity.setMigrationMap(migrationMap);
            migrationTargetServicesEntity.setStep(step);
            MigrationTargetServicesEntity.migrationServiceMap.put(taskId, migrationTargetServicesEntity);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 自动迁移:保存自动或人工迁移的源节点信息
     * 数据结构形如
     * requestBody = {
     * "taskId":"***-***-***-***-***",
     * "migrationMsg":{"服务名":"源节点ip", ...}
     * }
     */
    public JSONObject saveMigrationSourceObj(Map<String, Object> requesBody) {
        // Logs the SAVE_MIGRAGTION_NODE step with the raw migrationMsg text, then caches the
        // service-to-source-ip map through saveMigrationSource. A missing migrationMsg makes the
        // toString call below throw NullPointerException before anything is logged.
        String taskId = (String) requesBody.get("taskId");
        String step = StepOfMigrationMicroservice.SAVE_MIGRAGTION_NODE;

        Map migrationMsgMap = (Map) requesBody.get("migrationMsg");

        JSONObject objJson = new JSONObject();
        objJson.put("taskId", taskId);
        objJson.put("step", step);
        objJson.put("migrationMsg", requesBody.get("migrationMsg").toString());

        boolean res_Source = saveMigrationTask(step, taskId, objJson.toJSONString());
        if (!res_Source) {
            ToolUpgradeLogger.info("保存操作日志失败");
            return failNew("保存操作日志失败");
        }

        //记录人工迁移服务-源节点关系，后面使用
        boolean res = saveMigrationSource(taskId, step, migrationMsgMap);
        // On XC, choosing new sources drops this task's cached distribution, so distributeMachine
        // must run again and has no earlier rows to carry over. The drop happens even when the
        // save above returned false.
        if (PlatformConfigHelper.isXC()) {
            distributeEntiryMap.remove(taskId);
        }
        if (res) {
            return successedNew("保存成功");
        } else {
            ToolUpgradeLogger.info("保存迁移源节点信息失败");
            return failNew("保存迁移源节点信息失败");
        }
    }

    /**
     * 统一返回前台方法
     */
    public static synchronized JSONObject successedNew(Object data) {
        // Reply shape shared with failNew: success true with status 1 here, success false with
        // status 0 there, and the payload under data. A fresh object is built on every call.
        JSONObject resObj = new JSONObject();
        resObj.put("success", true);
        resObj.put("status", 1);
        resObj.put("data", data);
        return resObj;
    }

    /**
     * 统一返回前台方法
     */
    public static synchronized JSONObject failNew(Object data) {
        // Counterpart of successedNew; every call in this class passes a message string as data.
        JSONObject resObj = new JSONObject();
        resObj.put("status", 0);
        resObj.put("success", false);
        resObj.put("data", data);
        return resObj;
    }

    /**
	 * 缓存migration目标节点安装目录、java路径
	 **/
    public static Map<String, MigationAutoDistributeEntiry> distributeEntiryMap = new HashMap<>();

    /**
     * Merges the ports posted by the page into the distribution cached by distributeMachine. The
     * step is logged first through a separate MigrationMicroservice instance, so a false result
     * can still leave a log row. Each posted ip is turned into a machine id, and every cached
     * ServerMachine with that machine id and service name takes the posted port. Example:
     * {serverName:"svc-a", ip:"ip1", serverPort:"8090"} sets 8090 on the svc-a row of the ip1
     * machine. A null or empty serverList, or a missing cached entry or row list, returns false.
     */
    public boolean saveAutoDistribute(Map<String, Object> requesBody) {
        List<Map> serverList = (List<Map>) requesBody.get("serverList");
        String taskId = (String) requesBody.get("taskId");
        String step = StepOfMigrationMicroservice.SAVE_AUTO_DISTRIBUTEMSG;

        JSONObject inParamObj = new JSONObject();
        inParamObj.put("taskId", taskId);
        inParamObj.put("step", step);
        inParamObj.put("serverList", serverList);

        //记录操作日志
        boolean res_Distribute = new MigrationMicroservice().saveMigrationTask(step, taskId, inParamObj.toJSONString());
        if (!res_Distribute) {
            ToolUpgradeLogger.info("保存操作日志失败rc_migration_bind_machine_list");
            return false;
        }

        //获取上一步的数据
        if (null != serverList && serverList.size() > 0) {
            MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
            if (null == entiry) {
                ToolUpgradeLogger.info("未获取到上一步批量分配结果的信息");
                return false;
            }
            List<ServerMachine> serverMachineList = entiry.getServerMachineList();
            if (null == serverMachineList || serverMachineList.size() < 1) {
                ToolUpgradeLogger.info("未获取到上一步自动分配结果的信息");
                return false;
            }
            //把传入的运行端口合并到上一步的serverMachineList
            for (int i = 0; i < serverList.size(); i++) {
                // Posted entries that match no cached row change nothing; only rows already in the
                // cache receive ports.
                Map server = serverList.get(i);
                if (null != server) {
                    String serverName = (String) server.get("serverName");
                    String ip = (String) server.get("ip");
                    String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
                    String serverPort = (String) server.get("serverPort");

                    for (ServerMachine serverMachine : serverMachineList) {
                        if (serverMachine.getMachineId().equals(machineId) && serverMachine.getServerName().equals(serverName)) {
                            serverMachine.setServerPort(serverPort);
                        }
                    }
                }
            }
            // The ports were changed in place on the cached objects; this put stores the same
            // entity under the same key again.
            entiry.setServerMachineList(serverMachineList);
            distributeEntiryMap.put(taskId, entiry);
            return true;
        }
        return false;
    }

    /**
     * Progress body used by most messages of this instance. migrationStart and migrationStartNew
     * each declare a local body that hides this field for their one opening message.
     */
    WebSocketBody body = new WebSocketBody();

    /**
     * Removes the unpacked e10migrate script tree under EnvCheck.emonitorRootPath. Errors are only
     * logged, and because deleteFolder reports nothing itself, the closing log line records
     * whether the folder is still there.
     */
    public void deleteE10MigrationDir() {
        String migrationPath = EnvCheck.emonitorRootPath +
                (File.separator + "script") + (File.separator + "migration") + (File.separator + "e10migrate");
        File file = new File(migrationPath);
        if (file.exists() && file.isDirectory()) {
            try {
                deleteFolder(file);
            } catch (Exception e) {
                ToolUpgradeLogger.info("删除" + migrationPath + "抛出异常");
                e.printStackTrace();
            }
        }
        ToolUpgradeLogger.info(migrationPath + "文件夹是否还存在:" + new File(migrationPath).exists());
    }

    /**
     * Deletes depth first, so children go before their folder, because File.delete removes only
     * empty folders. Delete results are ignored, so one file that cannot be removed leaves its
     * folder and every parent in place. listFiles returns null for a non-folder or on an I/O
     * error, and then only the folder itself is tried.
     */
    private static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFolder(file);
                } else {
                    file.delete();
                }
            }
        }
        folder.delete();
    }

    /**
     * 自动迁移:环境检查
     */
    public JSONObject checkEnvMethod(Map<String, Object> requesBody) {
        // Entry for the environment-check step of automatic migration. It needs taskId, targetPage
        // and a jdk_dir in install.properties. It then runs commbineParam, which rebuilds the conf
        // strings from the caches and performs targetConfig with its own page messages. The JSON
        // reply of commbineParam is not consulted. This method afterwards rebuilds confMachine
        // only to confirm that the distribution has at least one target row.
        deleteE10MigrationDir();
        String taskId = (String) requesBody.get("taskId");
        String targetPage = (String) requesBody.get("targetPage");
        if (null == taskId || taskId.length() < 1 || null == targetPage || targetPage.length() < 1) {
            return failNew("保存失败，未传入正确入参");
        }
        try {
            // Both a PropUtil error and a blank jdk_dir stop the check here, before any cache is
            // read.
            String jdk_dir = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
            if (null == jdk_dir || jdk_dir.length() < 1) {
                return failNew("环境检查失败，找不到install.properties中配置的jdk_dir");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return failNew("获取不到install.properties中jdk_dir,环境检查失败");
        }

        // Runs the base-configuration step for the whole task; its success or failure reaches the
        // page through that method's own messages.
        commbineParam(targetPage, taskId);

        body.setContent("环境检查开始....");

        // No try block covers these lines, so a task with no cached distribution ends in a
        // NullPointerException instead of a failNew body.
        MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
        String installPath = entiry.getInstallPath();
        entiry.getJavaPath();
        List<ServerMachine> serverMachineList = entiry.getServerMachineList();

        if (null == serverMachineList || serverMachineList.size() < 1) {
            ToolUpgradeLogger.info("未获取到迁移后的服务信息");
            body.setContent("未获取到迁移后的服务信息");
            WebSocketSender webSocketSender = new WebSocketSender();
            webSocketSender.send(body, targetPage);
            return failNew("未获取到迁移后的服务信息,环境检查失败");
        }

        // Example with rows on m1 and m2 and install path /data/weaver, SEP standing for
        // ScriptConstant.MIGRATION_CONF_SEPARATOR: the loop yields
        // ",m1SEP/data/weaver,m2SEP/data/weaver". replaceFirst below then removes only the leading
        // comma.
        String confMachine = "";
        for (ServerMachine serverMachine : serverMachineList) {
            String machineId = serverMachine.getMachineId();
            confMachine = confMachine + "," + machineId + ScriptConstant.MIGRATION_CONF_SEPARATOR + installPath;
        }

        if (confMachine.length() < 2) {
            ToolUpgradeLogger.info("未获取到迁移后的服务信息");
            body.setContent("未获取到迁移后的服务信息");
            WebSocketSender webSocketSender = new WebSocketSender();
            webSocketSender.send(body, targetPage);
            return failNew("未获取到迁移后的服务信息");
        }
        confMachine = confMachine.replaceFirst(",", "");

        return successedNew("环境检查通过");
    }

    /**
     * 自动迁移:迁移
     */
    public JSONObject migrationStartNew(Map<String, Object> requesBody) {
        // Node-migration start. It resolves both caches into confMachine and confServer, then
        // calls microserviceMigrationNew, which also stops, deletes and renames each source
        // service after a successful move. Unlike migrationStart, it runs the move on every
        // platform. A task missing from either cache throws inside the try and becomes a failNew
        // body with the exception text. On success the distribution cache is cleared and
        // MigrationE10Service.fixConfig runs.
        String taskId = (String) requesBody.get("taskId");
        String targetPage = (String) requesBody.get("targetPage");
        if (null == taskId || taskId.length() < 1 || null == targetPage || targetPage.length() < 1) {
            return failNew("未传入正确入参");
        }

        String confMachine = "";
        String confServer = "";

        // Any exception in this block is logged and ends the migration with a failure.
        try {
            MigrationTargetServicesEntity migrationTargetServicesEntity = MigrationTargetServicesEntity.migrationServiceMap.get(taskId);
            Map<String, String> migrationMap = migrationTargetServicesEntity.getMigrationMap();

            MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
            String installPath = entiry.getInstallPath();
            List<ServerMachine> serverMachineList = entiry.getServerMachineList();

            if (null == migrationMap || migrationMap.size() < 1) {
                ToolUpgradeLogger.info("无法获取需要迁移的服务信息");
                body.setContent("无法获取需要迁移的服务信息");
                WebSocketSender webSocketSender = new WebSocketSender();
                webSocketSender.send(body, targetPage);
                return failNew("无法获取需要迁移的服务信息");
            }

            if (null == serverMachineList || serverMachineList.size() < 1) {
                ToolUpgradeLogger.info("未获取到迁移后的服务信息");
                body.setContent("未获取到迁移后的服务信息");
                WebSocketSender webSocketSender = new WebSocketSender();
                webSocketSender.send(body, targetPage);
                return failNew("未获取到迁移后的服务信息");
            }

            // Maps each chosen service name to the id of its ServerInfo on the recorded source ip.
            // Example: svc-a runs on ip1 and ip2 and the page chose ip2, so only the ip2
            // instance's id is kept. If several instances share that ip, the last one listed wins.
            // Names with no match stay out of the map.
            Set<String> serverNameSet = migrationMap.keySet();//需要迁移的服务名集合
            Map<String, String> serverName_serverId_Map = new HashMap<>();

            for (String serverName : serverNameSet) {
                //先根据serverName获取所有的运行在这个名字上的serverId
                List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
                if (null != serverInfos && serverInfos.size() > 0) {
                    for (ServerInfo serverInfo : serverInfos) {
                        ToolUpgradeLogger.info("serverName:" + serverName + "//" + "migrationMap.get(serverName):" + migrationMap.get(serverName));
                        //根据ip进一步筛选
                        if (serverInfo.getMachineInfo().getIp().equals(migrationMap.get(serverName))) {
                            serverName_serverId_Map.put(serverName, serverInfo.getId());//记录serverName-serverId，供组装执行串命令用
                            ToolUpgradeLogger.info("serverName,info.getId:" + serverName + "//" + serverInfo.getIpPortServerName());
                        }
                    }
                }
            }

            // Every target row must belong to a resolved service; one row without a source id
            // aborts the whole start before anything moves. Example: machine m3, server id s7 and
            // port 8090 give the confServer item "m3SEPs7SEP8090". microserviceMigrationNew later
            // splits that item back into its three parts.
            for (ServerMachine serverMachine : serverMachineList) {
                String machineId = serverMachine.getMachineId();
                confMachine = confMachine + "," + machineId + ScriptConstant.MIGRATION_CONF_SEPARATOR + installPath;
                String serverPort = serverMachine.getServerPort();
                //迁移目标任务选择,还需要满足服务在人工选中的节点上
                if (serverName_serverId_Map.containsKey(serverMachine.getServerName())) {
                    String serverId = serverName_serverId_Map.get(serverMachine.getServerName());
                    confServer = confServer + "," + machineId + ScriptConstant.MIGRATION_CONF_SEPARATOR + serverId + ScriptConstant.MIGRATION_CONF_SEPARATOR + serverPort;
                    ToolUpgradeLogger.info("confServer:" + confServer);
                } else {
                    ToolUpgradeLogger.info("严重异常....无法获取需要迁移的服务信息");
                    body.setContent("无法获取需要迁移的服务信息，请排查升级过程");
                    WebSocketSender webSocketSender = new WebSocketSender();
                    webSocketSender.send(body, targetPage);
                    return failNew("无法获取需要迁移的服务信息，请排查升级过程");
                }
            }

            if (confMachine.length() < 2) {
                ToolUpgradeLogger.info("未获取到迁移后的服务信息");
                body.setContent("未获取到迁移后的服务信息");
                WebSocketSender webSocketSender = new WebSocketSender();
                webSocketSender.send(body, targetPage);
                return failNew("未获取到迁移后的服务信息");
            }
            // The leading comma is removed only here, after the length check.
            confMachine = confMachine.replaceFirst(",", "");
            ToolUpgradeLogger.info("组装后的confMachine为:" + confMachine);

            if (confServer.length() < 2) {
                ToolUpgradeLogger.info("未获取到迁移后的服务信息confServer");
                body.setContent("未获取到迁移后的服务信息confServer");
                WebSocketSender webSocketSender = new WebSocketSender();
                webSocketSender.send(body, targetPage);
                return failNew("未获取到迁移后的服务信息confServer");
            }
            confServer = confServer.replaceFirst(",", "");
            ToolUpgradeLogger.info("组装后的confServer为:" + confServer);
        } catch (Exception ex) {
            ToolUpgradeLogger.info(ex.toString());
            ex.printStackTrace();
            return failNew("自动迁移失败" + ex.toString());
        }

        // This local body hides the field for the opening message only; every message sent by the
        // methods called below goes through the field.
        WebSocketBody body = new WebSocketBody();
        body.setContent("开始自动迁移");

        WebSocketSender webSocketSender = new WebSocketSender();
        webSocketSender.send(body, targetPage);

        try {
            // An empty dataType is passed on this path. Any step that returns false inside the
            // loop stops it there, and the services handled before it stay moved.
            boolean result = microserviceMigrationNew(confMachine, confServer, targetPage, "", taskId);
            if (result) {
                //独立版需要额外处理节点配置
                if (NacosService.isStandAlone()) {
                    // result now holds the nginx outcome. It is logged, but the success reply
                    // below is returned either way.
                    result = standAloneNodeConfigNg(targetPage);
                    ToolUpgradeLogger.info("standAloneNodeConfigNg:" + result);
                }
                // After the pause, only distributeEntiryMap is cleared; the source map in
                // MigrationTargetServicesEntity keeps this task's entry.
                Thread.sleep(2000);
                //清除集合数据
                migrationRemoveMapByTask(taskId);
                ToolUpgradeLogger.info("节点复制动作结束，返回完成状态");
                new MigrationE10Service().fixConfig();
                return successedNew("节点迁移动作完成");
            } else {
                // Failure path: after the pause, control falls through to the generic failNew at
                // the end.
                Thread.sleep(2000);
            }
        } catch (InterruptedException e) {
            ToolUpgradeLogger.info("自动迁移报错:" + e.toString());
            e.printStackTrace();
            return failNew("自动迁移失败" + e.toString());
        }
        return failNew("自动迁移失败");
    }

	//设置单节点nginx配置，复制本机的conf文件到目标
	public boolean standAloneNodeConfigNg(String targetPage){
		// Rebuilds the nginx configuration after a standalone migration. Exactly one nginx
		// ServerInfo is required; none or several end with a page message and false. With one, its
		// server_machine task id and its ip, install path and port go to
		// InstallAroundService.setAllConfig. setNginxConfigByJava and then pushNginxConfAndReload
		// follow, and the first of the three to fail stops the chain with its own message.
		ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
		List<ServerInfo> infoList = serverInfoManager.getServerInfosByServerName("nginx");
		if (null == infoList || infoList.size()<1){
			ToolUpgradeLogger.info("获取不到nginx服务信息，无法修改ngixn配置，请知悉联系管理员处理");
			body.setContent("获取不到nginx服务信息，无法修改ngixn配置，请联系管理员处理");
			new WebSocketSender().send(body, targetPage);
			return false;
		}

		if (infoList.size()>1){
			body.setContent("检测到有多个nginx,非标准E10安装模式，联系管理员手动修改nginx配置");
			ToolUpgradeLogger.info("检测到有多个nginx,非标准E10安装模式，联系管理员手动修改nginx配置");
			new WebSocketSender().send(body, targetPage);
			return false;
		}

		if (infoList.size()==1){
			boolean nginxResult = false;
			//传入本机信息，取nginx.conf，配置adapter
			//传入标准E10路径，修改配置文件
			String taskId = ServerMachineManager.getInstance().getTidById(infoList.get(0).getId());
			ServerInfo serverInfo = infoList.get(0);
			// machine_id holds serverInfo.getId(), the nginx server's own id, and every call below
			// receives that value.
			String machine_id = serverInfo.getId();
			Map<String,Object> map = new HashMap<>();
			map.put("ip",serverInfo.getMachineInfo().getIp());
			map.put("install_path",serverInfo.getInstallPath());
			map.put("server_port",serverInfo.getServerport());
			map.put("machineId",machine_id);
			nginxResult =  new InstallAroundService().setAllConfig(map,taskId,"nginx");

			if (!nginxResult){
				body.setContent("自动配置nginx配置失败,失败步骤为setAllConfig，请联系管理员手动处理nginx配置");
				ToolUpgradeLogger.info("自动配置nginx配置失败，失败步骤为setAllConfig，请联系管理员手动处理nginx配置");
				new WebSocketSender().send(body, targetPage);
				return false;
			}
			boolean confSuccess = new InstallAroundService().setNginxConfigByJava(machine_id);

			if (confSuccess){
				boolean pushSuccess = new InstallAroundService().pushNginxConfAndReload(taskId, machine_id);

				if (pushSuccess){
					body.setContent("nginx配置修改完成");
					ToolUpgradeLogger.info("nginx配置修改完成");
					new WebSocketSender().send(body, targetPage);
					return true;
				}else {
					body.setContent("推送生成的配置文件到slb并重启失败，请联系管理员处理");
					ToolUpgradeLogger.info("推送生成的配置文件到slb并重启失败，请联系管理员处理");
					new WebSocketSender().send(body, targetPage);
					return false;
				}
			}else {
				body.setContent("自动配置nginx配置失败，请联系管理员手动处理nginx配置");
				ToolUpgradeLogger.info("自动配置nginx配置失败，请联系管理员手动处理nginx配置");
				new WebSocketSender().send(body, targetPage);
				return false;
			}
		}

		body.setContent("nginx配置修改失败，联系管理员手动处理");
		ToolUpgradeLogger.info("nginx配置修改失败，联系管理员手动处理");
		new WebSocketSender().send(body, targetPage);
		return false;
	}

	/**
	 * 自动迁移开始
	 **/
	public JSONObject migrationStart(Map<String, Object> requesBody){
		//固定参数taskId，websocket targetPage回传目标面板参数
		//接收参数
		String taskId = (String) requesBody.get("taskId");
		// Copy-node start, the sibling of migrationStartNew. It builds the same conf strings from
		// the caches, but runs microserviceMigration, which keeps the source service, and only on
		// Tomcat platforms. On other platforms b stays true, so the nginx step, cache clearing and
		// fixConfig run without any service being moved.
		String targetPage = (String) requesBody.get("targetPage");
		if (null == taskId || taskId.length() < 1 || null == targetPage || targetPage.length() < 1){
			return failNew("未传入正确入参");
		}

		//1、 根据taskId获取map 获取serverName
		String confMachine = "";
		String confServer = "";
		try{
			// Any exception in this block, such as a task missing from either cache, returns
			// failNew with the exception text.
			MigrationTargetServicesEntity sourceEntity = MigrationTargetServicesEntity.migrationServiceMap.get(taskId);
			Map<String,String> migrationMap = sourceEntity.getMigrationMap();
			MigationAutoDistributeEntiry distributeEntiry = distributeEntiryMap.get(taskId);
			String installPath = distributeEntiry.getInstallPath();
			List<ServerMachine> machineList = distributeEntiry.getServerMachineList();
			if (null == migrationMap || migrationMap.size() < 1){
				ToolUpgradeLogger.info("无法获取需要迁移的服务信息");
				body.setContent("无法获取需要迁移的服务信息");
				new WebSocketSender().send(body, targetPage);
				return failNew("无法获取需要迁移的服务信息");
			}

			if (null == machineList || machineList.size() < 1){
				ToolUpgradeLogger.info("未获取到迁移后的服务信息");
				body.setContent("未获取到迁移后的服务信息");
				new WebSocketSender().send(body, targetPage);
				return failNew("未获取到迁移后的服务信息");
			}

			Set<String> serverNameSet = migrationMap.keySet();
			Map<String,String> serverName_serverId_Map = new HashMap<>();
			ServerInfo info;

			//2、 根据容器名取到serviecId
			for (String serverName : serverNameSet){
				// Each chosen service name maps to the id of its instance on the recorded source
				// ip, and the last such instance wins.
				List<ServerInfo> list = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
				if (null != list && list.size() > 0){
					for (int i = 0; i < list.size(); i++){
						info = list.get(i);
						ToolUpgradeLogger.info("serverName:"+serverName+"//migrationMap.get(serverName):"+migrationMap.get(serverName));
						if (info.getMachineInfo().getIp().equals(migrationMap.get(serverName))){
							serverName_serverId_Map.put(serverName, info.getId());
							ToolUpgradeLogger.info("serverName,info.getId:"+serverName+"//"+info.getIpPortServerName());
						}
					}
				}
			}

			//3、 循环组成的confString,
			for (ServerMachine machine : machineList){
				// Items follow the formats used everywhere in this class: machineId SEP
				// installPath for confMachine, and machineId SEP serverId SEP port for confServer.
				String machineId = machine.getMachineId();
				confMachine = confMachine + "," + machineId + ScriptConstant.MIGRATION_CONF_SEPARATOR + installPath;
				String serverPort = machine.getServerPort();
				if (serverName_serverId_Map.containsKey(machine.getServerName())){
					String serverId = serverName_serverId_Map.get(machine.getServerName());
					confServer = confServer + "," + machineId + ScriptConstant.MIGRATION_CONF_SEPARATOR + serverId + ScriptConstant.MIGRATION_CONF_SEPARATOR + serverPort;
					ToolUpgradeLogger.info("confServer:" + confServer);
				}else {
					ToolUpgradeLogger.info("严重异常....无法获取需要迁移的服务信息");
					body.setContent("无法获取需要迁移的服务信息，请排查升级过程");
					new WebSocketSender().send(body, targetPage);
					return failNew("无法获取需要迁移的服务信息，请排查升级过程");
				}
			}
			if (confMachine.length() < 2 ){
				ToolUpgradeLogger.info("未获取到迁移后的服务信息");
				body.setContent("未获取到迁移后的服务信息");
				new WebSocketSender().send(body, targetPage);
				return failNew("未获取到迁移后的服务信息");
			}
			confMachine =  confMachine.replaceFirst(",","");
			ToolUpgradeLogger.info("组装后的confMachine为:" + confMachine);

			if (confServer.length() < 2 ){
				ToolUpgradeLogger.info("未获取到迁移后的服务信息confServer");
				body.setContent("未获取到迁移后的服务信息confServer");
				new WebSocketSender().send(body, targetPage);
				return failNew("未获取到迁移后的服务信息confServer");
			}
			confServer = confServer.replaceFirst(",","");
			ToolUpgradeLogger.info("组装后的confServer为:" + confServer);

		}catch (Exception e){
			ToolUpgradeLogger.info(e.toString());
			e.printStackTrace();
			return failNew("自动迁移失败"+e.toString());
		}

		/** 开始自动迁移 **/
		WebSocketBody body = new WebSocketBody();
		body.setContent("开始自动迁移");
		new WebSocketSender().send(body, targetPage);
		try{
			boolean b = true;
			if(PlatformConfigHelper.isTomcat()){
				b = this.microserviceMigration(confMachine,confServer,targetPage,"",taskId);
			}
			if (b){
				//配置nginx节点
				if (NacosService.isStandAlone()){
					// The nginx outcome is only logged; the cache is cleared and success is
					// returned whatever it was.
					boolean flag = this.standAloneNodeConfigNg(targetPage);
					ToolUpgradeLogger.info("standAloneNodeConfigNg:"+flag);
				}
				Thread.sleep(2000);
				migrationRemoveMapByTask(taskId);//移除本次升级缓存
				ToolUpgradeLogger.info("节点复制动作结束，返回完成状态");
				new MigrationE10Service().fixConfig();
				return successedNew("迁移动作完成");
			}else{
				Thread.sleep(2000);
			}
		} catch (InterruptedException e) {
			ToolUpgradeLogger.info("自动迁移报错:"+e.toString());
			e.printStackTrace();
			return failNew("自动迁移失败"+e.toString());
		}
		return failNew("自动迁移失败");
	}

	/**
	 * Drops only the distribution cache entry of the task; the matching migrationServiceMap entry
	 * is not touched here.
	 */
	public void migrationRemoveMapByTask(String taskId){
		ToolUpgradeLogger.info("----移除本次升级内存中保存的数据taskId:"+taskId);
		distributeEntiryMap.remove(taskId);
	}

	/**
	 * 保存 推送工具页面传过来的安装路径 installPath 以及查找的安装路径 javaPath
	 **/
	public JSONObject saveTargetInstallPath(Map<String, Object> requesBody){
		//接收参数
		String taskId = (String) requesBody.get("taskId");
		// Stores the install path chosen on the page and the platform JDK path in the cached
		// distribution. javaPath always comes from jdk_dir in install.properties, never from the
		// request. It is checked before the input, so a missing jdk_dir is reported ahead of a
		// missing taskId. The step is logged before the cache is touched, and a task with no
		// cached entity then throws into the catch, leaving the log row written. distributeMachine
		// replaces the cached entity, so this must run after the last distributeMachine call.
		String installPath = (String) requesBody.get("installPath");
		String javaPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,"jdk_dir");
		if (null == javaPath || javaPath.length() < 1 ){
			return failNew("保存失败，找不到install.properties中配置的jdk_dir");
		}

		String step = StepOfMigrationMicroservice.SAVE_TARGET_INSTALLPATH;
		JSONObject objectParam = new JSONObject();
		objectParam.put("taskId",taskId);
		objectParam.put("step",step);
		objectParam.put("javaPath",javaPath);
		objectParam.put("installPath",installPath);

		if (null == taskId || taskId.length() < 1 || null == installPath || installPath.length() < 1 ){
			return failNew("保存失败，未传入正确入参");
		}
		boolean success = new MigrationMicroservice().saveMigrationTask(step,taskId,objectParam.toJSONString());
		if (!success){
			ToolUpgradeLogger.info("保存操作日志失败rc_migration_bind_machine_list");
			return failNew("保存操作日志失败rc_migration_bind_machine_list");
		}
		try {
			MigationAutoDistributeEntiry entity = distributeEntiryMap.get(taskId);
			entity.setInstallPath(installPath);
			entity.setJavaPath(javaPath);
			return successedNew("保存完成");
		}catch (Exception e){
			e.printStackTrace();
			return failNew("保存失败");
		}

	}

	/**
	 * 获取port端口不冲突的port
	 **/
	public int avoidServerMachinePort(Integer serverPort){
		// Returns the requested port when no server_machine row uses it; otherwise returns the
		// highest used port plus 49, which lies above every recorded port. Example: used ports
		// 8080, 8090 and 9000 with 8090 requested give 9049, while 8100 requested gives 8100.
		// server_port values must be numeric text, or parseInt throws. A null request fails when
		// unboxed to the int result.
		List<Map<String, Object>> usedPort =   ServerMachineManager.getInstance().getAllUsedPort();
		List<Integer> portList = new ArrayList<>();

		if (null != usedPort && usedPort.size() > 0){
			for (Map<String,Object> map : usedPort){
				String port = (String) map.get("server_port");
				portList.add(Integer.parseInt(port));
			}
		}

		if (null != portList && portList.contains(serverPort)) {
			//从大到小排序
			Collections.sort(portList, new Comparator<Integer>() {
				@Override
				public int compare(Integer o1, Integer o2) {
					return o2.compareTo(o1);
				}
			});
			// After the descending sort, index 0 holds the largest used port.
			serverPort = portList.get(0) + 49;
		}
		return serverPort;
	}

	/**
	 * Drops the cached distribution of a closed task. A null or empty taskId does nothing, and the
	 * info line is written only when an exception occurs.
	 */
	public void clearMigrationTask(Map<String, Object> requesBody){
		try{
			String taskId = (String) requesBody.get("taskId");
			if (null != taskId && taskId.length() > 0) {
				if (null == distributeEntiryMap.get(taskId)){
					return;
				}
				distributeEntiryMap.remove(taskId);
			}
		}catch (Exception e){
			e.printStackTrace();
			SystemMigrationLogger.info("服务复制关闭，清理taskId对应的缓存");
		}
	}


    /**
     * 缓存数据---自动分配机器
     */
    public JSONObject distributeMachine(Map<String,Object> requesBody){
        // Asks InstallMicroService to place the posted services on the chosen machines, then
        // caches the result as this task's distribution. The step is logged before the machine
        // list is checked, so an empty selection still leaves a log row. Status "0" returns the
        // service's msg, and status "1" caches the data list. Any other status, or an exception
        // while caching, ends in failNew with msg. The reply lists the ip, row id, service name
        // and port of each cached row.
        String taskId=(String)requesBody.get("taskId");
        List<Map> serverList=(List<Map>)requesBody.get("serverList");
        List<String> machineList=(List<String>)requesBody.get("machineIds");

        String step = StepOfMigrationMicroservice.AUTO_DISTRIBUTE;
        //step 1.记录日志
        JSONObject objectParam = new JSONObject();
        objectParam.put("taskId",taskId);
        objectParam.put("step",step);
        objectParam.put("serverList",serverList);
        objectParam.put("machineList",machineList);
        boolean success = new MigrationMicroservice().saveMigrationTask(step,taskId, objectParam.toJSONString());
        if (!success) {
            ToolUpgradeLogger.info("保存操作日志失败rc_migration_bind_machine_list");
            return failNew("保存操作日志失败rc_migration_bind_machine_list");
        }
        if(null==machineList||machineList.size()==0){
            //未选择服务器时不进行分配
            return failNew("请选择服务器");
        }

        JSONObject object=new InstallMicroService().distributeMachine(serverList,machineList,taskId);
        String status = object.getString("status");
        if(null!=status&&"0".equals(status)){
            return failNew(object.getString("msg"));
        }
        try {
            if("1".equals(status)){
                List<ServerMachine> serverMachineList=(List<ServerMachine>)object.get("data");
                List<ServerMachine> newList=new ArrayList<>();
                //保留之前步骤已分发、但本次结果中没有的服务
                if(null!= distributeEntiryMap &&distributeEntiryMap.size()>0){
                 // Rows from an earlier distribution survive when the new result has no row for
                 // their service. Example: earlier [svc-a on m1, svc-b on m2] and new [svc-a on
                 // m3] cache [svc-a on m3, svc-b on m2].
                 if(null!= distributeEntiryMap .get(taskId)&&null!= distributeEntiryMap.get(taskId).getServerMachineList()){
                     List<ServerMachine> list= distributeEntiryMap.get(taskId).getServerMachineList();
                     for (ServerMachine machineDis:list) {//之前步骤分发的机器信息
                          String serverName=machineDis.getServerName();
                          boolean flag=true;
                          for (ServerMachine machine:serverMachineList){// 从新得到的分发机器中找某个微服务是否之前步骤有分发机器
                              if(machine.getServerName().equals(serverName)){
                                  flag=false;
                              }
                          }
                           if(flag){//新得到的serverMachineList里面缺少之前的分发机器信息，需要补回
                               newList.add(machineDis);
                           }
                     }
                 }
                }
                // A fresh entity replaces the cached one, so installPath and javaPath saved
                // earlier by saveTargetInstallPath are lost and must be saved again.
                MigationAutoDistributeEntiry  entiry=new MigationAutoDistributeEntiry();
                entiry.setTaskId(taskId);
                if(null!=newList&&newList.size()>0){
                    for (ServerMachine machine:newList) {
                        serverMachineList.add(machine);
                    }
                }
                entiry.setServerMachineList(serverMachineList);
                distributeEntiryMap.put(taskId,entiry);
                List<AutoDistributeResponse> responseList=new ArrayList<>();
                for (ServerMachine machine:serverMachineList){
                    AutoDistributeResponse response=new AutoDistributeResponse();
                    String machineId=machine.getMachineId();
                    // A machine id with no MachineInfo throws here. The catch then returns failNew
                    // with the service's msg, although the new distribution is already cached.
                    MachineInfo machineInfo=MachineInfoManager.getInstance().getMachineInfoById(machineId);
                    response.setIp(machineInfo.getIp());
                    response.setId(machine.getId());
                    response.setServerName(machine.getServerName());
                    response.setServerPort(machine.getServerPort());
                    responseList.add(response);
                }
                return successedNew(responseList);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return failNew(object.getString("msg"));
    }



    //点击迁移操作的步骤时
    public List<Map<String,Object>> getAllBindList(String taskId){
       // Builds the rows for the migration-step page. With a cached distribution, each
       // ServerMachine gives one row: its id is the row id, and machineList holds its path, ip,
       // port and machine name. Source services not yet placed follow, with id set to the service
       // name and at most the first row of queryMigrationAndPort. Without a distribution, only
       // those source rows appear. That second branch returns an empty list when
       // migrationServiceMap is empty, and null when the map has entries but none usable for this
       // task.
       List<Map<String,Object>> serverMachineList=new ArrayList<>();
        if(null!= distributeEntiryMap &&distributeEntiryMap.size()>0
                &&null!= distributeEntiryMap .get(taskId)){
            ToolUpgradeLogger.info("getAllBindList-->111");
            MigationAutoDistributeEntiry entiry= distributeEntiryMap.get(taskId);
            List<ServerMachine> list= entiry.getServerMachineList();
            Set<String> serverNameSet=new HashSet<>();
            for (ServerMachine machine:list) {
                Map<String, Object> machineMap = new HashMap<>();
                machineMap.put("serverName", machine.getServerName());
                machineMap.put("id", machine.getId());
                machineMap.put("moduleName", machine.getServerName());
                List<Map<String, Object>> maps = new ArrayList<>();
                Map<String, Object> restMap = new HashMap<>();
                restMap.put("installPath", machine.getInstallPath());
                // MachineInfo is looked up twice per row. A machine id with no MachineInfo throws
                // here, as nothing in this method catches.
                restMap.put("ip", MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getIp());
                restMap.put("serverPort", machine.getServerPort());
                restMap.put("machineName", MachineInfoManager.getInstance().getMachineInfoById(machine.getMachineId()).getMachineName());
                serverNameSet.add(machine.getServerName());
                maps.add(restMap);
                machineMap.put("machineList", maps);
                serverMachineList.add(machineMap);
            }
            //当前操作步骤已经绑定了服务，再把所有需要迁移的微服务查询出来
            Map<String, MigrationTargetServicesEntity>mapSource= MigrationTargetServicesEntity.migrationServiceMap;
            if(null!=mapSource&&mapSource.size()>0){
                MigrationTargetServicesEntity entity=mapSource.get(taskId);
                if(null!=entity&&null!=entity.getMigrationMap()&&entity.getMigrationMap().size()>0){
                    Map<String,String>  migrationMap=entity.getMigrationMap();
                    for (String serverName:migrationMap.keySet()) {
                        ToolUpgradeLogger.info("getAllBindList-->servername:"+serverName);
                          // Services already shown through a distributed row are skipped, so each
                          // service appears once.
                          if(serverNameSet.contains(serverName)){
                              //已分发机器的服务上面已添加，不重复添加
                              continue;
                          }
                        Map<String, Object> machineMap = new HashMap<>();
                        machineMap.put("serverName", serverName);
                        Map<String,Object> map=MicroServerManager.getInstance().queryMicroByServerName(serverName);
                        if(map!=null){
                            machineMap.put("moduleName",map.get("module"));
                        }
                        List<Map<String, Object>> maps =MicroServerManager.getInstance().queryMigrationAndPort(serverName,taskId);
                        List<Map<String, Object>> newMaps=new ArrayList<>();
                        if(null!=maps&&maps.size()>0){
                            newMaps.add(maps.get(0));
                        }
                        machineMap.put("id", serverName);
                        machineMap.put("machineList", newMaps);
                        serverMachineList.add(machineMap);
                    }
                }
            }
        }else{
            //当前操作步骤未绑定服务时，把所有需要迁移的微服务查询出来
            ToolUpgradeLogger.info("getAllBindList-->222");
            Map<String, MigrationTargetServicesEntity>mapSource= MigrationTargetServicesEntity.migrationServiceMap;
            if(null!=mapSource&&mapSource.size()>0){
                MigrationTargetServicesEntity entity=mapSource.get(taskId);
                if(null!=entity&&null!=entity.getMigrationMap()&&entity.getMigrationMap().size()>0){
                    Map<String,String>  migrationMap=entity.getMigrationMap();
                    for (String serverName:migrationMap.keySet()) {
                        ToolUpgradeLogger.info("getAllBindList-->servername:"+serverName);
                        Map<String, Object> machineMap = new HashMap<>();
                        machineMap.put("serverName", serverName);
                        Map<String,Object> map=MicroServerManager.getInstance().queryMicroByServerName(serverName);
                        if(map!=null){
                            machineMap.put("moduleName",map.get("module"));
                        }
                        List<Map<String, Object>> maps =MicroServerManager.getInstance().queryMigrationAndPort(serverName,taskId);
                        List<Map<String, Object>> newMaps=new ArrayList<>();
                        if(null!=maps&&maps.size()>0){
                            newMaps.add(maps.get(0));
                        }
                        machineMap.put("id", serverName);
                        machineMap.put("machineList", newMaps);
                        serverMachineList.add(machineMap);
                    }
                }else{
                    return null;
                }
            }
        }
        return serverMachineList;
    }


    //修改已分配服务的端口，同时更新缓存和数据库
    public boolean modifyPort(String id,String port,String taskId){
        // Sets the new port on cached rows whose id matches, and the same port on that
        // server_machine row in the database. Ids missing from the cache are not updated in the
        // database. An empty cache returns true without any change, and true also comes back when
        // no id matches. Only an exception, such as a task with no cached entity, returns false.
        try{
            if(null!=distributeEntiryMap &&distributeEntiryMap.size()>0){
                MigationAutoDistributeEntiry entiry=distributeEntiryMap.get(taskId);
                List<ServerMachine> list= entiry.getServerMachineList();
                for (ServerMachine machine:list) {
                    if(machine.getId().equals(id)){
                        machine.setServerPort(port);
                        String updateSql="update server_machine set server_port = ? where id = ?";
                        jdbcTemplate.update(updateSql, port, id);
                    }
                }
            }
        }catch (Exception e){
            return false;
        }
        return true;
    }

    //点击迁移操作的步骤时----查询缓存或者数据库中的IP和端口等信息
    public JSONObject getAllBindListObj(Map<String,Object> requestBody){
        // Logs QUERY_BINDLIST, then returns the getAllBindList rows; null and an empty list both
        // become the same failure reply.
        String taskId=(String)requestBody.get("taskId");
        String step = StepOfMigrationMicroservice.QUERY_BINDLIST;
        JSONObject object = new JSONObject();
        object.put("taskId",taskId);
        object.put("step",step);
        boolean success = saveMigrationTask(step,taskId,object.toJSONString());
        if (!success) {
            ToolUpgradeLogger.info("保存操作日志失败rc_migration_bind_machine_list");
            return failNew("保存操作日志失败rc_migration_bind_machine_list");
        }
        List<Map<String,Object>>  list=getAllBindList(taskId);
        if(null!=list&&list.size()>0){
            return successedNew(list);
        }
        return failNew("获取迁移服务详细信息失败");
    }



    /**
     * 保存日志
     */
    public boolean saveMigrationTask(String step,String taskId, String inParam) {
        // Writes one operation-log row through RcBaseService.saveStepTask with type
        // MIGRATION_Microservice, the label Migration and an empty ip. handle writes the same kind
        // of row with its own label and the request ip.
        boolean success = super.saveStepTask(step, taskId, inParam, OperationTaskType.MIGRATION_Microservice.getName(),"Migration","");
        return success;
    }

    /**
     * Step dispatcher for requests that already carry the conf strings. The step must be a key of
     * StepOfMigrationMicroservice.stepMap, and its log row must save, before anything runs; a log
     * failure is pushed to the page through SendWsProcessor. START does nothing, and
     * TARGET_CONFIG, ENV_CHECK and AUTO_MIGRATION run the matching method with the posted
     * confMachines and confServers. SUCCESS closes the operation task. Any other valid step
     * returns true after logging only.
     */
    public boolean handle(Map<String, Object> requestBody) {
        String taskId = (String) requestBody.get("taskId");
        String ip = (String) requestBody.get("ip");
        String step = (String) requestBody.get("step");
        String inParam = (String) requestBody.get("inParam");
        String targetPage =(String) requestBody.get("targetPage");
        String dataType = (String) requestBody.get("dataType");
        // The request carries the two formats that commbineParam builds from the caches.
        String targetMachineId = (String) requestBody.get("targetMachineId");//迁移目的机器的服务器信息表ID
        String confMachines = (String) requestBody.get("confMachines");//升级机器信息"MACHINE_ID#######INSTALL_PATH"
        String confServers = (String) requestBody.get("confServers");//迁移前后服务部署对应关系MACHINE_ID#######SERVER_ID#######TO_PORT


        //校验step是否正确
        if(!StepOfMigrationMicroservice.stepMap.containsKey(step)){
            logger.error("步骤名非迁移微服务步骤枚举类中所存在！step:{}",new Object[]{step});
            return false;
        }
        //step 1.记录日志
        boolean success = super.saveStepTask(step, taskId, inParam, OperationTaskType.MIGRATION_Microservice.getName(),"微服务迁移", ip);
        if (!success) {
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.FAILURE, "记录当前日志失败！");
            return false;
        }

        //step 2.根据步骤编码执行相应命令
        if( StepOfMigrationMicroservice.START.equals(step)){ // 开始升级
            return start();

        }else if(StepOfMigrationMicroservice.TARGET_CONFIG.equals(step)){ // 基础配置
            return targetConfig(confMachines,confServers,targetPage,dataType,taskId);

        }else if(StepOfMigrationMicroservice.ENV_CHECK.equals(step)){ //服务器环境检测
            // Environment checks started from here pass an empty javaHome to the agent.
            return serverEnvcheck(confMachines,targetPage,dataType,"");

        }else if(StepOfMigrationMicroservice.AUTO_MIGRATION.equals(step)){ //自动迁移微服务
            // AUTO_MIGRATION from this dispatcher runs the copy-node variant, which keeps the
            // source service.
            return microserviceMigration(confMachines,confServers,targetPage,dataType,taskId);

        }else if(StepOfMigrationMicroservice.SUCCESS.equals(step)){ //升级成功
            // SUCCESS marks the operation task of taskId as finished through success.
            return success(taskId);

        }
        return true;
    }



    //迁移目标结点扩容，当前始终返回false
    public boolean migrationNodeNex(Map<String, Object> requestBody) {
        String taskId = (String) requestBody.get("taskId");
        String ip = (String) requestBody.get("ip");
        String step = (String) requestBody.get("step");
        String inParam = (String) requestBody.get("inParam");
        String targetPage =(String) requestBody.get("targetPage");
    return false;
    }

    /**
     * The START step has no work of its own; handle logs it and returns this true.
     */
    public boolean start() {
        return true;
    }


    //基础配置步骤，重新拼接参数
    public JSONObject commbineParam(String targetPage, String taskId){
        // Rebuilds confMachine and confServer from the two caches exactly as the start methods do,
        // then runs targetConfig with them. Checks that fail inside the try return a failNew body
        // without running targetConfig. An exception, however, is only logged, and targetConfig
        // still runs with the strings built so far. Example: a task missing from
        // migrationServiceMap leaves both strings empty. targetConfig then splits "" into one
        // empty item, indexing [1] throws, and the page is told 基础配置失败.
        String confMachine="";
        String confServer="";
        try {
            MigrationTargetServicesEntity sourceEntity =MigrationTargetServicesEntity.migrationServiceMap.get(taskId);
            Map<String,String> migrationMap=sourceEntity.getMigrationMap();
            MigationAutoDistributeEntiry distributeEntiry= distributeEntiryMap.get(taskId);
            String installPath=distributeEntiry.getInstallPath();//安装路径所有机器保持一样的 比如/data/weaver
            List<ServerMachine> machineList=distributeEntiry.getServerMachineList();
            if(null==migrationMap||migrationMap.size()<1){
                ToolUpgradeLogger.info("无法获取需要迁移的服务信息");
                body.setContent("无法获取需要迁移的服务信息");
                new WebSocketSender().send(body, targetPage);
                return failNew("无法获取需要迁移的服务信息");
            }
            if(null==machineList||machineList.size()<1){
                ToolUpgradeLogger.info("未获取到迁移后的服务信息");
                body.setContent("未获取到迁移后的服务信息");
                new WebSocketSender().send(body, targetPage);
                return failNew("未获取到迁移后的服务信息");
            }
           Set<String> serverNameSet=migrationMap.keySet();
            Map<String,String> serverName_serverId_Map=new HashMap<>();// servername: serverId
            // As in the start methods, the last ServerInfo on the recorded source ip wins for each
            // service name.
            for (String serverName:serverNameSet) {
                List<ServerInfo> list= ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
                if(null!=list&&list.size()>0){
                    for (ServerInfo info:list) {
                        if(info.getMachineInfo().getIp().equals(migrationMap.get(serverName))) {
                            ToolUpgradeLogger.info("serverId:" + info.getIpPortServerName());
                            serverName_serverId_Map.put(serverName,info.getId());
                        }
                    }
                }
            }
            //拼装confMachine和confServer
            for (ServerMachine machine:machineList) {// machineId#######installPath
                String machineId=machine.getMachineId();
                confMachine=confMachine+","+machineId+ScriptConstant.MIGRATION_CONF_SEPARATOR+installPath;

                String serverPort=machine.getServerPort();
                if(serverName_serverId_Map.containsKey(machine.getServerName())){
                 String serverId=   serverName_serverId_Map.get(machine.getServerName());
                 confServer=confServer+","+machineId+ScriptConstant.MIGRATION_CONF_SEPARATOR+serverId+ScriptConstant.MIGRATION_CONF_SEPARATOR+serverPort;
                }else{
                    ToolUpgradeLogger.info("严重异常....无法获取需要迁移的服务信息");
                    body.setContent("无法获取需要迁移的服务信息，请排查升级过程");
                    new WebSocketSender().send(body, targetPage);
                    return failNew("无法获取需要迁移的服务信息，请排查升级过程");
                }
            }
            if(confMachine.length()<2){
                ToolUpgradeLogger.info("未获取到迁移后的服务信息");
                body.setContent("未获取到迁移后的服务信息");
                new WebSocketSender().send(body, targetPage);
                return failNew("未获取到迁移后的服务信息");
            }
            confMachine= confMachine.replaceFirst(",","");
            ToolUpgradeLogger.info("组装后的confMachine为:"+confMachine);

            if(confServer.length()<2){
                ToolUpgradeLogger.info("未获取到迁移后的服务信息confServer");
                body.setContent("未获取到迁移后的服务信息confServer");
                new WebSocketSender().send(body, targetPage);
                return failNew("未获取到迁移后的服务信息confServer");
            }
            confServer= confServer.replaceFirst(",","");
            ToolUpgradeLogger.info("组装后的confServer为:"+confServer);
        }catch (Exception e){
            ToolUpgradeLogger.info(e.toString());
            e.printStackTrace();
        }
        if(targetConfig(confMachine,confServer,targetPage,"",taskId)){
            body.setContent("基础配置成功");
            new WebSocketSender().send(body, targetPage);
            return successedNew("基础配置成功");
        }else{
            body.setContent("基础配置失败");
            new WebSocketSender().send(body, targetPage);
            return failNew("基础配置失败");
        }

    }


    /**
     * 进行目标服务器基础配置
     */
    public boolean targetConfig(String confMachines, String confServers, String targetPage, String dataType, String taskId) {
        // Base configuration of the targets, done in two passes. First, for each confServer item,
        // it finds the source ServerInfo and has transferUnzip prepare the migration script
        // package on the source and target when they are not the monitor master. A machine with
        // several items therefore receives the package once per item. Second, for each target
        // machine, it writes a comma list of serverName SEP port for that machine's items to
        // tmpfile/install.conf and places it in destscript. serverEnvcheck reads that list, and
        // buidConfig later overwrites the same file.
        boolean success = true;
        try {
            body.setContent("开始进行基础配置...");
            new WebSocketSender().send(this.body, targetPage);

            //目标服务器及对应的要迁移到的文件夹
            String[] confMachineArr = confMachines.split(",");
            String[] confServerArr = confServers.split(",");
            Map<String, String> targetMachineMap = new HashMap<String, String>();
            // Items look like machineId SEP installPath. An item without the separator throws on
            // [1], and the catch turns that into failure.
            for (int i = 0; i < confMachineArr.length; i++) {
                String confMachine = confMachineArr[i];
                String targetMachineId = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];
                String targetPath = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
                targetMachineMap.put(targetMachineId, targetPath);
            }
            //源服务器及对应的各服务信息（name和port）
            MigrationTargetServicesEntity sourceEntity = MigrationTargetServicesEntity.migrationServiceMap.get(taskId);
            // A task absent from migrationServiceMap throws here, so the method reports failure
            // before any transfer.
            sourceEntity.getMigrationMap();
            int len = confServerArr.length;
            for (int i = 0; i < len; i++) {
                String confServer = confServerArr[i];
                String confMachineId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];
                String serverId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
                String targetPort = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[2];
                ToolUpgradeLogger.info("sourceServerId:"+serverId);
                // An unknown server id gives an empty list, and get(0) throws; the catch turns
                // that into failure.
                ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
                String targetPath = targetMachineMap.get(confMachineId);

                boolean sourceIsMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
                boolean targetIsMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(confMachineId);
                MachineInfo targetMachineInfo = MachineInfoManager.getInstance().getMachineInfoById(confMachineId);
                success = transferUnzip(sourceIsMonitorMaster, targetIsMonitorMaster, serverInfo.getMachineInfo(), targetMachineInfo, targetPage, dataType);
                ToolUpgradeLogger.info("传输脚本是否成功:" + success);
                if (!success) {
                    return false;
                }
            }

            int len1 = confMachineArr.length;
            for (int i = 0; i < len1; i++) {
                String confMachine = confMachineArr[i];
                String targetMachineId = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];
                String targetPath = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
                //修改install.conf后传输到目标机器
                StringBuffer confServerTxt = new StringBuffer();
                int confLen = confServerArr.length;
                // Example: confServers "m1SEPs1SEP8090,m2SEPs2SEP8091,m1SEPs3SEP8092" for target
                // m1 gives "<name of s1>SEP8090,<name of s3>SEP8092,", and the trailing comma is
                // cut below.
                for (int j = 0; j < confLen; j++) {
                    String confServer = confServerArr[j];
                    String confMachineId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];
                    if (targetMachineId.equals(confMachineId)) {
                        //源服务器的服务id
                        String serverId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
                        String serverName = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0).getServerName();
                        body.setContent("正在生成服务[" + serverName + "]的配置...");
                        new WebSocketSender().send(this.body, targetPage);
                        String serverPort = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[2];
                        confServerTxt.append(serverName).append(ScriptConstant.MIGRATION_CONF_SEPARATOR).append(serverPort).append(",");
                    }
                }
                // A target with no items of its own gets no install.conf in this pass.
                if (!"".equals(confServerTxt.toString())) {
                    String finalConfServer = confServerTxt.toString().substring(0, confServerTxt.toString().length() - 1);
                    //将install.conf写到本地
                    //生成目标机器配置文件，保存到本地
                    String tmpInstallConf = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "tmpfile" + File.separator + "install.conf";
                    FileUtils.writeStringToFile(new File(tmpInstallConf), finalConfServer, Charsets.UTF_8);
                    // The file built above lands in destscript either way: copied locally on the
                    // monitor master, or uploaded to the agent's remote destscript folder
                    // elsewhere.
                    boolean targetIsMonitorMaster = MonitorInfoManager.getInstance().isMonitorMaster(targetMachineId);
                    if (targetIsMonitorMaster) {
                        String installConf = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "destscript" + File.separator + "install.conf";
                        FileUtil.copyFileUsingFileChannels(tmpInstallConf, installConf);
                    }
                    if (!targetIsMonitorMaster) {
                        List<String> files = new ArrayList<String>();
                        files.add(tmpInstallConf);
                        // The reply must carry status 1; any other reply stops the whole step with
                        // a transfer-failure message.
                        String resp = HttpClient.postUpdateSecurity(machineInfo.getIp(), false, MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "destscript", files);
                        if (!parseRs(resp)) {
                            body.setContent("文件传输到目标服务器失败...");
                            new WebSocketSender().send(this.body, targetPage);
                            return false;
                        }
                    }
                }

            }
        } catch (Exception e) {
            body.setContent("目标基础配置失败...");
            new WebSocketSender().send(this.body, targetPage);
            success = false;
            logger.error("error:", e);
        }
        if (success) {
            body.setContent("目标基础配置成功...");
            new WebSocketSender().send(this.body, targetPage);
        }
        return success;
    }

    /**
     * 环境检测的脚本所依赖的install.conf的构造
     */
    public static boolean buidConfigForCheckEnv(String targetPath, String serverName, String targetPort, String destPackagePath) {
        // Writes the install.conf that pre_check.sh reads, under the local e10migrate destscript
        // folder. It holds INSTALL_DIR, SVC_Port="name SEP port SEP package path" and a fixed
        // JAVA_HOME. serverEnvcheck ignores the boolean returned; a write error surfaces as a
        // RuntimeException instead. When no ServerInfo has that name, get(0) below throws.
        // Example: targetPath /data/weaver, svc-a, 8090 and an empty package path give
        // SVC_Port="svc-aSEP8090SEP".
        List<String> targetInstallConfig = new ArrayList<>();
        String javahome = "/usr/weaver/jdk";
        targetInstallConfig.add("# 基础配置");
        targetInstallConfig.add("## 安装目录");
        targetInstallConfig.add("INSTALL_DIR=" + targetPath);

        targetInstallConfig.add("## Service 端口");
        //获取 源的InstallDir
        ServerInfo info = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0);
        String path = getInstallDirName(info.getInstallPath());
        if (path.length() < 1) {
            path = serverName;
        }

        targetInstallConfig.add("SVC_Port=\"" + serverName + ScriptConstant.MIGRATION_CONF_SEPARATOR + targetPort + ScriptConstant.MIGRATION_CONF_SEPARATOR + destPackagePath + "\"");
        targetInstallConfig.add("# JAVA_HOME");
        targetInstallConfig.add("JAVA_HOME=\"" + javahome + "\"");
        String DEST_SCRIPTION = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "script" + File.separator + "migration" + File.separator + "e10migrate";
        File file = new File(DEST_SCRIPTION + File.separator + "destscript" + File.separator + "install.conf");
        try {
            org.apache.commons.io.FileUtils.writeLines(file, targetInstallConfig);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    /**
     * 解析destscript 下的 install.conf 文件内容
     */
    public static List<Map<String, String>> parseInstallConf() {
        // Reads the service list back from destscript/install.conf. readTxtFileContent joins the
        // trimmed lines with nothing between them, and the text is then split on commas. Each item
        // holding the separator yields a map with serverName and serverPort. Example: the list
        // "svc-aSEP8090,svc-bSEP8091" written by targetConfig gives two maps. When the folder or
        // file is missing, or nothing parses, null is returned rather than an empty list.
        List<Map<String, String>> list = new ArrayList<>();
        String DEST_SCRIPTION = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "script" + File.separator + "migration" + File.separator + "e10migrate";
        String install_conf_path = DEST_SCRIPTION + File.separator + "destscript";
        File installConfFile = new File(install_conf_path);
        if (installConfFile.exists()) {
            String installConfString = readTxtFileContent(install_conf_path + File.separator + "install.conf");
            if (null != installConfString && installConfString.length() > 1) {
                String[] arrServer = installConfString.split(",");
                if (null != arrServer && arrServer.length > 0) {
                    for (String serverStr : arrServer) {
                        if (null != serverStr && serverStr.contains(ScriptConstant.MIGRATION_CONF_SEPARATOR)) {
                            String[] arr = serverStr.split(ScriptConstant.MIGRATION_CONF_SEPARATOR);
                            // Two-part items as the list is uploaded, or three (name, port, package
                            // path) in the SVC_Port value that buidConfigForCheckEnv writes, whose
                            // name follows the value's opening quote.
                            if (null != arr && (arr.length == 2 || arr.length == 3)) {
                                String serverName = arr[0].substring(arr[0].lastIndexOf('"') + 1);
                                String serverPort = arr[1];
                                Map<String, String> serverMap = new HashMap<>();
                                serverMap.put("serverName", serverName);
                                serverMap.put("serverPort", serverPort);
                                list.add(serverMap);
                            }
                        }
                    }
                }
            }
        }
        if (null != list && list.size() > 0) {
            return list;
        } else {
            return null;
        }
    }

    /**
     * Returns the file's lines, each trimmed, concatenated without separators; a missing file
     * gives an empty string. Read errors are printed, and whatever was read so far is returned.
     * Example: the lines "a, " and " b" give "a,b".
     */
    public static String readTxtFileContent(String txtFilePath) {
        StringBuffer sb = new StringBuffer("");
        File f = new File(txtFilePath);
        FileReader fileinput = null;
        BufferedReader reader = null;
        if (f.exists()) {
            try {
                fileinput = new FileReader(f);
                reader = new BufferedReader(fileinput);
                String tempString = null;
                while ((tempString = reader.readLine()) != null) {
                    tempString = tempString.trim();
                    sb.append(tempString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (null != reader) {
                        reader.close();
                    }
                    if (null != fileinput) {
                        fileinput.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * 环境检测
     */
    public boolean serverEnvcheck(String confMachines, String targetPage, String dataType, String javaHome) {
        // Runs pre_check.sh for each target of confMachines and stops at the first machine that
        // fails. On the monitor master it reads the service list from the local install.conf and
        // runs the script locally once per service; with no list, it reports the environment as
        // normal without running anything. On other machines it asks the agent to run the remote
        // script with the target path and javaHome. A failed check sends 目标服务器环境不通过! and returns
        // false.
        body.setContent("开始进行目标服务器环境检查...");
        new WebSocketSender().send(this.body, targetPage);
        //目标服务器及对应的要迁移到的文件夹
        String[] confMachineArr = confMachines.split(",");
        // The same timeout value that serverMigration writes as 30 * 60 * 1000; it is passed both
        // to the local script runner and to the agent.
        long overTime = 1800000;
        String mark = "serverEnvcheck";

        int len = confMachineArr.length;
        for (int i = 0; i < len; i++) {
            String confMachine = confMachineArr[i];
            String targetMachineId = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];
            String targetPath = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
            boolean targetIsMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
            String targetMachineIp = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId).getIp();
            body.setContent("正在检查服务器[" + targetMachineIp + "]环境...");
            new WebSocketSender().send(this.body, targetPage);
            if (targetIsMonitorMaster) {
                //进行环境检测
                List<Map<String, String>> listMap = parseInstallConf();
                if (null != listMap && listMap.size() > 0) {

                    for (int k = 0; k < listMap.size(); k++) {
                        Map<String, String> map = listMap.get(k);
                        String serverName = map.get("serverName");
                        String serverPort = map.get("serverPort");
                        if (serverName != null && serverName.length() > 0 && serverPort != null && serverPort.length() > 0) {
                            // The file is rewritten for each service before that service's
                            // pre_check.sh run. The list was read into memory above, so these
                            // rewrites do not change the loop.
                            buidConfigForCheckEnv(targetPath, serverName, serverPort, "");
                            String cmd = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "destscript" + File.separator + "pre_check.sh";
                            String response = UtilShell.getInstance().doLinuxShellScroll(cmd, null, overTime, mark, targetPage, dataType);
                            boolean success = checkResp(response, targetPage, dataType);
                            if (!success) {
                                body.setContent("目标服务器环境不通过!");
                                new WebSocketSender().send(this.body, targetPage);
                                return false;
                            }
                        }
                    }
                }
                body.setContent("目标服务器环境正常");
                new WebSocketSender().send(this.body, targetPage);
            } else {
                MonitorAgentManager.getInstance().getClientIdByMachineId(targetMachineId);
                Map<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("shellPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "destscript" + File.separator + "pre_check.sh");
                paramMap.put("execPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "destscript");
                paramMap.put("overTime", overTime);
                paramMap.put("mark", mark);
                paramMap.put("targetPath", targetPath);
                paramMap.put("javaHome", javaHome);
                paramMap.put("targetPage", targetPage);
                paramMap.put("dataType", dataType);
                MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
                // The agent receives the remote script path and folder, the timeout and mark, the
                // target path, javaHome and the page fields.
                String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_PRECHECK", "e-monitor-robot-server", targetMachine.getIp(), paramMap, 6000000, 5000);
                JSONObject jsonObject = JSON.parseObject(response);
                String data = jsonObject.getString("data");
                // An agent reply of "true" passes, and the resent body still carries the 正在检查服务器
                // message set above. Any other text goes to checkResp, which expects JSON with
                // status and reason.
                if (data.equals("true")) {
                    new WebSocketSender().send(this.body, targetPage);
                } else {
                    boolean success = false;
                    try {
                        success = checkResp(data, targetPage, dataType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!success) {
                        body.setContent("目标服务器环境不通过!");
                        new WebSocketSender().send(this.body, targetPage);
                        return false;
                    }
                }
            }
        }
        return true;
    }
    //节点迁移核心方法
    public boolean microserviceMigrationNew(String confMachines, String confServers, String targetPage, String dataType,String taskId){
        // Moves each confServer item in order. It packs the service on the source, ships the
        // package, writes the target install.conf, runs the createJdk step and install.sh, then
        // points catalina.sh at the target ip. The source is stopped, removed from the service
        // list and its folder renamed only when that rewrite succeeds. Then installLibeoffice and
        // installWkhtmltopdf run, the server_machine row is marked installed and the service is
        // restarted. The first failing pack, transfer, config or install step returns false.
        String[] confMachineArr = confMachines.split(",");
        String[] confServerArr = confServers.split(",");
        Map<String,String> targetMachineMap = new HashMap<>();
        for (int i = 0; i < confMachineArr.length; i++) {
            String confMachine = confMachineArr[i];
            String targetMachineId = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];
            String targetPath = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
            targetMachineMap.put(targetMachineId, targetPath);
        }

        // Example: "m3SEPs7SEP8090" splits into target machine m3, source server id s7 and target
        // port 8090; targetMachineMap then supplies m3's install path.
        int len = confServerArr.length;
        for(int i=0;i<len;i++){
            String confServer = confServerArr[i];
            String confMachineId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];
            String serverId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
            String targetPort = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[2];
            // An unknown server id throws here. No try covers this loop, so the exception leaves
            // the method.
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
            String targetPath = targetMachineMap.get(confMachineId);

            String packFullPath = pack(targetPath, serverInfo, targetPage, dataType);
            ToolUpgradeLogger.info("打包返回值packFullPath:"+packFullPath);
            if(StringUtil.isEmpty(packFullPath)){
                return false;
            }
            //去掉末尾多余的逗号
            if(packFullPath.endsWith(",")){
                packFullPath = packFullPath.substring(0,packFullPath.length()-1);
            }
            // destPackagePath is the full package path on the target, and buidConfig writes it
            // into SVC_Port.
            String destPackagePath = transferPackzip(confMachineId, targetPath, packFullPath, serverInfo, targetPage, dataType);
            if(StringUtil.isEmpty(destPackagePath)){
                ToolUpgradeLogger.info("文件传输失败destPackagePath:"+destPackagePath);
                return false;
            }
            MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
            String javaPath = entiry.getJavaPath();
            // The JDK path is taken first from saveTargetInstallPath, then from jdk_dir in
            // install.properties. If both are empty, the page is warned and, after a pause, the
            // migration goes on with the empty value written into JAVA_HOME.
            if(null==javaPath||javaPath.length()<1){
                ToolUpgradeLogger.info("未获取到页面设置的JDK路径信息，使用默认值");
                javaPath =  PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
                if(null==javaPath||javaPath.length()<1){
                    ToolUpgradeLogger.info("未获取到页面设置的JDK路径信息，使用默认值");
                    body.setContent("未获取到页面设置的JDK路径信息，检查install.properties配置文件!");
                    new WebSocketSender().send(body, targetPage);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            boolean success = buidConfig(confMachineId, targetPath, targetPort, destPackagePath, serverInfo, targetPage, dataType,javaPath);
            if(!success){
                return false;
            }
            // The serverMigration result decides whether catalina.sh is edited and the source
            // is removed.
            success = serverMigration(confMachineId, targetPage, dataType, targetPort, targetPath, serverInfo.getServerName(), serverInfo);
            if(!success){
                return false;
            }
            try {
                body.setContent("迁移脚本执行成功!");
                new WebSocketSender().send(body, targetPage);
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if(success){
                body.setContent("开始修改迁移后服务的catalina.sh，如非java服务则不修改!");
                new WebSocketSender().send(body, targetPage);
                ToolUpgradeLogger.info("迁移逻辑完成....");
                String sourceIp = serverInfo.getMachineInfo().getIp();
                String targetIp = MachineInfoManager.getInstance().getMachineInfoById(confMachineId).getIp();
                //处理服务名和部署文件夹名不一致的情况，取安装路径的最后一级目录
                String path = "";
                // Keeps the source's folder name for the target path. Example: source
                // /data/old/svc-x with target install path /data/weaver gives /data/weaver/svc-x.
                // String.split drops trailing empty strings, so /data/old/svc-x/ also gives svc-x.
                if(serverInfo.getInstallPath().contains(File.separator)){
                    String[] installNameArr = serverInfo.getInstallPath().split(Pattern.quote(File.separator));
                    if(installNameArr.length>0){
                        path = installNameArr[installNameArr.length-1];
                    }
                }
                ToolUpgradeLogger.info("处理可能发生的服务名和部署文件夹名不一致的情况path:"+path);
                if(modifyServerCatalinaSh(entiry.getInstallPath()+File.separator+path, sourceIp, targetIp, targetPage,serverInfo.getInstallPath())){
                    body.setContent("修改启动脚本文件成功!");
                    new WebSocketSender().send(body, targetPage);

                    // Source removal depends on the catalina.sh rewrite; when the rewrite fails,
                    // the source service is left as it was.
                    boolean deletedLogincRes = deletedMigrtaionServer(serverInfo);
                    ToolUpgradeLogger.info("节点迁移成功后，对源节点进行逻辑删除结果:"+deletedLogincRes);
                    if(!deletedLogincRes){
                        body.setContent("节点迁移成功后，对源节点进行逻辑删除失败!");
                        new WebSocketSender().send(body, targetPage);
                    }

                }else{
                    body.setContent("修改启动脚本文件失败!");
                    new WebSocketSender().send(body, targetPage);
                }
            }

            // The flag is set before the two installs and cleared after them, whatever they
            // return.
            EnvCheck.flagCopyNodeFs = true;
            boolean libofficeFlag = new InstallAroundService().installLibeoffice(taskId);
            boolean wkhFlag = new InstallAroundService().installWkhtmltopdf(taskId);
            ToolUpgradeLogger.info("调用张三处理liboffice逻辑:"+libofficeFlag+"//处理wkh逻辑:"+wkhFlag);
            EnvCheck.flagCopyNodeFs = false;
            // The nodeMigration type makes migrationRestart match instances by target machine
            // only.
            updateServerMachineAfterMigate(serverInfo, entiry, taskId, confMachineId, "nodeMigration");
            boolean serverMahcineDBId = EnvCheck.fixServerMachineDbid();
            ToolUpgradeLogger.info("节点扩充完成后修复server_machine表中db_id数据:"+serverMahcineDBId);
        }

        return true;
    }

    //停止源节点服务，删除其服务记录并将其安装目录重命名备份
    public boolean deletedMigrtaionServer(ServerInfo info){
        // Retires the source after a node migration. It stops the service, logging any errors,
        // deletes its record through ServerAction.deleteServer, and renames its folder to
        // bak_<yyyyMMddHHmmss>_<name> beside the old one. Example: /data/old/svc-x becomes
        // /data/old/bak_<stamp>_svc-x. On the machine whose id equals the fixed literal, the
        // rename is local, and a missing folder returns false before the record is deleted.
        // Elsewhere the agent renames the folder, and true needs its data to read "ok", case
        // ignored.
        ToolUpgradeLogger.info("迁移节点完成，开始对源节点信息做逻辑删除:"+info.getIpPortServerName());
        try {
            Map<String,Object> requestBody = new HashMap<String,Object>();
            requestBody.put("id",info.getId());
            boolean restartRes = false;

            try{
                restartRes = ServerAction.getInstance().stopServer(requestBody);
            }catch (Exception e){
                e.printStackTrace();
                ToolUpgradeLogger.info("迁移节点停服抛出异常:"+e.toString());
            }
            ToolUpgradeLogger.info("迁移节点停服restartRes:"+restartRes);

        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("停服抛出异常:"+e.toString());
        }
        // The timestamp is taken once, with year first and fourteen digits, for whichever rename
        // branch runs.
        String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
        //该机器上的节点直接在本地重命名目录，其他机器通过代理重命名
        if(info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
            File source = new File(info.getInstallPath());
            if(source.exists() && source.isDirectory()){
                try{
                    File newDir = new File(source.getParent()+File.separator+"bak_"+dataStr+"_"+source.getName());
                    Object obj = ServerAction.getInstance().deleteServer(info.getId());
                    ToolUpgradeLogger.info("调用李四删除服务方法，处理server_machine中的数据："+info.getIpPortServerName());
                    source.renameTo(newDir);
                    ToolUpgradeLogger.info("调用李四删除服务方法返回信息:"+obj.toString());
                    return true;
                }catch (Exception e){
                    e.printStackTrace();
                    ToolUpgradeLogger.info("重命名源节点文件夹失败");
                    return false;
                }
            }else{
                ToolUpgradeLogger.info("找不到该文件夹:"+info.getInstallPath());
            }
        }else{
            Map<String,Object> map = new HashMap<>();
            map.put("installPath",info.getInstallPath());
            map.put("dataStr",dataStr);
            try{
                ToolUpgradeLogger.info("调用李四删除服务方法，处理server_machine中的数据："+info.getIpPortServerName());
                Object obj = ServerAction.getInstance().deleteServer(info.getId());
                ToolUpgradeLogger.info("调用李四删除服务方法返回信息:"+obj.toString());
            }catch (Exception e){
                e.printStackTrace();
                ToolUpgradeLogger.info("调用李四删除服务方法异常:"+e.toString());
                return false;
            }
            // The agent receives the source install path and the timestamp. A null reply falls
            // through to false.
            String response = HttpClient.doPostSecurityByIp("MigrationRenameFile", "e-monitor-robot-server", info.getMachineInfo().getIp(), map, 600*10000, 50*100);
            ToolUpgradeLogger.info("节点迁移代理节点重命名文件夹返回值:"+response);
            if(null != response){
                JSONObject httpJson = JSON.parseObject(response);
                String datamsg = httpJson.getString("data");
                ToolUpgradeLogger.info("datamsg:"+datamsg);
                if("ok".equalsIgnoreCase(datamsg)){
                    return true;
                }else{
                    ToolUpgradeLogger.info("代理节点重命名文件夹失败");
                }
            }
        }


        return false;
    }

    /**
     * Copy-node variant of microserviceMigrationNew, with the same per-item sequence. Here the
     * source service is never stopped, deleted or renamed. The server_machine update uses the
     * copyNode type, so migrationRestart also restarts the source instance whose id still matches.
     */
    public boolean microserviceMigration(String confMachines, String confServers, String targetPage, String dataType,String taskId) {
        String[] confMachineArr = confMachines.split(",");
        String[] confServerArr = confServers.split(",");
        Map<String, String> targetMachineMap = new HashMap<>();
        for (int i = 0; i < confMachineArr.length; i++) {
            String confMachine = confMachineArr[i];
            String targetMachineId = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];
            String targetPath = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
            targetMachineMap.put(targetMachineId, targetPath);
        }

        int len = confServerArr.length;
        for (int i = 0; i < len; i++) {
            String confServer = confServerArr[i];
            String confMachineId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];
            String serverId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
            String targetPort = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[2];
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
            String targetPath = targetMachineMap.get(confMachineId);

            String packFullPath = pack(targetPath, serverInfo, targetPage, dataType);
            ToolUpgradeLogger.info("打包返回值packFullPath:"+packFullPath);
            if (StringUtil.isEmpty(packFullPath)) {
                return false;
            }
            //去掉末尾多余的逗号
            if (packFullPath.endsWith(",")) {
                packFullPath = packFullPath.substring(0, packFullPath.length() - 1);
            }
            String destPackagePath = transferPackzip(confMachineId, targetPath, packFullPath, serverInfo, targetPage, dataType);
            if (StringUtil.isEmpty(destPackagePath)) {
                ToolUpgradeLogger.info("文件传输失败destPackagePath:"+destPackagePath);
                return false;
            }
            MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
            String javaPath = entiry.getJavaPath();
            if (null == javaPath || javaPath.length() < 1) {
                ToolUpgradeLogger.info("未获取到页面设置的JDK路径信息，使用默认值");
                javaPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
                if (null == javaPath || javaPath.length() < 1) {
                    ToolUpgradeLogger.info("未获取到页面设置的JDK路径信息，使用默认值");
                    body.setContent("未获取到页面设置的JDK路径信息，检查install.properties配置文件!");
                    new WebSocketSender().send(body, targetPage);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            boolean success = buidConfig(confMachineId, targetPath, targetPort, destPackagePath, serverInfo, targetPage, dataType,javaPath);
            if(!success){
                return false;
            }
            success = serverMigration(confMachineId, targetPage, dataType, targetPort, targetPath, serverInfo.getServerName(), serverInfo);
            if(!success){
                return false;
            }
            try {
                body.setContent("迁移脚本执行成功!");
                new WebSocketSender().send(body, targetPage);
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if(success){
                body.setContent("开始修改迁移后服务的catalina.sh，如非java服务则不修改!");
                new WebSocketSender().send(body, targetPage);
                ToolUpgradeLogger.info("迁移逻辑完成....");
                String sourceIp = serverInfo.getMachineInfo().getIp();
                String targetIp = MachineInfoManager.getInstance().getMachineInfoById(confMachineId).getIp();
                //处理服务名和部署文件夹名不一致的情况，取安装路径的最后一级目录
                String path = "";
                if(serverInfo.getInstallPath().contains(File.separator)){
                    String[] installNameArr = serverInfo.getInstallPath().split(Pattern.quote(File.separator));
                    if(installNameArr.length>0){
                        path = installNameArr[installNameArr.length-1];
                    }
                }
                ToolUpgradeLogger.info("处理可能发生的服务名和部署文件夹名不一致的情况path:"+path);
                if(modifyServerCatalinaSh(entiry.getInstallPath()+File.separator+path, sourceIp, targetIp, targetPage,serverInfo.getInstallPath())){
                    body.setContent("修改启动脚本文件成功!");
                    new WebSocketSender().send(body, targetPage);
                }else{
                    body.setContent("修改启动脚本文件失败!");
                    new WebSocketSender().send(body, targetPage);
                }
            }
            EnvCheck.flagCopyNodeFs = true;
            boolean libofficeFlag = new InstallAroundService().installLibeoffice(taskId);
            boolean wkhFlag = new InstallAroundService().installWkhtmltopdf(taskId);
            ToolUpgradeLogger.info("调用张三处理liboffice逻辑:"+libofficeFlag+"//处理wkh逻辑:"+wkhFlag);
            EnvCheck.flagCopyNodeFs = false;
            updateServerMachineAfterMigate(serverInfo, entiry, taskId, confMachineId, "copyNode");
            boolean serverMahcineDBId = EnvCheck.fixServerMachineDbid();
            ToolUpgradeLogger.info("节点扩充完成后修复server_machine表中db_id数据:"+serverMahcineDBId);
        }
        return true;
    }

    /**
     * Sends the text to the page and writes it to both the transfer log and the xcMigation log.
     */
    public void showMsg(String targetPage,String content) {
        body.setContent(content);
        new WebSocketSender().send(body, targetPage);
        LogUtil.writeLog("transfer", "", content);
        LogUtil.writeLog("xcMigation", "", content);

    }

    /**
     * Returns the id of the newest server_machine row, by create_time, for the service on any of
     * the given machines. It returns an empty string when no row exists or the query fails. The
     * query has no task filter and no deleted filter. machineIdStr uses the quoted form
     * "('m1','m2')", which splitIdList turns into bound parameters.
     */
    public static String getServerMachineIdFirst(String machineIdStr, String serverName) {

        List<String> machineIds = splitIdList(machineIdStr);
        String sql = "select id, server_name from server_machine where server_name = ? and machine_id in (" + placeholders(machineIds.size()) + ") order by create_time desc ";
        List<Object> params = new ArrayList<>();
        params.add(serverName);
        params.addAll(machineIds);
        try {
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, params.toArray());
            if (null == mapList || mapList.size() <= 0) {
                return "";
            }
            Map<String, Object> map = mapList.get(0);
            String id = map.get("id").toString();
            return id;
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("获取迁移节点的server_mnachine表中该记录的id抛出异常:" + e.toString());
        }
        return "";
    }

    /**
     * Parses an id list in either quoted-SQL or plain form. Parentheses are dropped, the text is
     * split on commas, each part is trimmed and one pair of enclosing single quotes removed, and
     * empty parts are skipped. Example: "('m1', 'm2')" gives [m1, m2], "(,'m1')" gives [m1], and
     * null gives an empty list.
     */
    private static List<String> splitIdList(String idStr) {
        List<String> ids = new ArrayList<>();
        if (idStr == null) {
            return ids;
        }
        for (String part : idStr.replace("(", "").replace(")", "").split(",")) {
            String id = part.trim();
            if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
                id = id.substring(1, id.length() - 1);
            }
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Builds count comma-joined question marks for an IN list: 3 gives "?,?,?", and 0 gives an
     * empty string.
     */
    private static String placeholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * 迁移成功后，更新server_machine表中的记录并重启服务
     * @param serverInfo
     * @param entiry
     * @param taskId
     */
    private void updateServerMachineAfterMigate(ServerInfo serverInfo, MigationAutoDistributeEntiry entiry, String taskId, String confMachineId,String type) {

        // Marks the moved service's server_machine row as installed: status 4, not deleted and
        // enabled, with the target install path and the successful install task id. It then
        // restarts the service. The update targets the newest row found by
        // getServerMachineIdFirst. Without such a row, it updates every live row of the service on
        // the task's target machines whose task id is either this task or the successful task.
        // Errors are only logged.
        try {
            ToolUpgradeLogger.info("path:" + entiry.getInstallPath() + "///serverName:" + serverInfo.getServerName());
            String installPath = "";
            // On Tomcat the path is installPath/<folder>; other middleware nests the folder under
            // the first server name and the middleware domain fragment.
            if(PlatformConfigHelper.isTomcat()) {
                installPath = entiry.getInstallPath() + File.separator + getInstallDirName(serverInfo.getInstallPath());
            }else{
                installPath = entiry.getInstallPath() + File.separator + ServerNameUtil.getServerNameByIndex(0) + File.separator
                    + MiddlewareContext.getDomainDirFragment() + File.separator + getInstallDirName(serverInfo.getInstallPath());
            }
            installPath = XcUtils.beautyPath(installPath);
            ToolUpgradeLogger.info("ipportserver:" + serverInfo.getIpPortServerName());
            List<ServerMachine> list = entiry.getServerMachineList();
            String machineIdStr = "(";
            List<String> machineIds = new ArrayList<>();

            // Every target machine of the task is listed, not only this item's. Example: rows on
            // m1 and m2 give machineIdStr "('m1','m2')" and ids [m1, m2]. These fill the seven
            // fallback parameters: path, success task id, task id, success task id, service name,
            // m1 and m2.
            for (ServerMachine machine : list) {
                machineIdStr += ",'" + machine.getMachineId() + "'";
                machineIds.add(String.valueOf(machine.getMachineId()));
            }

            machineIdStr = machineIdStr.replaceFirst(",", "") + ")";

            // successTaskId becomes the row's task_id, so after the update the row belongs to the
            // successful install task rather than to the migration task.
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();

            String update_server_machineSql =
                    " update server_machine set status =4 " +
                            ",deleted = 0 " +
                            ",install_path=?" +
                            ",enable=1," +
                            "task_id =?" +
                            " where task_Id in (?,?)" +
                            "  and server_name=? and deleted != 1 and machine_id in (" + placeholders(machineIds.size()) + ")";
            List<Object> params = new ArrayList<>();
            params.add(installPath);
            params.add(successTaskId);
            params.add(taskId);
            params.add(successTaskId);
            params.add(serverInfo.getServerName());
            params.addAll(machineIds);


            // getServerMachineIdFirst receives the quoted list built above and filters only by
            // service name and machine.
            String id = getServerMachineIdFirst(machineIdStr, serverInfo.getServerName());


            // A found id must be longer than one character to replace the fallback statement with
            // the single-row update.
            if (null != id && id.length() > 1) {
                ToolUpgradeLogger.info("正常查询获取到当前服务新增的server_machine表中的iD值:" + id);

                update_server_machineSql =
                        " update server_machine set status =4 " +
                                ",deleted = 0 " +
                                ",install_path=?" +
                                ",enable=1," +
                                "task_id =?" +
                                " where id = ?";
                params = new ArrayList<>();
                params.add(installPath);
                params.add(successTaskId);
                params.add(id);

            }

            ToolUpgradeLogger.info("update_server_machineSql:" + update_server_machineSql);

            jdbcTemplate.update(update_server_machineSql, params.toArray());
            Thread.sleep(2000);


            String serverId = serverInfo.getId();
            // nodeMigration takes the place of a real server id, so migrationRestart restarts only
            // instances on the target machine. With copyNode, the source id also matches, so the
            // source instance is restarted too.
            if (null != type && type.equals("nodeMigration")) {
                serverId = "nodeMigration";
            }

            migrationRestart(serverInfo.getServerName(), confMachineId,serverId);


        } catch (Exception e) {
            ToolUpgradeLogger.info("迁移成功后，更新serc_migration_autoDistribute_nextrver_machine表信息失败:" + e.toString());
            e.printStackTrace();

        }


    }


    /**
     * 对同一个节点的迁移数据去重
     * @param taskId
     * @param machineIdStr (machineIdStr)
     * @param serverName
     */
    public void handlerMigrationDataDistinct(String taskId, String serverName, String machineIdStr) {

        // Keeps one live installed row per machine for the service in the task. Rows with status
        // 4, not deleted, and a matching task and name are read newest first, and all but the
        // first are set to deleted = 1. With a comma present, the list is handled machine by
        // machine; otherwise the single id goes into one IN query.
        if (machineIdStr.contains(",")) {
            machineIdStr = machineIdStr.replaceFirst("\\(", "");
            machineIdStr = machineIdStr.replaceFirst("\\)", "");

            List<String> arrMachineId = splitIdList(machineIdStr);
            for (String machineId : arrMachineId) {

                String distinctSql = "select id ,server_name from server_machine where status = 4 and deleted =0 and task_id = ? and server_name = ? and machine_id = ? order by create_time desc ";

                ToolUpgradeLogger.info("distinctSql：" + distinctSql);
                List<Map<String, Object>> mapList = jdbcTemplate.queryForList(distinctSql, taskId, serverName, machineId);

                try {
                    if (null != mapList && mapList.size() > 1) {

                        ToolUpgradeLogger.info("同一台服务器上该服务" + serverName + "在server_machine表中存在多条记录" + mapList.size());

                        List<Object> ids = new ArrayList<>();

                        for (Map<String, Object> map : mapList) {
                            String id = map.get("id").toString();
                            ids.add(id);


                        }

                        // remove(0) resolves to the int overload, so it drops the newest id by
                        // index. Example: rows r3, r2 and r1, newest first, leave r2 and r1 to be
                        // marked deleted.
                        ids.remove(0);

                        String updateSql = " update server_machine set deleted = 1 where id in (" + placeholders(ids.size()) + ")";

                        jdbcTemplate.update(updateSql, ids.toArray());

                        ToolUpgradeLogger.info("去掉第一个id,剩下的数据更新成无效updateSql:" + updateSql);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToolUpgradeLogger.info("迁移后对同一台服务器上的迁移服务去重，防止出现历史迁移失败的记录被更新成可用");
                }

            }

        } else {
            List<String> machineIds = splitIdList(machineIdStr);
            String distinctSql = "select id ,server_name from server_machine where status = 4 and deleted =0 and task_id = ? and server_name = ? and machine_id in (" + placeholders(machineIds.size()) + ") order by create_time desc ";
            List<Object> params = new ArrayList<>();
            params.add(taskId);
            params.add(serverName);
            params.addAll(machineIds);

            ToolUpgradeLogger.info("distinctSql：" + distinctSql);
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(distinctSql, params.toArray());

            try {
                if (null != mapList && mapList.size() > 1) {

                    ToolUpgradeLogger.info("同一台服务器上该服务" + serverName + "在server_machine表中存在多条记录" + mapList.size());

                    List<Object> ids = new ArrayList<>();

                    for (Map<String, Object> map : mapList) {
                        String id = map.get("id").toString();
                        ids.add(id);


                    }

                    ids.remove(0);

                    String updateSql = " update server_machine set deleted = 1 where id in (" + placeholders(ids.size()) + ")";

                    jdbcTemplate.update(updateSql, ids.toArray());

                    ToolUpgradeLogger.info("去掉第一个id,剩下的数据更新成无效updateSql:" + updateSql);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToolUpgradeLogger.info("迁移后对同一台服务器上的迁移服务去重，防止出现历史迁移失败的记录被更新成可用");
            }
        }
    }


    /**
     * 修复 registermode
     * @param targetPage
     * @return
     */
    public boolean fixRegisterMode(String targetPage, String ip, String doInstallPath) {
        // Fills an empty registermode start option in install.conf under doInstallPath. The mode
        // comes from the first E10_MICRO service whose JVM options hold a non-blank registermode
        // value, with square brackets removed, or is instance when none has one. Only the forms
        // "registermode= " and "registermode=null ", each with a trailing space, are replaced, so
        // a value already set is left alone. Example:
        // "-Dweaver.framework.registrycenter.registermode= -Xmx1g" becomes
        // "...registermode=instance -Xmx1g".
        try {
            new XcUtils().updateToolJarsCur();
            String targetMode = "";
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
            for (ServerInfo serverInfo : serverInfoList) {
                String serverIp = serverInfo.getMachineInfo().getIp();
                String serverName = serverInfo.getServerName();
                String mode = MiddlewareContext.getServerJvm(serverIp, serverName, "-Dweaver.framework.registrycenter.registermode");
                if (!mode.contains("=") || !mode.contains("weaver.framework.registrycenter.registermode")) {
                    continue;
                }
                // Only the text between the first and second equals sign is used. Example:
                // "-Dweaver.framework.registrycenter.registermode=[instance]" yields "[instance]",
                // and its brackets are stripped below.
                String[] split = mode.split("=");
                if (split.length < 2) {
                    continue;
                }
                mode = split[1].trim();
                if (StringUtils.isNotBlank(mode)) {
                    targetMode = mode;
                    break;
                }
            }
            if (StringUtils.isBlank(targetMode)) {
                this.showMsg(targetPage, "未获取到历史mode 替换为instance");
                targetMode = "instance";
            } else {
                targetMode = targetMode.replace("]", "").replace("[", "");
                this.showMsg(targetPage, "获取到历史mode：" + targetMode);
            }
            // The master test goes by ip here, so ip decides whether install.conf is read and
            // written locally or through RemoteFileUtil.
            boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);


            HashMap<String, Object> propMap = new HashMap<>();
            String installConfPath = doInstallPath + File.separator + "install.conf";
            if (isMonitorMaster) {
                Properties properties = PropUtil.getProperties(new File(installConfPath));
                if (ObjectUtils.isEmpty(properties)) {
                    this.showMsg(targetPage, "未获取到本地" + installConfPath);
                    return false;
                }
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    propMap.put(entry.getKey() + "", entry.getValue());
                }
            } else {
                JSONObject propAll = RemoteFileUtil.getPropAll(installConfPath, ip);
                if (ObjectUtils.isEmpty(propAll)) {
                    this.showMsg(targetPage, "未获取到" + installConfPath);
                    return false;
                }
                for (Map.Entry<String, Object> entry : propAll.entrySet()) {
                    propMap.put(entry.getKey(), entry.getValue());
                }
            }
            // Other_Args must be present and non-blank; otherwise nothing is written and false is
            // returned.
            if (ObjectUtils.isEmpty(propMap.get("Other_Args"))) {
                this.showMsg(targetPage, "未获取到Other_Args");
                return false;
            }
            boolean succ = false;
            String otherArgs = propMap.get("Other_Args").toString();
            if (StringUtils.isBlank(otherArgs)) {
                this.showMsg(targetPage, "未获取到Other_Args " + installConfPath);
                return false;
            }

            //修改
            otherArgs = otherArgs.replace("-Dweaver.framework.registrycenter.registermode= ", "-Dweaver.framework.registrycenter.registermode=" + targetMode + " ")
                    .replace("-Dweaver.framework.registrycenter.registermode=null ", "-Dweaver.framework.registrycenter.registermode=" + targetMode + " ");


            propMap.put("Other_Args", otherArgs);

            if (isMonitorMaster) {
                succ = PropUtil.putSafeObjectProperties(installConfPath, propMap);
                return succ;
            } else {
                succ = RemoteFileUtil.updatePropFileObject(installConfPath, propMap, ip);
                return succ;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.showMsg(targetPage, "updateRegisterMode异常" + XcUtils.getExceptionString(e));
            return false;
        }
    }

    /**
     * True only when str parses as JSON with a boolean status of true. A missing status, or text
     * that does not parse, gives false, and parse errors go to the transfer log.
     */
    public boolean checkResult(String str) {
        Boolean status = false;
        try {
            com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(str);
            status = json.getBoolean("status");
        } catch (Exception e) {
            LogUtil.writeLog("transfer", "", XcUtils.getExceptionString(e));
        }
        return Boolean.TRUE.equals(status);
    }


    /**
     * 迁移完成后，重启服务的
     *
     * @param serverName
     * @param confMachineId
     */
    public void migrationRestart(String serverName, String confMachineId,String serverId) {

        // Restarts every ServerInfo of the service that runs on confMachineId or whose id equals
        // serverId, each on its own thread; the method does not wait for the restarts. Each
        // instance is synced through SyncServerIdService before its thread starts. Restart errors
        // are logged inside the thread, so the surrounding catch only sees failures to create or
        // start it.
        ToolUpgradeLogger.info("迁移完成后，重启服务");
        List<ServerInfo> listInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
        if (null != listInfo && listInfo.size() > 0) {
            for (ServerInfo info : listInfo) {

                if (info.getMachineInfo().getId().equals(confMachineId) || info.getId().equals(serverId)) {
                    ToolUpgradeLogger.info("开始重启服务:" + info.getIpPortServerName());
                    // syncServerInfo is called while this log message is built, so removing the
                    // log line would also remove the sync.
                    ToolUpgradeLogger.info("SyncServerIdService.syncServerInfo(info):" + SyncServerIdService.syncServerInfo(info));
                    try {
                        Thread thread = new Thread(() -> {
                            try {
                                ServerAction.getInstance().reStartServer(info, 2);
                            } catch (Exception es) {
                                es.printStackTrace();
                                logger.error("", es);
                            }
                        });
                        thread.start();

                    } catch (Exception e) {
                        ToolUpgradeLogger.info("调用王磊reStartServer抛出异常" + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * 服务迁移过后，修改catalina.sh中的源ip为目标ip
     *
     * @param installPath
     * @param sourceIp
     * @param targetIp
     * @param targetPage
     * @param sourceInstallPath
     */
    public boolean modifyServerCatalinaSh(String installPath, String sourceIp, String targetIp, String targetPage, String sourceInstallPath) {

        // Points the moved service's catalina.sh at the target machine. The local branch is chosen
        // when the target machine's name contains 运维平台主节点, not by the master flag used elsewhere.
        // In that branch, weaver-im paths return false, the tree is made 775, and the source ip is
        // replaced after weaver.escheduler.executor.ip= and after dubbo.protocol.host=; only the
        // second replacement decides the result. Other machines get a remote chmod, whose failures
        // are swallowed, and a MODIFY_SERVER agent call that succeeds unless data is null or
        // "false".
        String jdkPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
        String machineId = MachineInfoManager.getInstance().getMachineIdByIp(targetIp);
        MachineInfo info = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String machineName = info.getMachineName();
        if (machineName.contains("运维平台主节点")) {
            if (installPath.contains("weaver-im")) {
                return false;
            }
            ToolUpgradeLogger.info("修改常规服务启动");
            if (null != new File(installPath) && new File(installPath).isDirectory()) {
                String catalina_sh_path = installPath + File.separator + "bin" + File.separator + "catalina.sh";
                if (null != new File(catalina_sh_path) && new File(catalina_sh_path).isFile()) {
                    // exportJavaHomePath receives jdk_dir from install.properties, not the JDK
                    // path saved for the task.
                    boolean exportJavaHomePath = new MigrationE10Service().exportJavaHomePath(jdkPath, catalina_sh_path);
                    ToolUpgradeLogger.info("exportJavaHomePathFlag:" + exportJavaHomePath);

                    //提升权限
                    String command = "chmod -R 775 " + installPath;
                    UtilShell.getInstance().doLinuxShellScrollByStrings(command, null, null);

                    ToolUpgradeLogger.info("开始替换：" + catalina_sh_path + "//" + "中的源ip为目标ip");
                    replaceFileStr(catalina_sh_path, sourceIp, targetIp, "weaver.escheduler.executor.ip=");
                    return replaceFileStr(catalina_sh_path, sourceIp, targetIp, "dubbo.protocol.host=");
                }
                body.setContent("找不到catalina.sh文件" + catalina_sh_path);
                new WebSocketSender().send(body, targetPage);
                ToolUpgradeLogger.info("找不到catalina.sh文件" + catalina_sh_path);
                return false;
            }
            body.setContent("当前路径不是一个文件夹installPath:" + installPath);
            new WebSocketSender().send(body, targetPage);
            ToolUpgradeLogger.info("当前路径不是一个文件夹installPath:" + installPath);
            return false;
        } else {
            ToolUpgradeLogger.info("代理节点修改服务信息");
            //提升权限
            try {
                String chmodCommond = "chmod -R 775 " + installPath;
                new CreateServerService();
                CreateServerService.remoteExeShell(targetIp, chmodCommond, "chmod");
                ToolUpgradeLogger.info("执行赋权操作成功");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Map<String, Object> map = new HashMap<>();
            map.put("installPath", installPath);
            map.put("sourceIp", sourceIp);
            map.put("jdkPath", jdkPath);
            map.put("targetIp", targetIp);
            map.put("sourceInstallPath", sourceInstallPath);
            ToolUpgradeLogger.info("installPath:" + installPath + "//" + "sourceIp:" + sourceIp + "//" + "targetIp:" + targetIp + "//" + "sourceInstallPath:" + sourceInstallPath);

            String response = HttpClient.doPostSecurityByIp("MODIFY_SERVER", "e-monitor-robot-server", targetIp, map, 6000000, 5000);
             JSONObject httpJson = JSON.parseObject(response);
            if (null == httpJson) {
                return false;
            }
            String datamsg = httpJson.getString("data");
            ToolUpgradeLogger.info("datamsg:" + datamsg);
            return null != datamsg && !"false".equalsIgnoreCase(datamsg);
        }
    }

    /**
     * 替换字符串
     *
     * @param filePath  文件完整路径 例如：C:\Test\Hello.java
     * @param sourceStr 源字符串
     * @param targetStr 目标字符串
     * @return
     */
    public static boolean replaceFileStr(String filePath,
                                         String sourceStr,
                                         String targetStr,
                                         String prefix) {
        // Wrapper over MonitorSecondPathService.replaceFileStr with the same arguments; callers
        // here pass either an empty prefix or a property key prefix such as dubbo.protocol.host=.
        return MonitorSecondPathService.replaceFileStr(filePath, sourceStr, targetStr, prefix);
    }

    /**
     * 运维迁移微服务迁移逻辑
     *
     * @param targetMachineId
     * @return flag
     */
    public boolean serverMigration(String targetMachineId, String targetPage, String dataType,
                                   String targetPort, String targetPath, String serverName, ServerInfo serverInfo) {
        // Installs the shipped package on the target. The createJdk step comes first, and its
        // failure or exception stops everything. On the monitor master, the local
        // destscript/install.sh runs and checkResp judges it, followed by the gateway adjustments
        // below. Elsewhere, the agent runs the remote install.sh with the old and new ip, port and
        // path, and checkResp judges its data.
        boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
        long overTime = 30 * 60 * 1000;
        String mark = "serverMigration";
        //拷贝JDK
        InstallMicroService installMicroService = new InstallMicroService();
        try {
            boolean flag = installMicroService.createJdk(targetMachineId);
            ToolUpgradeLogger.info("拷贝jdk:"+flag);
            if (!flag) {
                body.setContent("拷贝JDK失败!");
                new WebSocketSender().send(body,targetPage);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("拷贝JDK出现异常");
            return false;
        }
        //如果目标机器就是主控机器
        if (isMonitorMaster) {
            // 执行安装命令
            String cmd = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "destscript" + File.separator + "install.sh";
            // The local script runs with the 30 * 60 * 1000 timeout, and its output must carry
            // status true.
            String response = UtilShell.getInstance().doLinuxShellScroll(cmd, null, overTime, mark, targetPage, dataType);
            // 校验返回的数据
            boolean success = checkResp(response,targetPage,dataType);
            if (!success) {
                body.setContent("迁移脚本执行失败!");
                new WebSocketSender().send(body,targetPage);
                return false;
            }

            //自动替换相关文件信息
            if(serverName.contains("weaver-gateway")){
                // weaver-open-gateway does not contain the text weaver-gateway, so each gateway
                // kind takes only its own block. The systemd unit file that pack copied into the
                // source install folder travels in the package. Each matching file in the new
                // folder is copied to /usr/lib/systemd/system under the target port, so with
                // several matches the last copy decides newFlag.
                String NowinstallPath = targetPath+ File.separator+serverName;
                File[] files = new File(NowinstallPath).listFiles();
                boolean newFlag = false;
                String newServicePath = "";
                for (File fi : files) {
                    if (fi.isFile() && fi.getName().contains("weaver-gateway_")) {
                        newServicePath = "/usr/lib/systemd/system"+File.separator+"weaver-gateway_" + targetPort +".service";
                        newFlag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(),newServicePath);
                        body.setContent("复制"+newServicePath+":"+newFlag);
                        new WebSocketSender().send(body,targetPage);
                    }
                }
               String register_sh = NowinstallPath+File.separator+"regist.sh";
               if (newFlag){
                   // 替换register.sh中的路径信息、端口信息、dubboIP、esIp
                   String lastPath = serverInfo.getInstallPath();
                   // A trailing separator is dropped so the searched text has none. Example:
                   // /data/old/weaver-gateway/ becomes /data/old/weaver-gateway, which is replaced
                   // by targetPath/weaver-gateway.
                   if (lastPath.endsWith(File.separator)) {
                       lastPath = lastPath.substring(0, lastPath.length() - 1);
                   }
                   boolean flag_register = replaceFileStr(register_sh, lastPath, NowinstallPath, "");
                   body.setContent("替换register.sh中的路径信息flag_register："+flag_register);
                   // For weaver-gateway, the bare old port text is replaced in regist.sh, start.sh
                   // and stop.sh. The weaver-open-gateway block replaces server.port=<old> in
                   // regist.sh instead.
                   boolean flag_register_port = replaceFileStr(register_sh, serverInfo.getServerport(), targetPort, "");
                   body.setContent("替换register.sh中的路径信息flag_register_port："+flag_register_port);
                   new WebSocketSender().send(body,targetPage);

                   //替换gateway_Port.service中的路径信息
                   boolean flag_service = replaceFileStr(newServicePath, lastPath, NowinstallPath, "");
                   body.setContent("替换weaver-gateway_"+targetPort+".service中的路径信息："+flag_service);
                   new WebSocketSender().send(body,targetPage);

                   // 替换 start.sh stop.sh 相关端口信息
                   String start_sh = new File(register_sh).getParent() + File.separator + "start.sh";
                   String stop_sh = new File(register_sh).getParent() + File.separator + "stop.sh";
                   boolean port_startFlag = replaceFileStr(start_sh, serverInfo.getServerport(), targetPort, "");
                   body.setContent("替换start.sh中的端口信息："+port_startFlag);
                   new WebSocketSender().send(body,targetPage);
                   boolean port_stopFlag = replaceFileStr(stop_sh, serverInfo.getServerport(), targetPort, "");
                   body.setContent("替换stop.sh中的端口信息："+port_stopFlag);
                   new WebSocketSender().send(body,targetPage);
                  // 替换dubboIP
                   String lastDubboIp = "dubbo.protocol.host="+serverInfo.getMachineInfo().getIp();
                   String nowDubboIp = "dubbo.protocol.host="+MachineInfoManager.getInstance().getMachineInfoById(targetMachineId).getIp();
                   boolean dubboFlag = replaceFileStr(register_sh, lastDubboIp, nowDubboIp, "");
                   body.setContent("替换register.sh中的dubboIP信息："+dubboFlag);
                   new WebSocketSender().send(body,targetPage);

                   // 替换esFlag
                   String lastEschedulePrefix = "weaver.escheduler.executor.ip="+serverInfo.getMachineInfo().getIp();
                   String nowEschedulePrefix = "weaver.escheduler.executor.ip="+MachineInfoManager.getInstance().getMachineInfoById(targetMachineId).getIp();
                   boolean esFlag = replaceFileStr(register_sh, lastEschedulePrefix, nowEschedulePrefix, "");
                   body.setContent("替换register.sh中的esFlag信息："+esFlag);
                   new WebSocketSender().send(body,targetPage);

                   //赋权
                   String command ="chmod -R 775 "+NowinstallPath;
                   UtilShell.getInstance().doLinuxShellByJava(command, 0L, null, null);

                   //重新加载systemd配置
                   String systemctlShell = "systemctl  daemon-reload";
                   // systemd reloads its unit files so the copied unit is picked up.
                   UtilShell.getInstance().doLinuxShellByJava(systemctlShell, 0L, null, null);
                   body.setContent("执行systemctl  daemon-reload结束");
                   new WebSocketSender().send(body,targetPage);
               }

            }

            if(serverName.contains("weaver-open-gateway")){

                String NowinstallPath = targetPath + File.separator + serverName;
                String installPath = targetPath + File.separator + serverName;
                File[] files = new File(installPath).listFiles();
                String newServicePath = "";
                boolean newFlag = false;
                for (File fi : files) {
                    if (fi.isFile() && fi.getName().contains("weaver-open-gateway_")) {
                        newServicePath = "/usr/lib/systemd/system"+File.separator+"weaver-open-gateway_" + targetPort +".service";
                        newFlag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(),newServicePath);
                        body.setContent("复制"+newServicePath+":"+newFlag);
                        new WebSocketSender().send(body,targetPage);
                    }
                }
                String register_sh = NowinstallPath+File.separator+"regist.sh";
                if (newFlag){
                    // 替换register.sh中的路径信息、端口信息、dubboIP、esIp
                    String lastPath = serverInfo.getInstallPath();
                    if (lastPath.endsWith(File.separator)) {
                        lastPath = lastPath.substring(0, lastPath.length() - 1);
                    }
                    boolean flag_register= replaceFileStr(register_sh, lastPath, NowinstallPath, "");
                    body.setContent("替换register.sh中的路径信息："+flag_register);
                    new WebSocketSender().send(body,targetPage);

                    boolean flag_register_port = replaceFileStr(register_sh, "server.port="+ serverInfo.getServerport(), "server.port="+targetPort,"");
                    body.setContent("替换register.sh中的路径信息flag_register_port："+flag_register_port);
                    //替换gateway_Port.service中的路径信息
                    boolean flag_service = replaceFileStr(newServicePath, lastPath, NowinstallPath, "");
                    body.setContent("替换weaver-gateway_"+targetPort+".service中的路径信息："+flag_service);
                    new WebSocketSender().send(body,targetPage);

                    // 替换 start.sh stop.sh 相关端口信息
                    String start_sh = new File(register_sh).getParent() + File.separator + "start.sh";
                    String stop_sh = new File(register_sh).getParent() + File.separator + "stop.sh";
                    boolean port_startFlag = replaceFileStr(start_sh, serverInfo.getServerport(), targetPort, "");
                    body.setContent("替换start.sh中的端口信息："+port_startFlag);
                    new WebSocketSender().send(body,targetPage);
                    boolean port_stopFlag = replaceFileStr(stop_sh, serverInfo.getServerport(), targetPort, "");
                    body.setContent("替换stop.sh中的端口信息："+port_stopFlag);
                    new WebSocketSender().send(body,targetPage);
                    // 替换dubboIP
                    String lastDubboIp = "dubbo.protocol.host="+serverInfo.getMachineInfo().getIp();
                    String nowDubboIp = "dubbo.protocol.host="+MachineInfoManager.getInstance().getMachineInfoById(targetMachineId).getIp();
                    boolean dubboFlag = replaceFileStr(register_sh, lastDubboIp, nowDubboIp, "");
                    body.setContent("替换register.sh中的dubboIP信息："+dubboFlag);
                    new WebSocketSender().send(body,targetPage);

                    // 替换esFlag
                    String lastEschedulePrefix = "weaver.escheduler.executor.ip="+serverInfo.getMachineInfo().getIp();
                    String nowEschedulePrefix = "weaver.escheduler.executor.ip="+MachineInfoManager.getInstance().getMachineInfoById(targetMachineId).getIp();
                    boolean esFlag = replaceFileStr(register_sh, lastEschedulePrefix, nowEschedulePrefix, "");
                    body.setContent("替换register.sh中的esFlag信息："+esFlag);
                    new WebSocketSender().send(body,targetPage);

                    //赋权
                    String command ="chmod -R 775 "+NowinstallPath;
                    UtilShell.getInstance().doLinuxShellByJava(command, 0L, null, null);

                    //重新加载systemd配置
                    String systemctlShell = "systemctl  daemon-reload";
                    UtilShell.getInstance().doLinuxShellByJava(systemctlShell, 0L, null, null);
                    body.setContent("执行systemctl  daemon-reload结束");
                    new WebSocketSender().send(body,targetPage);
                }

            }



            return true;
        }
        // 如果目标机器不是主控机器，则先转发。
        MachineInfo targetMachine = MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
        // For a remote install, the agent gets the script and working folder, the timeout, the
        // target port and path, the source ip, port and path, and the service name.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("shellPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "destscript" + File.separator + "install.sh");
        paramMap.put("execPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "destscript");
        paramMap.put("overTime", overTime);
        paramMap.put("mark", mark);
        paramMap.put("targetPort",targetPort);
        paramMap.put("targetPath",targetPath);
        paramMap.put("lastIp",serverInfo.getMachineInfo().getIp());
        paramMap.put("newIp",targetMachine.getIp());
        paramMap.put("lastPort",serverInfo.getServerport());
        paramMap.put("lastPath",serverInfo.getInstallPath());
        paramMap.put("serverName",serverName);

        paramMap.put("targetPage",targetPage);
        paramMap.put("dataType",dataType);

        // 100 * 10 * 6000 equals the 6000000 that the other agent calls in this class pass.
        String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_INSTALL", "e-monitor-robot-server", targetMachine.getIp(), paramMap, 100 * 10 * 6000, 5000);
        JSONObject jsonObject = JSON.parseObject(response);
        String data = jsonObject.getString("data");
        boolean success = checkResp(data,targetPage,dataType);
        if (!success) {
            body.setContent("迁移脚本执行失败!");
            new WebSocketSender().send(body,targetPage);
            return false;
        }
        body.setContent("迁移脚本执行成功!");
        new WebSocketSender().send(body,targetPage);
        return true;
    }


    /**
     * 将操作任务标记为成功完成
     */
    public boolean success(String taskId){
        // Closes the operation task as SUCCESS with the current time as its end time, and always
        // returns true.
        OperationTask operationTask = new OperationTask();
        operationTask.setTaskId(taskId);
        operationTask.setEndTime(new Timestamp(System.currentTimeMillis()));
        operationTask.setResult(OperationTaskResult.SUCCESS.getName());
        OperationTaskUtil.getInstance().updateFinishTask(operationTask);
        return true;
    }


    /**
     * 传输迁移包并解压
     *
     * @param sourceIsMonitorMaster
     * @param targetIsMonitorMaster
     * @param sourceMachineInfo
     */
    private boolean transferUnzip(boolean sourceIsMonitorMaster, boolean targetIsMonitorMaster, MachineInfo sourceMachineInfo,MachineInfo targetMachineInfo, String targetPage, String dataType) {
        // Makes the migration script package ready on both ends of one item. The local scripts are
        // checked first, and a failure there is only logged. A source or target that is not the
        // monitor master receives the local zip by upload, then has its agent unzip it into the
        // remote migration folder and chmod +x it. The master uses its local copy. Each upload,
        // unzip or chmod failure sends a message and returns false, and the source side is handled
        // before the target side.
        MonitorAgentManager.getInstance().getClientIdByMachineId(targetMachineInfo.getId());
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(targetMachineInfo.getId());
        MonitorAgentManager.getInstance().getClientIdByMachineId(sourceMachineInfo.getId());
        MachineInfo srcMachineInfo = MachineInfoManager.getInstance().getMachineInfoById(sourceMachineInfo.getId());
        boolean exChmod = checkSourceShellAndChmod();
        if (!exChmod){
            CloudUpgradeLogger.info("主节点，script/migration/e10migrate下文件赋权或者解压异常");
        }
        //源机器不是主控机器
        if (!sourceIsMonitorMaster) {
            // 传输文件
            body.setContent("正在传输迁移压缩文件...");
            new WebSocketSender().send(body,targetPage);
            List<String> files = new ArrayList<>();
            // The file sent is the master's local zip; it lands in the remote migration folder,
            // which the unzip step then expands in place.
            files.add(MigrationConfig.SERVER_MIGRATION_LOCAL_ZIP_PATH);
            ToolUpgradeLogger.info("sourceIsMonitorMaster:-->传输文件"+MigrationConfig.SERVER_MIGRATION_LOCAL_ZIP_PATH+"//srcMachineInfo.getIp():"+srcMachineInfo.getIp());
            String resp = HttpClient.postUpdateSecurity(srcMachineInfo.getIp(), false,MigrationConfig.SERVER_MIGRATION_REMOTE_PATH, files);
            ToolUpgradeLogger.info("sourceIsMonitorMaster--->resp:"+resp);
            boolean success = parseRs(resp);
            if (!success) {
                body.setContent("迁移压缩文件传输失败!");
                new WebSocketSender().send(body,targetPage);
                return false;
            }
            body.setContent("正在解压文件...");
            new WebSocketSender().send(body,targetPage);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("overTime", 5 * 60 * 1000L);
            paramMap.put("mark", "unzipMigration");
            paramMap.put("srcPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + MigrationConfig.e10migrateZip);
            paramMap.put("dest", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH);
            paramMap.put("targetPage",targetPage);
            paramMap.put("dataType",dataType);
            String unzipResponse = HttpClient.doPostSecurityByIp("UNZIP", "e-monitor-robot-server", sourceMachineInfo.getIp(), paramMap, 100 * 10 * 6000, 5000);
            JSONObject jsonObject = JSON.parseObject(unzipResponse);
            Integer status = jsonObject.getInteger("status");
            if (status == 0){
                body.setContent("解压文件失败!");
                new WebSocketSender().send(body,targetPage);
                return false;
            }
            body.setContent("正在赋权...");
            new WebSocketSender().send(body,targetPage);
            paramMap = new HashMap<>();
            paramMap.put("shellPath", "chmod -R +x " + MigrationConfig.SERVER_MIGRATION_REMOTE_PATH);
            paramMap.put("execPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH);
            paramMap.put("overTime", 15 * 1000);
            paramMap.put("mark", "chmodMigration");
            paramMap.put("targetPage",targetPage);
            paramMap.put("dataType",dataType);
            String chmodResponse = HttpClient.doPostSecurityByIp("EXEC_SCRIPT", "e-monitor-robot-server", sourceMachineInfo.getIp(), paramMap, 100 * 10 * 6000, 5000);
            jsonObject = JSON.parseObject(chmodResponse);
            status = jsonObject.getInteger("status");
            if (status == 0){
                body.setContent("赋权失败！");
                new WebSocketSender().send(body,targetPage);
                return false;
            }
        }
        //目标机器不是主控机器
        if (!targetIsMonitorMaster) {
            // 传输文件
            body.setContent("正在传输迁移压缩文件....");
            new WebSocketSender().send(body,targetPage);
            List<String> files = new ArrayList<>();
            files.add(MigrationConfig.SERVER_MIGRATION_LOCAL_ZIP_PATH);
            ToolUpgradeLogger.info("传输的文件:"+MigrationConfig.SERVER_MIGRATION_LOCAL_ZIP_PATH+"//machineInfo.getIp():"+machineInfo.getIp());
            String resp = HttpClient.postUpdateSecurity(machineInfo.getIp(), false, MigrationConfig.SERVER_MIGRATION_REMOTE_PATH, files);
            ToolUpgradeLogger.info("传输文件:"+resp);
            boolean success = parseRs(resp);
            if (!success) {
                body.setContent("迁移压缩文件传输失败!");
                new WebSocketSender().send(body,targetPage);
                return false;
            }
            body.setContent("正在解压文件...");
            new WebSocketSender().send(body, targetPage);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("overTime", 5 * 60 * 1000L);
            paramMap.put("mark", "unzipMigration");
            paramMap.put("srcPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + MigrationConfig.e10migrateZip);
            paramMap.put("dest", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH);
            paramMap.put("targetPage", targetPage);
            paramMap.put("dataType", dataType);
            String unzipResponse = HttpClient.doPostSecurityByIp("UNZIP", "e-monitor-robot-server", targetMachineInfo.getIp(), paramMap, 100 * 10 * 6000, 5000);
            JSONObject jsonObject = JSON.parseObject(unzipResponse);
            Integer status = jsonObject.getInteger("status");
            if (status == 0) {
                body.setContent("解压文件失败!");
                new WebSocketSender().send(body,targetPage);
                return false;
            }
            body.setContent("正在赋权...");
            new WebSocketSender().send(body,targetPage);
            paramMap = new HashMap<>();
            paramMap.put("shellPath", "chmod -R +x " + MigrationConfig.SERVER_MIGRATION_REMOTE_PATH);
            paramMap.put("execPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH);
            paramMap.put("overTime", 15 * 1000);
            paramMap.put("mark", "chmodMigration");
            paramMap.put("targetPage",targetPage);
            paramMap.put("dataType",dataType);
            String chmodResponse = HttpClient.doPostSecurityByIp("EXEC_SCRIPT", "e-monitor-robot-server", targetMachineInfo.getIp(), paramMap, 100 * 10 * 6000, 5000);

            jsonObject = JSON.parseObject(chmodResponse);
            status = jsonObject.getInteger("status");
            if (status == 0){
                body.setContent("赋权失败!");
                new WebSocketSender().send(body,targetPage);
                return false;
            }
        }
        return true;
    }

	/**
	 *
	 * @description  验证脚本文件
	 */
	private  boolean checkSourceShellAndChmod( ) {

		// When destscript or srcscript is missing under the e10migrate folder, e10migrate.zip is
		// unpacked through MigrationConfig.microScript. When both exist, the folder is made 775
		// recursively instead. Only a missing zip returns false; the unpack itself reports nothing
		// back.
		String destscriptPath = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "script" + File.separator + "migration" + File.separator + "e10migrate" + File.separator + "destscript";
		String srcscriptionPath = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "script" + File.separator + "migration" + File.separator + "e10migrate" + File.separator + "srcscript";
		String zipFilePath = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "script" + File.separator + "migration" + File.separator +"e10migrate.zip";

		if (!new File(destscriptPath).exists() || !new File(srcscriptionPath).exists()) {
			//把脚本工具包解压
			if (new File(zipFilePath).exists()) {
				CloudUpgradeLogger.info("迁移-->解压主节点scription下的脚本工具包");
				MigrationConfig migrationConfig = new MigrationConfig();
				migrationConfig.microScript(new File(zipFilePath));
			} else {
				CloudUpgradeLogger.info("e10migrate.zip迁移工具包不存在，验证异常");
				return false;
			}
		} else {
			CloudUpgradeLogger.info("给dest  src下的脚本赋权");
			List<String> cmdParam = new ArrayList<String>();
			cmdParam.add("chmod");
			cmdParam.add("775");
			cmdParam.add(AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "script" + File.separator + "migration" + File.separator + "e10migrate");
			cmdParam.add("-R");
			UtilShell.getInstance().doLinuxShell(cmdParam, null, System.lineSeparator(), 3 * 60 * 1000L, "chmodMigration");
		}
		return true;

	}


	/**
	 *
	 * @description 解析返回信息
	 * @param resp
	 */
	private boolean parseRs(String resp) {
		// True only when resp is JSON whose status integer is 1. Null, text that does not parse,
		// and a reply without status all give false; the missing-status case fails while unboxing,
		// and the catch turns that into false.
		try {
			if(resp == null) {
				return false;
			}
			JSONObject obj =  JSON.parseObject(resp);
			if(obj.getInteger("status") == 1) {
				return true;
			} else {
				return false;
			}
		}catch(Exception e) {
			return false;
		}
	}



	/**
	 *
	 * @description 解析json
	 * @param response
	 * @param targetPage
	 */
	private boolean checkResp(String response,String targetPage, String dataType) {
		// Accepts script output JSON whose status reads as the text true. Anything else, including
		// blank input, pushes the reason to the page (an empty message when there is none) and
		// returns false. Example: {"status":"true"} passes, while {"status":"false","reason":"port
		// in use"} fails and shows that reason.
		boolean success = false;
		String message = "";
		if(StringUtil.hasText(response)){
			JSONObject jsonObject = JSON.parseObject(response);
			if(null != jsonObject){
				String status = jsonObject.getString("status");//应该返回true和false
				message = (String) jsonObject.get("reason");
				if(StringUtil.hasText(status) && "true".equals(status)){//服务迁移为true
					success = true;
				}
			}
		}
		//失败，推送提示信息
		if(!success){
			body.setContent(message);
			WebSocketSender webSocketSender = new WebSocketSender();
			webSocketSender.send(body ,targetPage);
		}

		return success;
	}



	/**
	 *
	 * @description 打包需要迁移的服务
	 * @param path
	 * @param sourceServer
	 * @param targetPage
	 */
	private  String pack(String path, ServerInfo sourceServer, String targetPage, String dataType) {
		// Packs one source service with packsrc.sh and returns the package path taken from the
		// script's data, or an empty string on any failure. The script reads
		// srcscript/install.conf, where INSTALL_DIR is the parent of the service folder and
		// Migrate_SVC is the folder's name. Example: /data/old/svc-x gives INSTALL_DIR=/data/old
		// and Migrate_SVC=svc-x. The master runs the script locally; other sources get the file
		// uploaded and their agent runs the script.
		String packFullPath="";
		try {
			boolean sourceIsMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(sourceServer.getMachineInfo().getId());
			//  3.1 源节点为主节点
			if (sourceIsMonitorMaster) {
				body.setContent("开始对迁移的服务打包...");
				WebSocketSender webSocketSender = new WebSocketSender();
				webSocketSender.send(body ,targetPage);

				//删除服务包下已有的打包文件
				File dir =new File(sourceServer.getInstallPath());
				if(dir.exists() && dir.isDirectory()){
					File[] fils = dir.listFiles();
					if(null != fils && fils.length > 0){
						for (File file : fils) {
							if (file.getName().endsWith("-PreMigrate.tar.gz") && file.isFile()) {
								file.delete();
							}
						}
					}
				}

				//写入需要迁移的服务配置到install.conf
				List<String> serverMigrationConfig = new ArrayList<String>();
				serverMigrationConfig.add("# 基础配置");
				serverMigrationConfig.add("## 安装目录");
				serverMigrationConfig.add("INSTALL_DIR="+new File(sourceServer.getServerDir()).getParent());
				serverMigrationConfig.add("# 需要迁移的服务,修改为以逗号分隔");
				serverMigrationConfig.add("Migrate_SVC="+new File(sourceServer.getServerDir()).getName());
				File confFile = new File(MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH+File.separator+"srcscript"+File.separator+"install.conf");
				org.apache.commons.io.FileUtils.writeLines(confFile, serverMigrationConfig);

				//拷贝网关文件
				if(sourceServer.getServerName().contains("weaver-gateway")){
					// The gateway's systemd unit file lives outside the install folder; copying it
					// inside puts it into the package, and serverMigration installs it on the
					// target under the new port.
					String servicePath = "/usr/lib/systemd/system" + File.separator + "weaver-gateway_"+sourceServer.getServerport()+".service";
					String newServicePath = sourceServer.getInstallPath() + File.separator + "weaver-gateway_"+sourceServer.getServerport()+".service";
					boolean newFlag = FileUtil.copyFileUsingFileChannels(servicePath,newServicePath);
					body.setContent("weaver-gateway服务将"+servicePath+"文件打到迁移包中:"+newFlag);
					webSocketSender.send(body ,targetPage);
				}
				if(sourceServer.getServerName().contains("weaver-open-gateway")){
					String servicePath = "/usr/lib/systemd/system" + File.separator + "weaver-open-gateway_"+sourceServer.getServerport()+".service";
					String newServicePath = sourceServer.getInstallPath() + File.separator + "weaver-open-gateway_"+sourceServer.getServerport()+".service";
					boolean newFlag = FileUtil.copyFileUsingFileChannels(servicePath,newServicePath);
					body.setContent("weaver-open-gateway服务将"+servicePath+"文件打到迁移包中:"+newFlag);
					webSocketSender.send(body ,targetPage);
				}

				//执行打包脚本
				long overTime = 90L * 60 * 1000;
				String mark = "serverMigration_packsrc";

				String packPath = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH+File.separator+"srcscript"+File.separator+"packsrc.sh";
				String response = UtilShell.getInstance().doLinuxShellScroll(packPath,null,overTime,mark,targetPage,dataType);
				boolean success = this.checkResp(response, targetPage, dataType);
				//失败直接返回
				if(!success){
					body.setContent("打包失败!");
					webSocketSender.send(body ,targetPage);
					return packFullPath;
				}
				//成功获取打包文件的路径
				JSONObject jsonObject = JSON.parseObject(response);

				packFullPath = jsonObject.getString("data");
			}
			//  3.2 源节点为从节点
			if (!sourceIsMonitorMaster) {
				body.setContent("开始对迁移的服务打包...");
				WebSocketSender webSocketSender = new WebSocketSender();
				webSocketSender.send(body ,targetPage);
				//写入需要迁移的服务配置到install.conf
				List<String> serverMigrationConfig = new ArrayList<String>();
				serverMigrationConfig.add("# 基础配置");
				serverMigrationConfig.add("## 安装目录");
				serverMigrationConfig.add("INSTALL_DIR="+new File(sourceServer.getServerDir()).getParent());
				serverMigrationConfig.add("# 需要迁移的服务,修改为以逗号分隔");
				serverMigrationConfig.add("Migrate_SVC="+new File(sourceServer.getServerDir()).getName());
				//每次在临时文件夹生成安装配置文件

				String tmpInstallConf = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH + File.separator + "tmpfile" + File.separator + "install.conf";
				File confFile = new File(tmpInstallConf);
				org.apache.commons.io.FileUtils.writeLines(confFile, serverMigrationConfig);
				String dest = MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "srcscript";
				MachineInfo machineInfo = sourceServer.getMachineInfo();
				MonitorAgentManager monitorAgentManager = MonitorAgentManager.getInstance();
				monitorAgentManager.getClientIdByMachineId(machineInfo.getId());
				List<String> files = new ArrayList<String>();
				files.add(tmpInstallConf);
				String confResp = HttpClient.postUpdateSecurity(machineInfo.getIp(), false, dest, files);
				if (!parseRs(confResp)) {
					body.setContent("打包失败!");
					webSocketSender.send(body ,targetPage);
					return packFullPath;
				}
				long overTime = 90L * 60 * 1000;
				String mark = "serverMigration_packsrc";
				Map<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("shellPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "srcscript" + File.separator + "packsrc.sh");
				paramMap.put("execPath", MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "srcscript");
				paramMap.put("overTime", overTime);
				paramMap.put("serverName", sourceServer.getServerName());
				paramMap.put("installPath", sourceServer.getInstallPath());
				paramMap.put("port", sourceServer.getServerport());
				paramMap.put("mark", mark);
				paramMap.put("targetPage", targetPage);
				paramMap.put("dataType", dataType);
				String response = null;
				boolean success = false;
				try {
					String httpResponse = HttpClient.doPostSecurityByIp("EXEC_SCRIPT", "e-monitor-robot-server", machineInfo.getIp(), paramMap,6000 * 1000,5000);
					ToolUpgradeLogger.info("调用打包服务接口返回值:" + httpResponse);
					JSONObject httpJson = JSON.parseObject(httpResponse);
					// The agent wraps the script output: data here is itself JSON, whose own data
					// field is the package path read below.
					response = httpJson.getString("data");
					success = this.checkResp(response, targetPage, dataType);
				} catch (Exception e) {
					e.printStackTrace();
					ToolUpgradeLogger.info("服务节点复制调用张三接口抛出异常:" + e.toString());
				}
				if (success) {
					JSONObject jsonObject = JSON.parseObject(response);
					jsonObject.getString("data");
					packFullPath = jsonObject.getString("data");
				} else {
					body.setContent("打包失败!");
					webSocketSender.send(body ,targetPage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packFullPath;
	}

	/**
	 *
	 * @description 传输文件
	 */
	private  String transferPackzip(String targetMachineId,String targetPath, String packFullPath, ServerInfo sourceServer, String targetPage, String dataType) {
		// Ships the package to the target and returns its full path there, or null on failure. A
		// master source uploads it to the target's remote packzip folder. A non-master source with
		// a master target is downloaded into the local tmpfile/<ip-port-name> folder. When neither
		// end is the master, the package is downloaded to the master and then uploaded to the
		// target's packzip. Example: /x/pkg.tar.gz from the master gives <remote
		// path>/packzip/pkg.tar.gz.
		boolean sourceIsMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(sourceServer.getMachineInfo().getId());
		boolean targetIsMonitorMaster =  MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
		MonitorAgentManager monitorAgentManager = MonitorAgentManager.getInstance();
		monitorAgentManager.getClientIdByMachineId(targetMachineId);
		String destPackagePath = targetPath;
		MachineInfo machineInfo =MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
		// 4.1 源节点为主节点
		if (sourceIsMonitorMaster) {
			body.setContent("开始传输打包文件...");
			WebSocketSender webSocketSender = new WebSocketSender();
			webSocketSender.send(body ,targetPage);
			destPackagePath = MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "packzip";
			List<String> files = new ArrayList<String>();
			files.add(packFullPath);
			String resp = HttpClient.postUpdateSecurity(machineInfo.getIp(),false, destPackagePath, files);
			boolean flag = parseRs(resp);
			if(!flag){
				body.setContent("传输文件失败...");
				webSocketSender.send(body ,targetPage);
				return null;
			}
		}
		//  4.2  从-主
		else if (targetIsMonitorMaster) {
			// The download goes into a folder named after the source's ip, port and name, so
			// packages from different sources land in separate folders.
			destPackagePath = MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH+File.separator+"tmpfile"+File.separator+sourceServer.getIpPortServerName();
			long overTime = 90L * 60 * 1000;
			String mark = "serverMigration_packsrc";

			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("sourcePath", packFullPath);
			paramMap.put("destPath", destPackagePath);
			paramMap.put("overTime", overTime);
			paramMap.put("mark", mark);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);

			body.setContent("开始传输打包文件...");
			WebSocketSender webSocketSender = new WebSocketSender();
			webSocketSender.send(body ,targetPage);

			String fileName = new File(packFullPath).getName();
			boolean status = HttpClient.postDownLoadSecurity(sourceServer.getMachineInfo().getIp(), packFullPath, destPackagePath+File.separator+fileName, 5000 * 3600, 5000);
			if(!status){
				body.setContent("打包文件传输失败!");
				webSocketSender.send(body ,targetPage);
				return null;
			}
		}
		//  4.3  从-从的情况
		else {
			//先从源节点下载打包文件到主节点临时目录，再上传到目标节点
			String packTmpPath =MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH+File.separator+"tmpfile"+File.separator+sourceServer.getServerName()+sourceServer.getServerport();
			long overTime = 90L * 60 * 1000;
			String mark = "serverMigration_packsrc";

			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("sourcePath", packFullPath);
			paramMap.put("destPath", packTmpPath);
			paramMap.put("overTime", overTime);
			paramMap.put("mark", mark);
			paramMap.put("targetPage", targetPage);
			paramMap.put("dataType", dataType);

			body.setContent("开始传输打包文件...");
			WebSocketSender webSocketSender = new WebSocketSender();
			webSocketSender.send(body ,targetPage);

			String filename = new File(packFullPath).getName();
			// Here the temporary folder is named by service name and port, and the file is then
			// uploaded from it to the target.
			boolean status = HttpClient.postDownLoadSecurity(sourceServer.getMachineInfo().getIp(), packFullPath, packTmpPath+File.separator+filename, 5000 * 3600, 5000);
			if(!status){
				body.setContent("打包文件传输失败...");
				webSocketSender.send(body ,targetPage);
				return null;
			}
			//上传打包文件到目标节点的数据包文件夹
			destPackagePath =MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "packzip";
			List<String> files = new ArrayList<String>();
			files.add(packTmpPath+File.separator+filename);
			String resp =HttpClient.postUpdateSecurity(machineInfo.getIp(), false, destPackagePath, files);
			boolean flag = parseRs(resp);
			if(!flag){
				body.setContent("打包文件传输失败...");
				webSocketSender.send(body ,targetPage);
				return null;
			}
		}

		// Every branch returns its folder plus the package's file name; in the master-target
		// branch this is a local path.
		return destPackagePath + File.separator + new File(packFullPath).getName() ;
	}

	/**
	 * Returns the last non-blank path segment, falling back to the one before it, or an empty
	 * string for null, empty or separator-free input. Example: /data/weaver/svc-x gives svc-x, and
	 * /data/weaver/svc-x/ also gives svc-x, since split drops trailing empty strings.
	 * Pattern.quote keeps a backslash separator from being read as a regex escape.
	 */
	public static String getInstallDirName(String installPath){
		if(null != installPath && installPath.length() >0 && installPath.contains(File.separator)){
			String[] arr = installPath.split(Pattern.quote(File.separator));
			if(null != arr && arr.length > 0){
				String last = arr[arr.length-1];
				String lastSecond = arr[arr.length-2];
				if(null != last && last.length() > 0 && last.trim().length() >0){
					return last;
				}
				if(null != lastSecond && lastSecond.length() > 0 && lastSecond.trim().length() >0){
					return lastSecond;
				}
			}
		}
		return "";
	}


	/**
	 *
	 * @description 生成目标节点的安装配置
	 */
	private boolean buidConfig(String targetMachineId, String targetPath, String targetPort, String destPackagePath, ServerInfo sourceServer, String targetPage, String dataType, String javaPath) {

		// Writes the install.conf that the target's destscript folder receives: INSTALL_DIR,
		// SVC_Port with folder name, port and package path, JAVA_HOME and the Nacos settings. It
		// overwrites the service list that targetConfig left there. The master writes
		// destscript/install.conf directly; other targets get tmpfile/install.conf uploaded to
		// their remote destscript folder. Returns false on an upload failure or any exception.
		// Example: folder svc-x, port 8090 and package /p/pkg.tar.gz give
		// SVC_Port="svc-xSEP8090SEP/p/pkg.tar.gz".
		boolean success = false;
		boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(targetMachineId);
		try {
			String javahome = javaPath;
			List<String> targetInstallConfig = new ArrayList<String>();
			targetInstallConfig.add("# 基础配置");
			targetInstallConfig.add("## 安装目录");
			targetInstallConfig.add("INSTALL_DIR="+targetPath);
			targetInstallConfig.add("## Service 端口");

			String path = getInstallDirName(sourceServer.getInstallPath());
			// The source folder name is kept, so a service deployed under a folder named unlike
			// the service keeps that folder name; the service name is used only when no folder
			// name can be found.
			if(path.length() < 1){
				path = sourceServer.getServerName();
			}
			targetInstallConfig.add("SVC_Port=\""+path+ ScriptConstant.MIGRATION_CONF_SEPARATOR+targetPort+ ScriptConstant.MIGRATION_CONF_SEPARATOR+destPackagePath+"\"");

			targetInstallConfig.add("# JAVA_HOME");
			targetInstallConfig.add("JAVA_HOME=\""+javahome+"\"");

			targetInstallConfig.add("");
			// The Nacos settings are those of the platform's nacos around service (empty without one).
			List<Map<String, Object>> nacos = AroundServerManager.getInstance().queryByType("nacos");
			Map<String, Object> nacosServer = nacos == null || nacos.isEmpty() ? new HashMap<>() : nacos.get(0);
			targetInstallConfig.add("# Nacos Address");
			targetInstallConfig.add("Nacos_ADDRESS=\""+Objects.toString(nacosServer.get("ip"), "")+"\"");
			targetInstallConfig.add("# Nacos Port");
			// The port defaults to 8848 when the nacos entry has none; the other Nacos fields
			// default to empty strings.
			targetInstallConfig.add("Nacos_Port=\""+Objects.toString(nacosServer.get("port"), "8848")+"\"");
			targetInstallConfig.add("# Nacos 账号");
			targetInstallConfig.add("Nacos_User=\""+Objects.toString(nacosServer.get("username"), "")+"\"");
			targetInstallConfig.add("# Nacos 密码");
			targetInstallConfig.add("Nacos_PASSWORD=\""+Objects.toString(nacosServer.get("password"), "")+"\"");
			File file = null;
			// 2.1 目标节点为主节点
			if (isMonitorMaster) {
				// The master writes straight into destscript, the same file that targetConfig and
				// serverEnvcheck used.
				file = new File(MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH+File.separator+"destscript"+File.separator+"install.conf");
				org.apache.commons.io.FileUtils.writeLines(file, targetInstallConfig);

				body.setContent("目标基础配置已完成!");
				WebSocketSender webSocketSender = new WebSocketSender();
				webSocketSender.send(body ,targetPage);
				success = true;
				Thread.sleep(2 * 1000);
			}
			// 2.2 目标节点为从节点
			else {
				//每次在临时文件夹生成安装配置文件
				body.setContent("参数配置中...");
				WebSocketSender webSocketSender = new WebSocketSender();
				webSocketSender.send(body ,targetPage);

				String tmpInstallConf=  MigrationConfig.SERVER_MIGRATION_LOCAL_SCRIPT_PATH+File.separator+"tmpfile"+File.separator+"install.conf";
				file = new File(tmpInstallConf);
				org.apache.commons.io.FileUtils.writeLines(file, targetInstallConfig);

				MachineInfo machineInfo =  MachineInfoManager.getInstance().getMachineInfoById(targetMachineId);
				List<String> files = new ArrayList<String>();
				files.add(tmpInstallConf);

				String resp =HttpClient.postUpdateSecurity(machineInfo.getIp(), false,MigrationConfig.SERVER_MIGRATION_REMOTE_PATH + File.separator + "destscript", files);
				boolean flag = parseRs(resp);
				if(!flag){
					body.setContent("参数配置失败...");
					webSocketSender.send(body ,targetPage);
					return false;
				}
				else{
					success = true;
					body.setContent("目标基础配置已完成...");
					webSocketSender.send(body ,targetPage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

    /**
     * 批量向catalina.sh追加配置
     *
     * @return
     */
    public  JSONObject batchConfigAdd(Map<String, Object> requesBody) {

        // Inserts one start option into the catalina.sh of several Tomcat services. Checks run in
        // order and stop at the first failure: Tomcat platform, non-empty ids and value, every id
        // resolving, then every catalina.sh existing. Nothing is edited until all services pass.
        // Files are then edited in turn, so a failure there leaves earlier services already
        // changed. Files on the machine with the fixed id are handled locally, and all others
        // through ADD_CONFIG agent calls.
        String ids = (String) requesBody.get("ids");
        String value = (String) requesBody.get("value");
        JSONObject  jsonObjectFail  =new JSONObject ();
        jsonObjectFail.put("flag",false);
        //1、判断中间件类型
        if (!PlatformConfigHelper.isTomcat()){
            jsonObjectFail.put("msg","批量修改失败,仅支持tomcat中间件");
            return failBatch(jsonObjectFail);
        }
        if(null == ids || ids.length()<1 ){

            jsonObjectFail.put("msg","批量修改失败");
            return failBatch(jsonObjectFail);

        }
        if(null == value || value.length()<1 ){
            jsonObjectFail.put("msg","批量修改失败,请输入正确修改值");
            return failBatch(jsonObjectFail);
        }

        try {
            List<ServerInfo> addConfigInfoList = new ArrayList<>();
            //根据传入的ID获取服务信息
            if(ids.contains(",") ){
                // ids is a comma list; an id unknown to ServerInfoManager aborts with that id in
                // the message.
                String[] idsArr = ids.split(",");
                for (String serverId :idsArr ){
                   List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
                    if(null == infoList || infoList.size()<1){
                        jsonObjectFail.put("msg","批量修改失败,传入的serverId异常:"+serverId);
                        return failBatch(jsonObjectFail);
                    }
                   addConfigInfoList.add(infoList.get(0));
                }
            }else{
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(ids);
                if(null == infoList || infoList.size()<1){
                    jsonObjectFail.put("msg","批量修改失败,传入的ids异常:"+ids);
                    return failBatch(jsonObjectFail);
                }
                addConfigInfoList.add(infoList.get(0));
            }

            if(addConfigInfoList.size()<1){
                jsonObjectFail.put("msg","批量修改失败,根据传入的id找不到服务");
                return failBatch(jsonObjectFail);
            }


            //2、判断catalina.sh文件是否存在
            for(ServerInfo info:addConfigInfoList){
                String catalinaPath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                // Local access is chosen by comparing with one fixed machine id, the same literal
                // that deletedMigrtaionServer uses.
                if(info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                    boolean fileFlag  = new File(catalinaPath).exists();
                    boolean result = fileFlag;
                    if(!result){
                        jsonObjectFail.put("msg","批量修改失败,catalina.sh文件找不到:"+catalinaPath+"//"+info.getIpPortServerName());
                        return failBatch(jsonObjectFail);
                    }
                }else{
                    Map<String, Object> map = new HashMap<>();
                    map.put("catalinaPath",catalinaPath);
                    map.put("value",value);
                    map.put("type","checkFileExist");
                    ToolUpgradeLogger.info("catalinaPath:"+catalinaPath+"//"+"value:"+value);
                    // The agent answers data "false" when the file is missing; a reply that cannot
                    // be read throws, and the catch returns the generic failure reply.
                    String response = HttpClient.doPostSecurityByIp("ADD_CONFIG", "e-monitor-robot-server", info.getMachineInfo().getIp(), map, 6000000, 5000);
                    JSONObject httpJson = JSON.parseObject(response);
                    String datamsg = httpJson.getString("data");
                    if(datamsg.equals("false") ){
                        jsonObjectFail.put("msg","批量修改失败,catalina.sh文件找不到:"+catalinaPath+"//"+info.getIpPortServerName());
                        return failBatch(jsonObjectFail);
                    }
                }
            }
            //3、判断该服务是否已存在需要修改的值，不存在则追加
            for(ServerInfo info:addConfigInfoList){

                String catalinaPath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                if(info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                    // Locally, the value is skipped when the joined file text already holds it.
                    // Otherwise -Ddubbo.registry.address must be present, and it is passed to
                    // NacosBakProperties.replaceFileStr with " value -Ddubbo.registry.address" as
                    // the new text.
                    String catalinaString =readFileToString(catalinaPath);
                    if(catalinaString.contains(value)){
                        ToolUpgradeLogger.info("该服务已存在需要修改的配置值，不再插入"+info.getIpPortServerName()+"//"+"value:"+value);
                        continue;
                    }
                    if(!catalinaString.contains("-Ddubbo.registry.address")){
                        ToolUpgradeLogger.info("当前环境的tomcat没有核心参数-Ddubbo.registry.address无法进行追加");
                        jsonObjectFail.put("msg","当前环境的tomcat没有核心参数-Ddubbo.registry.address无法进行追加");
                        return failBatch(jsonObjectFail);

                    }
                    boolean flag = NacosBakProperties.replaceFileStr(catalinaPath, "-Ddubbo.registry.address", " "+value+" -Ddubbo.registry.address");
                    if(!flag){
                        jsonObjectFail.put("msg","替换操作失败");
                        return failBatch(jsonObjectFail);
                    }
                }else{
                    Map<String, Object> map = new HashMap<>();
                    map.put("catalinaPath",catalinaPath);
                    map.put("value",value);
                    map.put("type","addConfig");
                    ToolUpgradeLogger.info("catalinaPath:"+catalinaPath+"//"+"value:"+value);
                    String response = HttpClient.doPostSecurityByIp("ADD_CONFIG", "e-monitor-robot-server", info.getMachineInfo().getIp(), map, 6000000, 5000);
                    JSONObject httpJson = JSON.parseObject(response);
                    String datamsg = httpJson.getString("data");
                    if(datamsg.equals("false") ){
                        jsonObjectFail.put("msg","修改失败:"+info.getIpPortServerName());
                        return failBatch(jsonObjectFail);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("批量修改配置失败,请联系管理员排查");
            jsonObjectFail.put("msg","批量修改配置失败,请联系管理员排查");
            return failBatch(jsonObjectFail);
        }
        JSONObject  jsonObject=new JSONObject ();
        jsonObject.put("flag",true);
        jsonObject.put("msg","批量修改成功");
        return successedBatch(jsonObject);
    }

    /**
     * 获取服务器节点列表
     */
    public  JSONObject getServerNode() {

        // Lists E10_MICRO services for selection as id and ip-port-name pairs, leaving out names
        // that contain weaver-im or gateway (case sensitive). No services at all gives failBatch
        // with an empty array. Services that are all filtered out give successedBatch with an
        // empty array.
        JSONArray array = new JSONArray();
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();

        if (null == infoList || infoList.size() < 1) {
            return failBatch(array);
        }

        for (ServerInfo info : infoList) {
            String type = info.getServertype();
            if(type.equalsIgnoreCase("E10_MICRO") && (!info.getServerName().contains("weaver-im")) && (!info.getServerName().contains("gateway")) ){

                JSONObject object = new JSONObject();
                object.put("id", info.getId());
                object.put("name", info.getIpPortServerName());
                array.add(object);
            }

        }

        return successedBatch(array);
    }

    /**
     * Joins the file's lines with nothing between them; a missing file is printed and gives an
     * empty string.
     */
    public static String readFileToString(String fileName) {
        StringBuilder sb = new StringBuilder();
        try {
            Scanner scanner = new Scanner(new File(fileName));
            while (scanner.hasNext()) {
                sb.append(scanner.nextLine());
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
    /**
     * Batch-style reply: like failNew but without a status field. successedBatch is its success
     * counterpart.
     */
    public static synchronized JSONObject failBatch(Object data) {
        JSONObject resObj = new JSONObject();
        resObj.put("success", false);
        resObj.put("data", data);
        return resObj;
    }

    public static synchronized JSONObject successedBatch(Object data) {
        JSONObject resObj = new JSONObject();
        resObj.put("success", true);
        resObj.put("data", data);
        return resObj;
    }

    /**
     * Groups E10_MICRO services by name into the list of ips they run on, in ServerInfoManager's
     * order, with duplicates kept. Example: svc-a on ip1 and ip2 gives {svc-a: [ip1, ip2]}.
     * Returns null when there are no services or none is E10_MICRO.
     */
    public Map<String, List<String>> getAllServiceMap(){
        List<ServerInfo> serverInfosList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        logger.info("迁移接口一获取所有服务信息");

        if (null== serverInfosList || serverInfosList.size() <= 0) { //1.若服务信息为空，则返回空
            return null;
        }
        Map<String, List<String>> serviceMap = new HashMap<>();


        for(ServerInfo info: serverInfosList){

            if(!info.getServertype().equals("E10_MICRO")){
                continue;
            }

            String serverName = info.getServerName();
            String ip = info.getMachineInfo().getIp();

            List<String> serviceIpList=null;
            if (null != serviceMap && serviceMap.size()>0 && serviceMap.containsKey (serverName)) {
                serviceIpList = serviceMap.get(serverName);
                serviceIpList.add(ip);
            }else{
                serviceIpList=new ArrayList<>();
                serviceIpList.add(ip);
            }
            serviceMap.put(serverName, serviceIpList);
        }

        if(serviceMap.size()>0){
            logger.info("---获取到的服务数量为："+serviceMap.size());
            return serviceMap;
        }

        return null;
    }


    /**
     * A 进行数据收集
     * @return data:json
     */
    public  JSONObject  getAllServiceObj( Map<String, Object> requestBody ) {
        // Page version of getAllServiceMap. It logs GET_ALLSERVICES under the task, then groups
        // services the same way but drops names containing weaver-im or gateway, ignoring case.
        // Having no services and having every service filtered out both give the same 未查询到可迁移的服务
        // failure.
        String taskId = (String) requestBody.get("taskId");
        if(null == taskId || taskId.length()<1 ){
            return failNew("未传入迁移任务号,请检查入参");
        }
        JSONObject inParamObj = new JSONObject();
        inParamObj.put("taskId",taskId);
        inParamObj.put("step",StepOfMigrationMicroservice.GET_ALLSERVICES);

        boolean success = new MigrationMicroservice().saveMigrationTask(StepOfMigrationMicroservice.GET_ALLSERVICES , taskId, inParamObj.toJSONString());
        if (!success ) {
            ToolUpgradeLogger.info("保存操作日志失败");
            return failNew("保存操作日志失败");
        }


        List<ServerInfo> serverInfosList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        logger.info("迁移接口一获取所有服务信息");

        if (null== serverInfosList || serverInfosList.size() <= 0) { //1.若服务信息为空，则返回失败
            return  failNew("未查询到可迁移的服务");
        }
        Map<String, List<String>> serviceMap = new HashMap<>();


        for(ServerInfo info: serverInfosList){

            if(!info.getServertype().equals("E10_MICRO")){
                continue;
            }

            String serverName = info.getServerName();
            if( serverName.toLowerCase().contains("weaver-im") || serverName.toLowerCase().contains("gateway")   ){                continue;            }
            String ip = info.getMachineInfo().getIp();

            List<String> serviceIpList=null;
            if (null != serviceMap && serviceMap.size()>0 && serviceMap.containsKey (serverName)) {
                serviceIpList = serviceMap.get(serverName);
                serviceIpList.add(ip);
            }else{
                serviceIpList=new ArrayList<>();
                serviceIpList.add(ip);
            }
            serviceMap.put(serverName, serviceIpList);
        }

        if(serviceMap.size()>0){
            logger.info("---获取到的服务数量为："+serviceMap.size());
            return successedNew( serviceMap);
        }

        return failNew("未查询到可迁移的服务");

    }

    /**
     * 删除catalina.sh中的-Ddubbo.registry.address配置
     * @return
     */
    public Boolean  deleteConfig(String serverId){

        // Removes the -Ddubbo.registry.address option from catalina.sh, either for one service or,
        // with an empty serverId, for every E10_MICRO service not named weaver-im or gateway.
        // Non-Tomcat platforms skip every service. On the monitor master, the file is first copied
        // to catalina.sh_back, replacing any older backup, then rewritten line by line; other
        // machines get a DELETE_CONFIG agent call. Returns false only when the empty-id case finds
        // no services at all, and otherwise ends with null.
        List<ServerInfo> result = new ArrayList<>();
        if(StringUtils.isEmpty(serverId)){
            JSONArray array = new JSONArray();
            List<ServerInfo> infoList2 = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();

            if (null == infoList2 || infoList2.size() < 1) {
                return false;
            }

            for (ServerInfo info : infoList2) {
                String type = info.getServertype();
                if(type.equalsIgnoreCase("E10_MICRO") && (!info.getServerName().contains("weaver-im")) && (!info.getServerName().contains("gateway")) ){
                    List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(info.getId());
                    if(!CollectionUtils.isEmpty(infoList)){
                        result.addAll(infoList);
                    }
                }

            }
        }else{
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
            if(!CollectionUtils.isEmpty(infoList)){
                result.addAll(infoList);
            }
        }

        for(ServerInfo serverInfo:result){
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
            //判断中间件类型
            if (!PlatformConfigHelper.isTomcat()){
                continue;
            }
            String catalinaPath = serverInfo.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
            if(isMaster){
                File catalinaShFile = new File(catalinaPath);
                try {
                    Path source = Paths.get(catalinaPath);
                    Path parentPath = source.getParent();
                    Path destination = parentPath.resolve("catalina.sh_back");
                    // A failed backup is only printed; the rewrite still goes ahead.
                    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("文件复制并重命名成功。");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(catalinaShFile));
                    StringBuilder content = new StringBuilder();
                    Boolean querySuccess = false;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.contains("-Ddubbo.registry.address")) {
                            querySuccess = true;
                            Pattern pattern = Pattern.compile("-Ddubbo.registry.address=.*?(?=\\s|\"|$)");
                            line = pattern.matcher(line).replaceAll(" ");
                        }
                        content.append(line).append('\n');
                    }
                    reader.close();
                    BufferedWriter writer = new BufferedWriter(new FileWriter(catalinaShFile));
                    writer.write(content.toString());
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                Map<String, Object> map = new HashMap<>();
                map.put("catalinaPath",catalinaPath);
                map.put("value","-Ddubbo.registry.address");
                String response = HttpClient.doPostSecurityByIp("DELETE_CONFIG", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), map, 6000000, 5000);
                JSONObject httpJson = JSON.parseObject(response);
                String datamsg = httpJson.getString("data");
                if("false".equals(datamsg) ){
                }
            }
        }
        return null;
    }

    /**
     * Sets one start option on several targets and returns one message per target. The value must
     * be a single key=value or a bare option such as -Xmx2048m. A known prefix picks the text to
     * search for; any other value uses its key plus =. Example: -Xmx2048m searches for -Xmx, and
     * -Dfoo=bar searches for -Dfoo=. With monitor set, ids are ips and each monitor's own
     * catalina.sh is edited. Otherwise ids are server ids, edited through catalina.sh on Tomcat or
     * through middleware JVM options elsewhere.
     */
    public List<String> batchConfigUpdate(ServerConfigIptVO serverConfigIptVO) {
        List<String> resultStr = new ArrayList<>();
        String value = serverConfigIptVO.getValue();
        String query = null;
        String[] split = value.split("=");
        // Example: -Da=b=c splits into three parts and is refused, while the jdwp agent option,
        // with its own equals signs, passes.
        if (split.length > 2 && !value.startsWith("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=")) {
            throw new BaseException("500", "不支持多项修改");
        }
        if (value.startsWith("-Xmx")) {
            query = "-Xmx";
        } else if (value.startsWith("-Xms")) {
            query = "-Xms";
        } else if (value.startsWith("-Dweaver.framework.registrycenter.register=")) {
            query = "-Dweaver.framework.registrycenter.register=";
        } else if (value.startsWith("-Dweaver.framework.registrycenter.registermode=")) {
            query = "-Dweaver.framework.registrycenter.registermode=";
        } else if (value.startsWith("-Dweaver.framework.configcenter.address")){
            query = "-Dweaver.framework.configcenter.address=";
        } else if (value.startsWith("-Dweaver.remote.discovery.server-addr")){
            query = "-Dweaver.remote.discovery.server-addr=";
        } else if (value.startsWith("-Dweaver.framework.configcenter.type=")){
            query = "-Dweaver.framework.configcenter.type=";
        } else if (value.startsWith("-Dweaver.framework.configcenter.enabled")){
            query = "-Dweaver.framework.configcenter.enabled=";
        } else if (value.startsWith("-Dweaver.framework.registrycenter.instanceport")){
            query = "-Dweaver.framework.registrycenter.instanceport=";
        } else if (value.startsWith("-Dweaver.framework.registrycenter.address")){
            query = "-Dweaver.framework.registrycenter.address=";
        } else if (value.startsWith("-Dweaver.framework.registrycenter.type")){
            query = "-Dweaver.framework.registrycenter.type=";
        } else if (value.startsWith("-Dweaver.framework.registrycenter.enabled")){
            query = "-Dweaver.framework.registrycenter.enabled=";
        } else if (value.startsWith("-DisUseAsyncCacheFactoryBean")){
            query = "-DisUseAsyncCacheFactoryBean=";
        } else if (value.startsWith("-DisAopFilter")){
            query = "-DisAopFilter=";
        } else if (value.startsWith("-DisBeanLazy")){
            query = "-DisBeanLazy=";
        } else if (value.startsWith("-DisBeanCache")){
            query = "-DisBeanCache=";
        } else if (value.startsWith("-DisUseBindTypeCache")){
            query = "-DisUseBindTypeCache=";
        } else if (value.startsWith("-DisUseCacheFilterType")){
            query = "-DisUseCacheFilterType=";
        } else if (value.startsWith("-DisUseParallelSmartSingleton")){
            query = "-DisUseParallelSmartSingleton=";
        } else if (value.startsWith("-DisUseParallelAddMapper")){
            query = "-DisUseParallelAddMapper=";
        }else if (value.startsWith("-DisUseParallelMybatisParse")){
            query = "-DisUseParallelMybatisParse=";
        }else if (value.startsWith("-DisUseParallelRunner")){
            query = "-DisUseParallelRunner=";
        }else if (value.startsWith("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=")){
            query = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=";
        } else if(value.startsWith("-Dweaver.log4j.limit.flag=")){
            query = "-Dweaver.log4j.limit.flag=";
        } else if(value.startsWith("-Dweaver.log4j.limit.slice=")){
            query = "-Dweaver.log4j.limit.slice=";
        } else if(value.startsWith("-Dweaver.log4j.limit.warning=")){
            query = "-Dweaver.log4j.limit.warning=";
        } else if(value.startsWith("-Dweaver.log4j.limit.error=")){
            query = "-Dweaver.log4j.limit.error=";
        }   else {
            query = split[0] + "=";
        }

        List<ServerInfo> result = new ArrayList<>();
        //获取要修改的服务器
        List<String> ids = serverConfigIptVO.getIds();
        if (serverConfigIptVO.getMonitor() != null && serverConfigIptVO.getMonitor() == true) {
            //修改监控Tomcat配置
            for (String ip : ids) {
                // Monitor mode treats each id as an ip and edits the catalina.sh under that
                // machine's monitor folder.
                String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
                String catalinaPath = monitorDir + File.separator + "bin" + File.separator + "catalina.sh";
                boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
                // The message is added before the edit, so it appears whatever the edit does.
                resultStr.add(ip + "已修改配置为" + value);
                if (isMaster) {
                    try {
                        File catalinaShFile = new File(catalinaPath);
                        BufferedReader reader = new BufferedReader(new FileReader(catalinaShFile));
                        String line;
                        StringBuilder content = new StringBuilder();
                        Boolean querySuccess = false;
                        /**
                         * 先修改已存在的配置
                         */
                        while ((line = reader.readLine()) != null) {
                            // Existing options are replaced in place: the prefix plus any run of
                            // letters, digits, _ . : - or / becomes the new value. Example: with
                            // query -Xmx, "-Xms512m -Xmx1024m" and value -Xmx2g give "-Xms512m
                            // -Xmx2g".
                            if (line.contains(query)) {
                                querySuccess = true;
                                // 使用正则表达式替换占位符为新值
                                line = line.replaceAll(query + "[A-Za-z0-9_.:\\-/]*", value);
                            }
                            content.append(line).append('\n');
                        }
                        reader.close();
                        BufferedWriter writer = new BufferedWriter(new FileWriter(catalinaShFile));
                        writer.write(content.toString());
                        writer.close();
                        /**
                         * 未找到配置项新增配置到JAVA_OPTS后
                         */
                        if(querySuccess == false){
                            catalinaShFile = new File(catalinaPath);
                            reader = new BufferedReader(new FileReader(catalinaShFile));
                            content = new StringBuilder();
                            while ((line = reader.readLine()) != null) {
                                // When no line held the option, it goes into the first line
                                // starting with JAVA_OPTS, just before that line's last character,
                                // which is taken to be the closing quote. Example:
                                // JAVA_OPTS="-Xms256m" with -Xmx1g gives JAVA_OPTS="-Xms256m
                                // -Xmx1g".
                                if(line.trim().startsWith("JAVA_OPTS") && querySuccess == false){
                                    querySuccess = true;
                                    //需要写入到最后一"前面例如：JAVA_OPTS_MON="-Xms256m -Xmx1024m"
                                    line = line.substring(0,line.length()-1)+" "+value+"\"";
                                }
                                content.append(line).append('\n');
                            }
                            reader.close();
                            writer = new BufferedWriter(new FileWriter(catalinaShFile));
                            writer.write(content.toString());
                            writer.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("catalinaPath", catalinaPath);
                    map.put("value", value);
                    // Remote monitor edits go through UPDATE_CONFIG; the reply is read, but a
                    // "false" answer does not change the returned messages.
                    String response = HttpClient.doPostSecurityByIp("UPDATE_CONFIG", "e-monitor-robot-server", ip, map, 6000000, 5000);
                    JSONObject httpJson = JSON.parseObject(response);
                    String datamsg = httpJson.getString("data");
                    if ("false".equals(datamsg)) {
                    }
                }
            }
        } else {
            for (String server : ids) {
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(server);

                if (!CollectionUtils.isEmpty(infoList)) {
                    result.addAll(infoList);
                }
            }
            for (ServerInfo serverInfo : result) {
                boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
                if (!PlatformConfigHelper.isTomcat()) {
                    // Non-Tomcat middleware: the last JVM option starting with the prefix is
                    // deleted and the new value created through generated shell, run locally on
                    // the master or remotely by machine id. The option is then read back for the
                    // message, except on BES, where the posted value is reported.
                    String serverName = Paths.get(serverInfo.getInstallPath()).getFileName().toString();
                    String e10ServerInstallPath = ServerNameUtil.getE10ServerInstallPath(serverInfo.getInstallPath());
                    //find config jvm
                    List<String> serverJvms = MiddlewareContext.getServerJvms(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName());
                    String server = null;
                    for (String serverJvm : serverJvms) {
                        if (serverJvm.startsWith(query)) {
                            server = serverJvm;
                        }
                    }
                    String delShell = MiddlewareContext.getServerDelJvmSh(e10ServerInstallPath, serverName, server);
                    String updateShell = MiddlewareContext.getServerCreateJvmSh(e10ServerInstallPath, serverName, value);
                    String delResult = null;
                    String updateResult = null;

                    if (isMaster) {
                        delResult = XcShellUtils.doLinuxShellLocal(delShell, "update_xc_jvms");
                        updateResult = XcShellUtils.doLinuxShellLocal(updateShell, "update_xc_jvms");
                    } else {
                        delResult = XcShellUtils.doLinuxShellRemoteWithMachineId(serverInfo.getMachineInfo().getId(), delShell, "update_xc_jvms");
                        updateResult = XcShellUtils.doLinuxShellRemoteWithMachineId(serverInfo.getMachineInfo().getId(), updateShell, "update_xc_jvms");
                    }
                    LogUtil.writeLog("update_xc_jvms", "", serverName + "删除命令执行完毕" + delResult);
                    LogUtil.writeLog("update_xc_jvms", "", serverName + "更新命令执行完毕" + updateResult);
                    String queryJVM = MiddlewareContext.getServerJvm(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), value);
                    if (PlatformConfigHelper.isServicesBes()) {
                        resultStr.add(serverInfo.getServerName() + "已修改配置为" + value);
                    } else {
                        resultStr.add(serverInfo.getServerName() + "已修改配置为" + queryJVM);
                    }
                } else {
                    // catalina.sh
                    String catalinaPath = serverInfo.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                    resultStr.add(serverInfo.getServerName() + "已修改配置为" + value);
                    if (isMaster) {
                        try {
                            File catalinaShFile = new File(catalinaPath);
                            BufferedReader reader = new BufferedReader(new FileReader(catalinaShFile));
                            String line;
                            StringBuilder content = new StringBuilder();
                            Boolean querySuccess = false;
                            /**
                             * 先修改已存在的配置
                             */
                            while ((line = reader.readLine()) != null) {
                                if (line.contains(query)) {
                                    querySuccess = true;
                                    // 使用正则表达式替换占位符为新值
                                    if(query.equals("-Dweaver.remote.discovery.server-addr=")){
                                        // server-addr values may list several hosts, so commas are
                                        // allowed in that match, while for other keys a comma ends
                                        // the value. The + needs at least one value character
                                        // after the prefix. Example:
                                        // "-Dweaver.remote.discovery.server-addr=h1:8848,h2:8848"
                                        // is replaced whole.
                                        line = line.replaceAll(query + "[A-Za-z0-9_\\.\\-\\:\\/\\?\\=\\&,]+", value);
                                    } else {
                                        line = line.replaceAll(query + "[A-Za-z0-9_\\.\\-\\:\\/\\?\\=\\&]+", value);
                                    }
                                }
                                content.append(line).append('\n');
                            }
                            reader.close();
                            BufferedWriter writer = new BufferedWriter(new FileWriter(catalinaShFile));
                            writer.write(content.toString());
                            writer.close();
                            /**
                             * 未找到配置项新增配置到JAVA_OPTS后
                             */
                            if(querySuccess == false){
                                catalinaShFile = new File(catalinaPath);
                                reader = new BufferedReader(new FileReader(catalinaShFile));
                                content = new StringBuilder();
                                while ((line = reader.readLine()) != null) {
                                    if(line.trim().startsWith("JAVA_OPTS") && querySuccess == false){
                                        querySuccess = true;
                                        //需要写入到最后一"前面例如：JAVA_OPTS_MON="-Xms256m -Xmx1024m"
                                        line = line.substring(0,line.length()-1)+" "+value+"\"";
                                    }
                                    content.append(line).append('\n');
                                }
                                reader.close();
                                writer = new BufferedWriter(new FileWriter(catalinaShFile));
                                writer.write(content.toString());
                                writer.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Map<String, Object> map = new HashMap<>();
                        map.put("catalinaPath", catalinaPath);
                        map.put("value", value);
                        String response = HttpClient.doPostSecurityByIp("UPDATE_CONFIG", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), map, 6000000, 5000);
                        JSONObject httpJson = JSON.parseObject(response);
                        String datamsg = httpJson.getString("data");
                        if ("false".equals(datamsg)) {
                        }
                    }
                }
            }
        }
        return resultStr;
    }

    /**
     * Reads one option's current value from the targets in id order and returns the first answer.
     * An empty value defaults the search to the registermode option and is written back into
     * serverConfigIptVO. On the master, the first line holding the text gives everything after it
     * up to whitespace. Example: "... registermode=instance -Xmx1g" gives instance. The first
     * non-master server ends the search with whatever data its GET_CONFIG_VALUE reply holds. Null
     * comes back when no server answers.
     */
    public static String getConfigValue(ServerConfigIptVO serverConfigIptVO) {
        List<String> resultStr = new ArrayList<>();
        if(StringUtils.isEmpty(serverConfigIptVO.getValue())){
            serverConfigIptVO.setValue("-Dweaver.framework.registrycenter.registermode=");
        }
        String value = serverConfigIptVO.getValue();
        String query = value;
        List<ServerInfo> result = new ArrayList<>();
        //获取要查询的服务器
        List<String> ids = serverConfigIptVO.getIds();
        for (String server : ids) {
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(server);

            if (!CollectionUtils.isEmpty(infoList)) {
                result.addAll(infoList);
            }
        }
        for (ServerInfo serverInfo : result) {
            String catalinaPath = serverInfo.getInstallPath() +  File.separator+"bin"+File.separator+ "catalina.sh";
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
            if (isMaster) {
                try {
                    File catalinaShFile = new File(catalinaPath);
                    BufferedReader reader = new BufferedReader(new FileReader(catalinaShFile));
                    String line;
                    StringBuilder content = new StringBuilder();
                    Boolean querySuccess = false;
                    while ((line = reader.readLine()) != null) {
                        if (line.contains(query)) {
                            querySuccess = true;
                            // 使用正则表达式取出配置项的值
                            String regex = query + "([^\\s]+)";
                            Pattern pattern = Pattern.compile(regex);
                            Matcher matcher = pattern.matcher(line);

                            if (matcher.find()) {
                                reader.close();
                                return matcher.group(1);
                            }
                        }
                    }
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Map<String, Object> map = new HashMap<>();
                map.put("catalinaPath", catalinaPath);
                map.put("value", value);
                String response = HttpClient.doPostSecurityByIp("GET_CONFIG_VALUE", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), map, 600000, 5000);
                JSONObject httpJson = JSON.parseObject(response);
                String datamsg = httpJson.getString("data");
                return datamsg;
            }
        }
        return null;
    }

    //E10应用服务修改server.xml的端口配置
    public Object updateTomcatServer() {
        // One-time rewrite of conf/server.xml for installed E10 services, guarded by the system
        // setting updateTomcatServer. Any value other than "0", including no value, lets it run,
        // and the setting is then set to "0" on every platform, so later calls do nothing. On
        // Tomcat, it handles every live status-4 E10_MICRO row of every status-4 install task.
        // Rows on the master are edited locally after a server.xml_back copy; others go through an
        // UPDATE_CONFIG_TOMCAT agent call. Always returns null.
        String fileBeatInit = SystemSetting.getProperty("updateTomcatServer");
        if (!"0".equals(fileBeatInit)) {
           if(PlatformConfigHelper.isTomcat()){
               // queryByStatus(4) picks the install tasks, and each task's rows are then filtered
               // by deleted 0, status 4 and type E10_MICRO.
               List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
               for (ServerInstallTask serverInstallTask : serverInstallTasks) {
                   Map<String, Object> queryMap = new HashMap<>();
                   queryMap.put("deleted", "0");
                   queryMap.put("status", "4");
                   queryMap.put("task_id", serverInstallTask.getTaskId());
                   queryMap.put("server_type", "E10_MICRO");
                   List<weaver.monitor.rule.common.entity.ServerMachine> serverMachines = serverMachineMapper.selectByMap(queryMap);
                   for (weaver.monitor.rule.common.entity.ServerMachine serverMachine : serverMachines) {
                       LogUtil.writeLog("updateToncatServer", "", serverMachine.getServerName() + serverMachine.getInstallPath() + serverMachine.getMachineId());

                       boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(serverMachine.getMachineId());
                       if (isMaster) {
                           try {
                               File catalinaShFile = new File(serverMachine.getInstallPath() + "/conf/server.xml");
                               try {
                                   Path source = Paths.get(serverMachine.getInstallPath() + "/conf/server.xml");
                                   Path parentPath = source.getParent();
                                   Path destination = parentPath.resolve("server.xml_back");
                                   Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                                   System.out.println("文件复制并重命名成功。");
                               } catch (IOException e) {
                                   // 捕获并处理可能的 IO 异常
                                   e.printStackTrace();
                               }
                               BufferedReader reader = new BufferedReader(new FileReader(catalinaShFile));
                               String line;
                               StringBuilder content = new StringBuilder();
                               while ((line = reader.readLine()) != null) {
                                   // Only lines containing <Server port= change: every port
                                   // attribute on them becomes -1, and so does the shutdown
                                   // attribute. Example: <Server port="8005" shutdown="SHUTDOWN">
                                   // becomes <Server port="-1" shutdown="-1">; a port of -1 turns
                                   // off Tomcat's shutdown listener.
                                   if (line.contains("<Server port=")) {
                                       line = line.replaceAll("port=\"\\d+\"", "port=\"-1\"");
                                       line = line.replaceAll("shutdown=\"([^\"]*)\"", "shutdown=\"-1\"");
                                   }
                                   content.append(line).append('\n');
                               }
                               reader.close();
                               BufferedWriter writer = new BufferedWriter(new FileWriter(catalinaShFile));
                               writer.write(content.toString());
                               writer.close();
                           } catch (IOException e) {
                               e.printStackTrace();
                           }
                       } else {
                           try {
                               Map<String, Object> map = new HashMap<>();
                               map.put("catalinaPath", serverMachine.getInstallPath() + "/conf/server.xml");
                               String response = HttpClient.doPostSecurityByIp("UPDATE_CONFIG_TOMCAT", "e-monitor-robot-server", MachineInfoManager.getInstance().getMachineInfoById(serverMachine.getMachineId()).getIp(), map, 6000000, 5000);
                               JSONObject httpJson = JSON.parseObject(response);
                               String datamsg = httpJson.getString("data");
                               if ("false".equals(datamsg)) {
                               }
                           } catch (Exception e) {
                               e.printStackTrace();
                           }

                       }
                   }
               }

           }
            SystemSetting.setProperty("updateTomcatServer", "0");
            }
        return null;
    }

}
