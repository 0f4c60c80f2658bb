package weaver.monitor.robot.server.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.robot.core.util.FileUtil;

public class MonitorConfigUtils {
    /**
     * configMatch is a regular expression; each line contributes its first whole match, and lines
     * without a match add nothing.
     */
    public static List<String> getMonitorConfigValue(String configMatch ,String filePath) {
        List<String> result = new ArrayList<>();
        File configFileEntity = new File(filePath);
        List<String> lines = FileUtil.getLineContend(configFileEntity, null);
        for (String line:lines){
            String rs = matchingToString(line, configMatch);
            if (rs != null){
                result.add(rs);
            }
        }
        return result;
    }

    /**
     * oldValue is a plain prefix, not a pattern: every line starting with it is replaced whole by
     * newValue. If no line matches, newValue is appended after a blank line. The file is rewritten
     * with "\n" line endings; the result is false only on an IOException.
     */
    public static Boolean updateMonitorConfigValue(String oldValue, String newValue, String filePath) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                boolean javaHomeExists = false;
                try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith(oldValue)){
                            javaHomeExists = true;
                            line = newValue;
                        }
                        stringBuilder.append(line).append("\n");
                    }
                }
                // 如果上述循环后没有找到以 oldValue 开头的行并进行修改，则将新值添加到文件末尾
                if (!javaHomeExists) {
                    stringBuilder.append("\n").append(newValue).append("\n");
                }
                try (FileWriter writer = new FileWriter(filePath)) {
                    writer.write(stringBuilder.toString());
                }
                System.out.println("成功修改"+newValue);
                return true;
            } catch (IOException e) {
                System.out.println("修改失败：" + e.getMessage());
            }
        return false;
    }

    private static String matchingToString(String toBeMatched, String verifyRegular){
        Pattern p = Pattern.compile(verifyRegular);
        Matcher m = p.matcher(toBeMatched);
        if(!m.find()){
            return null;
        }
        return m.group();
    }
}
