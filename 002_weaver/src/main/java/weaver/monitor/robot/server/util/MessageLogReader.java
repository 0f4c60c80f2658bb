package weaver.monitor.robot.server.util;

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
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class MessageLogReader {

    /**
     * Matches "messages" and rotated "messages-yyyyMMdd", each optionally gzipped; group 2 holds
     * the eight date digits.
     */
    private static final Pattern LOG_FILE_PATTERN = Pattern.compile("^messages(-(\\d{8}))?(\\.gz)?$");
    private static final SimpleDateFormat FILENAME_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("MMM d HH:mm:ss yyyy", Locale.ENGLISH);
    /**
     * Syslog lines begin "Mmm d HH:mm:ss host"; since the line carries no year, one is inferred.
     */
    private static final Pattern LOG_LINE_PATTERN = Pattern.compile("^([A-Za-z]{3}\\s+\\d{1,2}\\s\\d{2}:\\d{2}:\\d{2})\\s+\\S+"); // 匹配行首时间

    /**
     * Always reads from /var/log.
     */
    public static List<String> readLines(Date start, Date end) throws Exception {
        return readLogsFromDirectory("/var/log", start, end);
    }

    public static String read(Date start, Date end) throws Exception {
        return String.join("\n", readLines(start, end));
    }


    public static List<String> readLogsFromDirectory(String dirPath, Date start, Date end)
            throws IOException, ParseException {
        List<String> allLogs = new ArrayList<>();
        File dir = new File(dirPath);

        // 获取所有匹配日志文件
        File[] files = dir.listFiles((d, name) -> LOG_FILE_PATTERN.matcher(name).matches());
        if (files == null) {
            return allLogs;
        }

        // 按文件日期排序
        Arrays.sort(files, Comparator.comparingLong(f -> {
            try {
                return parseFileDate(f.getName()).getTime();
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }));

        // 遍历文件并筛选时间范围
        for (File file : files) {
            if (isFileRelevant(file.getName(), start, end)) {
                System.out.println("读取文件: " + file.getName());
                List<String> logs = readLogsFromFile(file, start, end);
                allLogs.addAll(logs);
            }
        }

        return allLogs;
    }

    private static synchronized boolean isFileRelevant(String fileName, Date start, Date end) throws ParseException {
        Matcher matcher = LOG_FILE_PATTERN.matcher(fileName);
        if (!matcher.find()) return false;

        String dateStr = matcher.group(2);
        if (dateStr == null) return true; // 当前日志文件始终相关

        Date fileDate = FILENAME_DATE_FORMAT.parse(dateStr);
        Calendar cal = Calendar.getInstance();
        cal.setTime(fileDate);
        cal.add(Calendar.DATE, 1); // 文件日期的次日
        Date fileEndDate = cal.getTime();
        // A dated file holds entries written up to the next midnight after its date, including
        // preceding days; it is read when those entries may reach the range from start to end.
        return fileEndDate.after(start);
    }

    private static List<String> readLogsFromFile(File file, Date start, Date end)
            throws IOException {
        List<String> logs = new ArrayList<>();
        InputStream is = new FileInputStream(file);

        // 处理压缩文件
        if (file.getName().endsWith(".gz")) {
            try {
                is = new GZIPInputStream(is);
            } catch (IOException e) {
                is.close();
                throw e;
            }
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    Date logTime = parseLogTimestamp(line);
                    // The range is inclusive at both ends; lines without a leading timestamp are
                    // dropped.
                    if (logTime != null && !logTime.before(start) && !logTime.after(end)) {
                        logs.add(line);
                    }
                } catch (ParseException e) {
                    // 忽略无法解析时间的行
                    System.err.println("忽略无法解析的行: " + line);
                }
            }
        }
        return logs;
    }

    private static synchronized Date parseLogTimestamp(String logLine) throws ParseException {
        Matcher matcher = LOG_LINE_PATTERN.matcher(logLine);
        if (matcher.find()) {
            String timestampStr = matcher.group(1);
            // 推断年份（可能跨年）
            String inferredYear = inferYearForLog(timestampStr);
            return TIMESTAMP_FORMAT.parse(timestampStr + " " + inferredYear);
        }
        return null;
    }

    private static synchronized String inferYearForLog(String timestampStr) {
        // 简单推断逻辑：如果按当前年份解析出的日期在未来，则认为是上一年的日志
        try {
            String[] parts = timestampStr.split("\\s+");
            String monthStr = parts[0];
            int day = Integer.parseInt(parts[1]);

            Calendar now = Calendar.getInstance();
            int currentYear = now.get(Calendar.YEAR);
            Calendar logDate = Calendar.getInstance();
            logDate.setTime(TIMESTAMP_FORMAT.parse(monthStr + " " + day + " 00:00:00 " + currentYear));

            // 如果解析后的日期在未来，则使用前一年
            if (logDate.after(now)) {
                return String.valueOf(currentYear - 1);
            }
            return String.valueOf(currentYear);
        } catch (Exception e) {
            // 推断失败回退到当前年
            return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        }
    }

    private static synchronized Date parseFileDate(String fileName) throws ParseException {
        Matcher matcher = LOG_FILE_PATTERN.matcher(fileName);
        if (matcher.find() && matcher.group(2) != null) {
            return FILENAME_DATE_FORMAT.parse(matcher.group(2));
        }
        return new Date(Long.MAX_VALUE); // 当前日志文件返回最晚时间
    }

}
