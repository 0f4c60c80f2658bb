/*
 * Reading parses files or strings with SnakeYAML into maps and lists. getProperty walks a key path
 * through nested maps, and parseYamlToFlattenedMap turns a document into path-to-string pairs.
 * Writing works in two ways. dumpYaml serialises an object afresh, losing comments.
 * YamlUpdateBuilder edits the text line by line: it narrows a window of lines by indentation for
 * each key of the path and rewrites only the value part of the last key's line.
 */
package weaver.monitor.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * YAML files of the services (UTF-8). Paths inside a document are keys joined with ':', e.g.
 * "global:namespace". Updates edit the text in place, so comments and layout stay. Unreadable
 * files raise UncheckedIOException.
 */
public class YamlUtil {

    private YamlUtil() {
    }

    /** The document of a file (map or list), or null when the file is empty. */
    public static Object getObject(File file) {
        try (InputStream in = Files.newInputStream(file.toPath());
             Reader reader = new java.io.InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Yaml().load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The top-level map of a file. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getYaml(File file) {
        Object doc = getObject(file);
        // A list or scalar at the top level, or an empty file, yields a new empty map that is not
        // tied to the file.
        return doc instanceof Map ? (Map<String, Object>) doc : new LinkedHashMap<>();
    }

    /** The value at a key path ("a.b" or "a:b") of a file; null when absent. */
    @SuppressWarnings("unchecked")
    public static Object getProperty(String path, String key) {
        Object current = getObject(new File(path));
        // Both '.' and ':' split the key, so "global.namespace" and "global:namespace" are the
        // same path. A key that itself contains a dot cannot be reached, and lookup stops with
        // null at the first node that is not a map, including lists.
        for (String part : key.split("[.:]")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<String, Object>) current).get(part);
        }
        return current;
    }

    /** Writes the data as block-style YAML, replacing the file. */
    public static void dumpYaml(String path, Object data) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        File file = new File(path);
        // Parent folders are created first, and the writer replaces any existing content of the
        // file.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(data, writer);
        }
    }

    /** Every scalar of a document under its ':'-joined path (list items by index). */
    public static Map<String, String> parseYamlToFlattenedMap(String content) {
        Map<String, String> result = new LinkedHashMap<>();
        flatten("", new Yaml().load(content), result);
        return result;
    }

    private static void flatten(String prefix, Object node, Map<String, String> result) {
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                // Top-level keys stand alone, and deeper keys are joined with ':'. For example,
                // {a: {b: 1, c: [x, y]}} gives a:b=1, a:c:0=x and a:c:1=y.
                flatten(prefix.isEmpty() ? String.valueOf(e.getKey()) : prefix + ":" + e.getKey(), e.getValue(), result);
            }
        } else if (node instanceof List) {
            List<?> list = (List<?>) node;
            for (int i = 0; i < list.size(); i++) {
                // Items are keyed by index; a list at the top level gives keys ":0", ":1", and so
                // on, because the prefix is empty.
                flatten(prefix + ":" + i, list.get(i), result);
            }
        } else if (!prefix.isEmpty()) {
            result.put(prefix, node == null ? null : String.valueOf(node));
        }
    }

    /** The content with the scalar at the path set to value; unchanged when the path is absent. */
    public static String updateByPath(String content, String path, String value) {
        return YamlUpdateBuilder.newBuilder(content).updateByPath(path, value).builder();
    }

    /** Several in-place updates of one YAML text. */
    public static class YamlUpdateBuilder {

        private final List<String> lines;
        private final String lineSeparator;

        private YamlUpdateBuilder(String content) {
            // A single CRLF anywhere makes every line be joined with CRLF on output.
            this.lineSeparator = content.contains("\r\n") ? "\r\n" : "\n";
            // The -1 limit keeps trailing empty strings, so a final newline survives: "a: 1\n"
            // splits to ["a: 1", ""] and joins back to "a: 1\n".
            this.lines = new ArrayList<>(java.util.Arrays.asList(content.split("\r?\n", -1)));
        }

        public static YamlUpdateBuilder newBuilder(String content) {
            return new YamlUpdateBuilder(content == null ? "" : content);
        }

        /**
         * Sets the scalar at the ':'-joined key path. The key "a" of "a:b" is looked for at any
         * indentation, "b" among the lines indented deeper below it, and so on.
         */
        public YamlUpdateBuilder updateByPath(String path, String value) {
            // A null path or value leaves the text unchanged.
            if (path == null || value == null) {
                return this;
            }
            String[] keys = splitPath(path);
            int from = 0;
            int to = lines.size();
            // -1 lets the first key's window cover the whole text; later keys are limited to the
            // block below the line just found.
            int parentIndent = -1;
            for (int k = 0; k < keys.length; k++) {
                int found = -1;
                int childIndent = -1;
                for (int i = from; i < to; i++) {
                    String line = lines.get(i);
                    String trimmed = line.trim();
                    if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                        continue;
                    }
                    int indent = indentOf(line);
                    // A line indented no deeper than the parent key ends that key's block, and the
                    // search stops there.
                    if (indent <= parentIndent) {
                        to = i;
                        break;
                    }
                    if (childIndent < 0) {
                        // The first content line of the window fixes the level, and only keys at
                        // exactly that indent match. Deeper nested lines are skipped, so for the
                        // first key only the level of the text's first content line counts.
                        childIndent = indent;
                    }
                    if (indent == childIndent && keyOf(trimmed).equals(keys[k])) {
                        found = i;
                        break;
                    }
                }
                if (found < 0) {
                    return this;
                }
                if (k == keys.length - 1) {
                    String line = lines.get(found);
                    // The colon search starts after a quoted key, so in '  "a:b": 1' (indent 2,
                    // quoted key length 5) it finds the colon at index 7, not the one inside the
                    // key.
                    int colon = line.indexOf(':', indentOf(line) + rawKeyLength(line.trim()));
                    String comment = trailingComment(line.substring(colon + 1));
                    // For example, "  port: 80 # http" set to 8080 becomes "  port: 8080 # http".
                    lines.set(found, line.substring(0, colon + 1) + " " + quote(value) + comment);
                    return this;
                }
                // The next key is searched from the line after this one, among lines indented
                // deeper than it.
                parentIndent = indentOf(lines.get(found));
                from = found + 1;
                to = lines.size();
            }
            return this;
        }

        public String getContents() {
            return String.join(lineSeparator, lines);
        }

        /** The updated text. */
        public String builder() {
            return getContents();
        }

        private static String[] splitPath(String path) {
            return path.split(":");
        }

        /**
         * Dashes count as indent, so "- a: 1" has indent 2, the same as "  b: 2" of the same list
         * item; tabs are not counted.
         */
        private static int indentOf(String line) {
            int i = 0;
            while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '-')) {
                i++;
            }
            return i;
        }

        /**
         * Length of a quoted key including both quotes, after any "- "; 0 for unquoted keys or an
         * unclosed quote.
         */
        private static int rawKeyLength(String trimmed) {
            String t = trimmed.startsWith("- ") ? trimmed.substring(2) : trimmed;
            if (t.startsWith("\"") || t.startsWith("'")) {
                int end = t.indexOf(t.charAt(0), 1);
                return end < 0 ? 0 : end + 1;
            }
            return 0;
        }

        private static String keyOf(String trimmed) {
            String t = trimmed.startsWith("- ") ? trimmed.substring(2).trim() : trimmed;
            if (t.startsWith("\"") || t.startsWith("'")) {
                int end = t.indexOf(t.charAt(0), 1);
                return end < 0 ? "" : t.substring(1, end);
            }
            int colon = t.indexOf(": ");
            if (colon < 0 && t.endsWith(":")) {
                colon = t.length() - 1;
            }
            return colon < 0 ? "" : t.substring(0, colon).trim();
        }

        /**
         * Only a '#' preceded by a space counts: " 80 # http" keeps " # http".
         */
        private static String trailingComment(String valuePart) {
            int hash = valuePart.indexOf(" #");
            return hash < 0 ? "" : valuePart.substring(hash);
        }

        /**
         * Empty values, values with surrounding spaces and values containing any listed symbol are
         * double-quoted with backslashes and quotes escaped. For example, C:\x becomes "C:\\x",
         * while 8080 stays plain and reads back as a number.
         */
        private static String quote(String value) {
            if (value.isEmpty() || value.matches(".*[:#{}\\[\\],&*!|>'\"%@`].*") || !value.trim().equals(value)) {
                return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }
            return value;
        }
    }
}
