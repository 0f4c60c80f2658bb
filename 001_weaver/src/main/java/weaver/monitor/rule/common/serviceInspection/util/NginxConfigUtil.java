/*
 * Searches a config file's text for the first map block that sets $my_Cache_Control from
 * $sent_http_content_type. It returns a one-element list of StaticConfig tagged with the server's
 * IP, the server name and the file path.
 */
package weaver.monitor.rule.common.serviceInspection.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;

public class NginxConfigUtil {
    public static List<StaticConfig> parseNginxConfig(ServerInfo serverInfo, String filePath, String content) {
        List<StaticConfig> result = new ArrayList<>();
        // 正则表达式，匹配以 "map $sent_http_content_type $my_Cache_Control{}" 开头的配置
        String regex = "map\\s\\$sent_http_content_type\\s\\$my_Cache_Control\\{([^{}]+)\\}";
        // 编译正则表达式
        Pattern pattern = Pattern.compile(regex);
        // 匹配配置内容
        Matcher matcher = pattern.matcher(content);

        // 如果找到匹配的配置，提取出来
        StaticConfig sc=null;
        if (matcher.find()) {
            String extracted = matcher.group(0);
            // Removing the header leaves the braces and the body, so "map $sent_http_content_type
            // $my_Cache_Control{ default x; }" becomes "{ default x; }".
            extracted = extracted.replace("map $sent_http_content_type $my_Cache_Control", "");

            sc=new StaticConfig(serverInfo.getMachineInfo().getIp(),serverInfo.getServerName(),filePath, "map $sent_http_content_type $my_Cache_Control",extracted);
        } else {
            // When nothing matches, the value is the literal text "NULL" rather than null, so the
            // list always holds exactly one entry.
            sc=new StaticConfig(serverInfo.getMachineInfo().getIp(),serverInfo.getServerName(),filePath, "map $sent_http_content_type $my_Cache_Control","NULL");
        }
        result.add(sc);
        return result;
    }

}
