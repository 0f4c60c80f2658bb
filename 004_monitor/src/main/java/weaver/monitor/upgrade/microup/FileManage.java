package weaver.monitor.upgrade.microup;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * File moves, deletes and log folders of the upgrade centre (SQL files move from sqlupgrade to
 * data once run).
 */
public class FileManage {

    private FileManage() {
    }

    /**
     * Moves a file to the path to, making its folder and replacing a file already there.
     */
    public static void moveFileTo(String from, String to) throws IOException {
        File source = new File(from);
        File target = new File(to);
        if (source.getCanonicalPath().equals(target.getCanonicalPath())) {
            return;
        }
        if (target.exists()) {
            FileUtils.forceDelete(target);
        }
        if (source.isDirectory()) {
            FileUtils.moveDirectory(source, target);
        } else {
            FileUtils.moveFile(source, target);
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

    /**
     * Makes the folder a path names: the path itself when it ends with a separator, else the
     * folder of the file it names.
     */
    public static void createDir(String path) {
        File file = new File(path);
        File dir = path.endsWith("/") || path.endsWith("\\") ? file : file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }
}
