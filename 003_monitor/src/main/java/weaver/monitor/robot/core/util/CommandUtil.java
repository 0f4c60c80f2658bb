/*
 * Runs operating-system commands and scripts as child processes. The shell wrapper, script suffix
 * and interpreter prefix are chosen once, at class load, from the detected OS. Shell commands are
 * flattened onto one line. They either run with output appended to a shared log file, returning
 * only the exit code, or have their output captured as bytes and decoded into lines by trying
 * several charsets until isValidOutput accepts one. execDirectCommand skips the shell, execWaitFor
 * streams a script's output lines to a callback, and asyncExeLocalCommand starts a process without
 * waiting. The delete and copy helpers build rm/rd and cp/xcopy commands and fall back to Hutool
 * file operations.
 */
package weaver.monitor.robot.core.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.RuntimeUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.monitor.robot.core.constant.ConfigPath;

public class CommandUtil {

    private static final Logger log = LoggerFactory.getLogger(CommandUtil.class);
    // 平台脚本后缀
    public static String SUFFIX;
    /**
     * Shell executable and its flag that precede a single command string; getCommand hands out
     * clones, so callers append to their copy rather than to this list.
     */
    private static final List<String> COMMAND = new ArrayList<>();
    /**
     * Interpreter placed before script paths: "bash" off Windows, empty on Windows so a .bat file
     * is started directly.
     */
    private static String EXECUTE_PREFIX;
    private static final String LOG_PREFIX = "CommandUtil: ";
    // 系统默认字符编码
    private static final Charset SYSTEM_DEFAULT_CHARSET =getSystemDefaultCharset();

    static {
        // Linux and Mac both get "bash -c"; every other OS falls through to "cmd /c".
        if (SystemUtil.getOsInfo().isLinux()) {
            COMMAND.add("/bin/bash");
            COMMAND.add("-c");
        } else if (SystemUtil.getOsInfo().isMac()) {
            COMMAND.add("/bin/bash");
            COMMAND.add("-c");
        } else {
            COMMAND.add("cmd");
            COMMAND.add("/c");
        }

        // The suffix and prefix use a separate Windows test, independent of the shell choice
        // above.
        if (SystemUtil.getOsInfo().isWindows()) {
            SUFFIX="bat";
            EXECUTE_PREFIX = "";
        } else {
            SUFFIX="sh";
            EXECUTE_PREFIX = "bash";
        }
    }

    /**
     * 获取系统默认字符编码
     */
    private static Charset getSystemDefaultCharset() {
        // 在Windows系统中，中文环境通常使用GBK编码
        if (SystemUtil.getOsInfo().isWindows()) {
            // Charset.forName throws for an unsupported name, so each candidate is tried in turn,
            // ending at UTF-8.
            try {
                return Charset.forName("GBK");
            } catch (Exception e) {
                // 如果GBK不可用，尝试其他中文编码
                try {
                    return Charset.forName("GB2312");
                } catch (Exception ex) {
                    // 如果都不可用，使用UTF-8
                    return StandardCharsets.UTF_8;
                }
            }
        }
        // 在Linux/Mac系统中，通常使用UTF-8
        return StandardCharsets.UTF_8;
    }

    /**
     * Inserts the interpreter at index 0, turning ["/opt/x.sh","a"] into ["bash","/opt/x.sh","a"];
     * the list must be mutable, and on Windows it is left unchanged.
     */
    public static void paddingPrefix(List<String> command) {
        if (EXECUTE_PREFIX.isEmpty()){
            return;
        }
        command.add(0, EXECUTE_PREFIX);
    }

    public static String generateCommand(File file, String args) {
        String path = FileUtil.getAbsolutePath(file);
        return generateCommand(path, args);
    }

    /**
     * Joins prefix, file and args with single spaces, e.g. ("run.sh","-v") gives "bash run.sh -v";
     * on Windows the empty prefix leaves a leading space. Neither file nor args is quoted here.
     */
    public static String generateCommand(String file, String args) {
        return StrUtil.format("{} {} {}", EXECUTE_PREFIX, file, args);
    }

    public static List<String> getCommand() {
        return ObjectUtil.clone(COMMAND);
    }

    /**
     * 将多行命令合并为一行，并包装为系统shell命令
     *
     * @param command 命令字符串
     */
    private static String[] assembleCmd(String command) {
        // CRLF is replaced before LF; reversing the order would leave "a\r\nb" as "a\r b". The
        // result, e.g. ["/bin/bash","-c","a b"], passes the whole text to the shell as one
        // argument.
        String newCommand = StrUtil.replace(command, "\r\n", " ");
        newCommand = StrUtil.replace(newCommand, "\n", " ");
        final List<String> commands = getCommand();
        commands.add(newCommand);
        return commands.toArray(new String[0]);
    }

    /**
     * Output goes to the command log file rather than back to the caller, and a non-zero exit
     * surfaces as a RuntimeException from exec.
     */
    public static void execSystemCommand(final String command, String path) {
        final String[] cmd = assembleCmd(command);
        // 执行命令
        exec(cmd, path);
    }

    /**
     * Runs in ConfigPath.EMONITOR_ROBOT_PATH as the working directory.
     */
    public static void execSystemCommand(final String command) {
        execSystemCommand(command, ConfigPath.EMONITOR_ROBOT_PATH);
    }

    /**
     * Returns the merged stdout/stderr lines captured and decoded by exec1 instead of writing them
     * to the log file.
     */
    public static List<String> execSystemCommand(final String command, String path, final Boolean acceptResult) {
        final String[] cmd = assembleCmd(command);
        return exec1(new File(path), null, cmd);
    }

    public static List<String> execSystemCommand(String command, Boolean acceptResult) {
        return execSystemCommand(command, ConfigPath.EMONITOR_ROBOT_PATH, acceptResult);
    }

    @SneakyThrows
    private static void exec(String[] cmd, String path) {
        // Exceptions from starting or waiting propagate unchanged; @SneakyThrows lets checked ones
        // pass without a throws clause.
        int exec = 0;
        try {
            exec = exec(new File(path), null, cmd);
        } catch (Exception e) {
            throw e;
        }
        // Any exit code other than 0 is treated as failure, so callers can rely on a normal return
        // meaning success.
        if (exec != 0) {
            throw new RuntimeException("命令执行出错");
        }
    }

    @SneakyThrows
    public static int exec(File file, Map<String, String> env, String... cmd) throws IOException {
        // The command is logged only when checkContainsDel finds no delete in it, so "/bin/bash -c
        // rm -rf '/x'" is never written to the business log.
        if (!CommandUtil.checkContainsDel(ArrayUtil.join(cmd, " "))) {
            LoggerUtil.writeBizLog("command", "CMD: {} PATH: {}", ArrayUtil.join(cmd, " "), file == null ? "" : file);
        }
        final ProcessBuilder processBuilder = new ProcessBuilder(cmd);
        // directory() returns the same builder, so the environment map read here is the one used
        // at start; env entries overlay the inherited variables, and a null env leaves them
        // untouched.
        final Map<String, String> environment = processBuilder.directory(file).environment();
        // The log file is created if absent. appendTo writes at its end, so output from successive
        // commands accumulates, with stderr merged in by redirectErrorStream.
        File commandLog = new File(ConfigPath.COMMAND_STANDARD_OUTPUT);
        FileUtil.touch(commandLog);
        Optional.ofNullable(env).ifPresent(environment::putAll);

        processBuilder.redirectErrorStream(true);


        // 将标准输出重定向到文件中

        processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(commandLog));


        // waitFor blocks until the process exits; the finally block destroys the process on both
        // return and interrupt.
        Process process = processBuilder.start();
        try {
            // 等待进程执行完毕
            return process.waitFor();

        } catch (InterruptedException e) {
            throw e;
        } finally {

            RuntimeUtil.destroy(process);
        }

    }

    @SneakyThrows
    private static List<String> exec1(File file, Map<String, String> env, String... cmd) {
        // Same delete-guarded logging as exec; here the output is read back rather than redirected
        // to a file.
        if (!CommandUtil.checkContainsDel(ArrayUtil.join(cmd, " "))) {
            LoggerUtil.writeBizLog("command", "CMD: {} PATH: {}", ArrayUtil.join(cmd, " "), file == null ? "" : file);
        }
        final ProcessBuilder processBuilder = new ProcessBuilder(cmd);
        final Map<String, String> environment = processBuilder.directory(file).environment();

        Optional.ofNullable(env).ifPresent(environment::putAll);

        processBuilder.redirectErrorStream(true);
        Process process = null;
        try {
            process = processBuilder.start();
        } catch (IOException e) {
            throw e;
        }

        // readBytes reads until the stream ends, which happens once the process closes its output.
        // Only then is the byte array decoded into lines.
        try (final InputStream inputStream = process.getInputStream()) {
            // 读取命令行输出为字节数组
            byte[] outputBytes = IoUtil.readBytes(inputStream);

            // 尝试使用多种字符编码解码
            List<String> result = decodeOutputWithMultipleCharsets(outputBytes);
            return result;
        } catch (IOException e) {
            throw e;
        } finally {
            RuntimeUtil.destroy(process);
        }
    }


    /**
     * 直接执行可执行文件命令，不通过shell包装
     *
     * @param executable 可执行文件路径
     * @param args       命令行参数
     * @return 执行结果
     */
    public static List<String> execDirectCommand(String executable, String... args) {
        // Uses ConfigPath.EMONITOR_ROBOT_PATH as the working directory and the inherited
        // environment unchanged.
        return execDirectCommand(new File(ConfigPath.EMONITOR_ROBOT_PATH), null, executable, args);
    }

    /**
     * 直接执行可执行文件命令，不通过shell包装
     *
     * @param workDir    工作目录
     * @param env        环境变量
     * @param executable 可执行文件路径
     * @param args       命令行参数
     * @return 执行结果
     */
    @SneakyThrows
    public static List<String> execDirectCommand(File workDir, Map<String, String> env, String executable, String... args) {
        // Logged every time, unlike exec and exec1, which skip commands containing deletes.
        LoggerUtil.writeInfoLog("CommandUtil: 直接执行命令: {} {}", executable, ArrayUtil.join(args, " "));

        final ProcessBuilder processBuilder = new ProcessBuilder();

        // 构建命令：直接使用可执行文件路径和参数，不通过shell包装
        List<String> command = new ArrayList<>();
        // Each element becomes its own argv entry with no shell parsing, so ("svn","info","C:\\a
        // b") passes "C:\\a b" as one argument without quoting.
        command.add(executable);
        command.addAll(Arrays.asList(args));

        processBuilder.command(command);
        processBuilder.directory(workDir);
        processBuilder.redirectErrorStream(true);

        if (env != null) {
            processBuilder.environment().putAll(env);
        }

        Process process = null;
        try {
            process = processBuilder.start();
        } catch (IOException e) {
            throw e;
        }

        try (final InputStream inputStream = process.getInputStream()) {
            // 读取命令行输出为字节数组
            byte[] outputBytes = IoUtil.readBytes(inputStream);
            // 智能解码：尝试多种编码，找到最合适的编码
            List<String> result = decodeOutputWithMultipleCharsets(outputBytes);
            return result;
        } catch (IOException e) {
            throw e;
        } finally {
            RuntimeUtil.destroy(process);
        }
    }

    /**
     * 智能解码命令输出，尝试多种编码并通过内容特征自动识别最佳编码
     * <p>
     * 根据操作系统类型选择最可能的编码进行尝试
     *
     * @param outputBytes 命令输出字节数组
     * @return 解码后的字符串列表
     */
    private static List<String> decodeOutputWithMultipleCharsets(byte[] outputBytes) {
        // Null or empty output yields an empty mutable list without trying any charset.
        if (outputBytes == null || outputBytes.length == 0) {
            return new ArrayList<>();
        }

        // 准备要尝试的编码列表
        List<Charset> charsetsToTry = new ArrayList<>();

        // 根据操作系统添加编码
        if (SystemUtil.getOsInfo().isWindows()) {
            // Windows优先使用GBK/GB2312，UTF-8作为备选
            charsetsToTry.add(Charset.forName("GBK"));           // 中文Windows默认编码
            charsetsToTry.add(Charset.forName("GB2312"));        // GBK的子集
            charsetsToTry.add(Charset.forName("CP936"));         // Windows代码页936（与GBK相同）
            // 保持UTF-8作为备选
            charsetsToTry.add(StandardCharsets.UTF_8);

            // 添加系统默认编码作为备选
            try {
                // The file.encoding charset goes to the front only when it is not already present
                // by Charset equality; an invalid or unsupported name throws and is ignored,
                // leaving the list as built.
                String systemCharset = System.getProperty("file.encoding");
                if (StrUtil.isNotBlank(systemCharset)) {
                    Charset sysCharset = Charset.forName(systemCharset);
                    if (!charsetsToTry.contains(sysCharset)) {
                        // 插入到最前面，优先尝试系统编码
                        charsetsToTry.add(0, sysCharset);
                    }
                }
            } catch (Exception e) {
                // 忽略系统编码错误
            }
        } else {
            // Linux/Mac优先使用UTF-8
            charsetsToTry.add(StandardCharsets.UTF_8);
            // ISO-8859-1 maps every byte to a character and never yields U+FFFD, so it is tried
            // last, after GB2312 and GBK.
            charsetsToTry.add(Charset.forName("GB2312"));        // 中文环境
            charsetsToTry.add(Charset.forName("GBK"));           // 中文环境
            charsetsToTry.add(StandardCharsets.ISO_8859_1);      // Latin-1
        }

        // 尝试每种编码
        for (Charset charset : charsetsToTry) {
            // new String replaces malformed bytes instead of throwing, so the choice rests on
            // isValidOutput. Splitting on an optional CR plus LF drops trailing empty strings, so
            // "a\r\nb\n" gives ["a","b"].
            try {
                String decodedString = new String(outputBytes, charset);
                List<String> lines = Arrays.asList(decodedString.split("\\r?\\n"));

                // 验证解码结果的质量
                if (isValidOutput(lines)) {
                    LoggerUtil.writeInfoLog("CommandUtil: 成功使用编码 {} 解码命令输出，共 {} 行", charset.name(), lines.size());
                    return lines;
                } else {
                    LoggerUtil.writeInfoLog("CommandUtil: 编码 {} 解码结果验证失败", charset.name());
                }

            } catch (Exception e) {
                LoggerUtil.writeInfoLog("CommandUtil: 使用编码 {} 解码失败: {}", charset.name(), e.getMessage());
                // 继续尝试下一个编码
            }
        }

        // 如果所有编码都失败，使用系统默认编码强制解码
        LoggerUtil.writeErrorLog(null, "CommandUtil: 所有编码尝试失败，原始字节长度: {}", outputBytes.length);
        // Reached only when every candidate was rejected; the lines come back as a fixed-size list
        // from Arrays.asList.
        try {
            String fallbackResult = new String(outputBytes, SYSTEM_DEFAULT_CHARSET);
            LoggerUtil.writeInfoLog("CommandUtil: 使用系统默认编码 {} 强制解码", SYSTEM_DEFAULT_CHARSET.name());
            return Arrays.asList(fallbackResult.split("\\r?\\n"));
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "CommandUtil: 强制解码也失败");
            return new ArrayList<>();
        }
    }

    /**
     * 验证解码结果的有效性
     */
    private static boolean isValidOutput(List<String> output) {
        // Empty output counts as valid, so the first charset tried is accepted.
        if (CollUtil.isEmpty(output)) {
            return true; // 空输出也是有效的
        }

        int totalLines = output.size();
        int validLines = 0;

        for (String line : output) {
            if (StrUtil.isBlank(line)) {
                validLines++; // 空行不计入无效
                continue;
            }

            // 检查是否包含Unicode替换字符（表示解码失败）
            long replacementCount = line.chars().filter(ch -> ch == 0xFFFD).count();
            // The limit is the larger of 1 and 10% of the line length: a 30-char line tolerates 3
            // U+FFFD, while a 5-char line tolerates 1. isObviousGarbage below also rejects any
            // line containing even one U+FFFD.
            if (replacementCount > Math.max(1, line.length() * 0.1)) {
                // 如果替换字符超过行长度的10%，认为编码不正确
                continue;
            }

            // 检查是否包含非打印控制字符（除了常见的制表符、换行符等）
            long controlCharCount = line.chars()
                    .filter(ch -> ch < 32 && ch != '\t' && ch != '\n' && ch != '\r')
                    .count();
            if (controlCharCount > Math.max(1, line.length() * 0.1)) {
                // 如果控制字符过多，认为编码不正确
                continue;
            }

            // 检查是否包含明显的乱码标志
            if (isObviousGarbage(line)) {
                continue;
            }

            // A line counts here only after passing all three checks; blank lines were already
            // counted above.
            validLines++;
        }

        // 如果验证通过的行数超过70%，认为解码成功
        boolean isValid = validLines >= totalLines * 0.7;
        if (!isValid) {
            LoggerUtil.writeInfoLog("CommandUtil: 输出验证失败: 总行数={}, 有效行数={}, 有效率={}",
                    totalLines, validLines, (double) validLines / totalLines);
            // 打印前几行用于调试
            for (int i = 0; i < Math.min(3, output.size()); i++) {
                LoggerUtil.writeInfoLog("CommandUtil: 输出行 {}: [{}]", i, output.get(i));
            }
        }

        return isValid;
    }

    /**
     * 检测明显的乱码特征
     */
    private static boolean isObviousGarbage(String line) {
        // Blank lines are never garbage. Otherwise, one matching substring is enough.
        if (StrUtil.isBlank(line)) {
            return false;
        }

        // 常见的UTF-8编码中文被GBK解码产生的乱码模式
        String[] garbagePatterns = {
                "锘\uFFFD",      // BOM字符乱码
                "\uFFFD",        // Unicode替换字符
                "\uFFFD\uFFFD",  // 连续替换字符
                "???",           // 问号乱码
                "\uFFFD\uFFFD\uFFFD\uFFFD",  // 连续多个替换字符
                "\u93c2\u56e6\u6b22",  // 特定的GBK乱码模式
                "\u9429\u7d8d",        // 中文乱码示例
                "\u7487\u7876",        // 中文乱码示例
                "\u93bf\u5d84\u7d94"   // 中文乱码示例
        };

        for (String pattern : garbagePatterns) {
            if (line.contains(pattern)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Flattens lines like assembleCmd, then starts the shell with this JVM's stdin, stdout and
     * stderr and returns at once without keeping the Process; a null file keeps the JVM's working
     * directory.
     */
    public static void asyncExeLocalCommand(String command, File file) throws Exception {
        String newCommand = StrUtil.replace(command, "\r\n", " ");
        newCommand = StrUtil.replace(newCommand, "\n", " ");
        log.debug(newCommand);
        final List<String> commands = getCommand();
        commands.add(newCommand);
        final ProcessBuilder pb = new ProcessBuilder(commands);
        if (file != null) {
            pb.directory(file);
        }

        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        pb.redirectInput(ProcessBuilder.Redirect.INHERIT);

        pb.start();

    }

    /**
     * Splits on LF and reports true as soon as any line holds a delete command.
     */
    public static boolean checkContainsDel(String script) {
        final String[] commands = StrUtil.splitToArray(script, "\n");
        for (String commandItem : commands) {
            if (checkContainsDelItem(commandItem)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Tries the shell delete first and only logs its failure. FileUtil.del on the File and then on
     * the Path serve as fallbacks, and the result is whether the file is gone afterwards. The
     * Windows path is double-quoted; elsewhere it is single-quoted.
     */
    public static boolean systemFastDel(File file) {
        String path = FileUtil.getAbsolutePath(file);
        String command;
        if (SystemUtil.getOsInfo().isWindows()) {
            command = StrUtil.format("rd /s/q \"{}\"", path);
        } else {
            command = StrUtil.format("rm -rf {}", quoteShellArg(path));
        }
        try {
            CommandUtil.execSystemCommand(command);
        } catch (Exception e) {
            log.error("快速删除失败：" + e.getMessage());
        }
        boolean del = FileUtil.del(file);
        if (!del) {
            FileUtil.del(file.toPath());
        }

        return !FileUtil.exist(file);
    }


    /**
     * Returns false at once if the source is missing; a successful shell copy returns true without
     * checking the target.
     */
    public static boolean systemFastCopy(String source, String target) {
        //判断原文件是否存在
        File sourceFile = new File(source);
        if (!sourceFile.exists()) {
            log.error("Source file does not exist: " + source);
            return false;
        }

        String command;
        if (SystemUtil.getOsInfo().isWindows()) {
            command = StrUtil.format("xcopy \"{}\"  \"{}\" /E /Y", source, target);
        } else {
            // The leading backslash stops bash from expanding an alias named cp, so the plain cp
            // binary runs with -rf.
            command = StrUtil.format("\\cp -rf {} {}", quoteShellArg(source), quoteShellArg(target));
        }
        try {
            CommandUtil.execSystemCommand(command);
            return true;
        } catch (Exception e) {
            log.error("Fast copy failed: " + e.getMessage());
            // After a failed shell copy, Hutool copies with overwrite. Success is judged by
            // target/<source name> existing, with one more identical copy attempt if it does not.
            File copied = FileUtil.copy(source, target, true);
            File file = FileUtil.file(copied, sourceFile.getName());
            if (!file.exists()) {
                FileUtil.copy(source, target, true);
            }
            return FileUtil.exist(file);
        }


    }

    /**
     * 使用单引号包裹参数，供bash解析为单个字面量参数
     */
    private static String quoteShellArg(String arg) {
        // Each ' becomes '\'' (close, escaped quote, reopen), so "it's" yields 'it'\''s'; null
        // becomes ''.
        return "'" + StrUtil.nullToEmpty(arg).replace("'", "'\\''") + "'";
    }

    /**
     * Splits on spaces; a token starting with "rd"/"del" on Windows or "rm"/"\rm" elsewhere
     * counts, so tokens such as "rmdir" or "delta" match too. Tokens like "a&rm" are caught by the
     * contains check.
     */
    private static boolean checkContainsDelItem(String script) {
        final String[] split = StrUtil.splitToArray(script, " ");
        if (SystemUtil.getOsInfo().isWindows()) {
            for (String s : split) {
                if (StrUtil.startWithAny(s, "rd", "del")) {
                    return true;
                }
                if (StrUtil.containsAnyIgnoreCase(s, " rd", " del")) {
                    return true;
                }
            }
        } else {
            for (String s : split) {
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
     * args are split on spaces and trimmed, and the absolute script path goes first, then the
     * prefix: "-a b" becomes ["bash","/abs/run.sh","-a","b"]. Quoted arguments containing spaces
     * are therefore split apart.
     */
    public static int execWaitFor(File scriptFile, File baseDir, Map<String, String> env, String args, BiConsumer<String, Process> consumer)
            throws IOException, InterruptedException {
        final ProcessBuilder processBuilder = new ProcessBuilder();

        List<String> command = StrUtil.splitTrim(args, " ");
        String script = FileUtil.getAbsolutePath(scriptFile);
        command.add(0, script);


        paddingPrefix(command);

        log.debug(CollUtil.join(command, " "));

        processBuilder.redirectErrorStream(true);

        processBuilder.command(command);

        Optional.ofNullable(baseDir).ifPresent(processBuilder::directory);

        final Map<String, String> environment = processBuilder.environment();

        Optional.ofNullable(env).ifPresent(environment::putAll);

        Process process = processBuilder.start();

        try (final InputStream inputStream = process.getInputStream()) {
            // Each line is decoded with SYSTEM_DEFAULT_CHARSET and handed to the consumer as it is
            // read, together with the Process, before the exit.
            IoUtil.readLines(inputStream, SYSTEM_DEFAULT_CHARSET, (cn.hutool.core.io.LineHandler) line -> consumer.accept(line, process));
        }
        // The exit code is fetched only after the output stream has been fully read.
        int code = process.waitFor();

        return code;
    }

    /**
     * 构建带双引号的命令字符串
     * <p>
     * Windows下去除路径参数末尾的路径分隔符，避免末尾的反斜杠转义结束的双引号
     *
     * @param executable 可执行文件路径
     * @param pathArgs 路径参数（如SVN URL、本地路径等）
     * @return 安全的命令字符串
     */
    public static String buildSafeWindowsCommand(String executable, String... pathArgs) {
        // Off Windows, the executable and each argument are single-quoted for bash with no other
        // changes.
        if (!SystemUtil.getOsInfo().isWindows()) {
            // 非Windows系统，直接拼接
            StringBuilder cmd = new StringBuilder();
            cmd.append(quoteShellArg(executable));
            for (String arg : pathArgs) {
                cmd.append(" ").append(quoteShellArg(arg));
            }
            return cmd.toString();
        }

        // Windows系统，确保路径参数的安全性
        StringBuilder cmd = new StringBuilder();
        cmd.append("\"").append(executable).append("\"");

        for (String pathArg : pathArgs) {
            // A blank argument is kept as "" so positions of later arguments do not shift.
            if (StrUtil.isBlank(pathArg)) {
                cmd.append(" \"\"");
                continue;
            }

            String safePath = pathArg;

            // 去除末尾的路径分隔符
            while (safePath.endsWith("\\") || safePath.endsWith("/")) {
                // Strips every trailing separator: "C:\\work\\" becomes "C:\\work", "C:\\" becomes
                // "C:", and "/" becomes an empty quoted argument.
                safePath = safePath.substring(0, safePath.length() - 1);
            }

            // 用双引号包围参数
            cmd.append(" \"").append(safePath).append("\"");
        }

        return cmd.toString();
    }

}
