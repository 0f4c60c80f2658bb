package weaver.monitor.robot.core.util;

import java.util.Comparator;
import java.util.List;

public class UtilString {

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long toLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    public static float toFloat(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return 0F;
        }
    }

    public static double toDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0D;
        }
    }

    /**
     * Sorts plugin folder names such as "e-monitor-robot-server@3" newest first: by the number in
     * the given part of the name split at '@' (1 is the version), highest first. A name without
     * that part counts as 0.
     */
    public static void sortPlugin(List<String> pluginNames, int index) {
        pluginNames.sort(Comparator.comparingInt((String name) -> {
            String[] parts = name.split("@");
            return parts.length > index ? toInt(parts[index]) : 0;
        }).reversed());
    }
}
