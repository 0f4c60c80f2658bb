/*
 * Holds a shared lookup table from each middleware type value (the midType setting) to the
 * directory names under which that middleware is installed. Config uses it to find the middleware
 * folder next to e-monitor.
 */
package weaver.monitor.dbmanager.core;

import cn.hutool.core.collection.CollectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmonitorContext {

    // 信创环境业务组件识别
    public static final Map<String, List<String>> XC_MID_NAMES = new HashMap<String, List<String>>() {{
        // Keys are compared exactly as written, while the listed directory names are matched
        // against folders ignoring case.
        put("tw", CollectionUtil.newArrayList("tongWeb"));
        put("tw8", CollectionUtil.newArrayList("tongWeb8"));
        put("aas", CollectionUtil.newArrayList("apusic"));
        put("apusic", CollectionUtil.newArrayList("apusic"));
        put("inforv10", CollectionUtil.newArrayList("inforv10"));
        put("bes", CollectionUtil.newArrayList("besCluster"));
        put("bes955", CollectionUtil.newArrayList("besCluster_955"));
        put("aasv10cloud", CollectionUtil.newArrayList("apusic"));
        put("twcloud", CollectionUtil.newArrayList("tongWeb"));
        put("tw8cloud", CollectionUtil.newArrayList("tongWeb8"));
        put("bes955cloud", CollectionUtil.newArrayList("besCluster_955"));
        put("inforv10cloud", CollectionUtil.newArrayList("inforv10"));
        // Here the middleware folder name is e-monitor itself, unlike the other entries.
        put("fwcn", CollectionUtil.newArrayList("e-monitor"));
        put("pas", CollectionUtil.newArrayList("pas"));
        put("tas", CollectionUtil.newArrayList("tas"));
    }};
}
