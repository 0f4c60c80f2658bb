package weaver.monitor.robot.core.monitor.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentTimeString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * yyyy-MM-dd
     */
    public static String getCurrentDateString() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * HH:mm:ss
     */
    public static String getOnlyCurrentTimeString() {
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }
}
