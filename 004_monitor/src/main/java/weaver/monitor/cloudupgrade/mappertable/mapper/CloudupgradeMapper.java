/*
 * Manages the CLOUD_UPGRADE table that tracks upgrade tasks by taskId: which services are
 * upgraded, download id, step and cancel status. Rows are inserted once per task and then
 * partially updated by taskId. They are read back by taskId, counted to decide whether an upgrade
 * is already running, and deleted per task. All SQL goes through the Spring JdbcTemplate taken
 * from SpringContextUtil, and CloudDBHelper is used only to check whether the table exists before
 * creating it.
 */
package weaver.monitor.cloudupgrade.mappertable.mapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.cloudupgrade.mappertable.entity.CloudUpgrade;
import weaver.monitor.cloudupgrade.util.CloudDBHelper;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.util.SpringContextUtil;

@Component
public class CloudupgradeMapper {
	
	/**
	 * Used only by the existence check and the count in updateTableEMonitor; the other statements
	 * hardcode CLOUD_UPGRADE.
	 */
	private static String tableName="CLOUD_UPGRADE";
	
    /**
     * Looked up when the instance is constructed, so instances created with new also use the
     * Spring-managed data source.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
   
	public CloudDBHelper dbHelper=new CloudDBHelper();
	
	/**
	 * upgrade_step and cancleStatus are strings; existClouUpgradeing compares them with the
	 * literal '1'.
	 */
	private String create_table_mysql=" CREATE TABLE "
			+ " CLOUD_UPGRADE ( id int auto_increment primary key,"
			+ " taskId VARCHAR(64) ,"
			+ " upgrade_service_name VARCHAR(3000) ,"
			+ "downloadId VARCHAR(100) ,"
			+ "upgrade_step VARCHAR(10), "
			+ "cancleStatus VARCHAR(10), create_time datetime)   " ;
	
	
	/**
	 * Placeholder order must match the arguments in insertIntoTableEMonitor.
	 */
	private String insertSql=" insert into  CLOUD_UPGRADE ( taskId,upgrade_service_name,downloadId,upgrade_step,cancleStatus,create_time) values(?,?,?,?,?,?) " ;

	
	/**
	 * Returns the first row for taskId, or null when none exists. NULL columns become the string
	 * "null". create_time is read from the row.
	 */
	public  CloudUpgrade queryCloudUpgradeByTaskId(String taskId) {
		
		 	
		 	String sql=" select upgrade_service_name, downloadId,upgrade_step,cancleStatus,create_time from CLOUD_UPGRADE where taskId=? ";
	        List<Map<String,Object>> list = jdbcTemplate.queryForList(sql, taskId);

	        if(null != list && list.size() > 0) {
	            Map<String, Object> map = list.get(0);
	            
	           String upgrade_service_name =map.get("upgrade_service_name")+"";
	            String downloadId=map.get("downloadId")+"";
	             String upgrade_step=map.get("upgrade_step")+"";
	             String cancleStatus=map.get("cancleStatus")+"";
	             String create_time=map.get("create_time")+"";
	             
	             
	             CloudUpgrade  upgrade=new CloudUpgrade();
	             upgrade.setTaskId(taskId);
	             upgrade.setUpgrade_service_name(upgrade_service_name);
	             upgrade.setDownloadId(downloadId);
	             upgrade.setUpgrade_step(upgrade_step);
	             upgrade.setCancleStatus(cancleStatus);
	             upgrade.setCreate_time(create_time);

	          return upgrade;
	          }
	        
	        return  null;
	        
	        
	}


	public void cleanUplisttask() {
		
		
	}
	
	
	/**
	 * 在表里删除指定的taskId数据
	 * @param taskId
	 * @return
	 */
	public boolean clearUpTask(String taskId) {
		// Stays true when the delete removes zero rows; only an exception makes it false.
		boolean b=true;
		
		String delSql="delete from CLOUD_UPGRADE where taskId=?";
		
		try {
			CloudUpgradeLogger.info("delSql:"+delSql);
			jdbcTemplate.update(delSql, taskId);
		}catch(Exception e) {
			CloudUpgradeLogger.info("删除taskId："+taskId+"任务数据失败");
			b=false;
		}
		
		return b;
		
	}



	/**
     * 是否已有升级任务
     * @return
     */
    public boolean existClouUpgradeing(){
    	
    	 // Rows whose cancleStatus is NULL are not counted, because != against NULL is not true in
    	 // SQL.
    	 String sql="select count(1) as total from CLOUD_UPGRADE where upgrade_step ='1' and cancleStatus!='1' ";
    	 
        try{
            List<Map<String,Object>> list=jdbcTemplate.queryForList(sql);
            
            CloudUpgradeLogger.info("---已有正在升级的服务:sql:"+sql+"///list.size:"+list.size());
            
            // Example: three rows with step '1', one of them with cancleStatus '1', give total 2,
            // so the method returns true.
            if(list.size()>0  && null!=list.get(0).get("total") && Integer.parseInt(list.get(0).get("total").toString())>0){
                return true;
            }
        }catch (Exception e){
         
           
            // A failed query (such as a missing table) triggers a create attempt. The method then
            // still reports an upgrade as running, so callers do not create a new task on this
            // call.
            try {
				this.createTableInEm();
			} catch (Exception e1) {
				CloudUpgradeLogger.info("--创建表");
				e1.printStackTrace();
			}
           
            CloudUpgradeLogger.info("----查询是否有正在升级的服务报错sql:"+sql+"///e.getMsg:"+e.getMessage()+"///不可以继续创建升级任务");
            return  true;
        }
        return false;
    }

    /**
     * Returns true both when the table already existed and when it was just created. Any failure,
     * including in the existence check, is rethrown as a plain Exception carrying the cause's
     * text.
     */
    public boolean createTableInEm() throws Exception{
        try{
            if(!dbHelper.judgeExsitTableInEm(tableName)){
                jdbcTemplate.execute(create_table_mysql);
            }
        }catch (Exception e){
            throw new Exception("数据库执行脚本失败！" + e);
        }
        return true;
    }
    
    
    public boolean updateTableEMonitor(CloudUpgrade cloudUpgrade,String taskId){
        // Empty or null taskId is rejected before any database access.
        if(null==taskId || taskId.length()<1){
           
            CloudUpgradeLogger.info("---无法更新CLOUD_UPGRADE表，请传入正确的taskId");
            return  false;
        }
        
        // The count guarantees the later UPDATE targets at least one row. Several rows with the
        // same taskId would all be updated.
        Integer integerUpdate =jdbcTemplate.queryForObject("select count(1) from "+tableName+" where taskId=?",new Object[]{taskId},Integer.class);

        if(integerUpdate<1){
           
            CloudUpgradeLogger.info("---无法更新CLOUD_UPGRADE表，根据传入的ID无法获取记录:taskId:"+taskId);
            return  false;
        }else{
            // Only non-empty fields are collected, so this method cannot clear a column to null or
            // an empty string.
            Map<String,String> updateFieldMap=new HashMap<>();
          
            if(null!=cloudUpgrade.getUpgrade_service_name() && cloudUpgrade.getUpgrade_service_name().length()>0){
            	updateFieldMap.put("upgrade_service_name", cloudUpgrade.getUpgrade_service_name());
            }
            
            if(null!=cloudUpgrade.getDownloadId() && cloudUpgrade.getDownloadId().length()>0){
            	updateFieldMap.put("downloadId", cloudUpgrade.getDownloadId());
            }
            
            if(null!=cloudUpgrade.getUpgrade_step() && cloudUpgrade.getUpgrade_step().length()>0){
            	updateFieldMap.put("upgrade_step", cloudUpgrade.getUpgrade_step());
            }
        
            if(null!=cloudUpgrade.getCancleStatus() && cloudUpgrade.getCancleStatus().length()>0){
            	updateFieldMap.put("cancleStatus", cloudUpgrade.getCancleStatus());
            }

            
            if(updateFieldMap.size()<1){
                
                CloudUpgradeLogger.info("---无法更新CLOUD_UPGRADE表，未传入需要更新的字段值，cloudUpgrade："+cloudUpgrade.toString());
                return  false;
            }

            StringBuffer updateSqlbf=new StringBuffer("update CLOUD_UPGRADE set  ");
            Set<String> valueSet=   updateFieldMap.keySet();
            // 字段值按顺序作为参数绑定
            List<Object> params=new ArrayList<>();
            for (String field:valueSet){
                // The values are added inside the same loop as the column names, so HashMap
                // iteration order cannot misalign them.
                updateSqlbf.append("," +field+"=?");
                params.add(updateFieldMap.get(field));
            }
           
            // Drops the leading comma. Example: downloadId and upgrade_step give "update
            // CLOUD_UPGRADE set  downloadId=?,upgrade_step=? where taskId =?" with params
            // [downloadId, step, taskId].
            String updateSql=updateSqlbf.toString().replaceFirst(",","");
            updateSql=updateSql+" where taskId =?";
            params.add(taskId);

            CloudUpgradeLogger.info("---开始执行更新语句updateSql:"+updateSql);
            
            try {
            	jdbcTemplate.update(updateSql, params.toArray());
                return true;
			}catch(Exception e) {
				
				CloudUpgradeLogger.info("执行更新CLOUD_UPGRADE表语句失败e:"+e.getMessage());
				
			}
           
        }
        
        // Reached only when the UPDATE statement throws.
        return false;
    }
    
    
    
    /**
     * 向数据表表插入一条数据集合
     * @param cloudUpgrade
     * @return
     */
    public  boolean insertIntoTableEMonitor(CloudUpgrade  cloudUpgrade){
        // create_time comes from the entity as given and is not generated here. Any exception is
        // logged and yields false.
        boolean b=false;
        try {
			jdbcTemplate.update(insertSql, cloudUpgrade.getTaskId(),cloudUpgrade.getUpgrade_service_name(), cloudUpgrade.getDownloadId(),cloudUpgrade.getUpgrade_step(),cloudUpgrade.getCancleStatus(),cloudUpgrade.getCreate_time());
			CloudUpgradeLogger.info("向 CLOUD_UPGRADE 表插入记录成功----");      
			b=true;
        } catch (Exception e) {
			CloudUpgradeLogger.info("向CLOUD_UPGRADE表插入语句报错:"+e.getMessage());
			b=false;
		} 
      
        return b;
    }
    
    


}
