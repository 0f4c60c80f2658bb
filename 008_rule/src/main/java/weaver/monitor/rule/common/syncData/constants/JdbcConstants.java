/*
 * Shared DbType constants. DbType.of caches one instance per lower-case name, so MYSQL here is the
 * very object DbType.mysql holds.
 */
package weaver.monitor.rule.common.syncData.constants;

import weaver.monitor.rule.common.syncData.entity.DbType;

/**
 * 数据库类型常量
 */
public class JdbcConstants {
	public static final DbType MYSQL = DbType.of("mysql");

	public static final DbType ORACLE = DbType.of("oracle");

	public static final DbType SQL_SERVER = DbType.of("sqlserver");

	public static final DbType DM = DbType.of("dm");

	/**
	 * 神通
	 */
	public static final DbType OSCAR = DbType.of("oscar");

	public static final DbType POSTGRESQL = DbType.of("postgresql");
}
