/*
 * Reads two MySQL durability settings, sync_binlog and innodb_flush_log_at_trx_commit, from each
 * instance connection that DatabaseDetUtil supplies. It returns them as StaticConfig entries
 * tagged with the instance address and the connection's current catalog. dbCheck owns the
 * connections: it creates one Statement per instance, passes it to both checks in turn, and closes
 * all connections at the end.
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
import weaver.monitor.rule.common.commondetect.service.iml.MySqlDetector;
import weaver.monitor.rule.common.commondetect.util.DatabaseDetUtil;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.PerformanceDatabaseDetector;

public class PerformanceMySqlDetector implements PerformanceDatabaseDetector {
    private static final Logger logger = Logger.getLogger(MySqlDetector.class);

    @Override
    public List<StaticConfig> dbCheck() {
        List<StaticConfig> resultList = new ArrayList<>();
        // An empty or null list means there is nothing to inspect, so the call fails with an
        // ApiException before any connection handling starts.
        List<Map<String, Object>> commandConnectionInfos = DatabaseDetUtil.getInstanceConnections();
        if (CollectionUtils.isEmpty(commandConnectionInfos)) {
            throw new ApiException(ApiErrorCode.Internal.DB_INTERNAL_ERROR, new Object[]{"没有查到需要检测的eteams数据库"});
        }
        try {
        commandConnectionInfos.forEach(map -> {
            // These are initialized before the try so the error log can still print them if a
            // failure happens before they are read.
            String address = "";
            String dbName = "";
            try {
                Connection connection = (Connection) map.get("connection");
                address = (String) map.get("address");
                dbName = connection.getCatalog();
                // 日志IO写入频率执行语句
                Statement statement = connection.createStatement();
                // Both checks share one Statement, and each reads its ResultSet to the end before
                // returning, because running the next query on the same Statement closes the
                // previous ResultSet.
                resultList.addAll(checkSyncBinLog(address, dbName, statement));
                resultList.addAll(checkInnodbFlushLog(address, dbName, statement));
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("检验{}/{}数据库失败", new Object[]{address, dbName});
                // Rethrowing from the lambda stops forEach, so later instances are not checked and
                // the partial results are never returned.
                throw new RuntimeException("检验数据库发生异常", e);
            }
        });
        } finally {
            SharedUtility.closeConnections(commandConnectionInfos);
        }
        return resultList;
    }

    //检查事务日志采用策略
    private List<StaticConfig> checkSyncBinLog(String address, String dbName, Statement statement) throws SQLException
    {
        List<StaticConfig> resultList = new ArrayList<>();
        String sql = "SHOW VARIABLES WHERE variable_name IN ('sync_binlog')";
        ResultSet result = statement.executeQuery(sql);
        while (result.next()) {
            String value = result.getString("Value");
            // Each returned row adds one entry, normally just one; "-" fills the object field
            // because the setting applies to the whole instance.
            resultList.add(new StaticConfig(address, dbName, "-", "mysql_sync_binlog", value));
        }
        return resultList;
    }

    //检查Redo LOG 缓冲区写入磁盘的策略
    private List<StaticConfig> checkInnodbFlushLog(String address, String dbName, Statement statement) throws SQLException
    {
        List<StaticConfig> resultList = new ArrayList<>();
        String sql = "SHOW VARIABLES WHERE variable_name IN ('innodb_flush_log_at_trx_commit')";
        ResultSet result = statement.executeQuery(sql);
        while (result.next()) {
            String value = result.getString("Value");
            resultList.add(new StaticConfig(address, dbName, "-", "mysql_innodb_flush_log_at_trx_commit", value));
        }
        return resultList;
    }
}
