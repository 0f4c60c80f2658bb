/*
 * Forcibly ends a process by id using the platform's own tool, through a lazily created single
 * instance. killProcess builds taskkill /F /PID <pid> on Windows or kill -9 <pid> on Linux, starts
 * it under a 10-second watch, logs each output line, and returns true only when the tool exits
 * with 0.
 */
package weaver.monitor.rule.common.serverOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.process.base.WatchProcessThread;

public class KillHelper {

    private static final Logger logger = Logger.getLogger(KillHelper.class);

    private KillHelper() {

    }

    private static class KillHelperHolder {
        private static final KillHelper killHelper = new KillHelper();
    }

    public static KillHelper getInstance() {
        return KillHelperHolder.killHelper;
    }

    /**
     * The ERROR_PID sentinel means no process was found, so nothing is run.
     */
    public boolean killProcess(int pid) {
        if (pid == PidBaseHelper.ERROR_PID ) {
            return false;
        }
        // 给进程杀死
        try {
            logger.info("killProcess, pid:{}", new Object[]{Integer.valueOf(pid)});
            ProcessBuilder killBuilder = new ProcessBuilder();
            killBuilder.directory(new File(RuntimeUtil.getWebAppRootPath()));
            // On neither Windows nor Linux the list stays empty; ProcessBuilder.start then throws
            // IndexOutOfBoundsException, which the outer catch turns into false.
            List<String> command = new ArrayList<String>();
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
            logger.info("kill=command==>"+command);
            killBuilder.command(command);
            killBuilder.environment().putAll(System.getenv());
            // With stderr merged, messages such as "no such process" appear in the log lines
            // below.
            killBuilder.redirectErrorStream(true);
            Process process = null;
            InputStream input = null;
            try {
                process = killBuilder.start();
                WatchProcessThread.watch(process, 10000L, "kill进程-" + pid);
                input = process.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(input));
                String line = null;
                // Reading to end of stream drains the pipe so the child cannot block on a full
                // buffer; the loop ends when the tool exits or the watcher destroys it.
                while((line=br.readLine())!=null){
                    logger.info("kill===>"+line);
                }
                int exitVal = process.waitFor();
                if(exitVal!=0){
                    logger.info("kill异常结束");
                    return false;
                }
                return true;
            } finally {
                // The reader wraps this stream, so closing the stream is enough; the process is
                // destroyed on every path.
                IOUtils.closeQuietly(input);
                try {
                    if(process!=null){
                        process.destroy();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Throwable t) {
            // Start failures and interruption both end here and return false.
            logger.error("killProcess error, pid: {}, msg: {}", new Object[]{Integer.valueOf(pid), t.getMessage()});
            return false;
        }
    }
}
