package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.log.Logger;

/**
 * Files of the upgrade center, on the platform's machine.
 */
public class UpFileUtil {
    private static final Logger logger = Logger.getLogger(UpFileUtil.class);

    /**
     * Forward slashes, none doubled.
     */
    public static String formatLinuxPath(String path) {
        return path == null ? null : path.replace('\\', '/').replaceAll("/{2,}", "/");
    }

    /**
     * The separators of this system, none doubled.
     */
    public static String formatPath(String path) {
        String p = formatLinuxPath(path);
        return p == null || File.separatorChar == '/' ? p : p.replace('/', File.separatorChar);
    }

    public static String getParentPath(String path) {
        return new File(path).getParent();
    }

    public static void createDirs(String path) {
        new File(path).mkdirs();
    }

    /**
     * Makes the file and its parents when missing.
     */
    public static void createNewFile(File file) {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            logger.error("createNewFile " + file, e);
        }
    }

    /**
     * Deletes a file or a folder with its content. force also clears read-only flags first; a
     * failure is logged.
     */
    public static void deleteFileWithForce(String path, boolean force) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        try {
            if (force) {
                if (file.isDirectory()) {
                    FileUtils.listFilesAndDirs(file, org.apache.commons.io.filefilter.TrueFileFilter.INSTANCE,
                            org.apache.commons.io.filefilter.TrueFileFilter.INSTANCE).forEach(f -> f.setWritable(true));
                }
                file.setWritable(true);
            }
            FileUtils.forceDelete(file);
        } catch (IOException e) {
            logger.error("delete " + path, e);
        }
    }

    public static boolean renameFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    public static void copyFile(File source, File target) throws IOException {
        FileUtils.copyFile(source, target);
    }

    public static void copyDirectoryToDirectory(File source, File targetDir) throws IOException {
        FileUtils.copyDirectoryToDirectory(source, targetDir);
    }

    /**
     * Copies the content of the folder source into the folder target.
     */
    public static void copyDirectiory(String source, String target) throws IOException {
        FileUtils.copyDirectory(new File(source), new File(target));
    }

    public static void moveFile(File source, File target) throws IOException {
        if (target.exists()) {
            FileUtils.forceDelete(target);
        }
        FileUtils.moveFile(source, target);
    }

    public static void moveFileToDirectory(File source, File targetDir, boolean createDir) throws IOException {
        File target = new File(targetDir, source.getName());
        if (target.exists()) {
            FileUtils.forceDelete(target);
        }
        FileUtils.moveFileToDirectory(source, targetDir, createDir);
    }

    public static void moveDirectoryToDirectory(File source, File targetDir, boolean createDir) throws IOException {
        File target = new File(targetDir, source.getName());
        if (target.exists()) {
            FileUtils.forceDelete(target);
        }
        FileUtils.moveDirectoryToDirectory(source, targetDir, createDir);
    }

    /**
     * Files under the folder, at any depth.
     */
    public static int countFiles(File dir) {
        return dir.isDirectory() ? FileUtils.listFiles(dir, null, true).size() : (dir.exists() ? 1 : 0);
    }

    /**
     * Full paths of the files under the folder, at any depth, whose path contains filter (all
     * when null).
     */
    public static List<String> getAllFilePath(String dir, String filter) {
        return getAllFilePath(dir, filter, true, false);
    }

    /**
     * The files of the folder whose path contains filter (all when null): recursive goes into
     * sub-folders; nameOnly gives names instead of full paths. Sorted by path.
     */
    public static List<String> getAllFilePath(String dir, String filter, boolean recursive, boolean nameOnly) {
        File folder = new File(dir);
        if (!folder.isDirectory()) {
            return new ArrayList<>();
        }
        Collection<File> files = FileUtils.listFiles(folder, null, recursive);
        return files.stream()
                .filter(f -> filter == null || formatLinuxPath(f.getAbsolutePath()).contains(formatLinuxPath(filter)))
                .sorted()
                .map(f -> nameOnly ? f.getName() : f.getAbsolutePath())
                .collect(Collectors.toList());
    }

    /**
     * Full paths of the files of the folder (recursive: at any depth).
     */
    public static List<String> getAllFilePathUnderDirectory(String dir, boolean recursive) {
        return getAllFilePath(dir, null, recursive, false);
    }

    /**
     * The sub-folders of the folder: their names (justName) or their absolute paths.
     */
    public static List<String> getDirsNameUnderDirectory(String dir, boolean justName) {
        List<String> rs = new ArrayList<>();
        File[] children = new File(dir).listFiles(File::isDirectory);
        if (children == null) {
            return rs;
        }
        for (File child : children) {
            rs.add(justName ? child.getName() : child.getAbsolutePath());
        }
        return rs;
    }

    /**
     * Lines of a text file; trim: trimmed, blank lines left out. Empty when the file is missing or
     * can't be read.
     */
    public static List<String> readTxtFileContent(String path, boolean trim) {
        File file = new File(path);
        List<String> lines = new ArrayList<>();
        try {
            if (file.exists()) {
                lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            logger.error("read " + path, e);
        }
        return trim ? lines.stream().map(String::trim).filter(l -> !l.isEmpty()).collect(Collectors.toList()) : lines;
    }

    public static String readJsonFile(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * chmod -R mode on the path (Linux and other unix systems).
     */
    public static void addRChmod(String path, String mode) {
        if (SystemUtils.IS_OS_WINDOWS) {
            return;
        }
        try {
            Process process = new ProcessBuilder("chmod", "-R", mode, path).redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            logger.error("chmod " + mode + " " + path, e);
        }
    }
}
