package weaver.monitor.robot.e10.service.secondev;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the secondary-development jars and classes for export (SecondevRobotService).
 */
public class SecDevZipUtils {

    private SecDevZipUtils() {
    }

    /**
     * Writes the given files and folders (with their content) into zipFile, each under baseDir
     * ("" for the zip's root); folders keep their name as a path prefix. Null files write an
     * empty zip.
     */
    public static void zipFiles(File zipFile, String baseDir, File[] files) throws IOException {
        if (zipFile.getParentFile() != null) {
            zipFile.getParentFile().mkdirs();
        }
        try (OutputStream out = Files.newOutputStream(zipFile.toPath()); ZipOutputStream zos = new ZipOutputStream(out)) {
            if (files != null) {
                for (File file : files) {
                    add(zos, baseDir, file);
                }
            }
        }
    }

    private static void add(ZipOutputStream zos, String baseDir, File file) throws IOException {
        String name = baseDir + file.getName();
        if (file.isDirectory()) {
            zos.putNextEntry(new ZipEntry(name + "/"));
            zos.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    add(zos, name + "/", child);
                }
            }
        } else {
            zos.putNextEntry(new ZipEntry(name));
            Files.copy(file.toPath(), zos);
            zos.closeEntry();
        }
    }
}
