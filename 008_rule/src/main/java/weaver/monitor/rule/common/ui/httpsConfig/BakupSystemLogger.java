package weaver.monitor.rule.common.ui.httpsConfig;

import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * Log of the https and node copy operations on the platform: one timestamped line a call in the
 * install logs folder (bakup.log), where the operation pages point.
 */
public class BakupSystemLogger {

    public static final String LOG_TYPE = "bakup";

    public static synchronized void info(String content) {
        LogUtil.writeLog(LOG_TYPE, content);
    }
}
