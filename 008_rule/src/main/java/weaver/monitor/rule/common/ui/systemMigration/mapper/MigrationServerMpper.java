/*
 * Keeps per-server migration records in MIGRATION_SERVER_MESSAGE and runs the SQL that repoints
 * server_machine and connection_db rows after a migration. Loading the class runs the static block
 * once: it creates the table if absent, widens its ip columns when machine_info holds longer
 * addresses, then tries adding xmx. Rows carry a deleted flag and a migration_uuid. insertData
 * soft-deletes rows of other uuids, so getTaskId and getMigrationUuid answer only when the live
 * rows share one value. Record-table reads and writes are instance methods, while the
 * server_machine and connection_db updates are static, all through one shared JdbcTemplate.
 */
package weaver.monitor.rule.common.ui.systemMigration.mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationServerMessage;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.SpringContextUtil;

@Component
public class MigrationServerMpper {


   /**
    * Read only by the static block's existence check.
    */
   private static String tableName = "MIGRATION_SERVER_MESSAGE";

   /**
    * Shared by static and instance methods, fetched once at class load.
    */
   private static JdbcTemplate jdbcTemplate =
         SpringContextUtil.getBean(JdbcTemplate.class);

   /**
    * Already includes xmx, so addColumnField only changes tables that lack it.
    */
   private static  String create_table_sql =
         " create table MIGRATION_SERVER_MESSAGE ("+
            "id int auto_increment primary key,"+
            "taskId varchar(128) ,"+
            "lastIp varchar(32),"+
            "lastPort varchar(32),"+
            "xmx varchar(32),"+
            "serverName varchar(256),"+
            "productName  varchar(256),"+
            "sourceFileName varchar(256),"+
            "lastMachineId varchar(64) ,"+
            "lastInstallPath varchar(512) ,"+ //最后一次安装路径
            "migration_uuid varchar(128)," +  //本次迁移的uuid，一次迁移对应一个uuid
            "ip varchar(32) ,"+
            "port varchar(32) ,"+
            "installPath varchar(128) ,"+
            "machineId varchar(64),"+
            "isMasterNode varchar(10),"+ //是否是主节点
            "deleted varchar(10),"+
            "createTime varchar(128),"+ //时间戳
            "bakField varchar(10)"+
         ")";


   /**
    * Eighteen placeholders in the listed column order, so insertData must pass its arguments in
    * exactly this order.
    */
   private static String insert_sql =
      " insert into MIGRATION_SERVER_MESSAGE (taskId,lastIp,lastPort,xmx,serverName,productName,"+
                                             "sourceFileName,lastMachineId,lastInstallPath," +
                                             "migration_uuid,"+
                                             "ip,port,installPath,"+
                                             "machineId,isMasterNode,deleted,createTime,bakField)" +
                                             " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

   /**
    * Distinct over live rows, so getTaskId sees a single row when all live records share one task
    * id.
    */
   private static  String query_taskId_sql = " select distinct taskId from MIGRATION_SERVER_MESSAGE where deleted = 0 ";

   /**
    * Rewrites every connection_db row that still holds the old ip.
    */
   private static String sql = "update connection_db set ip = ? where ip=?";
   /***
    * 更新connection_db表中的ip
    * @param tragetIp 目标IP 即新环境ip
    * @param sourceIp  老环境IP
    */
   public static void updateConnectionDb(String tragetIp,String sourceIp){
      // There is no catch here, so a failed update reaches the caller.
      SystemMigrationLogger.info("变更connection_db表中的信息sql:"+sql+"//tragetIp:"+tragetIp+"//sourceIp:"+sourceIp);
      jdbcTemplate.update(sql,tragetIp,sourceIp);
   }

   /**
    * Correlated update: each server_machine row whose server_name appears in
    * server_machine_migration takes a db_id from a matching row. With LIMIT 1 and no ORDER BY,
    * that can be any one of several matches. The EXISTS clause leaves rows without a match
    * untouched instead of setting them to NULL.
    */
   public static String updateServerMachineDbid = " UPDATE server_machine s" +
         " SET db_id = ( SELECT m.db_id " +
         " FROM server_machine_migration m " +
         " WHERE s.server_name = m.server_name" +
         " LIMIT 1)" +
         " WHERE EXISTS ( SELECT 1 FROM server_machine_migration m" +
         " WHERE s.server_name = m.server_name) ";

   /*****
    * 原站点的E10卡片会与数据库进行绑定，但迁移后 要根据新环境的数据库实例id重新绑定数据库
    */
   public static void updateMigrationServerMachineDbId(){
      // Separate try blocks let the task_id update run even when the db_id rebinding fails.
      try{
         SystemMigrationLogger.info("updateServerMachineDbid:"+updateServerMachineDbid);
         jdbcTemplate.execute(updateServerMachineDbid);
         // Marks every live E10_MICRO server as bound once its db_id has been rebound.
         jdbcTemplate.execute("update server_machine set db_bind =1 where server_type ='E10_MICRO' and deleted =0 ");
      }catch (Exception e){
         e.printStackTrace();
         SystemMigrationLogger.info("更新数据抛出异常:"+e.toString());
      }

      //当前task_id统一更新
      try{
         String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
         // Requires at least two characters. The update has no WHERE, so every server_machine row,
         // deleted ones included, gets this task id.
         if(null != taskId && taskId.length() >1){
            String sql = " update server_machine set task_id='"+taskId+"'";
            SystemMigrationLogger.info("统一更新task_id:"+sql);
            jdbcTemplate.execute(sql);
         }
      }catch (Exception e){
         e.printStackTrace();
         SystemMigrationLogger.info("更新sql抛出异常"+e);
      }

   }


   static String connectionDBCountSql = "select count(1) as countNum from connection_db where enable =1  ";
   public static void handlerDBID(){
      // Stays empty when the count query fails, so neither branch below runs.
      String countNum ="";
      try{
         List<Map<String, Object>> mapList = jdbcTemplate.queryForList(connectionDBCountSql);
         if(null != mapList && mapList.size()>0){
              Map<String, Object> map = mapList.get(0);
              countNum = map.get("countNum")+"";
         }
      }catch (Exception e){
         e.printStackTrace();
         SystemMigrationLogger.info("获取connection_db中有几条数据抛出异常:"+e.toString());
      }


      // With exactly one enabled connection, max(id) is that connection's id. For example, a sole
      // enabled row with id 7 binds every live E10_MICRO server in status 4 to db 7. This execute
      // sits outside any try, so its failure reaches the caller.
      if(countNum.equals("1")){
         String updateSql = "update server_machine set db_id = (select max(id) from connection_db where enable =1) where "
                            + "server_type='E10_MICRO' and deleted = 0 and status = 4";
         SystemMigrationLogger.info("Connection_db中只有一条数据，直接更新updateSql："+updateSql);

         jdbcTemplate.execute(updateSql);
         return;
      }

      if(countNum.length() > 0 && Integer.parseInt(countNum) > 1){

      }
   }

   /****
    * 依据sourceFileName，更改ip等信息
    */
   public boolean updateMigrationMessge(String installPath,String ip,String machineId,String port,String isMasterNode,String sourceFileName){
        // Sets the target placement on every live row carrying this sourceFileName. It returns
        // true even when no row matches, since the update count is not checked. Arguments follow
        // the placeholders: isMasterNode, installPath, ip, machineId, port, sourceFileName.
        String update_sql = " update MIGRATION_SERVER_MESSAGE set isMasterNode =?, "
                                                             + "installPath =? , "
                                                             + "ip =?,"
                                                             + "machineId =? ,"
                                                             + "port=?"
                                                             + " where deleted=0 and sourceFileName=?";

         try{
            jdbcTemplate.update(update_sql,isMasterNode,installPath,ip,machineId,port,sourceFileName);
            return true;
         }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("更新数据抛出异常:"+e.toString());
         }
         return false;
   }


   /**
    * Selects only live rows whose target ip and installPath are filled. xmx, migration_uuid and
    * createTime are not selected, so they are never set on the entities.
    */
   private String query_All_entityList = " select taskId, "
      + "lastIp,lastPort,serverName,productName,sourceFileName,lastMachineId, "
      + "lastInstallPath,ip,port,installPath,isMasterNode,machineId"
      + " from MIGRATION_SERVER_MESSAGE where deleted = 0 and ip is not null and installPath is not null   " ;

   public List<MigrationServerMessage> getEntityList(){
      try{
         List<Map<String,Object>> mapList = jdbcTemplate.queryForList(query_All_entityList);
         // Returns null, not an empty list, when no row qualifies, so callers must check.
         if(null == mapList || mapList.size() <=0 ){return  null;}
         List<MigrationServerMessage> entityList = new ArrayList<>();
         for(Map<String,Object> map: mapList){
            // Concatenating with "" turns a SQL NULL into the text "null", so an unset
            // lastMachineId, for example, arrives as "null" rather than null.
            String taskId = map.get("taskId")+"";
            String lastIp = map.get("lastIp")+"";
            String lastPort = map.get("lastPort")+"";
            String serverName = map.get("serverName")+"";
            String productName= map.get("productName")+"";

            String sourceFileName = map.get("sourceFileName")+"";
            String lastMachineId = map.get("lastMachineId")+"";
            String lastInstallPath = map.get("lastInstallPath")+"";
            String ip = map.get("ip")+"";
            String port = map.get("port")+"";

            String installPath =map.get("installPath")+"";
            String machineId =map.get("machineId")+"";
            String isMasterNode =map.get("isMasterNode")+"";

            MigrationServerMessage entity = new MigrationServerMessage();
            entity.setTaskId(taskId);

            entity.setLastPort(lastPort);
            entity.setLastIp(lastIp);
            entity.setServerName(serverName);
            entity.setSourceFileName(sourceFileName);
            entity.setLastMachineId(lastMachineId);
            entity.setLastInstallPath(lastInstallPath);

            entity.setProductName(productName);
            entity.setIp(ip);
            entity.setInstallPath(installPath);
            entity.setPort(port);
            entity.setMachineId(machineId);
            entity.setIsMasterNode(isMasterNode);

            entityList.add(entity);
         }
         return  entityList;
      }catch (Exception e){
          e.printStackTrace();
          SystemMigrationLogger.info("获取备份服务基础数据");
      }
      return null;
   }

 public String getTaskId(){
      try{
         List<Map<String,Object>> mapList = jdbcTemplate.queryForList(query_taskId_sql);
         // Answers only when exactly one distinct live taskId exists. None or several fall through
         // to the log and null, and a NULL taskId throws on toString and ends the same way.
         if(null != mapList && mapList.size() == 1){
            String taskId = mapList.get(0).get("taskId").toString();
            if(null != taskId && taskId.length() > 0){
               return taskId;
            }
         }
      }catch (Exception e){
           e.printStackTrace();
          SystemMigrationLogger.info("查询获取taskId异常:"+e.toString());
      }
    SystemMigrationLogger.info("未获取到唯一一条taskId："+query_taskId_sql);
      return null;
 }


 /**
  * getMigrationUuid applies the same uniqueness rule as getTaskId, here to migration_uuid.
  */
 private static String query_migrationUuid_sql = " select distinct migration_uuid from MIGRATION_SERVER_MESSAGE where deleted = 0 ";
 /**
  * Must be declared above the static block: static fields initialize in source order, so
  * checkMachineInfoIP would read null if this moved below it.
  */
 private static String checkSql = "SELECT MAX(CHAR_LENGTH(ip)) AS ipLength  FROM machine_info";
 // 是否存在表
   static {
    // Order matters: the table must exist before checkMachineInfoIP and addColumnField alter it.
    // If creation fails, both alters fail inside their own catches.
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
    //检查机器信息IP/IPv6 长度
     checkMachineInfoIP();
      addColumnField();
   }
 public String getMigrationUuid(){
      try{
         List<Map<String,Object>> mapList = jdbcTemplate.queryForList(query_migrationUuid_sql);
         if(null != mapList && mapList.size() == 1){
            String taskId = mapList.get(0).get("migration_uuid").toString();
            if(null != taskId && taskId.length() > 0){
               return taskId;
            }
         }
      }catch (Exception e){
           e.printStackTrace();
          SystemMigrationLogger.info("查询获取migration_uuid异常:"+e.toString());
      }
    SystemMigrationLogger.info("未获取到唯一一条migration_uuid："+query_migrationUuid_sql);
      return null;
 }


   /**
    * Adds xmx where the table lacks it. Where the column already exists, the statement throws and
    * the empty catch drops the error, so the call can run on every class load.
    */
   public static void addColumnField() {
      try{
         jdbcTemplate.execute("alter table MIGRATION_SERVER_MESSAGE add column xmx varchar(32) ");
         SystemMigrationLogger.info("alter table MIGRATION_SERVER_MESSAGE add column xmx varchar(32)");
      }catch (Exception e){  }
   }

   /**
    * Inserts the row, then marks deleted every row whose migration_uuid differs, so live rows
    * belong to the latest migration. The two statements run separately: if the second fails, the
    * new row stays and the method returns false. Rows with a NULL migration_uuid are not matched
    * by != and keep their flag.
    */
   public boolean insertData(MigrationServerMessage entity){
      try{
         jdbcTemplate.update(insert_sql,entity.getTaskId(),entity.getLastIp(),entity.getLastPort(),
                                        entity.getXmx(),
                              entity.getServerName(),entity.getProductName(),entity.getSourceFileName(),
                              entity.getLastMachineId(),entity.getLastInstallPath(),entity.getMigration_uuid(),
                              entity.getIp(),
                              entity.getPort(),entity.getInstallPath(),entity.getMachineId(),
                              entity.getIsMasterNode(),entity.getDeleted(),entity.getCreateTime(),entity.getBakField());
         //每次插入，都将migration_uuid不同的记录设置为deleted
         String updateLastUUidSql = "update MIGRATION_SERVER_MESSAGE set deleted = 1 where migration_uuid !='"+entity.getMigration_uuid()+"' ";
         jdbcTemplate.execute(updateLastUUidSql);
         return true;
      }catch (Exception e){
         e.printStackTrace();
         SystemMigrationLogger.info("插入数据失败:"+entity.toString());
      }
      return  false;
   }

   /**
    * Soft-deletes every row. On failure it also calls MonitorCheckService.closeMutEvent for
    * migration_createTaskId.json before logging.
    */
   public  boolean logicDelete(){
      String del_sql = " update MIGRATION_SERVER_MESSAGE set deleted = 1 where 1=1 ";
      try{
         jdbcTemplate.execute(del_sql);
         return true;
      }catch (Exception e){
         e.printStackTrace();
          MonitorCheckService.closeMutEvent("migration_createTaskId.json");
        SystemMigrationLogger.info("逻辑删除迁移表失败");
      }
      return  false;
   }

   /**
    * Matches the name case-insensitively within the current schema, and answers false when the
    * query fails, which sends the static block into the create.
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

      /**
       * Widens lastIp and ip to 128 characters when the longest machine_info ip exceeds 15, the
       * length of the longest dotted IPv4 text 255.255.255.255. For example,
       * fe80::1ff:fe23:4567:890a has 24 characters and triggers it. An empty machine_info gives a
       * NULL MAX, "null" fails parseInt, and the catch logs it.
       */
      public static void checkMachineInfoIP(){
         try{
            List<Map<String,Object>> mapList = jdbcTemplate.queryForList(checkSql);
            if(mapList.size() >0){
               Map<String, Object> map = mapList.get(0);
               String ipLength = map.get("ipLength")+"";
               if(Integer.parseInt(ipLength) > 15){
                  jdbcTemplate.execute("alter table MIGRATION_SERVER_MESSAGE modify column lastIp varchar(128) ");
                  jdbcTemplate.execute("alter table MIGRATION_SERVER_MESSAGE modify column ip varchar(128) ");
                  SystemMigrationLogger.info("扩展migration_server_message表的ip字段长度完成");
               }
            }
         }catch (Exception e){
           e.printStackTrace();
           SystemMigrationLogger.info("IPV6环境，扩展migration_server_message表的ip字段长度报错"+e.getMessage());
         }

      }

}
