/*
 * Fails only when the actual value is exactly "NULL", case-sensitive; any other value, including
 * empty, passes.
 */
package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

public class NeedItemCheckHandler implements CheckHandler {
    @Override
    public boolean check(String actualValue, String standardValue) {
        if (actualValue.equals("NULL")){
            return false;
        }

        return true;
    }
}
