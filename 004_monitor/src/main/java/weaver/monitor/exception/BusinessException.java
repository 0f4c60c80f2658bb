package weaver.monitor.exception;

/**
 * A step of a business flow failed for a reason the user is told about.
 */
public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BusinessException(String message) {
        super(message);
    }
}
