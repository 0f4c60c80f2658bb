package weaver.monitor.rule.common.ui.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RsUtils {

    private RsUtils() {

    }

    /**
     * 将 Map 的 key 转为小写
     *
     * @param map key 原大小写的map
     * @return
     */
    public static Map<String, Object> mapKeyToLowerCase(Map<String, Object> map) {
        Map<String, Object> tmp = new HashMap<>();
        map.forEach((s, o) -> tmp.put(
                s.toLowerCase()
                , o
        ));
        return tmp;
    }

    /**
     * 将 Map 的 key 转为大写
     *
     * @param map key 原大小写的map
     * @return
     */
    public static Map<String, Object> mapKeyToUpperCase(Map<String, Object> map) {
        Map<String, Object> tmp = new HashMap<>();
        map.forEach((s, o) -> tmp.put(
                s.toUpperCase()
                , o
        ));
        return tmp;
    }

    /**
     * 将 Map 中参数指定的 key 转为大写，其余 key 保持不变
     *
     * @param map   key 原大小写的map
     * @param param 需要转换的 key
     * @return
     */
    public static Map<String, Object> mapCosKeyToUpperCase(Map<String, Object> map, String... param) {
        Map<String, Object> tmp = new HashMap<>();
        List<String> list = new ArrayList<String>(Arrays.asList(param));
        map.forEach((s, o) -> {
            if (list.contains(s)) {
                tmp.put(s.toUpperCase(), o);
            } else {
                tmp.put(s, o);
            }
        });
        return tmp;
    }

    /**
     * 将 Map 中参数指定的 key 转为首字母大写、其余小写，其余 key 保持不变
     *
     * @param map   key 原大小写的map
     * @param param 需要转换的 key
     * @return
     */
    public static Map<String, Object> mapCosKeyInitialsToUpperCase(Map<String, Object> map, String... param) {
        Map<String, Object> tmp = new HashMap<>();
        List<String> list = new ArrayList<String>(Arrays.asList(param));
        map.forEach((s, o) -> {
            if (list.contains(s)) {
                tmp.put(s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase(), o);
            } else {
                tmp.put(s, o);
            }
        });
        return tmp;
    }

    /**
     * 将 Map 中参数指定的 key 转为小写，其余 key 保持不变
     *
     * @param map   key 原大小写的map
     * @param param 需要转换的 key
     * @return
     */
    public static Map<String, Object> mapCosKeyToLowerCase(Map<String, Object> map, String... param) {
        Map<String, Object> tmp = new HashMap<>();
        List<String> list = new ArrayList<String>(Arrays.asList(param));
        map.forEach((s, o) -> {
            if (list.contains(s)) {
                tmp.put(s.toLowerCase(), o);
            } else {
                tmp.put(s, o);
            }
        });
        return tmp;
    }


    /**
     * 将 List<Map<String, Object>> 的 key 转为大写
     *
     * @param list key 原大小写的list
     * @return
     */
    public static List<Map<String, Object>> listMapKeyToUpperCase(List<Map<String, Object>> list) {
        if (list == null) {
            return list;
        }
        List<Map<String, Object>> rs = new ArrayList<>();
        for (Map<String, Object> map : list) {
            rs.add(mapKeyToUpperCase(map));
        }
        return rs;
    }

    /**
     * 将 List<Map<String, Object>> 中参数指定的 key 转为大写
     *
     * @param list  key 原大小写的list
     * @param param 需要转换的 key
     * @return
     */
    public static List<Map<String, Object>> listMapCosKeyToUpperCase(List<Map<String, Object>> list, String... param) {
        if (list == null) {
            return list;
        }
        List<Map<String, Object>> rs = new ArrayList<>();
        for (Map<String, Object> map : list) {
            rs.add(mapCosKeyToUpperCase(map, param));
        }
        return rs;
    }


    /**
     * 将 List<Map<String, Object>> 中参数指定的 key 转为首字母大写
     *
     * @param list  key 原大小写的list
     * @param param 需要转换的 key
     * @return
     */
    public static List<Map<String, Object>> listMapCosKeyInitialToUpperCase(List<Map<String, Object>> list, String... param) {
        if (list == null) {
            return list;
        }
        List<Map<String, Object>> rs = new ArrayList<>();
        for (Map<String, Object> map : list) {
            rs.add(mapCosKeyInitialsToUpperCase(map, param));
        }
        return rs;
    }


    /**
     * 将 List<Map<String, Object>> 中参数指定的 key 转为小写
     *
     * @param list  key 原大小写的list
     * @param param 需要转换的 key
     * @return
     */
    public static List<Map<String, Object>> listMapCosKeyToLowerCase(List<Map<String, Object>> list, String... param) {
        if (list == null) {
            return list;
        }
        List<Map<String, Object>> rs = new ArrayList<>();
        for (Map<String, Object> map : list) {
            rs.add(mapCosKeyToLowerCase(map, param));
        }
        return rs;
    }

    /**
     * 将 List<Map<String, Object>> 的 key 转为小写
     *
     * @param list key 原大小写的list
     * @return
     */
    public static List<Map<String, Object>> listMapKeyToLowerCase(List<Map<String, Object>> list) {
        if (list == null) {
            return list;
        }
        List<Map<String, Object>> rs = new ArrayList<>();
        for (Map<String, Object> map : list) {
            rs.add(mapKeyToLowerCase(map));
        }
        return rs;
    }

}
