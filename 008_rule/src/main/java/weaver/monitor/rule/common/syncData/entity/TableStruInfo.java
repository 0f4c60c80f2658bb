/*
 * One column of a table definition. equals and hashCode cover five structural fields, so sets or
 * maps of these find the columns whose definitions differ.
 */
package weaver.monitor.rule.common.syncData.entity;

import java.util.Objects;

/**
 * 表字段结构
 * <p>
 * Two columns are the same structure when field, type, default, nullability and key match;
 * beforeField (the column an added column follows) is not part of it.
 */
public class TableStruInfo {
	/**
	 * 字段名
	 */
	private String field;
	/**
	 * 字段类型
	 */
	private String type;
	/**
	 * 默认值
	 */
	private String defauleValue;
	/**
	 * 是否可为空
	 */
	private String isNull;
	/**
	 * 键类型，主键为 PRI
	 */
	private String kye = "";
	/**
	 * 前一个字段
	 */
	private String beforeField;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDefauleValue() {
		return defauleValue;
	}

	public void setDefauleValue(String defauleValue) {
		this.defauleValue = defauleValue;
	}

	public String getIsNull() {
		return isNull;
	}

	public void setIsNull(String isNull) {
		this.isNull = isNull;
	}

	public String getKye() {
		return kye;
	}

	public void setKye(String kye) {
		this.kye = kye;
	}

	public String getBeforeField() {
		return beforeField;
	}

	public void setBeforeField(String beforeField) {
		this.beforeField = beforeField;
	}

	/**
	 * getClass is used rather than instanceof, so a subclass instance never equals a
	 * TableStruInfo. kye starts as "" while the other fields start null. A column whose key was
	 * never set therefore equals one set to "", but not one set to null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TableStruInfo that = (TableStruInfo) o;
		return Objects.equals(field, that.field) && Objects.equals(type, that.type)
				&& Objects.equals(defauleValue, that.defauleValue) && Objects.equals(isNull, that.isNull)
				&& Objects.equals(kye, that.kye);
	}

	/**
	 * Built from the same five fields as equals, so the two stay consistent. Changing one of them
	 * while the object sits in a HashSet or HashMap leaves it under the wrong bucket.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(field, type, defauleValue, isNull, kye);
	}

	/**
	 * beforeField is left out of the text too.
	 */
	@Override
	public String toString() {
		return "TableStruInfo(field=" + field + ", type=" + type + ", defauleValue=" + defauleValue
				+ ", isNull=" + isNull + ", kye=" + kye + ")";
	}
}
