/*
 * Every five minutes, per the cron expression, runs the script shell/arthas_kill.sh under the
 * robot root directory through sh. The root path comes from HelperRobot and the command is run
 * through UtilShell. The returned text is checked only for emptiness, and start, end and failure
 * are logged.
 */
package weaver.monitor.robot.server.job;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.UtilShell;

/**
 * Arthas 定时清理，执行 shell/arthas_kill.sh 结束超时的 arthas 进程
 **/
@AnnotationJob(jobId = "JobArthasKillServer", jobGroupId = "monitor-robot-server", triggerId = "JobArthasKillServer", triggerGroupId = "monitor-robot-server", type = ConstantSchedulerType.CRON, cron = "0 0/5 * * * ?")
public class JobArthasKillServer implements Job {
    private static Logger logger = LogManager.getLogger(JobArthasKillServer.class.getName());
    private HelperRobot helperRobot = HelperRobot.getInstance();

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        logger.info("ArthasTimeoutProcessKillSchedule开始执行");
        // The path is joined with '/', so a root of /opt/robot gives
        // /opt/robot/shell/arthas_kill.sh.
        String shellPath = helperRobot.getRobotRootPath() + "/shell/arthas_kill.sh";
        File shellFile = new File(shellPath);
        // A missing script is only logged; the method carries on and still issues the shell call
        // below.
        if (!shellFile.exists()){
            logger.error("kill arthas process error , shellPath not exists : {} ", shellPath);
        }
        List<String> cmds = new ArrayList<>();
        cmds.clear();
        cmds.add("sh");
        cmds.add(shellPath);
        String line = UtilShell.getInstance().doLinuxShell(cmds, null, "", 3000L, "kill timeout arthas process");
        // StringUtils.isEmpty is true for both null and "", so a script that prints nothing is
        // reported as a failure just like one that did not run.
        if (StringUtils.isEmpty(line)) {
            logger.error("ArthasTimeoutProcessKillSchedule执行异常");
        }
        logger.info("ArthasTimeoutProcessKillSchedule执行结束");
    }
}
