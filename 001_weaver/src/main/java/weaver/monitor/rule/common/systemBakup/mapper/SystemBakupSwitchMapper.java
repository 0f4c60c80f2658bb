/*
 * Stores an on/off backup switch in the SYSTEMBAKUP_SWITCH table. When the class first loads, a
 * static block takes the JdbcTemplate from the Spring context. If the table is missing, it creates
 * the table and seeds one row with status '0'. enableBak and closeBak set the status of every row
 * to '1' or '0' with a fresh update time, and return false instead of throwing when the update
 * fails. querySwitch reads the row with the latest create_time into an entity.
 */
package weaver.monitor.rule.common.systemBakup.mapper;

import cn.hutool.core.collection.CollUtil;

import java.util.List;
import java.util.Map;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupSwtich;
import weaver.monitor.rule.common.systemBakup.utils.BakupTool;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.SpringContextUtil;

public class SystemBakupSwitchMapper {

    private static final JdbcTemplate jdbcTemplate;
    private static final String CREATE_TABLE_SQL = "CREATE TABLE SYSTEMBAKUP_SWITCH (id INT AUTO_INCREMENT PRIMARY KEY, status VARCHAR(10), create_time VARCHAR(128), update_time VARCHAR(128))";

    /**
     * The always-true where clause makes each update hit every row, and the single placeholder
     * takes the current time string.
     */
    public static String ENABLE_BAK = "update SYSTEMBAKUP_SWITCH set status = '1' ,update_time = ? where 1=1 ";
    public static String CLOSE_BAK = "update SYSTEMBAKUP_SWITCH set status = '0' ,update_time = ? where 1=1 ";
    
    public static String QUERY_TABLE_SQL = "select * from SYSTEMBAKUP_SWITCH order by create_time desc limit 1"; 


    static {
        jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

        // 检查表是否存在
        if(!BakupTool.checkTableExists("SYSTEMBAKUP_SWITCH")){
            try{
                jdbcTemplate.execute(CREATE_TABLE_SQL);
                // The seeded row starts with status '0', the value closeBak writes.
                jdbcTemplate.execute("insert into SYSTEMBAKUP_SWITCH(status,create_time,update_time) values('0','"+TimeUtil.getCurrentTimeString()+"','"+TimeUtil.getCurrentTimeString()+"')");


            }catch (Exception e){
                e.printStackTrace();
                LoggerUtil.writeErrorLog(e, "创建SYSTEMBAKUP_SWITCH备份开关表异常");
            }
        }
    }

    public boolean enableBak(){
        try {
            jdbcTemplate.update(ENABLE_BAK, TimeUtil.getCurrentTimeString());
            return true;
        }catch (Exception e){
            LoggerUtil.writeErrorLog(e, "更新SystemBakup_switch表抛出异常");
            return false;
        }
    }

    public boolean closeBak(){
        try {
            jdbcTemplate.update(CLOSE_BAK, TimeUtil.getCurrentTimeString());
            return true;
        }catch (Exception e){
            LoggerUtil.writeErrorLog(e, "更新SystemBakup_switch表抛出异常");
            return false;
        }
    }

    public SystemBakupSwtich querySwitch(){
        SystemBakupSwtich systemBakupSwitch = new SystemBakupSwtich();
        List<Map<String,Object>> list =jdbcTemplate.queryForList(QUERY_TABLE_SQL);
        if(CollUtil.isNotEmpty(list)){
            Map<String,Object> map = list.get(0);
            // Concatenating with an empty string turns a null column into the text "null" rather
            // than a null field.
            String status = map.get("status")+"";
            String createTime = map.get("create_time") +"";
            String updateTime = map.get("update_time") +"";
            systemBakupSwitch.setStatus(status);
            systemBakupSwitch.setCreateTime(createTime);
            systemBakupSwitch.setUpdateTime(updateTime);
            return systemBakupSwitch;
        }
        // On an empty table, the entity comes back with none of its setters called.
        return systemBakupSwitch;
    }
}
