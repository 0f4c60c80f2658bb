/*
 * Quartz job that, on hosts whose os.name does not start with "windows", walks every known server,
 * picks entries of type around_server named nginx, and checks the size of logs/access.log under
 * each one's directory. At or above the size limit it calls NginxLogArchiver.archiveNginxLog() and
 * then empties the file.
 */
package weaver.monitor.robot.server.job;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.server.util.NginxLogArchiver;

/**
 * Runs every 10 minutes.
 */
@AnnotationJob(jobId = "JobNginxLogArchiverBySize", jobGroupId = "monitor-robot-server", triggerId = "JobNginxLogArchiverBySize", triggerGroupId = "monitor-robot-server", type = ConstantSchedulerType.CRON, cron = "0 0/10 * * * ?")
public class JobNginxLogArchiverBySize implements Job {
    private static Logger logger = LogManager.getLogger(JobNginxLogArchiverBySize.class.getName());
    /**
     * Static, so it is shared by every run of this job and overwritten for each matching server.
     */
    private static String nginxLogFile = "";
    /**
     * Evaluates to 524,288,000, which fits in int before widening to long.
     */
    private static final long MAX_LOG_SIZE = 500 * 1024 * 1024; // 500 MB in bytes

    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        logger.info("JobNginxLogArchiverBySize开始执行");
        String osname = System.getProperty("os.name").toLowerCase();
        // Windows hosts return here, so the closing "执行结束" log is never written for them.
        if (osname.toLowerCase().startsWith("windows")) {
            return;
        }
        try {
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance().getAllServerInfos();
            for (ServerInfo serverInfo : serverInfos) {
                // Matching is exact and case-sensitive on both type and name.
                if (serverInfo.getServertype().equals("around_server") && serverInfo.getServerName().equals("nginx")) {
                    nginxLogFile = serverInfo.getServerDir() + File.separator + "logs" + File.separator + "access.log";
                    Path logFilePath = Paths.get(nginxLogFile);
                    // A missing file throws NoSuchFileException, an IOException, so the remaining
                    // servers are skipped.
                    long logFileSize = Files.size(logFilePath);
                    // A file of exactly 524,288,000 bytes already triggers archiving.
                    if (logFileSize >= MAX_LOG_SIZE) {
                        NginxLogArchiver.archiveNginxLog();
                        // Reached only after archiveNginxLog() returns without an exception.
                        // Truncating in place leaves an empty access.log at the same path, counting
                        // toward the limit from zero.
                        Files.newOutputStream(logFilePath).close(); // Truncate the old log file in place
                    }
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        // Logged after a caught IOException as well as after normal completion.
        logger.info("JobNginxLogArchiverBySize执行结束");
    }
}
