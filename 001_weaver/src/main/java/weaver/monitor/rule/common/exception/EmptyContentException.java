/*
 * Unchecked exception with an optional message, so callers need no throws clause.
 */
package weaver.monitor.rule.common.exception;

public class EmptyContentException extends RuntimeException {
    public EmptyContentException() {
        super();
    }
    public EmptyContentException(String message) {
        super(message);
    }
}
