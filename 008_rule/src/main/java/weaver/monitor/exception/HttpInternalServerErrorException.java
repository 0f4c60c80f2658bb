package weaver.monitor.exception;

/**
 * An operation failed on the server side; the message names the operation.
 */
public class HttpInternalServerErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HttpInternalServerErrorException(String message) {
        super(message);
    }

    public HttpInternalServerErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
