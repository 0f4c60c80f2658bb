package weaver.monitor.rule.common.serverOperation;

import java.io.BufferedReader;

/**
 * Finds the application server's process: its pid from jps output, and its home.
 */
public interface IPidBaseHelper {

    /**
     * The pid of the server of processType in the lines of "jps -mv".
     */
    int parsePid(BufferedReader brJps, int processType) throws Throwable;

    /**
     * The home folder of the application server.
     */
    String getAppResinRoot();
}
