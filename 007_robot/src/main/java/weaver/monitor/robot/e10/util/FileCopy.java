package weaver.monitor.robot.e10.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies a file or a folder's files into a backup folder, keeping their layout (Tomcat upgrade
 * backup). The originals stay in place.
 */
public class FileCopy {

    private FileCopy() {
    }

    /**
     * Copies source (a file, or every file under a folder) to dest + the part of its path after
     * the first index characters: with source "/opt/t/bin" and index its length, "/opt/t/bin/a.sh"
     * goes to dest + "/a.sh". A missing source copies nothing; a file that fails is logged.
     */
    public static void copyFileToDest(String source, String dest, int index) {
        File sourceFile = new File(source);
        if (sourceFile.isFile()) {
            String absPath = sourceFile.getPath();
            File target = new File(dest + absPath.substring(index));
            try {
                target.getParentFile().mkdirs();
                Files.copy(sourceFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                BakupSystemLogger.info("该文件复制失败：" + absPath + " " + e);
            }
        } else if (sourceFile.isDirectory()) {
            File[] files = sourceFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    copyFileToDest(file.getPath(), dest, index);
                }
            }
        }
    }
}
