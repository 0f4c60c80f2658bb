/*
 * Applies a caller-supplied SpecificInterface callback to each element of a list, either in the
 * calling thread or as tasks on a thread pool. Every variant catches and prints any Throwable per
 * element, so one failing element does not stop the rest. The three traverseAsynSyncEnd variants
 * block the caller until every task has finished or the timeout has passed. They do this with a
 * CountDownLatch, or with a CyclicBarrier whose parties are the tasks plus the caller. Each then
 * calls shutdownNow on the pool, which attempts to stop any task still running.
 */
package weaver.monitor.rule.common.function;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import weaver.monitor.executor.ExecutorFactory;

/**
 * @param <T>
 */
public class TraverseService<T>{

    /**
     * 串行处理
     * @param specificInterface
     */
    public void traverseSync(List<T> ts, SpecificInterface<T> specificInterface){
        // Elements run one after another in list order on the calling thread, and the method
        // returns only after the last one.
        for(T t : ts){
            try {
                specificInterface.execute(t);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 并行处理
     * @param specificInterface
     */
    public void traverseAsyn(String threadName, Integer threadCount, List<T> ts, SpecificInterface<T> specificInterface){
        // Returns as soon as every element has been submitted, without waiting for any task to run
        // or finish.
        ExecutorService executor = ExecutorFactory.getFixedThreadPool(threadName, threadCount);
        for(T t : ts){
            executor.execute(() -> {
                try {
                    specificInterface.execute(t);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * 并行处理，同步等待
     * @param specificInterface
     */
    public void traverseAsynSyncEnd(String threadName, Long timeout, Integer threadCount, List<T> ts, SpecificInterface<T> specificInterface){
        ExecutorService executor = ExecutorFactory.getFixedThreadPool(threadName, threadCount);
        // One count per element, e.g. 3 elements give a latch of 3.
        int count = ts.size();
        // With an empty list the count is zero, so the await below returns at once.
        CountDownLatch latch = new CountDownLatch(count);
        for(T t : ts){
            executor.execute(() -> {
                try {
                    specificInterface.execute(t);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // In finally so a failed task still counts down without waiting for
                        // the others.
                        latch.countDown();
                    } catch (Exception e) {
                    }
                }
            });
        }

        // 等待线程全部执行完毕
        try {
            // Returns when all tasks have finished or after timeout seconds.
            latch.await(timeout, TimeUnit.SECONDS);
        } catch (Exception e) {

        }

        // Reached on completion, on timeout or on interruption alike, and the caller is not told
        // which happened.
        executor.shutdownNow();
    }

    /**
     * 并行处理，同步等待
     * @param specificInterface
     */
    public void traverseAsynSyncEnd(String threadName, Long timeout, List<T> ts, SpecificInterface<T> specificInterface){
        // One pool thread per element lets every task block on the barrier at the same time; with
        // fewer threads, queued tasks could not start until a waiting task's barrier wait had
        // timed out or broken.
        ExecutorService executor = ExecutorFactory.getFixedThreadPool(threadName, ts.size());
        int threadCount = ts.size() + 1;
        // Parties are the elements plus the calling thread, so 3 elements give 4 parties, and the
        // barrier trips only once all 3 tasks and the caller have arrived.
        CyclicBarrier barrier = new CyclicBarrier(threadCount);
        for(T t : ts){
            executor.execute(() -> {
                try {
                    specificInterface.execute(t);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // A timeout here breaks the barrier for all other waiters, who get
                        // BrokenBarrierException, which is swallowed just like the timeout.
                        barrier.await(timeout, TimeUnit.SECONDS);
                    } catch (Exception e) {
                    }
                }
            });
        }

        // 等待线程全部执行完毕
        try {
            // The caller is the extra party and leaves when the last task arrives, when its own
            // timeout passes or when the barrier breaks.
            barrier.await(timeout, TimeUnit.SECONDS);
        } catch (Exception e) {

        }

        executor.shutdownNow();
    }

    /**
     * 并行处理，同步等待
     * @param specificInterface
     */
    public void traverseAsynSyncEnd(ExecutorService executor, Long timeout, List<T> ts, SpecificInterface<T> specificInterface){
        // The supplied executor needs at least ts.size() threads free at once, otherwise the
        // barrier can only end through a timeout; with an empty list the single party is the
        // caller, so its await trips at once.
        int threadCount = ts.size() + 1;
        CyclicBarrier barrier = new CyclicBarrier(threadCount);
        for(T t : ts){
            executor.execute(() -> {
                try {
                    specificInterface.execute(t);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    try {
                        barrier.await(timeout, TimeUnit.SECONDS);
                    } catch (Exception e) {
                    }
                }
            });
        }

        // 等待线程全部执行完毕
        try {
            barrier.await(timeout, TimeUnit.SECONDS);
        } catch (Exception e) {
        }

        // The executor passed in by the caller is shut down here, so it cannot take new tasks
        // after this call.
        executor.shutdownNow();
    }
}
