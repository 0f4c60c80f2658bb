package weaver.monitor.infracore.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * File reading for the upgrade rules.
 */
public class FileUtil {

    /** The whole file as UTF-8 text; null when it can't be read. */
    public static String readFileContentByPath(String path) {
        try {
            return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
