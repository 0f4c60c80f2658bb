package weaver.monitor.dbmanager.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * 日期校验工具类，用于识别以日期命名的备份目录
 */
public class DateValidator {
    private static final DateTimeFormatter[] FORMATS = {
            DateTimeFormatter.ofPattern("uuuu-MM-dd"),
            DateTimeFormatter.ofPattern("uuuuMMdd")
    };

    /**
     * 名称是否为合法日期（yyyy-MM-dd 或 yyyyMMdd），如 2024-02-30 不合法
     */
    public static boolean isValidDate(String name) {
        if (name == null) {
            return false;
        }
        for (DateTimeFormatter format : FORMATS) {
            try {
                LocalDate.parse(name, format.withResolverStyle(java.time.format.ResolverStyle.STRICT));
                return true;
            } catch (DateTimeParseException ignored) {
            }
        }
        return false;
    }
}
