/*
 * A table's name with its columns; tables pair across databases by name alone.
 */
package com.sd.wyx.entity;

import java.util.List;

import lombok.Data;

/**
 * 表结构信息
 */
@Data
public class TableStructureInfo {

    /** 库名称 */
    private String database;

    /** 表名称 */
    private String tableName;

    /** 字段 */
    private List<ColumnInfo> columnInfos;

    /**
     * 表名相同（忽略大小写）
     */
    public boolean sameName(TableStructureInfo other) {
        // A null tableName on this side never matches.
        return other != null && tableName != null && tableName.equalsIgnoreCase(other.getTableName());
    }
}
