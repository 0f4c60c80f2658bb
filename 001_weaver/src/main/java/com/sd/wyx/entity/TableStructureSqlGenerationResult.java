/*
 * Holds generated table-structure sync SQL in five lists, one per kind of table or column change;
 * Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package com.sd.wyx.entity;

import java.util.List;

import lombok.Data;

/**
 * 表结构同步SQL生成结果
 */
@Data
public class TableStructureSqlGenerationResult {
    private List<TableStructureSyncSql> addTables;
    private List<TableStructureSyncSql> dropTables;
    private List<TableStructureSyncSql> addColumns;
    private List<TableStructureSyncSql> dropColumns;
    private List<TableStructureSyncSql> modifyColumns;
}
