package weaver.monitor.robot.server.util;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.UtilShell;

/**
 * Clears services off this robot's machine for a reinstall (CLEAR_AROUND_SERVER, CLEAR_E10_SERVER),
 * as the platform clears its own machine (CleanAroundServices, CleanE10Services).
 */
public final class CleanServerUtil {

    private static final Logger logger = LogManager.getLogger(CleanServerUtil.class);

    private CleanServerUtil() {
    }

    /**
     * Runs every uninstall*.sh directly inside the path (for nacos first uninstall.sh of
     * /opt/weaverdb/mysql), then deletes the path when asked. A path that does not exist counts
     * as cleared.
     */
    public static boolean clearAround(String path, boolean physicallyDelete) {
        try {
            File uninstallFile = new File(path);
            if (!uninstallFile.exists()) {
                return true;
            }
            if (path.endsWith("nacos")) {
                UtilShell.getInstance().doLinuxShellScrollByStrings("sh uninstall.sh", new File("/opt/weaverdb/mysql"), "");
            }
            File[] items = uninstallFile.listFiles();
            for (File file : items == null ? new File[0] : items) {
                if (file.getName().startsWith("uninstall") && file.getName().endsWith(".sh")) {
                    UtilShell.getInstance().doLinuxShellScrollByStrings("sh " + file.getAbsolutePath(), null, null);
                }
            }
            if (physicallyDelete) {
                Runtime.getRuntime().exec(new String[]{"rm", "-rf", path});
            }
            return true;
        } catch (Exception e) {
            logger.error("clear around server {} error", path, e);
            return false;
        }
    }

    /**
     * Runs bin/shutdown.sh under the path, then deletes the path when asked. Without that script
     * the path counts as cleared and is kept.
     */
    public static boolean clearE10(String path, boolean physicallyDelete) {
        try {
            File shutdown = new File(path + File.separator + "bin" + File.separator + "shutdown.sh");
            if (!shutdown.exists()) {
                return true;
            }
            UtilShell.getInstance().doLinuxShellScrollByStrings("sh " + shutdown.getAbsolutePath(), null, null);
            if (physicallyDelete) {
                Runtime.getRuntime().exec(new String[]{"rm", "-rf", path});
            }
            return true;
        } catch (Exception e) {
            logger.error("clear e10 server {} error", path, e);
            return false;
        }
    }
}
