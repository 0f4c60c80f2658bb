/*
 * Static helper that lets PowerShell scripts run on the local host by setting the execution policy
 * to bypass.
 */
package weaver.monitor.rule.common.util;

import com.profesorfalken.jpowershell.PowerShell;

import weaver.monitor.log.Logger;

public class LocalHandleUtil {

    private static final Logger logger = Logger.getLogger(LocalHandleUtil.class);

    private LocalHandleUtil() {
    }

    /**
     * 开启powershell脚本执行权限
     *
     * @return 结果
     */
    public static boolean openPowershellExec() {
        // Returns true whenever the command call returns without an exception. The command's
        // output is not inspected.
        boolean success = false;
        try {
            String cmd = "powershell -c \"Set-ExecutionPolicy bypass -Force\"";
            PowerShell.executeSingleCommand(cmd);
            success = true;
        } catch (Exception e) {
            logger.error("Unexpected error occur at openPowershellExec of LocalHandleUtil, cause: ", e);
        }
        return success;
    }

}
