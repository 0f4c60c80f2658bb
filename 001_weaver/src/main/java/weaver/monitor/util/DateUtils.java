/*
 * Formats dates with a new SimpleDateFormat on each call, so callers share no formatter state.
 * Shifts dates with Calendar in the JVM's default time zone.
 */
package weaver.monitor.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date formatting and arithmetic.
 */
public class DateUtils {

    private DateUtils() {
    }

    public static String formateDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    /** yyyy-MM-dd HH:mm:ss; "" for null. */
    public static String getFormatDateTime(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** The time the given number of hours before now. */
    public static Date beforeOneHourToNowDate(int hours) {
        Calendar calendar = Calendar.getInstance();
        // A negative count moves the result forward: beforeOneHourToNowDate(-2) is two hours from
        // now.
        calendar.add(Calendar.HOUR_OF_DAY, -hours);
        return calendar.getTime();
    }

    public static Date addMinutes(Date date, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar rolls over into larger fields, so 23:50 plus 20 minutes is 00:10 of the next
        // day.
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }
}
