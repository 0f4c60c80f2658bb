package weaver.monitor.rule.common.ui.services;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.bean.SqlFilelog;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.SqlFileLogInfoManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.InstallUtil;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.PropUtil;

public class InitNewDBService extends InstallBaseService {

    /**
     * The SQL log sync always runs first, so onlyData still records executed SQL files but skips
     * the directory copy.
     */
    public void syncUpSqlFileByName(String taskId, String dbName, boolean onlyData) {
        saveUpSqlFileLog(taskId, dbName);
        if (onlyData) {
            return;
        }
        String oldDB = getOldDB(dbName, taskId);
        List<String> dbList = MergeModuleManager.getInstance().queryOldDB(taskId, oldDB);
        if (dbList == null || dbList.size() == 0) {
            return;
        }
        // A single old database may stand for several included databases. In that case the include
        // list from DBUtil replaces it whenever it is non-empty.
        if (dbList.size() == 1) {
            List<String> dbInclude = DBUtil.getDBInclude(taskId, dbName);
            if (ObjectUtils.isNotEmpty(dbInclude)) {
                dbList = dbInclude;
            }
        }
        try {
            for (String s : dbList) {
                if (StringUtils.isBlank(s)) {
                    continue;
                }
                String targetPath = InstallConstant.UP_SQLFILE_PATH + dbName;
                File dbFile = null;
                if (isAdd(taskId)) {
                    dbFile = new File(InstallConstant.ECOLOGY_DATA_ADD + s);
                } else {
                    dbFile = new File(InstallConstant.ECOLOGY_DATA + s);
                }
                if (!dbFile.exists()) {
                    writeLog("syncUpSqlFile", "", "数据库" + s + "文件不存在，无需复制");
                    continue;
                }
                // With one source the files go straight into UP_SQLFILE_PATH + dbName. With
                // several, each gets its own subdirectory named after it so their contents do not
                // overwrite each other.
                if (dbList.size() > 1) {
                    targetPath = targetPath + File.separator + s;
                }
                writeLog("syncUpSqlFile", "", "开始复制数据库" + s + "的文件，source=" + dbFile.getAbsolutePath() + ",target=" + targetPath);
                FileUtils.copyDirectory(dbFile, new File(targetPath));
                writeLog("syncUpSqlFile", "", s + "的文件复制完成");

            }
        } catch (IOException e) {
            writeErrorLog("syncUpSqlFile", dbName + ",复制数据库文件失败，原因：", e);
        }
    }

    /**
     * Idempotent per taskId.dbName step. A step status of "1" means the sync already ran and
     * nothing is saved again.
     */
    public void saveUpSqlFileLog(String taskId, String dbName) {
        String stepStatus = getStepStatus(taskId + "." + dbName, taskId);
        if ("1".equals(stepStatus)) {
            writeLog("syncUpSqlFile", "", "taskId=" + taskId + ",dbName=" + dbName + ",已同步过sql执行数据，跳过");
            return;
        }
        List<SqlFilelog> sqlFilelogs = SqlFileLogInfoManager.getInstance().queryFileByDBName(taskId, dbName);
        // Only files with no existing up-sql log row for this dbName are kept, so a repeated run
        // never inserts duplicate rows.
        sqlFilelogs = sqlFilelogs.stream().filter(s -> {
            List<Map<String, Object>> mapList = SqlFileLogInfoManager.getInstance().queryUpSqlFileLog(dbName, s.getSqlFileName());
            if (mapList == null || mapList.size() == 0) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());
        SqlFileLogInfoManager.getInstance().saveUpSqlFileLogBatch(dbName, sqlFilelogs);
        // The step is marked done only after the batch save returns.
        updateSuccessStep(taskId + "." + dbName, taskId);
        writeLog("syncUpSqlFile", "", "taskId=" + taskId + ",dbName=" + dbName + ",同步sql执行数据成功");


    }

    /**
     * Counts lines whose trimmed text starts with the column prefix that DBTypeEnum gives for
     * dbType.
     */
    private int getTableColums(String path, String dbType) {
        List<String> lineContend = FileUtil.getLineContend(new File(path), "utf-8");
        List<String> collect = lineContend.stream().filter(s -> {
            String trim = s.trim();
            if (trim.startsWith(DBTypeEnum.columStart(dbType))) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());
        return collect.size();
    }

    private boolean isEteams(String taskId, String dbName) {
        String eteams = getMappingDB("eteams", taskId);
        if (eteams.equals(dbName)) {
            return true;
        }
        return false;

    }

    /**
     * Sizes the pool at 50 connections per E10_MICRO row, for example 12 rows give 600. In add
     * mode, rows from tasks in status 4 are counted as well. With no rows at all the result is
     * 3000.
     */
    private int getMaxConn(String taskId) {
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryAllByTaskIdAndType(taskId, "E10_MICRO");
        if (isAdd(taskId)) {
            List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
            for (ServerInstallTask serverInstallTask : serverInstallTasks) {
                List<Map<String, Object>> installedMap = MicroServerManager.getInstance().queryAllByTaskIdAndType(serverInstallTask.getTaskId(), "E10_MICRO");
                if (ObjectUtils.isNotEmpty(installedMap)) {
                    maps.addAll(installedMap);
                }
            }


        }
        if (maps == null || maps.size() == 0) {
            return 3000;
        }
        // 50 connections per micro service
        return maps.size() * 50;
    }

    /**
     * Only runs for a new install, never in add mode. The database type is taken from the first db
     * info row.
     */
    public void setSqlFile(String taskId) {

        if (isAdd(taskId)) {
            return;
        }
        List<Map<String, Object>> dbInfo = MicroServerManager.getInstance().getDBInfo(taskId);
        if (dbInfo == null || dbInfo.size() == 0) {
            return;
        }
        Map<String, Object> stringObjectMap = dbInfo.get(0);
        String dbType = (String) stringObjectMap.get("db_type");
        setPassportSql(taskId, dbType);
        setEteamsOtherRightSql(taskId, dbType);

    }

    /**
     * Returns false, and writes nothing, when the task has no weaver-im server. Only the first
     * server's ip is used.
     */
    public boolean setIMSql(String taskId, String dbType) {
        // im-server
        List<Map<String, Object>> maps = MicroServerManager.getInstance().queryByServerNameAndTid("weaver-im", taskId);
        if (maps == null || maps.size() == 0) {
            return false;
        }
        String ip = (String) maps.get(0).get("ip");

        Map<String, Object> map;
        // nginx
        List<Map<String, Object>> nginxMaps = MicroServerManager.getInstance().queryHostByServerName("nginx", taskId);
        String imServerHost = "";
        // On Windows, or without nginx, imServerHost stays empty, so [imapi] is replaced with an
        // empty string.
        if (nginxMaps != null && nginxMaps.size() != 0 && !isWindows()) {
            map = nginxMaps.get(0);
            String nginxIp = (String) map.get("ips");
            String path = InstallConstant.PACKAGE_PATH + "ansible-" + "nginx" + File.separator + "nginx" + ".yml";
            File file = new File(path);
            String port = "";
            // The IM port comes from IM_SERVER_PORT in the nginx ansible yml when that file
            // exists, and otherwise falls back to 10484.
            if (file.exists()) {
                port = PropUtil.getProperties(path, "IM_SERVER_PORT");
            } else {
                port = "10484";
            }
            imServerHost = nginxIp + ":" + port;
        }

        List<String> defaultSql = getDefaultSql("weaver-im", taskId, dbType);
        List<String> sqlFileStr = new ArrayList<>();
        for (String s : defaultSql) {
            String replace = s.replace("[imhost]", ip)
                    .replace("[imapi]", imServerHost);
            sqlFileStr.add(replace);
        }
        setDefaultSql(sqlFileStr, "weaver-im", taskId);
        return true;
    }

    /**
     * Nothing is written unless at least one nginx server is registered. Its first row supplies
     * the [host] ip.
     */
    public void setPassportSql(String taskId, String dbType) {
        List<Map<String, Object>> nginx = AroundServerManager.getInstance().queryByType("nginx");
        if (nginx == null || nginx.size() == 0) {
            return;
        }
        List<String> defaultSql = getDefaultSql("weaver-passport-service", taskId, dbType);
        List<String> sqlFileStr = new ArrayList<>();
        String tenantKey = InstallUtil.getTenantKey();
        Map<String, Object> map = nginx.get(0);
        String ip = (String) map.get("ip");
        for (String s : defaultSql) {
            // getTime runs once per line, so lines processed in different seconds get different
            // timestamps.
            String replace = s.replace("[host]", ip)
                    .replace("[time]", getTime(dbType))
                    .replace("[DKEY]", tenantKey);
            sqlFileStr.add(replace);
        }
        setDefaultSql(sqlFileStr, "weaver-passport-service", taskId);

    }

    private void setEmployeeSqlAndRole(String taskId, String dbType) {
        List<String> sqlFileStr = new ArrayList<>();
        String tenantKey = InstallUtil.getTenantKey();
        List<String> defaultSql = getDefaultSql("weaver-authority", taskId, dbType);
        for (String s : defaultSql) {
            String replace = s.replace("[DKEY]", tenantKey).replace("[time]", getTime(dbType));
            sqlFileStr.add(replace);
        }
        setDefaultSql(sqlFileStr, "weaver-authority", taskId);

    }


    private void setTenantSql(String taskId, String dbType) {
        List<String> defaultSql = getDefaultSql("weaver-tenant-service", taskId, dbType);
        List<String> sqlFileStr = new ArrayList<>();
        String tenantKey = InstallUtil.getTenantKey();
        for (String s : defaultSql) {
            String replace = s.replace("[DKEY]", tenantKey).replace("[time]", getTime(dbType));
            sqlFileStr.add(replace);
        }
        setDefaultSql(sqlFileStr, "weaver-tenant-service", taskId);
    }

    private void setEschedulerUserSql(String taskId, String dbType) {
        List<String> defaultSql = getDefaultSql("weaver-escheduler-user-service", taskId, dbType);
        List<Map<String, Object>> nginxMaps = MicroServerManager.getInstance().queryHostByServerName("nginx", taskId);
        if (nginxMaps == null || nginxMaps.size() == 0) {
            return;
        }
        Map<String, Object> map = nginxMaps.get(0);
        String host = "";
        if (isWindows()) {
            host = "http://" + map.get("ips") + ":" + map.get("server_port");
        } else {
            host = getE10Host();
        }
        List<String> sqlFileStr = new ArrayList<>();
        for (String s : defaultSql) {
            String sqlReplace = s.replace("[host]", host);
            sqlFileStr.add(sqlReplace);
        }
        setDefaultSql(sqlFileStr, "weaver-escheduler-user-service", taskId);

    }

    private void setEteamsOtherRightSql(String taskId, String dbType) {
        // MySQL, SQL Server and OB get no grant script. Every other type gets grant.sql copied
        // into eteams datainit/<dbType>/8grant.sql.
        if (DBTypeEnum.MYSQL.orgindbType().equals(dbType) || DBTypeEnum.SQLSERVER.orgindbType().equals(dbType) || DBTypeEnum.OB.orgindbType().equals(dbType)) {
            return;
        }
        String source = InstallConstant.SQL_PATH + "grant.sql";
        String target = InstallConstant.ECOLOGY_DATA + "eteams" + File.separator + "datainit" + File.separator + dbType +
                File.separator + "8grant.sql";
        getGrantSqlFile(taskId, source, target);
    }

    /**
     * Writes 7<db>_default.sql into every datainit subdirectory except config, replacing any
     * existing file. If datainit is missing or empty, nothing is written.
     */
    private void setDefaultSql(List<String> sqlFileStr, String serviceName, String taskId) {
        // The target database is the one the service mapped to before any merge.
        String dbName = getBeforeMergeDB(serviceName, taskId);
        String sqlPath = InstallConstant.ECOLOGY_DATA + dbName + File.separator + "datainit" + File.separator;
        String dbFileName = "7" + dbName + "_default.sql";
        File file = new File(sqlPath);
        String[] list = file.list();
        if (list == null || list.length == 0) {
            return;
        }
        for (String s : list) {
            if (s.equals("config")) {
                continue;
            }
            String sqlFilePath = sqlPath + s + File.separator + dbFileName;
            FileUtil.write(sqlFilePath, String.join(System.lineSeparator(), sqlFileStr));
        }
    }

    private List<String> getDefaultSql(String serviceName, String taskId, String dbType) {
        String filePath = InstallConstant.SQL_PATH + dbType + File.separator + serviceName + ".sql";
        List<String> lineContend = FileUtil.getLineContend(new File(filePath), "utf-8");
        return lineContend;
    }

    /**
     * Produces a yyyy-MM-dd HH:mm:ss text. For Oracle it is wrapped as
     * to_date('<text>','yyyy-mm-dd hh24:mi:ss') so it can be substituted as a date expression.
     * Other types get the bare text.
     */
    private String getTime(String dbType) {
        String time = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        if ("Oracle".equals(dbType)) {
            time = "to_date('" + time + "','yyyy-mm-dd hh24:mi:ss')";
        }
        return time;

    }

    /**
     * Checks run in order: ip, port, an existing ip+port pair, then a known driver. Nothing is
     * saved unless all of them pass. On success the full connection list is returned.
     */
    public JsonResponse saveDB(Map<String, Object> map) {
        String ip = (String) map.get("ip");
        JsonResponse ipResponse = checkIp(ip);
        if (ipResponse != null) {
            return ipResponse;
        }
        String port = (String) map.get("port");
        JsonResponse portResponse = checkPort(port);
        if (portResponse != null) {
            return portResponse;
        }
        String dbId = ConnectionDbManager.getInstance().getDBIdByIpAndPort(ip, Integer.parseInt(port));
        if (StringUtils.isNotBlank(dbId)) {
            return failed("该ip和端口号已存在，请重新输入");
        }
        String dbType = (String) map.get("dbType");
        ConnectionDb connectionDb = new ConnectionDb();
        connectionDb.setIp(ip);
        connectionDb.setPort(Integer.parseInt(port));
        connectionDb.setDbType(dbType);
        String driver = DBTypeEnum.getDriver(dbType);
        if (StringUtils.isBlank(driver)) {
            return failed("不支持的数据库类型：" + dbType);
        }
        connectionDb.setDriver(driver);
        ConnectionDbManager.getInstance().saveSimpleDB(connectionDb);
        List<ConnectionDb> allConnectionInfo = ConnectionDbManager.getInstance().getAllConnectionInfo();
        return successed(allConnectionInfo);

    }

    public JsonResponse getAllDBConn() {
        List<ConnectionDb> allConnectionInfo = ConnectionDbManager.getInstance().getAllConnectionInfo();
        return successed(allConnectionInfo);
    }

    public JsonResponse deleteDB(String id) {
        boolean b = ConnectionDbManager.getInstance().deleteById(id);
        return successed(b);
    }


    /**
     * Passes only when the number of tables the connected user owns equals the number of distinct
     * tables granted to dbName. The counts are compared as strings, so a query that yields no row
     * leaves "" and fails the check.
     */
    public boolean checkStandAloneRight(Connection connection, String dbName, String dbType) {
        String eteamsCountSql = "";
        String otherCountSql = "";
        String[] otherCountParams;
        // The PostgreSQL branch is taken either for the original PG type name or for any type
        // whose enum maps to the PG dbtype.
        if (DBTypeEnum.PG.orgindbType().equals(dbType) || DBTypeEnum.PG.dbtype().equals(DBTypeEnum.typeOf(dbType).dbtype())) {
            eteamsCountSql = "select count(*) eteamsCount from pg_tables where schemaname = current_user";
            otherCountSql = "select count(distinct table_name) as otherCount FROM information_schema.role_table_grants where grantor=current_user and (grantee = ? or grantee = ?)";
            // PostgreSQL grantee names can be stored in either case, so both upper- and lower-case
            // forms of dbName are bound.
            otherCountParams = new String[]{dbName.toUpperCase(), dbName.toLowerCase()};
        } else {
            eteamsCountSql = "select count(table_name) eteamsCount from user_tables";
            otherCountSql = "select count(distinct table_name ) otherCount from user_tab_privs where  (grantee=? " +
                    "or grantee=?) and table_name not like 'BIN$%'";
            // The dictionary stores grantee names in upper case, so the same value is bound to
            // both placeholders. BIN$ names are dropped-table entries and are left out of the
            // count.
            otherCountParams = new String[]{dbName.toUpperCase(), dbName.toUpperCase()};
        }

        String eteamsCount = "";
        String otherCount = "";
        try {

            ResultSet resultSet = JdbcUtil.excuteQuery(connection, eteamsCountSql);
            if (resultSet == null) {
                writeLog("right", "", "sql=" + eteamsCountSql + ",执行结果为null,url=" + connection.getMetaData().getURL() + ",username=" + connection.getMetaData().getUserName());
                return false;
            }
            // If several rows are returned, the last row's value is kept.
            while (resultSet.next()) {
                eteamsCount = resultSet.getString("ETEAMSCOUNT");
            }

            try (PreparedStatement rightStatement = connection.prepareStatement(otherCountSql)) {
                for (int i = 0; i < otherCountParams.length; i++) {
                    rightStatement.setString(i + 1, otherCountParams[i]);
                }
                try (ResultSet rightResult = rightStatement.executeQuery()) {
                    while (rightResult.next()) {
                        otherCount = rightResult.getString("OTHERCOUNT");
                    }
                }
            }

            writeLog("right", "", "checkRightSql=" + otherCountSql);
            writeLog("right", "", "eteamsCount=" + eteamsCount + ",otherCount=" + otherCount);
            if (!eteamsCount.equals(otherCount)) {
                return false;
            }
            return true;
        } catch (SQLException e) {
            writeErrorLog("读取eteams表权限异常，原因：", e);
            return false;
        }
    }

    /**
     * A missing init.sql counts as success, so callers can proceed.
     */
    public boolean excuteAutoSqlFile(String taskId) {
        String sqlFile = InstallConstant.SCRIPT_FILE_PATH + taskId + File.separator + "Mysql" + File.separator + "init.sql";
        File file = new File(sqlFile);
        if (!file.exists()) {
            writeLog("脚本文件" + sqlFile + "不存在，无需执行");
            return true;
        }
        ConnectionDb connectionDb = new ConnectionDb();
        connectionDb.setDbName("mysql");
        connectionDb.setAccount("root");
        connectionDb.setIp(getMysqlIp(taskId));
        connectionDb.setPort(PortConstant.MYSQL_PORT);
        connectionDb.setDbType(DBTypeEnum.MYSQL.orgindbType());
        if (isWindows()) {
            connectionDb.setPassword("<MYSQL_WINDOWS_PASSWORD>");
        } else {
            // Outside Windows the port set just above is replaced with 3308.
            connectionDb.setPort(3308);
            connectionDb.setPassword("<MYSQL_LINUX_PASSWORD>");
        }

        JdbcUtil.initDatasource(connectionDb);
        MyScriptRunner runner = null;
        try (Connection connection = JdbcUtil.getConnection(0)) {
            if (connection != null) {
                runner = new MyScriptRunner(connection);
                // The whole script is sent as one statement batch. Errors are written to
                // <script>.log beside the file.
                runner.setSendFullScript(true);
                runner.setErrorLogPath(sqlFile + ".log");
                Reader read = new FileReader(sqlFile);
                runner.runScript(read);
                writeLog("执行建库sql：" + sqlFile);

            } else {
                writeLog("获取连接失败");
                return false;
            }
            return true;
        } catch (Exception e) {
            writeErrorLog("执行建库sql失败，原因：", e);
            return false;
        } finally {
            // The runner owns the connection it was given, so it is closed here whether or not the
            // script succeeded.
            if (runner != null) {
                runner.closeConnection();
            }
        }
    }

}
