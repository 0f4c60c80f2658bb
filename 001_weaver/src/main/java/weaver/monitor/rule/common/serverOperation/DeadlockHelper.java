/*
 * Queries the application over HTTP for deadlocked threads and turns the JSON reply into
 * DeadlockInfo objects. handleDeadlock calls handleDeadlockByUrl, which sends a GET to a fixed
 * path and returns the trimmed body, or null if the body is blank. handleDeadlock then reads
 * lockCount and builds one DeadlockInfo for each entry in threadInfos. Any Throwable is logged and
 * turned into null, so a null result can mean either no deadlock or a failed request.
 */
package weaver.monitor.rule.common.serverOperation;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;

import weaver.monitor.common.Const;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.connect.AppHttpClient;
import weaver.monitor.util.JsonUtil;

public class DeadlockHelper {
    private static final Logger logger = Logger.getLogger(DeadlockHelper.class);

    private static final AppHttpClient APP_HTTP_CLIENT = AppHttpClient.getInstance();

    private static final String DEADLOCK_URL = "/join/monitorXOperation.jsp?dataType=json&op=getDeadlockInfoAndKill";

    private static final String LOCKCOUNT = "lockCount";

    private static final String THREADINFOS = "threadInfos";

    private static final String ID = "id";

    private static final String NAME = "name";

    private static final String KILL = "kill";

    private static final String STACKS = "stacks";

    /**
     * The connect, connection-request and socket timeouts are each 10000 ms, so each phase of a
     * deadlock query waits at most about ten seconds.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom().setConnectTimeout(10000).setConnectionRequestTimeout(10000).setSocketTimeout(10000).build();

    private DeadlockHelper() {
    }

    /**
     * Holder idiom: the JVM creates the single instance, thread-safely, the first time getInstance
     * touches this class.
     */
    private static class DeadlockHelperHolder {
        private static final DeadlockHelper deadlockHelper = new DeadlockHelper();
    }

    static DeadlockHelper getInstance() {
        return DeadlockHelperHolder.deadlockHelper;
    }

    List<DeadlockInfo> handleDeadlock() {
        try {
            String respDeadInfo = handleDeadlockByUrl();
            if (respDeadInfo == null) {
                return null;
            }
            Map<String, Object> deadMap = JsonUtil.toObject(respDeadInfo, new TypeReference<Map<String, Object>>() {
            });
            // A missing or non-positive lockCount returns null, not an empty list. A non-numeric
            // value throws NumberFormatException, which the catch below also turns into null.
            if (deadMap.get(LOCKCOUNT) == null || Integer.parseInt(deadMap.get(LOCKCOUNT).toString()) <= 0) {
                return null;
            }
            List<DeadlockInfo> ds = new ArrayList<>();
            // If threadInfos is absent, the loop throws, and the catch returns null instead of a
            // partial list.
            List<Map<String, Object>> threadInfos = (List<Map<String, Object>>) deadMap.get(THREADINFOS);
            for (Map<String, Object> threadInfo : threadInfos) {
                DeadlockInfo deadlockInfo = new DeadlockInfo();
                // Missing fields fall back to id 0, a null name and kill false. Stacks are taken
                // as-is and may be null.
                deadlockInfo.setThreadId(threadInfo.get(ID) != null ? Long.parseLong(threadInfo.get(ID).toString()) : 0);
                deadlockInfo.setThreadName(threadInfo.get(NAME) != null ? threadInfo.get(NAME).toString() : null);
                deadlockInfo.setKill(threadInfo.get(KILL) != null ? Boolean.parseBoolean(threadInfo.get(KILL).toString()) : false);
                deadlockInfo.setStacks((List<String>) threadInfo.get(STACKS));
                ds.add(deadlockInfo);
            }
            return ds;
        } catch (Throwable t) {
            logger.warn("handleDeadlock error, path: {}, msg: {}", DEADLOCK_URL, t.getMessage());
            return null;
        }
    }

    private String handleDeadlockByUrl() throws Throwable {
        String resp = APP_HTTP_CLIENT.httpGet(DEADLOCK_URL, Const.UTF8_CHARSET, REQUEST_CONFIG);
        // Whitespace-only replies count as blank, so handleDeadlock sees null and returns null.
        return StringUtils.isBlank(resp) ? null : resp.trim();
    }
}
