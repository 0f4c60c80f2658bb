/*
 * Builds and starts a new bounded thread pool on each call; pools are not shared between calls.
 */
package weaver.monitor.rule.common.ui.imservice.config;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public  class ExecutorConfig {
    public static Executor getTaskExecutor() {
        // With more than 2 processors the core size is twice the count, otherwise 8, and max is
        // double core: 4 CPUs give 8 core and 16 max threads, extra threads start only once the
        // 800-slot queue fills, and any task beyond that is rejected with an exception.
        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
        // 设置核心线程数
        taskExecutor.setCorePoolSize(Runtime.getRuntime().availableProcessors() > 2 ? Runtime.getRuntime().availableProcessors() * 2 : 8);
        // 设置最大线程数
        taskExecutor.setMaxPoolSize(taskExecutor.getCorePoolSize() * 2);
        // 设置队列容量
        taskExecutor.setQueueCapacity(400 * 2);
        // 设置空闲线程将在多少秒内结束
        taskExecutor.setKeepAliveSeconds(20);
        // 设置默认线程名称
        taskExecutor.setThreadNamePrefix("task-sync");
        // 设置拒绝策略
        taskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        // 执行初始化
        taskExecutor.initialize();
        return taskExecutor;

    }
}
