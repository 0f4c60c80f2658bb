package weaver.monitor.rule.common.ui.manage;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * Where the services of the install tasks are placed (server_machine rows).
 */
public class ServerMachineManager {

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    private static class ServerMachineManagerHolder {
        private static final ServerMachineManager INSTANCE = new ServerMachineManager();
    }

    public static ServerMachineManager getInstance() {
        return ServerMachineManagerHolder.INSTANCE;
    }

    /**
     * The placements of a service of a type in an install task.
     */
    public List<Map<String, Object>> queryByTypeAndName(String taskId, String serverType, String serverName) {
        return jdbcTemplate().queryForList("select * from server_machine where task_id = ? and server_type = ? and server_name = ? and deleted = 0",
                taskId, serverType, serverName);
    }

    public List<Map<String, Object>> getServerMachineList(String taskId) {
        return jdbcTemplate().queryForList("select * from server_machine where task_id = ? and deleted = 0", taskId);
    }

    public List<Map<String, Object>> getServerMachineList() {
        return jdbcTemplate().queryForList("select * from server_machine where deleted = 0");
    }

    public List<Map<String, Object>> queryByServerName(String serverName) {
        return jdbcTemplate().queryForList("select * from server_machine where server_name = ? and deleted = 0", serverName);
    }

    /**
     * The first placement of a service; null when there is none.
     */
    public Map<String, Object> getByServerName(String serverName) {
        List<Map<String, Object>> rows = queryByServerName(serverName);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
