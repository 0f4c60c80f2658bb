/*
 * Quartz job that runs one pass of ScanAppRule.process on each firing and creates a fresh
 * ScanAppRule every time. The cron seconds field 0/50 fires at seconds 0 and 50 of each minute,
 * giving gaps of 50 and then 10 seconds.
 */
package weaver.monitor.robot.e10.job;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.base.ScanAppRule;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;

/**
 * 周期定时任务
 */
@AnnotationJob(
    jobId = "jobCollectE10",
    jobGroupId = "e-monitor-robot-e10",
    triggerId = "jobCollectE10",
    triggerGroupId = "e-monitor-robot-e10",
    type = ConstantSchedulerType.CRON,
    cron = "0/50 * * * * ?"
)
public class JobCollectE10 implements Job {

  public JobCollectE10() {
  }

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    logger.debug("collect jobCollectEcology info");
    // Any Throwable, Errors included, is caught and printed, so a failed scan never reaches Quartz
    // as an exception.
    try {
      new ScanAppRule().process();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  private static Logger logger = LogManager.getLogger(JobCollectE10.class.getName());
}
