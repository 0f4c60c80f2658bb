/*
 * String helpers for blank checks, zero padding, lenient parsing and marking regex matches with
 * the "<separator>" marker so the text can be split after them.
 */
package weaver.monitor.robot.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StringUtil {

    private static final Logger logger = LogManager.getLogger(StringUtil.class);

    public static String SEPARATOR = "<separator>";

    public static final boolean isEmpty(String value) {

        // null, whitespace-only text and the word null in any case all count as empty, so "  NULL
        // " is empty.
        return value == null || "".equals(value.trim())|| "null".equals(value.trim().toLowerCase());

    }

    /**
     * 工具方法，用于判断字符串是否不为null和空，若为null或空则返回false
     */
    public static boolean isNotEmpty(String content) {
        return !isEmpty(content);
    }

    public static final boolean hasText(String value) {

        return !isEmpty(value) && !"null".equalsIgnoreCase(value);

    }

    public static final String polishZero(int sourceDate, int formatLength) {

        // polishZero(7, 3) gives "007", and longer numbers are not cut, so polishZero(1234, 2)
        // gives "1234".
        return String.format("%0" + formatLength + "d", sourceDate);

    }

    public static final int toInt(String str) {

        try {

            return Integer.parseInt(str);

        } catch (Exception e) {

            // Any failure, including null, "12a" or a value beyond int range, returns 0.
            return 0;

        }

    }

    public static final String addSeparator(String... contents) {

        StringBuffer stringBuffer = new StringBuffer();

        // Keeps only pieces with text and ends each with the marker, so ("a", null, "b") gives
        // "a<separator>b<separator>".
        for (String content : contents) {

            if (hasText(content)) {

                stringBuffer.append(content).append(SEPARATOR);

            }

        }

        return stringBuffer.toString();

    }

    public static String[] splitReg(String content, String reg) {

        // Example: splitReg("a1b2", "\\d") marks the text as "a1<separator>b2<separator>" and
        // splits it to ["a1", "b2"], since split drops the trailing empty piece.
        String parsedContent = addSeparatorAtReg(content, reg);

        String[] contents = parsedContent.split(SEPARATOR);

        return contents;

    }

    public static String addSeparatorAtReg(String content, String reg) {

        Pattern pattern = Pattern.compile(reg);

        Matcher matcher = pattern.matcher(content);

        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {

            String hitText = content.substring(matcher.start(), matcher.end());

            String replaceText = String.format("%s%s", hitText, SEPARATOR);

            // quoteReplacement keeps any $ or \ in the matched text literal.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replaceText));

        }

        return sb.toString();

    }

    /**
     * 当字符串是null时打空
     */
    public static String null2String(final String s) {
        return s == null ? "" : s;
    }

}
