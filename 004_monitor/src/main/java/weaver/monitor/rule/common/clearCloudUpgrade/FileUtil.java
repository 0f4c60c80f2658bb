package weaver.monitor.rule.common.clearCloudUpgrade;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Files of the cloud upgrade: the platform's file helpers, plus copy, create and delete.
 */
public class FileUtil extends weaver.monitor.rule.common.util.FileUtil {

    public static void copyFile(File source, File target) throws IOException {
        FileUtils.copyFile(source, target);
    }

    /**
     * Makes the file (and its parents) when missing.
     */
    public static void createNewFile(File file) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        file.createNewFile();
    }

    /**
     * Deletes a file or a folder with its content; false when it is still there.
     */
    public static boolean deleteFile(String path) {
        FileUtils.deleteQuietly(new File(path));
        return !new File(path).exists();
    }
}
