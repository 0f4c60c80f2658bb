package weaver.monitor.robot.core.util;

public class UtilNet {

    /**
     * The address of this host, as the robot reports it.
     */
    public static String getHostIp() {
        return IPUtil.getInnerIp();
    }
}
