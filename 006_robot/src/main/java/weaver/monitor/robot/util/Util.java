package weaver.monitor.robot.util;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Small string and date helpers of the upgrade plug-in (the robot's copy of the server's Util).
 */
public class Util {

    private Util() {
    }

    /** "" for null, else the object's text. */
    public static String null2String(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String null2String(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    public static boolean isBlank(CharSequence value) {
        if (value == null) {
            return true;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isWhitespace(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }

    public static boolean isNotBlank(CharSequence value) {
        return !isBlank(value);
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    /** Null, "", an empty collection, map or array. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        return false;
    }

    /**
     * The current time: 1 yyyy-MM-dd, 2 yyyy-MM-dd HH:mm:ss, 3 yyyyMMddHHmmss, 4 yyyyMMddHHmmssSSS;
     * any other type yyyy-MM-dd HH:mm:ss.
     */
    public static String date(int type) {
        String pattern;
        switch (type) {
            case 1:
                pattern = "yyyy-MM-dd";
                break;
            case 3:
                pattern = "yyyyMMddHHmmss";
                break;
            case 4:
                pattern = "yyyyMMddHHmmssSSS";
                break;
            default:
                pattern = "yyyy-MM-dd HH:mm:ss";
        }
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** Drops leading and trailing commas. */
    public static String TrimComma(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("^,+", "").replaceAll(",+$", "");
    }
}
