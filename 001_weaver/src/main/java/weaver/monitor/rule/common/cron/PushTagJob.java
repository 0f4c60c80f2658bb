/*
 * A cron job that records in Nacos whether this machine runs containerized. It pushes the tag
 * config when Nacos has no such file, or when the file it returns is empty.
 */
package weaver.monitor.rule.common.cron;

import cn.hutool.core.io.FileUtil;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.DockerUtils;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.PropUtil;

/**
 * 1、检测机器是否docker容器化部署
 * 2、nacos上是否存在环境标记
 * 3、环境标记初始化处理
 */
public class PushTagJob extends CronScheduleRuleTemplate {

    /**
     * The tag is published and read under this data ID in DEFAULT_GROUP.
     */
    private static final String DATA_ID = "weaver-emonitor-deployment.properties";

    private static final String ENVIRONMENT_KEY = "weaver.emonitor.deployment.environment";

    private static final String CONTAINERIZED = "containerized";

    private static final String NON_CONTAINERIZED = "non_containerized";


    @Override
    public void process() {

        LoggerUtil.writeInfoLog("PushTagJob 开始");

        // Either Docker config path being present counts as a container deployment.
        boolean isDockerEnvironment = FileUtil.exist(ConfigPath.DOCKER_CONFIG_PATH) || FileUtil.exist(DockerUtils.DOCKER_CONFIG);
        String environmentValue = isDockerEnvironment ? CONTAINERIZED : NON_CONTAINERIZED;

        // path stays null when getProp throws, and the checks below then work with that null.
        String path = null;
        //拉取nacos 标记信息
        try {
            path = NacosUtil.getProp("DEFAULT_GROUP", DATA_ID);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, DATA_ID + "拉取配置失败");
        }
        //nacos没有配置文件
        if (!FileUtil.exist(path)) {
            createAndPushConfig(path, environmentValue);
        }

        // After a create the file has content, so this second create only runs when an existing
        // downloaded file was empty.
        if (FileUtil.isEmpty(FileUtil.file(path))) {
            createAndPushConfig(path, environmentValue);
        }

        LoggerUtil.writeInfoLog("PushTagJob 结束");

    }

    /**
     * touch creates the file and any missing parent folders. The single environment key is then
     * written and the file is pushed to Nacos as a new config under DATA_ID.
     */
    private void createAndPushConfig(String path, String environmentValue) {
        FileUtil.touch(path);
        PropUtil.putSafeProperties(path, ENVIRONMENT_KEY, environmentValue);
        NacosUtil.pushNew(DATA_ID, path);
    }
}
