/*
 * Builds the file-system locations of the scan configuration (rule groups, scan modes, scan rules,
 * adapters) under the monitor application configuration directory, and shares them as static state
 * for the whole process. Every path is computed once, when the class is loaded, from
 * RuntimeUtil.getMonitorAppConf() joined with File.separator. A setter replaces only its own path
 * for all later callers. Paths derived from another path are not recomputed when that path is
 * changed.
 */
package weaver.monitor.rule.common.base.scan.manager;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 * 配置文件内容存放
 *
 */
public class ConfPageContent {

    /**
     * 扫描规则集合配置文件路径
     */
    private static String scanRuleGroupsPropPath = RuntimeUtil.getMonitorAppConf() + File.separator +"ruleGroup" +File.separator+"ruleGroup.properties";

    /**
     * 扫描模块配置文件路径
     */
    private static String scanModePropPath = RuntimeUtil.getMonitorAppConf() + File.separator +"scanMode"+ File.separator +"scanMode.properties";

    /**
     * 扫描模块文件夹路径
     */
    private static String scanModeModulePath = RuntimeUtil.getMonitorAppConf() + File.separator +"scanMode"+ File.separator +"scanModeModule";

    /**
     * 扫描规则配置文件路径
     */
    private static String scanRulePropPath = RuntimeUtil.getMonitorAppConf() + File.separator +"scanRule"+ File.separator +"scanRule.properties";

    /**
     * 扫描规则模块文件夹路径
     */
    private static String scanRuleModulePath = RuntimeUtil.getMonitorAppConf() + File.separator +"scanRule"+ File.separator +"scanRuleModule";

    /**
     * Sits one level below scanRuleModulePath, in its xc-new subfolder. It has no setter.
     */
    private static String xc_new_scanRuleModulePath = RuntimeUtil.getMonitorAppConf() + File.separator +"scanRule"+ File.separator +"scanRuleModule"+ File.separator +"xc-new";

    /**
     * 扫描适配器配置文件路径
     */
    private static String scanAdapterPropPath = RuntimeUtil.getMonitorAppConf() + File.separator +"scanAdapter"+ File.separator +"scanAdapter.properties";

    /**
     * 扫描适配器模块文件夹路径
     */
    private static String scanAdapterModulePath = RuntimeUtil.getMonitorAppConf() + File.separator +"scanAdapter"+ File.separator +"scanAdapterModule";

    /**
     * 扫描结果换行符
     */
    public static final String SCAN_RESULT_LINE_SEPARATOR = "\n";

    /**
     * Getters return whatever value is current, which is the class-load default unless a setter
     * has since replaced it.
     */
    public static String getScanModePropPath() {
        return scanModePropPath;
    }

    /**
     * Setters overwrite shared static state without synchronization, so the new path is seen by
     * every caller in the process.
     */
    public static void setScanModePropPath(String scanModePropPath) {
        ConfPageContent.scanModePropPath = scanModePropPath;
    }

    public static String getScanModeModulePath() {
        return scanModeModulePath;
    }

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

    public static String getXCNewModelScanRuleModulePath() {
        return xc_new_scanRuleModulePath;
    }

    /**
     * Changing the rule module folder here leaves the xc-new path pointing into the old folder,
     * because that path was built once at class load.
     */
    public static void setScanRuleModulePath(String scanRuleModulePath) {
        ConfPageContent.scanRuleModulePath = scanRuleModulePath;
    }

    public static String getScanAdapterPropPath() {
        return scanAdapterPropPath;
    }

    public static void setScanAdapterPropPath(String scanAdapterPropPath) {
        ConfPageContent.scanAdapterPropPath = scanAdapterPropPath;
    }

    public static String getScanAdapterModulePath() {
        return scanAdapterModulePath;
    }

    public static void setScanAdapterModulePath(String scanAdapterModulePath) {
        ConfPageContent.scanAdapterModulePath = scanAdapterModulePath;
    }

    public static String getScanRuleGroupsPropPath() {
        return scanRuleGroupsPropPath;
    }

    public static void setScanRuleGroupsPropPath(String scanRuleGroupsPropPath) {
        ConfPageContent.scanRuleGroupsPropPath = scanRuleGroupsPropPath;
    }
}
