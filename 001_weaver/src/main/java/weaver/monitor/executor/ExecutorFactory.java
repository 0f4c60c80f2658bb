package weaver.monitor.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

/**
 * Named thread pools of the platform server, as the agent's ExecutorFactory: a name gives the same
 * pool until that pool is shut down. Threads are named &lt;name&gt;-pool-N.
 */
public class ExecutorFactory {

    private static final Map<String, ExecutorService> EXECUTORS = new ConcurrentHashMap<>();

    private ExecutorFactory() {
    }

    private static synchronized ExecutorService get(String executorName, Supplier<ExecutorService> creator) {
        ExecutorService existing = EXECUTORS.get(executorName);
        if (existing != null && !existing.isShutdown()) {
            return existing;
        }
        ExecutorService created = creator.get();
        EXECUTORS.put(executorName, created);
        return created;
    }

    private static BasicThreadFactory factory(String executorName) {
        return new BasicThreadFactory.Builder().namingPattern(executorName + "-pool-%d").build();
    }

    public static ExecutorService getSingleThreadExecutor(String executorName) {
        return get(executorName, () -> Executors.newSingleThreadExecutor(factory(executorName)));
    }

    /**
     * One thread and no queue: a task handed over while the thread is busy is dropped, so a
     * long-running consumer is started only once however often it is submitted.
     */
    public static ExecutorService getSingleDiscardPolicyThreadExecutor(String executorName) {
        return get(executorName, () -> new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new SynchronousQueue<>(), factory(executorName), new ThreadPoolExecutor.DiscardPolicy()));
    }

    public static ExecutorService getCachedThreadPool(String executorName) {
        return get(executorName, () -> Executors.newCachedThreadPool(factory(executorName)));
    }

    /** A fixed pool; a count of 0 or less means 10 threads. */
    public static ExecutorService getFixedThreadPool(String executorName, int threadCount) {
        int count = threadCount <= 0 ? 10 : threadCount;
        return get(executorName, () -> Executors.newFixedThreadPool(count, factory(executorName)));
    }
}
