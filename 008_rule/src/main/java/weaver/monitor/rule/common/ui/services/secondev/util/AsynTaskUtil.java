/*
 * Holds one shared pool of four threads; tasks submitted while all four threads are busy wait in
 * the pool's queue.
 */
package weaver.monitor.rule.common.ui.services.secondev.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsynTaskUtil {

    private static final ExecutorService pushSecondevFile = Executors.newFixedThreadPool(4);
    public static ExecutorService getAutoSetupExecutor() {
        return pushSecondevFile;
    }
}
