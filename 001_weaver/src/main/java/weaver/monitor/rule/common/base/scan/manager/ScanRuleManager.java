/*
 * Loads scan-rule definitions from property files in one or two module directories and keeps them
 * in a static name-to-rule map that other code reads through getScanRule. init must run first: it
 * reads the scan-rule property file, then rebuilds the map from every valid module file. In each
 * file, scanRuleType picks which factory builds the rule (pid, server path or web config) from
 * that file's keys. Because the map and the properties are static, all callers share one set of
 * rules. putScanRule can add or replace entries until the next init replaces the whole map.
 */
package weaver.monitor.rule.common.base.scan.manager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.base.scan.ModuleOperation;
import weaver.monitor.rule.common.base.scan.manager.scanRule.PidScanRule;
import weaver.monitor.rule.common.base.scan.manager.scanRule.ServerPathScanRule;
import weaver.monitor.rule.common.base.scan.manager.scanRule.WebConfScanRule;
import weaver.monitor.util.PropUtil;

/**
 * 扫描规则管理器，规则通过调用此管理器提供的静态方法获取
 *
 */
public class ScanRuleManager {
    private static final String ACTIVE_MODULE = "activeModule";
    /**
     * Replaced as a whole by readProp; if loading fails it keeps whatever it held before, which
     * starts out empty.
     */
    private static Properties scanRuleProperties = new Properties();

    /**
     * Keyed by each module file's scanRuleName, so a later file with the same name overwrites the
     * rule from an earlier one.
     */
    private static Map<String,ScanRuleGui> scanRules = new HashMap<String,ScanRuleGui>();
    /**
     * Holder class delays creating the instance until getInstance is first called, and JVM class
     * initialization makes that creation happen once.
     */
    private static class ScanRuleManagerHolder{
        public static final ScanRuleManager SCAN_RULE_MANAGER = new ScanRuleManager();
    }
    public static ScanRuleManager getInstance(){
        return ScanRuleManagerHolder.SCAN_RULE_MANAGER;
    }

    /**
     * Returns null for a name that no loaded module defined, or for any name before init has run.
     */
    public static ScanRuleGui getScanRule(String scanRuleName){
        return scanRules.get(scanRuleName);
    }

    public static void putScanRule(String scanRuleName,ScanRuleGui scanRuleService){
        scanRules.put(scanRuleName,scanRuleService);
    }

    /**
     * Properties are read before modules, and the rule map is rebuilt from scratch on every call.
     */
    public static void init(){
        ScanRuleManager.readProp();
        ScanRuleManager.readmodule();
    }

    private static void readProp(){
        try {
            // Any failure to read the file is swallowed, so init goes on to module loading even
            // without it.
            scanRuleProperties = PropUtil.getProperties(new File(ConfPageContent.getScanRulePropPath()));
        } catch (Exception e){}
    }

    //根据扫描规则模块配置文件加载扫描规则
    private static void readmodule(){
        // A fresh map means that, after a reload, rules whose module files are gone and entries
        // added through putScanRule no longer exist.
        scanRules = new HashMap();
        readModuleDir(ConfPageContent.getScanRuleModulePath());
        // The second directory is read only on XC platforms with the new deploy type. Because it
        // is read after the base directory, a scanRuleName defined in both directories ends up
        // holding the second directory's rule.
        if(PlatformConfigHelper.isXC() && PlatformConfigHelper.isNewDeployType()) {
            readModuleDir(ConfPageContent.getXCNewModelScanRuleModulePath());
        }
    }

    private static void readModuleDir(String moduleDirPath) {
        File moduleDir = new File(moduleDirPath);
        // A missing directory is created, and nothing is loaded from that path on this pass.
        if(!moduleDir.exists()){
            moduleDir.mkdirs();
        }else {
            File[] moduleList = moduleDir.listFiles();

            for (File module : moduleList){
                try{
                    // Files that ModuleOperation rejects are skipped without any message.
                    if(ModuleOperation.isValid(module.getAbsolutePath())){
                        Properties moduleProp = PropUtil.getProperties(module);
                        String scanRuleName = moduleProp.getProperty("scanRuleName");
                        matchScanRule(moduleProp);
                    }
               }catch (Exception e){
                   e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds one rule from a module file according to scanRuleType and stores it under
     * scanRuleName; a type other than the three handled here adds nothing.
     */
    private static void matchScanRule(Properties moduleProp) {
        // getProperty returns null when scanRuleType is absent, so this equals call throws and the
        // caller's per-file catch skips the file.
        if (moduleProp.getProperty("scanRuleType").equals("pidScanRule")) {
            String scanRuleName = moduleProp.getProperty("scanRuleName");
            // Mode and adapter are resolved by name through their own managers, using the names
            // written in the module file.
            ScanMode scanMode = ScanModeManager.getScanMode(moduleProp.getProperty("scanMode"));
            ScanAdapter scanAdapter = ScanAdapterManager.getScanAdapter(moduleProp.getProperty("scanAdapter"));
            // Both index keys must be present and hold integer text; otherwise parseInt throws
            // NumberFormatException (for example with pidIndexInResult=abc) and the file is
            // skipped.
            int pidIndex = Integer.parseInt(moduleProp.getProperty("pidIndexInResult"));
            int wpidIndex = Integer.parseInt(moduleProp.getProperty("wPidIndexInResult")) ;
            String pidVerifyRegular = moduleProp.getProperty("pidVerifyRegular");
            String wpidVerifyRegular = moduleProp.getProperty("wPidVerifyRegular");
            ScanRuleGui scanRule = PidScanRule.getPidScanRule(scanRuleName,scanMode,scanAdapter,pidIndex,wpidIndex,pidVerifyRegular,wpidVerifyRegular);
            scanRules.put(moduleProp.getProperty("scanRuleName"), scanRule);
        }else if (moduleProp.getProperty("scanRuleType").equals("serverPathScanRule")) {
            // Every other setting goes to the factory as a raw string, including counts such as
            // parentCount, with absent keys passed as null and no checking here.
            ScanRuleGui scanRule = ServerPathScanRule.getServerPathScanRule(
                    moduleProp.getProperty("scanRuleName"),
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
                    moduleProp.getProperty("portRegular")
            );
            scanRules.put(moduleProp.getProperty("scanRuleName"), scanRule);
        }else if (moduleProp.getProperty("scanRuleType").equals("webConfScanRule")) {
            // As with the server-path rule, all keys go through unchecked, with absent ones as
            // null. The arguments follow the factory's fixed parameter order, so adding a key
            // means changing that signature as well.
            ScanRuleGui scanRule = WebConfScanRule.getWebConfScanRule(
                    moduleProp.getProperty("scanRuleName"),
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
                    moduleProp.getProperty("otherPortRegular")
            );
            scanRules.put(moduleProp.getProperty("scanRuleName"), scanRule);
        }
    }
}
