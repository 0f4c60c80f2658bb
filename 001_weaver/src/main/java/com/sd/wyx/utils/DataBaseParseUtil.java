/*
 * Reads MySQL table lists and column definitions from information_schema through parameterised
 * queries, turning rows into table names and ColumnInfo objects. Each call opens and closes its
 * own connection and first rejects any DBType other than MYSQL.
 */
package com.sd.wyx.utils;

import com.sd.wyx.constants.DBType;
import com.sd.wyx.entity.ColumnInfo;
import com.sd.wyx.entity.SyncDataTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * 读取库表结构（MySQL/MariaDB，经 information_schema）
 */
public class DataBaseParseUtil {

    /**
     * 库中所有基表名（不含视图），按表名排序
     */
    public static List<String> getAllTableNames(String dbName, DataSource dataSource, DBType dbType) throws SQLException {
        checkSupported(dbType);
        // TABLE_TYPE "BASE TABLE" leaves out views; a schema with no tables yields an empty list.
        String sql = "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME";
        List<String> tables = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, dbName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
        }
        return tables;
    }

    /**
     * 表的字段结构，按字段顺序；库名取任务源数据源的 datasourceName
     */
    public static List<ColumnInfo> getTableStruValue(String tableName, DataSource dataSource, SyncDataTask syncDataTask) throws SQLException {
        checkSupported(syncDataTask.getDbType());
        // The schema filter always uses the source data source's datasourceName, whatever database
        // dataSource connects to.
        String dbName = syncDataTask.getSrcDataSourceInfo().getDatasourceName();
        // ORDER BY ORDINAL_POSITION keeps the table's column order; COLUMN_TYPE gives the full
        // type, e.g. int(11) unsigned.
        String sql = "SELECT COLUMN_NAME, COLUMN_TYPE, IS_NULLABLE, COLUMN_DEFAULT, COLUMN_KEY, EXTRA, COLUMN_COMMENT "
                + "FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION";
        List<ColumnInfo> columns = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, dbName);
            ps.setString(2, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Values are kept as the database returns them, with null defaults staying
                    // null; sameStructure compares this exact form and the DDL generator decides
                    // quoting from it.
                    columns.add(ColumnInfo.builder()
                            .database(dbName)
                            .table(tableName)
                            .field(rs.getString("COLUMN_NAME"))
                            .type(rs.getString("COLUMN_TYPE"))
                            .isNull(rs.getString("IS_NULLABLE"))
                            .defaultValue(rs.getString("COLUMN_DEFAULT"))
                            .key(rs.getString("COLUMN_KEY"))
                            .extra(rs.getString("EXTRA"))
                            .comment(rs.getString("COLUMN_COMMENT"))
                            .build());
                }
            }
        }
        return columns;
    }

    /**
     * A null dbType is rejected as well.
     */
    private static void checkSupported(DBType dbType) {
        if (dbType != DBType.MYSQL) {
            throw new UnsupportedOperationException("表结构解析只支持 MySQL，当前类型: " + dbType);
        }
    }
}
