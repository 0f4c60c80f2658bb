/*
 * Scheduled rule: it runs SecondevUtil.checkSecondevOp and calls SecondevUtil.setEcodeStatus only
 * when that check returns true. A false result ends the run without changing anything.
 */
package weaver.monitor.rule.common.ui.services.secondev;

import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileLogger;
import weaver.monitor.rule.common.ui.services.secondev.util.SecondevUtil;

/**
 * 定时任务 校验二开差异化是否正常
 */
public class SecondevCheck extends CronScheduleRuleTemplate {
    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();

    @Override
    public void process() {
        boolean checkResult = SecondevUtil.checkSecondevOp();
        if (!checkResult) {
            return;
        }
        SecondevUtil.setEcodeStatus();
    }
}
