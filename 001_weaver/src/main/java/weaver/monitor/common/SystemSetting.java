/*
 * Reads and writes systemSetting.properties: settings() keeps one cached Properties tied to the
 * file's last-modified time, getProperty reads through that cache, getRealProperty loads the file
 * afresh, and setProperty writes and then invalidates the cache.
 */
package weaver.monitor.common;

import java.io.File;
import java.util.Properties;

import weaver.monitor.util.PropUtil;

/**
 * Platform-wide switches and values kept in app/config/systemSetting.properties. getProperty reads
 * a copy that is reloaded whenever the file changes; getRealProperty always reads the file.
 */
public class SystemSetting {

    public static final String SETTING_FILE = RuntimeUtil.getWebAppRootPath() + File.separator + "config"
            + File.separator + "systemSetting.properties";

    private static Properties cache = new Properties();
    /**
     * -1 matches neither a real modification time nor the 0 used for a missing file, so the first
     * call always loads.
     */
    private static long cacheModified = -1L;

    private SystemSetting() {
    }

    private static synchronized Properties settings() {
        File file = new File(SETTING_FILE);
        // A missing file counts as 0, so deleting it also changes the stamp and triggers a reload.
        long modified = file.exists() ? file.lastModified() : 0L;
        if (modified != cacheModified) {
            cache = PropUtil.getProperties(file);
            cacheModified = modified;
        }
        return cache;
    }

    public static String getProperty(String key) {
        return settings().getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return settings().getProperty(key, defaultValue);
    }

    public static String getRealProperty(String key) {
        return getRealProperty(key, null);
    }

    public static String getRealProperty(String key, String defaultValue) {
        return PropUtil.getProperties(new File(SETTING_FILE)).getProperty(key, defaultValue);
    }

    public static synchronized void setProperty(String key, String value) {
        PropUtil.putSafeProperties(SETTING_FILE, key, value);
        // Forces the next settings() call to reread the file even when its modification time did
        // not change.
        cacheModified = -1L;
    }
}
