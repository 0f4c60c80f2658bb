/*
 * Stores download-tracking records for upgrade tasks in the CLOUD_HUAWEIYUN table through a
 * JdbcTemplate taken from the Spring context. createTableInEm creates the table when the existence
 * check reports it missing. The other methods then write rows per task and server, read the first
 * row for a taskId, or change only downloadFlag for a taskId and server_name pair. Insert and
 * update failures are logged and reported as false, while table creation rethrows them.
 */
package weaver.monitor.cloudupgrade.mappertable.mapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.cloudupgrade.mappertable.entity.CloudHuaWeiYun;
import weaver.monitor.cloudupgrade.util.CloudDBHelper;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.util.SpringContextUtil;

@Component
public class CloudHuaWeiYunMapper {

    private static String tableName = "CLOUD_HUAWEIYUN";

    /**
     * Fetched once, when the mapper object is built.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public CloudDBHelper dbHelper = new CloudDBHelper();

    /**
     * MySQL syntax; no unique key on taskId or server_name, so repeated inserts produce several
     * rows for one task.
     */
    private String create_table_mysql = " create table CLOUD_HUAWEIYUN( id  int auto_increment primary key, " +
            "taskId varchar(64), downloadId varchar(100), server_name varchar(100), downloadFlag varchar(10),   create_time datetime )";

    private String insertSql = " insert into CLOUD_HUAWEIYUN (taskId,downloadId,server_name,downloadFlag , create_time) values(?,?,?,?,?) ";

    public boolean createTableInEm() throws Exception {
        try {
            //如果不存在这个表，那就创建一个，
            if (!dbHelper.judgeExsitTableInEm(tableName)) {
                jdbcTemplate.execute(create_table_mysql);
            }
        } catch (Exception e) {
            // Any failure, including one from the existence check, is rethrown with the original
            // exception appended to the message.
            throw new Exception("数据库执行脚本失败！" + e);
        }
        return true;
    }


   public CloudHuaWeiYun queryCloudUpgradeByTaskId(String taskId){
       String sql = " select downloadId, server_name,downloadFlag,create_time from CLOUD_HUAWEIYUN where taskId=? ";
       List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, taskId);

        // Only the first matching row is used, even if several rows share the taskId.
        if (null !=list && list.size()>0){
            Map<String, Object>  map = list.get(0);
            // Concatenating with an empty string turns a SQL NULL into the text "null", and
            // create_time becomes the timestamp's string form.
            String downloadId = map.get("downloadId")+"";
            String server_name = map.get("server_name")+"";
            String downloadFlag = map.get("downloadFlag")+"";
            String create_time = map.get("create_time")+"";
            CloudHuaWeiYun huaWeiYun = new CloudHuaWeiYun();
         huaWeiYun.setTaskId(taskId);
         huaWeiYun.setServer_name(server_name);
         huaWeiYun.setDownloadFlag(downloadFlag);
         huaWeiYun.setDownloadId(downloadId);
         huaWeiYun.setCreate_time(create_time);
            return  huaWeiYun;
        }
        // Null means no row exists for this taskId.
        return  null;
    }


    public boolean updateTableEMonitor(CloudHuaWeiYun huaWeiYun, String taskId, String server_name) {
        if (null == taskId || taskId.length()<1){
            CloudUpgradeLogger.info("---无法更新CLOUD_HUAWEIYUN表，请传入正确的taskId");
            return  false;
        }
        // Counting first lets a missing taskId and server_name pair return false instead of
        // running an update that matches nothing.
        int judge = jdbcTemplate.queryForObject("select count(1) from "+tableName+" where taskId=? and server_name=?", new Object[]{taskId,server_name}, Integer.class);
        if (judge<1){
            CloudUpgradeLogger.info("---无法更新CLOUD_HUAWEIYUN表，根据传入的ID和server_name无法获取记录:taskId:"+taskId+"///server_name:"+server_name);
            return  false;
        }
        Map<String, Object> unDone = new HashMap<>();


        // A null or empty downloadFlag skips the update and ends with false.
        if (null != huaWeiYun.getDownloadFlag() && huaWeiYun.getDownloadFlag().length()>0){
            String updateSql = "update CLOUD_HUAWEIYUN set downloadFlag =? where taskId=? and server_name=?";
            CloudUpgradeLogger.info("---开始执行更新语句updateSql:" + updateSql);
            try {
                jdbcTemplate.update(updateSql, huaWeiYun.downloadFlag, taskId, server_name);
                return true;
            } catch (Exception e) {
                CloudUpgradeLogger.info("执行更新CLOUD_HUAWEIYUN表语句失败e:"+e.getMessage());
                return false;
            }
        }
        return  false;
    }


    public boolean insertIntoTableEMonitor(CloudHuaWeiYun huaWeiYun) {
         //taskId,downloadId,server_name,downloadFlag , create_time
        try {
            // Argument order must follow the column list in insertSql.
            jdbcTemplate.update(insertSql, huaWeiYun.taskId, huaWeiYun.getDownloadId(),huaWeiYun.getServer_name(),
                    huaWeiYun.getDownloadFlag(),huaWeiYun.getCreate_time());
            CloudUpgradeLogger.info("向 CLOUD_HUAWEIYUN 表插入记录成功----");
        } catch (Exception e) {
            CloudUpgradeLogger.info("CLOUD_HUAWEIYUN 表插入语句报错:" + e.getMessage());
            return false;
        }
        return true;
    }
}
