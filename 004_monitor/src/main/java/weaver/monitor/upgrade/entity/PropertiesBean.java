package weaver.monitor.upgrade.entity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Properties read from a settings file of the upgrade centre, as UTF-8 text.
 */
public class PropertiesBean extends Properties {

    public void load(String path) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(path)), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }
}
