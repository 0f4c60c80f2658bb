package weaver.monitor.rule.common.ai.exception;

/**
 * An error answer of the AI service: its code and message.
 */
public class AIChatResultError {
    private final int code;
    private final String errMsg;

    public AIChatResultError(int code, String errMsg) {
        this.code = code;
        this.errMsg = errMsg;
    }

    public int getCode() {
        return code;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
