package weaver.monitor.robot.upgrade.frontend.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串正则匹配工具
 */
public class StringUtil {
    /**
     * 获取第一个匹配的分组
     *
     * @param str
     * @param regex
     * @param groupsId 分组序号
     * @return
     */
    public static String getMatch(String str, String regex, int groupsId) {
        // CANON_EQ lets canonically equivalent Unicode forms match each other; the pattern is
        // compiled again on every call.
        Pattern pa = Pattern.compile(regex, Pattern.CANON_EQ);
        String result = null;
        Matcher ma = pa.matcher(str);
        if (ma.find()) {
            // groupsId 0 gives the whole match; an index above the pattern's group count throws
            // IndexOutOfBoundsException.
            result = ma.group(groupsId);
            return result;
        }
        return result;
    }
}
