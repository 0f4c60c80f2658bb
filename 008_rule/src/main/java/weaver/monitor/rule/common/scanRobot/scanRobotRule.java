/*
 * Holds registration logic for monitoring agents keyed by host alias, inside a scheduled rule
 * whose process step does nothing. Registering looks up the monitoragent table by alias. It then
 * stops if the alias is duplicated, registers a new agent through the agent controller, or
 * rewrites a changed IP in the agent table and across many metric and log tables.
 */
package weaver.monitor.rule.common.scanRobot;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.control.MonitorAgentControl;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.util.SpringContextUtil;

public class scanRobotRule extends CronScheduledExecutableTemplate {
    private static Logger logger = Logger.getLogger(scanRobotRule.class);

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    @Override
    public void process() {
    }

    /**
     * The request body always carries port 9081. The given file is deleted only after a successful
     * new registration, and the existing-agent path leaves it in place.
     */
    private void register(String hostname, String key, String ip, File file) {
        try {
            Map<String, Object> reqbody = new HashMap<>();
            reqbody.put("alias", hostname);
            reqbody.put("code", key);
            reqbody.put("ip", ip);
            reqbody.put("port", 9081);
            List<Map<String, Object>> ips = jdbcTemplate.queryForList("select ip from monitoragent where alias=?", hostname);
            logger.info("agent ips:" + ips);
            // More than one row for the alias is treated as an error, and nothing is changed.
            if (ips.size() > 1) {
                logger.error("ERROR：alias repeat!!");
                return;
            }
            if (ips.size() < 1) {
                JsonResponse jsonResponse = (JsonResponse) new MonitorAgentControl().doPost("register.json", null, null, reqbody);
                if (jsonResponse.isSuccess()) {
                    logger.info("hostname:" + hostname + "code:" + key + "ip:" + ip + "注册成功");
                    file.delete();
                }
            } else {
                String oldIp = (String) ips.get(0).get("ip");
                // Both IPs are trimmed, so a difference in whitespace alone does not trigger the
                // rewrite.
                if (!ip.trim().equals(oldIp.trim())) {
                    updateOldData(oldIp, reqbody);
                }
            }
        } catch (Throwable e) {
            logger.error("hostname:" + hostname + "注册或IP修改失败!" + e);
        }

    }

    private void updateOldData(String oldIp, Map<String, Object> reqbody) {
        // The agent row is updated by alias first, and then each listed table has its rows moved
        // from the old IP to the new one.
        jdbcTemplate.update("update monitoragent set ip=? where alias=?", reqbody.get("ip") + "", reqbody.get("alias") + "");
        // weaverSqlText appears twice, so its second pass finds no rows still holding the old IP.
        List<String> tableNames = Arrays.asList("CONCURRENT_INFO,CPU_INF,OEVENT_INFO,IO_INFO,JVM_MEM_INFO,JVM_MEM_INFO_JSTATE,LOADAVG_INFO,MEM_INFO,NET_INFO,POOL_INFO,PORT_INFO,THREAD_INFO,USER_EXP_BASE_INFO,USER_EXP_INFO,USER_INFO,WEIXINSETING,accesslog,interceptURLLOG,modify_sql_stats,weaverSqlText,serverinfos,weaverSqlText".split(","));
        for (String tableName : tableNames) {
            try {
                // The column IP is tried first and, on any exception, the update is retried with
                // ip. Only a failure of both is logged, and the loop then continues with the next
                // table.
                jdbcTemplate.update("update " + tableName + " set IP=? where IP=?", reqbody.get("ip") + "", oldIp);
            } catch (Exception e) {
                try {
                    jdbcTemplate.update("update " + tableName + " set ip=? where ip=?", reqbody.get("ip") + "", oldIp);
                } catch (Exception e1) {
                    logger.error("表" + tableName + "数据修改错误!" + e.getMessage());
                }
            }
        }
    }


}
