/*
 * Checked exception, with or without a message, declared by the server-info build path; its
 * printStackTrace override only delegates to the superclass.
 */
package weaver.monitor.robot.core.base.scan.exception;

public class ScanRuleException extends Exception {

    public ScanRuleException(String message) {
        super(message);
    }
    public ScanRuleException(){
    }

    @Override
    public void printStackTrace() {
        super.printStackTrace();
    }
}
