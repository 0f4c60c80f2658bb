/*
 * Fills the error code's MessageFormat pattern with the arguments once, in the constructor, and
 * keeps the code and the raw arguments for callers that report the error.
 */
package weaver.monitor.exception;

import java.text.MessageFormat;

/**
 * An inspection api failure: an error code and the arguments of its message.
 */
public class ApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ApiErrorCode errorCode;
    private final Object[] args;

    public ApiException(ApiErrorCode errorCode, Object... args) {
        // Null arguments become none, so MessageFormat leaves the {0} placeholder as written.
        super(MessageFormat.format(errorCode.getMessage(), args == null ? new Object[0] : args));
        this.errorCode = errorCode;
        this.args = args;
    }

    public ApiErrorCode getErrorCode() {
        return errorCode;
    }

    public String getCode() {
        return errorCode.getCode();
    }

    public Object[] getArgs() {
        return args;
    }
}
