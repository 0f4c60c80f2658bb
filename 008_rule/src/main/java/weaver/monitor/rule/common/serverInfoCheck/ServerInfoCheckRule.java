/*
 * Cron-scheduled rule derived from CronScheduleRuleTemplate that overrides its process hook with
 * an empty body.
 */
package weaver.monitor.rule.common.serverInfoCheck;

import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;

public class ServerInfoCheckRule extends CronScheduleRuleTemplate {

    @Override
    public void process() {
    }

}
