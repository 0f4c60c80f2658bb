/*
 * Wraps table names in dialect-specific identifier quotes before they are spliced into SQL text.
 * The MySQL variant always backtick-quotes the trimmed name. The other four variants share one
 * rule: they double-quote the trimmed name only when its upper-cased form is in
 * SqlWordConstant.SQL_WORD or it contains a lower-case ASCII letter, and otherwise return the
 * input unchanged.
 */
package weaver.monitor.rule.common.syncData.utils;

import weaver.monitor.rule.common.syncData.constants.SqlWordConstant;

/**
 * 语句解析工具
 */
public class SqlFormatUtil {

    /**
     * mysql格式化表名
     * @param tableName 表名
     * @return sql
     */
    public static String mysqlFormatTableName(String tableName){
        // Trims before quoting, so " users " becomes `users`; a null name throws
        // NullPointerException.
        return "`"+tableName.trim()+"`";
    }

    /**
     * oracle格式化表名
     * @param tableName 表名
     * @return sql
     */
    public static String oracleFormatTableName(String tableName){
        // The word-list check uses the trimmed, upper-cased form, but hasLowCase sees the raw
        // string. For example, "Users" becomes "Users" in double quotes, while an all-upper-case
        // name not in the list comes back as given, surrounding spaces included.
        if(SqlWordConstant.SQL_WORD.contains(tableName.trim().toUpperCase()) || hasLowCase(tableName)){
            tableName = "\""+tableName.trim()+"\"";
        }
        return tableName;
    }

    /**
     * postgresql格式化表名
     * @param tableName 表名
     * @return sql
     */
    public static String postgresqlFormatTableName(String tableName){
        if(SqlWordConstant.SQL_WORD.contains(tableName.trim().toUpperCase()) || hasLowCase(tableName)){
            tableName = "\""+tableName.trim()+"\"";
        }
        return tableName;
    }

    /**
     * 达梦格式化表名
     * @param tableName 表名
     * @return sql
     */
    public static String dmFormatTableName(String tableName){
        if(SqlWordConstant.SQL_WORD.contains(tableName.trim().toUpperCase()) || hasLowCase(tableName)){
            tableName = "\""+tableName.trim()+"\"";
        }
        return tableName;
    }

    /**
     * 神通格式化表名
     * @param tableName 表名
     * @return sql
     */
    public static String oscarFormatTableName(String tableName){
        if(SqlWordConstant.SQL_WORD.contains(tableName.trim().toUpperCase()) || hasLowCase(tableName)){
            tableName = "\""+tableName.trim()+"\"";
        }
        return tableName;
    }

    private static boolean hasLowCase(String s) {
        // 判断是否含有小写字母
        String regex = ".*[a-z].*";
        return s.matches(regex);
    }
}
