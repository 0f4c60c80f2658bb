/*
 * String checks that count null, blank and the text "null" as empty; isNotEmpty and hasText both
 * negate isEmpty.
 */
package weaver.monitor.netty.util;

public class StringUtil {

    /**
     * Null, blank or the text "null" (any case).
     */
    public static boolean isEmpty(String value) {
        // Trimming first makes " NULL " count as empty too.
        return value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim());
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean hasText(String value) {
        return !isEmpty(value);
    }
}
