/*
 * Database kinds recognised from JDBC URLs; structure reading and sync accept only MYSQL.
 */
package com.sd.wyx.constants;

/**
 * 数据库类型
 */
public enum DBType {
    MYSQL,
    ORACLE,
    SQLSERVER,
    DM,
    POSTGRESQL,
    OSCAR
}
