package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.constant.AroundServerEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.CheckUtil;
import weaver.monitor.rule.common.util.LinuxOP;
import weaver.monitor.util.PropUtil;

/**
 * Stand-alone install service: it lists the middleware a task needs, binds microservices to
 * machines with memory and port checks, and reports server and database settings for the install
 * pages.
 */
public class InstallAloneService extends InstallBaseService {

    public static String[] requireAround = {"rabbitmq", "redis", "nginx", "e10-front"};

    public static String[] needMongo = {"weaver-inc-book-service", "weaver-inc-biz-service", "weaver-inc-log-service", "weaver-inc-mail-service",
            "weaver-inc-file-service", "weaver-inc-third-service", "weaver-im"};
    public static String[] needEs = {"weaver-esearch-data-service"};

    // 需要用户名的中间件
    private final String[] needUser = {"nacos", "mongodb", "rabbitmq", "elasticsearch"};
    // 需要密码的中间件
    private final String[] needPassword = {"nacos", "mongodb", "rabbitmq", "redis", "elasticsearch"};


    /**
     * 获取中间件及其绑定机器列表
     *
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> getAroundServiceList(String taskId) {
        List<Map<String, Object>> requireServices = new ArrayList<>();

        List<Map<String, Object>> aroundMap = this.getAroundService(taskId);
        for (Map<String, Object> around : aroundMap) {
            // 中间件名称
            String serverName = (String) around.get("serverName");
            // 如果独立安装的es  只展示es
            if (isInstallElasticsearch(taskId) && !"elasticsearch".equals(serverName)) {
                continue;
            }

            // 绑定机器列表
            List<Map<String, Object>> serviceInfos = MicroServerManager.getInstance().queryByServerNameAndTid(serverName, taskId);
            // 绑定机器
            List<Map<String, Object>> machineList = new ArrayList<>();
            // 是否是独立安装
            String isExternalInstall = PropUtil.getProperties(InstallConstant.AROUND_CONFIG_PATH, serverName);
            // 未配置时视为非独立安装
            if (StringUtils.isBlank(isExternalInstall)) {
                // A blank or missing property counts as not externally installed.
                isExternalInstall = "0";
            }

            // With no bound machines, one default row is built from AroundServerEnum.
            if (serviceInfos == null || serviceInfos.size() == 0) {
                Map<String, Object> machineMap = new HashMap<>();
                // 安装端口
                machineMap.put("port", AroundServerEnum.getport(serverName));
                // 安装目录
                if (isWindows()) {
                    machineMap.put("installPath", AroundServerEnum.getInstallPathWin(serverName));
                } else {
                    machineMap.put("installPath", AroundServerEnum.getInstallPath(serverName));
                }
                // 备注
                machineMap.put("remark", AroundServerEnum.getRemark(serverName));
                // 是否是独立安装
                if ("1".equals(isExternalInstall)) {
                    // For external installs, only the first stored record is used. machineId and
                    // machineName both take its ip value.
                    List<Map<String, Object>> mapList = AroundServerManager.getInstance().getServiceByTid(taskId, serverName);
                    if (ObjectUtils.isEmpty(mapList)) {
                        machineMap.put("port", String.valueOf(AroundServerEnum.getport(serverName)));
                        machineMap.put("installPath", AroundServerEnum.getInstallPath(serverName));
                        // No stored record means the row falls back to internal defaults with
                        // isExternalInstall "0".
                        machineMap.put("isExternalInstall", "0");
                    } else {
                        machineMap.put("ip", (String) mapList.get(0).get("ip"));
                        machineMap.put("machineId", mapList.get(0).get("ip"));
                        machineMap.put("machineName", (String) mapList.get(0).get("ip"));
                        machineMap.put("port", (String) mapList.get(0).get("port"));
                        machineMap.put("isExternalInstall", isExternalInstall);
                    }
                } else {
                    // 安装端口
                    machineMap.put("port", String.valueOf(AroundServerEnum.getport(serverName)));
                    // 安装目录
                    machineMap.put("installPath", AroundServerEnum.getInstallPath(serverName));
                    // 标记为内部服务器
                    machineMap.put("isExternalInstall", "0");
                }

                // 用户名和密码
                if (Arrays.asList(needUser).contains(serverName)) {
                    // Empty values make the credential fields appear only for middleware listed in
                    // needUser and needPassword.
                    machineMap.put("username", "");
                }
                if (Arrays.asList(needPassword).contains(serverName)) {
                    machineMap.put("password", "");
                }
                // 获取Redis-Mode
                if("redis".equals(serverName)){
                    String redisMode = InstallConfigUtil.getConfig(taskId, "redis_mode");
                    machineMap.put("redisMode",redisMode);
                }
                machineList.add(machineMap);
            } else {
                // 存在传入的绑定机器列表
                for (Map<String, Object> info : serviceInfos) {
                    Map<String, Object> machineMap = new HashMap<>();
                    machineMap.put("id", info.get("id"));
                    machineMap.put("ip", info.get("ip"));
                    MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById((String) info.get("machineId"));
                    machineMap.put("machineName", machineInfoById.getMachineName());
                    machineMap.put("machineId", info.get("machineId"));
                    machineMap.put("port", info.get("serverPort"));
                    machineMap.put("installPath", info.get("installPath"));
                    // 备注
                    machineMap.put("remark", AroundServerEnum.getRemark(serverName));
                    machineMap.put("isExternalInstall", isExternalInstall);
                    // 用户名和密码
                    List<Map<String, Object>> serviceByTid = AroundServerManager.getInstance().getServiceByTid(taskId, serverName);
                    if (serviceByTid == null || serviceByTid.size() == 0) {
                        if (Arrays.asList(needUser).contains(serverName)) {
                            machineMap.put("username", "");
                        }
                        if (Arrays.asList(needPassword).contains(serverName)) {
                            machineMap.put("password", "");
                        }
                    } else {
                        Map<String, Object> aroundMapByName = serviceByTid.get(0);
                        if (Arrays.asList(needUser).contains(serverName)) {
                            machineMap.put("username", aroundMapByName.get("username"));
                        }
                        if (Arrays.asList(needPassword).contains(serverName)) {
                            machineMap.put("password", aroundMapByName.get("password"));
                        }
                    }
                    // 获取Redis-Mode
                    if("redis".equals(serverName)){
                        String redisMode = InstallConfigUtil.getConfig(taskId, "redis_mode");
                        machineMap.put("redisMode",redisMode);
                    }
                    machineList.add(machineMap);
                }
            }
            around.put("machineList", machineList);
            requireServices.add(around);
        }
        return requireServices;
    }

    /**
     * 获取需要的中间件
     *
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> getAroundService(String taskId) {
        List<Map<String, Object>> aroundList = new ArrayList<>();

        // 是否只安装e10的服务
        if(!isAddStandAlone(taskId)) {
            for (String s : requireAround) {
                // windows e10-front 不安装
                if (isWindows() && "e10-front".equals(s)) {
                    continue;
                }
                // 容器方式安装 nginx 时不安装 e10-front
                if (ServiceUtil.isContainerServer("nginx") && "e10-front".equals(s)) {
                    continue;
                }
                Map<String, Object> map = new HashMap<>();
                map.put("serverName", s);
                map.put("required", 1);
                aroundList.add(map);
            }
        }

        // 判断是否需要该中间件
        if (checkNeedServer(needMongo, taskId, "mongodb")) {
            Map<String, Object> map = new HashMap<>();
            map.put("serverName", "mongodb");
            map.put("required", 1);
            aroundList.add(map);
        }
        // Elasticsearch is needed either by a dependent service or by a separate install.
        if (checkNeedServer(needEs, taskId, "elasticsearch") || isInstallElasticsearch(taskId)) {
            Map<String, Object> map = new HashMap<>();
            map.put("serverName", "elasticsearch");
            map.put("required", 1);
            aroundList.add(map);
        }
        return aroundList;
    }

    /**
     * 返回true 才需要安装
     *
     * @param serviceNames
     * @param taskId
     * @param serverName
     * @return
     */
    private boolean checkNeedServer(String[] serviceNames, String taskId, String serverName) {
        // Migration tasks are checked against the last successful task id. The stand-alone check
        // below also uses that replaced id.
        if (EnvCheck.checkTaskFromMigration(taskId)) {
            taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        }

        // 独立安装 如果已安装 则不需要安装 使用之前的组件
        if(isAddStandAlone(taskId)) {
            boolean exists = ServerMachineManager.getInstance().checkInstalled(serverName);
            if (exists) {
                return false;
            }
        }

        // nacos 按已安装服务数判断，其他中间件按依赖它的服务判断
        if ("nacos".equals(serverName)) {
            List<String> servicelist = ServerInstallManager.getInstance().queryAllInstalledService(taskId);
            if (servicelist != null && servicelist.size() > 1) {
                return true;
            }
        } else {
            for (String serviceName : serviceNames) {
                Integer integer = ServerInstallManager.getInstance().queryServerInstallByServerName(taskId, serviceName);
                if (integer != null && integer.intValue() > 0) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 获取服务器信息
     *
     * @param taskId
     * @return
     */
    public Map<String, Object> getServerInfo(String taskId) {
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByTaskIdAndTypeGroupByName(taskId, "E10_MICRO");
        Map<String, Object> serverMap = new HashMap<>();
        // With no E10_MICRO binding, there is no ip, and the default port and path for the OS are
        // returned.
        if (maps == null || maps.size() == 0) {
            // 端口
            serverMap.put("port", PortConstant.STARTPORT);
            // 安装目录
            if (isWindows()) {
                serverMap.put("installPath", "D:\\WEAVER");
            } else {
                serverMap.put("installPath", "/opt/e10");
            }
            return serverMap;
        }
        // Only the first grouped row is reported.
        Map<String, Object> stringObjectMap = maps.get(0);
        serverMap.put("ip",stringObjectMap.get("ip"));
        serverMap.put("port", stringObjectMap.get("server_port"));
        serverMap.put("installPath", stringObjectMap.get("install_path"));
        return serverMap;
    }


    /**
     * 更新服务器的安装根路径
     *
     * @param requestBody
     * @return
     */
    public boolean updateInstallPath(Map<String, Object> requestBody) {
        String taskId = (String) requestBody.get("taskId");
        String installPath = (String) requestBody.get("path");
        String nfsPath = (String) requestBody.get("nfsPath");
        String jdkPath = (String) requestBody.get("jdkPath");
        // The database row is updated first. If writing the config file then fails, that row
        // update is not undone.
        boolean b = MicroServerManager.getInstance().updataInstallPath(taskId, "E10_MICRO", installPath);

        if (!b) {
            writeLog("更新server_machine的installPath失败");
            return false;
        }

        if (isWindows()) {
            // windows需要转译路径
            jdkPath = jdkPath.replace("\\", "\\\\");
            installPath = installPath.replace("\\", "\\\\");
            nfsPath = nfsPath.replace("\\", "\\\\");
        }
        Map<String, String> propMap = new HashMap<>();
        propMap.put("e10_install_path", installPath);
        propMap.put("nfsPath", nfsPath);
        // jdk_dir is not written when PlatformConfigHelper.isXC() is true.
        if(!PlatformConfigHelper.isXC()) {
            propMap.put("jdk_dir", jdkPath);
        }

        // 安装配置文件INSTALL_CONFIG_PATH
        boolean b1 = PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, propMap);
        if (!b1) {
            writeLog("更新INSTALL_CONFIG_PATH的installPath失败");
            return false;
        }

        return true;
    }

    /**
     * 获取绑定机器列表
     *
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> getAllBindList(String taskId) {
        List<String> serverNameList = ServerInstallManager.getInstance().queryServerInstallAlone(taskId);
        List<Map<String, Object>> serverMachineList = new ArrayList<>();
        // "E10" is appended to the list returned by the manager, so it always comes last.
        serverNameList.add("E10");
        for (String serverName : serverNameList) {
            Map<String, Object> machineMap = new HashMap<>();
            //所有的服务名
            machineMap.put("serverName", serverName);

            Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(serverName);
            if (map != null) {
                machineMap.put("moduleName", map.get("module"));
            }

            // 专项服务
            if (ServiceUtil.isSpecial(serverName)) {
                writeLog(serverName + "是专项服务,绑定列表不展示");
                continue;
            }
            List<Map<String, Object>> maps = MicroServerManager.getInstance().queryIpAndPort(serverName, taskId);
            machineMap.put("machineList", maps);
            serverMachineList.add(machineMap);
        }
        return serverMachineList;
    }


    /**
     * 批量分配微服务至服务器
     *
     * @param requesBody
     * @return
     */
    public JsonResponse bindMachine(Map<String, Object> requesBody) {
        // Binds service instances to the chosen machines in three steps: a total memory check,
        // round-robin placement with a per-machine memory check, and then port assignment on each
        // machine.
        List<Map> serverList = (List) requesBody.get("serverList");
        List<String> machineList = (List) requesBody.get("machineIds");
        if (machineList == null || machineList.size() == 0) {
            return failed("请选择服务器");
        }
        Integer totalServers = 0;
        String taskId = (String) requesBody.get("taskId");
        // 需要安装的服务列表 ("e10,e10,e10-front,e10-front  nginx ...其他一些微服务")
        List<String> serverNameList = new ArrayList<>();
        for (Map map : serverList) {
            Integer count = (Integer) map.get("count");
            totalServers += count;
            // 是否平均分配(如果是0则表示需要平均分配)
            Integer split = (Integer) map.get("split");
            String serverName = (String) map.get("serverName");
            // weaver-im-leveldb always gets exactly one instance, whatever count was sent.
            if ("weaver-im-leveldb".equals(serverName)) {
                count = 1;
            }

            //如果im节点数大于服务器数量，无法分配
            if ("weaver-im".equals(serverName) && count > machineList.size()) {
                return failed("weaver-im的节点数大于服务器数量，无法分配");
            }
            //清除原有的数据
            MicroServerManager.getInstance().deleteByServerNameAndTid(taskId, serverName);

            // 尽可能的平均分配放在同一台服务器上
            if (split != null && split.intValue() == 0) {
                String[] serverNames = new String[count];
                for (int i = 0; i < count; i++) {
                    serverNames[i] = serverName;
                }
                serverNameList.add(String.join(",", serverNames));
                continue;
            }

            // Otherwise each instance is its own entry, and the per-entry increment spreads them
            // round-robin across machines.
            for (int i = 0; i < count; i++) {
                serverNameList.add(serverName);
            }

        }
        // 检测机器内存是否够用
        // 获取机器可用内存
        List<String> machineFreeInfo = new ArrayList<>();
        Long machineFreeMem = LinuxOP.getMachineFreeMem(machineList, taskId, machineFreeInfo);
        if (machineFreeMem == null) {
            return failed("子节点服务器内存数据获取为空，请确认防火墙是否处于关闭状态");
        }
        // 需要的总内存
        List<String> serverMemInfo = new ArrayList<>();
        long serverNeedMem = LinuxOP.getServerNeedMem(serverNameList, taskId, serverMemInfo);
        // Memory is counted in MB, with 2048 reserved per machine. For example, 3 machines reserve
        // 6144, shown as 6G.
        long reserveFreeMem = machineList.size() * 2048L;
        // The total check applies only when checkMem allows it. It fails if fewer than the
        // reserved MB would remain free.
        if ((machineFreeMem - serverNeedMem) < reserveFreeMem && checkMem(taskId)) {
            String msg = "内存不足,";
            msg += "总共所需内存为%sG(" + String.join(",", serverMemInfo) + ",服务器本身需要预留内存%sG)," +
                    "所选服务器总共可用内存为%sG(" + String.join(",", machineFreeInfo) + ")," +
                    "请重新选择服务器";
            // Integer division truncates to whole G. For example, 7000 MB is shown as 6G.
            return failed(String.format(msg, (serverNeedMem + reserveFreeMem) / 1024,
                    reserveFreeMem / 1024, machineFreeMem / 1024));
        }
        List<ServerMachine> ServerMachine = new ArrayList<>();
        // 平均轮训分配服务
        int machineIndex = 0;
        for (int i = 0; i < serverNameList.size(); i++) {
            String serverName = serverNameList.get(i);
            String[] split = serverName.split(",");
            int failCount = 0;
            for (int j = 0; j < split.length; j++) {
                String name = split[j];
                ServerMachine serverMachine = new ServerMachine();
                serverMachine.setServerName(name);
                serverMachine.setServerType("E10_MICRO");
                serverMachine.setTaskId(taskId);
                String machineId = "";
                // The modulo wraps the index, so placement cycles through the machines.
                machineId = machineList.get(machineIndex % machineList.size());
                serverMachine.setMachineId(machineId);

                Boolean aBoolean;
                // 检测机器内存是否够用
                if (j == 0 && checkMem(taskId) && !(aBoolean = CheckUtil.memCheck(serverName, machineId, taskId))) {
                    if (failCount >= machineList.size() - 1) {
                        return failed("内存不足,请重新选择分配方式");
                    }
                    failCount++;
                    j--;
                    machineIndex++;
                } else {
                    serverMachine.setId(UUID.randomUUID().toString().replace("-", ""));
                    // E10 直接使用 E10 作为产品名
                    if (serverName.equals("E10")) {
                        serverMachine.setProductName("E10");
                    } else {
                        // 根据名字查询产品名
                        Map<String, Object> resultMap = MicroServerManager.getInstance().queryMicroByName(serverMachine.getServerName());
                        String product_name = (String) resultMap.get("product_name");
                        serverMachine.setProductName(product_name);
                    }
                    ServerMachine.add(serverMachine);
                    MicroServerManager.getInstance().saveServerAndMachine(serverMachine);
                }
            }
            // 平均轮询分配服务
            machineIndex++;
        }
        // 端口从起始端口开始分配
        int lastPort = PortConstant.STARTPORT;
        for (String machineId : machineList) {
            List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByMachineIdAndTid(taskId, machineId, "E10_MICRO");
            List<Integer> availablePorts = getAvailablePorts(lastPort, maps.size(), machineId);
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            // 根据ip来判断
            List<Integer> integers = checkPorts(machineInfoById.getIp(), availablePorts);
            for (int i = 0; i < maps.size(); i++) {
                Map<String, Object> stringObjectMap = maps.get(i);
                String id = (String) stringObjectMap.get("id");
                String serverName = (String) stringObjectMap.get("server_name");
                // im的端口写死
                Integer port = null;
                // weaver-im always gets the fixed port, whatever the available list holds.
                // lastPort then takes that fixed value.
                if (serverName.equals("weaver-im")) {
                    port = PortConstant.IM_SERVER_DEFAULT_PORT;
                }else {
                    port = integers.get(i);
                }
                MicroServerManager.getInstance().updatePortById(port, id);
                // 更新最后一次的port
                lastPort = port;
            }
        }

        return finished(true);
    }


    /**
     * Returns the database settings for the task, or null when there is no E10 binding and no
     * stored dbType.
     */
    public Map<String, Object> getDBInfo(String taskId) {
        Map<String, Object> dbMap = new HashMap<>();
        String useAutoMysql = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "useAutoMysql");
        // The bundled MySQL returns fixed local settings marked readonly, with no password.
        if (StringUtils.isNotBlank(useAutoMysql) && "1".equals(useAutoMysql)) {
            dbMap.put("defaultName", "ecology");
            dbMap.put("newName", "ecology");
            dbMap.put("username", "ecology");
            dbMap.put("ip", "127.0.0.1");
            dbMap.put("port", PortConstant.MYSQL_PORT);
            dbMap.put("dbType", "Mysql");
            dbMap.put("readonly", 1);
            dbMap.put("message", "已使用自带数据库,直接点击下一步");
            return dbMap;
        }
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("E10", taskId);
        // With no E10 binding, only the stored dbType is returned.
        if (maps == null || maps.size() == 0) {
            String value = InstallConfigConstant.getValue(taskId + "_" + "dbType");
            if (StringUtils.isNotBlank(value)) {
                dbMap.put("dbType", value);
                return dbMap;
            }
            return null;
        }
        Map<String, Object> stringObjectMap = maps.get(0);
        String dbId = (String) stringObjectMap.get("dbId");
        // With no linked connection, names and user are derived from "ecology". dbType defaults to
        // Mysql when none is stored.
        if (StringUtils.isEmpty(dbId)) {
            dbMap.put("defaultName", DBUtil.getFinalDB(taskId, "ecology"));
            dbMap.put("newName", DBUtil.getFinalDB(taskId, "ecology"));
            dbMap.put("username", DBUtil.getDbMappingUser("ecology", taskId));
            dbMap.put("password", getPassWordByUser(DBUtil.getDbMappingUser("ecology", taskId), taskId));
            String value = InstallConfigConstant.getValue(taskId + "_" + "dbType");
            if (StringUtils.isNotBlank(value)) {
                dbMap.put("dbType", value);
                return dbMap;
            }
            dbMap.put("dbType", "Mysql");
            return dbMap;
        }
        Map<String, Object> connInfoById = ConnectionDbManager.getInstance().getConnInfoById(dbId);
        dbMap.put("defaultName", connInfoById.get("default_name"));
        dbMap.put("newName", connInfoById.get("db_name"));
        dbMap.put("username", DBUtil.getDbMappingUser("ecology", taskId));
        dbMap.put("password", getPassWordByUser(DBUtil.getDbMappingUser("ecology", taskId), taskId));
        dbMap.put("ip", connInfoById.get("ip"));
        dbMap.put("port", String.valueOf(connInfoById.get("port")));
        dbMap.put("dbType", connInfoById.get("db_type"));
        dbMap.put("dbInstance", connInfoById.get("db_instance"));
        String value = InstallConfigConstant.getValue("needCurrentDb");
        if (StringUtils.isNotBlank(value)) {
            // A value that is not numeric makes Integer.parseInt throw NumberFormatException.
            dbMap.put("needCurrentDb", Integer.parseInt(value));
        }
        return dbMap;
    }


}
