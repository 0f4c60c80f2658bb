package weaver.monitor.robot.core.util;

import java.util.Map;
import java.util.TreeMap;

public class SortMap {

    /**
     * The map ordered by key, as the request signature needs it.
     */
    public static Map<String, Object> getSortMap(Map<String, Object> map) {
        return new TreeMap<>(map);
    }
}
