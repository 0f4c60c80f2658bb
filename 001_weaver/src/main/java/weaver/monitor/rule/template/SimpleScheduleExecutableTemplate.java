package weaver.monitor.rule.template;

/**
 * A rule the host runs at a fixed interval (rule.properties: interval and delay, in seconds).
 */
public abstract class SimpleScheduleExecutableTemplate extends ExecutableTemplate {

    public abstract void process();
}
