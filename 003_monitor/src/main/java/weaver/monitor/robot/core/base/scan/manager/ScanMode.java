package weaver.monitor.robot.core.base.scan.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.robot.core.util.RuntimeUtil;
import weaver.monitor.robot.core.util.UtilShell;

/**
 * 扫描调用方式
 * 
 *
 */
public class ScanMode {
	public static final String SCAN_MODE_NAME = "scanModeName";
	public static final String SCAN_MODE_SYSTEM = "scanModeSystem";
	public static final String SCAN_MODE_SCRIPT = "scanModeScript";
	public static final String SCAN_MODE_COMMANDTEMPLATE = "scanModeCommandTemplate";

	// 适用系统参数
	private static final String OS_NAME_WINDOWS_PREFIX = "windows";
	private static final String OS_NAME_LINUX_PREFIX = "linux";
	
	
	//  后缀处理
	private static final String SHELL_SUFFIX = ".sh";
	private static final String CMD_SUFFIX = ".bat";

	private String scanModeName;
	private String scanModeSystem;
	private String scanModeScript;
	private String scanModeCommandTemplate;

	/**
	 * @param scanModeName 扫描调用方式的名称
	 * @param scanModeSystem 扫描调用方式适用的操作系统
	 * @param scanModeScript 扫描调用方式执行的脚本
	 * @param scanModeCommandTemplate 扫描调用方式执行的命令模板
	 */
	private ScanMode(String scanModeName, String scanModeSystem, String scanModeScript, String scanModeCommandTemplate) {
		this.scanModeName = scanModeName;
		this.scanModeSystem = scanModeSystem;
		this.scanModeScript = scanModeScript;
		this.scanModeCommandTemplate = scanModeCommandTemplate;
	}

	/**
	 * 构造扫描调用方式，名称为空时返回null
	 * 
	 * @param scanModeName
	 *            扫描调用方式的名称
	 * @param scanModeSystem
	 *            扫描调用方式适用的操作系统
	 * @param scanModeScript
	 *            扫描调用方式执行的脚本
	 * @param scanModeCommandTemplate
	 *            扫描调用方式执行的命令模板
	 * @return ScanMode 调用方式
	 */
	public static ScanMode getScanMode(String scanModeName, String scanModeSystem, String scanModeScript,
			String scanModeCommandTemplate) {
		// A name is required because ScanModeManager keys modes by it. A null or empty name gives
		// null, which the manager skips.
		if (StringUtils.isEmpty(scanModeName)) {
			return null;
		}
		return new ScanMode(scanModeName, scanModeSystem, scanModeScript, scanModeCommandTemplate);
	}

	/**
	 * 获取扫描结果
	 * 
	 * @param params 未使用
	 * @return 扫描结果字符串，当前系统不匹配时为null
	 */
	public Object getScanResult(Object... params) {
		String scanResult = null;
		// Without a command template nothing runs and the result is null.
		if (StringUtils.isNotEmpty(scanModeCommandTemplate)) {
			// For example, cmd path "/opt/cmd" and template "jvm" give "/opt/cmd/jvm", and ".sh"
			// or ".bat" is appended below.
			String shellPath = RuntimeUtil.getCmdPath() + File.separator + scanModeCommandTemplate;
			// A null scanModeSystem matches no system. This is a substring match,
			// so a value like "linux,windows" enables both systems. On any other OS, or when the
			// system does not match, the result stays null.
			String scanModeSystemLower = StringUtils.defaultString(scanModeSystem).toLowerCase();
			if (SystemUtils.IS_OS_LINUX && scanModeSystemLower.contains(OS_NAME_LINUX_PREFIX)) {
				shellPath = shellPath + SHELL_SUFFIX;
				scanResult = UtilShell.getInstance().doLinuxShell(shellPath, null, ConfPageContent.SCAN_RESULT_LINE_SEPARATOR,
						60*1000L, scanModeName);// 最大超时时间设置为60s
			} else if (SystemUtils.IS_OS_WINDOWS && scanModeSystemLower.contains(OS_NAME_WINDOWS_PREFIX)) {
				shellPath = shellPath + CMD_SUFFIX;
				List<String> cmds = new ArrayList<String>();
				cmds.add(shellPath);
				// The jps path is java.home with every "jre" removed: "C:\jdk\jre" becomes
				// "C:\jdk\" followed by "\bin\jps.exe". It is added after the script in the
				// command list.
				cmds.add(System.getProperty("java.home").replace("jre", "") + "\\bin\\jps.exe");
				scanResult = UtilShell.getInstance().doWindowsCmd(cmds, null, ConfPageContent.SCAN_RESULT_LINE_SEPARATOR,
						60*1000L, scanModeName,"GBK");// 最大超时时间设置为60s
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
