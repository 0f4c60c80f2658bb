/*
 * Reads host metrics through OSHI: CPU usage from tick counts sampled over a delay, per-disk byte
 * deltas over a delay, and the mount point that holds a given path. Every helper builds a fresh
 * SystemInfo, so no hardware state is kept between calls. getDiskSpeed sleeps once for each disk,
 * so N disks block the calling thread for N times the delay.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.system.oshi.CpuTicks;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import oshi.SystemInfo;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

public final class OshiUtil {

    /**
     * 获取cpu使用率
     * @param delay 间隔多少
     * @return cpu使用率百分比
     */
    public static double getCpuUsage(long delay){
        final CpuTicks ticks = getCpuTicks(delay);
        long totalCpu = ticks.totalCpu();
        long idle = ticks.getIdle();
        // Busy ticks are total minus idle, given as a percentage of the total. For example, total
        // 1000 and idle 750 give 25.0.
        return formatDouble(totalCpu - idle, totalCpu);
    }


    /**
     * 获取磁盘读写速率
     * @param delay 间隔多少
     */
    public static void getDiskSpeed(long delay) {
        HardwareAbstractionLayer hardware = getHardware();
        List<HWDiskStore> diskStores = hardware.getDiskStores();
        for (HWDiskStore disk : diskStores) {
            long prevReadBytes = disk.getReadBytes();
            long prevWriteBytes = disk.getWriteBytes();

            // Each disk is sampled in its own sleep window, one after another. The delta is bytes
            // over delay milliseconds, which equals bytes per second only when delay is 1000.
            ThreadUtil.sleep(delay);

            // Refreshes this disk's counters in place, so the following getters return the new
            // totals.
            disk.updateAttributes();
            long currentReadBytes = disk.getReadBytes();
            long currentWriteBytes = disk.getWriteBytes();
            long readSpeed = currentReadBytes - prevReadBytes;
            long writeSpeed = currentWriteBytes - prevWriteBytes;

            System.out.println("磁盘 " + disk.getName() + " 的读取速度: " + readSpeed + " bytes/sec");
            System.out.println("磁盘 " + disk.getName() + " 的写入速度: " + writeSpeed + " bytes/sec");
        }
    }

    /**
     * 格式化小数
     * @param tick tick
     * @param totalCpu cpu总量
     * @return 结果
     */
    private static double formatDouble(long tick, long totalCpu) {
        DecimalFormat LOAD_FORMAT =new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // A zero total returns 0 so the division never runs. A busy count of zero or below also
        // gives 0.
        if(0 == totalCpu) {
            return 0D;
        } else {
            // Rounds to two decimals with "#.00" under Locale.ROOT, so the separator is always a
            // dot that parseDouble accepts. For example, 1 busy tick of 3 gives 33.33.
            return Double.parseDouble(LOAD_FORMAT.format(tick <= 0 ? 0 : (tick * 100D) / totalCpu));
        }
    }

    /**
     * 获取cpu帧信息
     * @param delay 间隔多少
     * @return 帧信息
     */
    private static CpuTicks getCpuTicks(long delay) {
        HardwareAbstractionLayer hardware = getHardware();
        return new CpuTicks(hardware.getProcessor(), delay);
    }

    /**
     * 获取硬件信息
     * @return HardwareAbstractionLayer
     */
    private static HardwareAbstractionLayer getHardware() {
        final SystemInfo systemInfo = new SystemInfo();
        return systemInfo.getHardware();
    }

    /**
     * 根据路径，判断该路径属于哪个磁盘
     * @param dirPath 路径
     * @return 磁盘
     */
    public static String findMountPoint(String dirPath) {
        SystemInfo systemInfo = new SystemInfo();
        OperatingSystem os = systemInfo.getOperatingSystem();
        List<OSFileStore> fileStores = os.getFileSystem().getFileStores();

        // Both the target and each mount are made absolute and normalized. Path.startsWith then
        // compares whole components, so /data2/x does not count as under /data.
        Path targetPath = Paths.get(dirPath).toAbsolutePath().normalize();
        String mountPoint = "";
        int maxLength = 0;

        for (OSFileStore fs : fileStores) {
            Path mount = Paths.get(fs.getMount()).toAbsolutePath().normalize();
            // The root mount only serves as a default; other mounts compete by longest mount
            // path, e.g. /data/app picks /data over /opt.
            if (mount.toString().equals("/")) {
                if (targetPath.startsWith(mount) && mountPoint.isEmpty()) {
                    mountPoint = "/";
                }
            } else if (targetPath.startsWith(mount)) {
                if (mount.toString().length() > maxLength) {
                    maxLength = mount.toString().length();
                    // The raw mount string from the file store is returned, not the normalized
                    // path used for comparing.
                    mountPoint = fs.getMount();
                }
            }
        }
        // When no mount contains the path, "/" is returned.
        return mountPoint.isEmpty() ? "/" : mountPoint;
    }

    private OshiUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
