/*
 * Checks MySQL server and database settings on sets of JDBC connections and collects each
 * violation as an error or warning message. Both public entries clear two shared lists. They then
 * run four server-level checks (table-name case, isolation level, sql_mode and group_concat
 * length) on the eteams connections. Next they run a character set and collation check on the
 * eteams and e10 connections together, and close the connections before building the result. Query
 * SQL and thresholds come from DatabaseQueryConfigLoader under the "mysql" section. The run counts
 * as passed only when no error message was recorded.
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

import org.springframework.stereotype.Service;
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

/**
 * MySQL数据库参数检测实现类
 * 负责检测MySQL数据库的各项配置参数是否符合要求
 */
@Service
public class MySqlDetector implements DatabaseDetector {
    /**
     * Instance fields shared by every call on this bean, so both entries are synchronized and
     * clear the lists first; the checks append to them and the result map is built from them.
     */
    List<String> errorParameter = new ArrayList<>();
    List<String> warningParameter = new ArrayList<>();

    /**
     * 检测所有MySQL数据库参数（内部自动获取连接信息）
     *
     * @return 包含错误和警告信息的检测结果
     */
    @Override
    public synchronized MethodResultDTO<Map<String, List<String>>> parameterDetect() {
        // Without these clears, a second run would also report the findings of the previous one.
        errorParameter.clear();
        warningParameter.clear();
        // 从DatabaseDetUtil中获取数据库连接信息
        List<Map<String, Object>> eteamsConnection = DatabaseDetUtil.getInstanceConnections();
        // 参数校验
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            // A null or empty eteams list stops the run before any query is sent.
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, new Object[]{"没有查到需要检测的eteams数据库"});
        }
        // Each map supplies a "connection" and an "address". If any check fails, the error is
        // logged, every eteams connection is closed and a RuntimeException is thrown, which ends
        // the loop so later connections are not checked.
        eteamsConnection.forEach(
                map -> {
                    String address = "";
                    try {
                        // 先获取map中的元素
                        Connection connection = (Connection) map.get("connection");
                        address = (String) map.get("address");
                        // One Statement is reused by the four checks, which run in this order on
                        // the same connection.
                        Statement statement = connection.createStatement();
                        lowerCaseDet(address, statement);  // LOWER_CASE_TABLE_NAMES
                        transactionDet(address, statement); // 事务隔离
                        sqlModeDet(address, statement); //sql模式
                        concatMaxLenDet(address, statement);
                    } catch (Exception e) {
                        LoggerUtil.writeErrorLog(e, "检验{}数据库失败", address);
                        SharedUtility.closeConnections(eteamsConnection);
                        // 重新抛出异常，以便被外层调用者捕获
                        throw new RuntimeException("检验数据库发生异常", e);
                    }
                }
        );
        // The e10 list is fetched only after the server-level pass. The eteams connections are
        // reused below, so the character check covers both groups.
        List<Map<String, Object>> e10Connection = DatabaseDetUtil.getAllDatabaseInfos();
        List<Map<String, Object>> allConnection = new ArrayList<>();
        allConnection.addAll(eteamsConnection);
        allConnection.addAll(e10Connection);
        allConnection.forEach(
                map -> {
                    String address = "";
                    String dbName = "";
                    try {
                        // 先获取map中的元素
                        Connection connection = (Connection) map.get("connection");
                        address = (String) map.get("address");
                        dbName = (String) map.get("dbName");
                        // When a map carries no dbName, the name is read from the connection
                        // itself so the message can still name the database.
                        if (StrUtil.isEmpty(dbName)) {
                            dbName = DbNameUtil.getDatabaseName(connection);
                        }
                        Statement statement = connection.createStatement();
                        characterSetDet(address, dbName, statement); //字符集
                    } catch (Exception e) {
                        LoggerUtil.writeErrorLog(e, "检验{}/{}数据库实例失败", address, dbName);
                        // On failure every connection in the merged list is closed, including ones
                        // not yet checked, before rethrowing.
                        SharedUtility.closeConnections(allConnection);
                        // 重新抛出异常，以便被外层调用者捕获
                        throw new RuntimeException("检验数据库发生异常", e);
                    }
                }
        );
        // 关闭所有数据库连接
        SharedUtility.closeConnections(allConnection);
        Map<String, List<String>> resultMap = new HashMap<>();
        // Both lists go through SharedUtility.removeDuplicate here, while the pass/fail decision
        // below reads the raw errorParameter.
        resultMap.put("error", SharedUtility.removeDuplicate(errorParameter));
        resultMap.put("warning", SharedUtility.removeDuplicate(warningParameter));

        // Only errors decide the outcome; the group_concat check adds warnings only, so a low
        // value alone still returns success.
        if (CollectionUtils.isEmpty(errorParameter)) {
            return MethodResultDTO.buildSuccess("数据库校验通过！", resultMap);
        } else {
            return MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);
        }
    }

    /**
     * 检测指定的MySQL数据库参数
     *
     * @param e10Connection   E10数据库连接列表
     * @param eteamsConnection Eteams数据库连接列表
     * @return 包含错误和警告信息的检测结果
     */
    @Override
    public synchronized MethodResultDTO<Map<String, List<String>>> parameterDetect(List<Map<String, Object>> e10Connection, List<Map<String, Object>> eteamsConnection) {
        // Same flow as the no-argument entry, but the caller supplies both lists instead of
        // DatabaseDetUtil.
        errorParameter.clear();
        warningParameter.clear();
        // 参数校验
        if (CollectionUtils.isEmpty(eteamsConnection)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, new Object[]{"没有查到需要检测的eteams数据库"});
        }
        eteamsConnection.forEach(
                map -> {
                    String address = "";
                    try {
                        // 先获取map中的元素
                        Connection connection = (Connection) map.get("connection");
                        address = (String) map.get("address");
                        Statement statement = connection.createStatement();
                        lowerCaseDet(address, statement);  // LOWER_CASE_TABLE_NAMES
                        transactionDet(address, statement); // 事务隔离
                        sqlModeDet(address, statement); //sql模式
                        concatMaxLenDet(address, statement);
                    } catch (Exception e) {
                        LoggerUtil.writeErrorLog(e, "检验{}数据库失败", address);
                        SharedUtility.closeConnections(eteamsConnection);
                        // The e10 list is closed too when it is given, because the run ends here
                        // and those connections would otherwise stay open.
                        if (e10Connection != null) {
                            SharedUtility.closeConnections(e10Connection);
                        }
                        // 重新抛出异常，以便被外层调用者捕获
                        throw new RuntimeException("检验数据库发生异常", e);
                    }
                }
        );
        List<Map<String, Object>> allConnection = new ArrayList<>();
        allConnection.addAll(eteamsConnection);
        allConnection.addAll(e10Connection);
        allConnection.forEach(
                map -> {
                    String address = "";
                    String dbName = "";
                    try {
                        // 先获取map中的元素
                        Connection connection = (Connection) map.get("connection");
                        address = (String) map.get("address");
                        dbName = (String) map.get("dbName");
                        if (StrUtil.isEmpty(dbName)) {
                            dbName = DbNameUtil.getDatabaseName(connection);
                        }
                        Statement statement = connection.createStatement();
                        characterSetDet(address, dbName, statement); //字符集

                    } catch (Exception e) {
                        LoggerUtil.writeErrorLog(e, "检验{}/{}数据库实例失败", address, dbName);
                        SharedUtility.closeConnections(allConnection);
                        // 重新抛出异常，以便被外层调用者捕获
                        throw new RuntimeException("检验数据库发生异常", e);
                    }
                }
        );

        // 关闭所有数据库连接
        SharedUtility.closeConnections(allConnection);

        Map<String, List<String>> resultMap = new HashMap<>();
        // These lists are copied in without removeDuplicate.
        resultMap.put("error", new ArrayList<>(errorParameter));
        // Copies keep the returned lists unchanged when a later call clears the fields.
        resultMap.put("warning", new ArrayList<>(warningParameter));

        if (CollectionUtils.isEmpty(errorParameter)) {
            return MethodResultDTO.buildSuccess("数据库校验通过！",resultMap);
        } else {
            return MethodResultDTO.buildFailed("数据库校验不通过！", resultMap);
        }
    }

    private void concatMaxLenDet(String address, Statement statement) throws SQLException {
        // 从配置文件中获取GROUP_CONCAT_MAX_LEN的查询SQL
        String sql = DatabaseQueryConfigLoader.getConfigValue("mysql", "group.concat.max.len");
        // 执行查询
        try (ResultSet groupConcatResult = statement.executeQuery(sql)) {
            // Every returned row is checked, and the threshold is looked up again for each row.
            while (groupConcatResult.next()) {
                long maxLen = groupConcatResult.getLong("@@group_concat_max_len");

                // 从配置文件中获取最小长度要求
                long minLength = Long.parseLong(DatabaseQueryConfigLoader.getConfigValue("mysql", "group.concat.min.length", "102400"));
                if (maxLen < minLength) {
                    warningParameter.add("数据库,GROUP_CONCAT_MAX_LEN 配置不符合要求," + address +
                            ":GROUP_CONCAT_MAX_LEN 配置应该大于" + minLength + "，当前值：" + maxLen);
                }
            }
        }
    }


    /**
     * 检查SQL模式
     */
    private void sqlModeDet(String address, Statement statement) throws SQLException {
        // 从配置文件中获取SQL Mode查询脚本
        String sql = DatabaseQueryConfigLoader.getConfigValue("mysql", "sql.mode");

        // 执行查询
        ResultSet sqlModeResult = statement.executeQuery(sql);
        // The whole @@sql_mode string must equal one of the ";"-separated allowed values, ignoring
        // case. Order and extra modes matter: with the defaults,
        // "NO_ENGINE_SUBSTITUTION,STRICT_TRANS_TABLES" fails, and so does
        // "STRICT_TRANS_TABLES,NO_ENGINE_SUBSTITUTION,ONLY_FULL_GROUP_BY".
        while (sqlModeResult.next()) {
            String sqlModel = sqlModeResult.getString("@@sql_mode");

            // 从配置文件中获取要求的SQL Mode值（支持按 ; 分割多个允许值）
            String requiredValues = DatabaseQueryConfigLoader.getConfigValue("mysql", "sql.mode.required.values", "STRICT_TRANS_TABLES,NO_ENGINE_SUBSTITUTION;STRICT_TRANS_TABLES");

            // 检查当前值是否在允许的值列表中
            String[] allowedModes = requiredValues.split(";");
            boolean isValid = false;
            for (String mode : allowedModes) {
                // Only the configured value is trimmed, and a null sql_mode never matches, so it
                // is reported as an error.
                if (mode.trim().equalsIgnoreCase(sqlModel)) {
                    isValid = true;
                    break;
                }
            }

            // The message turns ";" into "或" so the alternatives read as a choice.
            if (!isValid) {
                // 构建错误消息，显示允许的值
                errorParameter.add("数据库,SQL_MODE 配置不符合要求," + address + ":SQL_MODE 配置应该为 " + requiredValues.replace(";", "或"));
            }
        }
    }

    /**
     * 检查事务隔离级别
     */
    private void transactionDet(String address, Statement statement) throws SQLException {
        // Two separate queries are tried, and a SQLException from either is logged at info level
        // and treated as "variable absent". Which of the four branches below runs depends on which
        // queries returned a row.
        boolean hasTransactionIsolation = false;
        boolean hasTxIsolation = false;
        String transactionIsolation = null;
        String txIsolation = null;

        // 首先尝试从配置文件中获取第一个事务隔离级别查询脚本
        try {
            String sql1 = DatabaseQueryConfigLoader.getConfigValue("mysql", "transaction.isolation");
            ResultSet transactionIsolationResult = statement.executeQuery(sql1);
            if (transactionIsolationResult.next()) {
                // The flag is set as soon as a row exists, so a row whose value does not match the
                // required level (e.g. null) is reported as a mismatch rather than as missing.
                hasTransactionIsolation = true;
                transactionIsolation = transactionIsolationResult.getString("@@transaction_isolation");
            }
        } catch (SQLException e) {
            // 查询失败，记录日志但不抛出异常，允许继续查询第二个值
            LoggerUtil.writeInfoLog("查询 transaction_isolation 失败: {}", e.getMessage());
        }

        // 然后尝试从配置文件中获取第二个事务隔离级别查询脚本
        try {
            String sql2 = DatabaseQueryConfigLoader.getConfigValue("mysql", "transaction.isolation2");
            ResultSet txIsolationResult = statement.executeQuery(sql2);
            if (txIsolationResult.next()) {
                hasTxIsolation = true;
                txIsolation = txIsolationResult.getString("@@tx_isolation");
            }
        } catch (SQLException e) {
            // 查询失败，记录日志但不抛出异常
            LoggerUtil.writeInfoLog("查询 tx_isolation 失败: {}", e.getMessage());
        }

        // 从配置文件中获取要求的事务隔离级别
        String requiredIsolation = DatabaseQueryConfigLoader.getConfigValue("mysql", "transaction.isolation.required", "READ-COMMITTED");

        // 根据查询结果决定检查逻辑
        if (hasTransactionIsolation && hasTxIsolation) {
            // 两个值都存在，都需要检查
            if (!requiredIsolation.equalsIgnoreCase(transactionIsolation) || !requiredIsolation.equalsIgnoreCase(txIsolation)) {
                // Both present: a mismatch in either one produces a single combined error. For
                // example, transaction_isolation READ-COMMITTED with tx_isolation REPEATABLE-READ
                // fails against the default READ-COMMITTED.
                errorParameter.add("数据库,事务隔离级别配置不符合要求," + address + ":transaction_isolation 和 tx_isolation 配置都应该为 " + requiredIsolation);
            }
        } else if (hasTransactionIsolation) {
            // 只有 transaction_isolation 存在，只检查它
            if (!requiredIsolation.equalsIgnoreCase(transactionIsolation)) {
                // Only transaction_isolation returned a row; tx_isolation is ignored.
                errorParameter.add("数据库,TRANSACTION_ISOLATION 配置不符合要求," + address + ":TRANSACTION_ISOLATION 配置应该为 " + requiredIsolation);
            }
        } else if (hasTxIsolation) {
            // 只有 tx_isolation 存在，只检查它
            if (!requiredIsolation.equalsIgnoreCase(txIsolation)) {
                // Only tx_isolation returned a row; transaction_isolation is ignored.
                errorParameter.add("数据库,TX_ISOLATION 配置不符合要求," + address + ":TX_ISOLATION 配置应该为 " + requiredIsolation);
            }
        } else {
            // 两个值都不存在，报错
            errorParameter.add("数据库,事务隔离级别配置缺失," + address + ":未找到 transaction_isolation 或 tx_isolation 配置");
        }
    }

    /**
     * 检查数据库字符集和排序规则
     */
    private void characterSetDet(String address, String dbName, Statement statement) throws SQLException {
        // 查询默认字符集和排序规则
        String sql = DatabaseQueryConfigLoader.getConfigValue("mysql", "default.character");

        // Each row's charset and collation are checked independently against comma-separated
        // allowed lists, ignoring case. With the defaults, utf8mb4 and utf8mb4_general_ci produce
        // two errors, each tagged with address/dbName.
        ResultSet characterSetResult = statement.executeQuery(sql);
        while (characterSetResult.next()) {
            String defaultCharacterSetName = characterSetResult.getString("default_character_set_name");
            String defaultCollationName = characterSetResult.getString("default_collation_name");

            // Allowed charsets default to "utf8,utf8mb3"; entries are trimmed before comparison.
            String[] allowedCharsets = DatabaseQueryConfigLoader.getConfigValue("mysql", "charset.required.values", "utf8,utf8mb3").split(",");
            boolean isCharsetValid = false;
            for (String charset : allowedCharsets) {
                if (charset.trim().equalsIgnoreCase(defaultCharacterSetName)) {
                    isCharsetValid = true;
                    break;
                }
            }

            if (!isCharsetValid) {
                // The message quotes the raw configured list, commas included.
                errorParameter.add("数据库,字符集配置不符合要求," + address + "/" + dbName + ":default_character_set_name 配置应该为 " + DatabaseQueryConfigLoader.getConfigValue("mysql", "charset.required.values", "utf8,utf8mb3"));
            }

            // 检查字符集排序规则
            String[] allowedCollations = DatabaseQueryConfigLoader.getConfigValue("mysql", "collation.required.values", "utf8_general_ci,utf8mb3_general_ci").split(",");
            // Collations default to "utf8_general_ci,utf8mb3_general_ci" and are matched the same
            // way as charsets.
            boolean isCollationValid = false;
            for (String collation : allowedCollations) {
                if (collation.trim().equalsIgnoreCase(defaultCollationName)) {
                    isCollationValid = true;
                    break;
                }
            }

            if (!isCollationValid) {
                errorParameter.add("数据库,排序规则配置不符合要求," + address + "/" + dbName + ":default_collation_name 配置应该为 " + DatabaseQueryConfigLoader.getConfigValue("mysql", "collation.required.values", "utf8_general_ci,utf8mb3_general_ci"));
            }
        }
    }

    /**
     * 检查表名大小写敏感性
     */
    private void lowerCaseDet(String address, Statement statement) throws SQLException {
        // 从配置文件中获取LOWER_CASE_TABLE_NAMES的查询脚本
        String sql = DatabaseQueryConfigLoader.getConfigValue("mysql", "lower.case.table.names");

        // 执行查询
        ResultSet lowerCaseResult = statement.executeQuery(sql);
        // Only the exact value "1" passes; 0, 2 or null each add an error for this address.
        while (lowerCaseResult.next()) {
            String defaultCase = lowerCaseResult.getString("@@lower_case_table_names");

            // 检查当前值是否为 1
            if (!"1".equalsIgnoreCase(defaultCase)) {
                errorParameter.add("数据库,LOWER_CASE_TABLE_NAMES 配置不符合要求," + address + ":lower_case_table_names 配置应该为 1");
            }
        }
    }

}
