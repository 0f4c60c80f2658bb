/*
 * Checks that every comma-separated standard entry appears exactly as one of the newline-separated
 * lines of the actual value.
 */
package weaver.monitor.rule.common.serviceInspection.checkhandler;

import java.util.Arrays;
import java.util.List;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

public class FixedForListCheckHandler implements CheckHandler {
    @Override
    public boolean check(String actualValues, String standardValues) {
        List<String> actualValueList = Arrays.asList(actualValues.split("\n"));
        List<String> standardValueList = Arrays.asList(standardValues.split(","));

        int bingo = 0;

        // The break counts a standard entry once even if several actual lines match it; repeated
        // standard entries are each counted.
        for (String standardValue : standardValueList) {
            for (String actualValue:actualValueList) {
                if(actualValue.equals(standardValue)) {
                    bingo += 1;
                    break;
                }
            }
        }

        // E.g. standard "a,b" against "a\nb\nc" gives bingo 2 of 2 and passes; "a,d" gives 1 of 2
        // and fails.
        if (bingo == standardValueList.size()) {
            return true;
        }

        return false;
    }
}
