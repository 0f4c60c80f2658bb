package weaver.monitor.interceptor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import cn.hutool.core.net.NetUtil;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.rule.common.entity.MonitorIpReq;
import weaver.monitor.rule.common.mapper.MonitorIpReqMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * Access control of the network screen (ToolControl): every address that requests the platform
 * is recorded in monitor_ip_req (status 0, listed by getMonitorReqIp.json); while the setting
 * networkOpen is 1, only the allowed rows (status 1: an address, or a segment a.b.c.d/n) may
 * request it. The screen sets the system property networkFlush to 1 when the rows or the switch
 * change; they are read again then.
 */
public class NetworkInterceptor {

    /** address (or segment) -> status, as the table holds them */
    private static volatile Map<String, String> rows;
    private static volatile boolean open;

    /** Records the request's address; false when the switch is on and the address is not allowed. */
    public boolean preHandle(HttpServletRequest request) {
        String ip = request.getRemoteAddr();
        Map<String, String> known = load();
        if (ip != null && !known.containsKey(ip)) {
            synchronized (NetworkInterceptor.class) {
                if (!rows.containsKey(ip)) {
                    SpringContextUtil.getBean(MonitorIpReqMapper.class).insert(MonitorIpReq.builder().ip(ip).status("0").build());
                    rows.put(ip, "0");
                }
            }
        }
        return !open || isAllowed(ip, known);
    }

    private static boolean isAllowed(String ip, Map<String, String> known) {
        for (Map.Entry<String, String> row : known.entrySet()) {
            if (!"1".equals(row.getValue())) {
                continue;
            }
            String allowed = row.getKey();
            if (allowed.equals(ip)) {
                return true;
            }
            try {
                if (allowed.contains("/") && NetUtil.isInRange(ip, allowed)) {
                    return true;
                }
            } catch (RuntimeException e) {
                // not an IPv4 address or segment
            }
        }
        return false;
    }

    private static synchronized Map<String, String> load() {
        if (rows == null || "1".equals(System.getProperty("networkFlush"))) {
            System.setProperty("networkFlush", "0");
            Map<String, String> read = new HashMap<>();
            for (MonitorIpReq row : SpringContextUtil.getBean(MonitorIpReqMapper.class).selectList(null)) {
                if (row.getIp() != null && !"1".equals(read.get(row.getIp()))) {
                    read.put(row.getIp(), Objects.toString(row.getStatus(), ""));
                }
            }
            rows = new ConcurrentHashMap<>(read);
            open = "1".equals(MonitorSettingManager.getInstance().getSetting(MonitorSettingManager.MonitorSettingsName.NETWORK_OPEN));
        }
        return rows;
    }
}
