/*
 * Checks PostgreSQL instances against installation requirements and collects each problem found as
 * a message. Both parameterDetect variants first run the instance parameter check on the eteams
 * connections only. They then run the encoding, schema, search path and cast checks on every
 * eteams and e10 connection; the two-argument variant also runs the schema usage privilege check.
 * Every check appends to the shared errorParameter list, and the caller gets a map holding "error"
 * and "warning" lists, marked failed whenever any error was recorded. Connections are closed in a
 * finally block, whether the checks pass or throw.
 */
package weaver.monitor.rule.common.commondetect.service.iml;

import cn.hutool.core.util.StrUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.exception.ApiErrorCode;
import weaver.monitor.exception.ApiException;
import weaver.monitor.rule.common.commondetect.config.DatabaseQueryConfigLoader;
import weaver.monitor.rule.common.commondetect.response.MethodResultDTO;
import weaver.monitor.rule.common.commondetect.service.DatabaseDetector;
import weaver.monitor.rule.common.commondetect.util.DatabaseDetUtil;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.DbNameUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.PropUtil;

/**
 * DatabaseDetector for PostgreSQL; the result lists live on the instance, so messages stay with
 * the object that ran the checks.
 */
public class PostgreDetector implements DatabaseDetector {

    /**
     * Filled by the check methods as they run; parameterDetect returns it under "error", and
     * whether it is empty decides success or failure. Nothing in this class removes entries, so
     * one instance gathers messages from every run made on it.
     */
    List<String> errorParameter = new ArrayList<>();
    /**
     * Returned under "warning"; it plays no part in deciding success or failure.
     */
    List<String> warningParameter = new ArrayList<>();

    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect() {
        // Each map carries a JDBC connection under "connection" and its address under "address". A
        // null or empty list aborts the run before any connection is used.
        List<Map<String, Object>> eteamsConnection = DatabaseDetUtil.getInstanceConnections();
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, "获取eteams数据库连接失败");
        }
        // Gathers every connection used in this run so the finally block can close them. The e10
        // connections are added only after the eteams loop finishes, so a failure there leaves
        // them unfetched.
        List<Map<String, Object>> allConnection = new ArrayList<>();
        allConnection.addAll(eteamsConnection);
        try {
        eteamsConnection.forEach(map -> {
            String address = "";
            try {
                Connection connection = (Connection)map.get("connection");
                address = (String)map.get("address");
                Statement statement = connection.createStatement();
                // Instance-level parameters are checked once per eteams connection and never for
                // the e10 databases.
                checkArgs(address,statement);
            } catch (Exception e){
                // Any failure, including an SQLException from checkArgs, is logged and rethrown
                // unchecked. This stops the remaining connections from being checked and goes
                // straight to the finally block.
                LoggerUtil.writeErrorLog(e, "检验{}数据库失败", address);
                throw new RuntimeException("检验数据库发生异常",e);
            }

        });
        List<Map<String, Object>> e10Connection = DatabaseDetUtil.getAllDatabaseInfos();
        allConnection.addAll(e10Connection);

        // Per-database checks run over eteams and e10 connections alike, in the order eteams
        // first, then e10.
        allConnection.forEach(map -> {
            String address = "";
            String dbName = "";
            try {
                Connection connection = (Connection)map.get("connection");
                address = (String)map.get("address");
                dbName = (String)map.get("dbName");
                // When the map has no dbName, the name is read from the connection itself so error
                // messages can still name the database.
                if (StrUtil.isEmpty(dbName)) {
                    dbName = DbNameUtil.getDatabaseName(connection);
                }
                Statement statement = connection.createStatement();
                // checkDbEncoding lets SQLException escape, so a failing encoding query aborts the
                // whole run. The later checks catch their own SQL errors and record them as
                // messages instead, though a non-numeric count would still reach the catch below.
                checkDbEncoding(dbName,address,statement);
                checkSchemaCount(dbName,address,statement);
                checkPathCount(dbName,address,statement);
                checkCast(dbName,address,statement);
            } catch (Exception e){
                LoggerUtil.writeErrorLog(e, "检验{}/{}数据库实例失败", address, dbName);
                throw new RuntimeException("检验数据库发生异常",e);
            }
        });
        } finally {
            // Runs on normal completion and also when either loop rethrows, so no connection in
            // the list is left open.
            SharedUtility.closeConnections(allConnection);
        }
        Map<String, List<String>> resultMap = new HashMap<>();
        resultMap.put("error", errorParameter);
        resultMap.put("warning", warningParameter);

        // Only errors decide the outcome; a run with warnings alone still reports success.
        if (CollectionUtils.isEmpty(errorParameter)) {
            return MethodResultDTO.buildSuccess("数据库校验通过！", resultMap);
        }
        return MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);
    }

    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect(List<Map<String,Object>> e10Connection
            ,List<Map<String,Object>> eteamsConnection) {

        // Here the caller supplies both lists, and only an empty eteams list is rejected. Both
        // lists are merged before the try, so the finally block closes all of them, the caller's
        // e10 connections included, even if an eteams check fails.
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, "没有查到需要检测的数据库");
        }
        List<Map<String, Object>> allConnection = new ArrayList<>();
        allConnection.addAll(eteamsConnection);
        allConnection.addAll(e10Connection);
        try {
        eteamsConnection.forEach(map -> {
            String address = "";
            try {
                Connection connection = (Connection)map.get("connection");
                address = (String)map.get("address");
                Statement statement = connection.createStatement();
                checkArgs(address,statement);
            } catch (Exception e){
                LoggerUtil.writeErrorLog(e, "检验{}数据库失败", address);
                throw new RuntimeException("检验数据库发生异常",e);
            }

        });


        // Same per-database sequence as the no-argument variant, with the privilege check inserted
        // before the cast check.
        allConnection.forEach(map -> {
            String address = "";
            String dbName = "";
            String taskId = "";
            try {
                Connection connection = (Connection)map.get("connection");
                address = (String)map.get("address");
                dbName = (String)map.get("dbName");
                if (StrUtil.isEmpty(dbName)) {
                    dbName = DbNameUtil.getDatabaseName(connection);
                }
                // taskId is optional per connection; checkEteamsRight falls back to the last
                // successful install task when it is blank.
                taskId = (String)map.get("taskId");
                Statement statement = connection.createStatement();
                checkDbEncoding(dbName,address,statement);
                checkSchemaCount(dbName,address,statement);
                checkPathCount(dbName,address,statement);
                checkEteamsRight(dbName,address,statement,taskId);
                checkCast(dbName,address,statement);
            } catch (Exception e){
                LoggerUtil.writeErrorLog(e, "检验{}/{}数据库实例失败", address, dbName);
                throw new RuntimeException("检验数据库发生异常",e);
            }
        });
        } finally {
            SharedUtility.closeConnections(allConnection);
        }
        Map<String, List<String>> resultMap = new HashMap<>();
        resultMap.put("error", errorParameter);
        resultMap.put("warning", warningParameter);

        // Same rule as above: success means no error messages, regardless of warnings.
        if (CollectionUtils.isEmpty(errorParameter)) {
            return MethodResultDTO.buildSuccess("数据库校验通过！", resultMap);
        }
        return MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);
    }

    /**
     * 检验字符集
     * @param dbName dbName
     * @param address address
     * @param statement statement
     */
    private void checkDbEncoding(String dbName, String address, Statement statement) throws SQLException {
        // The query text comes from the postgresql query configuration under this key and must
        // return a db_encoding column.
        String dbEncodingSql = DatabaseQueryConfigLoader.getConfigValue("postgresql", "postgres.check.dbEncoding");
        ResultSet queryResult = statement.executeQuery(dbEncodingSql);
        while (queryResult.next()) {
            String dbEncoding = queryResult.getString("db_encoding");
            // The comparison ignores case, so UTF8 passes but a spelling such as UTF-8 does not.
            // Each non-matching row adds one error that names the value required by configuration.
            if (!"utf8".equalsIgnoreCase(dbEncoding)) {
                errorParameter.add("数据库,字符集配置不符合要求," + address + "/" + dbName + ":db_encoding 配置应该为 " + DatabaseQueryConfigLoader.getConfigValue("postgresql", "postgres.check.dbEncoding.required"));
            }
        }

    }

    /**
     * 检查数据库参数配置
     * @param address 实例地址
     * @param statement statement
     */
    private void checkArgs(String address, Statement statement) throws SQLException {
        String createFunctionSql = DatabaseQueryConfigLoader.getConfigValue("postgresql", "postgres.check.args");
        String querySql = DatabaseQueryConfigLoader.getConfigValue("postgresql", "postgres.check.args.query");
        // The configured first statement is run with execute before the query that reads the
        // outcome. That query must return args_status, args_name and args_note columns.
        statement.execute(createFunctionSql);
        ResultSet queryResult = statement.executeQuery(querySql);
        while (queryResult.next()) {
            String args_status = queryResult.getString("args_status");
            String args_name = queryResult.getString("args_name");
            String args_note = queryResult.getString("args_note");
            // Only a status of exactly "1" records an error for that parameter; any other status
            // is accepted.
            if (args_status.equalsIgnoreCase("1")) {
                errorParameter.add("数据库," + args_name+ "配置不符合要求," + args_note + "  url="+address);
            }
        }
    }

    /**
     * 检验是否有同用户名的模式名
     * @param dbName dbName
     * @param address address
     * @param statement statement
     */
    private void checkSchemaCount(String dbName, String address, Statement statement) {
        // Counts schemas whose name equals the login user, and exactly one is required. A user
        // with a same-named schema gives 1 and passes; a user without one gives 0 and is reported.
        String sql = "select count(nspname) as schema_count from pg_namespace where nspname=current_user;";
        LogUtil.writeLog("checkDbProp", "", "");
        LogUtil.writeLog("checkDbProp", "", "开始校验当前库下是否有同用户名的模式名，sql="+sql);
        ResultSet paramResult = null;
        try {
            paramResult = statement.executeQuery(sql);
            while (paramResult.next()) {
                String paramValue = paramResult.getString("schema_count");
                int schemaCount = Integer.parseInt(paramValue);
                LogUtil.writeLog("checkDbProp", "", "执行结果，schema_count=" + schemaCount);
                if (schemaCount != 1) {
                    String msg = "校验当前库下是否有同用户名的模式名，dbName= " +
                            dbName + "(" + address + ")" + "不符合要求，" + sql + " 当前值：" + schemaCount + "，要求值：" + "1";
                    errorParameter.add(msg);
                    LogUtil.writeLog("checkDbProp", "", msg);
                }
            }
        } catch (SQLException e) {
            // SQL failures are recorded as errors with the driver message rather than rethrown, so
            // the remaining checks on this connection still run.
            errorParameter.add("校验当前库下是否有同用户名的模式名，dbName= " +
                    dbName + "(" + address + ")" + "不符合要求，" + sql + "执行发生异常，原因:" + e.getMessage());
            LogUtil.writeErrorLog("checkDbProp", "checkSchemaCount执行sql发生异常，原因：", e);
        }
    }

    /**
     *  确认当前用户的搜索路径
     * @param dbName dbName
     * @param address address
     * @param statement statement
     */
    private void checkPathCount(String dbName, String address, Statement statement) {
        // pg_settings has one search_path row and the join on current_user yields one role, so the
        // count is 1 only when the setting starts with the user name. A setting of the user's own
        // name followed by ", public" passes, while the literal "$user", public starts with a
        // quote and gives 0.
        String sql = "select count(rolname) as path_count from pg_settings join pg_roles on rolname = current_user where name = 'search_path' and setting like current_user||'%';";
        LogUtil.writeLog("checkDbProp", "", "");
        LogUtil.writeLog("checkDbProp", "", "开始确认当前用户的搜索路径，sql="+sql);
        ResultSet paramResult = null;
        try {
            paramResult = statement.executeQuery(sql);
            while (paramResult.next()) {
                String paramValue = paramResult.getString("path_count");
                int pathCount = Integer.parseInt(paramValue);
                LogUtil.writeLog("checkDbProp", "", "执行结果，pathCount=" + pathCount);
                if (pathCount != 1) {
                    String msg = "确认当前用户的搜索路径，dbName= " +
                            dbName + "(" + address + ")" + "不符合要求，" + sql + " 当前值：" + pathCount + "，要求值：1";
                    errorParameter.add(msg);
                    LogUtil.writeLog("checkDbProp", "", msg);
                }
            }
        } catch (SQLException e) {
            // As with the schema check, a failed query becomes an error message and the run
            // continues.
            errorParameter.add("确认当前用户的搜索路径，dbName= " +
                    dbName + "(" + address + ")" + "不符合要求，" + sql + "执行发生异常，原因:" + e.getMessage());
            LogUtil.writeErrorLog("checkDbProp", "checkPathCount执行sql发生异常，原因：", e);
        }
    }

    /**
     * 确认当前用户是否有对eteams模式的使用权限
     * @param dbName dbName
     * @param address address
     * @param statement statement
     */
    private void checkEteamsRight(String dbName, String address, Statement statement,String taskId) {
        // The check is skipped only when the property is exactly "0"; any other value, or none at
        // all, leaves it on.
        String checkUserRight = PropUtil.getProperties(InstallConstant.CHECK_DB_PROP_PATH, "checkEteamsRight");
        if ("0".equals(checkUserRight)) {
            return;
        }

        if(StringUtils.isBlank(taskId)){
            // With no task id on the connection, the last successful install task decides which
            // schema name applies.
            taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        }

        // Resolves the eteams schema name recorded for this task, falling back to "eteams" when
        // none is recorded.
        String finalEteams = DBUtil.getFinalDB(taskId,"eteams");
        if(StringUtils.isBlank(finalEteams)){
            finalEteams = "eteams";
        }
        // has_schema_privilege returns one boolean row for the current user and the resolved
        // schema.
        String sql = "select has_schema_privilege(current_user, '" + finalEteams + "','usage') as usage_privilege;";
        LogUtil.writeLog("checkDbProp", "", "");
        LogUtil.writeLog("checkDbProp", "", "开始确认当前用户是否有对eteams模式的使用权限，sql=" + sql);
        ResultSet paramResult = null;
        try {
            paramResult = statement.executeQuery(sql);
            while (paramResult.next()) {
                Boolean paramValue = (Boolean) paramResult.getObject("usage_privilege");
                LogUtil.writeLog("checkDbProp", "", "执行结果，paramValue=" + paramValue);
                // Null and false are both reported. A false result records current value false
                // against required value true.
                if (paramValue != null && paramValue) {
                    continue;
                } else {
                    String msg = "确认当前用户是否有对eteams模式的使用权限，dbName= " +
                            dbName + "(" + address + ")" + "不符合要求，" + sql + " 当前值：" + paramValue + "，要求值：" + true;
                    errorParameter.add(msg);
                    LogUtil.writeLog("checkDbProp", "", msg);
                }
            }
        } catch (SQLException e) {
            errorParameter.add("确认当前用户是否有对eteams模式的使用权限，dbName= " +
                    dbName + "(" + address + ")" + "不符合要求，" + sql + "执行发生异常，原因:" + e.getMessage());
            LogUtil.writeErrorLog("checkDbProp", "checkEteamsQuery执行sql发生异常，原因：", e);
        }
    }

    /**
     * 验证每个用户能否查询eteams下的表
     * @param dbName dbName
     * @param address address
     * @param statement statement
     */
    private void checkEteamsQuery(String dbName, String address, Statement statement,String taskId) {
        String checkUserRight = PropUtil.getProperties(InstallConstant.CHECK_DB_PROP_PATH, "checkEteamsQuery");
        if ("0".equals(checkUserRight)) {
            return;
        }
        if(StringUtils.isBlank(taskId)){
            taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        }
        String finalEteams = DBUtil.getFinalDB(taskId,"eteams");
        if(StringUtils.isBlank(finalEteams)){
            finalEteams = "eteams";
        }
        String sql = "select count(id) as id_cnt from " + finalEteams +".install_test;";
        LogUtil.writeLog("checkDbProp", "", "");
        LogUtil.writeLog("checkDbProp", "", "开始验证每个用户能否查询eteams下的表，sql="+sql);
        ResultSet paramResult = null;
        try {
            paramResult = statement.executeQuery(sql);
            while (paramResult.next()) {
                String paramValue = paramResult.getString("id_cnt");
                LogUtil.writeLog("checkDbProp", "", "执行结果，paramValue=" + paramValue);
            }
        } catch (SQLException e) {
            errorParameter.add("验证每个用户能否查询eteams下的表，dbName= " +
                    dbName + "(" + address + ")" + "不符合要求，" + sql + "执行发生异常，原因:" + e.getMessage());
            LogUtil.writeErrorLog("checkDbProp", "checkEteamsQuery执行sql发生异常，原因：", e);
        }
    }

    /**
     * 检测cast
     * @param dbName dbName
     * @param address address
     * @param statement statement
     */
    private void checkCast(String dbName, String address, Statement statement) {
        // Disabled only by a value of exactly "0", like the privilege check.
        String checkUserRight = PropUtil.getProperties(InstallConstant.CHECK_DB_PROP_PATH, "checkCast");
        if ("0".equals(checkUserRight)) {
            return;
        }
        // Looks up which of the fifteen listed string-to-number casts exist in pg_cast and returns
        // each one as a "source->target" name.
        String sql = "SELECT concat(format_type(st.oid,NULL),'->',format_type(tt.oid,tt.typtypmod)) as name\n" +
                "FROM pg_cast ca\n" +
                "JOIN pg_type st ON st.oid=castsource\n" +
                "JOIN pg_namespace ns ON ns.oid=st.typnamespace\n" +
                "JOIN pg_type tt ON tt.oid=casttarget\n" +
                "JOIN pg_namespace nt ON nt.oid=tt.typnamespace\n" +
                "LEFT JOIN pg_proc pr ON pr.oid=castfunc\n" +
                "LEFT JOIN pg_namespace np ON np.oid=pr.pronamespace\n" +
                "LEFT OUTER JOIN pg_description des ON (des.objoid=ca.oid AND des.objsubid=0 AND des.classoid='pg_cast'::regclass)\n" +
                "WHERE concat(format_type(st.oid,NULL),'->',format_type(tt.oid,tt.typtypmod)) in\n" +
                "('bpchar->double precision',\n" +
                "'bpchar->integer',\n" +
                "'bpchar->numeric',\n" +
                "'character->double precision',\n" +
                "'character->integer',\n" +
                "'character->numeric',\n" +
                "'text->double precision',\n" +
                "'text->integer',\n" +
                "'text->numeric',\n" +
                "'character varying->double precision',\n" +
                "'character varying->integer',\n" +
                "'character varying->numeric',\n" +
                "'varchar->double precision',\n" +
                "'varchar->integer',\n" +
                "'varchar->numeric')\n" +
                "ORDER BY st.typname, tt.typname;";
        LogUtil.writeLog("checkDbProp", "", "");
        LogUtil.writeLog("checkDbProp", "", "开始验证cast，sql="+sql);
        ResultSet paramResult = null;
        try {
            paramResult = statement.executeQuery(sql);
            // All names are collected first so that both the log and the error message can show
            // the complete set found.
            List<String> result = new ArrayList<>();
            while (paramResult.next()) {
                String paramValue = paramResult.getString("name");
                result.add(paramValue);
            }
            LogUtil.writeLog("checkDbProp", "", "执行结果，paramValue=" + String.join(",",result));
            // Exactly 9 matching casts are required. Both 8 and 10 fail, and the message lists the
            // names that were found.
            if (result.size()!= 9) {
                errorParameter.add("检测cast，dbName= " +
                        dbName + "(" + address + ")" + "不符合要求，" + sql + "执行结果为"+String.join(",",result)
                        +"不是9条结果");
            }
        } catch (SQLException e) {
            // A query failure is recorded as an error and does not stop the run, since this is the
            // last check for the connection.
            errorParameter.add("检测cast，dbName= " +
                    dbName + "(" + address + ")" + "不符合要求，" + sql + "执行发生异常，原因:" + e.getMessage());
            LogUtil.writeErrorLog("checkDbProp", "checkEteamsQuery执行sql发生异常，原因：", e);
        }
    }

}
