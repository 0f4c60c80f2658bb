/*
 * Lists two machine kinds, each holding a fixed string from getType: "Windows" capitalised,
 * "linux" lower-case.
 */
package weaver.monitor.rule.common.constant;

/**
 * 机器类型枚举类型
 */
public enum MachineTypeEnum {
    /**
     *Windows机器
     */
    WINDOWS("Windows"),
    /**
     *linux机器
     */
    LINUX("linux");
    private String type;

    MachineTypeEnum(String type){
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
