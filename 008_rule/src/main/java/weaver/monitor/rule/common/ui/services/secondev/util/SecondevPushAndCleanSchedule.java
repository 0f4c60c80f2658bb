/*
 * On each cron tick where the operation check passes, logs a start marker and runs the static
 * half-day task of SecondevService. When the check fails, it returns without logging anything.
 */
package weaver.monitor.rule.common.ui.services.secondev.util;

import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.secondev.SecondevService;

public class SecondevPushAndCleanSchedule extends CronScheduleRuleTemplate {

    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();

    @Override
    public void process() {
        //判断二开设计中心是否开启
        boolean opAllowed = SecondevUtil.checkSecondevOp();
        if (!opAllowed) {
            return;
        }

        logger.info(">>>SecondevPushAndCleanSchedule start");
        SecondevService.halfDayTask();
    }
}
