/*
 * Runs on a cron schedule and does nothing unless the secondary development operation check
 * passes. The "fileMonitor" switch is read on every run, so turning it on or off takes effect at
 * the next tick. Unless "secondevInit" is "y", each run then compares scanned files with the
 * database file table and checks XML overwrites.
 */
package weaver.monitor.rule.common.ui.services.secondev.util;

import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.secondev.SecondevFileMonitorService;

/**
 * 二开文件定时扫描任务
 */
public class SecondevFileSchedule extends CronScheduleRuleTemplate {

    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();

    @Override
    public void process() {
        //判断二开设计中心是否开启
        boolean opAllowed = SecondevUtil.checkSecondevOp();
        if (!opAllowed) {
            return;
        }
        logger.info(">>>>二开文件定时扫描");

        // 获取功能开关
        String valueByKey = SecondevUtil.getValueByKey("fileMonitor");
        // Only the exact values "y" and "n" act here; any other value, including null, leaves the
        // watcher thread in its current state.
        if ("y".equals(valueByKey)) {
            // 开启文件监听线程
            SecondevFileMonitorService.startWatchFileMonitorThread();
        } else if ("n".equals(valueByKey)) {
            // 关闭文件监听
            SecondevFileMonitorService.destoryWatchFileMonitorThread();
        }

        String secondevInit = SecondevUtil.getValueByKey("secondevInit");
        // A null or missing "secondevInit" also counts as not "y", so the scan still runs.
        if (!"y".equals(secondevInit)) {
            // 扫描文件结果与数据库二开文件表对比，检测数据不一致的情况
            SecondevFileMonitorService.secondevFileMonitor();
            SecondevFileMonitorService.xmlCoverCheck();
        }
    }

}
