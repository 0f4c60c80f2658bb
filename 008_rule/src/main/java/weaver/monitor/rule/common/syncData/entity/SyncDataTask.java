/*
 * Holds the state of one sync task: its id, database type and sync config, the source and target
 * connection info with their DataSource objects, the list of tables, string-keyed caches of table
 * structures and SQL text, and int status and enable fields. One constructor builds a task from
 * its config alone. The other builds a task with its id, sources and tables but no config. Every
 * field has a getter and a setter, and both caches start as empty HashMaps.
 */
package weaver.monitor.rule.common.syncData.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 同步数据任务
 *
 */
public class SyncDataTask {
	/**
	 * 任务id
	 */
	private String taskId;
	/**
	 * 数据库类型
	 */
	private DbType dbType;

	/**
	 * 同步数据配置信息
	 */
	private SyncDataConfig syncDataConfig;

	/**
	 * 原数据源连接信息
	 */
	private DataSourceInfo srcDataSourceInfo;
	/**
	 * 原数据源
	 */
	private DataSource srcDataSource;
	/**
	 * 目标数据源连接信息
	 */
	private DataSourceInfo targetDataSourceInfo;
	/**
	 * 目标数据源
	 */
	private DataSource targetDataSource;
	/**
	 * 表集合
	 */
	private List<String> tables;
	/**
	 * 表结构信息缓存
	 */
	private Map<String, List<TableStruInfo>> tableStruInfoCache = new HashMap<>();
	/**
	 * sql语句缓存
	 */
	private Map<String, String> sqlMapCache = new HashMap<>();
	/**
	 * 状态
	 */
	private int status;
	/**
	 * 是否可用
	 */
	private int enable;

	/**
	 * Sets only the config; every other field keeps its default, so status and enable are 0, the
	 * ids, sources and tables are null, and the caches are empty maps.
	 */
	public SyncDataTask(SyncDataConfig syncDataConfig) {
		this.syncDataConfig = syncDataConfig;
	}

	/**
	 * Makes a new task active with status 0 and enable 1; the config and both DataSource objects
	 * stay null until their setters run.
	 */
	public SyncDataTask(String taskId, DbType dbType, DataSourceInfo srcDataSourceInfo, DataSourceInfo targetDataSourceInfo, List<String> tables) {
		this.taskId = taskId;
		this.dbType = dbType;
		this.srcDataSourceInfo = srcDataSourceInfo;
		this.targetDataSourceInfo = targetDataSourceInfo;
		this.status = 0;
		this.enable = 1;
		this.tables = tables;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public DbType getDbType() {
		return dbType;
	}

	public void setDbType(DbType dbType) {
		this.dbType = dbType;
	}

	public DataSourceInfo getSrcDataSourceInfo() {
		return srcDataSourceInfo;
	}

	public void setSrcDataSourceInfo(DataSourceInfo srcDataSourceInfo) {
		this.srcDataSourceInfo = srcDataSourceInfo;
	}

	public DataSourceInfo getTargetDataSourceInfo() {
		return targetDataSourceInfo;
	}

	public void setTargetDataSourceInfo(DataSourceInfo targetDataSourceInfo) {
		this.targetDataSourceInfo = targetDataSourceInfo;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public DataSource getSrcDataSource() {
		return srcDataSource;
	}

	public void setSrcDataSource(DataSource srcDataSource) {
		this.srcDataSource = srcDataSource;
	}

	public DataSource getTargetDataSource() {
		return targetDataSource;
	}

	public void setTargetDataSource(DataSource targetDataSource) {
		this.targetDataSource = targetDataSource;
	}

	public List<String> getTables() {
		return tables;
	}

	public void setTables(List<String> tables) {
		this.tables = tables;
	}

	/**
	 * Returns the live map, so callers fill and read the cache in place rather than through the
	 * setters.
	 */
	public Map<String, List<TableStruInfo>> getTableStruInfoCache() {
		return tableStruInfoCache;
	}

	/**
	 * Swaps in a different map; maps handed out earlier by the getter no longer reflect the task.
	 */
	public void setTableStruInfoCache(Map<String, List<TableStruInfo>> tableStruInfoCache) {
		this.tableStruInfoCache = tableStruInfoCache;
	}

	public Map<String, String> getSqlMapCache() {
		return sqlMapCache;
	}

	public void setSqlMapCache(Map<String, String> sqlMapCache) {
		this.sqlMapCache = sqlMapCache;
	}

	public SyncDataConfig getSyncDataConfig() {
		return syncDataConfig;
	}

	public void setSyncDataConfig(SyncDataConfig syncDataConfig) {
		this.syncDataConfig = syncDataConfig;
	}

	/**
	 * Builds JSON-shaped text, but nested objects are inserted through their own toString, so the
	 * result is valid JSON only if those are too; the DataSource objects are left out.
	 */
	@Override
	public String toString() {
		return "{\"SyncDataTask\":{\"taskId\":\"" + taskId + '"' +
				",\"dbType\":" + dbType +
				",\"syncDataConfig\":" + syncDataConfig +
				",\"srcDataSourceInfo\":" + srcDataSourceInfo +
				",\"targetDataSourceInfo\":" + targetDataSourceInfo +
				",\"tables\":" + tables +
				",\"tableStruInfoCache\":" + tableStruInfoCache +
				",\"sqlMapCache\":" + sqlMapCache +
				",\"status\":" + status +
				",\"enable\":" + enable +
				"}}";
	}
}
