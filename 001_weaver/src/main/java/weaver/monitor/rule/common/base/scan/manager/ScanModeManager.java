/*
 * Loads scan modes from a module directory into a static map keyed by mode name and looks them up
 * by name. init reads a properties file, then rebuilds the map from the module files that
 * ModuleOperation.isValid accepts. The load sequence matches ScanAdapterManager, except that
 * modules yielding no mode are skipped. Entries from putScanModes are lost on the next init, which
 * replaces the map.
 */
package weaver.monitor.rule.common.base.scan.manager;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

import weaver.monitor.rule.common.base.scan.ModuleOperation;
import weaver.monitor.util.PropUtil;

public class ScanModeManager {
    private static Properties scanModeProperties = null;
    private static Map<String, ScanMode> scanModes = new HashMap<>();

    /**
     * Lazy holder behind getInstance. The instance carries no state of its own, since every field
     * and method here is static.
     */
    private static class ScanRuleManagerHolder {
        private static final ScanModeManager SCAN_MODE_MANAGER = new ScanModeManager();
    }

    public static ScanModeManager getInstance() {
        return ScanRuleManagerHolder.SCAN_MODE_MANAGER;
    }

    public static void init() {
        readProp();
        readModule();
    }

    private static void readProp() {
        scanModeProperties = new Properties();
        FileInputStream fis = null;
        try {
            // The stream is closed in finally whether loading succeeds or not, and a failure
            // leaves the properties empty.
            fis = new FileInputStream(ConfPageContent.getScanModePropPath());
            scanModeProperties.load(fis);
        } catch (Exception e) {
            return;
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    private static void readModule() {
        scanModes = new HashMap<>();
        File moduleDir = new File(ConfPageContent.getScanModeModulePath());
        // A missing directory is created and the map stays empty.
        if (!moduleDir.exists()) {
            moduleDir.mkdirs();
            return;
        }

        for (File module : moduleDir.listFiles()) {
            try {
                if (ModuleOperation.isValid(module.getAbsolutePath())) {
                    Properties moduleProp = PropUtil.getProperties(module);
                    ScanMode scanMode = ScanMode
                            .getScanMode(moduleProp.getProperty(ScanMode.SCAN_MODE_NAME),
                                         moduleProp.getProperty(ScanMode.SCAN_MODE_SYSTEM),
                                         moduleProp.getProperty(ScanMode.SCAN_MODE_SCRIPT),
                                         moduleProp.getProperty(ScanMode.SCAN_MODE_COMMANDTEMPLATE));
                    // getScanMode returns null for an empty name, so such modules are dropped
                    // instead of being stored under a null or empty key.
                    if (scanMode != null) {
                        scanModes.put(scanMode.getScanModeName(), scanMode);
                    }
                }
            } catch (Exception e) {
                // A failing module is reported and skipped; the remaining files still load.
                e.printStackTrace();
            }
        }
    }

    public static ScanMode getScanMode(String scanModeName) {
        return scanModes.get(scanModeName);
    }

    public static void putScanModes(String scanModeName, ScanMode scanMode) {
        scanModes.put(scanModeName, scanMode);
    }
}
