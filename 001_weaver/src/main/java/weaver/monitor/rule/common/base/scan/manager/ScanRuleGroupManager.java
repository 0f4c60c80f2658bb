/*
 * Builds the table of scan rule groups from a properties file whose keys have the form
 * group.field, then orders each group's scan rule list. init parses every key into groups, links
 * dependency groups by name, and on some platform setups adds an -xcNewModel copy of matching
 * groups. It then sorts each group's rules in place. Results live in a static map that readProp
 * replaces as a whole, and the getters return that live map and its groups.
 */
package weaver.monitor.rule.common.base.scan.manager;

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

import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.util.PropUtil;

public class ScanRuleGroupManager {
    private static Properties scanRuleGroupsProperties = null;
    private static Map<String, ScanRuleGroup> scanRuleGroups = new HashMap<>();

    /**
     * Every error is swallowed. A group without a scanRules key has a null list and is skipped.
     */
    public static void init() {
        try {
            readProp();
            for (String name : getScanRuleGroups().keySet()) {
                // Any throw, such as parseInt failing while sorting, ends this loop, so groups
                // later in map order keep their parsed rule order.
                if (getScanRuleGroups().get(name).getScanRules() != null) {
                    formatScanRule(getScanRuleGroups().get(name).getScanRules());
                }
            }
        } catch (Throwable e) {
        }
    }

    private static void formatScanRule(List<String> scanRules) {
        // Only the first rule containing pidScanRule moves to the front. This must happen before
        // letters is built, because the comparator ranks letter groups by their first index in
        // that list, so the pid rule's group sorts first.
        for (int i = 0; i < scanRules.size(); i++) {
            if (scanRules.get(i).contains("pidScanRule")) {
                String pidrule = scanRules.get(i);
                scanRules.remove(i);
                scanRules.add(0, pidrule);
                break;
            }
        }

        // A rule is ordered by number only against rules with the same letters. The number is the
        // non-letter characters with '-' removed, and empty counts as 0. For example,
        // "cpuScanRule", "cpuScanRule-10" and "cpuScanRule-2" compare as 0, 10 and 2. Any other
        // non-letter character, such as '_', makes parseInt throw. Rules with other letters keep
        // the order of their first appearance.
        List<String> letters = scanRules.stream().map(s -> s.replace(s.replaceAll("[a-zA-Z]", ""), "")).collect(Collectors.toList());
        // Collections.sort is stable, so rules that compare equal, such as cpuScanRule and
        // cpuScanRule-0, keep their relative order.
        Collections.sort(scanRules, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                String number1 = o1.replaceAll("[a-zA-Z]", "");
                String number2 = o2.replaceAll("[a-zA-Z]", "");
                // The non-letters are cut out as one run, so when they sit in two places, as in
                // a1b2, the run 12 is not found and the whole string counts as its letters.
                if (!o1.replace(number1, "").equals(o2.replace(number2, ""))) {
                    return letters.indexOf(o1.replace(number1, "")) - letters.indexOf(o2.replace(number2, ""));
                }
                number1 = number1.replace("-", "");
                number2 = number2.replace("-", "");
                number1 = getBank(number1);
                number2 = getBank(number2);
                // For example, 10 - 2 = 8 puts cpuScanRule-10 after cpuScanRule-2.
                return Integer.parseInt(number1) - Integer.parseInt(number2);
            }

            private String getBank(String s) {
                if (s.equals("")) {
                    return "0";
                }
                return s;
            }
        });
    }

    private static void readProp() {
        // On failure the old properties stay, null before the first load, which makes the parse
        // below throw and leaves scanRuleGroups unchanged.
        try {
            scanRuleGroupsProperties = PropUtil.getProperties(new File(ConfPageContent.getScanRuleGroupsPropPath()));
        } catch (Exception e) {
        }

        try {
            scanRuleGroups = parseScanRuleGroups();
        } catch (Exception e) {
        }
    }

    public static Map<String, ScanRuleGroup> getScanRuleGroups() {
        return scanRuleGroups;
    }

    public static ScanRuleGroup getScanRuleGroupByName(String name) {
        return scanRuleGroups.get(name);
    }

    private static Map<String, ScanRuleGroup> parseScanRuleGroups() {
        Map<String, String> stringStringMap = (Map<String, String>) (Map) scanRuleGroupsProperties;
        Map<String, ScanRuleGroup> result = new HashMap<>();
        for (String key : stringStringMap.keySet()) {
            // Keys without a dot are ignored, and only the first two parts are used, so
            // web.serverName.x still sets serverName of group web.
            if (!key.contains(".")) {
                continue;
            }
            String[] ks = key.split("\\.");
            ScanRuleGroup scanRuleGroup = new ScanRuleGroup();

            if (result.containsKey(ks[0])) {
                scanRuleGroup = result.get(ks[0]);
            }
            switch (ks[1]) {
                case "serverName":
                    scanRuleGroup.setServerName(stringStringMap.get(key));
                    break;
                case "serverType":
                    scanRuleGroup.setServerType(stringStringMap.get(key));
                    break;
                case "scanRules":
                    List<String> scanRuleGuis = new ArrayList<>();
                    // The value is split on commas with no trimming, so a, b keeps the leading
                    // space before b, and an empty value yields one empty rule.
                    Collections.addAll(scanRuleGuis, stringStringMap.get(key).split(","));
                    scanRuleGroup.setScanRules(scanRuleGuis);
                    break;
                case "depScanRules":
                    // This pass only records whether dependencies exist: a non-blank value gets an
                    // empty list to fill later, and a blank one gets null.
                    if (StringUtils.isNotBlank(stringStringMap.get(key))) {
                        scanRuleGroup.setDepScanRuleGroups(new ArrayList<>());
                    } else {
                        scanRuleGroup.setDepScanRuleGroups(null);
                    }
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
            // Unknown field names still create the group, so any dotted key adds its group name to
            // the result.
            scanRuleGroup.setScanRuleGroupName(ks[0]);
            result.put(ks[0], scanRuleGroup);
        }
        // Dependency names are resolved only after every group exists, so a group may depend on
        // one whose keys appear later in the file.
        for (String key : stringStringMap.keySet()) {
            if (!key.contains(".")) {
                continue;
            }
            String[] ks = key.split("\\.");
            ScanRuleGroup scanRuleGroup = new ScanRuleGroup();
            if (result.containsKey(ks[0])) {
                scanRuleGroup = result.get(ks[0]);
            }
            if ("depScanRules".equals(ks[1])) {
                String deps = stringStringMap.get(key);
                if (StringUtils.isNotBlank(deps)) {
                    // A dependency name with no matching group is dropped without notice.
                    for (String dep : deps.split(",")) {
                        ScanRuleGroup depScanGroup = result.get(dep);
                        if (depScanGroup != null) {
                            scanRuleGroup.setDepScanRuleGroup(depScanGroup);
                        }
                    }
                }
            }
        }
        // Copies go into a separate map and are merged after the loop, because adding to result
        // while iterating its keys would throw ConcurrentModificationException.
        Map<String, ScanRuleGroup> xcNewModelRules = new HashMap<>();
        if (PlatformConfigHelper.isXC() && PlatformConfigHelper.isNewDeployType()) {
            for (String scanRuleGroupName : result.keySet()) {
                String scanRuleGroupNameLow = scanRuleGroupName.toLowerCase();
                // Selection is a case-insensitive substring match on the group name, so
                // TongWebServer matches tongweb.
                if (isXC(scanRuleGroupNameLow)) {
                    String scanRuleGroupNameXCNewModel = scanRuleGroupName + "-xcNewModel";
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
                            // Only rules that contain one of the same words get the suffix; for
                            // example pidScanRule stays as it is while tongwebScanRule becomes
                            // tongwebScanRule-xcNewModel. The copy gets its own new list, which
                            // init sorts separately.
                            scanRuleGroupTmp.setScanRules(scanRuleGroupTmp.getScanRules().stream().map(s -> isXC(s)?s.concat("-xcNewModel"):s).collect(Collectors.toList()));
                        }
                        xcNewModelRules.put(scanRuleGroupName + "-xcNewModel", scanRuleGroupTmp);
                    }
                }
            }
        }
        result.putAll(xcNewModelRules);
        return result;
    }

    private static boolean isXC(String value){
        List<String> xcWords = CollectionUtil.newArrayList("tongweb","apusic","cvicse","bes","pas");
        // Matching is by substring, so short words such as bes or pas also match inside longer
        // names.
        return xcWords.stream().anyMatch(xcK->StringUtils.containsIgnoreCase(value,xcK));
    }
}
