package weaver.monitor.robot.core.task.impl;

/**
 * Factory of the normal tasks, kept in ContextRobot.
 */
public class TaskNormalFactory {
}
