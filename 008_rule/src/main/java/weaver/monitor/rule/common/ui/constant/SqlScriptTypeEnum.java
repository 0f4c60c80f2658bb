/*
 * Maps numeric script-type codes to a label and, for three of the five types, a SQL file name that
 * is looked up by code.
 */
package weaver.monitor.rule.common.ui.constant;

public enum SqlScriptTypeEnum {
    USER("1", "用户脚本", "user.sql"), DB("2", "库脚本", "db.sql"), TABLE("3","表脚本"),DATA("4","数据脚本"),RIGHT("5","权限脚本","right.sql");

    SqlScriptTypeEnum(String type, String desc, String fileName) {
        this.type = type;
        this.desc = desc;
        this.fileName = fileName;
    }

    /**
     * TABLE and DATA use this constructor, so their fileName stays null.
     */
    SqlScriptTypeEnum(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Scans every constant without stopping; an unknown code returns the empty string, while codes
     * 3 and 4 return null.
     */
    public static String getFileName(String type) {
        SqlScriptTypeEnum[] sqlScriptTypeEnums = SqlScriptTypeEnum.values();
        String fileName = "";
        for (SqlScriptTypeEnum s : sqlScriptTypeEnums) {
            if (s.getType().equals(type)) {
                fileName = s.getFileName();
            }
        }
        return fileName;
    }

    private String type;
    private String desc;
    private String fileName;

    public String getFileName() {
        return fileName;
    }

    /**
     * Enum constants are single shared instances, so these setters change the value every caller
     * sees.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
