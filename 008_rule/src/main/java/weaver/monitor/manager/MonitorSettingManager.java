package weaver.monitor.manager;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * 平台设置：name/value pairs of the platform table monitor_setting (setting_key, setting_value).
 */
public class MonitorSettingManager {

    /** names of the settings the platform keeps */
    public static class MonitorSettingsName {
        /** ip of the platform's own machine, chosen among the local network cards */
        public static final String IP_BEEN_SET = "ipBeenSet";
        public static final String NETWORK_OPEN = "networkOpen";
        public static final String H2_CONSOLE_ENABLE = "h2ConsoleEnable";
        public static final String START_BATCH_MAX_NUM = "startBatchMaxNum";
        public static final String HOST_STATUS = "hostStatus";
        public static final String HOST_LIST = "hostList";
    }

    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private MonitorSettingManager() {
    }

    private static class MonitorSettingManagerInstance {
        private static final MonitorSettingManager monitorSettingManager = new MonitorSettingManager();
    }

    public static MonitorSettingManager getInstance() {
        return MonitorSettingManagerInstance.monitorSettingManager;
    }

    /**
     * The value of the setting, "" when it is not set.
     */
    public String getSetting(String name) {
        List<String> values = jdbcTemplate.queryForList("select setting_value from monitor_setting where setting_key = ?", String.class, name);
        return values.isEmpty() || values.get(0) == null ? "" : values.get(0);
    }

    public synchronized boolean setSetting(String name, String value) {
        int update = jdbcTemplate.update("update monitor_setting set setting_value = ? where setting_key = ?", value, name);
        if (update == 0) {
            update = jdbcTemplate.update("insert into monitor_setting (setting_key, setting_value) values (?, ?)", name, value);
        }
        return update > 0;
    }

    /**
     * Records the ip of the platform's own machine; with moveMachine the master machine and the
     * local agent move to that ip as well.
     */
    public boolean setLocalIp(String ip, boolean moveMachine) {
        boolean success = setSetting(MonitorSettingsName.IP_BEEN_SET, ip);
        if (moveMachine) {
            MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
            machineInfoManager.setLocalMachine();
            MachineInfo localMachine = machineInfoManager.getLocalMachine();
            if (localMachine != null) {
                jdbcTemplate.update("update machine_info set ip = ? where id = ?", ip, localMachine.getId());
            }
            MonitorAgentManager.getInstance().updateClientIp(ip);
        }
        return success;
    }

    /**
     * After a machine changed its ip: the settings that name the old ip name the new one.
     */
    public int setIpOtherChange(String newIp, String oldIp) {
        return jdbcTemplate.update("update monitor_setting set setting_value = replace(setting_value, ?, ?) where setting_value like ?",
                oldIp, newIp, "%" + oldIp + "%");
    }
}
