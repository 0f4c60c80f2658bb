package weaver.monitor.robot.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a folder into a zip (upgrade backups).
 */
public class ZipUtil {

    /**
     * Writes every file and folder under dir into zipFile, with paths relative to dir and "/" as
     * separator; the zip's parent folders are created.
     */
    public static void packDir(File dir, File zipFile) throws IOException {
        if (zipFile.getParentFile() != null) {
            zipFile.getParentFile().mkdirs();
        }
        Path root = dir.toPath();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            paths = walk.filter(p -> !p.equals(root)).sorted().collect(Collectors.toList());
        }
        try (OutputStream out = Files.newOutputStream(zipFile.toPath()); ZipOutputStream zos = new ZipOutputStream(out)) {
            for (Path path : paths) {
                String name = root.relativize(path).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(path)) {
                    zos.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    zos.putNextEntry(new ZipEntry(name));
                    Files.copy(path, zos);
                }
                zos.closeEntry();
            }
        }
    }
}
