/*
 * Runs Oracle readiness checks over JDBC connections passed around as maps with the keys
 * "connection", "address", "dbName" and, in one variant, "taskId", and turns the findings into a
 * MethodResultDTO. Each parameterDetect variant makes two passes. First, the eteams instances get
 * the PROCESSES and version checks. Then eteams plus e10 instances get the character set, system
 * privilege, role and V_$DATABASE grant checks. Every check appends messages to the shared
 * errorParameter list. After both passes the connections are closed, and any error in that list
 * makes the result a failure.
 */
package weaver.monitor.rule.common.commondetect.service.iml;

import cn.hutool.core.util.StrUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
 * Oracle implementation of DatabaseDetector. Its findings live in instance fields, so each
 * instance carries state between calls.
 */
public class OracleDetector implements DatabaseDetector {
    /**
     * Findings from every check, as text for display. Any entry makes the result fail. Nothing in
     * this class clears the list, so reusing one instance carries earlier messages into later
     * results.
     */
    List<String> errorParameter = new ArrayList<>();
    /**
     * Returned under the "warning" key next to the errors.
     */
    List<String> warningParameter = new ArrayList<>();

    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect() {
        // This variant fetches its own connections. An empty eteams list throws before the e10
        // infos are looked up.
        List<Map<String, Object>> eteamsConnection = DatabaseDetUtil.getInstanceConnections();
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, "没有查到需要检测的eteams数据库");
        }

        // The first pass covers eteams instances only. Any exception closes every eteams
        // connection and is rethrown wrapped, which ends the forEach at the first failing
        // instance.
        eteamsConnection.forEach(map -> {
            String address = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                // processesCheck and versionCheck share this Statement. Each reads its whole
                // ResultSet before the next query reuses it.
                Statement statement = connection.createStatement();
                processesCheck(address, statement);
                versionCheck(address, statement);

            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检验{}数据库失败", address);
                SharedUtility.closeConnections(eteamsConnection);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });

        // The e10 infos are fetched only after every eteams instance passed the first pass without
        // throwing.
        List<Map<String, Object>> e10Connection = DatabaseDetUtil.getAllDatabaseInfos();

        // The lists are merged so eteams instances also get the second pass, and a failure there
        // closes the connections of both lists.
        List<Map<String, Object>> allConnection = new ArrayList<>();
        allConnection.addAll(eteamsConnection);
        allConnection.addAll(e10Connection);
        allConnection.forEach(map -> {
            String address = "";
            String dbName = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                dbName = (String) map.get("dbName");
                // When no name is supplied, it is read from the connection. The name is later
                // upper-cased and used as the grantee in the privilege queries.
                if (StrUtil.isEmpty(dbName)) {
                    dbName = DbNameUtil.getDatabaseName(connection);
                }
                Statement statement = connection.createStatement();
                defaultCharacterCheck(address, statement);
                // Passes an empty taskId, so checkUserRight does its eteams-name comparison with
                // the empty value before falling back to the task manager's id.
                checkUserRight(address, statement, dbName, "");
                checkUserRole(address, statement, dbName);
                checkTabPrivs(address, statement, dbName);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检验{}/{}数据库实例失败", address, dbName);
                SharedUtility.closeConnections(allConnection);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        // Connections are closed before the result is built. With errors present, only the
        // de-duplicated errors are returned and the "warning" key is absent.
        SharedUtility.closeConnections(allConnection);
        if (!CollectionUtils.isEmpty(errorParameter)) {
            Map<String, List<String>> resultMap = new HashMap<>();
            resultMap.put("error", SharedUtility.removeDuplicate(errorParameter));
            return MethodResultDTO.buildFailed("数据库校验不通过", resultMap);
        }

        // Reached only with an empty error list, so the map pairs an empty error list with the
        // de-duplicated warnings.
        Map<String, List<String>> resultMap = new HashMap<>();
        resultMap.put("error", SharedUtility.removeDuplicate(errorParameter));
        resultMap.put("warning", SharedUtility.removeDuplicate(warningParameter));
        if (CollectionUtils.isEmpty(errorParameter)) {
            return MethodResultDTO.buildSuccess("数据库校验通过！", resultMap);
        }
        return MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);
    }

    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect(List<Map<String, Object>> e10Connection, List<Map<String, Object>> eteamsConnection) {

        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, "没有查到需要检测的eteams数据库");
        }

        eteamsConnection.forEach(map -> {
            String address = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                Statement statement = connection.createStatement();
                processesCheck(address, statement);
                versionCheck(address, statement);

            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检验{}数据库失败", address);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });


        List<Map<String, Object>> allConnection = new ArrayList<>();
        allConnection.addAll(eteamsConnection);
        // e10Connection must not be null for addAll. If it is empty, only the eteams instances get
        // the second pass.
        allConnection.addAll(e10Connection);
        allConnection.forEach(map -> {
            String address = "";
            String dbName = "";
            String taskId = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                dbName = (String) map.get("dbName");
                if (StrUtil.isEmpty(dbName)) {
                    dbName = DbNameUtil.getDatabaseName(connection);
                }

                // May be null. checkUserRight treats a null or blank value as missing.
                taskId = (String) map.get("taskId");
                Statement statement = connection.createStatement();
                defaultCharacterCheck(address, statement);
                checkUserRight(address, statement, dbName, taskId);
                checkUserRole(address, statement, dbName);
                checkTabPrivs(address, statement, dbName);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检验{}/{}数据库实例失败", address, dbName);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        SharedUtility.closeConnections(allConnection);
        // Unlike the no-argument variant, the lists go in without de-duplication and both keys are
        // always present. The map refers to the instance lists themselves.
        Map<String, List<String>> resultMap = new HashMap<>();
        resultMap.put("error", errorParameter);
        resultMap.put("warning", warningParameter);
        if (CollectionUtils.isEmpty(errorParameter)){
            return MethodResultDTO.buildSuccess("数据库校验通过！", resultMap);
        }
        return MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);

    }
    /**
     * The configured query must return a VER column. Any row whose VER is not "ok" (case ignored)
     * adds one error, and zero rows add nothing.
     */
    private void versionCheck(String address, Statement statement) throws SQLException {
        String sql = DatabaseQueryConfigLoader.getConfigValue("oracle","oracle.version.check");
        ResultSet result = statement.executeQuery(sql);
        while (result.next()){
            String ver = result.getString("VER");
            if (!"ok".equalsIgnoreCase(ver)){
                errorParameter.add("数据库,Oracle 数据库版本不符合要求,"+address+":Oracle 数据库版本应该为 11.2.0.4 及以上");
            }
        }
    }

    /**
     * Reads CHECK_RESULT and CHECK_VALUE from the configured query. Any row whose result differs
     * from the pass text adds an error that carries CHECK_VALUE as its detail. Zero rows count as
     * a pass.
     */
    private void processesCheck(String address, Statement statement) throws SQLException {
        String sql = DatabaseQueryConfigLoader.getConfigValue("oracle","oracle.processes.check");
        ResultSet processesResult = statement.executeQuery(sql);
        while (processesResult.next()){
            String value = processesResult.getString("CHECK_RESULT");
            String message = processesResult.getString("CHECK_VALUE");
            if (!"检查通过".equalsIgnoreCase(value)){
                errorParameter.add("数据库,Oracle PROCESSES 配置不符合要求,"+address+":"+message);
            }
        }

    }

    /**
     * Compares each VALUE row with the configured required charset. For example, VALUE "ZHS16GBK"
     * against the default "AL32UTF8" adds "字符集应该为 AL32UTF8", while "al32utf8" passes because case
     * is ignored.
     */
    private void defaultCharacterCheck(String address, Statement statement) throws SQLException {
        String sql = DatabaseQueryConfigLoader.getConfigValue("oracle","oracle.character.check");
        ResultSet defaultCharacterResult = statement.executeQuery(sql);
        
        while(defaultCharacterResult.next()) {
            String value = defaultCharacterResult.getString("VALUE");
            // 从配置文件获取期望字符集,默认为AL32UTF8
            String requiredCharset = DatabaseQueryConfigLoader.getConfigValue("oracle", "character.required", "AL32UTF8");
            if (!requiredCharset.equalsIgnoreCase(value)){
                errorParameter.add("数据库,Oracle 字符集配置不符合要求,"+address+":字符集应该为 "+requiredCharset);
            }
            
        }

    }

        //校验当前数据库的用户权限
        private void checkUserRight(String address, Statement statement, String dbName, String taskId) {
            //简单校验标识值
            String checkUserRight = PropUtil.getProperties(InstallConstant.CHECK_DB_PROP_PATH, "checkUserRight");
            // The same property gates this check, checkUserRole and checkTabPrivs. Only the exact
            // value "0" skips them, so a missing property runs all three.
            if ("0".equals(checkUserRight)) {
                return;
            }
            // The user is assumed to share the database name. Oracle keeps unquoted user names in
            // upper case, hence dbName.toUpperCase() as the bound grantee.
            String sql = "select privilege from dba_sys_privs where grantee=?";
            LogUtil.writeLog("checkDbProp", "", "");
            LogUtil.writeLog("checkDbProp", "", "开始验证用户的权限,dbName=" + dbName + "，sql=" + sql);
            ResultSet paramResult = null;
            // Non-eteams users need both privileges. The case-insensitive name comparison below
            // narrows the requirement to CREATE VIEW for the eteams database.
            String[] right = {"SELECT ANY TABLE","CREATE VIEW"};
            //eteams库只要求CREATE VIEW权限
            if(dbName.toLowerCase().equals(DBUtil.getFinalDB(taskId,"eteams").toLowerCase())){
                right = new String[]{"CREATE VIEW"};
            }
            // A List is used so the required set can go through containsAll below.
            List<String> rightList = Arrays.stream(right).collect(Collectors.toList());
            try {
                // A blank taskId is replaced with the task manager's getSuccessTaskId value.
                if (StringUtils.isBlank(taskId)){
                    taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
                }
                PreparedStatement preparedStatement = statement.getConnection().prepareStatement(sql);
                preparedStatement.setString(1, dbName.toUpperCase());
                paramResult = preparedStatement.executeQuery();
                List<String> getRightList = new ArrayList<>();
                while (paramResult.next()) {
                    String paramValue = paramResult.getString("PRIVILEGE");
                    LogUtil.writeLog("checkDbProp", "", "执行结果，paramValue=" + paramValue);
                    // A blank privilege adds its own error, and the loop then goes on to the
                    // remaining rows.
                    if (StringUtils.isBlank(paramValue)) {
                        errorParameter.add("用户权限检测，dbName= " + dbName+"("+address+")"+"不符合要求，获取到的值为空");
                    }
                    getRightList.add(paramValue.toUpperCase());
                }
                // Extra privileges are fine, and dba_sys_privs holds only direct grants, so
                // privileges held through roles do not count. For example, CREATE SESSION plus
                // CREATE VIEW against {SELECT ANY TABLE, CREATE VIEW} fails, and the message lists
                // both sides.
                if(!getRightList.containsAll(rightList)){
                    errorParameter.add("用户权限检测，dbName= " + dbName+"("+address+")"+"不符合要求，获取到的值为"+String.join(",",getRightList)+"，要求的值为："+String.join(",",rightList));
                }
            } catch (SQLException e) {
                LogUtil.writeErrorLog("checkDbProp", "checkUserRight执行sql发生异常，原因：", e);
                errorParameter.add("checkUserRight发生异常，dbName= " + dbName+"("+address+")"+"，原因："+e.getMessage());
            }
        }

        //校验当前数据库的用户角色
        private void checkUserRole(String address, Statement statement, String dbName) {
            //简单校验
            String checkUserRight = PropUtil.getProperties(InstallConstant.CHECK_DB_PROP_PATH, "checkUserRight");
            if ("0".equals(checkUserRight)) {
                return;
            }
            String sql = "select granted_role from dba_role_privs where grantee=?";
            LogUtil.writeLog("checkDbProp", "", "");
            LogUtil.writeLog("checkDbProp", "", "开始验证用户的角色,dbName=" + dbName + "，sql=" + sql);
            ResultSet paramResult = null;
            // Two acceptable role sets. Both need CONNECT and RESOURCE, plus either
            // SELECT_CATALOG_ROLE or DATAPUMP_EXP_FULL_DATABASE.
            String[] role = {"CONNECT","RESOURCE","SELECT_CATALOG_ROLE"};
            String[] role2 = {"CONNECT","RESOURCE","DATAPUMP_EXP_FULL_DATABASE"};
            List<String> roleList = Arrays.stream(role).collect(Collectors.toList());
            List<String> roleList2 = Arrays.stream(role2).collect(Collectors.toList());
            try {
                PreparedStatement preparedStatement = statement.getConnection().prepareStatement(sql);
                preparedStatement.setString(1, dbName.toUpperCase());
                paramResult = preparedStatement.executeQuery();
                List<String> getRoleList = new ArrayList<>();
                while (paramResult.next()) {
                    String paramValue = paramResult.getString("granted_role");
                    LogUtil.writeLog("checkDbProp", "", "执行结果，paramValue=" + paramValue);
                    if (StringUtils.isBlank(paramValue)) {
                        errorParameter.add("用户角色检测，dbName= " + dbName+"("+address+")"+"不符合要求，获取到的值为空");
                    }
                    // Unlike privileges, role names are kept as returned, so the containsAll
                    // comparison below is case-sensitive.
                    getRoleList.add(paramValue);
                }
                //满足任意一组角色即可
                if(!getRoleList.containsAll(roleList) && !getRoleList.containsAll(roleList2)){
                    // Holding CONNECT, RESOURCE and DATAPUMP_EXP_FULL_DATABASE passes through the
                    // second set, while CONNECT and RESOURCE alone fail. The message quotes only
                    // the first set.
                    errorParameter.add("用户角色检测，dbName= " + dbName+"("+address+")"+"不符合要求，获取到的值为"+String.join(",",getRoleList)+"，要求的值为："+String.join(",",roleList));
                }
            } catch (SQLException e) {
                // Recorded as an error rather than thrown, so the other checks continue.
                LogUtil.writeErrorLog("checkDbProp", "checkUserRole执行sql发生异常，原因：", e);
                errorParameter.add("checkRole发生异常，dbName= " + dbName+"("+address+")"+"，原因："+e.getMessage());
            }
        }

    //检测dba_tab_privs
    private void checkTabPrivs(String address, Statement statement, String dbName) {
        //简单校验
        String checkUserRight = PropUtil.getProperties(InstallConstant.CHECK_DB_PROP_PATH, "checkUserRight");
        if ("0".equals(checkUserRight)) {
            return;
        }
        // Looks for a grant on V_$DATABASE made directly to the user named after the database.
        String sql = "select grantee from dba_tab_privs where table_name='V_$DATABASE'" +
                "and grantee=?";
        LogUtil.writeLog("checkDbProp", "", "");
        LogUtil.writeLog("checkDbProp", "", "开始检测dba_tab_privs,dbName=" + dbName + "，sql=" + sql);
        ResultSet paramResult = null;
        try {
            PreparedStatement preparedStatement = statement.getConnection().prepareStatement(sql);
            preparedStatement.setString(1, dbName.toUpperCase());
            paramResult = preparedStatement.executeQuery();
            // No row means no grant, which is an error. This call consumes the first row, so the
            // loop below logs and inspects only any further rows.
            if(!paramResult.next()){
                errorParameter.add("dba_tab_privs检测，dbName= " + dbName+"("+address+")"+"不符合要求，获取到的值为空");
                return;
            }
            while (paramResult.next()) {
                String paramValue = paramResult.getString("grantee");
                LogUtil.writeLog("checkDbProp", "", "执行结果，paramValue=" + paramValue);
                if (StringUtils.isBlank(paramValue)) {
                    errorParameter.add("dba_tab_privs检测，dbName= " + dbName+"("+address+")"+"不符合要求，获取到的值为空");
                }
            }
        } catch (SQLException e) {
            // A query failure becomes an error entry and does not stop later instances.
            LogUtil.writeErrorLog("checkDbProp", "checkTabPrivs执行sql发生异常，原因：", e);
            errorParameter.add("dba_tab_privs检测异常，dbName= " + dbName+"("+address+")"+"，原因："+e.getMessage());
        }
    }
}
