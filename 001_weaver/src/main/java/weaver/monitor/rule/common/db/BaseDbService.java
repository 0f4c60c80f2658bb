package weaver.monitor.rule.common.db;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.monitorX.bean.MemInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * Platform-database access shared by the rules: the settings kept as key/value rows of
 * monitor_setting, the timed-restart plans of timing_restart and the JVM memory samples of
 * JVM_MEM_INFO.
 */
public class BaseDbService {
    /** read by the hookenGetRestartStatus request */
    public static volatile boolean isRestart = false;

    private static final String ONE_TIME_DATE_FORMAT = "MM月dd日";

    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private BaseDbService() {
    }

    private static class BaseDbServiceHolder {
        private static final BaseDbService INSTANCE = new BaseDbService();
    }

    public static BaseDbService getInstance() {
        return BaseDbServiceHolder.INSTANCE;
    }

    /**
     * The stored value of the setting, null when there is none.
     */
    public String queryConfigValue(String key) {
        List<String> values = jdbcTemplate.queryForList("select setting_value from monitor_setting where setting_key = ?", String.class, key);
        return values.isEmpty() ? null : values.get(0);
    }

    public String queryConfigValue(String key, String defaultValue) {
        String value = queryConfigValue(key);
        return value == null ? defaultValue : value;
    }

    public synchronized void updateConfigValue(String key, String value) {
        if (jdbcTemplate.update("update monitor_setting set setting_value = ? where setting_key = ?", value, key) == 0) {
            jdbcTemplate.update("insert into monitor_setting (setting_key, setting_value) values (?, ?)", key, value);
        }
    }

    /**
     * One JVM memory sample of a server; INFO_TIME is stored as yyyy-MM-dd HH:mm:ss so the OOM
     * check can compare it with a formatted start time.
     */
    public void insertMemInfo(MemInfo mem, String serverId) {
        String infoTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(mem.getCurrentTime()));
        jdbcTemplate.update("insert into JVM_MEM_INFO (SERVERID, INFO_TIME, SC, SU, EC, EU, OC, OU, PC, PU, MC, MU, YGC, YGCT, FGC, FGCT) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                serverId, infoTime, mem.getSCommitted(), mem.getSUsed(), mem.getECommitted(), mem.getEUsed(),
                mem.getTCommitted(), mem.getTUsed(), mem.getPCommitted(), mem.getPUsed(), mem.getMc(), mem.getMu(),
                mem.getYGC(), mem.getYGCT(), mem.getFGC(), mem.getFGCT());
    }

    /**
     * The day of a one-time restart at times (HH:mm), as MM月dd日: today while that time is still
     * ahead, else tomorrow.
     */
    public String getRestartDate(String times) {
        String[] hm = times.split(":");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0].trim()));
        cal.set(Calendar.MINUTE, Integer.parseInt(hm[1].trim()));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return new SimpleDateFormat(ONE_TIME_DATE_FORMAT).format(cal.getTime());
    }

    /**
     * A new, enabled plan: date holds the weekdays (周一,周三) of a repeated plan or the MM月dd日 of a
     * one-time plan (isrepate 0).
     */
    public void restartSave(String serverId, String date, String times, int isrepate) {
        jdbcTemplate.update("insert into timing_restart (serverId, date, times, isrepate, state) values (?, ?, ?, ?, 1)",
                serverId, date, times, isrepate);
    }

    /**
     * Enables (1) or disables (0) a plan; a non-null day replaces its date.
     */
    public String restarttUpdate(String day, int id, int state) {
        int count = day == null
                ? jdbcTemplate.update("update timing_restart set state = ? where id = ?", state, id)
                : jdbcTemplate.update("update timing_restart set state = ?, date = ? where id = ?", state, day, id);
        return count > 0 ? "success" : "fail";
    }

    public String restartDel(int id) {
        return jdbcTemplate.update("delete from timing_restart where id = ?", id) > 0 ? "success" : "fail";
    }

    public List<Map<String, Object>> queryRestartInfo() {
        return jdbcTemplate.queryForList("select * from timing_restart order by id");
    }

    /**
     * The enabled plans that may run today: repeated plans naming this weekday and one-time plans
     * due today or already past (the rule disables those).
     */
    public List<Map<String, Object>> queryRestartInfoByDate(String weekDay) {
        String today = new SimpleDateFormat(ONE_TIME_DATE_FORMAT).format(new Date());
        return jdbcTemplate.queryForList("select * from timing_restart where state = 1 and ((isrepate = 0 and date <= ?) or (isrepate <> 0 and date like ?))",
                today, "%" + weekDay + "%");
    }

    /**
     * Records when the plan last restarted its server.
     */
    public void UpdateResetartTime(Integer id, String restartTime) {
        jdbcTemplate.update("update timing_restart set restarttime = ? where id = ?", restartTime, id);
    }
}
