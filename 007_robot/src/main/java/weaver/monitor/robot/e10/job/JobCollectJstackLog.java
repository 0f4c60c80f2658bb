/*
 * Quartz job run daily at midnight that, for each E10_MICRO or ecology server other than
 * weaver-im, drops the server's entries from ActionECology's static serverList and staticTime and
 * then ends the process recorded for it in staticPid. Windows uses taskkill on the whole process
 * tree, other systems kill -9 through /bin/sh. The staticPid entry is removed only after the kill
 * step finishes without an exception, so a failed kill leaves the pid for the next run. Servers
 * are handled one after another on the scheduler's thread, and a failure on one is logged before
 * moving on.
 */
package weaver.monitor.robot.e10.job;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.e10.action.ActionECology;

/**
 * 每日清理jstack任务状态并终止残留的jstack进程
 *
 */
@AnnotationJob(
        jobId = "JobCollectJstackLog",
        jobGroupId = "e-monitor-robot-e10",
        triggerId = "JobCollectJstackLog",
        triggerGroupId = "e-monitor-robot-e10",
        type = ConstantSchedulerType.CRON,
        cron = "0 0 0 * * ?"
)
public class JobCollectJstackLog implements Job {

    public JobCollectJstackLog() {
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        List<ServerInfo> serverInfos = ServerInfoManager.getInstance().getAllServerInfos().stream()
                .filter(v -> "E10_MICRO".equals(v.getServertype()) || "ecology".equals(v.getServertype()))
                .filter(v -> !v.getServerName().equals("weaver-im"))
                .collect(Collectors.toList());

        for (ServerInfo serverInfo : serverInfos) {
            String serverId = serverInfo.getId();
            try {
                // The list and time entries are cleared before any kill, so they are gone even
                // when no pid is recorded or the kill fails.
                ActionECology.serverList.remove(serverInfo.getId());
                ActionECology.staticTime.remove(serverId);
                Long serverPid = ActionECology.staticPid.get(serverId);
                // Only a positive recorded pid is acted on; null, 0 or a negative value skips the
                // kill and leaves the entry in place.
                if (serverPid != null && serverPid > 0) {
                    try {
                        if (SystemUtils.IS_OS_WINDOWS) {
                            // Windows使用 taskkill 终止进程树
                            List<String> kill = new ArrayList<>();
                            // taskkill /T /F forcibly ends the whole process tree. Its output is
                            // read and the process waited for.
                            kill.add("taskkill");
                            kill.add("/T");
                            kill.add("/F");
                            kill.add("/PID");
                            kill.add(String.valueOf(serverPid));
                            // Stderr is merged into stdout so one read loop drains both, which
                            // keeps taskkill from stalling on a full output pipe before waitFor
                            // returns.
                            Process process = new ProcessBuilder(kill).redirectErrorStream(true).start();
                            // Closing stdin right away means taskkill can never sit waiting for
                            // input.
                            process.getOutputStream().close();
                            try (InputStream in = process.getInputStream()) {
                                byte[] buf = new byte[1024];
                                while (in.read(buf) != -1) {
                                    // discard output
                                }
                            }
                            process.waitFor();
                            process.getErrorStream().close();
                        } else {
                            // Linux使用 kill 命令终止进程
                            List<String> killCmd = new ArrayList<>();
                            // Running through sh -c lets the shell parse the command text; kill -9
                            // sends SIGKILL, which the process can't catch or ignore.
                            killCmd.add("/bin/sh");
                            killCmd.add("-c");
                            killCmd.add("kill -9 " + serverPid);

                            // 执行kill命令
                            String result = UtilShell.getInstance().doLinuxShell(
                                    killCmd,
                                    null,
                                    "\n",
                                    10000L,
                                    "kill_jstack_process"
                            );

                            logger.info("终止进程 PID:{}, 结果:{}", serverPid, result);
                        }
                        ActionECology.staticPid.remove(serverId);
                    } catch (Exception e) {
                        logger.error("终止进程失败 PID:{}, 错误:{}", serverPid, e.getMessage());
                    }
                }
            } catch (Throwable throwable) {
                // After an unexpected error the loop pauses 100 ms before the next server; the
                // message shows the ServerInfo through its toString.
                logger.error("jstack线程日志打印错误,{}", serverInfo);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static Logger logger = LogManager.getLogger(JobCollectJstackLog.class.getName());
}
