/*
 * Quartz job run every 10 seconds by cron that reads the CPU usage of each E10_MICRO or ecology
 * server process except weaver-im and forwards it. Each server gets its own task on a 10-thread
 * pool; a task runs a top pipeline for the server's pid through the job's UtilShell instance and
 * sends the single value on, tagged "ecologyJvm" for the E10ServerCPUHandler handler. Errors are
 * printed per task, and the outer catch keeps any Throwable from reaching the scheduler.
 */
package weaver.monitor.robot.e10.job;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.executor.ExecutorFactory;
import weaver.monitor.robot.core.util.UtilShell;

@AnnotationJob(
        jobId = "jobCollectE10ServerCPU",
        jobGroupId = "e-monitor-robot-e10",
        triggerId = "jobCollectE10ServerCPU",
        triggerGroupId = "e-monitor-robot-e10",
        type = ConstantSchedulerType.CRON,
        cron = "0/10 * * * * ?"
)
public class JobCollectE10ServerCPU implements Job {

    public JobCollectE10ServerCPU() {
    }

    /**
     * One UtilShell instance, fetched when the job object is built, runs the command for every
     * server in a firing.
     */
    private UtilShell utilShell = UtilShell.getInstance();

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        try {
            // The filter matches the JVM job's, so both jobs report on the same set of servers.
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance().getAllServerInfos().stream()
                    .filter(v -> "E10_MICRO".equals(v.getServertype()) || "ecology".equals(v.getServertype()))
                    .filter(v -> !v.getServerName().equals("weaver-im"))
                    .collect(Collectors.toList());
            //创建线程执行
            Executor executor = ExecutorFactory.getFixedThreadPool("RetrieveDataPool", 10);
            for (ServerInfo serverInfo : serverInfoList) {
                executor.execute(() -> {
                    if ("IM".equals(serverInfo.getServertype())) {
                        return;
                    }
                    String resp = null;
                    try {
                        Integer pid = serverInfo.getPid();
                        // Runs top once in batch mode for the pid, keeps the row whose first column is the pid
                        // and prints column 9, %CPU in top's default layout.
                        String result = utilShell.doLinuxShellByJavaForCpu(" top -b -n 1 -p " + pid + " | grep " + pid + " | awk '$1==" + pid + " {print $9}' ");
                        // Line breaks are stripped so the value sent is one bare figure, e.g.
                        // "12.5\n" becomes "12.5".
                        String replace = result.replace("\n", "");
                        SendMsgProcessor.getInstance().sendDataToServer(
                                serverInfo.getId(),
                                "ecologyJvm",
                                "E10ServerCPUHandler",
                                replace
                        );
                    } catch (Exception e) {
                        // A failed command or send is printed and ends only this server's task.
                        e.printStackTrace();
                    }
                });
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static Logger logger = LogManager.getLogger(JobCollectE10ServerCPU.class.getName());
}
