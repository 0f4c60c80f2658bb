/*
 * Holds SQL Server queries run against the current database (db_name()) that each return a
 * CHECK_RESULT column of '检查通过' (passed) or '检查不通过' (failed), apart from SORT_RULE, which returns
 * the raw collation name. The backup check counts full backups (type 'D') finished in the last
 * three days; with none, sum(1) is NULL, the cnt >= 1 test is not true, and the check fails. The
 * log-size check turns used 8 KB pages into MB by dividing by 8 * 16.0 = 128, so 12800 pages give
 * 100 MB, and it passes below 102400 MB.
 */
package weaver.monitor.rule.common.commondetect.constant.database;

/**
 * Memory needs at least 17179869184 bytes (16 × 1024³), CPUs at least 8, and the data and log file
 * checks pass only when no file of that type grows by percentage.
 */
public class SqlServerParam {

	/**
	 * Throws so the class serves only as a constants holder and is never instantiated.
	 */
	private SqlServerParam() {
		throw new IllegalStateException("Utility class");
	}

	//-----配置项-----
	/**
	 * 排序规则
	 */
	public static final String SORT_RULE = "select convert(varchar, collation_name) CHECK_RESULT\n" +
			"from sys.databases\n" +
			"where name = db_name()";

	/**
	 * Unlike SORT_RULE it compares the collation with Chinese_PRC_CI_AS and returns only the
	 * verdict, so any other collation, even a close variant, fails.
	 */
	public static final String COLLATION_NAME = "select case\n" +
			"           when collation_name = 'Chinese_PRC_CI_AS' then '检查通过'\n" +
			"           else '检查不通过' end CHECK_RESULT\n" +
			"from sys.databases\n" +
			"where name = db_name()";


	/**
	 * 是否读提交快照开启 1
	 */
	public static final String TRANSACTION_ISOLATION = "select case\n" +
			"           when is_read_committed_snapshot_on = 1 then '检查通过'\n" +
			"           else '检查不通过' end CHECK_RESULT\n" +
			"from sys.databases\n" +
			"where name = db_name()";

	/**
	 * 数据库备份 must have
	 */
	public static final String DATABASE_BACKUP = "select case when cnt >= 1 then '检查通过' else '检查不通过' end CHECK_RESULT\n" +
			"from (SELECT sum(1) cnt, MAX(backup_finish_date) backupdate\n" +
			"      FROM msdb.dbo.backupmediafamily\n" +
			"               INNER JOIN msdb.dbo.backupset\n" +
			"                          ON msdb.dbo.backupmediafamily.media_set_id = msdb.dbo.backupset.media_set_id\n" +
			"      WHERE msdb.dbo.backupset.type = 'D'\n" +
			"        and backup_finish_date >= GETDATE() - 3\n" +
			"        and database_name = db_name()) a";
	/**
	 * EXPRESS 版本检测
	 */
	public static final String EXPRESS_CHECK = "select case\n" +
			"           when versions not like '%express%' then '检查通过'\n" +
			"           else '检查不通过'\n" +
			"           end CHECK_RESULT\n" +
			"from (SELECT 'version check' item, lower(convert(varchar, SERVERPROPERTY('Edition'))) AS versions) a";
	/**
	 * 数据文件属性 非百分比
	 */
	public static final String DATA_FILE_EXTENSION = "select case\n" +
			"           when cnt = 0 then '检查通过'\n" +
			"           else '检查不通过' end CHECK_RESULT\n" +
			"from (select sum(case when is_percent_growth = 1 then 1 else 0 end) as cnt\n" +
			"      from sys.database_files\n" +
			"      where type_desc = 'ROWS') a";
	/**
	 * 日志文件属性非百分比
	 */
	public static final String LOG_FILE_EXTENSION = "select case\n" +
			"           when cnt = 0 then '检查通过'\n" +
			"           else '检查不通过' end CHECK_RESULT\n" +
			"from (select sum(case when is_percent_growth = 1 then 1 else 0 end) as cnt\n" +
			"      from sys.database_files\n" +
			"      where type_desc = 'LOG') a";

	/**
	 * 事务日志大小 100GB = 100 *1024 = 102400MB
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
	 * 内存大小 16GB
	 */
	public static final String MEMORY_CHECK = "select case\n" +
			"           when total_physical_memory_kb * 1024 >= 17179869184 then '检查通过'\n" +
			"           else '检查不通过' end CHECK_RESULT\n" +
			"from sys.dm_os_sys_memory";
	/**
	 * CPU核数检查 8
	 */
	public static final String CPU_CHECK = "select case\n" +
			"           when cpu_count >= 8 then '检查通过'\n" +
			"           else '检查不通过' end CHECK_RESULT\n" +
			"from sys.dm_os_sys_info";

}
