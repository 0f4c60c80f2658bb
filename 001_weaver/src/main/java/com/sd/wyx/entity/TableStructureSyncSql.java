package com.sd.wyx.entity;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一张表的同步语句：整表语句放在 sql，按字段的语句放在 columnInfoSyncSqls；database 为需执行语句的库
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TableStructureSyncSql {

    /** 库名称（执行库） */
    private String database;

    /** 表名称 */
    private String table;

    /** 整表语句（建表/删表） */
    private String sql;

    /** 字段语句 */
    @Builder.Default
    private List<ColumnInfoSyncSql> columnInfoSyncSqls = new ArrayList<>();
}
