/*
 * Every 40 seconds builds a text dump of the JVM's threads from ThreadMXBean, with each thread's
 * name, id, CPU time in nanoseconds, state and full stack, and passes it to LogUtil.writeLog.
 * Scheduling works like the memory sampler: a static single-thread executor and current future,
 * with createThreadSchedule cancelling the old task before scheduling a new one with its own
 * instance. applog starts the schedule unless monitor.log.thread is missing or "0".
 */
package weaver.monitor.robot.core.monitor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

import weaver.monitor.robot.core.monitor.common.LogUtil;
import weaver.monitor.robot.core.monitor.common.LoggerType;
import weaver.monitor.robot.core.monitor.common.TimeUtil;
import weaver.monitor.robot.core.util.UtilProperties;

@Component
public class SysThreadService {
    public static ScheduledExecutorService threadTime = Executors.newSingleThreadScheduledExecutor();
    /**
     * Used here only for the "disabled" message; the dumps and errors go through LogUtil instead.
     */
    private static Logger logger = LogManager.getLogger(LoggerType.MONITOR_MEM_LOGGER.getName());
    public static ScheduledFuture<?> threadScheduled;
    private StringBuffer sb = null;

    public void getMonitorInfo() {
        sb = new StringBuffer();
        // 线程管理对象
        ThreadMXBean tb = ManagementFactory.getThreadMXBean();
        String nowdatetime = TimeUtil.getCurrentTimeString();
        System.getProperties();
        // 获得线程编号数据
        long[] tids = tb.getAllThreadIds();
        sb.append(nowdatetime).append(" ").append("\n");
        // Fixed header text, not read from the running JVM.
        sb.append("Full thread dump Java HotSpot(TM) Client VM ").append(" ").append("\n");
        for (int i = 0; i < tids.length; i++) {
            // Returns -1 when the thread is no longer alive or CPU time measurement is not
            // enabled.
            long cputime = tb.getThreadCpuTime(tids[i]);
            // Integer.MAX_VALUE as depth asks for the whole stack of each thread.
            ThreadInfo info = tb.getThreadInfo(tids[i], Integer.MAX_VALUE);
            if (null != info) {
                sb.append("\"").append(info.getThreadName()).append("\"").append(" ");
                sb.append("id").append("=\"").append(info.getThreadId()).append("\" ");
                //当前线程 CPU 使用的总时间（ns）
                sb.append("CPU Time=").append(cputime).append(" ").append("\n");

                Thread.State state = info.getThreadState();
                sb.append("\tjava.lang.Thread.State: ").append(state.name()).append(" ").append("\n");
                // 堆栈信息
                StackTraceElement[] stacks = info.getStackTrace();
                if (null != stacks) {
                    for (StackTraceElement stack : stacks) {
                        sb.append("\t\tat ").append(stack.toString()).append("\n");
                    }
                }
            }
        }
        writeMonitorInfo(sb);
    }

    /**
     * Expects the StringBuffer built by getMonitorInfo; any other type throws ClassCastException.
     */
    public void writeMonitorInfo(Object o) {
        LogUtil.writeLog(((StringBuffer) o).toString());
    }

    public static void createThreadSchedule() {
        if (threadScheduled != null && !threadScheduled.isCancelled()) {
            threadScheduled.cancel(true);
        }
        threadSchedule();
    }

    public static void threadSchedule() {
        //延迟1秒后每40秒执行一次
        SysThreadService sysThreadService = new SysThreadService();
        threadScheduled = threadTime.scheduleAtFixedRate(() -> {
            try {
                Thread.currentThread().setName("monitor-threadMonitor");
                sysThreadService.getMonitorInfo();
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw, true));
                String str = sw.toString();
                agentLog(str);
            }
        }, 1000, 40000, TimeUnit.MILLISECONDS);
    }

    public static void stopThreadSchedule() {
        if (threadScheduled != null && !threadScheduled.isCancelled()) {
            threadScheduled.cancel(true);
        }
    }

    @PostConstruct
    public static void applog() {

        String thread = (String) UtilProperties.getInstance().get("monitor.log.thread");
        // A missing property or the value "0" leaves thread dumps off.
        if (thread != null && !thread.equals("0")) {
            createThreadSchedule();
        } else {
            logger.info("运维平台自身线程日志已关闭");
        }
    }

    public static void agentLog(String message) {

        // Prefixes a timestamp, since errors go to the same log as the dumps.
        LogUtil.writeLog(TimeUtil.getCurrentTimeString() + " " + message);

    }
}
