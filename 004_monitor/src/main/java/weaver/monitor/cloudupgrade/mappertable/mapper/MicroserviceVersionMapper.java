/*
 * Defines the CLOUDUP_MicroserviceVersion table, which stores a service name, a version string and
 * an operation time. createTableInEm runs the MySQL DDL through the Spring JdbcTemplate, and
 * createTableInEc picks MySQL or SQL Server DDL from the EC server's original database type. Both
 * check with upDbHelper first, so the DDL runs only when the table is missing and a repeated call
 * does nothing.
 */
package weaver.monitor.cloudupgrade.mappertable.mapper;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.util.CloudDBUtilsE10;
import weaver.monitor.util.SpringContextUtil;

/**
 * 记录微服务的版本号
 * @ClassName MicroserviceVersionMapper
 */
public class MicroserviceVersionMapper extends BaseMapper {

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Static name shared by both DDL strings; the mixed case is kept as written inside the
     * statements.
     */
    private static String tableName = "CLOUDUP_MicroserviceVersion";

    /**
     * MySQL DDL, also used for the EM database whatever its actual engine.
     */
    private String sql_mysql = "CREATE TABLE " + tableName +
            "(id int auto_increment primary key  comment 'ID', " +
            "server_name  VARCHAR(300) comment '服务名', " +
            "version VARCHAR(150) comment '版本号', " +
            "operateTime datetime comment '操作日期时间' " +
            " )";

    private String sql_sqlserver = "CREATE TABLE " + tableName +
            "(id int IDENTITY (1, 1) NOT NULL , " +
            "server_name  VARCHAR(300), " +
            "version VARCHAR(150), " +
            "operateTime datetime " +
            " )";

    /**
     * 创建表
     *
     * @return boolean
     * @throws Exception 异常
     */
    public boolean createTableInEm() throws Exception {
        try {
            // Creates only when absent; a failure in either step is rethrown as a plain Exception
            // with the cause's text in the message.
            if (!upDbHelper.judgeExsitTableInEm(tableName)) {
                jdbcTemplate.execute(sql_mysql);
            }
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！"+e);
        }
        return true;
    }

    /**
     * 创建表EC
     *
     * @return boolean
     * @throws Exception 异常
     */
    public boolean createTableInEc(String serverId) throws Exception {
        CloudDBUtilsE10 rs = new CloudDBUtilsE10();
        try {
            if (!upDbHelper.judgeExsitTableInEc(tableName, serverId)) {
                // Dialect comes from the server's original database type, lowercased; an unmatched
                // type skips creation but still returns true.
                String dbtype = rs.getOrgindbtype(serverId).toLowerCase();
                if ("mysql".equals(dbtype)) {
                    executeSqlInEc(serverId, sql_mysql);
                } else if ("sqlserver".equals(dbtype)) {
                    executeSqlInEc(serverId, sql_sqlserver);
                }
            }
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！"+e);
        }

        return true;
    }

}
