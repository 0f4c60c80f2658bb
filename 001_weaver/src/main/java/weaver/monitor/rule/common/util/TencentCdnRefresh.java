/*
 * Purges Tencent Cloud CDN cache for a set of paths, using settings from cdn.setting. Each
 * refreshCdnPath call first reloads every setting into instance fields through loadConfigurations
 * and returns early when refresh is disabled. It then sends one PurgePathCache request for all
 * paths; any failure is logged and rethrown as a RuntimeException.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.core.util.StrUtil;

import com.tencentcloudapi.cdn.v20180606.CdnClient;
import com.tencentcloudapi.cdn.v20180606.models.PurgePathCacheRequest;
import com.tencentcloudapi.cdn.v20180606.models.PurgePathCacheResponse;
import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;

/**
 * @Description CDN  配置读取+刷新
 */
public class TencentCdnRefresh {

    // 配置路径拼接
    private final String CONFIG_PATH = ConfigPath.CONFIG_PATH + "cdn.setting";

    /**
     * Filled by loadConfigurations on each refresh, with the same keys as CONFIG_KEYS.
     */
    private final HashMap<String, String> configValues = new HashMap<String, String>();

    private String enableCDNRefresh;

    /**
     * Setting keys mapped to the defaults used when a setting is missing or empty; all defaults
     * are empty strings.
     */
    private final Map<String, String> CONFIG_KEYS = new HashMap<String, String>() {{
        put("domain", "");
        put("secretId", "");
        put("secretKey", "");
        put("protocol", "");
        put("flushType", "");
        put("UrlEncode", "");
    }};


    /**
     * @return void
     * @Description cdn 刷新
     */
    public void refreshCdnPath(String[] paths) {
        try {
            //初始化配置
            loadConfigurations();

            // cdn 未启用同步不进行后续操作
            if ("0".equals(enableCDNRefresh)) return;

            Credential cred = new Credential(configValues.get("secretId"), configValues.get("secretKey"));
            HttpProfile httpProfile = new HttpProfile();
            httpProfile.setEndpoint("cdn.tencentcloudapi.com");
            ClientProfile clientProfile = new ClientProfile();
            clientProfile.setHttpProfile(httpProfile);
            CdnClient client = new CdnClient(cred, "", clientProfile);
            PurgePathCacheRequest req = new PurgePathCacheRequest();
            // Each path is joined to the domain with "/", so domain d and path a/b.js give
            // d/a/b.js; a path that already starts with "/" gets a double slash.
            String[] fullPaths = new String[paths.length];
            String cdnDomain = configValues.get("domain");
            for (int i = 0; i < paths.length; i++) {
                fullPaths[i] = cdnDomain + "/" + paths[i];
            }
            LoggerUtil.writeInfoLog("CDN刷新路径：" + Arrays.toString(fullPaths));
            req.setPaths(fullPaths);
            req.setFlushType(configValues.get("flushType"));
            // Boolean.valueOf is true only for "true" in any letter case, so the empty default
            // sends false.
            req.setUrlEncode(Boolean.valueOf(configValues.get("UrlEncode")));
            PurgePathCacheResponse resp = client.PurgePathCache(req);
            LoggerUtil.writeInfoLog(PurgePathCacheResponse.toJsonString(resp));
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "CDN 刷新失败");
            // Wrapped and rethrown after logging so callers still see the failure.
            throw new RuntimeException(e);
        }
    }

    /**
     * @return void
     * @Description cdn 配置初始化
     */
    private void loadConfigurations() {
        CONFIG_KEYS.forEach((key, defaultValue) ->
                configValues.put(key, StrUtil.emptyToDefault(SharedUtility.getSetting(CONFIG_PATH, key), defaultValue))
        );
        // A missing or empty enable setting defaults to "0", so refresh stays off unless
        // configured; any other value enables it.
        enableCDNRefresh = StrUtil.emptyToDefault(SharedUtility.getSetting(CONFIG_PATH, "enableCDNRefresh"), "0");
    }


}
