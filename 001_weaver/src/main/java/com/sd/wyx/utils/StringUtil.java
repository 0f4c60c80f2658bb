package com.sd.wyx.utils;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * 把 "INSERT INTO t(a,b)VALUES()" 的值列表换成 length 个占位符，如 length 2 得到 "INSERT INTO t(a,b)VALUES(?,?)"
     */
    public static String splitInsertSql(String sqlStr, int length) {
        int first = sqlStr.indexOf('(');
        int valuesOpen = sqlStr.indexOf('(', sqlStr.indexOf(')', first));
        StringBuilder sb = new StringBuilder(sqlStr.substring(0, valuesOpen)).append('(');
        for (int i = 0; i < length; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(')').toString();
    }
}
