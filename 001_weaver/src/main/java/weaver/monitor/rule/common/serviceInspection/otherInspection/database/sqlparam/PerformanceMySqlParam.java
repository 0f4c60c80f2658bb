/*
 * Holds the MySQL queries that read the sync_binlog and innodb_flush_log_at_trx_commit settings.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.database.sqlparam;

/**
 * mysql性能检测参数
 */
public class PerformanceMySqlParam {
    private PerformanceMySqlParam() {
        throw new IllegalStateException("Utility class");
    }
    /**
     * SHOW VARIABLES returns one Variable_name and Value row per matching variable.
     */
    public static final String  SYNC_BINLOG_FLAG = "SHOW VARIABLES WHERE variable_name IN ('sync_binlog')";
    public static final String  INNODB_FLUSH_LOG_FLAG = "SHOW VARIABLES WHERE variable_name IN ('innodb_flush_log_at_trx_commit')";
}
