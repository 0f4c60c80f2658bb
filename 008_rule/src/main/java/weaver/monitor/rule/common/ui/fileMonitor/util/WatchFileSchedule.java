/*
 * Cron-driven job that keeps the real-time file watcher in line with its switch: when watchFlag is
 * false it destroys the watch thread, otherwise it calls startWatchFileMonitorThread on every run.
 */
package weaver.monitor.rule.common.ui.fileMonitor.util;

import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.fileMonitor.services.RuntimeFileMonitorService;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;

public class WatchFileSchedule extends CronScheduleRuleTemplate {

    @Override
    public void process() {
        ToolUpgradeLogger.info("开始定时扫描");
        boolean flag = RuntimeFileMonitorService.watchFlag();
        if (!flag){
            ToolUpgradeLogger.info("文件实时变动功能被关闭，调用代理节点，销毁文件变动监控线程");
            RuntimeFileMonitorService.destoryWatchFileMonitorThread();
        }else{
            RuntimeFileMonitorService.startWatchFileMonitorThread();
        }
    }
}
