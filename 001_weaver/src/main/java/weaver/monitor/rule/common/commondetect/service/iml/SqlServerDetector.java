/*
 * Checks SQL Server databases against three rules: the server must not be an express edition, the
 * collation must match a configured value, and transaction isolation must pass a configured query.
 * The express check runs only on the eteams instance connections. The collation and isolation
 * checks run on those connections plus the e10 connections, and each failing row adds a fixed
 * message to errorParameter. The no-arg parameterDetect fetches connections through
 * DatabaseDetUtil and closes them before rethrowing on failure. The two-argument overload takes
 * caller lists and logs through the class logger. Both close all connections after the checks and
 * succeed only when errorParameter is empty.
 */
package weaver.monitor.rule.common.commondetect.service.iml;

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
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.commondetect.config.DatabaseQueryConfigLoader;
import weaver.monitor.rule.common.commondetect.response.MethodResultDTO;
import weaver.monitor.rule.common.commondetect.service.DatabaseDetector;
import weaver.monitor.rule.common.commondetect.util.DatabaseDetUtil;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.util.LoggerUtil;

public class SqlServerDetector implements DatabaseDetector {

    /**
     * Error messages from expressCheck, sortRuleCheck and transactionCheck. The parameterDetect
     * overloads read this list to choose success or failure.
     */
    List<String> errorParameter = new ArrayList<>();

    /**
     * Returned under "warning" alongside the errors. It does not affect success or failure.
     */
    List<String> warningParameter = new ArrayList<>();

    /**
     * Used only by the two-argument overload. The no-arg overload logs through LoggerUtil instead.
     */
    private static final Logger logger = weaver.monitor.log.Logger.getLogger(SqlServerDetector.class);

    public SqlServerDetector() {
    }

    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect() {
        // A null or empty result raises ApiException before any connection is queried.
        List<Map<String, Object>> eteamsConnection = DatabaseDetUtil.getInstanceConnections();
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, new Object[]{"没有查到需要检测的eteams数据库"});
        } else {
            eteamsConnection.forEach(map -> {
                String address = "";

                try {
                    Connection connection = (Connection)map.get("connection");
                    address = (String)map.get("address");
                    Statement statement = connection.createStatement();
                    this.expressCheck(address, statement);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "检验{}数据库失败", new Object[]{address});
                    // The exception ends the forEach, so the eteams connections are closed here
                    // rather than at the end of the method.
                    SharedUtility.closeConnections(eteamsConnection);
                    throw new RuntimeException("检验数据库发生异常", e);
                }

            });
            List<Map<String, Object>> e10Connection = DatabaseDetUtil.getAllDatabaseInfos();
            List<Map<String, Object>> allConnection = new ArrayList();
            allConnection.addAll(eteamsConnection);
            // The eteams connections are listed first, so they also get the collation and
            // isolation checks. The single close after the loop covers every entry.
            allConnection.addAll(e10Connection);
            allConnection.forEach((map) -> {
                String address = "";
                String dbName = "";

                try {
                    Connection connection = (Connection)map.get("connection");
                    address = (String)map.get("address");
                    // getCatalog supplies the current database name for the failure log. The two
                    // checks receive dbName, but their messages name only the address.
                    dbName = connection.getCatalog();
                    Statement statement = connection.createStatement();
                    // Both checks share one statement. This works in this order because
                    // sortRuleCheck reads all its rows before transactionCheck executes a new
                    // query, which under JDBC closes the previous result set.
                    this.sortRuleCheck(address, dbName, statement);
                    this.transactionCheck(address, dbName, statement);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "检验{}/{}数据库实例失败", new Object[]{address, dbName});
                    // This closes both the eteams and the e10 connections before rethrowing.
                    SharedUtility.closeConnections(allConnection);
                    throw new RuntimeException("检验数据库发生异常", e);
                }

            });
            SharedUtility.closeConnections(allConnection);
            Map<String, List<String>> resultMap = new HashMap<>();
            resultMap.put("error", SharedUtility.removeDuplicate(this.errorParameter));
            resultMap.put("warning", SharedUtility.removeDuplicate(this.warningParameter));
            // The result is success when no check added an error. For example, one e10 database
            // with a different collation gives buildFailed with that message under "error".
            return CollectionUtils.isEmpty(this.errorParameter) ? MethodResultDTO.buildSuccess("数据库校验通过！", resultMap) : MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);
        }
    }


    @Override
    public MethodResultDTO<Map<String, List<String>>> parameterDetect(List<Map<String, Object>> e10Connection, List<Map<String, Object>> eteamsConnection) {
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, new Object[]{"没有查到需要检测的eteams数据库"});
        } else {
            eteamsConnection.forEach(map -> {
                String address = "";

                try {
                    Connection connection = (Connection)map.get("connection");
                    address = (String)map.get("address");
                    Statement statement = connection.createStatement();
                    this.expressCheck(address, statement);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Passes the address as a placeholder argument to the class logger. The stack
                    // trace goes to standard error via printStackTrace.
                    logger.error("检验{}数据库实例失败", new Object[]{address});
                    throw new RuntimeException("检验数据库发生异常", e);
                }

            });
            List<Map<String, Object>> allConnection = new ArrayList();
            allConnection.addAll(eteamsConnection);
            // e10Connection is added without a null check, so the caller must pass a list.
            allConnection.addAll(e10Connection);
            allConnection.forEach((map) -> {
                String address = "";
                String dbName = "";

                try {
                    Connection connection = (Connection)map.get("connection");
                    address = (String)map.get("address");
                    dbName = connection.getCatalog();
                    Statement statement = connection.createStatement();
                    this.sortRuleCheck(address, dbName, statement);
                    this.transactionCheck(address, dbName, statement);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("检验{}/{}数据库失败", new Object[]{address, dbName});
                    throw new RuntimeException("检验数据库发生异常", e);
                }

            });
            SharedUtility.closeConnections(allConnection);
            Map<String, List<String>> resultMap = new HashMap<>();
            // The lists go into the result as held, without removeDuplicate. For example, two
            // connections at the same address that both fail the collation check give two
            // identical entries.
            resultMap.put("error", this.errorParameter);
            resultMap.put("warning", this.warningParameter);
            return CollectionUtils.isEmpty(this.errorParameter) ? MethodResultDTO.buildSuccess("数据库校验通过！", resultMap) : MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);
        }
    }

    /**
     * Runs the configured isolation query and reads CHECK_RESULT from each row. Any value other
     * than the pass marker adds a message requiring read committed snapshot.
     */
    private void transactionCheck(String address, String dbName, Statement statement) throws SQLException {
        String sql = DatabaseQueryConfigLoader.getConfigValue("sqlserver", "sqlserver.transaction.isolation");
        ResultSet transactionResult = statement.executeQuery(sql);

        String value;
        while(transactionResult.next()) {
            value = transactionResult.getString("CHECK_RESULT");
            if (!"检查通过".equalsIgnoreCase(value)) {
                this.errorParameter.add("数据库,SqlServer 事务隔离级别不符合要求," + address + ":SqlServer 事务隔离级别应该为 read committed snapshot");
            }
        }

    }

    /**
     * Compares each row's collation_name, without case, with the configured "collation.required"
     * value, which defaults to Chinese_PRC_CI_AS. For example, "chinese_prc_ci_as" passes, while a
     * null or different collation adds an error naming the required one.
     */
    private void sortRuleCheck(String address, String dbName, Statement statement) throws SQLException {
        String sql = DatabaseQueryConfigLoader.getConfigValue("sqlserver", "sqlserver.sort.rule");
        ResultSet sortRuleResult = statement.executeQuery(sql);

        String value;
        while(sortRuleResult.next()) {
            value = sortRuleResult.getString("collation_name");

            String requiredCollation = DatabaseQueryConfigLoader.getConfigValue("sqlserver", "collation.required", "Chinese_PRC_CI_AS");

            if (!requiredCollation.equalsIgnoreCase(value)) {
                this.errorParameter.add("数据库,SqlServer 排序规则不符合要求," + address + ":SqlServer 排序规则应该为 " + requiredCollation);
            }
        }

    }

    /**
     * Reads CHECK_RESULT from each row of the configured express query. Any non-passing row adds
     * the message that express editions are not allowed. The callers run this check only on eteams
     * connections.
     */
    private void expressCheck(String address, Statement statement) throws SQLException {
        String sql = DatabaseQueryConfigLoader.getConfigValue("sqlserver", "sqlserver.express.check");
        ResultSet expressResult = statement.executeQuery(sql);


        String value;
        while(expressResult.next()) {
            value = expressResult.getString("CHECK_RESULT");
            if (!"检查通过".equalsIgnoreCase(value)) {
                this.errorParameter.add("数据库,SqlServer EXPRESS 版本不符合要求," + address + ":SqlServer 数据库禁止使用 express 试用版本");
            }
        }

    }
}
