package weaver.monitor.rule.common.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import weaver.monitor.log.Logger;

/**
 * Packs the collected log files into one zip for download.
 */
public class MonitorLogPack {

    private static final Logger logger = Logger.getLogger(MonitorLogPack.class);

    /**
     * Writes the files and folders of fileList into the zip zipPath (replacing it). Each lies at the
     * zip's root under the name newFileNameMap gives for its path, else under its own name; folders
     * keep their content below that name. Missing paths are left out.
     */
    public void execute(List<String> fileList, Map<String, String> newFileNameMap, String zipPath) {
        File zipFile = new File(zipPath);
        if (zipFile.getParentFile() != null) {
            zipFile.getParentFile().mkdirs();
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String path : fileList) {
                File file = new File(path);
                if (!file.exists() || file.getAbsoluteFile().equals(zipFile.getAbsoluteFile())) {
                    continue;
                }
                String name = newFileNameMap != null && newFileNameMap.get(path) != null ? newFileNameMap.get(path) : file.getName();
                add(zos, file, name);
            }
        } catch (IOException e) {
            logger.error("pack log files to " + zipPath + " failed", e);
        }
    }

    private void add(ZipOutputStream zos, File file, String name) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            zos.putNextEntry(new ZipEntry(name + "/"));
            zos.closeEntry();
            if (children != null) {
                for (File child : children) {
                    add(zos, child, name + "/" + child.getName());
                }
            }
            return;
        }
        zos.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), zos);
        zos.closeEntry();
    }
}
