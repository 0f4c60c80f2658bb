package weaver.monitor.infracore.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import weaver.monitor.util.Util;

/**
 * Dates and times as the upgrade centre writes them: yyyy-MM-dd for days (log file names),
 * yyyy-MM-dd HH:mm:ss for times.
 */
public class TimeUtil {

    private static final String DATE = "yyyy-MM-dd";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    public static String getCurrentDateString() {
        return getDateString(new Date());
    }

    public static String getCurrentTimeString() {
        return getTimeString(new Date());
    }

    public static String getDateString(Date date) {
        return new SimpleDateFormat(DATE).format(date);
    }

    public static String getTimeString(Date date) {
        return new SimpleDateFormat(TIME).format(date);
    }

    /** The current time: 1 yyyy-MM-dd, 3 yyyyMMddHHmmss, 4 yyyyMMddHHmmssSSS, else yyyy-MM-dd HH:mm:ss. */
    public static String date(int type) {
        return Util.date(type);
    }

    /** Every day from start to end (yyyy-MM-dd), both included; only start when end is before it or unreadable. */
    public static List<String> getDateRange(String start, String end) {
        List<String> days = new ArrayList<>();
        SimpleDateFormat df = new SimpleDateFormat(DATE);
        try {
            Calendar day = Calendar.getInstance();
            day.setTime(df.parse(start));
            Date last = df.parse(end);
            while (!day.getTime().after(last)) {
                days.add(df.format(day.getTime()));
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        } catch (ParseException e) {
            // end unreadable: the start day alone
        }
        if (days.isEmpty()) {
            days.add(start);
        }
        return days;
    }

    /** Seconds from start to end (yyyy-MM-dd HH:mm:ss, or yyyy-MM-dd); 0 when either is unreadable. */
    public static long timeInterval(String start, String end) {
        try {
            return (parse(end).getTime() - parse(start).getTime()) / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    private static Date parse(String value) throws ParseException {
        String text = Util.null2String(value).trim();
        // stored times may carry a fraction (".0") from the database
        if (text.length() > TIME.length()) {
            text = text.substring(0, TIME.length());
        }
        return new SimpleDateFormat(text.length() > DATE.length() ? TIME : DATE).parse(text);
    }
}
