/*
 * Implements MySQL's DATE_FORMAT for H2: dateFormat walks the format text, maps each %-specifier
 * through javaPattern to a SimpleDateFormat pattern and formats the timestamp with it, copying
 * every other character unchanged.
 */
package weaver.monitor.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * MySQL functions that the platform's SQL calls and H2 lacks, registered on the embedded H2
 * database as aliases (spring/core-datasource.xml): DATE_FORMAT.
 */
public class H2MySqlFunctions {

    /** DATE_FORMAT(date, format) with MySQL's % specifiers; null when either is null. */
    public static String dateFormat(java.sql.Timestamp date, String format) {
        if (date == null || format == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            // A lone % at the very end is copied as text, so the next step never reads past the
            // end.
            if (c != '%' || i + 1 == format.length()) {
                out.append(c);
                continue;
            }
            char spec = format.charAt(++i);
            String pattern = javaPattern(spec);
            // An unknown specifier prints its own letter, so %% gives % and %x gives x.
            out.append(pattern == null ? String.valueOf(spec) : format(date, pattern));
        }
        return out.toString();
    }

    private static String javaPattern(char spec) {
        switch (spec) {
            case 'Y': return "yyyy";
            case 'y': return "yy";
            case 'm': return "MM";
            case 'c': return "M";
            case 'd': return "dd";
            case 'e': return "d";
            case 'H': return "HH";
            case 'k': return "H";
            case 'h': case 'I': return "hh";
            case 'l': return "h";
            case 'i': return "mm";
            case 's': case 'S': return "ss";
            // The digits 000 are literal in SimpleDateFormat, so 45 milliseconds print as 045000,
            // six digits like MySQL's microseconds.
            case 'f': return "SSS000";
            case 'p': return "a";
            case 'T': return "HH:mm:ss";
            case 'r': return "hh:mm:ss a";
            case 'M': return "MMMM";
            case 'b': return "MMM";
            case 'W': return "EEEE";
            case 'a': return "EEE";
            case 'j': return "DDD";
            default: return null;
        }
    }

    private static String format(Date date, String pattern) {
        // A new formatter per call means calls on different threads share no formatter; ENGLISH
        // fixes month, weekday and AM/PM names.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }
}
