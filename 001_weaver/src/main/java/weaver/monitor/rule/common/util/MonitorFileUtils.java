package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * File steps of replacing a robot package.
 */
public final class MonitorFileUtils {

    private MonitorFileUtils() {
    }

    /**
     * Removes the backup of a package once the new package stands at target: first its subPath
     * folder (the libraries), then the rest. The backup is kept when target is missing.
     *
     * @return whether the backup was removed
     */
    public static boolean deleteFiles(String backup, String target, String subPath) throws IOException {
        File backupFile = new File(backup);
        if (!backupFile.exists()) {
            return true;
        }
        if (!new File(target).exists()) {
            return false;
        }
        File sub = new File(backupFile, subPath);
        if (sub.exists()) {
            FileUtils.forceDelete(sub);
        }
        FileUtils.forceDelete(backupFile);
        return true;
    }
}
