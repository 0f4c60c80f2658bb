/*
 * Loads watch rules from config-listener.properties in the application config directory into two
 * static maps, one for add options and one for delete options. Each map is keyed by server name,
 * then by a path relative to that server, and holds the property value split into a list.
 * ServerCoreConfigListener calls init at the start of each run and then reads only the server
 * names and path keys.
 */
package weaver.monitor.robot.e10.listener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;

public class CoreConfigWarningCommonCache {

    public static final String PROP_NAME = "config-listener.properties";

    public static final String WATCH_ADD_OPTION = "watchAddOption";

    public static final String WATCH_DELETE_OPTION = "watchDeleteOption";

    /**
     * Read once when the class loads; init reads the file again and replaces this reference.
     */
    public static Properties configListenerConfig = PropUtil.getProperties(new File(RuntimeUtil.getAppConfPath(), PROP_NAME));

    public static Map<String, Map<String, List<String>>> watchAddOption = new HashMap<>();

    public static Map<String, Map<String, List<String>>> watchDeleteOption = new HashMap<>();

    /**
     * If the file yields no properties, the method returns early and both static maps keep
     * whatever an earlier call stored.
     */
    public static void init() {
        // 重新拿配置  没有则直接返回
        configListenerConfig = PropUtil.getProperties(new File(RuntimeUtil.getAppConfPath(), PROP_NAME));
        if (configListenerConfig.size() == 0) return;

        // 每次监控周期都重新加载一下配置文件
        Map<String, Map<String, List<String>>> addLoaded = new HashMap<>();
        Map<String, Map<String, List<String>>> deleteLoaded = new HashMap<>();
        for (Object o : configListenerConfig.keySet()) {
            String key = o.toString();
            String value = configListenerConfig.get(o).toString();
            if (key.startsWith(WATCH_ADD_OPTION)) {
                // Keys look like prefix_server_path. For example, "watchAddOption_srv1_conf.xml"
                // gives server "srv1" and path "conf.xml". A key with fewer than three parts
                // is skipped, and a path keeps any further underscores.
                String[] parts = key.split("_", 3);
                if (parts.length < 3) continue;
                String serverName = parts[1];
                String filePath = parts[2];
                if (StringUtils.isNotEmpty(serverName) && StringUtils.isNotEmpty(value)) {
                    Map<String, List<String>> ops = addLoaded.computeIfAbsent(serverName, k -> new HashMap<>());
                    // The marker's dollar signs are escaped for the regex, so "a$EMONITOR_SPLIT$b"
                    // becomes [a, b] and a value without the marker gives a one-element list.
                    ops.put(filePath, new ArrayList<>(Arrays.asList(value.split("\\$EMONITOR_SPLIT\\$"))));
                    // Replaces the server's whole map with every file listed for it in this load.
                    watchAddOption.put(serverName, ops);
                }
            }
            if (key.startsWith(WATCH_DELETE_OPTION)) {
                String[] parts = key.split("_", 3);
                if (parts.length < 3) continue;
                String serverName = parts[1];
                String filePath = parts[2];
                // Unlike the add branch, the value is not checked, so an empty value is stored as
                // a list holding one empty string.
                if (StringUtils.isNotEmpty(serverName)) {
                    Map<String, List<String>> ops = deleteLoaded.computeIfAbsent(serverName, k -> new HashMap<>());
                    ops.put(filePath, new ArrayList<>(Arrays.asList(value.split("\\$EMONITOR_SPLIT\\$"))));
                    watchDeleteOption.put(serverName, ops);
                }
            }
        }
    }
}
