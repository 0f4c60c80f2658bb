package weaver.monitor.rule.common.util;

import cn.hutool.core.io.FileUtil;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JdkPathExtractor {

    // Pattern captures the key (JAVA_HOME or JRE_HOME) and the rest of the line.
    // It also handles an optional `export` keyword.
    private static final Pattern JDK_PATH_PATTERN = Pattern.compile("^\\s*(?:export\\s+)?(JAVA_HOME|JRE_HOME)\\s*=\\s*(.*)");

    /**
     * Extracts the most suitable JDK/JRE path from a catalina.sh file content.
     * It uses a single-pass strategy to prioritize JAVA_HOME over JRE_HOME.
     *
     * @param catalinaContent The content of the catalina.sh file as a string.
     * @return An Optional containing the best found path, or an empty Optional if none is found.
     */
    public static Optional<String> extractJdkPath(String catalinaContent) {
        if (catalinaContent == null || catalinaContent.isEmpty()) {
            return Optional.empty();
        }

        String javaHome = null;
        String jreHome = null;

        // "\R" splits on any line break, so files with CRLF endings parse the same.
        String[] lines = catalinaContent.split("\\R");

        // Each key keeps its last valid assignment, and JAVA_HOME wins over JRE_HOME wherever each
        // appears. A value containing "$" or a backtick is skipped, so it never overrides an
        // earlier static value.
        for (String line : lines) {
            String trimmedLine = line.trim();
            if (trimmedLine.startsWith("#") || trimmedLine.isEmpty()) {
                continue;
            }

            Matcher matcher = JDK_PATH_PATTERN.matcher(trimmedLine);
            // The key must be followed by optional spaces and "=", so names like JAVA_HOME_OPTS do
            // not match. An assignment placed after other commands on the same line is not found.
            if (matcher.find()) {
                String key = matcher.group(1); // "JAVA_HOME" or "JRE_HOME"
                String rawValue = matcher.group(2);
                String cleanedPath = cleanupPath(rawValue);

                if (isValidStaticPath(cleanedPath)) {
                    if ("JAVA_HOME".equals(key)) {
                        javaHome = cleanedPath;
                    } else if ("JRE_HOME".equals(key)) {
                        jreHome = cleanedPath;
                    }
                }
            }
        }

        // Return the best found path, prioritizing JAVA_HOME
        if (javaHome != null && !javaHome.isEmpty()) {
            return Optional.of(javaHome);
        }
        if (jreHome != null && !jreHome.isEmpty()) {
            return Optional.of(jreHome);
        }

        return Optional.empty();
    }

    /**
     * A valid path is not null, not empty, starts with "/"
     * and does not contain dynamic expressions like $, `, or ${.
     */
    private static boolean isValidStaticPath(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        // Relative paths are rejected as well.
        return path.startsWith("/") && !path.contains("$") && !path.contains("`");
    }

    private static String cleanupPath(String rawPath) {
        if (rawPath == null) {
            return "";
        }
        // The value is cut at the first "#", even one inside quotes, and then one pair of matching
        // outer quotes is stripped. For example, export JAVA_HOME="/opt/jdk" # local gives
        // /opt/jdk. A lone quote becomes "".
        int commentIndex = rawPath.indexOf('#');
        String path = (commentIndex != -1) ? rawPath.substring(0, commentIndex) : rawPath;
        path = path.trim();
        if ((path.startsWith("\"") && path.endsWith("\"")) || (path.startsWith("'") && path.endsWith("'"))) {
            path = path.length() > 1 ? path.substring(1, path.length() - 1) : "";
        }
        return path;
    }

    public static void main(String[] args) {
        String content = FileUtil.readUtf8String("/Users/demo/Desktop/catalina.sh");

        Optional<String> extractedPath = extractJdkPath(content);
        if (extractedPath.isPresent()) {
            System.out.println("成功提取! JDK 路径是: " + extractedPath.get());
        } else {
            System.out.println("未找到有效的 JDK 路径。");
        }
    }
}
