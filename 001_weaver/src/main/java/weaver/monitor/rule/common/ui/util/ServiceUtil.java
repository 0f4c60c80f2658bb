package weaver.monitor.rule.common.ui.util;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.bean.FrontInfo;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.impl.AddMergeServiceImpl;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * What the installer and the operations pages ask about the managed system's services: how they
 * are deployed (on machines, in docker, on Kubernetes), which services an install task holds,
 * where the system is reached, and the front (e10-front) nodes.
 */
public class ServiceUtil {

    /** Install task states (server_install_task.status). */
    private static final int TASK_RUNNING = 0;

    private static final String DEPLOY_NORMAL = "normal";
    private static final String DEPLOY_DOCKER = "docker";
    private static final String DEPLOY_K8S = "k8s";

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    private static ServerInfoManager serverInfoManager() {
        return ServerInfoManager.getInstance(ActionType.OTHER);
    }

    private static ServerInstallTask task(String taskId) {
        return StringUtils.isBlank(taskId) ? null : ServerInstallTaskManager.getInstance().queryByTid(taskId);
    }

    // ---------------------------------------------------------------- deploy type

    /**
     * deploy.type of the platform's deploy settings (app/config/deploy.properties).
     */
    private static String platformDeployType() {
        String path = InstallConstant.APP_DIR + "config" + File.separator + "deploy.properties";
        if (!new File(path).isFile()) {
            return null;
        }
        return StringUtils.trimToNull(PropUtil.getProperties(path, "deploy.type"));
    }

    /**
     * How the platform's services are deployed: "k8s", "docker" or "normal".
     */
    public static String getServerDeployType() {
        if (ContainerUtil.isNewContainerDeploy()) {
            return DEPLOY_K8S;
        }
        if (ContainerUtil.isContainerDeploy() || DEPLOY_DOCKER.equalsIgnoreCase(platformDeployType())) {
            return DEPLOY_DOCKER;
        }
        return DEPLOY_NORMAL;
    }

    /**
     * How a registered service is deployed: "k8s", "docker" (it runs from an image) or "normal";
     * null when no service has that name.
     */
    public static String getServerDeployType(String serverName) {
        List<ServerInfo> infos = serverInfoManager().getServerInfosByServerName(serverName);
        if (infos == null || infos.isEmpty()) {
            return null;
        }
        if (ContainerUtil.isNewContainerDeploy()) {
            return DEPLOY_K8S;
        }
        boolean image = infos.stream().anyMatch(i -> StringUtils.isNotBlank(i.getImage()));
        return image || DEPLOY_DOCKER.equalsIgnoreCase(platformDeployType()) ? DEPLOY_DOCKER : DEPLOY_NORMAL;
    }

    public static boolean isDockerDeploy(Object serverName) {
        return serverName != null && DEPLOY_DOCKER.equals(getServerDeployType(serverName.toString()));
    }

    public static boolean isDockerDeploy(String serverName) {
        return DEPLOY_DOCKER.equals(getServerDeployType(serverName));
    }

    public static boolean isK8sDeploy(String serverName) {
        return DEPLOY_K8S.equals(getServerDeployType(serverName));
    }

    /** The registered service of that name runs in a container. */
    public static boolean isContainerServer(String serverName) {
        String type = getServerDeployType(serverName);
        return DEPLOY_DOCKER.equals(type) || DEPLOY_K8S.equals(type);
    }

    /** The system's services run in containers. */
    public static boolean isContainer() {
        return ContainerUtil.isContainerDeploy();
    }

    /** The install task deploys into containers. */
    public static boolean isContainer(String taskId) {
        ServerInstallTask task = task(taskId);
        return task != null && "1".equals(String.valueOf(task.getContainer()));
    }

    /** Some around service runs in a container. */
    public static boolean isAroundServerContainerEnv() {
        List<Map<String, Object>> rows = AroundServerManager.getInstance().queryAll();
        return rows.stream().anyMatch(r -> isContainerServer(Objects.toString(r.get("type"), "")));
    }

    // ---------------------------------------------------------------- install tasks

    /** The task adds to an installed system (add, split, fusion). */
    public static boolean isAdd(String taskId) {
        ServerInstallTask task = task(taskId);
        if (task == null) {
            return false;
        }
        String type = task.getInstallType();
        return DeployEnum.ADD.getType().equals(type) || DeployEnum.SPLIT.getType().equals(type) || DeployEnum.FUSION.getType().equals(type);
    }

    private static List<String> taskServers(String taskId) {
        return jdbcTemplate().queryForList("select server_name from server_machine where task_id = ? and deleted = '0'", String.class, taskId);
    }

    /** The task installs the IM service. */
    public static boolean haveIm(String taskId) {
        return taskServers(taskId).contains("weaver-im");
    }

    /** The task installs Nacos (around service of the task). */
    public static boolean haveNacos(String taskId) {
        List<Map<String, Object>> rows = AroundServerManager.getInstance().getServiceByTid(taskId, "nacos");
        return rows != null && !rows.isEmpty();
    }

    /** The IM leveldb of the task is placed on its own (not beside weaver-im). */
    public static boolean levelDBIsalone(String taskId) {
        List<Map<String, Object>> rows = jdbcTemplate().queryForList("select server_name, machine_id, install_path from server_machine"
                + " where task_id = ? and deleted = '0' and server_name in ('weaver-im', 'weaver-im-leveldb')", taskId);
        Map<String, Object> leveldb = rows.stream().filter(r -> "weaver-im-leveldb".equals(r.get("server_name"))).findFirst().orElse(null);
        if (leveldb == null) {
            return false;
        }
        return rows.stream().filter(r -> "weaver-im".equals(r.get("server_name")))
                .noneMatch(r -> Objects.equals(r.get("machine_id"), leveldb.get("machine_id")));
    }

    /** A standalone install task. */
    public static boolean isQuickAlone(String taskId) {
        ServerInstallTask task = task(taskId);
        return task != null && DeployEnum.STANDALONE.getType().equals(task.getDeploy());
    }

    /** A standalone install task whose services all sit on one machine. */
    public static boolean isQuickSingleAlone(String taskId) {
        if (!isQuickAlone(taskId)) {
            return false;
        }
        List<String> machines = jdbcTemplate().queryForList("select distinct machine_id from server_machine where task_id = ? and deleted = '0'",
                String.class, taskId);
        return machines.size() == 1;
    }

    /**
     * State of the latest install task (server_install_task.status); -1 when there is none.
     */
    public static int getInstallStatus() {
        Map<String, Object> task = ServerInstallTaskManager.getInstance().getCurrentTask();
        if (task == null || task.get("status") == null) {
            return -1;
        }
        return ((Number) task.get("status")).intValue();
    }

    /** The system has been installed: a successful install task exists. */
    public static boolean checkDeploy() {
        return StringUtils.isNotBlank(ServerInstallTaskManager.getInstance().getSuccessTaskId());
    }

    /** The platform may upgrade itself: no install is running. */
    public static boolean isOpenMonitorUpgrade() {
        return getInstallStatus() != TASK_RUNNING;
    }

    /** Services of the successful installs. */
    public static List<String> getAllInstalledService() {
        return jdbcTemplate().queryForList("select distinct sm.server_name from server_machine sm, server_install_task t"
                + " where sm.task_id = t.task_id and t.status = 4 and t.deleted = 0 and sm.deleted = '0'", String.class);
    }

    // ---------------------------------------------------------------- kinds of services

    private static List<String> microServers(String where) {
        return jdbcTemplate().queryForList("select distinct server_name from micro_server where deleted = 0 and " + where, String.class);
    }

    /** Project services (project_type special of micro_server). */
    public static List<String> getSpecialServiceList() {
        return microServers("project_type = 'special'");
    }

    public static boolean isSpecial(String serverName) {
        return getSpecialServiceList().contains(serverName);
    }

    /** Services that carry the ebuilder (include_eb of micro_server). */
    public static List<String> getEBService() {
        return microServers("include_eb = 1");
    }

    public static boolean isEbService(String serverName) {
        return getEBService().contains(serverName);
    }

    /** The service is a combined service that others are merged into. */
    public static boolean isMergeService(String serverName) {
        return !MergeModuleManager.getInstance().queryRealServiceIncludeByServerName(serverName).isEmpty();
    }

    /** A key of the config of the service (such as merge_metadata_services); null when absent. */
    public static String getMergeServiceForkey(String serverName, String key) {
        try {
            return NacosUtil.getSingleConfigByServerName(serverName, key);
        } catch (Exception e) {
            LogUtil.writeErrorLog("读取" + serverName + "配置" + key + "失败：", e);
            return null;
        }
    }

    /** The technical upgrade options set for the install. */
    public static String getTechUpgradeOptions() {
        return InstallConfigUtil.getConfig("techUpgradeOptions");
    }

    public static String getTechUpgradeOptions(String taskId) {
        return InstallConfigUtil.getConfig(taskId, "techUpgradeOptions");
    }

    // ---------------------------------------------------------------- merging added services

    public static boolean addServiceToMerge(String path, String pgId) {
        return new AddMergeServiceImpl().addServiceToMerge(path, pgId);
    }

    public static HttpResponse checkMergeAdd(String path, String pgId) {
        return new AddMergeServiceImpl().checkMergeAdd(path, pgId);
    }

    public static boolean updateAddConfig(String path, String pgId) {
        return new AddMergeServiceImpl().updateConfig(path, pgId);
    }

    // ---------------------------------------------------------------- addresses

    private static Map<String, Object> e10Placement(String taskId) {
        String sql = "select sm.server_port, sm.install_path, mi.ip from server_machine sm"
                + " left join machine_info mi on sm.machine_id = mi.id where sm.deleted = '0' and sm.server_name in ('E10', 'weaver-allinone', 'weaver-gateway')"
                + (StringUtils.isBlank(taskId) ? "" : " and sm.task_id = ?") + " order by sm.server_name";
        List<Map<String, Object>> rows = StringUtils.isBlank(taskId) ? jdbcTemplate().queryForList(sql) : jdbcTemplate().queryForList(sql, taskId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The address (http://ip:port) the system answers at inside the network; "" when unknown. */
    public static String getInnerE10Addr(String taskId) {
        Map<String, Object> row = e10Placement(taskId);
        if (row == null || row.get("ip") == null) {
            return "";
        }
        return "http://" + row.get("ip") + ":" + Objects.toString(row.get("server_port"), "80");
    }

    /** The address users reach the system at: its domain when set, else the inner address. */
    public static String getOuterE10Addr(String taskId) {
        String domain = StringUtils.isBlank(taskId) ? InstallConfigUtil.getConfig("domain") : InstallConfigUtil.getConfig(taskId, "domain");
        return StringUtils.isNotBlank(domain) ? domain : getInnerE10Addr(taskId);
    }

    /** The address of a service of the task (http://ip:port); "" when it is not placed. */
    public static String getDomainAddr(String taskId, String serverName) {
        List<Map<String, Object>> rows = jdbcTemplate().queryForList("select sm.server_port, mi.ip from server_machine sm"
                + " left join machine_info mi on sm.machine_id = mi.id where sm.task_id = ? and sm.server_name = ? and sm.deleted = '0'", taskId, serverName);
        if (rows.isEmpty() || rows.get(0).get("ip") == null) {
            return "";
        }
        return "http://" + rows.get(0).get("ip") + ":" + Objects.toString(rows.get(0).get("server_port"), "");
    }

    /** host:port of the config centre the task's services register with; "" when none. */
    public static String getWebappHost(String taskId) {
        List<Map<String, Object>> rows = AroundServerManager.getInstance().getServiceByTid(taskId, "nacos");
        if (rows == null || rows.isEmpty()) {
            rows = AroundServerManager.getInstance().queryByType("nacos");
        }
        if (rows == null || rows.isEmpty() || rows.get(0).get("ip") == null) {
            return "";
        }
        return rows.get(0).get("ip") + ":" + Objects.toString(rows.get(0).get("port"), "8848");
    }

    /** The address of this machine on the docker bridge (docker0). */
    public static String getDockerIp() {
        try {
            NetworkInterface docker = NetworkInterface.getByName("docker0");
            if (docker != null) {
                for (InetAddress address : Collections.list(docker.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.writeErrorLog("获取docker0地址失败：", e);
        }
        return "172.17.0.1";
    }

    /** The host name of the registered machine of that ip. */
    public static String getHostName(String ip) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (machine == null) {
            return "";
        }
        return StringUtils.trimToEmpty(XcShellUtils.doLinuxShellRemoteWithMachineId(machine.getId(), "hostname", "hostname"));
    }

    public static boolean isIpv6(String ip) {
        return ip != null && ip.contains(":");
    }

    /**
     * The placements of a service: ip, install path and its config folder (configPath).
     */
    public static List<Map<String, Object>> getE10ServerInfo(String serverName) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (ServerInfo info : serverInfoManager().getServerInfosByServerName(serverName)) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", info.getId());
            map.put("ip", info.getMachineInfo() == null ? null : info.getMachineInfo().getIp());
            map.put("installPath", info.getInstallPath());
            map.put("configPath", SharedUtility.formatLinuxPath(info.getInstallPath() + NacosUtil.LOCAL_CONFIG_DIR));
            result.add(map);
        }
        return result;
    }

    /** The baseline version of the system. */
    public static String getE10Version() {
        return SharedUtility.getBaselineVersion();
    }

    /** A license has been loaded into the platform. */
    public static boolean isLoadLicense() {
        File[] files = new File(InstallConstant.LICENSE_PATH).listFiles(File::isFile);
        return files != null && files.length > 0;
    }

    /** The MySQL around service placed on the machine; null when none. */
    public static Map<String, Object> getMysqlService(String machineId) {
        List<Map<String, Object>> rows = AroundServerManager.getInstance().queryByTypeAndMid("mysql", machineId);
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    public static Map<String, Object> getMysqlService(String taskId, String machineId) {
        List<Map<String, Object>> rows = AroundServerManager.getInstance().getServiceByTid(taskId, "mysql");
        return rows == null ? null : rows.stream().filter(r -> Objects.equals(machineId, r.get("machine_id"))).findFirst().orElse(null);
    }

    /**
     * Checks that a database server answers with that account (true), else says why.
     */
    public static HttpResponse<Object> checkServer(String serverName, String ip, String port, String user, String password, String dbName) {
        String url = "jdbc:mysql://" + ip + ":" + port + "/" + StringUtils.defaultString(dbName)
                + "?connectTimeout=5000&socketTimeout=5000&useSSL=false&allowPublicKeyRetrieval=true";
        Properties props = new Properties();
        props.put("user", StringUtils.defaultString(user));
        props.put("password", StringUtils.defaultString(password));
        try (Connection ignored = DriverManager.getConnection(url, props)) {
            return HttpResponse.createInstance(true);
        } catch (Exception e) {
            LogUtil.writeErrorLog("连接" + serverName + "(" + ip + ":" + port + ")失败：", e);
            return HttpResponse.createInstance("连接" + serverName + "失败：" + e.getMessage(), "500");
        }
    }

    // ---------------------------------------------------------------- front

    /**
     * The front nodes (e10-front): server, machine, ip, install path, the build folder of the
     * front resources and, on Kubernetes, the pod.
     */
    public static List<FrontInfo> getFrontInfoList() {
        return serverInfoManager().getServerInfosByServerName("e10-front").stream().map(info -> {
            FrontInfo front = new FrontInfo();
            front.setServerId(info.getId());
            if (info.getMachineInfo() != null) {
                front.setMachineId(info.getMachineInfo().getId());
                front.setIp(info.getMachineInfo().getIp());
            }
            front.setInstallPath(info.getInstallPath());
            front.setBuildPath(StringUtils.isBlank(info.getInstallPath()) ? null : SharedUtility.formatLinuxPath(info.getInstallPath() + "/build"));
            if (ContainerUtil.isNewContainerDeploy()) {
                front.setPodName(info.getServerName());
            }
            return front;
        }).collect(Collectors.toList());
    }

    /**
     * The "other steps" page of the finished install has been passed (the password is asked for
     * only after it).
     */
    public static boolean isCheckOtherStep() {
        ServerInstallTask task = ServerInstallTaskManager.getInstance().getSuccessTask();
        return task != null && "1".equals(PropUtil.getProperties(
                weaver.monitor.rule.common.constant.InstallStepConstant.STEP_PATH + task.getTaskId(), "otherStep"));
    }

    /**
     * Points each micro_server_detail row whose server id no longer belongs to an installed
     * service at the installed service of its name.
     */
    public static weaver.monitor.controller.JsonResponse syncEbServerId() {
        List<Map<String, Object>> installed = weaver.monitor.rule.common.ui.manage.ServerMachineManager.getInstance().getAllSuccess();
        Map<String, String> idByName = new LinkedHashMap<>();
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (Map<String, Object> row : installed) {
            ids.add(String.valueOf(row.get("id")));
            idByName.putIfAbsent(String.valueOf(row.get("server_name")), String.valueOf(row.get("id")));
        }
        weaver.monitor.rule.common.ui.services.MicroServerDetailService detailService =
                new weaver.monitor.rule.common.ui.services.impl.MicroServerDetailServiceImpl();
        List<String> missing = new ArrayList<>();
        int fixed = 0;
        for (weaver.monitor.rule.common.entity.install.MicroServerDetail detail : detailService.selectAll()) {
            if (ids.contains(detail.getServerId())) {
                continue;
            }
            String id = idByName.get(detail.getServerName());
            if (id == null) {
                missing.add(detail.getServerName());
                continue;
            }
            detail.setServerId(id);
            detailService.updateDetailServeId(detail);
            fixed++;
        }
        if (!missing.isEmpty()) {
            return new weaver.monitor.controller.JsonResponse(false, "未找到已安装的服务：" + String.join(",", missing));
        }
        return new weaver.monitor.controller.JsonResponse(true, "修复" + fixed + "条eb数据");
    }
}
