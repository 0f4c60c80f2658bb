/*
 * Loads config-listener.properties from the external config directory and turns its watchAddOption
 * and watchDeleteOption entries into per-server maps. Each map goes from a path to a list of
 * values. All state is static: configListenerConfig is first read when the class loads. init()
 * reads the file again and refills both option maps, so callers should read the maps after init()
 * has run.
 */
package weaver.monitor.rule.common.cache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.PropUtil;

public class CoreConfigWarningCommonCache {

    public static final String PROP_NAME = "config-listener.properties";

    public static final String WATCH_ADD_OPTION = "watchAddOption";

    public static final String WATCH_DELETE_OPTION = "watchDeleteOption";

    /**
     * Read once at class load; init() replaces it with a fresh read of the same file.
     */
    public static Properties configListenerConfig = PropUtil.getProperties(new File(RuntimeUtil.getExtConfigFilePath(), PROP_NAME));

    /**
     * Maps server name to path to the split value list. init() only adds or replaces entries and
     * never removes them, so a server dropped from the file keeps its last lists.
     */
    public static Map<String, Map<String, List<String>>> watchAddOption = new HashMap<>();

    public static Map<String, Map<String, List<String>>> watchDeleteOption = new HashMap<>();

    public static void init() {
        configListenerConfig = PropUtil.getProperties(new File(RuntimeUtil.getExtConfigFilePath(), PROP_NAME));
        // An empty or unreadable file leaves both option maps as they were before this call.
        if (configListenerConfig.size() == 0) return;
        Map<Object, Object> map = configListenerConfig;
        Map<String, Map<String, List<String>>> addLoaded = new HashMap<>();
        Map<String, Map<String, List<String>>> deleteLoaded = new HashMap<>();
        for (Object key : map.keySet()) {
            String keyString = key.toString();
            String valueString = map.get(key).toString();
            // Keys look like prefix_server_path. For example, "watchAddOption_web_conf" gives
            // server "web" and path "conf". A key with fewer than two underscores is skipped, and
            // a path keeps any further underscores.
            String[] parts = keyString.split("_", 3);
            if (parts.length < 3) continue;
            if (keyString.startsWith(WATCH_ADD_OPTION) && keyString.contains("_")) {
                String serverName = parts[1];
                String filePath = parts[2];
                // An add entry with an empty value is ignored, but a delete entry with an empty
                // value is kept.
                if (StringUtils.isNotEmpty(serverName) && StringUtils.isNotEmpty(valueString)) {
                    Map<String, List<String>> ops = addLoaded.computeIfAbsent(serverName, k -> new HashMap<>());
                    // The value is split on the literal $EMONITOR_SPLIT$. Each server keeps every
                    // path listed for it in this load.
                    ops.put(filePath, new ArrayList<>(Arrays.asList(valueString.split("\\$EMONITOR_SPLIT\\$"))));
                    // The per-server map built in this load replaces that server's earlier map, so
                    // paths it had before the reload are dropped.
                    watchAddOption.put(serverName, ops);
                }
            }

            if (keyString.startsWith(WATCH_DELETE_OPTION) && keyString.contains("_")) {
                String serverName = parts[1];
                String filePath = parts[2];
                if (StringUtils.isNotEmpty(serverName)) {
                    Map<String, List<String>> ops = deleteLoaded.computeIfAbsent(serverName, k -> new HashMap<>());
                    // String.split drops trailing empty parts, so "a$EMONITOR_SPLIT$" gives [a],
                    // while an empty value gives a list holding one empty string.
                    ops.put(filePath, new ArrayList<>(Arrays.asList(valueString.split("\\$EMONITOR_SPLIT\\$"))));
                    watchDeleteOption.put(serverName, ops);
                }
            }
        }
    }
}
