package weaver.monitor.tomcat.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Loads a properties file.
 */
public class PropUtil {
	private static final Log log = LogFactory.getLog(PropUtil.class);

	/**
	 * Reads the file as UTF-8. A missing or unreadable file gives empty properties, so callers fall
	 * back to their defaults.
	 */
	public static Properties getProperties(File file) {
		Properties properties = new Properties();
		if (file == null || !file.isFile()) {
			return properties;
		}
		try (InputStream in = Files.newInputStream(file.toPath());
			 InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (IOException e) {
			log.error("######## Tomcat增强: 读取配置文件失败 " + file.getAbsolutePath(), e);
		}
		return properties;
	}
}
