/*
 * Reads and writes keys of the split-server properties file named by SplitServerConstant, through
 * PropUtil.
 */
package weaver.monitor.rule.common.ui.conf.split;

import weaver.monitor.rule.common.ui.constant.SplitServerConstant;
import weaver.monitor.util.PropUtil;

public class SplitConfigManager {

    public static String getProp(final String key, final String def) {
        String rs = PropUtil.getProperties(SplitServerConstant.SPLIT_SERVER_CONFIG_SPLIT_CONFIG, key);
        // A null lookup falls back to def untouched; a found value loses its leading and trailing
        // spaces.
        return rs == null ? def : rs.trim();
    }

    public static boolean setProp(final String key, final String value) {
        return PropUtil.putSafeProperties(SplitServerConstant.SPLIT_SERVER_CONFIG_SPLIT_CONFIG, key, value);
    }
}
