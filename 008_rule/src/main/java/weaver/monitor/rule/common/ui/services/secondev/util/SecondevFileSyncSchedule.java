/*
 * On each cron tick, runs the file sync only when the operation check passes and the "fileMonitor"
 * switch is exactly "y". A fresh SecondevService is built for every run.
 */
package weaver.monitor.rule.common.ui.services.secondev.util;

import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.secondev.SecondevService;

/**
 * 二开同步任务定时任务
 */
public class SecondevFileSyncSchedule extends CronScheduleRuleTemplate {

    @Override
    public void process() {
        //判断二开设计中心是否开启
        boolean opAllowed = SecondevUtil.checkSecondevOp();
        if (!opAllowed) {
            return;
        }

        // 获取功能开关
        String valueByKey = SecondevUtil.getValueByKey("fileMonitor");
        if ("y".equals(valueByKey)) {
            SecondevService secondevService = new SecondevService();

            // 调用二开同步任务
            secondevService.syncFile();
        }


    }

}
