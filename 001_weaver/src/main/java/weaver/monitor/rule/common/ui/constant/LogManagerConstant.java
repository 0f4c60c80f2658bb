/*
 * On first request, builds a lookup of log locations for each component: the component name maps
 * to a directory, and the directory maps to the log names listed there. It is filled once and then
 * handed back as the same shared map on every call.
 */
package weaver.monitor.rule.common.ui.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogManagerConstant {

    private static Map<String, Map<String, List<String>>> scanLogInit = new HashMap<>();

    public static Map<String, Map<String, List<String>>> getConstantMap() {
        // The class lock makes the first fill happen once; a non-empty map means it is already
        // built. Kafka is the one component whose directory is data rather than logs.
        synchronized (LogManagerConstant.class) {
            if (scanLogInit.size() > 0) {
                return scanLogInit;
            }
            scanLogInit.put("E10_MICRO", buildLogConstants("logs", "catalina", "localhost", "server", "性能"));
            scanLogInit.put("elasticsearch", buildLogConstants("logs", "elasticsearch"));
            scanLogInit.put("kafka", buildLogConstants("data", "server"));
            scanLogInit.put("mongodb", buildLogConstants("logs", "mongodb"));
            scanLogInit.put("nacos", buildLogConstants("logs", "config-memory", "nacos", "naming-performance", "naming-push",
                    "naming-server", "config-pull-check", "config-trace", "config-client-request"));
            scanLogInit.put("skywalking", buildLogConstants("logs", "skywalking-oap-server", "webapp"));
            scanLogInit.put("monitor",buildLogConstants("logs","catalina"));
            scanLogInit.put("nginx",buildLogConstants("logs","catalina"));
        }
        return scanLogInit;
    }

    /**
     * Returns a map with one entry; for example, ("logs", "mongodb") gives {logs=[mongodb]}.
     * Copying into an ArrayList keeps the list growable, which Arrays.asList alone does not.
     */
    private static Map<String, List<String>> buildLogConstants(String logPath, String... logsFile) {
        Map<String, List<String>> rs = new HashMap<>();
        List<String> logs = new ArrayList<>();
        logs.addAll(Arrays.asList(logsFile));
        rs.put(logPath, logs);
        return rs;
    }


}
