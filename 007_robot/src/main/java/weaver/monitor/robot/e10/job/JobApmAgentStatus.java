/*
 * Hourly Quartz job (cron fires at minute 0 of every hour) that asks ActionECology for the APM
 * agent status of selected E10 microservices and forwards each result to the monitoring server. A
 * run is skipped when the property agent.apm.http.close equals "1". Otherwise the server list from
 * ServerInfoManager is filtered, and each remaining server's payload is sent on the "apmagent" /
 * "ApmStatusHandler" channel, keyed by server id.
 */
package weaver.monitor.robot.e10.job;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.e10.action.ActionECology;

@AnnotationJob(
        jobId = "JobApmAgentStatus",
        jobGroupId = "e-monitor-robot-e10",
        triggerId = "JobApmAgentStatus",
        triggerGroupId = "e-monitor-robot-e10",
        type = ConstantSchedulerType.CRON,
        cron = "0 0 0/1 * * ?"
)
public class JobApmAgentStatus implements Job {

    private static final Logger logger = LogManager.getLogger(JobApmAgentStatus.class);

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // Only the exact text "1" disables the job; a missing property or any other value lets the
        // run continue.
        boolean status = UtilProperties.getInstance().get("agent.apm.http.close") != null && UtilProperties.getInstance().get("agent.apm.http.close").equals("1");
        if (status) {
            logger.info("agent.apm.http.close已关闭");
            return;
        }
        // Keeps E10_MICRO servers whose status code is 5 or 6, and drops weaver-im (exact match)
        // plus weaver-serverless and ecode-ide (case-insensitive). A null type or name throws a
        // NullPointerException out of execute.
        ServerInfoManager.getInstance().getAllServerInfos().stream()
                .filter(v -> v.getServertype().equals("E10_MICRO") && (v.getServerstatus() == 6 || v.getServerstatus() == 5) && !v.getServerName().equals("weaver-im")
                        && !"weaver-serverless".equalsIgnoreCase(v.getServerName()) && !"ecode-ide".equalsIgnoreCase(v.getServerName()))
                .forEach(v -> {
                    // Sends run one after another on the Quartz thread, so a slow status call
                    // delays every later server.
                    SendMsgProcessor.getInstance().sendDataToServer(
                            v.getId(),
                            "apmagent",
                            "ApmStatusHandler",
                            ActionECology.getInstance().apmAgentStatus(v)
                    );
                });
    }
}
