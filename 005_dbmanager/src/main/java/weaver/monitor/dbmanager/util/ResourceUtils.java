/*
 * Reads classpath resources through this class's class loader as a raw stream, as Properties, or
 * as one UTF-8 string. Both loading methods turn a missing resource, seen as a null stream, into
 * FileNotFoundException. They close the stream with try-with-resources.
 */
package weaver.monitor.dbmanager.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.stream.Collectors;

public class ResourceUtils {

    /**
     * 加载 properties 文件
     */
    public static Properties loadProperties(String path) throws IOException {
        Properties props = new Properties();
        try (InputStream is = getResourceAsStream(path)) {
            if (is == null) {
                throw new FileNotFoundException("资源文件未找到: " + path);
            }
            // Properties.load on a stream decodes ISO-8859-1 with escapes, not UTF-8 as
            // readTextFile does.
            props.load(is);
        }
        return props;
    }

    /**
     * 获取资源作为流
     */
    public static InputStream getResourceAsStream(String path) {
        // Gives null when nothing is found. Class-loader paths start at the classpath root and
        // take no leading slash.
        return ResourceUtils.class.getClassLoader().getResourceAsStream(path);
    }

    /**
     * 读取文本文件内容
     */
    public static String readTextFile(String path) throws IOException {
        try (InputStream is = getResourceAsStream(path)) {
            if (is == null) {
                throw new FileNotFoundException("资源文件未找到: " + path);
            }
            try (BufferedReader reader = new BufferedReader(
                     new InputStreamReader(is, StandardCharsets.UTF_8))) {
                // Line terminators of any kind are dropped and rejoined with "\n", with none after
                // the last line, e.g. "a\r\nb\n" becomes "a\nb".
                return reader.lines().collect(Collectors.joining("\n"));
            }
        }
    }

}
