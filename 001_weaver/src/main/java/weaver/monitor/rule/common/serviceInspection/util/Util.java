package weaver.monitor.rule.common.serviceInspection.util;

import java.util.Map;
import java.util.Objects;

/**
 * Comparisons used by the inspections.
 */
public final class Util {

    private Util() {
    }

    /**
     * True when both maps hold the same keys with equal values.
     */
    public static <K, V> boolean compareMaps(Map<K, V> expected, Map<K, V> actual) {
        if (expected == null || actual == null) {
            return expected == actual;
        }
        if (expected.size() != actual.size()) {
            return false;
        }
        for (Map.Entry<K, V> entry : expected.entrySet()) {
            if (!actual.containsKey(entry.getKey()) || !Objects.equals(entry.getValue(), actual.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
