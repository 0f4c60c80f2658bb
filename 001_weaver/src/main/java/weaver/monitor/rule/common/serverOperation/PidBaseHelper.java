/*
 * Finds the application server's Java process by running `jps -mv` and matching its output lines
 * against the configured server home, and collects the resin home directories of running resin
 * processes. captureResinPidByJps picks a process type from the serverType setting and calls
 * getPidByJps, which starts jps through a ProcessBuilder and passes its output through
 * parsePidFromNewProcess into parsePid. gainAllResinHome follows the same path through
 * parseResinHomeFromNewProcess and parseResinHome. Both results are held in TimedCache instances,
 * so repeated calls within the expiry reuse the last answer, and the latest PID is also kept in
 * appPid.
 */
package weaver.monitor.rule.common.serverOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.process.base.WatchProcessThread;
import weaver.monitor.rule.common.util.TimedCache;

public abstract class PidBaseHelper implements IPidBaseHelper
{


    private final static Logger logger = Logger.getLogger(PidBaseHelper.class);

    /**
     * Sentinel meaning no PID was found; failure paths in the lookup return it instead of
     * throwing, and callers compare against it.
     */
    public final static int ERROR_PID = 99999;

    protected final static File JPS_BAT = new File(RuntimeUtil.getCmdPath(), "jps.bat");

    protected final static String JPS_BAT_PATH = JPS_BAT.getAbsolutePath();

    /**
     * Timeout in milliseconds handed to WatchProcessThread for each jps run.
     */
    private final static long PROCESS_DEFAULT_TIMEOUT = 10000L;

    protected static final String JPS_PREFIX = "jps_";

    protected static final String LOG_SUFFIX = ".log";

    /**
     * Labels passed along with the watched process; the psexec one is chosen only when output goes
     * to a file.
     */
    private static final String PINFO_PSTOOLS_JPS = "psexec jps 获取pid";
    private static final String PINFO_JPS = "jps 获取pid";

    protected final static String CONST_PID = "pid";


    /**
     * Keyed only by CONST_PID, so it holds a single PID per helper instance.
     */
    protected final TimedCache<String, Integer> pidCache = new TimedCache<String, Integer>(3000L); //冷却时间

    protected final TimedCache<String, Set<String>> resinHomeCache = new TimedCache<String, Set<String>>(1 * 60 * 1000L); //冷却时间

    protected int windows_service_guess = 1; // 是否以Windows服务模式运行

    /**
     * Last PID found by captureResinPidByJps; because that method returns this field from its
     * finally block, a failed lookup yields the previous value, or ERROR_PID if none was ever
     * found.
     */
    protected int appPid = ERROR_PID;

    protected int watchdogPid = ERROR_PID;

    /**
     * 通过jps获得应用进程的pid
     * 首先从缓存中获取pid ( 缓存3秒 ), 其次按serverType解析jps输出获得pid
     */
    protected int captureResinPidByJps()
    {

        // The cache is checked first, so within 3 seconds of a lookup jps is not rerun, even when
        // that lookup stored ERROR_PID.
        try
        {
            //先从缓存中获取
            Integer pid = pidCache.get(CONST_PID);
            if (pid != null)
                return pid.intValue();

            // serverType selects the jps line format: Tong maps to type 3 (ThorBootstrap), Tomcat
            // to type 4 (Bootstrap), and any other value, including an unset one, to type 1
            // (resin).
            if ("Tong".equals(MonitorConfig.getProperty("serverType")))
            {
                appPid = getPidByJps(3);
            } else if ("Tomcat".equals(MonitorConfig.getProperty("serverType")))
            {
                appPid = getPidByJps(4);
            } else
            {
                appPid = getPidByJps(1);
            }
            logger.info("---captureResinPid by jps: {}", new Object[]{Integer.valueOf(appPid)});

            //加到缓存
            pidCache.put(CONST_PID, appPid);
        } catch (Throwable t)
        {
            logger.warn("get app pid by jps error, msg: {}", new Object[]{t.getMessage()});
        } finally
        {
            // Any Throwable is logged and dropped rather than propagated; when it happens before
            // the cache put, nothing is cached and the next call runs jps again.
            return appPid;
        }
    }


    /**
     * Returns the resin home directories of running resin server processes (type 1), cached for
     * one minute under the key "resinHome".
     */
    public Set<String> gainAllResinHome()
    {
        Set<String> resinHomeSet = resinHomeCache.get("resinHome");
        if (resinHomeSet != null)
        {
            return resinHomeSet;
        }
        resinHomeSet = new HashSet<String>();
        // Linux and Windows take the same path; on any other system an empty set is cached and
        // returned.
        if (SystemUtils.IS_OS_LINUX)
        {
            try
            {
                Set<String> homes = getResinHomeByByOriJps(1);
                resinHomeSet.addAll(homes);
            } catch (Throwable t)
            {
                logger.error("gainAllResinHome error", t);
            }
        } else if (SystemUtils.IS_OS_WINDOWS)
        {
            try
            {
                Set<String> homes = getResinHomeByByOriJps(1);
                resinHomeSet.addAll(homes);
            } catch (Throwable t)
            {
                logger.error("gainAllResinHome error", t);
            }
        }

        resinHomeCache.put("resinHome", resinHomeSet);
        return resinHomeSet;
    }

    private Set<String> getResinHomeByByOriJps(int processType) throws Throwable
    {
        // jps -mv
        ProcessBuilder jpsBuilder = new ProcessBuilder();
        // jps runs with the web app root as working directory; stderr is merged into stdout so one
        // reader drains both, and error lines without enough tokens are skipped by the parser.
        jpsBuilder.directory(new File(RuntimeUtil.getWebAppRootPath()));
        List<String> jpsCommand = new ArrayList<String>();
        jpsCommand.add(HelperUtil.getJpsExe());
        jpsCommand.add("-mv");
        jpsBuilder.command(jpsCommand);
        jpsBuilder.environment().putAll(System.getenv());
        jpsBuilder.redirectErrorStream(true);
        logger.debug("start getResinHomeByByOriJps, command: {}", new Object[]{jpsCommand});
        // A null output file makes the parser read the process's stdout directly.
        return parseResinHomeFromNewProcess(jpsBuilder, null, processType);

    }


    /**
     * With an output file, stdout is drained and the process awaited before the file is read;
     * otherwise stdout is parsed as it arrives. Any error yields an empty set, and the finally
     * block closes the reader and stream, destroys the process and deletes the output file whether
     * or not parsing succeeded.
     */
    private Set<String> parseResinHomeFromNewProcess(ProcessBuilder builder, File outPutFile, int processType) throws Throwable
    {
        Process process = null;
        InputStream input = null;
        BufferedReader brJps = null;
        try
        {
            process = builder.start();
            input = process.getInputStream();
            // The process is handed to WatchProcessThread with the 10-second timeout before any
            // read, since the reads below can block until jps finishes.
            watchJpsProcess(process, outPutFile == null ? false : true);
            if (outPutFile != null)
            {
                HelperUtil.consumeInput(input);
                process.waitFor();
                brJps = new BufferedReader(new InputStreamReader(new FileInputStream(outPutFile)));
                return parseResinHome(brJps, processType);
            } else
            {
                brJps = new BufferedReader(new InputStreamReader(input));
                return parseResinHome(brJps, processType);
            }
        } catch (Throwable t)
        {
            logger.warn("get ResinHome from process error", t);
            return new HashSet<String>();
        } finally
        {
            IOUtils.closeQuietly(brJps, input);
            try
            {
                if (process != null)
                {
                    process.destroy();
                }
            } catch (Exception e)
            {
            }
            FileUtils.deleteQuietly(outPutFile);
        }
    }

    /**
     * processType  1:本地模式 resin 2:本地模式 Middleware_Watchdog
     */
    public Set<String> parseResinHome(BufferedReader brJps, int processType) throws Throwable
    {
        Set<String> resinHomeSet = new HashSet<String>();
        String line = null;
        while ((line = brJps.readLine()) != null)
        {
            List<String> parts = HelperUtil.parseLine(line);
            if (processType == 1)
            {
                // Type 1 keeps resin server lines only, skipping the watchdog (main class
                // WatchdogManager or resin.jar) and lines without arguments; 13 is the length of
                // "-Dresin.home=", so "4321 Resin -Dresin.home=/opt/resin" adds "/opt/resin".
                if (parts.size() <= 2 || "WatchdogManager".equals(parts.get(1)) || "resin.jar".equals(parts.get(1)))
                {
                    continue;
                }
                int i = 2;
                for (; i < parts.size(); i++)
                {
                    if (parts.get(i).startsWith("-Dresin.home="))
                    {
                        resinHomeSet.add(parts.get(i).substring(13));
                        break;
                    }
                }
            } else if (processType == 2)
            {
                // Type 2 keeps only watchdog lines with at least two arguments and takes whichever
                // comes first of the token after --resin-home and the -Dresin.home value; any
                // other processType leaves the set empty.
                if (parts.size() <= 3 || !("WatchdogManager".equals(parts.get(1)) || "resin.jar".equals(parts.get(1))))
                {
                    continue;
                }
                int i = 2;
                for (; i < parts.size(); i++)
                {
                    if (parts.get(i).equals("--resin-home"))
                    {
                        resinHomeSet.add(parts.get(i + 1));
                        break;
                    } else if (parts.get(i).startsWith("-Dresin.home="))
                    {
                        resinHomeSet.add(parts.get(i).substring(13));
                        break;
                    }
                }
            }
        }
        return resinHomeSet;
    }

    /**
     * 按processType获取进程pid
     * Windows下先直接用jps查找, 找不到再用psexec pstools的jps查找
     */
    protected int getPidByJps(int processType) throws Throwable
    {
        // On Linux the plain jps result is final; on Windows a miss falls through to
        // getPidByPstoolsJps, and only a hit there sets windows_service_guess; other systems get
        // ERROR_PID without running anything.
        if (SystemUtils.IS_OS_LINUX)
        {
            return getPidByOriJps(processType);
        } else if (SystemUtils.IS_OS_WINDOWS)
        {
            int pid = getPidByOriJps(processType);
            logger.info("==================parsePid========pid====="+"========="+pid);
            if (pid != ERROR_PID)
            {
                return pid;
            }
            pid = getPidByPstoolsJps(processType);
            if (pid != ERROR_PID)
            {
                windows_service_guess = 1; // 用psexec jps能获取到pid, 说明is_service=true
            }
            return pid;
        } else
        {
            return ERROR_PID;
        }
    }

    private int getPidByOriJps(int processType) throws Throwable
    {
        // jps -mv
        ProcessBuilder jpsBuilder = new ProcessBuilder();
        jpsBuilder.directory(new File(RuntimeUtil.getWebAppRootPath()));
        List<String> jpsCommand = new ArrayList<String>();
        jpsCommand.add(HelperUtil.getJpsExe());
        jpsCommand.add("-mv");
        jpsBuilder.command(jpsCommand);
        jpsBuilder.environment().putAll(System.getenv());
        jpsBuilder.redirectErrorStream(true);
        logger.info("start getPidByOriJps, command: {}", new Object[]{jpsCommand});
        return parsePidFromNewProcess(jpsBuilder, null, processType);
    }

    /**
     * Same process handling as parseResinHomeFromNewProcess but yields a PID; any exception,
     * including a NumberFormatException from a non-numeric PID token in parsePid, is logged and
     * becomes ERROR_PID.
     */
    private int parsePidFromNewProcess(ProcessBuilder builder, File outPutFile, int processType) throws Throwable
    {
        Process process = null;
        InputStream input = null;
        BufferedReader brJps = null;
        try
        {
            process = builder.start();
            input = process.getInputStream();
            watchJpsProcess(process, outPutFile == null ? false : true);
            if (outPutFile != null)
            {
                HelperUtil.consumeInput(input);
                process.waitFor();
                brJps = new BufferedReader(new InputStreamReader(new FileInputStream(outPutFile)));
                return parsePid(brJps, processType);
            } else
            {
                brJps = new BufferedReader(new InputStreamReader(input));
                return parsePid(brJps, processType);
            }
        } catch (Throwable t)
        {
            logger.warn("get pid from process error", t);
            return ERROR_PID;
        } finally
        {
            IOUtils.closeQuietly(brJps, input);
            try
            {
                if (process != null)
                {
                    process.destroy();
                }
            } catch (Exception e)
            {
            }
            FileUtils.deleteQuietly(outPutFile);
        }
    }


    /**
     * Returns ERROR_PID, so the Windows fallback in getPidByJps ends with ERROR_PID whenever plain
     * jps finds nothing.
     */
    private int getPidByPstoolsJps(int processType) throws Throwable
    {
        return ERROR_PID;
    }


    /**
     * Hands the process to WatchProcessThread with the 10-second timeout and a label saying
     * whether it was started through psexec.
     */
    protected static void watchJpsProcess(Process process, boolean isPstools)
    {
        WatchProcessThread.watch(process, PROCESS_DEFAULT_TIMEOUT, isPstools ? PINFO_PSTOOLS_JPS : PINFO_JPS);
    }

    protected int getWindowsServiceGuess()
    {
        return this.windows_service_guess;
    }

    protected void setWindowsServiceGuess(int windows_service_guess)
    {
        this.windows_service_guess = windows_service_guess;
    }


    /**
     * Scans jps -mv output for the process of the given type that belongs to this application; a
     * blank getAppResinRoot ends the search with ERROR_PID before any line is read.
     */
    @Override
    public int parsePid(BufferedReader brJps, int processType) throws Throwable
    {
        String appResinRootPath = getAppResinRoot();
        if (StringUtils.isBlank(appResinRootPath))
        {
            return ERROR_PID;
        }
        String line = null;
        int pid = ERROR_PID;
        while ((line = brJps.readLine()) != null)
        {
            logger.info("==================parsePid====================="+"========="+line);
            // After a match the remaining lines are still read but ignored, so the first matching
            // line wins and the process output is fully drained.
            if (pid == ERROR_PID)
            {
                // jps -mv 的每行: pid 主类 参数...
                List<String> parts = HelperUtil.parseLine(line);
                if (processType == 1)
                {
                    // Type 1 matches a non-watchdog resin line whose -Dresin.home value resolves
                    // to the same path as getAppResinRoot.
                    if (parts.size() > 2 && !"WatchdogManager".equals(parts.get(1)) && !"resin.jar".equals(parts.get(1)))
                    {
                        int i = 2; // 跳过pid和主类
                        for (; i < parts.size(); i++)
                        {
                            if (parts.get(i).startsWith("-Dresin.home=") && sameFilePath(parts.get(i).substring(13), appResinRootPath))
                            {
                                pid = Integer.parseInt(parts.get(0));
                                break;
                            }
                        }
                    }
                } else if (processType == 2)
                {
                    // Type 2 matches a watchdog line when any --resin-home value or -Dresin.home
                    // value among its arguments resolves to the application root; a non-matching
                    // one does not stop the scan.
                    if (parts.size() > 3 && ("WatchdogManager".equals(parts.get(1)) || "resin.jar".equals(parts.get(1))))
                    {
                        int i = 2;
                        for (; i < parts.size(); i++)
                        {
                            if (parts.get(i).equals("--resin-home"))
                            {
                                if (sameFilePath(parts.get(i + 1), appResinRootPath))
                                {
                                    pid = Integer.parseInt(parts.get(0));
                                    break;
                                }
                            } else if (parts.get(i).startsWith("-Dresin.home="))
                            {
                                if (sameFilePath(parts.get(i).substring(13), appResinRootPath))
                                {
                                    pid = Integer.parseInt(parts.get(0));
                                    break;
                                }
                            }
                        }
                    }
                } else if (processType == 3)
                {
                    // Types 3 and 4 ignore the resin root and accept a line with at least two
                    // arguments where one argument contains both the option name and the
                    // oriServerHome setting; an unset setting becomes the text "null" through the
                    // concatenation.
                    if (parts.size() > 3 && "ThorBootstrap".equals(parts.get(1)))
                    {
                        int i = 2;
                        for (; i < parts.size(); i++)
                        {
                            if (parts.get(i).contains("-Djava.security.policy") && parts.get(i).contains(MonitorConfig.getProperty("oriServerHome") + ""))
                            {
                                pid = Integer.parseInt(parts.get(0));
                                break;
                            }
                        }
                    }
                } else if (processType == 4)
                {
                    // Same rule as type 3, for Bootstrap lines carrying -Dcatalina.home.
                    if (parts.size() > 3 && "Bootstrap".equals(parts.get(1)))
                    {
                        int i = 2;
                        for (; i < parts.size(); i++)
                        {
                            if (parts.get(i).contains("-Dcatalina.home") && parts.get(i).contains(MonitorConfig.getProperty("oriServerHome") + ""))
                            {
                                pid = Integer.parseInt(parts.get(0));
                                break;
                            }
                        }
                    }
                }
            }
        }
        return pid;
    }

    /**
     * Only the first path is made absolute, resolved against the JVM's working directory rather
     * than the jps one, and compared with otherPath as given; Windows ignores case, so "C:\Resin"
     * equals "c:\resin", while blank input or another system returns false.
     */
    protected boolean sameFilePath(String path, String otherPath)
    {
        if (StringUtils.isBlank(path) || StringUtils.isBlank(otherPath))
        {
            return false;
        }
        if (SystemUtils.IS_OS_LINUX)
        {
            return new File(path).getAbsolutePath().equals(otherPath);
        } else if (SystemUtils.IS_OS_WINDOWS)
        {
            return new File(path).getAbsolutePath().equalsIgnoreCase(otherPath);
        } else
        {
            return false;
        }
    }


}
