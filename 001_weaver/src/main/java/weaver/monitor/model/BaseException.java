package weaver.monitor.model;

/**
 * A business failure with a code, a message for the user and optionally how to solve it. It is
 * unchecked, so services throw it straight through to the screen. Subclasses may set the fields.
 */
public class BaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    protected String code;
    protected String message;
    protected String solution;

    public BaseException(String message) {
        this("500", message, (String) null);
    }

    public BaseException(String code, String message) {
        this(code, message, (String) null);
    }

    public BaseException(int code, String message) {
        this(String.valueOf(code), message, (String) null);
    }

    public BaseException(String code, String message, String solution) {
        super(message);
        this.code = code;
        this.message = message;
        this.solution = solution;
    }

    public BaseException(int code, String message, String solution) {
        this(String.valueOf(code), message, solution);
    }

    public BaseException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.message = message;
    }

    /** The cause's message becomes this one's. */
    public BaseException(String code, Throwable cause) {
        this(code, cause == null ? null : cause.getMessage(), cause);
    }

    @Override
    public String getMessage() {
        return message;
    }

    public String getMsg() {
        return message;
    }

    public String getCode() {
        return code;
    }

    public String getSolution() {
        return solution;
    }
}
