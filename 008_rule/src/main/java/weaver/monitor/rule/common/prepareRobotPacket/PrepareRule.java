/*
 * Builds the agent install package once: the first scheduled process call waits ten seconds, then
 * logs what CreateServerService returns, and later calls do nothing.
 */
package weaver.monitor.rule.common.prepareRobotPacket;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;

/**
 * 提前进行代理安装文件打包
 */
public class PrepareRule extends CronScheduledExecutableTemplate {
    private static final Logger logger = Logger.getLogger(PrepareRule.class);
    /**
     * Static, so shared by all instances; once true, process returns immediately.
     */
    private static boolean status = false;

    @Override
    public void process() {
        if (!status) {
            try {
                Thread.sleep(1000 * 10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                logger.info("打包代理安装包,{}", new CreateServerService().prepareInstallPacket());
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Set even after a failure, so packaging is not retried.
            status = true;
        }
    }
}
