/*
 * Runs a fixed set of SQL Server checks on every database instance connection supplied by
 * DatabaseDetUtil and turns each returned row into a StaticConfig result. dbCheck walks the
 * instances and opens one Statement per connection. It passes that Statement through seven private
 * check methods in a set order. Each check runs one query from PerformanceSqlServerParam and reads
 * its CHECK_RESULT column. All results are gathered into one list, and the connections are closed
 * once the walk ends, whether it succeeds or fails.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.impl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

import weaver.monitor.exception.ApiErrorCode;
import weaver.monitor.exception.ApiException;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.commondetect.service.iml.SqlServerDetector;
import weaver.monitor.rule.common.commondetect.util.DatabaseDetUtil;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.PerformanceDatabaseDetector;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.sqlparam.PerformanceSqlServerParam;

/**
 * SqlServer性能检查实现类
 */
public class PerformanceSqlServerDetector implements PerformanceDatabaseDetector {
    private static final Logger logger = Logger.getLogger(SqlServerDetector.class);

    @Override
    public List<StaticConfig> dbCheck() {
        List<StaticConfig> resultList = new ArrayList<>();
        // Each map is read for a "connection" key holding a JDBC Connection and an "address" key
        // holding a String used to label results and logs.
        List<Map<String, Object>> commandConnectionInfos = DatabaseDetUtil.getInstanceConnections();
        if(CollectionUtils.isEmpty(commandConnectionInfos)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, new Object[]{"没有查到需要检测的eteams数据库"});
        }
        // Every result is labelled with this fixed database name, not one read from the connection
        // map.
        String dbName = "eteams";

        try {
        commandConnectionInfos.forEach(map -> {
            // Starts empty so the error log still has a value if the failure happens before the
            // address is read from the map.
            String address = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                // All seven checks share this single Statement. Under JDBC, running a new query on
                // a Statement closes its previous ResultSet, so each check method must read its
                // rows to the end before returning, as they do now.
                Statement statement = connection.createStatement();

                //排序规则
                resultList.addAll(sortRuleCheck(address, dbName, statement));

                //事务隔离级别
                resultList.addAll(transactionCheck(address, dbName, statement));

                //数据库备份
                resultList.addAll(databaseBackupCheck(address, dbName, statement));

                //express版本检查
                resultList.addAll(expressCheck(address, dbName, statement));

                //数据文件增长方式检查
                resultList.addAll(dataFileExtensionCheck(address, dbName, statement));

                //日志文件增长方式检查
                resultList.addAll(logFileExtensionCheck(address, dbName, statement));

                //事务日志大小检查
                resultList.addAll(transactionLogLengthCheck(address, dbName, statement));
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("检验{}数据库实例失败", address);
                // Rethrowing stops forEach, so later instances are not checked and the partly
                // filled list is never returned. The finally block still closes the connections.
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        } finally {
            // Runs after both a full walk and an aborted one, so closing does not depend on every
            // check succeeding.
            SharedUtility.closeConnections(commandConnectionInfos);
        }
        return resultList;
    }

    /**
     * Each row of the backup query becomes one result with the row's CHECK_RESULT as its value and
     * "-" in the third field. A query that returns no rows adds nothing for this instance.
     */
    private List<StaticConfig> databaseBackupCheck(String address, String dbName, Statement statement) throws SQLException {
        List<StaticConfig> resultList = new ArrayList<>();
        ResultSet databaseBackupResult = statement.executeQuery(PerformanceSqlServerParam.DATABASE_BACKUP);
        while(databaseBackupResult.next()) {
            String value = databaseBackupResult.getString("CHECK_RESULT");
            resultList.add(new StaticConfig(address, dbName, "-", "sqlserver_db_backup", value));
        }
        return resultList;
    }

    /**
     * Uses the same row-to-result mapping as the backup check; only the query and the
     * sqlserver_transaction tag differ.
     */
    private List<StaticConfig> transactionCheck(String address, String dbName, Statement statement) throws SQLException {
        List<StaticConfig> resultList = new ArrayList<>();
        ResultSet transactionResult = statement.executeQuery(PerformanceSqlServerParam.TRANSACTION_ISOLATION);
        while(transactionResult.next()) {
            String value = transactionResult.getString("CHECK_RESULT");
            resultList.add(new StaticConfig(address, dbName, "-", "sqlserver_transaction", value));
        }
        return resultList;
    }

    /**
     * Runs first for each instance. Its rows are tagged sqlserver_sortrule.
     */
    private List<StaticConfig> sortRuleCheck(String address, String dbName, Statement statement) throws SQLException {
        List<StaticConfig> resultList = new ArrayList<>();
        ResultSet sortRuleResult = statement.executeQuery(PerformanceSqlServerParam.SORT_RULE);
        while(sortRuleResult.next()) {
            String value = sortRuleResult.getString("CHECK_RESULT");
            resultList.add(new StaticConfig(address, dbName, "-", "sqlserver_sortrule", value));
        }
        return resultList;
    }

    /**
     * Last check run on each instance. Two rows returned would give two
     * sqlserver_transactionloglength results for the same address.
     */
    private List<StaticConfig> transactionLogLengthCheck(String address, String dbName, Statement statement) throws SQLException {
        List<StaticConfig> resultList = new ArrayList<>();
        ResultSet transactionLogResult = statement.executeQuery(PerformanceSqlServerParam.TRANSACTION_LOG_LENGTH);
        while(transactionLogResult.next()) {
            String value = transactionLogResult.getString("CHECK_RESULT");
            resultList.add(new StaticConfig(address, dbName, "-", "sqlserver_transactionloglength", value));
        }
        return resultList;
    }

    /**
     * Tags each log-file growth row as sqlserver_logfile_extension. The ordering in dbCheck places
     * it right after the data-file check.
     */
    private List<StaticConfig> logFileExtensionCheck(String address, String dbName, Statement statement) throws SQLException {
        List<StaticConfig> resultList = new ArrayList<>();
        ResultSet logFileExtensionResult = statement.executeQuery(PerformanceSqlServerParam.LOG_FILE_EXTENSION);
        while(logFileExtensionResult.next()) {
            String value = logFileExtensionResult.getString("CHECK_RESULT");
            resultList.add(new StaticConfig(address, dbName, "-", "sqlserver_logfile_extension", value));
        }
        return resultList;
    }

    /**
     * Tags each data-file growth row as sqlserver_datafile_extension. The ordering in dbCheck
     * places it right before the log-file check.
     */
    private List<StaticConfig> dataFileExtensionCheck(String address, String dbName, Statement statement) throws SQLException {
        List<StaticConfig> resultList = new ArrayList<>();
        ResultSet dataFileExtensionResult = statement.executeQuery(PerformanceSqlServerParam.DATA_FILE_EXTENSION);
        while(dataFileExtensionResult.next()) {
            String value = dataFileExtensionResult.getString("CHECK_RESULT");
            resultList.add(new StaticConfig(address, dbName, "-", "sqlserver_datafile_extension", value));
        }
        return resultList;
    }

    /**
     * Runs fourth for each instance, and its result rows are tagged sqlserver_express.
     */
    private List<StaticConfig> expressCheck(String address, String dbName, Statement statement) throws SQLException {
        List<StaticConfig> resultList = new ArrayList<>();
        ResultSet expressResult = statement.executeQuery(PerformanceSqlServerParam.EXPRESS_CHECK);
        while(expressResult.next()) {
            String value = expressResult.getString("CHECK_RESULT");
            resultList.add(new StaticConfig(address, dbName, "-", "sqlserver_express", value));
        }
        return resultList;
    }

}
