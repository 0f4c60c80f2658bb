/*
 * Declares three executors: a general pool named "normal", a log download pool that runs overflow
 * work on the submitting thread, and an unnamed single-thread ExecutorService.
 */
package weaver.monitor.netty.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class ThreadPoolTaskConfig {
    private static final Logger logger = LogManager.getLogger(ThreadPoolTaskConfig.class);

    @Bean(name = "normal")
    public ThreadPoolTaskExecutor taskNormalExecutor() {
        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();

        // 核心线程数：线程池创建时候初始化的线程数
        taskExecutor.setCorePoolSize(10);
        // 最大线程数：线程池最大的线程数，只有在缓冲队列满了之后才会申请超过核心线程数的线程
        taskExecutor.setMaxPoolSize(800);
        // 缓冲队列：用来缓冲执行任务的队列
        taskExecutor.setQueueCapacity(100000);
        return taskExecutor;
    }
    @Bean("logDownloadExecutor")
    public ThreadPoolTaskExecutor logDownloadExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(30);
        executor.setMaxPoolSize(100);
        executor.setQueueCapacity(10000);
        // Once 100 threads are busy and 10000 tasks are queued, further submissions run on the
        // caller's own thread instead of being rejected.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.initialize();
        return executor;
    }

    @Bean
    public ExecutorService getSinglePool() {
        return Executors.newSingleThreadExecutor();
    }

}
