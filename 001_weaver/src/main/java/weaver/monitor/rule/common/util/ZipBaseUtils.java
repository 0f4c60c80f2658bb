package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reading the platform's upgrade packages (zip files).
 */
public class ZipBaseUtils {

    /**
     * Name of the version file read last by readCoreZipFileInfo, e.g. V2.1.0-RC.
     */
    public static volatile String fileName;

    /**
     * The packages inside an upgrade package: "robot" (the agent package, name containing
     * "robot") and "master" (the other e-monitor zip). Empty when the file holds neither.
     */
    public static Map<String, String> checkFileName(File zip) {
        Map<String, String> rs = new HashMap<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String name = new File(entries.nextElement().getName()).getName();
                if (!name.endsWith(".zip") || !name.startsWith("e-monitor")) {
                    continue;
                }
                rs.put(name.contains("robot") ? "robot" : "master", name);
            }
        } catch (IOException e) {
            rs.clear();
        }
        return rs;
    }

    /**
     * The content of the first entry of the zip whose path starts with prefix; the entry's file
     * name is kept in fileName. Null when there is none.
     */
    public static String readCoreZipFileInfo(String zipPath, String prefix) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                    fileName = new File(entry.getName()).getName();
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
        }
        return null;
    }
}
