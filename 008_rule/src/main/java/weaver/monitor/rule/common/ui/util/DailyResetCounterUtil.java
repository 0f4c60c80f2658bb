/*
 * Hands out a sequence number that restarts at 1 each calendar day, using the JVM's default time
 * zone through LocalDate.now().
 */
package weaver.monitor.rule.common.ui.util;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicInteger;

public class DailyResetCounterUtil {

	private static AtomicInteger counter = new AtomicInteger(1);

	// 记录上一次检查的日期，使用volatile保证不同线程间可见性
	private static volatile LocalDate lastCheckDate = LocalDate.now();

	/**
	 * 每天重置递增
	 *
	 * @return 当天的递增序号，从1开始
	 */
	public static int getDailyIncrement() {
		LocalDate today = LocalDate.now();
		// Double-checked, so only one thread resets the counter on a date change. Example: after
		// the reset, getAndIncrement returns 1 and leaves 2.
		if (!today.equals(lastCheckDate)) {
			synchronized (DailyResetCounterUtil.class) {
				if (!today.equals(lastCheckDate)) {
					counter.set(1);
					lastCheckDate = today;
				}
			}
		}
		// 自增并返回结果（线程安全）
		return counter.getAndIncrement();
	}
}
