package weaver.monitor.cloudupgrade.util;

import java.io.File;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.upgrade.microup.GCONSTUClient;

/**
 * The cloud upgrade log of the platform: app/log/upgrade/cloud_<date>.log under the platform root,
 * one file a day, each line "### [time] text".
 */
public class CloudUpgradeLogger {

    public static final String UPGRADELOG_PATH = GCONSTUClient.emonitorRootPath + "app" + File.separator + "log"
            + File.separator + "upgrade" + File.separator;

    public static synchronized void info(String content) {
        info(content, true);
    }

    public static synchronized void info(String content, boolean addTime) {
        String line = (addTime ? ("### [" + TimeUtil.getCurrentTimeString() + "] ") : "### ") + content;
        UpgradeLogger.info2File(UPGRADELOG_PATH + "cloud_" + TimeUtil.getCurrentDateString() + ".log", line);
    }
}
