package weaver.monitor.config;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.util.EncryUtil;
import weaver.monitor.util.ZipUtils;

/**
 * Install layout of the platform: the e-monitor root, and the "wes" install package (an encrypted
 * zip of the ecology folder) that is unpacked into e-monitor/ecology.
 */
public class AnsibleConfig {

    private static final Logger logger = Logger.getLogger(AnsibleConfig.class);

    public static final String E_MONITOR_ROOT_PATH = RuntimeUtil.E_MONITOR_ROOT_PATH;

    private AnsibleConfig() {
    }

    /** The newest .wes package in package/e10package, else in the e-monitor root; null if none. */
    private static File findWesPackage() {
        File[] dirs = {new File(E_MONITOR_ROOT_PATH, "package" + File.separator + "e10package"), new File(E_MONITOR_ROOT_PATH)};
        for (File dir : dirs) {
            File[] wes = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".wes"));
            if (wes != null && wes.length > 0) {
                return Arrays.stream(wes).max(Comparator.comparingLong(File::lastModified)).get();
            }
        }
        return null;
    }

    /**
     * Decrypts the install package to e-monitor/ecology.zip and unpacks it into the root, giving
     * e-monitor/ecology. With clean, an existing ecology folder is removed first; otherwise the
     * package is unpacked over it. False when there is no package or a step fails.
     */
    public static synchronized boolean wesInit(boolean clean) {
        File wes = findWesPackage();
        if (wes == null) {
            logger.error("no .wes install package under {}", E_MONITOR_ROOT_PATH);
            return false;
        }
        File zip = new File(E_MONITOR_ROOT_PATH, "ecology.zip");
        try {
            if (!EncryUtil.decryptPackage(wes.getAbsolutePath(), zip.getAbsolutePath())) {
                return false;
            }
            File ecology = new File(E_MONITOR_ROOT_PATH, "ecology");
            if (clean && ecology.exists()) {
                FileUtils.deleteDirectory(ecology);
            }
            ZipUtils.unzip(zip, E_MONITOR_ROOT_PATH);
            return ecology.isDirectory();
        } catch (Exception e) {
            logger.error("unpack {} failed", wes.getAbsolutePath(), e);
            return false;
        }
    }
}
