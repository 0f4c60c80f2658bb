/*
 * Purges aged monitoring rows. A static map pairs each DELETE statement with a retention period in
 * days. The overridden process() just runs clear(), which fetches a JdbcTemplate from the Spring
 * context, computes a cutoff for each statement and executes it. Statements mapped to null run
 * with no parameter.
 */
package weaver.monitor.rule.data;

import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.Const;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.SpringContextUtil;

public class DataClear extends CronScheduleRuleTemplate{
    /**
     * Each key holds at most one placeholder. The value is the number of days to keep, or null for
     * a delete that is not age-based. Because this is a HashMap, the statements run in no fixed
     * order.
     */
    public static Map<String,Integer> clearSql = new HashMap<String,Integer>() {{
        put("delete from CPU_INFO  where INFO_TIME < ?",2);
        put("delete from CONCURRENT_INFO   where INFO_TIME < ?",2);
        put("delete from IO_INFO   where INFO_TIME < ?",2);
        put("delete from JVM_MEM_INFO   where INFO_TIME < ?",2);
        put("delete from JVM_MEM_INFO_JSTATE   where INFO_TIME < ?",2);
        put("delete from LOADAVG_INFO  where INFO_TIME < ?",2);
        put("delete from MEM_INFO  where INFO_TIME < ?",2);
        put("delete from NET_INFO  where INFO_TIME < ?",2);
        put("delete from PORT_INFO  where INFO_TIME < ?",2);
        put("delete from POOL_INFO  where INFO_TIME < ?",2);
        put("delete from THREAD_INFO   where INFO_TIME < ?",2);
        put("delete from USER_INFO    where INFO_TIME < ?",2);
        put("delete from e10druidpoolinfo  where INFO_TIME < ?",2);
        // A few tables (EVENT_INFO, warning_message, monitor_log) keep 30 days, while most keep 2.
        put("DELETE FROM EVENT_INFO WHERE info_time<?",30);
        put("DELETE FROM entity_disk WHERE create_time<?",2);
        put("DELETE FROM redisslowlog WHERE create_time<?",2);
        put("DELETE FROM mq_monitor WHERE create_time<?",2);
        put("DELETE FROM mq_monitor_message WHERE create_time<?",2);
        put("DELETE FROM system_log_event WHERE create_time<?",2);
        put("DELETE FROM server_core_config_file_log WHERE change_time<?",2);
        put("DELETE FROM warning_message WHERE time<?",30);

        put("DELETE FROM server_log_length WHERE info_time<?",1);

        put("DELETE FROM common_detect WHERE time<?",2);
        put("DELETE FROM monitor_log WHERE create_time<?",30);
        put("DELETE FROM server_cpu_data WHERE create_time<?",2);
        put("DELETE FROM rabbitMq_message WHERE create_time<?",2);
        put("DELETE FROM thread_pool_info WHERE create_time<?",1);
        put("DELETE FROM server_config_info_history WHERE last_modify_time<?",14);
        put("DELETE FROM st_data WHERE create_time<?",2);
        put("DELETE FROM dm_data WHERE create_time<?",2);
        put("DELETE FROM pg_data WHERE create_time<?",2);
        put("DELETE FROM oracle_data WHERE create_time<?",2);
        put("DELETE FROM sqlserver_data WHERE create_time<?",2);
        // The doubled placeholder routes this statement to the epoch-millis branch in clear().
        put("DELETE FROM system_time WHERE create_time<??",2);
        put("DELETE FROM large_directory_info WHERE info_time<?",2);
        put("DELETE FROM large_file_statistic_info WHERE info_time<?",2);
        put("DELETE FROM linux_top_info WHERE info_time<?",2);
        put("DELETE FROM process_cpu_info WHERE create_time<?",2);
        put("DELETE FROM process_mem_info WHERE create_time<?",2);

        put("DELETE FROM linux_message_content WHERE info_time<?",2);


        put("DELETE FROM nginx_data WHERE create_time<?",2);
        put("DELETE FROM es_data WHERE create_time<?",2);
        put("DELETE FROM mongodb_data WHERE create_time<?",2);
        put("DELETE FROM machine_cpu_top_data WHERE create_time<?",3);
        put("DELETE FROM operation_step WHERE begin_step_time<?",10);
        // With a null value, rows are dropped by membership rather than age: any system_info row
        // whose id has no enabled machine_info row is deleted.
        put("delete from system_info where id not in (select id from machine_info where enable=1)",null);
    }};

    @Override
    public void process() {
        clear();
    }

    public static void clear(){
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        for(String sql: clearSql.keySet()){
            try {
                if(clearSql.get(sql) != null){
                    // The final 1000L factor makes the product long before it can overflow int.
                    // For 30 days it gives 2,592,000,000 ms, which is above Integer.MAX_VALUE; for
                    // 2 days it gives 172,800,000 ms.
                    long time = System.currentTimeMillis()-clearSql.get(sql) *24*3600*1000L;
                    String dateStr = Const.SIMPLE_DATE_FORMAT.format(time);
                    // "??" marks a column stored as epoch millis rather than a formatted date
                    if(sql.contains("??")){
                        // Only the local loop variable is rewritten. The map key keeps the doubled
                        // marker, so later runs still take this branch.
                        sql = sql.replace("??","?");
                        jdbcTemplate.update(sql,time);
                    }else{
                        jdbcTemplate.update(sql,dateStr);
                    }

                }else{
                    // This path binds no parameter, so the statement must contain no placeholder.
                    jdbcTemplate.update(sql);
                }
            }catch (Exception e){
                // Failures are printed and swallowed per statement, so one bad table does not stop
                // the remaining deletes.
                e.printStackTrace();
            }

        }
    }

}
