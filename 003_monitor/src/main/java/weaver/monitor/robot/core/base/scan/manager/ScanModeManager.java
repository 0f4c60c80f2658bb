/*
 * Keeps the scan modes loaded from the scan-mode module directory in a static map keyed by mode
 * name and serves them by name. init loads the scan-mode properties file, then rebuilds the map
 * from each module file that ModuleOperation.isValid accepts, skipping modules whose name is
 * empty. All state is static, so the instance returned by getInstance carries none of it and the
 * static methods work without it.
 */
package weaver.monitor.robot.core.base.scan.manager;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

import weaver.monitor.robot.core.base.scan.ModuleOperation;
import weaver.monitor.robot.core.util.PropUtil;

/**
 * 扫描模式的管理类
 * 
 *
 */
public class ScanModeManager {
	// 扫描模式配置管理
	private static Properties scanModeProperties = null;

	// 扫描模式
	private static Map<String, ScanMode> scanModes = new HashMap<String, ScanMode>();

	/**
	 * This uses the holder idiom: the JVM creates the instance the first time getInstance touches
	 * this class.
	 */
	private static class ScanRuleManagerHolder {
		private final static ScanModeManager SCAN_MODE_MANAGER = new ScanModeManager();
	}

	public static ScanModeManager getInstance() {
		return ScanRuleManagerHolder.SCAN_MODE_MANAGER;
	}

	/**
	 * 初始化方法
	 */
	public static void init() {
		readProp();
		readModule();
	}

	/**
	 * 从属性文件中读取配置项
	 */
	private static void readProp() {
		scanModeProperties = new Properties();
		FileInputStream fis = null;
		try {
			// A missing or unreadable file ends loading early with empty properties; the finally
			// block still runs, and closeQuietly accepts the null stream left when opening failed.
			fis = new FileInputStream(ConfPageContent.getScanModePropPath());
			scanModeProperties.load(fis);
		} catch (Exception e) {
			return;
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

	/**
	 * 读取扫描调用策略模块
	 */
	private static void readModule() {
		// The map is replaced wholesale, so modes added through putScanModes before a repeated
		// init are lost.
		scanModes = new HashMap<String, ScanMode>();
		File moduleDir = new File(ConfPageContent.getScanModeModulePath());
		if (!moduleDir.exists()) {
			moduleDir.mkdirs();
			return;
		}
		// Errors are caught per file, so one bad module prints a trace and the loop continues;
		// when names repeat, the file that listFiles returns last wins.
		for (File module : moduleDir.listFiles()) {
			try {
				if (ModuleOperation.isValid(module.getAbsolutePath())) {
					Properties moduleProp = PropUtil.getProperties(module);
					ScanMode scanMode = ScanMode.getScanMode(moduleProp.getProperty(ScanMode.SCAN_MODE_NAME),
							moduleProp.getProperty(ScanMode.SCAN_MODE_SYSTEM),
							moduleProp.getProperty(ScanMode.SCAN_MODE_SCRIPT),
							moduleProp.getProperty(ScanMode.SCAN_MODE_COMMANDTEMPLATE));
					if (scanMode != null) {
						scanModes.put(scanMode.getScanModeName(), scanMode);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 依据名称获取扫描调用方式
	 * 
	 * @param scanModeName
	 * @return ScanMode 扫描调用方式 scanMode
	 */
	public static ScanMode getScanMode(String scanModeName) {
		return scanModes.get(scanModeName);
	}

	/**
	 * 添加 扫描调用方式
	 * 
	 * @param scanModeName 扫描调用方式 名称
	 * @param scanMode 扫描调用方式
	 */
	public static void putScanModes(String scanModeName, ScanMode scanMode) {
		scanModes.put(scanModeName, scanMode);
	}
}
