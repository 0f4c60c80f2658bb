/*
 * Passes when the unit-aware numeric value of the actual is at most the standard's, parsed through
 * ConfigPraseUtil.
 */
package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;
import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;

// 配置的值上限，需要 <= 标准值才算通过
public class UpperLimitCheckHandler implements CheckHandler {
    @Override
    public boolean check(String actualValue, String standardValue) {
        // The markers NULL and overtime, in any case, fail before any parsing is tried.
        if (actualValue.equalsIgnoreCase("NULL") || actualValue.equalsIgnoreCase("overtime"))
            return false;

        double doubleActualValue = ConfigPraseUtil.praseStringToDoubleWithUnit(actualValue);

        double doubleStanderdValue = ConfigPraseUtil.praseStringToDoubleWithUnit(standardValue);

        // Only a strictly larger value fails; an actual equal to the standard passes.
        if(doubleActualValue > doubleStanderdValue)
            return false;

        return true;

    }
}
