/*
 * Answers questions about the monitor process: whether a machine hosts the master monitor, which
 * it passes on to MachineInfoManager, and which client id is recorded for a machine in
 * MONITOR_INFO.
 */
package weaver.monitor.rule.common.base.scan.manager;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.util.SpringContextUtil;

/**
 * 监控信息管理类：用来管理监控相关的信息
 */
public class MonitorInfoManager {
    private static final Logger logger = Logger.getLogger(MonitorInfoManager.class);
    private MonitorInfoManager(){}
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Returns a new instance on each call, and each one looks up JdbcTemplate from Spring again.
     */
    public static MonitorInfoManager getInstance() {
        return new MonitorInfoManager();
    }

    /**
     * 判定指定机器上的监控进程是否是主监控进程
     * @param machineId 机器ID
     * @return true - 指定的机器有主监控进程并且是主监控进程 false - 非
     */
    public boolean isMonitorMaster(String machineId) {
        return MachineInfoManager.getInstance().isMasterMonitor(machineId);
    }

    /**
     * 根据机器ID获取对应的ClientId
     * @param machineId 机器ID
     * @return 监控客户端ClientId
     */
    public String getClientIdByMachineId(String machineId) {
        // Returns null when no row matches, with a debug log, and on any other failure, with an
        // error log. That includes more than one row, which queryForObject rejects.
        String clientId = null;
        try {
            try {
                clientId = jdbcTemplate.queryForObject("select client_id from MONITOR_INFO where machine_id=?", String.class, machineId);
            } catch (EmptyResultDataAccessException e) {
                logger.debug("serverid is empty!");
            }
        } catch (Exception e) {
            logger.error("Unexpected error occur at getClientIdByMachineId of MonitorInfoManager , cause: ", e);
        }
        return clientId;
    }
}
