/*
 * Scheduled cron rule that writes a start entry to the log, then runs MigrationMicroservice's
 * Tomcat server update.
 */
package weaver.monitor.rule.common.ui.task;

import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.MigrationMicroservice;
import weaver.monitor.rule.common.ui.util.LogUtil;

public class RunDailyTask extends CronScheduleRuleTemplate {

	@Override
	public void process() {
		LogUtil.writeLog("updateToncatServer", "", "返回结果：" + "定时任务开始");
		new MigrationMicroservice().updateTomcatServer();
	}

}
