package weaver.monitor.util;

/**
 * Shell commands on the platform server's own machine.
 */
public class LinuxOP {

    private static final long TIMEOUT_MS = 60 * 1000L;

    private LinuxOP() {
    }

    /** Runs a command line through the shell (at most a minute) and returns its output lines. */
    public static String doLinuxShellLocal(String cmd) {
        return UtilShell.getInstance().doLinuxShellAddNByJava(cmd, TIMEOUT_MS, null, null);
    }
}
