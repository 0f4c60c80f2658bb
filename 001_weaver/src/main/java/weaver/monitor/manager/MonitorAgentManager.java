package weaver.monitor.manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.base.scan.manager.MonitorInfoManager;
import weaver.monitor.util.SpringContextUtil;

/**
 * 代理管理类：平台库 monitoragent 中登记的监控代理。The platform's own agent is the row with id '1'.
 */
public class MonitorAgentManager {
    /** id of the platform's own agent row */
    public static final String LOCAL_AGENT_ID = "1";

    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private volatile Map<String, Object> localAgent;

    private MonitorAgentManager() {
    }

    private static class MonitorAgentManagerInstance {
        private static final MonitorAgentManager monitorAgentManager = new MonitorAgentManager();
    }

    public static MonitorAgentManager getInstance() {
        return MonitorAgentManagerInstance.monitorAgentManager;
    }

    private Map<String, Object> queryOne(String sql, Object... args) {
        List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, args);
        return list.isEmpty() ? new HashMap<>() : list.get(0);
    }

    /** the agent row of that ip, empty when there is none */
    public Map<String, Object> getAgentByIp(String ip) {
        return queryOne("select * from monitoragent where ip = ?", ip);
    }

    /** the agent row of that id, empty when there is none */
    public Map<String, Object> getAgentById(String id) {
        return queryOne("select * from monitoragent where id = ?", id);
    }

    public List<Map<String, Object>> getAllAgent() {
        return jdbcTemplate.queryForList("select * from monitoragent");
    }

    /** netty client id of the agent on that machine */
    public String getClientIdByMachineId(String machineId) {
        return MonitorInfoManager.getInstance().getClientIdByMachineId(machineId);
    }

    public Map<String, Object> getLocalAgent() {
        return localAgent;
    }

    /**
     * Reads the platform's own agent again from the database.
     */
    public void setLocalAgent() {
        localAgent = getAgentById(LOCAL_AGENT_ID);
    }

    /** moves the platform's own agent to a new ip */
    public boolean updateClientIp(String ip) {
        int update = jdbcTemplate.update("update monitoragent set ip = ? where id = ?", ip, LOCAL_AGENT_ID);
        setLocalAgent();
        // the master machine is found through the local agent's ip
        MachineInfoManager.getInstance().setLocalMachine();
        return update > 0;
    }

    public boolean updateIp(String oldIp, String newIp) {
        return jdbcTemplate.update("update monitoragent set ip = ? where ip = ?", newIp, oldIp) > 0;
    }
}
