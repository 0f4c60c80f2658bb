/*
 * Passes when the standard value contains the actual value; an empty actual value always passes.
 */
package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

// 反向包含，标准值包含实际值才算通过
public class ReverseContainCheckHandler implements CheckHandler {
    @Override
    public boolean check(String actualValue, String standardValue) {
        if (standardValue.contains(actualValue)){
            return true;
        }
        return false;
    }
}
