/*
 * Cron-driven job that runs the scheduled scan of all services through FileMonitorService and then
 * clears history records through a new RuntimeFileMonitorService.
 */
package weaver.monitor.rule.common.ui.fileMonitor.util;

import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.fileMonitor.services.FileMonitorService;
import weaver.monitor.rule.common.ui.fileMonitor.services.RuntimeFileMonitorService;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;

public class ScanMd5Service extends CronScheduleRuleTemplate{

    private FileMonitorService service;

    public ScanMd5Service(){
        service = new FileMonitorService();
    }


    @Override
    public void process() {
        ToolUpgradeLogger.info("开始定时扫描");
        service.ScheduleScannedAllService();

        // Runs only after the scan returns normally; an exception from the scan skips the clear.
        RuntimeFileMonitorService runtimeFileMonitorService = new RuntimeFileMonitorService();
        runtimeFileMonitorService.clearHistoryRecord();
    }
}
