/*
 * Loads scan adapters at startup and keeps them in a static map keyed by adapter name for later
 * lookup. init reads a properties file first and then builds one adapter from each valid module
 * file in the module directory. putScanAdapter can add or replace entries afterwards, but a later
 * init starts from an empty map and drops them.
 */
package weaver.monitor.rule.common.base.scan.manager;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import weaver.monitor.rule.common.base.scan.ModuleOperation;
import weaver.monitor.util.PropUtil;

public class ScanAdapterManager {
    private static Properties scanAdapterProperties = null;
    private static Map<String, ScanAdapter> scanAdapters = new HashMap<>();

    public static void init() {
        readProp();
        readModule();
    }

    private static void readProp() {
        scanAdapterProperties = new Properties();
        // A missing or unreadable file leaves the properties empty or partly loaded, and the error
        // is not reported.
        try (FileInputStream in = new FileInputStream(ConfPageContent.getScanAdapterPropPath())) {
            scanAdapterProperties.load(in);
        } catch (Exception e) {
            return;
        }
    }

    private static void readModule() {
        scanAdapters = new HashMap<>();
        File moduleDir = new File(ConfPageContent.getScanAdapterModulePath());
        // A missing directory is created and no adapters load, so every lookup returns null until
        // module files exist and init runs again.
        if (!moduleDir.exists()) {
            moduleDir.mkdirs();
            return;
        }

        for (File module : moduleDir.listFiles()) {
            try {
                if (ModuleOperation.isValid(module.getAbsolutePath())) {
                    Properties moduleProp = PropUtil.getProperties(module);
                    ScanAdapter scanAdapter = ScanAdapter
                            .getScanAdapter(moduleProp.getProperty(ScanAdapter.SCAN_ADAPTER_NAME),
                                    moduleProp.getProperty(ScanAdapter.SCAN_ADAPTER_WEB_NAME),
                                    moduleProp.getProperty(ScanAdapter.SCAN_OR_ADAPTER_WORDS),
                                    moduleProp.getProperty(ScanAdapter.SCAN_AND_ADAPTER_WORDS),
                                    moduleProp.getProperty(ScanAdapter.SCAN_ADAPTER_LOWERCASE_WORDS),
                                    moduleProp.getProperty(ScanAdapter.SCAN_ADAPTER_BAN_WORDS),
                                    moduleProp.getProperty(ScanAdapter.SCAN_ADAPTER_LOWERCASE_BAN_WORDS)
                                                   );
                    // Two modules with the same adapter name overwrite each other, and the one
                    // that stays follows listFiles order.
                    scanAdapters.put(scanAdapter.getScanAdapterName(), scanAdapter);
                }
            } catch (Exception e) {
                // A failing module is logged and skipped so the remaining modules still load.
                e.printStackTrace();
            }
        }
    }

    public static ScanAdapter getScanAdapter(String scanAdapterName) {
        // Returns null for a name that no loaded module declared.
        return scanAdapters.get(scanAdapterName);
    }

    public static void putScanAdapter(String scanAdapterName, ScanAdapter scanAdapter) {
        scanAdapters.put(scanAdapterName, scanAdapter);
    }
}
