/*
 * Records which downloaded upgrade file belongs to which upgrade task, storing rows in the
 * UPLOAD_FILE_RECORD table through the Spring-provided JdbcTemplate. Loading the class first picks
 * a CREATE TABLE statement that matches the platform database type. It then creates the table if a
 * lookup reports it absent, so both the static insert and the instance query run against a table
 * this class set up. Rows are written by insertIntoRecord and read back per task by
 * getUploadRecordByTaskId.
 */
package weaver.monitor.rule.toolupgrade.mapper;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.rule.toolupgrade.entity.UploadFileRecord;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeDBUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.SpringContextUtil;

/**
 * 用来存放准备在拉取下载文件升级时用的
 * oa需要的下载文件记录
 */
public class UploadFileRecordMapper {
    private static String tableName = "UPLOAD_FILE_RECORD";
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * taskId:升级任务id，fileName:文件名，filePath:文件存储位置
     * is_delete：是否被删除了，agent_node_flag：要上传到哪个区域节点的标识，创建时间
     */
    private static String create_table_mysql =" CREATE TABLE " + tableName +" (taskId varchar(128), fileName varchar(128) , filePath varchar(256), " +
            " is_delete varchar(10), agent_node_flag varchar(10), create_time datetime  )  " ;

    private static String create_table_h2 =" CREATE TABLE " + tableName + " (taskId varchar(128), fileName varchar(128) , filePath varchar(256), " +
            " is_delete varchar(10), agent_node_flag varchar(10), create_time datetime  )  " ;

    private static String insert_sql = " insert into "+tableName +" (taskId,fileName,filePath,is_delete,agent_node_flag,create_time) values(?,?,?,?,?,?) ";

    private static String create_table_oracle ="";

    private static String create_table_pg ="";


    /**
     * Database tag passed to the table-existence lookup; it stays empty when the platform type is
     * none of the four handled below.
     */
    private static String dbType = "";

    static {
        String createTablSql ="";

        //oracle,pg，mysql,h2
        if(PlatformDBHelper.getDbType()== PlatformDBType.MYSQL){
            dbType ="mysql";
            createTablSql = create_table_mysql;
        }else  if(PlatformDBHelper.getDbType()== PlatformDBType.ORACLE){
            dbType = "oracle";
            createTablSql = create_table_oracle;
        }else if(PlatformDBHelper.getDbType()== PlatformDBType.POSTGRESQL){
            dbType ="pg";
            createTablSql = create_table_pg;
        }else if(PlatformDBHelper.getDbType()== PlatformDBType.H2){
            dbType ="h2";
            createTablSql = create_table_h2;
        }
        // A failure here is only printed and logged, so the class still loads, and later
        // statements fail on their own if the table is missing.
        try {
            //表不存在就创建一个
            if(!ToolUpgradeDBUtils.judgeExsitTableInEm(tableName,dbType)){
                ToolUpgradeLogger.info("---开始创建 "+tableName+" 表");
                //创表
                jdbcTemplate.execute(createTablSql);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("查询周边服务升级，创建表过程抛出异常");
        }
    }


    public UploadFileRecord getUploadRecordByTaskId(String taskId){
        String sql = " select fileName,filePath,is_delete,agent_node_flag from " +tableName+" where taskId=?";
        // The taskId is bound as a parameter rather than concatenated into the SQL text.
        List<Map<String, Object>> ruleList = jdbcTemplate.queryForList(sql, taskId);
        if(null != ruleList && ruleList.size() > 0){
            // Only the first matching row is used, and any further rows for the same task are
            // ignored. Only path and name are copied, so the delete flag and node flag stay unset
            // on the returned record.
            for (Map<String, Object> map : ruleList) {
                UploadFileRecord record = new UploadFileRecord();
                // Concatenating with "" turns a null column into the text "null" rather than
                // leaving the field null.
                record.setFilePath(map.get("filePath")+"");
                record.setFileName(map.get("fileName")+"");
                return record;
            }
        }
        // A null result means no row exists for this task.
        return null;
    }

    /**
     * 插入下载记录
     */
    public static boolean insertIntoRecord(UploadFileRecord record){
        // taskId and filePath must be non-null and non-empty, while fileName only has to be
        // non-null, so an empty file name is accepted.
        if(null == record.getTaskId() || record.getTaskId().length() < 1
        || null == record.getFileName() || null == record.getFilePath()
        || record.getFilePath().length() < 1){
            ToolUpgradeLogger.info("---无法插入语句，传入的信息不全");
            return false;
        }
        try {
            // Values are bound in the same order as the column list in insert_sql, so changing one
            // requires changing the other.
            jdbcTemplate.update(
                    insert_sql,
                    new Object[]{record.getTaskId(),record.getFileName(),record.getFilePath(),
                            record.getIs_delete(),record.getAgent_node_flag(),record.getCreate_time()}
            );
            ToolUpgradeLogger.info("--上传文件记录插入成功");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("---文件上传记录插入报错"+e.toString());
        }
        return false;
    }
}
