/*
 * A singleton that keeps at most one cron-scheduled MyTask on a ten-thread Spring scheduler and
 * replaces it when a new cron expression arrives.
 */
package weaver.monitor.rule.common.cron;

import java.util.concurrent.ScheduledFuture;

import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

public class DynamicScheduler {
    /**
     * Holds the handle of the one current schedule, so the next call can cancel it.
     */
    private ScheduledFuture<?> future;
    private TaskScheduler scheduler;

    /**
     * Created eagerly when the class loads, so the thread pool exists before the first schedule
     * call.
     */
    private  static final DynamicScheduler instance = new DynamicScheduler();
    public static DynamicScheduler getInstance() {
        return instance;
    }

    private DynamicScheduler() {
        // 初始化任务调度器
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(10);
        scheduler.initialize();
        this.scheduler = scheduler;
    }

    /**
     * synchronized makes the cancel and the replacement happen as one step when callers run at the
     * same time.
     */
    public synchronized void schedule(String cronExpression) {
        Runnable task = new MyTask();
        // The trigger is built before the old task is cancelled. An invalid expression makes
        // CronTrigger throw, and the existing schedule stays in place.
        CronTrigger trigger = new CronTrigger(cronExpression);

        // cancel(false) lets a run already in progress finish instead of interrupting it.
        if (future != null) {
            // 取消当前任务
            future.cancel(false);
        }

        // 重新安排任务
        future = scheduler.schedule(task, trigger);
    }
}
