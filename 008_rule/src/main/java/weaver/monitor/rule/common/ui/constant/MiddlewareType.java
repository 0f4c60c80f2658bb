/*
 * Maps a middleware type string to its constant and the upgrade success message paired with it.
 */
package weaver.monitor.rule.common.ui.constant;

public enum MiddlewareType {
    TOMCAT("tomcat", "Tomcat升级成功"),
    JDK("jdk", "JDK升级成功"),
    NACOS("nacos", "Nacos升级成功");

    private final String type;
    private final String successMessage;

    MiddlewareType(String type, String successMessage) {
        this.type = type;
        this.successMessage = successMessage;
    }

    public String getType() {
        return type;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    /**
     * 根据传入的字符串找到对应的枚举
     * @param type 中间件类型字符串
     * @return 对应的中间件类型枚举
     * @throws IllegalArgumentException 如果类型不存在则抛出异常
     */
    public static MiddlewareType fromType(String type) {
        // Exact, case-sensitive match, so "tomcat" returns TOMCAT while "Tomcat" throws; null
        // matches no constant and also ends in the exception.
        for (MiddlewareType middlewareType : MiddlewareType.values()) {
            if (middlewareType.getType().equals(type)) {
                return middlewareType;
            }
        }
        throw new IllegalArgumentException("不支持的中间件类型: " + type);
    }
}
