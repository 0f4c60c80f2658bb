/*
 * Carries the SQL statements generated for one column, named by column, table and database; Lombok
 * supplies accessors, a builder and both constructors.
 */
package com.sd.wyx.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ColumnInfoSyncSql {

    /**
     * 字段名称
     * */
    private String column;

    /**
     * 表名称
     * */
    private String table;

    /**
     * 库名称
     * */
    private String database;

    /**
     * SQL语句
     * */
    private List<String> sqls;

}
