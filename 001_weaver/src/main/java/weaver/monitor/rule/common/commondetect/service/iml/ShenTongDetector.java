/*
 * Checks a ShenTong database's configuration and reports which settings fail. First, a configured
 * parameter query runs on each eteams instance connection. Then an encoding query runs on those
 * connections plus the e10 database connections. Each failing row appends a message to
 * errorParameter, which both parameterDetect overloads read after closing every connection. Both
 * return success only when that list is empty, with the error and warning lists under the keys
 * "error" and "warning". A failure on any one connection is logged and rethrown as a
 * RuntimeException, which ends the whole run.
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

public class ShenTongDetector implements DatabaseDetector{
    /**
     * Findings that checkArgs and checkDbEncoding append to. The parameterDetect overloads read
     * these instance fields to build the result, so one run's checks share them.
     */
    List<String> errorParameter = new ArrayList();
    List<String> warningParameter = new ArrayList();

    public ShenTongDetector() {
    }

    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect() {
        // Each map must carry a "connection" and an "address". A null or empty list raises
        // ApiException before any query runs.
        List<Map<String, Object>> eteamsConnection = DatabaseDetUtil.getInstanceConnections();
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, new Object[]{"获取eteams数据库连接失败"});
        } else {
            eteamsConnection.forEach((map) -> {
                String address = "";

                try {
                    Connection connection = (Connection)map.get("connection");
                    address = (String)map.get("address");
                    // The try-with-resources closes only the statement. The connection stays open
                    // for the encoding pass below.
                    try (Statement statement = connection.createStatement()) {
                        this.checkArgs(address, statement);
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "检验{}数据库失败", new Object[]{address});
                    // The forEach stops at the first exception. The eteams connections are closed
                    // here because the close after both passes is never reached.
                    SharedUtility.closeConnections(eteamsConnection);
                    throw new RuntimeException("检验数据库发生异常", e);
                }

            });
            // The eteams connections come first and get the encoding check too. Every connection
            // gathered here is closed once, after the loop.
            List<Map<String, Object>> e10Connection = DatabaseDetUtil.getAllDatabaseInfos();
            List<Map<String, Object>> allConnection = new ArrayList();
            allConnection.addAll(eteamsConnection);
            allConnection.addAll(e10Connection);
            allConnection.forEach((map) -> {
                String address = "";
                String dbName = "";

                try {
                    Connection connection = (Connection)map.get("connection");
                    address = (String)map.get("address");
                    dbName = (String)map.get("dbName");
                    // Maps without a "dbName" get the name from the connection, so error messages
                    // still read address/dbName.
                    if (StrUtil.isEmpty(dbName)) {
                        dbName = DbNameUtil.getDatabaseName(connection);
                    }

                    try (Statement statement = connection.createStatement()) {
                        this.checkDbEncoding(dbName, address, statement);
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "检验{}/{}数据库实例失败", new Object[]{address, dbName});
                    // This closes the e10 connections as well as the eteams ones before the
                    // exception leaves the loop.
                    SharedUtility.closeConnections(allConnection);
                    throw new RuntimeException("检验数据库发生异常", e);
                }

            });
            SharedUtility.closeConnections(allConnection);
            Map<String, List<String>> resultMap = new HashMap();
            resultMap.put("error", SharedUtility.removeDuplicate(this.errorParameter));
            resultMap.put("warning", SharedUtility.removeDuplicate(this.warningParameter));
            // The outcome depends only on errorParameter, so warnings never make the check fail.
            // For example, one host reporting GBK encoding gives buildFailed with that single
            // message under "error".
            return CollectionUtils.isEmpty(this.errorParameter) ? MethodResultDTO.buildSuccess("数据库校验通过！", resultMap) : MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);
        }
    }

    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect(List<Map<String, Object>> e10Connection, List<Map<String, Object>> eteamsConnection) {
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, new Object[]{"获取eteams数据库连接失败"});
        } else {
            eteamsConnection.forEach((map) -> {
                String address = "";

                try {
                    Connection connection = (Connection)map.get("connection");
                    address = (String)map.get("address");
                    Statement statement = connection.createStatement();
                    this.checkArgs(address, statement);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "检验{}数据库失败", new Object[]{address});
                    throw new RuntimeException("检验数据库发生异常", e);
                }

            });
            List<Map<String, Object>> allConnection = new ArrayList();
            allConnection.addAll(eteamsConnection);
            allConnection.addAll(e10Connection);
            allConnection.forEach((map) -> {
                String address = "";
                String dbName = "";

                try {
                    Connection connection = (Connection)map.get("connection");
                    address = (String)map.get("address");
                    dbName = (String)map.get("dbName");
                    if (StrUtil.isEmpty(dbName)) {
                        dbName = DbNameUtil.getDatabaseName(connection);
                    }

                    Statement statement = connection.createStatement();
                    this.checkDbEncoding(dbName, address, statement);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "检验{}/{}数据库实例失败", new Object[]{address, dbName});
                    throw new RuntimeException("检验数据库发生异常", e);
                }

            });
            SharedUtility.closeConnections(allConnection);
            Map<String, List<String>> resultMap = new HashMap();
            resultMap.put("error", SharedUtility.removeDuplicate(this.errorParameter));
            resultMap.put("warning", SharedUtility.removeDuplicate(this.warningParameter));
            return CollectionUtils.isEmpty(this.errorParameter) ? MethodResultDTO.buildSuccess("数据库校验通过！", resultMap) : MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);
        }
    }


    /**
     * Reads DB_ENCODING from every row of the configured query. Any value other than "utf8",
     * compared without case, adds an error naming address/dbName and the value configured as
     * required. For example, "UTF8" passes, while "GBK" or a null value fails.
     */
    private void checkDbEncoding(String dbName, String address, Statement statement) throws SQLException {
        String dbEncodingSql = DatabaseQueryConfigLoader.getConfigValue("shentong", "shentong.check.dbEncoding");
        ResultSet dbEncodingResult = statement.executeQuery(dbEncodingSql);

        String dbEncoding;
        while(dbEncodingResult.next()) {
            dbEncoding = dbEncodingResult.getString("DB_ENCODING");
            if (!"utf8".equalsIgnoreCase(dbEncoding)) {
                this.errorParameter.add("数据库,字符集配置不符合要求," + address + "/" + dbName + ":db_encoding 配置应该为 " + DatabaseQueryConfigLoader.getConfigValue("shentong", "shentong.check.dbEncoding.required"));
            }
        }

    }

    /**
     * Runs the configured SQL through execute and then getResultSet, so that SQL's first result
     * must be a row set. Each row gives a parameter name, its current and required values, and
     * MESSAGE. Unless MESSAGE equals the pass marker, compared without case, an error quoting all
     * three values and the address is added. A null MESSAGE also counts as a failure.
     */
    private void checkArgs(String address, Statement statement) throws SQLException {
        String sql = DatabaseQueryConfigLoader.getConfigValue("shentong", "shentong.check.args");
        statement.execute(sql);
        ResultSet paramResult = statement.getResultSet();

        String paramName;
        while(paramResult.next()) {
            paramName = paramResult.getString("参数名");
            String currentValue = paramResult.getString("当前值");
            String requireValue = paramResult.getString("要求值");
            String message = paramResult.getString("MESSAGE");
            if (!"符合要求".equalsIgnoreCase(message)) {
                this.errorParameter.add("数据库,配置参数" + paramName + "(" + address + ")不符合要求，" + paramName + " 当前值：" + currentValue + "，要求值：" + requireValue);
            }
        }

    }
}
