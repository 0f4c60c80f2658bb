/*
 * Initializes the scan subsystem by reading server environment settings, then setting up the mode,
 * adapter, rule and rule-group managers in that order. Any Throwable is printed and skips the
 * remaining steps, and init returns normally.
 */
package weaver.monitor.robot.e10.action;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.base.scan.manager.ScanAdapterManager;
import weaver.monitor.robot.core.base.scan.manager.ScanModeManager;
import weaver.monitor.robot.core.base.scan.manager.ScanRuleGroupManager;
import weaver.monitor.robot.core.base.scan.manager.ScanRuleManager;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;

public class ScanApp {

	private static Logger logger = LogManager.getLogger(ScanApp.class.getName());
	
	public static void init() {
		try {
			ServerInfoManager.readEnvFromProp();
			ScanModeManager.init();
			ScanAdapterManager.init();
			ScanRuleManager.init();
			ScanRuleGroupManager.init();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
