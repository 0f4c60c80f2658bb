package weaver.monitor.robot.util;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Files of the upgrade plug-in on the robot's machine (the robot's copy of the server's UpFileUtil).
 */
public class UpFileUtil {
    private static final Logger logger = LogManager.getLogger(UpFileUtil.class.getName());

    /**
     * Forward slashes, none doubled, no trailing one (callers append "/" + name, as ImUtil's does).
     */
    public static String formatLinuxPath(String path) {
        String p = path == null ? null : path.replace('\\', '/').replaceAll("/{2,}", "/");
        return p != null && p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    /**
     * The separators of this system, none doubled; a trailing one is kept (callers append names).
     */
    public static String formatPath(String path) {
        String p = path == null ? null : path.replace('\\', '/').replaceAll("/{2,}", "/");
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
     * Lines of a text file, trimmed, blank lines left out. Empty when the file is missing or can't
     * be read.
     */
    public static List<String> readTxtFileContent(String path) {
        File file = new File(path);
        List<String> lines = new ArrayList<>();
        try {
            if (file.exists()) {
                lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            logger.error("read " + path, e);
        }
        return lines.stream().map(String::trim).filter(l -> !l.isEmpty()).collect(Collectors.toList());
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
