/*
 * Runs operating-system commands for the monitor and returns either nothing or the command's
 * decoded output lines. Shell commands are flattened to one line and prefixed with the platform
 * interpreter, which is chosen once at class load. They then take one of two paths. The exit-code
 * path appends all output to a shared command log file and throws when the code is not allowed.
 * The capture path reads the merged output and tries several charsets until the lines pass a
 * garbage heuristic. executeRemoteCommand chooses between running on the master and posting to an
 * agent over HTTP, and systemFastCopy reuses the exit-code path.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.RuntimeUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.LogType;
import weaver.monitor.rule.common.exception.CommandException;

public class CommandUtil {

    private static final Logger log = LoggerFactory.getLogger(CommandUtil.class);
    /**
     * Script file extension for the running platform: "bat" on Windows and "sh" everywhere else,
     * assigned once in the static block below.
     */
    public static String SUFFIX;
    // 命令解释器前缀
    private static final List<String> COMMAND = new ArrayList<>();
    private static final String LOG_PREFIX = "CommandUtil: ";

    // ✅ 定义专用的超时常量
    private static final int HTTP_TIMEOUT_MEDIUM = 1800000; // 30分钟
    /**
     * Singleton fetched at class initialisation and used only by executeRemoteCommand, to tell the
     * master from agents and to look up agent addresses.
     */
    private static final MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();

    // ✅ 系统默认编码
    private static final Charset SYSTEM_DEFAULT_CHARSET = getSystemDefaultCharset();

    static {
        // The interpreter prefix and the suffix come from two separate checks, so any system that
        // is neither Linux nor Mac gets cmd /c.
        if (SystemUtil.getOsInfo().isLinux()) {
            COMMAND.add("/bin/bash");
            COMMAND.add("-c");
        } else if (SystemUtil.getOsInfo().isMac()) {
            COMMAND.add("/bin/bash");
            COMMAND.add("-c");
        } else {
            // Windows系统使用cmd
            COMMAND.add("cmd");
            COMMAND.add("/c");
        }
        // windows与linux结尾判断
        if (SystemUtil.getOsInfo().isWindows()) {
            SUFFIX = "bat";
        } else {
            SUFFIX = "sh";
        }
    }

    /**
     * ✅ 获取系统默认编码
     */
    private static Charset getSystemDefaultCharset() {
        // Windows系统优先使用GBK（CP936）
        if (SystemUtil.getOsInfo().isWindows()) {
            try {
                // Charset.forName throws for a charset the JVM does not support, so each candidate
                // is tried in turn, ending in UTF-8, which every JVM provides.
                return Charset.forName("GBK");
            } catch (Exception e) {
                try {
                    return Charset.forName("GB2312");
                } catch (Exception e2) {
                    return StandardCharsets.UTF_8;
                }
            }
        }

        // Linux/Mac系统使用UTF-8
        return StandardCharsets.UTF_8;
    }


    /**
     * 获取命令
     */
    public static List<String> getCommand() {
        // Callers receive a copy because assembleCmd appends the command text to the returned
        // list, and the shared COMMAND prefix must keep exactly its two entries.
        return ObjectUtil.clone(COMMAND);
    }

    /**
     * 拼接命令
     */
    private static String[] assembleCmd(String command) {
        // Line breaks become spaces so a multi-line script reaches the interpreter as the single
        // argument after -c or /c; for example "echo a\nls" becomes "echo a ls", giving
        // ["/bin/bash", "-c", "echo a ls"] on Linux.
        String newCommand = StrUtil.replace(command, "\r\n", " ");
        newCommand = StrUtil.replace(newCommand, "\n", " ");
        List<String> commands = CommandUtil.getCommand();
        commands.add(newCommand);
        return commands.toArray(new String[0]);
    }

    /**
     * 根据命令路径执行命令
     *
     * @param command cmd命令
     * @param path    目标目录的绝对路径，比如 /e-monitor/monitor/
     * @throws IOException
     */
    public static void execSystemCommand(String command, String path) {
        // Output is appended to the command log file rather than returned, and any exit code other
        // than 0 raises CommandException.
        exec(assembleCmd(command), path);
    }

    /**
     * 在执行目录执行命令
     *
     * @param command cmd命令
     */
    public static void execSystemCommand(String command) {
        execSystemCommand(command, ConfigPath.EMONITOR_ROOT_PATH);
    }

    /**
     * 根据命令路径执行命令并且接收返回值结果
     *
     * @param command      cmd命令
     * @param path         目标目录的绝对路径，比如 /e-monitor/monitor/
     * @param acceptResult 是否接收返回结果
     * @throws IOException
     */
    public static List<String> execSystemCommand(String command, String path, Boolean acceptResult) {
        // Runs through exec1, so the merged stdout and stderr come back as decoded lines; only a
        // failure to start or to read the output raises.
        return exec1(new File(path), null, assembleCmd(command));
    }

    /**
     * @param command      cmd命令
     * @param acceptResult 是否接收返回结果
     */
    public static List<String> execSystemCommand(String command, Boolean acceptResult) {
        return execSystemCommand(command, ConfigPath.EMONITOR_ROOT_PATH, acceptResult);
    }

    /**
     * 允许非 0 退出码的系统命令执行
     */
    public static void execSystemCommand(String command, String path, int... allowedExitCodes) {
        // Exit codes listed in allowedExitCodes count as success; with an empty list none are
        // allowed, so even exit 0 throws.
        execAllowing(assembleCmd(command), path, allowedExitCodes);
    }

    public static void execSystemCommand(String command, int... allowedExitCodes) {
        execSystemCommand(command, ConfigPath.EMONITOR_ROOT_PATH, allowedExitCodes);
    }

    /**
     * 根据命令路径执行命令
     */
    private static void exec(String[] cmd, String path) {
        // Only exit code 0 counts as success here.
        execAllowing(cmd, path, 0);
    }

    /**
     * 执行命令；退出码在 allowedExitCodes 中不抛异常
     */
    @SneakyThrows
    private static void execAllowing(String[] cmd, String path, int... allowedExitCodes) {
        int code = 0;
        try {
            // @SneakyThrows lets the checked IOException or InterruptedException from exec leave
            // this method without a throws clause; the catch rethrows it unchanged.
            code = exec(new File(path), null, cmd);
        } catch (Exception e) {
            throw e;
        }
        // Example: with allowed codes {0, 1}, exit 1 passes and is printed to stderr below, while
        // exit 2 throws CommandException with a message ending "exit=2".
        if (!isAllowed(code, allowedExitCodes)) {
            throw new CommandException("命令执行出错，exit=" + code);
        }
        // 如果允许但非 0，也可以稍微记录
        if (code != 0) {
            System.err.println("命令返回非零但允许的退出码: " + code + " cmd=" + String.join(" ", cmd));
        }
    }

    /**
     * Linear scan over the allowed codes that returns true at the first equal value.
     */
    private static boolean isAllowed(int code, int... allowed) {
        for (int a : allowed) {
            if (a == code) return true;
        }
        return false;
    }

    /**
     * 执行系统命令
     *
     * @param file 命令执行的目录
     * @param env  环境变量
     * @param cmd  要执行的命令数组
     * @return 命令执行结果的退出码，0通常表示成功
     * @throws IOException          命令启动失败时抛出
     * @throws InterruptedException 命令等待被中断时抛出
     */
    @SneakyThrows
    public static int exec(File file, Map<String, String> env, String... cmd) throws IOException {
        // Commands flagged by checkContainsDel still run, but they are not written to the command
        // business log.
        if (!checkContainsDel(ArrayUtil.join(cmd, " "))) {
            LoggerUtil.writeBizLog(LogType.COMMAND, "CMD: {} PATH: {}", ArrayUtil.join(cmd, " "), (file == null ? "" : file));
        }
        ProcessBuilder processBuilder = new ProcessBuilder(cmd);
        // directory(null) leaves the child in the JVM's current working directory. The environment
        // map starts as a copy of this process's environment, so entries from env are laid on top
        // and replace duplicates.
        Map<String, String> environment = processBuilder.directory(file).environment();
        File commandLog = new File(ConfigPath.COMMAND_STANDARD_OUTPUT);
        // FileUtil.touch creates the log file and any missing parent folders so the append
        // redirect below has a target.
        FileUtil.touch(commandLog);
        Optional.ofNullable(env).ifPresent(environment::putAll);
        processBuilder.redirectErrorStream(true);
        // stderr is merged into stdout and both are appended to the shared log file, so no output
        // pipe is left for this method to drain.
        processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(commandLog));
        Process process = processBuilder.start();
        try {
            // Blocks with no time limit until the child exits, then returns its exit code.
            return process.waitFor();
        } catch (InterruptedException e) {
            throw e;
        } finally {
            // Runs on every path: after a normal exit there is nothing left to stop, and after an
            // interruption it ends the still-running child.
            RuntimeUtil.destroy(process);
        }
    }

    /**
     * 根据命令路径执行命令并且返回处理结果
     *
     * @param file 命令执行的目录
     * @param env  环境变量
     * @param cmd  命令
     * @return 处理结果
     */
    @SneakyThrows
    private static List<String> exec1(File file, Map<String, String> env, String... cmd) {
        // Same logging rule as in exec: commands flagged as deletions are not logged.
        if (!checkContainsDel(ArrayUtil.join(cmd, " "))) {
            LoggerUtil.writeBizLog(LogType.COMMAND, "CMD: {} PATH: {}", ArrayUtil.join(cmd, " "), (file == null ? "" : file));
        }

        ProcessBuilder processBuilder = new ProcessBuilder(cmd);
        Map<String, String> environment = processBuilder.directory(file).environment();
        Optional.ofNullable(env).ifPresent(environment::putAll);

        // ✅ 合并错误流
        processBuilder.redirectErrorStream(true);

        Process process;
        try {
            // No output redirect is set, so the child's output stays in a pipe that is read below.
            process = processBuilder.start();
        } catch (IOException e) {
            throw e;
        }

        // IoUtil.readBytes reads until the child closes its output, with no timeout; the returned
        // lines depend only on these bytes and not on the exit status.
        try (InputStream inputStream = process.getInputStream()) {
            // ✅ 读取原始字节
            byte[] outputBytes = IoUtil.readBytes(inputStream);

            // ✅ 智能解码
            return decodeOutputWithMultipleCharsets(outputBytes);

        } catch (IOException e) {
            throw e;
        } finally {
            RuntimeUtil.destroy(process);
        }
    }

    /**
     * 直接执行命令（不通过cmd /c），适用于参数包含特殊字符的情况
     * 这个方法直接调用可执行文件，避免cmd命令行解析的问题
     *
     * @param executable 要执行的可执行文件路径
     * @param args       可执行文件的参数
     * @return 命令执行结果
     */
    public static List<String> execDirectCommand(String executable, String... args) {
        // Runs in ConfigPath.EMONITOR_ROOT_PATH with the inherited environment unchanged.
        return execDirectCommand(new File(ConfigPath.EMONITOR_ROOT_PATH), null, executable, args);
    }

    /**
     * 直接执行命令（不通过cmd /c）
     *
     * @param workDir    工作目录
     * @param env        环境变量
     * @param executable 可执行文件路径
     * @param args       参数列表
     * @return 命令执行结果
     * @throws IOException 启动失败时抛出
     */
    @SneakyThrows
    public static List<String> execDirectCommand(File workDir, Map<String, String> env,
                                                 String executable, String... args) {
        // Unlike exec and exec1, this logs to the info log and is not filtered by
        // checkContainsDel.
        LoggerUtil.writeInfoLog(LOG_PREFIX + "直接执行命令: {} {}", executable, ArrayUtil.join(args, " "));

        ProcessBuilder processBuilder = new ProcessBuilder();

        // ✅ 直接设置可执行文件和参数，不使用cmd /c
        List<String> command = new ArrayList<>();
        // The executable and each argument become separate process arguments with no shell in
        // between, so characters such as &, | or spaces inside an argument are not interpreted by
        // a shell.
        command.add(executable);
        command.addAll(Arrays.asList(args));

        processBuilder.command(command);
        processBuilder.directory(workDir);
        processBuilder.redirectErrorStream(true);

        // A null env keeps the inherited environment; otherwise its entries are added over it.
        if (env != null) {
            processBuilder.environment().putAll(env);
        }

        Process process;
        try {
            process = processBuilder.start();
        } catch (IOException e) {
            throw e;
        }

        // Output is read and decoded exactly as in exec1, and the process is destroyed afterwards
        // whatever happens.
        try (InputStream inputStream = process.getInputStream()) {
            byte[] outputBytes = IoUtil.readBytes(inputStream);
            return decodeOutputWithMultipleCharsets(outputBytes);
        } catch (IOException e) {
            throw e;
        } finally {
            RuntimeUtil.destroy(process);
        }
    }

    /**
     * 使用多种编码尝试解码字节数组
     */
    private static List<String> decodeOutputWithMultipleCharsets(byte[] outputBytes) {
        // Null or empty output yields an empty mutable list without any decoding attempt.
        if (outputBytes == null || outputBytes.length == 0) {
            return new ArrayList<>();
        }

        // Charsets are tried in list order and the first whose lines pass isValidOutput wins, so
        // the order decides the result when several decode acceptably.
        List<Charset> charsetsToTry = new ArrayList<>();

        // 根据系统添加编码
        if (SystemUtil.getOsInfo().isWindows()) {
            // ✅ Windows系统优先尝试GBK相关编码
            charsetsToTry.add(Charset.forName("GBK"));           // GBK编码（Windows中文系统默认）
            charsetsToTry.add(Charset.forName("GB2312"));        // GB2312编码
            charsetsToTry.add(Charset.forName("CP936"));         // Windows中文编码（和GBK基本一致）
            charsetsToTry.add(StandardCharsets.UTF_8);           // UTF-8作为备选
            // 再尝试系统默认编码
            try {
                // The JVM's file.encoding goes to the front of the Windows list when it is set,
                // valid and not already listed. An unknown name throws inside the try and is
                // ignored, which leaves GBK first.
                String systemCharset = System.getProperty("file.encoding");
                if (StrUtil.isNotBlank(systemCharset)) {
                    Charset sysCharset = Charset.forName(systemCharset);
                    if (!charsetsToTry.contains(sysCharset)) {
                        charsetsToTry.add(0, sysCharset); // 添加到最前面
                    }
                }
            } catch (Exception e) {
                // 忽略
            }
        } else {
            // Linux/Mac系统优先尝试UTF-8
            charsetsToTry.add(StandardCharsets.UTF_8);           // UTF-8优先
            // ISO-8859-1 maps every byte to a character and never produces U+FFFD. The two GB
            // charsets after it are therefore reached only when its lines still fail the
            // control-character or pattern checks.
            charsetsToTry.add(StandardCharsets.ISO_8859_1);      // 备选
            charsetsToTry.add(Charset.forName("GB2312"));        // 中文备选
            charsetsToTry.add(Charset.forName("GBK"));           // 中文备选
        }

        // 依次尝试各种编码
        for (Charset charset : charsetsToTry) {
            try {
                // new String replaces undecodable byte sequences with U+FFFD instead of throwing,
                // so a wrong charset shows up through isValidOutput rather than the catch below.
                String decodedString = new String(outputBytes, charset);
                // The split accepts both CRLF and LF endings. String.split drops trailing empty
                // strings, and Arrays.asList gives a fixed-size list that callers cannot add to.
                List<String> lines = Arrays.asList(decodedString.split("\\r?\\n"));

                // 验证解码结果
                if (isValidOutput(lines)) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "成功使用编码 {} 解码命令输出，共 {} 行",
                            charset.name(), lines.size());
                    return lines;
                } else {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "编码 {} 解码结果验证失败", charset.name());
                }
            } catch (Exception e) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "使用编码 {} 解码失败: {}", charset.name(), e.getMessage());
            }
        }

        // 所有编码都失败，使用系统默认编码强制解码
        LoggerUtil.writeErrorLog(null, LOG_PREFIX + "所有编码尝试失败，原始字节长度: {}", outputBytes.length);
        // Reached only when every candidate failed validation; the bytes are then decoded with
        // SYSTEM_DEFAULT_CHARSET whatever the quality of the result.
        try {
            String fallbackResult = new String(outputBytes, SYSTEM_DEFAULT_CHARSET);
            LoggerUtil.writeInfoLog(LOG_PREFIX + "使用系统默认编码 {} 强制解码", SYSTEM_DEFAULT_CHARSET.name());
            return Arrays.asList(fallbackResult.split("\\r?\\n"));
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "强制解码也失败");
            return new ArrayList<>();
        }
    }

    /**
     * 验证命令输出是否有效
     */
    private static boolean isValidOutput(List<String> output) {
        if (CollUtil.isEmpty(output)) {
            return true; // 空输出不算错误
        }

        // 统计有意义的行（非空且不包含乱码）
        int totalLines = output.size();
        // A line counts as valid when it is blank or passes all three checks below; the first
        // check it fails skips it.
        int validLines = 0;

        for (String line : output) {
            // 空行视为有效
            if (StrUtil.isBlank(line)) {
                validLines++;
                continue;
            }

            // 检查是否包含替换字符 U+FFFD
            long replacementCount = line.chars().filter(ch -> ch == 65533).count();
            // The threshold is one tenth of the line length but at least 1: a 50-character line
            // may hold 5 replacement characters, a 5-character line only 1.
            if (replacementCount > Math.max(1, line.length() * 0.1)) {
                continue; // 替换字符过多，可能是乱码
            }

            // 检查是否包含大量控制字符
            long controlCharCount = line.chars()
                    .filter(ch -> ch < 32 && ch != '\t' && ch != '\n' && ch != '\r')
                    .count();
            // Same threshold for control characters below 32, not counting tab, CR and LF.
            if (controlCharCount > Math.max(1, line.length() * 0.1)) {
                continue; // 控制字符过多
            }

            // 检查是否包含常见乱码模式
            if (isObviousGarbage(line)) {
                // The pattern list contains a lone U+FFFD, so any line with even one replacement
                // character ends up invalid here, whatever the threshold above allowed.
                continue;
            }

            validLines++;
        }

        // 如果70%以上的行是有效的，认为解码成功
        boolean isValid = validLines >= totalLines * 0.7;
        // Decoding succeeds when at least 70% of the lines are valid: with 10 lines, 7 valid lines
        // pass and 6 fail.
        if (!isValid) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "输出验证失败: 总行数={}, 有效行数={}, 有效率={}",
                    totalLines, validLines, (double) validLines / totalLines);
            // 记录前几行用于调试
            for (int i = 0; i < Math.min(3, output.size()); i++) {
                // At most the first three lines are logged.
                LoggerUtil.writeInfoLog(LOG_PREFIX + "输出行 {}: [{}]", i, output.get(i));
            }
        }

        return isValid;
    }

    /**
     * 检查是否是明显的乱码
     */
    private static boolean isObviousGarbage(String line) {
        // The patterns are fixed strings matched with contains, so a line is rejected if any of
        // them appears anywhere in it; three question marks in a row also reject a line.
        if (StrUtil.isBlank(line)) {
            return false;
        }

        // 检查常见的乱码模式
        String[] garbagePatterns = {
                "\u9518\ufffd", "\ufffd", "\ufffd\ufffd", "???", "\ufffd\ufffd\ufffd\ufffd",
                "\u93c2\u56e6\u6b22", "\u9429\u7d8d", "\u7487\u7876", "\u93bf\u5d84\u7d94"
        };

        for (String pattern : garbagePatterns) {
            if (line.contains(pattern)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 检查命令是否包含删除
     *
     * @param script 命令集合
     * @return true 包含
     */
    public static boolean checkContainsDel(String script) {
        // Splits on LF, checks each line separately and returns true as soon as one is flagged.
        // Commands built by assembleCmd have already lost their line breaks, so for them this sees
        // a single line.
        String[] split = StrUtil.splitToArray(script, "\n");
        for (String scriptItem : split) {
            // 有一个命令返回true就不需要再向后执行了
            if (checkContainsDelItem(scriptItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 操作系统快速复制 已经处理了复制到目标，自动创建文件夹，包覆盖，但是需要原文件存在，不存在返回false
     *
     * @param source 原
     * @param target 目标
     */
    public static boolean systemFastCopy(String source, String target) {
        File sourceFile = new File(source);
        // A missing source returns false before any command runs.
        if (!sourceFile.exists()) {
            log.error("Source file does not exist: " + source);
            return false;
        }
        String[] command;
        if (SystemUtil.getOsInfo().isWindows()) {
            // /Y makes xcopy overwrite without prompting.
            command = new String[]{"xcopy", source, target, "/Y"};
        } else {
            // -r copies directories recursively, -f forces overwrite, and -- ends option parsing
            // so a path starting with "-" is not read as an option.
            command = new String[]{"cp", "-rf", "--", source, target};
        }
        try {
            // 尝试执行系统复制命令
            execAllowing(command, ConfigPath.EMONITOR_ROOT_PATH, 0);
            // The system command exited with 0; nothing further checks the copied result.
            return true;
        } catch (Exception e) {
            // 如果系统命令执行失败，使用Java的文件复制功能
            log.error("Fast copy failed: " + e.getMessage());
            // The fallback copies with overwrite, and the result is looked for at
            // copied/sourceName. Whether that file exists decides the return value.
            File copied = FileUtil.copy(source, target, true);
            File file = FileUtil.file(copied, sourceFile.getName());
            if (!file.exists()) {
                FileUtil.copy(source, target, true);
            }
            return FileUtil.exist(file);
        }
    }

    /**
     * 检查命令是否包含删除
     *
     * @param script 命令
     * @return true 包含
     */
    private static boolean checkContainsDelItem(String script) {
        // Splits on single spaces and tests each token. On Windows, tokens starting with "rd" or
        // "del" are flagged, so "del a.txt" and "rdx" match while "dir" does not; startWithAny is
        // case-sensitive.
        String[] split = StrUtil.splitToArray(script, " ");
        if (SystemUtil.getOsInfo().isWindows()) {
            // 检测操作系统是否是window
            for (String s : split) {
                if (StrUtil.startWithAny(s, "rd", "del")) {
                    return true;
                }
                // StrUtil.containsAnyIgnoreCase:忽略大小写，如果给定字符串数组中任意一个字符串在字符串中
                if (StrUtil.containsAnyIgnoreCase(s, " rd", " del")) {
                    return true;
                }
            }
        } else {
            // 检测操作系统是否是linux
            for (String s : split) {
                // Elsewhere, a token starting with "rm" or "\rm" is flagged: "rm -rf x" matches
                // through its first token, and so does "rmdir".
                if (StrUtil.startWithAny(s, "rm", "\\rm")) {
                    return true;
                }
                if (StrUtil.containsAnyIgnoreCase(s, " rm", " \\rm", "&rm", "&\\rm")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 在指定机器ID上执行系统命令
     *
     * @param machineId 机器ID
     * @param command   要执行的命令
     * @return 命令执行在适用情况下的返回结果，命令执行成功但无特定输出时也可以是空列表
     */
    public static List<String> executeRemoteCommand(String machineId, String command) {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在机器ID {} 上执行命令: {}", machineId, command);

        // A blank command is rejected before any routing.
        if (StrUtil.isBlank(command)) {
            throw new BaseException("500", "命令不能为空");
        }

        // The master runs the command itself in ConfigPath.EMONITOR_ROOT_PATH through the capture
        // path and returns its decoded output lines.
        if (machineInfoManager.isMasterMonitor(machineId)) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "在主节点上执行了系统命令: {}。请检查是否可以替换为Java API。", command);
            return execSystemCommand(command, true);
        }
        // 目标是代理 - 使用 execSystemCommand 接口
        MachineInfo agentMachine = machineInfoManager.getMachineInfoById(machineId);
        if (agentMachine == null) {
            throw new BaseException("500", "找不到代理ID: " + machineId + " 的机器信息");
        }

        // The request body carries only the command, under the key "command".
        Map<String, Object> params = new HashMap<>();
        params.put("command", command); // 代理通过 'command' 键接收命令

        // The same 30-minute value is passed for both timeout arguments.
        String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", agentMachine.getIp(), params, HTTP_TIMEOUT_MEDIUM, HTTP_TIMEOUT_MEDIUM);

        if (StrUtil.isBlank(resp)) {
            throw new BaseException("500", "代理 " + agentMachine.getIp() + " 通信错误或命令 '" + command + "' 的响应为空");
        }

        JSONObject result = JSONObject.parseObject(resp);
        // Success requires a parsed object whose status is the string "1". Any other status, or a
        // response that parses to null, throws with the agent's message field or a generic text.
        if (result != null && result.containsKey("status") && "1".equals(result.getString("status"))) {
            // On success, data is returned when it is a JSON array, converted element by element
            // to strings; a missing or non-array data gives an immutable empty list.
            LoggerUtil.writeInfoLog(LOG_PREFIX + "代理命令在 {} 上成功执行。命令: [{}]. 响应 {}", agentMachine.getIp(), command, resp);
            // 确保如果存在则返回 'data' 列表，否则返回空列表
            return result.containsKey("data") && result.get("data") instanceof List ? result.getJSONArray("data").toJavaList(String.class) : Collections.emptyList();
        } else {
            String errorMsg = result != null ? result.getString("message") : "来自代理的未知错误。";
            LoggerUtil.writeInfoLog(LOG_PREFIX + "代理命令在 {} 上执行失败。命令: [{}]. 响应: {}", agentMachine.getIp(), command, resp);
            throw new BaseException("500", "代理命令在 " + agentMachine.getIp() + " 上失败: " + errorMsg);
        }
    }

    /**
     * 创建安全的Windows命令字符串，正确处理路径中的末尾反斜杠
     * 处理方式：去除末尾的反斜杠，然后用引号包围路径
     *
     * @param executable 可执行文件路径
     * @param pathArgs   路径参数数组
     * @return 安全的Windows命令字符串
     */
    public static String buildSafeWindowsCommand(String executable, String... pathArgs) {
        // Outside Windows each part is wrapped in double quotes unchanged: "/opt/t" with "/a b/"
        // gives "/opt/t" "/a b/".
        if (!SystemUtil.getOsInfo().isWindows()) {
            // 非Windows系统直接使用标准格式
            StringBuilder cmd = new StringBuilder();
            cmd.append("\"").append(executable).append("\"");

            for (String arg : pathArgs) {
                cmd.append(" \"").append(arg).append("\"");
            }
            return cmd.toString();
        }

        // Windows系统特殊处理，去除路径末尾的斜杠
        StringBuilder cmd = new StringBuilder();
        cmd.append("\"").append(executable).append("\"");

        for (String pathArg : pathArgs) {
            if (!StrUtil.isBlank(pathArg)) {
                // 去除路径末尾所有的反斜杠或正斜杠
                String safePath = pathArg;
                // A backslash right before a closing quote is read by the usual Windows argument
                // parsing as escaping that quote, so trailing separators are stripped: "C:\data\"
                // becomes "C:\data", and "C:\" becomes "C:".
                while (safePath.endsWith("\\") || safePath.endsWith("/")) {
                    safePath = safePath.substring(0, safePath.length() - 1);
                }
                // 带引号的安全路径
                cmd.append(" \"").append(safePath).append("\"");
            } else {
                // Blank or null arguments become an empty quoted pair so the later arguments keep
                // their positions.
                cmd.append(" \"\"");
            }
        }

        return cmd.toString();
    }

}
