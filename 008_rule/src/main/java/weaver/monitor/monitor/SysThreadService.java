/*
 * Builds one text dump of every live thread of this JVM, headed by the current time. Each thread
 * gets its name, id, CPU time, state and full stack, and the whole dump is written as a single
 * info entry of the H2 logger.
 */
package weaver.monitor.monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.monitor.common.TimeUtil;

/**
 * 线程快照：writes a dump of the platform's threads to the H2 log, taken before the database is
 * compacted.
 */
public class SysThreadService {
    private final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.H2_LOGGER);

    public void getMonitorInfo() {
        ThreadMXBean tb = ManagementFactory.getThreadMXBean();
        StringBuilder sb = new StringBuilder();
        sb.append(TimeUtil.getCurrentTimeString()).append("\n");
        for (long tid : tb.getAllThreadIds()) {
            // ThreadMXBean returns -1 when CPU time measurement is unsupported or disabled, or
            // when the thread has ended, so the printed CPU Time can be -1.
            long cputime = tb.getThreadCpuTime(tid);
            // Integer.MAX_VALUE asks for the whole stack instead of a truncated one.
            ThreadInfo info = tb.getThreadInfo(tid, Integer.MAX_VALUE);
            // a thread that ended meanwhile has no info
            if (info == null) {
                continue;
            }
            sb.append("\"").append(info.getThreadName()).append("\" id=\"").append(info.getThreadId())
                    .append("\" CPU Time=").append(cputime).append("\n");
            sb.append("\tjava.lang.Thread.State: ").append(info.getThreadState().name()).append("\n");
            for (StackTraceElement stack : info.getStackTrace()) {
                sb.append("\t\tat ").append(stack).append("\n");
            }
        }
        logger.info(sb.toString());
    }
}
