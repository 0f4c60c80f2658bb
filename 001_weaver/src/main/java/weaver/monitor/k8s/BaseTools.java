package weaver.monitor.k8s;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.UtilShell;

/**
 * kubectl 基础操作：runs kubectl against the services' namespace, for the Kubernetes deploy,
 * where each server is a pod (the pod name is the machine name of its MachineInfo).
 */
public class BaseTools {
    /** service path inside the pods where CATALINA_HOME is not set */
    public static final String DEFAULT_SERVER_PATH = "/usr/local/tomcat";

    protected BaseTools() {
    }

    /** the Kubernetes namespace of the services */
    public static String getNamespace() {
        return ContainerUtil.getK8sNamespace();
    }

    /** runs kubectl with the arguments; the output lines, empty on failure */
    protected static List<String> kubectl(long timeout, String... args) {
        List<String> cmds = new ArrayList<>();
        cmds.add("kubectl");
        cmds.addAll(Arrays.asList(args));
        String out = UtilShell.getInstance().doLinuxShell(cmds, null, "\n", timeout, "kubectl");
        List<String> lines = new ArrayList<>();
        if (out != null) {
            for (String line : out.split("\\r?\\n")) {
                if (StringUtils.isNotBlank(line)) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    /** runs a shell command in the pod; the output lines */
    public List<String> doCommandGetLinesInPod(String cmd, String podName, long timeout) {
        return kubectl(timeout, "exec", podName, "-n", getNamespace(), "--", "sh", "-c", cmd);
    }

    /** runs a shell command in the pod; the output, lines joined with \n */
    public String doCommandInPod(String cmd, String podName, long timeout) {
        return String.join("\n", doCommandGetLinesInPod(cmd, podName, timeout));
    }

    /** the service (tomcat) directory inside the pod */
    public String getServerPathInPod(String podName) {
        String home = doCommandInPod("echo $CATALINA_HOME", podName, 10000L).trim();
        return StringUtils.isBlank(home) ? DEFAULT_SERVER_PATH : home;
    }

    /**
     * The pods of the namespace (null: the services' one), or only the pod podName when given.
     */
    public List<PodInfo> getPodInfos(String podName, long timeout, String namespace) {
        List<String> args = new ArrayList<>(Arrays.asList("get", "pods"));
        if (StringUtils.isNotBlank(podName)) {
            args.add(podName);
        }
        args.addAll(Arrays.asList("-n", StringUtils.isBlank(namespace) ? getNamespace() : namespace, "--no-headers"));
        List<PodInfo> podInfos = new ArrayList<>();
        for (String line : kubectl(timeout, args.toArray(new String[0]))) {
            String[] cols = line.trim().split("\\s+");
            if (cols.length >= 3) {
                PodInfo podInfo = new PodInfo();
                podInfo.setName(cols[0]);
                podInfo.setReady(cols[1]);
                podInfo.setStatus(cols[2]);
                podInfos.add(podInfo);
            }
        }
        return podInfos;
    }

    /** pod name -> image of its first container */
    public Map<String, String> getPodImageMap(long timeout) {
        Map<String, String> images = new HashMap<>();
        for (String line : kubectl(timeout, "get", "pods", "-n", getNamespace(), "-o",
                "jsonpath={range .items[*]}{.metadata.name}{\"\\t\"}{.spec.containers[0].image}{\"\\n\"}{end}")) {
            String[] cols = line.trim().split("\t");
            if (cols.length == 2) {
                images.put(cols[0], cols[1]);
            }
        }
        return images;
    }

    public List<DeploymentInfo> getDeploymentInfos(long timeout) {
        List<DeploymentInfo> infos = new ArrayList<>();
        for (String line : kubectl(timeout, "get", "deployments", "-n", getNamespace(), "--no-headers")) {
            String[] cols = line.trim().split("\\s+");
            if (cols.length >= 2) {
                DeploymentInfo info = new DeploymentInfo();
                info.setName(cols[0]);
                info.setReady(cols[1]);
                infos.add(info);
            }
        }
        return infos;
    }

    public List<StatefulsetsInfo> getStatefulsetsInfos(long timeout) {
        List<StatefulsetsInfo> infos = new ArrayList<>();
        for (String line : kubectl(timeout, "get", "statefulsets", "-n", getNamespace(), "--no-headers")) {
            String[] cols = line.trim().split("\\s+");
            if (cols.length >= 2) {
                StatefulsetsInfo info = new StatefulsetsInfo();
                info.setName(cols[0]);
                info.setReady(cols[1]);
                infos.add(info);
            }
        }
        return infos;
    }

    /** a pod: name, READY (e.g. "1/1") and STATUS */
    @Data
    @NoArgsConstructor
    public static class PodInfo {
        private String name;
        private String ready;
        private String status;
    }

    /** a deployment: name and READY (e.g. "2/2") */
    @Data
    @NoArgsConstructor
    public static class DeploymentInfo {
        private String name;
        private String ready;
    }

    /** a statefulset: name and READY */
    @Data
    @NoArgsConstructor
    public static class StatefulsetsInfo {
        private String name;
        private String ready;
    }

    /** what the workloads of the services declare */
    public static class ContainerInfoMap {
        private ContainerInfoMap() {
        }

        /**
         * The port the container of the service declares (deployment, else statefulset, named
         * after the service); null when neither declares one.
         */
        public static String getNormalEnvPort(String serverName) {
            for (String kind : new String[]{"deployment", "statefulset"}) {
                List<String> out = kubectl(10000L, "get", kind, serverName, "-n", getNamespace(), "-o",
                        "jsonpath={.spec.template.spec.containers[0].ports[0].containerPort}");
                if (!out.isEmpty() && StringUtils.isNumeric(out.get(0).trim())) {
                    return out.get(0).trim();
                }
            }
            return null;
        }
    }
}
