package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.PropUtil;

public class InstallAloneService extends InstallBaseService {

    /**
     * Working root for merged service outputs; updateConfig expects one subdirectory per service
     * under mergePath/<taskId>/.
     */
    private final String mergePath = mergeToolPath + "merge" + File.separator;

    public JsonResponse saveDBInfo(Map<String, Object> requestBody) {
        String taskId = (String) requestBody.get("taskId");
        Object needCurrentDb = requestBody.get("needCurrentDb");
        InitNewDBService initNewDBService = new InitNewDBService();
        String useAutoMysql = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "useAutoMysql");
        // With useAutoMysql set to 1, both the connection check and the database parameter check
        // are turned off in the install config before they are read below.
        if (StringUtils.isNotEmpty(useAutoMysql) && "1".equals(useAutoMysql))  {
            InstallConfigConstant.putVaue("checkConn", "0");
            InstallConfigConstant.putVaue("checkDbProp", "0");
        }
        Map<String, Object> map = new HashMap<>();
        Integer currentDB = null;
        if (needCurrentDb != null) {
            currentDB = (Integer) needCurrentDb;
        }

        String ip = (String) requestBody.get("ip");
        String port = (String) requestBody.get("port");
        String dbType = (String) requestBody.get("dbType");
        if (StringUtils.isEmpty(dbType)) {
            dbType = "Mysql";
        }
        String defaultName = "ecology";
        String newName = (String) requestBody.get("newName");
        String username = (String) requestBody.get("username");
        String password = (String) requestBody.get("password");
        String dbInstance = (String) requestBody.get("dbInstance");
        ConnectionDb connectionDb = new ConnectionDb();
        connectionDb.setDbType(dbType);
        connectionDb.setIp(ip);
        // Integer.parseInt throws NumberFormatException when port is missing or not numeric,
        // before any connection is tried.
        connectionDb.setPort(Integer.parseInt(port));
        connectionDb.setDefaultName(defaultName);
        connectionDb.setDbName(newName);
        if (StringUtils.isNotBlank(dbInstance)) {
            connectionDb.setDbInstance(dbInstance);
        }

        connectionDb.setEnable("1");
        String checkConn = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "checkConn");
        if ("1".equals(checkConn)) {
            List<String> dbNames = DBUtil.getAllDB(taskId);
            // The eteams database is moved to the front, so it is always checked first and any
            // failure there is reported before the other databases.
            dbNames.remove(DBUtil.getFinalDB(taskId, "eteams"));
            List<String> newDbNames = new ArrayList<>();
            newDbNames.add(DBUtil.getFinalDB(taskId, "eteams"));
            newDbNames.addAll(dbNames);
            for (String dbName : newDbNames) {
                connectionDb.setDbName(dbName);
                connectionDb.setAccount(getUserName(dbName, taskId, dbType, true));
                connectionDb.setPassword(getPassWordByDB(dbName, taskId));
                JdbcUtil.initDatasource(connectionDb);
                try (Connection connection = JdbcUtil.getConnection()) {
                    // A null connection stops the whole save at the first database that cannot be
                    // reached.
                    if (connection == null) {
                        return failed("获取连接失败，请确认数据库配置是否正确");
                    }
                    // A non-null response means checkTableRight found a problem, and it is
                    // returned as is.
                    JsonResponse jsonResponse = initNewDBService.checkTableRight(connection, dbName, dbType, taskId);
                    if (jsonResponse != null) {
                        return jsonResponse;
                    }
                    if ("1".equals(needCurrentDb)) {
                        //判断用户输入的是否是空的数据库 空的数据库则不进行数据库初始化操作
                        if (!checkDbProp()) {
                            continue;
                        }
                        String schema = null;
                        // Schema naming differs by type: MySQL uses the database name, SQL Server
                        // uses dbo, Oracle and ST use the upper-cased user name, DM upper-cases
                        // and PG lower-cases the database name. Any other type leaves schema null
                        // and skips the emptiness check.
                        switch (connectionDb.getDbType()) {
                            case "Mysql":
                                schema = dbName;
                                break;
                            case "Sqlserver":
                                schema = "dbo";
                                break;
                            case "Oracle":
                                schema = getUserName(dbName, taskId, connectionDb.getDbType(), false).toUpperCase();
                                break;
                            case "DM":
                                schema = dbName.toUpperCase();
                                break;
                            case "PG":
                                schema = dbName.toLowerCase();
                                break;
                            case "ST":
                                schema = getUserName(dbName, taskId, connectionDb.getDbType(), false).toUpperCase();
                                break;
                        }
                        if (StringUtils.isBlank(schema)) {
                            continue;
                        }
                        DatabaseMetaData metaData = connection.getMetaData();
                        // A null table pattern with type TABLE lists every table in the schema,
                        // and one row is enough to prove the database is not empty.
                        ResultSet rs = metaData.getTables(connection.getCatalog(), schema,
                                null, new String[]{"TABLE"});
                        boolean hashNext = rs.next();
                        rs.close();
                        if (hashNext) {
                            // 该数据库存在表
                        } else {
                            // 该数据库是空的
                            return failed(dbName + "是空库，您选择了使用已有数据库，将不进行初始化数据库动作，请确认当前数据库是否存在表数据");
                        }
                    }
                } catch (SQLException e) {
                    writeErrorLog("获取连接异常，原因：", e);
                    return failed("获取连接异常,详情查看install.log");
                }
            }
        }

        //入库
        String id = ConnectionDbManager.getInstance().getDBIdByIpAndPort(ip, Integer.parseInt(port));
        // No record matched this ip and port, so a new one is saved disabled and its generated id
        // is read back by the same key.
        if (StringUtils.isEmpty(id)) {
            //添加
            connectionDb.setEnable("0"); //默认不启用
            ConnectionDbManager.getInstance().saveDBConfig(connectionDb);
            id = ConnectionDbManager.getInstance().getDBIdByIpAndPort(ip, Integer.parseInt(port));
        } else {
            connectionDb.setId(id);
            // For an existing record, only Oracle gets its type and driver rewritten.
            if (dbType.equals("Oracle")) {
                //更新库类型和驱动
                ConnectionDbManager.getInstance().updateTypeAndDriver(connectionDb);
            }
        }
        // The id must be set before getUrl is passed to the micro-service table, so that row
        // points at this record.
        connectionDb.setId(id);
        //修改微服务配置表
        MicroServerManager.getInstance().updateDBByServerType(taskId, "E10_MICRO", id, connectionDb.getUrl());
        if (checkDbProp()) {
            boolean checkResult = initNewDBService.checkDBProp(taskId);
            if (!checkResult) {
                String msg = "数据库参数检测不通过,详情见" + InstallConstant.PACKAGE_PATH + "logs" + File.separator + "checkDbProp.log,如有疑问请联系"
                        + DBTypeEnum.getDirector(dbType);
                return failed(msg);
            }
        }
        return successed(true);
    }

    /**
     * Returns null when the connection works and checkTableRight reports nothing. Otherwise it
     * returns the failure response.
     */
    public JsonResponse checkDB(Map<String, Object> requestBody) {

        String taskId = (String) requestBody.get("taskId");

        String ip = (String) requestBody.get("ip");
        String port = (String) requestBody.get("port");
        String dbType = (String) requestBody.get("dbType");
        if (StringUtils.isEmpty(dbType)) {
            dbType = "Mysql";
        }
        String defaultName = "ecology";
        String newName = (String) requestBody.get("newName");
        String username = (String) requestBody.get("username");
        String password = (String) requestBody.get("password");
        String dbInstance = (String) requestBody.get("dbInstance");
        ConnectionDb connectionDb = new ConnectionDb();
        connectionDb.setDbType(dbType);
        connectionDb.setIp(ip);
        connectionDb.setPort(Integer.parseInt(port));
        connectionDb.setDefaultName(defaultName);
        connectionDb.setDbName(newName);
        if (StringUtils.isNotBlank(dbInstance)) {
            connectionDb.setDbInstance(dbInstance);
        }
        connectionDb.setAccount(getUserName(newName, taskId, dbType, true));
        //连接数据库
        connectionDb.setPassword(getPassWordByDB(newName, taskId));
        connectionDb.setEnable("1");
        JdbcUtil.initDatasource(connectionDb);
        Connection connection = JdbcUtil.getConnection();
        if (connection == null) {
            return failed("获取连接失败，请确认数据库配置是否正确");
        }
        InitNewDBService initNewDBService = new InitNewDBService();
        JsonResponse jsonResponse = initNewDBService.checkTableRight(connection, newName, dbType, taskId);
        if (jsonResponse != null) {
            return jsonResponse;
        }
        return null;

    }

    public void updateConfig(String taskId) {
        String basePath = mergePath + taskId + File.separator;
        File mergeFile = new File(basePath);
        String[] list = mergeFile.list();
        // Each entry is treated as a service name and is also used to look up its Nacos dataId.
        for (String s : list) {
            String configPath = basePath + File.separator + s + File.separator + "target" + File.separator + "weaver"
                    + File.separator + "config" + File.separator + "application-merge.properties";
            File file = new File(configPath);
            // A missing config file ends the whole pass, so entries listed after it are not
            // processed.
            if (!file.exists()) {
                return;
            }

            String newConfig = file.getParent() + File.separator + "new" + File.separator +
                    "application-merge.properties";
            // Edits go to a copy under new/, and the original merge output is left unchanged.
            PropUtil.copy(configPath, newConfig);
            // 获取所有的中間件信息
            Map<String, String> aroundPropMap = initAroundPropMap();
            Map<String, String> propertiesMap = new HashMap<>();
            // 只有在这里查到从配置文件中会查到的到配置才会进行替换
            if (aroundPropMap.size() != 0) {
                aroundPropMap.forEach((k, v) -> {
                    String properties = PropUtil.getProperties(newConfig, k);
                    if (properties != null) {
                        propertiesMap.put(k, v);
                    }
                });
            }
            // 修改文件
            setHost(newConfig, propertiesMap, taskId);
            setDBUrlProp(newConfig, propertiesMap, taskId);
            PropUtil.putSafeProperties(newConfig, propertiesMap);
            // 修改nacos的服务配置信息
            List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nacos");
            // Pushing to Nacos only happens when a nacos middleware is registered. A push failure
            // is logged and the next service still runs.
            if (mapList != null && mapList.size() != 0) {
                // 查询当前服务的dataId
                Map<String, Object> map = MicroServerManager.getInstance().queryMicroByServerName(s);
                if (map != null && map.size() != 0) {
                    String dataId = (String) map.get("data_id");
                    try {
                        NacosUtil.pushConfig("DEFAULT_GROUP", dataId, newConfig);
                    } catch (Exception e) {
                        logger.error("{}服务推送配置文件失败，dataId={},filePath={}，原因:", s, dataId, newConfig, e);
                    }
                } else {
                    logger.error("{} 服务没查到dataId", s);
                }
            }
        }
    }

    /**
     * Maps middleware rows to the property keys they override. When two rows have the same type,
     * the later row overwrites the earlier one.
     */
    private Map<String, String> initAroundPropMap() {
        Map<String, String> aroundPropMap = new HashMap<>();
        List<Map<String, Object>> maps = AroundServerManager.getInstance().queryAll();
        for (Map<String, Object> map : maps) {
            String type = (String) map.get("type");
            String ip = (String) map.get("ip");
            String port = (String) map.get("port");
            // Rows without type, ip or port are ignored.
            if (StringUtils.isEmpty(type) || StringUtils.isEmpty(ip) || StringUtils.isEmpty(port)) {
                continue;
            }
            if ("elasticsearch".equals(type)) {
                String clusterHost = getClusterHost(ip, port);
                aroundPropMap.put("weaver.common.esearch.client.elasticsearch.hosts", clusterHost);
            }
            if ("kafka".equals(type)) {
                String clusterHost = getClusterHost(ip, port);
                aroundPropMap.put("spring.kafka.bootstrap-servers", clusterHost);
            }
            if ("redis".equals(type)) {
                aroundPropMap.put("weaver.cache.layering-cache.redis.host", ip);
                aroundPropMap.put("weaver.cache.layering-cache.redis.port", port);
                aroundPropMap.put("redis.host", ip);
                aroundPropMap.put("redis.port", port);
                // A comma in the redis ip marks a cluster, for example "h1,h2" gives cluster and
                // "h1" gives standalone. The host property keeps the raw list.
                String[] split = ip.split(",");
                if (split.length == 1) {
                    aroundPropMap.put("redis.deploy", "standalone");
                } else {
                    aroundPropMap.put("redis.deploy", "cluster");
                }

            }
            if ("mongodb".equals(type)) {
                aroundPropMap.put("spring.data.mongodb.host", ip);
                aroundPropMap.put("spring.data.mongodb.port", port);
            }
            if ("rabbitmq".equals(type)) {
                aroundPropMap.put("spring.rabbitmq.host", ip);
                aroundPropMap.put("spring.rabbitmq.port", port);
            }
            if ("zookeeper".equals(type)) {
                String clusterHost = getClusterHost(ip, port);
                aroundPropMap.put("fs.zookeeperUrl", clusterHost);
            }
        }
        return aroundPropMap;
    }

    /**
     * Pairs every comma-separated ip with the same port, for example ("h1,h2", "9092") gives
     * "h1:9092,h2:9092". A single ip gives "h1:9092".
     */
    public String getClusterHost(String ip, String port) {
        String[] ips = ip.split(",");
        String host = "";
        for (int i = 0; i < ips.length; i++) {
            host += ips[i] + ":" + port;
            if (i != ips.length - 1) {
                //最后一轮不加逗号
                host += ",";
            }
        }
        return host;
    }

    private void setDBUrlProp(String newFileName, Map<String, String> propertiesMap, String taskId) {
        Map<String, String> dbMap = initDbPropMap(taskId);

        // Matches every key that contains .datasource and ends in .url, for any data source name
        // in between.
        Map<String, Object> urlMap = PropUtil.getPropertiesByRegex(newFileName, ".*\\.datasource.*\\.url");
        for (Map.Entry<String, Object> mapEntry : urlMap.entrySet()) {
            String db_url = (String) mapEntry.getValue();
            if (StringUtils.isEmpty(db_url)) {
                continue;
            }
            // 解析出ip或者port
            Map<String, Object> hostMap = getJdbcHost(db_url);
            if (hostMap == null || hostMap.size() == 0) {
                continue;
            }
            String dbName = (String) hostMap.get("dbName");
            if (StringUtils.isEmpty(dbName)) {
                continue;
            }
            // The frontmonitor data source takes the first Mysql middleware of the task. Only the
            // port text is swapped, and String.replace swaps every occurrence of it in the URL.
            if ("frontmonitor".equals(dbName)) {
                List<Map<String, Object>> serviceByTid = AroundServerManager.getInstance().getServiceByTid(taskId, "Mysql");
                if (serviceByTid == null || serviceByTid.size() == 0) {
                    continue;
                }
                Map<String, Object> map = serviceByTid.get(0);
                String port = (String) map.get("port");
                String username = (String) map.get("username");
                String password = (String) map.get("password");
                String oldPort = (String) hostMap.get("port");
                db_url = db_url.replace(oldPort, port);
                propertiesMap.put(mapEntry.getKey(), db_url);
                // Sibling keys come from replacing "url" in the key, for example x.datasource.url
                // gives x.datasource.username.
                propertiesMap.put(mapEntry.getKey().replace("url", "username"), username);
                propertiesMap.put(mapEntry.getKey().replace("url", "password"), password);
                continue;
            }

            String changeDBname = dbName;
            // Every database other than eteams resolves through the ecology default name.
            if (!"eteams".equals(dbName)) {
                changeDBname = "ecology";
            }
            String dbId = dbMap.get(changeDBname);
            if (StringUtils.isEmpty(dbId)) {
                continue;
            }
            Map<String, Object> connInfoById = ConnectionDbManager.getInstance().getConnInfoById(dbId);
            if (connInfoById == null || connInfoById.size() == 0) {
                continue;
            }
            String ip = (String) connInfoById.get("ip");
            Integer port = (Integer) connInfoById.get("port");
            String driver = (String) connInfoById.get("driver");
            String dbType = (String) connInfoById.get("db_type");
            String newDBName = (String) connInfoById.get("db_name");
            String account = (String) connInfoById.get("account");
            String password = (String) connInfoById.get("password");

            // Only MySQL URLs are rewritten. Other types keep their URL but still get the driver,
            // account and password of the stored record.
            if ("Mysql".equals(dbType)) {
                // Host and port are swapped first, then every occurrence of the old database name
                // is replaced with the stored name.
                db_url = db_url.replace(getIpAndPort(db_url),
                        "//" + ip + ":" + port + "/"
                ).replace(dbName, newDBName);
            }
            propertiesMap.put(mapEntry.getKey(), db_url);
            propertiesMap.put(mapEntry.getKey().replace("url", "driver-class-name"), driver);
            propertiesMap.put(mapEntry.getKey().replace("url", "username"), account);
            propertiesMap.put(mapEntry.getKey().replace("url", "password"), password);
        }
    }

    private void setHost(String newFileName, Map<String, String> propertiesMap, String taskId) {
        Properties properties = PropUtil.getProperties(new File(newFileName));
        Collection<Object> values = properties.values();
        // 需要从配置文件中获取但是没有获取到对应的服务则使用原来的服务
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("E10", taskId);
        String apiHost = "";
        // Without an E10 row for this task, no http value is changed.
        if (maps == null || maps.size() == 0) {
            return;
        }
        if (maps.size() == 1) {
            Map<String, Object> stringObjectMap = maps.get(0);
            String ip = (String) stringObjectMap.get("ip");
            String port = (String) stringObjectMap.get("serverPort");
            // apiHost is filled only when exactly one E10 row exists. With several rows it stays
            // empty and the host part of each URL is replaced with nothing.
            apiHost = ip + ":" + port;
        }
        for (Object value : values) {
            String valueStr = (String) value;
            // Every value containing "http" is rewritten, and each key that holds that exact value
            // gets the new one.
            if (StringUtils.isEmpty(valueStr) || !valueStr.contains("http")) {
                continue;
            }
            Map<String, Object> keysByValue = PropUtil.getKeysByValue(newFileName, valueStr);
            String hostIpAndPort = getHostIpAndPort(valueStr);
            String newHost = valueStr.replace(hostIpAndPort, apiHost)
                    .replace("https://", "http://"); // 如果是https，全部替换成http
            keysByValue.forEach((key, val) -> {
                propertiesMap.put(key, newHost);
            });
        }
    }

    @Override
    public String getIpAndPort(String url) {
        // 正则
        Pattern p = Pattern.compile("//(.*?):(.*?)/", Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(url);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    public Map<String, Object> getJdbcHost(String url) {
        Pattern p = Pattern.compile("jdbc:(?<db>\\w+):.*((//)|@)(?<host>.+):(?<port>\\d+)/(?<dbname>[a-zA-Z_-]+)?.*");
        Matcher m = p.matcher(url);
        Map<String, Object> map = new HashMap<>();
        if (m.find()) {
            map.put("host", m.group("host"));
            map.put("port", m.group("port"));
            map.put("dbName", m.group("dbname"));
        }
        return map;
    }

    /**
     * Maps each default_name to its record id, using only the comma-separated dbId of the first
     * E10 row. A repeated default_name keeps the last id.
     */
    private Map<String, String> initDbPropMap(String taskId) {
        Map<String, String> dbMap = new HashMap<>();
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("E10", taskId);
        if (maps == null || maps.size() == 0) {
            return dbMap;
        }
        Map<String, Object> stringObjectMap = maps.get(0);
        String dbId = (String) stringObjectMap.get("dbId");
        String[] dbIds = dbId.split(",");
        for (String id : dbIds) {
            Map<String, Object> connInfoById = ConnectionDbManager.getInstance().getConnInfoById(id);
            dbMap.put((String) connInfoById.get("default_name"), id);
        }
        return dbMap;
    }
}
