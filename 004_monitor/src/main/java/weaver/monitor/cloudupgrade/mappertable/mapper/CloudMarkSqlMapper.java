/*
 * Records which mark SQL file belongs to a task and server in the CLOUD_MARK_SQL table, using the
 * Spring-provided JdbcTemplate. createTableInEm creates the table when CloudDBHelper says it is
 * absent, and insertIntoTableEMonitor then appends one row per call from a CloudMarkSql entity.
 */
package weaver.monitor.cloudupgrade.mappertable.mapper;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.cloudupgrade.mappertable.entity.CloudMarkSql;
import weaver.monitor.cloudupgrade.util.CloudDBHelper;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.util.SpringContextUtil;

@Component
public class CloudMarkSqlMapper {

    private static String tableName = "CLOUD_MARK_SQL";

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public CloudDBHelper dbHelper = new CloudDBHelper();

    private String create_table_mysql = " create table CLOUD_MARK_SQL( id  int auto_increment primary key, " +
            "taskId varchar(64), server_id varchar(100), server_name varchar(100), mark_sqlfilename varchar(200),   create_time datetime )";


    private String insertSql = " insert into CLOUD_MARK_SQL (taskId,server_id,server_name,mark_sqlfilename , create_time) values(?,?,?,?,?) ";


    public boolean createTableInEm() throws Exception {
        try {
            //如果不存在这个表，那就创建一个，
            if (!dbHelper.judgeExsitTableInEm(tableName)) {
                jdbcTemplate.execute(create_table_mysql);
            }
        } catch (Exception e) {
            // Any error from the check or the DDL is rethrown as a plain Exception whose message
            // includes the cause's text, without chaining the cause itself.
            throw new Exception("数据库执行脚本失败！" + e);
        }
        return true;
    }


    public boolean insertIntoTableEMonitor(CloudMarkSql markSql) {
         //taskId,server_id,server_name,mark_sqlfilename , create_time
        try {
            // Values bind in the column order of insertSql. The table has no unique key besides
            // id, so repeated calls add duplicate rows.
            jdbcTemplate.update(insertSql, markSql.getTaskId(), markSql.getServer_id(),markSql.getServer_name(),
                    markSql.getMark_sqlfilename(),markSql.getCreate_time());
            CloudUpgradeLogger.info("向 CLOUD_UPGRADE 表插入记录成功----");
        } catch (Exception e) {
            CloudUpgradeLogger.info("向CLOUD_UPGRADE表插入语句报错:" + e.getMessage());
            // Failures are logged and reported as false rather than thrown.
            return false;
        }
       return true;
    }
}
