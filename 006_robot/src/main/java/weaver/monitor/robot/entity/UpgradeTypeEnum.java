package weaver.monitor.robot.entity;

public enum UpgradeTypeEnum {
    DOCKER("docker", "容器化"),
    BATCH("batch", "批量升级");
    private String name;
    private String key;
    private UpgradeTypeEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }
    public String getKey() {
        return this.key;
    }
    public String getName() {
        return this.name;
    }
    /**
     * Matches the constant name or key, ignoring case. A null or unknown key returns null, and
     * there is no default type.
     */
    public static UpgradeTypeEnum keyOf(String key) {
        UpgradeTypeEnum[] enumList = values();
        for(UpgradeTypeEnum en : enumList) {
            if(en.toString().equalsIgnoreCase(key) || en.getKey().equalsIgnoreCase(key)) {
                return en;
            }
        }
        return null;
    }
}
