package weaver.monitor.rule.common.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;

/**
 * The container deploy as the rules see it: whether the services run in containers (see
 * weaver.monitor.util.ContainerUtil), whether the platform itself does, and the image repository.
 */
public class ContainerUtil {

    public static boolean isContainerDeploy() {
        return weaver.monitor.util.ContainerUtil.isContainerDeploy();
    }

    public static boolean isNewContainerDeploy() {
        return weaver.monitor.util.ContainerUtil.isNewContainerDeploy();
    }

    /**
     * Whether the platform itself runs in a container (docker or kubernetes).
     */
    public static boolean isContainerEm() {
        if (new File("/.dockerenv").exists() || System.getenv("KUBERNETES_SERVICE_HOST") != null) {
            return true;
        }
        try {
            String cgroup = new String(Files.readAllBytes(Paths.get("/proc/1/cgroup")), StandardCharsets.UTF_8);
            return cgroup.contains("docker") || cgroup.contains("kubepods") || cgroup.contains("containerd");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A container deploy whose platform runs outside the containers.
     */
    public static boolean isContainerOut() {
        return isContainerDeploy() && !isContainerEm();
    }

    /**
     * The image repository of the container deploy (imageRepository of the docker settings); ""
     * when not set.
     */
    public static String getImageUrl() {
        String url = SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imageRepository");
        return url == null ? "" : url;
    }
}
