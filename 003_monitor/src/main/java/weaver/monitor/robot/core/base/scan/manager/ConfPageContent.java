/*
 * Holds the file-system locations of the scan configuration and exposes them through static
 * getters and setters. Each location is built once at class load from RuntimeUtil.getAppConfPath()
 * plus a fixed subfolder. The manager classes read these getters when their init runs, so a setter
 * only affects loading if it is called before that init.
 */
package weaver.monitor.robot.core.base.scan.manager;

import java.io.File;

import weaver.monitor.robot.core.util.RuntimeUtil;

/**
 * 配置文件路径
 *
 */
public class ConfPageContent {

    //分组配置文件 路径
    private static String scanRuleGroupsPropPath = RuntimeUtil.getAppConfPath() + File.separator + "ruleGroup"
            + File.separator + "ruleGroup.properties";

    //扫描模式 路径
    private static String scanModePropPath = RuntimeUtil.getAppConfPath() + File.separator + "scanMode"
            + File.separator + "scanMode.properties";

    //扫描模式模块 路径
    private static String scanModeModulePath = RuntimeUtil.getAppConfPath() + File.separator + "scanMode"
            + File.separator + "scanModeModule";

    //扫描规则 路径
    private static String scanRulePropPath = RuntimeUtil.getAppConfPath() + File.separator + "scanRule"
            + File.separator + "scanRule.properties";

    //扫描规则 模块 路径
    private static String scanRuleModulePath = RuntimeUtil.getAppConfPath() + File.separator + "scanRule"
            + File.separator + "scanRuleModule";

    //xc-new 扫描规则 模块 路径
    private static String xc_new_scanRuleModulePath=RuntimeUtil.getAppConfPath()+ File.separator+"scanRule"+File.separator+"scanRuleModule"+File.separator+"xc-new";

    //扫描结果adapter 路径
    private static String scanAdapterPropPath = RuntimeUtil.getAppConfPath() + File.separator + "scanAdapter"
            + File.separator + "scanAdapter.properties";

    //扫描结果adapter 模块 路径
    private static String scanAdapterModulePath = RuntimeUtil.getAppConfPath() + File.separator + "scanAdapter"
            + File.separator + "scanAdapterModule";

    /**
     * Managers that run scan commands pass this as the line separator for the collected output,
     * and ScanAdapter.parseScanResult splits on a literal "\n", so the two must stay equal.
     */
    public static final String SCAN_RESULT_LINE_SEPARATOR = "\n";

    /**
     * ScanModeManager.readProp opens this file; if the file is missing, the properties are left
     * empty and no error is raised.
     */
    public static String getScanModePropPath() {
        return scanModePropPath;
    }

    public static void setScanModePropPath(String scanModePropPath) {
        ConfPageContent.scanModePropPath = scanModePropPath;
    }

    public static String getScanModeModulePath() {
        return scanModeModulePath;
    }

    /**
     * ScanModeManager.readModule reads the directory named here and creates it if absent, so
     * changing this also decides where that empty directory appears.
     */
    public static void setScanModeModulePath(String scanModeModulePath) {
        ConfPageContent.scanModeModulePath = scanModeModulePath;
    }

    public static String getScanRulePropPath() {
        return scanRulePropPath;
    }

    public static void setScanRulePropPath(String scanRulePropPath) {
        ConfPageContent.scanRulePropPath = scanRulePropPath;
    }

    public static String getScanRuleModulePath() {
        return scanRuleModulePath;
    }

    /**
     * This path has no setter and is built from its own literals, so setScanRuleModulePath does
     * not move it; with a conf path of /opt/app/conf it resolves to
     * /opt/app/conf/scanRule/scanRuleModule/xc-new on Linux.
     */
    public static String getXCNewModelScanRuleModulePath(){
        return xc_new_scanRuleModulePath;
    }

    public static void setScanRuleModulePath(String scanRuleModulePath) {
        ConfPageContent.scanRuleModulePath = scanRuleModulePath;
    }

    /**
     * With a conf path of /opt/app/conf this defaults to
     * /opt/app/conf/scanAdapter/scanAdapter.properties, the file ScanAdapterManager.readProp
     * loads.
     */
    public static String getScanAdapterPropPath() {
        return scanAdapterPropPath;
    }

    public static void setScanAdapterPropPath(String scanAdapterPropPath) {
        ConfPageContent.scanAdapterPropPath = scanAdapterPropPath;
    }

    /**
     * ScanAdapterManager turns each file in this directory that ModuleOperation.isValid accepts
     * into one ScanAdapter.
     */
    public static String getScanAdapterModulePath() {
        return scanAdapterModulePath;
    }

    public static void setScanAdapterModulePath(String scanAdapterModulePath) {
        ConfPageContent.scanAdapterModulePath = scanAdapterModulePath;
    }

    /**
     * This keeps the value fixed at class load unless the setter replaces it; the setter accepts
     * any string, including null, and later callers receive it unchanged.
     */
    public static String getScanRuleGroupsPropPath() {
        return scanRuleGroupsPropPath;
    }

    public static void setScanRuleGroupsPropPath(String scanRuleGroupsPropPath) {
        ConfPageContent.scanRuleGroupsPropPath = scanRuleGroupsPropPath;
    }
}
