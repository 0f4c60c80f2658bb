/*
 * Builds a set of file paths once, from the configured resin home and the running JDK, and serves
 * them through getters. The single instance is created lazily by the holder class on the first
 * getInstance call, so MonitroConfig.init() is read at that moment and later config changes do not
 * reach these paths.
 */
package weaver.monitor.robot.core.helper;

import java.io.File;

import weaver.monitor.robot.core.util.MonitroConfig;

/**
 * 健康机器人 静态属性工具类
 */
public class HelperRobot {

    private String ROBOT_ROOT_RESIN_HOME = null;
    private String ROBOT_ROOT = null;
    private String ROBOT_JDK_PATH = null;
    private String ROBOT_PSEXEC = null;
    private String ROBOT_JPSEXEC = null;
    private String ROBOT_JPSBAT_PATH = null;
    private String ROBOT_JPSBAT_OUT_PATH = null;
    private String ROBOT_SERVICE_NAME_PATH = null;


    private HelperRobot() {

        ROBOT_ROOT_RESIN_HOME = MonitroConfig.init().resinHome;
        ROBOT_JDK_PATH = getJavaExtExe();

        // The paths are built by string concatenation: with resin home "/opt/resin" the root is
        // "/opt/resin/app" and the jps batch path is "/opt/resin/app/bat/jps.bat". A null resin
        // home yields "null/app".
        ROBOT_ROOT = ROBOT_ROOT_RESIN_HOME + "/app";
        ROBOT_JPSEXEC = ROBOT_JDK_PATH + "/bin/jps.exe";
        ROBOT_JPSBAT_PATH = ROBOT_ROOT + "/bat/jps.bat";
        ROBOT_JPSBAT_OUT_PATH = ROBOT_ROOT + "/out/jps.txt";
        ROBOT_SERVICE_NAME_PATH = ROBOT_ROOT + "/bat/GetResinServiceName.bat";
    }
    /**
     * Returns the java.home directory, stepping up one level when it is a jre folder, e.g.
     * "/usr/jdk/jre" becomes "/usr/jdk"; on any exception it prints the trace and returns null.
     */
    public static String getJavaExtExe() {
        try {
            String javaHome = System.getProperty("java.home");
            File f = new File(javaHome);
            if(f.getName().equals("jre")){
                f = f.getParentFile();
            }
            return f.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getRobotResinHome() {
        return ROBOT_ROOT_RESIN_HOME;
    }

    public String getRobotRootPath() {
        return ROBOT_ROOT;
    }

    public String getRobotJDKPath() {
        return ROBOT_JDK_PATH;
    }

    public String getPsexec() {
        return ROBOT_PSEXEC;
    }

    public String getJpsExe() {
        return ROBOT_JPSEXEC;
    }

    public String getJpsBatPath() {
        return ROBOT_JPSBAT_PATH;
    }

    public String getJpsBatOutPath() {
        return ROBOT_JPSBAT_OUT_PATH;
    }

    public String getServiceNameBatPath() {
        return ROBOT_SERVICE_NAME_PATH;
    }

    public static HelperRobot getInstance() {
        return HelperRobot.HelperRobotHolder.instance;
    }

    /**
     * The JVM initialises this nested class only when getInstance first touches it, which makes
     * creation lazy and thread-safe without locks.
     */
    private static class HelperRobotHolder {
        private static final HelperRobot instance = new HelperRobot();
    }


}
