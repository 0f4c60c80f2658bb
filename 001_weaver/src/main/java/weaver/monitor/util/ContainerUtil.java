package weaver.monitor.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import cn.hutool.setting.Setting;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;

/**
 * How the managed services are deployed, from containerType in the upgrade center's
 * upgradeSetting.properties: "k8s" is the (new) Kubernetes deploy, "docker" a docker deploy,
 * anything else a deploy on machines.
 */
public class ContainerUtil {

    private static final String DEFAULT_NAMESPACE = "default";

    private static volatile String k8sNamespace;

    private ContainerUtil() {
    }

    private static String containerType() {
        return Util.null2String(PropUtil.getProperties(ConfigPath.UPGRADE_SETTING, "containerType")).trim();
    }

    /** Services run on Kubernetes. */
    public static boolean isNewContainerDeploy() {
        return "k8s".equalsIgnoreCase(containerType());
    }

    /** Services run in containers (Kubernetes or docker). */
    public static boolean isContainerDeploy() {
        String type = containerType();
        return "k8s".equalsIgnoreCase(type) || "docker".equalsIgnoreCase(type);
    }

    /** The Kubernetes namespace of the services (namespace in dockerConfig.setting). */
    public static String getK8sNamespace() {
        if (k8sNamespace == null) {
            String namespace = null;
            if (new File(ConfigPath.DOCKER_CONFIG_PATH).isFile()) {
                namespace = new Setting(ConfigPath.DOCKER_CONFIG_PATH).get("namespace");
            }
            k8sNamespace = Util.isBlank(namespace) ? DEFAULT_NAMESPACE : namespace.trim();
        }
        return k8sNamespace;
    }

    /** Keeps the namespace and stores it in dockerConfig.setting; a blank one is ignored. */
    public static synchronized void setK8sNamespace(String namespace) {
        if (Util.isBlank(namespace)) {
            return;
        }
        File file = new File(ConfigPath.DOCKER_CONFIG_PATH);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Setting setting = file.isFile() ? new Setting(ConfigPath.DOCKER_CONFIG_PATH) : new Setting();
        setting.set("namespace", namespace.trim());
        setting.store(ConfigPath.DOCKER_CONFIG_PATH);
        k8sNamespace = namespace.trim();
    }

    /**
     * Warn options that do not apply on Kubernetes (hidden there) and those hidden before but
     * valid again (shown again). Their ids are listed in app/conf/containerWarnOption.properties
     * as deleted=id,id and cancelDeleted=id,id.
     */
    public static class ContainerDeleteWarnOption {

        public static final List<ContainerDeleteWarnOption> containerDeletedWarnOptions;
        public static final List<ContainerDeleteWarnOption> containerCancelDeleteWarnOptions;

        static {
            Properties props = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf(), "containerWarnOption.properties"));
            containerDeletedWarnOptions = of(props.getProperty("deleted"));
            containerCancelDeleteWarnOptions = of(props.getProperty("cancelDeleted"));
        }

        private final String id;

        public ContainerDeleteWarnOption(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        private static List<ContainerDeleteWarnOption> of(String ids) {
            List<ContainerDeleteWarnOption> list = new ArrayList<>();
            for (String id : Util.commastr2List(ids)) {
                list.add(new ContainerDeleteWarnOption(id));
            }
            return Collections.unmodifiableList(list);
        }
    }
}
