package weaver.monitor.rule.common.ui.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.constant.InstallConstant;

/**
 * Install and operation logs of the platform: one timestamped line a call, appended to
 * package/logs/&lt;type&gt;.log (install.log when no type is given), where the install pages point.
 */
public class LogUtil {

    public static String getLogPath() {
        return InstallConstant.PACKAGE_PATH + "logs" + File.separator;
    }

    public static void writeLog(String msg) {
        writeLog("", msg);
    }

    public static void writeLog(String type, String msg) {
        if (StringUtils.isBlank(type)) {
            type = "install";
        }
        String line = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "] " + msg;
        try {
            FileUtils.writeLines(new File(getLogPath() + type + ".log"), "UTF-8", Collections.singletonList(line), true);
        } catch (IOException e) {
            // logging never breaks the operation that logs
        }
    }

    /**
     * ip names the machine the message is about; it leads the line when given.
     */
    public static void writeLog(String type, String ip, String msg) {
        writeLog(type, StringUtils.isBlank(ip) ? msg : ip + " " + msg);
    }

    /**
     * Same as writeLog(type, ip, msg); the last argument is the caller's check interval in ms,
     * kept in the line so that the periodic entries can be told apart.
     */
    public static void writeLog(String type, String ip, String msg, int interval) {
        writeLog(type, ip, msg + " (" + interval + "ms)");
    }

    public static void writeLogForIp(String type, String ip, String msg) {
        writeLog(type, ip, msg);
    }

    public static void writeErrorLog(String type, String msg, Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw, true));
        writeLog(type, msg + System.lineSeparator() + sw);
    }

    public static void writeErrorLog(String msg, Exception e) {
        writeErrorLog("", msg, e);
    }
}
