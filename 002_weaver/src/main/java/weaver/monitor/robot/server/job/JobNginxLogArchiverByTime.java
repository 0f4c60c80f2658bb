/*
 * Once a day at 01:00, per the cron expression, calls NginxLogArchiver.archiveNginxLog() on
 * non-Windows hosts regardless of log size. It uses the same archiver that the size-based job
 * calls when access.log grows too large.
 */
package weaver.monitor.robot.server.job;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.server.util.NginxLogArchiver;

/**
 * Runs daily at 01:00.
 */
@AnnotationJob(jobId = "JobNginxLogArchiverByTime", jobGroupId = "monitor-robot-server", triggerId = "JobNginxLogArchiverByTime", triggerGroupId = "monitor-robot-server", type = ConstantSchedulerType.CRON, cron = "0 0 1 * * ?")
public class JobNginxLogArchiverByTime implements Job {
    private static Logger logger = LogManager.getLogger(JobNginxLogArchiverByTime.class.getName());
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        logger.info("nginx 日志压缩开始");
        String osname = System.getProperty("os.name").toLowerCase();
        // Windows hosts log a skip message and return before the end message is written.
        if(osname.toLowerCase().startsWith("windows")){
            logger.info("windows环境不处理");
            return;
        }else {
            try {
                // An IOException from the archiver is logged and the end message is still written;
                // other exception types are not caught here.
                NginxLogArchiver.archiveNginxLog();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
        logger.info("nginx 日志压缩结束");
    }
}
