/*
 * Finds a live thread anywhere in the JVM, by name or by id, and asks it to stop through
 * interruption. Both lookups climb to the root thread group and enumerate its threads recursively.
 * The kill methods report only whether a thread was found, not whether it ended.
 */
package weaver.monitor.rule.common.util;

import weaver.monitor.log.Logger;

/**
 * 线程相关操作
 */
public class ThreadUtils {
    private static final Logger logger = Logger.getLogger(ThreadUtils.class);

    private ThreadUtils() {
    }

    /**
     * 线程kill,根据线程名称
     */
    public static boolean killThread(String threadName) {
        // Null, empty and whitespace-only names return false without any search.
        if (threadName == null || threadName.trim().length() == 0) {
            return false;
        }

        // When names are duplicated, the first thread enumerated wins.
        Thread tar = getThread(threadName);

        if (tar != null) {
            ThreadUtils.stopThreadByReflect(tar);
            // true means the interrupt was sent, and a thread that ignores interruption keeps
            // running.
            return true;
        }

        return false;
    }

    /**
     * 线程kill,根据线程id
     */
    public static boolean killThread(long threadId) {
        Thread tar = getThread(threadId);

        if (tar != null) {
            tar.getName();
            ThreadUtils.stopThreadByReflect(tar);
            return true;
        }

        return false;
    }

    /**
     * 根据线程名称获取线程
     */
    public static Thread getThread(String threadName) {
        ThreadGroup rootGroup;
        // get the root once
        for (rootGroup = Thread.currentThread().getThreadGroup(); rootGroup.getParent() != null; rootGroup = rootGroup.getParent()) ;
        // activeCount is only an estimate, so the array is sized at 1.5 times it. enumerate fills
        // at most the array length, and any threads beyond that are left out of the search.
        Thread[] tds = new Thread[(int) (rootGroup.activeCount() * 1.5)];
        // tc is the number actually stored, so slots past it are never read.
        int tc = rootGroup.enumerate(tds, true);
        for (int i = 0; i < tc; i++) {
            if (tds[i].getName().equals(threadName)) {
                return tds[i];
            }
        }

        return null;
    }

    public static Thread getThread(long threadId) {
        ThreadGroup rootGroup;
        // get the root once
        for (rootGroup = Thread.currentThread().getThreadGroup(); rootGroup.getParent() != null; rootGroup = rootGroup.getParent()) ;
        // Runs the same root-and-enumerate search as getThread(String) but matches on id instead
        // of name.
        Thread[] tds = new Thread[(int) (rootGroup.activeCount() * 1.5)];
        int tc = rootGroup.enumerate(tds, true);
        for (int i = 0; i < tc; i++) {
            if (tds[i].getId() == threadId) {
                return tds[i];
            }
        }

        return null;
    }

    /**
     * 中断线程
     */
    private static void stopThreadByReflect(Thread t) {
        try {
            logger.info("stopThreadByReflect, interrupt threadId: " + t.getId() + ", threadName: " + t.getName());
            // interrupt only sets the flag or wakes a blocking call. Any Throwable, such as a
            // SecurityException from the access check, is dropped after the log line.
            t.interrupt();
        } catch (Throwable ex) {
        }
    }

}
