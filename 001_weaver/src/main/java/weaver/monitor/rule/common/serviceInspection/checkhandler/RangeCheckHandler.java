/*
 * Fails when the unit-aware numeric actual value lies within the two comma-separated bounds, both
 * ends included.
 */
package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;
import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;

// 在规则中，区间范围用 , 进行分隔；值落在区间内（含两端）时不通过
public class RangeCheckHandler implements CheckHandler {
    @Override
    public boolean check(String actualValue, String standardValue) {
        // The markers NULL and overtime, in any case, fail before the range is read.
        if (actualValue.equalsIgnoreCase("NULL") || actualValue.equalsIgnoreCase("overtime"))
            return false;

        String[] range = standardValue.split(",");

        // A standard value that does not split into exactly two parts makes the check pass for any
        // actual value.
        if(range.length != 2){
            // 规则设置错误
            return true;
        }

        double doubleActualValue = ConfigPraseUtil.praseStringToDoubleWithUnit(actualValue);

        // A value equal to either bound counts as inside the range, so it fails.
        if (doubleActualValue >= ConfigPraseUtil.praseStringToDoubleWithUnit(range[0])
                && doubleActualValue <= ConfigPraseUtil.praseStringToDoubleWithUnit(range[1]))
            return false;

        return true;

    }
}
