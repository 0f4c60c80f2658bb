package weaver.monitor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import weaver.monitor.log.Logger;

/**
 * File reading, writing and copying of the platform server (as the agent's FileUtil does it).
 */
public class FileUtil {

    private static final Logger logger = Logger.getLogger(FileUtil.class);

    private FileUtil() {
    }

    /** Copies a file over dest; true when the whole file was copied. */
    public static boolean copyFileUsingFileChannels(String source, String dest) {
        File target = new File(dest);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (FileChannel in = new FileInputStream(source).getChannel();
             FileChannel out = new FileOutputStream(dest).getChannel()) {
            out.transferFrom(in, 0, in.size());
            return true;
        } catch (IOException e) {
            logger.error("copy {} to {} failed", source, dest, e);
            return false;
        }
    }

    /** Copies a file or a folder; an existing target is replaced only when overwrite is set. */
    public static void copy(String source, String dest, boolean overwrite) throws IOException {
        File src = new File(source);
        File target = new File(dest);
        if (src.isDirectory()) {
            org.apache.commons.io.FileUtils.copyDirectory(src, target);
            return;
        }
        if (target.exists() && !overwrite) {
            return;
        }
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The lines of a text file in the charset (platform charset when null); empty when unreadable. */
    public static List<String> getLineContend(File file, String charset) {
        try {
            return Files.readAllLines(file.toPath(), charset == null ? Charset.defaultCharset() : Charset.forName(charset));
        } catch (IOException e) {
            logger.error("read {} failed", file.getAbsolutePath(), e);
            return new ArrayList<>();
        }
    }

    /** A file's text in the platform charset; "" when blank, missing or unreadable. */
    public static String read(String filename) {
        if (filename == null || filename.trim().isEmpty() || !new File(filename).isFile()) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(new File(filename).toPath()), Charset.defaultCharset());
        } catch (IOException e) {
            logger.error("read {} failed", filename, e);
            return "";
        }
    }

    /** Overwrites the file with the text; true when written. */
    public static boolean write(String fullPath, String content) {
        File file = new File(fullPath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try {
            Files.write(file.toPath(), content.getBytes(Charset.defaultCharset()));
            return true;
        } catch (IOException e) {
            logger.error("write {} failed", fullPath, e);
            return false;
        }
    }

    /** Replaces the file with the lines. */
    public static void writeToFile(String fullpath, List<String> contexts) throws IOException {
        File file = new File(fullpath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        org.apache.commons.io.FileUtils.writeLines(file, contexts, false);
    }

    /** Makes the file readable and executable by all and writable by its owner (chmod 755). */
    public static boolean power(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        boolean ok = file.setReadable(true, false) & file.setExecutable(true, false) & file.setWritable(true, true);
        if (!ok) {
            logger.error("chmod 755 {} failed", file.getAbsolutePath());
        }
        return ok;
    }

    /**
     * Writes the text (UTF-8) to fullPath: on this machine, or, when a pod is named and the path
     * is not reachable here, inside that pod through kubectl. True when written.
     */
    public static boolean writeForPodOrLinux(String fullPath, String content, String podName) {
        File parent = new File(fullPath).getParentFile();
        if (podName == null || podName.trim().isEmpty() || (parent != null && parent.isDirectory())) {
            File file = new File(fullPath);
            if (parent != null) {
                parent.mkdirs();
            }
            try {
                Files.write(file.toPath(), content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                return true;
            } catch (IOException e) {
                logger.error("write {} failed", fullPath, e);
                return false;
            }
        }
        String dir = parent == null ? "/" : parent.getPath();
        ProcessBuilder pb = new ProcessBuilder("kubectl", "exec", "-i", podName, "--", "sh", "-c",
                "mkdir -p \"$0\" && cat > \"$1\"", dir, fullPath).redirectErrorStream(true);
        try {
            Process process = pb.start();
            try (java.io.OutputStream in = process.getOutputStream()) {
                in.write(content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            String out = new String(process.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            int rc = process.waitFor();
            if (rc != 0) {
                logger.error("write {} in pod {} failed: {}", fullPath, podName, out);
            }
            return rc == 0;
        } catch (IOException e) {
            logger.error("write {} in pod {} failed", fullPath, podName, e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
