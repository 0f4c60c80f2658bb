/*
 * Holds a table name and its list of structure entries so that two tables can be compared. equals
 * first requires matching names and equal list sizes, then requires that each entry on this side
 * equals some entry on the other side, in any order; hashCode uses only the name.
 */
package weaver.monitor.rule.common.syncData.entity;

import java.util.List;
import java.util.Objects;

/**
 * @title 主要用于比较表结构
 */
public class CompareTableStruInfo {
	/**
	 * Entries are matched through TableStruInfo.equals.
	 */
	private List<TableStruInfo> tableStruInfoList;
	private String tableName;

	public List<TableStruInfo> getTableStruInfoList() {
		return tableStruInfoList;
	}

	public void setTableStruInfoList(List<TableStruInfo> tableStruInfoList) {
		this.tableStruInfoList = tableStruInfoList;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		CompareTableStruInfo that = (CompareTableStruInfo) o;
		if (!Objects.equals(tableName, that.tableName)) return false;
		// A cheap length check runs before the nested search; for example, lists of 3 and 4
		// entries fail here.
		if (tableStruInfoList.size() != that.tableStruInfoList.size()) return false;
		// 每个字段结构都需在对方列表中存在（与顺序无关）
		return tableStruInfoList.stream().allMatch(tableStruInfo ->
				that.tableStruInfoList.stream().anyMatch(tableStruInfo::equals));
	}

	@Override
	public int hashCode() {
		// 字段列表与顺序无关，故只按表名计算
		return Objects.hash(tableName);
	}

	@Override
	public String toString() {
		return "CompareTableStruInfo(" +
				"tableStruInfoList=" + getTableStruInfoList() +
				", tableName=" + getTableName() +
				')';
	}
}
