/*
 * Builds batches by taking, in batch i, the i-th node of every service that has more than one
 * node. A service drops out after its last node, and batching stops at the first empty batch.
 * Single-node services are held back and appended as one final batch numbered after the last
 * regular one. An empty input returns an empty map.
 */
package weaver.monitor.upgrade.microup.policy;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.entity.UpPolicyEnum;

/**
 * 节点批次，首先尝试把每个服务的首个节点升级了，如果还存在节点则下一次只把服务的第二个节点升级了。以此类推。
 * 只有一个节点的服务统一放在最后一个批次升级。
 */
public class NodePolling implements Policy {
    @Override
    public LinkedHashMap<String, LinkedHashSet<SelectServerVO>> getResult(List<SelectServerVO> selectServerVOs) throws Exception {
        LinkedHashMap<String, LinkedHashSet<SelectServerVO>> result = new LinkedHashMap<>();
        try {
            // 按照服务的serverName分组
            Map<String, List<SelectServerVO>> map = selectServerVOs.stream().collect(Collectors.groupingBy(SelectServerVO::getServerName));
            boolean hasNextBatch = true;
            int i = 1;
            LinkedHashSet<SelectServerVO> lastBatch = new LinkedHashSet<>();
            while (hasNextBatch) {
                String moduleName = "升级批次" + i;
                Iterator<Map.Entry<String, List<SelectServerVO>>> it = map.entrySet().iterator();
                LinkedHashSet<SelectServerVO> selectList = new LinkedHashSet<>();
                while (it.hasNext()) {
                    Map.Entry<String, List<SelectServerVO>> entry = it.next();
                    List<SelectServerVO> list = entry.getValue();
                    // Example with A of 3 nodes, B of 2 and C of 1. Batch 1 is {A1, B1} and C1 is
                    // held back. Batch 2 is {A2, B2}, and B is removed because its size equals 2.
                    // Batch 3 is {A3}, and A is removed. At i=4 nothing is left, so {C1} becomes
                    // "升级批次4".
                    if (list.size() == 1) {
                        //只有首个节点的就把他们都合在一个数组最后统一升级
                        lastBatch.add(list.get(0));
                        it.remove();
                        continue;
                    } else if (list.size() < i) {
                        // 当前批次中该服务已经没有节点可升级了
                        it.remove();
                        continue;
                    } else if (list.size() == i) {
                        // 当前批次该服务已经是最后一个需升级的节点了，从Map中删除掉不再进入下一个批次
                        it.remove();
                    }
                    // 从列表中获取当前批次要升级的该服务节点
                    selectList.add(list.get(i - 1));
                }
                // An empty batch ends the loop; the held-back single-node set is added only if
                // non-empty and takes the current number i.
                if (selectList.size() > 0) {
                    result.put(moduleName, selectList);
                } else {
                    if (lastBatch.size() > 0) {
                        result.put("升级批次" + i, lastBatch);
                    }
                    hasNextBatch = false;
                }
                i++;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("根绝升级策略组装服务信息出现异常：" + e);
        }
    }

    /**
     * Returns a JSON button whose title and upPolicyType come from UpPolicyEnum.NODE_POLLING, with
     * disabled set to "0".
     */
    public static JSONObject getButton() {
        JSONObject btn = new JSONObject();
        btn.put("title", UpPolicyEnum.NODE_POLLING.getName());
        btn.put("upPolicyType", UpPolicyEnum.NODE_POLLING.getKey());
        btn.put("disabled", "0");
        return btn;
    }
}
