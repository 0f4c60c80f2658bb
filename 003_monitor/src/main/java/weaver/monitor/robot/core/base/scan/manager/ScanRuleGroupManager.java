/*
 * Loads scan rule groups from a properties file into a static map, puts each group's rule list in
 * order, and answers lookups by group name. init calls readProp, which loads the file and hands it
 * to parseScanRuleGroups; init then runs formatScanRule on every group's rule list. Parsing makes
 * two passes over "group.attribute" keys: the first builds the groups, the second links the
 * dependency names to the group objects. When both platform checks hold, it also adds a
 * "-xcNewModel" copy of each group whose name matches isXC. Load or parse failures are swallowed,
 * so the previous map stays in use.
 */
package weaver.monitor.robot.core.base.scan.manager;

import cn.hutool.core.collection.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.robot.core.util.PlatformConfigHelper;
import weaver.monitor.robot.core.util.PropUtil;

/**
 * @description: 规则组管理
 */
public class ScanRuleGroupManager {

    /**
     * Stays null until a load succeeds; parseScanRuleGroups reads this field directly.
     */
    private static Properties scanRuleGroupsProperties = null;
    /**
     * Replaced as a whole only when parsing succeeds; getters hand out this live map itself.
     */
    private static Map<String, ScanRuleGroup> scanRuleGroups = new HashMap<>();

    /**
     * Must run before the lookups return anything; calling it again rereads the file. Any
     * throwable, including a NumberFormatException from the sort, is printed and not rethrown, so
     * groups after the failing one keep their unsorted order.
     */
    public static void init() {
        //初始化属性
        try {
            readProp();
            //更新每个规则组下的规则顺序
            for (String name : getScanRuleGroups().keySet())
                if (getScanRuleGroups().get(name).getScanRules() != null)
                    formatScanRule(getScanRuleGroups().get(name).getScanRules());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Sorts the list in place, so the order is kept in the group that owns the list.
     */
    private static void formatScanRule(List<String> scanRules) {
        for (int i = 0; i < scanRules.size(); i++) {
            // Only the first name containing "pidScanRule" moves to the front. Doing this before
            // letters is built makes its letter part first in letters, so the sort keeps it ahead
            // of other letter parts.
            if (scanRules.get(i).contains("pidScanRule")){
                String pidrule = scanRules.get(i);
                scanRules.remove(i);
                scanRules.add(0, pidrule);
                break;
            }
        }
        // Names with the same letter part are ordered by the number left after removing letters
        // and hyphens, so pidScanRule-2 precedes pidScanRule-10 (2 - 10 = -8). Names with
        // different letter parts keep the order of their first appearance.
        List<String> letters = scanRules.stream().map(s -> s.replace(s.replaceAll("[a-zA-Z]", ""), "")).collect(Collectors.toList());
        // Collections.sort is stable, so names that compare equal keep their relative order.
        Collections.sort(scanRules, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Everything that is not an ASCII letter, e.g. "pidScanRule-2" gives "-2".
                String number1 = o1.replaceAll("[a-zA-Z]","");
                String number2 = o2.replaceAll("[a-zA-Z]","");
                // The letter part is the name with that non-letter text removed, which works when
                // the non-letter characters form one contiguous run.
                if(!o1.replace(number1,"").equals(o2.replace(number2,""))){
                    return letters.indexOf(o1.replace(number1,"")) - letters.indexOf(o2.replace(number2,""));
                }
                number1 = number1.replace("-","");
                number2 = number2.replace("-","");
                // A name with no digits, such as "pidScanRule", counts as 0.
                number1= getBank(number1);
                number2 = getBank(number2);
                // Throws NumberFormatException if the remainder holds characters other than
                // digits, such as "_" or ".".
                return Integer.parseInt(number1) - Integer.parseInt(number2);
            }
            private String getBank(String s){
                if(s.equals("")) return "0";
                else return s;
            }
        });
    }

    /**
     * 读取Prop文件
     */
    private static void readProp() {
        // Errors are ignored here, so a missing file leaves the previous properties in place.
        try {
            scanRuleGroupsProperties = PropUtil.getProperties(new File(ConfPageContent.getScanRuleGroupsPropPath()));
        } catch (Exception e) {
        }
        try {
            // With null properties parsing throws, the exception is dropped, and the old map is
            // kept.
            scanRuleGroups = parseScanRuleGroups();
        } catch (Exception e) {
        }
    }

    /**
     * 获得所有规则组对象
     *
     * @return Map<String, ScanRuleGroup> 扫描规则组Map
     */
    public static Map<String, ScanRuleGroup> getScanRuleGroups() {
        return scanRuleGroups;
    }

    /**
     * 根据规则组名称获取规则组对象
     *
     * @param name 扫描规则组名称
     * @return ScanRuleGroup 扫描规则组对象
     */
    public static ScanRuleGroup getScanRuleGroupByName(String name) {
        return scanRuleGroups.get(name);
    }


    /**
     * 解析规则组
     *
     * @return Map<String, ScanRuleGroup> 扫描规则组Map
     */
    private static Map<String, ScanRuleGroup> parseScanRuleGroups() {
        // Unchecked view of the Properties; a value that is not a String fails with
        // ClassCastException when it is read.
        Map<String, String> stringStringMap = (Map<String, String>) (Map) scanRuleGroupsProperties;
        Map<String, ScanRuleGroup> result = new HashMap();
        for (String key : stringStringMap.keySet()) {
            String[] ks;
            // Keys without a dot are skipped; "web.scanRules" gives group "web" and attribute
            // "scanRules", and any segments after the second are ignored.
            if (!key.contains("."))
                continue;
            else
                ks = key.split("\\.");
            ScanRuleGroup scanRuleGroup = new ScanRuleGroup();
            // Reusing the existing group lets attributes from several keys build up on one object.
            if (result.containsKey(ks[0]))
                scanRuleGroup = result.get(ks[0]);
            switch (ks[1]) {
                case "serverName":
                    scanRuleGroup.setServerName(stringStringMap.get(key));
                    break;
                case "serverType":
                    scanRuleGroup.setServerType(stringStringMap.get(key));
                    break;
                case "scanRules":
                    List<String> scanRuleGuis = new ArrayList<>();
                    // Split on commas without trimming, so "a, b" yields the name " b" with its
                    // leading space.
                    Collections.addAll(scanRuleGuis, stringStringMap.get(key).split(","));
                    scanRuleGroup.setScanRules(scanRuleGuis);
                    break;
                case "depScanRules":
                    // Only a placeholder is set here; names are resolved in the second pass
                    // because HashMap key order means the referenced group may not exist yet.
                    if (StringUtils.isNotBlank(stringStringMap.get(key)))
                        scanRuleGroup.setDepScanRuleGroups(new ArrayList<>());
                    else
                        scanRuleGroup.setDepScanRuleGroups(null);
                    break;
                case "startServerSh":
                    scanRuleGroup.setStartServerSh(stringStringMap.get(key));
                    break;
                case "startServerShDir":
                    scanRuleGroup.setStartServerShDir(stringStringMap.get(key));
                    break;
                case "stopServerSh":
                    scanRuleGroup.setStopServerSh(stringStringMap.get(key));
                    break;
                case "stopServerShDir":
                    scanRuleGroup.setStopServerShDir(stringStringMap.get(key));
                    break;
                default:
                    break;
            }
            // Any dotted key creates a group, even when its attribute falls into default.
            scanRuleGroup.setScanRuleGroupName(ks[0]);
            result.put(ks[0], scanRuleGroup);
        }
        // Second pass: every group now exists, so dependency names can be looked up.
        for (String key : stringStringMap.keySet()) {
            String[] ks;
            if (!key.contains("."))
                continue;
            else
                ks = key.split("\\.");
            ScanRuleGroup scanRuleGroup = new ScanRuleGroup();
            if (result.containsKey(ks[0]))
                scanRuleGroup = result.get(ks[0]);
            if ("depScanRules".equals(ks[1])) {
                String deps = stringStringMap.get(key);
                if (StringUtils.isNotBlank(deps)) {
                    for (String dep : deps.split(",")) {
                        ScanRuleGroup depScanGroup = result.get(dep);
                        // Names that match no parsed group are skipped without notice.
                        if (depScanGroup != null)
                            scanRuleGroup.setDepScanRuleGroup(depScanGroup);
                    }
                }
            }
        }


        Map<String, ScanRuleGroup> xcNewModelRules = new HashMap<>();

        // Copies are made only when both PlatformConfigHelper checks return true.
        if (PlatformConfigHelper.isXC() && PlatformConfigHelper.isNewDeployType()) {
            for (String scanRuleGroupName : result.keySet()) {
                String scanRuleGroupNameLow = scanRuleGroupName.toLowerCase();

                if (isXC(scanRuleGroupNameLow)) {
                    String scanRuleGroupNameXCNewModel = scanRuleGroupName + "-xcNewModel";
                    // A variant already defined in the file is not overwritten.
                    if (!result.containsKey(scanRuleGroupNameXCNewModel)) {
                        ScanRuleGroup scanRuleGroup = result.get(scanRuleGroupName);

                        ScanRuleGroup scanRuleGroupTmp = new ScanRuleGroup();
                        scanRuleGroupTmp.setDepScanRuleGroups(scanRuleGroup.getDepScanRuleGroups());
                        scanRuleGroupTmp.setScanRuleGroupName(scanRuleGroupNameXCNewModel);
                        scanRuleGroupTmp.setServerName(scanRuleGroup.getServerName());
                        scanRuleGroupTmp.setServerType(scanRuleGroup.getServerType());
                        scanRuleGroupTmp.setStartServerSh(scanRuleGroup.getStartServerSh());
                        scanRuleGroupTmp.setScanRules(scanRuleGroup.getScanRules());
                        scanRuleGroupTmp.setStartServerShDir(scanRuleGroup.getStartServerShDir());
                        scanRuleGroupTmp.setStopServerSh(scanRuleGroup.getStopServerSh());
                        scanRuleGroupTmp.setStopServerShDir(scanRuleGroup.getStopServerShDir());

                        if (scanRuleGroupTmp.getScanRules() != null) {
                            // Rule names matching isXC get the suffix, e.g. "tongwebRule-1"
                            // becomes "tongwebRule-1-xcNewModel"; after the letters and hyphens
                            // are removed it still sorts as 1.
                            scanRuleGroupTmp.setScanRules(scanRuleGroupTmp.getScanRules().stream().map(s -> {
                                if (isXC(s)) {
                                    return s.concat("-xcNewModel");
                                }
                                return s;
                            }).collect(Collectors.toList()));
                        }

                        // Collected in a separate map because putting into result while iterating
                        // its keySet would throw ConcurrentModificationException.
                        xcNewModelRules.put(scanRuleGroupName + "-xcNewModel", scanRuleGroupTmp);
                    }

                }
            }
        }
        result.putAll(xcNewModelRules);


        return result;
    }

    /**
     * Case-insensitive substring test against five words, so "BES-Server" and "best" both match
     * through "bes".
     */
    private static boolean isXC(String value) {
        List<String> xcWords = CollectionUtil.newArrayList("tongweb", "apusic", "cvicse", "bes", "pas");

        return xcWords.stream().anyMatch(xcK -> StringUtils.containsIgnoreCase(value, xcK));
    }
}
