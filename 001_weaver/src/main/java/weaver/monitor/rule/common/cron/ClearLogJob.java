/*
 * A cron job that empties six log subfolders under ConfigPath.BIZ_LOG.
 */
package weaver.monitor.rule.common.cron;

import cn.hutool.core.io.FileUtil;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;

/**
 * 日志清除
 */
public class ClearLogJob extends CronScheduleRuleTemplate {
    @Override
    public void process() {
        logClear();
    }

    /**
     * Hutool's FileUtil.clean deletes what a folder contains but keeps the folder itself. The
     * folder names are appended without a separator, so BIZ_LOG must end with one.
     */
    private static void logClear() {
        //日志清除
        FileUtil.clean(ConfigPath.BIZ_LOG+"command");
        FileUtil.clean(ConfigPath.BIZ_LOG+"image");
        FileUtil.clean(ConfigPath.BIZ_LOG+"restore");
        FileUtil.clean(ConfigPath.BIZ_LOG+"nacos");
        FileUtil.clean(ConfigPath.BIZ_LOG+"error");
        FileUtil.clean(ConfigPath.BIZ_LOG+"info");
    }
}
