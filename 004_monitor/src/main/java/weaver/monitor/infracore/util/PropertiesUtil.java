/*
 * Reads, updates and deletes keys in a UTF-8 properties file on disk. update and delete each load
 * the whole file, change one key and write every key back, so comments and key order of the
 * original file are not kept. IO errors are printed and swallowed, so callers get an empty map or
 * a file they were not told failed to change.
 */
package weaver.monitor.infracore.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesUtil {

    public static Map<String, String> readPropertiesAll(String path) {
        Properties properties = new Properties();
		Map<String, String> map = new HashMap<String, String>();
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8);
			// 获取//读取
            properties.load(reader);

			// Only keys loaded from the file are copied; getProperty returns each one's string
			// value.
			properties.keySet().forEach(key -> {
				String value = properties.getProperty((String) key);
				map.put((String)key, value);
			});
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeReaderStream(reader);
        }

		return map;
	}

	public static void update(String key, String value, String path) {
		// 创建Properties对象
		Properties properties = new Properties();
		Writer writer = null;
		try {
            // The file is fully read and its reader closed before the output stream opens it,
            // because opening a FileOutputStream empties the file.
            try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) { properties.load(reader); }

			writer =  new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8);
			// 调用 Hashtable 的方法 更改属性值
			properties.setProperty(key, value);
			// store writes the given comment and a timestamp line above the key-value lines.
			properties.store(writer, "Update value");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the writer flushes its buffer; until then the written properties may not
			// reach the file.
			colseWriterStream(writer);
		}
	}

	public static void delete(String key, String path) {
		Properties properties = new Properties();
		Writer writer = null;
		try {
			try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) { properties.load(reader); }
			// Removing an absent key changes nothing, but the file is still rewritten.
			properties.remove(key);
			writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8);
			properties.store(writer,"");
		} catch (IOException fe) {
			fe.printStackTrace();
		} finally {
			colseWriterStream(writer);
		}

	}

	private static void closeReaderStream(Reader reader) {// 执行关闭流
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void colseWriterStream(Writer writer) {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
