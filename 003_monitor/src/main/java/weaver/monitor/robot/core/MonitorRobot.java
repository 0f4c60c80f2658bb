package weaver.monitor.robot.core;

/**
 * The robot core. Its class loader is the parent of every plugin class loader, so the plugins
 * resolve the core classes through it.
 */
public final class MonitorRobot {

    private MonitorRobot() {
    }
}
