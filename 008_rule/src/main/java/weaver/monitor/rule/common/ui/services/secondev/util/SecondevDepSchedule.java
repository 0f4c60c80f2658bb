/*
 * Scheduled job that pushes the weaver-secondev-service dependency package and updates status
 * flags. It does so only on a containerized deployment whose current version compares greater than
 * the version it is checked against, and it stops at once when the systemSwitch setting is "n".
 */
package weaver.monitor.rule.common.ui.services.secondev.util;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.dashboard.DashBoardService;
import weaver.monitor.rule.common.ui.services.secondev.SecondevService;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.VersionUtil;

public class SecondevDepSchedule extends CronScheduleRuleTemplate {
    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();
    @Override
    public void process() {
        logger.info(">>>>推送容器化环境二开服务依赖包");
        String systemSwitch = SecondevUtil.getValueByKey("systemSwitch");
        // Only the exact value "n" disables the job; a null or any other value lets it continue.
        if ("n".equals(systemSwitch)){
            return;
        }
        String versionEcNow = new DashBoardService().getVersion();
        // A null or one-character version skips the comparison entirely, and compareVersion must
        // return a positive number for the container work to run.
        if (null != versionEcNow && versionEcNow.length() > 1 && VersionUtil.compareVersion(versionEcNow,"10.0.2410.29") > 0){
            boolean containerDeploy = ContainerUtil.isContainerDeploy();
            logger.info(">>>>containerDeploy "+containerDeploy);
            if (containerDeploy){
                String checkVersion = SecondevService.checkVersion();
                // The push runs asynchronously on the auto-setup executor only when checkVersion
                // returns non-blank text. The two status setters below run in either case and do
                // not wait for the push.
                if (StringUtils.isNotBlank(checkVersion)) {
                    AsynTaskUtil.getAutoSetupExecutor().execute(() -> {
                        SecondevService.pushContainerSec("weaver-secondev-service",checkVersion);
                    });
                }
                SecondevUtil.setEcodeStatus();
                SecondevUtil.setDeploy();
            }
        }
    }
}
