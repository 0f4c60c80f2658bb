/*
 * Checks whether a table exists in the current database by running a catalog query chosen for the
 * database type, through one JdbcTemplate shared by all calls.
 */
package weaver.monitor.rule.toolupgrade.upgradeflow.Util;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

public class ToolUpgradeDBUtils {

    /**
     * Looked up once from the Spring context when the class is initialized.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * 数据库中是否存在tableName表
     * 
     * @param tableName 表名
     * @param dbtype 数据库类型
     */
    public static boolean judgeExsitTableInEm(String tableName, String dbtype) {
        try {
            String sql = "";
            // Each dialect's query returns a row only when a user table has the given name,
            // compared without regard to case.
            if ("oracle".equals(dbtype)) {
                sql = "select 1 from user_tables where UPPER(table_name) = upper(?)";
            } else if ("db2".equals(dbtype)) {
                sql = "select 1 from SYSIBM.SYSTABLES where UPPER(name) = UPPER(?)";
            } else if ("mysql".equals(dbtype) || "h2".equals(dbtype)) {
                sql = "select 1 from information_schema.Tables where UPPER(Table_Name)=UPPER(?) ";
            } else if ("sqlserver".equals(dbtype)) {
                sql = "select 1 a from sysobjects where UPPER(name) = ? and objectproperty(id, 'IsUserTable') = 1";
            }
            // The name is upper-cased here, and the sqlserver query relies on it because only its
            // column side is upper-cased; any returned row means the table exists, and any
            // exception gives false.
            List<Map<String, Object>> m = jdbcTemplate.queryForList(sql, tableName.toUpperCase());
            return m.size() > 0 ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
