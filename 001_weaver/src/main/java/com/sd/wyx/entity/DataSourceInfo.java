/*
 * Connection settings for one database. The generation service builds a DataSource from these
 * fields and uses datasourceName as the schema in queries.
 */
package com.sd.wyx.entity;

import com.sd.wyx.constants.DBType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 数据源信息；datasourceName 即库名（MySQL 的 schema）
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DataSourceInfo {
    private String datasourceName;
    private String url;
    private String username;
    private String password;
    private String driver;
    /**
     * Must be MYSQL on both sides before sync statements are generated.
     */
    private DBType dbType;
}
