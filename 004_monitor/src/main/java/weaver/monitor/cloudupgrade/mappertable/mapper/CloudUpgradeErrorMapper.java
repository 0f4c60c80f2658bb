/*
 * Holds upgrade error records in the CLOUD_UPGRADE_ERROR table of the monitor database via the
 * Spring JdbcTemplate. createTableInEm builds the table when CloudDBHelper finds it missing, and
 * insertIntoTableEMonitor appends one row per error.
 */
package weaver.monitor.cloudupgrade.mappertable.mapper;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.cloudupgrade.mappertable.entity.CloudUpgradeError;
import weaver.monitor.cloudupgrade.util.CloudDBHelper;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.util.SpringContextUtil;

@Component
public class CloudUpgradeErrorMapper {
	
	private String tableName="CLOUD_UPGRADE_ERROR";
	
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
   
	public CloudDBHelper dbHelper=new CloudDBHelper();
	
	/**
	 * Column widths bound what can be stored: error_msg up to 1000 characters, and sqlfilename and
	 * error_msg_sqlConetnt up to 100 each.
	 */
	private String create_table_mysql=" create table CLOUD_UPGRADE_ERROR ( "
			+ " id int auto_increment primary key, "
			+ "taskId varchar(64) , "
			+ "server_id varchar(100) , "
			+ "server_name varchar(100), "
			+ "ip varchar(64),"
			+ "error_msg varchar(1000), "
			+ " sqlfilename varchar(100) ,"
			+ "error_msg_sqlConetnt varchar(100) ,"
			+ "create_time datetime )";

	private String insertSql=" insert into CLOUD_UPGRADE_ERROR ( taskId,server_id,server_name,ip,error_msg,sqlfilename,error_msg_sqlConetnt,create_time) values(?,?,?,?,?,?,?,?) " ;
	/**
     * 表结构初始化
     * @return
     * @throws Exception
     */
    public boolean createTableInEm() throws Exception{
        try{
            if(!dbHelper.judgeExsitTableInEm(tableName)){
                jdbcTemplate.execute(create_table_mysql);
            }
        }catch (Exception e){
            // Wraps any check or DDL failure in a plain Exception whose message carries the
            // cause's text.
            throw new Exception("数据库执行脚本失败！" + e);
        }
        return true;
    }
    
    
    /**
     * 向数据表表插入一条数据集合
     * @param upgradeError
     * @return
     */
    public  boolean insertIntoTableEMonitor(CloudUpgradeError upgradeError){
        // The result becomes true only after the update call returns; any exception is logged and
        // turned into false, and nothing is rethrown.
        boolean b=false;
        try {
        	// Eight values are bound in the column order of insertSql; create_time comes from the
        	// entity, not from the database clock.
        	jdbcTemplate.update(insertSql, upgradeError.getTaskId(),upgradeError.getServer_id(),upgradeError.getServer_name(), upgradeError.getIp(),upgradeError.getError_msg(),upgradeError.getSqlfilename(),upgradeError.getError_msg_sqlConetnt(),upgradeError.getCreate_time());
			CloudUpgradeLogger.info("向 CLOUD_UPGRADE_ERROR 表插入记录成功----");      
			b=true;
        } catch (Exception e) {
			CloudUpgradeLogger.info("向 CLOUD_UPGRADE_ERROR 表插入语句报错:"+e.getMessage());
			b=false;
		} 
        return b;
    }


}
