/*
 * Static shortcuts to the ServerInstallConfigManager singleton that read an install config value
 * by key, optionally scoped to a task id, or save one by task id and key.
 */
package weaver.monitor.rule.common.ui.util;

import weaver.monitor.rule.common.ui.manage.ServerInstallConfigManager;

public class InstallConfigUtil {
    public static String getConfig(String taskId, String key) {
        return ServerInstallConfigManager.getInstance().getValueByKey(key, taskId);
    }

    public static String getConfig(String key) {
        return ServerInstallConfigManager.getInstance().getValueByKey(key);
    }

    public static boolean updateConfig(String taskId, String key, String value) {
        return ServerInstallConfigManager.getInstance().saveOrUpdateByTidAndKey(taskId, key, value);
    }
}
