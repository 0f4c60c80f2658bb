/*
 * Provides the DIY strategy behind the Policy interface, together with the button descriptor that
 * offers it on the page.
 */
package weaver.monitor.upgrade.microup.policy;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.entity.UpPolicyEnum;

public class Diy implements Policy {

    @Override
    public LinkedHashMap<String, LinkedHashSet<SelectServerVO>> getResult(List<SelectServerVO> selectServerVOs) throws Exception {
        LinkedHashMap<String, LinkedHashSet<SelectServerVO>> resMap = new LinkedHashMap<>();

        List<Map<String, Object>> diyInfo = new ArrayList<>();
        int i = 0;
        for (SelectServerVO vo : selectServerVOs) {
            String moduleName = "";
            String serverName = vo.getServerName();
            // TODO:自定义升级策略待定，待后续完善
        }

        return resMap;
    }

    /**
     * Returns a JSON button whose title and upPolicyType come from UpPolicyEnum.DIY, with disabled
     * set to "0"; the fields match the other strategies' buttons.
     */
    public static JSONObject getButton() {
        JSONObject btn = new JSONObject();
        btn.put("title", UpPolicyEnum.DIY.getName());
        btn.put("upPolicyType", UpPolicyEnum.DIY.getKey());
        btn.put("disabled", "0");
        return btn;
    }
}
