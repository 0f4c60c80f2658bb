/*
 * Stores rows describing SQL scripts (type, file name, target object, cache status) per service
 * and database in a MySQL cache table that lives either in the service's own database or in the
 * common database. Callers use insertOrUpdateInEc. It runs one of the two information_schema
 * existence checks, issues the CREATE TABLE when the check says the table is absent, and then
 * inserts one row stamped with the current time. Each method makes its own CloudDBUtilsE10, so no
 * connection or result state is shared between calls.
 */
package weaver.monitor.cloudupgrade.mappertable.mapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.ui.util.CloudDBUtilsE10;
import weaver.monitor.upgrade.domain.SqlExecuteCache;
import weaver.monitor.util.SpringContextUtil;

public class CloudSqlExecuteCacheMapper extends BaseMapper{
	
	
	
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
	
	/**
	 * 缓存表名
	 */
    public static String tableName="cloudup_sqlexecuteCache";  
    
    
    public static  Map<String,List<String> > sqlmap=new HashMap<>();
    
    
    
    
    /**
     * MySQL-only DDL (auto_increment and column comments). cache_status defaults to 0; the column
     * comment says it becomes 1 after cleanup.
     */
    String create_mysql= "CREATE TABLE "+tableName+ "(id int auto_increment primary key, server_id "
    		+ " VARCHAR(64) comment '服务id', db_name "
    		+ " VARCHAR(128) comment '库名', sql_type "
    		+ " VARCHAR(80) comment '脚本类型: TABLE,INDEX,VIEW......', sqlfile_name"
    		+ " VARCHAR(128) comment '脚本文件名称', target_name "
    		+ " VARCHAR(128) comment '表名', cache_status int NOT NULL DEFAULT 0 comment '缓存清理状态：默认为0，清理后为1', create_time"
    		+ " datetime comment '创建日期时间' "
    		+ " )";
    
	
	
	/**
     * 判断服务所在数据库中缓存表是否存在
     * @return
     */
    public  boolean judgeExsitTableInEC(String  serverId){
      
    	CloudDBUtilsE10 rs=new CloudDBUtilsE10();
    	
        try {
            // Both sides are upper-cased, so the match ignores case. Table_Schema=database()
            // limits the check to the schema the service connection is currently using.
            String sql = "select 1 from information_schema.Tables where UPPER(Table_Name)=UPPER('"+tableName.toUpperCase()+"') and Table_Schema=database() ";

            CloudUpgradeLogger.info("---查询serverId:"+serverId+"///对应的服务所在数据库是否有"+tableName);
            
            rs.executeSqlNew(serverId, sql,true);
            // Any returned row means the table exists; the query selects only the constant 1.
            if (rs.next()) {
            	 return true;
            } else {
                return false;
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
        return false;
    }
    
    
    
    /**
     * 判断公共库中缓存表是否存在
     * @return
     */
   public  boolean judgeExsitTableInCommon(){
     
   	CloudDBUtilsE10 rs=new CloudDBUtilsE10();
   	
       try {
           // Unlike the per-service check, there is no schema filter, so a table with this name in
           // any schema visible to the common-database connection counts as present.
           String sql = "select 1 from information_schema.Tables where UPPER(Table_Name)=UPPER('"+tableName.toUpperCase()+"') ";

           CloudUpgradeLogger.info("---coommdb公共库中///"+tableName);
           
           rs.executeCommondbSql(sql,true);
           if (rs.next()) {
           	 return true;
           } else {
               return false;
           }
       } catch (Exception e) {
          e.printStackTrace();
       }
       return false;
   }
   
   
   /**
    * 向缓存表插入一条记录，表不存在时先建表
    * @param d
    * @param isCommonDb 
    */
   public boolean insertOrUpdateInEc(SqlExecuteCache d, boolean isCommonDb){
       CloudDBUtilsE10 rs=new CloudDBUtilsE10();
       try {
           String sql = "insert into " + tableName + "(server_id,db_name,sql_type,sqlfile_name,target_name,"
               + "cache_status,create_time) values (?,?,?,?,?,?,?) ";
           
           // isCommonDb picks the target database; otherwise the row goes to the database of d's
           // serverId.
           if(isCommonDb) {
        	   if(!judgeExsitTableInCommon()) {
        		   // The result of the CREATE is not checked; the method's result comes from the
        		   // insert that follows.
        		   rs.executeCommondbSql(create_mysql,false);  
        	   }
        	   // The arguments follow the column order of the insert statement. create_time is
        	   // generated here from TimeUtil rather than taken from d.
        	   return rs.executeCommondbSql(sql,false,d.getServerId(), d.getDbname(),d.getSqlType(),d.getSqlFileName(),d.getTargetName(),d.getCacheStatus(),TimeUtil.getCurrentTimeString());        	  
        	   
           }else {
        	   CloudUpgradeLogger.info("getServerId:"+d.getServerId());       	   
        	   if(!judgeExsitTableInEC(d.getServerId())) {
        		   CloudUpgradeLogger.info("--1111");	
        		   rs.executeSqlNew(d.getServerId(), create_mysql,false);  
        		   
        	   } 
        	   CloudUpgradeLogger.info("--2222");	
        	   return rs.executeSqlNew(d.getServerId(), sql,false,d.getServerId(), d.getDbname(),d.getSqlType(),d.getSqlFileName(),d.getTargetName(),d.getCacheStatus(),TimeUtil.getCurrentTimeString());
        	 
           }
       } catch (Exception e) {
    	   CloudUpgradeLogger.info("---CloudSqlExecuteCacheMapper抛出异常，严重问题");
           e.printStackTrace();
           return false;
       }
   }
    
    
    
   
   
   
}
