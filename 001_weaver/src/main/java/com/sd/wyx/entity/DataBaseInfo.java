package com.sd.wyx.entity;

import lombok.Data;

import java.util.List;

/**
 * 数据库信息
 */
@Data
public class DataBaseInfo {

    /**
     * 库名称
     * */
    private String dbName;

    /**
     * 表结构信息
     * */
    private List<TableStructureInfo> tableStructureInfos;

}
