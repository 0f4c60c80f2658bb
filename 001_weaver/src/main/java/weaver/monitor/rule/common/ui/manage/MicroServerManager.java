package weaver.monitor.rule.common.ui.manage;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The services of the installs: micro_server (the e10 micro services and their packages and
 * products), server_machine (where each service of an install task is placed) and merge_module
 * (services merged into a combined one).
 */
public class MicroServerManager {

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    private static class MicroServerManagerHolder {
        private static final MicroServerManager INSTANCE = new MicroServerManager();
    }

    public static MicroServerManager getInstance() {
        return MicroServerManagerHolder.INSTANCE;
    }

    private static Map<String, Object> first(List<Map<String, Object>> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String firstValue(List<Map<String, Object>> rows) {
        if (rows.isEmpty() || rows.get(0).isEmpty()) {
            return null;
        }
        Object value = rows.get(0).values().iterator().next();
        return value == null ? null : value.toString();
    }

    /**
     * The micro_server row of the service; null when unknown.
     */
    public Map<String, Object> queryMicroByServerName(String serverName) {
        return first(jdbcTemplate().queryForList("select * from micro_server where server_name = ? and deleted = 0", serverName));
    }

    public String getProductByServerName(String serverName) {
        return firstValue(jdbcTemplate().queryForList("select product_name from micro_server where server_name = ? and deleted = 0", serverName));
    }

    public String getServerNameByPackageName(String packageName) {
        return firstValue(jdbcTemplate().queryForList("select server_name from micro_server where package_name = ? and deleted = 0", packageName));
    }

    /**
     * The service a service runs in: the combined service it is merged into, else itself.
     */
    public String getFinalServiceName(String serverName) {
        String merged = firstValue(jdbcTemplate().queryForList(
                "select server_name from merge_module where service_include = ? and deleted = 0", serverName));
        return merged == null ? serverName : merged;
    }

    /**
     * Same, within one install task.
     */
    public String getFinalServiceName(String serverName, String taskId) {
        String merged = firstValue(jdbcTemplate().queryForList(
                "select server_name from merge_module where service_include = ? and task_id = ? and deleted = 0", serverName, taskId));
        return merged == null ? serverName : merged;
    }

    /**
     * The server_machine row of that id; null when unknown.
     */
    public Map<String, Object> queryAllById(String id) {
        return first(jdbcTemplate().queryForList("select * from server_machine where id = ?", id));
    }

    public List<Map<String, Object>> queryByServerName(String serverName) {
        return jdbcTemplate().queryForList("select * from server_machine where server_name = ? and deleted = 0", serverName);
    }

    public List<Map<String, Object>> queryByServerNameAndTid(String serverName, String taskId) {
        return jdbcTemplate().queryForList("select * from server_machine where server_name = ? and task_id = ? and deleted = 0", serverName, taskId);
    }

    /**
     * The placements of a service of an install task, with the ip of their machine.
     */
    public List<Map<String, Object>> queryHostByServerNameAndType(String serverName, String taskId, String serverType) {
        return jdbcTemplate().queryForList("select sm.*, mi.ip from server_machine sm, machine_info mi where sm.machine_id = mi.id"
                + " and sm.server_name = ? and sm.task_id = ? and sm.server_type = ? and sm.deleted = 0", serverName, taskId, serverType);
    }

    /**
     * Sets the install state (InstallStatus) of a placement.
     */
    public boolean updateStatus(String id, int status) {
        return jdbcTemplate().update("update server_machine set status = ? where id = ?", status, id) > 0;
    }
}
