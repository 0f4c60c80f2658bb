/*
 * Fails for every input, so any item checked with it is reported as not passing.
 */
package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

public class ForbidItemCheckHandler implements CheckHandler {
    @Override
    public boolean check(String actualValue, String standardValue) {
        return false;
    }
}
