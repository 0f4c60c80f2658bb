/*
 * Every 30 seconds (at seconds 0 and 30 of each minute) asks the shared ActionServer instance to
 * refresh several metrics in a fixed order: IO, logged-in users, used ports, threads, network and
 * disk space. Each call sits in its own try/catch on Throwable, so one failure prints its stack
 * trace and the remaining collectors still run.
 */
package weaver.monitor.robot.server.job;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.server.action.ActionServer;

/**
 * @description: 业务信息采集 + 指标检测
 **/
@AnnotationJob(jobId = "jobCheckServer", jobGroupId = "monitor-robot-server", triggerId = "jobCheckServer", triggerGroupId = "monitor-robot-server", type = ConstantSchedulerType.CRON, cron = "0/30 * * * * ?")
public class JobCheckServer implements Job {
    /**
     * Errors from the six calls, including Error subclasses, are caught here and never passed on
     * to Quartz; only a failure in getInstance() would escape.
     */
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.debug("collect jobCheckServer info");
        ActionServer actionServer = ActionServer.getInstance();
        try {
            actionServer.setIOInfo();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            actionServer.setLoginUsers();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            actionServer.setUsePorts();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            actionServer.setThreads();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            actionServer.setNetInfo();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // Called only for its side effect on ActionServer; nothing is done with a result here.
            actionServer.getDiskSpace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Static, so class initialisation sets it before any execute call even though it is declared
     * after the method.
     */
    private static Logger logger = LogManager.getLogger(JobCheckServer.class.getName());

}
