/*
 * Finds and closes Windows file handles that other processes hold on a directory. It runs the
 * Sysinternals handle64.exe tool from the configured tool folder and parses its text output.
 * getProcessesUsingDirectory lists the holders through parseHandleOutput, while
 * closeProcessHandles gets ids through getHandleIds and closes each one; both parsers use
 * isPathRelated to decide whether a reported path is the target or lies under it. isDirectoryInUse
 * and forceReleaseDirectory build on these, and safeRenameDirectory calls them only after a plain
 * rename fails. The tool path, the JVM's own pid string and the compiled patterns are fixed at
 * class load, and every tool call passes -accepteula.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;

/**
 * Windows句柄检查和释放工具类
 * 使用Sysinternals Handle工具检查和释放目录句柄
 */
public class WindowsHandleUtil {

    private static final String LOG_PREFIX = "WindowsHandleUtil: ";

    /**
     * Handle工具路径
     */
    private static final String HANDLE_TOOL_PATH = ConfigPath.TOOL_PATH + "handle64.exe";

    /**
     * 当前JVM进程ID（动态获取）
     */
    private static final String CURRENT_PID = getCurrentProcessId();

    /**
     * 句柄信息解析正则表达式
     */
    private static final Pattern HANDLE_PATTERN = Pattern.compile(
        "^\\s*(\\S+)\\s+pid:\\s*(\\d+)\\s+type:\\s*(\\S+)\\s+(.+?)\\s*$",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * 详细句柄信息正则表达式
     */
    private static final Pattern DETAILED_HANDLE_PATTERN = Pattern.compile(
        "^\\s*([0-9a-fA-F]+):\\s*(File|Directory)\\s+(.+)$"
    );

    // 静态初始化块，类加载时在Windows环境下初始化Handle工具
    static {
        // Static initializers run in textual order, so HANDLE_TOOL_PATH and CURRENT_PID are
        // already set when this block runs.
        if (SystemUtil.getOsInfo().isWindows()) {
            initializeHandleTool();
        }
    }

    /**
     * 初始化Handle工具，处理首次运行时的同意协议
     */
    private static void initializeHandleTool() {
        // Any Exception here, including one from running the tool, is only logged and does not
        // stop class loading; a missing tool makes later lookups return empty lists.
        try {
            if (cn.hutool.core.io.FileUtil.exist(HANDLE_TOOL_PATH)) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "初始化Handle工具，同意许可协议");
                // 执行一次帮助命令来触发许可协议同意
                CommandUtil.execDirectCommand(HANDLE_TOOL_PATH, "-accepteula", "-?");
                LoggerUtil.writeInfoLog(LOG_PREFIX + "Handle工具初始化完成");
            } else {
                LoggerUtil.writeErrorLog(null, LOG_PREFIX + "Handle工具不存在: {}", HANDLE_TOOL_PATH);
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "初始化Handle工具失败: {}", e.getMessage());
        }
    }

    /**
     * 检查指定目录是否被进程占用
     * 
     * @param directoryPath 目录路径
     * @return true表示目录被占用，false表示未被占用
     */
    public static boolean isDirectoryInUse(String directoryPath) {
        // Off Windows this reports "not in use" (false), while forceReleaseDirectory reports
        // success (true), so both mean there is nothing to do.
        if (!SystemUtil.getOsInfo().isWindows()) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "非Windows环境，跳过句柄检查");
            return false;
        }

        if (StrUtil.isBlank(directoryPath)) {
            return false;
        }

        try {
            // Every failure inside the lookup, such as a missing tool or a failed command, yields
            // an empty list, so false here can mean either free or undetermined.
            List<ProcessHandle> handles = getProcessesUsingDirectory(directoryPath);
            boolean inUse = !handles.isEmpty();
            
            if (inUse) {
                // The count is of matching output lines, not distinct processes: a process holding
                // three matching handles is counted and logged three times.
                LoggerUtil.writeInfoLog(LOG_PREFIX + "目录 {} 被 {} 个进程占用", directoryPath, handles.size());
                for (ProcessHandle handle : handles) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "占用进程: {} (PID: {})", 
                                          handle.getProcessName(), handle.getPid());
                }
            } else {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "目录 {} 未被进程占用", directoryPath);
            }
            
            return inUse;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "检查目录占用状态失败: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 强制释放目录的所有句柄
     * 
     * @param directoryPath 目录路径
     * @return true表示成功释放，false表示失败
     */
    public static boolean forceReleaseDirectory(String directoryPath) {
        // Returning true off Windows matches the "nothing to release" result below, so callers go
        // on as if the directory were free.
        if (!SystemUtil.getOsInfo().isWindows()) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "非Windows环境，跳过句柄释放");
            return true;
        }

        if (StrUtil.isBlank(directoryPath)) {
            return false;
        }

        try {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "开始强制释放目录 {} 的句柄", directoryPath);
            
            // The list can hold the same pid once per matching line, so closeProcessHandles may
            // run more than once for one process; a later run that finds no ids counts as success.
            List<ProcessHandle> handles = getProcessesUsingDirectory(directoryPath);
            if (handles.isEmpty()) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "目录 {} 未被进程占用，无需释放", directoryPath);
                return true;
            }

            // releasedCount counts successful closes while totalHandles counts all entries,
            // including skipped ones, so one skipped JVM entry among three can log as 2/3.
            int releasedCount = 0;
            int totalHandles = handles.size();

            // If CURRENT_PID is "unknown" it matches no numeric pid from the tool, and only the
            // critical-name check can skip an entry.
            for (ProcessHandle handle : handles) {
                // 跳过当前JVM进程的句柄
                if (CURRENT_PID.equals(handle.getPid())) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "跳过当前JVM进程的句柄: PID {}", handle.getPid());
                    continue;
                }
                
                // 跳过系统关键进程
                if (isSystemCriticalProcess(handle.getProcessName())) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "跳过系统关键进程: {} (PID: {})", 
                                          handle.getProcessName(), handle.getPid());
                    continue;
                }
                
                // The entries parsed above carry only a name and a pid, so closeProcessHandles
                // runs the tool again to get the handle ids for that pid.
                if (closeProcessHandles(handle.getPid(), directoryPath)) {
                    releasedCount++;
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "成功释放进程 {} (PID: {}) 的句柄", 
                                          handle.getProcessName(), handle.getPid());
                } else {
                    LoggerUtil.writeErrorLog(null, LOG_PREFIX + "释放进程 {} (PID: {}) 的句柄失败", 
                                           handle.getProcessName(), handle.getPid());
                }
            }
            
            LoggerUtil.writeInfoLog(LOG_PREFIX + "句柄释放完成: {}/{} 成功释放", releasedCount, totalHandles);
                
                // 只检查非系统关键进程的句柄
                Thread.sleep(1000); // 等待句柄完全释放
                // After a one-second pause the directory is listed again. Entries whose names are
                // in the critical list are ignored, and any other remaining holder, this JVM
                // included, makes the result false. The logged count still includes the ignored
                // critical entries.
                List<ProcessHandle> remainingHandles = getProcessesUsingDirectory(directoryPath);
                boolean success = true;
                for (ProcessHandle remainingHandle : remainingHandles) {
                    if (!isSystemCriticalProcess(remainingHandle.getProcessName())) {
                        success = false;
                        break;
                    }
                }
                if (success) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "目录 {} 的所有句柄已成功释放", directoryPath);
                } else {
                    LoggerUtil.writeErrorLog(null, LOG_PREFIX + "目录 {} 仍有 {} 个句柄未释放", 
                                           directoryPath, remainingHandles.size());
                }
            
            return success;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so the next sleep in a caller
            // such as safeRenameDirectory throws and ends its retry loop.
            Thread.currentThread().interrupt();
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "强制释放目录句柄失败: {}", e.getMessage());
            return false;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "强制释放目录句柄失败: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 安全重命名目录，包含句柄检查和重试机制
     * 
     * @param sourcePath 源目录路径
     * @param targetPath 目标路径
     * @param maxRetries 最大重试次数
     * @return true表示成功重命名，false表示失败
     */
    public static boolean safeRenameDirectory(String sourcePath, String targetPath, int maxRetries) {
        // A blank source or target fails at once, before any file access.
        if (StrUtil.isBlank(sourcePath) || StrUtil.isBlank(targetPath)) {
            return false;
        }

        File sourceDir = new File(sourcePath);
        File targetDir = new File(targetPath);

        if (!sourceDir.exists()) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "源目录不存在: {}", sourcePath);
            return false;
        }

        // With maxRetries of zero or less the body never runs, and the method logs the failure and
        // returns false. With 3, there are at most three attempts, each with one extra rename
        // after a successful release, separated by waits of 2 s and then 4 s, with no wait after
        // the last attempt.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "尝试重命名目录 (第 {}/{} 次): {} -> {}",
                                  attempt, maxRetries, sourcePath, targetPath);

            try {
                // 直接尝试重命名目录，不检查句柄占用
                if (sourceDir.renameTo(targetDir)) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "目录重命名成功: {} -> {}", sourcePath, targetPath);
                    return true;
                }
                
                // 如果重命名失败，可能是句柄占用问题，尝试释放句柄
                if (SystemUtil.getOsInfo().isWindows()) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "重命名失败，检查句柄占用情况");
                    
                    // 检查并释放句柄
                    if (isDirectoryInUse(sourcePath)) {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "检测到句柄占用，尝试释放");
                        if (forceReleaseDirectory(sourcePath)) {
                            LoggerUtil.writeInfoLog(LOG_PREFIX + "句柄释放成功，重新尝试重命名");
                            if (sourceDir.renameTo(targetDir)) {
                                LoggerUtil.writeInfoLog(LOG_PREFIX + "释放句柄后重命名成功: {} -> {}", sourcePath, targetPath);
                                return true;
                            }
                        }
                    }
                }

                // The wait grows linearly with the attempt: attempt 1 waits 2000 ms and attempt 2
                // waits 4000 ms.
                if (attempt < maxRetries) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "第 {} 次重命名失败，等待 {} 秒后重试", 
                                          attempt, attempt * 2);
                    Thread.sleep(attempt * 2000L); // 递增延迟：2秒、4秒、6秒...
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "重命名目录时发生异常 (第 {} 次): {}", 
                                       attempt, e.getMessage());
                
                // After an unexpected exception the wait is half the normal one, attempt * 1000
                // ms, so attempt 2 waits 2000 ms.
                if (attempt < maxRetries) {
                    try {
                        Thread.sleep(attempt * 1000L);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        LoggerUtil.writeErrorLog(null, LOG_PREFIX + "经过 {} 次尝试后重命名目录失败: {} -> {}", 
                               maxRetries, sourcePath, targetPath);
        return false;
    }

    /**
     * 获取占用指定目录的进程列表
     */
    private static List<ProcessHandle> getProcessesUsingDirectory(String directoryPath) {
        // Never returns null: every failure path returns this list as built so far, usually empty.
        List<ProcessHandle> handles = new ArrayList<>();
        
        try {
            // 检查Handle工具是否存在
            if (!cn.hutool.core.io.FileUtil.exist(HANDLE_TOOL_PATH)) {
                LoggerUtil.writeErrorLog(null, LOG_PREFIX + "Handle工具不存在: {}", HANDLE_TOOL_PATH);
                return handles;
            }

            // 规范化路径，移除结尾的反斜杠或正斜杠
            String normalizedPath = normalizePath(directoryPath);

            LoggerUtil.writeInfoLog(LOG_PREFIX + "执行Handle工具: {} -accepteula {}", HANDLE_TOOL_PATH, normalizedPath);
            
            // 以独立参数直接调用Handle工具
            List<String> output;
            try {
                output = CommandUtil.execDirectCommand(HANDLE_TOOL_PATH, "-accepteula", normalizedPath);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + "执行Handle工具失败: {}", e.getMessage());
                return handles;
            }
            // The raw directoryPath is passed on because isPathRelated applies normalizePath to
            // the target itself.
            handles = parseHandleOutput(output, directoryPath);

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "执行Handle工具失败: {}", e.getMessage());
        }

        return handles;
    }

    /**
     * 关闭指定进程对目录的句柄
     */
    private static boolean closeProcessHandles(String pid, String directoryPath) {
        // Returns false when the tool is missing or the id listing throws, and true when the
        // process holds no matching ids. Otherwise it returns whether every close command ran
        // without throwing; the command output is not inspected.
        try {
            // 检查Handle工具是否存在
            if (!cn.hutool.core.io.FileUtil.exist(HANDLE_TOOL_PATH)) {
                LoggerUtil.writeErrorLog(null, LOG_PREFIX + "Handle工具不存在: {}", HANDLE_TOOL_PATH);
                return false;
            }

            // 首先获取该进程的句柄列表
            List<String> handleIds = getHandleIds(pid, directoryPath);
            if (handleIds == null) {
                return false;
            }
            
            if (handleIds.isEmpty()) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "进程 {} 没有对目录 {} 的句柄", pid, directoryPath);
                return true;
            }

            // 关闭每个句柄
            boolean allSuccess = true;
            for (String handleId : handleIds) {
                try {
                    // -c names the handle id to close in the process given by -p, and -y answers
                    // the confirmation prompt so the command does not wait for input.
                    CommandUtil.execDirectCommand(HANDLE_TOOL_PATH, "-accepteula", "-c", handleId, "-p", pid, "-y");
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "成功关闭进程 {} 的句柄 {}", pid, handleId);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(null, LOG_PREFIX + "关闭进程 {} 的句柄 {} 失败", pid, handleId);
                    allSuccess = false;
                }
            }
            
            return allSuccess;

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "关闭进程句柄失败: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 获取当前JVM进程ID
     */
    private static String getCurrentProcessId() {
        try {
            // 使用RuntimeMXBean获取进程ID
            String jvmName = ManagementFactory.getRuntimeMXBean().getName();
            // The RuntimeMXBean name is commonly "pid@host"; the text before the first '@' is
            // taken, or the whole name when it has no '@'.
            return jvmName.split("@")[0];
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "获取当前进程ID失败: {}", e.getMessage());
            // "unknown" does not match a numeric pid read from the tool, so no entry gets skipped
            // as the JVM's own.
            return "unknown";
        }
    }

    /**
     * 判断是否是系统关键进程
     */
    private static boolean isSystemCriticalProcess(String processName) {
        // A blank or null name is treated as not critical, so forceReleaseDirectory still tries to
        // close that process's handles.
        if (StrUtil.isBlank(processName)) {
            return false;
        }
        
        // For example "SvcHost.EXE" lowercases to "svchost.exe" and matches, while "svchost"
        // without the extension does not.
        String lowerName = processName.toLowerCase();
        List<String> criticalProcesses = Arrays.asList(
            "system", "smss.exe", "csrss.exe", "wininit.exe", 
            "winlogon.exe", "services.exe", "lsass.exe",
            "svchost.exe", "explorer.exe", "dwm.exe",
            "conhost.exe", "taskhost.exe", "taskhostw.exe"
        );
        
        // The whole name must equal a listed entry, ignoring case.
        return criticalProcesses.stream().anyMatch(critical -> lowerName.equals(critical.toLowerCase()));
    }

    /**
     * 解析Handle工具输出，提取占用目录的进程信息
     */
    private static List<ProcessHandle> parseHandleOutput(List<String> output, String directoryPath) {
        // Each qualifying line adds one ProcessHandle typed "File", whatever type the tool
        // reported, and repeats for the same process are kept. An exception stops parsing, and the
        // entries collected so far are returned.
        List<ProcessHandle> handles = new ArrayList<>();
        
        try {
            String currentProcess = null;
            String currentPid = null;
            
            for (String line : output) {
                if (StrUtil.isBlank(line)) {
                    continue;
                }
                
                // 跳过头部信息行
                if (line.contains("Nthandle") || line.contains("Copyright") || line.contains("Sysinternals")) {
                    continue;
                }
                
                LoggerUtil.writeInfoLog(LOG_PREFIX + "解析Handle输出行: {}", line);
                
                // 解析进程信息行，格式: "process_name pid: 1234 type: File ..."
                if (line.contains("pid:") && line.contains("type:")) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length >= 6) {
                        // currentPid is declared outside the loop, so if no token equals exactly
                        // "pid:" on this line, the pid from an earlier line stays in use.
                        currentProcess = parts[0];
                        
                        // 查找pid字段
                        for (int i = 0; i < parts.length - 1; i++) {
                            if ("pid:".equals(parts[i])) {
                                currentPid = parts[i + 1];
                                break;
                            }
                        }
                        
                        // 解析文件路径 - 找到句柄编号冒号后的内容
                        int colonIndex = line.lastIndexOf(":");
                        // For "java.exe pid: 1234 type: File 1A4: C:\data\a.log", the last colon
                        // is the drive colon (followed by '\', preceded by the letter C, then a
                        // space). The search therefore moves back to the colon after 1A4, and the
                        // path becomes "C:\data\a.log" instead of "\data\a.log".
                        if (colonIndex > 1 && colonIndex < line.length() - 1 && line.charAt(colonIndex + 1) == '\\'
                                && Character.isLetter(line.charAt(colonIndex - 1))
                                && Character.isWhitespace(line.charAt(colonIndex - 2))) {
                            colonIndex = line.lastIndexOf(":", colonIndex - 2);
                        }
                        // A colon in the last position leaves no path, so the line is ignored.
                        if (colonIndex > 0 && colonIndex < line.length() - 1) {
                            String handlePath = line.substring(colonIndex + 1).trim();
                            if (isPathRelated(handlePath, directoryPath)) {
                                handles.add(new ProcessHandle(currentProcess, currentPid, "File"));
                                LoggerUtil.writeInfoLog(LOG_PREFIX + "找到匹配的句柄: 进程={}, PID={}, 路径={}", 
                                                      currentProcess, currentPid, handlePath);
                            }
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "解析Handle输出失败: {}", e.getMessage());
        }
        
        LoggerUtil.writeInfoLog(LOG_PREFIX + "总共找到 {} 个匹配的句柄", handles.size());
        return handles;
    }

    /**
     * 获取指定进程对目录的句柄ID列表
     */
    private static List<String> getHandleIds(String pid, String directoryPath) {
        // Returns null only when the listing command throws; a parse exception keeps the ids found
        // so far.
        List<String> handleIds = new ArrayList<>();
        
        try {
            List<String> output;
            try {
                // If the listing command fails, null is returned, which
                // closeProcessHandles treats as failure.
                output = CommandUtil.execDirectCommand(HANDLE_TOOL_PATH, "-accepteula", "-p", pid);
            } catch (Exception e) {
                return null;
            }
            
            // 解析详细句柄信息
            for (String line : output) {
                // The whole line must be a hex id, a colon, the exact word File or Directory,
                // whitespace and a path. For example "1A4: File  C:\data\a.log" gives id "1A4" and
                // path "C:\data\a.log", and other layouts are dropped.
                Matcher matcher = DETAILED_HANDLE_PATTERN.matcher(line);
                if (matcher.matches()) {
                    String handleId = matcher.group(1);
                    String handleType = matcher.group(2);
                    String handlePath = matcher.group(3);
                    
                    // 检查句柄是否与目标目录相关
                    if ((handleType.equalsIgnoreCase("File") || handleType.equalsIgnoreCase("Directory")) &&
                        isPathRelated(handlePath, directoryPath)) {
                        handleIds.add(handleId);
                    }
                }
            }
            
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "获取句柄ID失败: {}", e.getMessage());
        }
        
        return handleIds;
    }

    /**
     * 检查句柄路径是否与目标路径相关
     */
    private static boolean isPathRelated(String handlePath, String targetPath) {
        // A blank path on either side means unrelated.
        if (StrUtil.isBlank(handlePath) || StrUtil.isBlank(targetPath)) {
            return false;
        }
        
        try {
            // 规范化路径
            String normalizedHandlePath = new File(handlePath).getCanonicalPath().toLowerCase();
            String normalizedTargetPath = new File(normalizePath(targetPath)).getCanonicalPath().toLowerCase();
            
            // 检查句柄路径是否为目标路径或在目标路径下
            return normalizedHandlePath.equals(normalizedTargetPath) ||
                   normalizedHandlePath.startsWith(normalizedTargetPath + File.separator);
        } catch (Exception e) {
            // 如果规范化失败，使用字符串匹配
            String normalizedHandlePath = handlePath.toLowerCase().replace("/", "\\");
            // This fallback, used when canonicalization throws, only lowercases and turns '/' into
            // '\', without resolving "." or "..".
            String normalizedTargetPath = normalizePath(targetPath).toLowerCase().replace("/", "\\");
            
            // As above, only the target itself or a path under it matches.
            return normalizedHandlePath.equals(normalizedTargetPath) ||
                   normalizedHandlePath.startsWith(normalizedTargetPath + "\\");
        }
    }

    /**
     * 规范化路径，移除结尾的反斜杠或正斜杠
     */
    private static String normalizePath(String path) {
        // Blank input, including null, is returned unchanged.
        if (StrUtil.isBlank(path)) {
            return path;
        }
        
        String normalizedPath = path;
        // Every trailing slash of either kind is removed: "C:\data\/" becomes "C:\data", and "C:\"
        // becomes "C:".
        while (normalizedPath.endsWith("\\") || normalizedPath.endsWith("/")) {
            normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
        }
        
        return normalizedPath;
    }



    /**
     * 构建安全的Windows命令
     */
    private static String buildSafeCommand(String toolPath, String targetPath) {
        String command = CommandUtil.buildSafeWindowsCommand(toolPath, targetPath);
        LoggerUtil.writeInfoLog(LOG_PREFIX + "构建命令: {}", command);
        return command;
    }

    /**
     * 进程句柄信息类
     */
    public static class ProcessHandle {
        /**
         * Inside this file this nested type shadows java.lang.ProcessHandle. Its fields are set
         * once in the constructor, and the pid is kept as the string read from the tool.
         */
        private final String processName;
        private final String pid;
        private final String handleType;

        public ProcessHandle(String processName, String pid, String handleType) {
            this.processName = processName;
            this.pid = pid;
            this.handleType = handleType;
        }

        public String getProcessName() {
            return processName;
        }

        public String getPid() {
            return pid;
        }

        public String getHandleType() {
            return handleType;
        }

        @Override
        public String toString() {
            return String.format("ProcessHandle{name='%s', pid='%s', type='%s'}", 
                               processName, pid, handleType);
        }

        /**
         * Equality and hash use only the name and the pid, so two entries for the same process
         * with different handle types are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ProcessHandle that = (ProcessHandle) o;
            return Objects.equals(processName, that.processName) &&
                   Objects.equals(pid, that.pid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(processName, pid);
        }
    }
}
