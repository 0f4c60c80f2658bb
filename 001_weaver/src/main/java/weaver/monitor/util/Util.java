/*
 * Stateless static helpers for text, numbers, dates and ids; the only shared state is one
 * SecureRandom and some precompiled patterns. Null arguments give an empty text, false, an empty
 * list or the given default rather than an exception. Dates come from a new SimpleDateFormat on
 * each call, in the JVM's default zone.
 */
package weaver.monitor.util;

import java.io.File;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small string, number and date helpers of the platform server.
 */
public class Util {

    private static final Pattern IP_PATTERN = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Upgrade sql files are named &lt;server&gt;_&lt;rest&gt;.sql or sit in a folder named after the server
     * (.../&lt;server&gt;/sql/...); this takes the weaver-* service name.
     */
    private static final Pattern SQL_SERVER_NAME = Pattern.compile("(weaver-[A-Za-z0-9]+(?:-[A-Za-z0-9]+)*?-service)");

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
        // Any other object counts as blank when its toString text is empty or only whitespace.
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
        // Other objects are never empty, and a text of spaces is not empty here, unlike with
        // isBlank.
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        // Compares content, so a StringBuilder and a String with the same characters are equal;
        // two nulls are equal.
        return a == null ? b == null : b != null && a.toString().contentEquals(b);
    }

    public static boolean startsWith(String text, String prefix) {
        return text != null && prefix != null && text.startsWith(prefix);
    }

    public static String join(Iterator<?> iterator, char separator) {
        StringBuilder sb = new StringBuilder();
        while (iterator != null && iterator.hasNext()) {
            Object item = iterator.next();
            // A null item adds no text but keeps its separator, so [a, null, b] joined by a comma
            // gives a,,b.
            if (item != null) {
                sb.append(item);
            }
            if (iterator.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static String join(Collection<?> items, String separator) {
        return items == null ? "" : join(items.iterator(), separator);
    }

    public static String join(Iterator<?> iterator, String separator) {
        StringBuilder sb = new StringBuilder();
        while (iterator != null && iterator.hasNext()) {
            Object item = iterator.next();
            if (item != null) {
                sb.append(item);
            }
            if (iterator.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static boolean isWin() {
        // Without an os.name property, the default empty text makes this false.
        return System.getProperty("os.name", "").toLowerCase().startsWith("win");
    }

    /** A random UUID without dashes. */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits using the shared
            // SecureRandom.
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /** yyyy-MM-dd HH:mm:ss */
    public static String getCurrentTimeString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** yyyy-MM-dd */
    public static String getCurrentDateString() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * The current time: 1 yyyy-MM-dd, 2 yyyy-MM-dd HH:mm:ss, 3 yyyyMMddHHmmss, 4 yyyyMMddHHmmssSSS;
     * any other type yyyy-MM-dd HH:mm:ss.
     */
    public static String date(int type) {
        String pattern;
        // Type 2 has no case of its own; it falls into the default pattern, the same as any
        // unknown type.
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

    /** The integer a text holds, or the default. */
    public static int getIntValue(Object value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // The text is trimmed and must be a whole int: " 42 " gives 42, while "4.2", "" or a
            // value beyond int range give the default.
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int getIntValue(Object value) {
        return getIntValue(value, -1);
    }

    public static boolean isNumeric(String value) {
        // An optional minus, digits and an optional fraction: -3.5 passes, while +3, .5 and 1e3 do
        // not.
        return value != null && value.matches("-?\\d+(\\.\\d+)?");
    }

    /** Drops leading and trailing commas. */
    public static String TrimComma(String value) {
        if (value == null) {
            return "";
        }
        // Only commas are removed, not spaces: ,,a,b, becomes a,b, but " ,a" keeps its comma after
        // the space.
        return value.replaceAll("^,+", "").replaceAll(",+$", "");
    }

    /** Comma-separated text as a list of trimmed, non-empty items. */
    public static List<String> commastr2List(String value) {
        List<String> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        for (String item : value.split(",")) {
            // Blank items are skipped, so "a, ,b,," gives [a, b].
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    /** A size in bytes as B, KB, MB, GB or TB with two decimals. */
    public static String formatFileSize(long size) {
        // Zero and negative sizes both give 0B.
        if (size <= 0) {
            return "0B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // The unit index is the floor of the base-1024 logarithm of the size, capped at TB. For
        // 1536 that is index 1, and 1536/1024 is shown as 1.5KB. The pattern keeps at most two
        // decimals and drops trailing zeros.
        int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        return new DecimalFormat("#,##0.##").format(size / Math.pow(1024, group)) + units[group];
    }

    public static String formatFileSize(Long size) {
        return formatFileSize(size == null ? 0L : size.longValue());
    }

    /** The service name an upgrade sql file belongs to, or "" when its path names none. */
    public static String pickUpServerNameInSqlfilename(String sqlPath) {
        if (sqlPath == null) {
            return "";
        }
        // The file name is tried first: weaver-basic-service_init.sql gives weaver-basic-service.
        // The lazy repeat stops at the first -service, so weaver-a-service-b-service gives
        // weaver-a-service.
        String name = new File(sqlPath).getName();
        Matcher m = SQL_SERVER_NAME.matcher(name);
        if (m.find()) {
            return m.group(1);
        }
        List<String> parts = Arrays.asList(sqlPath.replace('\\', '/').split("/"));
        // Folders are scanned from the nearest one upward, skipping the file name itself, and must
        // be exactly a service name. a/weaver-basic-service/sql/1.sql gives weaver-basic-service,
        // while a folder named weaver-basic-service-bak does not match. Backslashes are turned
        // into slashes first, so Windows paths work as well.
        for (int i = parts.size() - 2; i >= 0; i--) {
            Matcher folder = SQL_SERVER_NAME.matcher(parts.get(i));
            if (folder.matches()) {
                return folder.group(1);
            }
        }
        return "";
    }

    public static boolean isIp(String ip) {
        // Surrounding spaces are trimmed before matching.
        return ip != null && IP_PATTERN.matcher(ip.trim()).matches();
    }

    public static boolean isPort(String port) {
        // Parsed through getIntValue, so " 8080 " is valid, while 0, 65536 and non-numbers are
        // not.
        int p = getIntValue(port, -1);
        return p > 0 && p <= 65535;
    }
}
