package weaver.monitor.robot.core.bootstrap;

/**
 * bootstrap of the robot
 */
public interface Bootstrap {

    void start() throws Exception;

    void stop() throws Exception;
}
