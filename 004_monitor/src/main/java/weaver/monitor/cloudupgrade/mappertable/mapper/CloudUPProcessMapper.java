/*
 * Stores per-service progress of a cloud upgrade task in the CLOUD_UP_PROCESS table of the monitor
 * database, reached through the Spring JdbcTemplate. createTableInEm must have run before inserts
 * or lookups, since neither of them creates the table; CloudUpTableInit calls it at class load.
 * The lookup matches rows on taskId plus server_name.
 */
package weaver.monitor.cloudupgrade.mappertable.mapper;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.cloudupgrade.mappertable.entity.CloudUPProcess;
import weaver.monitor.cloudupgrade.util.CloudDBHelper;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.util.SpringContextUtil;

@Component
public class CloudUPProcessMapper {
	
	private static String tableName="CLOUD_UP_PROCESS";	
	
    /**
     * Fetched from SpringContextUtil when the object is constructed rather than injected as a
     * field by Spring.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
   
	public CloudDBHelper dbHelper=new CloudDBHelper();
	
	
	/**
	 * create_time is varchar here, unlike the datetime columns in the other upgrade tables, so it
	 * stores whatever string the entity carries.
	 */
	private String create_table_mysql =" CREATE TABLE CLOUD_UP_PROCESS ( id int auto_increment primary key,  taskId VARCHAR(64)"
			+ ",server_name "
			+ "varchar(128),  "
			+ " sqlexecute_status"
			+ " varchar(10),"
			+ " process_status"
			+ " varchar(10),"
			+ "upgradeFlag varchar(10),"
			+ "failNodeMsg  varchar(256), create_time varchar(100) )";
	
	
	private String insertSql=" insert into CLOUD_UP_PROCESS ( taskId ,server_name ,sqlexecute_status,process_status,upgradeFlag,failNodeMsg,create_time) values (?,?,?,?,?,?,?)" ;
	
		
	 /**
     * 表结构初始化
     * @return
     * @throws Exception
     */
    public  boolean createTableInEm() throws Exception{
        try{
            // Creates the table only when CloudDBHelper reports it absent; any failure in the
            // check or the DDL is rethrown as a plain Exception carrying the cause's text.
            if(!dbHelper.judgeExsitTableInEm(tableName)){
                jdbcTemplate.execute(create_table_mysql);
            }
        }catch (Exception e){
            throw new Exception("数据库执行脚本失败！" + e);
        }
        return true;
    }
	
	   /**
     * 向数据表表插入一条数据集合
     * @param process
     */
    public synchronized  void insertTableEMonitor(CloudUPProcess  process){

        try {
        	CloudUpgradeLogger.info("开始向CLOUD_UP_PROCESS插入数据:"+process.getTaskId()+"/"+process.getServer_name()+"//"+process.getSqlexecute_status()+"/"+process.getProcess_status()+"/"+process.getCreate_time());
			jdbcTemplate.update(insertSql, process.getTaskId(),process.getServer_name(), process.getSqlexecute_status(),process.getProcess_status(),process.getUpgradeFlag(),process.getFailNodeMsg(),process.getCreate_time());
			CloudUpgradeLogger.info("向 CLOUD_UP_PROCESS 表插入记录成功----");      
			
        } catch (Exception e) {
			CloudUpgradeLogger.info("向 CLOUD_UP_PROCESS 表插入语句报错:"+e.getMessage());
		} 
     
    }
    
    
    /**
     * Returns the first matching row mapped into a CloudUPProcess, or null when no row matches
     * both taskId and servername.
     */
    public CloudUPProcess queryProcessByTaskIdServerName(String taskId,String servername) {
    	
    	String sql=" select server_name ,sqlexecute_status,process_status,upgradeFlag,failNodeMsg,create_time from CLOUD_UP_PROCESS where taskId=? and server_name=?  ";
        List<Map<String,Object>> list = jdbcTemplate.queryForList(sql, taskId, servername);
        

        if(null != list && list.size() > 0) {
            Map<String, Object> map = list.get(0);
            
             // Concatenating with "" turns a NULL column into the text "null" rather than a Java
             // null.
             String sqlexecute_status =map.get("sqlexecute_status")+"";
             String process_status=map.get("process_status")+"";
             String upgradeFlag=map.get("upgradeFlag")+"";
             String failNodeMsg=map.get("failNodeMsg")+"";
             String create_time=map.get("create_time")+"";
              
             CloudUPProcess process=new CloudUPProcess();
             process.setTaskId(taskId);
             process.setServer_name(servername);
             process.setSqlexecute_status(sqlexecute_status);
             process.setCreate_time(TimeUtil.getCurrentTimeString());
             process.setFailNodeMsg(failNodeMsg);
             process.setUpgradeFlag(upgradeFlag);
             process.setProcess_status(process_status);
             
          return process;
          }

        
        return  null;
    }

}
