/*
 * Every 10 seconds gathers a SystemInfo snapshot and sends it to the server side under the handler
 * name SystemInfoPacketHandler. It then has the shared ActionServer refresh CPU, memory and load
 * average, and on Linux starts the system-event watch in the background.
 * @DisallowConcurrentExecution makes Quartz wait for one run of this job to finish before starting
 * the next, so slow collection delays later runs rather than overlapping them.
 */
package weaver.monitor.robot.server.job;

import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.executor.ExecutorFactory;
import weaver.monitor.robot.server.action.ActionServer;
import weaver.monitor.robot.server.action.SystemEventService;
import weaver.monitor.robot.server.action.SystemInfoService;
import weaver.monitor.robot.server.entity.SystemInfo;

/**
 * @description: 执行数据采集
 **/
@AnnotationJob(jobId = "jobCollectServer", jobGroupId = "monitor-robot-server", triggerId = "jobCollectServer", triggerGroupId = "monitor-robot-server", type = ConstantSchedulerType.CRON, cron = "0/10 * * * * ?")
@DisallowConcurrentExecution
public class JobCollectServer implements Job {
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.debug("collect jobCollectServer info");
        // Collection and sending share one try, so a failure in either is printed and the metric
        // refresh below still happens.
        try {
            SystemInfoService systemInfoService = new SystemInfoService();
            SystemInfo systemInfo = systemInfoService.getSystemInfo();
            SendMsgProcessor.getInstance().sendDataToServer("server", "SystemInfoPacketHandler", systemInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These three calls are not guarded; an exception from any of them leaves execute before
        // the Linux watch is submitted.
        ActionServer actionServer = ActionServer.getInstance();
        actionServer.setCpu();
        actionServer.setMem();
        actionServer.setLoadAvg();
        // Only on Linux is the watch task handed to an executor obtained by the name
        // systemEventThread, so this job returns without waiting for SystemEventService.watch() to
        // finish.
        if (SystemUtils.IS_OS_LINUX) {
            ExecutorService executorService = ExecutorFactory.getSingleThreadExecutor("systemEventThread");
            executorService.execute(() -> {
                SystemEventService.getInstance().watch();
            });
        }
    }
    private static Logger logger = LogManager.getLogger(JobCollectServer.class.getName());
}
