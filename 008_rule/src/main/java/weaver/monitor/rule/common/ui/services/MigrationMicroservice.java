package weaver.monitor.rule.common.ui.services;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationE10Service;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.WebSocketBody;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.WebSocketSender;

public class MigrationMicroservice extends RcBaseService {
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    private static final Logger logger = Logger.getLogger(MigrationMicroservice.class);

    private ServerMachineMapper serverMachineMapper = (ServerMachineMapper) SpringContextUtil.getBean(ServerMachineMapper.class);

    /**
     * 自动迁移:新增taskId
     */
    public JSONObject migrationCreateTask(Map<String, Object> requesBody) {
        String taskId = UUID.randomUUID().toString();
        if (StringUtils.isEmpty(taskId)) {
            return failNew("获取taskId失败");
        }

        String step = StepOfMigrationMicroservice.CREATE_TASK;
        String inParam = "";
        // inParam falls back to "" when the key is absent. A value that is not a String fails at
        // the cast.
        if (null != (String) requesBody.get("inParam")) {
            inParam = (String) requesBody.get("inParam");
        }

        boolean res = saveMigrationTask(step, taskId, inParam);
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
     * This does nothing outside XC. On XC it only passes when the migration config file exists and
     * startMigration is exactly "true". If the file is missing, it is created with
     * startMigration=false and the call still throws, so later calls keep failing until the value
     * is set to "true".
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
        // Rows still at status 0 with no install_path are marked status 5, deleted and disabled.
        // The number of affected rows is logged.
        String sql = "update server_machine set status = 5,deleted = 1,enable = 0 where  status = 0 and install_path is null";
        int update = jdbcTemplate.update(sql);
        LogUtil.writeLog("xcMigation", "", sql + "清空历史废弃数据" + update);
    }

    /**
     * Returns false for a null or empty map. Otherwise it replaces any earlier entry for taskId in
     * the static migrationServiceMap. Every value must be a String holding the source node ip.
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
        String taskId = (String) requesBody.get("taskId");
        String step = StepOfMigrationMicroservice.SAVE_MIGRAGTION_NODE;

        Map migrationMsgMap = (Map) requesBody.get("migrationMsg");

        JSONObject objJson = new JSONObject();
        objJson.put("taskId", taskId);
        objJson.put("step", step);
        // migrationMsg must be present. A missing key throws here, before saveMigrationSource's
        // own null check.
        objJson.put("migrationMsg", requesBody.get("migrationMsg").toString());

        boolean res_Source = saveMigrationTask(step, taskId, objJson.toJSONString());
        if (!res_Source) {
            ToolUpgradeLogger.info("保存操作日志失败");
            return failNew("保存操作日志失败");
        }

        //记录人工迁移服务-源节点关系，后面使用
        boolean res = saveMigrationSource(taskId, step, migrationMsgMap);
        // On XC the distribution result kept for this task is dropped whenever sources are saved,
        // even if the save below fails.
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
        JSONObject resObj = new JSONObject();
        resObj.put("status", 0);
        resObj.put("success", false);
        resObj.put("data", data);
        return resObj;
    }

    /**
     * This map is static and shared by all instances, keyed by taskId. It is a plain HashMap.
     */
    public static Map<String, MigationAutoDistributeEntiry> distributeEntiryMap = new HashMap<>();

    /**
     * The operation log is written first, so it is kept even when this returns false. An empty
     * serverList, or no earlier distribution entry for taskId, returns false.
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
            entiry.setServerMachineList(serverMachineList);
            distributeEntiryMap.put(taskId, entiry);
            return true;
        }
        return false;
    }

    /**
     * This body is shared by the failure messages of every method on this instance.
     * migrationStartNew shadows it with a local one for the start message.
     */
    WebSocketBody body = new WebSocketBody();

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
        // The File.delete results are ignored, so this existence check is the only sign of whether
        // removal worked.
        ToolUpgradeLogger.info(migrationPath + "文件夹是否还存在:" + new File(migrationPath).exists());
    }

    /**
     * Children are removed depth-first because File.delete fails on a non-empty directory.
     * listFiles returns null for a non-directory or on an I/O error, and then only the folder
     * itself is tried.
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
        // The e10migrate directory is cleared before the parameters are checked, so even a
        // rejected call removes it.
        deleteE10MigrationDir();
        String taskId = (String) requesBody.get("taskId");
        String targetPage = (String) requesBody.get("targetPage");
        if (null == taskId || taskId.length() < 1 || null == targetPage || targetPage.length() < 1) {
            return failNew("保存失败，未传入正确入参");
        }
        try {
            // Only the presence of jdk_dir is checked, not the directory it names.
            String jdk_dir = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
            if (null == jdk_dir || jdk_dir.length() < 1) {
                return failNew("环境检查失败，找不到install.properties中配置的jdk_dir");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return failNew("获取不到install.properties中jdk_dir,环境检查失败");
        }

        commbineParam(targetPage, taskId);

        body.setContent("环境检查开始....");

        // A missing entry for taskId makes getInstallPath throw a NullPointerException.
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

        // Each target contributes ",machineId<SEP>installPath". With machines m1 and m2 this gives
        // ",m1<SEP>p,m2<SEP>p".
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
        // replaceFirst drops only the leading comma, giving "m1<SEP>p,m2<SEP>p".
        confMachine = confMachine.replaceFirst(",", "");

        return successedNew("环境检查通过");
    }

    /**
     * 自动迁移:迁移
     */
    public JSONObject migrationStartNew(Map<String, Object> requesBody) {
        String taskId = (String) requesBody.get("taskId");
        String targetPage = (String) requesBody.get("targetPage");
        if (null == taskId || taskId.length() < 1 || null == targetPage || targetPage.length() < 1) {
            return failNew("未传入正确入参");
        }

        String confMachine = "";
        String confServer = "";

        // Any exception in this block is only logged. Execution then continues to the migration
        // call with confMachine and confServer as built so far.
        try {
            MigrationTargetServicesEntity migrationTargetServicesEntity = (MigrationTargetServicesEntity) MigrationTargetServicesEntity.migrationServiceMap.get(taskId);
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

            Set<String> serverNameSet = migrationMap.keySet();//需要迁移的服务名集合
            Map<String, String> serverName_serverId_Map = new HashMap<>();

            // A service id is kept only when the server runs on the ip chosen as its source. If
            // several servers match, the last one wins.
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

            // Every target ServerMachine must name a service that resolved to a server id. A
            // single miss aborts the whole migration.
            for (ServerMachine serverMachine : serverMachineList) {
                String machineId = serverMachine.getMachineId();
                confMachine = confMachine + "," + machineId + ScriptConstant.MIGRATION_CONF_SEPARATOR + installPath;
                String serverPort = serverMachine.getServerPort();
                //迁移目标任务选择,还需要满足服务在人工选中的节点上
                if (serverName_serverId_Map.containsKey(serverMachine.getServerName())) {
                    String serverId = serverName_serverId_Map.get(serverMachine.getServerName());
                    // Server entries take the form machineId<SEP>serverId<SEP>serverPort and are
                    // comma-joined like confMachine.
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
            // The leading comma is removed only here, after the length check. Both strings keep it
            // if the try block exited early.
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
        }

        WebSocketBody body = new WebSocketBody();
        body.setContent("开始自动迁移");

        WebSocketSender webSocketSender = new WebSocketSender();
        webSocketSender.send(body, targetPage);

        try {
            boolean result = microserviceMigrationNew(confMachine, confServer, targetPage, "", taskId);
            if (result) {
                //独立版需要额外处理节点配置
                if (NacosService.isStandAlone()) {
                    // The standalone step's result is only logged, and success is returned either
                    // way.
                    result = standAloneNodeConfigNg(targetPage);
                    ToolUpgradeLogger.info("standAloneNodeConfigNg:" + result);
                }
                Thread.sleep(2000);
                //清除集合数据
                migrationRemoveMapByTask(taskId);
                ToolUpgradeLogger.info("节点复制动作结束，返回完成状态");
                new MigrationE10Service().fixConfig();
                return successedNew("节点迁移动作完成");
            } else {
                Thread.sleep(2000);
            }
        } catch (InterruptedException e) {
            ToolUpgradeLogger.info("自动迁移报错:" + e.toString());
            e.printStackTrace();
            return failNew("自动迁移失败" + e.toString());
        }
        return failNew("自动迁移失败");
    }

}
