/*
 * Looks up the security code of monitoring agents by IP from the monitoragent table, keeping
 * agents of type oracle apart from all others. Every public method first reloads both static lists
 * from the database, so results reflect the table at call time. Each method returns the first row
 * whose ip matches.
 */
package weaver.monitor.rule.common.cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.util.SpringContextUtil;

public class RegisterService {
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    static List<Map<String, Object>> listCache = new ArrayList<>();
    static List<Map<String, Object>> listDBCache = new ArrayList<>();


    private static void getMonitorAgentList() {

        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            // On Oracle the extra null test also keeps agents with no type, which the plain
            // inequality would drop under SQL null comparison rules.
            listCache = jdbcTemplate.queryForList("select * from monitoragent where agenttype!='oracle' or agenttype is null");
        } else {
            listCache = jdbcTemplate.queryForList("select * from monitoragent where agenttype!='oracle'");
        }
        listDBCache = jdbcTemplate.queryForList("select * from monitoragent where agenttype='oracle'");
    }

    public static String getSecurityKey(String ip) {
        getMonitorAgentList();
        for (Map<String, Object> map : listCache) {
            // Values are compared as strings, so a null column reads as "null"; when nothing
            // matches, the method returns an empty string.
            if (ip.equals(map.get("ip") + "")) {
                return map.get("code") + "";
            }
        }
        return "";
    }

    public static String getDBSecurityKey(String ip) {
        getMonitorAgentList();
        for (Map<String, Object> map : listDBCache) {
            if (ip.equals(map.get("ip") + "")) {
                return map.get("code") + "";
            }
        }
        return "";
    }


    public static List<String> getServiceIp() {
        getMonitorAgentList();
        List<String> list = new ArrayList<String>();
        for (Map<String, Object> map : listCache) {
            list.add(map.get("ip") + "");
        }
        return list;
    }
}
