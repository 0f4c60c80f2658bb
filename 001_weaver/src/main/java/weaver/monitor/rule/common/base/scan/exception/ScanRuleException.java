/*
 * Checked exception with an optional message, whose printStackTrace override just calls the
 * inherited one.
 */
package weaver.monitor.rule.common.base.scan.exception;

public class ScanRuleException extends Exception {

	public ScanRuleException(String err) {
		super(err);
	}

	public ScanRuleException() {

	}

	@Override
	public void printStackTrace() {
		super.printStackTrace();
	}
}
