package weaver.monitor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;


/**
 * Version numbers of services and packages (the same comparison as the agent's VersionUtil).
 */
public class VersionUtil {

    /**
     * 版本号比较
     */
    public static int compareVersion(String s1,String s2){

        // Segments are compared in this priority order, and the first difference decides. Example:
        // "app-1.2.0" vs "app-1.10.0" gives "1.2.0" vs "1.10.0", so -1. A segment found with no
        // digits counts as "1" and a missing one as "0", so "x-1.0-snapshot" ranks above "x-1.0".
        String[] suffixes = {
                "(?<=-|\\.|_)\\d+(\\.\\d+)+(.*?)",
                "(-|\\.)feat\\d+(\\.\\d+)?",
                "(-|\\.)snapshot",
                "(-|\\.)release",
                "(-|\\.)hotfix\\d+",
                "(-|\\.)weaver\\.\\d+",
                "\\d+"
        };

        for(String suffix : suffixes){
            String v1 = pickUpVersionStrByReg(s1,suffix);
            String v2 = pickUpVersionStrByReg(s2,suffix);
            int compareRes = compareNormalVersion(v1,v2);
            if(compareRes != 0 ){
                return compareRes;
            }
        }
        return 0;
    }

    /**
     * 提取版本号
     */
    public static String pickUpVersionStr(String s) {
        String[] suffixes = {
                "(?<=-|\\.|_)\\d+(\\.\\d+)+(.*?)",
                "(-|\\.)feat\\d+(\\.\\d+)?",
                "(-|\\.)snapshot",
                "(-|\\.)release",
                "(-|\\.)hotfix\\d+",
                "(-|\\.)weaver\\.\\d+"
        };

        // The cache is filled before the parallel phase and only read during it.
        Map<String, Pattern> patternCache = new HashMap<>();
        for (String suffix : suffixes) {
            patternCache.put(suffix, Pattern.compile(suffix, Pattern.CASE_INSENSITIVE));
        }

        List<Pair<Integer, String, String>> matches = Collections.synchronizedList(new ArrayList<>());

        Arrays.stream(suffixes).parallel().forEach(suffix -> {
            Matcher m = patternCache.get(suffix).matcher(s);
            while (m.find()) {
                synchronized (matches) {
                    matches.add(new Pair<>(m.start(), m.group(), suffix));
                }
            }
        });

        // Sorting by match start puts the pieces back in source order, whatever order the threads
        // added them.
        Collections.sort(matches, Comparator.comparing(Pair::getKey));
        String res = matches.stream().map(Pair::getValue).collect(Collectors.joining());

        // If no pattern matches, it falls back to the first digit run, or "0" when there are no
        // digits.
        return Util.isBlank(res) ? pickUpVersionStrByReg(s, "\\d+") : res;
    }

    /**
     * 按版本号排序
     *
     * @param labelList 待排序的版本集合
     * @param orderDesc 是否降序
     */
    public static void comparatorVersion(List<String> labelList,boolean orderDesc) {
        // Sorts the caller's list in place. A comparison that throws, such as a non-numeric
        // segment, counts as equal.
        Collections.sort(labelList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                try {
                    int diff = VersionUtil.compareVersion(o1,o2);
                    if (diff > 0) {
                        return orderDesc ? -1 : 1;
                    } else if (diff == 0) {
                        return 0;
                    } else {
                        return orderDesc ? 1 : -1;
                    }
                } catch (Exception e) {
                    return 0;
                }
            }
        });
    }

    /**
     * 获取集合中的上限版本
     */
    public static String getMaxVersion(List<String> list) {

        // Sorts the caller's list ascending in place and returns the last item; returns "" for
        // null or empty input.
        if (list == null || list.size() == 0) {
            return "";
        }

        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return VersionUtil.compareVersion(o1, o2);
            }
        });
        return list.get(list.size() - 1);
    }

    /**
     * 获取集合中的下限版本
     */
    public static String getMinVersion(List<String> list) {

        // Sorts the caller's list ascending in place and returns the first item; returns "" for
        // null or empty input.
        if (list == null || list.size() == 0) {
            return "";
        }

        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return VersionUtil.compareVersion(o1, o2);
            }
        });
        return list.get(0);
    }

    private static int compareNormalVersion(String v1,String v2){
        // 返回值 > 0：v1>v2
        // 返回值 = 0：v1=v2
        // 返回值 < 0：v1<v2

        if(Util.isBlank(v1)){
            return -1;
        }
        if(Util.isBlank(v2)){
            return 1;
        }

        if (v1.equals(v2)) {
            return 0;
        }

        // Each segment must parse as a long; an empty segment, as in "1..2", throws
        // NumberFormatException.
        String[] version1Array = v1.split("[._]");
        String[] version2Array = v2.split("[._]");
        int index = 0;
        // 获取最小长度值
        int minLen = Math.min(version1Array.length, version2Array.length);
        long diff = 0;

        // 循环判断每位的大小
        while (index < minLen
                && (diff = Long.parseLong(version1Array[index])
                - Long.parseLong(version2Array[index])) == 0) {
            index++;
        }
        // Extra trailing zero segments are ignored, so "1.2" equals "1.2.0", while "1.2.1" is
        // greater.
        if (diff == 0) {
            // 如果位数不一致，比较多余位数
            for (int i = index; i < version1Array.length; i++) {
                if (Long.parseLong(version1Array[i]) > 0) {
                    return 1;
                }
            }

            for (int i = index; i < version2Array.length; i++) {
                if (Long.parseLong(version2Array[i]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }

    private static String pickUpVersionStrByReg(String str, String reg){
        Pattern pattern = Pattern.compile(reg, Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(str);
        if (m.find()) {
            // 去掉前导的点，避免拆分出空段
            String s = m.group().replaceAll("[^0-9.]","").replaceAll("^\\.+", "");
            return Util.isBlank(s) ? "1" : s;
        }
        return "0";
    }

    /**
     * A match: where it starts, the matched text and the expression that found it.
     *
     * @param <K> key type
     * @param <V> value type
     * @param <R> expression type
     */
    public static class Pair<K, V, R> {

        private final K key;

        private final V value;

        private final R reg;

        public Pair(K key, V value) {
            this(key, value, null);
        }

        public Pair(K key, V value, R reg) {
            this.key = key;
            this.value = value;
            this.reg = reg;
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        public R getReg() {
            return reg;
        }
    }
}
