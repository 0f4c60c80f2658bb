package weaver.monitor.model;

/**
 * A business failure with a code, a message for the user and optionally how to solve it. It is
 * unchecked, so services throw it straight through to the screen.
 */
public class BaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String msg;
    private final String solution;

    public BaseException(String code, String msg) {
        this(code, msg, (String) null);
    }

    public BaseException(int code, String msg) {
        this(String.valueOf(code), msg, (String) null);
    }

    public BaseException(String code, String msg, String solution) {
        super(msg);
        this.code = code;
        this.msg = msg;
        this.solution = solution;
    }

    public BaseException(int code, String msg, String solution) {
        this(String.valueOf(code), msg, solution);
    }

    public BaseException(String code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
        this.msg = msg;
        this.solution = null;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getSolution() {
        return solution;
    }
}
