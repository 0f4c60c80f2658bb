package weaver.monitor.core;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.PropUtil;

/**
 * Environment of the managed application (ecologyUrl, ecologyRootDirectory, oriServerHome,
 * serverType, process ids...). It starts from env.properties in the ext-config folder; the
 * license answer (loadMap) and process scans (setProperty) add to it at run time.
 */
public class MonitorConfig {

    private static final Map<String, Object> CONFIG = new ConcurrentHashMap<>();

    static {
        Properties env = PropUtil.getProperties(new File(RuntimeUtil.getExtConfigFilePath(), "env.properties"));
        for (String key : env.stringPropertyNames()) {
            CONFIG.put(key, env.getProperty(key));
        }
        // The application's own server, as a process scan records it, unless env.properties names another.
        CONFIG.putIfAbsent("serverType", "Resin");
    }

    private MonitorConfig() {
    }

    /** The value of a key, or null when unknown. */
    public static Object getProperty(String key) {
        return key == null ? null : CONFIG.get(key);
    }

    /** A null value removes the key. */
    public static void setProperty(String key, Object value) {
        if (value == null) {
            CONFIG.remove(key);
        } else {
            CONFIG.put(key, value);
        }
    }

    public static void loadMap(Map<?, ?> map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (e.getKey() != null) {
                setProperty(String.valueOf(e.getKey()), e.getValue());
            }
        }
    }

    public static Map<String, Object> getMap() {
        return CONFIG;
    }
}
