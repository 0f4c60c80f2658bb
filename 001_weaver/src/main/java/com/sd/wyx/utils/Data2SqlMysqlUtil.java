/*
 * Turns the rows of a query into InsertSqlInfo objects for a target database of a given DBType.
 * Each row's column values become the object list. The first row also carries an INSERT statement
 * whose table name and column list are adapted to that database. getInsertForCompare walks the
 * result set, quotes or prefixes reserved-word columns, and calls insertSQL once. insertSQL builds
 * the statement text, which StringUtil.splitInsertSql completes from the column count.
 */
package com.sd.wyx.utils;

import com.sd.wyx.constants.DBType;
import com.sd.wyx.constants.SqlWordConstant;
import com.sd.wyx.entity.InsertSqlInfo;
import com.sd.wyx.log.Logger;
import com.sd.wyx.log.LoggerType;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class Data2SqlMysqlUtil {
    private static Logger sqlLogger = Logger.getLogger(LoggerType.SPLIT_SERVER_SQL_LOGGER);

    /**
     * Closes both the result set and the passed Statement before it returns, so the caller must
     * not reuse sm. Any exception is logged with the query, and the rows gathered so far are
     * returned.
     */
    public static List<InsertSqlInfo> getInsertForCompare(Statement sm, String sql, String tableName, DBType dbType) throws SQLException {
        List<InsertSqlInfo> insertList = new ArrayList<>();
        ResultSet rs = null;
        try {
            rs = sm.executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            int rc = 0;
            while (rs.next()) {
                try {
                    StringBuffer columnNameBuffer = new StringBuffer();
                    InsertSqlInfo insertSqlInfo = new InsertSqlInfo();
                    List<Object> listObject = new ArrayList<>();
                    List<String> columnNameList = new ArrayList<>();
                    List<String> sqlWhiteList = SqlWordConstant.SQL_WORD;
                    String insertSql;
                    for (int i = 1; i <= columnCount; i++) {
                        Object object = rs.getObject(rsmd.getColumnName(i));
                        String columnName = rsmd.getColumnName(i);
                        // A column named RN_WYX, in any letter case, is left out of both the
                        // values and the column list.
                        if (columnName.equalsIgnoreCase("RN_WYX")) {
                            continue;
                        }

                        //关键字字段：oracle或者PostgreSQL加双引号，其他数据库加表名前缀
                        if (sqlWhiteList.contains(columnName.toUpperCase())) {
                            // Example with table t and reserved column ORDER: MySQL gives t.ORDER,
                            // while Oracle and PostgreSQL give "ORDER". A column that is not in
                            // SQL_WORD keeps its metadata name.
                            if (dbType != DBType.POSTGRESQL && dbType != DBType.ORACLE) {
                                columnName = tableName + "." + columnName;
                            }
                            if (dbType == DBType.ORACLE || dbType == DBType.POSTGRESQL) {
                                columnName = "\"" + columnName + "\"";
                            }
                        }
                        // Values and names are added in the same order, so the object list lines
                        // up with the statement's columns.
                        listObject.add(object);
                        columnNameBuffer.append(columnName + ",");
                        columnNameList.add(columnName);
                    }
                    insertSqlInfo.setObjectList(listObject);
                    //设置insert sql
                    if (rc == 0) {
                        // Only the first row gets SQL, so later entries hold only values and rely
                        // on the first entry's statement. The substring drops the trailing comma,
                        // turning "a,b," into "a,b".
                        String columnNames = columnNameBuffer.substring(0, columnNameBuffer.length() - 1);
                        insertSql = "";
                        if (dbType == DBType.MYSQL) {
                            insertSql = insertSQL(SqlFormatUtil.mysqlFormatTableName(tableName), columnNames);
                        } else if (dbType == DBType.ORACLE) {
                            insertSql = insertSQL(SqlFormatUtil.oracleFormatTableName(tableName), columnNames);
                        } else if (dbType == DBType.SQLSERVER) {
                            insertSql = insertSQL(tableName, columnNames);
                        } else if (dbType == DBType.DM) {
                            insertSql = insertSQL(SqlFormatUtil.dmFormatTableName(tableName), columnNames);
                        } else if (dbType == DBType.POSTGRESQL) {
                            // PostgreSQL uses the lowercased table name with no formatter, and SQL
                            // Server uses the name unchanged. A DBType not listed here leaves the
                            // SQL empty.
                            tableName = tableName.toLowerCase();
                            insertSql = insertSQL(tableName, columnNames);
                        } else if (dbType == DBType.OSCAR) {
                            insertSql = insertSQL(SqlFormatUtil.oscarFormatTableName(tableName), columnNames);
                        }
                        insertSqlInfo.setSql(insertSql);
                    }
                    insertList.add(insertSqlInfo);
                } finally {
                    rc++;
                }
            }
        } catch (Exception e) {
            sqlLogger.error("插入:" + sql + ",失败！", e);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (sm != null) {
                sm.close();
            }
        }
        return insertList;
    }

    private static String insert = "INSERT INTO";
    private static String values = "VALUES";

    /**
     * Builds text such as INSERT INTO t(a,b)VALUES(), logs it at debug level, and passes it to
     * StringUtil.splitInsertSql with the column count, 2 in this example. The result of that call
     * is returned.
     */
    private static String insertSQL(String tableName, String ColumnName) {
        StringBuffer insertSQL = new StringBuffer();
        insertSQL.append(insert).append(" ").append(tableName).append("(").append(ColumnName).append(")").append(values).append("(").append(")");
        sqlLogger.debug("插入:{}", insertSQL.toString());
        String insertSql = StringUtil.splitInsertSql(insertSQL.toString(), ColumnName.split(",").length);
        return insertSql;
    }
}
