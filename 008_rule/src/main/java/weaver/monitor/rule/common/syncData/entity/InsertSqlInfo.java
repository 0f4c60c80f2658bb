/*
 * Carries one generated SQL statement with its bind parameters and the bookkeeping for a synced
 * row: data id, primary key, update flag, delete text, status, version and a compare-operation
 * flag. It is a plain mutable bean. Its equals, hashCode and toString cover all nine fields, so
 * two instances are equal only when every field matches, including the parameter list.
 */
package weaver.monitor.rule.common.syncData.entity;

import java.util.List;

/**
 *
 * @description 插入sql信息实体
 */
public class InsertSqlInfo {

	/**
	 * 语句
	 */
	private String sql;
	/**
	 * 数据id
	 */
	private long dataid;
	/**
	 * 是否是更新
	 */
	private String isUpdate;
	/**
	 * 主键值（long）
	 */
	private long pkValue;
	/**
	 * 删除字符串
	 */
	private String deleteStr;
	/**
	 * 数据状态
	 */
	private int status;
	/**
	 * 版本Id
	 */
	private long versionID;
	/**
	 * 标识改条数据的是否为比较器操作
	 */
	private Boolean isCompareOperation = false;
	/**
	 * 此数据库的数据调用时参数列表
	 */
	private List<Object> objectList;

	public String getSql() {
		return sql;
	}

	public long getDataid() {
		return dataid;
	}

	public String getIsUpdate() {
		return isUpdate;
	}

	public long getPkValue() {
		return pkValue;
	}

	public String getDeleteStr() {
		return deleteStr;
	}

	public int getStatus() {
		return status;
	}

	public long getVersionID() {
		return versionID;
	}

	/**
	 * Starts as false, but the setter accepts null, which equals and hashCode treat as a distinct
	 * value.
	 */
	public Boolean getIsCompareOperation() {
		return isCompareOperation;
	}

	public List<Object> getObjectList() {
		return objectList;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setDataid(long dataid) {
		this.dataid = dataid;
	}

	public void setIsUpdate(String isUpdate) {
		this.isUpdate = isUpdate;
	}

	public void setPkValue(long pkValue) {
		this.pkValue = pkValue;
	}

	public void setDeleteStr(String deleteStr) {
		this.deleteStr = deleteStr;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setVersionID(long versionID) {
		this.versionID = versionID;
	}

	public void setIsCompareOperation(Boolean isCompareOperation) {
		this.isCompareOperation = isCompareOperation;
	}

	public void setObjectList(List<Object> objectList) {
		this.objectList = objectList;
	}

	/**
	 * Checks the reference first, then the type and canEqual, then each field in turn; object
	 * fields are compared null-safely with equals, while the primitive longs and the int status
	 * are compared with !=.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof InsertSqlInfo)) return false;
		final InsertSqlInfo other = (InsertSqlInfo) o;
		// Asking the other object lets a subclass that narrows canEqual refuse equality in both
		// directions, which keeps equals symmetric.
		if (!other.canEqual((Object) this)) return false;
		final Object this$sql = this.getSql();
		final Object other$sql = other.getSql();
		if (this$sql == null ? other$sql != null : !this$sql.equals(other$sql)) return false;
		if (this.getDataid() != other.getDataid()) return false;
		final Object this$isUpdate = this.getIsUpdate();
		final Object other$isUpdate = other.getIsUpdate();
		if (this$isUpdate == null ? other$isUpdate != null : !this$isUpdate.equals(other$isUpdate)) return false;
		if (this.getPkValue() != other.getPkValue()) return false;
		final Object this$deleteStr = this.getDeleteStr();
		final Object other$deleteStr = other.getDeleteStr();
		if (this$deleteStr == null ? other$deleteStr != null : !this$deleteStr.equals(other$deleteStr)) return false;
		if (this.getStatus() != other.getStatus()) return false;
		if (this.getVersionID() != other.getVersionID()) return false;
		final Object this$isCompareOperation = this.getIsCompareOperation();
		final Object other$isCompareOperation = other.getIsCompareOperation();
		if (this$isCompareOperation == null ? other$isCompareOperation != null : !this$isCompareOperation.equals(other$isCompareOperation))
			return false;
		final Object this$objectList = this.getObjectList();
		final Object other$objectList = other.getObjectList();
		// List.equals compares element by element in order, so the same parameters in a different
		// order make the objects unequal.
		if (this$objectList == null ? other$objectList != null : !this$objectList.equals(other$objectList))
			return false;
		return true;
	}

	/**
	 * Returns true for any InsertSqlInfo, including subclasses, unless it is overridden.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof InsertSqlInfo;
	}

	/**
	 * Folds each field into result as result*59 + fieldHash; a null object field adds 43.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $sql = this.getSql();
		result = result * PRIME + ($sql == null ? 43 : $sql.hashCode());
		final long $dataid = this.getDataid();
		// A long is folded to an int by XORing its high and low halves; for example, dataid
		// 4294967301 (high 1, low 5) gives 1 ^ 5 = 4.
		result = result * PRIME + (int) ($dataid >>> 32 ^ $dataid);
		final Object $isUpdate = this.getIsUpdate();
		result = result * PRIME + ($isUpdate == null ? 43 : $isUpdate.hashCode());
		final long $pkValue = this.getPkValue();
		result = result * PRIME + (int) ($pkValue >>> 32 ^ $pkValue);
		final Object $deleteStr = this.getDeleteStr();
		result = result * PRIME + ($deleteStr == null ? 43 : $deleteStr.hashCode());
		// The int status is added as it is, without further mixing.
		result = result * PRIME + this.getStatus();
		final long $versionID = this.getVersionID();
		result = result * PRIME + (int) ($versionID >>> 32 ^ $versionID);
		final Object $isCompareOperation = this.getIsCompareOperation();
		result = result * PRIME + ($isCompareOperation == null ? 43 : $isCompareOperation.hashCode());
		final Object $objectList = this.getObjectList();
		result = result * PRIME + ($objectList == null ? 43 : $objectList.hashCode());
		return result;
	}

	/**
	 * Prints every field through its getter, so objectList appears through the list's own
	 * toString.
	 */
	@Override
	public String toString() {
		return "InsertSqlInfo(sql=" + this.getSql() + ", dataid=" + this.getDataid() + ", isUpdate=" + this.getIsUpdate() + ", pkValue=" + this.getPkValue() + ", deleteStr=" + this.getDeleteStr() + ", status=" + this.getStatus() + ", versionID=" + this.getVersionID() + ", isCompareOperation=" + this.getIsCompareOperation() + ", objectList=" + this.getObjectList() + ")";
	}
}
