/*
 * Loads the result adapters from the adapter module directory into a static map keyed by name and
 * serves lookups from it. init reads the adapter properties file first and then rebuilds the map
 * from the module files, so lookups made before init find nothing. putScanAdapter adds entries at
 * run time, but a later init discards them.
 */
package weaver.monitor.robot.core.base.scan.manager;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import weaver.monitor.robot.core.base.scan.ModuleOperation;
import weaver.monitor.robot.core.util.PropUtil;

/**
 * 扫描结果适配器 管理类
 *
 */
public class ScanAdapterManager {

	// 扫描结果解析适配器配置文件
	private static Properties scanAdapterProperties = null;

	// 扫描结果解析适配器模块
	private static Map<String, ScanAdapter> scanAdapters = new HashMap<String, ScanAdapter>();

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
		// The file is optional: any error while opening or loading it is swallowed and leaves an
		// empty Properties object.
		scanAdapterProperties = new Properties();
		try (FileInputStream fis = new FileInputStream(ConfPageContent.getScanAdapterPropPath())) {
			scanAdapterProperties.load(fis);

		} catch (Exception e) {
		}
	}

	/**
	 * 读取结果解析策略模块
	 */
	private static void readModule() {
		// A fresh map replaces the old one, so a repeated init drops earlier adapters and those
		// added through putScanAdapter.
		scanAdapters = new HashMap<String, ScanAdapter>();
		File moduleDir = new File(ConfPageContent.getScanAdapterModulePath());
		// On first run the directory is created and the map stays empty.
		if (!moduleDir.exists()) {
			moduleDir.mkdirs();
			return;
		}
		for (File module : moduleDir.listFiles()) {
			try {
				// Each module is handled in its own try block, so one unreadable file only prints
				// a trace and the rest still load. A later file with the same adapter name
				// replaces an earlier one, and listFiles returns files in no defined order.
				if (ModuleOperation.isValid(module.getAbsolutePath())) {
					Properties moduleProp = PropUtil.getProperties(module);
					ScanAdapter scanAdapter = ScanAdapter.getScanAdapter(moduleProp.getProperty(ScanAdapter.SCAN_ADAPTER_NAME),
							moduleProp.getProperty(ScanAdapter.SCAN_ADAPTER_WEB_NAME),
							moduleProp.getProperty(ScanAdapter.SCAN_OR_ADAPTER_WORDS),
							moduleProp.getProperty(ScanAdapter.SCAN_AND_ADAPTER_WORDS),
							moduleProp.getProperty(ScanAdapter.SCAN_ADAPTER_LOWERCASE_WORDS),
							moduleProp.getProperty(ScanAdapter.SCAN_ADAPTER_BAN_WORDS),
							moduleProp.getProperty(ScanAdapter.SCAN_ADAPTER_LOWERCASE_BAN_WORDS));
					scanAdapters.put(scanAdapter.getScanAdapterName(), scanAdapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 依据名称获取结果适配器
	 * @param scanAdapterName 结果适配器名称
	 * @return 结果适配器
	 */
	public static ScanAdapter getScanAdapter(String scanAdapterName) {
		return scanAdapters.get(scanAdapterName);
	}


	public static void putScanAdapter(String scanAdapterName,ScanAdapter scanAdapter) {
		scanAdapters.put(scanAdapterName,scanAdapter);
	}
}
