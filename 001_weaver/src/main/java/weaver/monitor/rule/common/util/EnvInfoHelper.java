/*
 * Holds one process-wide flag, baseLine, which is false until set through the static setter.
 */
package weaver.monitor.rule.common.util;

import lombok.Data;

@Data
public class EnvInfoHelper {

    private static Boolean baseLine = false;

    public static Boolean getBaseLine() {
        return baseLine;
    }

    public static void setBaseLine(Boolean baseLine) {
        EnvInfoHelper.baseLine = baseLine;
    }
}
