/*
 * Collects syslog lines from a machine's messages files that fall between two dates. On the master
 * monitor it scans /var/log itself. Files named messages, messages-yyyyMMdd and their .gz forms
 * are sorted oldest first, and archives that end before start are skipped. Each line's leading
 * timestamp, which has no year, gets an inferred year and is kept when it lies within both bounds.
 * Other machines are asked over HTTP and return the joined text. The shared date formatters are
 * used only inside static synchronized methods, which share the class lock.
 */
package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;

public class MessageLogReader {

    private static Logger logger = weaver.monitor.log.LoggerUtil.createNewTypeLog(LoggerType.WARN_LOGGER);

    /**
     * Group 2 holds the eight-digit archive date and is null for the current messages file. The
     * optional .gz suffix covers compressed archives.
     */
    private static final Pattern LOG_FILE_PATTERN = Pattern.compile("^messages(-(\\d{8}))?(\\.gz)?$");
    private static final SimpleDateFormat FILENAME_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    /**
     * The code appends the year because syslog timestamps lack one. The English locale lets month
     * abbreviations parse whatever the default locale is.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("MMM d HH:mm:ss yyyy", Locale.ENGLISH);
    /**
     * Matches a leading month abbreviation, a day padded with spaces, and a time, followed by a
     * host token; group 1 is the timestamp.
     */
    private static final Pattern LOG_LINE_PATTERN = Pattern.compile(
        "^([A-Za-z]{3}\\s+\\d{1,2}\\s\\d{2}:\\d{2}:\\d{2})\\s+\\S+");

    public static List<String> readLines(Date start, Date end, String machineId) throws Exception {
        // The whole text becomes one list element, so when read returns null the list holds one
        // null.
        return new ArrayList<String>(Collections.singletonList(MessageLogReader.read(start, end, machineId)));
    }

    public static String read(Date start, Date end, String machineId) throws Exception {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        // Local lines are joined with newlines so that both branches return a single string.
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            // 本机
            return String.join("\n", MessageLogReader.readLogsFromDirectory("/var/log", start, end));
        } else {
            // 发送http到客户机读取
            Map<String, Object> requestParams = new HashMap<>();
            requestParams.put("start", cn.hutool.core.date.DateUtil.formatDateTime(start));
            requestParams.put("end", cn.hutool.core.date.DateUtil.formatDateTime(end));
            // Start and end are sent as formatted date-time strings to the messageLogReader action
            // of the robot server.
            String response = HttpClient.doPostSecurityByIp("messageLogReader",
                    "e-monitor-robot-server", machineInfo.getIp(), requestParams, 600000, 5000);
            if (org.apache.commons.lang3.StringUtils.isEmpty(response)) {
                // 通信失败
                logger.error(machineInfo.getIp()+"代理失联", new RuntimeException());
            } else {
                JSONObject jsonObject = JSON.parseObject(response);
                // Status 0 means the agent failed; otherwise a non-blank data string is the
                // result. Every failure path is logged and falls through to null.
                int status = jsonObject.getInteger("status");
                if (status == 0) {
                    // 远程调用失败
                    logger.error(machineInfo.getIp()+"代理异常", new RuntimeException());
                } else {
                    String robotResult = jsonObject.getString("data");
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(robotResult)) {
                        return robotResult;
                    }
                }
            }
        }
        return null;
    }

    public static List<String> readLogsFromDirectory(String dirPath, Date start, Date end) throws IOException, ParseException {
        List<String> allLogs = new ArrayList<>();
        File dir = new File(dirPath);

        // 获取所有相关文件（带日期的归档文件 + 当前日志文件）
        File[] files = dir.listFiles((d, name) -> LOG_FILE_PATTERN.matcher(name).matches());
        // listFiles returns null when the directory is missing or unreadable, which gives an empty
        // result.
        if (files == null) return allLogs;

        // 按文件日期从旧到新排序
        Arrays.sort(files, Comparator.comparingLong(f -> {
            try {
                return parseFileDate(f.getName()).getTime();
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }));

        for (File file : files) {
            // 检查文件是否可能包含目标时间段
            if (isFileRelevant(file.getName(), start, end)) {
                System.out.println("读取文件: " + file.getName());
                List<String> logs = readLogsFromFile(file, start, end);
                allLogs.addAll(logs);
            }
        }
        return allLogs;
    }

    // 判断文件是否可能包含目标时间段数据
    private static synchronized boolean isFileRelevant(String fileName, Date start, Date end) throws ParseException {
        Matcher matcher = LOG_FILE_PATTERN.matcher(fileName);
        if (!matcher.find()) return false;

        String dateStr = matcher.group(2); // 提取YYYYMMDD部分
        if (dateStr == null) return true;   // 当前文件总是相关

        // The end bound is not used here. An archive ending after start is read even if it begins
        // after end, and readLogsFromFile then filters each line by both bounds.
        Date fileDate = FILENAME_DATE_FORMAT.parse(dateStr);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fileDate);
        // An archive holds lines written up to midnight after its date, possibly spanning several
        // earlier days. It is read when that end falls after start.
        calendar.add(Calendar.DATE, 1); // 文件日期+1天作为结束时间
        Date fileEndDate = calendar.getTime();

        // 文件时间段与目标时间段是否有重叠
        return fileEndDate.after(start);
    }

    // 从文件中提取目标时间段的日志
    private static List<String> readLogsFromFile(File file, Date start, Date end) throws IOException {
        List<String> logs = new ArrayList<>();
        InputStream input = new FileInputStream(file);

        // 处理gzip压缩文件
        if (file.getName().endsWith(".gz")) {
            try {
                // If the gzip header cannot be read, the raw stream is closed before the error
                // propagates, since the try-with-resources below does not own it yet.
                input = new GZIPInputStream(input);
            } catch (IOException e) {
                input.close();
                throw e;
            }
        }

        // Lines are decoded with the platform default charset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    Date logTime = parseLogTimestamp(line);
                    // Both bounds are inclusive. Lines without a matching timestamp give null and
                    // are skipped with no message.
                    if (logTime != null
                            && !logTime.before(start)
                            && !logTime.after(end)) {
                        logs.add(line);
                    }
                } catch (ParseException e) {
                    // 忽略无法解析的行（可能是非日志内容）
                    System.err.println("忽略无法解析的行: " + line);
                }
            }
        }
        return logs;
    }

    // 解析日志行的时间戳
    private static synchronized Date parseLogTimestamp(String logLine) throws ParseException {
        Matcher matcher = LOG_LINE_PATTERN.matcher(logLine);
        // The pattern is anchored with ^, so only lines that begin with a timestamp count.
        if (matcher.find()) {
            String timestampStr = matcher.group(1);
            // 推断日志所属年份
            String inferredYear = inferYearForLog(timestampStr);
            return TIMESTAMP_FORMAT.parse(timestampStr + " " + inferredYear);
        }
        return null;
    }

    // 根据时间戳推断年份（处理跨年边界）
    private static synchronized String inferYearForLog(String timestampStr) {
        // Any failure here, such as a day that is not a number, falls back to the current year.
        try {
            String[] parts = timestampStr.split("\\s+");
            String monthStr = parts[0];
            int day = Integer.parseInt(parts[1]);

            // 当前系统年份
            Calendar now = Calendar.getInstance();
            int currentYear = now.get(Calendar.YEAR);

            // 尝试以当前年份解析
            Calendar logDate = Calendar.getInstance();
            // The line's month and day at midnight in the current year are compared with now. A
            // December line read in January would land in the future, so it takes the previous
            // year.
            logDate.setTime(TIMESTAMP_FORMAT.parse(monthStr + " " + day + " 00:00:00 " + currentYear));

            // 如果日志日期晚于系统时间，则使用上一年
            if (logDate.after(now)) {
                return String.valueOf(currentYear - 1);
            }
            return String.valueOf(currentYear);
        } catch (Exception e) {
            // 默认使用当前年份
            return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        }
    }

    // 解析文件名中的日期
    private static synchronized Date parseFileDate(String fileName) throws ParseException {
        Matcher matcher = LOG_FILE_PATTERN.matcher(fileName);
        // find is enough here because the pattern is anchored at both ends.
        if (matcher.find() && matcher.group(2) != null) {
            return FILENAME_DATE_FORMAT.parse(matcher.group(2));
        }
        // The latest possible time for names without a date, so the current file sorts last.
        return new Date(Long.MAX_VALUE); // 返回最晚时间作为默认值
    }
}
