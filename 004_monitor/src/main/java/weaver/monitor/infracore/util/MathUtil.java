/*
 * Float helpers for dividing, multiplying and cutting a value to a number of decimal places.
 */
package weaver.monitor.infracore.util;

import java.math.BigDecimal;

public class MathUtil {

    /**
     * Returns the first argument over the second, or null when either is null or the second is
     * zero.
     */
    public static Float floatDivide(Integer divisor, Integer dividend) {
        if (dividend == null || divisor == null || dividend == 0) {
            return null;
        }

        return new BigDecimal((float)divisor / dividend).floatValue();
    }

    public static Float floatMultiply(Float a, Float b) {
        return new BigDecimal(a * b).floatValue();
    }

    public static Float floatFormat(float num, int bit) {
        // Truncates rather than rounds: 3.149 with bit 2 scales to 314 and gives 3.14.
        int scaled = (int)(num * Math.pow(10, bit));
        return (float)(scaled / Math.pow(10, bit));
    }

}
