package weaver.monitor.rule.common.ui.imservice.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import weaver.monitor.log.Logger;

/**
 * File helpers of the IM config rewrite: reading the key=value replacement list, rewriting a config
 * file with it, and copying or clearing the work folders.
 */
public abstract class FileUtils {

    private static final Logger logger = Logger.getLogger(FileUtils.class);

    /**
     * Appends content to file (UTF-8), creating the file and its folders when missing.
     */
    public static void writercontent(String content, File file) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        org.apache.commons.io.FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8, true);
    }

    /**
     * Replaces in every line of file each key of replaceProperties by its value (longest keys
     * first) and records every key used, with its value, in change. Lines end with "\n" when linux,
     * else with "\r\n". The file is written back only when a key matched; false on a read or write
     * error.
     */
    public static boolean replace(boolean linux, File file, Properties replaceProperties, Properties change) {
        if (file == null || !file.isFile()) {
            return false;
        }
        if (replaceProperties == null || replaceProperties.isEmpty()) {
            return true;
        }
        List<String> keys = new ArrayList<>(replaceProperties.stringPropertyNames());
        keys.sort((a, b) -> b.length() - a.length());
        try {
            List<String> lines = org.apache.commons.io.FileUtils.readLines(file, StandardCharsets.UTF_8);
            boolean changed = false;
            List<String> result = new ArrayList<>(lines.size());
            for (String line : lines) {
                String newLine = line;
                for (String key : keys) {
                    if (!key.isEmpty() && newLine.contains(key)) {
                        String value = replaceProperties.getProperty(key);
                        newLine = newLine.replace(key, value);
                        change.setProperty(key, value);
                        changed = true;
                    }
                }
                result.add(newLine);
            }
            if (changed) {
                org.apache.commons.io.FileUtils.writeLines(file, StandardCharsets.UTF_8.name(), result, linux ? "\n" : "\r\n");
            }
            return true;
        } catch (IOException e) {
            logger.error("replace " + file.getAbsolutePath() + " error", e);
            return false;
        }
    }

    /**
     * Copies a file, or a folder with its content, to target.
     */
    public static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            org.apache.commons.io.FileUtils.copyDirectory(source, target);
        } else {
            org.apache.commons.io.FileUtils.copyFile(source, target);
        }
    }

    /**
     * Deletes file, or a folder with all its content; a missing file is left alone.
     */
    public static void deleteAllFiles(File file) {
        if (file != null && file.exists()) {
            org.apache.commons.io.FileUtils.deleteQuietly(file);
        }
    }

    /**
     * Reads the replacement list fileName (or fileName.txt) in folder filePath: one key, separator,
     * value per line. Blank lines, lines starting with '#', lines without the separator and the keys
     * listed in outChecks are left out. Keys keep the order of the file.
     */
    public static Map<String, String> isLegalMagicSquare(List<String> outChecks, String fileName, String separator, String filePath) throws IOException {
        File file = filePath == null ? new File(fileName) : new File(filePath, fileName);
        if (!file.isFile()) {
            file = filePath == null ? new File(fileName + ".txt") : new File(filePath, fileName + ".txt");
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : org.apache.commons.io.FileUtils.readLines(file, StandardCharsets.UTF_8)) {
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            int index = text.indexOf(separator);
            if (index <= 0) {
                logger.warn(file.getName() + " skips line without '" + separator + "': " + text);
                continue;
            }
            String key = text.substring(0, index).trim();
            if (outChecks != null && outChecks.contains(key)) {
                continue;
            }
            map.put(key, text.substring(index + separator.length()).trim());
        }
        return map;
    }
}
