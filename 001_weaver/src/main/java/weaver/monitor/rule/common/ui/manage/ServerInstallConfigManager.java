/*
 * Reads and writes key/value settings in server_install_config, optionally scoped to a task id.
 * Lookups return the config_value of the first live row (deleted = 0), or an empty string when
 * none exists. saveOrUpdateByTidAndKey writes a value for a task and key, updating an existing
 * live row or inserting a new one.
 */
package weaver.monitor.rule.common.ui.manage;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

public class ServerInstallConfigManager {

    private static JdbcTemplate jdbcTemplate;

    static {
        jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    }

    public static class ServerInstallConfigManagerInstance {
        private static final ServerInstallConfigManager serverInstallConfigManager = new ServerInstallConfigManager();
    }
    public static ServerInstallConfigManager getInstance() {
       return ServerInstallConfigManagerInstance.serverInstallConfigManager;
    }

    public String getValueByKey(String key) {
        String sql = "select * from server_install_config where deleted = 0 and config_key = ?";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, key);
        if (ObjectUtils.isNotEmpty(mapList)) {
            // With no ORDER BY, the database decides which row comes first when several share the
            // key.
            String confgValue = (String) mapList.get(0).get("config_value");
            return confgValue;
        } else {
            return "";
        }
    }

    public String getValueByKey(String key, String taskId) {
        String sql = "select * from server_install_config where deleted = 0 and config_key = ? and taskId = ?";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, key, taskId);
        if (ObjectUtils.isNotEmpty(mapList)) {
            String confgValue = (String) mapList.get(0).get("config_value");
            return confgValue;
        } else {
            return "";
        }
    }

    public String getConfigSecretkey() {
        // Looked up without a task id, so a live row with this key matches whatever its taskId is.
        return getValueByKey("configSecretkey");
    }

    public boolean saveOrUpdateByTidAndKey(String taskId, String key, String value) {
        String sql = "";
        String querySql = "select * from server_install_config where deleted = 0 and config_key = ? and taskId = ?";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(querySql, key, taskId);
        // The existence check picks update or insert. Both statements take value, key and taskId
        // in that order, so the single update call below serves either case.
        if (ObjectUtils.isNotEmpty(mapList)) {
            sql = "update server_install_config set config_value = ? where config_key = ? and taskId = ?";
        } else {
            sql = "insert into server_install_config (config_value, config_key, taskId) values (?,?,?)";
        }
        int update = jdbcTemplate.update(sql, value, key, taskId);
        // True only when exactly one row was written.
        return update == 1;
    }

}
