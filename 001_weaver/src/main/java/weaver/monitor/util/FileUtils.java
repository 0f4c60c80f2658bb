package weaver.monitor.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File copies that replace the target.
 */
public class FileUtils {

    private FileUtils() {
    }

    public static void copy(String source, String target) throws IOException {
        copy(new File(source), new File(target));
    }

    /** Copies a file (or a folder with its content) over the target; parent folders are created. */
    public static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            org.apache.commons.io.FileUtils.copyDirectory(source, target);
            return;
        }
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
