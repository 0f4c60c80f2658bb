package weaver.monitor.rule.base.frontend.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串正则匹配工具
 */
public class StringUtil {

    /**
     * The group of the first match, or null when nothing matches.
     */
    public static String getMatch(String str, String regex, int groupsId) {
        Matcher matcher = Pattern.compile(regex, Pattern.CANON_EQ).matcher(str);
        return matcher.find() ? matcher.group(groupsId) : null;
    }

    /**
     * The group of every match, in order.
     */
    public static List<String> getMatchList(String str, String regex, int groupsId) {
        List<String> list = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex, Pattern.CANON_EQ).matcher(str);
        while (matcher.find()) {
            list.add(matcher.group(groupsId));
        }
        return list;
    }
}
