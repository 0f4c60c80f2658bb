package weaver.monitor.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Shared charset and date format of the platform server.
 */
public class Const {
    private Const() {
    }

    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    public static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * A SimpleDateFormat is not thread-safe; callers format on one thread at a time.
     */
    public static final DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT_PATTERN);
}
