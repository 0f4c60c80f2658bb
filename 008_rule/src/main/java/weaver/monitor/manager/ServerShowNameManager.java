/*
 * Resolves the name a server is shown under. An empty id returns the given name without any query;
 * otherwise the show_name of the server_info row with that id is read.
 */
package weaver.monitor.manager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * 服务显示名：the name a server is shown under (server_info.show_name), else its own name.
 */
public class ServerShowNameManager {

    private ServerShowNameManager() {
    }

    public static String getServerShowName(String serverId, String serverName) {
        if (StringUtils.isEmpty(serverId)) {
            return serverName;
        }
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<String> names = jdbcTemplate.queryForList("select show_name from server_info where id = ?", String.class, serverId);
        // Only the first row counts, and a blank value such as "  " falls back to serverName just
        // as a missing row does.
        return names.isEmpty() || StringUtils.isBlank(names.get(0)) ? serverName : names.get(0);
    }
}
