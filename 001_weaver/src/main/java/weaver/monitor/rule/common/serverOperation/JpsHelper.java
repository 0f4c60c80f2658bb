package weaver.monitor.rule.common.serverOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;

/**
 * Finds a JVM's arguments by running jps and taking the first output line whose first token equals
 * the pid.
 */
public class JpsHelper {
    private static final Logger logger = Logger.getLogger(JpsHelper.class);

    private static final PidHelper PID_HELPER = PidHelper.getInstance();

    private JpsHelper() {
    }

    private static class JpsHelperHolder {
        private static final JpsHelper jpsHelper = new JpsHelper();
    }

    static JpsHelper getInstance() {
        return JpsHelperHolder.jpsHelper;
    }

    /**
     * get the vm args for a given pid from the output of running jps
     *
     * @param pid a given pid
     * @return a vm args list
     */
    List<String> captureVMArguments(int pid) {
        //测试用模拟进程
        if (pid == 99999) {
            return null;
        }

        try {
            return getVMArgumentsByJps(pid);
        } catch (Throwable t) {
            logger.warn("get VM Arguments by jps error, pid: {}, msg: {}", pid, t.getMessage());
            return null;
        }
    }

    /**
     * get the vm args for a given pid from the output of running jps under windows or linux
     *
     * @param pid a given pid
     * @return a vm args list
     */
    private List<String> getVMArgumentsByJps(int pid) throws Throwable {
        // linux just using getVMArgumentsByOriJps
        if (SystemUtils.IS_OS_LINUX) {
            return getVMArgumentsByOriJps(pid);
        }

        // On Windows the method tried first depends on getWindowsServiceGuess; when the fallback
        // succeeds the guess is flipped so the next call tries it first.
        if (SystemUtils.IS_OS_WINDOWS) {

            List<String> vmArgs = null;

             /*
            if windows service guess equals to 1, the methods pattern as follows:
            use getVMArgumentsByPstoolsJps primarily and if fail use getVMArgumentsByOriJps instead
             */
            if (PID_HELPER.getWindowsServiceGuess() == 1) {
                vmArgs = getVMArgumentsByPstoolsJps(pid);
                if (vmArgs != null) {
                    return vmArgs;
                }

                vmArgs = getVMArgumentsByOriJps(pid);
                if (vmArgs != null) {
                    // The plain jps fallback worked, so later calls start with it.
                    PID_HELPER.setWindowsServiceGuess(0);
                }

                return vmArgs;
            }

            /*
            otherwise the methods pattern as follows:
            use getVMArgumentsByOriJps primarily and if fail use getVMArgumentsByPstoolsJps instead
             */
            vmArgs = getVMArgumentsByOriJps(pid);
            if (vmArgs != null) {
                return vmArgs;
            }

            vmArgs = getVMArgumentsByPstoolsJps(pid);
            if (vmArgs != null) {
                PID_HELPER.setWindowsServiceGuess(1);
            }

            return vmArgs;
        }

        // Any OS other than Linux or Windows yields null, the same as a failed lookup.
        return null;
    }

    /**
     * get the vm args for a given pid from the output of running jps with given parameters -mv of jps
     *
     * @param pid a given pid
     * @return a vm args list
     */
    private List<String> getVMArgumentsByOriJps(int pid) throws Throwable {
        ProcessBuilder jpsBuilder = new ProcessBuilder();
        jpsBuilder.directory(new File(RuntimeUtil.getWebAppRootPath()));
        List<String> jpsCommand = new ArrayList<>();
        jpsCommand.add(HelperUtil.getJpsExe());
        // -m adds main-method arguments and -v adds JVM arguments, so each line holds the pid
        // followed by both.
        jpsCommand.add("-mv");
        jpsBuilder.command(jpsCommand);
        jpsBuilder.environment().putAll(System.getenv());
        jpsBuilder.redirectErrorStream(true);

        logger.debug("start getVMArgumentsByOriJps, pid: {}, command: {}", pid, jpsCommand);
        // No output file, so the arguments are parsed straight from the process's stdout.
        return parseVMFromNewProcess(pid, jpsBuilder, null);
    }

    /**
     * pstools lookup of vm args; currently unsupported
     *
     * @param pid a given pid
     * @return always null
     */
    private List<String> getVMArgumentsByPstoolsJps(int pid) throws Throwable {
        return null;
    }

    /**
     * generate output file according to the type
     * if type is pstoolsJps,output file name will start with "jps_"
     *
     * @param type where behavior come from
     * @return file of the output
     */
    private File getOutputFile(int type) {
        // Type 1 gets the "jps_" prefix; the name is the current time in milliseconds, e.g.
        // jps_<millis>.log under the cmd path.
        String prefix = type == 1 ? "jps_" : "";
        return new File(RuntimeUtil.getCmdPath(), prefix + System.currentTimeMillis() + ".log");
    }

    /**
     * get pid's jvm arguments from the output of running originalJps & pstoolsJps commands
     *
     * @param pid            a given pid
     * @param builder        the instance of {@code ProcessBuilder}
     * @param outPutFile     the file of ouput
     * @return List of vm args, null if executing jps/pstoolsJps failed
     */
    private List<String> parseVMFromNewProcess(int pid, ProcessBuilder builder, File outPutFile) throws Throwable {
        Process p = null;
        InputStream input = null;
        BufferedReader brJps = null;
        try {
            p = builder.start();
            input = p.getInputStream();
            PidHelper.watchJpsProcess(p, outPutFile != null);

            // With an output file, stdout is drained and the process awaited before the file is
            // read.
            if (outPutFile != null) {
                HelperUtil.consumeInput(input);
                p.waitFor();
                brJps = new BufferedReader(new InputStreamReader(new FileInputStream(outPutFile)));
                return parseVMArgs(pid, brJps);
            }
            brJps = new BufferedReader(new InputStreamReader(input));
            return parseVMArgs(pid, brJps);
        } catch (Throwable t) {
            logger.warn("get VM args from process error, msg: {}", t.getMessage());
            // Failure to start or read gives null, the same result as finding no line for the pid.
            return null;
        } finally {
            IOUtils.closeQuietly(brJps, input);

            try {
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) { /* ignore */
            }

            // The output file is deleted on every path; deleteQuietly also accepts null.
            FileUtils.deleteQuietly(outPutFile);
        }
    }

    /**
     * parse vm arguments
     *
     * @param pid    a given pid
     * @param brJps  the instance of {@code BufferedReader}
     * @return null if the {@code BufferedReader} not conform to the standard output of jps or pstoolsJps;
     * otherwise vm arguments
     */
    private List<String> parseVMArgs(int pid, BufferedReader brJps) throws Throwable {
        String line = null;
        while ((line = brJps.readLine()) != null) {
            List<String> ps = HelperUtil.parseLine(line);
            // The pid is compared as a decimal string, and the returned list keeps the pid itself
            // at index 0.
            if (ps != null && ps.size() > 0 && (new Integer(pid)).toString().equals(ps.get(0))) {
                return ps;
            }
        }
        return null;
    }
}
