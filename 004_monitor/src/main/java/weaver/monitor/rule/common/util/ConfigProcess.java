package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.UnKownConfigInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.PropUtil;

/**
 * Brings the configs of the system in line with the configs an install or an upgrade package
 * ships. A config (one file a dataId) gets the keys it lacks from the package; keys it already has
 * keep their value. Where the package proposes another value for a key the system has set, the
 * key is not changed and is listed as an unknown config for a person to decide. At install, the
 * keys the around services set (see NacosService.initAroundPropMap) are filled in.
 */
public class ConfigProcess {

    private static final String LOG = "nacos_push";

    private static final ConfigProcess INSTANCE = new ConfigProcess();

    /** The keys of the last upgrade that were left for a person to decide. */
    private static final List<UnKownConfigInfo> UNKNOWN = Collections.synchronizedList(new ArrayList<>());

    public static ConfigProcess getInstance() {
        return INSTANCE;
    }

    public static List<UnKownConfigInfo> getUnknownConfig() {
        synchronized (UNKNOWN) {
            return new ArrayList<>(UNKNOWN);
        }
    }

    /** Key to the comment lines just above it. */
    private static Map<String, String> comments(List<String> lines) {
        Map<String, String> comments = new LinkedHashMap<>();
        List<String> pending = new ArrayList<>();
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#") || trimmed.startsWith("!")) {
                pending.add(trimmed.substring(1).trim());
            } else if (trimmed.isEmpty()) {
                pending.clear();
            } else {
                int eq = trimmed.indexOf('=');
                String key = (eq < 0 ? trimmed : trimmed.substring(0, eq)).trim();
                comments.put(key, String.join("\n", pending));
                pending.clear();
            }
        }
        return comments;
    }

    private static Properties parse(String content) {
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(content));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    /**
     * Merges one package config into the system's config of the same dataId and pushes it.
     */
    private boolean mergeAndPush(File packageFile, String workDir) {
        String dataId = packageFile.getName();
        String content = FileUtil.readString(packageFile, StandardCharsets.UTF_8);
        Properties offered = parse(content);
        Map<String, String> comments = comments(FileUtil.readUtf8Lines(packageFile));
        File current = new File(workDir, dataId);
        boolean existing = NacosUtil.getPropFile(dataId, workDir);
        if (!existing) {
            FileUtil.writeString(content, current, StandardCharsets.UTF_8);
        } else {
            Properties present = PropUtil.getProperties(current);
            Map<String, String> added = new LinkedHashMap<>();
            for (String key : offered.stringPropertyNames()) {
                String value = offered.getProperty(key);
                if (!present.containsKey(key)) {
                    added.put(key, value);
                } else if (!StringUtils.equals(present.getProperty(key), value)) {
                    UnKownConfigInfo info = new UnKownConfigInfo();
                    info.setConfigName(dataId);
                    info.setConfigkey(key);
                    info.setRawComment(comments.get(key));
                    info.setRuleComment(value);
                    UNKNOWN.add(info);
                }
            }
            if (added.isEmpty()) {
                LogUtil.writeLog(LOG, "", dataId + "无新增配置项");
                return true;
            }
            PropUtil.putSafeProperties(current.getPath(), added);
            LogUtil.writeLog(LOG, "", dataId + "新增配置项：" + added.keySet());
        }
        return NacosUtil.pushConfig(NacosUtil.DEFAULT_GROUP, dataId, current.getPath());
    }

    /**
     * Applies the configs of an upgrade package (every file under configPath): status 1 when all
     * were pushed, else 0 with a message.
     */
    public JSONObject upgrade(String configPath) {
        JSONObject result = new JSONObject();
        UNKNOWN.clear();
        List<File> files = FileUtil.loopFiles(configPath, File::isFile);
        String workDir = InstallConstant.NACOS_FILE_PATH + "upgrade" + File.separator + System.currentTimeMillis();
        List<String> failed = new ArrayList<>();
        for (File file : files) {
            try {
                if (!mergeAndPush(file, workDir)) {
                    failed.add(file.getName());
                }
            } catch (Exception e) {
                LogUtil.writeErrorLog(LOG, "处理配置文件" + file.getPath() + "失败：", e);
                failed.add(file.getName());
            }
        }
        result.put("status", failed.isEmpty() ? 1 : 0);
        result.put("message", failed.isEmpty() ? "配置文件处理完成" : "配置文件处理失败：" + String.join(",", failed));
        return result;
    }

    /**
     * Fills the around-service keys into the configs of the install task (one dataId, or all of
     * them when none is given) and pushes them when push is set.
     */
    public boolean install(String taskId, String dataId, boolean push) {
        String dir = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target";
        List<String> names = new ArrayList<>();
        if (StringUtils.isNotBlank(dataId)) {
            names.add(dataId);
        } else {
            File[] files = new File(dir).listFiles(File::isFile);
            for (File file : files == null ? new File[0] : files) {
                names.add(file.getName());
            }
        }
        return configDefinetion(names, taskId, push);
    }

    /**
     * Fills the around-service keys into those configs of the install task and pushes them when
     * push is set (not when the task keeps its config in local files).
     */
    public boolean configDefinetion(List<String> dataIds, String taskId, boolean push) {
        String dir = InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target";
        Map<String, String> around = new NacosService().initAroundPropMap();
        boolean ok = true;
        for (String dataId : dataIds) {
            File file = new File(dir, dataId);
            if (!file.isFile()) {
                LogUtil.writeLog(LOG, "", dataId + "不存在：" + file.getPath());
                ok = false;
                continue;
            }
            Properties present = PropUtil.getProperties(file);
            Map<String, String> values = new LinkedHashMap<>();
            around.forEach((k, v) -> {
                if (present.containsKey(k)) {
                    values.put(k, v);
                }
            });
            if (!values.isEmpty()) {
                PropUtil.putSafeProperties(file.getPath(), values);
            }
            if (push && !NacosService.useLocalConfig(taskId)) {
                boolean pushed = NacosUtil.pushConfig(NacosUtil.DEFAULT_GROUP, dataId, file.getPath());
                LogUtil.writeLog(LOG, "", dataId + "推送结果：" + pushed);
                ok &= pushed;
            }
        }
        return ok;
    }
}
