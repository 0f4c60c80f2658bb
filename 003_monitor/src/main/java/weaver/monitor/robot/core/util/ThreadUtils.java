/*
 * Finds a live thread in the JVM by name or by id and asks it to stop by interrupting it. Each
 * lookup climbs to the root thread group, enumerates every thread beneath it, and returns the
 * first match.
 */
package weaver.monitor.robot.core.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadUtils {
	private static final Logger logger = LogManager.getLogger(ThreadUtils.class);

	private ThreadUtils() {
	}
	
	/**
	 * Blank names, and names with no live thread, return false. True only means an interrupt was
	 * sent; the thread stops only if it reacts to interruption.
	 */
	public static boolean killThread(String threadName) {

		if (threadName == null || threadName.trim().length() == 0)
			return false;

		Thread tar = getThread(threadName);
		if (tar != null) {
			stopThreadByReflect(tar);
			return true;
		} else {
			return false;
		}
	}

	public static boolean killThread(long threadId) {
		Thread tar = getThread(threadId);
		if (tar != null) {
			String name = tar.getName();
			stopThreadByReflect(tar);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 根据ThreadName返回Thread
	 */
	private static Thread getThread(String threadName) {
		ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
		while (rootGroup.getParent() != null) {
			rootGroup = rootGroup.getParent();
		}
		// activeCount is only an estimate, so the array gets 50% headroom; enumerate fills at most
		// the array's length and returns the number of threads actually stored.
		Thread[] tds = new Thread[(int) (rootGroup.activeCount() * 1.5)];
		int tc = rootGroup.enumerate(tds, true);
		for (int i = 0; i < tc; i++) {
			if (tds[i].getName().equals(threadName))
				return tds[i];
		}

		return null;
	}

	/**
	 * 根据ThreadId返回Thread
	 */
	private static Thread getThread(long threadId) {
		ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
		while (rootGroup.getParent() != null) {
			rootGroup = rootGroup.getParent();
		}
		Thread[] tds = new Thread[(int) (rootGroup.activeCount() * 1.5)];
		int tc = rootGroup.enumerate(tds, true);
		for (int i = 0; i < tc; i++) {
			if (tds[i].getId() == (threadId))
				return tds[i];
		}

		return null;
	}

	/**
	 * 中断一个Thread
	 */
	private static void stopThreadByReflect(Thread t) {
		try {
			logger.info("stopThreadByReflect, interrupt threadId: " + t.getId() + ", threadName: " + t.getName());
			t.interrupt();
		} catch (Throwable e) {
		}
	}
}
