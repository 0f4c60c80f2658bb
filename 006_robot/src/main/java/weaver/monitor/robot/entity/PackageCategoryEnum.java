package weaver.monitor.robot.entity;

/**
 * 包类型
 */
public enum PackageCategoryEnum {

    ECOLOGY("Ecology", 0),
    EMOBILE("Emobile", 1),
    EMESSAGE("Emessage", 2),
    NGINX("Nginx", 3),
    REDIS("Redis", 4);

    private int code;
    private String info;

    /**
     * The argument order is info, then code, the reverse of PackageTypeEnum.
     */
    PackageCategoryEnum(String info, int code) {
        this.code = code;
        this.info = info;
    }

    public int getCode() {
        return code;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Accepts the constant name, the info text or the code as text, e.g. "NGINX", "Nginx" or "3".
     * Unknown or null input falls back to ECOLOGY, whereas parse(int) returns null.
     */
    public static PackageCategoryEnum parse(String info){
        PackageCategoryEnum [] enumList = PackageCategoryEnum.values();
        for (PackageCategoryEnum enumInstance : enumList) {
            if (enumInstance.toString().equalsIgnoreCase(info) || enumInstance.getInfo().equalsIgnoreCase(info)
                    || String.valueOf(enumInstance.getCode()).equalsIgnoreCase(info)) {
                return enumInstance;
            }
        }
        return ECOLOGY;
    }

    public static PackageCategoryEnum parse(int code){
        for (PackageCategoryEnum enumInstance : PackageCategoryEnum.values()) {
            if (enumInstance.getCode() == code) {
                return enumInstance;
            }
        }
        return null;
    }
}
