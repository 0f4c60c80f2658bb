package weaver.monitor.robot.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UtilDate {

    public static String formateDate(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }
}
