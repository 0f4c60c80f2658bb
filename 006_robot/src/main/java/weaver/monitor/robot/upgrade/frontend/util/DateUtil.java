package weaver.monitor.robot.upgrade.frontend.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers of the front-end upgrade.
 */
public class DateUtil {

    private DateUtil() {
    }

    public static String formateDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The moment days days ago.
     */
    public static Date getBeforeDate(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }
}
