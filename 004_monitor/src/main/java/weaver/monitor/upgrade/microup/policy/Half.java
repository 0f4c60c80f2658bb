/*
 * Splits the selected server nodes into two upgrade batches for a half upgrade. Nodes are grouped
 * by service name, and about half of each service's nodes go to batch 1 while the rest go to batch
 * 2. The result is accepted only if at least one service has nodes in both batches. getButton
 * builds the JSON that describes this policy's button.
 */
package weaver.monitor.upgrade.microup.policy;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.util.Util;

public class Half implements Policy {
    @Override
    public LinkedHashMap<String, LinkedHashSet<SelectServerVO>> getResult(List<SelectServerVO> selectServerVOs) throws Exception {

        LinkedHashMap<String, LinkedHashSet<SelectServerVO>> resMap = new LinkedHashMap<>();
        resMap.put("升级批次1", new LinkedHashSet<>());
        resMap.put("升级批次2", new LinkedHashSet<>());
        // The setting defaults to "0", and only the value "1" enables splitting e10-front nodes.
        boolean openFrontWithHalf = UpSettingEnum.OPEN_FRONT_WITH_HALF.getPropVal("0").equals("1");

        // 将一次获取的SelectServerVO进行分类，Map<serverName,List<SelectServerVO>>
        LinkedHashMap<String, List<SelectServerVO>> mapByServerName = new LinkedHashMap<>();
        // LinkedHashMap keeps services in the order their first node appears in the input.
        for (SelectServerVO vo : selectServerVOs) {
            String serverName = vo.getServerName();
            if (mapByServerName.containsKey(serverName)) {
                mapByServerName.get(serverName).add(vo);
            } else {
                List<SelectServerVO> list = new ArrayList<>();
                list.add(vo);
                mapByServerName.put(serverName, list);
            }
        }

        try {
            for (String serverName : mapByServerName.keySet()) {
                List<SelectServerVO> voList = mapByServerName.get(serverName);
                // 如果是e10-front，除非开启了前端半量升级，否则全部放在第一批升级
                int firstBatchNum = voList.size() / 2;
                for (SelectServerVO vo : voList) {
                    // && binds before ||, so e10-front nodes all go to batch 1 unless the setting
                    // is on, whatever the counter holds.
                    if (firstBatchNum > 0 || !openFrontWithHalf && serverName.equals("e10-front")) {
                        resMap.get("升级批次1").add(vo);
                        firstBatchNum--;
                    } else {
                        resMap.get("升级批次2").add(vo);
                    }
                }
            }
            // When every service has one node, batch 1 is empty, so all nodes move to batch 1;
            // batch 2 is then empty and the check below throws.
            if (Util.isEmpty(resMap.get("升级批次1")) && !Util.isEmpty(resMap.get("升级批次2"))) {
                resMap.put("升级批次1", new LinkedHashSet<>(resMap.get("升级批次2")));
                resMap.get("升级批次2").clear();
            }

            List<String> firstBatchNames = resMap.get("升级批次1").stream().map(SelectServerVO::getServerName).collect(Collectors.toList());
            List<String> secondBatchNames = resMap.get("升级批次2").stream().map(SelectServerVO::getServerName).collect(Collectors.toList());
            // Throws unless some service name appears in both batches.
            if (Util.isEmpty(firstBatchNames) || Util.isEmpty(secondBatchNames) || firstBatchNames.stream().noneMatch(secondBatchNames::contains)) {
                throw new Exception("未检测到同一服务存在多个节点，无法进行“半量升级”。请检查升级批次配置，或点击“重试”改用“批量升级”！");
            }

            return resMap;
        } catch (Exception e) {
            e.printStackTrace();
            // The rethrow also wraps the exception above, adding a prefix to its message.
            throw new Exception("根据升级策略组装服务信息出现异常：" + e.getMessage());
        }
    }

    public static JSONObject getButton() {
        JSONObject btn = new JSONObject();
        btn.put("title", UpPolicyEnum.HALF.getName());
        btn.put("upPolicyType", UpPolicyEnum.HALF.getKey());
        btn.put("disabled", "0");
        return btn;
    }
}
