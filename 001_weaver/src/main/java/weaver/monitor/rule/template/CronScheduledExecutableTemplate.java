package weaver.monitor.rule.template;

/**
 * A rule the host runs on a Quartz cron expression (rule.properties: cronExpression).
 */
public abstract class CronScheduledExecutableTemplate extends ExecutableTemplate {

    public abstract void process();
}
