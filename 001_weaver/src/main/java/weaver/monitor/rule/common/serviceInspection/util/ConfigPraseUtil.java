/*
 * Turn raw text collected from servers (command output, config file contents, JSON) into
 * StaticConfig entries made of ip, server name, location, item key and value, for stability
 * inspection. Each parse method splits its input on newlines or spaces and keeps the lines or
 * tokens that match a requested item list or a known prefix. The JVM file parser picks the Tomcat,
 * TongWeb or Apusic key/value parser by file path and merges the result into a map the caller
 * supplies. praseStringToDoubleWithUnit scales sized strings using the unit table, the only static
 * state, which is never modified.
 */
package weaver.monitor.rule.common.serviceInspection.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.ui.services.NacosService;

/**
 * 稳定性巡检常用配置解析方法
 */
public class ConfigPraseUtil {
    /**
     * Maps an upper-case unit suffix to a power of 1024. Size units count up from B at 0, so
     * "1.5G" is multiplied by 1024³. Rate units start at KB/S with exponent 0, so rates come out
     * in KB/S.
     */
    private static final Map<String, Double> unitMap = new HashMap<String, Double>() {{
        put("B", 0d);
        put("KB", 1d);
        put("K", 1d);
        put("MB", 2d);
        put("M", 2d);
        put("GB", 3d);
        put("G", 3d);
        put("TB", 4d);
        put("KB/S", 0d);
        put("MB/S", 1d);
        put("GB/S", 2d);
        put("MS", 0d);
        put("S", 1d);
    }};

    /**
     * 日志文件大小解析
     *
     * @param ip
     * @param serverName
     * @param str        命令执行结果，每行一个文件
     * @return
     */
    public static List<StaticConfig> praseLogFileSizeItems(String ip, String serverName, String str) {
        List<StaticConfig> result = new ArrayList();

        // str must not be null; an empty string or the missing-file message gives an empty list.
        if (str.isEmpty() || str.contains("No such file or directory")) {
            return result;
        }
        List<String> list = Arrays.asList(str.split("\n"));

        for (String s : list) {
            // Each output line becomes one entry whose location is the line itself and whose value
            // is always the fixed "1G".
            StaticConfig sc = new StaticConfig(ip, serverName, s, "logFileSize", "1G");
            result.add(sc);
        }
        return result;
    }

    /**
     * Mq配置解析
     *
     * @param serverInfo
     * @param items      配置项
     * @param str        -json字符串
     * @return
     */
    public static List<StaticConfig> praseMqConfigItems(ServerInfo serverInfo, String serverName, List<String> items, String str) {
        List<StaticConfig> result = new ArrayList();

        String itemStr = "";
        // Lines containing the "Removing trailing slash" notice are dropped, and the rest are
        // joined without separators into one JSON text.
        List<String> lines = Arrays.asList(str.split("\n"));
        for (String l : lines) {
            if (!l.contains("Removing trailing slash")) {
                itemStr += l;
            }
        }

        // An empty reply gives one "NULL" entry for every requested item, and the method returns
        // straight away.
        if (itemStr.isEmpty()) {
            for (String i : items) {
                StaticConfig sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "RabbitMq-" + serverName, i, "NULL");
                result.add(sc);
            }
            return result;
        } else {
            // A trailing comma is stripped before fastjson parses the text into a map.
            itemStr = StringUtils.removeEnd(itemStr, ",");
            Map<String, Object> jsonMap = JSON.parseObject(itemStr, new TypeReference<HashMap<String, Object>>() {
            });
            if (jsonMap.containsKey("vm_memory_high_watermark_setting")) {
                Map<String, Object> kv = (Map<String, Object>) jsonMap.get("vm_memory_high_watermark_setting");
                if (kv.containsKey("absolute")) {
                    // Long division by 10^9 truncates: an absolute value of 4294967296 gives
                    // "4GB".
                    String vStr = Long.parseLong(kv.get("absolute").toString().trim()) / (1000 * 1000 * 1000) + "GB";
                    StaticConfig sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "RabbitMq-" + serverName, "vm_memory_high_watermark.absolute", vStr);
                    result.add(sc);
                }
            }
        }
        // Reached with no entries when the JSON lacks the watermark setting or its absolute key; a
        // single "NULL" placeholder is then reported.
        if (result.isEmpty()) {
            StaticConfig sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "RabbitMq-" + serverName, "vm_memory_high_watermark.absolute", "NULL");
            result.add(sc);
        }
        return result;
    }


    /**
     * java进程jvm配置解析
     *
     * @param serverInfo
     * @param serverName 服务名
     * @return
     */
    public static List<StaticConfig> praseJvmConfigItems(ServerInfo serverInfo, String serverName, String str) {
        List<StaticConfig> result = new ArrayList();

        // Input that does not mention "java" is treated as having no JVM process and gives an
        // empty list.
        if (!str.contains("java")) {
            return result;
        }
        // Tokens are split on single spaces, so repeated spaces produce empty tokens, which match
        // no prefix.
        List<String> list = Arrays.asList(str.split(" "));
        for (String s : list) {
            // 该值是否存在
            if (s.startsWith("-XX") || s.startsWith("-Dsun.reflect.inflationThreshold") || s.startsWith("-XX:")) {
                // "-XX:MaxMetaspaceSize=256m" gives key "-XX:MaxMetaspaceSize" and value "256m". A
                // flag with no '=' such as "-XX:+UseG1GC", or a token with more than one '=', gets
                // the value "".
                String[] fk = s.split("=");
                StaticConfig sc;
                if (fk.length == 2) {
                    sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "JVM-" + serverName, fk[0], fk[1]);
                } else {
                    sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "JVM-" + serverName, fk[0], "");
                }
                result.add(sc);
            }
        }
        return result;
    }

    /**
     * es和elk配置解析
     *
     * @param serverInfo
     * @param type
     * @param str
     * @return
     */
    public static List<StaticConfig> praseEsConfigItems(ServerInfo serverInfo, String type, String filePath, String str) {
        List<StaticConfig> result = new ArrayList();
        // Every line not starting with "#" that holds a heap option adds an entry. "-Xmx" is tested first, so a line
        // holding both options reports only Xmx. The value is the line with the option removed,
        // e.g. "-Xmx4g" gives "4g". The type "E10_ELK" selects the ELK_ keys; any other type
        // selects ES_.
        List<String> list = Arrays.asList(str.split("\n"));
        for (String s : list) {
            // Only lines whose first character is '#' are skipped; an indented '#' line is still
            // examined.
            if (!s.startsWith("#")) {
                //取非注释值
                StaticConfig sc = null;
                String v = "";
                if (s.contains("-Xmx")) {
                    // replace removes every occurrence and keeps the surrounding text, so "
                    // -Xmx4g" gives "  4g" with its leading spaces.
                    v = s.replace("-Xmx", "");
                    if (type.equals("E10_ELK")) {
                        sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), filePath, "ELK_Xmx", v);
                    } else {
                        sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), filePath, "ES_Xmx", v);
                    }
                } else if (s.contains("-Xms")) {
                    v = s.replace("-Xms", "");
                    if (type.equals("E10_ELK")) {
                        sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), filePath, "ELK_Xms", v);
                    } else {
                        sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), filePath, "ES_Xms", v);
                    }
                }
                if (sc != null) {
                    result.add(sc);
                }
            }
        }

        return result;
    }

    /**
     * 转换
     *
     * @param str KB,MB,GB
     * @return KB转换字节
     */
    public static double praseStringToDoubleWithUnit(String str) {
        char[] strs = str.toCharArray();
        String num = "";
        String unit = ""; //B,K,M,G,T,KB/S,MB/S,GB/S,MS,S
        // Digits and dots go to num and every other character goes to unit. For example, "1.5 GB"
        // gives num "1.5" and unit " GB", which is trimmed to GB, giving 1.5 × 1024³ = 1610612736.
        for (char c : strs) {
            if (c == '.' || Character.isDigit(c)) {
                num += c;
            } else {
                unit += c;
            }
        }
        if (unitMap.containsKey(unit.trim().toUpperCase())) {
            return Double.parseDouble(num.trim()) * Math.pow(1024, unitMap.get(unit.trim().toUpperCase()));
        }
        // Reached when the unit is empty or not in the table. "512" parses to 512.0, while an
        // unknown suffix such as "5PB" makes parseDouble throw NumberFormatException.
        return Double.parseDouble(str);
    }


    /**
     * 从配置文件中内存相关配置参数
     *
     * @param filePath   文件路径，用于判断是哪一个文件( tomcat/中间件/weblogic )
     * @param jvmMap
     * @param serverInfo
     * @param items      配置文件的参数项
     * @param str        ：文件内容
     * @return
     */
    public static List<StaticConfig> praseJVMConfigItemsFormFile(String filePath, Map jvmMap, ServerInfo serverInfo, List<String> items, String str) {
        List<StaticConfig> result = new ArrayList();
        // JAVA_OPTS = -Xms1024m -Xmx1024m -XX:MaxPermSize=256m
        if (!StringUtils.isEmpty(str)) {
            // The file is recognised by a substring of its path; a path that matches none of the
            // three adds nothing to jvmMap.
            if (filePath.contains("bin/catalina.sh")) { // tomcat
                // putAll writes into the caller's map and overwrites any value already stored
                // under the same key.
                jvmMap.putAll(praseTomcatConfigItems(items, str));
            } else if (filePath.contains("bin/external.vmoptions")) { //东方通
                jvmMap.putAll(praseTongWebConfigItems(items, str));
            } else if (filePath.contains("config/domain.xml")) { //金蝶apusic中间件
                jvmMap.putAll(praseApusicASConfigItems(items, str));
            }
        }
        // Every entry of jvmMap is reported, including any the caller put in before the call; a
        // null value is shown as "NULL".
        jvmMap.forEach((k, v) -> {
            StaticConfig sc = null;
            // In standalone mode only -XX:MaxMetaspaceSize is reported, and its key gets a leading
            // space. Otherwise every key is reported as it is.
            if (NacosService.isStandAlone()) {
                if (k.equals("-XX:MaxMetaspaceSize")) {
                    sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), filePath, " " + k.toString(), v != null ? v.toString() : "NULL");
                }
            } else {
                sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), filePath, k.toString(), v != null ? v.toString() : "NULL");
            }
            if (sc != null) {
                result.add(sc);
            }
        });
        return result;
    }

    /**
     * 解析tomcat jvm配置信息
     *
     * @param items 参数项
     * @param str   配置文件内容
     * @return
     */
    public static Map<String, Object> praseTomcatConfigItems(List<String> items, String str) {
        Map act = new HashMap<>();
        List<String> list = Arrays.asList(str.split("\n"));
        for (String s : list) {
            if (!s.startsWith("#")) {
                // list_opts
                List<String> ops = Arrays.asList(s.replace("CATALINA_OPTS=", "").replace("JAVA_OPTS=", "").replaceAll("\"", "").replaceAll("'", "").split(" "));
                for (String op : ops) {
                    String[] kv = op.split("=");
                    // Keys must equal an item exactly, so a token such as "-Xms1024m" counts only
                    // if that whole token is in items. A later line overwrites an earlier value
                    // for the same key.
                    if (items.contains(kv[0])) {
                        if (kv.length == 2) {
                            act.put(kv[0], kv[1]);
                        } else {
                            act.put(kv[0], "");
                        }
                    }
                }

            }
        }
        return act;
    }

    /**
     * 解析东方通http jvm配置信息
     *
     * @param items 参数项
     * @param str   配置文件内容
     * @return
     */
    public static Map<String, Object> praseTongWebConfigItems(List<String> items, String str) {
        Map act = new HashMap<>();
        // Removes every literal "[|8]" sequence; the brackets and bar are escaped because
        // replaceAll takes a regex.
        str = str.replaceAll("\\[\\|8\\]", "");
        List<String> list = Arrays.asList(str.split("\n"));
        for (String s : list) {
            if (!s.startsWith("#")) {
                // list_opts
                String ac = subString(s, "<jvm-options>", "</jvm-options>");
                String[] kv = ac.split("=");
                if (items.contains(kv[0])) {
                    if (kv.length == 2) {
                        act.put(kv[0], kv[1]);
                    } else {
                        act.put(kv[0], "");
                    }
                }
            }
        }
        return act;
    }

    /**
     * 解析apusic as jvm配置信息
     *
     * @param items 参数项
     * @param str   配置文件内容
     * @return
     */
    public static Map<String, Object> praseApusicASConfigItems(List<String> items, String str) {
        Map act = new HashMap<>();
        List<String> list = Arrays.asList(str.split("\n"));
        for (String s : list) {
            if (!s.startsWith("#")) {
                // The key is everything before the first '=', including any leading whitespace, so
                // indented lines match only if the item carries the same indentation.
                String[] kv = s.split("=");
                if (items.contains(kv[0])) {
                    if (kv.length == 2) {
                        act.put(kv[0], kv[1]);
                    } else {
                        act.put(kv[0], "");
                    }
                }
            }
        }
        return act;
    }

    /**
     * @param serverInfo
     * @param str
     * @return
     */
    public static List<StaticConfig> praseConfigItems(ServerInfo serverInfo, String str) {
        List<StaticConfig> result = new ArrayList();

        List<String> list = Arrays.asList(str.split("\n"));
        for (String s : list) {
            //取:后面值
            String[] fk = s.split(":");
            // A setting that is commented out directly after the colon is skipped.
            if (fk.length == 2 && !fk[1].startsWith("#")) {
                String[] kv = fk[1].split("=");
                if (kv.length == 2) {
                    StaticConfig sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), fk[0], kv[0], kv[1]);
                    result.add(sc);
                }
            }
        }
        return result;
    }

    /**
     * 解析redis所需配置项
     *
     * @param serverInfo
     * @param items      配置项
     * @param str        配置文件内容
     * @return
     */
    public static List<StaticConfig> praseRedisConfigItems(ServerInfo serverInfo, List<String> items, String str) {
        List<StaticConfig> result = new ArrayList();

        List<String> list = Arrays.asList(str.split("\n"));
        for (String s : list) {
            //取:后面值
            String[] fk = s.split(":");
            if (fk.length == 2 && !fk[1].startsWith("#")) {

                // "redis.conf:maxmemory 2gb" gives key maxmemory and value 2gb. Three tokens keep
                // the last two joined, so "save 900 1" gives the value "900 1"; lines with more
                // tokens are dropped.
                String[] kv = fk[1].split(" ");
                if (kv.length == 2 && items.contains(kv[0])) {
                    StaticConfig sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), fk[0], kv[0], kv[1]);
                    result.add(sc);
                } else if (kv.length == 3 && items.contains(kv[0])) {
                    StaticConfig sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), fk[0], kv[0], kv[1] + " " + kv[2]);
                    result.add(sc);
                }
            }
        }
        return result;
    }

    /**
     * 解析磁盘空间信息
     *
     * @param ip
     * @param serverName
     * @param str        df命令执行结果
     * @return List<StaticConfig>
     */
    public static List<StaticConfig> parseDiskSpaceItems(String ip, String serverName, String str) {
        List<StaticConfig> result = new ArrayList();

        if (str.isEmpty() || str.contains("No such file or directory")) {
            return result;
        }
        List<String> list = Arrays.asList(str.split("\n"));

        for (int i = 0; i < list.size(); i++) {
            // The first line is the column header and is skipped.
            if (i != 0) {// 第一行为title
                // Each row needs at least seven whitespace-separated columns in the order
                // Filesystem, Type, Size, Used, Avail, Use%, Mounted on; a shorter row throws
                // ArrayIndexOutOfBoundsException.
                String[] parts = list.get(i).split("\\s+"); // 按空格分割
                String fs = parts[0]; // 文件系统
                String fsType = parts[1]; // 文件系统类型
                String size = parts[2]; // 总容量
                String used = parts[3]; // 已使用容量
                String avail = parts[4]; // 剩余容量
                String usePercent = parts[5].replace("%", ""); // 使用率
                String mountedOn = parts[6]; // 挂载路径

                // Only the usage percentage is kept, with the mount point as location. For
                // example, the row "/dev/sda1 xfs 50G 20G 30G 40% /" gives location "/" and value
                // "40".
                StaticConfig sc = new StaticConfig(ip, "-", mountedOn, "diskSpace", usePercent);
                result.add(sc);

            }
        }
        return result;
    }


    /**
     * 解析时区信息,timedatectl命令执行结果
     *
     * @param ip
     * @param serverName
     * @param str
     * @return
     */

    public static List<StaticConfig> parseTimeZoneItems(String ip, String serverName, String str) {
        List<StaticConfig> result = new ArrayList();
        if (str.isEmpty() || str.contains("No such file or directory")) {
            return result;
        }
        List<String> list = Arrays.asList(str.split("\n"));

        for (String s : list) {

            // Only the "Time zone" line is used. Splitting it on ':' and trimming the second part
            // turns "Time zone: Asia/Shanghai (CST, +0800)" into "Asia/Shanghai (CST, +0800)".
            if (s.contains("Time zone")){
                String[] parts = s.split(":"); //按:分割

                String timeZone = parts[1].trim();

                StaticConfig sc = new StaticConfig(ip, "-", "-", "timeZone", timeZone);
                result.add(sc);
            }
        }
        return result;

    }

    /**
     * Runs parseTimeZoneItems on sample timedatectl output and prints the single timeZone entry it
     * produces.
     */
    public static void main(String[] args) {
        String str = "Local time: Fri 2024-06-21 12:06:06 CST\n" +
                "  Universal time: Fri 2024-06-21 04:06:06 UTC\n" +
                "        RTC time: Fri 2024-06-21 04:06:06\n" +
                "       Time zone: Asia/Shanghai (CST, +0800)\n" +
                "     NTP enabled: yes\n" +
                "NTP synchronized: yes\n" +
                " RTC in local TZ: no\n" +
                "      DST active: n/a";
        List<StaticConfig> staticConfigs = parseTimeZoneItems("1","1",str);
        staticConfigs.forEach(staticConfig -> System.out.println(staticConfig));

    }


    /**
     * 取字符串中间的值
     *
     * @param str      原字符串
     * @param strStart 开始的字符串
     * @param strEnd   结束的字符串
     * @return str中，strStart与strEnd之间的字符串
     */
    public static String subString(String str, String strStart, String strEnd) {
        /* 找出指定的2个字符在 该字符串里面的 位置 */
        int strStartIndex = str.indexOf(strStart);
        // Both markers are located by their first occurrence in str.
        int strEndIndex = str.indexOf(strEnd);

        /* index 为负数 即表示该字符串中 没有该字符 */
        if (strStartIndex < 0) {
            // A missing marker returns a readable message string instead of null or an exception,
            // and callers receive it as if it were the extracted text.
            return "字符串 :-->" + str + "<-- 中不存在 " + strStart;
        }
        if (strEndIndex < 0) {
            return "字符串 :-->" + str + "<-- 中不存在 " + strEnd;
        }
        /* 开始截取 */
        String result = str.substring(strStartIndex, strEndIndex).substring(strStart.length());
        return result;
    }


}
