package weaver.monitor.rule.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Date helpers of the platform pages.
 */
public class DateUtil {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    public static String formateDate(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    /**
     * The moment days days ago.
     */
    public static Date getBeforeDate(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    /**
     * 00:00:00 of today.
     */
    public static Date getTodayMorning() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The Monday of the week of date, at the time of day of date.
     */
    public static Date getThisWeekMonday(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int back = dayOfWeek == Calendar.SUNDAY ? 6 : dayOfWeek - Calendar.MONDAY;
        calendar.add(Calendar.DAY_OF_MONTH, -back);
        return calendar.getTime();
    }

    /**
     * 00:00:00 of the first day of this month.
     */
    public static Date getThisMonthFirstDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getTodayMorning());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * The time range that a page sent under key: a pair [start, end] (milliseconds or
     * "yyyy-MM-dd HH:mm:ss") or a length in milliseconds ending now. The map has startTime and
     * endTime, or is empty when the key is absent.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Date> getFormatDate(Object requestBody, String key) {
        Map<String, Date> rs = new HashMap<>();
        if (!(requestBody instanceof Map)) {
            return rs;
        }
        Object value = ((Map<String, Object>) requestBody).get(key);
        if (value instanceof Object[]) {
            value = java.util.Arrays.asList((Object[]) value);
        }
        if (value instanceof List && ((List<Object>) value).size() >= 2) {
            List<Object> pair = (List<Object>) value;
            rs.put("startTime", toDate(pair.get(0)));
            rs.put("endTime", toDate(pair.get(1)));
        } else if (value instanceof Number) {
            long now = System.currentTimeMillis();
            rs.put("startTime", new Date(now - ((Number) value).longValue()));
            rs.put("endTime", new Date(now));
        }
        return rs;
    }

    public static Map<String, Date> getFormatDate(Map<String, Object> requestBody, String key) {
        return getFormatDate((Object) requestBody, key);
    }

    private static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString().trim();
        if (s.matches("\\d+")) {
            return new Date(Long.parseLong(s));
        }
        try {
            return new SimpleDateFormat(DATE_TIME).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }
}
