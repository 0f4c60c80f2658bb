/*
 * Passes only when the actual value equals the standard value ignoring case; any other value
 * fails.
 */
package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

public class ForbidCheckHandler implements CheckHandler {
    @Override
    public boolean check(String actualValue, String standardValue) {
        if (!actualValue.equalsIgnoreCase(standardValue))
            return false;

        return true;
    }
}
