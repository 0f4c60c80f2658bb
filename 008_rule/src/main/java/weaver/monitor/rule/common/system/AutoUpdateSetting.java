/*
 * A scheduled rule whose process step, on each cron run, sets the H2 console setting to "false"
 * through MonitorSettingManager and logs that it did so.
 */
package weaver.monitor.rule.common.system;

import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;

/**
 * 关闭h2控制台的设置更新任务
 *
 */
public class AutoUpdateSetting extends CronScheduleRuleTemplate {
	@Override
	public void process() {
		MonitorSettingManager.getInstance().setSetting(MonitorSettingManager.MonitorSettingsName.H2_CONSOLE_ENABLE, "false");//禁用h2UI界面
		logger.info("已关闭h2控制台");
	}
}
