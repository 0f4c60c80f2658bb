package weaver.monitor.util;

/**
 * Ports of the platform server's machine; the probing is the rule layer's PortUtil.
 */
public class PortUtil {

    private PortUtil() {
    }

    /** A port in [start, end) that is free on this machine. */
    public static int getRandomFreePort(int start, int end) {
        return weaver.monitor.rule.common.util.PortUtil.getRandomFreePort(start, end);
    }
}
