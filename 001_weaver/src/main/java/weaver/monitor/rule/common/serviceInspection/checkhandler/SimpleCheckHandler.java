/*
 * Always passes, so this check never reports a failure for any value.
 */
package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

public class SimpleCheckHandler implements CheckHandler {
    @Override
    public boolean check(String actualValue, String standardValue) {
        return true;
    }
}
