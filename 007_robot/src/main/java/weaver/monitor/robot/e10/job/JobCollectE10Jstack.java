/*
 * Simple-trigger job with cycleTime 1000 that hands every firing to
 * ActionECology.getInstance().jstack(). All jstack scheduling and per-server state live in
 * ActionECology, and this class holds nothing but a logger.
 */
package weaver.monitor.robot.e10.job;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.e10.action.ActionECology;

/**
 * e10收集日志信息jstack定时器
 *
 */
@AnnotationJob(
    jobId = "jobCollectE10Jstack",
    jobGroupId = "e-monitor-robot-e10",
    triggerId = "jobCollectE10Jstack",
    triggerGroupId = "e-monitor-robot-e10",
    type = ConstantSchedulerType.SIMPLE,
    cycleTime = 1000
)
public class JobCollectE10Jstack implements Job {

  public JobCollectE10Jstack() {
  }

  /**
   * There is no try/catch here, so any runtime exception from jstack() propagates to Quartz for
   * this firing.
   */
  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {

    //执行jstack task定时任务
    ActionECology.getInstance().jstack();
  }

  private static Logger logger = LogManager.getLogger(weaver.monitor.robot.e10.job.JobCollectE10Jstack.class.getName());
}
