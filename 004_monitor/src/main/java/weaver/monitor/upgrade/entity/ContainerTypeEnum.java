/*
 * Enumerates container kinds, each with a lookup key and a display name; keyOf resolves text to a
 * constant.
 */
package weaver.monitor.upgrade.entity;

/**
 * 容器类型
 */
public enum ContainerTypeEnum {

    DOCKER("docker", "docker"),
    K8S("k8s", "k8s"),
    NO_CONTAINER("no-container", "非容器");

    private String name;
    private String key;

    ContainerTypeEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches the constant name or the key, ignoring case, so "K8S" and "no-container" both
     * resolve; unmatched or null input returns null.
     */
    public static ContainerTypeEnum keyOf(String key){
        ContainerTypeEnum [] enumList = ContainerTypeEnum.values();
        for (ContainerTypeEnum enumInstance : enumList) {
            if (enumInstance.toString().equalsIgnoreCase(key) || enumInstance.getKey().equalsIgnoreCase(key)) {
                return enumInstance;
            }
        }
        return null;
    }
}
