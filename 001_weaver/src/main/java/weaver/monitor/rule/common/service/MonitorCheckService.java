package weaver.monitor.rule.common.service;

import java.sql.Timestamp;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * Mutual-exclusion events (monitor_check): an operation that must not overlap with the agents'
 * automatic restarts (installs, upgrades, migrations) opens one row while it runs; the periodic
 * jobs skip their run while any row is there.
 */
public class MonitorCheckService {
    private static final Logger logger = Logger.getLogger(MonitorCheckService.class);

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    public static synchronized void openMutEvent(String event) {
        try {
            if (jdbcTemplate().queryForObject("select count(*) from monitor_check where event_name = ?", Integer.class, event) == 0) {
                jdbcTemplate().update("insert into monitor_check (event_name, create_time) values (?, ?)", event, new Timestamp(System.currentTimeMillis()));
            }
        } catch (Exception e) {
            logger.error("openMutEvent " + event, e);
        }
    }

    public static synchronized void closeMutEvent(String event) {
        try {
            jdbcTemplate().update("delete from monitor_check where event_name = ?", event);
        } catch (Exception e) {
            logger.error("closeMutEvent " + event, e);
        }
    }
}
