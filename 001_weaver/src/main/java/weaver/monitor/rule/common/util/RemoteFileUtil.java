/*
 * Handles files on a managed machine by building shell commands and running them with
 * XcShellUtils.doLinuxShellRemote2, after the machine id or ip is turned into an ip and every path
 * is single-quoted. Reads return the command's output, tests return its success, and a failed call
 * gives null, false, an empty list or -1 depending on the method. Writes go through a local
 * temporary file that is sent to /tmp/e-monitor on the machine and then moved over the target.
 * Property edits read the file as lines, rewrite or append keys, and write the whole text back the
 * same way. getAllDiskInfo and getMaxSpaceDisk look at the platform's own machine rather than a
 * managed one.
 */
package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.XcShellResult;

/**
 * Files on a managed machine, named by its ip or its machine id, handled with shell commands on
 * that machine (XcShellUtils).
 */
public class RemoteFileUtil {
    private static final Logger logger = Logger.getLogger(RemoteFileUtil.class);

    /**
     * NONE also covers a missing path whose parent folder is writable; AGENT_ERROR means the shell
     * call itself failed, and UNKNOWN means its output matched no expected word.
     */
    public enum FileAccessIssueType {
        NONE, NOT_FOUND, NO_READ, NO_WRITE, NO_PARENT_WRITE, AGENT_ERROR, UNKNOWN
    }

    /**
     * Whether a path exists and may be read and written by the account the platform uses.
     */
    public static class FileAccessCheckResult {
        /**
         * False for a missing path, and also when the check could not be run (AGENT_ERROR,
         * UNKNOWN).
         */
        private final boolean exists;
        private final FileAccessIssueType issueType;
        private final String detail;

        public FileAccessCheckResult(boolean exists, FileAccessIssueType issueType, String detail) {
            this.exists = exists;
            this.issueType = issueType;
            this.detail = detail;
        }

        public boolean isExists() {
            return exists;
        }

        public FileAccessIssueType getIssueType() {
            return issueType;
        }

        public String getDetail() {
            return detail;
        }

        /**
         * A null issue type counts as no issue, so a missing file that could be created reports no
         * issue.
         */
        public boolean hasIssue() {
            return issueType != null && issueType != FileAccessIssueType.NONE;
        }
    }

    /** A machine id gives that machine's ip; anything else is taken as the ip. */
    private static String ip(String ipOrMachineId) {
        // The value is looked up as a machine id first; when no machine has that id, the string
        // itself is returned, so a plain ip passes through unchanged.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(ipOrMachineId);
        return machineInfo != null ? machineInfo.getIp() : ipOrMachineId;
    }

    private static String q(String path) {
        // Wraps the path in single quotes so the shell expands nothing inside it; each embedded
        // quote becomes '\'' (close, escaped quote, reopen), e.g. it's gives 'it'\''s'.
        return "'" + path.replace("'", "'\\''") + "'";
    }

    private static XcShellResult sh(String target, String cmd) {
        return XcShellUtils.doLinuxShellRemote2(ip(target), cmd);
    }

    private static boolean ok(String target, String cmd) {
        // A null success flag counts as failure.
        return Boolean.TRUE.equals(sh(target, cmd).getSuccess());
    }

    private static String out(String target, String cmd) {
        XcShellResult rs = sh(target, cmd);
        // Null on failure, so callers can tell a failed call from empty output.
        return Boolean.TRUE.equals(rs.getSuccess()) ? rs.getResult() : null;
    }

    // ---------------------------------------------------------------- tests

    public static boolean exists(String path, String ip) {
        return ok(ip, "test -e " + q(path));
    }

    public static boolean existsForMachineId(String path, String machineId) {
        return exists(path, machineId);
    }

    /**
     * exists, false instead of an error.
     */
    public static boolean existsSafe(String path, String ip) {
        try {
            // A blank path gives false without any shell call; an exception from the lookup or the
            // call is logged and also gives false.
            return StringUtils.isNotBlank(path) && exists(path, ip);
        } catch (Exception e) {
            logger.warn("existsSafe {} {}: {}", new Object[]{ip, path, e.getMessage()});
            return false;
        }
    }

    public static boolean checkFileExsits(String path, String machineId) {
        return exists(path, machineId);
    }

    /**
     * path to whether it exists, checked in one command.
     */
    public static Map<String, Boolean> checkFilesExsits(List<String> paths, String machineId) {
        Map<String, Boolean> rs = new LinkedHashMap<>();
        // One echo per path, joined into a single command so one remote call covers them all;
        // output line i answers path i, e.g. paths a and b with only a present give "1\n0", so a
        // is true and b false.
        String cmd = paths.stream().map(p -> "if [ -e " + q(p) + " ]; then echo 1; else echo 0; fi").collect(Collectors.joining("; "));
        String output = out(machineId, cmd);
        // A failed call leaves no lines, so every path maps to false; duplicate paths collapse
        // into one key of the ordered map.
        List<String> lines = output == null ? new ArrayList<>() : Arrays.asList(output.split("\\r?\\n"));
        for (int i = 0; i < paths.size(); i++) {
            // A missing or unexpected line counts as not existing.
            rs.put(paths.get(i), i < lines.size() && "1".equals(lines.get(i).trim()));
        }
        return rs;
    }

    public static Boolean isDirectory(String machineId, String path) {
        return ok(machineId, "test -d " + q(path));
    }

    public static FileAccessCheckResult checkFileReadWriteAccess(String path, String machineId) {
        // A bare name such as "x" has no parent, so "/" is checked instead.
        String parent = new File(path).getParent() == null ? "/" : new File(path).getParent();
        // The script prints exactly one word: for an existing path the read test runs before the
        // write test and the first failure is printed; for a missing path the parent folder
        // decides between MISSING and NO_PARENT_WRITE, and a parent that is not a folder gives
        // NOT_FOUND.
        XcShellResult rs = sh(machineId, "if [ -e " + q(path) + " ]; then [ -r " + q(path) + " ] || { echo NO_READ; exit 0; }; [ -w " + q(path)
                + " ] || { echo NO_WRITE; exit 0; }; echo NONE; elif [ -d " + q(parent) + " ]; then [ -w " + q(parent)
                + " ] && echo MISSING || echo NO_PARENT_WRITE; else echo NOT_FOUND; fi");
        // The command's output is kept as detail for the caller.
        if (!Boolean.TRUE.equals(rs.getSuccess())) {
            return new FileAccessCheckResult(false, FileAccessIssueType.AGENT_ERROR, rs.getResult());
        }
        String answer = StringUtils.trimToEmpty(rs.getResult());
        switch (answer) {
            case "NONE":
                return new FileAccessCheckResult(true, FileAccessIssueType.NONE, "");
            case "NO_READ":
                return new FileAccessCheckResult(true, FileAccessIssueType.NO_READ, "");
            case "NO_WRITE":
                return new FileAccessCheckResult(true, FileAccessIssueType.NO_WRITE, "");
            case "MISSING":
                // The path does not exist yet but may be created, so exists is false with no
                // issue.
                return new FileAccessCheckResult(false, FileAccessIssueType.NONE, "");
            case "NO_PARENT_WRITE":
                return new FileAccessCheckResult(false, FileAccessIssueType.NO_PARENT_WRITE, "");
            case "NOT_FOUND":
                return new FileAccessCheckResult(false, FileAccessIssueType.NOT_FOUND, "");
            default:
                // The unexpected output is returned as detail.
                return new FileAccessCheckResult(false, FileAccessIssueType.UNKNOWN, answer);
        }
    }

    // ---------------------------------------------------------------- sizes

    /**
     * Free space of the file system of path, in MB; -1 when unknown.
     */
    public static Long getDiskSpace(String machineId, String path) {
        // df -P prints one line per file system in a fixed format with sizes in MB; tail -1 keeps
        // the data line and field 4 is the free space, e.g. "/dev/sda1 102400 40000 62400 40% /"
        // gives 62400.
        String output = out(machineId, "df -Pm " + q(path) + " | tail -1 | awk '{print $4}'");
        try {
            // A failed call gives null, and null or non-numeric text makes parseLong throw, which
            // maps to -1.
            return Long.parseLong(StringUtils.trim(output));
        } catch (Exception e) {
            return -1L;
        }
    }

    public static Long getDiskSpaceByIp(String ip, String path) {
        return getDiskSpace(ip, path);
    }

    /**
     * Size of a file or folder in bytes; -1 when unknown.
     */
    public static long getFileSize(String machineId, String path) {
        // du -sb gives the total size in bytes of the file or whole folder as its first field.
        String output = out(machineId, "du -sb " + q(path) + " | awk '{print $1}'");
        try {
            return Long.parseLong(StringUtils.trim(output));
        } catch (Exception e) {
            return -1L;
        }
    }

    public static long getFileSizeByIp(String ip, String path) {
        return getFileSize(ip, path);
    }

    // ---------------------------------------------------------------- content

    public static String read(String path, String machineId) {
        return out(machineId, "cat " + q(path));
    }

    public static List<String> getLineContend(String path, String ip) {
        String content = read(path, ip);
        // Splitting with limit -1 keeps trailing empty strings, so text ending in a newline gives
        // a last empty element and joining with "\n" later restores that newline; a failed read
        // gives an empty list.
        return content == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(content.split("\\r?\\n", -1)));
    }

    public static List<String> getLineContendForMachineId(String path, String machineId) {
        return getLineContend(path, machineId);
    }

    /**
     * Names in a folder.
     */
    public static List<String> fileList(String dir, String machineId) {
        String output = out(machineId, "ls -1 " + q(dir));
        // A failed call and an empty folder both give an empty list.
        return StringUtils.isBlank(output) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(output.split("\\r?\\n")));
    }

    /**
     * Writes content through a local temporary file that is sent to the machine and moved in place.
     */
    public static boolean writeToFile(String path, String content, String machineId) {
        // A random name keeps parallel writes from sharing one local file.
        File tmp = new File(RuntimeUtil.getAppDataPath(), "remote_" + UUID.randomUUID());
        try {
            Files.write(tmp.toPath(), content.getBytes(StandardCharsets.UTF_8));
            String remoteTmp = getRemoteTmpDir(machineId);
            // The file keeps its name on the machine, which is why the mv below addresses
            // remoteTmp plus tmp.getName().
            XcShellResult sent = XcShellUtils.sendFileRemoteWithResult(ip(machineId), tmp.getAbsolutePath(), remoteTmp);
            if (!Boolean.TRUE.equals(sent.getSuccess())) {
                return false;
            }
            // && makes the mv run only after the parent folder exists; mv -f replaces an existing
            // file without asking.
            return ok(machineId, "mkdir -p " + q(new File(path).getParent()) + " && mv -f " + q(remoteTmp + "/" + tmp.getName()) + " " + q(path));
        } catch (IOException e) {
            logger.error("writeToFile " + path, e);
            return false;
        } finally {
            // The local temporary file is removed on success and on every failure path.
            tmp.delete();
        }
    }

    /**
     * Same as writeToFile, but the file keeps its owner and mode.
     */
    public static boolean writeToFilePreservePermissions(String path, String content, String machineId) {
        // Read before the write because the mv replaces the file with the sent copy; output such
        // as "644 app:app" splits into the mode and owner:group. When the file does not exist yet,
        // stat fails, out gives null and no chmod or chown runs.
        String mode = out(machineId, "stat -c '%a %U:%G' " + q(path));
        boolean written = writeToFile(path, content, machineId);
        if (written && StringUtils.isNotBlank(mode)) {
            String[] parts = mode.trim().split(" ");
            // The chmod and chown result is ignored; the return value reflects only the write.
            ok(machineId, "chmod " + parts[0] + " " + q(path) + " && chown " + parts[1] + " " + q(path));
        }
        return written;
    }

    /**
     * Replaces source by target in the lines of path that contain mark.
     */
    public static boolean updateFile(String path, String source, String target, String mark, String machineId) {
        List<String> lines = getLineContend(path, machineId);
        // Only lines containing mark change, and every occurrence of source in them is replaced;
        // an empty mark matches every line.
        List<String> changed = lines.stream().map(l -> l.contains(mark) ? l.replace(source, target) : l).collect(Collectors.toList());
        return writeToFile(path, String.join("\n", changed), machineId);
    }

    /**
     * Fetches a file of the machine to a local path.
     */
    public static boolean getFile(String remotePath, String localPath, String machineId) {
        File local = new File(localPath);
        // The file arrives in the local folder under its remote name and is renamed to localPath
        // when the names differ.
        XcShellResult rs = XcShellUtils.getFileFromRemote(ip(machineId), remotePath, local.getParent());
        File fetched = new File(local.getParent(), new File(remotePath).getName());
        if (Boolean.TRUE.equals(rs.getSuccess()) && !fetched.equals(local)) {
            return fetched.renameTo(local);
        }
        return Boolean.TRUE.equals(rs.getSuccess());
    }

    // ---------------------------------------------------------------- properties

    private static Properties props(String path, String ip) {
        Properties properties = new Properties();
        String content = read(path, ip);
        if (content != null) {
            try {
                // Properties.load handles escapes, continuation lines and both = and : separators.
                properties.load(new StringReader(content));
            } catch (IOException e) {
                logger.error("props " + path, e);
            }
        }
        return properties;
    }

    public static String getPropValue(String path, String key, String ip) {
        return props(path, ip).getProperty(key);
    }

    /**
     * All keys of a properties file; null when it can't be read.
     */
    public static JSONObject getPropAll(String path, String ip) {
        // This read only tells an unreadable file from an empty one; props reads the file a second
        // time.
        if (read(path, ip) == null) {
            return null;
        }
        JSONObject rs = new JSONObject();
        props(path, ip).forEach((k, v) -> rs.put(String.valueOf(k), v));
        return rs;
    }

    /**
     * Sets the keys in the file: a line key=... is replaced, a missing key is appended; comments
     * and order stay.
     */
    public static boolean updatePropFileObject(String path, Map<String, Object> values, String ip) {
        List<String> lines = getLineContend(path, ip);
        // Each key is removed from this copy once its line is rewritten, so whatever is left
        // afterwards gets appended; when a key appears on several lines, only the first is
        // rewritten.
        Map<String, Object> left = new LinkedHashMap<>(values);
        List<String> rs = new ArrayList<>();
        for (String line : lines) {
            String t = line.trim();
            int eq = t.indexOf('=');
            // Only non-comment lines with = after their first character yield a key, so lines
            // using : as separator stay unchanged; a rewritten line loses its spacing, e.g. "
            // port = 80" with port 8080 becomes "port=8080".
            String key = eq > 0 && !t.startsWith("#") ? t.substring(0, eq).trim() : null;
            if (key != null && left.containsKey(key)) {
                rs.add(key + "=" + left.remove(key));
            } else {
                rs.add(line);
            }
        }
        // Missing keys are appended in the iteration order of the given map.
        left.forEach((k, v) -> rs.add(k + "=" + v));
        return writeToFile(path, String.join("\n", rs), ip);
    }

    public static boolean savePropFile(String path, Map<String, Object> values, String ip) {
        return updatePropFileObject(path, values, ip);
    }

    public static boolean updatePropFile(String path, Map<String, String> values, String ip) {
        // The copy widens the value type; new keys are appended in HashMap order.
        return updatePropFileObject(path, new HashMap<>(values), ip);
    }

    public static boolean updatePropFile(String path, String key, String value, String ip) {
        Map<String, Object> values = new HashMap<>();
        values.put(key, value);
        return updatePropFileObject(path, values, ip);
    }

    // ---------------------------------------------------------------- changes

    public static boolean createDir(String machineId, String dir) {
        return ok(machineId, "mkdir -p " + q(dir));
    }

    public static boolean copyFile(String source, String target, String ip) {
        return ok(ip, "mkdir -p " + q(new File(target).getParent()) + " && cp -f " + q(source) + " " + q(target));
    }

    public static boolean copyFileForMachineId(String source, String target, String machineId) {
        return copyFile(source, target, machineId);
    }

    public static boolean copyDirectory(String source, String target, String ip) {
        // source/. copies the folder's contents, hidden entries included, into target rather than
        // nesting the folder itself.
        return ok(ip, "mkdir -p " + q(target) + " && cp -rf " + q(source) + "/. " + q(target));
    }

    public static boolean moveFile(String source, String target, String machineId) {
        // mv also moves folders, which is why moveDirectory reuses this method.
        return ok(machineId, "mkdir -p " + q(new File(target).getParent()) + " && mv -f " + q(source) + " " + q(target));
    }

    public static boolean moveDirectory(String source, String target, String ip) {
        return moveFile(source, target, ip);
    }

    public static boolean deleteFileForMachineId(String path, String machineId) {
        // rm -rf also succeeds when the path is already missing.
        return ok(machineId, "rm -rf " + q(path));
    }

    public static boolean deleteFile(String path, String ip) {
        return deleteFileForMachineId(path, ip);
    }

    public static boolean deleteFileByMId(String path, String machineId) {
        return deleteFileForMachineId(path, machineId);
    }

    /**
     * Zips the folder dir into the folder backupDir (as &lt;folder name&gt;.zip).
     */
    public static boolean zipRemoteFile(String machineId, String dir, String backupDir) {
        File folder = new File(dir);
        // Changing into the parent folder makes the zip entries start with the folder name, e.g.
        // dir /opt/app/robot and backupDir /bak give /bak/robot.zip with entries robot/....
        return ok(machineId, "mkdir -p " + q(backupDir) + " && cd " + q(folder.getParent()) + " && zip -r -q "
                + q(backupDir + "/" + folder.getName() + ".zip") + " " + q(folder.getName()));
    }

    /**
     * Files of a folder: fileName, fileSize (bytes) and lastModifyTime (ms).
     */
    public static List<Map<String, String>> fileDetailList(String dir, String machineId) {
        List<Map<String, String>> rs = new ArrayList<>();
        // Lists only regular files directly in the folder, each as name, size in bytes and
        // modification time in seconds with a fraction, separated by tabs.
        String output = out(machineId, "find " + q(dir) + " -maxdepth 1 -type f -printf '%f\\t%s\\t%T@\\n'");
        if (StringUtils.isBlank(output)) {
            return rs;
        }
        for (String line : output.split("\\r?\\n")) {
            String[] parts = line.split("\\t");
            if (parts.length < 3) {
                continue;
            }
            Map<String, String> file = new HashMap<>();
            file.put("fileName", parts[0]);
            file.put("fileSize", parts[1]);
            // Seconds with a fraction are turned into whole milliseconds, e.g. 12.345 gives 12345.
            file.put("lastModifyTime", String.valueOf((long) (Double.parseDouble(parts[2]) * 1000)));
            rs.add(file);
        }
        return rs;
    }

    /**
     * The file systems of the platform's machine: dir (mount point or drive) and freeSpace (GB).
     */
    public static List<Map<String, Object>> getAllDiskInfo() {
        List<Map<String, Object>> rs = new ArrayList<>();
        // On Windows, each root's usable bytes are reduced to whole GB by integer division.
        if (org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS) {
            for (File root : File.listRoots()) {
                Map<String, Object> disk = new HashMap<>();
                disk.put("dir", root.getAbsolutePath());
                disk.put("freeSpace", root.getUsableSpace() / 1024 / 1024 / 1024);
                rs.add(disk);
            }
            return rs;
        }
        // df -Pk reports sizes in KB without the memory and overlay file systems, and tail drops
        // the header line; field 4 is the free KB and field 6 the mount point, so 52428800 KB
        // gives 50 GB.
        String output = XcShellUtils.doLinuxShellLocal("df -Pk -x tmpfs -x devtmpfs -x overlay | tail -n +2");
        if (StringUtils.isBlank(output)) {
            return rs;
        }
        for (String line : output.split("\\r?\\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 6) {
                continue;
            }
            Map<String, Object> disk = new HashMap<>();
            disk.put("dir", parts[5]);
            disk.put("freeSpace", Long.parseLong(parts[3]) / 1024 / 1024);
            rs.add(disk);
        }
        return rs;
    }

    /**
     * The file system of the platform's machine with the most free space; empty when none.
     */
    public static Map<String, Object> getMaxSpaceDisk() {
        // Both branches store freeSpace as a Long, so the cast holds; with no file systems, an
        // empty map is returned.
        return getAllDiskInfo().stream().max((a, b) -> Long.compare((Long) a.get("freeSpace"), (Long) b.get("freeSpace"))).orElse(new HashMap<>());
    }

    /**
     * Makes the path readable and runnable by all (755, folders recursively).
     */
    public static boolean power(String path, String machineId) {
        // -R also sets 755 on every file inside a folder.
        return ok(machineId, "chmod -R 755 " + q(path));
    }

    public static boolean unzip2Path(String machineId, String zipFile, String targetDir) {
        // -o overwrites existing files without prompting, and the target folder is made first.
        return ok(machineId, "mkdir -p " + q(targetDir) + " && unzip -o -q " + q(zipFile) + " -d " + q(targetDir));
    }

    /**
     * A temporary folder of the platform on the machine (made when missing).
     */
    public static String getRemoteTmpDir(String machineId) {
        // The result of createDir is ignored, so a folder that could not be made shows up later as
        // a failed send or mv.
        String dir = "/tmp/e-monitor";
        createDir(machineId, dir);
        return dir;
    }
}
