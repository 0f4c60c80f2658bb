/*
 * Keeps one config-file listener running on supported platforms. The annotation schedules the job
 * with a simple trigger every 10 000 ms. Both class loading and each firing fetch the
 * single-thread pool named ServerConfigListener and submit a ServerCoreConfigListener only when
 * that pool reports no active thread and the version 9 or 10 platform check passes.
 */
package weaver.monitor.robot.e10.job;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.executor.ExecutorFactory;
import weaver.monitor.robot.core.util.PlatformConfigHelper;
import weaver.monitor.robot.e10.listener.ServerCoreConfigListener;

@AnnotationJob(jobId = "JobServerConfigListening",
        jobGroupId = "monitor-robot-e10",
        triggerId = "JobServerConfigListening",
        triggerGroupId = "monitor-robot-e10",
        type = ConstantSchedulerType.SIMPLE,
        cycleTime = 1000L * 10)
public class JobServerConfigListening implements Job {
    /**
     * 类加载  启动工作
     */
    static {
        ExecutorService executorService = ExecutorFactory.getFixedThreadPool("ServerConfigListener", 1);
        // The listener's run stays in its watch loop once started, so a zero active count means no
        // listener thread is running and a new one is queued; otherwise no duplicate is submitted.
        if (((ThreadPoolExecutor) executorService).getActiveCount() == 0) {
            if (PlatformConfigHelper.isAasV9() || PlatformConfigHelper.isAasV10()) {
                executorService.execute(new ServerCoreConfigListener());
            }
        }
    }

    @Override
    public void execute(JobExecutionContext jobExecutionContext) {
        // Same check as the static block, repeated on every firing so that a listener that has
        // ended is started again within one cycle.
        ExecutorService executorService = ExecutorFactory.getFixedThreadPool("ServerConfigListener", 1);
        if (((ThreadPoolExecutor) executorService).getActiveCount() == 0) {
            if (PlatformConfigHelper.isAasV9() || PlatformConfigHelper.isAasV10()) {
                executorService.execute(new ServerCoreConfigListener());
            }
        }
    }

}
