/*
 * Holds Oracle queries that test the instance against sizing rules and return '检查通过' (passed) or
 * '检查不通过' (failed); two of them also return a note with the current value. The redo check joins
 * v$logfile to v$log and takes the smallest log group size, so one undersized group fails the
 * whole check. The memory target check sums memory_target and sga_target and needs strictly more
 * than 12884901888 bytes (12 × 1024³), so exactly 12G fails. Physical memory is rounded to whole
 * GiB before the > 31 test, so 31.6 GiB rounds to 32 and passes.
 */
package weaver.monitor.rule.common.commondetect.constant.database;

/**
 * Exposes only constants; every check string is a complete statement that the caller runs as is.
 */
public class OracleParam {
	/**
	 * Throws so the class is never instantiated, even when the private constructor is reached by
	 * reflection.
	 */
	private OracleParam() {
		throw new IllegalStateException("Utility class");
	}
	/**
	 * 数据库字符集
	 */
	public static final String DEFAULT_CHARACTER_CHECK = "SELECT VALUE\n" +
			"from nls_database_parameters\n" +
			"where PARAMETER = 'NLS_CHARACTERSET'";

	/**
	 * 每个日志512M
	 */
	public static final String ONLINE_REDO_CHECK = "select case\n" +
			"           when sizemb >= 512 then\n" +
			"               '检查通过'\n" +
			"           else\n" +
			"               '检查不通过'\n" +
			"           end sizemb_info\n" +
			"from (select min(sizemb) sizemb\n" +
			"      from (SELECT b.bytes / 1024 / 1024 sizemb\n" +
			"            from v$logfile a,\n" +
			"                 v$log b\n" +
			"            where a.group# = b.group#) a)";

	/**
	 * 最大进程数 3000
	 */
	public static final String PROCESSES_CHECK = "select case\n" +
			"           when value >= 3000 then\n" +
			"               '检查通过'\n" +
			"           else\n" +
			"               '检查不通过'\n" +
			"           end                                         check_result,\n" +
			"       concat('PROCESSES 设置偏小,当前配置:::', value) check_value\n" +
			"from (select sum(value) value\n" +
			"      from v$parameter a\n" +
			"      where lower(a.name) in ('processes'))";

	/**
	 * 固化内存12G
	 */
	public static final String SGA_TARGET_CHECK = "select case\n" +
			"           when value > 12884901888 then\n" +
			"               '检查通过'\n" +
			"           else\n" +
			"               '检查不通过'\n" +
			"           end para_info\n" +
			"from (select sum(value) value\n" +
			"      from v$parameter a\n" +
			"      where lower(a.name) in ('memory_target', 'sga_target'))";

	/**
	 * CPU核数16
	 */
	public static final String CPUS_CHECK = "select case\n" +
			"           when value >= 16 then\n" +
			"               '检查通过'\n" +
			"           else\n" +
			"               '检查不通过'\n" +
			"           end                                  check_result,\n" +
			"       concat('CPUS 配置偏小,当前配置:', value) check_value\n" +
			"from (select stat_name, value from v$osstat where stat_name = 'NUM_CPUS') a";

	/**
	 * Memory大小32
	 */
	public static final String MEMORY_CHECK = "select case\n" +
			"           when value > 31 then\n" +
			"               '检查通过'\n" +
			"           else\n" +
			"               '检查不通过'\n" +
			"           end                                                         check_result,\n" +
			"       concat('数据库OS MEMORY小于推荐设置,当前配置:', value || 'G') check_value\n" +
			"from (select stat_name, round(value / 1024 / 1024 / 1024) value\n" +
			"      from v$osstat\n" +
			"      where stat_name = 'PHYSICAL_MEMORY_BYTES') a";

	/**
	 * Returns the raw version string with no pass or fail verdict, so any comparison is up to the
	 * caller.
	 */
	public static final String VERSION_CHECK = "SELECT version FROM v$instance";

}
