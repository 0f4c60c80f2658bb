/*
 * Copies tables from a source database to a target database: first their column structure, indexes
 * and triggers, then their rows. createTask gives a SyncDataTask a random id and runs initTask,
 * which builds both DataSources, stores them on the task and, table by table, creates or alters
 * the target table through compareDescTableStru before replaying index and trigger DDL. startTask
 * hands the same task to insertBatch, which picks a copy strategy from the config's term and then
 * logs source and target row counts per table. The four copy methods share one shape: read rows on
 * a source connection, close it, then replay them as one JDBC batch of parameterized inserts on a
 * target connection. Most failures are logged through the two static loggers rather than thrown,
 * so return values say little about what reached the target.
 */
package weaver.monitor.rule.common.syncData.service;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.rule.common.syncData.constants.JdbcConstants;
import weaver.monitor.rule.common.syncData.constants.SqlWordConstant;
import weaver.monitor.rule.common.syncData.entity.CompareTableStruInfo;
import weaver.monitor.rule.common.syncData.entity.DataSourceInfo;
import weaver.monitor.rule.common.syncData.entity.DbType;
import weaver.monitor.rule.common.syncData.entity.InsertSqlInfo;
import weaver.monitor.rule.common.syncData.entity.SyncDataConfig;
import weaver.monitor.rule.common.syncData.entity.SyncDataTask;
import weaver.monitor.rule.common.syncData.entity.TableStruInfo;
import weaver.monitor.rule.common.syncData.utils.DBUtil;
import weaver.monitor.rule.common.syncData.utils.Data2SqlMysqlUtil;
import weaver.monitor.rule.common.syncData.utils.DataBaseParseUtil;
import weaver.monitor.rule.common.syncData.utils.SqlFormatUtil;

/**
 * Holds no instance state; every method works from its arguments or from the SyncDataTask passed
 * in, so one instance can serve many tasks.
 */
public class SyncDataService {
    /**
     * Logger for task flow, structure comparison and per-table result lines.
     */
    public static Logger logger = Logger.getLogger(LoggerType.SPLIT_SERVER_LOGGER);

    /**
     * Separate logger for SQL text, row counts, DDL and insert failures.
     */
    private static Logger sqlLogger = Logger.getLogger(LoggerType.SPLIT_SERVER_SQL_LOGGER);

    public SyncDataService() {}

    /**
     * Builds and initializes a task in one call; enable ends up 1 when initTask returns true and 0
     * when it returns false. Because initTask swallows per-table failures, enable becomes 0 only
     * when its outer block throws, for example while creating a data source.
     */
    public SyncDataTask createTask(SyncDataConfig syncDataConfig, DataSourceInfo srcDataSourceInfo, DataSourceInfo targetDataSourceInfo, DbType dbType, List<String> tables) {
        // A random UUID keeps the task id distinct across tasks; it appears in every debug line
        // below and in later insert error logs.
        String taskId = UUID.randomUUID().toString();
        logger.debug("创建同步任务{},设置:{}", new Object[] { taskId, syncDataConfig });
        logger.debug("创建同步任务{},源数据源:{}", new Object[] { taskId, srcDataSourceInfo });
        logger.debug("创建同步任务{},目标数据源:{}", new Object[] { taskId, targetDataSourceInfo });
        logger.debug("创建同步任务{},数据库类型:{}", new Object[] { taskId, dbType.name() });
        logger.debug("创建同步任务{},同步表:{}", new Object[] { taskId, tables });
        SyncDataTask syncDataTask = new SyncDataTask(taskId, dbType, srcDataSourceInfo, targetDataSourceInfo, tables);
        // The config must be attached before the task is returned because insertBatch reads its
        // term, page size and custom values from it.
        syncDataTask.setSyncDataConfig(syncDataConfig);
        // initTask runs synchronously here, so a returned task already carries both DataSources
        // and the target tables already have their structure synced.
        syncDataTask.setEnable(initTask(syncDataTask) ? 1 : 0);
        return syncDataTask;
    }

    /**
     * Copies rows for a task built by createTask; the boolean from insertBatch is discarded, so
     * callers must read the logs for per-table results.
     */
    public void startTask(SyncDataTask syncDataTask) {
        insertBatch(syncDataTask);
    }

    /**
     * Prepares a task for copying: creates the two DataSources, stores them on the task, then for
     * each table syncs columns, indexes and triggers on the target. Returns false only when the
     * outer block throws; errors in a single table are logged and the loop moves on to the next
     * table.
     */
    public boolean initTask(SyncDataTask syncDataTask) {
        try {
            logger.debug("初始化同步任务开始{}", new Object[] { syncDataTask.getTaskId() });
            // The source DataSource is built from the driver, URL, credentials and name held in
            // the source DataSourceInfo.
            DataSource srcDataSource = DBUtil.createdDataSource(syncDataTask.getSrcDataSourceInfo().getDriver(), syncDataTask.getSrcDataSourceInfo().getUrl(), syncDataTask.getSrcDataSourceInfo().getUsername(), syncDataTask.getSrcDataSourceInfo().getPassword(), syncDataTask.getSrcDataSourceInfo().getDatasourceName());
            DataSource targetDataSource = DBUtil.createdDataSource(syncDataTask.getTargetDataSourceInfo().getDriver(), syncDataTask.getTargetDataSourceInfo().getUrl(), syncDataTask.getTargetDataSourceInfo().getUsername(), syncDataTask.getTargetDataSourceInfo().getPassword(), syncDataTask.getTargetDataSourceInfo().getDatasourceName());
            // Both DataSources are stored on the task because compareDescTableStru, the
            // synchronize methods and insertBatch read them from there instead of reopening them.
            syncDataTask.setSrcDataSource(srcDataSource);
            syncDataTask.setTargetDataSource(targetDataSource);
            for (String tableName : syncDataTask.getTables()) {
                // The inner try keeps one failing table from stopping the remaining tables; the
                // outer catch handles only failures outside this loop.
                try {
                    // Reads the source table's column descriptions; the task is passed along, so
                    // the util may use its settings or cache.
                    List<TableStruInfo> tableStruInfoList = DataBaseParseUtil.getTableStruValue(tableName, srcDataSource, syncDataTask);
                    CompareTableStruInfo compareTableStruInfo = new CompareTableStruInfo();
                    compareTableStruInfo.setTableStruInfoList(tableStruInfoList);
                    compareTableStruInfo.setTableName(tableName);
                    // Columns are synced before indexes and triggers because those statements
                    // refer to columns and to the table itself, which must exist on the target
                    // first.
                    compareDescTableStru(compareTableStruInfo, syncDataTask);
                    // An exception from the index step skips the trigger step for this table,
                    // since both run in the same try.
                    synchronizeIndexes(compareTableStruInfo.getTableName(), syncDataTask);
                    synchronizeTriggers(compareTableStruInfo.getTableName(), syncDataTask);
                } catch (Exception e) {
                    sqlLogger.error("初始化同步任务" + syncDataTask + ",异常", e);
                }
            }
            return true;
        } catch (Exception e) {
            sqlLogger.error("初始化同步任务" + syncDataTask + ",异常", e);
            return false;
        }
    }

    /**
     * Makes the target table's columns match the source list in compareTableStruInfo. With no
     * target structure it issues one CREATE TABLE in the task's dialect; otherwise it drops
     * target-only columns, adds source-only ones, alters differing ones and re-adds primary keys.
     * Every path returns true; failures only reach the SQL log.
     */
    public Boolean compareDescTableStru(CompareTableStruInfo compareTableStruInfo, SyncDataTask syncDataTask) {
        try {
            // Prefix p marks the source (primary) structure and prefix s the target (secondary)
            // structure throughout this method.
            List<TableStruInfo> ptableStruInfoList = compareTableStruInfo.getTableStruInfoList();
            String tableName = compareTableStruInfo.getTableName();
            // The task's tableStruInfoCache maps table name to the target structure, so repeated
            // calls for a table reuse one metadata read.
            List<TableStruInfo> stableStruInfoList = syncDataTask.getTableStruInfoCache().get(tableName);
            // The target is read only when nothing is cached and the table exists there; a missing
            // target table leaves the list null or empty, which selects the CREATE TABLE branch
            // below.
            if ((stableStruInfoList == null || stableStruInfoList.size() == 0) && DataBaseParseUtil.isIncludeTable(tableName, syncDataTask.getTargetDataSourceInfo(), syncDataTask.getDbType())) {
                stableStruInfoList = DataBaseParseUtil.getTableStruValue(tableName, syncDataTask.getTargetDataSource(), syncDataTask);
                syncDataTask.getTableStruInfoCache().put(tableName, stableStruInfoList);
            }
            // Collects source primary-key column names in source order; their count decides
            // whether a key is written inline on one column or added later as a composite
            // constraint. getKye must be non-null for every source column, otherwise the outer
            // catch ends the method.
            List<String> pris = new ArrayList<>();
            for (TableStruInfo tableStruInfo : ptableStruInfoList) {
                if (tableStruInfo.getKye().equals("PRI"))
                    pris.add(tableStruInfo.getField());
            }
            // Create branch: the target has no known structure, so the whole table is built from
            // the source column list.
            if (stableStruInfoList == null || stableStruInfoList.size() == 0) {
                String createSql = "";
                if (syncDataTask.getDbType().equals(JdbcConstants.MYSQL)) {
                    // MySQL: the table name goes through SqlFormatUtil and each column name is
                    // wrapped in backquotes.
                    createSql = "CREATE TABLE " + SqlFormatUtil.mysqlFormatTableName(tableName) + "  (";
                    int i = 0;
                    for (TableStruInfo tableStruInfo : ptableStruInfoList) {
                        i++;
                        String isNull = tableStruInfo.getIsNull();
                        String key = tableStruInfo.getKye();
                        String dft = tableStruInfo.getDefauleValue();
                        // Example: field id, type int(11), isNull NO, key PRI with a single key
                        // gives "`id` int(11) NOT NULL PRIMARY KEY ".
                        String fieldStr = "`" + tableStruInfo.getField() + "` " + tableStruInfo.getType() + " ";
                        if (isNull != null && isNull.equals("NO"))
                            fieldStr = fieldStr + "NOT NULL ";
                        // An inline PRIMARY KEY is written only when the source has exactly one
                        // PRI column; with two or more no column gets it here.
                        if (key != null && key.equals("PRI") && pris
                                .size() == 1)
                            fieldStr = fieldStr + "PRIMARY KEY ";
                        // A default is written bare when it is non-empty and either all digits per
                        // StringUtils.isNumeric or, trimmed and upper-cased, listed in
                        // SqlWordConstant.SQL_WORD; otherwise it is single-quoted. So "0" gives
                        // DEFAULT 0, while "abc", "-1" and "1.5" are quoted because isNumeric
                        // rejects signs and dots, and an empty default gives DEFAULT ''.
                        if (dft != null)
                            fieldStr = fieldStr + "DEFAULT " +
                                    (!dft.equals("") && (StringUtils.isNumeric(dft) || SqlWordConstant.SQL_WORD
                                    .contains(dft.trim().toUpperCase())) ? dft : ("'" + dft + "' "));
                        // i counts columns from 1, so the last column closes the parenthesis and
                        // every earlier one adds a comma; three columns give "(a ... ,b ... ,c ...
                        // )". An empty source list leaves the statement unclosed and the DDL call
                        // below fails and is logged.
                        if (i == ptableStruInfoList.size()) {
                            createSql = createSql + fieldStr + ")";
                        } else {
                            createSql = createSql + fieldStr + ",";
                        }
                    }
                } else if (syncDataTask.getDbType().equals(JdbcConstants.ORACLE)) {
                    // Oracle: a column whose upper-cased name is in SQL_WORD is double-quoted in
                    // its original case, other names stay bare. This branch writes no DEFAULT
                    // clause and adds PRIMARY KEY to each PRI column without checking the key
                    // count.
                    createSql = "CREATE TABLE " + SqlFormatUtil.oracleFormatTableName(tableName) + "  (";
                    int i = 0;
                    for (TableStruInfo tableStruInfo : ptableStruInfoList) {
                        i++;
                        String isNull = tableStruInfo.getIsNull();
                        String key = tableStruInfo.getKye();
                        String fieldStr = "";
                        if (SqlWordConstant.SQL_WORD.contains(tableStruInfo.getField().toUpperCase())) {
                            fieldStr = "\"" + tableStruInfo.getField() + "\" " + tableStruInfo.getType() + " ";
                        } else {
                            fieldStr = tableStruInfo.getField() + " " + tableStruInfo.getType() + " ";
                        }
                        if (isNull != null && isNull.equals("NO"))
                            fieldStr = fieldStr + "NOT NULL ";
                        if (key != null && key.equals("PRI"))
                            fieldStr = fieldStr + "PRIMARY KEY ";
                        if (i == ptableStruInfoList.size()) {
                            createSql = createSql + fieldStr + ")";
                        } else {
                            createSql = createSql + fieldStr + ",";
                        }
                    }
                } else if (syncDataTask.getDbType().equals(JdbcConstants.OSCAR)) {
                    // Oscar: like Oracle, except quoted column names are upper-cased inside the
                    // quotes.
                    createSql = "CREATE TABLE " + SqlFormatUtil.oscarFormatTableName(tableName) + "  (";
                    int i = 0;
                    for (TableStruInfo tableStruInfo : ptableStruInfoList) {
                        i++;
                        String isNull = tableStruInfo.getIsNull();
                        String key = tableStruInfo.getKye();
                        String fieldStr = "";
                        if (SqlWordConstant.SQL_WORD.contains(tableStruInfo.getField().toUpperCase())) {
                            fieldStr = "\"" + tableStruInfo.getField().toUpperCase() + "\" " + tableStruInfo.getType() + " ";
                        } else {
                            fieldStr = tableStruInfo.getField() + " " + tableStruInfo.getType() + " ";
                        }
                        if (isNull != null && isNull.equals("NO"))
                            fieldStr = fieldStr + "NOT NULL ";
                        if (key != null && key.equals("PRI"))
                            fieldStr = fieldStr + "PRIMARY KEY ";
                        if (i == ptableStruInfoList.size()) {
                            createSql = createSql + fieldStr + ")";
                        } else {
                            createSql = createSql + fieldStr + ",";
                        }
                    }
                } else if (syncDataTask.getDbType().equals(JdbcConstants.SQL_SERVER)) {
                    // SQL Server: the table name is used as given and column names are never
                    // quoted. The flag lets only the first PRI column in source order carry
                    // PRIMARY KEY.
                    createSql = "CREATE TABLE " + tableName + "  (";
                    int i = 0;
                    boolean flag = true;
                    for (TableStruInfo tableStruInfo : ptableStruInfoList) {
                        i++;
                        String isNull = tableStruInfo.getIsNull();
                        String key = tableStruInfo.getKye();
                        String fieldStr = tableStruInfo.getField() + " " + tableStruInfo.getType() + " ";
                        if (isNull != null && isNull.equals("NO"))
                            fieldStr = fieldStr + "NOT NULL ";
                        // Example: source keys a and b give "a ... PRIMARY KEY" and a plain "b
                        // ...", because flag turns false after the first match.
                        if (key != null && key.equals("PRI") && flag) {
                            fieldStr = fieldStr + "PRIMARY KEY ";
                            flag = false;
                        }
                        if (i == ptableStruInfoList.size()) {
                            createSql = createSql + fieldStr + ")";
                        } else {
                            createSql = createSql + fieldStr + ",";
                        }
                    }
                } else if (syncDataTask.getDbType().equals(JdbcConstants.DM)) {
                    // DM: upper-cased quoting of listed words as for Oscar, and, as for MySQL, an
                    // inline key only when there is exactly one PRI column.
                    createSql = "CREATE TABLE " + SqlFormatUtil.dmFormatTableName(tableName) + "  (";
                    int i = 0;
                    for (TableStruInfo tableStruInfo : ptableStruInfoList) {
                        i++;
                        String isNull = tableStruInfo.getIsNull();
                        String key = tableStruInfo.getKye();
                        String fieldStr = "";
                        if (SqlWordConstant.SQL_WORD.contains(tableStruInfo.getField().toUpperCase())) {
                            fieldStr = "\"" + tableStruInfo.getField().toUpperCase() + "\" " + tableStruInfo.getType() + " ";
                        } else {
                            fieldStr = tableStruInfo.getField() + " " + tableStruInfo.getType() + " ";
                        }
                        if (isNull != null && isNull.equals("NO"))
                            fieldStr = fieldStr + "NOT NULL ";
                        if (key != null && key.equals("PRI") && pris.size() == 1)
                            fieldStr = fieldStr + "PRIMARY KEY ";
                        if (i == ptableStruInfoList.size()) {
                            createSql = createSql + fieldStr + ")";
                        } else {
                            createSql = createSql + fieldStr + ",";
                        }
                    }
                } else if (syncDataTask.getDbType().equals("presto")) {
                    createSql = "CREATE TABLE " + tableName + "  (";
                    int i = 0;
                    for (TableStruInfo tableStruInfo : ptableStruInfoList) {
                        i++;
                        String isNull = tableStruInfo.getIsNull();
                        String key = tableStruInfo.getKye();
                        String fieldStr = "";
                        if (SqlWordConstant.SQL_WORD.contains(tableStruInfo.getField().toUpperCase())) {
                            fieldStr = "\"" + tableStruInfo.getField().toUpperCase() + "\" " + tableStruInfo.getType() + " ";
                        } else {
                            fieldStr = tableStruInfo.getField() + " " + tableStruInfo.getType() + " ";
                        }
                        if (isNull != null && isNull.equals("NO"))
                            fieldStr = fieldStr + "NOT NULL ";
                        if (key != null && key.equals("PRI"))
                            fieldStr = fieldStr + "PRIMARY KEY ";
                        if (i == ptableStruInfoList.size()) {
                            createSql = createSql + fieldStr + ")";
                        } else {
                            createSql = createSql + fieldStr + ",";
                        }
                    }
                } else if (syncDataTask.getDbType().equals(JdbcConstants.POSTGRESQL)) {
                    // PostgreSQL: formatted table name, upper-cased quoting of listed words, and
                    // an inline key only with a single PRI column.
                    createSql = "CREATE TABLE " + SqlFormatUtil.postgresqlFormatTableName(tableName) + "  (";
                    int i = 0;
                    for (TableStruInfo tableStruInfo : ptableStruInfoList) {
                        i++;
                        String isNull = tableStruInfo.getIsNull();
                        String key = tableStruInfo.getKye();
                        String fieldStr = "";
                        if (SqlWordConstant.SQL_WORD.contains(tableStruInfo.getField().toUpperCase())) {
                            fieldStr = "\"" + tableStruInfo.getField().toUpperCase() + "\" " + tableStruInfo.getType() + " ";
                        } else {
                            fieldStr = tableStruInfo.getField() + " " + tableStruInfo.getType() + " ";
                        }
                        if (isNull != null && isNull.equals("NO"))
                            fieldStr = fieldStr + "NOT NULL ";
                        if (key != null && key.equals("PRI") && pris.size() == 1)
                            fieldStr = fieldStr + "PRIMARY KEY ";
                        if (i == ptableStruInfoList.size()) {
                            createSql = createSql + fieldStr + ")";
                        } else {
                            createSql = createSql + fieldStr + ",";
                        }
                    }
                }
                // The create statement has its own try so a DDL failure is logged with the SQL
                // text and the method still returns true. For a db type that matches none of the
                // branches createSql stays empty.
                try {
                    DBUtil.executeDDLSql(createSql, syncDataTask.getTargetDataSource());
                    sqlLogger.debug("建表:{},url:{}", new Object[] { createSql, syncDataTask.getTargetDataSourceInfo().getUrl() });
                } catch (Exception e) {
                    sqlLogger.error("初始化同步任务" + syncDataTask + ",表:" + compareTableStruInfo + ",sql:" + createSql + ",异常", e);
                }
                // The create path returns here, so none of the drop, add, modify or composite-key
                // steps below run for a newly created table.
                return true;
            }
            logger.info("表:{},ptableStruInfoList:{},url:{}", new Object[] { tableName, ptableStruInfoList, syncDataTask.getTargetDataSourceInfo().getUrl() });
            logger.info("表:{},stableStruInfoList:{},url:{}", new Object[] { tableName, stableStruInfoList, syncDataTask.getTargetDataSourceInfo().getUrl() });
            // Shortcut when nothing differs: the whole lists are compared through their toString
            // text, ignoring case, so any attribute that TableStruInfo.toString prints, and the
            // column order, count as a difference.
            if (ptableStruInfoList.toString().equalsIgnoreCase(stableStruInfoList.toString()))
                return true;
            // modifyList holds source columns whose name matches a target column but whose
            // description differs; addList holds source-only columns; deletefieldlist holds
            // target-only column names.
            List<TableStruInfo> modifyList = new ArrayList<>();
            List<TableStruInfo> addList = new ArrayList<>();
            List<String> pfieldList = new ArrayList<>();
            List<String> deletefieldlist = new ArrayList<>();
            List<String> sfieldList = new ArrayList<>();
            for (TableStruInfo tableStruInfo : ptableStruInfoList)
                pfieldList.add(tableStruInfo.getField());
            for (TableStruInfo tableStruInfo : stableStruInfoList)
                sfieldList.add(tableStruInfo.getField());
            // For each source column, every target column is scanned. Example: source [id, name],
            // target [id, age]: on id, age is not a source name and goes to the delete list while
            // id matches unchanged; on name, age is skipped as already listed and name, missing
            // from the target, is added with beforeField "id".
            for (int i = 0; i < ptableStruInfoList.size(); i++) {
                TableStruInfo primaryCompareInfo = ptableStruInfoList.get(i);
                String pfield = primaryCompareInfo.getField();
                for (TableStruInfo secondaryComInfo : stableStruInfoList) {
                    String sfield = secondaryComInfo.getField();
                    // Name lookups in pfieldList and sfieldList are case-sensitive, while the
                    // match on the next branch uses equalsIgnoreCase.
                    if (!pfieldList.contains(sfield)) {
                        // A target-only name is seen once per source column, so the contains check
                        // keeps it from being listed more than once.
                        if (!deletefieldlist.contains(sfield))
                            deletefieldlist.add(sfield);
                    } else {
                        if (pfield != null && pfield.equalsIgnoreCase(sfield) && !primaryCompareInfo.toString().equalsIgnoreCase(secondaryComInfo.toString())) {
                            modifyList.add(primaryCompareInfo);
                            logger.info("表:{},修改字段:{},url:{}", new Object[] { tableName, primaryCompareInfo, syncDataTask.getTargetDataSourceInfo().getUrl() });
                        }
                    }
                }
                if (!sfieldList.contains(pfield)) {
                    // The preceding source column is recorded so the MySQL ADD can use AFTER; the
                    // first column (i == 0) gets none. This writes into the source TableStruInfo
                    // object itself, which is shared with the caller's list.
                    if (i > 0) {
                        primaryCompareInfo.setBeforeField(ptableStruInfoList.get(i - 1).getField());
                    }
                    addList.add(primaryCompareInfo);
                }
            }
            // Drops run before adds and modifies; each is a separate statement using the raw table
            // and column names, and a failure aborts every later step through the outer catch.
            if (deletefieldlist.size() > 0) {
                for (String deleteStr : deletefieldlist) {
                    String deleteFieldsql = "ALTER TABLE " + tableName + " DROP " + deleteStr;
                    DBUtil.executeDDLSql(deleteFieldsql, syncDataTask.getTargetDataSource());
                }
            }
            // Added columns carry only name and type: no NOT NULL, default or key. MySQL places
            // them after beforeField when one is set; the other dialects append them at the end.
            if (addList.size() > 0)
                for (TableStruInfo tableStruInfo : addList) {
                    String Field = tableStruInfo.getField();
                    String type = tableStruInfo.getType();
                    String beforeField = tableStruInfo.getBeforeField();
                    String addFieldsql = "";
                    if (syncDataTask.getDbType().equals(JdbcConstants.MYSQL)) {
                        if (beforeField == null || beforeField.isEmpty()) {
                            addFieldsql = "ALTER TABLE " + tableName + " ADD " + Field + " " + type + "";
                        } else {
                            addFieldsql = "ALTER TABLE " + tableName + " ADD " + Field + " " + type + " AFTER " + beforeField + "";
                        }
                    } else {
                        addFieldsql = "ALTER TABLE " + tableName + " ADD " + Field + " " + type + "";
                    }
                    DBUtil.executeDDLSql(addFieldsql, syncDataTask.getTargetDataSource());
                }
            // fieldStr is built MySQL-style with backquotes, NOT NULL and DEFAULT, but only the
            // MySQL branch uses it; the other dialects send just the name and type.
            if (modifyList.size() > 0)
                for (TableStruInfo tableStruInfo : modifyList) {
                    String Field = tableStruInfo.getField();
                    String type = tableStruInfo.getType();
                    String key = tableStruInfo.getKye();
                    String dft = tableStruInfo.getDefauleValue();
                    String isNull = tableStruInfo.getIsNull();
                    logger.info("表:{},同步字段结构：{},url:{}", new Object[] { tableName, tableStruInfo, syncDataTask.getTargetDataSourceInfo().getUrl() });
                    String modifyFieldSql = "ALTER TABLE " + tableName + " MODIFY ";
                    String fieldStr = "`" + tableStruInfo.getField() + "` " + tableStruInfo.getType() + " ";
                    if (isNull != null && isNull.equals("NO"))
                        fieldStr = fieldStr + "NOT NULL ";
                    if (dft != null)
                        fieldStr = fieldStr + "DEFAULT " +
                                (!dft.equals("") && (StringUtils.isNumeric(dft) || SqlWordConstant.SQL_WORD
                                .contains(dft.trim().toUpperCase())) ? dft : ("'" + dft + "'"));
                    // Dialect forms: MySQL uses MODIFY with the full definition, PostgreSQL uses
                    // ALTER COLUMN ... TYPE, SQL Server uses ALTER COLUMN name type, and the rest
                    // use MODIFY name type.
                    if (syncDataTask.getDbType().equals(JdbcConstants.MYSQL)) {
                        modifyFieldSql = modifyFieldSql + fieldStr;
                    } else if (syncDataTask.getDbType().equals(JdbcConstants.POSTGRESQL)) {
                        modifyFieldSql = "ALTER TABLE " + tableName + " ALTER COLUMN " + Field + " TYPE " + type;
                    } else if (syncDataTask.getDbType().equals(JdbcConstants.SQL_SERVER)) {
                        modifyFieldSql = "ALTER TABLE " + tableName + " ALTER COLUMN " + Field + " " + type;
                    } else {
                        modifyFieldSql = modifyFieldSql + Field + " " + type;
                    }
                    DBUtil.executeDDLSql(modifyFieldSql, syncDataTask.getTargetDataSource());
                    // When a modified column is the table's only source key, the primary key is
                    // re-added on it right after the column change.
                    if (key != null && syncDataTask.getDbType() != null && key.equalsIgnoreCase("PRI") && pris.size() == 1) {
                        String addKeySql = "";
                        if (syncDataTask.getDbType().equals(JdbcConstants.SQL_SERVER.name())) {
                            addKeySql = "ALTER TABLE `" + tableName + "` ADD constraint pk_table_key PRIMARY KEY(" + Field + ")";
                        } else {
                            addKeySql = "ALTER TABLE `" + tableName + "` ADD PRIMARY KEY(" + Field + ")";
                        }
                        DBUtil.executeDDLSql(addKeySql, syncDataTask.getTargetDataSource());
                    }
                }
            // With a composite key the constraint is added over all source key columns joined by
            // commas, e.g. pris [a, b] gives PRIMARY KEY(a,b). It runs whenever the alter path
            // gets here, whether or not a key column changed.
            if (pris.size() > 1) {
                String addKeySql = "";
                if (syncDataTask.getDbType().equals(JdbcConstants.SQL_SERVER)) {
                    addKeySql = "ALTER TABLE " + tableName + " ADD constraint pk_table_key PRIMARY KEY(" + String.join(",", pris) + ")";
                } else {
                    addKeySql = "ALTER TABLE `" + tableName + "` ADD PRIMARY KEY(" + String.join(",", pris) + ")";
                }
                DBUtil.executeDDLSql(addKeySql, syncDataTask.getTargetDataSource());
            }
        } catch (Exception e) {
            // Any exception in the alter path stops the remaining statements for this table;
            // statements already executed stay applied.
            sqlLogger.error("初始化同步任务" + syncDataTask + ",表:" + compareTableStruInfo + ",异常", e);
        }
        // The result is true on every path, so callers cannot tell from it whether the target
        // matches.
        return Boolean.valueOf(true);
    }

    /**
     * Alter-only form of compareDescTableStru driven by explicit arguments instead of a task:
     * there is no cache, no CREATE TABLE branch and no drop step, so target-only columns are left
     * in place. The caller may pass an already known target structure in stableStruInfoList.
     */
    public Boolean syncDescTableStru(CompareTableStruInfo compareTableStruInfo, List<TableStruInfo> stableStruInfoList, DataSourceInfo targetDataSourceInfo, DataSource targetDataSource, DbType dbType) {
        try {
            List<TableStruInfo> ptableStruInfoList = compareTableStruInfo.getTableStruInfoList();
            String tableName = compareTableStruInfo.getTableName();
            // The target is read only when the caller passed nothing and the table exists there,
            // using the overload that takes the data source name instead of the task.
            if ((stableStruInfoList == null || stableStruInfoList.size() == 0) && DataBaseParseUtil.isIncludeTable(tableName, targetDataSourceInfo, dbType)) {
                stableStruInfoList = DataBaseParseUtil.getTableStruValue(tableName, targetDataSource, dbType, targetDataSourceInfo
                        .getDatasourceName());
            }
            List<String> pris = new ArrayList<>();
            for (TableStruInfo tableStruInfo : ptableStruInfoList) {
                if (tableStruInfo.getKye().equals("PRI"))
                    pris.add(tableStruInfo.getField());
            }
            logger.info("表:{},ptableStruInfoList:{},url:{}", new Object[] { tableName, ptableStruInfoList, targetDataSourceInfo.getUrl() });
            logger.info("表:{},stableStruInfoList:{},url:{}", new Object[] { tableName, stableStruInfoList, targetDataSourceInfo.getUrl() });
            // Same whole-list toString shortcut as in compareDescTableStru; a null target list
            // reaching this line throws and is logged by the outer catch.
            if (ptableStruInfoList.toString().equalsIgnoreCase(stableStruInfoList.toString()))
                return Boolean.valueOf(true);
            List<TableStruInfo> modifyList = new ArrayList<>();
            List<TableStruInfo> addList = new ArrayList<>();
            List<String> pfieldList = new ArrayList<>();
            List<String> sfieldList = new ArrayList<>();
            for (TableStruInfo tableStruInfo : ptableStruInfoList)
                pfieldList.add(tableStruInfo.getField());
            for (TableStruInfo tableStruInfo : stableStruInfoList)
                sfieldList.add(tableStruInfo.getField());
            // Same per-column scan as in compareDescTableStru, written with continue: target names
            // absent from the source are skipped here instead of being collected for dropping.
            for (int i = 0; i < ptableStruInfoList.size(); i++) {
                TableStruInfo primaryCompareInfo = ptableStruInfoList.get(i);
                String pfield = primaryCompareInfo.getField();
                for (TableStruInfo secondaryComInfo : stableStruInfoList) {
                    String sfield = secondaryComInfo.getField();
                    if (!pfieldList.contains(sfield))
                        continue;
                    if (pfield == null || !pfield.equalsIgnoreCase(sfield) || primaryCompareInfo
                            .toString().equalsIgnoreCase(secondaryComInfo.toString()))
                        continue;
                    modifyList.add(primaryCompareInfo);
                    logger.info("表:{},修改字段:{},url:{}", new Object[] { tableName, primaryCompareInfo, targetDataSourceInfo.getUrl() });
                }
                // Source columns missing from the target become adds, with the preceding source
                // column recorded for MySQL's AFTER clause.
                if (!sfieldList.contains(pfield)) {
                    if (i > 0)
                        primaryCompareInfo.setBeforeField(ptableStruInfoList.get(i - 1).getField());
                    addList.add(primaryCompareInfo);
                }
            }
            // Add statements carry only name and type and run before any modify.
            if (addList.size() > 0)
                for (TableStruInfo tableStruInfo : addList) {
                    String Field = tableStruInfo.getField();
                    String type = tableStruInfo.getType();
                    String beforeField = tableStruInfo.getBeforeField();
                    String addFieldsql = "";
                    if (dbType.equals(JdbcConstants.MYSQL)) {
                        if (beforeField == null || beforeField.isEmpty())
                            addFieldsql = "ALTER TABLE " + tableName + " ADD " + Field + " " + type + "";
                        else {
                            addFieldsql = "ALTER TABLE " + tableName + " ADD " + Field + " " + type + " AFTER " + beforeField + "";
                        }
                    } else {
                        addFieldsql = "ALTER TABLE " + tableName + " ADD " + Field + " " + type + "";
                    }
                    DBUtil.executeDDLSql(addFieldsql, targetDataSource);
                }
            // Modify statements follow the same per-dialect forms as compareDescTableStru, with
            // fieldStr used only for MySQL.
            if (modifyList.size() > 0)
                for (TableStruInfo tableStruInfo : modifyList) {
                    String Field = tableStruInfo.getField();
                    String type = tableStruInfo.getType();
                    String key = tableStruInfo.getKye();
                    String dft = tableStruInfo.getDefauleValue();
                    String isNull = tableStruInfo.getIsNull();
                    logger.info("表:{},同步字段结构：{},url:{}", new Object[] { tableName, tableStruInfo, targetDataSourceInfo.getUrl() });
                    String modifyFieldSql = "ALTER TABLE " + tableName + " MODIFY ";
                    String fieldStr = "`" + Field + "` " + type + " ";
                    if (isNull != null && isNull.equals("NO"))
                        fieldStr = fieldStr + "NOT NULL ";
                    if (dft != null)
                        fieldStr = fieldStr + "DEFAULT " +
                                (!dft.equals("") && (StringUtils.isNumeric(dft) || SqlWordConstant.SQL_WORD
                                .contains(dft.trim().toUpperCase())) ? dft : ("'" + dft + "'"));
                    if (dbType.equals(JdbcConstants.MYSQL)) {
                        modifyFieldSql = modifyFieldSql + fieldStr;
                    } else if (dbType.equals(JdbcConstants.POSTGRESQL)) {
                        modifyFieldSql = "ALTER TABLE " + tableName + " ALTER COLUMN " + Field + " TYPE " + type;
                    } else if (dbType.equals(JdbcConstants.SQL_SERVER)) {
                        modifyFieldSql = "ALTER TABLE " + tableName + " ALTER COLUMN " + Field + " " + type;
                    } else {
                        modifyFieldSql = modifyFieldSql + Field + " " + type;
                    }
                    DBUtil.executeDDLSql(modifyFieldSql, targetDataSource);
                    // The single-key case re-adds the primary key on the modified column, as in
                    // compareDescTableStru.
                    if (key != null && dbType != null && key.equalsIgnoreCase("PRI") && pris.size() == 1) {
                        String addKeySql = "";
                        if (dbType.equals(JdbcConstants.SQL_SERVER.name())) {
                            addKeySql = "ALTER TABLE `" + tableName + "` ADD constraint pk_table_key PRIMARY KEY(" + Field + ")";
                        } else {
                            addKeySql = "ALTER TABLE `" + tableName + "` ADD PRIMARY KEY(" + Field + ")";
                        }
                        DBUtil.executeDDLSql(addKeySql, targetDataSource);
                    }
                }
            // The composite key is added over all source key columns whenever this point is
            // reached.
            if (pris.size() > 1) {
                String addKeySql = "";
                if (dbType.equals(JdbcConstants.SQL_SERVER)) {
                    addKeySql = "ALTER TABLE " + tableName + " ADD constraint pk_table_key PRIMARY KEY(" + String.join(",", pris) + ")";
                } else {
                    addKeySql = "ALTER TABLE `" + tableName + "` ADD PRIMARY KEY(" + String.join(",", pris) + ")";
                }
                DBUtil.executeDDLSql(addKeySql, targetDataSource);
            }
        } catch (Exception e) {
            sqlLogger.error("初始化同步任务" + targetDataSourceInfo + ",表:" + compareTableStruInfo + ",异常", e);
        }
        // Returns true on every path; failures are only logged, with the target data source info
        // in the message.
        return Boolean.valueOf(true);
    }

    /**
     * Gets the index statements for the table from DataBaseParseUtil using both data source infos
     * and the db type, then runs them one by one on the target. An exception stops the remaining
     * statements and propagates to the caller; initTask logs it per table.
     */
    public boolean synchronizeIndexes(String tableName, SyncDataTask syncDataTask) throws Exception {
        List<String> createIndexSqls = DataBaseParseUtil.getTableIndexSqls(tableName, syncDataTask.getSrcDataSourceInfo(), syncDataTask.getTargetDataSourceInfo(), syncDataTask.getDbType());
        for (String sql : createIndexSqls)
            DBUtil.executeDDLSql(sql, syncDataTask.getTargetDataSource());
        return true;
    }

    /**
     * Same as the task-based overload, with the source info, target info, target DataSource and db
     * type passed separately.
     */
    public boolean synchronizeIndexes(String tableName, DataSourceInfo srcDataSourceInfo, DataSourceInfo targetDataSourceInfo, DataSource targetDataSource, DbType dbType) throws Exception {
        List<String> createIndexSqls = DataBaseParseUtil.getTableIndexSqls(tableName, srcDataSourceInfo, targetDataSourceInfo, dbType);
        for (String sql : createIndexSqls)
            DBUtil.executeDDLSql(sql, targetDataSource);
        return true;
    }

    /**
     * Runs the trigger statements that DataBaseParseUtil derives from the source info and db type
     * on the target; only source info is passed to the lookup. Exceptions propagate and skip the
     * remaining statements.
     */
    public boolean synchronizeTriggers(String tableName, SyncDataTask syncDataTask) throws Exception {
        List<String> createTriggerSqls = DataBaseParseUtil.getTableTriggers(tableName, syncDataTask.getSrcDataSourceInfo(), syncDataTask.getDbType());
        for (String sql : createTriggerSqls)
            DBUtil.executeDDLSql(sql, syncDataTask.getTargetDataSource());
        return true;
    }

    /**
     * Task-free overload of synchronizeTriggers with the same behaviour.
     */
    public boolean synchronizeTriggers(String tableName, DataSourceInfo srcDataSourceInfo, DataSource targetDataSource, DbType dbType) throws Exception {
        List<String> createTriggerSqls = DataBaseParseUtil.getTableTriggers(tableName, srcDataSourceInfo, dbType);
        for (String sql : createTriggerSqls)
            DBUtil.executeDDLSql(sql, targetDataSource);
        return true;
    }

    /**
     * Copies rows for every table of the task using the strategy named by the config's term, then
     * compares source and target row counts per table and logs the outcome. It needs the
     * DataSources set by initTask. Returns false only for an unknown term; otherwise true
     * regardless of per-table results.
     */
    public boolean insertBatch(SyncDataTask syncDataTask) {
        logger.debug("执行同步表{}开始{}", new Object[] { syncDataTask.getTables(), syncDataTask.getTaskId() });
        // Taken once before all tables, so the elapsed time in each result line is measured from
        // the start of the whole run, not per table.
        Long start = Long.valueOf(System.currentTimeMillis());
        SyncDataConfig syncDataConfig = syncDataTask.getSyncDataConfig();
        // Term 1: each table is copied whole in one read and one batch.
        if (syncDataConfig.getTerm() == 1) {
            for (String table : syncDataTask.getTables()) {
                insertBatchAll(syncDataTask.getTaskId(), table, syncDataTask.getSrcDataSource(), syncDataTask.getTargetDataSource(), syncDataTask.getDbType());
            }
        } else if (syncDataConfig.getTerm() == 2) {
            // Term 2: tables smaller than limitSelectSize are copied whole; larger ones are paged
            // by their unique key. Example: count 2500 and size 1000 give pages at offsets 0, 1000
            // and 2000. The size must be positive for the offset to advance.
            Long size = syncDataConfig.getLimitSelectSize();
            for (String table : syncDataTask.getTables()) {
                Long count = DataBaseParseUtil.getTableCount(table, syncDataTask.getSrcDataSource(), syncDataTask.getDbType());
                // A table whose count cannot be read is skipped here but still reported as failed
                // in the summary loop below.
                if (count == null)
                    continue;
                if (count.longValue() < size.longValue()) {
                    insertBatchAll(syncDataTask.getTaskId(), table, syncDataTask.getSrcDataSource(), syncDataTask.getTargetDataSource(), syncDataTask.getDbType());
                } else {
                    String uniqueKey = DataBaseParseUtil.getTableUniqueKey(table, syncDataTask.getSrcDataSourceInfo(), syncDataTask.getDbType());
                    // Without a unique key there is no ordering for stable pages, so the table is
                    // copied whole instead.
                    if (StringUtils.isEmpty(uniqueKey)) {
                        insertBatchAll(syncDataTask.getTaskId(), table, syncDataTask.getSrcDataSource(), syncDataTask.getTargetDataSource(), syncDataTask.getDbType());
                        continue;
                    }
                    for (long i = 0L; i < count.longValue(); i += size.longValue()) {
                        insertBatchByLimit(syncDataTask.getTaskId(), table, uniqueKey, Long.valueOf(i), size, syncDataTask.getSrcDataSource(), syncDataTask.getTargetDataSource(), syncDataTask.getDbType());
                    }
                }
            }
        } else if (syncDataConfig.getTerm() == 3) {
            // Term 3: rows are selected by the config's custom field name and value list; isNon
            // reverses the match.
            for (String table : syncDataTask.getTables())
                insertBatchByCustomField(syncDataTask.getTaskId(), table, syncDataConfig.getCustomFieldValuesString(), syncDataConfig.getCustomFieldName(), syncDataConfig.isNon(), syncDataTask.getSrcDataSource(), syncDataTask.getTargetDataSource(), syncDataTask.getDbType());
        } else if (syncDataConfig.getTerm() == 4) {
            // Term 4: rows come from the config's custom SQL template filled with the custom
            // values.
            for (String table : syncDataTask.getTables()) {
                insertBatchByCustomSql(syncDataTask.getTaskId(), table, syncDataConfig.getCustomFieldValuesString(), syncDataConfig.getCustomSql(), syncDataConfig.isNon(), syncDataTask.getSrcDataSource(), syncDataTask.getTargetDataSource(), syncDataTask.getDbType());
            }
        } else {
            // Any other term returns before copying or counting anything.
            return false;
        }
        // Verification pass: counts rows on both sides per table after copying.
        for (String tableName : syncDataTask.getTables()) {
            Long srcDataNum = DataBaseParseUtil.getTableCount(tableName, syncDataTask.getSrcDataSource(), syncDataTask.getDbType());
            Long targetDataNum = DataBaseParseUtil.getTableCount(tableName, syncDataTask.getTargetDataSource(), syncDataTask
                    .getDbType());
            if (srcDataNum != null && targetDataNum != null) {
                // Success or failure is judged only for terms 1 and 2, where the whole table is
                // expected to match; for terms 3 and 4 the label is left empty and only the counts
                // are logged. Example: 100 source rows against 100 target rows logs success.
                logger.info("执行同步表[{}]结果:" + ((syncDataTask.getSyncDataConfig().getTerm() == 1 || syncDataTask.getSyncDataConfig().getTerm() == 2) ? (srcDataNum.equals(targetDataNum) ? "成功" : "失败") : "") + ",源数据库[{}]表数据量:{},目标数据库[{}]表数据量:{},耗时{}ms", new Object[] { tableName, syncDataTask
                        .getSrcDataSourceInfo().getDatasourceName(), srcDataNum, syncDataTask
                        .getTargetDataSourceInfo().getDatasourceName(), targetDataNum, Long.valueOf(System.currentTimeMillis() - start.longValue()) });
                continue;
            }
            // Reached when either count is null; the table is reported as failed with both URLs.
            logger.info("执行同步表[{}]结果:失败,未查询到结果,源数据库:{},目标数据库:{}", new Object[] { tableName, syncDataTask
                    .getSrcDataSourceInfo().getUrl(), syncDataTask.getTargetDataSourceInfo().getUrl() });
        }
        return true;
    }

    /**
     * Copies one page of a table, size rows starting at offset start, ordered by primaryKey, into
     * the target in a single batch. Returns true after the batch executes, false after any logged
     * failure. The table name is upper-cased first and used that way in every query below.
     */
    public boolean insertBatchByLimit(String taskId, String sourcetableName, String primaryKey, Long start, Long size, DataSource dataSource, DataSource targetDataSource, DbType dbType) {
        Connection conn, dbConnection = null;
        Statement sm = null;
        PreparedStatement ps = null;
        sourcetableName = sourcetableName.toUpperCase();
        String sql = "";
        String targetUserName = null;
        String url = null;
        List<InsertSqlInfo> insertSqlList = new ArrayList<>();
        try {
            conn = dataSource.getConnection();
            try {
                sm = conn.createStatement();
                // Default LIMIT offset,count form with the raw name; SQL Server and other unlisted
                // types use it as is.
                sql = "select * from " + sourcetableName.trim() + " order by " + primaryKey + " limit " + start + "," + size;
                if (dbType.equals(JdbcConstants.MYSQL)) {
                    sql = "select * from " + SqlFormatUtil.mysqlFormatTableName(sourcetableName) + " order by " + primaryKey + " limit " + start + "," + size;
                } else if (dbType.equals(JdbcConstants.ORACLE)) {
                    // Oracle pages with a ROWNUM window over rows ordered descending by the quoted
                    // key: rows numbered above start up to start + size. Example: start 1000 and
                    // size 1000 give ROWNUM <= 2000 and RN_WYX > 1000.
                    sql = "SELECT * FROM (SELECT A.*, ROWNUM RN_WYX FROM (SELECT * FROM " + SqlFormatUtil.oracleFormatTableName(sourcetableName) + " ORDER BY \"" + primaryKey.trim() + "\" DESC) A WHERE ROWNUM <= " + (start.longValue() + size.longValue()) + ") WHERE RN_WYX > " + start;
                } else if (dbType.equals(JdbcConstants.DM)) {
                    // DM uses the same ROWNUM window with its own table name formatting.
                    sql = "SELECT * FROM (SELECT A.*, ROWNUM RN_WYX FROM (SELECT * FROM " + SqlFormatUtil.dmFormatTableName(sourcetableName) + " ORDER BY \"" + primaryKey.trim() + "\" DESC) A WHERE ROWNUM <= " + (start.longValue() + size.longValue()) + ") WHERE RN_WYX > " + start;
                } else if (dbType.equals(JdbcConstants.OSCAR)) {
                    // Oscar uses the same ROWNUM window with its own table name formatting.
                    sql = "SELECT * FROM (SELECT A.*, ROWNUM RN_WYX FROM (SELECT * FROM " + SqlFormatUtil.oscarFormatTableName(sourcetableName) + " ORDER BY \"" + primaryKey.trim() + "\" DESC) A WHERE ROWNUM <= " + (start.longValue() + size.longValue()) + ") WHERE RN_WYX > " + start;
                } else if (dbType.equals(JdbcConstants.POSTGRESQL)) {
                    // PostgreSQL uses LIMIT size OFFSET start.
                    sql = "select * from " + SqlFormatUtil.postgresqlFormatTableName(sourcetableName.trim()) + " order by " + primaryKey.trim() + " limit " + size + " offset " + start;
                }
                // Runs the select on the source statement. The code below treats each returned
                // entry as one row: getSql() is a parameterized insert and getObjectList() holds
                // the values bound to it in order.
                insertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, sql, sourcetableName, dbType);
                if (insertSqlList.size() > 0) {
                    sqlLogger.info("查询:{},数据量:{}", new Object[] { sql, Integer.valueOf(insertSqlList.size()) });
                }
            } finally {
                // The source connection is closed in finally, before the target connection is
                // opened, so one connection from each pool is held at a time at most.
                conn.close();
            }
            dbConnection = targetDataSource.getConnection();
            try {
                // The target user name and URL are used only in log lines, so failures reading
                // them are ignored.
                targetUserName = dbConnection.getMetaData().getUserName();
                url = dbConnection.getMetaData().getURL();
            } catch (Exception exception) {}
            // Only the first row's insert text is prepared, so all rows must share the same
            // statement. With no rows, sql is still the select text; the batch is then empty and
            // the method returns true without an insert log line.
            if (insertSqlList.size() > 0)
                sql = insertSqlList.get(0).getSql();
            ps = dbConnection.prepareStatement(sql);
            for (int i = 0; i < insertSqlList.size(); i++) {
                InsertSqlInfo insertSqlInfo = insertSqlList.get(i);
                List<Object> objectList = insertSqlInfo.getObjectList();
                // JDBC parameter indexes start at 1, so values are bound in list order from index
                // 1.
                int idx = 1;
                for (Object o : objectList) {
                    ps.setObject(idx, o);
                    idx++;
                }
                ps.addBatch();
            }
            int[] rs = new int[0];
            try {
                // executeBatch returns one update count per row; only a count of exactly 1 is
                // counted as success, so a driver reporting SUCCESS_NO_INFO or another value
                // lowers successCount.
                rs = ps.executeBatch();
                int successCount = 0;
                for (int i = 0; i < insertSqlList.size(); i++) {
                    InsertSqlInfo insertSql = insertSqlList.get(i);
                    if (rs[i] == 1)
                        successCount++;
                    sqlLogger.debug("插入:{},参数:{},结果:{}", new Object[] { insertSql
                            .getSql(), insertSql.getObjectList(), Integer.valueOf(rs[i]) });
                }
                // For Oracle the per-row counts are not checked; only a completion line is logged
                // when rows were sent.
                if (dbType.equals(JdbcConstants.ORACLE)) {
                    if (insertSqlList.size() > 0)
                        sqlLogger.info("插入:{},库:{},url:{},完成", new Object[] { sql, targetUserName, url });
                } else if (successCount == insertSqlList.size()) {
                    if (insertSqlList.size() > 0)
                        sqlLogger.info("插入:{},库:{},url:{},全部成功", new Object[] { sql, targetUserName, url });
                } else {
                    sqlLogger.info("插入:{},库:{},url:{},失败:{}条", new Object[] { sql, targetUserName, url, Integer.valueOf(insertSqlList.size() - successCount) });
                }
                // True means the batch executed without an exception, even when some update counts
                // were not 1.
                return true;
            } catch (BatchUpdateException e) {
                // Diagnosis for a MySQL duplicate primary key. The conflicting value is the text
                // between "Duplicate entry" and the next "for" with quotes removed; for example
                // "Duplicate entry '42' for key 'PRIMARY'" yields 42.
                if (dbType == DbType.mysql && e.getMessage().contains("PRIMARY") && e.getMessage().contains("Duplicate entry")) {
                    // find the row and column holding the conflicting key value
                    String entry = e.getMessage().split("Duplicate entry")[1].split("for")[0].trim().replace("'", "");
                    // The first row holding a value whose string form equals the entry wins, and
                    // the labeled break stops the search there, so a different column with the
                    // same text can be picked.
                    int keyIndex = -1;
                    InsertSqlInfo newDataInsertInfo = null;
                    findEntry: for (InsertSqlInfo insertSqlInfo : insertSqlList) {
                        for (int i = 0; i < insertSqlInfo.getObjectList().size(); i++) {
                            if (insertSqlInfo.getObjectList().get(i) != null && String.valueOf(insertSqlInfo.getObjectList().get(i)).equals(entry)) {
                                keyIndex = i;
                                newDataInsertInfo = insertSqlInfo;
                                break findEntry;
                            }
                        }
                    }
                    // The key column name is taken from the first parenthesised group of the
                    // insert text, lower-cased and stripped of backquotes; "INSERT INTO `T`
                    // (`id`,`name`) VALUES (?,?)" with keyIndex 0 gives id. If no value matched,
                    // keyIndex stays -1, the index throws, and the outer catch logs it.
                    String key = insertSqlList.get(0).getSql().toLowerCase().split("\\(")[1].split("\\)")[0].replace("`", "").split(",")[keyIndex].trim();
                    // The existing row is read on the target connection, with the entry quoted as
                    // a string literal.
                    String selectOldSql = "select * from " + sourcetableName + " where " + key + "='" + entry + "'";
                    sm = dbConnection.createStatement();
                    List<InsertSqlInfo> oldDataInsertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, selectOldSql, sourcetableName, dbType);
                    // Logs the new row and the existing one side by side; an empty lookup result
                    // makes get(0) throw, and the outer catch logs that instead.
                    sqlLogger.error("执行同步任务{},sql:{},主键冲突。新数据:{},旧数据:{}", new Object[] { taskId, sql, newDataInsertInfo
                            .getObjectList(), oldDataInsertSqlList.get(0).getObjectList() });
                } else {
                    // Any other batch failure is logged with every row's values.
                    sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
                }
            } catch (SQLException sqlException) {
                // A plain SQLException from executeBatch that is not a batch exception.
                sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", sqlException);
            }
        } catch (Exception e) {
            // Covers failures opening connections, preparing or binding, and exceptions thrown
            // inside the catch blocks above.
            sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
        } finally {
            // clearBatch and close each have their own try so a failure in one does not skip the
            // other; the target connection is closed last. The source connection was already
            // closed earlier.
            if (ps != null) {
                try {
                    ps.clearBatch();
                } catch (Exception e) {
                }
                try {
                    ps.close();
                } catch (Exception e) {}
            }
            if (dbConnection != null)
                try {
                    dbConnection.close();
                } catch (Exception e) {}
        }
        // Reached after any logged failure, including a diagnosed duplicate key.
        return false;
    }

    /**
     * Copies a whole table into the target in one batch. Same read, close, bind and execute
     * sequence as insertBatchByLimit, without paging. An empty source table returns true early
     * without opening a target connection.
     */
    public boolean insertBatchAll(String taskId, String sourcetableName, DataSource dataSource, DataSource targetDataSource, DbType dbType) {
        Connection conn, dbConnection = null;
        Statement sm = null;
        PreparedStatement ps = null;
        sourcetableName = sourcetableName.toUpperCase();
        String sql = "";
        String targetUserName = null;
        String url = null;
        List<InsertSqlInfo> insertSqlList = new ArrayList<>();
        try {
            conn = dataSource.getConnection();
            try {
                // The user name and URL logged by this method are read from the source connection,
                // not the target.
                targetUserName = conn.getMetaData().getUserName();
                url = conn.getMetaData().getURL();
            } catch (Exception exception) {}
            try {
                sm = conn.createStatement();
                // The raw upper-cased name is the default; the listed types get their
                // SqlFormatUtil form, others such as SQL Server keep this one.
                sql = "select * from " + sourcetableName;
                if (dbType.equals(JdbcConstants.MYSQL)) {
                    sql = "select * from " + SqlFormatUtil.mysqlFormatTableName(sourcetableName);
                } else if (dbType.equals(JdbcConstants.ORACLE)) {
                    sql = "select * from " + SqlFormatUtil.oracleFormatTableName(sourcetableName);
                } else if (dbType.equals(JdbcConstants.DM)) {
                    sql = "select * from " + SqlFormatUtil.dmFormatTableName(sourcetableName);
                } else if (dbType.equals(JdbcConstants.OSCAR)) {
                    sql = "select * from " + SqlFormatUtil.oscarFormatTableName(sourcetableName);
                } else if (dbType.equals(JdbcConstants.POSTGRESQL)) {
                    sql = "select * from " + SqlFormatUtil.postgresqlFormatTableName(sourcetableName);
                }
                insertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, sql, sourcetableName, dbType);
                if (insertSqlList.size() > 0) {
                    sqlLogger.info("查询:{},数据量:{}", new Object[] { sql, Integer.valueOf(insertSqlList.size()) });
                } else {
                    // Nothing to copy: a completion line is logged and the method returns true;
                    // the finally below still closes the source connection.
                    sqlLogger.info("插入:{},库:{},url:{},完成", new Object[] { sql, targetUserName, url });
                    return true;
                }
            } finally {
                conn.close();
            }
            dbConnection = targetDataSource.getConnection();
            // Every row is inserted with the first row's statement text, so they must all share
            // it.
            if (insertSqlList.size() > 0)
                sql = insertSqlList.get(0).getSql();
            ps = dbConnection.prepareStatement(sql);
            for (int i = 0; i < insertSqlList.size(); i++) {
                InsertSqlInfo insertSqlInfo = insertSqlList.get(i);
                List<Object> objectList = insertSqlInfo.getObjectList();
                int idx = 1;
                for (Object o : objectList) {
                    ps.setObject(idx, o);
                    idx++;
                }
                ps.addBatch();
            }
            int[] rs = new int[0];
            try {
                // Update counts are checked as in insertBatchByLimit: only a count of 1 is a
                // success, and Oracle just logs completion.
                rs = ps.executeBatch();
                int successCount = 0;
                for (int i = 0; i < insertSqlList.size(); i++) {
                    InsertSqlInfo insertSql = insertSqlList.get(i);
                    if (rs[i] == 1)
                        successCount++;
                    sqlLogger.debug("插入:{},参数:{},结果:{}", new Object[] { insertSql
                            .getSql(), insertSql.getObjectList(), Integer.valueOf(rs[i]) });
                }
                if (dbType.equals(JdbcConstants.ORACLE)) {
                    if (insertSqlList.size() > 0)
                        sqlLogger.info("插入:{},库:{},url:{},完成", new Object[] { sql, targetUserName, url });
                } else if (successCount == insertSqlList.size()) {
                    if (insertSqlList.size() > 0)
                        sqlLogger.info("插入:{},库:{},url:{},全部成功", new Object[] { sql, targetUserName, url });
                } else {
                    sqlLogger.info("插入:{},库:{},url:{},失败:{}条", new Object[] { sql, targetUserName, url, Integer.valueOf(insertSqlList.size() - successCount) });
                }
                // True once the batch runs without an exception.
                return true;
            } catch (BatchUpdateException e) {
                // Same duplicate-key diagnosis as insertBatchByLimit, reading the existing row on
                // the target connection.
                if (dbType == DbType.mysql && e.getMessage().contains("PRIMARY") && e.getMessage().contains("Duplicate entry")) {
                    // find the row and column holding the conflicting key value
                    String entry = e.getMessage().split("Duplicate entry")[1].split("for")[0].trim().replace("'", "");
                    int keyIndex = -1;
                    InsertSqlInfo newDataInsertInfo = null;
                    findEntry: for (InsertSqlInfo insertSqlInfo : insertSqlList) {
                        for (int i = 0; i < insertSqlInfo.getObjectList().size(); i++) {
                            if (insertSqlInfo.getObjectList().get(i) != null && String.valueOf(insertSqlInfo.getObjectList().get(i)).equals(entry)) {
                                keyIndex = i;
                                newDataInsertInfo = insertSqlInfo;
                                break findEntry;
                            }
                        }
                    }
                    String key = insertSqlList.get(0).getSql().toLowerCase().split("\\(")[1].split("\\)")[0].replace("`", "").split(",")[keyIndex].trim();
                    String selectOldSql = "select * from " + sourcetableName + " where " + key + "='" + entry + "'";
                    sm = dbConnection.createStatement();
                    List<InsertSqlInfo> oldDataInsertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, selectOldSql, sourcetableName, dbType);
                    // an identical existing row counts as success
                    if (newDataInsertInfo.getObjectList().toString().equals(oldDataInsertSqlList.get(0).getObjectList().toString())) {
                        sqlLogger.info("插入:{},库:{},url:{},全部成功", new Object[] { sql, targetUserName, url });
                    } else {
                        sqlLogger.error("执行同步任务{},sql:{},主键冲突。新数据:{},旧数据:{}", new Object[] { taskId, sql, newDataInsertInfo
                                .getObjectList(), oldDataInsertSqlList.get(0).getObjectList() });
                    }
                } else {
                    // Other batch failures are logged with all row values.
                    sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
                }
            } catch (SQLException sqlException) {
                sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", sqlException);
            }
        } catch (Exception e) {
            // Connection, prepare and bind failures, and failures inside the duplicate-key
            // diagnosis, end here.
            sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
        } finally {
            // Resources are released independently; failures while releasing are ignored.
            if (ps != null) {
                try {
                    ps.clearBatch();
                } catch (Exception e) {
                }
                try {
                    ps.close();
                } catch (Exception e) {}
            }
            if (dbConnection != null)
                try {
                    dbConnection.close();
                } catch (Exception e) {}
        }
        // False after any failure, including a duplicate key whose row matched.
        return false;
    }

    /**
     * Copies only rows whose keyStr column matches, or with reverse does not match, the comma list
     * in values, in one batch. With null or empty values no source query runs and the list stays
     * empty. The logged user name and URL come from the source connection.
     */
    public boolean insertBatchByCustomField(String taskId, String sourcetableName, String values, String keyStr, boolean reverse, DataSource dataSource, DataSource targetDataSource, DbType dbType) {
        Connection conn, dbConnection = null;
        Statement sm = null;
        PreparedStatement ps = null;
        sourcetableName = sourcetableName.toUpperCase();
        String sql = "";
        String targetUserName = null;
        String url = null;
        List<InsertSqlInfo> insertSqlList = new ArrayList<>();
        try {
            if (values != null && !values.isEmpty()) {
                conn = dataSource.getConnection();
                try {
                    targetUserName = conn.getMetaData().getUserName();
                    url = conn.getMetaData().getURL();
                } catch (Exception exception) {}
                try {
                    sm = conn.createStatement();
                    // values is trimmed before the single-value check, so surrounding spaces do
                    // not change which form is chosen.
                    values = values.trim();
                    // a single quoted value uses = / !=, anything else uses in / not in
                    if (values.startsWith("'") && values.endsWith("'") && !values.contains("','")) {
                        // Examples: values 'a' gives "where k = 'a'", or "!=" with reverse;
                        // 'a','b' gives "in('a','b')"; an unquoted 5 or 1,2 also takes the in()
                        // form.
                        if (reverse) {
                            sql = "select * from " + sourcetableName.trim() + " where " + keyStr + " != " + values;
                            // Only MySQL and Oracle get a formatted table name in these queries;
                            // other types use the trimmed upper-cased name.
                            if (dbType.equals(JdbcConstants.MYSQL)) {
                                sql = "select * from " + SqlFormatUtil.mysqlFormatTableName(sourcetableName) + " where " + keyStr + " != " + values;
                            } else if (dbType.equals(JdbcConstants.ORACLE)) {
                                sql = "select * from " + SqlFormatUtil.oracleFormatTableName(sourcetableName) + " where " + keyStr + " != " + values;
                            }
                        } else {
                            sql = "select * from " + sourcetableName.trim() + " where " + keyStr + " = " + values;
                            if (dbType.equals(JdbcConstants.MYSQL)) {
                                sql = "select * from " + SqlFormatUtil.mysqlFormatTableName(sourcetableName) + " where " + keyStr + " = " + values;
                            } else if (dbType.equals(JdbcConstants.ORACLE)) {
                                sql = "select * from " + SqlFormatUtil.oracleFormatTableName(sourcetableName) + " where " + keyStr + " = " + values;
                            }
                        }
                    } else if (reverse) {
                        // Multiple or unquoted values use not in(...) when reverse is set.
                        sql = "select * from " + sourcetableName.trim() + " where " + keyStr + " not in(" + values + ")";
                        if (dbType.equals(JdbcConstants.MYSQL)) {
                            sql = "select * from " + SqlFormatUtil.mysqlFormatTableName(sourcetableName) + " where " + keyStr + " not in(" + values + ")";
                        } else if (dbType.equals(JdbcConstants.ORACLE)) {
                            sql = "select * from " + SqlFormatUtil.oracleFormatTableName(sourcetableName) + " where " + keyStr + " not in(" + values + ")";
                        }
                    } else {
                        sql = "select * from " + sourcetableName.trim() + " where " + keyStr + " in(" + values + ")";
                        if (dbType.equals(JdbcConstants.MYSQL)) {
                            sql = "select * from " + SqlFormatUtil.mysqlFormatTableName(sourcetableName) + " where " + keyStr + " in(" + values + ")";
                        } else if (dbType.equals(JdbcConstants.ORACLE)) {
                            sql = "select * from " + SqlFormatUtil.oracleFormatTableName(sourcetableName) + " where " + keyStr + " in(" + values + ")";
                        }
                    }
                    // Rows are read as InsertSqlInfo entries, one per row, the same as in the
                    // other copy methods.
                    insertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, sql, sourcetableName, dbType);
                    if (insertSqlList.size() > 0) {
                        sqlLogger.info("查询:{},数据量:{}", new Object[] { sql, Integer.valueOf(insertSqlList.size()) });
                    }
                } catch (Throwable e) {
                    sqlLogger.error("查询:{},错误:{}", new Object[] { sql, e.getMessage(), e });
                } finally {
                    conn.close();
                }
            }
            // The target connection is opened even when no source rows were read.
            dbConnection = targetDataSource.getConnection();
            // With no rows, sql is still the select text or empty, and nothing is added to the
            // batch.
            if (insertSqlList.size() > 0)
                sql = insertSqlList.get(0).getSql();
            ps = dbConnection.prepareStatement(sql);
            for (int i = 0; i < insertSqlList.size(); i++) {
                InsertSqlInfo insertSqlInfo = insertSqlList.get(i);
                List<Object> objectList = insertSqlInfo.getObjectList();
                int idx = 1;
                for (Object o : objectList) {
                    ps.setObject(idx, o);
                    idx++;
                }
                ps.addBatch();
            }
            int[] rs = new int[0];
            try {
                // The batch is checked per row as in the other copy methods.
                rs = ps.executeBatch();
                int successCount = 0;
                for (int i = 0; i < insertSqlList.size(); i++) {
                    InsertSqlInfo insertSql = insertSqlList.get(i);
                    if (rs[i] == 1)
                        successCount++;
                    sqlLogger.debug("插入:{},参数:{},结果:{}", new Object[] { insertSql
                            .getSql(), insertSql.getObjectList(), Integer.valueOf(rs[i]) });
                }
                if (dbType.equals(JdbcConstants.ORACLE)) {
                    if (insertSqlList.size() > 0)
                        sqlLogger.info("插入:{},库:{},url:{},完成", new Object[] { sql, targetUserName, url });
                } else if (successCount == insertSqlList.size()) {
                    if (insertSqlList.size() > 0)
                        sqlLogger.info("插入:{},库:{},url:{},全部成功", new Object[] { sql, targetUserName, url });
                } else {
                    sqlLogger.info("插入:{},库:{},url:{},失败:{}条", new Object[] { sql, targetUserName, url, Integer.valueOf(insertSqlList.size() - successCount) });
                }
                // True once executeBatch returns without an exception.
                return true;
            } catch (BatchUpdateException e) {
                // Same duplicate-key diagnosis as insertBatchByLimit; the existing row is read
                // from the target and logged next to the new one.
                if (dbType == DbType.mysql && e.getMessage().contains("PRIMARY") && e.getMessage().contains("Duplicate entry")) {
                    // find the row and column holding the conflicting key value
                    String entry = e.getMessage().split("Duplicate entry")[1].split("for")[0].trim().replace("'", "");
                    int keyIndex = -1;
                    InsertSqlInfo newDataInsertInfo = null;
                    findEntry: for (InsertSqlInfo insertSqlInfo : insertSqlList) {
                        for (int i = 0; i < insertSqlInfo.getObjectList().size(); i++) {
                            if (insertSqlInfo.getObjectList().get(i) != null && String.valueOf(insertSqlInfo.getObjectList().get(i)).equals(entry)) {
                                keyIndex = i;
                                newDataInsertInfo = insertSqlInfo;
                                break findEntry;
                            }
                        }
                    }
                    String key = insertSqlList.get(0).getSql().toLowerCase().split("\\(")[1].split("\\)")[0].replace("`", "").split(",")[keyIndex].trim();
                    String selectOldSql = "select * from " + sourcetableName + " where " + key + "='" + entry + "'";
                    sm = dbConnection.createStatement();
                    List<InsertSqlInfo> oldDataInsertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, selectOldSql, sourcetableName, dbType);
                    sqlLogger.error("执行同步任务{},sql:{},主键冲突。新数据:{},旧数据:{}", new Object[] { taskId, sql, newDataInsertInfo
                            .getObjectList(), oldDataInsertSqlList.get(0).getObjectList() });
                } else {
                    // Non-duplicate batch failures are logged with all row values.
                    sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
                }
            } catch (SQLException sqlException) {
                sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", sqlException);
            }
        } catch (Exception e) {
            // Outer catch for connection, prepare, bind and diagnosis failures.
            sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
        } finally {
            // Batch cleared and statement closed before the target connection, each in its own
            // try.
            if (ps != null) {
                try {
                    ps.clearBatch();
                } catch (Exception e) {
                }
                try {
                    ps.close();
                } catch (Exception e) {}
            }
            if (dbConnection != null)
                try {
                    dbConnection.close();
                } catch (Exception e) {}
        }
        // False after any logged failure.
        return false;
    }

    /**
     * Copies the rows returned by a caller-supplied SQL template into the target in one batch. The
     * sql parameter is reused: it starts as the template, becomes the filled select, then the
     * first row's insert text.
     */
    public boolean insertBatchByCustomSql(String taskId, String sourcetableName, String values, String sql, boolean reverse, DataSource dataSource, DataSource targetDataSource, DbType dbType) {
        Connection conn, dbConnection = null;
        Statement sm = null;
        PreparedStatement ps = null;
        sourcetableName = sourcetableName.toUpperCase();
        String targetUserName = null;
        String url = null;
        List<InsertSqlInfo> insertSqlList = new ArrayList<>();
        try {
            // With null or empty values the template is never filled or run and no rows are
            // copied.
            if (values != null && !values.isEmpty()) {
                conn = dataSource.getConnection();
                try {
                    targetUserName = conn.getMetaData().getUserName();
                    url = conn.getMetaData().getURL();
                } catch (Exception exception) {}
                try {
                    sm = conn.createStatement();
                    values = values.trim();
                    // Reverse selection is rejected with an exception that the Throwable catch
                    // below logs, leaving the row list empty.
                    if (reverse)
                        throw new RuntimeException("自定义sql拆分表反向查询暂不支持");
                    // values replaces the template's format placeholder, e.g. "select * from T
                    // where id in (%s)" with values 1,2 gives "select * from T where id in (1,2)".
                    sql = String.format(sql, values);
                    insertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, sql, sourcetableName, dbType);
                    if (insertSqlList.size() > 0) {
                        sqlLogger.info("查询:{},数据量:{}", new Object[] { sql, Integer.valueOf(insertSqlList.size()) });
                    }
                } catch (Throwable e) {
                    sqlLogger.error("查询:{},错误:{}", new Object[] { sql, e.getMessage(), e });
                } finally {
                    conn.close();
                }
            }
            // The target connection is opened even when the read failed or returned nothing.
            dbConnection = targetDataSource.getConnection();
            if (insertSqlList.size() > 0)
                sql = insertSqlList.get(0).getSql();
            // With no rows, the statement prepared is whatever sql last held, and the batch stays
            // empty.
            ps = dbConnection.prepareStatement(sql);
            for (int i = 0; i < insertSqlList.size(); i++) {
                InsertSqlInfo insertSqlInfo = insertSqlList.get(i);
                List<Object> objectList = insertSqlInfo.getObjectList();
                int idx = 1;
                for (Object o : objectList) {
                    ps.setObject(idx, o);
                    idx++;
                }
                ps.addBatch();
            }
            int[] rs = new int[0];
            try {
                // Per-row counts are checked as in the other copy methods.
                rs = ps.executeBatch();
                int successCount = 0;
                for (int i = 0; i < insertSqlList.size(); i++) {
                    InsertSqlInfo insertSql = insertSqlList.get(i);
                    if (rs[i] == 1)
                        successCount++;
                    sqlLogger.debug("插入:{},参数:{},结果:{}", new Object[] { insertSql
                            .getSql(), insertSql.getObjectList(), Integer.valueOf(rs[i]) });
                }
                if (dbType.equals(JdbcConstants.ORACLE)) {
                    if (insertSqlList.size() > 0)
                        sqlLogger.info("插入:{},库:{},url:{},完成", new Object[] { sql, targetUserName, url });
                } else if (successCount == insertSqlList.size()) {
                    if (insertSqlList.size() > 0)
                        sqlLogger.info("插入:{},库:{},url:{},全部成功", new Object[] { sql, targetUserName, url });
                } else {
                    sqlLogger.info("插入:{},库:{},url:{},失败:{}条", new Object[] { sql, targetUserName, url, Integer.valueOf(insertSqlList.size() - successCount) });
                }
                // True once the batch executes without an exception.
                return true;
            } catch (BatchUpdateException e) {
                // Same duplicate-key diagnosis as insertBatchByLimit, using the target connection
                // for the lookup.
                if (dbType == DbType.mysql && e.getMessage().contains("PRIMARY") && e.getMessage().contains("Duplicate entry")) {
                    // find the row and column holding the conflicting key value
                    String entry = e.getMessage().split("Duplicate entry")[1].split("for")[0].trim().replace("'", "");
                    int keyIndex = -1;
                    InsertSqlInfo newDataInsertInfo = null;
                    findEntry: for (InsertSqlInfo insertSqlInfo : insertSqlList) {
                        for (int i = 0; i < insertSqlInfo.getObjectList().size(); i++) {
                            if (insertSqlInfo.getObjectList().get(i) != null && String.valueOf(insertSqlInfo.getObjectList().get(i)).equals(entry)) {
                                keyIndex = i;
                                newDataInsertInfo = insertSqlInfo;
                                break findEntry;
                            }
                        }
                    }
                    String key = insertSqlList.get(0).getSql().toLowerCase().split("\\(")[1].split("\\)")[0].replace("`", "").split(",")[keyIndex].trim();
                    String selectOldSql = "select * from " + sourcetableName + " where " + key + "='" + entry + "'";
                    sm = dbConnection.createStatement();
                    List<InsertSqlInfo> oldDataInsertSqlList = Data2SqlMysqlUtil.getInsertForCompare(sm, selectOldSql, sourcetableName, dbType);
                    sqlLogger.error("执行同步任务{},sql:{},主键冲突。新数据:{},旧数据:{}", new Object[] { taskId, sql, newDataInsertInfo
                            .getObjectList(), oldDataInsertSqlList.get(0).getObjectList() });
                } else {
                    // Non-duplicate batch failures are logged with all row values.
                    sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
                }
            } catch (SQLException sqlException) {
                sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", sqlException);
            }
        } catch (Exception e) {
            // Outer catch for connection, prepare, bind and diagnosis failures.
            sqlLogger.error("执行同步任务" + taskId + ",sql:" + sql + ",参数:" + insertSqlList + ",异常", e);
        } finally {
            // Cleanup mirrors the other copy methods; release failures are ignored.
            if (ps != null) {
                try {
                    ps.clearBatch();
                } catch (Exception e) {
                }
                try {
                    ps.close();
                } catch (Exception e) {}
            }
            if (dbConnection != null)
                try {
                    dbConnection.close();
                } catch (Exception e) {}
        }
        // False after any logged failure.
        return false;
    }
}
