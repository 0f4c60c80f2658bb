/*
 * Runs a query and turns each result row into an InsertSqlInfo that holds the row's column values
 * in column order, for inserting those rows into tableName. Column names are adjusted according to
 * dbType. Only the first row's InsertSqlInfo also gets INSERT statement text, which insertSQL
 * builds from the formatted table name and the joined column list. Later rows carry values only,
 * so consumers must take the statement from the first element. The passed Statement and the
 * ResultSet are closed when the method ends, and errors are logged, returning whatever rows were
 * collected before the failure.
 */
package weaver.monitor.rule.common.syncData.utils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.rule.common.syncData.constants.JdbcConstants;
import weaver.monitor.rule.common.syncData.constants.SqlWordConstant;
import weaver.monitor.rule.common.syncData.entity.DbType;
import weaver.monitor.rule.common.syncData.entity.InsertSqlInfo;

public class Data2SqlMysqlUtil {

    private static Logger  sqlLogger = Logger.getLogger(LoggerType.SPLIT_SERVER_SQL_LOGGER);

    /**
     * dbType is compared by equals against the names of JdbcConstants values and against the
     * literal presto, to choose quoting and table-name formatting.
     */
    public static List<InsertSqlInfo> getInsertForCompare(Statement sm, String sql, String tableName,DbType dbType) throws SQLException {
        List<InsertSqlInfo> insertList =  new ArrayList<InsertSqlInfo>();
        ResultSet rs = null ;
        try {
            rs = sm.executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            // rc counts processed rows; the statement text is built only while rc is 0.
            int rc = 0;
            while (rs.next()) {
                try {
                    StringBuffer columnNameBuffer = new StringBuffer();
                    InsertSqlInfo insertSqlInfo = new InsertSqlInfo();
                    List listObject = new ArrayList();
                    List<String> columnNameList = new ArrayList<String>();
                    List<String> sqlWhiteList = SqlWordConstant.SQL_WORD;
                    for (int i = 1; i <= columnCount; i++) {
                        Object object = rs
                                .getObject(rsmd.getColumnName(i));
                        String columnName = rsmd.getColumnName(i);
                        // The RN_WYX column is dropped from both the value list and the name list,
                        // which keeps the two lists aligned.
                        if (columnName.equalsIgnoreCase("RN_WYX"))
                            continue;

                        // Column names listed in SqlWordConstant.SQL_WORD (compared in upper case)
                        // are rewritten. When dbType matches neither POSTGRESQL nor ORACLE, column
                        // order of table t becomes t.order. For those two types it becomes
                        // "order", with no prefix.
                        if (sqlWhiteList.contains(columnName.toUpperCase())){
                            //postgresql和oracle不带表前缀
                            if(!dbType.equals(JdbcConstants.POSTGRESQL.name()) && !dbType.equals(JdbcConstants.ORACLE.name())) {
                                columnName = tableName + "." + columnName;
                            }
                            //pg数据库和oracle列名加双引号
                            if(dbType.equals(JdbcConstants.ORACLE.name()) || dbType.equals(JdbcConstants.POSTGRESQL.name())) {
                                columnName = "\"" + columnName + "\"";
                            }
                        }

                        listObject.add(object);
                        columnNameBuffer.append(columnName+",");
                        columnNameList.add(columnName);
                    }
                    insertSqlInfo.setObjectList(listObject);
                    if(rc == 0){
                        // Dropping the trailing comma turns a,b, into a,b. If RN_WYX was the only
                        // column, the buffer is empty and substring throws, which the outer catch
                        // logs.
                        String columnNames = columnNameBuffer
                                .substring(0,columnNameBuffer.length()-1);
                        String insertSql = "";
                        // Each branch formats the table name for its database type. A dbType
                        // matching none of the branches leaves the SQL empty, and the POSTGRESQL
                        // branch lowercases the table name without quoting it.
                        if(dbType.equals(JdbcConstants.MYSQL.name())){
                            insertSql = insertSQL(SqlFormatUtil.mysqlFormatTableName(tableName), columnNames);
                        }else if(dbType.equals(JdbcConstants.ORACLE.name())){
                            insertSql = insertSQL(SqlFormatUtil.oracleFormatTableName(tableName), columnNames);
                        }else if(dbType.equals(JdbcConstants.SQL_SERVER.name())){
                            insertSql = insertSQL(tableName, columnNames);
                        }else if(dbType.equals(JdbcConstants.DM.name())) {
                            insertSql = insertSQL(SqlFormatUtil.dmFormatTableName(tableName), columnNames);
                        }else if(dbType.equals("presto")){
                            insertSql = insertSQL(tableName, columnNames);
                        }else if(dbType.equals(JdbcConstants.POSTGRESQL.name())) {
                            tableName = tableName.toLowerCase();
                            insertSql = insertSQL(tableName, columnNames);
                        }else if(dbType.equals(JdbcConstants.OSCAR.name())) {
                            insertSql = insertSQL(SqlFormatUtil.oscarFormatTableName(tableName), columnNames);
                        }
                        insertSqlInfo.setSql(insertSql);
                    }
                    insertList.add(insertSqlInfo);
                    rc ++;
                } catch (Throwable e) {
                    // The row counter still advances before rethrowing. The rethrown error is
                    // caught below only if it is an Exception; an Error passes through after the
                    // finally cleanup.
                    rc++;
                    throw e;
                }

            }
        } catch (Exception e) {
            // Failures are logged, not rethrown, so the caller gets the rows collected so far,
            // possibly none.
            sqlLogger.error("插入:" + sql + ",失败！",e);
        } finally {
            if (rs != null) {
                rs.close();
            }
            // The caller's Statement is closed here as well, so it cannot be reused after this
            // call.
            if (sm != null) {
                sm.close();
            }
        }
        return insertList;
    }






    private static String insert = "INSERT INTO";
    private static String values = "VALUES";

    /**
     * For table t and columns a,b, this builds INSERT INTO t(a,b)VALUES(). It then passes that
     * text and the column count (2 here) to StringUtil.splitInsertSql and returns that call's
     * result.
     */
    private static String insertSQL(String tableName, String ColumnName) {
        StringBuffer insertSQL = new StringBuffer();
        insertSQL.append(insert).append(" ").append(tableName).append("(")
                .append(ColumnName).append(")").append(values).append("(")
                .append(")");

        sqlLogger.debug("插入:{}", insertSQL.toString());
        String insertSql = StringUtil.splitInsertSql(insertSQL.toString(), ColumnName.split(",").length);
        return insertSql;
    }


}
