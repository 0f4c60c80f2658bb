/*
 * Lombok-backed record of one sync task: its source and target connection details, table list,
 * status flags and per-task caches. The explicit constructors mean Lombok adds no no-argument
 * constructor.
 */
package com.sd.wyx.entity;

import com.sd.wyx.constants.DBType;

import lombok.Data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

@Data
public class SyncDataTask {
    private String taskId;
    private DBType dbType;
    private SyncDataConfig syncDataConfig;
    private DataSourceInfo srcDataSourceInfo;
    private DataSource srcDataSource;
    private DataSourceInfo targetDataSourceInfo;
    private DataSource targetDataSource;
    private List<String> tables;
    /**
     * Created empty for each instance, so callers can put entries without a null check.
     */
    private Map<String, List<ColumnInfo>> tableColumnInfoCache = new HashMap<>();
    private Map<String, String> sqlMapCache = new HashMap<>();
    private int status;
    private int enable;

    public SyncDataTask(SyncDataConfig syncDataConfig) {
        this.syncDataConfig = syncDataConfig;
    }

    /**
     * Sets status to 0 and enable to 1. It leaves syncDataConfig and both DataSource fields null
     * until their setters are called.
     */
    public SyncDataTask(String taskId, DBType dbType,
                        DataSourceInfo srcDataSourceInfo, DataSourceInfo targetDataSourceInfo, List<String> tables) {
        this.taskId = taskId;
        this.dbType = dbType;
        this.srcDataSourceInfo = srcDataSourceInfo;
        this.targetDataSourceInfo = targetDataSourceInfo;
        this.status = 0;
        this.enable = 1;
        this.tables = tables;
    }
}
