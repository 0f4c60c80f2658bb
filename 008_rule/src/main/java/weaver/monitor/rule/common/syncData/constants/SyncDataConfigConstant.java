package weaver.monitor.rule.common.syncData.constants;

/**
 * 同步数据配置常量
 *
 */
public class SyncDataConfigConstant {
	/**
	 * 同步数据条件 无条件
	 */
	public static final int NO_TERM = 1;

	/**
	 * 同步数据条件 限定数量
	 */
	public static final int LIMIT_TERM = 2;

	/**
	 * 同步数据条件 自定义字段
	 */
	public static final int CUSTOM_FIELD_TERM = 3;

	/**
	 * 同步数据条件 自定义SQL
	 */
	public static final int CUSTOM_SQL_TERM = 4;
}
