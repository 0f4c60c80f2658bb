/*
 * Stateless converters for inspection text. They split delimited text into a map or list, pull
 * -Xms/-Xmx pairs out of a command line, and turn a Linux permission string into a three-digit
 * number.
 */
package weaver.monitor.rule.common.serviceInspection.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 稳定性常用数据转换方法
 */
public class DataConvertUtil {
    /**
     * 将字符串转换为Map
     *
     * @param input          输入字符串，例如 "jdbc_url=jdbc:postgresql://203.0.113.10:5432/cs"
     * @param pairDelimiter  键值对之间的分隔符，例如 "\n"
     * @param keyValueDelimiter 键和值之间的分隔符，例如 "="
     * @return Map<String, String> 转换后的Map
     */
    public static Map<String, String> stringToMap(String input, String pairDelimiter, String keyValueDelimiter) {
        Map<String, String> map = new HashMap<>();
        String[] pairs = input.split(pairDelimiter);
        for (String pair : pairs) {
            // Both delimiters are regular expressions for String.split, and the limit of 2 keeps
            // later delimiters inside the value, so a=b=c gives key a with value b=c. Pairs
            // without the delimiter are dropped, values are trimmed but keys are not, and a
            // repeated key keeps its last value.
            String[] keyValue = pair.split(keyValueDelimiter, 2);
            if (keyValue.length == 2) {
                map.put(keyValue[0], keyValue[1].trim());
            }
        }
        return map;
    }

    public static List<String> stringToList(String input, String pairDelimiter) {
        List<String> list = new ArrayList<>();
        // The result is copied into an ArrayList so callers may add or remove entries.
        list.addAll(Arrays.asList(input.split(pairDelimiter)));
        return list;
    }

    /**
     * 使用正则表达式匹配
     * @param text
     * @return
     */
    public static String regexGetItem(String text) {
        StringBuffer sb = new StringBuffer();
        // Matches only an -Xms directly followed by -Xmx, both in m units. -Xms512m -Xmx1024m
        // gives -Xms512m -Xmx1024m&, and no match gives an empty string.
        Pattern pattern = Pattern.compile("-Xms\\d+m\\s*-Xmx\\d+m");
        Matcher matcher = pattern.matcher(text);

        while(matcher.find()) {
            sb.append(matcher.group());
            sb.append("&");
        }
        return sb.toString();
    }

    /**
     * 将linux下字符串权限格式转换为数字型格式
     * 将类似 "drwxrwxr-x" 的权限字符串转换为数字格式
     * @param permStr 权限字符串，如"drwxrwxr-x"
     * @return 数字格式的权限，如775
     */
    public static int convertPermissionStringToNumber(String permStr) {
        // The leading file-type character is dropped first, so the input must be ten characters
        // long. drwxrwxr-x becomes rwxrwxr-x, whose three groups add up to 7, 7 and 5, giving 775.
        permStr= permStr.substring(1);
        // 权限字符串长度必须为9
        if (permStr == null || permStr.length() != 9) {
            throw new IllegalArgumentException("权限字符串长度必须为9个字符");
        }

        int ownerPerm = 0;
        int groupPerm = 0;
        int othersPerm = 0;

        // 检查所有者权限
        if (permStr.charAt(0) == 'r') ownerPerm += 4;  // 读权限
        if (permStr.charAt(1) == 'w') ownerPerm += 2;  // 写权限
        if (permStr.charAt(2) == 'x') ownerPerm += 1;  // 执行权限

        // 检查组权限
        if (permStr.charAt(3) == 'r') groupPerm += 4;  // 读权限
        if (permStr.charAt(4) == 'w') groupPerm += 2;  // 写权限
        if (permStr.charAt(5) == 'x') groupPerm += 1;  // 执行权限

        // 检查其他用户权限
        if (permStr.charAt(6) == 'r') othersPerm += 4; // 读权限
        if (permStr.charAt(7) == 'w') othersPerm += 2; // 写权限
        if (permStr.charAt(8) == 'x') othersPerm += 1; // 执行权限

        // 将三组权限值组合为一个三位数字
        int permNum = (ownerPerm * 100) + (groupPerm * 10) + (othersPerm);

        return permNum;
    }


}
