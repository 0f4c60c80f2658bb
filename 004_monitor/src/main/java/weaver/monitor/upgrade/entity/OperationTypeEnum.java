/*
 * Enumerates operations on a running upgrade, each with a request key and a label, and resolves
 * text to a constant through keyOf.
 */
package weaver.monitor.upgrade.entity;

public enum OperationTypeEnum {

    START_UPGRADE("startUpgrade","开始自动升级"),
    RETRY("retry","重试"),
    CONTINUE("continue","跳过"),
    RECONNECT("reconnect","不检查文件列表"),
    GET_MESSAGE("getMessage","autoIgnoreErrorServer");



    private String name;
    private String key;

    private String defaultValue;

    OperationTypeEnum(String key, String name) {
        this.key=key;
        this.name=name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * Accepts either the constant name or the key, ignoring case: "continue" and "CONTINUE" both
     * give CONTINUE, while null or unknown text gives null.
     */
    public static OperationTypeEnum keyOf(String key){
        OperationTypeEnum [] enumList = OperationTypeEnum.values();
        for (OperationTypeEnum enumInstance : enumList) {
            if (enumInstance.toString().equalsIgnoreCase(key) || enumInstance.getKey().equalsIgnoreCase(key)) {
                return enumInstance;
            }
        }
        return null;
    }
}
