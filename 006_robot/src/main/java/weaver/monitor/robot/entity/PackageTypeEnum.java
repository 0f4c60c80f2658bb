package weaver.monitor.robot.entity;

/**
 * 包类型
 */
public enum PackageTypeEnum {

    SDK_UP(-2,"jar文件升级包"),
    DEFAULT_TYPE(-1,"默认类型"),
    BASE_LINE(0,"基线升级包"),
    TO_SPEC_VERSION(1,"升至指定版本"),
    ALIGN_VERSION(2,"对齐版本"),
    FB_MULTILANG(3,"非标小语种"),
    BASELINE_ALL_HOTFIX(4,"基线hotfix全量升级");

    private int code;
    private String info;

    PackageTypeEnum(int code, String info) {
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
     * Accepts the constant name, the info text or the code as text, e.g. "ALIGN_VERSION" or "2".
     * Negative codes match as "-1" or "-2". Returns null when nothing matches, unlike
     * PackageCategoryEnum.parse, which falls back to a default.
     */
    public static PackageTypeEnum parse(String info){
        PackageTypeEnum [] enumList = PackageTypeEnum.values();
        for (PackageTypeEnum enumInstance : enumList) {
            if (enumInstance.toString().equalsIgnoreCase(info) || enumInstance.getInfo().equalsIgnoreCase(info)
                    || String.valueOf(enumInstance.getCode()).equalsIgnoreCase(info)) {
                return enumInstance;
            }
        }
        return null;
    }

    /**
     * Looks up by numeric code, e.g. 4 gives BASELINE_ALL_HOTFIX. Returns null for an unknown
     * code.
     */
    public static PackageTypeEnum parse(int code){
        for (PackageTypeEnum enumInstance : PackageTypeEnum.values()) {
            if (enumInstance.getCode() == code) {
                return enumInstance;
            }
        }
        return null;
    }
}
