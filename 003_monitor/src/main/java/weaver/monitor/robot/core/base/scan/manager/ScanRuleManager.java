/*
 * Builds the registry of scan rule objects from module property files on disk and serves them by
 * name from a static map. init first loads the rule properties file, then rebuilds the map from
 * the base module directory. On an XC new-deploy platform it also reads a second directory, whose
 * rules overwrite same-named base rules. Each valid module file is loaded and dispatched on its
 * scanRuleType to a factory for pid, server path or web config rules. All state is static, so the
 * singleton instance and the static methods share one map.
 */
package weaver.monitor.robot.core.base.scan.manager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import weaver.monitor.robot.core.base.scan.ModuleOperation;
import weaver.monitor.robot.core.base.scan.manager.scanRule.PidScanRule;
import weaver.monitor.robot.core.base.scan.manager.scanRule.ServerPathScanRule;
import weaver.monitor.robot.core.base.scan.manager.scanRule.WebConfScanRule;
import weaver.monitor.robot.core.util.PlatformConfigHelper;
import weaver.monitor.robot.core.util.PropUtil;

/**
 * @description: 扫描规则管理
 */
public class ScanRuleManager {

    private static final String ACTIVE_MODULE = "activeModule";

    private static Properties scanRuleProperties = new Properties();

    /**
     * Maps rule name to rule object. init replaces this map, so rules added with putScanRule
     * before init are dropped, while those added after it stay until the next init.
     */
    private static Map<String, ScanRuleGui> scanRules = new HashMap<>();

    /**
     * @description: 单例模型
     */
    private static class ScanRuleManagerHolder {
        /**
         * Holder idiom: the instance is created on the first call to getInstance, and JVM class
         * initialization ensures only one is made.
         */
        public static final ScanRuleManager SCAN_RULE_MANAGER = new ScanRuleManager();
    }

    /**
     * 获取ScanRuleManager实例
     *
     * @return ScanRuleManager 实例
     */
    public static ScanRuleManager getInstance() {
        return ScanRuleManagerHolder.SCAN_RULE_MANAGER;
    }

    /**
     * 根据规则名称获取规则对象
     *
     * @param scanRuleName 扫描规则名称
     * @return ScanRuleGui 扫描规则接口
     */
    public static ScanRuleGui getScanRule(String scanRuleName) {
        // Returns null for a name that no module defined, including before init has run.
        return scanRules.get(scanRuleName);
    }

    /**
     * 添加规则
     *
     * @param scanRuleName 扫描规则名称
     * @param scanRuleService 扫描规则接口对象
     */
    public static void putScanRule(String scanRuleName, ScanRuleGui scanRuleService) {
        // An existing entry with the same name is replaced.
        scanRules.put(scanRuleName, scanRuleService);
    }

    /**
     * 初始化
     */
    public static void init() {
        // Errors reading the properties file are swallowed, so readmodule runs whether or not the
        // file loaded.
        readProp();
        readmodule();
    }

    /**
     * 读取属性文件
     */
    private static void readProp() {
        try {
            // On failure the previous Properties object, which starts empty, is kept.
            scanRuleProperties = PropUtil.getProperties(new File(ConfPageContent.getScanRulePropPath()));
        } catch (Exception e) {
        }
    }

    /**
     * 读取额外自定义模块规则
     */

    private static void readmodule() {
        // Starting from a fresh map means a removed module file no longer yields a rule after the
        // next init.
        scanRules = new HashMap<>();
        readModuleDir(ConfPageContent.getScanRuleModulePath());
        if (PlatformConfigHelper.isXC() && PlatformConfigHelper.isNewDeployType()) {
            // Read second so that a rule here with the same scanRuleName overwrites the base one
            // in the map.
            readModuleDir(ConfPageContent.getXCNewModelScanRuleModulePath());
        }
    }

    private static void readModuleDir(String moduleDirPath) {
        File moduleDir = new File(moduleDirPath);
        // A missing directory is created and nothing is read from it on this call; rules placed
        // there load on the next init.
        if (!moduleDir.exists())
            moduleDir.mkdirs();
        else {
            for (File module : moduleDir.listFiles()) {
                // Each file has its own try block, so a malformed module is printed and skipped
                // while the other files still load. listFiles gives no defined order, so when two
                // files in one directory share a rule name, which one wins is not fixed.
                try {
                    if (ModuleOperation.isValid(module.getAbsolutePath())) {
                        Properties moduleProp = PropUtil.getProperties(module);
                        moduleProp.getProperty("scanRuleName");
                        matchScanRule(moduleProp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 根据不同的扫描规则类型读取不同的扫描规则
     *
     * @param moduleProp 模块属性
     */
    private static void matchScanRule(Properties moduleProp) {
        // A module without scanRuleType makes getProperty return null and this call throw, which
        // readModuleDir catches. A type matching none of the three branches is ignored.
        if (moduleProp.getProperty("scanRuleType").equals("pidScanRule")) {
            String scanRuleName = moduleProp.getProperty("scanRuleName");
            ScanMode scanMode = ScanModeManager.getScanMode(moduleProp.getProperty("scanMode"));
            ScanAdapter scanAdapter = ScanAdapterManager.getScanAdapter(moduleProp.getProperty("scanAdapter"));
            // Both index properties must be integer text. A missing or non-numeric value throws
            // NumberFormatException and the module is skipped.
            int pidIndex = Integer.parseInt(moduleProp.getProperty("pidIndexInResult"));
            int wpidIndex = Integer.parseInt(moduleProp.getProperty("wPidIndexInResult"));
            String pidVerifyRegular = moduleProp.getProperty("pidVerifyRegular");
            String wpidVerifyRegular = moduleProp.getProperty("wPidVerifyRegular");
            ScanRuleGui scanRule = PidScanRule.getPidScanRule(scanRuleName, scanMode, scanAdapter, pidIndex, wpidIndex, pidVerifyRegular, wpidVerifyRegular);
            scanRules.put(moduleProp.getProperty("scanRuleName"), scanRule);
        } else if (moduleProp.getProperty("scanRuleType").equals("serverPathScanRule")) {
            // Every other property is passed as raw text, null when absent, and the factory
            // interprets it.
            ScanRuleGui scanRule = ServerPathScanRule.getServerPathScanRule(moduleProp.getProperty("scanRuleName"),
                    ScanModeManager.getScanMode(moduleProp.getProperty("scanMode")),
                    ScanAdapterManager.getScanAdapter(moduleProp.getProperty("scanAdapter")),
                    moduleProp.getProperty("serverPathKey"),
                    moduleProp.getProperty("serverPathIndex"),
                    moduleProp.getProperty("serverPathRegular"),
                    moduleProp.getProperty("javaPathKey"),
                    moduleProp.getProperty("javaPathIndex"),
                    moduleProp.getProperty("javaPathRegular"),
                    moduleProp.getProperty("parentCount"),
                    moduleProp.getProperty("javaParentCount"),
                    moduleProp.getProperty("devKey"),
                    moduleProp.getProperty("portKey"),
                    moduleProp.getProperty("devRegular"),
                    moduleProp.getProperty("portRegular"));
            scanRules.put(moduleProp.getProperty("scanRuleName"), scanRule);
        } else if (moduleProp.getProperty("scanRuleType").equals("webConfScanRule")) {
            // Web config rules take the config file location, XML label, properties file and
            // prefix/suffix extraction settings, each with its own regular expression, all as raw
            // strings.
            ScanRuleGui scanRule = WebConfScanRule.getWebConfScanRule(moduleProp.getProperty("scanRuleName"),
                    ScanModeManager.getScanMode(moduleProp.getProperty("scanMode")),
                    ScanAdapterManager.getScanAdapter(moduleProp.getProperty("scanAdapter")),
                    moduleProp.getProperty("webConfPathKey"),
                    moduleProp.getProperty("webConfPathRegular"),
                    moduleProp.getProperty("configFileSuffix"),
                    moduleProp.getProperty("xmlLabelName"),
                    moduleProp.getProperty("xmlLabelParamName"),
                    moduleProp.getProperty("xmlLabelRegular"),
                    moduleProp.getProperty("xmlLabelPortName"),
                    moduleProp.getProperty("xmlLabelPortParamName"),
                    moduleProp.getProperty("xmlLabelPortRegular"),
                    moduleProp.getProperty("propertiesKeyName"),
                    moduleProp.getProperty("propertiesServerNameKeyName"),
                    moduleProp.getProperty("propertiesRegular"),
                    moduleProp.getProperty("propertiesServerNameRegular"),
                    moduleProp.getProperty("propertiesDatasourceDriver"),
                    moduleProp.getProperty("propertiesDatasourceDriverRegular"),
                    moduleProp.getProperty("propertiesDatasourceUrl"),
                    moduleProp.getProperty("propertiesDatasourceUrlRegular"),
                    moduleProp.getProperty("propertiesDatasourcePassword"),
                    moduleProp.getProperty("propertiesDatasourcePasswordRegular"),
                    moduleProp.getProperty("propertiesDatasourceUsername"),
                    moduleProp.getProperty("propertiesDatasourceUsernameRegular"),
                    moduleProp.getProperty("propertiesPortKeyName"),
                    moduleProp.getProperty("propertiesPortRegular"),
                    moduleProp.getProperty("otherPrefixWord"),
                    moduleProp.getProperty("otherSuffixWord"),
                    moduleProp.getProperty("otherRegular"),
                    moduleProp.getProperty("otherPortPrefixWord"),
                    moduleProp.getProperty("otherPortSuffixWord"),
                    moduleProp.getProperty("otherPortRegular"));
            scanRules.put(moduleProp.getProperty("scanRuleName"), scanRule);
        }
    }
}
