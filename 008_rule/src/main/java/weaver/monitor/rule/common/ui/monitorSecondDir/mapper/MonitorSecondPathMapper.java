/*
 * Stores second-path records in MONITOR_SECOND_PATH using a soft-delete flag, where the active
 * path is a row with deleted = 0. When the class loads, a static block checks for the table and
 * creates it if it is missing. insertData retires every active row and adds the new one in a
 * single transaction. acquireEnableSecondPath reads back an active row, using empty strings when
 * none exists.
 */
package weaver.monitor.rule.common.ui.monitorSecondDir.mapper;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.ui.monitorSecondDir.entity.MonitorSecondPathEntity;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.DateUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.SpringContextUtil;

@Component
public class MonitorSecondPathMapper {
    private static String tableName = "MONITOR_SECOND_PATH";

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static String create_table_sql = " create table MONITOR_SECOND_PATH (" +
            "id int auto_increment primary key," +
            "secondPath varchar(512) , " +
            "createTime varchar(128), " +
            "updateTime varchar(128)," +
            "deleted varchar(10) )";

    public static boolean checkTableExists(String tableName) {
        // Compares the name case-insensitively and only within the connection's current schema, so
        // any returned row means the table exists.
        String checkSql = "select 1 from information_schema.Tables where UPPER(Table_Name)=UPPER('" + tableName.toUpperCase() + "') and table_schema = schema() ";
        try {
            ToolUpgradeLogger.info("查看运维平台二级路径相关表是否存在:" + create_table_sql);
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(checkSql);
            if (mapList.size() <= 0) {
                return false;
            } else {
                ToolUpgradeLogger.info("MONITOR_SECOND_PATH表已存在");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed check counts as a missing table, so the static block will then try to
            // create it.
            return false;
        }
    }

    /**
     * Static initializers run in textual order, so tableName is already set when this string is
     * built.
     */
    public static String queryMonitorSecondPathSql = "select  secondPath,createTime,updateTime from "+tableName+" where deleted = 0";



    static {
        // This block relies on jdbcTemplate and create_table_sql, which are declared above it. A
        // failed creation is only logged, and later queries against the table would then throw.
        if (!checkTableExists(tableName)) {
            try {
                jdbcTemplate.execute(create_table_sql);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("创建二级路径记录表异常" + e.toString());
            }
        }
    }

    public JSONObject acquireEnableSecondPath(){
        JSONObject object = new JSONObject();
        String secondPath = "";
        String createTime = "";
        String updateTime = "";
        try{
            List<Map<String, Object>> secondPathList =  jdbcTemplate.queryForList(queryMonitorSecondPathSql);
            if(null!=secondPathList && secondPathList.size() > 0){
                // The query has no ORDER BY and only the first row is read. insertData normally
                // keeps a single active row, so this is usually the only one.
                Map<String, Object> map = secondPathList.get(0);
                secondPath = map.get("secondPath").toString();
                createTime = map.get("createTime").toString();
                updateTime = map.get("updateTime").toString();
            }
        }catch(Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("获取当前生效的二级路径信息抛出异常:"+e.getMessage());
            // Callers get a RuntimeException here rather than an object with empty values.
            throw  new RuntimeException("获取二级路径信息异常");
        }
        // With no active row, all three fields are empty strings, for example
        // {"secondPath":"","createTime":"","updateTime":""}.
        object.put("secondPath",secondPath);
        object.put("createTime",createTime);
        object.put("updateTime",updateTime);
        return object;
    }

    public boolean insertData(MonitorSecondPathEntity entity){
        // A null entity or an empty path returns false without touching the database.
        if(null == entity || null == entity.getSecondPath() || entity.getSecondPath().length() < 1){
            ToolUpgradeLogger.info("插入二级路径失败，请填入正确路径信息");
            return  false;
        }
        // One timestamp is used both as the updateTime of the retired rows and as the new row's
        // create and update time.
        String updateTime = DateUtils.getFormatDateTime(new Date());

        String updateDeleteSql = "update MONITOR_SECOND_PATH set deleted=1 ,updateTime ='"+updateTime+"' where deleted = 0";
        String insertSql = " insert into MONITOR_SECOND_PATH (secondPath,createTime,updateTime,deleted) values(?,?,?,?) ";
        entity.setCreateTime(updateTime);
        entity.setUpdateTime(updateTime);
        entity.setDeleted("0");
        try{
            // Retiring the current rows before the insert leaves the new row as the only one with
            // deleted = 0. Both statements run in one transaction, so a failed insert keeps the old rows.
            new TransactionTemplate(new DataSourceTransactionManager(jdbcTemplate.getDataSource())).execute(status -> {
                jdbcTemplate.execute(updateDeleteSql);
                jdbcTemplate.update(insertSql,new Object[]{entity.getSecondPath(),entity.getCreateTime(),entity.getUpdateTime(),entity.getDeleted()});
                return null;
            });
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("插入二级路径信息报错:"+e.getMessage());
            // Any failure inside the transaction, either the update or the insert, ends up here as
            // false.
            return false;
        }
        ToolUpgradeLogger.info("二级路径更新完成");
        return true;
    }
}
