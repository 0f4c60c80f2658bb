/*
 * Starts and stops an application server from the monitoring robot and reports each outcome as a
 * map built by buildResult around an EntityStatus. On Windows, start and stop pass the service
 * name in EntityInfo.serverName to WindowsOP.doService, and stop then ends tracked processes with
 * taskkill. On Linux, start runs a script chosen by EntityInfo.serverType through linuxHttpd, and
 * stop sends kill -9 to the pids held in ActionECology.entityPid. For the Resin type, extra
 * arguments are copied from the install's own start script in its bin directory. The methods share
 * the singleton's entityInfo field plus the static EntityInfo.serverName and serverType.
 */
package weaver.monitor.robot.e10.action;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.watch.WatchProcessThread;
import weaver.monitor.robot.e10.entity.EntityInfo;
import weaver.monitor.robot.e10.entity.EntityPid;
import weaver.monitor.robot.e10.entity.EntityStatus;
import weaver.monitor.robot.e10.util.WindowsOP;

public class ActionServerOperation extends ActionBase {

    /**
     * Supplies the resin home and java executable paths read by doStartCmd, stop, linuxHttpd and
     * getAttrsInOriStartSh. It starts as null and is not assigned in this class, so those calls
     * need it set first.
     */
    EntityInfo entityInfo = null;

    public ActionServerOperation() {

    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation makes that creation happen once per class loader.
     */
    public static ActionServerOperation getInstance() {
        return ActionECologyHolder.instance;
    }

    private static class ActionECologyHolder {
        private static ActionServerOperation instance = new ActionServerOperation();
    }

    private static Logger logger = LogManager.getLogger(ActionServerOperation.class.getName());
    private static HelperRobot helperRobot = HelperRobot.getInstance();

    /**
     * Returns result code 1 on every path. The EntityStatus status field carries the outcome: 1
     * for started, 0 when doService throws or the Linux resin home is empty.
     */
    public Map<String, Object> doStartCmd() {
        if (SystemUtils.IS_OS_WINDOWS) {
            EntityStatus entityStatus = new EntityStatus();
            try {
                String serverName = EntityInfo.serverName;
                WindowsOP.doService(serverName, "start");
                entityStatus.setStatus(1);
                entityStatus.setMsg("启动成功");

                return buildResult(1, "启动成功", entityStatus);
            } catch (Exception e) {
                entityStatus.setStatus(0);
                entityStatus.setMsg("启动失败，未查询到resin根路径");

                return buildResult(1, "启动成功", entityStatus);
            }
        } else {
            EntityStatus entityStatus = new EntityStatus();
            // Only the Linux branch reads entityInfo. The Windows branch relies solely on the
            // static serverName.
            String resinHome = entityInfo.getOriResinHome();
            if (UtilString.isEmpty(resinHome)) {
                logger.info("doStartCmd failed : resinHome is empty");
                entityStatus.setStatus(0);
                entityStatus.setMsg("启动失败，未查询到resin根路径");
                return buildResult(1, "启动失败，未查询到resin根路径", entityStatus);
            }
            // The script output returned by linuxHttpd is ignored here. Once the resin home is
            // set, status 1 is reported even if the script could not run.
            linuxHttpd("start");
            entityStatus.setStatus(1);
            entityStatus.setMsg("启动成功");
            return buildResult(1, "启动成功", entityStatus);
        }

    }

    public Map<String, Object> stop() {
        EntityStatus entityStatus = new EntityStatus();

        // A null pid record means nothing is tracked. This is reported as a successful stop with
        // the message that the process is not started.
        EntityPid entityPid = ActionECology.entityPid;
        if (entityPid == null) {
            entityStatus.setStatus(1);
            entityStatus.setMsg("进程未启动");
            return buildResult(1, "stop ecology success", entityStatus);

        }
        int pid = entityPid.getPid();
        int watchDogPid = entityPid.getWatchDogPid();

        // Zero or negative pids count as absent. When both are positive they go into one kill
        // call. For example, pid 4120 with watchDogPid 0 runs only "kill -9 4120".
        if (SystemUtils.IS_OS_LINUX == true) {
            if (pid > 0 && watchDogPid > 0) {
                killPid(pid + "", watchDogPid + "");
            } else if (pid > 0) {
                killPid(pid + "");
            } else if (watchDogPid > 0) {
                killPid(watchDogPid + "");
            }


        } else if (SystemUtils.IS_OS_WINDOWS) {
            // Exceptions from the service stop are swallowed so that the pid kills below still
            // run.
            try {
                if (EntityInfo.serverName == null) {

                }
                WindowsOP.doService(EntityInfo.serverName, "stop");

            } catch (Exception e) {

            }
            // The watchdog is killed before the main pid.
            if (watchDogPid > 0) {
                taskKill(watchDogPid + "");

            }
            if (pid > 0) {
                taskKill(pid + "");
            }


            // Compares each service entry's serverhome with the resin home, ignoring case, so
            // "C:\Resin" matches "c:\resin". The loop does not break, so the last match supplies
            // the httpd pid to kill.
            int sid = 0;
            List<WindowsOP.SCInfo> scInfos = WindowsOP.getScInfos();
            for (WindowsOP.SCInfo scInfo : scInfos) {
                if (scInfo.serverhome.toLowerCase().equals(entityInfo.getOriResinHome().toLowerCase())) {
                    sid = scInfo.httpdPid;
                }
            }
            if (sid > 0) {
                taskKill(sid + "");
            }
        }
        // Success is reported whatever the kill commands returned, since killPid and taskKill
        // report nothing back.
        entityStatus.setStatus(1);
        entityStatus.setMsg("进程停止成功");
        return buildResult(1, "stop ecology success", entityStatus);
    }


    /**
     * Returns null when the action is blank, the OS is not Linux, a path is blank, a Tong or
     * Tomcat action is neither start nor stop, or anything throws. For an unlisted server type the
     * command list stays empty, so ProcessBuilder.start throws and the catch turns that into null.
     */
    private String linuxHttpd(String action) {
        if (StringUtils.isBlank(action) || !SystemUtils.IS_OS_LINUX) {
            return null;
        }

        String javaExe = entityInfo.getJavaExe();
        String oriResinHome = entityInfo.getOriResinHome();
        if (StringUtils.isBlank(javaExe) || StringUtils.isBlank(oriResinHome)) {
            return null;
        }

        try {
            logger.info("resinHttpd, action:{}", action);
            ProcessBuilder httpdBuilder = new ProcessBuilder();
            // The robot root is the default working directory. Only a Tong start switches to the
            // server's bin directory.
            httpdBuilder.directory(new File(helperRobot.getRobotRootPath()));

            List<String> command = new ArrayList<String>();
            if ("Tong".equals(EntityInfo.serverType)) {
                if ("start".equals(action)) {
                    httpdBuilder.directory(new File(entityInfo.getOriResinHome() + File.separator + "bin"));
                    command.add(entityInfo.getOriResinHome() + File.separator + "bin" + File.separator + "start.sh");
                } else if ("stop".equals(action)) {
                    command.add(new File(oriResinHome, "bin/stopserver.sh").getAbsolutePath());
                } else {
                    //not start or stop action
                    return null;
                }
            } else if ("Tomcat".equals(EntityInfo.serverType)) {
                if ("start".equals(action)) {
                    command.add(new File(oriResinHome, "bin/startup.sh").getAbsolutePath());
                } else if ("stop".equals(action)) {
                    command.add(new File(oriResinHome, "bin/shutdown.sh").getAbsolutePath());
                } else {
                    //not start or stop action
                    return null;
                }

            } else if ("Resin".equals(EntityInfo.serverType)) {
                // Resin argument order is sh, resinHttpd.sh, java executable, resin home, any
                // attributes taken from the original start script, then the action last.
                command.add("sh");
                command.add(helperRobot.getRobotRootPath() + "/shell/resinHttpd.sh");

                command.add(javaExe);
                command.add(oriResinHome);
                List<String> startAttrs = getAttrsInOriStartSh();
                if (startAttrs != null && startAttrs.size() > 0) {
                    command.addAll(startAttrs);
                }


                if (startAttrs != null && !startAttrs.isEmpty()) {
                    for (String startAttr : startAttrs) {
                        logger.info("resinHttpd>>>>>>>>>>>>>>>>" + startAttr);
                    }
                }

                command.add(action);

            }
            httpdBuilder.command(command);
            httpdBuilder.environment().putAll(System.getenv());
            // Merging stderr into stdout lets the single read loop below drain both, so the child
            // cannot block on a full error pipe.
            httpdBuilder.redirectErrorStream(true);

            Process p = null;
            InputStream input = null;
            try {
                p = httpdBuilder.start();
                // Registers the process with WatchProcessThread under a 600000 ms (ten minute)
                // limit and a label used for this run.
                WatchProcessThread.watch(p, 600000L, action + " resin-linux");
                input = p.getInputStream();
                StringBuilder result = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(input));
                String line = null;
                // Tong and Tomcat only log the script output and return a fixed label. The Resin
                // path also collects every line, joined by the platform line separator, as its
                // return value.
                if ("Tong".equals(EntityInfo.serverType)) {
                    while ((line = br.readLine()) != null) {
                        logger.info("opServer:" + line);
                    }
                    result.append("TongWeb server startup");
                    p.waitFor();
                } else if ("Tomcat".equals(EntityInfo.serverType)) {
                    // For "Tomcat", output is logged and the script is awaited before the result.
                    while ((line = br.readLine()) != null) {
                        logger.info("opServer:" + line);
                    }
                    result.append("Tomcat server startup");
                    p.waitFor();
                } else {

                    while ((line = br.readLine()) != null) {
                        logger.info("opServer:" + line);
                        result.append(line).append(SystemUtils.LINE_SEPARATOR);


                    }
                    p.waitFor();
                }

                // The finally block still runs after this return: it closes the stream and
                // destroys the process handle.
                return result.toString();
            } finally {

                try {
                    if (input != null) {
                        input.close();
                    }
                    if (p != null) {
                        p.destroy();
                    }
                } catch (Exception e) {

                }
            }

        } catch (Throwable t) {
            // Only the message is logged, not the stack trace, and the method falls through to
            // return null.
            logger.error("resinHttpd error, action: {}, msg: {}", action, t.getMessage());
        }
        return null;
    }



    /**
     * Makes two passes over the bin directory. An exact startresin.sh, in any letter case, wins.
     * Otherwise the first file whose lower-cased name contains "start" and ends in ".sh" is used,
     * in the order listFiles returns. Returns null when the directory is missing or nothing
     * matches.
     */
    private List<String> getAttrsInOriStartSh() {


        String startshHome = entityInfo.getOriResinHome() + "/bin/";
        if (StringUtils.isBlank(startshHome)) {
            return null;
        }

        List<String> as = null;
        File oriResinBinDir = new File(startshHome);
        if (oriResinBinDir.isDirectory()) {
            File[] shFiles = oriResinBinDir.listFiles();
            if (shFiles != null) {
                for (File shFile : shFiles) {
                    if (shFile.isFile()) {
                        String fname = shFile.getName().toLowerCase();
                        if ("startresin.sh".equals(fname)) {  //startresin.sh 优先于其他启动脚本
                            as = getAttrsFromSh(shFile);
                            return as;
                        }
                    }
                }

                for (File shFile : shFiles) {
                    if (shFile.isFile()) {
                        String fname = shFile.getName().toLowerCase();
                        if (fname.indexOf("start") != -1 && fname.endsWith(".sh")) {
                            as = getAttrsFromSh(shFile);
                            return as;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the script as UTF-8 and uses only the first non-comment line containing "httpd.sh ".
     * For example, "$RESIN/bin/httpd.sh -server app1 start &" yields [-server, app1]. Returns null
     * on a read error or when no line matches.
     */
    private List<String> getAttrsFromSh(File shFile) {
        if (shFile == null || !shFile.isFile())
            return null;

        try {
            List<String> as = new ArrayList<String>();
            List<String> lines = FileUtils.readLines(shFile, "utf-8");
            for (String line : lines) {
                if (line == null)
                    continue;

                line = line.trim();

                if (line.startsWith("#"))
                    continue;

                if (line.indexOf("httpd.sh ") == -1)
                    continue;

                // Adding 9 skips past "httpd.sh " itself, trailing space included, so the rest
                // begins at the first argument.
                line = line.substring(line.indexOf("httpd.sh ") + 9);

                List<String> oriAss = parseLine(line);
                // parseLine never returns null, so the first matching line always ends the search,
                // even when it leaves an empty list.
                if (oriAss != null) {
                    for (String oriAs : oriAss) {
                        // Action words and the background "&" are dropped, because linuxHttpd
                        // appends its own action at the end.
                        if ("start".equals(oriAs) || "stop".equals(oriAs) || "shutdown".equals(oriAs))
                            continue;
                        if ("kill".equals(oriAs) || "status".equals(oriAs) || "&".equals(oriAs))
                            continue;

                        as.add(oriAs);
                    }
                    return as;
                }
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Splits on single spaces and drops the empty tokens left by repeated spaces, so "a  b" gives
     * [a, b]. Tabs are not separators and stay inside tokens.
     */
    private List<String> parseLine(String line) {
        String[] cs = line.split(" ");
        List<String> fcs = new ArrayList<String>();
        for (String c : cs) {
            if (c.trim().length() == 0)
                continue;

            fcs.add(c);
        }
        return fcs;
    }


    /**
     * Sends every given pid in one "kill -9" call. Output is logged at debug level and a non-zero
     * exit is logged as a failure. No exception reaches the caller.
     */
    private void killPid(String... pids) {
        Process p = null;
        InputStream input = null;
        BufferedReader br = null;


        try {
            List<String> cmds = new ArrayList<String>();
            cmds.add("kill");
            cmds.add("-9");
            for (String pid : pids) {
                cmds.add(pid);
            }
            ProcessBuilder builder = new ProcessBuilder(cmds);
            builder.redirectErrorStream(true);
            p = builder.start();
            // Uses the same ten-minute WatchProcessThread limit as linuxHttpd.
            WatchProcessThread.watch(p, 600000L, " kill Ecology Details");
            br = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                logger.debug(line);
            }
            if (p.waitFor() != 0) {
                logger.info("kill Ecology failed");

            } else {
                logger.info("kill Ecology success");
            }
        } catch (Exception e) {
            logger.error("kill Ecology error", e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (input != null) {
                    input.close();
                }
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e1) {
                logger.error("kill Ecology close Process error!", e1);
            }
        }

    }


    /**
     * Builds "taskkill /f /pid <pid>" and runs it through UtilShell with the "#monitor#" separator
     * and a 10000 ms limit. The result is discarded.
     */
    private void taskKill(String pid) {
        List<String> cmds = new ArrayList<String>();
        String spilter = "#monitor#";
        cmds.add("taskkill");
        cmds.add("/f");
        cmds.add("/pid");
        cmds.add(pid);
        UtilShell.getInstance().doLinuxShell(cmds, null, spilter, 10000L, "get ecology info");

    }

}
