/*
 * Finds which database product a JdbcTemplate talks to by opening a connection from its DataSource
 * and reading the lowercased product name from the connection metadata. The nested checks compare
 * that name with the enum constant names.
 */
package weaver.monitor.dbmanager.util;

import java.sql.Connection;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 数据库处理相关工具方法
 */
public class JdbcTemplateUtil {

    public static String getDataBaseName(JdbcTemplate jdbcTemplate) {
        Connection conn = null;
        try {
            conn = jdbcTemplate.getDataSource().getConnection();
            // Lowercasing lets the name match the lowercase enum constants, e.g. a driver
            // reporting "MySQL" gives "mysql".
            return conn.getMetaData().getDatabaseProductName().toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the result is null, which the checks below treat as no match.
            return null;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private enum DataBaseEnum {
        mysql, h2;
    }

    /**
     * 判断数据库的是什么类型的数据库
     */
    public static class DataBaseName {

        /**
         * 判断是否是mysql类型
         */
        public static boolean isMysql(JdbcTemplate jdbcTemplate) {
            // Each check opens and closes a new connection. Null stays on the argument side of
            // equals, so a failed lookup just returns false.
            return DataBaseEnum.mysql.name().equals(getDataBaseName(jdbcTemplate));
        }

        /**
         * 判断是否是h2类型
         */
        public static boolean isH2(JdbcTemplate jdbcTemplate) {
            return DataBaseEnum.h2.name().equals(getDataBaseName(jdbcTemplate));
        }
    }
}
