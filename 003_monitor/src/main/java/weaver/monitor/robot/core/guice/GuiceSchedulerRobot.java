package weaver.monitor.robot.core.guice;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import com.google.inject.Singleton;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.loader.LoaderRobotClassLoader;
import weaver.monitor.robot.core.loader.LoaderRobotClassLoaderContainer;

/**
 * The Quartz scheduler of the robot, one per injector. Jobs are scheduled from their
 * AnnotationJob; Quartz makes a new instance of the job class for each run.
 */
@Singleton
public class GuiceSchedulerRobot {

    private static Logger logger = LogManager.getLogger(GuiceSchedulerRobot.class.getName());

    private final Scheduler scheduler;

    public GuiceSchedulerRobot() throws SchedulerException {
        this.scheduler = new StdSchedulerFactory().getScheduler();
    }

    /**
     * Schedules the job after its AnnotationJob; a job of the same key is replaced.
     */
    public void addJob(Job job) {
        Class<? extends Job> jobClass = job.getClass();
        AnnotationJob annotationJob = jobClass.getAnnotation(AnnotationJob.class);
        if (annotationJob == null) {
            logger.warn("job {} has no @AnnotationJob, not scheduled", jobClass.getName());
            return;
        }
        ScheduleBuilder<? extends Trigger> scheduleBuilder;
        if (ConstantSchedulerType.SIMPLE.equals(annotationJob.type())) {
            scheduleBuilder = SimpleScheduleBuilder.simpleSchedule()
                    .withIntervalInMilliseconds(annotationJob.cycleTime()).repeatForever();
        } else {
            scheduleBuilder = CronScheduleBuilder.cronSchedule(annotationJob.cron());
        }
        JobDetail jobDetail = JobBuilder.newJob(jobClass)
                .withIdentity(annotationJob.jobId(), annotationJob.jobGroupId()).build();
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(annotationJob.triggerId(), annotationJob.triggerGroupId())
                .withSchedule(scheduleBuilder).build();
        try {
            if (scheduler.checkExists(jobDetail.getKey())) {
                scheduler.deleteJob(jobDetail.getKey());
            }
            scheduler.scheduleJob(jobDetail, trigger);
            logger.info("add job {} success", jobDetail.getKey());
        } catch (SchedulerException e) {
            logger.error("add job " + jobDetail.getKey() + " error", e);
        }
    }

    /**
     * Removes the jobs of a plugin: those of the job group named like the plugin id, and those
     * whose class was loaded by the plugin's class loader.
     */
    public void removeAllJob(String pluginId) {
        LoaderRobotClassLoader loader = LoaderRobotClassLoaderContainer.getInstance().get(pluginId);
        ClassLoader pluginClassLoader = loader == null ? null : loader.getUrlClassLoader();
        try {
            for (String group : scheduler.getJobGroupNames()) {
                Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(group));
                for (JobKey jobKey : jobKeys) {
                    JobDetail jobDetail = scheduler.getJobDetail(jobKey);
                    boolean ofPlugin = group.equals(pluginId) || (pluginClassLoader != null && jobDetail != null
                            && jobDetail.getJobClass().getClassLoader() == pluginClassLoader);
                    if (ofPlugin) {
                        scheduler.deleteJob(jobKey);
                        logger.info("remove job {}", jobKey);
                    }
                }
            }
        } catch (SchedulerException e) {
            logger.error("remove jobs of " + pluginId + " error", e);
        }
    }

    public void start() {
        try {
            scheduler.start();
            logger.info("robot scheduler started");
        } catch (SchedulerException e) {
            logger.error("robot scheduler start error", e);
        }
    }
}
