/*
 * Keeps three settings in static fields, read once by the static initializer from a properties
 * file named relative to the process working directory. On first use, if the file is missing, the
 * defaults are written out and then read back. Missing or non-numeric entries fall back to the
 * defaults. Each setter changes its field and then rewrites the whole file from all three current
 * fields, so the file follows the fields after every change.
 */
package weaver.monitor.rule.common.ui.vo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrontResourceCompressConfig {

    private static final Logger log = LoggerFactory.getLogger(FrontResourceCompressConfig.class);

    public static String maintainDomain;

    public static Long requestInterval;

    public static Long maxPackSize;

    private static final String CONFIG_FILE_NAME = "frontResourceConfig.properties";
    private static final String DEFAULT_MAINTAIN_DOMAIN = "";
    private static final long DEFAULT_REQUEST_INTERVAL = 300;
    private static final long DEFAULT_MAX_PACK_SIZE = 1048576; // 1 MB

    static {
        // Runs once at class load; each field takes its file value or its default, so the fields
        // hold values even when the file cannot be read or written.
        Properties props = loadProperties();
        maintainDomain = props.getProperty("maintainDomain", DEFAULT_MAINTAIN_DOMAIN);
        // For example, a stored value of "600" gives 600, while "5m" fails to parse, is logged and
        // gives 300.
        requestInterval = parseLong(props.getProperty("requestInterval"), DEFAULT_REQUEST_INTERVAL);
        maxPackSize = parseLong(props.getProperty("maxPackSize"), DEFAULT_MAX_PACK_SIZE);
    }

    private static Properties loadProperties() {
        Properties props = new Properties();
        // The relative name resolves against the working directory, so a process started from
        // another directory reads and creates a different file.
        File configPropFile = new File(CONFIG_FILE_NAME);

        // If the properties file doesn't exist, save default values to create it
        if (!configPropFile.exists()) {
            // This also fills props with the defaults, so if writing fails and the load below
            // cannot open the file, the logged error still leaves default values in place.
            saveDefaultProperties(props, configPropFile);
        }

        try (FileInputStream fis = new FileInputStream(configPropFile)) {
            props.load(fis);
        } catch (IOException e) {
            log.error("Failed to load properties from file: {}", CONFIG_FILE_NAME, e);
        }
        return props;
    }
    public static void setMaintainDomain(String maintainDomain) {
        FrontResourceCompressConfig.maintainDomain = maintainDomain;
        // Writes all three current fields, not only this one.
        FrontResourceCompressConfig.saveProperties();
    }

    public static void setRequestInterval(Long requestInterval) {
        FrontResourceCompressConfig.requestInterval = requestInterval;
        FrontResourceCompressConfig.saveProperties();
    }
    public static void setMaxPackSize(Long maxPackSize) {
        FrontResourceCompressConfig.maxPackSize = maxPackSize;
        FrontResourceCompressConfig.saveProperties();
    }

    private static void saveDefaultProperties(Properties props, File configFile) {
        props.setProperty("maintainDomain", DEFAULT_MAINTAIN_DOMAIN);
        props.setProperty("requestInterval", String.valueOf(DEFAULT_REQUEST_INTERVAL));
        props.setProperty("maxPackSize", String.valueOf(DEFAULT_MAX_PACK_SIZE));

        try (FileOutputStream fos = new FileOutputStream(configFile)) {
            props.store(fos, null);
        } catch (IOException e) {
            log.error("Failed to save default properties to file: {}", CONFIG_FILE_NAME, e);
        }
    }

    private static Long parseLong(String value, long defaultValue) {
        try {
            return value == null ? defaultValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            log.error("Failed to parse long value: {}", value, e);
            return defaultValue;
        }
    }

    private static void saveProperties() {
        Properties props = new Properties();
        props.setProperty("maintainDomain", maintainDomain);
        props.setProperty("requestInterval", String.valueOf(requestInterval));
        props.setProperty("maxPackSize", String.valueOf(maxPackSize));

        try (FileOutputStream fos = new FileOutputStream(CONFIG_FILE_NAME)) {
            props.store(fos, null);
        } catch (IOException e) {
            log.error("Failed to save properties to file: {}", CONFIG_FILE_NAME, e);
        }
    }

}
