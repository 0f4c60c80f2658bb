package weaver.monitor.rule.common.ui.services;

import com.alibaba.druid.pool.DruidDataSource;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.PropUtil;

/**
 * Installer service that checks a target database's create, modify and query rights and detects
 * earlier installs through the TEST_TABLE marker row.
 */
public class InitNewDBService extends InstallBaseService {

    public JsonResponse addInnerDBinfo(String taskId) {
        String dbMode = DBUtil.getDbMode();
        // Returns null when the database mode is not "inner".
        if (!"inner".equals(dbMode)) {
            return null;
        }

        String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();

        Map<String, Object> map = new HashMap<>();
        String mysqlIp = getMysqlIp(successTaskId);
        writeLog("获取到的内置数据库的ip为" + mysqlIp);
        map.put("ip", mysqlIp);
        Integer port = null;
        if (isWindows()) {
            port = PortConstant.MYSQL_PORT;
        } else {
            // Only the Windows port comes from PortConstant; other platforms use fixed 3308. The
            // lookup at 52 needs the same ip and port the instance was registered with.
            port = 3308;
        }
        map.put("port", port);
        map.put("dbType", DBTypeEnum.MYSQL.orgindbType());
        String dbId = ConnectionDbManager.getInstance().getDBIdByIpAndPort(mysqlIp, port);
        if (ObjectUtils.isEmpty(dbId)) {
            return failed("没有查到内置数据库的详细信息，ip=" + mysqlIp + ",port=" + port);
        }
        map.put("id", dbId);
        return successed(map);

    }

    /**
     * 检测数据库权限
     * 1、检测是否为空库
     * 2、检测建表、增删改权限
     * 3、检测查询权限（是否具备对eteams的select权限）
     */
    public JsonResponse checkTableRight(Connection connection, String dbName, String dbType, String taskId) {
        return checkTableRight(connection, dbName, dbType, taskId, true);
    }

    /**
     * 检测数据库权限
     * 1、检测是否为空库
     * 2、检测建表、增删改权限
     * 3、检测查询权限（needEteamsQuery为true时，是否具备对eteams的select权限）
     */
    public JsonResponse checkTableRight(Connection connection, String dbName, String dbType, String taskId, boolean needEteamsQuery) {

        // The emptiness check runs first, so a database already marked 'init' is rejected before
        // test.sql writes to it.
        JsonResponse checkDbIsEmpty = checkDbIsEmpty(connection, dbName);
        if (checkDbIsEmpty != null) {
            return checkDbIsEmpty;
        }
        //建表，增删改在创建test表里面验证
        boolean testTable = createTestTable(connection, dbName, dbType);
        if (!testTable) {
            writeLog("checkDbProp", "", "执行test.sql失败,检测不通过");
            return failed("执行test.sql失败,检测不通过,详情见" + InstallConstant.PACKAGE_PATH + "logs" + File.separator + "checkDbProp.log,如有疑问请联系" + DBTypeEnum.getDirector(dbType));
        }

        //检测connection能否访问eteams下的test表
        if (needEteamsQuery) {
            boolean eteamsPassed = eteamsQuery(dbName, connection, taskId, dbType);
            if (!eteamsPassed) {
                writeLog("checkDbProp", "", dbName + "对eteams查询权限校验不通过");
                return failed(dbName + "对eteams查询权限校验不通过详情见" + InstallConstant.PACKAGE_PATH + "logs" + File.separator + "checkDbProp.log,如有疑问请联系" + DBTypeEnum.getDirector(dbType));
            }
        }
        // Null means every check passed. Any non-null response is a failure message.
        return null;
    }

    /**
     * 执行test.sql，检查建表及增删改权限
     *
     * @param connection
     * @param dbName
     * @param dbType
     * @return
     */
    public boolean createTestTable(Connection connection, String dbName, String dbType) {
        writeLog("checkDbProp", "", "");
        writeLog("checkDbProp", "", "开始检测数据库" + dbName + "建表、增删查改等权限");
        // GoldenDB reuses the MySQL script directory. The reassigned dbType also selects the
        // full-script mode and the ignore-error list below.
        if (dbType.equalsIgnoreCase(DBTypeEnum.GOLDENDB.orgindbType())) {
            dbType = DBTypeEnum.MYSQL.orgindbType();
        }
        String sqlFile = InstallConstant.SQL_PATH + dbType + File.separator + "test.sql";

        // A missing script counts as a pass.
        if (!new File(sqlFile).exists()) {
            writeLog(sqlFile + "文件不存在，无需执行");
            return true;
        }
        writeLog("checkDbProp", "", dbName + "开始执行test.sql：" + sqlFile);
        MyScriptRunner runner = null;
        try {
            runner = new MyScriptRunner(connection);
            String fullScript = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "fullScript");
            if ("Mysql".equalsIgnoreCase(DBTypeEnum.nameOf(dbType).dbtype())) {
                // The whole script is sent at once only for the MySQL type and only when
                // fullScript is "1". Every other case runs statement by statement.
                runner.setSendFullScript("1".equals(fullScript) ? true : false);
            } else {
                runner.setSendFullScript(false);
            }
            runner.setErrorLogPath(sqlFile + "_err.log");
            runner.setIgnoreErrorLogPath(sqlFile + "_ignore.log");
            runner.setRemoveCRs(true);
            // Clears the error flag before the run, so isHasError below reflects only this script.
            runner.setHasError(false);
            runner.setAutoCommit(true);
            runner.setIgNoreError(DBTypeEnum.getIgnoreError(dbType));
            //去执行脚本
            Reader read = new FileReader(sqlFile);
            runner.runScript(read);//执行sql
            // Script errors do not throw here. The runner sets hasError and writes the _err.log
            // file, whose content is copied into checkDbProp.log.
            if (runner.isHasError()) {
                writeLog("checkDbProp", "", dbName + "执行脚本" + sqlFile + "失败，原因：");
                writeLog("checkDbProp", "", FileUtil.getContend(new File(sqlFile + "_err.log"), "utf-8"));
                return false;
            }
        } catch (Exception e) {
            writeErrorLog("执行test脚本发生异常，原因：", e);
            return false;
        }
        writeLog("checkDbProp", "", "检测数据库" + dbName + "建表、增删查改等权限通过");
        return true;
    }

    /**
     * 检测表TEST_TABLE的ID为1的记录，字段为NAME的值是否为init，如果为init则说明为历史数据库
     *
     * @param connection
     * @param dbName
     * @return
     */
    public JsonResponse checkDbIsEmpty(Connection connection, String dbName) {
        LogUtil.writeLog("checkDbProp", "", "开始检测checkDbIsEmpty，dbName=" + dbName);
        String properties = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "needCurrentDb");
        // When needCurrentDb is "1", the existing database is accepted as is and the marker is not
        // looked at.
        if (StringUtils.isNotEmpty(properties) && properties.equals("1")) {
            LogUtil.writeLog("checkDbProp", "", "选择了使用现有数据库，跳过对历史数据的检测");
            return null;
        }
        // Row ID = 1 with NAME 'init' is the marker that updateTestTable writes. If the table is
        // missing, the query throws, finalResult stays true, and the database counts as empty.
        String sql = "SELECT * FROM TEST_TABLE WHERE ID = 1";
        boolean finalResult = true;
        try {
            Statement statement = connection.createStatement();
            ResultSet paramResult = statement.executeQuery(sql);
            while (paramResult.next()) {
                String paramValue = paramResult.getString("NAME");
                LogUtil.writeLog("checkDbProp", "", "checkDbIsEmpty执行结果，paramValue=" + paramValue);
                if ("init".equals(paramValue)) {
                    finalResult = false;
                }
            }
        } catch (Exception e) {
        }
        if (finalResult) {
            return null;
        } else {
            return failed("检测到数据库" + dbName + "有历史数据，需要进行清理");
        }
    }


    public boolean checkEteamsQuery(List<Map<String, Object>> connList, String dbType, String taskId) {
        String checkUserRight = PropUtil.getProperties(InstallConstant.CHECK_DB_PROP_PATH, "checkEteamsQuery");
        // Setting checkEteamsQuery to "0" disables the check for all connections.
        if ("0".equals(checkUserRight)) {
            return true;
        }
        boolean finalResult = true;
        // Every connection is checked without stopping early, so each failure gets logged. Returns
        // false if any fails, and true for an empty list.
        for (Map<String, Object> map : connList) {
            Connection connection = (Connection) map.get("connection");
            String dbName = (String) map.get("dbName");
            String address = (String) map.get("address");
            boolean b = eteamsQuery(dbName, connection, taskId, dbType);
            if (!b) {
                finalResult = false;
            }
        }
        return finalResult;
    }

    /**
     * 对实施的库进行检测，是否能查询eteams下表的字段,判断是否具备eteams权限
     *
     * @param dbName
     * @return
     */
    public boolean eteamsQuery(String dbName, Connection connection, String taskId, String dbType) {
        // Tasks for which isNormal is false skip this check and pass.
        if (!isNormal(taskId)) {
            return true;
        }
        String sqlFile = InstallConstant.SQL_PATH + dbType + File.separator + "test.sql";

        if (!new File(sqlFile).exists()) {
            writeLog(sqlFile + "文件不存在，无需执行查询语句");
            return true;
        }
        // A blank taskId falls back to the last successful task when resolving the eteams database
        // name.
        if (StringUtils.isBlank(taskId)) {
            taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        }
        String finalEteams = DBUtil.getFinalDB(taskId, "eteams");
        if (StringUtils.isBlank(finalEteams)) {
            finalEteams = "eteams";
        }
        String sql = "select * from [eteams].TEST_TABLE";
        if (DBTypeEnum.SQLSERVER.orgindbType().equalsIgnoreCase(dbType)) {
            String sqlServerSchema = PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, "sqlServerSchema");
            if (StringUtils.isBlank(sqlServerSchema)) {
                sqlServerSchema = "dbo";
            }
            // SQL Server needs database.schema, e.g. "eteams" plus default "dbo" gives "select *
            // from eteams.dbo.TEST_TABLE".
            finalEteams = finalEteams + "." + sqlServerSchema;
        }
        sql = sql.replace("[eteams]", finalEteams);
        LogUtil.writeLog("checkDbProp", "", "开始验证" + dbName + "能否查询eteams下的表，sql=" + sql);
        ResultSet paramResult = null;
        boolean finalResult = false;
        try {
            Statement statement = connection.createStatement();
            paramResult = statement.executeQuery(sql);
            while (paramResult.next()) {
                String paramValue = paramResult.getString("ID");
                LogUtil.writeLog("checkDbProp", "", "执行结果，paramValue=" + paramValue);
                // Passes only when a row with ID "1" is read. An empty table gives false, and a
                // SQL error gives false at 254.
                if ("1".equals(paramValue)) {
                    finalResult = true;
                }
            }
        } catch (SQLException e) {
            LogUtil.writeErrorLog("checkDbProp", "eteamsQuery执行sql发生异常，原因：", e);
            return false;
        }
        LogUtil.writeLog("checkDbProp", "", "eteamsQuery检测结果：" + finalResult);
        return finalResult;
    }

    /**
     * 页面提供了自助校验账号权限的功能
     *
     * @param request
     * @return
     */
    @SuppressWarnings({"unchecked"})
    public JsonResponse checkRight(Map<String, Object> request) {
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
        //校验oracle是否填写了实例名
        if (DBTypeEnum.ORACLE.orgindbType().equals(dbType) && StringUtils.isBlank(dbInstance)) {
            return failed("dbService不能为空");
        }

        List<Map<String, Object>> dbInfoMaps = (List<Map<String, Object>>) request.get("dbInfo");
        // Accounts are checked in order, and the first failure returns at once without checking
        // the rest. An empty list returns null (passed).
        for (Map<String, Object> dbInfoMap : dbInfoMaps) {
            ConnectionDb connectionDb = new ConnectionDb();
            connectionDb.setDbType(dbType);
            connectionDb.setDbName((String) dbInfoMap.get("newDbName"));
            connectionDb.setIp(dbIP);
            connectionDb.setPort(Integer.parseInt(dbPort));
            connectionDb.setAccount((String) dbInfoMap.get("dbUser"));
            connectionDb.setPassword((String) dbInfoMap.get("dbPassword"));
            if (StringUtils.isNotBlank(dbInstance)) {
                connectionDb.setDbInstance(dbInstance);
            }

            // JdbcUtil.getConnection takes no arguments, so the data source is initialised for
            // this account before each connection.
            JdbcUtil.initDatasource(connectionDb);
            String logPath = InstallConstant.PACKAGE_PATH + "logs" + File.separator + "conn.log";
            String useDbName = connectionDb.getDbName();
            // With a blank database name, the account name is used in the checks and messages.
            if (StringUtils.isBlank(useDbName)) {
                useDbName = connectionDb.getAccount();
            }
            try (Connection connection = JdbcUtil.getConnection()) {
                if (connection == null) {
                    return failed(connectionDb.getDbName() + "连接失败，详情看" + logPath);
                }
                //执行建表，增删改
                InitNewDBService initNewDBService = new InitNewDBService();
                JsonResponse jsonResponse = initNewDBService.checkTableRight(connection, useDbName, dbType, taskId);
                if (jsonResponse != null) {
                    return jsonResponse;
                }
            } catch (Exception e) {
                return failed(useDbName + "连接异常，详情看" + logPath);
            }
        }
        return null;
    }

    /**
     * Runs test.sql, then sets the 'init' marker. A later checkDbIsEmpty on this database then
     * reports historical data. Returns false on no connection, a script failure or any exception.
     */
    public boolean updateTestTable(DruidDataSource dataSource, String dbId, String dbName, String dbType) {
        try (Connection conn = getConn(dataSource, 0, "updateTestTable.sql")) {
            if (conn == null) {
                return false;
            }
            boolean testTable = createTestTable(conn, dbName, dbType);
            if (!testTable) {
                return false;
            }
            String sql = "UPDATE TEST_TABLE SET NAME = 'init' WHERE ID = 1";
            boolean excuteUpdate = JdbcUtil.excuteUpdate(conn, sql);
            return excuteUpdate;
        } catch (Exception e) {
            writeErrorLog("initDB", "dbName=" + dbName + ",dbId=" + dbId + ",执行updateTestTable发生异常，原因：", e);
            return false;
        }
    }
}
