/*
 * Appends timestamped business log lines to per-category files under ConfigPath.BIZ_LOG. Every
 * public method ends in the three-argument writeBizLog, which builds the message, picks a file
 * from the type and the current date, creates the file if needed and appends one UTF-8 line. The
 * error and info helpers format their own message first and pass it on with a null template, so
 * braces in the finished text are never read as placeholders a second time.
 */
package weaver.monitor.robot.core.util;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import weaver.monitor.robot.core.constant.ConfigPath;

public class LoggerUtil {
    /**
     * Throws IllegalArgumentException when type is empty or is not command, image, restore, error
     * or info, which are compared without case. Example: writeBizLog("image", "copied {} of {}",
     * 3, 5) appends "[<now>] copied 3 of 5" to image/image_<yyyy-MM-dd>.log.
     */
    public static void writeBizLog(String type, String template, Object... agrs) {
        if (StrUtil.isEmpty(type)) {
            throw new IllegalArgumentException("日志类型不能为空");
        }
        String message;
        if (StrUtil.isEmpty(template)) {
            // With no template the arguments are joined with commas, so a single message argument
            // comes back unchanged.
            message = ArrayUtil.join(agrs, ",");
        }else {
            message = StrUtil.format(template, agrs);
        }
        message = "["+ DateUtil.now()+"] "+message;
        String logPath = null;
        if ("command".equalsIgnoreCase(type)) {
            // Command logs roll over monthly, and every other type gets one file per day.
            String format = DateUtil.format(new Date(), "yyyy-MM");
            logPath = ConfigPath.BIZ_LOG + "command" + File.separator + "command_" + format + ".log";
        }
        if ("image".equalsIgnoreCase(type)) {
            String format = DateUtil.format(new Date(), "yyyy-MM-dd");
            logPath = ConfigPath.BIZ_LOG + "image" + File.separator + "image_" + format + ".log";
        }
        if ("restore".equalsIgnoreCase(type)) {
            String format = DateUtil.format(new Date(), "yyyy-MM-dd");
            logPath = ConfigPath.BIZ_LOG + "restore" + File.separator + "restore_" + format + ".log";
        }

        if ("error".equalsIgnoreCase(type)) {
            String format = DateUtil.format(new Date(), "yyyy-MM-dd");
            logPath = ConfigPath.BIZ_LOG + "error" + File.separator + "error_" + format + ".log";
        }

        if ("info".equalsIgnoreCase(type)) {
            String format = DateUtil.format(new Date(), "yyyy-MM-dd");
            logPath = ConfigPath.BIZ_LOG + "info" + File.separator + "info_" + format + ".log";
        }
        if (StrUtil.isEmpty(logPath)) {
            throw new IllegalArgumentException();
        }
        // touch creates the file, with its parent folders, before the first append of each period.
        cn.hutool.core.io.FileUtil.touch(logPath);
        cn.hutool.core.io.FileUtil.appendString(message+System.lineSeparator(), logPath, StandardCharsets.UTF_8);
    }

    public static void writeBizLog(String type, String message) {
        writeBizLog(type, null,message);
    }

    public static void writeErrorLog(Exception e,String template, Object... agrs) {
        String message;
        if (StrUtil.isEmpty(template)) {
            message = ArrayUtil.join(agrs, ",");
        }else {
            message = StrUtil.format(template, agrs);
        }
        // Without an exception the message is logged alone.
        if (e == null) {
            LoggerUtil.writeBizLog("error",null ,message);
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The stack trace is captured in memory and written after the message on its own lines, so
        // one call produces one timestamped entry.
        e.printStackTrace(new PrintStream(baos));
        String exception = baos.toString();
        LoggerUtil.writeBizLog("error",null ,message+System.lineSeparator()+exception);
    }

    public static void writeErrorLog(Exception e,String message) {
        writeErrorLog(e, null,message);
    }

    public static void writeInfoLog(String template, Object... agrs) {
        String message;
        if (StrUtil.isEmpty(template)) {
            message = ArrayUtil.join(agrs, ",");
        }else {
            message = StrUtil.format(template, agrs);
        }
        LoggerUtil.writeBizLog("info",null ,message);
    }

    public static void writeInfoLog(String message) {
        writeInfoLog(null,message);
    }
}
