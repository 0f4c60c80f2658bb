/*
 * Fixed pairs of an HTTP-style status code and a user-facing message, read through the two
 * getters.
 */
package weaver.monitor.model;

/**
 * Codes and messages of the platform's own refusals.
 */
public enum MonitorResponseCode {
    /**
     * The code alone does not tell UNAUTHORIZED from NONEERROR, because both carry "401".
     */
    UNAUTHORIZED("401", "未登录或登录已失效，请重新登录"),
    NONEERROR("401", "请求无效或已过期，请刷新页面后重试"),
    REDISERROR("500", "获取redis信息失败"),
    SAVE_NUMBER_ERROR("500", "间隔时间不能小于5");

    private final String code;
    private final String message;

    MonitorResponseCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
