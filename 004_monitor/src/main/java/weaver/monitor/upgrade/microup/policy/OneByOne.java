/*
 * Puts each selected server in its own batch, numbered in input order; an empty input yields an
 * empty map.
 */
package weaver.monitor.upgrade.microup.policy;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.entity.UpPolicyEnum;

/**
 * 逐台，每个批次只有一个节点
 */
public class OneByOne implements Policy {

    @Override
    public LinkedHashMap<String, LinkedHashSet<SelectServerVO>> getResult(List<SelectServerVO> selectServerVOs) throws Exception {
        LinkedHashMap<String, LinkedHashSet<SelectServerVO>> resMap = new LinkedHashMap<>();

        int i = 0;
        for (SelectServerVO vo : selectServerVOs) {
            String moduleName = "";
            try {
                // The prefix increment numbers from 1, so three servers give "升级批次1", "升级批次2" and
                // "升级批次3" in that order.
                moduleName = "升级批次" + ++i;
                resMap.put(moduleName, new LinkedHashSet<>(Arrays.asList(vo)));
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("根绝升级策略组装服务信息出现异常：" + e);
            }
        }
        return resMap;
    }

    /**
     * Returns a JSON button whose title and upPolicyType come from UpPolicyEnum.ONE_BY_ONE, with
     * disabled set to "0".
     */
    public static JSONObject getButton() {
        JSONObject btn = new JSONObject();
        btn.put("title", UpPolicyEnum.ONE_BY_ONE.getName());
        btn.put("upPolicyType", UpPolicyEnum.ONE_BY_ONE.getKey());
        btn.put("disabled", "0");
        return btn;
    }
}
