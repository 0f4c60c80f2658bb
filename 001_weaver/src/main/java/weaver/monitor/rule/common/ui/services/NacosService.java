package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * The config centre of the managed system as the installer sees it: whether the system is
 * standalone (one E10 application) and whether it keeps its config in local files instead of
 * Nacos, the around services' addresses that go into the configs, and saving and pushing configs.
 */
public class NacosService {

    /** Names of the one application of a standalone deploy. */
    private static final List<String> STANDALONE_SERVERS = List.of("E10", "weaver-allinone");

    /** The property keys the around services set (see initAroundPropMap). */
    public static Map<String, String> aroundPropMap = new HashMap<>();

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    // ---------------------------------------------------------------- kind of deploy

    /**
     * The installed system is standalone: its last successful install task deploys standalone,
     * or one of its services is the standalone application.
     */
    public static boolean isStandAlone() {
        String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        if (StringUtils.isNotBlank(taskId) && isStandAlone(taskId)) {
            return true;
        }
        List<Map<String, Object>> rows = jdbcTemplate().queryForList(
                "select server_name from server_machine where deleted = '0' and server_name in (?, ?)",
                STANDALONE_SERVERS.get(0), STANDALONE_SERVERS.get(1));
        return !rows.isEmpty();
    }

    public static boolean isStandAlone(String taskId) {
        ServerInstallTask task = StringUtils.isBlank(taskId) ? null : ServerInstallTaskManager.getInstance().queryByTid(taskId);
        return task != null && DeployEnum.STANDALONE.getType().equals(task.getDeploy());
    }

    /**
     * The system keeps its config in the config folder of its services: standalone without a
     * Nacos around service.
     */
    public static boolean useLocalConfig() {
        List<Map<String, Object>> nacos = AroundServerManager.getInstance().queryByType("nacos");
        return isStandAlone() && (nacos == null || nacos.isEmpty());
    }

    public static boolean useLocalConfig(String taskId) {
        if (StringUtils.isBlank(taskId)) {
            return useLocalConfig();
        }
        List<Map<String, Object>> nacos = AroundServerManager.getInstance().queryByType("nacos");
        return isStandAlone(taskId) && (nacos == null || nacos.isEmpty());
    }

    /**
     * The install task installs nothing but secondary-development services.
     */
    public static boolean onlySecondev(String taskId) {
        List<String> names = jdbcTemplate().queryForList(
                "select server_name from server_machine where task_id = ? and deleted = '0'", String.class, taskId);
        return !names.isEmpty() && names.stream().allMatch(n -> n != null && n.startsWith("weaver-secondev"));
    }

    // ---------------------------------------------------------------- addresses

    /**
     * The IPv4 addresses of this machine (loopback left out).
     */
    public static List<String> getLocalIPv4List() throws SocketException {
        List<String> ips = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    ips.add(address.getHostAddress());
                }
            }
        }
        return ips;
    }

    private Map<String, Object> e10Placement(String taskId) {
        String sql = "select sm.server_port, mi.ip from server_machine sm left join machine_info mi on sm.machine_id = mi.id"
                + " where sm.task_id = ? and sm.deleted = '0' and sm.server_name in (?, ?)";
        List<Map<String, Object>> rows = jdbcTemplate().queryForList(sql, taskId, STANDALONE_SERVERS.get(0), STANDALONE_SERVERS.get(1));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The host of the standalone application of the task; null when it has none.
     */
    public String getE10Host(String taskId) {
        Map<String, Object> row = e10Placement(taskId);
        return row == null ? null : Objects.toString(row.get("ip"), null);
    }

    public String getE10Port(String taskId) {
        Map<String, Object> row = e10Placement(taskId);
        return row == null ? null : Objects.toString(row.get("server_port"), null);
    }

    /**
     * The web address of the standalone application of the task; "" when it has none.
     */
    public String getLocalWebUrl(String taskId) {
        String host = getE10Host(taskId);
        String port = getE10Port(taskId);
        if (StringUtils.isBlank(host) || StringUtils.isBlank(port)) {
            return "";
        }
        return "http://" + host + ":" + port;
    }

    private static String clusterHost(String ip, String port) {
        List<String> hosts = new ArrayList<>();
        for (String one : ip.split(",")) {
            hosts.add(one.trim() + ":" + port);
        }
        return String.join(",", hosts);
    }

    /**
     * The config keys that the registered around services set (hosts and ports of elasticsearch,
     * kafka, redis, mongodb, rabbitmq, zookeeper); kept in aroundPropMap.
     */
    public Map<String, String> initAroundPropMap() {
        Map<String, String> map = new HashMap<>();
        for (Map<String, Object> row : AroundServerManager.getInstance().queryAll()) {
            String type = (String) row.get("type");
            String ip = (String) row.get("ip");
            String port = (String) row.get("port");
            if (StringUtils.isAnyEmpty(type, ip, port)) {
                continue;
            }
            switch (type) {
                case "elasticsearch":
                    map.put("weaver.common.esearch.client.elasticsearch.hosts", clusterHost(ip, port));
                    break;
                case "kafka":
                    map.put("spring.kafka.bootstrap-servers", clusterHost(ip, port));
                    break;
                case "redis":
                    map.put("weaver.cache.layering-cache.redis.host", ip);
                    map.put("weaver.cache.layering-cache.redis.port", port);
                    map.put("redis.host", ip);
                    map.put("redis.port", port);
                    map.put("redis.deploy", ip.split(",").length == 1 ? "standalone" : "cluster");
                    break;
                case "mongodb":
                    map.put("spring.data.mongodb.host", ip);
                    map.put("spring.data.mongodb.port", port);
                    break;
                case "rabbitmq":
                    map.put("spring.rabbitmq.host", ip);
                    map.put("spring.rabbitmq.port", port);
                    break;
                case "zookeeper":
                    map.put("fs.zookeeperUrl", clusterHost(ip, port));
                    break;
                default:
                    break;
            }
        }
        aroundPropMap = map;
        return map;
    }

    // ---------------------------------------------------------------- configs

    /**
     * Which service each service runs in (weaver.services[name] = service of weaver.properties).
     */
    public Map<String, String> getServiceMapping() {
        Map<String, String> mapping = new LinkedHashMap<>();
        NacosUtil.getAllConfigByDataId("weaver.properties").forEach((k, v) -> {
            if (k.startsWith("weaver.services[") && k.endsWith("]")) {
                mapping.put(k.substring("weaver.services[".length(), k.length() - 1), Objects.toString(v, ""));
            }
        });
        return mapping;
    }

    /**
     * Sets keys of a config and pushes it back.
     */
    public boolean updateFile(String pgId, String dataId, Map<String, Object> propMap) {
        String dir = InstallConstant.NACOS_FILE_PATH + "update" + File.separator + StringUtils.defaultIfBlank(pgId, "default");
        String path = NacosUtil.getProp(NacosUtil.DEFAULT_GROUP, dataId, dir);
        PropUtil.putSafeObjectProperties(path, propMap);
        boolean pushed = NacosUtil.pushConfig(NacosUtil.DEFAULT_GROUP, dataId, path);
        LogUtil.writeLog("nacos_push", "", dataId + "更新推送结果：" + pushed);
        return pushed;
    }

    /**
     * Fills the keys the around services set into the configs of the install task (one dataId,
     * or all when none is given) and pushes them.
     */
    public boolean setNacosNeedProp(String taskId, String dataId) {
        return weaver.monitor.rule.common.util.ConfigProcess.getInstance().install(taskId, dataId, true);
    }

    /**
     * Pushes the configs prepared for the install task.
     */
    public boolean updateNacos(String taskId) {
        boolean pushed = NacosUtil.pushConfigByTid(taskId);
        LogUtil.writeLog("nacos_push", "", "任务" + taskId + "配置推送结果：" + pushed);
        return pushed;
    }

    /**
     * Saves edited content into the config file and pushes it (the file name is its dataId).
     */
    public boolean saveConfigPush(String source, String filePath) {
        File file = new File(filePath);
        FileUtil.writeString(StringUtils.defaultString(source), file, StandardCharsets.UTF_8);
        return NacosUtil.pushConfig(NacosUtil.DEFAULT_GROUP, file.getName(), file.getPath());
    }

    /**
     * The local file path/fileName differs from the config in the config centre.
     */
    public boolean configChanged(String path, String fileName) {
        File local = new File(path, fileName);
        String dir = InstallConstant.NACOS_FILE_PATH + "compare";
        if (!NacosUtil.getPropFile(fileName, dir)) {
            return local.isFile();
        }
        String remote = FileUtil.readString(new File(dir, fileName), StandardCharsets.UTF_8);
        return !local.isFile() || !remote.equals(FileUtil.readString(local, StandardCharsets.UTF_8));
    }

    private void saveHistory(String kind) {
        String dir = InstallConstant.NACOS_FILE_PATH + "history" + File.separator + kind + File.separator
                + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        if (!NacosUtil.getAllConfig(dir)) {
            throw new IllegalStateException("保存配置历史失败");
        }
    }

    /** Keeps a copy of every config as it is before an install. */
    public void saveInstallConfigHistory() {
        saveHistory("install");
    }

    /** Keeps a copy of every config as it is before an upgrade. */
    public void saveUpgradeConfigHistory() {
        saveHistory("upgrade");
    }

    /**
     * Points the CAS ticket registry of weaver-intunifyauth-backserver-service.properties at the
     * redis of weaver-cache.properties (its first node, and its password), after keeping a copy
     * of the configs (type 1: as before an upgrade, else as before an install). The outcome as text.
     */
    public String updateBackServerApplication(String taskId, int type) {
        if (type == 1) {
            saveUpgradeConfigHistory();
        } else {
            saveInstallConfigHistory();
        }
        String nodes = NacosUtil.getSingleConfigByDataId(weaver.monitor.rule.common.constant.PropConstant.WEAVER_CACHE_PROPERTIES,
                weaver.monitor.rule.common.constant.PropConstant.WEAVRE_REDIS_CLUSTER);
        if (StringUtils.isBlank(nodes) || !nodes.split(",")[0].trim().contains(":")) {
            return "weaver-cache.properties中没有redis地址";
        }
        String node = nodes.split(",")[0].trim();
        Map<String, Object> propMap = new HashMap<>();
        propMap.put(weaver.monitor.rule.common.constant.PropConstant.CAS_TICKET_REGISTRY_REDIS_HOST, node.substring(0, node.lastIndexOf(':')));
        propMap.put(weaver.monitor.rule.common.constant.PropConstant.CAS_TICKET_REGISTRY_REDIS_PORT, node.substring(node.lastIndexOf(':') + 1));
        String password = NacosUtil.getSingleConfigByDataId(weaver.monitor.rule.common.constant.PropConstant.WEAVER_CACHE_PROPERTIES,
                weaver.monitor.rule.common.constant.PropConstant.WEAVRE_REDIS_PASSWORD);
        if (password != null) {
            propMap.put(weaver.monitor.rule.common.constant.PropConstant.CAS_TICKET_REGISTRY_REDIS_PASSWORD, password);
        }
        boolean pushed = updateFile(taskId, weaver.monitor.rule.common.constant.PropConstant.WEAVER_INTUNIFYAUTH_BACKSERVER_SERVICE_PROPERTIES, propMap);
        return pushed ? "更新成功" : "更新失败";
    }
}
