package weaver.monitor.robot.core.watch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Watches an external process and destroys it once it runs longer than its timeout. It checks
 * every 2 seconds.
 */
public class WatchProcessThread implements Runnable {

    private static Logger logger = LogManager.getLogger(WatchProcessThread.class.getName());

    private static final long INTERVAL = 2000;

    /**
     * 默认的超时时间10s
     */
    public static final long DEFAULT_TIMEOUT = 10 * 1000L;

    private Process process;
    private final long timeout;
    private final String msg;

    public WatchProcessThread(Process process, long timeout, String msg) {
        this.process = process;
        this.timeout = timeout;
        this.msg = msg;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        try {
            while (process != null) {
                Thread.sleep(INTERVAL);
                if (!process.isAlive()) {
                    process = null;
                } else if (System.currentTimeMillis() - startTime > timeout) {
                    logger.warn("外部进程({})执行超时，强制终止...", msg);
                    process.destroy();
                    process = null;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts a daemon watcher of the process; a timeout of 0 or less means 10 seconds.
     */
    public static void watch(Process process, long timeout, String msg) {
        Thread thread = new Thread(new WatchProcessThread(process, timeout <= 0 ? DEFAULT_TIMEOUT : timeout, msg));
        thread.setDaemon(true);
        thread.start();
    }
}
