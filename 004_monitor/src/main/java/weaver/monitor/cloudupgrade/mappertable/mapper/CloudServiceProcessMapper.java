/*
 * Keeps per-task service progress rows in CLOUD_SERVICE_PROCESS. createTableInEm creates the table
 * once when CloudDBHelper reports it missing. insertIntoTableEMonitor writes a row from a
 * CloudServiceProcess, and updateTableEMonitor changes the status of the rows with a given taskId.
 * Both writes need the table, so createTableInEm must run before them.
 */
package weaver.monitor.cloudupgrade.mappertable.mapper;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.cloudupgrade.mappertable.entity.CloudServiceProcess;
import weaver.monitor.cloudupgrade.util.CloudDBHelper;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.util.SpringContextUtil;

@Component
public class CloudServiceProcessMapper {
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static String tableName = "CLOUD_SERVICE_PROCESS";
    public CloudDBHelper dbHelper = new CloudDBHelper();
    /**
     * Uses MySQL syntax (auto_increment). Because id is generated, the insert lists only the other
     * five columns.
     */
    private String create_table_mysql = " create table " + tableName + " (" +
            "   id int auto_increment primary key, taskId varchar(64) ,serviceName varchar(128), dbType  varchar(64) , status varchar(10), create_time datetime)";

    private String insertSql = "insert into " + tableName + "( taskId,serviceName, dbType,status,create_time) values(?,?,?,?,?)";

    /**
     * 表不存在时进行创建
     **/
    public boolean createTableInEm() throws Exception {
        try {
            //存在就不创建，不存在就创建
            if (!dbHelper.judgeExsitTableInEm(tableName)) {
                jdbcTemplate.execute(create_table_mysql);
            }
            return true;
        } catch (Exception e) {
            // Any failure, from the existence check or from the create, is rethrown as a checked
            // Exception that carries the cause's text.
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * 向 CLOUD_SERVICE_PROCESS 表插入一条数据
     **/
    public boolean insertIntoTableEMonitor(CloudServiceProcess process) {
        try {
            // The five values are bound in the column order of insertSql. Failures are logged and
            // return false instead of throwing.
            jdbcTemplate.update(insertSql, new Object[]{process.getTaskId(), process.getServiceName(), process.getDbType(), process.getStatus(), process.getCreate_time()});
            CloudUpgradeLogger.info("向 " + tableName + " 表插入记录成功----");
            return true;
        } catch (Exception e) {
            CloudUpgradeLogger.info("向 " + tableName + " 表插入语句报错:" + e.getMessage());
            return false;
        }
    }


    /**
     * 更新 CLOUD_SERVICE_PROCESS 表数据状态
     **/
    public boolean updateTableEMonitor(CloudServiceProcess process, String taskId) {
        if (null == taskId || taskId.length() < 1) {
            CloudUpgradeLogger.info("---无法更新 " + tableName + "，请传入正确的taskId");
            return false;
        }
        // The count check makes an unknown taskId log and return false, instead of running an
        // update that changes nothing. Every row with this taskId gets the new status.
        int size = jdbcTemplate.queryForObject("select count(1) from " + tableName + " where taskId=?", new Object[]{taskId}, Integer.class);
        if (size < 1) {
            CloudUpgradeLogger.info("---无法更新 " + tableName + " 表，根据传入的ID无法获取记录:taskId:" + taskId);
            return false;
        }
        // An empty or null status is rejected before any write.
        if (null == process.getStatus() || process.getStatus().length() <= 0) {
            CloudUpgradeLogger.info("---- process.getStatus()获取状态异常");
            return false;
        }
        String updateSql = " update " + tableName + " set status =? where taskId=? ";
        try {
            jdbcTemplate.update(updateSql, process.getStatus(), taskId);
            return true;
        } catch (Exception e) {
            CloudUpgradeLogger.info("执行更新 " + tableName + " 表语句失败e:" + e.getMessage());
            return false;
        }
    }
}
