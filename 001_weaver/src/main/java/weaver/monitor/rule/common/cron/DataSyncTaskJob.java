/*
 * Copies fetched configuration into the config record table on each run of the cron template's
 * process step. It first downloads every config into a local temp folder, then empties the table
 * and inserts one row per key of each downloaded properties file, using the file name as the row's
 * data id.
 */
package weaver.monitor.rule.common.cron;

import cn.hutool.core.io.FileUtil;
import cn.hutool.setting.dialect.Props;
import cn.hutool.setting.dialect.PropsUtil;

import java.io.File;
import java.util.List;
import java.util.Set;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.entity.ConfigRecord;
import weaver.monitor.rule.common.mapper.ConfigRecordMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * 数据同步
 */
public class DataSyncTaskJob extends CronScheduleRuleTemplate {

    ConfigRecordMapper configRecordMapper = new ConfigRecordMapper();

    @Override
    public void process() {
        LoggerUtil.writeInfoLog("数据同步任务开始");
        // The table is cleared only after the fetch succeeds. If the fetch fails, the method
        // returns and the existing records are kept until the next run.

        String tempPath = ConfigPath.TEMP_DIR_PATH + "nacos";
        //清空 nacos 文件夹
        FileUtil.mkdir(tempPath);
        // Leftover files from the previous run are removed so they are not imported again.
        FileUtil.clean(tempPath);

        try {
            NacosUtil.fetchAllConfigs(tempPath);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "拉取配置失败");
            return;
        }
        // Rows are rebuilt from scratch rather than merged, so keys absent from the fresh download
        // disappear.
        configRecordMapper.clearTable();

        // loopFiles walks subfolders recursively, and files with the same name in different
        // subfolders get the same data id.
        List<File> fileList = FileUtil.loopFiles(tempPath);
        for (File file : fileList) {
            Props props = new Props(file.getAbsolutePath());
            Set<String> propsKeys = props.stringPropertyNames();
            // A file with no keys adds no rows.
            for (String key : propsKeys) {
                ConfigRecord configRecord = ConfigRecord.builder()
                        .dataId(file.getName())
                        .configKey(key)
                        .configValue(props.getProperty(key))
                        .build();
                configRecordMapper.insertTable(configRecord);
            }
        }
    }



}
