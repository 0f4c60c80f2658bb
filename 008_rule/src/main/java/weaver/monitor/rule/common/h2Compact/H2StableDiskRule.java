/*
 * Scheduled rule that limits the H2 file's disk use with two GiB thresholds read from settings on
 * each run: compact (default 50) and stop (default 60). Above the stop threshold it compacts, and
 * if the file is still too large it can restart an external watchdog and then exit the JVM.
 * Between the two thresholds it only compacts. Compaction goes through
 * H2ShutdownCompactRule.compactDB, and a run is skipped while that rule's process is active. A
 * thread started at class load writes the watchdog start and stop scripts.
 */
package weaver.monitor.rule.common.h2Compact;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.monitor.SysThreadService;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.UtilShell;

/**
 * H2数据库大小超过阈值时收缩数据库，仍超过停止阈值时可重启守护进程并停止运维平台
 */

public class H2StableDiskRule extends CronScheduleRuleTemplate {
    protected final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.H2_LOGGER);
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    static {
        // 生成守护进程的启动与停止脚本
        new Thread(() -> {
            // The watchdog start time, default "14:00", is handed to the watchdog jar as its
            // --time argument.
            String time = SystemSetting.getRealProperty("h2.stable.watchdog.start.time", "14:00");
            // nohup, output sent to /dev/null and a trailing & run the watchdog in the background,
            // detached from hangups, with its own watchdog.log; its java comes from getJdkPath.
            String command = "nohup " + new File(getJdkPath(), "bin/java").getAbsolutePath() + " -jar " + new File(RuntimeUtil.getMonitorPath(), "weaver-emonitor-watchdog-0.0.1.jar") + " --time " + time + " --log " + new File(RuntimeUtil.getMonitorPath(), "watchdog.log") + " > /dev/null 2>&1 &";
            File startWatchdog = new File(RuntimeUtil.getMonitorPath(), "startWatchdog.sh");
            FileUtil.writeString(command, startWatchdog, "utf-8");
            weaver.monitor.util.FileUtil.power(startWatchdog);
            // Kills with signal 9 every process whose ps line mentions the watchdog jar; grep -v
            // grep drops the grep process itself from the list.
            String stopCommand = "ps aux | grep weaver-emonitor-watchdog-0.0.1.jar | grep -v grep | awk '{print $2}' | xargs kill -9";
            File stopWatchdog = new File(RuntimeUtil.getMonitorPath(), "stopWatchdog.sh");
            FileUtil.writeString(stopCommand, stopWatchdog, "utf-8");
            weaver.monitor.util.FileUtil.power(stopWatchdog);
        }).start();
    }

    @Override
    public void process() {
        // Settings are read on each run, so changes apply at the next scheduled run; a non-numeric
        // threshold makes parseInt throw NumberFormatException out of process, before the enable
        // check.
        boolean enable = SystemSetting.getRealProperty("h2.stable.enable", "0").equals("1");
        boolean stopEnable = SystemSetting.getRealProperty("h2.stable.stop.enable", "0").equals("1");
        boolean listeningEnable = SystemSetting.getRealProperty("h2.stable.listening.enable", "0").equals("1");
        Integer compactThreshold = Integer.parseInt(SystemSetting.getRealProperty("h2.stable.threshold.compact", "50"));
        Integer stopThreshold = Integer.parseInt(SystemSetting.getRealProperty("h2.stable.threshold.stop", "60"));

        if (!enable) {
            return;
        }
        if (!JdbcTemplateUtil.DataBaseName.isH2()) {
            return;
        }
        // Skips this run while H2ShutdownCompactRule.process is between its start and its finally.
        if (H2ShutdownCompactRule.isRunning.get()) {
            return;
        }
        File dbFile = new File(RuntimeUtil.getMonitorPath(), "db/monitordb.mv.db");
        double dbSize = FileUtils.sizeOf(dbFile) / 1024L / 1024L / 1024.0;
        logger.info("数据库大小检查：{}G", dbSize);
        // The stop threshold is tested first: with the defaults, 65 GiB takes this branch, 55 GiB
        // only compacts below, and 45 GiB does nothing.
        if (dbSize > stopThreshold) {
            SysThreadService sysThreadService = new SysThreadService();
            sysThreadService.getMonitorInfo();
            logger.info("数据库大小超过{}g,开始收缩数据库", compactThreshold);
            H2ShutdownCompactRule.compactDB();
            dbSize = FileUtils.sizeOf(dbFile) / 1024L / 1024L / 1024.0;
            logger.info("收缩完成,当前大小{}g", dbSize);
            // Ends here when compaction brought the file to the stop threshold or under it.
            if (!(dbSize > stopThreshold)) {
                return;
            }
            if (listeningEnable) {
                File stopWatchdog = new File(RuntimeUtil.getMonitorPath(), "stopWatchdog.sh");
                // Stops any running watchdog, pauses two seconds, then starts a fresh one from the
                // scripts written at class load.
                UtilShell.getInstance().doLinuxShell(stopWatchdog.getAbsolutePath(), new File(RuntimeUtil.getMonitorPath()), "", 60000L, "stopWatchdog");
                ThreadUtil.sleep(2000L);
                File startWatchdog = new File(RuntimeUtil.getMonitorPath(), "startWatchdog.sh");
                UtilShell.getInstance().doLinuxShell(startWatchdog.getAbsolutePath(), new File(RuntimeUtil.getMonitorPath()), "", 60000L, "startWatchDog");
                logger.info("守护进程已启动");
            }
            if (stopEnable) {
                logger.info("运维平台已停止");
                // Exits only after the watchdog restart above, so a new watchdog has already been
                // launched when the JVM stops.
                System.exit(0);
            }
            return;
        }
        if (dbSize > compactThreshold) {
            SysThreadService sysThreadService = new SysThreadService();
            sysThreadService.getMonitorInfo();
            logger.info("数据库大小超过{}g,开始收缩数据库", compactThreshold);
            H2ShutdownCompactRule.compactDB();
            dbSize = FileUtils.sizeOf(dbFile) / 1024L / 1024L / 1024.0;
            logger.info("收缩完成,当前大小{}g", dbSize);

        }

    }

    /**
     * Picks a JDK home: JAVA_HOME if it contains "jdk" in any case; otherwise java.home with a
     * trailing jre segment removed, if the result contains "jdk"; otherwise <monitor path>/jdk.
     * For example, java.home /opt/jdk1.8/jre gives /opt/jdk1.8.
     */
    public static String getJdkPath() {
        String jdkPath = new File(RuntimeUtil.getMonitorPath(), "jdk").getAbsolutePath();
        try {
            String javaHomeEnv = System.getenv("JAVA_HOME");
            if (Util.isNotBlank(javaHomeEnv) && javaHomeEnv.toLowerCase().contains("jdk")) {
                jdkPath = javaHomeEnv;
            } else {
                String javaHome = new File(Util.null2String(System.getProperty("java.home"))).getAbsolutePath();
                if (Util.isNotBlank(javaHome)) {
                    if (javaHome.toLowerCase().endsWith("jre")) {
                        // Cuts at the last '/', matching Unix paths; if there is none, substring
                        // throws, the catch absorbs it and the default path stays.
                        javaHome = javaHome.substring(0, javaHome.lastIndexOf("/"));
                    }
                    if (javaHome.toLowerCase().contains("jdk")) {
                        jdkPath = javaHome;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new File(jdkPath).getAbsolutePath();
    }


}
