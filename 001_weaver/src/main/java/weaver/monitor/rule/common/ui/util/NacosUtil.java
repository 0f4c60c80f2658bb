package weaver.monitor.rule.common.ui.util;

import java.io.File;
import java.nio.file.Files;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.weaver.framework.configcenter.sdk.client.models.SecretContentRequest;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallConfigManager;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * The configuration of the managed system. It lives in the config centre (Nacos, reached over its
 * HTTP open API at the address of the "nacos" around service, signing in with that service's
 * account when it has one), or, for a standalone system without Nacos (NacosService.useLocalConfig),
 * in the config-center folder of each E10 service. Pulled copies are kept under the nacos folder of
 * the install package.
 */
public class NacosUtil {

    public static final String DEFAULT_GROUP = "DEFAULT_GROUP";

    /** Folder of the config files in a service's install path, when no config centre is used. */
    public static final String LOCAL_CONFIG_DIR = "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";

    /** Where pulled copies are kept. */
    private static final String PROP_DIR = InstallConstant.NACOS_FILE_PATH + "config" + File.separator;

    private static final String ENV_DATA_ID = "weaver-env.properties";

    /** A value that refers to the environment config: ${env.xxx}. */
    private static final Pattern ENV_VALUE = Pattern.compile("\\$\\{\\s*(env\\.[^}:\\s]+)\\s*(?::[^}]*)?}");

    private static final int TIMEOUT = 20 * 1000;

    private static final int PAGE_SIZE = 500;

    // ---------------------------------------------------------------- the config centre

    private static Map<String, Object> centre(String type) {
        List<Map<String, Object>> rows = AroundServerManager.getInstance().queryByType(type);
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The address (http://ip:port) of the config centre of that type (the around service, else
     * the registered service of that name); "" when there is none.
     */
    public static String queryConfigCenter(String type) {
        Map<String, Object> row = centre(type);
        if (row != null && StringUtils.isNotBlank((String) row.get("ip"))) {
            return "http://" + row.get("ip") + ":" + StringUtils.defaultIfBlank((String) row.get("port"), "8848");
        }
        List<ServerInfo> infos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(type);
        if (infos != null) {
            for (ServerInfo info : infos) {
                if (info.getMachineInfo() != null && StringUtils.isNotBlank(info.getMachineInfo().getIp())) {
                    return "http://" + info.getMachineInfo().getIp() + ":" + StringUtils.defaultIfBlank(info.getServerport(), "8848");
                }
            }
        }
        return "";
    }

    private static String api(String path) {
        String address = queryConfigCenter("nacos");
        if (StringUtils.isBlank(address)) {
            throw new IllegalStateException("未找到nacos配置中心地址");
        }
        if (!address.endsWith("/nacos")) {
            address = address + "/nacos";
        }
        return address + path;
    }

    /**
     * Nacos signs in: the nacos around service has an account.
     */
    public static boolean isAuthEnabled() {
        Map<String, Object> row = centre("nacos");
        return row != null && StringUtils.isNotBlank((String) row.get("username"));
    }

    /**
     * The account of the config centre (username, password); empty when it has none.
     */
    public static Map<String, String> getAuthParams() {
        Map<String, String> params = new HashMap<>();
        Map<String, Object> row = centre("nacos");
        if (row != null && StringUtils.isNotBlank((String) row.get("username"))) {
            params.put("username", (String) row.get("username"));
            params.put("password", StringUtils.defaultString((String) row.get("password")));
        }
        return params;
    }

    private static String accessToken() {
        Map<String, String> auth = getAuthParams();
        if (auth.isEmpty()) {
            return null;
        }
        Map<String, Object> form = new HashMap<>(auth);
        try (HttpResponse response = HttpRequest.post(api("/v1/auth/login")).form(form).timeout(TIMEOUT).execute()) {
            if (response.getStatus() != 200) {
                throw new IllegalStateException("nacos登录失败:" + response.getStatus());
            }
            return JSONObject.parseObject(response.body()).getString("accessToken");
        }
    }

    private static HttpRequest withToken(HttpRequest request) {
        String token = accessToken();
        if (token != null) {
            request.form("accessToken", token);
        }
        return request.timeout(TIMEOUT);
    }

    /**
     * The content of a config in Nacos; null when it does not exist.
     */
    private static String remoteContent(String group, String dataId) {
        HttpRequest request = HttpRequest.get(api("/v1/cs/configs"))
                .form("dataId", dataId).form("group", StringUtils.defaultIfBlank(group, DEFAULT_GROUP));
        try (HttpResponse response = withToken(request).execute()) {
            if (response.getStatus() == 404) {
                return null;
            }
            if (response.getStatus() != 200) {
                throw new IllegalStateException("获取nacos配置" + dataId + "失败:" + response.getStatus() + " " + response.body());
            }
            return response.body();
        }
    }

    private static boolean publish(String group, String dataId, String content) {
        HttpRequest request = HttpRequest.post(api("/v1/cs/configs")).form("dataId", dataId)
                .form("group", StringUtils.defaultIfBlank(group, DEFAULT_GROUP)).form("content", content).form("type", "properties");
        try (HttpResponse response = withToken(request).execute()) {
            boolean ok = response.getStatus() == 200 && "true".equalsIgnoreCase(StringUtils.trim(response.body()));
            if (!ok) {
                LogUtil.writeLog("nacos_push", "", dataId + "推送失败:" + response.getStatus() + " " + response.body());
            }
            return ok;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, dataId + "推送nacos失败");
            return false;
        }
    }

    /**
     * Every config of the config centre: dataId to content.
     */
    private static Map<String, String> remoteAll() {
        Map<String, String> all = new LinkedHashMap<>();
        for (int page = 1; ; page++) {
            HttpRequest request = HttpRequest.get(api("/v1/cs/configs")).form("dataId", "").form("group", "")
                    .form("search", "accurate").form("pageNo", page).form("pageSize", PAGE_SIZE);
            JSONObject body;
            try (HttpResponse response = withToken(request).execute()) {
                if (response.getStatus() != 200) {
                    throw new IllegalStateException("获取nacos配置列表失败:" + response.getStatus());
                }
                body = JSONObject.parseObject(response.body());
            }
            JSONArray items = body.getJSONArray("pageItems");
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    all.put(item.getString("dataId"), StringUtils.defaultString(item.getString("content")));
                }
            }
            if (items == null || items.isEmpty() || page >= body.getIntValue("pagesAvailable")) {
                return all;
            }
        }
    }

    // ---------------------------------------------------------------- the local config of a standalone system

    private static List<ServerInfo> localConfigServers() {
        return ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList();
    }

    private static String localConfigDir(ServerInfo serverInfo) {
        // formatLinuxPath drops the trailing '/', and callers append the file name
        return SharedUtility.formatLinuxPath(serverInfo.getInstallPath() + LOCAL_CONFIG_DIR) + "/";
    }

    private static ServerInfo localConfigServer(String serverName) {
        List<ServerInfo> servers = StringUtils.isBlank(serverName) ? localConfigServers()
                : ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
        if (servers == null || servers.isEmpty()) {
            servers = localConfigServers();
        }
        if (servers == null || servers.isEmpty()) {
            throw new IllegalStateException("未找到保存本地配置的服务");
        }
        return servers.get(0);
    }

    private static String localContent(ServerInfo serverInfo, String dataId) {
        String path = localConfigDir(serverInfo) + dataId;
        if (!RemoteFileUtil.existsForMachineId(path, serverInfo.getMachineInfo().getId())) {
            return null;
        }
        return RemoteFileUtil.read(path, serverInfo.getMachineInfo().getId());
    }

    // ---------------------------------------------------------------- reading

    private static String content(String group, String dataId) {
        if (NacosService.useLocalConfig()) {
            return localContent(localConfigServer(null), dataId);
        }
        return remoteContent(group, dataId);
    }

    private static Properties parse(String content) {
        Properties properties = new Properties();
        if (content != null) {
            try {
                properties.load(new StringReader(content));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return properties;
    }

    private static Map<String, Object> toMap(Properties properties) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }

    /**
     * The value refers to the environment config (${env.xxx}).
     */
    public static boolean isEnvValue(String value) {
        return value != null && ENV_VALUE.matcher(value).find();
    }

    /**
     * The key of the environment config a value refers to (env.xxx of ${env.xxx}); null when none.
     */
    public static String getEnvKey(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = ENV_VALUE.matcher(value);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static Object resolveEnv(Object value, Properties env) {
        if (!(value instanceof String) || !isEnvValue((String) value)) {
            return value;
        }
        Matcher matcher = ENV_VALUE.matcher((String) value);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String resolved = env.getProperty(matcher.group(1));
            matcher.appendReplacement(sb, Matcher.quoteReplacement(resolved == null ? matcher.group() : resolved));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * The environment config (weaver-env.properties) is in use.
     */
    public static boolean openEnvConfig() {
        try {
            return StringUtils.isNotBlank(content(DEFAULT_GROUP, ENV_DATA_ID));
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "读取" + ENV_DATA_ID + "失败");
            return false;
        }
    }

    /**
     * Every key of a config.
     */
    public static Map<String, Object> getAllConfigByDataId(String dataId) {
        return toMap(parse(content(DEFAULT_GROUP, dataId)));
    }

    /**
     * Every key of a config; with resolveEnv, values that refer to the environment config are
     * replaced by theirs.
     */
    public static Map<String, Object> getAllConfigByDataId(String dataId, boolean resolveEnv) {
        Map<String, Object> map = getAllConfigByDataId(dataId);
        if (resolveEnv && map.values().stream().anyMatch(v -> v instanceof String && isEnvValue((String) v))) {
            Properties env = parse(content(DEFAULT_GROUP, ENV_DATA_ID));
            map.replaceAll((k, v) -> resolveEnv(v, env));
        }
        return map;
    }

    public static Map<String, Object> getAllConfigByDataIdForEnv(String dataId) {
        return getAllConfigByDataId(dataId, true);
    }

    /**
     * The value of key in a config, environment references resolved; null when absent, also when
     * no config centre is registered and none is read from the local config folder.
     */
    public static String getSingleConfigByDataId(String dataId, String key) {
        if (!NacosService.useLocalConfig() && StringUtils.isBlank(queryConfigCenter("nacos"))) {
            return null;
        }
        Object value = getAllConfigByDataId(dataId, true).get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Same, preferring the copy prepared for the install task (nacos/&lt;taskId&gt;/target).
     */
    public static String getSingleConfigByDataId(String dataId, String key, String taskId) {
        File taskFile = new File(InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target", dataId);
        if (StringUtils.isNotBlank(taskId) && taskFile.isFile()) {
            Properties properties = parse(FileUtil.readString(taskFile, StandardCharsets.UTF_8));
            if (properties.containsKey(key)) {
                return properties.getProperty(key);
            }
        }
        return getSingleConfigByDataId(dataId, key);
    }

    /**
     * The value of key straight from the config centre, whatever the deploy.
     */
    public static String getSingleRemoteConfigByDataId(String group, String dataId, String key) {
        return parse(remoteContent(group, dataId)).getProperty(key);
    }

    private static String dataIdOfServer(String serverName) {
        String finalName = MicroServerManager.getInstance().getFinalServiceName(serverName);
        Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(finalName);
        String dataId = micro == null ? null : (String) micro.get("data_id");
        return StringUtils.isBlank(dataId) ? finalName + ".properties" : dataId;
    }

    /**
     * Every key of the config of a service (the service it is merged into counts).
     */
    public static Map<String, Object> getNacosConfigByServerName(String serverName) {
        return getAllConfigByDataId(dataIdOfServer(serverName));
    }

    /**
     * Same, read from the service's own config folder when the system is standalone without Nacos.
     */
    public static Map<String, Object> getNacosConfigByServerNameContainAlone(String serverName) {
        if (NacosService.useLocalConfig()) {
            return toMap(parse(localContent(localConfigServer(serverName), dataIdOfServer(serverName))));
        }
        return getNacosConfigByServerName(serverName);
    }

    public static String getSingleConfigByServerName(String serverName, String key) {
        Object value = getNacosConfigByServerName(serverName).get(key);
        return value == null ? null : value.toString();
    }

    /**
     * The value of key in the config of a service; when no config centre is used, from the config
     * folder of the service of that id.
     */
    public static String getSingleConfigByServerName(String serverName, String key, String serverId) {
        if (NacosService.useLocalConfig() && StringUtils.isNotBlank(serverId)) {
            List<ServerInfo> infos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
            if (infos != null && !infos.isEmpty()) {
                return parse(localContent(infos.get(0), dataIdOfServer(serverName))).getProperty(key);
            }
        }
        return getSingleConfigByServerName(serverName, key);
    }

    public static String getSingleConfigByServerId(String serverId, String key) {
        String serverName = ServerInfoManager.getInstance(ActionType.OTHER).getServerNameByID(serverId);
        if (StringUtils.isBlank(serverName)) {
            return null;
        }
        return getSingleConfigByServerName(serverName, key, serverId);
    }

    // ---------------------------------------------------------------- pulling to files

    private static boolean write(String content, File file) {
        if (content == null) {
            return false;
        }
        FileUtil.writeString(content, file, StandardCharsets.UTF_8);
        return true;
    }

    /**
     * Pulls a config into folder/dataId; false when it does not exist.
     */
    public static boolean getPropFile(String dataId, String folder) {
        return write(content(DEFAULT_GROUP, dataId), new File(folder, dataId));
    }

    /**
     * Pulls a config into dir/dataId and answers the path of the copy; for an absent config no
     * file is left there (callers test it and create the config).
     */
    public static String getProp(String group, String dataId, String dir) {
        File file = new File(dir, dataId);
        if (!write(content(group, dataId), file)) {
            FileUtil.del(file);
        }
        return file.getPath();
    }

    public static String getProp(String group, String dataId) {
        return getProp(group, dataId, PROP_DIR);
    }

    /**
     * Pulls a config for the upgrade centre; the copy is the one it edits and pushes back.
     */
    public static String getProp4Upgrade(String group, String dataId) {
        return getProp(group, dataId, PROP_DIR + "upgrade");
    }

    public static String getProp4Upgrade(String group, String dataId, String dir) {
        return getProp(group, dataId, dir);
    }

    /**
     * Pulls the config of a service and answers the path of the copy.
     */
    public static String getPropPath(String serverName) {
        return getProp(DEFAULT_GROUP, dataIdOfServer(serverName));
    }

    /**
     * Pulls a config into dir/dataId.
     */
    public static boolean pullPropToLocalPath(String dataId, String dir) {
        return getPropFile(dataId, dir);
    }

    /**
     * Pulls a config of a service to a local file: from the service's own config folder when no
     * config centre is used.
     */
    public static boolean pullPropToLocalPath(String dataId, String localFile, String serverName) throws IOException {
        String content = NacosService.useLocalConfig() ? localContent(localConfigServer(serverName), dataId) : remoteContent(DEFAULT_GROUP, dataId);
        if (content == null) {
            return false;
        }
        Files.createDirectories(new File(localFile).toPath().toAbsolutePath().getParent());
        Files.write(new File(localFile).toPath(), content.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /**
     * Saves every config into dir (one file a dataId).
     */
    public static boolean getAllConfig(String dir) {
        try {
            fetchAllConfigs(dir);
            return true;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "拉取全部配置失败");
            return false;
        }
    }

    public static void fetchAllConfigs(String dir) {
        FileUtil.mkdir(dir);
        if (NacosService.useLocalConfig()) {
            ServerInfo server = localConfigServer(null);
            String folder = localConfigDir(server);
            String machineId = server.getMachineInfo().getId();
            for (String name : RemoteFileUtil.fileList(folder, machineId)) {
                String fileName = new File(name).getName();
                if (!RemoteFileUtil.getFile(folder + fileName, new File(dir, fileName).getPath(), machineId)) {
                    throw new IllegalStateException("拉取配置" + fileName + "失败");
                }
            }
            return;
        }
        for (Map.Entry<String, String> config : remoteAll().entrySet()) {
            write(config.getValue(), new File(dir, config.getKey()));
        }
    }

    // ---------------------------------------------------------------- pushing

    /**
     * Sends a local file to folder targetDir of the machine.
     */
    public static boolean pushLocalConfig(String machineId, String localFile, String targetDir) {
        File file = new File(localFile);
        if (!file.isFile()) {
            return false;
        }
        String dir = SharedUtility.formatLinuxPath(targetDir);
        String target = dir.endsWith("/") ? dir + file.getName() : dir + "/" + file.getName();
        return RemoteFileUtil.writeToFile(target, FileUtil.readString(file, StandardCharsets.UTF_8), machineId);
    }

    /**
     * Pushes a file as config dataId: to Nacos, or, without a config centre, into the config
     * folder of every E10 service.
     */
    public static boolean pushConfig(String group, String dataId, String filePath) {
        File file = new File(filePath);
        if (!file.isFile()) {
            LogUtil.writeLog("nacos_push", "", filePath + "不存在");
            return false;
        }
        if (NacosService.useLocalConfig()) {
            boolean ok = true;
            for (ServerInfo server : localConfigServers()) {
                File named = file;
                if (!file.getName().equals(dataId)) {
                    named = new File(FileUtil.getTmpDirPath(), dataId);
                    FileUtil.copy(file, named, true);
                }
                ok &= pushLocalConfig(server.getMachineInfo().getId(), named.getPath(), localConfigDir(server));
            }
            return ok;
        }
        return publish(group, dataId, FileUtil.readString(file, StandardCharsets.UTF_8));
    }

    /**
     * Pushes the edited copy of a service's config (see getPropPath).
     */
    public static boolean pushConfig(String serverName, String propPath) {
        return pushConfig(DEFAULT_GROUP, new File(propPath).getName(), propPath);
    }

    public static boolean push(String dataId, String filePath) {
        return pushConfig(DEFAULT_GROUP, dataId, filePath);
    }

    public static boolean pushNew(String dataId, String filePath) {
        return pushConfig(DEFAULT_GROUP, dataId, filePath);
    }

    private static boolean pushFolder(String dir) {
        File[] files = new File(dir).listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return false;
        }
        boolean ok = true;
        for (File file : files) {
            ok &= pushConfig(DEFAULT_GROUP, file.getName(), file.getPath());
        }
        return ok;
    }

    /**
     * Pushes the configs prepared for an install task (nacos/&lt;taskId&gt;/target).
     */
    public static boolean pushConfigByTid(String taskId) {
        return pushFolder(InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "target");
    }

    /**
     * Pushes back the configs as they were before the install task (nacos/&lt;taskId&gt;/source).
     */
    public static boolean revertConfigByTid(String taskId) {
        return pushFolder(InstallConstant.NACOS_FILE_PATH + taskId + File.separator + "source");
    }

    /**
     * Pushes back a saved config (configPath/fileName), or every file of configPath when no name
     * is given.
     */
    public static boolean revert(String configPath, String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return pushFolder(configPath);
        }
        return pushConfig(DEFAULT_GROUP, fileName, new File(configPath, fileName).getPath());
    }

    /**
     * Replaces sourceValue by targetValue in every config and pushes those that changed.
     */
    public static void updateConfigBatch(String sourceValue, String targetValue) {
        if (StringUtils.isEmpty(sourceValue)) {
            return;
        }
        String dir = PROP_DIR + "batch" + File.separator;
        FileUtil.del(dir);
        fetchAllConfigs(dir);
        List<String> failed = new ArrayList<>();
        File[] files = new File(dir).listFiles(File::isFile);
        for (File file : files == null ? new File[0] : files) {
            String content = FileUtil.readString(file, StandardCharsets.UTF_8);
            if (content.contains(sourceValue)) {
                FileUtil.writeString(content.replace(sourceValue, StringUtils.defaultString(targetValue)), file, StandardCharsets.UTF_8);
                if (!pushConfig(DEFAULT_GROUP, file.getName(), file.getPath())) {
                    failed.add(file.getName());
                }
            }
        }
        if (!failed.isEmpty()) {
            throw new IllegalStateException("配置推送失败:" + failed);
        }
    }

    /**
     * Readies a request to the config centre's secret service: the centre's address and account
     * and the environment's config secret key; the caller then sets what to encrypt or decrypt
     * (dataId, content, encrypt), which start cleared.
     */
    public static SecretContentRequest getSecretContentRequest(SecretContentRequest request) {
        request.setDataId(null);
        request.setContent(null);
        request.setEncrypt(false);
        request.setServerAddr(queryConfigCenter("nacos"));
        Map<String, String> auth = getAuthParams();
        request.setUsername(auth.get("username"));
        request.setPassword(auth.get("password"));
        request.setSecretKey(ServerInstallConfigManager.getInstance().getConfigSecretkey());
        return request;
    }
}
