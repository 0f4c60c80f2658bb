package weaver.monitor.rule.common.base;

/**
 * Values the platform keeps while it runs: the name of the agent package last uploaded.
 */
public class BaseConfig {
    private static volatile String robotFileName;

    public static String getRobotFileName() {
        return robotFileName;
    }

    public static void setRobotFileName(String robotFileName) {
        BaseConfig.robotFileName = robotFileName;
    }
}
