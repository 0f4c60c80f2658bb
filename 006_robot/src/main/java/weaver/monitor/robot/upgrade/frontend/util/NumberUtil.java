package weaver.monitor.robot.upgrade.frontend.util;

/**
 * Number parsing of the front-end upgrade settings.
 */
public class NumberUtil {

    private NumberUtil() {
    }

    /**
     * The integer the text holds (trimmed), or defaultValue when it is null or not a number.
     */
    public static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
