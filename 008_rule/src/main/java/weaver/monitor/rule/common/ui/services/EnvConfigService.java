/*
 * Moves values between an install task's property files and the environment config, so that keys
 * can hold references of the form ${prefix.k}. Before a push, createEnvDBProp turns the datasource
 * values in the task's target folder into references and puts the values into the env file;
 * resolveEnvRefs does the reverse for one file. After a task has written plain values over keys
 * that held references, restoreEnvRefs compares the task's source copy with the live config. It
 * then writes the new values into the environment config, puts the references back and pushes both
 * through NacosUtil. All local paths come from taskDir.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.PropConstant;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.PropUtil;

/**
 * 环境配置（weaver-env.properties）：配置项 k 可以写成 ${env.k}，值放在环境配置的 env.k 里。
 * 安装任务的配置在 nacos/&lt;taskId&gt;/ 下：source 是改动前从配置中心取的副本，target 是待推送的配置。
 */
public class EnvConfigService {

    private static final String LOG_MARK = "env_config";

    /**
     * The two data ids whose references updateELKEnv(taskId) restores.
     */
    private static final List<String> ELK_DATA_IDS = Arrays.asList("weaver-front-monitor-service.properties",
            "weaver-architecture-service.properties");

    /**
     * Ends with a separator so that a file name can be appended; for example taskId t1 and sub
     * target give NACOS_FILE_PATH + t1/target/ on Unix.
     */
    private static String taskDir(String taskId, String sub) {
        return InstallConstant.NACOS_FILE_PATH + taskId + File.separator + sub + File.separator;
    }

    /**
     * Moves the datasource settings of the task's prepared configs (target) into the environment
     * config of the task: each such key k gets the value ${env.k} and env.k its value.
     */
    public boolean createEnvDBProp(String taskId) {
        // The environment file itself is left out, so that its own entries are never turned into
        // references to themselves.
        File[] files = new File(taskDir(taskId, "target")).listFiles((dir, name) -> name.endsWith(".properties")
                && !PropConstant.ENV_PROP.equals(name));
        // listFiles gives null only when the folder is missing or unreadable; an empty folder
        // gives an empty array, and the method then ends with true.
        if (files == null) {
            LogUtil.writeLog(LOG_MARK, "", "任务" + taskId + "没有待推送的配置");
            return false;
        }
        Map<String, Object> env = new HashMap<>();
        for (File file : files) {
            Map<String, Object> refs = new HashMap<>();
            Properties props = PropUtil.getProperties(file);
            for (String key : props.stringPropertyNames()) {
                String value = props.getProperty(key);
                // The match on "datasource" is case-sensitive, and values that are already
                // references are skipped so a second run does not wrap them again;
                // db.datasource.url=jdbc:x becomes ${ENV_PREFIX + db.datasource.url}, and that env
                // key gets jdbc:x.
                if (key.contains("datasource") && !NacosUtil.isEnvValue(value)) {
                    env.put(PropConstant.ENV_PREFIX + key, value);
                    refs.put(key, "${" + PropConstant.ENV_PREFIX + key + "}");
                }
            }
            // Each file is rewritten right after it is scanned; a failed write returns false
            // before the env file is written.
            if (!refs.isEmpty() && !PropUtil.putSafeObjectProperties(file, refs)) {
                return false;
            }
        }
        // No datasource value was found, so the env file is neither fetched nor touched.
        if (env.isEmpty()) {
            return true;
        }
        String envPath = taskDir(taskId, "target") + PropConstant.ENV_PROP;
        // The env file is fetched from the config center only when no local copy exists in target,
        // so a copy left by an earlier step is used as it is.
        if (!new File(envPath).exists() && !NacosUtil.getPropFile(PropConstant.ENV_PROP, taskDir(taskId, "target"))) {
            LogUtil.writeLog(LOG_MARK, "", PropConstant.ENV_PROP + "获取失败");
            return false;
        }
        return PropUtil.putSafeObjectProperties(envPath, env);
    }

    /** restores the environment references of both ELK configs, see updateELKEnv(taskId, dataId) */
    public boolean updateELKEnv(String taskId) {
        boolean rs = true;
        for (String dataId : ELK_DATA_IDS) {
            // updateELKEnv is called before the && so every data id is handled even after a
            // failure, while rs keeps any false.
            rs = updateELKEnv(taskId, dataId) && rs;
        }
        return rs;
    }

    /**
     * After the task wrote plain values over keys that referred to the environment config (the
     * task's source copy still has ${env.k}), the values go to env.k and the references back.
     */
    public boolean updateELKEnv(String taskId, String dataId) {
        return restoreEnvRefs(taskId, dataId);
    }

    /** restores the environment references of every config the task changed */
    public boolean updateEnvConfig(String taskId) {
        // Only configs with a source copy are handled, because only those hold the references to
        // compare against.
        File[] files = new File(taskDir(taskId, "source")).listFiles((dir, name) -> name.endsWith(".properties")
                && !PropConstant.ENV_PROP.equals(name));
        boolean rs = true;
        if (files != null) {
            for (File file : files) {
                rs = restoreEnvRefs(taskId, file.getName()) && rs;
            }
        }
        return rs;
    }

    /**
     * A key qualifies when its source value is a reference and its current value is present and
     * plain; source url=${env.url} and current url=jdbc:y give the env entry for url the value
     * jdbc:y and set url back to ${env.url}.
     */
    private boolean restoreEnvRefs(String taskId, String dataId) {
        File source = new File(taskDir(taskId, "source") + dataId);
        if (!source.exists()) {
            LogUtil.writeLog(LOG_MARK, "", dataId + "没有改动前的副本");
            return false;
        }
        Properties before = PropUtil.getProperties(source);
        String dir = taskDir(taskId, "env");
        // The live config is fetched into the env folder, and the returned path is read, rewritten
        // and pushed below.
        String current = NacosUtil.getProp(NacosUtil.DEFAULT_GROUP, dataId, dir);
        Properties now = PropUtil.getProperties(current);
        Map<String, Object> env = new HashMap<>();
        Map<String, Object> refs = new HashMap<>();
        for (String key : before.stringPropertyNames()) {
            String ref = before.getProperty(key);
            String value = now.getProperty(key);
            if (NacosUtil.isEnvValue(ref) && value != null && !NacosUtil.isEnvValue(value)) {
                env.put(NacosUtil.getEnvKey(ref), value);
                refs.put(key, ref);
            }
        }
        if (env.isEmpty()) {
            return true;
        }
        String envPath = NacosUtil.getProp(NacosUtil.DEFAULT_GROUP, PropConstant.ENV_PROP, dir);
        // The env values are written and pushed before the references, so the pushed config does
        // not point at keys that lack their values; && stops at the first failing step.
        boolean rs = PropUtil.putSafeObjectProperties(envPath, env)
                && NacosUtil.pushConfig(NacosUtil.DEFAULT_GROUP, PropConstant.ENV_PROP, envPath)
                && PropUtil.putSafeObjectProperties(current, refs)
                && NacosUtil.pushConfig(NacosUtil.DEFAULT_GROUP, dataId, current);
        LogUtil.writeLog(LOG_MARK, "", dataId + "环境配置更新结果：" + rs + "，" + env.keySet());
        return rs;
    }

    /**
     * Fills the datasource settings of a prepared config (target/fileName) that refer to the
     * environment config with the values of the task's weaver-env.properties.
     */
    public boolean updateEnvDbProp(String taskId, String serverName, String fileName) {
        boolean rs = resolveEnvRefs(taskId, fileName, key -> key.contains("datasource"));
        LogUtil.writeLog(serverName, "", fileName + "的db环境配置更新结果：" + rs);
        return rs;
    }

    /** fills every remaining environment reference of the task's weaver-im.properties */
    public boolean updateIMConfig(String taskId) {
        return resolveEnvRefs(taskId, "weaver-im.properties", key -> true);
    }

    /**
     * References in target/fileName whose keys pass the predicate are replaced by values from the
     * task's target env file; one reference without a non-empty value fails the call before
     * anything is written.
     */
    private boolean resolveEnvRefs(String taskId, String fileName, Predicate<String> keys) {
        File file = new File(taskDir(taskId, "target") + fileName);
        File envFile = new File(taskDir(taskId, "target") + PropConstant.ENV_PROP);
        // Both files must already exist locally, because nothing is fetched here, unlike
        // createEnvDBProp.
        if (!file.exists() || !envFile.exists()) {
            return false;
        }
        Properties props = PropUtil.getProperties(file);
        Properties env = PropUtil.getProperties(envFile);
        Map<String, Object> values = new HashMap<>();
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);
            if (keys.test(key) && NacosUtil.isEnvValue(value)) {
                String envValue = env.getProperty(NacosUtil.getEnvKey(value));
                if (StringUtils.isEmpty(envValue)) {
                    LogUtil.writeLog(LOG_MARK, "", fileName + "的" + key + "在环境配置中没有值");
                    return false;
                }
                values.put(key, envValue);
            }
        }
        // When no references are found there is nothing to write, and the result is true.
        return values.isEmpty() || PropUtil.putSafeObjectProperties(file, values);
    }
}
