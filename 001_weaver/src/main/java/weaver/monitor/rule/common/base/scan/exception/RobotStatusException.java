/*
 * Checked exception that carries only a message, with no cause or extra state.
 */
package weaver.monitor.rule.common.base.scan.exception;

public class RobotStatusException extends Exception {

    public RobotStatusException(String err) {
        super(err);
    }

}
