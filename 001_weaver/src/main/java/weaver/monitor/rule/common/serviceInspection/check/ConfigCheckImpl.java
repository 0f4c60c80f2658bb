/*
 * Checks configuration groups against rules looked up by item name. Each matched item yields a
 * result marked "wrong"/"red" with the rule's suggestion, or "right"/"green" with an empty
 * suggestion. check(list) runs checkAct, which stores every result in one batch insert, and then
 * parses the results into a map. The single-Config overloads wrap their argument in a one-element
 * list, so they also persist results.
 */
package weaver.monitor.rule.common.serviceInspection.check;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.rule.common.serviceInspection.Check;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.dao.CheckResultDao;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.ConfigCheckResult;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;

public class ConfigCheckImpl implements Check {

    // 检查多组
    @Override
    public Map<String, Object> check(List<Config> cfs){
        Map<String, Object> resultMap = new HashMap<>();

        // 存储所有模块的规则检查结果
        List<ConfigCheckResult> resultList = checkAct(cfs);

        CheckResultDao checkResultDao = new CheckResultDao();
        // Replaces the empty map created above with the map parsed from this run's results.
        resultMap = checkResultDao.praseResult(resultList);

        return resultMap;
    }

    public Map<String, Object> check(Config cf){
        List<Config> cfs = new ArrayList<>();
        cfs.add(cf);
        return check(cfs);
    }

    // 被重载，检查一个组，然后将结果插入数据库
    public List<ConfigCheckResult> checkAct(Config cf){
        List<Config> cfs = new ArrayList<>();
        cfs.add(cf);
        return checkAct(cfs);
    }

    public List<ConfigCheckResult> checkAct(List<Config> cfs){

        List<ConfigCheckResult> resultList = new ArrayList<>();

        // Taken once before the loop, so every row inserted by one call shares the same creation
        // time.
        Timestamp create_time = Timestamp.valueOf(LocalDateTime.now());

        for (Config cf : cfs) {
            List<StaticConfig> list = cf.config();

            // A group with no items adds nothing, but batchInsert is still called even if every
            // group was empty.
            if (list.isEmpty()) continue;

            List<ConfigCheckResult> result = new ArrayList<>();

            for (StaticConfig sc : list) {
                String itemName = sc.getItemName();
                // A null or empty name is only printed here and is still passed to the rule
                // lookup.
                if(itemName == null || itemName.isEmpty()){
                    System.out.println("itemName");
                }
                ConfigRules rule = ConfigRules.get(sc.getItemName());

                if (rule != null) {
                    // For this rule type, the item's value is blanked on the StaticConfig object
                    // before the result is built, in both outcomes, so that value is not kept in
                    // the stored result.
                    if ("reverse_contain_list".equals(rule.getType().getType())) {
                        if (!rule.check(sc.getItemValue())) {
                            sc.setItemValue("");
                            result.add(new ConfigCheckResult(cf.groupName(), rule.getProject(), sc, rule.getValue(), rule.getSuggest(), "wrong", "red"));
                        } else {
                            sc.setItemValue("");
                            result.add(new ConfigCheckResult(cf.groupName(), rule.getProject(), sc, rule.getValue(), "", "right", "green"));
                        }
                    } else {
                        if (!rule.check(sc.getItemValue())) {
                            result.add(new ConfigCheckResult(cf.groupName(), rule.getProject(), sc, rule.getValue(), rule.getSuggest(), "wrong", "red"));
                        } else {
                            result.add(new ConfigCheckResult(cf.groupName(), rule.getProject(), sc, rule.getValue(), "", "right", "green"));
                        }
                    }
                }else {
                    // 多个命名包含 logging.level 的巡检项
                    rule = ConfigRules.get("logging.level");
                    if(itemName != null && itemName.contains("logging.level")){
                        // Only "fixed" rules compare values, ignoring case: with a rule value of
                        // "WARN", an item value of "warn" is marked right. Every other rule type
                        // is marked right.
                        if ("fixed".equals(rule.getType().getType()) && !rule.getValue().equalsIgnoreCase(sc.getItemValue())){
                            result.add(new ConfigCheckResult(cf.groupName(), rule.getProject(), sc, rule.getValue(), rule.getSuggest(), "wrong", "red"));
                        } else {
                            result.add(new ConfigCheckResult(cf.groupName(), rule.getProject(), sc, rule.getValue(), "", "right", "green"));
                        }
                    }
                }
            }
            resultList.addAll(result);
        }

        CheckResultDao checkResultDao = new CheckResultDao();
        // Results are inserted here, so calling checkAct directly also writes to the database.
        checkResultDao.batchInsert(create_time, resultList);

        return resultList;
    }
}
