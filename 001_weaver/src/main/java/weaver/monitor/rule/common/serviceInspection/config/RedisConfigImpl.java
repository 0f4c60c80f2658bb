/*
 * For each around_server named redis, greps all RedisService rule items across every .conf file
 * under the server directory in one command. It records a message when vm-enabled is missing from
 * that output, hands the output to ConfigPraseUtil.praseRedisConfigItems, and adds the version
 * reported by redis-server --version.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class RedisConfigImpl implements Config {

    @Override
    public String groupName() {
        return "Redis配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();

        List<String> list = ConfigRules.getItemsByGroupName("RedisService");
        // Builds a single basic-regex alternation with surrounding quotes and spaces; items
        // appendonly and maxmemory-policy become " 'appendonly\|maxmemory\-policy' " after the
        // hyphen escaping below.
        StringJoiner joiner = new StringJoiner("\\|", " '", "' ");
        list.forEach(joiner::add);

        List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo serverInfo : allServerInfos) {
            if (!serverInfo.getServertype().equals("around_server") || !serverInfo.getServerName().equals("redis")) {
                continue;
            }
            String response = null;
            //grep -r 'appendonly' . --include '*.conf'
            String cmd = "grep -r " + joiner.toString().replace("-","\\-")+
                    serverInfo.getServerDir() + " --include '*.conf' ";
            String mark = "grep";
            response = ExecShellUtil.execShell(serverInfo, cmd, mark);
            // The output holds only lines that match the rule items, so vm-enabled can show up
            // here only if it is one of those items.
            if(!response.contains("vm-enabled")){
                // Unlike the other records, this one carries the server name in its second field.
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), "-", "vm-enabled", "未添加vm-enabled配置"));
            }
            resultList.addAll(ConfigPraseUtil.praseRedisConfigItems(serverInfo, list,response));
            //获取配置    redis版本
            resultList.addAll(loadRedisVersion(serverInfo));
        }
        return resultList;
    }

    public List<StaticConfig> loadRedisVersion(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = " redis-server --version ";
        String mark = "cmd";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (response != null && !response.isEmpty() && !response.contains("No such file or directory") && response.contains("Redis")) {//Redis server v=5.0.5 sha=00000000:0
            // For "Redis server v=5.0.5 sha=00000000:0" the text after the first '=' is "5.0.5
            // sha", which becomes 5.0.5 once "sha" is removed and the rest trimmed.
            String version = response.split("=")[1].replace("sha", "").trim();
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "redis_version", version));
        }
        return resultList;
    }

}
