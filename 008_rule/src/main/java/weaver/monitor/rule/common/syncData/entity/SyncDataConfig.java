/*
 * Holds how a data sync selects rows: an all-rows flag, an int condition code, a row limit, a
 * custom field with its values as one string, a custom SQL text and a non flag, all as plain
 * mutable properties.
 */
package weaver.monitor.rule.common.syncData.entity;

/**
 * 同步数据配置
 *
 */
public class SyncDataConfig {
	/**
	 * Exposed as isAll/setAll, so bean tools see the property as all rather than isAll.
	 */
	private boolean isAll;
	private int term;
	/**
	 * Boxed Long, so it is null until set, unlike the primitive fields, which start at zero or
	 * false.
	 */
	private Long limitSelectSize;
	private String customFieldName;
	private String customFieldValuesString;
	private String customSql;
	private boolean non;

	public boolean isAll() {
		return isAll;
	}

	public void setAll(boolean all) {
		isAll = all;
	}

	public int getTerm() {
		return term;
	}

	public void setTerm(int term) {
		this.term = term;
	}

	public Long getLimitSelectSize() {
		return limitSelectSize;
	}

	public void setLimitSelectSize(Long limitSelectSize) {
		this.limitSelectSize = limitSelectSize;
	}

	public String getCustomFieldName() {
		return customFieldName;
	}

	public void setCustomFieldName(String customFieldName) {
		this.customFieldName = customFieldName;
	}

	public String getCustomFieldValuesString() {
		return customFieldValuesString;
	}

	public void setCustomFieldValuesString(String customFieldValuesString) {
		this.customFieldValuesString = customFieldValuesString;
	}

	public String getCustomSql() {
		return customSql;
	}

	public void setCustomSql(String customSql) {
		this.customSql = customSql;
	}

	public boolean isNon() {
		return non;
	}

	public void setNon(boolean non) {
		this.non = non;
	}

	/**
	 * Prints every field except customSql.
	 */
	@Override
	public String toString() {
		return "SyncDataConfig{" +
				"isAll=" + isAll +
				", term=" + term +
				", limitSelectSize=" + limitSelectSize +
				", customFieldName='" + customFieldName + '\'' +
				", customFieldValuesString='" + customFieldValuesString + '\'' +
				", non=" + non +
				'}';
	}
}
