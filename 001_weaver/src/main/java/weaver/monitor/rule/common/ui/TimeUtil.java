package weaver.monitor.rule.common.ui;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Current date and time as text, as the platform's tables and files store them.
 */
public class TimeUtil {

    /** yyyy-MM-dd HH:mm:ss */
    public static String getCurrentTimeString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** yyyy-MM-dd */
    public static String getCurrentDateString() {
        return getDateString(new Date());
    }

    /** yyyy-MM-dd */
    public static String getDateString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
