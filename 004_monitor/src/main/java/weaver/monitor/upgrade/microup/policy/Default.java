/*
 * Groups the selected servers into batches keyed by module name, in the order modules are first
 * met in the input. The module comes from InstallConstant.SERVER_MAP. A server with no mapping or
 * a blank module name falls back to "前端服务" for e10-front and "未知类型服务" for everything else.
 * getButton builds the descriptor the page uses to offer this strategy.
 */
package weaver.monitor.upgrade.microup.policy;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.util.Util;

public class Default implements Policy {

    @Override
    public LinkedHashMap<String, LinkedHashSet<SelectServerVO>> getResult(List<SelectServerVO> selectServerVOs) throws Exception {
        LinkedHashMap<String, LinkedHashSet<SelectServerVO>> resMap = new LinkedHashMap<>();
        int i = 0;
        for (SelectServerVO vo : selectServerVOs) {
            String moduleName = "";
            String serverName = vo.getServerName();
            try {
                ServerRelation sr = null;
                // A lookup that throws is swallowed, leaving sr null, so the server simply falls
                // into the fallback names below.
                try {
                    //有可能取不到值
                    sr = InstallConstant.SERVER_MAP.get(serverName);
                } catch (Exception e) {
                }
                if (sr != null && !Util.isBlank(sr.getModuleName())) {
                    //如果能取到值并能够映射到模块 那么就按照正常的来
                    moduleName = sr.getModuleName();
                } else {
                    // The match ignores case: "E10-Front" also lands in "前端服务", and e.g. an
                    // unmapped "foo" lands in "未知类型服务".
                    if (serverName.equalsIgnoreCase("e10-front")) {
                        moduleName = "前端服务";
                    } else {
                        moduleName = "未知类型服务";
                    }
                }
                // The first server of a module is stored as the given object, while later ones are
                // stored as new SelectServerVO copies. All servers keep their input order within
                // the set.
                if (resMap.containsKey(moduleName)) {
                    LinkedHashSet<SelectServerVO> ssVOSet = resMap.get(moduleName);
                    ssVOSet.add(new SelectServerVO(vo));
                    resMap.put(moduleName, ssVOSet);
                } else {
                    resMap.put(moduleName, new LinkedHashSet<>(Arrays.asList(vo)));
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("根绝升级策略组装服务信息出现异常：" + e);
            }
        }
        return resMap;
    }

    /**
     * Returns a JSON button whose title and upPolicyType come from UpPolicyEnum.DEFAULT, with
     * disabled set to "0".
     */
    public static JSONObject getButton() {
        JSONObject btn = new JSONObject();
        btn.put("title", UpPolicyEnum.DEFAULT.getName());
        btn.put("upPolicyType", UpPolicyEnum.DEFAULT.getKey());
        btn.put("disabled", "0");
        return btn;
    }
}
