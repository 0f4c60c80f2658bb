/*
 * Maps server kinds to fixed integer codes, and of reverses the mapping: of(2) gives EBRIDGE, and
 * an unknown code such as 3 gives null.
 */
package weaver.monitor.upgrade.entity;

/**
 * @Description 不同服务器类型的枚举
 */
public enum ServerTypeEnum {
    ECOLOGY(0),
    EMOBILE(1),
    EBRIDGE(2);

    private final int code;

    ServerTypeEnum(int code) {
        this.code = code;
    }

    public int code() {
        return this.code;
    }

    public static ServerTypeEnum of(int code) {
        for (ServerTypeEnum type : ServerTypeEnum.values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
