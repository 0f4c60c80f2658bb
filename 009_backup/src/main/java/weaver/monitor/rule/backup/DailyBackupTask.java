/*
 * Backs up all Nacos configuration on each cron run into a folder named for the current minute.
 */
package weaver.monitor.rule.backup;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.util.Date;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;

public class DailyBackupTask extends CronScheduledExecutableTemplate {

    /**
     * 执行过程
     */
    @Override
    public void process() {
        backupNacos();
    }

    /**
     * 备份nacos
     */
    public void backupNacos() {
        // The parts are joined by plain concatenation, so ConfigPath.DAILY_TASK_PATH must end with
        // a separator. Two runs in the same minute share one folder.
        String dailyBakupPath = ConfigPath.DAILY_TASK_PATH+"nacos-backup"+File.separator+ DateUtil.format(new Date(), "yyyyMMddHHmm");
        FileUtil.mkdir(dailyBakupPath);
        NacosUtil.getAllConfig(dailyBakupPath);
    }
}
