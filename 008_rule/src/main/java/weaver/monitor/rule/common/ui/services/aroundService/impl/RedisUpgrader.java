/*
 * Implements MiddlewareUpgrader for redis: getType returns the fixed string redis, and the check
 * and upgrade calls return without acting.
 */
package weaver.monitor.rule.common.ui.services.aroundService.impl;

import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;

/**
 * Redis中间件升级器实现
 */
public class RedisUpgrader implements MiddlewareUpgrader {

    @Override
    public void checkEnvironment() {
    }

    @Override
    public void upgradeMiddleware(String fileName, String serverId) throws Exception {
    }

    @Override
    public String getType() {
        return "redis";
    }
}
