/*
 * Defines the CLOUDUP_ECOLOGYUPLIST table, which holds a project name, version number, content,
 * customer id and server id with an operation time, and reads the highest stored version. The
 * table can be created in the EM database through the Spring JdbcTemplate or in the EC database of
 * a given server through executeSqlInEc from BaseMapper. Each create method first asks upDbHelper
 * whether the table exists and runs DDL only when it is missing, so repeated calls are harmless.
 * getMaxLabelInEm reads only the EM copy, so createTableInEm must have run before it.
 */
package weaver.monitor.cloudupgrade.mappertable.mapper;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.ui.util.CloudDBUtilsE10;
import weaver.monitor.util.SpringContextUtil;

/**
 * 记录ecology各个项目的版本号
 * @ClassName EcologyUpListMapper
 */
@Component
public class EcologyUpListMapper extends BaseMapper {

    /**
     * Looked up from the Spring context when the object is constructed, so instances made with new
     * still get the shared template, but only once the context is up.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Static and shared by both DDL strings and the query, so renaming it here moves every
     * statement to the new table.
     */
    private static String tableName = "CLOUDUP_ECOLOGYUPLIST";

    /**
     * MySQL DDL; it is also the statement used for EM, since createTableInEm never chooses another
     * dialect.
     */
    private String sql_mysql = "CREATE TABLE " + tableName +
            "(id int auto_increment primary key  comment 'ID', " +
            "projectName  VARCHAR(300)   comment '工程名称', " +
            "versionNo  VARCHAR(200) comment '版本号', " +
            "content VARCHAR(300) comment '', " +
            "customerId varchar(64) comment '客户id', " +
            "server_id VARCHAR(64) comment '服务id', " +
            "operationTime datetime comment '操作日期时间' " +
            " )";

    /**
     * SQL Server variant of the same columns, without column comments and with an IDENTITY counter
     * in place of auto_increment.
     */
    private String sql_sqlserver = "CREATE TABLE " + tableName +
            "(id int IDENTITY (1, 1) NOT NULL , " +
            "projectName  VARCHAR(300), " +
            "versionNo  VARCHAR(200)  , " +
            "content VARCHAR(300) , " +
            "customerId varchar(64) , " +
            "server_id VARCHAR(64) , " +
            "operationTime datetime " +
            " )";

    /**
     * 获取最大的Label在EM
     *
     * @return string
     */
    public String getMaxLabelInEm() {
        // versionNo is VARCHAR, so max compares text: "9.1" beats "10.0"; an empty table yields a
        // null result.
        String sql = "select max(versionNo) from " + tableName;
        return jdbcTemplate.queryForObject(sql, String.class);
    }

    /**
     * 创建表
     *
     * @return boolean
     * @throws Exception 异常
     */
    public boolean createTableInEm() throws Exception {
        try {
            // Any failure in the check or the DDL is rethrown as a plain Exception whose message
            // carries the cause's text.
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
                // The type is lowercased before matching; a type other than mysql or sqlserver
                // creates nothing yet the method still returns true.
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
