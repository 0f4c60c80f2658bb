/*
 * Holds the SQL Server queries used by the performance checks. Each yields a CHECK_RESULT column;
 * except in SORT_RULE, that column holds a pass ('检查通过') or fail ('检查不通过') verdict worked out
 * inside the query. All except EXPRESS_CHECK, MEMORY_CHECK and CPU_CHECK are scoped to the
 * connection's current database.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.database.sqlparam;

/**
 * sqlserver性能检测参数
 */
public class PerformanceSqlServerParam {

    /**
     * Throwing here means the holder cannot be instantiated even through reflection.
     */
    private PerformanceSqlServerParam() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * convert(varchar, ...) without a length keeps at most 30 characters of the collation name.
     */
    public static final String SORT_RULE = "select convert(varchar, collation_name) CHECK_RESULT\n" +
            "from sys.databases\n" +
            "where name = db_name()";
    /**
     * Uses the same filter as SORT_RULE, but turns the collation into a verdict that passes only
     * for Chinese_PRC_CI_AS.
     */
    public static final String COLLATION_NAME = "select case\n" +
            "           when collation_name = 'Chinese_PRC_CI_AS' then '检查通过'\n" +
            "           else '检查不通过' end CHECK_RESULT\n" +
            "from sys.databases\n" +
            "where name = db_name()";
    public static final String TRANSACTION_ISOLATION = "select case\n" +
            "           when is_read_committed_snapshot_on = 1 then '检查通过'\n" +
            "           else '检查不通过' end CHECK_RESULT\n" +
            "from sys.databases\n" +
            "where name = db_name()";
    /**
     * GETDATE() - 3 reaches back three days. If no full ('D') backup matches, sum(1) is NULL and
     * NULL >= 1 is not true, so the result is a fail verdict rather than no row.
     */
    public static final String DATABASE_BACKUP = "select case when cnt >= 1 then '检查通过' else '检查不通过' end CHECK_RESULT\n" +
            "from (SELECT sum(1) cnt, MAX(backup_finish_date) backupdate\n" +
            "      FROM msdb.dbo.backupmediafamily\n" +
            "               INNER JOIN msdb.dbo.backupset\n" +
            "                          ON msdb.dbo.backupmediafamily.media_set_id = msdb.dbo.backupset.media_set_id\n" +
            "      WHERE msdb.dbo.backupset.type = 'D'\n" +
            "        and backup_finish_date >= GETDATE() - 3\n" +
            "        and database_name = db_name()) a";
    public static final String EXPRESS_CHECK = "select case\n" +
            "           when versions not like '%express%' then '检查通过'\n" +
            "           else '检查不通过'\n" +
            "           end CHECK_RESULT\n" +
            "from (SELECT 'version check' item, lower(convert(varchar, SERVERPROPERTY('Edition'))) AS versions) a";
    /**
     * A file counts when its growth is set as a percentage. If no ROWS file exists, the sum is
     * NULL, cnt = 0 is not true, and the verdict is a fail.
     */
    public static final String DATA_FILE_EXTENSION = "select case\n" +
            "           when cnt = 0 then '检查通过'\n" +
            "           else '检查不通过' end CHECK_RESULT\n" +
            "from (select sum(case when is_percent_growth = 1 then 1 else 0 end) as cnt\n" +
            "      from sys.database_files\n" +
            "      where type_desc = 'ROWS') a";

    public static final String LOG_FILE_EXTENSION = "select case\n" +
            "           when cnt = 0 then '检查通过'\n" +
            "           else '检查不通过' end CHECK_RESULT\n" +
            "from (select sum(case when is_percent_growth = 1 then 1 else 0 end) as cnt\n" +
            "      from sys.database_files\n" +
            "      where type_desc = 'LOG') a";
    /**
     * fileproperty 'SpaceUsed' counts 8 KB pages, so dividing by 8 * 16.0 = 128 gives megabytes.
     * The 102400 MB limit is 100 GB; for example, 1,280,000 used pages give 10000.0 MB and pass.
     */
    public static final String TRANSACTION_LOG_LENGTH = "select case when spaceusermb < 102400 then '检查通过' else '检查不通过' end CHECK_RESULT,\n" +
            "       '当前事务日志大小=' + convert(varchar, spaceusermb) + 'M',\n" +
            "       getdate()\n" +
            "from (SELECT cast(a.[size] * 1.0 / 128 as decimal(12, 1))                           AS fileseizemb,\n" +
            "             CAST(fileproperty(s.name, 'SpaceUsed') / (8 * 16.0) AS DECIMAL(12, 1)) AS spaceusermb\n" +
            "      FROM sys.database_files a\n" +
            "               INNER JOIN sys.sysfiles AS s ON a.[file_id] = s.fileid\n" +
            "               LEFT JOIN sys.dm_db_file_space_usage b ON a.[file_id] = b.[file_id]\n" +
            "      where type_desc = 'LOG') A;";
    /**
     * Multiplying the kilobyte figure by 1024 gives bytes. The threshold 17179869184 equals 16 ×
     * 1024³, so machines with at least 16 GB of physical memory pass.
     */
    public static final String MEMORY_CHECK = "select case\n" +
            "           when total_physical_memory_kb * 1024 >= 17179869184 then '检查通过'\n" +
            "           else '检查不通过' end CHECK_RESULT\n" +
            "from sys.dm_os_sys_memory";
    /**
     * Passes when the server reports eight or more logical CPUs.
     */
    public static final String CPU_CHECK = "select case\n" +
            "           when cpu_count >= 8 then '检查通过'\n" +
            "           else '检查不通过' end CHECK_RESULT\n" +
            "from sys.dm_os_sys_info";
}
