package weaver.monitor.config;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Thread pools of the platform server, looked up by bean name. Each pool runs the caller's task
 * itself when its queue is full, so no work is dropped.
 */
@Configuration
public class ThreadPoolTaskConfig {

    private static ThreadPoolTaskExecutor pool(String prefix, int core, int max, int queue) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(core);
        executor.setMaxPoolSize(max);
        executor.setQueueCapacity(queue);
        executor.setKeepAliveSeconds(60);
        executor.setThreadNamePrefix(prefix + "-");
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.initialize();
        return executor;
    }

    /** Status checks of the servers shown on the screens. */
    @Bean("checkServerStatus")
    public ThreadPoolTaskExecutor checkServerStatus() {
        return pool("checkServerStatus", 10, 50, 1000);
    }

    @Bean("taskExecutor")
    public ThreadPoolTaskExecutor taskExecutor() {
        return pool("taskExecutor", 10, 100, 10000);
    }

    @Bean("getServerLogListExecutor")
    public ThreadPoolTaskExecutor getServerLogListExecutor() {
        return pool("getServerLogList", 10, 50, 1000);
    }

    @Bean("logDownloadExecutor")
    public ThreadPoolTaskExecutor logDownloadExecutor() {
        return pool("logDownload", 30, 100, 10000);
    }

    /** Builds the log packages users download. */
    @Bean("createLog")
    public ThreadPoolTaskExecutor createLog() {
        return pool("createLog", 5, 20, 1000);
    }

    @Bean("waringExecutor")
    public ThreadPoolTaskExecutor waringExecutor() {
        return pool("waring", 5, 20, 1000);
    }

    @Bean("serverExecutor")
    public ThreadPoolTaskExecutor serverExecutor() {
        return pool("server", 10, 50, 1000);
    }

    @Bean("checkServiceExecutor")
    public ThreadPoolTaskExecutor checkServiceExecutor() {
        return pool("checkService", 10, 50, 1000);
    }
}
