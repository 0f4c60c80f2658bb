package weaver.monitor.robot.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Copy and delete of files or whole folders for the upgrade plug-in.
 */
public class FileManage {

    private FileManage() {
    }

    /**
     * Copies a file to the path to, or a folder's content into the folder to.
     */
    public static void copy(String from, String to) throws IOException {
        File source = new File(from);
        if (source.isDirectory()) {
            FileUtils.copyDirectory(source, new File(to));
        } else {
            FileUtils.copyFile(source, new File(to));
        }
    }

    /**
     * Deletes a file, or a folder with its content; nothing when the path doesn't exist.
     */
    public static void DeleteFile(String path) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            FileUtils.forceDelete(file);
        }
    }
}
