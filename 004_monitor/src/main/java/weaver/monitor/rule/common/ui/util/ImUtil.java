package weaver.monitor.rule.common.ui.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.imservice.service.ImConfigService;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.util.PropUtil;

/**
 * The IM (weaver-im) configuration on the platform: imConfig.txt of the platform's important
 * config folder holds the IM settings by key (WEAVER_IM_...); the IM files of an upgrade package
 * and the weaver-im.properties template carry those keys, which are replaced by the settings.
 * The replacement in package files is the robot's (weaver.monitor.robot.core.util.ImUtil), run on
 * the platform's folders.
 */
public class ImUtil {

    private static final String DATA_ID = "weaver-im.properties";

    private static final String ROOT = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator;

    /** The platform's important config folder (imConfig.txt, fileConfig.properties). */
    private static final String IMPORTANT_CONFIG = ROOT + "app" + File.separator + "importantConfig" + File.separator;

    /** The weaver-im.properties template of the install package. */
    private static final String TEMPLATE = ROOT + "ecology" + File.separator + "install" + File.separator + "service" + File.separator + DATA_ID;

    /**
     * Puts the IM settings into the IM files of an unpacked upgrade package (filePath); the
     * important config folder is first seeded from the IM install package.
     */
    public static void covertFile(String filePath) {
        File dir = new File(IMPORTANT_CONFIG);
        if (!dir.exists()) {
            dir.mkdirs();
            String source = ROOT + "package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator;
            for (String name : new String[]{"fileConfig.properties", "imConfig.txt"}) {
                if (new File(source + name).isFile()) {
                    FileUtil.copy(source + name, IMPORTANT_CONFIG + name, true);
                } else {
                    LogUtil.writeLog("weaver-im", "", "im的配置文件不存在，路径：" + source + name);
                }
            }
        }
        weaver.monitor.robot.core.util.ImUtil.updateConfig(filePath, IMPORTANT_CONFIG);
        weaver.monitor.robot.core.util.ImUtil.deleteLeveldb(filePath, IMPORTANT_CONFIG);
        if (weaver.monitor.robot.core.util.ImUtil.isNeedReplace(filePath)) {
            weaver.monitor.robot.core.util.ImUtil.covertFile(filePath, filePath, IMPORTANT_CONFIG);
            weaver.monitor.robot.core.util.ImUtil.updateProxy(filePath, IMPORTANT_CONFIG);
        }
    }

    private static String replaceKeys(String value, Properties settings, List<String> keys) {
        String result = value;
        for (String key : keys) {
            if (result.contains(key)) {
                result = result.replace(key, settings.getProperty(key, ""));
            }
        }
        return result;
    }

    private static List<String> keysLongestFirst(Properties settings) {
        List<String> keys = new ArrayList<>(settings.stringPropertyNames());
        keys.sort((a, b) -> b.length() - a.length());
        return keys;
    }

    /**
     * The weaver-im.properties entries that the IM settings fill: every template entry whose
     * value carries a setting key, with the keys replaced.
     */
    public static void setPushNacosIMConfig(Map<String, Object> propMap, Properties settings) {
        Properties template = PropUtil.getOrderedProperties(TEMPLATE);
        List<String> keys = keysLongestFirst(settings);
        for (String name : template.stringPropertyNames()) {
            String value = template.getProperty(name);
            String replaced = replaceKeys(value, settings, keys);
            if (!replaced.equals(value)) {
                propMap.put(name, replaced);
            }
        }
    }

    /**
     * Builds weaver-im.properties of the install task from the template and the IM settings
     * (imConfigFile) and pushes it to the config centre (not when the task keeps local config).
     */
    public static boolean getImConfigAndPushNacos(String templateFile, String imConfigFile, String taskId) {
        if (!new File(templateFile).isFile() || !new File(imConfigFile).isFile()) {
            LogUtil.writeLog("weaver-im", "", "模板或im配置不存在：" + templateFile + "," + imConfigFile);
            return false;
        }
        Properties settings = PropUtil.getProperties(imConfigFile);
        List<String> keys = keysLongestFirst(settings);
        List<String> lines = FileUtil.readUtf8Lines(templateFile);
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            int eq = line.indexOf('=');
            boolean entry = eq > 0 && !line.trim().startsWith("#");
            result.add(entry ? line.substring(0, eq + 1) + replaceKeys(line.substring(eq + 1), settings, keys) : line);
        }
        String target = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target" + File.separator + DATA_ID;
        FileUtil.writeUtf8Lines(result, target);
        if (NacosService.useLocalConfig(taskId)) {
            LogUtil.writeLog("weaver-im", "", "使用本地配置，不推送" + DATA_ID);
            return true;
        }
        boolean pushed = NacosUtil.push(DATA_ID, target);
        LogUtil.writeLog("weaver-im", "", DATA_ID + "推送结果：" + pushed);
        return pushed;
    }

    /**
     * The environment config (weaver-env.properties) is in use, so IM takes its settings from it.
     */
    public static boolean useEnvProp() {
        return NacosUtil.openEnvConfig();
    }

    /**
     * After an upgrade of weaver-im, brings its weaver-im.properties in line with the IM
     * settings: in the services' own files when the system keeps local config, else in the
     * config centre. The response, when given, gets the result.
     */
    public static boolean upgradeIMConfig(HttpServletRequest request, HttpServletResponse response) {
        boolean result;
        if (NacosService.useLocalConfig()) {
            result = new ImConfigService().syncPropConfig();
        } else {
            String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            result = getImConfigAndPushNacos(TEMPLATE, IMPORTANT_CONFIG + "imConfig.txt", taskId);
        }
        if (response != null) {
            try {
                response.setContentType("application/json;charset=UTF-8");
                response.getWriter().write(String.valueOf(result));
            } catch (Exception e) {
                LogUtil.writeErrorLog("写入im配置更新结果失败：", e);
            }
        }
        return result;
    }
}
