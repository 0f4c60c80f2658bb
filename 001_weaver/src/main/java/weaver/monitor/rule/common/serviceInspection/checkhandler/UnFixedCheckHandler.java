/*
 * Fails when the actual value equals the standard value ignoring case; any different value passes.
 */
package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

// 配置的值不固定，禁止和标准值相同时为可能存在的问题，需要进行预警
public class UnFixedCheckHandler implements CheckHandler {
    @Override
    public boolean check(String actualValue, String standardValue) {
        if (actualValue.equalsIgnoreCase(standardValue))
            return false;

        return true;
    }
}
