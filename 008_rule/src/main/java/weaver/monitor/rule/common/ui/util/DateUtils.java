package weaver.monitor.rule.common.ui.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers of the screens: formatting a time and shifting it by hours.
 */
public class DateUtils {

    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * date as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getFormatDateTime(Date date) {
        return getFormatDateTime(date, DATE_TIME_PATTERN);
    }

    public static String getFormatDateTime(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * date moved by hours (negative hours move it back); a null hours leaves it as it is.
     */
    public static Date addHour(Date date, Integer hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (hours != null) {
            calendar.add(Calendar.HOUR_OF_DAY, hours);
        }
        return calendar.getTime();
    }
}
