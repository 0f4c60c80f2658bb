package weaver.monitor.robot.core.base.entity;

/**
 * A failure of a robot action with its code; the message is returned to the master.
 */
public class BaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;

    public BaseException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
