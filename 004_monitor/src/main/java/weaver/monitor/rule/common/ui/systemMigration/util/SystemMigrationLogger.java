package weaver.monitor.rule.common.ui.systemMigration.util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.io.FileUtils;

import weaver.monitor.common.RuntimeUtil;

/**
 * The platform's migration log: log/migration/migration_<date>.log under the platform home, errors in
 * migration_<date>_error.log beside it.
 */
public class SystemMigrationLogger {

    public static String getLogPath() {
        return RuntimeUtil.getMonitorPath() + File.separator + "log" + File.separator + "migration" + File.separator;
    }

    private static synchronized void append(String suffix, String line) {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        try {
            FileUtils.writeLines(new File(getLogPath() + "migration_" + day + suffix + ".log"), "UTF-8", Collections.singletonList(line), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static void info(String content) {
        append("", "### [" + now() + "] " + content);
    }

    /**
     * Messages pushed to the migration page, logged with a ws marker.
     */
    public static void ws_info(String content) {
        append("", "### [" + now() + "] [ws] " + content);
    }

    /**
     * where names the method that failed.
     */
    public static void err(String content, String where) {
        append("_error", "###[" + now() + "]:" + where + ": " + content);
    }
}
