/*
 * Unchecked exception for command failures, built with no message, with a message, or with a
 * message and cause.
 */
package weaver.monitor.rule.common.exception;

public class CommandException extends RuntimeException {

    public CommandException() {}

    public CommandException(String Message) {
        super(Message);
    }

    public CommandException(String Message, Throwable cause) {
        super(Message, cause);
    }
}
