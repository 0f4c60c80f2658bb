package weaver.monitor.util;

import java.io.File;
import java.io.IOException;

/**
 * File paths and copies.
 */
public class UtilFile {

    private UtilFile() {
    }

    /** Copies a file over the target. */
    public static void copyFile(String source, String target) throws IOException {
        FileUtils.copy(source, target);
    }

    /** The folder that holds the file. */
    public static String subDirPath(String filePath) {
        File parent = new File(filePath).getAbsoluteFile().getParentFile();
        return parent == null ? "" : parent.getPath();
    }
}
