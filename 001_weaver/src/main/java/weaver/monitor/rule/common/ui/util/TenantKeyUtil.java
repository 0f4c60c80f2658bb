/*
 * Returns the tenant key stored under tenantKey in the install config file, creating and saving
 * one on first use so that later calls read the same value.
 */
package weaver.monitor.rule.common.ui.util;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.PropUtil;

public class TenantKeyUtil {

    private static String TENANT_PREFIX = "t";

    public static String getTenantKey() {
        String path = InstallConstant.INSTALL_CONFIG_PATH;
        String tenantKey = PropUtil.getProperties(path, "tenantKey");
        if (StringUtils.isNotEmpty(tenantKey)) {
            return tenantKey;
        }
        // A new key is "t" plus 9 random characters, 10 in all.
        String createTenantKey = TENANT_PREFIX + StringUtils.getRandomString(9);
        Map<String, Object> propMap = new HashMap<>();
        propMap.put("tenantKey", createTenantKey);
        PropUtil.putSafeObjectProperties(path, propMap);
        return createTenantKey;
    }
}
