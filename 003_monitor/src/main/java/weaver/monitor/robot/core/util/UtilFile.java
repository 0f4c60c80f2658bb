package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UtilFile {

    private static Logger logger = LogManager.getLogger(UtilFile.class.getName());

    public static void createDirs(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Creates the file and its missing parent folders; an existing file is kept.
     */
    public static void createFile(String filePath) {
        File file = new File(filePath);
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        } catch (IOException e) {
            logger.error("create file error : " + filePath, e);
        }
    }

    /**
     * Deletes a file, or a folder with its content.
     */
    public static boolean delete(String path) {
        return org.apache.commons.io.FileUtils.deleteQuietly(new File(path));
    }

    /**
     * Moves the file or folder srcPath to destDir/newName.
     */
    public static boolean rename(String srcPath, String destDir, String newName) {
        createDirs(destDir);
        File dest = new File(destDir, newName);
        if (new File(srcPath).renameTo(dest)) {
            return true;
        }
        try {
            File src = new File(srcPath);
            if (src.isDirectory()) {
                org.apache.commons.io.FileUtils.moveDirectory(src, dest);
            } else {
                org.apache.commons.io.FileUtils.moveFile(src, dest);
            }
            return true;
        } catch (IOException e) {
            logger.error("rename " + srcPath + " to " + dest + " error", e);
            return false;
        }
    }
}
