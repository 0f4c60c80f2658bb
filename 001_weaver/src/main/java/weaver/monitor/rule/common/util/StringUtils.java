package weaver.monitor.rule.common.util;

import java.security.SecureRandom;
import java.util.regex.Pattern;

/**
 * commons-lang3 StringUtils, plus the random and wildcard helpers of the platform.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * length random lower-case letters and digits.
     */
    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Whether name matches pattern, where * stands for any run of characters and ? for one.
     */
    public static boolean isMatch(String name, String pattern) {
        if (name == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return name.matches(regex.toString());
    }
}
