/*
 * Finds Windows services whose names contain "resin", reads each one's start type, executable
 * path, JDK home and server home from its service configuration, and caches the results in one
 * shared static list. saveWeaverSer drives this. scQuery lists the service names, scQc fills each
 * SCInfo, and getHttpdPid runs a helper batch script to find a process line that matches the
 * executable path. killServer only searches the cached list, so it finds nothing until
 * saveWeaverSer has run. doService and killPid start net and taskkill as child processes and
 * report success as exit code 0.
 */
package weaver.monitor.robot.e10.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.watch.WatchProcessThread;

public class WindowsOP {


    /**
     * Cache that saveWeaverSer fills and killServer reads; getScInfos hands out this same list, so
     * callers see later clears and additions.
     */
    private static List<SCInfo> scInfos = new ArrayList<>();

    public static List<SCInfo> getScInfos() {
        return scInfos;
    }

    /**
     * Singleton used only to build the path of the batch script under the robot root.
     */
    private static HelperRobot helperRobot = HelperRobot.getInstance();

    //Resin
    public static void saveWeaverSer() {
        //先查询resin相关的服务名称
        List<String> outs = scQuery();
        List<SCInfo> resinserName = new ArrayList<>();
        if (!outs.isEmpty()) {
            for (String s : outs) {
                String servername = s.trim();
                // The match ignores case and runs on the trimmed name, so "ResinServer" and
                // "my-RESIN" both qualify.
                if (servername.toLowerCase().contains("resin")) {
                    resinserName.add(new SCInfo(servername));
                }
            }
        }
        //先清空scinfos
        scInfos.clear();
        //再根据服务名查询详细信息
        for (SCInfo scInfo : resinserName) {
            // The cache was cleared just above, so it holds only this run's services. scQc fills
            // the fields in place; getHttpdPid then needs scInfo.exePath, which scQc sets only
            // when it sees a BINARY_PATH_NAME line.
            scQc(scInfo);
            List<String> list = getHttpdPid(scInfo);
            // Token 1 of the matched script line is taken as the PID; when nothing matched,
            // httpdPid keeps its default of 99999.
            if (list != null && !list.isEmpty() && !list.get(1).isEmpty()) {
                String pidSting = list.get(1);
                scInfo.httpdPid = Integer.parseInt(pidSting);
            }
            //保存
            scInfos.add(scInfo);
        }

    }


    /**
     * Runs "sc query" and keeps the text after the first colon of each line that contains
     * service_name in any case, e.g. "SERVICE_NAME: Resin" gives "Resin". Output is decoded as
     * GB2312. On IOException the stack trace is printed and the names collected so far are
     * returned, possibly none.
     */
    public static List<String> scQuery() {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        List outs = new ArrayList();

        try {
            process = runtime.exec("sc query");

            InputStream inputStream = process.getInputStream();
            BufferedReader br = null;

            br = new BufferedReader(new InputStreamReader(inputStream, "gb2312"));
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.trim().toLowerCase().contains("service_name")) {
                    outs.add(line.split(":")[1].trim());
                }
            }


        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The streams are closed and the child destroyed whether or not reading succeeded.
            if (process != null) {
                IOUtils.closeQuietly(process.getInputStream());
                IOUtils.closeQuietly(process.getErrorStream());
                IOUtils.closeQuietly(process.getOutputStream());
                process.destroy();
            }
        }
        return outs;

    }


    /**
     * Runs "sc qc" for the quoted service name with a buffer size of 8000, then writes the parsed
     * fields into the given SCInfo and returns that same object.
     */
    public static SCInfo scQc(SCInfo scInfo) {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;

        try {
            process = runtime.exec("sc qc \"" + scInfo.serverName + "\" 8000");

            InputStream inputStream = process.getInputStream();
            BufferedReader br = null;

            br = new BufferedReader(new InputStreamReader(inputStream, "gb2312"));
            String line = null;
            while ((line = br.readLine()) != null) {
                String tmpline = line.trim();
                if (tmpline.startsWith("START_TYPE")) {
                    // Keeps only the last space-separated word, e.g. "START_TYPE : 2 AUTO_START"
                    // gives "AUTO_START".
                    scInfo.startType = tmpline.substring(tmpline.lastIndexOf(" ") + 1);
                    continue;
                }
                if (tmpline.startsWith("BINARY_PATH_NAME")) {
                    // Skips past ": " and splits the command line on single spaces; the token
                    // after -java-home or -resin-home becomes jdkhome or serverhome, with quotes
                    // removed.
                    tmpline = tmpline.substring(tmpline.indexOf(":") + 2);
                    List<String> tokens = Arrays.asList(tmpline.split(" "));
                    for (int i = 0; i < tokens.size(); i++) {
                        if ("-java-home".equals(tokens.get(i))) {
                            scInfo.jdkhome = tokens.get(i + 1).replaceAll("\"", "");
                        }
                        if ("-resin-home".equals(tokens.get(i))) {
                            scInfo.serverhome = tokens.get(i + 1).replaceAll("\"", "");
                        }
                    }
                    // The first token, unquoted, is the executable. When no -resin-home was found,
                    // serverhome becomes the executable's folder, e.g. C:\resin\resin.exe gives
                    // C:\resin.
                    scInfo.exePath = tokens.get(0).replaceAll("\"", "");
                    if (scInfo.serverhome == null || "".equals(scInfo.serverhome)) {
                        scInfo.serverhome = scInfo.exePath.substring(0, scInfo.exePath.lastIndexOf("\\"));
                    }
                    continue;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                IOUtils.closeQuietly(process.getInputStream());
                IOUtils.closeQuietly(process.getErrorStream());
                IOUtils.closeQuietly(process.getOutputStream());
                process.destroy();
            }
        }
        return scInfo;

    }

    /**
     * 对windows服务执行net操作(如start/stop)
     *
     * @param action
     * @param serviceName
     * @return
     */
    public static boolean doService(String serviceName, String action) {

        // Returns false without starting anything when the name is blank or the OS is not Windows.
        if (StringUtils.isBlank(serviceName) || !SystemUtils.IS_OS_WINDOWS) {
            return false;
        }

        try {
            System.out.println("doService, serviceName: {" + serviceName + "}, action: {" + action + "}");


            // Builds "net <action> <serviceName>" with the inherited environment, and merges
            // stderr into stdout so that one reader drains all output.
            ProcessBuilder serviceNameBuilder = new ProcessBuilder();
            List<String> command = new ArrayList();
            command.add("net");
            command.add(action);
            command.add(serviceName);
            serviceNameBuilder.command(command);

            serviceNameBuilder.environment().putAll(System.getenv());
            serviceNameBuilder.redirectErrorStream(true);

            Process p = null;
            InputStream input = null;
            try {
                p = serviceNameBuilder.start();

                // Registers the child with WatchProcessThread under a limit of 10*60*1000 = 600000
                // ms, i.e. ten minutes, and a descriptive label.
                WatchProcessThread.watch(p, 10L * 60L * 1000L, action + " windows服务-" + serviceName);
                input = p.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(input));
                String line = null;

                while ((line = br.readLine()) != null) {
                    System.out.println(line);
                }

                // The output is read to its end before waitFor, so the child cannot block on a
                // full pipe; only exit code 0 counts as success.
                return p.waitFor() == 0;
            } finally {
                IOUtils.closeQuietly(input);

                try {
                    if (p != null) {
                        p.destroy();
                    }
                } catch (Exception e) {
                }
            }


        } catch (Throwable t) {
            // Any Throwable, including an interruption during waitFor, is printed to stdout and
            // reported as false.
            System.out.println("doService error, serviceName: {" + serviceName + "}, action: {" + action + "}, msg: {" + t.getMessage() + "}");
            return false;
        }


    }


    /**
     * Runs app/cmd/getHttpdPid.bat under the robot root with the service name and scans its GB2312
     * output line by line. Each line is split on whitespace. The first line whose first token is
     * non-empty and occurs inside scInfo.exePath is returned, and callers read index 1 as the PID.
     * Returns null when no line matches or when anything is thrown.
     */
    private static List<String> getHttpdPid(SCInfo scInfo) {

        try {
            ProcessBuilder serviceNameBuilder = new ProcessBuilder();

            List<String> result = new ArrayList<>();
            List<String> command = new ArrayList();
            command.add(helperRobot.getRobotRootPath() + "/app/cmd/getHttpdPid.bat");
            command.add(scInfo.serverName);
            serviceNameBuilder.command(command);

            serviceNameBuilder.environment().putAll(System.getenv());
            serviceNameBuilder.redirectErrorStream(true);

            Process p = null;
            InputStream input = null;
            try {
                p = serviceNameBuilder.start();
                input = p.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(input, "gb2312"));
                String line = null;

                while ((line = br.readLine()) != null) {
                    result = Arrays.asList(line.split("\\s+"));
                    // A line with leading whitespace splits into an empty first token, and the
                    // isNotEmpty check rejects it; without the check, "" would be contained in
                    // every exePath. Example: "resin.exe 4312" gives ["resin.exe", "4312"], which
                    // matches when exePath contains "resin.exe".
                    if (StringUtils.isNotEmpty(result.get(0)) && scInfo.exePath.contains(result.get(0))) {
                        return result;
                    }
                }

            } finally {
                IOUtils.closeQuietly(input);

                try {
                    if (p != null) {
                        p.destroy();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;

    }


    /**
     * Finds the PID by running the helper script again for the cached entry with exactly this
     * name, then force-kills it. Returns false for an empty name, when no cached entry matches, or
     * when the script finds no process.
     */
    public static boolean killServer(String servername) {
        if (StringUtils.isEmpty(servername)) {
            System.out.println("WINDOWSOP-killServer-ERR001");
            return false;
        }
        List<String> list = new ArrayList<>();
        // The loop does not break, so if several cached entries share the name, the last one's
        // lookup is used.
        for (SCInfo scInfo : scInfos) {
            if (scInfo.serverName.equals(servername)) {
                list = getHttpdPid(scInfo);
            }
        }
        if (list != null && !list.isEmpty()) {
            return killPid(list.get(1));
        }
        return false;
    }


    /**
     * Runs "taskkill /F /pid <pid>", echoes its GB2312 output, and returns true only for exit code
     * 0; any Throwable prints a stack trace and gives false.
     */
    public static boolean killPid(String pid) {

        try {
            ProcessBuilder serviceNameBuilder = new ProcessBuilder();

            List<String> result = new ArrayList<>();
            List<String> command = new ArrayList();
            command.add("taskkill");
            command.add("/F");
            command.add("/pid");
            command.add(pid);
            serviceNameBuilder.command(command);

            serviceNameBuilder.environment().putAll(System.getenv());
            serviceNameBuilder.redirectErrorStream(true);

            Process p = null;
            InputStream input = null;
            try {
                p = serviceNameBuilder.start();
                input = p.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(input, "gb2312"));
                String line = null;

                while ((line = br.readLine()) != null) {
                    System.out.println(line);
                }

                return p.waitFor() == 0;
            } finally {
                IOUtils.closeQuietly(input);

                try {
                    if (p != null) {
                        p.destroy();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;


    }

    /**
     * Mutable record for one service. saveWeaverSer creates it and scQc fills it. status starts as
     * RUNNING and nothing in this class changes it. httpdPid stays at 99999 until a PID is parsed.
     */
    public static class SCInfo {
        public static final String RUNNING = "RUNNING";
        public static final String STOPPED = "STOPPED";

        public String serverName;
        public String startType;
        public String exePath;
        public String status = RUNNING;
        public String jdkhome;
        public String serverhome;
        public int httpdPid = 99999;

        SCInfo(String serverName) {
            this.serverName = serverName;
        }

        @Override
        public String toString() {
            return "SCInfo{" +
                    "serverName='" + serverName + '\'' +
                    ", startType='" + startType + '\'' +
                    ", exePath='" + exePath + '\'' +
                    ", status='" + status + '\'' +
                    ", jdkhome='" + jdkhome + '\'' +
                    ", serverhome='" + serverhome + '\'' +
                    ", httpdPid='" + httpdPid + '\'' +
                    '}';
        }
    }
}
