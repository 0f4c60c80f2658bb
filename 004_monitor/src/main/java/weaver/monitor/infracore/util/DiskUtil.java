/*
 * Reports disk figures in gigabytes for a path: the free space on the volume holding an existing
 * path, or the summed byte size of a single file or a directory tree. Both methods convert bytes
 * by dividing by 1024 three times.
 */
package weaver.monitor.infracore.util;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.upgrade.util.FileUtils;

public class DiskUtil {

    private static Logger logger = LogManager.getLogger(DiskUtil.class);

    /**
     * 获取指定路径所在磁盘的剩余空间大小（GB）
     * 
     * @param path
     * @return
     */
    public static Double getFreeDiskSpace(String path) {
        try {
            File file = new File(path);
            Double free = null;
            // A missing path skips measurement, so the caller gets null rather than zero.
            if (file.exists()) {
                Long freeSpace = file.getFreeSpace();
                // Double division keeps the fraction, so 5.9 GB free gives 5.9.
                free = Double.parseDouble(String.valueOf((freeSpace / 1024D / 1024D / 1024D)));
                logger.error("根据路径：" + path + "检查" + file.getAbsolutePath() + "所剩磁盘空间为" + free);
            }
            return free;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Measures the bytes the path's contents occupy, not the volume size.
     */
    public static Double getDiskCapacity(String path) {
        File f;
        Long attachSize = 0l;
        try {
            f = new File(path);
            // Anything not a regular file goes to sizeOfDirectory; any exception leaves the total
            // at 0, yielding 0.0 instead of null.
            if (f.isFile()) {
                attachSize = attachSize + FileUtils.sizeOf(f);
            } else {
                attachSize = attachSize + FileUtils.sizeOfDirectory(f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For example, 1610612736 bytes gives 1.5.
        return (double) attachSize / 1024D / 1024D / 1024D;
    }

}
