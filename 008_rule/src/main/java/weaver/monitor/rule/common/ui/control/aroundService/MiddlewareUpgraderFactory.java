/*
 * Keeps one MiddlewareUpgrader per type string, filled once when the class loads with the Tomcat,
 * JDK and Nacos upgraders keyed by their own getType value. Lookups hand the same instances to
 * every caller, so upgraders are shared across requests.
 */
package weaver.monitor.rule.common.ui.control.aroundService;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.ui.services.aroundService.impl.JdkUpgrader;
import weaver.monitor.rule.common.ui.services.aroundService.impl.NacosUpgrader;
import weaver.monitor.rule.common.ui.services.aroundService.impl.TomcatUpgrader;

/**
 * 中间件升级器工厂
 * 根据中间件类型返回对应的升级器实例
 */
public class MiddlewareUpgraderFactory {

    private static final Map<String, MiddlewareUpgrader> UPGRADERS = new HashMap<>();

    static {
        // 注册所有升级器
        registerUpgrader(new TomcatUpgrader());
        registerUpgrader(new JdkUpgrader());
        registerUpgrader(new NacosUpgrader());
    }

    /**
     * 注册升级器
     * @param upgrader 升级器实现
     */
    private static void registerUpgrader(MiddlewareUpgrader upgrader) {
        // A second upgrader reporting the same type would replace the first, since put overwrites
        // the existing entry.
        UPGRADERS.put(upgrader.getType(), upgrader);
    }

    /**
     * 根据中间件类型获取对应的升级器
     * @param type 中间件类型
     * @return 对应的升级器实例
     * @throws IllegalArgumentException 如果没有找到对应的升级器
     */
    public static MiddlewareUpgrader getUpgrader(String type) {
        MiddlewareUpgrader upgrader = UPGRADERS.get(type);
        if (upgrader == null) {
            // Unknown types, null included unless an upgrader reports a null type, end here rather
            // than returning null.
            throw new IllegalArgumentException("未找到对应的升级器: " + type);
        }
        return upgrader;
    }

    /**
     * 检查是否支持指定类型
     * @param type 中间件类型
     * @return 是否支持
     */
    public static boolean isSupported(String type) {
        return UPGRADERS.containsKey(type);
    }
}
