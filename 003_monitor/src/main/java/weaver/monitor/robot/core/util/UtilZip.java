package weaver.monitor.robot.core.util;

import java.io.File;

public class UtilZip {

    public static void unzip(String zipPath, String destDir) {
        ZipUtils.unpack(new File(zipPath), new File(destDir));
    }

    /**
     * Zips a folder with its content, or a single file.
     */
    public static void toZip(File src, File zip) {
        if (src.isDirectory()) {
            ZipUtils.packDir(src, zip);
        } else {
            ZipUtils.packEntry(src, zip);
        }
    }
}
