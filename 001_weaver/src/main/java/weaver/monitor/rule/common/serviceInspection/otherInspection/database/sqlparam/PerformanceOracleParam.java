/*
 * Holds the Oracle queries for the performance checks. They cover automatic maintenance task
 * status, expiry of users whose name contains ECOLOGY, tablespace usage, fast recovery area usage
 * and key instance parameters. Unlike the SQL Server set, these return raw figures rather than a
 * verdict column, so any pass or fail has to be decided by the code that reads them.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.database.sqlparam;

/**
 * Oracle性能检查参数
 */
public class PerformanceOracleParam {
    private PerformanceOracleParam() {
        throw new IllegalStateException("Utility class");
    }
    /**
     * Each of these three returns the status row of one named autotask client. A client that is
     * not registered yields no rows.
     */
    public static final String  DBA_AUTOTASK_AUTO_OPTIMIZER_STATS_COLLECTION = "select client_name,status from dba_autotask_client WHERE CLIENT_NAME = 'auto optimizer stats collection';";
    public static final String  DBA_AUTOTASK_SQL_TUNING_ADVISOR = "select client_name,status from dba_autotask_client WHERE CLIENT_NAME = 'sql tuning advisor';";
    public static final String  DBA_AUTOTASK_AUTO_SPACE_ADVISOR = "select client_name,status from dba_autotask_client WHERE CLIENT_NAME = 'auto space advisor';";
    /**
     * Matches any user name containing "ecology" in any case. The day count is truncated, so an
     * expiry 10.7 days away reads as 10 days.
     */
    public static final String  DBA_USER_EXPIRY_DATE = "SELECT\n" +
            "\tsysdate,\n" +
            "\tusername,\n" +
            "\texpiry_DATE,\n" +
            "\tCASE\n" +
            "\t\tWHEN expiry_date IS NULL THEN 'ECOLOGY用户没有设置过期时间'\n" +
            "\t\tELSE (';ECOLOGY用户设置过期时间:::' || expiry_date || '将在 ' || trunc(EXPIRY_DATE-sysdate)|| ' 天后过期')\n" +
            "\tEND expiry_date_info\n" +
            "FROM\n" +
            "\tdba_users\n" +
            "WHERE\n" +
            "\tlower(username) LIKE '%' || lower('ECOLOGY')|| '%';";
    /**
     * Sizes are bytes divided by 1024³ and rounded to whole GB, and maxbytes counts autoextensible
     * files at their maximum size. For example, 10 GB allocated, 2 GB free and a 32 GB maximum
     * give 8 GB used, 32 - 10 + 2 = 24 GB total free, and usage of 8 / 32 × 100 = 25.00. The join
     * drops any tablespace with no dba_free_space row. Rows are sorted by used space over
     * allocated space, not over the maximum.
     */
    public static final String  DBA_TABLE_SPACE = "SELECT\n" +
            "\ta.tablespace_name \"ECOLOGY\",\n" +
            "\tcnt,\n" +
            "\tround(a.bytes / 1024 / 1024 / 1024) \"分配大小(GB)\",\n" +
            "\tround((a.bytes - b.bytes) / 1024 / 1024 / 1024) \"已使用空间(GB)\",\n" +
            "\tround((maxbytes-a.bytes + b.bytes) / 1024 / 1024 / 1024) \"总空闲空间(GB)\",\n" +
            "\tround(((a.bytes - b.bytes) / a.maxbytes) * 100, 2) \"已使用使用比\"\n" +
            "FROM\n" +
            "\t(\n" +
            "\tSELECT\n" +
            "\t\ttablespace_name,\n" +
            "\t\tsum(bytes) bytes,\n" +
            "\t\tcount(1) cnt,\n" +
            "\t\tround(sum(CASE WHEN AUTOEXTENSIBLE = 'YES' THEN MAXBYTES ELSE BYTES END )) maxbytes\n" +
            "\tFROM\n" +
            "\t\tdba_data_files\n" +
            "\tGROUP BY\n" +
            "\t\ttablespace_name) a,\n" +
            "\t(\n" +
            "\tSELECT\n" +
            "\t\ttablespace_name,\n" +
            "\t\tsum(bytes) bytes,\n" +
            "\t\tmax(bytes) largest\n" +
            "\tFROM\n" +
            "\t\tdba_free_space\n" +
            "\tGROUP BY\n" +
            "\t\ttablespace_name) b\n" +
            "WHERE\n" +
            "\ta.tablespace_name = b.tablespace_name\n" +
            "ORDER BY\n" +
            "\t((a.bytes - b.bytes) / a.bytes) DESC ;";
    /**
     * used_percent is a fraction rounded to two places, not a percentage; for example, 45% used
     * reads as 0.45.
     */
    public static final String  DBA_FRA = "SELECT\n" +
            "\tsubstr(name, 1, 30) name,\n" +
            "\tspace_limit / 1024 / 1024 / 1024 AS quota,\n" +
            "\tspace_used / 1024 / 1024 / 1024 AS used,\n" +
            "\tround(space_used / space_limit, 2) used_percent,\n" +
            "\tspace_reclaimable / 1024 / 1024 / 1024 AS reclaimable\n" +
            "FROM\n" +
            "\tv$recovery_file_dest ;";

    /**
     * Returns one row for each of the five listed parameters that exists, sorted by name, with the
     * value as Oracle displays it.
     */
    public static final String DBA_KEY_PARAM = "SELECT\n" +
            "\tname,\n" +
            "\tDISPLAY_VALUE\n" +
            "FROM\n" +
            "\tv$parameter\n" +
            "WHERE\n" +
            "\tlower(name) IN ('processes', 'sga_target', 'pga_aggregate_target', 'open_cursors', 'session_cached_cursors')\n" +
            "ORDER BY\n" +
            "\tname;";
}
