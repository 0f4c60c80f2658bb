/*
 * Stores and reads SQL execution errors for each upgrade task in CLOUD_SQLEXECUTE_STOP.
 * createTableInEm creates the table once when CloudDBHelper reports it missing.
 * insertIntoTableEMonitor logs and writes one error row and absorbs failures.
 * queryCloudUpgradeByTaskId returns at most one CloudSqlExecuteStop per server name for a task.
 */
package weaver.monitor.cloudupgrade.mappertable.mapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.cloudupgrade.mappertable.entity.CloudSqlExecuteStop;
import weaver.monitor.cloudupgrade.util.CloudDBHelper;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.util.SpringContextUtil;

@Component
public class CloudSqlExceptionMapper {
    private static String tableName = "CLOUD_SQLEXECUTE_STOP";
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    public CloudDBHelper dbHelper = new CloudDBHelper();
    /**
     * Uses MySQL syntax. id is generated, so inserts supply only taskId, serverName,
     * exceptionError and create_time.
     */
    private String create_table_mysql = " CREATE TABLE  " + tableName + " ( id int auto_increment primary key, taskId VARCHAR(64)  ,serverName VARCHAR(100), " +
            "exceptionError VARCHAR(512), create_time datetime)   ";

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
            // A failed existence check or create is rethrown as a checked Exception carrying the
            // cause's text.
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }


    /**
     * 根据taskId查找异常错误表里面有哪些服务脚本执行异常，相同服务只记录一次
     */
    public synchronized List<CloudSqlExecuteStop> queryCloudUpgradeByTaskId(String taskId) {
        List<CloudSqlExecuteStop> listStop = new ArrayList<CloudSqlExecuteStop>();
        String sql = " select serverName, exceptionError,create_time from " + tableName + " where taskId=? ";
        //相同服务只记录一次
        Set<String> distinctSet = new HashSet<String>();
        try {
            CloudUpgradeLogger.info("queryCloudUpgradeByTaskId查询sql为:" + sql);
            List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, taskId);
            if (null == list || list.size() <= 0) {
                return listStop;
            }
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> map = list.get(i);
                // A null column becomes the text null through concatenation. Only rows with an
                // empty serverName are skipped by the length check.
                String serverName = map.get("serverName") + "";
                String exceptionError = map.get("exceptionError") + "";
                CloudSqlExecuteStop executeStop = new CloudSqlExecuteStop();
                //去重，已经存在就跳过
                if (distinctSet.contains(serverName) || serverName.length() < 1) {
                    continue;
                }
                distinctSet.add(serverName);
                executeStop.setExceptionError(exceptionError);
                executeStop.setServerName(serverName);
                // create_time in the result is the time of this call, not the stored column.
                executeStop.setCreate_time(TimeUtil.getCurrentTimeString());
                listStop.add(executeStop);
            }
            return listStop;
        } catch (Exception e) {
            CloudUpgradeLogger.info("---queryCloudUpgradeByTaskId查询" + tableName + "表数据失败:" + e.getMessage());
            // On an exception, whatever was collected so far is returned, never null.
            return listStop;
        }
    }


    /**
     * 插入数据
     */
    public void insertIntoTableEMonitor(CloudSqlExecuteStop executeStop) {
        // All four values are logged before the write, so the attempt shows in the log even when
        // the insert fails.
        CloudUpgradeLogger.info("insertIntoTableEMonitor--->" + tableName + ":" + executeStop.getTaskId() + "//" + executeStop.getServerName() + "//" + executeStop.getExceptionError() + "//" + executeStop.getCreate_time());
        try {
            jdbcTemplate.update("insert into  " + tableName + " ( taskId,serverName,exceptionError,create_time) values(?,?,?,?) ", new Object[]{executeStop.getTaskId(), executeStop.getServerName(), executeStop.getExceptionError(), executeStop.getCreate_time()});
            CloudUpgradeLogger.info("向 " + tableName + " 表插入记录成功----");
        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal.
            CloudUpgradeLogger.info(tableName + ":" + e.getMessage());
        }
    }


}
