/*
 * Runs a command string through the UtilShell singleton and returns its text result, passing null
 * for the two remaining arguments.
 */
package weaver.monitor.rule.toolupgrade.upgradeflow.Util;

import weaver.monitor.util.UtilShell;

public class ToolUpgradeShellUtil {

    public String executeCommand(String commandStr) {
        String result = UtilShell.getInstance().doLinuxShellScrollByStrings(
                commandStr, null, null);
        return result;
    }
}
