/*
 * Answers whether a named table exists in the current schema of the Spring-provided database. It
 * picks the metadata query by the product name read from a pooled connection, and logs any failure
 * and reports it as a negative result instead of throwing.
 */
package weaver.monitor.rule.common.systemBakup.utils;

import cn.hutool.core.collection.CollUtil;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.SpringContextUtil;

public class BakupTool {

    /**
     * Resolved once when the class is initialised, so the bean must be available before BakupTool
     * is first used.
     */
    private final static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    // 定义常量
    private static final String H2_DB_TYPE = "H2";
    private static final String INFORMATION_SCHEMA_CHECK_SQL = "SELECT 1 FROM information_schema.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?) AND TABLE_SCHEMA = DATABASE()";


    /**
     * 检查指定的表是否存在于数据库中。
     *
     * <p>这个方法通过查询数据库的元信息表（INFORMATION_SCHEMA.TABLES 或 information_schema.TABLES）来判断表是否存在。
     * 它使用了不区分大小写的比较，以确保在不同的数据库系统上都能正确工作。</p>
     *
     * @param tableName 要检查的表名
     * @return 如果表存在返回 true，否则返回 false
     */
    public static boolean checkTableExists(String tableName) {
        try {
            String dbType = getDatabaseType();

            String checkTableSql;
            // H2 names its current schema with SCHEMA(). Every other product, including the
            // "UNKNOWN" fallback from getDatabaseType, gets the DATABASE() query.
            if (H2_DB_TYPE.equalsIgnoreCase(dbType)) {
                checkTableSql = "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?) AND TABLE_SCHEMA = SCHEMA()";
            } else {
                checkTableSql = INFORMATION_SCHEMA_CHECK_SQL;
            }

            // 执行查询
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(checkTableSql, new Object[]{tableName});
            return CollUtil.isNotEmpty(mapList);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "检查表是否存在时发生异常: " + tableName);
            // So false means either that no row matched or that the check itself failed.
            return false;
        }
    }

    /**
     * 获取当前数据库的类型。
     *
     * <p>这个方法通过查询数据库的元信息来获取数据库的产品名称。</p>
     *
     * @return 数据库的产品名称，如 "H2" 或 "MySQL"
     */
    private static String getDatabaseType() {
        // try-with-resources returns the borrowed connection even when reading the metadata
        // throws.
        try (Connection connection = jdbcTemplate.getDataSource().getConnection()) {
            return connection.getMetaData().getDatabaseProductName();
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "获取数据库类型失败");
            return "UNKNOWN";
        }
    }

}
