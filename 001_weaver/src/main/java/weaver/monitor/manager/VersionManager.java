package weaver.monitor.manager;

import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * 代理更新记录：rows of the platform table MONITOR_VERSION, one per agent update
 * (read back by MonitorAgentService.getVersionData / getVersionDataByIp).
 */
public class VersionManager {
    private static final Logger logger = Logger.getLogger(VersionManager.class);
    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private VersionManager() {
    }

    private static class VersionManagerInstance {
        private static final VersionManager versionManager = new VersionManager();
    }

    public static VersionManager getInstance() {
        return VersionManagerInstance.versionManager;
    }

    /**
     * Records one update of the agent on ip; false when the row could not be written.
     */
    public boolean addVersionData(String ip, String version, String updateTime, String description, String status) {
        try {
            return jdbcTemplate.update("insert into MONITOR_VERSION (id, ip, version, update_time, description, status) values (?,?,?,?,?,?)",
                    UUID.randomUUID().toString().replace("-", ""), ip, version, updateTime, description, status) > 0;
        } catch (Exception e) {
            logger.error("add version data error", e);
            return false;
        }
    }
}
