/*
 * Static helpers shared by the detection code. They normalize paths, strip trailing separators
 * while keeping roots, close JDBC connections, remove duplicates from lists, read keys from a
 * Hutool Setting file, split a file into fixed-size chunks, detect charsets with ICU, and map zip
 * file names to server names. The path helpers chain as formatLinuxPath then
 * removeTrailingSeparator, and fall back to manualNormalizeAndTrim when Paths.get throws.
 * getBaselineVersion combines configuration and database: it returns a configured baseline when
 * SQL execution is disabled, otherwise it picks a security service server through
 * getSecurityServer and reads the version through UpDBUtils.
 */
package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.io.FileTypeUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.setting.Setting;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.util.LoggerUtil;

public class SharedUtility {

    /**
     * On Windows the result keeps native backslashes; only on other systems are backslash runs
     * turned into slashes first. Null or empty input yields an empty string. Example on Linux:
     * "a\\b/../c/" becomes "a/b/../c/", then normalize gives "a/c".
     */
    public static String formatLinuxPath(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }

        // 检测操作系统类型
        boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");

        // Paths.get throws InvalidPathException for characters the file system rejects. The catch
        // then normalizes by plain string replacement, which does not resolve "." or ".."
        // segments.
        try {
            Path normalizedPath;
            if (isWindows) {
                // Windows系统使用原生处理方式
                normalizedPath = Paths.get(path).normalize();
            } else {
                // Linux/Unix系统统一转换为正斜杠
                String unixPath = path.replaceAll("\\\\+", "/");
                normalizedPath = Paths.get(unixPath).normalize();
            }

            // 移除可能被normalize保留的尾部分隔符
            String result = normalizedPath.toString();
            return removeTrailingSeparator(result);

        } catch (Exception e) {
            // 处理无效路径的降级方案
            return manualNormalizeAndTrim(path);
        }
    }

    /**
     * 安全移除尾部分隔符（保留根目录分隔符）
     */
    private static String removeTrailingSeparator(String path) {
        // Strings of length zero or one come back unchanged, so a lone separator survives. Only
        // one trailing separator is removed, so the fallback path collapses runs before calling
        // this. Example on Linux: "/var/log/" becomes "/var/log", while "/" stays as is.
        if (path != null && path.length() > 1) {
            String separator = FileSystems.getDefault().getSeparator();
            boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");

            // 处理不同系统的根目录特例
            if (path.endsWith(separator)) {
                // Windows根目录处理 (如 C:\)
                if (isWindows && path.matches("^[A-Za-z]:" + escapeRegex(separator) + "$")) {
                    return path;
                }
                // Unix根目录处理
                if (!isWindows && path.equals("/")) {
                    return path;
                }
                // 网络路径根目录处理 (\\server\share)
                if (isWindows && path.matches("^\\\\\\\\[^\\\\]+\\\\[^\\\\]+\\\\$")) {
                    return path;
                }
                // Drops exactly one character, the separator matched by endsWith above.
                return path.substring(0, path.length() - 1);
            }
        }
        return path;
    }

    /**
     * 手动标准化处理（应对无效路径的降级方案）
     */
    private static String manualNormalizeAndTrim(String path) {
        String separator = FileSystems.getDefault().getSeparator();
        // 转换对立系统分隔符
        String oppositeSeparator = separator.equals("/") ? "\\\\" : "/";
        // quoteReplacement is needed because a bare backslash in a replacement string would be
        // read as an escape character.
        String result = path.replaceAll(oppositeSeparator, Matcher.quoteReplacement(separator));

        // 压缩连续分隔符
        String escapedSeparator = escapeRegex(separator);
        // Example on Windows: "C:/a//b/" becomes "C:\a\\b\", then "C:\a\b\", and after trailing
        // removal "C:\a\b".
        result = result.replaceAll(escapedSeparator + "+", Matcher.quoteReplacement(separator));

        // 移除尾部分隔符
        return removeTrailingSeparator(result);
    }

    /**
     * 正则表达式转义工具方法
     */
    private static String escapeRegex(String str) {
        // Prefixes each regex metacharacter with a backslash, so "." becomes "\." and a separator
        // can be embedded literally in a pattern.
        return str.replaceAll("([\\\\*+\\[\\](){}\\$.?\\^|])", "\\\\$1");
    }

    /**
     * Close failures are printed rather than thrown, so callers can use this in cleanup code
     * without extra handling.
     */
    public static void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();//关闭连接
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * LinkedHashSet keeps the first occurrence of each value in its original order, so [a, b, a,
     * c] gives [a, b, c]. A null list throws NullPointerException.
     */
    public static List<String> removeDuplicate(List<String> list) {
        LinkedHashSet<String> hashSet = new LinkedHashSet<>(list);
        return new ArrayList<>(hashSet);
    }

    /**
     * Each map is read for a Connection under the key "connection". Entries without one are
     * skipped, and a failure on one connection does not stop the loop.
     */
    public static void closeConnections(List<Map<String, Object>> databaseInfos) {
        for (Map<String, Object> databaseInfo : databaseInfos) {
            Connection connection = (Connection) databaseInfo.get("connection");
            if (connection != null) {
                try {
                    if (!connection.isClosed()) { // 检查连接是否已经关闭
                        connection.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A missing file gives an empty string. For an existing file, the value of Setting.getStr is
     * returned directly, so getBaselineVersion wraps results with emptyToDefault.
     */
    public static String getSetting(String path, String key) {
        if (!FileUtil.exist(path)) {
            return "";
        }
        Setting setting = new Setting(path);
        setting.load();
        return setting.getStr(key);
    }

    /**
     * Creates the file or directory only when the path is absent; an existing path is left as it
     * is. isFile is unboxed only in that case, so a null there throws.
     */
    public static void validateFile(File file, Boolean isFile) {
        if (!file.exists()) {
            if (isFile) FileUtil.touch(file);
            else FileUtil.mkdir(file);
        }
    }

    /**
     * 将源文件按指定大小分割为多个文件，写入目标目录
     */
    public static void cutFile(int size, String source, String dest) {
        BufferedInputStream bufferedInputStream = FileUtil.getInputStream(source);
        File sourceFile = new File(source);
        long fileSize = FileUtil.size(sourceFile);
        // The chunk count is the file size divided by size, rounded up. For example, a 2500-byte
        // file with size 1000 gives 3 chunks.
        double times = (double) fileSize / (double) size;
        int ceil = (int) Math.ceil(times);
        try {
            // Every chunk reads from the same input stream, so each one continues where the
            // previous one stopped.
            for (int i = 0; i < ceil; i++) {
                // Chunks are named cutFile_0, cutFile_1 and so on, with the extension Hutool
                // detects from the source file.
                File cutFile = new File(dest + File.separator + "cutFile_" + i + "." + FileTypeUtil.getType(sourceFile));
                try (BufferedOutputStream bufferedOutputStream = FileUtil.getOutputStream(cutFile)) {
                    int len;
                    int count = 0;
                    byte[] bt = new byte[size];
                    // A read may return fewer bytes than requested, so the loop keeps reading
                    // until count reaches size or the stream ends.
                    while ((len = bufferedInputStream.read(bt)) != -1) {
                        bufferedOutputStream.write(bt, 0, len);
                        count += len;
                        if (count >= size) {
                            break;
                        }
                    }
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("分割" + sourceFile.getName() + "文件失败");
        } finally {
            // The source stream is closed in finally on both success and failure.
            IoUtil.close(bufferedInputStream);
        }
    }

    /**
     * ICU chooses the charset match with the highest confidence for the bytes and decodes them
     * with it.
     */
    public static String detectAndDecode(byte[] bytes) throws IOException {
        CharsetDetector detector = new CharsetDetector();
        detector.setText(bytes);
        CharsetMatch match = detector.detect();
        return match.getString();
    }

    /**
     * Shared singleton used by parseServerNamesFromFileName for package-to-server lookups.
     */
    private static final MicroServerManager microServerManager = MicroServerManager.getInstance();


    /**
     * Only names ending in ".zip" are parsed; any other name gives null. The project name is the
     * text before the first underscore, so "foo-service_1.2.zip" gives "foo-service" for lookup.
     * The literal "e10-front" maps to itself without a lookup.
     */
    public static String parseServerNamesFromFileName(String fileName) {
        String serverName;

        if (fileName.endsWith(".zip")) {
            String baseName = fileName.substring(0, fileName.length() - 4); // 移除.zip
            int underscoreIndex = baseName.indexOf('_');
            String projectName;
            if (underscoreIndex != -1) {
                projectName = baseName.substring(0, underscoreIndex);
            } else {
                projectName = baseName;
            }

            // 查找匹配的微服务
            if (projectName.equals("e10-front")) {
                serverName = "e10-front";
            } else {
                serverName = microServerManager.getServerNameByPackageName(projectName);
            }
            return serverName;
        }
        return null;
    }

    public static String getBaselineVersion() {
        String disableExecuteSql = StrUtil.emptyToDefault(getSetting(ConfigPath.PARAM_PATH, "disableExecuteSql"), "");
        // When disableExecuteSql is "1" and baselineVersion is set, that value is returned without
        // touching the database.
        if ("1".equals(disableExecuteSql)) {
            String baselineVersion = StrUtil.emptyToDefault(getSetting(ConfigPath.PARAM_PATH, "baselineVersion"), "");
            if (StrUtil.isNotEmpty(baselineVersion)) {
                return baselineVersion;
            }
        }
        String version = "";
        try {
            UpDBUtils dbUtils = new UpDBUtils();
            dbUtils.executeQuery(getSecurityServer().getId(), "select * from ec_version");
            // If several rows exist, the last row read wins; no rows leave the empty string.
            while (dbUtils.next()) {
                version = dbUtils.getString("version");
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "无法连接OA数据库获取客户环境基线版本");
            // Any failure, including one from getSecurityServer, is logged and rethrown as a
            // RuntimeException, so callers never receive a partial result.
            throw new RuntimeException("无法连接OA数据库获取客户环境基线版本");
        }
        return version;
    }

    /**
     * Resolves the actual name of the security framework service and lists its servers. It prefers
     * the first server whose status is 6, and otherwise falls back to the first one in the list.
     */
    private static ServerInfo getSecurityServer() {
        ServerInfo serverInfo = null;
        try {
            String real_security_name = MicroServerManager.getInstance().getFinalServiceName("weaver-security-framework-service");
            LoggerUtil.writeInfoLog("getSecurityServer", "", "real_security_name--->:" + real_security_name);

            List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(real_security_name);

            LoggerUtil.writeInfoLog("getSecurityServer", "", "securityInfoList:" + securityInfoList);

            if (null == securityInfoList || securityInfoList.size() <= 0) {
                // Thrown inside the try, so the catch below logs it and rethrows it with the same
                // message. A null or empty list, and any lookup error, end the same way.
                throw new RuntimeException("运维平台数据库获取安全服务信息失败");
            }
            for (ServerInfo securityInfo : securityInfoList) {
                if (securityInfo.getServerstatus() != null && (securityInfo.getServerstatus().intValue() == 6)) {
                    serverInfo = securityInfo;
                    break;
                }
            }
            if (null == serverInfo) {
                serverInfo = securityInfoList.get(0);
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "运维平台数据库获取安全服务信息失败");
            throw new RuntimeException("运维平台数据库获取安全服务信息失败");
        }
        return serverInfo;
    }
}
