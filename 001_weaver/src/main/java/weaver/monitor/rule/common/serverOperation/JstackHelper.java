/*
 * Runs the JDK jstack tool against a process id, writes its combined output to a file, and scans
 * such thread dumps for threads whose frames mention JSP classes or javax.servlet.http. A single
 * lazily created instance is handed out by getInstance. The public jstack method checks its
 * arguments and delegates to jstackInner, which builds the command, copies the tool's output into
 * the file under a 30-second watch, and reports success by exit code. The static dump helpers run
 * as a chain: the first dump seeds a thread-to-line map and each later dump narrows it to threads
 * stuck on the same matching line.
 */
package weaver.monitor.rule.common.serverOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.process.base.WatchProcessThread;

public class JstackHelper {

    private static final Logger logger = Logger.getLogger(JstackHelper.class);

    private MonitorAgentService server;

    private JstackHelper() {
        this.server = new MonitorAgentService();
    }

    /**
     * The holder class is initialized only on the first getInstance call, and JVM class
     * initialization runs once, so a single instance is built lazily without explicit locking.
     */
    private static class JstackHelperHolder {
        private static final JstackHelper jstackHelper = new JstackHelper();
    }

    public static JstackHelper getInstance() {
        return JstackHelperHolder.jstackHelper;
    }

    /**
     * Returns false without starting any process when pid is the ERROR_PID sentinel or the file is
     * null; callers of this method always get the non-forced -l mode.
     */
    public boolean jstack(int pid, File jstackFile) {
        if (pid == PidBaseHelper.ERROR_PID || jstackFile == null) {
            return false;
        }
        boolean success = jstackInner(pid, jstackFile, false);
        return success;
    }

    /**
     * 始终返回null
     */
    Set<String> getCommonThreadNamesRunInLastTime(Date start, Date end) {
        return null;
    }

    /**
     * 获取一份jstack中死等在 javax.servlet.http 或者jsp上的 线程名集合
     */
    Set<String> getJspThreadNamesInJstackFile(File jstackFile) {
        // Header lines start with a double quote, and a blank line ends a thread's block, so the
        // flags reset per thread and each thread is added at most once. A frame counts when it
        // contains "_jsp" or "javax.servlet.http." and neither "Download" nor "join".
        BufferedReader bfr = null;
        Set<String> names = new HashSet<String>();
        try {
            bfr = new BufferedReader(new FileReader(jstackFile));
            String line = null;
            String threadName = null;
            boolean inThread = false;
            boolean alreadyAdded = false;
            while ((line = bfr.readLine()) != null) {
                if (line.startsWith("\"")) {
                    // The name is the text between the first two quotes: a header such as
                    // "http-8080-3" daemon prio=5 yields http-8080-3. A header with no closing
                    // quote makes substring throw, which ends the scan in the catch below.
                    threadName = line.substring(1, line.indexOf("\"", 1));
                    inThread = true;
                    alreadyAdded = false;
                    continue;
                }
                if (line.length() == 0) {
                    inThread = false;
                    alreadyAdded = false;
                    continue;
                }
                if (threadName != null && inThread && !alreadyAdded && (line.indexOf("_jsp") != -1 || line.indexOf("javax.servlet.http.") != -1) && line.indexOf("Download") == -1
                        && line.indexOf("join") == -1) {
                    names.add(threadName);
                    alreadyAdded = true;
                }
            }
        } catch (Throwable t) {
            // Failures are only logged, so the caller gets whatever names were collected before
            // the error, never null.
            logger.error("getJspThreadNamesInJstackFile error, errMsg: {}", new Object[]{t.getMessage()});
        } finally {
            IOUtils.closeQuietly(bfr);
        }
        return names;
    }

    /**
     * 在给定的多份jstack中
     * 在jsp或者javax.servlet.http中卡住的共同的线程名集合，
     * 即在每份jstack里面都是同一个线程卡在同一个jsp或者servlet语句中
     *
     * @param logs order by time in asc
     */
    private static Set<String> getCommonThreadNamesRunInLogs(File[] logs) {
        // Returns null for a null or empty array, which callers must tell apart from an empty
        // result.
        if (logs == null || logs.length == 0) {
            return null;
        }
        Map<String, String> nameStack = new HashMap<String, String>();
        if (logs.length > 0) {
            // Example: dump 1 maps A and B to their matching frames; if in dump 2 A shows the same
            // frame but B a different one, only A remains; a third dump then checks A alone.
            nameStack = getCommonThreadNamesInLog(logs[0]);
            for (int i = 1; i < logs.length; i++) {
                nameStack = getCommonThreadNamesInLog(logs[i], nameStack);
            }
        }
        // Null here means some step received an empty map and stopped narrowing.
        return nameStack == null ? null : nameStack.keySet();
    }

    /**
     * 获取一份jstack中死等在 javax.servlet.http 或者jsp上的 线程名集合(value是jsp 或者servlet的语句)
     */
    private static Map<String, String> getCommonThreadNamesInLog(File log) {
        // There is no blank-line reset here, so each matching line overwrites the previous one and
        // the stored value is the last matching line seen after that thread's header.
        BufferedReader bfr = null;
        Map<String, String> curStack = new HashMap<String, String>();
        try {
            bfr = new BufferedReader(new FileReader(log));
            String line = null;
            String threadName = null;
            while ((line = bfr.readLine()) != null) {
                if (line.startsWith("\"")) {
                    threadName = line.substring(1, line.indexOf("\"", 1));
                    continue;
                }
                if (threadName != null && (line.indexOf("_jsp") != -1 || line.indexOf("javax.servlet.http.") != -1) && line.indexOf("Download") == -1) {
                    curStack.put(threadName, line);
                }
            }
        } catch (Throwable t) {
            // On error the map built so far is returned, so a partly read dump can still be used
            // for narrowing.
            logger.error("getCommonThreadNamesInLog error, errMsg: {}", new Object[]{t.getMessage()});
        } finally {
            IOUtils.closeQuietly(bfr);
        }
        return curStack;
    }

    /**
     * Returns null for a null or empty map, which stops the chain; otherwise it changes the given
     * map in place and returns it.
     */
    private static Map<String, String> getCommonThreadNamesInLog(File log, Map<String, String> nameStack) {
        if (nameStack == null || nameStack.size() == 0) {
            return null;
        }
        Map<String, String> curStack = getCommonThreadNamesInLog(log);
        // Removals are gathered first because removing from the map while iterating its key set
        // would throw ConcurrentModificationException.
        Set<String> toRemoved = new HashSet<String>();
        for (String threadName : nameStack.keySet()) {
            String oldLine = nameStack.get(threadName);
            String newLine = curStack.get(threadName);
            // A thread survives only if it is in the new dump with exactly the same line; missing
            // threads and changed lines are both dropped.
            if (newLine != null && newLine.equals(oldLine)) {
                continue;
            }
            toRemoved.add(threadName);
        }
        for (String name : toRemoved) {
            nameStack.remove(name);
        }
        return nameStack;
    }

    /**
     * jstack -l [pid] (force 时用 -F), 输出写入 jstackFile
     */
    private boolean jstackInner(int pid, File jstackFile, boolean force) {
        // On Linux the command becomes, for example, [jstack path, "-l", "1234"]; on Windows
        // ".exe" is added to the tool path, and force swaps -l for -F.
        try {
            // 处理命令
            ProcessBuilder jstackBuilder = new ProcessBuilder();
            jstackBuilder.directory(new File(RuntimeUtil.getWebAppRootPath()));
            List<String> command = new ArrayList<String>();
            if (SystemUtils.IS_OS_WINDOWS) {
                command.add(HelperUtil.getJstackExe()+".exe");
            }else {
                command.add(HelperUtil.getJstackExe());
            }
            if (force) {
                command.add("-F");
            } else {
                command.add("-l");
            }
            command.add(new Integer(pid).toString());
            jstackBuilder.command(command);
            // The child gets this JVM's environment, and merging stderr into stdout means tool
            // errors end up in the dump file too.
            jstackBuilder.environment().putAll(System.getenv());
            jstackBuilder.redirectErrorStream(true);
            Process process = null;
            InputStream input = null;
            FileOutputStream output = null;
            try {
                // The file is opened, and so truncated, before the tool starts, so a failed start
                // still leaves an empty file behind.
                output = new FileOutputStream(jstackFile);
                process = jstackBuilder.start();
                logger.info("----------jstackInner-----------"+command.toString() +"-----------"+jstackFile.getAbsolutePath());
                // The watcher gets a 30000 ms limit; copying blocks until the stream closes, which
                // also happens when the process is destroyed.
                WatchProcessThread.watch(process, 30000L, "jstack-" + pid);
                input = process.getInputStream();
                // 完成消费
                IOUtils.copy(input, output);
                // 超时时由监控线程destroy进程, 所以用waitFor等待结束
                return process.waitFor() == 0;
            } finally {
                // Streams are closed and the process destroyed on every path, including after a
                // normal exit.
                IOUtils.closeQuietly(output, input);
                try {
                    if(process!=null){
                        process.destroy();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Throwable t) {
            // Any throwable, including interruption while waiting, is logged and turned into
            // false.
            logger.error("jstack error, pid: {}, msg: {}", new Object[]{Integer.valueOf(pid), t.getMessage()});
            return false;
        }
    }

}
