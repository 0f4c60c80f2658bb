package weaver.monitor.robot.server.util;

import cn.hutool.system.oshi.CpuTicks;

import oshi.SystemInfo;

/**
 * CPU figures of this machine through OSHI (used on Windows, where no shell script gives them).
 */
public final class OshiUtil {

    private OshiUtil() {
    }

    /**
     * CPU usage in percent (0-100) measured over delay milliseconds: 100 minus the idle share of
     * the ticks counted in that time.
     */
    public static double getCpuUsage(long delay) {
        // CpuTicks samples the processor twice, delay ms apart.
        CpuTicks ticks = new CpuTicks(new SystemInfo().getHardware().getProcessor(), delay);
        long total = ticks.totalCpu();
        if (total <= 0) {
            return 0d;
        }
        return 100d - ticks.getIdle() * 100d / total;
    }
}
