package weaver.monitor.robot.core.context;

import weaver.monitor.robot.core.task.impl.TaskNormalFactory;
import weaver.monitor.robot.core.task.impl.TaskScheduledFactory;

/**
 * Context of the robot, one per JVM: holds the task factories set by BootstrapRobot.
 */
public class ContextRobot {

    private TaskScheduledFactory taskScheduledFactory;

    private TaskNormalFactory taskNormalFactory;

    private ContextRobot() {
    }

    public static ContextRobot getInstance() {
        return ContextRobotHolder.instance;
    }

    private static class ContextRobotHolder {
        private static final ContextRobot instance = new ContextRobot();
    }

    public void setTaskScheduledFactory(TaskScheduledFactory taskScheduledFactory) {
        this.taskScheduledFactory = taskScheduledFactory;
    }

    public void setTaskNormalFactory(TaskNormalFactory taskNormalFactory) {
        this.taskNormalFactory = taskNormalFactory;
    }
}
