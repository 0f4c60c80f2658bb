/*
 * Maps a JDBC URL to a DBType by its lower-cased prefix after unwrapping p6spy, and throws
 * IllegalArgumentException for null or unknown URLs.
 */
package com.sd.wyx.utils;

import com.sd.wyx.constants.DBType;

/**
 * JDBC 工具
 */
public class JdbcUtils {

    /**
     * 由 JDBC URL 判断数据库类型（含 p6spy 包装的 URL）；不认识的 URL 抛 IllegalArgumentException
     */
    public static DBType getDbType(String url) {
        if (url == null) {
            throw new IllegalArgumentException("JDBC URL 为空");
        }
        String u = url.trim().toLowerCase();
        if (u.startsWith("jdbc:p6spy:")) {
            u = "jdbc:" + u.substring("jdbc:p6spy:".length());
        }
        // MariaDB URLs count as MYSQL.
        if (u.startsWith("jdbc:mysql:") || u.startsWith("jdbc:mariadb:")) {
            return DBType.MYSQL;
        }
        if (u.startsWith("jdbc:oracle:")) {
            return DBType.ORACLE;
        }
        // Both the jTDS prefix and the native prefix map to SQLSERVER.
        if (u.startsWith("jdbc:sqlserver:") || u.startsWith("jdbc:jtds:sqlserver:")) {
            return DBType.SQLSERVER;
        }
        if (u.startsWith("jdbc:dm:")) {
            return DBType.DM;
        }
        if (u.startsWith("jdbc:postgresql:")) {
            return DBType.POSTGRESQL;
        }
        if (u.startsWith("jdbc:oscar:")) {
            return DBType.OSCAR;
        }
        throw new IllegalArgumentException("不支持的数据库类型: " + url);
    }
}
