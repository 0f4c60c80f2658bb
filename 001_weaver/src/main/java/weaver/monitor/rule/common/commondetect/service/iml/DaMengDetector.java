/*
 * Checks DaMeng database instances against configured requirements and returns the resulting error
 * messages inside a MethodResultDTO. Each public entry point first runs the parameter query on
 * every eteams connection, then runs the character-set query on the eteams connections together
 * with the e10 ones, so eteams instances get both checks. Both private checks append to the
 * errorParameter list held on the instance, and the verdict depends only on whether that list is
 * empty. SQL text comes from DatabaseQueryConfigLoader under the dameng prefix, and connections
 * are closed through SharedUtility once the checks finish.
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

import org.springframework.util.CollectionUtils;

import weaver.monitor.exception.ApiErrorCode;
import weaver.monitor.exception.ApiException;
import weaver.monitor.rule.common.commondetect.config.DatabaseQueryConfigLoader;
import weaver.monitor.rule.common.commondetect.response.MethodResultDTO;
import weaver.monitor.rule.common.commondetect.service.DatabaseDetector;
import weaver.monitor.rule.common.commondetect.util.DatabaseDetUtil;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.util.DbNameUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

public class DaMengDetector implements DatabaseDetector {
    /**
     * Shared by both checks and both entry points; it lives as long as the detector instance, so
     * every call on one instance adds to the same list.
     */
    List<String> errorParameter = new ArrayList<>();
    List<String> warningParameter = new ArrayList<>();

    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect() {
        // Each map is expected to hold a Connection under "connection" and a String under
        // "address"; a null or empty list aborts with DB_INTERNAL_ERROR before any query runs.
        List<Map<String, Object>> eteamsConnection = DatabaseDetUtil.getInstanceConnections();
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, new Object[]{"获取eteams数据库连接失败"});
        }
        // 校验2: eteams数据库
        eteamsConnection.forEach(map -> {
            String address = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                Statement statement = connection.createStatement();
                checkArgs(address, statement);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检验{}数据库失败", address);
                // Only the eteams connections are open at this point, because the e10 ones are
                // fetched later, so only they are closed before rethrowing and stopping the whole
                // pass.
                SharedUtility.closeConnections(eteamsConnection);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        // 校验1：数据库字符集
        List<Map<String, Object>> e10Connection = DatabaseDetUtil.getAllDatabaseInfos();
        // eteams entries come first, so an eteams instance's encoding message is added after its
        // parameter messages.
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
                // A missing or empty dbName is read from the live connection so the error message
                // can still name the database.
                if (StrUtil.isEmpty(dbName)) {
                    dbName = DbNameUtil.getDatabaseName(connection);
                }
                Statement statement = connection.createStatement();
                checkDbEncoding(dbName, address, statement);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检验{}/{}数据库实例失败", address, dbName);
                // Both groups are open now, so all of them are closed before the first failure
                // ends the pass.
                SharedUtility.closeConnections(allConnection);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        // 关闭数据库连接
        SharedUtility.closeConnections(allConnection);
        Map<String, List<String>> resultMap = new HashMap<>();
        // Deduplication collapses repeated messages, for example when the same instance appears in
        // both connection lists.
        resultMap.put("error", SharedUtility.removeDuplicate(errorParameter));
        resultMap.put("warning", SharedUtility.removeDuplicate(warningParameter));
        // The raw list is tested, and deduplication never empties a non-empty list, so the verdict
        // matches the reported errors.
        if (CollectionUtils.isEmpty(errorParameter)) {
            return MethodResultDTO.buildSuccess("数据库校验通过！", resultMap);
        }
        return MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);
    }

    /**
     * @param e10Connection  e10数据库连接
     * @param eteamsConnection eteams数据库连接
     */
    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect(List<Map<String, Object>> e10Connection,
            List<Map<String, Object>> eteamsConnection) {
        // The caller supplies both lists; e10Connection may be empty but must not be null, because
        // addAll is called on it below.
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, new Object[]{"没有查到需要检测的eteams数据库"});
        }

        // 校验2: eteams数据库
        eteamsConnection.forEach(map -> {
            String address = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                Statement statement = connection.createStatement();
                checkArgs(address, statement);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检验{}数据库失败", address);
                // Unlike the no-argument variant, a failure rethrows without closing anything and
                // leaves the passed connections to the caller.
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        // 校验1：数据库字符集
        List<Map<String, Object>> allConnection = new ArrayList<>();
        allConnection.addAll(eteamsConnection);
        allConnection.addAll(e10Connection);
        allConnection.forEach(map -> {
            String address = "";
            String dbName = "";
            try {
                Connection connection = (Connection) map.get("connection");
                dbName = (String) map.get("dbName");
                if (StrUtil.isEmpty(dbName)) {
                    dbName = DbNameUtil.getDatabaseName(connection);
                }
                address = (String) map.get("address");
                Statement statement = connection.createStatement();
                checkDbEncoding(dbName, address, statement);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "检验{}/{}数据库实例失败", address, dbName);
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        // 关闭数据库连接
        SharedUtility.closeConnections(allConnection);
        Map<String, List<String>> resultMap = new HashMap<>();
        // Stored without deduplication, so an instance listed twice produces its messages twice.
        resultMap.put("error", errorParameter);
        resultMap.put("warning", warningParameter);
        if (CollectionUtils.isEmpty(errorParameter)) {
            return MethodResultDTO.buildSuccess("数据库校验通过！", resultMap);
        }
        return MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);
    }


    /**
     * 校验数据库字符集
     *
     * @param dbName  数据库名称
     * @param address 地址
     * @param st      statement
     * @throws SQLException
     */
    private void checkDbEncoding(String dbName, String address, Statement st) throws SQLException {
        // The configured query must return a DB_ENCODING column; every returned row is checked.
        String dbEncodingSql = DatabaseQueryConfigLoader.getConfigValue("dameng", "dameng.check.dbEncoding");
        ResultSet Result = st.executeQuery(dbEncodingSql);
        while (Result.next()) {
            String dbEncoding = Result.getString("DB_ENCODING");
            // The comparison ignores case, so "UTF8" passes, while "GB18030" or a null value adds
            // an error that quotes the required value from configuration.
            if (!"utf8".equalsIgnoreCase(dbEncoding)) {
                errorParameter.add("数据库,字符集配置不符合要求," + address + "/" + dbName + ":db_encoding 配置应该为 "
                        + DatabaseQueryConfigLoader.getConfigValue("dameng", "dameng.check.dbEncoding.required"));
            }
        }

    }

    /**
     * 校验eteams数据库配置参数
     *
     * @param address 地址
     * @param st      statement
     * @throws SQLException
     */
    private void checkArgs(String address, Statement st) throws SQLException {
        // The configured query must return the columns 参数名, 当前值, 要求值 and MESSAGE, one row per
        // parameter.
        String sql = DatabaseQueryConfigLoader.getConfigValue("dameng", "dameng.check.args");
        ResultSet paramResult = st.executeQuery(sql);
        while (paramResult.next()) {
            String paramName = paramResult.getString("参数名");
            String currentValue = paramResult.getString("当前值");
            String requireValue = paramResult.getString("要求值");
            String message = paramResult.getString("MESSAGE");
            // Any MESSAGE other than 符合要求, including null, counts as a failure, and the row's
            // current and required values are copied into the message.
            if (!"符合要求".equalsIgnoreCase(message)) {
                errorParameter.add("数据库,配置参数" + paramName + "(" + address + ")不符合要求，" + paramName + " 当前值："
                        + currentValue + "，要求值：" + requireValue);
            }

        }
    }

}
