/*
 * Describes one column's place in one index: its database, table and index, its position within
 * the index key, and whether it sorts ascending.
 */
package com.sd.wyx.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class IndexFieldMeta {

    /**
     * 库名称
     * */
    private String database;

    /**
     * 表名称
     * */
    private String table;

    /**
     * 索引名称
     * */
    private String indexName;

    /**
     * 字段名称
     * */
    private String fieldName;

    /**
     * 字段序号
     * */
    private Integer ordinalPosition;

    /**
     * 是否升序
     * */
    private Boolean isAscOrder;

}
