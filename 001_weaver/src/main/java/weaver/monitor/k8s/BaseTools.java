package weaver.monitor.k8s;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.log.Logger;
import weaver.monitor.util.ContainerUtil;

/**
 * kubectl 基础操作：runs kubectl against the services' namespace, for the Kubernetes deploy,
 * where each server is a pod (the pod name is the machine name of its MachineInfo).
 */
public class BaseTools {
    /** service path inside the pods where CATALINA_HOME is not set */
    public static final String DEFAULT_SERVER_PATH = "/usr/local/tomcat";
    private static final Logger logger = Logger.getLogger(BaseTools.class);

    protected BaseTools() {
    }

    /** the Kubernetes namespace of the services */
    public static String getNamespace() {
        return ContainerUtil.getK8sNamespace();
    }

    /**
     * runs kubectl with the arguments; the output lines, empty on failure (kubectl missing, an
     * exit status other than 0 or a run over timeout ms). kubectl's error output is logged, never
     * part of the answer.
     */
    protected static List<String> kubectl(long timeout, String... args) {
        List<String> cmds = new ArrayList<>();
        cmds.add("kubectl");
        cmds.addAll(Arrays.asList(args));
        List<String> lines = new ArrayList<>();
        File out = null;
        File err = null;
        try {
            out = File.createTempFile("kubectl", ".out");
            err = File.createTempFile("kubectl", ".err");
            Process p = new ProcessBuilder(cmds).redirectOutput(out).redirectError(err).start();
            if (!p.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly();
                logger.warn("kubectl runs over " + timeout + " ms, killed: " + cmds);
                return lines;
            }
            if (p.exitValue() != 0) {
                logger.warn("kubectl exit " + p.exitValue() + ": " + cmds + ": "
                        + new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8).trim());
                return lines;
            }
            for (String line : Files.readAllLines(out.toPath(), StandardCharsets.UTF_8)) {
                if (StringUtils.isNotBlank(line)) {
                    lines.add(line);
                }
            }
        } catch (Exception e) {
            logger.warn("kubectl failed: " + cmds + ": " + e);
        } finally {
            FileUtils.deleteQuietly(out);
            FileUtils.deleteQuietly(err);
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
