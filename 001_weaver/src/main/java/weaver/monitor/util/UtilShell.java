/*
 * Public entry points build an argument list and hand it to run, which starts the process with its
 * error output merged into its standard output. run reads every output line in the given charset
 * and joins the lines with the chosen separator. When a time limit is given, a shared daemon
 * watcher kills the process if it is still alive at that time, and run cancels that timer when it
 * ends. Scroll variants pass a sink that forwards each line to a websocket page as a LOADING
 * message while reading continues. run returns null when starting or reading throws; a nonzero
 * exit code is only logged, and the output is still returned.
 */
package weaver.monitor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.log.Logger;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Runs commands and scripts on the platform server's own machine. A command still running after
 * its time limit (milliseconds; 0 or less means none) is killed. Output lines are returned; the
 * "scroll" variants also push each line to a page over the websocket while it runs.
 */
public class UtilShell {

    private static final Logger logger = Logger.getLogger(UtilShell.class);

    private static final String SYSTEM32 = "C:\\Windows\\System32";

    /**
     * The kill tasks of all commands share this one thread; it is a daemon so it never keeps the
     * JVM from exiting.
     */
    private static final ScheduledExecutorService WATCHER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "util-shell-watcher");
        t.setDaemon(true);
        return t;
    });

    private static final UtilShell INSTANCE = new UtilShell();

    private UtilShell() {
    }

    public static UtilShell getInstance() {
        return INSTANCE;
    }

    /** Output of one line, for the page of a scrolling command. */
    private interface LineSink {
        void accept(String line);
    }

    /**
     * Returns each output line followed by the separator. For example, lines "a" and "b" give
     * "a\nb\n" with separator "\n" and "ab" with separator "".
     */
    private static String run(List<String> command, File director, String lineSeparator, long overTime, String mark,
                              String charset, LineSink sink) {
        // Works on a copy so that replacing the first element never changes the caller's list.
        List<String> cmds = new ArrayList<>(command);
        // Off Windows, a bare leading "sh" runs as bash instead; the "/bin/sh" built by shellOf is
        // left as it is.
        if (!cmds.isEmpty() && "sh".equals(cmds.get(0).trim()) && !SystemUtils.IS_OS_WINDOWS) {
            cmds.set(0, "bash");
        }
        String separator = lineSeparator == null ? System.lineSeparator() : lineSeparator;
        // A null or empty charset means the platform default. This runs before the try, so an
        // unknown charset name throws out of run instead of returning null.
        Charset cs = charset == null || charset.isEmpty() ? Charset.defaultCharset() : Charset.forName(charset);
        StringBuilder sb = new StringBuilder();
        Process p = null;
        ScheduledFuture<?> killer = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmds);
            if (director != null) {
                builder.directory(director);
            }
            // With both streams merged, the single reader below drains everything the process
            // writes, so the process cannot block on an unread error pipe.
            builder.redirectErrorStream(true);
            p = builder.start();
            final Process process = p;
            // An overTime of 0 or less schedules no killer, so the command may run with no time
            // limit.
            if (overTime > 0) {
                killer = WATCHER.schedule(() -> {
                    if (process.isAlive()) {
                        logger.warn("{} runs over {} ms, killed: {}", mark, overTime, cmds);
                        // Once the process dies and its output closes, the read loop ends and the
                        // output read so far is returned.
                        process.destroyForcibly();
                    }
                }, overTime, TimeUnit.MILLISECONDS);
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), cs))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append(separator);
                    if (sink != null) {
                        // The sink runs on the reading thread before the next line is read, so a
                        // slow websocket send also slows the reading.
                        sink.accept(line);
                    }
                }
            }
            // The exit code is awaited only after all output has been read.
            if (p.waitFor() != 0) {
                logger.warn("{} exit {}: {}", mark, p.exitValue(), cmds);
            }
            return sb.toString();
        } catch (Exception e) {
            logger.error("{} failed: {}", mark, cmds, e);
            return null;
        } finally {
            // The pending kill is cancelled so it cannot fire after run has returned; destroy in
            // the next step has no effect on a process that has already exited.
            if (killer != null) {
                killer.cancel(false);
            }
            if (p != null) {
                p.destroy();
            }
        }
    }

    /**
     * The whole line goes to the shell as one argument, so pipes, redirections and quoting work,
     * unlike the whitespace split used by the ByStrings variants.
     */
    private static List<String> shellOf(String cmd) {
        return SystemUtils.IS_OS_WINDOWS ? Arrays.asList("cmd", "/c", cmd) : Arrays.asList("/bin/sh", "-c", cmd);
    }

    /**
     * Off Windows the file is passed to bash as an argument, so it does not need execute
     * permission.
     */
    private static List<String> script(String shellPath) {
        return SystemUtils.IS_OS_WINDOWS ? Arrays.asList("cmd", "/c", shellPath) : Arrays.asList("bash", shellPath);
    }

    /**
     * With no page there is no sink, so the output is only collected; dataType may be null.
     */
    private static LineSink toPage(String targetPage, String dataType) {
        if (targetPage == null || targetPage.isEmpty()) {
            return null;
        }
        return line -> SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, line);
    }

    public String doLinuxShell(List<String> cmds, File director, String lineSeparator, long overTime, String mark) {
        return run(cmds, director, lineSeparator, overTime, mark, "utf-8", null);
    }

    public String doLinuxShell(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset) {
        return run(cmds, director, lineSeparator, overTime, mark, charset, null);
    }

    /** As above, pushing each output line to the page while it runs. */
    public String doLinuxShell(List<String> cmds, File director, String lineSeparator, long overTime, String mark,
                               String charset, String targetPage) {
        return run(cmds, director, lineSeparator, overTime, mark, charset, toPage(targetPage, null));
    }

    /** Runs a shell script with bash. */
    public String doLinuxShell(String shellPath, File director, String lineSeparator, long overTime, String mark) {
        return run(script(shellPath), director, lineSeparator, overTime, mark, "utf-8", null);
    }

    /**
     * Scroll variants always join lines with the system line separator.
     */
    public String doLinuxShellScroll(List<String> cmds, File director, long overTime, String mark, String targetPage, String dataType) {
        return run(cmds, director, System.lineSeparator(), overTime, mark, "utf-8", toPage(targetPage, dataType));
    }

    public String doLinuxShellScroll(String shellPath, File director, long overTime, String mark, String targetPage, String dataType) {
        return run(script(shellPath), director, System.lineSeparator(), overTime, mark, "utf-8", toPage(targetPage, dataType));
    }

    public String doLinuxShellScroll(List<String> cmds, File director, long overTime, String mark, String charset,
                                     String targetPage, String dataType) {
        return run(cmds, director, System.lineSeparator(), overTime, mark, charset, toPage(targetPage, dataType));
    }

    /** Runs a command line split on whitespace, pushing its output to the page; at most 30 minutes. */
    public String doLinuxShellScrollByStrings(String shell, File director, String targetPage) {
        // trim drops leading spaces so the first argument is never empty. No shell is involved,
        // and quotes are not honoured: "echo 'a b'" becomes echo, 'a and b'. The limit is
        // 30*60*1000 = 1,800,000 ms.
        List<String> cmds = new ArrayList<>(Arrays.asList(shell.trim().split("\\s+")));
        return run(cmds, director, System.lineSeparator(), 30 * 60 * 1000L, "scrollByStrings", "utf-8", toPage(targetPage, null));
    }

    /** As above, with the page's data type, the output line separator and a mark for the log. */
    public String doLinuxShellScrollByStrings(String shell, File director, String targetPage, String dataType,
                                              String lineSeparator, String mark) {
        List<String> cmds = new ArrayList<>(Arrays.asList(shell.trim().split("\\s+")));
        return run(cmds, director, lineSeparator, 30 * 60 * 1000L, mark, "utf-8", toPage(targetPage, dataType));
    }

    /**
     * Runs a command line through the shell; output lines are joined without separators.
     * director may be null (working directory) and charset null (platform charset).
     */
    public static String doLinuxShellByJava(String cmd, long overTime, File director, String charset) {
        // Static, unlike the other entry points; with the "" separator, lines "a" and "b" come
        // back as "ab".
        return run(shellOf(cmd), director, "", overTime, "doLinuxShellByJava", charset, null);
    }

    /** As doLinuxShellByJava, keeping a newline after each output line. */
    public String doLinuxShellAddNByJava(String cmd, long overTime, File director, String charset) {
        return run(shellOf(cmd), director, "\n", overTime, "doLinuxShellAddNByJava", charset, null);
    }

    public String doWindowsCmd(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset) {
        // On other systems nothing runs, and the caller gets null, the same value that signals a
        // failed run.
        if (!SystemUtils.IS_OS_WINDOWS) {
            return null;
        }
        return run(cmds, director, lineSeparator, overTime, mark, charset, null);
    }

    public String doWindowsCmd(String shellPath, File director, String lineSeparator, long overTime, String mark) {
        // The path is the single command element; the null charset means the platform default.
        return doWindowsCmd(new ArrayList<>(Arrays.asList(shellPath)), director, lineSeparator, overTime, mark, null);
    }

    /** Runs in System32, as Windows' own tools (reg, sc) expect. */
    public String doWindowsCmdByAdmin(List<String> cmds, String lineSeparator, long overTime, String mark) {
        return doWindowsCmd(cmds, new File(SYSTEM32), lineSeparator, overTime, mark, null);
    }

    public String doWindowsCmdByAdmin(String cmd, String lineSeparator, long overTime, String mark) {
        // The line is wrapped in cmd /c by shellOf; on other systems doWindowsCmd returns null
        // before anything runs.
        return doWindowsCmd(new ArrayList<>(shellOf(cmd)), new File(SYSTEM32), lineSeparator, overTime, mark, null);
    }
}
