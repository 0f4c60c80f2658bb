package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * File, text and port helpers of the installs on domestic (Xinchuang) platforms.
 */
public class XcUtils {

    private static final int DEFAULT_TRIES = 30;

    public static String getExceptionString(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }

    /**
     * The path with the separators of this system and no trailing one.
     */
    public static String beautyPath(String path) {
        return Paths.get(path).toString();
    }

    /**
     * The folder the platform's agent runs in, for that monitor folder and the middleware.
     */
    public static String transToDomainsPath(String monitorDir) {
        return MiddlewareContext.transToRobotDomainsPath(monitorDir);
    }

    /**
     * A licence date as yyyy-MM-dd.
     */
    public static String formatDate(String date) {
        return MiddlewareContext.formatDate(date);
    }

    public static boolean fileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Copies a file or folder into the folder dest when that is a folder, else to the path dest;
     * false (logged) when that failed. The helpers below report failures the same way.
     */
    public static boolean copyFile(String source, String dest) {
        try {
            File src = new File(source);
            File target = new File(dest);
            if (target.isDirectory()) {
                target = new File(target, src.getName());
            }
            if (src.isDirectory()) {
                FileUtils.copyDirectory(src, target);
            } else {
                FileUtils.copyFile(src, target);
            }
            return true;
        } catch (IOException e) {
            LogUtil.writeLog("XcUtils", "", "copyFile " + getExceptionString(e));
            return false;
        }
    }

    /**
     * Copies a file to exactly the path dest.
     */
    public static boolean copyFileAndRename(String source, String dest) {
        try {
            FileUtils.copyFile(new File(source), new File(dest));
            return true;
        } catch (IOException e) {
            LogUtil.writeLog("XcUtils", "", "copyFileAndRename " + getExceptionString(e));
            return false;
        }
    }

    /**
     * Moves a file or folder into the folder destDir.
     */
    public static boolean moveFile(String source, String destDir) {
        try {
            FileUtils.moveToDirectory(new File(source), new File(destDir), true);
            return true;
        } catch (IOException e) {
            LogUtil.writeLog("XcUtils", "", "moveFile " + getExceptionString(e));
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return FileUtils.deleteQuietly(new File(path));
    }

    public static String readContent2String(String path) throws IOException {
        return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
    }

    public static ArrayList<String> getListByLine(String path) {
        try {
            return new ArrayList<>(Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtil.writeLog("XcUtils", "", "getListByLine " + getExceptionString(e));
            return new ArrayList<>();
        }
    }

    public static boolean writeContent2File(String path, String content) throws IOException {
        FileUtils.writeStringToFile(new File(path), content, StandardCharsets.UTF_8);
        return true;
    }

    public static boolean writeContent2File(String path, List<String> lines) throws IOException {
        FileUtils.writeLines(new File(path), "UTF-8", lines, false);
        return true;
    }

    /**
     * Appends lines to the file.
     */
    public static boolean addText(String path, List<String> lines) {
        try {
            FileUtils.writeLines(new File(path), "UTF-8", lines, true);
            return true;
        } catch (IOException e) {
            LogUtil.writeLog("XcUtils", "", "addText " + getExceptionString(e));
            return false;
        }
    }

    /**
     * Puts text in as line row (1 is the first), moving the following lines down.
     */
    public static boolean setTextAtSpecifiedRow(String path, int row, String text) {
        try {
            List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8));
            lines.add(Math.max(0, Math.min(row - 1, lines.size())), text);
            writeContent2File(path, lines);
            return true;
        } catch (IOException e) {
            LogUtil.writeLog("XcUtils", "", "setTextAtSpecifiedRow " + getExceptionString(e));
            return false;
        }
    }

    /**
     * key=value settings of a properties file; empty when it can't be read.
     */
    public static HashMap<String, String> getPropertiesParamMap(String path) {
        HashMap<String, String> rs = new HashMap<>();
        Properties properties = new Properties();
        try (java.io.Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            properties.load(reader);
            properties.forEach((k, v) -> rs.put(String.valueOf(k), String.valueOf(v)));
        } catch (IOException e) {
            LogUtil.writeLog("getPropertiesParamMap " + path + ": " + e.getMessage());
        }
        return rs;
    }

    /**
     * The JSON object in a text: from its first "{" to its last "}"; "" when there is none.
     */
    public static String getJsonStr(String text) {
        int start = text == null ? -1 : text.indexOf('{');
        int end = text == null ? -1 : text.lastIndexOf('}');
        return start < 0 || end < start ? "" : text.substring(start, end + 1);
    }

    /**
     * Like getJsonStr, for "key: value" lines outside braces (as the middleware tools print
     * them): each line becomes a JSON member.
     */
    public static String getJsonStrPlus(String text) {
        String json = getJsonStr(text);
        if (!json.isEmpty()) {
            return json;
        }
        StringBuilder sb = new StringBuilder("{");
        for (String line : text.split("\\r?\\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append('"').append(line.substring(0, colon).trim().replace("\"", "")).append("\":\"")
                        .append(line.substring(colon + 1).trim().replace("\"", "")).append('"');
            }
        }
        return sb.append('}').toString();
    }

    /**
     * The first file under dir (at any depth) whose name contains every keyword; null when none.
     */
    public static Path getPackageName(File dir, String... keywords) {
        if (!dir.isDirectory()) {
            return null;
        }
        Collection<File> files = FileUtils.listFiles(dir, null, true);
        return files.stream().sorted()
                .filter(f -> Arrays.stream(keywords).allMatch(k -> f.getName().contains(k)))
                .map(File::toPath).findFirst().orElse(null);
    }

    /**
     * Makes the tool jars of the install tools folder current: a jar of the middleware tools folder
     * that is missing there, or newer than the copy there, is copied over, so getPackageName finds it.
     */
    public void updateToolJarsCur() throws IOException {
        File source = new File(InstallConstant.XC_TOOLS_MIDDLEWARE);
        if (!source.isDirectory()) {
            return;
        }
        for (File jar : FileUtils.listFiles(source, new String[]{"jar"}, false)) {
            File current = new File(InstallConstant.XC_TOOLS, jar.getName());
            if (!current.exists() || FileUtils.isFileNewer(jar, current)) {
                FileUtils.copyFile(jar, current);
            }
        }
    }

    /**
     * A package of the install tools folder whose name contains every keyword.
     */
    public static Path getPackageName(String... keywords) {
        return getPackageName(new File(InstallConstant.XC_TOOLS), keywords);
    }

    /**
     * A package of the domestic-platform tools folder whose name contains every keyword.
     */
    public static Path getXcPackageName(String... keywords) {
        Path byName = getPackageName(new File(InstallConstant.XC_TOOLS_XC), keywords);
        if (byName != null) {
            return byName;
        }
        // the keywords may name folders too (jdk/uos/loongarch64/...)
        if (!new File(InstallConstant.XC_TOOLS_XC).isDirectory()) {
            return null;
        }
        return FileUtils.listFiles(new File(InstallConstant.XC_TOOLS_XC), null, true).stream().sorted()
                .filter(f -> Arrays.stream(keywords).allMatch(k -> f.getPath().contains(k)))
                .map(File::toPath).findFirst().orElse(null);
    }

    /**
     * Whether something listens on ip:port.
     */
    public static boolean isPortUsing(String ip, Integer port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), 3000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static Boolean startServerSuccess(Supplier<Boolean> started, String serverName, String machineId) {
        return startServerSuccess(started, serverName, machineId, DEFAULT_TRIES);
    }

    /**
     * Asks started every 2 seconds, at most tries times, until it answers true.
     */
    public static Boolean startServerSuccess(Supplier<Boolean> started, String serverName, String machineId, int tries) {
        for (int i = 0; i < tries; i++) {
            if (Boolean.TRUE.equals(started.get())) {
                LogUtil.writeLog(serverName, machineId, serverName + "启动成功");
                return true;
            }
            try {
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        LogUtil.writeLog(serverName, machineId, serverName + "启动超时");
        return false;
    }
}
