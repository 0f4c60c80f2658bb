/*
 * Cron-scheduled rule whose process step currently does nothing.
 */
package weaver.monitor.rule.common.base;

import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;

public class ServerProcessScanRule extends CronScheduleRuleTemplate {
    @Override
    public void process() {

    }
}
