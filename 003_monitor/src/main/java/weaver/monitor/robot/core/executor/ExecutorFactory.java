/*
 * Hands out thread pools cached by name in one static map, so callers asking for the same name
 * share one executor. Each getter returns the cached pool while it is not shut down. Otherwise it
 * builds a new pool whose threads are named from the pattern name-pool-%d and stores it over the
 * old entry. All three getters are synchronized on the class, which keeps the check and the put
 * atomic across them. The map is keyed by name only, so a name first used for one kind of pool
 * returns that same pool from the other getters.
 */
package weaver.monitor.robot.core.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

/**
 * 线程池工厂，为了统一管理线程池
 * 
 */
public class ExecutorFactory {

    /**
     * 按名称缓存的线程池
     */
    private static final Map<String, ExecutorService> EXECUTORS = new ConcurrentHashMap<>();

    /**
     * 根据线程名称获取单线程执行线程池，该方法内使用单例缓存了相同名称的线程池，方便统一管控
     *
     * @param executorName 线程名称
     * @return 单线程执行线程池
     */
    public static synchronized ExecutorService getSingleThreadExecutor(String executorName) {
        if (EXECUTORS.containsKey(executorName)) {
            if (!EXECUTORS.get(executorName).isShutdown()) {
                return EXECUTORS.get(executorName);
            }
        }
        ExecutorService simpleExecutor = Executors.newSingleThreadExecutor(new BasicThreadFactory.Builder()
                .namingPattern(executorName + "-pool-%d").build());
        EXECUTORS.put(executorName, simpleExecutor);
        return simpleExecutor;
    }

    /**
     * 获得一个动态分配线程的线程池
     *
     * @param executorName 线程名称
     * @return 动态分配线程的线程池
     */
    public static synchronized ExecutorService getCachedThreadPool(String executorName) {
        if (EXECUTORS.containsKey(executorName)) {
            if (!EXECUTORS.get(executorName).isShutdown()) {
                return EXECUTORS.get(executorName);
            }
        }
        ExecutorService cachedThreadPool = Executors.newCachedThreadPool(new BasicThreadFactory.Builder()
                .namingPattern(executorName + "-pool-%d").build());
        EXECUTORS.put(executorName, cachedThreadPool);
        return cachedThreadPool;
    }

    /**
     * 根据线程名称和线程数量，创建并返回可复用的固定线程数的托管共享资源线程池
     *
     * @param executorName 线程名称
     * @param threadCount  线程数量
     * @return 可复用的固定线程数的托管共享资源线程池
     */
    public static synchronized ExecutorService getFixedThreadPool(String executorName, int threadCount) {
        if (EXECUTORS.containsKey(executorName)) {
            if (!EXECUTORS.get(executorName).isShutdown()) {
                return EXECUTORS.get(executorName);
            }
        }
        // Zero falls back to ten threads, while a negative count reaches newFixedThreadPool, which
        // rejects it with IllegalArgumentException. The count is read only when no live pool
        // exists under the name.
        if (threadCount == 0) {
            threadCount = 10;
        }
        ExecutorService executorService = Executors.newFixedThreadPool(threadCount,
                new BasicThreadFactory.Builder().namingPattern(executorName + "-pool-%d").build());
        EXECUTORS.put(executorName, executorService);
        return executorService;

    }

}
