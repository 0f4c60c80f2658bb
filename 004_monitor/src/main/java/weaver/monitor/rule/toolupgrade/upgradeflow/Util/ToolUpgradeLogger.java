/*
 * Appends timestamped lines to a per-day log file in the monitor's log/cloudupgrade directory;
 * info and ws_info differ only by the [ws] marker.
 */
package weaver.monitor.rule.toolupgrade.upgradeflow.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.io.FileUtils;

import weaver.monitor.common.RuntimeUtil;

/**
 * The platform's cloudupgrade log: log/cloudupgrade/cloudupgrade_<date>.log under the platform home, errors in
 * cloudupgrade_<date>_error.log beside it.
 */
public class ToolUpgradeLogger {

    public static String getLogPath() {
        return RuntimeUtil.getMonitorPath() + File.separator + "log" + File.separator + "cloudupgrade" + File.separator;
    }

    /**
     * Synchronized so lines from threads of this process do not interleave. The day is read on
     * each call, so writing moves to a new file at midnight. An IOException is only printed, so
     * logging never fails the caller.
     */
    private static synchronized void append(String suffix, String line) {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        try {
            FileUtils.writeLines(new File(getLogPath() + "cloudupgrade_" + day + suffix + ".log"), "UTF-8", Collections.singletonList(line), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe.
     */
    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static void info(String content) {
        append("", "### [" + now() + "] " + content);
    }

    /**
     * Messages pushed to the tool-upgrade page, logged with a ws marker.
     */
    public static void ws_info(String content) {
        append("", "### [" + now() + "] [ws] " + content);
    }
}
