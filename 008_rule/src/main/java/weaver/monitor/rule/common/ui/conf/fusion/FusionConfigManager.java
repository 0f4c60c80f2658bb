/*
 * Reads and writes keys of the fusion-server properties file under the web app config folder,
 * handing all file access to PropUtil.
 */
package weaver.monitor.rule.common.ui.conf.fusion;

import weaver.monitor.rule.common.ui.constant.FusionServerConstant;
import weaver.monitor.util.PropUtil;

public class FusionConfigManager {


    public static String getProp(final String key, final String def) {
        String rs = PropUtil.getProperties(FusionServerConstant.FUSION_SERVER_CONFIG_FUSION_CONFIG, key);
        // A null result from PropUtil returns def as given; a found value is trimmed, so " 8 "
        // comes back as "8".
        return rs == null ? def : rs.trim();
    }

    public static boolean setProp(final String key, final String value) {
        return PropUtil.putSafeProperties(FusionServerConstant.FUSION_SERVER_CONFIG_FUSION_CONFIG, key, value);
    }
}
