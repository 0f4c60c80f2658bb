/*
 * Appends business log lines to per-type files under ConfigPath.BIZ_LOG, with the date in each
 * file name, so each period gets its own file. The caller's thread formats the message with hutool
 * placeholders, picks the path and creates the file. The append itself runs on one background
 * thread, so lines keep the order they were submitted in. A shared level decides whether the info
 * and error shortcuts write anything.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.constant.LogType;

public class LoggerUtil {

    private static final Logger log = LoggerFactory.getLogger(LoggerUtil.class);

    // 异步日志写入线程池（单线程保证顺序）
    private static final ExecutorService LOG_EXECUTOR = new ThreadPoolExecutor(
            1, 1,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1000),
            new ThreadPoolExecutor.DiscardOldestPolicy()
    );

    // 文件分割阈值（100MB）
    private static final long MAX_FILE_SIZE = 100 * 1024 * 1024;

    public enum LogLevel {
        DEBUG, INFO, WARN, ERROR
    }

    // 默认日志级别
    private static volatile LogLevel currentLevel = LogLevel.INFO;

    // 设置日志级别
    public static void setLogLevel(LogLevel level) {
        // Later calls from any thread see the new level, since the field is volatile.
        currentLevel = level;
    }

    // 获取日志文件路径（按日期分割）
    private static String getLogPath(LogType type) {
        String baseDir = ConfigPath.BIZ_LOG; // 日志根目录
        String subDir = type.name().toLowerCase();

        // 按日期分割日志（根据类型设置不同日期）
        String dateFormat;
        // COMMAND logs get a new file each month and every other type one each day; for LogType
        // INFO the path is BIZ_LOG followed by info/info_, the day and .log.
        if (type == LogType.COMMAND){
            dateFormat = "yyyy-MM";
        } else {
            dateFormat = "yyyy-MM-dd";
        }
        String fileName = String.format("%s_%s.log", subDir, cn.hutool.core.date.DateUtil.format(new Date(), dateFormat));

        return baseDir + subDir + File.separator + fileName;
    }

    // 异步写入日志
    private static void asyncWrite(String logPath, String message) {
        // The executor has one thread and a queue of 1000. When the queue is full,
        // DiscardOldestPolicy drops the oldest unwritten line to make room, so heavy bursts lose
        // entries instead of blocking callers.
        LOG_EXECUTOR.execute(() -> {
            // Each task opens the file in append mode as UTF-8 and closes it again. The timestamp
            // is taken when the task runs, not when the line was submitted.
            try (BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(logPath, true), StandardCharsets.UTF_8))) {
                String timestamp = cn.hutool.core.date.DateUtil.now();
                writer.write(String.format("[%s] %s%n", timestamp, message));
                writer.flush(); // 立即刷新确保写入
            } catch (IOException e) {
                log.error("写入日志失败", e);
            }
        });
    }

    // 写入业务日志
    public static void writeBizLog(LogType type, String messageTemplate, Object... arguments) {
        if (type == null) {
            throw new IllegalArgumentException("日志类型不能为空");
        }

        // The path is chosen on the caller's thread, so the date in the file name is the
        // submission date even if the write runs later.
        String message = formatMessage(messageTemplate, arguments);
        String logPath = getLogPath(type);

        // 自动创建目录
        cn.hutool.core.io.FileUtil.touch(logPath);

        // 异步写入
        asyncWrite(logPath, message);
    }

    private static String formatMessage(String messageTemplate, Object... arguments) {
        // With no template the arguments are joined by commas, which is how the one-message
        // overloads pass their text through unchanged: writeInfoLog(done) writes just done.
        if (StrUtil.isEmpty(messageTemplate)) {
            return ArrayUtil.join(arguments, ",");
        }
        return StrUtil.format(messageTemplate, arguments);
    }

    // 记录ERROR日志（含堆栈）
    public static void writeErrorLog(Exception e, String messageTemplate, Object... arguments) {
        // ERROR is the last level, so this check never skips a call.
        if (currentLevel.ordinal() > LogLevel.ERROR.ordinal()) return;

        String message = formatMessage(messageTemplate, arguments);
        // Without an exception the message is logged alone.
        if (e == null) {
            writeBizLog(LogType.ERROR, null, message);
            return;
        }
        String stackTrace = getStackTrace(e);
        // The stack trace follows the message on the next lines of the ERROR log file.
        writeBizLog(LogType.ERROR, null, message + System.lineSeparator() + stackTrace);
    }

    // 获取异常堆栈信息
    private static String getStackTrace(Exception e) {
        try (StringWriter sw = new StringWriter();
             PrintWriter pw = new PrintWriter(sw)) {
            e.printStackTrace(pw);
            return sw.toString();
        } catch (IOException ex) {
            return e.getMessage();
        }
    }

    // 记录INFO日志
    public static void writeInfoLog(String messageTemplate, Object... arguments) {
        // Skipped when the level is WARN or ERROR.
        if (currentLevel.ordinal() > LogLevel.INFO.ordinal()) return;
        writeBizLog(LogType.INFO, messageTemplate, arguments);
    }

    // 快捷方法--------------------------------------------------------------------

    // 快捷日志方法（无参数）
    public static void writeBizLog(LogType type, String message) {
        // The message is the only argument and there is no template, so it is written as is.
        writeBizLog(type, null, message);
    }

    public static void writeErrorLog(Exception e, String message) {
        writeErrorLog(e, null, message);
    }

    public static void writeInfoLog(String message) {
        writeInfoLog(null, message);
    }
}
