/*
 * Turns short path names into CDN build-directory paths and asks the CDN refresh client to purge
 * them. refreshCDN first waits a delay read from the cdn.setting file, then sends the convertPath
 * output to the refresher.
 */
package weaver.monitor.rule.common.util;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;

/**
 * 根据配置将 path 简写转换为实际被刷新的路径
 * 默认处理为 build路径处理
 **/
public class CDNUtil {

    private static final String CDN_SETTING_PATH = ConfigPath.CONFIG_PATH+"cdn.setting";
    private static final String DELAY_KEY = "cdnRefreshDelaySeconds";
    private static final int DEFAULT_DELAY_SECONDS = 30;
    private static final int MAX_DELAY_SECONDS = 60;
    /**
     * Only these short names are renamed; any other name is used unchanged.
     */
    private static final Map<String, String> pathsToRefreshMap = new HashMap<String, String>() {{
        put("intcommon", "weapp-intcenter-common-ui");
        put("em", "weapp-emmessage");
        put("workflowcharts", "weapp-workflowchart");
        put("em-jssdk", "weapp-emjssdk");
        put("datasecurity", "weapp-data-security");
        put("operation-platform", "weapp-operation-platform");
        put("ui-props-design", "weapp-ui-props-design");
    }};

    public static void main(String[] args) {
        // 编译的路径
        String[] pathsToRefresh = {"crm", "vendor", "voice"};
        refreshCDN(pathsToRefresh);
    }

    /**
     * 根据映射规则处理路径
     * @param pathsToRefresh 需要处理的路径列表
     * @return 处理后的路径列表
     */
    public static String[] convertPath(String[] pathsToRefresh) {
        String[] convertedPaths = new String[pathsToRefresh.length];
        for (int i = 0; i < pathsToRefresh.length; i++) {
            String path = pathsToRefresh[i];
           
            String convertedPath = pathsToRefreshMap.getOrDefault(path, path);
            
            // For example, "em" becomes "build/weapp-emmessage/" and "crm" becomes "build/crm/".
            convertedPaths[i] = "build/" + convertedPath + "/";
        }

        return convertedPaths;
    }

    /**
     * 刷新 CDN 路径
     * @param pathsToRefresh 需要刷新的建立地路径
     */
    public static void refreshCDN(String[] pathsToRefresh) {
        // 刷新前按配置延迟，等本地文件刷新
        try {
            int delaySeconds = getRefreshDelaySeconds();
            if (delaySeconds > 0) {
                // Multiplying by 1000L keeps the math in long; the delay is at most 60 seconds.
                Thread.sleep(delaySeconds * 1000L);
            }
        } catch (InterruptedException ignored) {
            // Sets the interrupt flag again so callers can still see it; the refresh still runs
            // without the full wait.
            Thread.currentThread().interrupt();
        }
        
        // 处理路径并调用 CDN 刷新服务
        TencentCdnRefresh tencentCdnRefresh = new TencentCdnRefresh();
        tencentCdnRefresh.refreshCdnPath(CDNUtil.convertPath(pathsToRefresh));
    }

    private static int getRefreshDelaySeconds() {
        try {
            String val = SharedUtility.getSetting(CDN_SETTING_PATH, DELAY_KEY);
            // A missing or blank value gives 30. Text that is not a number makes parseInt throw,
            // and the catch below also returns 30.
            int parsed = (val != null && !val.trim().isEmpty()) ? Integer.parseInt(val.trim()) : DEFAULT_DELAY_SECONDS;
            // A negative value gives 30, not 0. An explicit 0 passes through, so refreshCDN skips
            // the sleep.
            if (parsed < 0) return DEFAULT_DELAY_SECONDS;
            // Values above the limit are capped; for example, 90 becomes 60.
            return Math.min(parsed, MAX_DELAY_SECONDS);
        } catch (Exception e) {
            return DEFAULT_DELAY_SECONDS;
        }
    }
}
