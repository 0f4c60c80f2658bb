/*
 * Passes when the actual value contains the standard value as a case-sensitive substring, e.g.
 * "abc" with "b" passes.
 */
package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

public class ContainCheckHandler implements CheckHandler {
    @Override
    public boolean check(String actualValue, String standardValue) {
        if (actualValue.contains(standardValue)){
            return true;
        }
        return false;
    }
}
