package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.ui.bean.ServerInstallDbInfo;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallDbInfoManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.util.CheckUtil;
import weaver.monitor.util.PropUtil;

/**
 * 单体模式实现类
 */
public class InstallAloneService extends InstallBaseService {

    /**
     * These are the database types whose new database name is the same as the user name (see
     * createDBScript).
     */
    private final String [] useDBName = {DBTypeEnum.ORACLE.orgindbType(), DBTypeEnum.DM.orgindbType(),
            DBTypeEnum.PG.orgindbType(), DBTypeEnum.ST.orgindbType(), DBTypeEnum.OBORACLE.orgindbType()};

    /**
     * 微搜服务 is aliased first so the properties file and the defaults share the key elasticsearch.
     */
    public Integer getMemForFixed(String name) {
        if ("微搜服务".equals(name)) {
            name = "elasticsearch";
        }
        String properties = PropUtil.getProperties(InstallConfigConstant.SERVER_MEMORY_CONFIG_PATH, name);
        // A configured value overrides the default below. A non-numeric value throws
        // NumberFormatException.
        if (StringUtils.isNotBlank(properties)) {
            return Integer.parseInt(properties);
        }
        Integer serverMem = null;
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
            case "nacos":
                serverMem = 4096;
                break;
        }
        // Names that are not listed return null.
        return serverMem;
    }


    public JsonResponse getInstallDetail(String taskId, String type) {
        // LinkedHashMap keeps the entries in the order they were added, and that is the order they
        // are shown.
        LinkedHashMap<String, Object> installMap = new LinkedHashMap<>();
        this.updateDbInfo(taskId);
        if ("single".equals(type)) {
            installMap.put("服务", InstallConfigUtil.getConfig(taskId, "serverInfo"));
            // This collapses doubled backslashes. For example, D:\\e10 becomes D:\e10.
            installMap.put("安装目录", InstallConfigUtil.getConfig(taskId, "e10_install_path").replace("\\\\", "\\"));
            String dbMode = InstallConfigUtil.getConfig(taskId, "dbMode");
            List<String> dbInfo = new ArrayList<>();
            if ("inner".equals(dbMode)) {
                installMap.put("数据库模式", "内置");
                dbInfo.add("数据库ip：" + getMysqlIp(taskId));
                if (isWindows()) {
                    dbInfo.add("数据库端口号：" + PortConstant.MYSQL_PORT);
                } else {
                    dbInfo.add("数据库端口号：" + PortConstant.MYSQL_PORT_LINUX);
                }
                // 获取是否有工作消息
                String serverInfo = InstallConfigUtil.getConfig(taskId, "serverInfo");
                // db_im is listed only when 工作消息 is among the selected services.
                if (serverInfo.contains("工作消息")) {
                    dbInfo.add("数据库库名：ecology10(业务库)，eteams(公共库)，db_im(工作消息库)");
                } else {
                    dbInfo.add("数据库库名：ecology10(业务库)，eteams(公共库)");
                }
                String mysqlPath = InstallConfigUtil.getConfig(taskId, "e10_install_path") + File.separator + "mysql";
                mysqlPath = mysqlPath.replace("\\\\", "\\");
                dbInfo.add("数据库安装目录：" + mysqlPath);
            } else {
                installMap.put("数据库模式", "外联");
                dbInfo.add("数据库ip：" + InstallConfigUtil.getConfig(taskId, "dbIp"));
                dbInfo.add("数据库端口号：" + InstallConfigUtil.getConfig(taskId, "dbPort"));
                InstallConfigUtil.getConfig(taskId, "serverInfo");
                List<String> newDbList = ServerInstallDbInfoManager.getInstance().getNewDbList(taskId);
                dbInfo.add("数据库库名：" + String.join("，", newDbList));
            }

            installMap.put("数据库信息", dbInfo);
        } else {
            getServerInfoDetail(taskId, installMap);
            String dbMode = InstallConfigUtil.getConfig(taskId, "dbMode");
            List<String> dbInfo = new ArrayList<>();
            if ("inner".equals(dbMode)) {
                installMap.put("数据库模式", "内置");
                dbInfo.add("数据库ip：" + getMysqlIp(taskId));
                if (isWindows()) {
                    dbInfo.add("数据库端口号：" + PortConstant.MYSQL_PORT);
                } else {
                    dbInfo.add("数据库端口号：" + PortConstant.MYSQL_PORT_LINUX);
                }
                // 获取是否有工作消息
                String serverInfo = InstallConfigUtil.getConfig(taskId, "serverInfo");
                if (serverInfo.contains("工作消息")) {
                    dbInfo.add("数据库库名：ecology10(业务库)，eteams(公共库)，db_im(工作消息库)");
                } else {
                    dbInfo.add("数据库库名：ecology10(业务库)，eteams(公共库)");
                }
                String mysqlPath = InstallConfigUtil.getConfig(taskId, "e10_install_path") + File.separator + "mysql";
                mysqlPath = mysqlPath.replace("\\\\", "\\");
                dbInfo.add("数据库安装目录：" + mysqlPath);
            } else {
                installMap.put("数据库模式", "外联");
                dbInfo.add("数据库ip：" + InstallConfigUtil.getConfig(taskId, "dbIp"));
                dbInfo.add("数据库端口号：" + InstallConfigUtil.getConfig(taskId, "dbPort"));
                InstallConfigUtil.getConfig(taskId, "serverInfo");
                List<String> newDbList = ServerInstallDbInfoManager.getInstance().getNewDbList(taskId);
                dbInfo.add("数据库库名：" + String.join("，", newDbList));
            }

            installMap.put("数据库信息", dbInfo);
        }
        return successed(installMap);
    }


    private void getServerInfoDetail(String taskId, Map<String, Object> installMap) {
        List<String> allMachine = ServerMachineManager.getInstance().getAllMachine(taskId);
        for (String s : allMachine) {
            List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineListNew(taskId, s);
            // A machine with no services ends the loop, so the machines after it are not added.
            if (ObjectUtils.isEmpty(serverMachineList)) return;
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(s);
            List<String> serverNames = new ArrayList<>();
            for (Map<String, Object> map : serverMachineList) {
                String serverName = (String) map.get("server_name");
                // Internal service names are mapped to display names, the reverse of
                // updateServerMachine. Names with no mapping are shown as they are.
                if ("E10".equals(serverName)) serverName = "E10主服务";
                if ("weaver-im".equals(serverName)) serverName = "工作消息";
                if ("weaver-secondev-service".equals(serverName)) serverName = "二开服务";
                if ("elasticsearch".equals(serverName)) serverName = "微搜服务";
                if ("nginx".equals(serverName)) serverName = "前端服务(nginx)";
                serverNames.add(serverName);
            }
            // There is one entry per machine IP. A repeated IP overwrites the earlier entry.
            installMap.put("机器【" + machineInfoById.getIp() + "】", String.join("，", serverNames));
        }
    }


    public JsonResponse testConn(Map<String, Object> request) {
        String checkConn = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "checkConn");
        // When checkConn is "0", every check is skipped and the connection is reported as
        // successful.
        if ("0".equals(checkConn)) {
            return successed(true);
        }
        String taskId = (String) request.get("taskId");
        String dbIP = (String) request.get("dbIp");
        if (StringUtils.isBlank(dbIP)) {
            return failed("dbIp不能为空");
        }
        String dbPort = (String) request.get("dbPort");
        if (StringUtils.isBlank(dbPort)) {
            return failed("dbPort不能为空");
        }
        String dbType = (String) request.get("dbType");
        if (StringUtils.isBlank(dbType)) {
            return failed("dbType不能为空");
        }
        String dbInstance = (String) request.get("dbService");
        // dbService is required only for ORACLE. For other types it is applied only when it is
        // present.
        if (DBTypeEnum.ORACLE.orgindbType().equals(dbType) && StringUtils.isBlank(dbInstance)) {
            return failed("dbService不能为空");
        }
        // A non-numeric dbPort throws NumberFormatException here, because it is not caught.
        boolean portOpen = CheckUtil.isPortOpen(dbIP, Integer.parseInt(dbPort));
        if (!portOpen) {
            return failed("数据库网络不通，请确认【" + dbIP + "】的端口号【" + dbPort + "】是否已开通");
        }
        List<Map<String, Object>> dbInfoMaps = (List<Map<String, Object>>) request.get("dbInfo");
        String dbtenant = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,"dbtenant");
        // An empty dbInfo list makes no connections and still returns success. The first failing
        // entry stops the loop.
        for (Map<String, Object> dbInfoMap : dbInfoMaps) {
            ConnectionDb connectionDb = new ConnectionDb();
            connectionDb.setDbType(dbType);
            connectionDb.setDbName((String) dbInfoMap.get("newDbName"));
            connectionDb.setIp(dbIP);
            connectionDb.setPort(Integer.parseInt(dbPort));
            String user = (String) dbInfoMap.get("dbUser");
            //处理多租户连接
            if (dbtenant!=null && (connectionDb.getDbType().equalsIgnoreCase("OB") || connectionDb.getDbType().equalsIgnoreCase("OBORACLE"))){
                user=user+"@"+dbtenant;
            }
            connectionDb.setAccount(user);
            connectionDb.setPassword((String) dbInfoMap.get("dbPassword"));

            //指定dbInstance
            if (StringUtils.isNotBlank(dbInstance)) {
                connectionDb.setDbInstance(dbInstance);
            }
            // getConnection takes no arguments, so it has to come after initDatasource for this
            // entry.
            JdbcUtil.initDatasource(connectionDb);
            String logPath = InstallConstant.PACKAGE_PATH + "logs" + File.separator + "conn.log";
            // A blank database name falls back to the account for the exception message. The
            // null-connection message still uses getDbName.
            String useDbName = connectionDb.getDbName();
            if (StringUtils.isBlank(useDbName)) {
                useDbName = connectionDb.getAccount();
            }
            // try-with-resources closes the test connection as soon as the check is done.
            try (Connection connection = JdbcUtil.getConnection()) {
                if (connection == null) {
                    return failed(connectionDb.getDbName() + "连接失败，详情看" + logPath);
                }
            } catch (Exception e) {
                return failed(useDbName + "连接异常，详情看" + logPath);
            }
        }

        return successed(true);
    }


    public JsonResponse createDBScript(Map<String, Object> request) {
        String taskId = (String) request.get("taskId");
        String dbType = (String) request.get("dbType");
        List<Map<String,Object>> dbInfoMaps= (List<Map<String, Object>>) request.get("dbInfo");
        List<ServerInstallDbInfo> serverInstallDbInfoList = new ArrayList<>();
        for (Map<String, Object> dbInfoMap : dbInfoMaps) {
            ServerInstallDbInfo serverInstallDbInfo = new ServerInstallDbInfo();
            serverInstallDbInfo.setDbName((String) dbInfoMap.get("dbName"));
            //oracle等数据库的新库名和用户名一样
            if (Arrays.asList(useDBName).contains(dbType)) {
                serverInstallDbInfo.setNewDbName((String) dbInfoMap.get("dbUser"));
            } else {
                serverInstallDbInfo.setNewDbName((String) dbInfoMap.get("newDbName"));
            }

            serverInstallDbInfo.setDbUser((String) dbInfoMap.get("dbUser"));
            serverInstallDbInfo.setDbPassword((String) dbInfoMap.get("dbPassword"));
            serverInstallDbInfoList.add(serverInstallDbInfo);
        }
        InstallConfigUtil.updateConfig(taskId, "dbType", dbType);
        //保存这几个数据库到数据库信息表中
        ServerInstallDbInfoManager.getInstance().saveDbInfoBatch(serverInstallDbInfoList, taskId);
        //生成脚本
        InitNewDBService initNewDBService = new InitNewDBService();
        JsonResponse downloadFile = initNewDBService.createDownloadFile(1, taskId);

        String context=dbType;
        // The label becomes a directory name inside sourcePath. Types with no mapping are used as
        // given, with their case kept.
        if (context.equalsIgnoreCase("OB")){
            context="Oceanbase(mysql租户)";
        }else if (context.equalsIgnoreCase("OBORACLE")){
            context="Oceanbase(oracle租户)";
        }else if (context.equalsIgnoreCase("OG")){
            context="opengauss(pg模式)";
        }else if (context.equalsIgnoreCase("OGORACLE")){
            context="opengauss(oracle模式)";
        }
        String path = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator + "数据库建库建用户脚本.sql";
        String sourcePath = InstallConstant.SCRIPT_FILE_PATH + taskId + File.separator + context + File.separator + "init.sql";
        // The taskId and dbType in the request shape sourcePath, so the copy runs only when the
        // path resolves under SCRIPT_FILE_PATH.
        if (!isInsideDir(InstallConstant.SCRIPT_FILE_PATH, sourcePath)) {
            return failed("脚本路径不合法");
        }
        // The copy overwrites any earlier download file. It runs before downloadFile's result is
        // checked.
        cn.hutool.core.io.FileUtil.copy(sourcePath, path, true);
        if (downloadFile.isSuccess()) {
            String uri = "/cd/downloadFile?fileName=数据库建库建用户脚本.sql";
            return successed(uri);
        } else {
            return downloadFile;
        }
    }


    /**
     * Both paths are made canonical first, so ".." segments and symlinks are resolved before the
     * prefix test. For example, base /opt/scripts and path /opt/scripts/t1/../../etc/init.sql
     * resolve to /opt/etc/init.sql, which is rejected. The base directory itself is also rejected,
     * and any IOException counts as outside.
     */
    private boolean isInsideDir(String base, String path) {
        try {
            java.nio.file.Path basePath = new File(base).getCanonicalFile().toPath();
            java.nio.file.Path targetPath = new File(path).getCanonicalFile().toPath();
            return targetPath.startsWith(basePath) && !targetPath.equals(basePath);
        } catch (IOException e) {
            return false;
        }
    }


    public JsonResponse checkAlert(Map<String, Object> request) {
        List<String> modules = (List<String>) request.get("moduleList");
        String taskId = (String) request.get("taskId");
        // Duplicates are removed so a module repeated in the request is not counted twice.
        modules = modules.stream().distinct().collect(Collectors.toList());
        Integer needMem = 0;
        List<String> msgList = new ArrayList<>();
        for (String module : modules) {
            // 工作消息 adds a note but no memory to the total.
            if (module.equals("工作消息")) {
                msgList.add(module + "无内存限制");
                continue;
            }
            needMem = needMem + getMemForG(module, taskId);
            msgList.add(module + getMemForG(module, taskId) + "G");
        }
        // redis, rabbitmq and mongodb are always added, whichever modules were selected.
        Integer aroundMem = getMemForG("redis", taskId) + getMemForG("rabbitmq", taskId)
                + getMemForG("mongodb", taskId);
        needMem = needMem + aroundMem;
        Long freeMem = getFreeMemAll();
       String msg="";
        // The Integer is widened to long for the comparison. When enough memory is free, an empty
        // message is returned.
        if (freeMem < needMem) {
            msg = "所选服务共需" + needMem + "G内存，当前可用内存为" + freeMem + "G，低于所需内存" + needMem + "G，安装完成之后服务可能会起不来";        }
        return successed(msg);
    }

    public void updateServerMachine(String taskId) {
        writeLog("开始生成serverMachine数据");
        List<String> aroundList = new ArrayList<>();
        aroundList.add("nginx");
        aroundList.add("rabbitmq");
        aroundList.add("redis");
        aroundList.add("mongodb");
        String serverInfo = InstallConfigUtil.getConfig(taskId, "serverInfo");
        // elasticsearch is added as a supporting service when either 工作消息 or 微搜服务 is selected.
        if (serverInfo.contains("工作消息")||serverInfo.contains("微搜服务")) {
            aroundList.add("elasticsearch");
        }
        String e10InstallPath = InstallConfigUtil.getConfig(taskId, "e10_install_path");
        List<ServerMachine> serverMachineList = new ArrayList<>();
        //处理附属服务
        for (String serverName : aroundList) {
            ServerMachine serverMachine = new ServerMachine();
            // Each row gets a fresh 32-character hex id, because the UUID dashes are removed.
            String id = UUID.randomUUID().toString().replace("-", "");
            serverMachine.setId(id);
            serverMachine.setServerType("around_server");
            serverMachine.setServerName(serverName);
            // All supporting services are placed on the master machine.
            serverMachine.setMachineId(this.getMasterMachineId());
            serverMachine.setServerPort(this.getAroundServerPort(serverName, serverMachine.getMachineId()));
            String installPath = e10InstallPath + File.separator + File.separator + serverName;
            serverMachine.setInstallPath(installPath);
            serverMachine.setTaskId(taskId);
            serverMachineList.add(serverMachine);
        }
        // serverInfo is split on the full-width comma "，", which is the same separator used to
        // join display lists here.
        String[] split = serverInfo.split("，");
        for (String moduleName : split) {
            String serverName = "";
            String serverPort = "";
            // 微搜服务 is skipped here because it is already registered as elasticsearch above.
            if (!moduleName.equals("微搜服务")) {
                if (moduleName.equals("E10主服务")) {
                    serverName = "E10";
                    serverPort = "23000";
                }
                if (moduleName.equals("工作消息")) {
                    serverName = "weaver-im";
                    serverPort = String.valueOf(PortConstant.IM_SERVER_DEFAULT_PORT);
                }
                if (moduleName.equals("票据服务")) {
                    serverName = "weaver-intunifyauth-backserver";
                    serverPort = "23100";
                }
                if (moduleName.equals("二开服务")) {
                    serverName = "weaver-secondev-service";
                    serverPort = "23200";
                }
                setMicroServer(taskId, e10InstallPath, serverMachineList, serverName, serverPort, null);
            }
        }
        // The task's old rows are deleted before the save, so running this again replaces them
        // instead of adding duplicates.
        ServerMachineManager.getInstance().deleteByTid(taskId);
        MicroServerManager.getInstance().saveServerAndMachineBatch(serverMachineList);
        writeLog("serverMachine数据保存完成");
    }


    /**
     * 单体单机windows设置主节点ip
     */
    private void setMoreIp(String taskId) {
        String subMode = InstallConfigUtil.getConfig(taskId, "sub_mode");
        // This applies only to the single sub-mode on Windows. Every other combination leaves the
        // master IP unchanged.
        if ("single".equals(subMode) && isWindows()) {
            writeLog("windows单体单机设置主节点为127.0.0.1");
            boolean b = MonitorSettingManager.getInstance().setLocalIp("127.0.0.1", true);
            writeLog("设置主节点ip结果："+b);
        }
    }
}
