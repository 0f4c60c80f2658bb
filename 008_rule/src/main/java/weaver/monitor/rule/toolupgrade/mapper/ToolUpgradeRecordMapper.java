/*
 * Keeps a log of upgrade tasks in TOOL_UPGRADE_RECORD and answers whether one is still active,
 * creating the table once at class initialization when it is missing. createTaskId inserts a row
 * with a fresh UUID and is_delete "0"; existToolUpgrade counts rows whose is_delete is not '1',
 * getUpgradeRecord returns the id and type of the first row with is_delete 0, and clearUpTask
 * marks every row deleted, which ends the active state. All methods share the statically obtained
 * JdbcTemplate, and each catches its own exceptions.
 */
package weaver.monitor.rule.toolupgrade.mapper;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.toolupgrade.entity.ToolUpgradeRecord;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeDBUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**周边服务一键升级记录mapper**/

@Component
public class ToolUpgradeRecordMapper {

    /**
     * Declared before the SQL strings that concatenate it, so those strings embed
     * TOOL_UPGRADE_RECORD when initialized.
     */
    private   static  String tableName = "TOOL_UPGRADE_RECORD";

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static String create_table_mysql = "create table "+tableName+"(" +
            "taskId varchar(100)," +
            "upgradeType varchar(100)," +
            "is_delete varchar(10), " +
            "sucessFlag varchar(10)," +
            "errorContent varchar(1000), " +
            "create_time datetime)";

    private static String create_table_h2 = " create table "+tableName+"(" +
            "taskId varchar(100)," +
            "upgradeType varchar(100)," +
            "is_delete varchar(10), " +
            "sucessFlag varchar(10)," +
            "errorContent varchar(1000)," +
            "create_time datetime) ";

    /**
     * Column order here must match the argument array built in createTaskId.
     */
    private static String insert_sql = " insert into "+tableName+" (taskId,upgradeType,is_delete,sucessFlag,errorContent,create_time) values(?,?,?,?,?,?) ";


    private static String create_table_oracle = "";//TODO create_table_oracle
    private static String create_table_pg = "";//TODO create_table_pg
    private static String dbType = "";


    static {

        String createTablSql = "";

        if (PlatformDBHelper.getDbType() == PlatformDBType.MYSQL) {
            dbType = "mysql";
            createTablSql = create_table_mysql;
        } else if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            dbType = "oracle";
            createTablSql = create_table_oracle;
        } else if (PlatformDBHelper.getDbType() == PlatformDBType.POSTGRESQL) {
            dbType = "pg";
            createTablSql = create_table_pg;
        } else if (PlatformDBHelper.getDbType() == PlatformDBType.H2) {
            dbType = "h2";
            createTablSql = create_table_h2;
        }

        // Errors here are printed and logged without rethrowing, so class initialization completes
        // even when the table cannot be created.
        try {

            //不存在就创建
            if (!ToolUpgradeDBUtils.judgeExsitTableInEm(tableName, dbType)) {
                ToolUpgradeLogger.info("---开始创建" + tableName + "表createTablSql:" + createTablSql);
                jdbcTemplate.execute(createTablSql);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("查询周边服务升级，创建表过程抛出异常");
        }


    }


    /**
     * Only rows not yet marked deleted; rows updated by clearUpTask carry '1' and drop out.
     */
    private static String query_record_sql = " select taskId,upgradeType from "+tableName+" where is_delete =0 ";

    /**查询是已经有正在进行升级的任务id**/
    public ToolUpgradeRecord getUpgradeRecord(){
        try {
            List<Map<String, Object>> list = jdbcTemplate.queryForList(query_record_sql);
            if (null == list || list.size() <= 0) {
                return null;
            }
            // The first row whose id and type text is non-empty is returned at once; otherwise the
            // loop logs and moves to the next row, falling through to null.
            for (Map<String, Object> map : list) {
                String taskId = map.get("taskId") + "";
                String upgradeType = map.get("upgradeType") + "";
                if (null != taskId && taskId.length() > 0 && null != upgradeType && upgradeType.length() > 0) {
                    ToolUpgradeRecord record = new ToolUpgradeRecord();
                    record.setTaskId(taskId);
                    record.setUpgradeType(upgradeType);
                    return record;
                } else {
                    ToolUpgradeLogger.info("----无法获取到正在升级的taskId,禁止操作");
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("---获取正在升级的taskId信息失败");
            return null;
        }
        return null;
    }




    /**插入记录，生成taskId*/
    public static String createTaskId(String type){

        // Util.getUUID supplies the id that is both stored and returned; the record object only
        // stages the six insert values.
        String taskId = Util.getUUID();
        ToolUpgradeRecord record = new ToolUpgradeRecord();
        record.setTaskId(taskId);
        record.setCreate_time(TimeUtil.getCurrentTimeString());
        record.setUpgradeType(type);
        record.setSucessFlag("");
        record.setErrorContent("");
        record.setIs_delete("0");

        try{
            // The id is returned only after the insert succeeds; on an exception the error is
            // logged and an empty string is returned instead.
            jdbcTemplate.update(insert_sql,new Object[]{
                    record.getTaskId(),
                    record.getUpgradeType(),
                    record.getIs_delete(),
                    record.getSucessFlag(),
                    record.getErrorContent(),
                    record.getCreate_time()
            });
            ToolUpgradeLogger.info("--插入周边服务升级记录成功");
            return taskId;
        }
        catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info(e.toString());
        }

        return  "";
    }



    /**是否有升级进行中的周边升级任务*/
    public boolean existToolUpgrade(){
        // NULL is_delete values are excluded too, because != yields unknown on NULL in SQL.
        // Example: rows with is_delete "0", "1" and "0" give total 2, so the method returns true.
        String sql ="select count(1) as total from "+tableName+" where is_delete !='1'  ";
        try {
            List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
            ToolUpgradeLogger.info("---已有正在升级的服务:sql:"+sql+"///list.size:"+list.size());
            // The size check guards get(0); a missing or non-positive total means no active task.
            if (list.size() <= 0  ||null==list.get(0).get("total") || Integer.parseInt(list.get(0).get("total").toString()) <= 0 )  {
                   return false;
            }
            return  true;
        }
        catch (Exception e){
            // A failed count answers true, so a query error blocks creating a new task rather than
            // allowing a second one.
            ToolUpgradeLogger.info("----查询是否有正在升级的服务报错sql:"+sql+"///e.getMsg:"+e.getMessage()+"///不可以继续创建升级任务");
            return true;
        }

    }


    /**清除任务,如果任务执行完成,清空数据*/
    public boolean clearUpTask(String taskId){
        // The update has no where clause, so every row is marked deleted, not only the given task;
        // taskId appears only in the failure log. Returns true when the statement runs without an
        // exception.
        String updateSql = " update TOOL_UPGRADE_RECORD set is_delete= '1' ";
        try{
            ToolUpgradeLogger.info("updateSql:"+updateSql);
            jdbcTemplate.execute(updateSql);
            return true;
        }catch(Exception e){
            ToolUpgradeLogger.info("删除taskId："+taskId+"任务数据失败");

        }
        return  false;
    }


}
