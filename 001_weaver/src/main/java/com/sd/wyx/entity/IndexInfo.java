package com.sd.wyx.entity;

import com.sd.wyx.constants.TableIndexEnum;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 索引信息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class IndexInfo {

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
     * 索引类型
     * */
    private TableIndexEnum indexType;

    /**
     * 索引包含的字段
     * */
    private List<IndexFieldMeta> indexFields;


}
