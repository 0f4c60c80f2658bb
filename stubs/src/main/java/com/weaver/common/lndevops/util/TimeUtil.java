/*
 * Stand-in for outside code that no registry serves: the time helper of the platform's maker. Written
 * here from its callers only.
 */
package com.weaver.common.lndevops.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * The date formatted with the pattern, e.g. getFormartString(d, "yyyy-MM-dd HH:mm:ss").
     */
    public static String getFormartString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * A calendar set to the text parsed with the pattern, e.g. ("02:30", "HH:mm") gives 02:30 on
     * 1970-01-01. Text that does not match the pattern throws IllegalArgumentException.
     */
    public static Calendar getCalendar(String time, String pattern) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(format.parse(time));
            return calendar;
        } catch (ParseException e) {
            throw new IllegalArgumentException("时间格式不正确: " + time + "，应为 " + pattern, e);
        }
    }
}
