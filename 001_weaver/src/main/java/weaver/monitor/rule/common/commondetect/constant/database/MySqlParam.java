/*
 * Holds MySQL queries that each read one setting of the current schema or server: default charset
 * and collation, table-name case handling, isolation level, SQL mode and the GROUP_CONCAT length
 * limit.
 */
package weaver.monitor.rule.common.commondetect.constant.database;

public class MySqlParam {
	private MySqlParam() {
		throw new IllegalStateException("Utility class");
	}
	public static final String DEFAULT_CHARACTER = "SELECT default_character_set_name, default_collation_name\n" +
			"FROM information_schema.schemata\n" +
			"WHERE schema_name = DATABASE()";
	public static final String LOWER_CASE_TABLE_NAMES = "SELECT @@lower_case_table_names";
	public static final String TRANSACTION_ISOLATION = "SELECT @@transaction_isolation FROM DUAL";
	public static final String TRANSACTION_ISOLATION2 = "SELECT @@tx_isolation FROM DUAL";
	public static final String SQL_MODE = "SELECT @@sql_mode";
	public static final String GROUP_CONCAT_MAX_LEN = "SELECT @@group_concat_max_len";
}
