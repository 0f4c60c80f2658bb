package weaver.monitor.rule.common.ui.services.container;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.vo.container.OperationDeploymentVO;
import weaver.monitor.vo.container.ServerDeployVO;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * 容器（Kubernetes）部署的服务运维：deployments 的列表、伸缩、重启、yaml 和健康检查，经 kubectl
 * 在服务的 namespace 里执行；非容器部署（虚拟机）的同名服务从服务表取。
 */
public class ContainerEnvService extends BaseTools {

    private static final long TIMEOUT = 30000L;

    /** a service is healthy in this state (serverstatus) */
    private static final int STATUS_NORMAL = 6;

    private ContainerEnvService() {
    }

    public static ContainerEnvService getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final ContainerEnvService INSTANCE = new ContainerEnvService();
    }

    /**
     * The deployments (with statefulsets too when withStatefulsets) and their desired pod
     * counts; only those named in serverNames unless it is null.
     */
    public static List<ServerDeployVO> getContainerDeploymentList(List<String> serverNames, boolean withStatefulsets) {
        List<ServerDeployVO> rs = new ArrayList<>(workloads("deployments", serverNames));
        if (withStatefulsets) {
            rs.addAll(workloads("statefulsets", serverNames));
        }
        return rs;
    }

    public List<ServerDeployVO> getContainerDeploymentList() {
        return getContainerDeploymentList(null, false);
    }

    private static List<ServerDeployVO> workloads(String kind, List<String> serverNames) {
        List<ServerDeployVO> rs = new ArrayList<>();
        for (String line : kubectl(TIMEOUT, "get", kind, "-n", getNamespace(), "-o",
                "jsonpath={range .items[*]}{.metadata.name}{\"\\t\"}{.spec.replicas}{\"\\n\"}{end}")) {
            String[] cols = line.trim().split("\t");
            if (serverNames != null && !serverNames.contains(cols[0])) {
                continue;
            }
            long pods = cols.length > 1 && StringUtils.isNumeric(cols[1]) ? Long.parseLong(cols[1]) : 0L;
            rs.add(new ServerDeployVO(cols[0], pods));
        }
        return rs;
    }

    /** the around services (statefulsets) of that type, all when serverType is blank */
    public List<ServerDeployVO> getAroundServerDeploymentList(String serverType) {
        return workloads("statefulsets", null).stream()
                .filter(vo -> StringUtils.isBlank(serverType) || vo.getServerName().contains(serverType))
                .collect(Collectors.toList());
    }

    /**
     * The servers of serverName that are not in containers; for "start" those not running, for
     * "stop" those running, else all.
     */
    public List<ServerInfo> getOperationVmServerList(String serverName, String operation) {
        return vmServers(serverName).stream().filter(serverInfo -> {
            boolean running = Integer.valueOf(STATUS_NORMAL).equals(serverInfo.getServerstatus());
            if ("start".equals(operation)) {
                return !running;
            }
            return !"stop".equals(operation) || running;
        }).collect(Collectors.toList());
    }

    private static List<ServerInfo> vmServers(String serverName) {
        return ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).stream()
                .filter(serverInfo -> serverInfo.getMachineInfo() == null
                        || !Integer.valueOf(1).equals(serverInfo.getMachineInfo().getIsContainerDeploy()))
                .collect(Collectors.toList());
    }

    /** deletes the pods of the servers (their deployment starts new ones); server id -> done */
    public Map<String, Boolean> restartPods(String targetPage, List<String> serverIds) {
        Map<String, Boolean> rs = new LinkedHashMap<>();
        for (String serverId : serverIds) {
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
            boolean done = false;
            if (!serverInfos.isEmpty() && serverInfos.get(0).getMachineInfo() != null) {
                String pod = serverInfos.get(0).getMachineInfo().getMachineName();
                done = String.join("\n", kubectl(TIMEOUT, "delete", "pod", pod, "-n", getNamespace())).contains("deleted");
            }
            rs.put(serverId, done);
            notify(targetPage, "restartPods", done, serverId);
        }
        return rs;
    }

    /** rolling restart of the deployment */
    public static boolean restart(String serverName) {
        return String.join("\n", kubectl(TIMEOUT, "rollout", "restart", "deployment/" + serverName, "-n", getNamespace())).contains("restarted");
    }

    /** scales each deployment up to nodeNum pods */
    public Map<String, Boolean> batchStartDeployments(String targetPage, List<OperationDeploymentVO> starts) {
        return scale(targetPage, starts, (current, nodeNum) -> Math.max(current, nodeNum));
    }

    /** stops nodeNum pods of each deployment */
    public Map<String, Boolean> batchStopDeployments(String targetPage, List<OperationDeploymentVO> stops) {
        return scale(targetPage, stops, (current, nodeNum) -> Math.max(0L, current - nodeNum));
    }

    /** sets each deployment to nodeNum pods */
    public Map<String, Boolean> batchChangeDeployments(String targetPage, List<OperationDeploymentVO> changes) {
        return scale(targetPage, changes, (current, nodeNum) -> nodeNum);
    }

    private interface Replicas {
        long of(long current, long nodeNum);
    }

    private Map<String, Boolean> scale(String targetPage, List<OperationDeploymentVO> ops, Replicas replicas) {
        Map<String, Long> current = new HashMap<>();
        getContainerDeploymentList().forEach(vo -> current.put(vo.getServerName(), vo.getPodNum()));
        Map<String, Boolean> rs = new LinkedHashMap<>();
        for (OperationDeploymentVO op : ops) {
            if (op == null || op.getNodeNum() == null || !current.containsKey(op.getServerName())) {
                continue;
            }
            long target = replicas.of(current.get(op.getServerName()), op.getNodeNum());
            boolean done = String.join("\n", kubectl(TIMEOUT, "scale", "deployment", op.getServerName(),
                    "--replicas=" + target, "-n", getNamespace())).contains("scaled");
            rs.put(op.getServerName(), done);
            notify(targetPage, "scaleDeployment", done, op.getServerName());
        }
        return rs;
    }

    public Object getDeploymentDetail(String serverName) {
        String json = String.join("\n", kubectl(TIMEOUT, "get", "deployment", serverName, "-n", getNamespace(), "-o", "json"));
        return StringUtils.isBlank(json) ? null : JSON.parseObject(json);
    }

    public String getDeployYaml(String serverName) {
        return String.join("\n", kubectl(TIMEOUT, "get", "deployment", serverName, "-n", getNamespace(), "-o", "yaml"));
    }

    public String getPodYaml(String podName) {
        return String.join("\n", kubectl(TIMEOUT, "get", "pod", podName, "-n", getNamespace(), "-o", "yaml"));
    }

    /** pushes to the page, for each deployment, whether all its pods are ready */
    public void batchCheckDeploymentHealth(String targetPage, List<String> serverNames) {
        for (DeploymentInfo info : getDeploymentInfos(TIMEOUT)) {
            if (serverNames != null && !serverNames.contains(info.getName())) {
                continue;
            }
            String[] ready = info.getReady().split("/");
            boolean healthy = ready.length == 2 && ready[0].equals(ready[1]) && !"0".equals(ready[1]);
            notify(targetPage, "deploymentHealth", healthy, info);
        }
    }

    /** pushes to the page, for each non-container server of those names, whether its port answers */
    public void batchCheckVmHealth(String targetPage, List<String> serverNames) {
        for (String serverName : serverNames) {
            for (ServerInfo serverInfo : vmServers(serverName)) {
                Map<String, Object> data = new HashMap<>();
                data.put("serverId", serverInfo.getId());
                data.put("serverName", serverInfo.getServerName());
                String ip = serverInfo.getMachineInfo() == null ? null : serverInfo.getMachineInfo().getIp();
                data.put("ip", ip);
                notify(targetPage, "vmHealth", portOpen(ip, serverInfo.getServerport()), data);
            }
        }
    }

    private static boolean portOpen(String ip, String port) {
        if (StringUtils.isBlank(ip) || !StringUtils.isNumeric(port)) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 3000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void notify(String targetPage, String dataType, boolean success, Object data) {
        if (StringUtils.isNotBlank(targetPage)) {
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType,
                    success ? WebsocetRsStatus.SUCCESS : WebsocetRsStatus.FAILURE, data);
        }
    }
}
