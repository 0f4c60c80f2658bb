/*
 * Holds one public static string field, DATA_BETWEEN_TABLENAME, set to "_dsync_data".
 */
package weaver.monitor.rule.common.syncData.entity;

public class ConstantEntity {
	public static String DATA_BETWEEN_TABLENAME = "_dsync_data";
}
