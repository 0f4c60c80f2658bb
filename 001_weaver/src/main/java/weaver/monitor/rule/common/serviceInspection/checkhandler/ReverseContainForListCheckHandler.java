/*
 * Checks that each comma-separated standard entry is a substring of at least one newline-separated
 * line of the actual value.
 */
package weaver.monitor.rule.common.serviceInspection.checkhandler;

import java.util.Arrays;
import java.util.List;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

public class ReverseContainForListCheckHandler implements CheckHandler {

    @Override
    public boolean check(String ActualValue, String StandardValue) {
        List<String> actualValueList = Arrays.asList(ActualValue.split("\n"));
        List<String> standardValueList = Arrays.asList(StandardValue.split(","));

        int bingo = 0;

        for (String standardValue : standardValueList) {
            for (String actualValue:actualValueList) {
                // Substring match rather than equality: "ab,cd" against "xaby\ncdz" counts both
                // entries.
                if(actualValue.contains(standardValue)) {
                    bingo += 1;
                    break;
                }
            }
        }

        // Passes only when every standard entry, repeats included, found a containing line.
        if (bingo == standardValueList.size()) {
            return true;
        }
        return false;

    }
}
