package weaver.monitor.rule.common.warn;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Warnings switched off for a while for one service, e.g. while the log clearing stops it. A
 * warning is named by its class (simple or full name).
 */
public class WarnDisableCache {

    private static final Set<String> DISABLED = ConcurrentHashMap.newKeySet();

    private static String key(String warning, String serverName) {
        return warning.substring(warning.lastIndexOf('.') + 1) + "|" + serverName;
    }

    public static boolean isDisabled(String warning, String serverName) {
        return DISABLED.contains(key(warning, serverName));
    }

    public static class Config {
        private final String key;

        private Config(String key) {
            this.key = key;
        }

        public static Config config(String warning, String serverName) {
            return new Config(key(warning, serverName));
        }

        public void disable() {
            DISABLED.add(key);
        }

        public void enable() {
            DISABLED.remove(key);
        }
    }
}
