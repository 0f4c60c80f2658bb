/*
 * Keeps backup rules in the SYSTEMBAKUP_RULE table through plain SQL on a JdbcTemplate from the
 * Spring context. The static block runs once at class load: it creates the table when BakupTool
 * reports it missing, then assigns INSERT_TABLE_SQL. insertTable therefore relies on the class
 * having been initialised. Each insert adds a new row, and queryRule reads only the most recently
 * created one.
 */
package weaver.monitor.rule.common.systemBakup.mapper;

import cn.hutool.core.collection.CollUtil;

import java.util.List;
import java.util.Map;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupRule;
import weaver.monitor.rule.common.systemBakup.utils.BakupTool;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.SpringContextUtil;

public class SystemBakupRuleMapper {
    private static final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static final String CREATE_TABLE_SQL = "CREATE TABLE SYSTEMBAKUP_RULE (" +
            "id INT AUTO_INCREMENT PRIMARY KEY, " +
            "bakup_time VARCHAR(64), " +
            "bakup_cycle VARCHAR(10), " +
            "machine_id VARCHAR(64), " +
            "ip VARCHAR(64), " +
            "bakupPath VARCHAR(128), " +
            "serverNames VARCHAR(128), " +
            "deleted INT DEFAULT 0, " +
            "create_time DATETIME DEFAULT CURRENT_TIMESTAMP, " +
            "update_time DATETIME DEFAULT CURRENT_TIMESTAMP)";
    /**
     * Only the newest rule by create_time counts; this query ignores older rows and the deleted
     * flag.
     */
    private String QUERY_TABLE_SQL = "select * from SYSTEMBAKUP_RULE order by create_time desc limit 1";

    public static String INSERT_TABLE_SQL ;


    public boolean insertTable(SystemBakupRule bakupRule) {
        try {
            // Argument order must match the column list in INSERT_TABLE_SQL: time, machine id,
            // cycle, IP, path, server names.
            jdbcTemplate.update(INSERT_TABLE_SQL,bakupRule.getBakupTime(),bakupRule.getMachineId(),bakupRule.getBakupCycle(),bakupRule.getIp(),bakupRule.getBakupPath(),bakupRule.getServerNames());
            return true;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e,"更新SYSTEMBAKUP_RULE表抛出异常");
            return false;
        }
    }

    /**
     * Returns an empty rule with every field null when the table has no rows. The id and deleted
     * fields are never filled.
     */
    public SystemBakupRule queryRule() {
        SystemBakupRule bakupRule = new SystemBakupRule();
        List<Map<String, Object>> list = jdbcTemplate.queryForList(QUERY_TABLE_SQL);
        if (CollUtil.isNotEmpty(list)) {
            Map<String, Object> map =  list.get(0);
            // A null column becomes the text "null" through the string concatenation.
            String bakupTime = map.get("bakup_time") + "";
            String machineId = map.get("machine_id") + "";
            String bakupCycle = map.get("bakup_cycle") + "";
            String ip = map.get("ip") + "";
            String bakupPath = map.get("bakupPath") + "";
            String serverNames = map.get("serverNames") + "";
            bakupRule.setBakupTime(bakupTime);
            bakupRule.setMachineId(machineId);
            bakupRule.setBakupCycle(bakupCycle);
            bakupRule.setIp(ip);
            bakupRule.setBakupPath(bakupPath);
            bakupRule.setServerNames(serverNames);
            return bakupRule;
        } else {
            return bakupRule;
        }
    }

    static {
        if(!BakupTool.checkTableExists("SYSTEMBAKUP_RULE")) {
            try {
                jdbcTemplate.execute(CREATE_TABLE_SQL);
            } catch (Exception e) {
                // A failed create is only logged, and the insert statement is still assigned
                // afterwards.
                LoggerUtil.writeErrorLog(e, "创建SYSTEMBAKUP_RULE表失败");
            }
        }

        INSERT_TABLE_SQL = "insert into SYSTEMBAKUP_RULE(bakup_time,machine_id,bakup_cycle,ip,bakupPath,serverNames) values(?,?,?,?,?,?)";
    }

}
