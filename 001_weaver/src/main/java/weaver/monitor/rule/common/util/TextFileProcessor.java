/*
 * Walks a directory tree and rewrites text-like files into Linux form: a leading byte-order mark
 * is removed and CRLF pairs become LF. processDirectory hands every regular file to processFile,
 * which asks Tika for the MIME type and, when isTextFile accepts the type or file name, calls
 * convertToLinuxFormat. That method reads the whole file into memory, keeps the longest matching
 * BOM, and decodes the remaining bytes with the charset that detectEncoding gets from a full Tika
 * parse. It rewrites the file only when a BOM or a CRLF was found. Failures are logged file by
 * file, so one bad file does not stop the walk.
 */
package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;

/**
 * Linux 文本工具
 */
public class TextFileProcessor {

    /**
     * Shared Tika facade used only for MIME detection; detectEncoding builds its own
     * AutoDetectParser for every call.
     */
    private static final Tika tika = new Tika();

    /**
     * Index-aligned with BOM_TYPES. Array order does not decide which pattern wins, because
     * convertToLinuxFormat keeps the longest pattern that matches.
     */
    private static final byte[][] BOM_PATTERNS = {
        // UTF-8 BOM
        new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF},
        // UTF-16BE BOM
        new byte[]{(byte) 0xFE, (byte) 0xFF},
        // UTF-16LE BOM
        new byte[]{(byte) 0xFF, (byte) 0xFE},
        // UTF-32BE BOM
        new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0xFE, (byte) 0xFF},
        // UTF-32LE BOM
        new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) 0x00, (byte) 0x00}
    };

    /**
     * Used only to name the removed BOM in the log; the charset used for decoding comes from
     * detectEncoding, not from this array.
     */
    private static final String[] BOM_TYPES = {
        "UTF-8", "UTF-16BE", "UTF-16LE", "UTF-32BE", "UTF-32LE"
    };

    public static void main(String[] args) {
        String filePath = "C:\\Users\\demo\\Desktop";
        File dir = new File(filePath);
        processDirectory(dir);
    }

    /**
     * 遍历目录并处理文件
     */
    public static void processDirectory(File directory) {
        // Missing paths and plain files are reported with a log line instead of an exception.
        if (!directory.exists() || !directory.isDirectory()) {
            LoggerUtil.writeInfoLog("[文本格式转换] 错误：" + directory.getPath() + " 不是有效的目录");
            return;
        }

        // try-with-resources closes the Files.walk stream, which holds open directory handles; the
        // walk recurses to any depth and, with no options given, does not follow symbolic links.
        try (Stream<Path> paths = Files.walk(directory.toPath())) {
            paths.filter(Files::isRegularFile)
                    .forEach(path -> {
                        // Handling errors per path keeps the forEach going after one file fails.
                        try {
                            LoggerUtil.writeInfoLog("[文本格式转换] 处理文件: " + path);
                            processFile(path.toFile());
                        } catch (Exception e) {
                            LoggerUtil.writeInfoLog("[文本格式转换] 处理文件 " + path + " 时发生错误: " + e.getMessage());
                        }
                    });
        } catch (IOException e) {
            LoggerUtil.writeInfoLog("[文本格式转换] 遍历目录时发生错误: " + e.getMessage());
        }
    }

    /**
     * 处理单个文件
     */
    public static void processFile(File file) {
        try {
            // Tika's detect(File) combines the file name with the leading content bytes to pick a
            // MIME type.
            String mimeType = tika.detect(file);
            String fileName = file.getName();

            // 判断文件类型
            if (isTextFile(mimeType, fileName)) {
                LoggerUtil.writeInfoLog("[文本格式转换] 检测到文本文件: " + fileName + " MIME类型: " + mimeType);
                convertToLinuxFormat(file);
            }
        } catch (IOException e) {
            LoggerUtil.writeInfoLog("[文本格式转换] IO错误: " + e.getMessage());
        } catch (TikaException e) {
            LoggerUtil.writeInfoLog("[文本格式转换] 文件类型检测错误: " + e.getMessage());
        } catch (Exception e) {
            // 捕获所有其他异常
            e.printStackTrace();
            // convertToLinuxFormat declares Exception, so checked failures from the Tika parse,
            // such as SAX errors, end up here along with runtime errors.
            LoggerUtil.writeInfoLog("[文本格式转换] 未预期的错误: " + e.getMessage());
        }
    }

    /**
     * MIME类型白名单
     */
    private static final Set<String> TEXT_MIME_TYPES = new HashSet<>(Arrays.asList(
            "text/",
            "/xml",
            "+xml",
            "json",
            "javascript",
            "ecmascript",
            "markdown",
            "textile",
            "application/x-yaml",
            "application/yaml",
            "application/x-properties",
            "application/conf",
            "application/ini",
            "application/x-sh",
            "application/x-bash",
            "application/x-python",
            "application/x-dockerfile",
            "application/x-makefile",
            "application/x-java-source",
            "application/x-java-class",
            "application/x-csharp",
            "application/x-php",
            "application/x-httpd-php",
            "application/x-sql",
            "application/x-log",
            "application/x-shellscript",
            "application/x-tex"
    ));

    /**
     * 文本文件扩展名白名单
     */
    private static final Set<String> TEXT_FILE_EXTENSIONS = new HashSet<>(Arrays.asList(
            ".conf",
            ".properties",
            ".env",
            ".ini",
            ".yml",
            ".yaml",
            ".xml",
            ".json",
            ".md",
            ".sh"
    ));

    /**
     * TEXT_MIME_TYPES entries are substrings, not exact types: "application/xhtml+xml" passes on
     * "+xml", and "application/ld+json" passes on "json". The name fallback is a case-sensitive
     * suffix test, so "APP.YML" is accepted only when its MIME type matched.
     */
    private static boolean isTextFile(String mimeType, String fileName) {
        // 检查MIME类型
        if (TEXT_MIME_TYPES.stream().anyMatch(mimeType::contains)) {
            return true;
        }

        // 检查文件扩展名
        return TEXT_FILE_EXTENSIONS.stream().anyMatch(fileName::endsWith);
    }

    /**
     * 转换文件格式（移除 BOM 并处理换行符）
     */
    private static void convertToLinuxFormat(File file) throws Exception {
        // The whole file is held in memory, both as bytes and as the decoded String.
        byte[] fileContent = Files.readAllBytes(file.toPath());
        // A bomLength of 0 means no BOM was found, and the later steps rely on that.
        int bomLength = 0;
        String detectedBomType = null;

        // 检测并准备移除 BOM（取最长的匹配，UTF-32LE 与 UTF-16LE 前缀相同）
        for (int i = 0; i < BOM_PATTERNS.length; i++) {
            byte[] pattern = BOM_PATTERNS[i];
            // A file that starts with the UTF-32LE mark also matches the shorter UTF-16LE pattern.
            // The strict > keeps the four-byte match, so bomLength ends at 4.
            if (hasPattern(fileContent, pattern) && pattern.length > bomLength) {
                bomLength = pattern.length;
                detectedBomType = BOM_TYPES[i];
            }
        }

        // 检测文件编码
        String encoding = detectEncoding(file);

        // 读取文件内容
        String content;
        // The encoding was detected from the whole file, BOM included, but only the bytes after
        // the BOM are decoded with it.
        if (bomLength > 0) {
            // 移除 BOM 后的内容
            byte[] contentWithoutBom = new byte[fileContent.length - bomLength];
            System.arraycopy(fileContent, bomLength, contentWithoutBom, 0, contentWithoutBom.length);
            // If Tika reports a charset name the JVM does not know, this throws
            // UnsupportedEncodingException, which processFile logs as an IO error.
            content = new String(contentWithoutBom, encoding);
            LoggerUtil.writeInfoLog("[文本格式转换] 检测到 " + detectedBomType + " BOM，将被移除");
        } else {
            content = new String(fileContent, encoding);
        }

        // 检查并转换换行符
        boolean hasWindowsEndings = content.contains("\r\n");
        // Only CRLF pairs are rewritten and a lone CR stays as it is: "a\r\nb\rc" becomes
        // "a\nb\rc".
        if (hasWindowsEndings) {
            content = content.replace("\r\n", "\n");
        }

        // 如果有需要修改的内容，则写入文件
        if (bomLength > 0 || hasWindowsEndings) {
            // 删除原文件
            Files.delete(file.toPath());
            // 写入新内容
            Files.write(file.toPath(), content.getBytes(encoding));

            // 构建日志信息
            StringBuilder message = new StringBuilder();
            // The log combines whichever changes were made, for example "已移除 BOM；已转换为 Linux
            // 换行符；编码: UTF-8".
            if (bomLength > 0) {
                message.append("已移除 BOM；");
            }
            if (hasWindowsEndings) {
                message.append("已转换为 Linux 换行符；");
            }
            message.append("编码: ").append(encoding);

            LoggerUtil.writeInfoLog("[文本格式转换] " + message);
        }
    }

    /**
     * 检查数组是否匹配特定模式
     */
    private static boolean hasPattern(byte[] array, byte[] pattern) {
        // Shorter arrays, an empty file among them, cannot match, which also keeps the indexing
        // below in bounds.
        if (array.length < pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (array[i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检测文件编码
     */
    private static String detectEncoding(File file) throws Exception {
        // Runs a full AutoDetectParser pass over the file only to read the charset.
        // BodyContentHandler(-1) removes the character limit, so a large file does not stop the
        // parse with a limit exception.
        TikaConfig config = TikaConfig.getDefaultConfig();
        try (TikaInputStream tikaIS = TikaInputStream.get(file.toPath())) {
            Metadata metadata = new Metadata();
            Parser parser = new AutoDetectParser(config);
            BodyContentHandler handler = new BodyContentHandler(-1);
            ParseContext context = new ParseContext();

            parser.parse(tikaIS, handler, metadata, context);

            // 获取检测到的编码
            String encoding = metadata.get("Content-Encoding");
            // When the chosen parser puts no Content-Encoding into the metadata, UTF-8 is assumed.
            return encoding != null ? encoding : StandardCharsets.UTF_8.name();
        }
    }
}
