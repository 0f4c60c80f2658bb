/*
 * Holds one named scan mode and runs its command script on the host operating system, returning
 * the script output as a string. getScanMode is the only way to build an instance and refuses an
 * empty name. getScanResult runs a .sh script on Linux or a .bat script on Windows from the
 * command directory, and only when the configured system value names the running OS.
 */
package weaver.monitor.rule.common.base.scan.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.UtilShell;

public class ScanMode {
    public static final String SCAN_MODE_NAME = "scanModeName";
    public static final String SCAN_MODE_SYSTEM = "scanModeSystem";
    public static final String SCAN_MODE_SCRIPT = "scanModeScript";
    public static final String SCAN_MODE_COMMANDTEMPLATE = "scanModeCommandTemplate";
    private static final String OS_NAME_WINDOWS_PREFIX = "windows";
    private static final String OS_NAME_LINUX_PREFIX = "linux";
    private static final String SHELL_SUFFIX = ".sh";
    private static final String CMD_SUFFIX = ".bat";
    private String scanModeName;
    private String scanModeSystem;
    private String scanModeScript;
    private String scanModeCommandTemplate;

    private ScanMode(String scanModeName, String scanModeSystem, String scanModeScript,
                     String scanModeCommandTemplate) {
        this.scanModeName = scanModeName;
        this.scanModeSystem = scanModeSystem;
        this.scanModeScript = scanModeScript;
        this.scanModeCommandTemplate = scanModeCommandTemplate;
    }

    public static ScanMode getScanMode(String scanModeName, String scanModeSystem, String scanModeScript,
                                       String scanModeCommandTemplate) {
        // A null or empty name yields null instead of an object, so callers must check the result.
        if (StringUtils.isEmpty(scanModeName)) {
            return null;
        }
        return new ScanMode(scanModeName, scanModeSystem, scanModeScript, scanModeCommandTemplate);
    }

    /**
     * Returns null when the command template is empty or when neither branch matches the running
     * OS.
     */
    public Object getScanResult(Object... params) {
        String scanResult = null;
        if (StringUtils.isNotEmpty(scanModeCommandTemplate)) {
            // For example, a template of scanPid on Linux becomes the command directory path
            // followed by /scanPid.sh.
            String shellPath = RuntimeUtil.getCmdPath() + File.separator + scanModeCommandTemplate;
            // A null scanModeSystem matches no system. Matching is by substring, so one value can
            // name both systems.
            String scanModeSystemLower = StringUtils.defaultString(scanModeSystem).toLowerCase();
            if (SystemUtils.IS_OS_LINUX && scanModeSystemLower.contains(OS_NAME_LINUX_PREFIX)
                    ) {
                shellPath += SHELL_SUFFIX;
                scanResult = UtilShell.getInstance().doLinuxShell(shellPath, null, "\n", 10 * 60 * 1000L, scanModeName);
            } else if (SystemUtils.IS_OS_WINDOWS && scanModeSystemLower.contains(OS_NAME_WINDOWS_PREFIX)
                       ) {
                shellPath += CMD_SUFFIX;
                List<String> cmds = new ArrayList<>();
                cmds.add(new File(shellPath).getAbsolutePath());
                // Every occurrence of jre in java.home is removed, so a JRE inside a JDK resolves
                // to the JDK's bin folder; for example C:\Java\jdk\jre becomes C:\Java\jdk\ and
                // the path ends in \bin\jps.exe. This path follows the script path in the command
                // list.
                cmds.add(new File(System.getProperty("java.home").replace("jre", "") + "\\bin\\jps.exe").getAbsolutePath());
                // Output is decoded as GBK here, and the same newline separator, 10 * 60 * 1000
                // value and mode name are passed as in the Linux branch.
                scanResult = UtilShell.getInstance().doWindowsCmd(cmds, null, "\n",
                        10 * 60 * 1000L, scanModeName, "GBK");
            }
        }
        return scanResult;
    }

    public String getScanModeName() {
        return scanModeName;
    }

    public String getScanModeSystem() {
        return scanModeSystem;
    }

    public String getScanModeScript() {
        return scanModeScript;
    }

    public String getScanModeCommandTemplate() {
        return scanModeCommandTemplate;
    }
}
