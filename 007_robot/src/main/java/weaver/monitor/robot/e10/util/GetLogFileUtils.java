package weaver.monitor.robot.e10.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cuts the lines of a log between two times ("yyyy-MM-dd HH:mm:ss") for the log download. A line
 * is dated by the first "yyyy-MM-dd HH:mm:ss" (or with '/' or 'T') near its start; lines without a
 * date (stack traces, continuations) belong to the dated line before them.
 */
public class GetLogFileUtils {

    private static final Pattern LINE_TIME = Pattern.compile("(\\d{4})[-/](\\d{2})[-/](\\d{2})[ T](\\d{2}):(\\d{2}):(\\d{2})");
    /** How far into a line its date is looked for. */
    private static final int TIME_SEARCH_CHARS = 64;

    private GetLogFileUtils() {
    }

    /**
     * Byte offset of the first dated line (containing key, when key is not empty) whose time lies
     * within [startStr, endStr]; -1 when there is none or a bound doesn't parse.
     */
    public static Long getIndexFindTime(String startStr, String endStr, File file, String key) throws IOException {
        Date start = parse(startStr);
        Date end = parse(endStr);
        if (start == null || end == null) {
            return -1L;
        }
        try (LineReader reader = new LineReader(Files.newInputStream(file.toPath()), 0L)) {
            byte[] line;
            long offset = reader.position();
            while ((line = reader.readLine()) != null) {
                Date time = lineTime(line);
                if (time != null && !time.before(start) && (key == null || key.isEmpty() || text(line).contains(key))) {
                    return time.after(end) ? -1L : offset;
                }
                offset = reader.position();
            }
        }
        return -1L;
    }

    /**
     * Writes the lines from byte offset startIndex up to the first dated line after endStr to out;
     * dated lines before startStr are skipped with their undated continuation lines.
     */
    public static void getIndexListByKeys(Long startIndex, String endStr, File file, OutputStream out, String startStr) throws IOException {
        Date start = parse(startStr);
        Date end = parse(endStr);
        try (LineReader reader = new LineReader(Files.newInputStream(file.toPath()), startIndex == null ? 0L : startIndex)) {
            byte[] line;
            boolean keep = true;
            while ((line = reader.readLine()) != null) {
                Date time = lineTime(line);
                if (time != null) {
                    if (end != null && time.after(end)) {
                        break;
                    }
                    keep = start == null || !time.before(start);
                }
                if (keep) {
                    out.write(line);
                    out.write('\n');
                }
            }
        }
        out.flush();
    }

    private static Date parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static String text(byte[] line) {
        return new String(line, StandardCharsets.UTF_8);
    }

    private static Date lineTime(byte[] line) {
        String head = new String(line, 0, Math.min(line.length, TIME_SEARCH_CHARS), StandardCharsets.ISO_8859_1);
        Matcher m = LINE_TIME.matcher(head);
        if (!m.find()) {
            return null;
        }
        return parse(m.group(1) + "-" + m.group(2) + "-" + m.group(3) + " " + m.group(4) + ":" + m.group(5) + ":" + m.group(6));
    }

    /** Reads raw lines (without \n or \r\n) and counts the bytes read. */
    private static final class LineReader implements AutoCloseable {
        private final InputStream in;
        private long position;

        LineReader(InputStream raw, long skip) throws IOException {
            this.in = new BufferedInputStream(raw, 64 * 1024);
            long left = skip;
            while (left > 0) {
                long skipped = in.skip(left);
                if (skipped <= 0) {
                    break;
                }
                left -= skipped;
            }
            this.position = skip - left;
        }

        long position() {
            return position;
        }

        byte[] readLine() throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(256);
            int b;
            boolean any = false;
            while ((b = in.read()) != -1) {
                any = true;
                position++;
                if (b == '\n') {
                    break;
                }
                buf.write(b);
            }
            if (!any) {
                return null;
            }
            byte[] line = buf.toByteArray();
            if (line.length > 0 && line[line.length - 1] == '\r') {
                byte[] trimmed = new byte[line.length - 1];
                System.arraycopy(line, 0, trimmed, 0, trimmed.length);
                return trimmed;
            }
            return line;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
