/*
 * Gets and sets keys in the remerge properties file named by RemergeServerConstant, with PropUtil
 * doing all the file access.
 */
package weaver.monitor.rule.common.ui.conf.remerge;

import weaver.monitor.rule.common.ui.constant.remerge.RemergeServerConstant;
import weaver.monitor.util.PropUtil;

public class RemergeConfigManager {
    public static String getProp(final String key, final String def) {
        String rs = PropUtil.getProperties(RemergeServerConstant.REMERGE_SERVER_CONFIG_REMERGE_CONFIG, key);
        // Only a non-null value is trimmed; def is returned exactly as passed, spaces included.
        return rs == null ? def : rs.trim();
    }

    public static boolean setProp(final String key, final String value) {
        return PropUtil.putSafeProperties(RemergeServerConstant.REMERGE_SERVER_CONFIG_REMERGE_CONFIG, key, value);
    }
}
