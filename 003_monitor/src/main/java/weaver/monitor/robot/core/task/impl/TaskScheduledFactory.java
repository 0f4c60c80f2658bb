package weaver.monitor.robot.core.task.impl;

/**
 * Factory of the scheduled tasks, kept in ContextRobot.
 */
public class TaskScheduledFactory {
}
