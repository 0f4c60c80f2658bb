package weaver.monitor.robot.server;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.guice.GuiceFactory;
import weaver.monitor.robot.core.guice.GuiceSchedulerRobot;
import weaver.monitor.robot.core.plugin.PluginInit;
import weaver.monitor.robot.server.job.JobArthasKillServer;
import weaver.monitor.robot.server.job.JobCheckServer;
import weaver.monitor.robot.server.job.JobCollectServer;
import weaver.monitor.robot.server.job.JobNginxLogArchiverBySize;
import weaver.monitor.robot.server.job.JobNginxLogArchiverByTime;

public class ServerInit implements PluginInit {

    private static Logger logger = LogManager.getLogger(ServerInit.class.getName());

    @Override
    public void init() throws Exception {
        // Every job is added to the shared Guice scheduler once, each time the plugin initialises.
        // Calling init again adds another copy of each job.
        GuiceSchedulerRobot guiceSchedulerRobot = GuiceFactory.getInstance().get(GuiceSchedulerRobot.class);
        guiceSchedulerRobot.addJob(new JobCollectServer());
        guiceSchedulerRobot.addJob(new JobCheckServer());
        guiceSchedulerRobot.addJob(new JobArthasKillServer());
        guiceSchedulerRobot.addJob(new JobNginxLogArchiverByTime());
        guiceSchedulerRobot.addJob(new JobNginxLogArchiverBySize());

        logger.info("Server plugin init...");
    }

    @Override
    public void clear() throws Exception {
        // Only logs. This method removes nothing from the scheduler.
        logger.info("Server plugin clear...");
    }
}
