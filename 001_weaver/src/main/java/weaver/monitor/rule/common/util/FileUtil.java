package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.util.WebUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.util.SpringContextUtil;

/**
 * Files on the platform's machine.
 */
public class FileUtil {
    private static final Logger logger = Logger.getLogger(FileUtil.class);

    /** The front build the containers serve, on the shared (nfs) mount. */
    private static final String CONTAINER_FRONT_BUILD_PATH = "/nfs/data/ecodestatic/build";

    /**
     * Lines of a text file in that charset (UTF-8 when null); empty when it can't be read.
     */
    public static List<String> getLineContend(File file, String charset) {
        try {
            return new ArrayList<>(Files.readAllLines(file.toPath(), charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset)));
        } catch (Exception e) {
            logger.warn("getLineContend {}: {}", new Object[]{file, e.getMessage()});
            return new ArrayList<>();
        }
    }

    /**
     * Lines of a text file; a file that can't be read in that charset throws.
     */
    public static List<String> getLineContendByChart(File file, String charset) {
        try {
            return new ArrayList<>(Files.readAllLines(file.toPath(), Charset.forName(charset)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The content of a text file; null when it can't be read.
     */
    public static String getContend(File file, String charset) {
        try {
            return FileUtils.readFileToString(file, charset);
        } catch (IOException e) {
            logger.warn("getContend {}: {}", new Object[]{file, e.getMessage()});
            return null;
        }
    }

    public static String read(String path) {
        return getContend(new File(path), "UTF-8");
    }

    /**
     * Replaces the file's content (parents are made); false on failure.
     */
    public static boolean write(String path, String content) {
        try {
            FileUtils.writeStringToFile(new File(path), content, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            logger.error("write " + path, e);
            return false;
        }
    }

    public static void writeToFile(String path, List<String> lines) throws IOException {
        FileUtils.writeLines(new File(path), "UTF-8", lines, false);
    }

    /**
     * Appends the lines (parents are made).
     */
    public static void writeAppendToFile(String path, String encoding, List<String> lines) throws IOException {
        FileUtils.writeLines(new File(path), encoding, lines, true);
    }

    public static void createDirs(String path) {
        new File(path).mkdirs();
    }

    /**
     * Copies a file (parents of dest are made); false on failure.
     */
    public static boolean copyFileUsingFileChannels(String source, String dest) {
        File target = new File(dest);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (FileChannel in = new FileInputStream(source).getChannel();
             FileChannel out = new java.io.FileOutputStream(target).getChannel()) {
            out.transferFrom(in, 0, in.size());
            return true;
        } catch (IOException e) {
            logger.error("copy " + source + " -> " + dest, e);
            return false;
        }
    }

    /**
     * Copies a file into a folder.
     */
    public static void copyFileToOther(String source, String destDir) throws IOException {
        FileUtils.copyFileToDirectory(new File(source), new File(destDir));
    }

    /**
     * The name of the first file in dir whose name starts with prefix (the jdk package); null when
     * none.
     */
    public static String getJdkFileName(String prefix, String dir) {
        File[] files = new File(dir).listFiles((d, name) -> name.startsWith(prefix));
        return files == null || files.length == 0 ? null : files[0].getName();
    }

    /**
     * Writes the rows of a query of the platform's database, one tab-separated line a row, the
     * column names first.
     */
    public static void writeDBToFile(String sql, Object[] args, String path) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql, args);
        List<String> lines = new ArrayList<>();
        if (!rows.isEmpty()) {
            lines.add(String.join("\t", rows.get(0).keySet()));
            for (Map<String, Object> row : rows) {
                List<String> values = new ArrayList<>();
                row.values().forEach(v -> values.add(String.valueOf(v)));
                lines.add(String.join("\t", values));
            }
        }
        try {
            writeToFile(path, lines);
        } catch (IOException e) {
            logger.error("writeDBToFile " + path, e);
        }
    }

    /**
     * Sends a file as an attachment.
     */
    public static void download(String path, HttpServletResponse response) {
        File file = new File(path);
        response.setContentType("application/octet-stream");
        try (InputStream in = new FileInputStream(file); OutputStream out = response.getOutputStream()) {
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(file.getName(), "UTF-8"));
            response.setContentLengthLong(file.length());
            in.transferTo(out);
        } catch (IOException e) {
            logger.error("download " + path, e);
        }
    }

    /**
     * Saves the files of a multipart request into dir; false when there was none or saving failed.
     * A request that the web entry has already parsed hands on its files.
     */
    public static boolean uploadFile(HttpServletRequest request, String dir) {
        MultipartHttpServletRequest parsed = WebUtils.getNativeRequest(request, MultipartHttpServletRequest.class);
        if (parsed != null) {
            try {
                boolean saved = false;
                for (List<MultipartFile> files : parsed.getMultiFileMap().values()) {
                    for (MultipartFile file : files) {
                        if (file.getOriginalFilename() != null && !file.isEmpty()) {
                            file.transferTo(new File(dir, new File(file.getOriginalFilename()).getName()));
                            saved = true;
                        }
                    }
                }
                return saved;
            } catch (Exception e) {
                logger.error("uploadFile " + dir, e);
                return false;
            }
        }
        if (!ServletFileUpload.isMultipartContent(request)) {
            return false;
        }
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        upload.setHeaderEncoding("UTF-8");
        try {
            boolean saved = false;
            for (FileItem item : upload.parseRequest(request)) {
                if (!item.isFormField()) {
                    item.write(new File(dir, new File(item.getName()).getName()));
                    saved = true;
                }
            }
            return saved;
        } catch (Exception e) {
            logger.error("uploadFile " + dir, e);
            return false;
        }
    }

    /**
     * Container deploy: the front build that the image is made from (DOCKER_SERVER_PATH/front/nginx/build,
     * read by the resource report) and the one the containers serve from the shared mount (where
     * FrontResourceUpgradeUtil writes the manifests) must be the same version: every file of each
     * module's version folder of the local build stands with the same content in the served one.
     * False when the local build has no version folder.
     */
    public static boolean compareVersion() {
        File local = new File(ConfigPath.DOCKER_SERVER_PATH + "front" + File.separator + "nginx" + File.separator + "build");
        File served = new File(CONTAINER_FRONT_BUILD_PATH);
        File[] modules = local.listFiles(File::isDirectory);
        boolean compared = false;
        try {
            for (File module : modules == null ? new File[0] : modules) {
                File[] versionFiles = new File(module, "version").listFiles(File::isFile);
                for (File versionFile : versionFiles == null ? new File[0] : versionFiles) {
                    File other = new File(served, module.getName() + File.separator + "version" + File.separator + versionFile.getName());
                    if (!other.isFile() || !FileUtils.contentEquals(versionFile, other)) {
                        logger.error("容器化文件比对不一致：" + versionFile.getPath() + " / " + other.getPath());
                        return false;
                    }
                    compared = true;
                }
            }
        } catch (IOException e) {
            logger.error("容器化文件比对失败", e);
            return false;
        }
        return compared;
    }

    /**
     * The path with the separators of this system, without doubled ones.
     */
    public static String formatPath(String path) {
        if (path == null) {
            return null;
        }
        String p = path.replace('\\', '/').replaceAll("/+", "/");
        return File.separatorChar == '/' ? p : p.replace('/', File.separatorChar);
    }
}
