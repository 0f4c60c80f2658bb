/*
 * Stores mapping records for a migration in MIGRATION_NACOS_MESSAGE and reads an nginx address
 * from around_server_migration. The static block creates the table on first load when the current
 * schema lacks it. Rows enter through insertNacosMessage with deleted "0", getNacosMessageTable
 * reads only those, and destoryNacosMessage flips every row to "1". Failures are logged and
 * surface as null or false.
 */
package weaver.monitor.rule.common.ui.systemMigration.mapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.ui.systemMigration.entity.NacosMessage;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.SpringContextUtil;

@Component
public class NacosMapper {


private static String tableName = "MIGRATION_NACOS_MESSAGE";
/**
 * Taken from the Spring context at load and kept above the static block that uses it, since static
 * initializers run in source order.
 */
private static JdbcTemplate jdbcTemplate =
      SpringContextUtil.getBean(JdbcTemplate.class);

/**
 * deleted is text: inserts write "0" and the soft delete writes "1".
 */
private static String create_table_sql = " create table MIGRATION_NACOS_MESSAGE("+
"id int auto_increment primary key,"+
"taskId varchar(128),"+
"serverName varchar(128),"+
"sourceIp varchar(32),"+
"nowIp varchar(32),"+
"data_id varchar(64), "+
"deleted varchar(10), "+
"createTime varchar(64) "+
")";


/**
 * Selects live nginx rows from around_server_migration, and getLastNginxUrl uses the first
 * complete one.
 */
private static String query_bak_nginxSql = " select ip,port from around_server_migration where deleted=0 and type='nginx' ";
// 是否存在表
static {
    boolean tableExists =checkTableExists(tableName);
    //不存在则创建表
    if(!tableExists){
        try {
            jdbcTemplate.execute(create_table_sql);
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("创建全系统迁移基础数据表");
        }
    }
}
/**
 * Returns "ip:port" from the first active nginx row with both values, or null when there is none
 * or the query fails.
 */
public String getLastNginxUrl(){
    try{
        List<Map<String,Object>> mapList = jdbcTemplate.queryForList(query_bak_nginxSql);
        if(null == mapList || mapList.size() <=0 ){return  null;}
        Iterator<Map<String,Object>> iterator = mapList.iterator();
        while(iterator.hasNext()){
            Map<String,Object> map = iterator.next();
            Object ip = map.get("ip");
            Object port = map.get("port");
            if(null == ip || null == port){continue;}
            return ip+":"+port;
        }
    }catch (Exception e){
        e.printStackTrace();
        SystemMigrationLogger.info("获取迁移前nginx地址抛出异常:"+e.toString());
    }
    return null;
}

/***
 * 获取Nacos映射关系表中未删除的记录
 */
private static String  query_all_sql = "select taskId ,serverName ,sourceIp, nowIp,data_id from  "+
                                 "MIGRATION_NACOS_MESSAGE where deleted = 0";

/**
 * Maps live rows to NacosMessage objects and leaves deleted and createTime unset. NULL columns
 * become the text "null", and an empty result gives null rather than an empty list.
 */
public List<NacosMessage> getNacosMessageTable(){
    try{
        List<Map<String,Object>> mapList = jdbcTemplate.queryForList(query_all_sql);
        if(null == mapList || mapList.size() <=0 ){return  null;}
        List<NacosMessage> list = new ArrayList<>();
        for(Map<String,Object> map:mapList){
            String taskId = map.get("taskId")+"";
            String serverName = map.get("serverName")+"";
            String sourceIp = map.get("sourceIp")+"";
            String nowIp = map.get("nowIp")+"";
            String data_id = map.get("data_id")+"";
            NacosMessage message = new NacosMessage();
            message.setTaskId(taskId);
            message.setData_id(data_id);
            message.setSourceIp(sourceIp);
            message.setNowIp(nowIp);
            message.setServerName(serverName);
            list.add(message);
        }
        return  list;
    }catch (Exception e){
        e.printStackTrace();
        SystemMigrationLogger.info("查询获取Nacos映射关系抛出异常:"+e.toString());
    }
    return null;
}

public boolean destoryNacosMessage(){
    // With no WHERE, every row, already deleted or not, gets "1". After that getNacosMessageTable
    // returns null until new rows are inserted.
    String del_sql = " update  MIGRATION_NACOS_MESSAGE set deleted = '1' ";
    try{
        jdbcTemplate.execute(del_sql);
        return true;
    }catch (Exception e){
        e.printStackTrace();
        SystemMigrationLogger.info("清理本次迁移Nacos信息抛出异常:"+e.toString());
    }
    return false;
}


private String insert_sql =  " insert into MIGRATION_NACOS_MESSAGE (taskId,serverName,sourceIp,nowIp,data_id,deleted,createTime) values(?,?,?,?,?,?,?)";

public boolean insertNacosMessage(NacosMessage message){
    try{
           // New rows always start live with deleted "0". createTime is taken from the message as
           // given, not generated here.
           jdbcTemplate.update(insert_sql,
                        message.getTaskId(),
                        message.getServerName(),
                        message.getSourceIp(),
                        message.getNowIp(),
                        message.getData_id(),"0", message.getCreateTime());
           return true;
    }catch (Exception e){
         e.printStackTrace();
       SystemMigrationLogger.info("插入数据失败:"+message.toString());
    }
   return  false;
}




/**
 * Matches the name case-insensitively within the current schema. A failed query counts as missing,
 * so the static block attempts the create.
 */
public static boolean checkTableExists(String tableName) {
    String checkSql = "select 1 from information_schema.Tables where UPPER(Table_Name)=UPPER('"+
            tableName.toUpperCase()+"') and table_schema = schema() ";
    try{
        List<Map<String,Object>> mapList = jdbcTemplate.queryForList(checkSql);
        if(mapList.size() <= 0){
            return  false;
        }
        return  true;
    }catch (Exception e){
        e.printStackTrace();
    }
    return false;
}

}
