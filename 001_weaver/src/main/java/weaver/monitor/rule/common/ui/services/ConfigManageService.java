package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.ConfigFile;
import weaver.monitor.rule.common.ui.bean.ConfigOption;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.YamlUtil;

/**
 * Reads and changes config items of the services. A config item lives in a file of the platform's
 * machine: a properties key (file type 1), a yml path (2) or a text line found by a regular
 * expression (4); configMatchReplace takes the named fixed parts off a matched line, so what is
 * left is the value. Files of other machines are handled by their robot (e-monitor-robot-server,
 * getConfigValue / modifyConfig).
 */
public class ConfigManageService {

    private static final ConfigManageService INSTANCE = new ConfigManageService();

    public static ConfigManageService getInstance() {
        return INSTANCE;
    }

    private static String strip(String matched, Map<String, String> configMatchReplace) {
        String value = matched;
        if (configMatchReplace != null) {
            for (Map.Entry<String, String> e : configMatchReplace.entrySet()) {
                value = value.replace(e.getKey(), StringUtils.defaultString(e.getValue()));
            }
        }
        return value.trim();
    }

    /**
     * The value of a config item in a file of this machine; null when not found.
     */
    public String getConfigValue(String configMatch, String filePath, int fileType, Map<String, String> configMatchReplace,
                                 Map<String, String> configMatchSplit) {
        if (fileType == 1) {
            return PropUtil.getProperties(filePath, configMatch);
        }
        if (fileType == 2) {
            Object value = YamlUtil.getProperty(filePath, configMatch);
            return value == null ? null : value.toString();
        }
        if (fileType == 4 && new File(filePath).isFile()) {
            Pattern pattern = Pattern.compile(configMatch);
            for (String line : FileUtil.readUtf8Lines(filePath)) {
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    return m.groupCount() > 0 ? m.group(1) : strip(m.group(), configMatchReplace);
                }
            }
        }
        return null;
    }

    private static Map<String, Object> result(String msg, boolean status) {
        Map<String, Object> rs = new HashMap<>();
        rs.put("msg", msg);
        rs.put("status", status);
        return rs;
    }

    /**
     * Sets a config item in a file of this machine; the file is restored when the change fails.
     * configVerify, when given, is the pattern the new value must match.
     */
    public Map<String, Object> modifyConfig(String value, String configMatch, Map<String, String> configMatchReplace,
                                            Map<String, String> configMatchSplit, String filePath, int fileType, String configVerify) {
        File file = new File(filePath);
        if (!file.isFile()) {
            return result("配置文件不存在:" + filePath, false);
        }
        if (StringUtils.isNotEmpty(configVerify) && !Pattern.matches(configVerify, StringUtils.defaultString(value))) {
            return result("修改配置失败,数据验证错误", false);
        }
        String backup = FileUtil.readString(file, StandardCharsets.UTF_8);
        try {
            if (fileType == 1) {
                PropUtil.writeProperties(filePath, configMatch, value);
            } else if (fileType == 2) {
                FileUtil.writeString(YamlUtil.updateByPath(backup, configMatch, value), file, StandardCharsets.UTF_8);
            } else if (fileType == 4) {
                Pattern pattern = Pattern.compile(configMatch);
                List<String> lines = new ArrayList<>();
                boolean changed = false;
                for (String line : FileUtil.readUtf8Lines(file)) {
                    Matcher m = pattern.matcher(line);
                    if (!changed && m.find()) {
                        String matched = m.group();
                        String old = m.groupCount() > 0 ? m.group(1) : strip(matched, configMatchReplace);
                        String replaced = old.isEmpty() ? matched + " " + value : matched.replace(old, value);
                        lines.add(line.replace(matched, replaced));
                        changed = true;
                    } else {
                        lines.add(line);
                    }
                }
                if (!changed) {
                    return result("修改配置失败,未找到配置项", false);
                }
                FileUtil.writeUtf8Lines(lines, file);
            } else {
                return result("不支持的配置文件类型:" + fileType, false);
            }
            return result("", true);
        } catch (Exception e) {
            LogUtil.writeErrorLog("修改配置" + filePath + "失败,已还原：", e);
            FileUtil.writeString(backup, file, StandardCharsets.UTF_8);
            return result("修改配置失败,已还原", false);
        }
    }

    /**
     * The config values the platform holds for a service (configName, value): its heap sizes
     * (xmx, xms) and port.
     */
    public List<Map<String, String>> getValueByServer(String serverId) {
        List<Map<String, String>> configs = new ArrayList<>();
        List<ServerInfo> infos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        if (infos == null || infos.isEmpty()) {
            return configs;
        }
        ServerInfo info = infos.get(0);
        Map<String, String> values = new LinkedHashMap<>();
        values.put("xmx", info.getXmx());
        values.put("xms", info.getXms());
        values.put("port", info.getServerport());
        values.forEach((name, value) -> {
            if (value != null) {
                Map<String, String> config = new HashMap<>();
                config.put("configName", name);
                config.put("value", value);
                configs.add(config);
            }
        });
        return configs;
    }

    /** The start-script pattern of a heap setting (its value is group 1). */
    private static String heapPattern(String configName) {
        if ("xmx".equalsIgnoreCase(configName)) {
            return "-Xmx(\\w+)";
        }
        if ("xms".equalsIgnoreCase(configName)) {
            return "-Xms(\\w+)";
        }
        return null;
    }

    /**
     * Sets a heap setting (xmx, xms) in a start script (such as bin/catalina.sh) of the machine at
     * ip: on this machine directly, elsewhere through its robot.
     */
    public Map<String, Object> modifyConfigByPath(String configName, String value, String filePath, String ip) {
        String pattern = heapPattern(configName);
        if (pattern == null) {
            return result("不支持的配置项:" + configName, false);
        }
        if (MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip)) {
            return modifyConfig(value, pattern, null, null, filePath, 4, null);
        }
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("value", value);
        params.put("configMatch", pattern);
        params.put("filePath", filePath);
        params.put("fileType", 4);
        String response = HttpClient.doPostSecurity("modifyConfig", "e-monitor-robot-server", ip, params, 1800000, 15000);
        if (StringUtils.isEmpty(response)) {
            return result("修改配置失败,机器" + ip + "无响应", false);
        }
        JSONObject json = JSONObject.parseObject(response);
        Map<String, Object> data = json.getJSONObject("data");
        Object status = json.get("status");
        return data != null ? data : result(json.getString("msg"), Boolean.TRUE.equals(status) || "1".equals(String.valueOf(status)));
    }

    /**
     * Sets a heap setting (xmx, xms) of the service installed at installPath on the machine at ip,
     * in its start script (bin/catalina.sh), without going through a registered server id.
     */
    public Map<String, Object> modifyConfigNoServer(String configName, String value, String ip, String installPath) {
        if (StringUtils.isBlank(installPath)) {
            return result("安装路径为空,无法修改配置:" + configName, false);
        }
        String filePath = installPath + File.separator + "bin" + File.separator + "catalina.sh";
        return modifyConfigByPath(configName, value, filePath, ip);
    }

    /**
     * Same for the monitor robot of the machine at ip (its install folder on that machine).
     */
    public Map<String, Object> modifyConfigNoServer(String configName, String value, String ip) {
        return modifyConfigNoServer(configName, value, ip, MachineInfoManager.getInstance().getMonitorDir(ip));
    }

    /** The options kept in the config centre: name, Nacos key, dataId (null: the service's own config). */
    private static final String[][] NACOS_OPTIONS = {
            {"redis-password", "weaver.cache.layering-cache.redis.password", "weaver.properties"},
            {"rabbitmq-password", "spring.rabbitmq.password", "weaver.properties"},
            {"mongodb-password", "spring.data.mongodb.password", null},
    };

    private static final Map<String, ConfigOption> OPTIONS = new LinkedHashMap<>();

    static {
        int sort = 0;
        for (String[] o : NACOS_OPTIONS) {
            ConfigFile file = new ConfigFile();
            file.setFileStorageWay(ConfigFile.FILE_STORAGE_WAY_NACOS);
            file.setFileType(ConfigFile.FILE_TYPE_PROPERTIES);
            file.setConfigPath(o[2]);
            ConfigOption option = new ConfigOption();
            option.setConfigName(o[0]);
            option.setConfigMatch(o[1]);
            option.setConfigFile(file);
            option.setCiphertext(1);
            option.setSort(sort++);
            OPTIONS.put(o[0], option);
        }
    }

    /** The config options the platform maintains, by configName. */
    public Map<String, ConfigOption> getAllConfigOption() {
        return OPTIONS;
    }

    /** The options shown on the page; configOptionName (optional) narrows them to one. */
    public List<ConfigOption> getCommonOptions(Map<String, Object> params) {
        Object name = params == null ? null : params.get("configOptionName");
        List<ConfigOption> rs = new ArrayList<>();
        for (ConfigOption option : OPTIONS.values()) {
            if (option.getCanShow() == 1 && (name == null || name.equals(option.getConfigName()))) {
                rs.add(option);
            }
        }
        return rs;
    }

    private static String dataIdOf(ConfigOption option, String serverId) {
        String dataId = option.getConfigFile().getConfigPath();
        if (dataId == null && StringUtils.isNotBlank(serverId)) {
            Map<String, Object> server = MicroServerManager.getInstance().queryAllById(serverId);
            if (server != null) {
                dataId = NacosUtil.getPropPath(String.valueOf(server.get("server_name")));
                dataId = new File(dataId).getName();
            }
        }
        return dataId;
    }

    private String currentValue(ConfigOption option, String serverId) {
        if (option.getConfigFile().getConfigPath() == null) {
            return StringUtils.isBlank(serverId) ? null : NacosUtil.getSingleConfigByServerId(serverId, option.getConfigMatch());
        }
        return NacosUtil.getSingleRemoteConfigByDataId(NacosUtil.DEFAULT_GROUP, option.getConfigFile().getConfigPath(), option.getConfigMatch());
    }

    /** Whether oldPass is the value the option (configOptionName, serverId optional) holds now. */
    public boolean oldPassVerify(Map<String, Object> params) {
        ConfigOption option = OPTIONS.get((String) params.get("configOptionName"));
        if (option == null) {
            return false;
        }
        String current = currentValue(option, (String) params.get("serverId"));
        return current != null && current.equals(params.get("oldPass"));
    }

    private Map<String, Object> modifyNacos(ConfigOption option, String value, String dataId) {
        if (StringUtils.isBlank(dataId)) {
            return result("未找到配置" + option.getConfigName() + "所在的配置", false);
        }
        String path = NacosUtil.getProp(NacosUtil.DEFAULT_GROUP, dataId);
        Map<String, Object> rs = modifyConfig(value, option.getConfigMatch(), null, null, path, ConfigFile.FILE_TYPE_PROPERTIES, null);
        if (Boolean.TRUE.equals(rs.get("status")) && !NacosUtil.pushConfig(NacosUtil.DEFAULT_GROUP, dataId, path)) {
            return result("推送配置" + dataId + "失败", false);
        }
        return rs;
    }

    /** Sets an option of the config centre's shared config (weaver.properties). */
    public Map<String, Object> modifyConfigNacos(String configOptionName, String value) {
        ConfigOption option = OPTIONS.get(configOptionName);
        if (option == null) {
            return result("不支持的配置项:" + configOptionName, false);
        }
        return modifyNacos(option, value, dataIdOf(option, null));
    }

    /**
     * Sets an option for the service of that id: an option of the config centre, or a heap setting
     * (xmx, xms) in the service's start script.
     */
    public Map<String, Object> modifyConfig(String configOptionName, String value, String serverId) {
        ConfigOption option = OPTIONS.get(configOptionName);
        if (option != null) {
            return modifyNacos(option, value, dataIdOf(option, serverId));
        }
        Map<String, Object> server = MicroServerManager.getInstance().queryAllById(serverId);
        if (server == null) {
            return result("服务不存在:" + serverId, false);
        }
        return modifyConfigNoServer(configOptionName, value, String.valueOf(server.get("ip")), (String) server.get("install_path"));
    }
}
