package weaver.monitor.robot.server.util;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicInteger;

public class DailyResetCounterUtil {
    private static AtomicInteger counter = new AtomicInteger(1);
    private static volatile LocalDate lastCheckDate = LocalDate.now();
    /**
     * Returns 1, 2, 3... within one local calendar day; the first call on a new date restarts the
     * sequence at 1.
     */
    public static int getDailyIncrement() {
        LocalDate today = LocalDate.now();
        // 快速路径：无跨日情况
        if (!today.equals(lastCheckDate)) {
            synchronized (DailyResetCounterUtil.class) {
                // 双重检查锁定（避免重复重置）
                if (!today.equals(lastCheckDate)) {
                    counter.set(1);
                    lastCheckDate = today;
                }
            }
        }
        return counter.getAndIncrement();
    }

}
