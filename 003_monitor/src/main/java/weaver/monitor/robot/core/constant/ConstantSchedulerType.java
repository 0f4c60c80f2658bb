package weaver.monitor.robot.core.constant;

/**
 * Schedule types of AnnotationJob.
 */
public class ConstantSchedulerType {

    /**
     * cron expression trigger
     */
    public static final String CRON = "cron";

    /**
     * fixed interval trigger, repeating forever
     */
    public static final String SIMPLE = "simple";
}
