/*
 * Records cluster-node change events in one table and reads back the newest, using MySQL syntax
 * (auto_increment, schema(), limit). The static block creates the table before any method can run.
 * insert and getClusterChangeMsg then share the JdbcTemplate taken from the Spring context at
 * load. insert stamps each row with the current time string, and getClusterChangeMsg sorts on that
 * string and turns the top row into a three-key status map. Failures are logged and end as false
 * or the no-change map.
 */
package weaver.monitor.rule.common.ui.systemMigration.mapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.SpringContextUtil;

/***********************
 * 全系统支持集群变动信息记录
 */
@Component
public class ClusterChangeMsgMapper {


   /**
    * Static initializers run in source order, so this field must stay above the static block that
    * calls checkTableExists through it.
    */
   private static  JdbcTemplate jdbcTemplate =
      SpringContextUtil.getBean(JdbcTemplate.class);

   /**
    * createTime is text, so rows sort as strings, not as times.
    */
   private static  String create_table_sql =
       "create table CLUSTER_NODE_CHANGE_MSG " +
                  "("+
                     "id int auto_increment primary key,"+
                     "changType varchar(16),"+
                     "message varchar(512),"+
                     "createTime varchar(128),"+ //时间戳
                     "bakField varchar(32)"+
                  ")";
   // 是否存在表
   static {
      // This runs once at class load. The table is created only when the current schema has no
      // table of that name in any letter case. A failed create is logged and swallowed, so later
      // calls fail inside their own catch blocks.
      boolean tableExists =checkTableExists("CLUSTER_NODE_CHANGE_MSG");
      //不存在则创建表
      if(!tableExists){
         try {
            jdbcTemplate.execute(create_table_sql);
         }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("创建节点信息变化表");
         }
      }
   }


   /**
    * Picks the newest row by comparing createTime as text, which matches time order as long as
    * TimeUtil's strings sort that way.
    */
   public static String  queryClusterChangeMsgSql =  "select changType,message,createTime from CLUSTER_NODE_CHANGE_MSG order by createTime desc limit 1" ;

   /***
    *  获取最近一条集群变化的信息
    */
   public static Map<String,String> getClusterChangeMsg(){
      Map<String,String> resultMap = new HashMap<>();
      try{
         List<Map<String, Object>> mapList = jdbcTemplate.queryForList(queryClusterChangeMsgSql);
         // Status "1" needs a row with a non-empty changType. A null changType or createTime
         // throws on toString, and the catch turns that into the status "0" map below, as happens
         // for an empty table.
         if(null != mapList && mapList.size()>0){
            String type = mapList.get(0).get("changType").toString();
            String createTime = mapList.get(0).get("createTime").toString();
            Object messageObj = mapList.get(0).get("message");
            String message = null == messageObj ? "" : messageObj.toString();
            if(null != type && type.length() >0){
               resultMap.put("changeStatus","1");
               resultMap.put("changeTime",createTime);
               resultMap.put("changeMsg",message);
               return resultMap;
            }
         }
      }catch (Exception e){
         e.printStackTrace();
         SystemMigrationLogger.info("查询节点信息变化记录报错,防止升级出现异常，这里做一次异常处理"+e.toString());
      }
      resultMap.put("changeStatus","0");
      resultMap.put("changeTime","");
      resultMap.put("changeMsg","没有变动信息记录");
      return resultMap;
   }


   /**
    * Cuts message to its first 250 characters (a 300-character text keeps 250), well under the 512
    * column, and leaves null alone. Returns true only when the insert runs without error.
    */
   public static boolean insert(String changType,String message){
      try{
         if(null != message && message.length() > 250){
             message =  message.substring(0,250);
         }
         String createTime =TimeUtil.getCurrentTimeString();
         String insertSql = "insert into CLUSTER_NODE_CHANGE_MSG (changType,message,createTime,bakField) values (?,?,?,?)";
         jdbcTemplate.update(insertSql,changType,message,createTime,"");
         return true;
      }catch (Exception e){
         e.printStackTrace();
         SystemMigrationLogger.info("插入集群信息变动记录报错:"+e.toString());
      }
      return  false;
   }



   /**
    * Matches the name case-insensitively in the current schema only. A failed query reports false,
    * so the static block then attempts the create.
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
