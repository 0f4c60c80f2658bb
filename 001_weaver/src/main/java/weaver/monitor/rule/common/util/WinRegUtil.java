/*
 * Reads and writes Windows registry values by building reg.exe commands and running them through
 * UtilShell with administrator rights and a 60-second limit. Every argument is placed inside
 * double quotes after checkArg has vetted it. queryV takes the value from the first typed line of
 * the reg query output, queryVLine splits that value on the literal \0 separator, and
 * modifyMultiValue writes a list joined with that same separator.
 */
package weaver.monitor.rule.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.util.UtilShell;

/**
 * @description: 针对window注册表项的处理工具类
 */
public class WinRegUtil {

    private final static String REG_QUERY_ALL = "reg query \"%s\"";
    private final static String REG_QUERY_V = REG_QUERY_ALL + " /v \"%s\"";

    private final static String REG_ADD_V_REG_MULTI_SZ = "reg add \"%s\" /v \"%s\" /t REG_MULTI_SZ /d \"%s\" /f";

    /**
     * 命令参数均放在双引号内，不允许其中出现双引号或换行
     */
    private static String checkArg(String arg) {
        // A quote would end the quoted argument early, and a line break would split the command. A
        // null argument passes through and is formatted as the text "null".
        if (arg != null && (arg.indexOf('"') >= 0 || arg.indexOf('\r') >= 0 || arg.indexOf('\n') >= 0)) {
            throw new IllegalArgumentException("Unsupported character in registry argument");
        }
        return arg;
    }


    /**
     * @description 命令查询注册表中的键名称，并获取到其值
     * @param regPath 注册表路径
     * @param key 键名称
     */
    public static String queryV(String regPath, String key) {
        // Checks both arguments before formatting, so an unsupported character throws
        // IllegalArgumentException before any command runs.
        String cmd = String.format(REG_QUERY_V, checkArg(regPath), checkArg(key));
        String output = UtilShell.getInstance().doWindowsCmdByAdmin(cmd, "\n", 60000L, "reg_query");
        if (output == null) {
            return null;
        }

        // Only lines naming a value type such as REG_SZ are kept, which drops the key-path header
        // and blank lines.
        List<String> lines = new ArrayList<>(Arrays.asList(output.split("\\n")))
                .stream().filter(s -> s.contains("REG_")).collect(Collectors.toList());
        // 只取第一条包含值类型的行
        if (!lines.isEmpty()) {
            // 使用多个匹配空格进行拆分，剩得三部分：键名、值类型（如REG_SZ）、具体的值
            String[] parts = lines.get(0).trim().split("\\s{2,}", 3);
            // For example, "    url    REG_MULTI_SZ    a\0b" trims and splits into url,
            // REG_MULTI_SZ and "a\0b". A two-part line means the value is empty and gives "". No
            // typed line gives null.
            if (parts.length >= 3) {
                return parts[2];
            } else if (parts.length == 2) {
                return "";
            }
        }
        return null;
    }

    /**
     * @description 命令查询注册表中的键名称，并获取到其值，带有\0分割符号则会转换成多行
     * @param regPath 注册表路径
     * @param key 键名称
     */
    public static List<String> queryVLine(String regPath, String key) {
        String cmdRs = queryV(regPath, key);
        if (org.apache.commons.lang3.StringUtils.isBlank(cmdRs)) {
            return new ArrayList<>();
        }
        // The regex matches the two characters backslash and zero as written in the reg output, so
        // "a\0b" becomes [a, b].
        return new ArrayList<>(Arrays.asList(cmdRs.split("\\\\0")));
    }

    /**
     * @description 覆盖已有/添加键值
     * @param regPath 注册表路径
     * @param key 键名称
     * @param values 修改值，
     *               例如regPath为 HKEY_LOCAL_MACHINE\SOFTWARE\jsurvey，key为url，values为 ["jdbc:jtds:sqlserver://10.1.1.32:1433/jsurvey-tomcat8"]
     *               则最终执行命令为： reg add "HKEY_LOCAL_MACHINE\SOFTWARE\jsurvey" /v url /t REG_MULTI_SZ /d "jdbc:jtds:sqlserver://10.1.1.32:1433/jsurvey-tomcat8" /f
     */
    public static String modifyMultiValue(String regPath, String key, List<String> values) {
        // Every value is vetted because all of them end up inside the single quoted /d argument.
        for (String value : values) {
            checkArg(value);
        }
        // The values are joined with the literal text \0, which is the separator reg add reads for
        // REG_MULTI_SZ. The /f flag overwrites an existing value without a prompt.
        String cmd = String.format(REG_ADD_V_REG_MULTI_SZ, checkArg(regPath), checkArg(key), String.join("\\0",values));
        return UtilShell.getInstance().doWindowsCmdByAdmin(cmd, "\n", 60000L, "reg_add");
    }
}
