/*
 * Reads .properties files as UTF-8 and edits them line by line instead of storing a Properties
 * object, so comments, blank lines and the layout of untouched keys survive. Each read parses the
 * file anew; the ordered variant records keys in load order. Every write method, whatever its
 * name, goes through the synchronized update. It finds each line's key via Properties.load,
 * replaces or drops that line, appends new keys and rewrites the whole file. I/O failures are
 * logged and show up as false or an empty result, not as exceptions.
 */
package weaver.monitor.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import weaver.monitor.log.Logger;

/**
 * Reads and edits .properties files (UTF-8). Edits keep the file's other lines, comments and
 * order: a key's line is replaced in place and new keys are appended. Missing files read as empty
 * and are created by the first edit. Edits answer true when the file was written.
 */
public class PropUtil {

    private static final Logger logger = Logger.getLogger(PropUtil.class);

    private PropUtil() {
    }

    /** Properties that keep the order in which keys were loaded. */
    private static class OrderedProperties extends Properties {
        private static final long serialVersionUID = 1L;
        /**
         * Keys in first-insertion order; Properties.load fills it through put, so this is the
         * order of the file.
         */
        private final Set<Object> order = new LinkedHashSet<>();

        @Override
        public synchronized Object put(Object key, Object value) {
            // Adding a key that is already present keeps its first position, so a key repeated in
            // a file stays where it first appeared while holding its last value.
            order.add(key);
            return super.put(key, value);
        }

        @Override
        public synchronized Object remove(Object key) {
            order.remove(key);
            return super.remove(key);
        }

        @Override
        public synchronized Enumeration<Object> keys() {
            return Collections.enumeration(order);
        }

        @Override
        public Set<Object> keySet() {
            return Collections.synchronizedSet(new LinkedHashSet<>(order));
        }

        @Override
        public Set<String> stringPropertyNames() {
            // Each key is turned into text with String.valueOf, so non-String keys are listed too.
            Set<String> names = new LinkedHashSet<>();
            for (Object key : order) {
                names.add(String.valueOf(key));
            }
            return names;
        }
    }

    private static void load(File file, Properties properties) {
        // A missing path or a folder leaves the properties empty instead of failing.
        if (file == null || !file.isFile()) {
            return;
        }
        try (InputStream in = Files.newInputStream(file.toPath());
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            // A read error is logged, not thrown; the caller gets whatever entries were loaded
            // before it.
            logger.error("read properties failed: {}", file.getAbsolutePath(), e);
        }
    }

    public static Properties getProperties(File file) {
        Properties properties = new Properties();
        load(file, properties);
        return properties;
    }

    public static Properties getProperties(String path) {
        return getProperties(new File(path));
    }

    /** The value of a key, or null when the file or key is missing. */
    public static String getProperties(String path, String key) {
        // Each call parses the file again, so a value written by update is seen at once, at the
        // cost of one read per lookup.
        return getProperties(new File(path)).getProperty(key);
    }

    public static String getProperties(File file, String key) {
        return getProperties(file).getProperty(key);
    }

    /** Properties whose keys iterate in file order. */
    public static Properties getOrderedProperties(File file) {
        Properties properties = new OrderedProperties();
        load(file, properties);
        return properties;
    }

    public static Properties getOrderedProperties(String path) {
        return getOrderedProperties(new File(path));
    }

    /** Entries whose key matches the regular expression, in file order. */
    public static Map<String, Object> getPropertiesByRegex(String path, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Properties properties = getOrderedProperties(new File(path));
        Map<String, Object> result = new LinkedHashMap<>();
        // The regex must match the whole key: db\..* selects db.url but not my.db.url.
        for (String key : properties.stringPropertyNames()) {
            if (pattern.matcher(key).matches()) {
                result.put(key, properties.getProperty(key));
            }
        }
        return result;
    }

    public static Map<String, Object> getPropertiesByRegex(File file, String regex) {
        return getPropertiesByRegex(file.getAbsolutePath(), regex);
    }

    /** Entries whose value equals the given value, in file order. */
    public static Map<String, Object> getKeysByValue(String path, String value) {
        Properties properties = getOrderedProperties(new File(path));
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : properties.stringPropertyNames()) {
            // A null value matches nothing and yields an empty map.
            if (value != null && value.equals(properties.getProperty(key))) {
                result.put(key, properties.getProperty(key));
            }
        }
        return result;
    }

    /**
     * Wraps the single pair in a map so it goes through the same line-preserving update; a null
     * value removes the key.
     */
    public static boolean putSafeProperties(String path, String key, String value) {
        Map<Object, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return update(new File(path), map, Collections.emptySet());
    }

    public static boolean putSafeProperties(String path, Map<?, ?> values) {
        return update(new File(path), values, Collections.emptySet());
    }

    public static boolean putSafeObjectProperties(String path, Map<?, ?> values) {
        return update(new File(path), values, Collections.emptySet());
    }

    public static boolean putSafeObjectProperties(File file, Map<?, ?> values) {
        return update(file, values, Collections.emptySet());
    }

    public static boolean writeProperties(String path, String key, String value) {
        return putSafeProperties(path, key, value);
    }

    public static boolean writeProperties(File file, String key, String value) {
        return putSafeProperties(file.getAbsolutePath(), key, value);
    }

    public static boolean writeProperties(String path, Map<?, ?> values) {
        return update(new File(path), values, Collections.emptySet());
    }

    public static boolean setProperties(String path, String key, String value) {
        return putSafeProperties(path, key, value);
    }

    public static boolean remove(String path, String key) {
        // A missing file stays missing and answers false; update would otherwise create an empty
        // file.
        if (!new File(path).isFile()) {
            return false;
        }
        return update(new File(path), Collections.emptyMap(), Collections.singleton(key));
    }

    /** Copies a file, replacing the target; parent folders are created. */
    public static void copy(String source, String target) {
        // Failures are logged and swallowed, so a caller cannot tell a failed copy from a
        // successful one.
        try {
            File targetFile = new File(target);
            if (targetFile.getParentFile() != null) {
                targetFile.getParentFile().mkdirs();
            }
            Files.copy(new File(source).toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.error("copy {} to {} failed", source, target, e);
        }
    }

    /**
     * Rewrites the file: lines of keys in values get the new value, lines of removed keys are
     * dropped, other lines stay; keys not yet present are appended. A null value removes the key.
     */
    private static synchronized boolean update(File file, Map<?, ?> values, Set<String> removed) {
        try {
            // A missing file starts with no lines, so the write below creates it holding just the
            // new keys.
            List<String> lines = file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
            Map<String, String> pending = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : values.entrySet()) {
                // Keys and values become text with String.valueOf, so the number 5 is written as
                // 5; a null value stays null and means delete.
                pending.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
            List<String> out = new ArrayList<>();
            boolean continued = false;
            boolean skipping = false;
            for (String line : lines) {
                // A continuation line belongs to the previous logical line: it is copied when that
                // line was kept and dropped when it was replaced or removed.
                if (continued) {
                    continued = endsWithContinuation(line);
                    if (!skipping) {
                        out.add(line);
                    }
                    continue;
                }
                String key = keyOf(line);
                // A line such as a=1\ continues onto the next one, so this flag makes the
                // following lines share this line's fate.
                continued = endsWithContinuation(line);
                skipping = false;
                // A matched line is never copied. A pending key gets one freshly formatted line in
                // its place, while a removed key or a pending null gets no line.
                if (key != null && (removed.contains(key) || pending.containsKey(key))) {
                    skipping = true;
                    if (pending.containsKey(key)) {
                        String value = pending.remove(key);
                        if (value != null) {
                            out.add(format(key, value));
                        }
                    }
                    continue;
                }
                out.add(line);
            }
            // Keys not found in the file are appended in the iteration order of the given map.
            for (Map.Entry<String, String> e : pending.entrySet()) {
                if (e.getValue() != null) {
                    out.add(format(e.getKey(), e.getValue()));
                }
            }
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // Files.write replaces the whole file and ends every line with the platform line
            // separator.
            Files.write(file.toPath(), out, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            logger.error("write properties failed: {}", file.getAbsolutePath(), e);
            return false;
        }
    }

    private static boolean endsWithContinuation(String line) {
        // Counts the trailing backslashes: an odd count means the last one escapes the line end,
        // so a=x\ continues while a=x\\ ends with a literal backslash.
        int slashes = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
            slashes++;
        }
        return slashes % 2 == 1;
    }

    /** The unescaped key of a property line, or null for blank and comment lines. */
    private static String keyOf(String line) {
        String trimmed = line.trim();
        // # and ! start a comment only as the first non-blank character, as Properties reads them.
        if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
            return null;
        }
        Properties one = new Properties();
        try {
            // A single-line Properties.load unescapes the key the way the reader does, so a\ b=1
            // gives the key "a b". The continuation backslash is cut first so only this line is
            // parsed.
            one.load(new StringReader(endsWithContinuation(trimmed) ? trimmed.substring(0, trimmed.length() - 1) : trimmed));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        // A line holding only a key, like flag, still loads as that key with an empty value.
        return one.isEmpty() ? null : String.valueOf(one.keys().nextElement());
    }

    private static String format(String key, String value) {
        // Example: the key "a b" and the value " x=y" with a leading space are written as a\ b=\
        // x=y, which Properties.load reads back as the same pair.
        return escape(key, true) + "=" + escape(value, false);
    }

    private static String escape(String text, boolean isKey) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\':
                    // The backslash and control characters are escaped so the entry stays on one
                    // line and reads back unchanged.
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case ' ':
                    // In a key every space must be escaped or it would end the key; in a value
                    // only a leading one needs it, since load strips leading whitespace from
                    // values.
                    sb.append(isKey || i == 0 ? "\\ " : " ");
                    break;
                case '=':
                case ':':
                    // = and : end a key, so they are escaped only in keys; in a value they are
                    // literal.
                    sb.append(isKey ? "\\" + c : String.valueOf(c));
                    break;
                case '#':
                case '!':
                    // At the start of a key, a bare # or ! would make the whole line a comment.
                    sb.append(i == 0 ? "\\" + c : String.valueOf(c));
                    break;
                default:
                    // Other characters, non-ASCII ones included, are written as they are, and the
                    // UTF-8 reader reads them back.
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
