/*
 * Averages a list of Float values using hutool's decimal arithmetic.
 */
package weaver.monitor.rule.common.ui.util;

import cn.hutool.core.util.NumberUtil;

import java.util.List;

public class NumberUtils {
    private NumberUtils() {

    }

    /**
     * floatList取平均值
     *
     * @param floats
     * @return
     */
    public static Float avgFloatList(List<Float> floats) {
        Float total = 0f;

        for (Float f : floats) {
            total = NumberUtil.add(total, f).floatValue();
        }
        // The sum is divided by the list size. Example: [1.5, 2.5] totals 4.0, and 4.0 divided by
        // 2 gives 2.0.
        return NumberUtil.div(total, new Float(floats.size())).floatValue();
    }
}
