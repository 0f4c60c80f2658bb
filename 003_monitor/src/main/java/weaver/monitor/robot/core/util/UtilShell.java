/*
 * Runs external commands and scripts on Windows and Linux and returns or streams their output. The
 * public executeScript, executeScriptPushMsg and executeScriptNormal entry points check the
 * operating system and hand a command list to the matching doWindowsCmd* or doLinuxShell* method;
 * their String overloads first split the text into that list. The Linux variants differ only in
 * how output lines are used: returned, pushed line by line through SendMsgProcessor, or split at
 * ScriptConstant.SCRIPT_RESULT_SEPARATOR into pushed and returned parts. One shared static set
 * holds PIDs from doWindowsBatWithPid and is emptied by a JVM shutdown hook. Callers reach one
 * shared instance through getInstance; the instance itself has no fields.
 */
package weaver.monitor.robot.core.util;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.constant.ScriptConstant;
import weaver.monitor.robot.core.entity.XcShellResult;
import weaver.monitor.robot.core.watch.WatchProcessThread;

/**
 * 执行shell工具类
 */
public class UtilShell {
    private static final Logger logger = LogManager.getLogger(UtilShell.class);


    /**
     * PIDs of the cmd.exe processes started by doWindowsBatWithPid. Entries are added only there
     * and removed only by the clear in the shutdown hook, so the set grows for the life of the
     * JVM. A concurrent backing map lets the hook iterate while other threads still add.
     */
    private static final Set<Long> WINDOWS_CHILD_PIDS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Working directory used by both doWindowsCmdByAdmin overloads.
     */
    private static final String SYSTEM32 = "C:\\Windows\\System32";

    static {
        // Java进程退出时，尝试清理记录的Windows子进程，
        // 以确保不会遗留子进程。
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Runs once at JVM exit: for each recorded PID it starts taskkill with /T so the whole
            // tree under that cmd.exe ends, not only the shell. The inner catch means a failure on
            // one PID does not stop the loop for the rest.
            try {
                for (Long pid : WINDOWS_CHILD_PIDS) {
                    // doWindowsBatWithPid can return -1 but never adds it; this guard also skips
                    // any other non-positive or null value that was parsed.
                    if (pid == null || pid <= 0) continue;
                    try {
                        List<String> kill = new ArrayList<>();
                        kill.add("taskkill");
                        kill.add("/T"); // 终止该进程及其子进程
                        kill.add("/F"); // 强制终止进程
                        kill.add("/PID");
                        kill.add(String.valueOf(pid));
                        // The taskkill process is started but not waited on, so the hook does not
                        // block JVM exit on its result.
                        new ProcessBuilder(kill).redirectErrorStream(true).start();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // In finally so the set ends up empty even when the loop throws.
                WINDOWS_CHILD_PIDS.clear();
            }
        }, "monitor-kill-windows-children"));
    }

    /**
     * 执行脚本，跨平台
     *
     * @param cmds          shell命令
     * @param director      执行目录
     * @param lineSeparator 行分隔符
     * @param overTime      超时时间 单位ms
     * @param mark          标记
     * @param charset       无用
     * @return java.lang.String
     */
    public String executeScript(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset) {

        // The charset argument is not passed on; both branches always receive "utf-8". On a system
        // that is neither Windows nor Linux no command runs and null is returned.
        if (SystemUtils.IS_OS_WINDOWS) {
            return doWindowsCmd(cmds, director, lineSeparator, overTime, mark, "utf-8");
        } else if (SystemUtils.IS_OS_LINUX) {
            return doLinuxShell(cmds, director, lineSeparator, overTime, mark, "utf-8");
        }

        return null;
    }

    /**
     * 执行命令，返回是否执行成功，不指定执行目录
     *
     * @param cmd
     * @return weaver.monitor.robot.core.entity.XcShellResult
     */
    public XcShellResult executeScriptJavaWithResult(String cmd) {
        // A null directory makes Runtime.exec start the child in the JVM's current working
        // directory.
        return executeScriptJavaWithResult(cmd, null);
    }

    /**
     * 在Windows下执行命令，并返回进程ID
     *
     * @param cmd     命令
     * @param director 工作目录
     * @return 进程ID
     */
    public Long doWindowsBatWithPid(String cmd, File director) {
        // Starts cmd without waiting for it and returns its PID. A PowerShell one-liner launches
        // cmd.exe /c <cmd> hidden with Start-Process -PassThru and prints the new process Id. The
        // first output line that parses as a long is taken as the PID, recorded for the shutdown
        // hook and returned. -1 is returned when no line parses or anything throws.
        try {
            // 构造 PowerShell 命令来启动进程并输出 PID
            String workingDir = director != null ? director.getAbsolutePath().replace("\\", "/").replace("'", "''") : null;
            // 转义 PowerShell 单引号
            String escapedCmd = cmd.replace("'", "''");

            // Both the directory and the command are placed inside PowerShell single-quoted
            // literals, where a single quote is written twice. Example: echo it's becomes 'echo
            // it''s'. The directory also has backslashes turned into forward slashes first.
            StringBuilder psBuilder = new StringBuilder();
            // SilentlyContinue keeps PowerShell error text out of the output as far as it can, so
            // the reader mostly sees only the PID line.
            psBuilder.append("$ErrorActionPreference='SilentlyContinue';");
            if (workingDir != null) {
                psBuilder.append("$wd='").append(workingDir).append("';");
            } else {
                psBuilder.append("$wd=$null;");
            }
            // The argument array makes cmd.exe run the command once and then exit, because of /c.
            psBuilder.append("$arg=@('/c','").append(escapedCmd).append("');");
            // 启动 CMD 进程，隐藏窗口
            psBuilder.append("$p=Start-Process -FilePath 'cmd.exe' -ArgumentList $arg -PassThru -WindowStyle Hidden");
            // -WorkingDirectory is added only when a directory was given. Otherwise Start-Process
            // uses PowerShell's own current directory.
            if (workingDir != null) {
                psBuilder.append(" -WorkingDirectory $wd");
            }
            // $p.Id is the PID of the cmd.exe shell, not of programs it launches. This is why the
            // shutdown hook kills with /T.
            psBuilder.append(";Write-Output $p.Id;");

            // The whole script is one list element, so ProcessBuilder passes it to -Command as a
            // single argument. -NoProfile stops profile scripts from adding output lines before
            // the PID.
            List<String> command = new ArrayList<>();
            command.add("powershell");
            command.add("-NoProfile");
            command.add("-Command");
            command.add(psBuilder.toString());

            ProcessBuilder builder = new ProcessBuilder(command);
            // Merged stderr reaches the same reader; any such lines are skipped because they do
            // not parse as a number.
            builder.redirectErrorStream(true);
            Process p = builder.start();

            // The method returns as soon as the first numeric line is read. The reader is closed
            // by try-with-resources, and the PowerShell process is left to finish on its own.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.forName("UTF-8")))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // 尝试解析 PID
                    if (!line.isEmpty()) {
                        try {
                            // Blank lines are skipped before parsing, and the first number wins.
                            // Later output is never read.
                            Long pid = Long.parseLong(line);
                            WINDOWS_CHILD_PIDS.add(pid);
                            return pid;
                        } catch (NumberFormatException e) {
                            // 忽略非数字输出
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Only the message is logged. The method then falls through to return -1.
            logger.error("执行Windows命令并获取PID失败: {}", e.getMessage());
        }
        // -1 stands for failure, both after an exception and when no numeric line appeared.
        return -1L;
    }

    /**
     * 执行命令，返回是否执行成功
     *
     * @param cmd
     * @param director
     * @return weaver.monitor.robot.core.entity.XcShellResult
     */
    public XcShellResult executeScriptJavaWithResult(String cmd, File director) {
        // Runs the string through /bin/sh -c so pipes, redirects and globbing work. stdout is read
        // on the calling thread while stderr is read on a second thread, so neither pipe fills and
        // stalls the child. success is set only from the exit code; result is stdout followed by
        // stderr, with the final line separator and a fixed banner sentence removed.
        XcShellResult xcShellResult = new XcShellResult();
        // Appended after each line of both streams, so every collected line ends with it.
        String sp = System.getProperty("line.separator");
        Runtime run = Runtime.getRuntime();
        Process process = null;
        StringBuffer succResult = null;
        StringBuffer failResult = null;
        InputStream succ = null;
        InputStream fail = null;
        try {
            String[] cmds = {"/bin/sh", "-c", cmd};
            // The environment is inherited (null), and a null director makes the child start in
            // the JVM's working directory.
            process = run.exec(cmds, null, director);
            succ = process.getInputStream();// 这个流读取的是linux命令执行的结果

            fail = process.getErrorStream();
            String line = "";
            succResult = new StringBuffer();
            failResult = new StringBuffer();
            // No charset is given, so both streams are decoded with the platform default charset.
            BufferedReader failBufferedReader = new BufferedReader(new InputStreamReader(fail));
            StringBuffer failBuffer = failResult;
            // The reader thread writes into failResult through this alias. StringBuffer is
            // synchronized, and join below guarantees the main thread sees every append.
            Thread failThread = new Thread(() -> {
                try {
                    String failLine;
                    while ((failLine = failBufferedReader.readLine()) != null) {
                        failBuffer.append(failLine).append(sp);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            failThread.start();
            BufferedReader succBufferedReader = new BufferedReader(new InputStreamReader(succ));
            // Reads stdout until EOF, which arrives only once the child, and anything holding its
            // stdout, has closed the stream.
            while ((line = succBufferedReader.readLine()) != null) {
                // 信息输出必须要，否则脚本会阻塞
                succResult.append(line).append(sp);
            }

            try {
                // join comes before waitFor so stderr is fully collected before the exit code is
                // read and the result assembled. The line after waitFor sets success to true only
                // for exit code 0. On interruption setSuccess is never called.
                failThread.join();
                int i = process.waitFor();
                /**
                 *  判断命令执行是否执行成功
                 */
                xcShellResult.setSuccess(i == 0);
            } catch (InterruptedException e) {
                System.out.println("命令执行异常:" + cmd);
                e.printStackTrace();
            }


        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path: closes both pipes and destroys the process even when reading
            // threw.
            try {
                if (succ != null) {
                    succ.close();
                }
                if (fail != null) {
                    fail.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
        }

        // Concatenates stdout then stderr with nothing between them. Each line already ends in sp,
        // so stderr starts on its own line. Example: stdout "a", stderr "b" gives "a\nb\n" before
        // trimming.
        String result = "";
        if (succResult != null) {
            result = result + succResult.toString();
        }

        if (failResult != null) {
            result = result + failResult.toString();
        }

        // Only the single trailing separator is cut. Since the text ends with sp, lastIndexOf
        // finds that final one, so "a\nb\n" becomes "a\nb". Inner blank lines stay.
        if (result.endsWith(sp)) {
            result = result.substring(0, result.lastIndexOf(sp));
        }

        // Removes every occurrence of that fixed banner sentence from the combined text.
        // Separators around it are kept, so an empty line can remain where it stood.
        xcShellResult.setResult(result.replace("Authorized users only. All activities may be monitored and reported.", ""));
        return xcShellResult;
    }


    /**
     * 执行linux命令
     *
     * @param cmd
     * @return java.lang.String 执行结果
     */
    public String executeScriptJava(String cmd, long overTime, String mark, String charset) {
        // Runs the string through /bin/sh -c and returns stdout text followed by stderr text. All
        // of stdout is read before stderr is touched, and the exit code is not checked.
        Runtime run = Runtime.getRuntime();
        Process process = null;
        StringBuffer succResult = null;
        StringBuffer failResult = null;
        InputStream succ = null;
        InputStream fail = null;
        try {
            String[] cmds = {"/bin/sh", "-c", cmd};
            process = run.exec(cmds);
            succ = process.getInputStream();// 这个流读取的是linux命令执行的结果

            fail = process.getErrorStream();
            String line = "";
            succResult = new StringBuffer();
            failResult = new StringBuffer();
            BufferedReader succBufferedReader = new BufferedReader(new InputStreamReader(succ));
            // Lines are appended with no separator, so output "a\nb" comes back as "ab".
            while ((line = succBufferedReader.readLine()) != null) {
                // 信息输出必须要，否则脚本会阻塞
                succResult.append(line);
            }

            BufferedReader failBufferedReader = new BufferedReader(new InputStreamReader(fail));
            while ((line = failBufferedReader.readLine()) != null) {
                failResult.append(line);
            }

            try {
                // Reached only after both streams hit EOF. An interruption here is printed, and
                // the collected text is still returned.
                process.waitFor();
            } catch (InterruptedException e) {
                System.out.println("命令执行异常:" + cmd);
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                succ.close();
                fail.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            process.destroy();
        }

        // stdout comes first and stderr directly after, with no separator between them.
        String result = "";
        if (succResult != null) {
            result = result + succResult.toString();
        }

        if (failResult != null) {
            result = result + failResult.toString();
        }
        return result;
    }


    /**
     * 执行脚本，跨平台
     *
     * @param cmds
     * @param director
     * @param lineSeparator
     * @param overTime
     * @param mark
     * @param charset
     * @param targetPage
     * @param dataType
     * @return java.lang.String
     */
    public String executeScript(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset, String targetPage, String dataType) {

        // Same dispatch as the six-argument executeScript, but to the scroll variants. These push
        // lines before the result separator to targetPage and return only the lines after it. The
        // charset argument is again replaced by "utf-8".
        if (SystemUtils.IS_OS_WINDOWS) {
            return doWindowsCmdScroll(cmds, director, lineSeparator, overTime, mark, "utf-8", targetPage, dataType);
        } else if (SystemUtils.IS_OS_LINUX) {
            return doLinuxShellScroll(cmds, director, lineSeparator, overTime, mark, "utf-8", targetPage, dataType);
        }

        return null;
    }

    /**
     * 执行脚本，跨平台
     *
     * @param cmds
     * @param director
     * @param lineSeparator
     * @param overTime
     * @param mark
     * @param charset
     * @param targetPage
     * @param dataType
     * @return java.lang.String
     */
    public String executeScriptPushMsg(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset, String targetPage, String dataType) {

        // Windows goes to the same doWindowsCmdScroll as executeScript, so it also splits at the
        // result separator. Linux goes to doLinuxShellScrollPushMsg, which pushes every line and
        // also returns all of them.
        if (SystemUtils.IS_OS_WINDOWS) {
            return doWindowsCmdScroll(cmds, director, lineSeparator, overTime, mark, "utf-8", targetPage, dataType);
        } else if (SystemUtils.IS_OS_LINUX) {
            return doLinuxShellScrollPushMsg(cmds, director, lineSeparator, overTime, mark, "utf-8", targetPage, dataType);
        }

        return null;
    }

    /**
     * 把读取的流数据赋值给result返回
     *
     * @param cmds
     * @param director
     * @param lineSeparator
     * @param overTime
     * @param mark
     * @param charset
     * @param targetPage
     * @param dataType
     * @return java.lang.String
     */
    public String executeScriptNormal(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset, String targetPage, String dataType) {

        // Picks the variants that only collect output and push nothing, returning the full text.
        if (SystemUtils.IS_OS_WINDOWS) {
            return doWindowsCmdScrollNormal(cmds, director, lineSeparator, overTime, mark, "utf-8", targetPage, dataType);
        } else if (SystemUtils.IS_OS_LINUX) {
            return doLinuxShellScrollNormal(cmds, director, lineSeparator, overTime, mark, "utf-8", targetPage, dataType);
        }

        return null;
    }

    /**
     * 执行脚本，跨平台
     *
     * @param shellPath     shell路径
     * @param director      执行目录
     * @param lineSeparator 行分隔符
     * @param overTime      超时时间
     * @param mark          标记
     * @return java.lang.String
     */
    public String executeScript(String shellPath, File director, String lineSeparator, long overTime, String mark) {
        // The whole shellPath becomes the only list element, so it is run as one program path with
        // no arguments.
        List<String> cmds = new ArrayList<String>();
        cmds.add(shellPath);
        return executeScript(cmds, director, lineSeparator, overTime, mark, "utf-8");
    }

    /**
     * 执行脚本，跨平台
     *
     * @param shellPath
     * @param director
     * @param lineSeparator
     * @param overTime
     * @param mark
     * @param targetPage
     * @param dataType
     * @return java.lang.String
     */
    public String executeScript(String shellPath, File director, String lineSeparator, long overTime, String mark, String targetPage, String dataType) {
        List<String> cmds = new ArrayList<String>();
        // The marker lets a caller pass arguments that contain spaces. Example:
        // "bash##monitor-split##/opt/my dir/a.sh" gives ["bash", "/opt/my dir/a.sh"]. Without it
        // the text is split on each single space, so "sh  a.sh" yields ["sh", "", "a.sh"], with an
        // empty argument. Trailing empty pieces are dropped by String.split.
        if (shellPath.contains("##monitor-split##")) {
            String[] cmdItems = shellPath.split("##monitor-split##");
            for (int i = 0; i < cmdItems.length; i++) {
                cmds.add(cmdItems[i]);
            }
        } else {
            String[] cmdItems = shellPath.split(" ");
            for (int i = 0; i < cmdItems.length; i++) {
                cmds.add(cmdItems[i]);
            }
        }
        return executeScript(cmds, director, lineSeparator, overTime, mark, "utf-8", targetPage, dataType);
    }

    /**
     * 执行脚本，跨平台
     *
     * @param shellPath     shell路径
     * @param director      执行目录
     * @param lineSeparator 行分隔符
     * @param overTime      超时时间
     * @param mark          标记
     * @return java.lang.String
     */
    public String executeScriptPushMsg(String shellPath, File director, String lineSeparator, long overTime, String mark, String targetPage, String dataType) {
        List<String> cmds = new ArrayList<String>();
        // Same marker-or-single-space splitting as the executeScript overload above.
        if (shellPath.contains("##monitor-split##")) {
            String[] cmdItems = shellPath.split("##monitor-split##");
            for (int i = 0; i < cmdItems.length; i++) {
                cmds.add(cmdItems[i]);
            }
        } else {
            String[] cmdItems = shellPath.split(" ");
            for (int i = 0; i < cmdItems.length; i++) {
                cmds.add(cmdItems[i]);
            }
        }
        return executeScriptPushMsg(cmds, director, lineSeparator, overTime, mark, "utf-8", targetPage, dataType);
    }

    /**
     * 执行脚本，跨平台
     *
     * @param shellPath     shell路径
     * @param director      执行目录
     * @param lineSeparator 行分隔符
     * @param overTime      超时时间
     * @param mark          标记
     * @return java.lang.String
     */
    public String executeScriptNormal(String shellPath, File director, String lineSeparator, long overTime, String mark, String targetPage, String dataType) {
        List<String> cmds = new ArrayList<String>();
        // Unlike the two overloads above, runs of whitespace count as one separator, so "sh
        // a.sh" gives ["sh", "a.sh"]. A leading space still produces an empty first element.
        if (shellPath.contains("##monitor-split##")) {
            String[] cmdItems = shellPath.split("##monitor-split##");
            for (int i = 0; i < cmdItems.length; i++) {
                cmds.add(cmdItems[i]);
            }
        } else {
            String[] cmdItems = shellPath.split("\\s+");
            for (int i = 0; i < cmdItems.length; i++) {
                cmds.add(cmdItems[i]);
            }
        }
        return executeScriptNormal(cmds, director, lineSeparator, overTime, mark, "utf-8", targetPage, dataType);
    }

    /**
     * 执行脚本，跨平台
     *
     * @param cmds          shell列表，每个元素用空格拆分
     * @param director      执行目录
     * @param lineSeparator 行分隔符
     * @param overTime      超时时间
     * @param mark          标记
     * @param charset       编码 utf-8
     * @return java.lang.String
     */
    public String doLinuxShell(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset) {
        // Runs the list directly with ProcessBuilder, with no shell in between, so each element is
        // one argument and shell syntax is not interpreted. stderr is merged into stdout, and each
        // line is joined with lineSeparator. The text is returned even for a non-zero exit code,
        // which is only logged. null is returned when anything throws inside the try.
        StringBuilder sb = new StringBuilder();
        // A first element of "sh" is replaced by "bash" in the caller's own list, so the list must
        // support set. An empty list throws here, before the try, to the caller.
        if (cmds.get(0).trim().equals("sh")) {
            cmds.set(0, "bash");
        }
        Process p = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmds);
            if (director != null) {
                builder.directory(director);
            }
            // Merging stderr means one reader drains both streams, so the child cannot stall on a
            // full stderr pipe.
            builder.redirectErrorStream(true);
            p = builder.start();
            // The process, the overTime value and the mark are handed to WatchProcessThread before
            // reading starts.
            WatchProcessThread.watch(p, overTime, mark);
            inputStreamReader = new InputStreamReader(p.getInputStream(), charset);
            br = new BufferedReader(inputStreamReader);
            String line = null;
            long starttime = System.currentTimeMillis();
            while ((line = br.readLine()) != null) {
                // mark must not be null. A null mark throws on the first non-blank line, which the
                // catch turns into a null result. Logging is skipped for mark "psMode" or any mark
                // containing "ps_ef".
                if (!line.trim().equals("") && !mark.equals("psMode") && !mark.contains("ps_ef")) {
                    /** 过滤未拆分的ps记录的日志 */
                    logger.info("doLinuxShell:{}", line);
                }
                // Blank lines are kept in the result even though they are not logged.
                sb.append(line).append(lineSeparator);
            }
            long endtime = System.currentTimeMillis();
            logger.debug("遍历结果linuxShell:{},耗时:{}ms", cmds, endtime - starttime);
            // Called after EOF, so it normally returns at once with the exit code. A non-zero code
            // only changes the log level.
            if (p.waitFor() != 0) {
                logger.error("{} 执行linuxShell failed ", cmds.toString());
            } else {
                logger.debug("{} 执行linuxShell success ", cmds.toString());
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("{} 执行linuxShell error ", cmds.toString());
            return null;
        } finally {
            // Reader, stream reader and process are released on every path, and each close has its
            // own try so one failure does not skip the rest.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                // ignore
            }
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (IOException e) {
                // ignore
            }
            try {
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) {
                // ignore
            }
        } //end try
    }


    /**
     * 执行脚本，跨平台
     *
     * @param cmds
     * @param director
     * @param lineSeparator
     * @param overTime
     * @param mark
     * @param charset
     * @param targetPage
     * @param dataType
     * @return java.lang.String
     */
    public String doLinuxShellScroll(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset, String targetPage, String dataType) {
        // Same process handling as doLinuxShell, but the output is split at the first line that
        // equals ScriptConstant.SCRIPT_RESULT_SEPARATOR after trimming. Lines before it are sent
        // one by one to the UI; lines after it are collected, joined with System.lineSeparator()
        // rather than lineSeparator, and returned. Without a separator line everything is pushed
        // and "" is returned.
        StringBuilder sb = new StringBuilder();
        if (cmds.get(0).trim().equals("sh")) {
            cmds.set(0, "bash");
        }
        Process p = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmds);
            if (director != null) {
                builder.directory(director);
            }
            builder.redirectErrorStream(true);
            p = builder.start();
            WatchProcessThread.watch(p, overTime, mark);
            inputStreamReader = new InputStreamReader(p.getInputStream(), charset);
            br = new BufferedReader(inputStreamReader);
            String line = null;
            boolean startResult = false;
            while ((line = br.readLine()) != null) {
                if (!line.trim().equals("") && !mark.equals("psMode") && !mark.contains("ps_ef")) {
                    /** 过滤未拆分的ps记录的日志 */
                    logger.info("doLinuxShell:{}", line);
                }
                // Every separator line is skipped by the continue, including any after the first.
                // Once set, startResult never goes back to false.
                if (ScriptConstant.SCRIPT_RESULT_SEPARATOR.equals(line.trim())) {
                    startResult = true;
                    continue;
                }
                if (startResult) {
                    sb.append(line).append(System.lineSeparator());
                } else {
                    // A new map is built per line with keys targetPage, dataType and msg. It is
                    // passed to SendMsgProcessor under "ui" and "ScriptScrollShowHandler".
                    // targetPage and dataType may be null, as doLinuxShellScrollByStrings passes a
                    // null dataType.
                    Map<String, String> scriptResultMsg = new HashMap<String, String>();
                    scriptResultMsg.put("targetPage", targetPage);
                    scriptResultMsg.put("dataType", dataType);
                    scriptResultMsg.put("msg", line);
                    SendMsgProcessor.getInstance().sendDataToServer("ui", "ScriptScrollShowHandler", scriptResultMsg);
                }
            }
            if (p.waitFor() != 0) {
                logger.error("{} 执行linuxShell failed ", cmds.toString());
            } else {
                logger.debug("{} 执行linuxShell success ", cmds.toString());
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("{} 执行linuxShell error ", cmds.toString());
            return null;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                // ignore
            }
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (IOException e) {
                // ignore
            }
            try {
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) {
                // ignore
            }
        } //end try
    }

    /**
     * 推送执行命令的结果
     *
     * @param cmds
     * @param director
     * @param lineSeparator
     * @param overTime
     * @param mark
     * @param charset
     * @param targetPage
     * @param dataType
     * @return java.lang.String
     */
    public String doLinuxShellScrollPushMsg(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset, String targetPage, String dataType) {
        // Like doLinuxShellScroll without the separator logic: every line is both appended to the
        // returned text and pushed to the UI as its own message.
        StringBuilder sb = new StringBuilder();
        if (cmds.get(0).trim().equals("sh")) {
            cmds.set(0, "bash");
        }
        Process p = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmds);
            if (director != null) {
                builder.directory(director);
            }
            builder.redirectErrorStream(true);
            p = builder.start();
            WatchProcessThread.watch(p, overTime, mark);
            inputStreamReader = new InputStreamReader(p.getInputStream(), charset);
            br = new BufferedReader(inputStreamReader);
            String line = null;
            while ((line = br.readLine()) != null) {
                if (!line.trim().equals("") && !mark.equals("psMode") && !mark.contains("ps_ef")) {
                    /** 过滤未拆分的ps记录的日志 */
                    logger.info("doLinuxShell:{}", line);
                }
                sb.append(line).append(System.lineSeparator());
                Map<String, String> scriptResultMsg = new HashMap<String, String>();
                scriptResultMsg.put("targetPage", targetPage);
                scriptResultMsg.put("dataType", dataType);
                scriptResultMsg.put("msg", line);
                SendMsgProcessor.getInstance().sendDataToServer("ui", "ScriptScrollShowHandler", scriptResultMsg);
            }
            if (p.waitFor() != 0) {
                logger.error("{} 执行linuxShell failed ", cmds.toString());
            } else {
                logger.debug("{} 执行linuxShell success ", cmds.toString());
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("{} 执行linuxShell error ", cmds.toString());
            return null;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                // ignore
            }
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (IOException e) {
                // ignore
            }
            try {
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) {
                // ignore
            }
        } //end try
    }

    /**
     * 把读取的流数据赋值给result返回。
     *
     * @param cmds
     * @param director
     * @param lineSeparator
     * @param overTime
     * @param mark
     * @param charset
     * @param targetPage
     * @param dataType
     * @return java.lang.String
     */
    public String doLinuxShellScrollNormal(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset, String targetPage, String dataType) {
        // Makes a script executable before running it, then runs the list like doLinuxShell. Lines
        // are also optionally written through LogUtil, and reading stops early on one fixed
        // success line.
        StringBuilder sb = new StringBuilder();

        /** 添加执行权限 */
        try {
            // Covers a list whose first element is the script itself, such as ["/opt/a.sh"]. chmod
            // runs through doLinuxShellScrollByStrings, so its output lines are pushed with a null
            // targetPage. The path is split on whitespace there, so a path containing spaces
            // reaches chmod as several arguments.
            if (cmds.size() > 0 && cmds.get(0).endsWith(".sh")) {
                File scriptFile = new File(cmds.get(0));
                if (scriptFile.exists()) {
                    String command = "chmod -R 755 " + scriptFile.getAbsolutePath();
                    UtilShell.getInstance().doLinuxShellScrollByStrings(command, null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Covers the "sh script.sh" form: the script is element 1. "sh" is still swapped for
        // "bash" in the caller's list, as in the other Linux methods. Failures of either chmod are
        // only printed, and the command still runs.
        if (cmds.get(0).trim().equals("sh")) {
            cmds.set(0, "bash");
            try {
                if (cmds.size() > 1 && cmds.get(1).endsWith(".sh")) {
                    File scriptFile = new File(cmds.get(1));
                    if (scriptFile.exists()) {
                        String command = "chmod -R 755 " + scriptFile.getAbsolutePath();
                        UtilShell.getInstance().doLinuxShellScrollByStrings(command, null, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Process p = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmds);
            if (director != null) {
                builder.directory(director);
            }
            builder.redirectErrorStream(true);
            p = builder.start();
            WatchProcessThread.watch(p, overTime, mark);
            inputStreamReader = new InputStreamReader(p.getInputStream(), charset);
            br = new BufferedReader(inputStreamReader);
            String line = null;
            while ((line = br.readLine()) != null) {
                if (!line.trim().equals("") && !mark.equals("psMode") && !mark.contains("ps_ef")) {
                    /** 过滤未拆分的ps记录的日志 */
                    logger.info("doLinuxShell:{}", line);
                }
                // The log.conf file is read again for every output line, so a change to writeLog
                // takes effect mid-run. With "1" each line is written prefixed by the full command
                // in 【】 brackets.
                String writeLog = PropUtil.getProperties(LogUtil.packagePath + File.separator + "config" + File.separator + "log.conf", "writeLog");
                if ("1".equals(writeLog)) {
                    LogUtil.writeLog("doLinuxShellScrollNormal", "【" + String.join(" ", cmds) + "】" + line);
                }
                sb.append(line).append(System.lineSeparator());
                // When this text appears, a note is appended and reading stops; any further output
                // is not collected. waitFor is still called afterwards for the exit code.
                if (line.contains("start MySQL db successful")) {
                    sb.append("检测到mysql安装成功，中断读取流数据").append(System.lineSeparator());
                    break;
                }
            }
            if (p.waitFor() != 0) {
                logger.error("{} 执行linuxShell failed ", cmds.toString());
            } else {
                logger.debug("{} 执行linuxShell success ", cmds.toString());
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("{} 执行linuxShell error ", cmds.toString());
            return null;
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                // ignore
            }
            try {
                inputStreamReader.close();
            } catch (IOException e) {
                // ignore
            }
            try {
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) {
                // ignore
            }
        } //end try
    }

    /**
     * 执行linux命令
     *
     * @param cmds
     * @param director
     * @param lineSeparator
     * @param overTime
     * @param mark
     * @return java.lang.String
     */
    public String doLinuxShell(List<String> cmds, File director, String lineSeparator, long overTime, String mark) {
        // On Windows the list is rewritten into one "cmd /c ..." string: "mv" becomes "move" and
        // any element with "/" gets backslashes. With a directory only elements 1 and 2 are used,
        // each prefixed by the directory. Example: ["mv","a.txt","b.txt"] with C:\x gives "cmd /c
        // move C:/x/a.txt C:/x/b.txt". Without one, all elements are joined by spaces. On other
        // systems the six-argument doLinuxShell runs the list.
        if (SystemUtils.IS_OS_WINDOWS) {
            for (int i = 0; i < cmds.size(); i++) {
                if ("mv".equals(cmds.get(i))) {
                    cmds.set(i, "move");
                }
                if (cmds.get(i).contains("/")) {
                    String replace = cmds.get(i).replace("/", "\\");
                    cmds.set(i, replace);
                }
            }
            StringBuilder cmdString = new StringBuilder();
            cmdString.append("cmd ");
            cmdString.append("/c ");
            cmdString.append(cmds.get(0));
            cmdString.append(" ");
            if (director != null) {
                cmdString.append(director.getAbsolutePath().replace("\\", "/"));
                cmdString.append("/");
                cmdString.append(cmds.get(1));
                cmdString.append(" ");
                cmdString.append(director.getAbsolutePath().replace("\\", "/"));
                cmdString.append("/");
                cmdString.append(cmds.get(2));
            } else {
                for (int i = 1; i < cmds.size(); i++) {
                    cmdString.append(cmds.get(i));
                    cmdString.append(" ");
                }
            }
            // mark is dereferenced here, so a null mark throws before any process starts on the
            // Windows path.
            if (!mark.equals("psMode") && !mark.contains("ps_ef")) {
                /** 过滤未拆分的ps记录的日志 */
                logger.info("doLinuxShell: cmds1{}", cmdString.toString());
            }
            Process process = null;
            BufferedReader reader = null;
            try {
                // Runtime.exec(String) splits the string on whitespace and ignores quotes, so an
                // argument containing a space reaches cmd as several tokens.
                process = Runtime.getRuntime().exec(cmdString.toString());
                // Only stdout is read, decoded as GBK; stderr is not captured on this path.
                reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("GBK")));
                // Only the "autojstack" mark gets a watch here, with a fixed 60000 ms and its own
                // mark. All other marks run without one.
                if ("autojstack".equals(mark)) {
                    WatchProcessThread.watch(process, 60 * 1000l, "ansible-autoJstack");
                }
                String line = null;
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().equals("") && !mark.equals("psMode") && !mark.contains("ps_ef")) {
                        /** 过滤未拆分的ps记录的日志 */
                        logger.info("doLinuxShell1:{}", line);
                    }
                    // Lines are joined with "\n" whatever lineSeparator holds. IOException returns
                    // null, and the reader and process are released in finally.
                    sb.append(line + "\n");
                }
                return sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                IOUtils.closeQuietly(reader);
                if (process != null) {
                    process.destroy();
                }
            }
        } else {
            return doLinuxShell(cmds, director, lineSeparator, overTime, mark, "utf-8");
        }
    }

    /**
     * 执行linux命令
     *
     * @param shellPath
     * @param director
     * @param lineSeparator
     * @param overTime
     * @param mark
     * @return java.lang.String
     */
    public String doLinuxShell(String shellPath, File director, String lineSeparator, long overTime, String mark) {
        // Wraps the path as ["sh", path]. The six-argument doLinuxShell then swaps "sh" for
        // "bash", so the script runs under bash.
        List<String> cmds = new ArrayList<String>();
        cmds.add("sh");
        cmds.add(shellPath);
        return doLinuxShell(cmds, director, lineSeparator, overTime, mark, "utf-8");
    }


    /**
     * * 描述:执行Windows，不等待结束
     *
     * @param cmd
     */
    public String doWindowsBat(String cmd, long overTime, String mark) {
        // Starts "cmd /c <cmd>" and returns null at once. The process is not waited on, and its
        // output is not read.
        Process process = null;
        StringBuilder cmdString = new StringBuilder();
        cmdString.append("cmd ");
        cmdString.append("/c ");
        cmdString.append(cmd);
        cmdString.append(" ");
        try {
            process = Runtime.getRuntime().exec(cmdString.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * * 描述:执行Windows，最多等待overTime毫秒
     *
     * @param cmd
     */
    public String doWindowsBat(String cmd, long overTime) {
        // Like the method above, but blocks for at most overTime milliseconds. The return value is
        // null whether or not the command finished in that time.
        Process process = null;
        StringBuilder cmdString = new StringBuilder();
        cmdString.append("cmd ");
        cmdString.append("/c ");
        cmdString.append(cmd);
        cmdString.append(" ");
        try {
            process = Runtime.getRuntime().exec(cmdString.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }


        if (process != null) {
            try {
                process.waitFor(overTime, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    /**
     * * 描述:执行Windows
     *
     * @param cmd
     */
    public String doWindowsBat(String cmd, long overTime, String mark, String diretor) {
        // With a directory the string becomes "cmd /c D:  && cd D:\app && <cmd>" for diretor
        // "D:\app": the drive letter, taken from the text before the first ':', is switched first
        // because cd alone does not change drives in cmd. A blank directory gives plain "cmd /c
        // <cmd>".
        Process process = null;
        StringBuilder cmdString = new StringBuilder();
        if(StringUtil.isNotEmpty(diretor)) {
            String[] split = diretor.split(":");
            String s = split[0];

            cmdString.append("cmd ");
            cmdString.append("/c ");
            cmdString.append(s+": ");
            cmdString.append(" && ");
            cmdString.append("cd ");
            cmdString.append(diretor);
            cmdString.append(" && ");
        }
        if (StringUtils.isBlank(diretor)) {
            cmdString.append("cmd ");
            cmdString.append("/c ");
        }

        cmdString.append(cmd);
        cmdString.append(" ");

        try {
            // The string is split on whitespace by Runtime.exec, and cmd.exe joins the tokens back
            // and handles the && chains. The call then waits up to overTime ms and returns null in
            // every case.
            process = Runtime.getRuntime().exec(cmdString.toString());
            process.waitFor(overTime, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * * 描述:执行Windows
     *
     * @param cmd
     */
    public String doWindowsBatHasResponse(String cmd, long overTime, String mark, String diretor) {
        // Builds the same drive-and-cd command string as the four-argument doWindowsBat, then
        // reads stdout as UTF-8 until EOF instead of waiting on a timeout. It returns the lines
        // joined with "\n", or null if starting or reading fails.
        StringBuilder cmdString = new StringBuilder();
        if(StringUtil.isNotEmpty(diretor)) {
            String[] split = diretor.split(":");
            String s = split[0];

            cmdString.append("cmd ");
            cmdString.append("/c ");
            cmdString.append(s+": ");
            cmdString.append(" && ");
            cmdString.append("cd ");
            cmdString.append(diretor);
            cmdString.append(" && ");
        }
        if (StringUtils.isBlank(diretor)) {
            cmdString.append("cmd ");
            cmdString.append("/c ");
        }
        cmdString.append(cmd);
        cmdString.append(" ");

        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmdString.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        /**
         * 读取流数据，目的用于等待执行，从而避免Runtime Exec 导致的进程阻塞
         */
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("UTF-8")))) {
            // Reading to EOF is what makes the call wait for the command. overTime is not applied
            // here, so a command that never closes stdout blocks the caller.
            String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 执行 /bin/bash 命令
     *
     * @param cmd linux执行的shell命令
     * @return
     */
    public boolean doRuntimeShell(String cmd) {
        // Starts an interactive /bin/bash in /bin, writes cmd and then "exit" to its stdin, and
        // waits for bash to end. The result is true whenever bash started and no exception
        // followed. The command's own exit status is not examined.
        Process proc = null;
        try {
            Runtime run = Runtime.getRuntime();
            File wd = new File("/bin");
            try {
                proc = run.exec("/bin/bash", null, wd);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (proc != null) {
                // Both output pipes are drained in the background so bash cannot stall on a full
                // pipe while waitFor blocks.
                startDrain(proc.getInputStream());
                startDrain(proc.getErrorStream());
                // Auto-flush is on, so each println reaches bash's stdin at once without an
                // explicit flush.
                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(proc.getOutputStream())), true);
                out.println(cmd);
                // "exit" ends the shell after the command, and it is what lets the waitFor below
                // return.
                out.println("exit");
                proc.waitFor();
                out.close();
            }
            return proc != null;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("{} 执行RuntimeShell error:", cmd);
            return false;
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
    }


    /**
     * 在后台读取并丢弃流数据
     *
     * @param in
     */
    static void startDrain(InputStream in) {
        // Reads and discards in 4096-byte chunks until EOF, and an IOException ends the loop
        // quietly. The thread is a daemon so it never keeps the JVM alive.
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                while (in.read(buf) != -1) {
                    // discard
                }
            } catch (IOException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * 生成shell文件
     *
     * @param content  文件内容
     * @param filePath 文件路径
     * @return
     */
    public boolean buildShellFile(String content, String filePath) {
        // Creates the file through UtilFile first, then overwrites its contents with content using
        // FileWriter's platform default charset. Returns true once written, and false if any step
        // throws.
        UtilFile.createFile(filePath);
        BufferedWriter bw = null;
        try {
            // 直接覆盖
            bw = new BufferedWriter(
                    new FileWriter(new File(filePath)));
            bw.write(content);
            bw.close();
            bw.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * 执行windows CMD
     *
     * @param cmds
     * @param director
     * @param lineSeparator
     * @param overTime
     * @param mark
     * @param charset
     * @return java.lang.String
     */
    public String doWindowsCmd(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset) {
        // Returns null at once outside Windows. Runs the list with ProcessBuilder, merged stderr,
        // and stdout decoded with the platform default charset, joining lines with lineSeparator.
        // A non-zero exit is only logged; an exception returns null without logging the exception
        // itself.
        if (!SystemUtils.IS_OS_WINDOWS) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        ProcessBuilder serviceNameBuilder = new ProcessBuilder();
        if (director != null) {
            serviceNameBuilder.directory(director);
        }
        serviceNameBuilder.command(cmds);
        serviceNameBuilder.environment().putAll(System.getenv());
        serviceNameBuilder.redirectErrorStream(true);
        Process p = null;
        InputStream input = null;
        try {
            p = serviceNameBuilder.start();
            // The watch always gets 10 * 60 * 1000 = 600000 ms, whatever overTime holds.
            WatchProcessThread.watch(p, 10 * 60 * 1000l, mark);
            input = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            String line = null;
            while ((line = br.readLine()) != null) {
                // As in doLinuxShell, a null mark throws on the first non-blank line, which ends
                // in a null result.
                if (!line.trim().equals("") && !mark.equals("psMode") && !mark.contains("ps_ef")) {
                    /** 过滤未拆分的ps记录的日志 */
                    logger.info("doLinuxShell:{}", line);
                }
                sb.append(line).append(lineSeparator);
            }
            if (p.waitFor() != 0) {
                logger.error("{} 执行WindowsCmd failed ", cmds.toString());
            } else {
                logger.info("{} 执行WindowsCmd success ", cmds.toString());
            }
            return sb.toString();
        } catch (Exception e) {
            logger.error("{} 执行WindowsCmd failed ", cmds.toString());
            return null;
        } finally {
            IOUtils.closeQuietly(input);
            try {
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) {
                // ignore
            }
        } //end try
    }


    /**
     * 执行windows CMD
     *
     * @param cmds
     * @param director
     * @param lineSeparator
     * @param overTime
     * @param mark
     * @param charset
     * @param targetPage
     * @param dataType
     * @return java.lang.String
     */
    public String doWindowsCmdScroll(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset, String targetPage, String dataType) {
        // Windows counterpart of doLinuxShellScroll. Lines before the first separator line are
        // pushed to the UI, and lines after it are returned. A mark containing "ps1" also keeps a
        // copy of every non-separator line for a log file.
        if (!SystemUtils.IS_OS_WINDOWS) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        StringBuilder needLog = new StringBuilder();
        ProcessBuilder serviceNameBuilder = new ProcessBuilder();
        if (director != null) {
            serviceNameBuilder.directory(director);
        }
        serviceNameBuilder.command(cmds);
        serviceNameBuilder.environment().putAll(System.getenv());
        serviceNameBuilder.redirectErrorStream(true);
        Process p = null;
        InputStream input = null;
        try {
            p = serviceNameBuilder.start();
            WatchProcessThread.watch(p, 10 * 60 * 1000l, mark);
            input = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            String line = null;
            boolean startResult = false;
            while ((line = br.readLine()) != null) {
                logger.debug("执行WindowsCmd结果 doLinuxShell:{}", line);
                // Separator lines are skipped before the ps1 copy, so they never reach the log
                // file either.
                if (ScriptConstant.SCRIPT_RESULT_SEPARATOR.equals(line.trim())) {
                    startResult = true;
                    continue;
                }
                if (mark.contains("ps1")) {
                    needLog.append(line).append(System.lineSeparator());
                }
                if (startResult) {
                    sb.append(line).append(System.lineSeparator());
                } else {
                    Map<String, String> scriptResultMsg = new HashMap<String, String>();
                    scriptResultMsg.put("targetPage", targetPage);
                    scriptResultMsg.put("dataType", dataType);
                    scriptResultMsg.put("msg", line);
                    SendMsgProcessor.getInstance().sendDataToServer("ui", "ScriptScrollShowHandler", scriptResultMsg);
                }
            }
            /**
             *    临时记录安装日志，防止出现问题时不方便排查
             */
            if (mark.contains("ps1")) {
                // The file name is mark + ".log", relative to the JVM's working directory, and it
                // is overwritten as UTF-8. It is written after output EOF but before the exit code
                // is read.
                File file = new File(mark+".log");
                FileUtils.writeStringToFile(file, needLog.toString(), Charsets.UTF_8);
            }

            if (p.waitFor() != 0) {
                logger.error("{} 执行WindowsCmd failed ", cmds.toString());
            } else {
                logger.info("{} 执行WindowsCmd success ", cmds.toString());
            }
            return sb.toString();
        } catch (Exception e) {
            logger.error("{} 执行WindowsCmd failed ", cmds.toString());
            return null;
        } finally {
            IOUtils.closeQuietly(input);
            try {
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) {
                // ignore
            }
        } //end try
    }

    /**
     * 执行windows CMD
     *
     * @param cmds
     * @param director
     * @param lineSeparator
     * @param overTime
     * @param mark
     * @param charset
     * @param targetPage
     * @param dataType
     * @return java.lang.String
     */
    public String doWindowsCmdScrollNormal(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset, String targetPage, String dataType) {
        // Collects every output line, joined with System.lineSeparator(), and returns it. There is
        // no separator handling and nothing is pushed to the UI.
        if (!SystemUtils.IS_OS_WINDOWS) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        ProcessBuilder serviceNameBuilder = new ProcessBuilder();
        if (director != null) {
            serviceNameBuilder.directory(director);
        }
        serviceNameBuilder.command(cmds);
        serviceNameBuilder.environment().putAll(System.getenv());
        serviceNameBuilder.redirectErrorStream(true);
        Process p = null;
        InputStream input = null;
        try {
            p = serviceNameBuilder.start();
            WatchProcessThread.watch(p, 10 * 60 * 1000l, mark);
            input = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            String line = null;
            boolean startResult = false;
            while ((line = br.readLine()) != null) {
                logger.debug("执行WindowsCmd结果 doLinuxShell:{}", line);
                sb.append(line).append(System.lineSeparator());
            }
            if (p.waitFor() != 0) {
                logger.error("{} 执行WindowsCmd failed ", cmds.toString());
            } else {
                logger.info("{} 执行WindowsCmd success ", cmds.toString());
            }
            return sb.toString();
        } catch (Exception e) {
            logger.error("{} 执行WindowsCmd failed ", cmds.toString());
            return null;
        } finally {
            IOUtils.closeQuietly(input);
            try {
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) {
                // ignore
            }
        } //end try
    }


    /**
     * 在System32目录下执行windows CMD
     *
     * @param cmds
     * @param lineSeparator
     * @param overTime
     * @param mark
     * @param charset
     * @return java.lang.String
     */
    public String doWindowsCmdByAdmin(List<String> cmds, String lineSeparator, long overTime, String mark, String charset) {
        // Differs from doWindowsCmd only in using System32 as the working directory. No privilege
        // change happens here.
        return doWindowsCmd(cmds, new File(SYSTEM32), lineSeparator, overTime, mark, charset);
    }

    /**
     * 执行windows CMD
     *
     * @param shellPath
     * @param director
     * @param lineSeparator
     * @param overTime
     * @param mark
     * @return java.lang.String
     */
    public String doWindowsCmd(String shellPath, File director, String lineSeparator, long overTime, String mark) {
        // The whole string is the only list element, so it runs as one program with no arguments.
        List<String> cmds = new ArrayList<String>();
        cmds.add(shellPath);
        return doWindowsCmd(cmds, director, lineSeparator, overTime, mark, "utf-8");
    }


    /**
     * 杀死进程
     *
     * @param pid
     * @return boolean
     */
    public boolean killProcess(int pid) {
        // pid 99999 returns false without running anything.
        if(pid== 99999){
            return false;
        }
        try {
            logger.info("killProcess, pid:{}", pid);
            ProcessBuilder killBuilder = new ProcessBuilder();
            List<String> command = new ArrayList<>();
            // Windows uses taskkill /F without /T, so only that process is ended. Linux sends kill
            // -9. On any other system the list stays empty, start throws, and the outer catch
            // returns false.
            if (SystemUtils.IS_OS_WINDOWS) {
                command.add("taskkill");
                command.add("/F");
                command.add("/PID");
                command.add(new Integer(pid).toString());
            } else if (SystemUtils.IS_OS_LINUX) {
                command.add("kill");
                command.add("-9");
                command.add(new Integer(pid).toString());
            }
            logger.info("kill=command==>" + command);
            killBuilder.command(command);
            killBuilder.environment().putAll(System.getenv());
            killBuilder.redirectErrorStream(true);
            Process p = null;
            InputStream input = null;
            try {
                p = killBuilder.start();
                // The kill process is watched with a fixed 10000 ms.
                WatchProcessThread.watch(p, 10 * 1000l, "kill进程-" + pid);
                input = p.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(input));
                String line = null;
                while ((line = br.readLine()) != null) {
                    logger.info("kill===>" + line);
                }
                // true only for exit code 0; the output lines were only logged.
                if (p.waitFor() == 0) {
                    return true;
                } else {
                    logger.info("kill异常结束");
                    return false;
                }
            } finally {
                IOUtils.closeQuietly(input);
                try {
                    if (p != null) {
                        p.destroy();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Throwable t) {
            // Catching Throwable means even errors end in a log line and a false result rather
            // than reaching the caller.
            logger.error("killProcess error, pid: {}, msg: {}", pid, t.getMessage());
        }
        return false;
    }

    /**
     * 在System32目录下执行windows CMD
     *
     * @param shellPath
     * @param lineSeparator
     * @param overTime
     * @param mark
     * @return java.lang.String
     */
    public String doWindowsCmdByAdmin(String shellPath, String lineSeparator, long overTime, String mark) {
        return doWindowsCmd(shellPath, new File(SYSTEM32), lineSeparator, overTime, mark);
    }

    /**
     * Returns one shared instance. The holder class is initialized on first call, and the JVM runs
     * that initialization once even under concurrent callers.
     */
    public static UtilShell getInstance() {
        return UtilShellHolder.instance;
    }

    private static class UtilShellHolder {
        private static UtilShell instance = new UtilShell();
    }

    /**
     * 执行shell
     *
     * @param cmd linux执行的shell命令
     * @return
     */
    public boolean exeSh(String cmd) {
        // Same stdin-feeding approach as doRuntimeShell: cmd then "exit" is written to /bin/bash
        // and the call waits for it to end. The command's exit status is not examined. Exceptions
        // are logged with their stack and give false.
        Process proc = null;
        try {
            Runtime run = Runtime.getRuntime();
            File wd = new File("/bin");
            try {
                proc = run.exec("/bin/bash", null, wd);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (proc != null) {
                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(proc.getOutputStream())), true);
                out.println(cmd);
                out.println("exit");
                proc.waitFor();
                out.close();
            }
            return true;
        } catch (Exception e) {
            logger.error("exeSh error:", e);
            return false;
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
    }


    /**
     * 执行命令并返回执行结果
     *
     * @param shell      指令
     * @param director   执行目录
     * @param targetPage 推送的目标页面
     * @return java.lang.String
     */
    public String doLinuxShellScrollByStrings(String shell, File director, String targetPage) {
        List<String> cmds = new ArrayList<>();

        // Splits on each single whitespace character, so two spaces produce an empty argument. The
        // list goes to doLinuxShellScroll with a 30-minute limit (1000*60*30 = 1800000 ms), an
        // empty mark and a null dataType. Output that has no separator line is therefore all
        // pushed to targetPage, and "" is returned.
        String[] split = shell.split("\\s");
        for (String s : split) {
            cmds.add(s);
        }
        /** 执行脚本 */
        return UtilShell.getInstance().
                doLinuxShellScroll(cmds, director, System.lineSeparator(), 1000 * 60 * 30, "", "utf-8", targetPage, null);
    }


    /**
     * 执行命令，不返回执行结果
     *
     * @param cmds
     * @param director
     * @param lineSeparator
     * @param overTime
     * @param command
     * @param charset
     * @return void
     */
    public void doLinuxShellNoRs(List<String> cmds, File director, String lineSeparator, long overTime, String command, String charset) {
        // Runs the list like doLinuxShell, reading the merged output to the end only to drain it
        // and log it at debug. The collected text is dropped, and the exit code is not read.
        // command serves as both the watch mark and the error log prefix.
        StringBuilder sb = new StringBuilder();
        Process p = null;
        InputStream input = null;
        BufferedReader br = null;
        String line = null;
        // "sh" is swapped for "bash" in the caller's list, so the list must allow set.
        if (cmds.get(0).trim().equals("sh")) {
            cmds.set(0, "bash");
        }
        try {
            ProcessBuilder builder = new ProcessBuilder(cmds);
            if (director != null) {
                builder.directory(director);
            }
            builder.redirectErrorStream(true);
            p = builder.start();
            WatchProcessThread.watch(p, overTime, command);
            br = new BufferedReader(new InputStreamReader(p.getInputStream(), charset));
            while ((line = br.readLine()) != null) {
                logger.debug("doLinuxShell==========" + line);
                sb.append(line).append(lineSeparator);
            }
        } catch (Exception e) {
            logger.error(command + " error : ", e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (input != null) {
                    input.close();
                }
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public String doLinux(String cmds, String director) {
        // Shorthand for the five-argument form with empty targetPage, dataType and mark.
        return this.doLinux("", "", cmds, "", director);
    }

    public String doLinux(String targetPage, String dataType, String cmds, String mark, String director) {
        // Whitespace-only input splits to an empty array and returns null without running
        // anything. The command then runs with a 60000 ms limit and an empty mark, so every
        // non-blank line is logged, and an empty directory string means the inherited working
        // directory.
        String[] split = cmds.split("\\s+");
        if (ObjectUtils.isEmpty(split)) {
            return null;
        }
        List<String> list = (List<String>) CollectionUtils.arrayToList(split);
        return UtilShell.getInstance().doLinuxShell(list, StringUtil.isEmpty(director) ? null : new File(director), System.lineSeparator(), 1000 * 60, "", "utf-8");
    }

    public boolean installJdk(String cmds, String director) {
        // Splits on whitespace and reports only whether the command exited with code 0.
        // Arrays.asList gives a list that allows the "sh" to "bash" swap, and an empty director
        // string means the JVM's working directory.
        String[] split = cmds.split("\\s+");
        if (ObjectUtils.isEmpty(split)) {
            return false;
        }
        return UtilShell.getInstance().doLinuxShellReturnBoolean(Arrays.asList(split), StringUtil.isEmpty(director) ? null : new File(director), System.lineSeparator(), 1000 * 60l, "", "utf-8");
    }

    /**
     * 执行命令，通过退出码判断是否执行成功
     *
     * @param cmds
     * @param director
     * @param lineSeparator
     * @param overTime
     * @param mark
     * @param charset
     * @return
     */
    public boolean doLinuxShellReturnBoolean(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset) {
        // Same process handling as doLinuxShell, but the output is only logged at debug. The
        // result is true for exit code 0 and false for any other code or exception. mark is only
        // handed to the watcher here, so a null mark does not throw in this method.
        StringBuilder sb = new StringBuilder();
        Process p = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;
        if (cmds.get(0).trim().equals("sh")) {
            cmds.set(0, "bash");
        }
        try {
            ProcessBuilder builder = new ProcessBuilder(cmds);
            if (director != null) {
                builder.directory(director);
            }
            builder.redirectErrorStream(true);
            p = builder.start();
            WatchProcessThread.watch(p, overTime, mark);
            inputStreamReader = new InputStreamReader(p.getInputStream(), charset);
            br = new BufferedReader(inputStreamReader);
            String line = null;
            long starttime = System.currentTimeMillis();
            while ((line = br.readLine()) != null) {
                logger.debug("执行linuxShell结果 doLinuxShell:{}", line);
                sb.append(line).append(lineSeparator);
            }
            long endtime = System.currentTimeMillis();
            logger.debug("遍历结果linuxShell:{},耗时:{}ms", cmds, endtime - starttime);
            if (p.waitFor() != 0) {
                logger.error("{} 执行linuxShell failed ", cmds.toString());
                return false;
            } else {
                logger.debug("{} 执行linuxShell success ", cmds.toString());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("{} 执行linuxShell error ", cmds.toString());
            return false;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                // ignore
            }
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (IOException e) {
                // ignore
            }
            try {
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) {
                // ignore
            }
        } //end try
    }

    /**
     * 执行linux命令   Java版本
     *
     * @param cmd
     * @return java.lang.String 执行结果
     */
    public static String doLinuxShellByJava(String cmd) {
        // Static form of executeScriptJava: /bin/sh -c, all of stdout read before stderr, lines
        // concatenated without separators, then stdout text followed by stderr text. The finally
        // checks for null before closing or destroying.
        Runtime run = Runtime.getRuntime();
        Process process = null;
        StringBuffer succResult = null;
        StringBuffer failResult = null;
        InputStream succ = null;
        InputStream fail = null;
        try {
            String[] cmds = {"/bin/sh", "-c", cmd};
            process = run.exec(cmds);
            succ = process.getInputStream();// 这个流读取的是linux命令执行的结果
            fail = process.getErrorStream();
            String line = "";
            succResult = new StringBuffer();
            failResult = new StringBuffer();
            BufferedReader succBufferedReader = new BufferedReader(new InputStreamReader(succ));
            while ((line = succBufferedReader.readLine()) != null) {
                // 信息输出必须要，否则脚本会阻塞
                succResult.append(line);
            }

            BufferedReader failBufferedReader = new BufferedReader(new InputStreamReader(fail));
            while ((line = failBufferedReader.readLine()) != null) {
                failResult.append(line);
            }

            try {
                process.waitFor();
            } catch (InterruptedException e) {
                System.out.println("命令执行异常:" + cmd);
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (succ != null) {
                    succ.close();
                }
                if (fail != null) {
                    fail.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
        }

        String result = "";
        if (succResult != null) {
            result = result + succResult.toString();
        }

        if (failResult != null) {
            result = result + failResult.toString();
        }
        return result;
    }

    /**
     * 执行linux命令   Java版本，标准输出按行保留换行
     *
     * @param cmd
     * @return java.lang.String 执行结果
     */
    public static String doLinuxShellByJavaForCpu(String cmd) {
        // Like doLinuxShellByJava, except stdout lines keep a "\n" each while stderr lines are
        // still joined bare. Example: stdout "cpu 1" and "cpu 2" with stderr "warn" gives "cpu
        // 1\ncpu 2\nwarn".
        Runtime run = Runtime.getRuntime();
        Process process = null;
        StringBuilder succResult = null;
        StringBuffer failResult = null;
        InputStream succ = null;
        InputStream fail = null;
        try {
            String[] cmds = {"/bin/sh", "-c", cmd};
            process = run.exec(cmds);
            succ = process.getInputStream();// 这个流读取的是linux命令执行的结果
            fail = process.getErrorStream();
            String line = "";
            succResult = new StringBuilder();
            failResult = new StringBuffer();
            BufferedReader succBufferedReader = new BufferedReader(new InputStreamReader(succ));
            while ((line = succBufferedReader.readLine()) != null) {
                // 信息输出必须要，否则脚本会阻塞
                succResult.append(line).append("\n");
            }

            BufferedReader failBufferedReader = new BufferedReader(new InputStreamReader(fail));
            while ((line = failBufferedReader.readLine()) != null) {
                failResult.append(line);
            }

            try {
                process.waitFor();
            } catch (InterruptedException e) {
                System.out.println("命令执行异常:" + cmd);
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                succ.close();
                fail.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            process.destroy();
        }

        String result = "";
        if (succResult != null) {
            result = result + succResult.toString();
        }

        if (failResult != null) {
            result = result + failResult.toString();
        }
        return result;
    }

}
