/*
 * Reports disk usage percentages and free space for the disk holding a given path, using the JDK
 * File space queries and logging each result. getDiskUsage and getDiskFree first resolve the path
 * to a matching filesystem root, the path itself, or "/", then pass it to a private helper that
 * converts byte counts with BigDecimal. getDiskSpaceUsage measures the given path directly from
 * its usable space. Each public method returns null instead of throwing when anything fails.
 */
package weaver.monitor.robot.core.util;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DiskUtil {

    private static Logger logger = LogManager.getLogger(DiskUtil.class);

    /**
     * 获取磁盘使用率，
     *
     * @param dirPath 路径
     * @return double
     */
    public static Double getDiskUsage(String dirPath) {
        try {
            List<File> files = new ArrayList<>(Arrays.asList(File.listRoots()));
            // An exact match with a root path, such as "/" on Unix or "C:\" on Windows, is
            // measured as given.
            if (files.stream().anyMatch(file -> file.getAbsolutePath().equals(dirPath))) {
                return getDisk(dirPath);
            }
            // "/" is excluded here because it prefixes every absolute path; when no other root
            // matches, the disk holding dirPath is read, or "/" when dirPath does not exist.
            List<File> notGens = files.stream().filter(file -> !file.getAbsolutePath().equals("/"))
                    .filter(file -> dirPath.startsWith(file.getAbsolutePath())).collect(Collectors.toList());
            // The first matching root in listRoots order wins; for "D:\logs" on Windows that is
            // "D:\".
            if (notGens.size() > 0) return getDisk(notGens.get(0).getAbsolutePath());
            else return getDisk(new File(dirPath).exists() ? dirPath : new File("/").getAbsolutePath());
        } catch (Exception e) {
            // Any failure, including a null dirPath, ends here, so callers get null rather than an
            // exception.
            e.printStackTrace();
            return null;
        }
    }

    private static Double getDisk(String dirPath) {
        double result = 0;
        File genDir = new File(dirPath);
        BigDecimal totalMb = new BigDecimal(genDir.getTotalSpace());
        // Dividing by 1024 twice turns bytes into MB. Dividing by a power of two always
        // terminates, so divide without a scale cannot throw here. Example: 1073741824 bytes
        // become 1024 MB.
        totalMb = totalMb.divide(new BigDecimal(1024)).divide(new BigDecimal(1024));
        BigDecimal freeMb = new BigDecimal(genDir.getFreeSpace());
        freeMb = freeMb.divide(new BigDecimal(1024)).divide(new BigDecimal(1024));
        double total = totalMb.setScale(2, RoundingMode.HALF_UP).doubleValue();
        double free = freeMb.setScale(2, RoundingMode.HALF_UP).doubleValue();

        // Percent used, computed from the two rounded MB values: a total of 1024.00 and free space
        // of 256.00 give 75.0. A total of 0 makes the result NaN.
        result = ((total - free) * 100) / total;
        logger.info(genDir.getAbsolutePath() + "----------usage----" + result);
        return result;
    }


    /**
     * Resolves dirPath exactly as getDiskUsage does, but returns free space in GB.
     */
    public static Double getDiskFree(String dirPath) {
        try {
            List<File> files = new ArrayList<>(Arrays.asList(File.listRoots()));
            if (files.stream().anyMatch(file -> file.getAbsolutePath().equals(dirPath))) {
                return getDirDiskFree(dirPath);
            }
            List<File> notGens = files.stream().filter(file -> !file.getAbsolutePath().equals("/"))
                    .filter(file -> dirPath.startsWith(file.getAbsolutePath())).collect(Collectors.toList());
            if (notGens.size() > 0) return getDirDiskFree(notGens.get(0).getAbsolutePath());
            else return getDirDiskFree(new File(dirPath).exists() ? dirPath : new File("/").getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Double getDirDiskFree(String dirPath) {
        File genDir = new File(dirPath);
        BigDecimal freeMb = new BigDecimal(genDir.getFreeSpace());
        // Three divisions by 1024 give GB, rounded to two places: 5368709120 bytes give 5.00.
        freeMb = freeMb.divide(new BigDecimal(1024)).divide(new BigDecimal(1024)).divide(new BigDecimal(1024));
        double free = freeMb.setScale(2, RoundingMode.HALF_UP).doubleValue();
        logger.info(genDir.getAbsolutePath() + "----------free----" + free);
        return free;
    }


    /**
     * 根据路径实时检查硬盘空间使用率
     */
    public static Double getDiskSpaceUsage(String path) {
        try {
            File file = new File(path);
            Double result = null;
            if (!file.exists()) {
                // A missing path yields null, not 0, and nothing is logged.
                return result;
            }
            // Usable space, unlike the free space read by getDisk, counts only the bytes available
            // to this JVM.
            Long freeSpace = file.getUsableSpace();
            Long totalSpace = file.getTotalSpace();
            Long usedSpace = totalSpace - freeSpace;
            BigDecimal usedMb = new BigDecimal(usedSpace);
            usedMb = usedMb.divide(new BigDecimal(1024)).divide(new BigDecimal(1024));
            BigDecimal totalMb = new BigDecimal(totalSpace);
            totalMb = totalMb.divide(new BigDecimal(1024)).divide(new BigDecimal(1024));
            double used = usedMb.setScale(2, RoundingMode.HALF_UP).doubleValue();
            double total = totalMb.setScale(2, RoundingMode.HALF_UP).doubleValue();
            // Example: a total of 102400.00 MB with 25600.00 MB usable gives used 76800.00 and a
            // result of 75.0.
            result = (used * 100) / total;

            logger.error("根据路径：" + path + "检查" + file.getAbsolutePath() + "所剩磁盘空间使用率为" + result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 私有化构造器，工具类不允许被调用实例化
     */
    private DiskUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
