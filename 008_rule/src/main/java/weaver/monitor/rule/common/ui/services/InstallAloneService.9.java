package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.ui.bean.ServerInstallDbInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallDbInfoManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.PropUtil;

/**
 * Single-machine install steps for one task: which services get installed, the database mode and
 * connection details, and memory estimates. Every method works on data keyed by taskId.
 */
public class InstallAloneService extends InstallBaseService{
    /**
     * For these database types, getDbInfoNew leaves out newDbName and setDbInfoNew stores dbUser
     * as newDbName, so the two methods must use the same list.
     */
    private final String[] useDBName = {DBTypeEnum.ORACLE.orgindbType(), DBTypeEnum.DM.orgindbType(), DBTypeEnum.PG.orgindbType(), DBTypeEnum.ST.orgindbType(), DBTypeEnum.OBORACLE.orgindbType()};

    /**
     * 单机安装更新serverInstall表
     */
    public void updateServerInstall(String taskId, List<String> modules) {
        // Rebuilds the serverInstall rows for the task. Old rows are deleted first, so running it
        // again replaces the set instead of adding to it.
        InstallMicroService installMicroService = new InstallMicroService();
        writeLog("处理serverInstall数据,taskId=" + taskId);
        installMicroService.saveInstallTaskNew(taskId);
        List<String> serverNames = new ArrayList<>();
        ServerInstallManager.getInstance().deleteInstall(taskId);
        // The all-in-one services are always included, even when modules is empty.
        List<String> allinoneService = MicroServerManager.getInstance().getAllinoneService();
        serverNames.addAll(allinoneService);
        Set<Object[]> batchArgs = new HashSet<>();
        for (String module : modules) {
            // These checks turn UI module names into the names queryMicroByModuleAndNoMerge
            // expects. E10主服务 adds nothing here. Its services come from the all-in-one list above.
            if("E10主服务".equals(module)){
                continue;
            }
            if("工作消息".equals(module)) {
                module = "聊天消息";
            }
            if("票据服务".equals(module)){
                module = "统一认证中心";
            }
            if("二开服务".equals(module)){
                module = "e-code开发平台";
            }
            List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryMicroByModuleAndNoMerge(module);
            // An unknown module is logged and skipped, so one bad name does not stop the other
            // modules.
            if(ObjectUtils.isEmpty(mapList)) {
                writeLog("module=" + module + "未找到模块下包含的服务");
                continue;
            }
            for (Map<String, Object> map : mapList) {
                serverNames.add((String) map.get("server_name"));
            }
        }
        for (String serverName : serverNames) {
            String id = UUID.randomUUID().toString().replace("-", "");
            Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(serverName);
            batchArgs.add(new Object[]{id, serverName, taskId, map.get("module")});
        }
        ServerInstallManager.getInstance().saveInstallBatch(new ArrayList<>(batchArgs));
        // Runs after the batch save, so it sees the new rows.
        updateAloneInstall(taskId);
        writeLog("serverInstall数据处理完毕，taskId=" + taskId);
    }

    public JsonResponse getDbMode(String taskId) {
        // Exactly one entry is marked selected = 1 when dbMode is "inner" or "outer". Any other
        // stored value, or none, leaves both at 0.
        String dbMode = InstallConfigUtil.getConfig(taskId, "dbMode");
        List<Map<String, Object>> dbModeList = new ArrayList<>();
        Map<String, Object> innerMap = new HashMap<>();
        innerMap.put("dbMode", "inner");
        innerMap.put("dbModeName", "内置");
        if(isWindows()){
            innerMap.put("dbModeDesc", "自动安装数据库（仅支持mysql数据库，安装目录等不可修改 ");
        } else{
            innerMap.put("dbModeDesc", "自动安装数据库（仅支持mysql数据库，且部署在容器中，安装目录等不可修改，<span style=\"color: red;\">仅适用本地Demo，客户环境请勿选择</span>）");
        }
        if("inner".equals(dbMode)) {
            innerMap.put("selected", 1);
        }else {
            innerMap.put("selected", 0);
        }
        dbModeList.add(innerMap);

        Map<String, Object> outerMap = new HashMap<>();
        outerMap.put("dbMode", "outer");
        outerMap.put("dbModeName", "外联");
        outerMap.put("dbModeDesc", "使用自行准备数据库，支持mysql/oracle/sqlserver/神通/达梦/PG等数据库");
        if("outer".equals(dbMode)) {
            outerMap.put("selected", 1);
        }else {
            outerMap.put("selected", 0);
        }
        dbModeList.add(outerMap);
        return successed(dbModeList);
    }


    public JsonResponse setDbMode(String taskId, String dbMode) {
        // The mode is saved first. If the save fails, nothing else is changed.
        boolean dbModeResult = InstallConfigUtil.updateConfig(taskId, "dbMode", dbMode);
        if(!dbModeResult) {
            return failed("数据库模式设置失败");
        }
        if("inner".equals(dbMode)) {
            // Inner mode always means MySQL, so dbType is overwritten whatever was stored before.
            InstallConfigUtil.updateConfig(taskId, "dbType", DBTypeEnum.MYSQL.orgindbType());
            // updateDBBind runs on its own thread, so this returns before the binding is finished.
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            executorService.submit(() -> {
                updateDBBind(taskId);
            });
        } else {
            // Outer mode drops the stored database rows. getDbInfoNew then falls back to its
            // default list.
            ServerInstallDbInfoManager.getInstance().deleteByTid(taskId);
        }
        return successed(true);
    }


    /**
     * Only acts in inner mode. It replaces the task's database rows with ecology (renamed
     * ecology10, user ecology10), eteams, and db_im only when serverInfo contains 工作消息.
     */
    private void updateDbInfo(String taskId) {
        String dbMode = InstallConfigUtil.getConfig(taskId, "dbMode");
        if(!"inner".equals(dbMode)) {
            return;
        }
        ServerInstallDbInfoManager.getInstance().deleteByTid(taskId);
        List<ServerInstallDbInfo> serverInstallDbInfoList = new ArrayList<>();
        ServerInstallDbInfo serverInstallDbInfo = new ServerInstallDbInfo();
        serverInstallDbInfo.setDbName("ecology");
        serverInstallDbInfo.setNewDbName("ecology10");
        serverInstallDbInfo.setDbUser("ecology10");
        serverInstallDbInfo.setDbPassword(getPassWordByDB("ecology", taskId));
        serverInstallDbInfoList.add(serverInstallDbInfo);
        ServerInstallDbInfo eteamsInstallDbInfo = new ServerInstallDbInfo();
        eteamsInstallDbInfo.setDbName("eteams");
        eteamsInstallDbInfo.setNewDbName("eteams");
        eteamsInstallDbInfo.setDbUser("eteams");
        eteamsInstallDbInfo.setDbPassword(getPassWordByDB("eteams", taskId));
        serverInstallDbInfoList.add(eteamsInstallDbInfo);
        String serverInfo = InstallConfigUtil.getConfig(taskId, "serverInfo");
        if(serverInfo.contains("工作消息")) {
            ServerInstallDbInfo imInstallDbInfo = new ServerInstallDbInfo();
            imInstallDbInfo.setDbName("db_im");
            imInstallDbInfo.setNewDbName("db_im");
            imInstallDbInfo.setDbUser("imapp");
            imInstallDbInfo.setDbPassword(getPassWordByDB("db_im", taskId));
            serverInstallDbInfoList.add(imInstallDbInfo);
        }
        ServerInstallDbInfoManager.getInstance().saveDbInfoBatch(serverInstallDbInfoList, taskId);
    }

    /**
     * 更新数据库绑定关系
     */
    public void updateDBBind(String taskId) {
        writeLog("开始更新数据库绑定关系");
        String dbIp = getMysqlIp(taskId);
        // Uses MYSQL_PORT_LINUX only on Linux when the platform database is MySQL and isXC() is
        // false. Otherwise it uses MYSQL_PORT.
        String dbPort = SystemUtils.IS_OS_LINUX && JdbcTemplateUtil.DataBaseName.isMysql() && !PlatformConfigHelper.isXC() ? String.valueOf(PortConstant.MYSQL_PORT_LINUX) : String.valueOf(PortConstant.MYSQL_PORT);
        // Connections are matched by ip and port. A new one is saved and then read back, because
        // the id comes from the stored row.
        String id = ConnectionDbManager.getInstance().getDBIdByIpAndPort(dbIp, Integer.parseInt(dbPort));
        if (StringUtils.isBlank(id)) {
            ConnectionDb connectionDb = new ConnectionDb();
            connectionDb.setIp(dbIp);
            connectionDb.setPort(Integer.parseInt(dbPort));
            connectionDb.setDbType(DBTypeEnum.MYSQL.orgindbType());
            connectionDb.setDriver(DBTypeEnum.getDriver(DBTypeEnum.MYSQL.orgindbType()));
            connectionDb.setEnable("1");
            ConnectionDbManager.getInstance().saveConnection(connectionDb);
            id = ConnectionDbManager.getInstance().getDBIdByIpAndPort(dbIp, Integer.parseInt(dbPort));
        }
        // 更新mysql关联
        MicroServerManager.getInstance().updateDBByServerType(taskId, "E10_MICRO", id, "");
        // 更新为null的数据
        List<String> notHaveDB = MicroServerManager.getInstance().getNotHaveDB();
        // Services listed by getNotHaveDB get their database binding set to null.
        for (String s : notHaveDB) {
            MicroServerManager.getInstance().updateDB(taskId, s, null, null);
        }
        writeLog("更新数据库绑定关系完成");
    }

    /**
     * dbType is taken from the argument, then from the stored config, then defaults to MySQL.
     * Stored rows are returned as they are. Without them a default list is built.
     */
    public JsonResponse getDbInfoNew(String taskId, String dbType) {
        LinkedHashMap<String,Object> map = new LinkedHashMap<>();
        if (StringUtils.isBlank(dbType)){
            dbType = InstallConfigUtil.getConfig(taskId, "dbType");
        }
        if(StringUtils.isBlank(dbType)) {
            dbType = DBTypeEnum.MYSQL.orgindbType();
        }
        map.put("dbType", dbType);
        map.put("dbIp", InstallConfigUtil.getConfig(taskId, "dbIp"));
        map.put("dbPort", InstallConfigUtil.getConfig(taskId, "dbPort"));
        if(DBTypeEnum.ORACLE.orgindbType().equals(dbType)) {
            map.put("dbService", InstallConfigUtil.getConfig(taskId, "dbService"));
        }
        List<ServerInstallDbInfo> dbInfoList = ServerInstallDbInfoManager.getInstance().getByTid(taskId);
        List<Map<String, Object>> dbInfoMaps = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(dbInfoList)){
            for (ServerInstallDbInfo serverInstallDbInfo : dbInfoList) {
                Map<String, Object> mapObject = new HashMap<>();
                mapObject.put("dbName", serverInstallDbInfo.getDbName());
                // newDbName is left out for useDBName types. For those, setDbInfoNew derives it
                // from dbUser.
                if (!Arrays.asList(useDBName).contains(dbType)) {
                    mapObject.put("newDbName", serverInstallDbInfo.getNewDbName());
                }
                mapObject.put("dbUser", serverInstallDbInfo.getDbUser());
                mapObject.put("dbPassword", serverInstallDbInfo.getDbPassword());
                mapObject.put("dbDesc", getDBDesc(serverInstallDbInfo.getDbName()));
                dbInfoMaps.add(mapObject);
            }
            map.put("dbInfo", dbInfoMaps);
        }else{

            dbInfoList = new ArrayList<>();
            List<String> dbList = new ArrayList<>();
            dbList.add("eteams");
            dbList.add("ecology");
            String serverInfo = InstallConfigUtil.getConfig(taskId, "serverInfo");
            if(serverInfo.contains("工作消息")) {
                dbList.add("db_im");
            }
            for (String s : dbList) {
                Map<String, Object> mapObject = new HashMap<>();
                mapObject.put("dbName", s);
                String newDbName = s;
                if("ecology".equals(s)) {
                    newDbName = "ecology10";
                }
                if (!Arrays.asList(useDBName).contains(dbType)) {
                    mapObject.put("newDbName", newDbName);
                }
                String userName = DBUtil.getUserName(s,taskId,dbType);
                // The ecology entry always uses the user ecology10, whatever DBUtil returns.
                if("ecology10".equals(newDbName)) {
                    userName = "ecology10";
                }
                mapObject.put("dbUser", userName);
                mapObject.put("dbPassword", DBUtil.getPassWordByDB(s, taskId));
                mapObject.put("dbDesc", getDBDesc(s));
                dbInfoMaps.add(mapObject);
            }
            map.put("dbInfo", dbInfoMaps);
        }

        return successed(map);
    }

    private String getDBDesc(String dbName) {
        // Any name not listed gets an empty description.
        String desc = "";
        if("ecology".equals(dbName) || "ecology10".equals(dbName)) {
            desc = "业务库";
        }
        if("eteams".equals(dbName)) {
            desc = "公共库";
        }
        if("db_im".equals(dbName)) {
            desc = "消息库 ";
        }
        return desc;
    }


    /**
     * Checks run in this order: required fields, then a live connection test, then the Oracle
     * service name. Nothing is saved until all of them pass.
     */
    public JsonResponse setDbInfoNew(Map<String, Object> request) {
        String taskId = (String) request.get("taskId");
        // 数据库ip，端口，类型，实例名
        String dbIP = (String) request.get("dbIp");
        if (StringUtils.isBlank(dbIP)) {
            return failed("dbIp不能为空");
        }
        String dbPort = (String)request.get("dbPort");
        if(StringUtils.isBlank(dbPort)) {
            return failed("dbPort不能为空");
        }
        String dbType = (String) request.get("dbType");
        if (StringUtils.isBlank(dbType)) {
            return failed("dbType不能为空");
        }
        JsonResponse jsonResponse = testConn(request);
        if(!jsonResponse.isSuccess()) {
            return jsonResponse;
        }

        String dbInstance = (String) request.get("dbService");
        if (DBTypeEnum.ORACLE.orgindbType().equals(dbType) && StringUtils.isBlank(dbInstance)) {
            return failed("dbService不能为空");
        }
        // Each entry becomes one ServerInstallDbInfo and the batch is saved for the task.
        List<Map<String, Object>> dbInfoMaps = (List<Map<String, Object>>) request.get("dbInfo");
        List<ServerInstallDbInfo> serverInstallDbInfoList = new ArrayList<>();
        for (Map<String, Object> dbInfoMap : dbInfoMaps) {
            ServerInstallDbInfo serverInstallDbInfo = new ServerInstallDbInfo();
            serverInstallDbInfo.setDbName((String)dbInfoMap.get("dbName"));
            // Same rule as useDBName in getDbInfoNew: for these types the user name also becomes
            // newDbName.
            if (Arrays.asList(useDBName).contains(dbType)) {
                serverInstallDbInfo.setNewDbName((String)dbInfoMap.get("dbUser"));
            } else {
                serverInstallDbInfo.setNewDbName((String)dbInfoMap.get("newDbName"));
            }
            serverInstallDbInfo.setDbUser((String)dbInfoMap.get("dbUser"));
            serverInstallDbInfo.setDbPassword((String)dbInfoMap.get("dbPassword"));
            serverInstallDbInfoList.add(serverInstallDbInfo);
        }
        ServerInstallDbInfoManager.getInstance().saveDbInfoBatch(serverInstallDbInfoList, taskId);
        InstallConfigUtil.updateConfig(taskId, "dbService", dbInstance);
        InstallConfigUtil.updateConfig(taskId, "dbIp", dbIP);
        InstallConfigUtil.updateConfig(taskId, "dbPort", dbPort);
        InstallConfigUtil.updateConfig(taskId, "dbType", dbType);
        // The id is looked up before the connection object is built. An existing row only gets its
        // type and driver updated. A new row is saved and read back for its id.
        String id = ConnectionDbManager.getInstance().getDBIdByIpAndPort(dbIP, Integer.parseInt(dbPort));
        // 保存env系统数据库表
        ConnectionDb connectionDb = new ConnectionDb();
        connectionDb.setIp(dbIP);
        connectionDb.setPort(Integer.parseInt(dbPort));
        connectionDb.setDbType(dbType);
        connectionDb.setDriver(DBTypeEnum.getDriver(dbType));
        connectionDb.setEnable("1");
        if (StringUtils.isNotBlank(dbInstance)) {
            connectionDb.setDbInstance(dbInstance);
        }
        if (StringUtils.isBlank(id)) {
            ConnectionDbManager.getInstance().saveConnection(connectionDb);
            id = ConnectionDbManager.getInstance().getDBIdByIpAndPort(dbIP, Integer.parseInt(dbPort));
        } else {
            ConnectionDbManager.getInstance().updateTypeAndDriver(connectionDb);
        }
        // 更新数据库关联
        MicroServerManager.getInstance().updateDBByServerType(taskId, "E10_MICRO", id, "");
        // 更新为null的数据
        List<String> notHaveDB = MicroServerManager.getInstance().getNotHaveDB();
        for (String s : notHaveDB) {
            MicroServerManager.getInstance().updateDB(taskId, s, null, null);
        }
        // In standalone mode the main database names are set for the secondev service, E10 and
        // weaver-im. When isAdd and onlySecondev are both true, getFinalDB gets null instead of
        // taskId.
        if(isStandAlone(taskId)) {
            String ecology = DBUtil.getFinalDB(isAdd(taskId) && NacosService.onlySecondev(taskId)?null:taskId, "ecology");
            MicroServerManager.getInstance().updateMainDBByName(ecology,"weaver-secondev-service");
            MicroServerManager.getInstance().updateMainDBByNameAndTid(ecology,"E10",taskId);
            String dbIm = DBUtil.getFinalDB(taskId, "db_im");
            MicroServerManager.getInstance().updateMainDBByName(dbIm,"weaver-im");
        }
        // This check runs after config and bindings are saved. A failure here returns an error,
        // but those saved changes stay.
        if (checkDbProp()) {
            InitNewDBService initNewDBService = new InitNewDBService();
            JsonResponse checkRightResult = initNewDBService.checkRight(request);
            if (checkRightResult != null) {
                return checkRightResult;
            }
            boolean b = initNewDBService.checkDBProp(taskId);
            if (!b) {
                String msg = "数据库参数检测不通过,详情见" + InstallConstant.PACKAGE_PATH + "logs" + File.separator + "checkDbProp.log,如有疑问请联系" + DBTypeEnum.getDirector(dbType);
                return failed(msg);
            }
        }
        return successed(true);
    }


    /**
     * Duplicate modules are removed first, so the count and the total count each module once. 工作消息
     * counts toward the number of services but adds no memory.
     */
    public JsonResponse queryNeedMem(Map<String, Object> request) {
        List<String> modules = (List<String>) request.get("moduleList");
        String taskId = (String) request.get("taskId");
        modules = modules.stream().distinct().collect(Collectors.toList());
        Integer needMem = 0;
        List<String> msgList = new ArrayList<>();
        for (String module : modules) {
            if(module.equals("工作消息")) {
                msgList.add(module + "无内存限制");
                continue;
            }
            needMem += getMemForG(module, taskId);
            msgList.add(module + getMemForG(module, taskId) + "G");
        }
        // 加上周边服务 单位M
        Integer aroundMem = ((getMem("redis", taskId) + getMem("rabbitmq", taskId) + getMem("mongodb", taskId))/1024);
        needMem += aroundMem;
        String msg = "所选服务" + modules.size() + "个，共需内存" + needMem + "G，其中周边服务" + aroundMem + "G，"  + String.join("，", msgList);
        return successed(msg);

    }

    /**
     * Rounds up to whole G. Example: 9622 MB / 1024 = 9.40, which gives 10 G.
     */
    public Integer getMemForG(String name, String taskId) {
       return  (int)Math.ceil(getMem(name, taskId) / 1024.0);
    }


    /**
     * Returns MB. A value in the memory config file wins over the built-in tables.
     */
    public Integer getMem(String name, String taskId) {
        // The UI name 微搜服务 is looked up as elasticsearch, both in the config file and in the
        // tables.
        if("微搜服务".equals(name)) {
            name = "elasticsearch";
        }
        String properties = PropUtil.getProperties(InstallConfigConstant.SERVER_MEMORY_CONFIG_PATH, name);
        if(StringUtils.isNotBlank(properties)) {
            return Integer.parseInt(properties);
        }
        Integer serverMem = null;
        // The smaller table is used only when getTotalMem() is below 24 and the task is
        // single-node standalone.
        if(getTotalMem() < 24 && isStandAloneSingle(taskId)) {
            switch (name) {
                case "E10主服务":
                    serverMem = 9622;
                    break;
                case "票据服务":
                    serverMem = 5120;
                    break;
                case "二开服务":
                    serverMem = 2048;
                    break;
                case "e10数据库":
                    serverMem = 2048;
                    break;
                case "redis":
                    serverMem = 1024;
                    break;
                case "rabbitmq":
                    serverMem = 512;
                    break;
                case "mongodb":
                    serverMem = 1024;
                    break;
                case "elasticsearch":
                    serverMem = 4096;
                    break;
            }
        }else {
            switch (name) {
                case "E10主服务":
                    serverMem = 13122;
                    break;
                case "票据服务":
                    serverMem = 1536;
                    break;
                case "二开服务":
                    serverMem = 2048;
                    break;
                case "e10数据库":
                    serverMem = 4096;
                    break;
                case "redis":
                    serverMem = 3072;
                    break;
                case "rabbitmq":
                    serverMem = 1024;
                    break;
                case "mongodb":
                    serverMem = 1536;
                    break;
                case "elasticsearch":
                    serverMem = 4096;
                    break;
            }
        }
        return serverMem;
    }

}
