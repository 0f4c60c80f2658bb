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
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Reading and writing of YAML files; a key is the dotted path of nested maps, e.g.
 * "server.port".
 */
public class YamlUtil {

    /**
     * The value at the dotted key; scalars as text, null when absent or unreadable.
     */
    public static Object getProperty(String filePath, String key) {
        Object node;
        try {
            node = load(filePath);
        } catch (IOException e) {
            return null;
        }
        for (String part : key.split("\\.")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        if (node == null || node instanceof Map || node instanceof Iterable) {
            return node;
        }
        return String.valueOf(node);
    }

    /**
     * Sets the value at the dotted key, creating the missing maps, and saves the file.
     */
    @SuppressWarnings("unchecked")
    public static void setProperty(String filePath, String key, Object value) throws IOException {
        Object root = load(filePath);
        Map<String, Object> map = root instanceof Map ? (Map<String, Object>) root : new LinkedHashMap<>();
        Map<String, Object> node = map;
        String[] parts = key.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = node.get(parts[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                node.put(parts[i], child);
            }
            node = (Map<String, Object>) child;
        }
        node.put(parts[parts.length - 1], value);
        dumpYaml(filePath, map);
    }

    /**
     * The content of a YAML file as a map; empty when the file is missing or not a map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getYaml(File file) throws IOException {
        Object root = load(file.getAbsolutePath());
        return root instanceof Map ? (Map<String, Object>) root : new LinkedHashMap<>();
    }

    /**
     * Writes the map as block-style YAML, replacing the file.
     */
    public static void dumpYaml(String filePath, Map<String, Object> map) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(map, writer);
        }
    }

    private static Object load(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.isFile()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return new Yaml().load(reader);
        }
    }
}
