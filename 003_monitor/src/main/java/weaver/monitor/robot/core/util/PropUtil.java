package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reading and writing of properties files (UTF-8).
 */
public class PropUtil {

    private static Logger logger = LogManager.getLogger(PropUtil.class.getName());

    /**
     * The properties of the file; empty when it is missing or unreadable.
     */
    public static Properties getProperties(File file) {
        Properties properties = new Properties();
        if (file == null || !file.isFile()) {
            return properties;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            logger.error("load properties error : " + file, e);
        }
        return properties;
    }

    /**
     * The value of the key in the file, or null.
     */
    public static String getProperties(String filePath, String key) {
        return getProperties(new File(filePath)).getProperty(key);
    }

    /**
     * Sets the key in the file and saves it; the file is created when missing.
     */
    public static void writeProperties(String filePath, String key, String value) {
        Properties properties = getProperties(new File(filePath));
        properties.setProperty(key, value);
        store(properties, filePath);
    }

    public static void setProperties(String filePath, String key, String value) {
        writeProperties(filePath, key, value);
    }

    /**
     * Sets the key in the properties held by the caller and saves them to the file.
     */
    public static boolean putAndWriteProperties(Properties properties, String filePath, String key, String value) {
        properties.setProperty(key, value);
        return store(properties, filePath);
    }

    /**
     * Puts every entry of the map (values as text) into the file's properties and saves them
     * through a temporary file moved into place, so that a failed write leaves the file whole.
     */
    public static boolean putSafeObjectProperties(String filePath, Map<?, ?> map) {
        Properties properties = getProperties(new File(filePath));
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                properties.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        File file = new File(filePath);
        File tmp = new File(filePath + ".tmp");
        if (!store(properties, tmp.getAbsolutePath())) {
            tmp.delete();
            return false;
        }
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            logger.error("save properties error : " + filePath, e);
            tmp.delete();
            return false;
        }
    }

    private static boolean store(Properties properties, String filePath) {
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            properties.store(writer, null);
            return true;
        } catch (IOException e) {
            logger.error("store properties error : " + filePath, e);
            return false;
        }
    }
}
