package weaver.monitor.robot.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import weaver.monitor.robot.core.constant.ConstantSchedulerType;

/**
 * Marks a Quartz job of the robot: the job and trigger keys and its schedule, read by
 * GuiceSchedulerRobot.addJob. type CRON uses cron, type SIMPLE repeats every cycleTime milliseconds.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AnnotationJob {

    String jobId();

    String jobGroupId();

    String triggerId();

    String triggerGroupId();

    String type() default ConstantSchedulerType.CRON;

    String cron() default "";

    long cycleTime() default 0L;
}
