/*
 * Stand-in for outside code that no registry serves: the gateway configuration merger of the platform's
 * maker. Written here from its caller only.
 */
package com.weaver.configmerge.gateway;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Merges a gateway's local "key=value" lines with the lines shipped by an upgrade.
 * <ul>
 * <li>Routes (spring.cloud.gateway.routes[i].*) are matched by their id: a route the upgrade ships
 * replaces the local route of the same id; local routes the upgrade does not know are kept after the
 * upgrade's routes. Routes are numbered again from 0 in that order.</li>
 * <li>Other keys keep their local value; keys only the upgrade has are added.</li>
 * </ul>
 */
public final class MergeProcess {
    private static final Pattern ROUTE_KEY = Pattern.compile("^spring\\.cloud\\.gateway\\.routes\\[(\\d+)]\\.(.+)$");

    private MergeProcess() {
    }

    public static List<String> mergeList(List<String> oldLines, List<String> upgradeLines) {
        Map<String, String> oldPlain = new LinkedHashMap<>();
        Map<Integer, Map<String, String>> oldRoutes = new TreeMap<>();
        split(oldLines, oldPlain, oldRoutes);
        Map<String, String> upPlain = new LinkedHashMap<>();
        Map<Integer, Map<String, String>> upRoutes = new TreeMap<>();
        split(upgradeLines, upPlain, upRoutes);

        Map<String, String> plain = new LinkedHashMap<>(oldPlain);
        upPlain.forEach(plain::putIfAbsent);

        List<Map<String, String>> routes = new ArrayList<>(upRoutes.values());
        for (Map<String, String> route : oldRoutes.values()) {
            String id = route.get("id");
            boolean known = id != null && upRoutes.values().stream().anyMatch(r -> id.equals(r.get("id")));
            if (!known) {
                routes.add(route);
            }
        }

        List<String> merged = new ArrayList<>();
        plain.forEach((k, v) -> merged.add(k + "=" + v));
        for (int i = 0; i < routes.size(); i++) {
            for (Map.Entry<String, String> e : routes.get(i).entrySet()) {
                merged.add("spring.cloud.gateway.routes[" + i + "]." + e.getKey() + "=" + e.getValue());
            }
        }
        return merged;
    }

    private static void split(List<String> lines, Map<String, String> plain, Map<Integer, Map<String, String>> routes) {
        if (lines == null) {
            return;
        }
        for (String line : lines) {
            if (line == null || line.trim().isEmpty() || line.trim().startsWith("#") || !line.contains("=")) {
                continue;
            }
            String[] kv = line.split("=", 2);
            String key = kv[0].trim();
            Matcher m = ROUTE_KEY.matcher(key);
            if (m.matches()) {
                routes.computeIfAbsent(Integer.parseInt(m.group(1)), i -> new LinkedHashMap<>()).put(m.group(2), kv[1]);
            } else {
                plain.put(key, kv[1]);
            }
        }
    }
}
