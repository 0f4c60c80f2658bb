/*
 * Reads and edits line-based monitor configuration files by path. getMonitorConfigValue runs a
 * regex over every line and collects the first match found on each line. updateMonitorConfigValue
 * rewrites the whole file, replacing each line that starts with a given prefix, or appending the
 * new line when no line does. The methods share no state, and each call opens the file again.
 */
package weaver.monitor.rule.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MonitorConfigUtils {
    /**
     * 获取监控配置文件值
     * @param configMatch 匹配用的正则
     * @param filePath 文件路径
     * @return 每行匹配到的内容
     */
    public static List<String> getMonitorConfigValue(String configMatch, String filePath){
        List<String> result = new ArrayList<>();
        File configFileEntity = new File(filePath);
        List<String> lines = FileUtil.getLineContend(configFileEntity, null);
        for (String line : lines) {
            // Only the first match on a line is kept, so a line with two matches adds one entry.
            // Lines without a match add nothing, so the list can be empty.
            String rs = matchingToString(line, configMatch);
            if(rs != null){
                result.add(rs);
            }
        }
        return result;
    }

    /**
     * 更新监控配置文件值
     * @param oldValue 需替换行的开头
     * @param newValue 新的行内容
     * @param filePath 文件路径
     * @return 是否修改成功
     */
    public static Boolean updateMonitorConfigValue(String oldValue,String newValue,String filePath){
        try{
            // 读取文件内容
            StringBuilder stringBuilder = new StringBuilder();
            String line = null;
            boolean javaHomeExists = false;
            try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
                while ((line = reader.readLine()) != null) {
                    // 检查是否以旧值开头
                    if (line.startsWith(oldValue)) {
                        // Every line that starts with oldValue is replaced, not only the first.
                        // For example, the prefix "JAVA_HOME=" turns both "JAVA_HOME=/a" and
                        // "JAVA_HOME=/b" into newValue. An empty oldValue matches every line.
                        javaHomeExists = true;
                        line = newValue; // 替换为新值
                    }
                    // Each line is joined again with "\n". So "\r\n" endings are written back as
                    // "\n", and a last line that had no line break gets one.
                    stringBuilder.append(line).append("\n");
                }
            }
            // When nothing matched, newValue is added at the end after one extra blank line. The
            // full text is built in memory before FileWriter truncates the file.
            if (!javaHomeExists){
                stringBuilder.append("\n").append(newValue).append("\n");
            }
            // 写入文件
            try (FileWriter writer = new FileWriter(filePath)) {
                writer.write(stringBuilder.toString());
            }
            System.out.println("成功修改" + newValue);
            return true;
        }catch (IOException e) {
            // An IOException from reading or writing is printed and becomes false; it is not
            // passed on to the caller.
            System.out.println("修改失败：" + e.getMessage());
            return false;
        }
    }


    private static String matchingToString(String toBeMatched, String verifyRegular) {
        // find() returns the first match anywhere in the line. For example, the regex \d+ applied
        // to "port=8080" gives "8080".
        Pattern p = Pattern.compile(verifyRegular);
        Matcher m = p.matcher(toBeMatched);
        if(!m.find()) {
            return null;
        }
        return m.group();
    }
}
