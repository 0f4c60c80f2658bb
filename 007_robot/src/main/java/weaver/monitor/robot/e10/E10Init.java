/*
 * Registers the E10 monitoring jobs with the shared robot scheduler when the plugin starts. init
 * gets the GuiceSchedulerRobot from the GuiceFactory singleton, hands it eight newly built job
 * instances in a fixed order, and then logs that the plugin is initialised.
 */
package weaver.monitor.robot.e10;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.guice.GuiceFactory;
import weaver.monitor.robot.core.guice.GuiceSchedulerRobot;
import weaver.monitor.robot.core.plugin.PluginInit;
import weaver.monitor.robot.e10.job.JobApmAgentStatus;
import weaver.monitor.robot.e10.job.JobCollectE10;
import weaver.monitor.robot.e10.job.JobCollectE10DruidDbPool;
import weaver.monitor.robot.e10.job.JobCollectE10Jstack;
import weaver.monitor.robot.e10.job.JobCollectE10Jvm;
import weaver.monitor.robot.e10.job.JobCollectE10ServerCPU;
import weaver.monitor.robot.e10.job.JobCollectJstackLog;
import weaver.monitor.robot.e10.job.JobServerConfigListening;

public class E10Init implements PluginInit {
    @Override
    public void init() throws Exception {
        // The scheduler comes from the factory rather than being built here. Each call to init
        // creates a new set of job objects and adds them all to that instance.
        GuiceSchedulerRobot guiceSchedulerRobot = GuiceFactory.getInstance().get(GuiceSchedulerRobot.class);
        guiceSchedulerRobot.addJob(new JobCollectE10());
        guiceSchedulerRobot.addJob(new JobCollectE10Jvm());
        guiceSchedulerRobot.addJob(new JobCollectE10Jstack());
        guiceSchedulerRobot.addJob(new JobCollectE10DruidDbPool());
        guiceSchedulerRobot.addJob(new JobApmAgentStatus());
        guiceSchedulerRobot.addJob(new JobServerConfigListening());
        guiceSchedulerRobot.addJob(new JobCollectE10ServerCPU());
        guiceSchedulerRobot.addJob(new JobCollectJstackLog());
        logger.info("monitor-robot-ecology plugin init...");
    }

    private static Logger logger = LogManager.getLogger(E10Init.class.getName());

    /**
     * Left empty, so shutting down the plugin does not undo the addJob calls made in init.
     */
    @Override
    public void clear() throws Exception {

    }
}
