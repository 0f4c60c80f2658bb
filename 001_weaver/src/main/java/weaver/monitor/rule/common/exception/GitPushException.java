/*
 * Unchecked exception with an optional message, so callers need no throws clause.
 */
package weaver.monitor.rule.common.exception;

public class GitPushException  extends RuntimeException {

    public GitPushException() {
        super();
    }
    public GitPushException(String message) {
        super(message);
    }

}
