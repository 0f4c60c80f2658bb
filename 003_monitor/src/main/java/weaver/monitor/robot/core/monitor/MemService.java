/*
 * Samples heap pool usage and garbage-collector counts through the platform MXBeans and logs one
 * tab-separated line per sample to the memory monitor logger. applog, marked @PostConstruct,
 * starts a schedule that samples every five seconds unless the monitor.log.mem property is missing
 * or "0". The schedule lives in static fields shared by all instances: one single-thread executor
 * and the current future. createMemSchedule cancels that future before scheduling a fresh task
 * with its own MemService, so calling it again replaces the task rather than adding a second one.
 */
package weaver.monitor.robot.core.monitor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

import weaver.monitor.robot.core.monitor.bean.MemBean;
import weaver.monitor.robot.core.monitor.common.LoggerType;
import weaver.monitor.robot.core.monitor.common.TimeUtil;
import weaver.monitor.robot.core.util.UtilProperties;

@Component
public class MemService {

    private static Logger logger = LogManager.getLogger(LoggerType.MONITOR_MEM_LOGGER.getName());

    /**
     * Shared by every schedule created here; its single thread runs the samples one after another.
     */
    public static ScheduledExecutorService memoryTime = Executors.newSingleThreadScheduledExecutor();
    /**
     * The most recently scheduled sampling task; createMemSchedule and stopMemSchedule cancel
     * through it.
     */
    public static ScheduledFuture<?> memScheduled;
    public static final String SPLIT_STR = "\t";
    /**
     * Per-instance scratch state, replaced on each sample; each schedule uses its own instance on
     * the executor's single thread.
     */
    private MemBean mb = null;
    private StringBuffer sbc = new StringBuffer();

    /**
     * 新生代收集器
     */
    private static final String YGC1 = "Copy".toLowerCase();
    /**
     * Lower-cased once so getMonitorInfo can compare them with equals against lower-cased
     * collector names.
     */
    private static final String YGC2 = "ParNew".toLowerCase();
    private static final String YGC3 = "PS Scavenge".toLowerCase();
    private static final String YGC4 = "Garbage collection optimized for short pausetimes Young Collector".toLowerCase();
    private static final String YGC5 = "Garbage collection optimized for throughput Young Collector".toLowerCase();
    private static final String YGC6 = "Garbage collection optimized for deterministic pausetimes Young Collector".toLowerCase();

    /**
     * 老生代收集器
     */
    private static final String OGC1 = "MarkSweepCompact".toLowerCase();
    private static final String OGC2 = "PS MarkSweep".toLowerCase();
    private static final String OGC3 = "ConcurrentMarkSweep".toLowerCase();
    private static final String OGC4 = "Garbage collection optimized for short pausetimes Old Collector".toLowerCase();
    private static final String OGC5 = "Garbage collection optimized for throughput Old Collector".toLowerCase();
    private static final String OGC6 = "Garbage collection optimized for deterministic pausetimes Old Collector".toLowerCase();

    /**
     * Pool and collector names are lower-cased and matched by substring or exact name. All sizes
     * are stored in KB by integer division, e.g. 1,536,000 bytes becomes 1500.
     */
    public void getMonitorInfo() {
        mb = new MemBean();
        String nowdatetime = TimeUtil.getCurrentTimeString();

        ManagementFactory.getMemoryPoolMXBeans().get(0);
        List<MemoryPoolMXBean> beans = ManagementFactory.getMemoryPoolMXBeans();
        for (MemoryPoolMXBean bean : beans) {
            String bname = bean.getName().toLowerCase();

            // Branches are exclusive, so a pool is counted in the first category that matches; "PS
            // Eden Space" and "G1 Eden Space" both land here.
            if (bname.indexOf("Eden Space".toLowerCase()) != -1
                    || bname.indexOf("g1 eden space".toLowerCase()) != -1) {
                MemoryUsage usage = bean.getUsage();
                // 以KB为单位
                mb.setECommitted(usage.getCommitted() / 1024L);
                mb.setEUsed(usage.getUsed() / 1024L);
            } else if (bname.indexOf("Survivor Space".toLowerCase()) != -1
                    || bname.indexOf("g1 survivor space".toLowerCase()) != -1) {
                MemoryUsage usage = bean.getUsage();
                // Adds to the fresh MemBean's current values, so several matching survivor pools
                // are totalled rather than overwritten.
                mb.setSCommitted(mb.getSCommitted() + usage.getCommitted() / 1024L);
                mb.setSUsed(mb.getSUsed() + usage.getUsed() / 1024L);
            } else if (bname.indexOf("Tenured Gen".toLowerCase()) != -1
                    || bname.indexOf("Old Gen".toLowerCase()) != -1
                    || bname.indexOf("g1 Old Gen".toLowerCase()) != -1) {
                MemoryUsage usage = bean.getUsage();
                mb.setTCommitted(mb.getTCommitted()
                        + usage.getCommitted() / 1024L);
                mb.setTUsed(mb.getTUsed() + usage.getUsed() / 1024L);
            } else if (bname.indexOf("Perm Gen".toLowerCase()) != -1
                    || bname.indexOf("metaspace".toLowerCase()) != -1) {
                MemoryUsage usage = bean.getUsage();
                // Overwrites rather than adds, so if several pools match, the last one listed
                // wins.
                mb.setPCommitted(usage.getCommitted() / 1024L);
                mb.setPUsed(usage.getUsed() / 1024);
            }
        }

        List<GarbageCollectorMXBean> gBeans = ManagementFactory
                .getGarbageCollectorMXBeans();
        // Counts and times from these beans are cumulative since JVM start, in milliseconds for
        // time. If several collectors match one category, the last one wins.
        for (GarbageCollectorMXBean bean : gBeans) {
            String bname = bean.getName().toLowerCase();
            if (bname.indexOf("parnew".toLowerCase()) != -1
                    || bname.indexOf("g1 young generation".toLowerCase()) != -1
                    || YGC1.equals(bname) || YGC2.equals(bname)
                    || YGC3.equals(bname) || YGC4.equals(bname)
                    || YGC5.equals(bname) || YGC6.equals(bname)) {
                mb.setYGC(bean.getCollectionCount());
                mb.setYGCT(bean.getCollectionTime());
            }
            if (bname.indexOf("concurrentmarksweep".toLowerCase()) != -1
                    || bname.indexOf("g1 old generation".toLowerCase()) != -1
                    || OGC1.equals(bname) || OGC2.equals(bname)
                    || OGC3.equals(bname) || OGC4.equals(bname)
                    || OGC5.equals(bname) || OGC6.equals(bname)) {
                mb.setFGC(bean.getCollectionCount());
                mb.setFGCT(bean.getCollectionTime());
            }
        }
        mb.setCurrentTime(nowdatetime);
        writeMonitorInfo(mb);

    }

    /**
     * Line layout: survivor %, eden %, old %, perm/metaspace %, young GC count, young GC seconds,
     * full GC count, full GC seconds and total GC seconds, each followed by a tab. Example: YGCT
     * 1234 ms is 1.234 s, formatted as "1.23".
     */
    public void writeMonitorInfo(Object o) {
        DecimalFormat df = new DecimalFormat("###.##");
        MemBean mm = (MemBean) o;
        // A new buffer per call keeps each log line separate from the previous sample.
        sbc = new StringBuffer();
        sbc.append(FormatValueLog(mm.getSCommitted(), mm.getSUsed(), df)).append(
                SPLIT_STR);
        sbc.append(FormatValueLog(mm.getECommitted(), mm.getEUsed(), df))
                .append(SPLIT_STR);
        sbc.append(FormatValueLog(mm.getTCommitted(), mm.getTUsed(), df))
                .append(SPLIT_STR);
        if(getFloatValue(FormatValueLog(mm.getTCommitted(), mm.getTUsed(), df),0.0F)>90F){

        }
        sbc.append(FormatValueLog(mm.getPCommitted(), mm.getPUsed(), df))
                .append(SPLIT_STR);
        sbc.append(mm.getYGC()).append(SPLIT_STR);
        sbc.append(df.format(mm.getYGCT() / 1000F)).append(SPLIT_STR);
        sbc.append(mm.getFGC()).append(SPLIT_STR);
        sbc.append(df.format(mm.getFGCT() / 1000F)).append(SPLIT_STR);
        sbc.append(df.format((mm.getFGCT() + mm.getYGCT()) / 1000F)).append(
                SPLIT_STR);
        logger.info(sbc.toString());
    }

    /**
     * Returns def for null or non-numeric text, e.g. the empty string FormatValueLog gives for a
     * zero commit becomes 0.0.
     */
    public static float getFloatValue(String v, float def) {
        try {
            return Float.parseFloat(v);
        } catch (Exception ex) {
            return def;
        }
    }

    /**
     * Percentage of committed memory in use, e.g. commit 2048 and used 512 give "25"; a commit of
     * 0 or less yields "" so the field is left blank instead of dividing by zero.
     */
    public String FormatValueLog(long commit, long used, DecimalFormat df) {
        if (commit > 0) {
            float d = (float) used / commit * 100F;
            return "" + df.format(d);
        }
        return "";
    }

    public static void createMemSchedule() {
        if (memScheduled != null && !memScheduled.isCancelled()) {
            // cancel(true) also interrupts a sample that is running at that moment.
            memScheduled.cancel(true);
        }
        memSchedule();
    }

    public static void memSchedule() {
        //延迟1秒后每5秒执行一次
        MemService memService = new MemService();
        memScheduled = memoryTime.scheduleAtFixedRate(() -> {
            try {
                // Renames the executor's single worker thread so it can be recognised in thread
                // dumps.
                Thread.currentThread().setName("monitor-memMonitor");
                memService.getMonitorInfo();
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw, true));
                String str = sw.toString();
                agentLog(str);
            }
        }, 1000, 5000, TimeUnit.MILLISECONDS);
    }

    public static void stopMemSchedule() {
        if (memScheduled != null && !memScheduled.isCancelled()) {
            memScheduled.cancel(true);
        }
    }

    @PostConstruct
    public static void applog() {

        // A missing property or the value "0" disables sampling; the cast assumes the stored value
        // is a String.
        String mem = (String) UtilProperties.getInstance().get("monitor.log.mem");
        if (mem != null && !mem.equals("0")) {
            createMemSchedule();
        } else {
            logger.info("运维平台自身内存日志已关闭");
        }
    }

    /**
     * Writes to the same memory logger that holds the sample lines.
     */
    public static void agentLog(String message) {
        logger.info(message);
    }
}
