/*
 * Quotes table names for SQL text: MySQL always gets backticks, while the other three dialects
 * share one rule based on SQL_WORD and letter case.
 */
package com.sd.wyx.utils;

import com.sd.wyx.constants.SqlWordConstant;

/**
 * 表名格式化：MySQL 加反引号；Oracle、达梦、神通在表名是关键字或含小写字母时加双引号
 */
public class SqlFormatUtil {

    public static String mysqlFormatTableName(String tableName) {
        // Surrounding spaces are trimmed before the backticks are added.
        return "`" + tableName.trim() + "`";
    }

    public static String oracleFormatTableName(String tableName) {
        return quoteIfNeeded(tableName);
    }

    public static String dmFormatTableName(String tableName) {
        return quoteIfNeeded(tableName);
    }

    public static String oscarFormatTableName(String tableName) {
        return quoteIfNeeded(tableName);
    }

    private static String quoteIfNeeded(String tableName) {
        String name = tableName.trim();
        // E.g. orders becomes "orders" because it has lowercase letters, while ORDERS, if not in
        // SQL_WORD, comes back unquoted.
        if (SqlWordConstant.SQL_WORD.contains(name.toUpperCase()) || !name.equals(name.toUpperCase())) {
            return "\"" + name + "\"";
        }
        return tableName;
    }
}
