/*
 * Passes only when the actual value equals the standard value ignoring case, e.g. "TRUE" against
 * "true" passes.
 */
package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

// 配置的值固定，需要和标准值一样，才算通过
public class FixedCheckHandler implements CheckHandler {
    @Override
    public boolean check(String actualValue, String standardValue) {
        if (!actualValue.equalsIgnoreCase(standardValue))
            return false;

        return true;
    }
}
