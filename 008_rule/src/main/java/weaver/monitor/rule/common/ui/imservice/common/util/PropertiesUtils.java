package weaver.monitor.rule.common.ui.imservice.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.InputStreamResource;

/**
 * Loads the properties files of the IM config rewrite.
 */
public abstract class PropertiesUtils {

    /**
     * Loads name as a file path when such a file exists, else from the class path (name, then
     * name.properties); UTF-8. Throws IllegalStateException when neither can be read.
     */
    public static Properties loadConfProperties(String name) {
        Properties properties = new Properties();
        File file = new File(name);
        try {
            if (file.isFile()) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
                return properties;
            }
            ClassPathResource resource = new ClassPathResource(name);
            if (!resource.exists()) {
                resource = new ClassPathResource(name + ".properties");
            }
            try (InputStream in = resource.getInputStream()) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            return properties;
        } catch (IOException e) {
            throw new IllegalStateException("can not load properties " + name, e);
        }
    }

    /**
     * Loads the properties of the stream (UTF-8) and closes it.
     */
    public static Properties loadProperties(InputStreamResource resource) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = resource.getInputStream()) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return properties;
    }

    public static Properties parseMapToProperties(Map<String, String> map) {
        Properties properties = new Properties();
        if (map != null) {
            map.forEach((k, v) -> properties.setProperty(k, v == null ? "" : v));
        }
        return properties;
    }
}
