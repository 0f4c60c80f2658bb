/*
 * Reports disk figures for the partition holding a path: getFreeDiskSpace gives unallocated space
 * in GiB and getDiskSpaceUsage gives the used share as a percentage. Both return null when the
 * path does not exist or an exception is caught, so callers must handle null.
 */
package weaver.monitor.rule.common.util;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @description: 检查磁盘空间
 **/

public class DiskUtil {
    private static Logger logger = LogManager.getLogger(DiskUtil.class);

    /**
     * 根据路径可用磁盘空间余量
     * @param: path
     * @return
     **/
    public static Double getFreeDiskSpace(String path) {
        try {
            File file = new File(path);
            Double free = null;
            if (file.exists()) {
                // Unlike getDiskSpaceUsage, this uses getFreeSpace rather than getUsableSpace, so
                // the figure may include space this JVM cannot write to.
                Long freeSpace = file.getFreeSpace();//返回此抽象路径名所指定分区中未分配的字节数。
                // Double division keeps the fraction, e.g. 5.9 GiB reports 5.9.
                free = Double.parseDouble(String.valueOf(freeSpace / 1024D / 1024D / 1024D));
                logger.error("根据路径：" + path + "检查" + file.getAbsolutePath() + "所剩磁盘空间为" + free);
            }
            return free;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 检查磁盘使用率磁盘空间余量
     * @param: path
     * @return
     **/
    public static Double getDiskSpaceUsage(String path) {
        try {
            File file = new File(path);
            Double free = null;
            if (file.exists()) {
                Long freeSpace = file.getUsableSpace();//返回可供此抽象路径名的虚拟机使用的分区上的可用空间
                Long totalSpace=file.getTotalSpace();//返回由此抽象路径名所指定的分区大小。
                // Used space is total minus usable space, so any space this JVM may not use counts
                // as used.
                Long usedSpace = totalSpace-freeSpace;//返回已用分区大小
                BigDecimal usedMb = new BigDecimal( usedSpace );
                // BigDecimal.divide without a scale needs an exact result, and dividing by 1024
                // twice always terminates because 1024 is a power of two, so no
                // ArithmeticException arises.
                usedMb=usedMb.divide(new BigDecimal(1024)).divide(new BigDecimal(1024));
                BigDecimal totalMb = new BigDecimal( totalSpace );
                totalMb=totalMb.divide(new BigDecimal(1024)).divide(new BigDecimal(1024));
                double used=usedMb.setScale(2,   RoundingMode.HALF_UP).doubleValue();
                double total=totalMb.setScale(2,   RoundingMode.HALF_UP).doubleValue();
                // For example, 50 GiB used of 200 GiB gives 51200.00 * 100 / 204800.00 = 25.0,
                // while a partition reporting zero total size yields NaN rather than an exception.
                double usage=(used*100)/total;
                logger.error("根据路径：" + path + "检查" + file.getAbsolutePath() + "所剩磁盘空间使用率为" + usage);
                return usage;
            }
            return free;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
