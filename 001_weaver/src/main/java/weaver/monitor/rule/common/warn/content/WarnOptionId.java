package weaver.monitor.rule.common.warn.content;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * Warning options that the code refers to, by their name in warn_center_option; the id is read
 * from that table once and kept.
 */
public enum WarnOptionId {
    SYSTEM_MEM("服务器内存使用率(%)"),
    SYSTEM_CPU("服务器cpu使用率(%)"),
    SYSTEM_DISKSPACE("服务器磁盘空间使用率(%)"),
    SYSTEM_GEN_DISKSPACE("服务器根目录磁盘空间使用率(%)"),
    SYSTEM_TIME("服务器时间差告警(s)"),
    SYSTEM_LOADAVG("服务器负载"),
    SYSTEM_PORT("服务器端口打开数"),
    APP_JVM_OOM("JVM内存溢出告警"),
    APP_JVM_FGC("JVM-FGC频繁"),
    APP_ACCESS_STATUS("服务访问状态告警"),
    APP_POOL("应用连接数已使用百分比告警"),
    APP_THREAD_COUNT("应用总线程数告警"),
    APP_HTTP_P90("服务P90-Http平均响应时间告警");

    private static final Map<WarnOptionId, String> IDS = new ConcurrentHashMap<>();

    private final String warnName;

    WarnOptionId(String warnName) {
        this.warnName = warnName;
    }

    public String getWarnName() {
        return warnName;
    }

    /**
     * The id of the option of that name, "" when the table holds none.
     */
    public String getWarnOptionId() {
        String id = IDS.get(this);
        if (id == null) {
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            List<Map<String, Object>> rows = jdbcTemplate.queryForList("select id from warn_center_option where warn_name = ?", warnName);
            if (rows.isEmpty()) {
                return "";
            }
            id = String.valueOf(rows.get(0).values().iterator().next());
            IDS.put(this, id);
        }
        return id;
    }
}
