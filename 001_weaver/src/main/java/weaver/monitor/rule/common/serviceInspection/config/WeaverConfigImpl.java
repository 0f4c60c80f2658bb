/*
 * Builds inspection entries from the Nacos configuration center for each "E10_MICRO" server. It
 * fetches the server's "<serverName>.properties" data and keeps the items configured for the
 * "weaver-config" group. For the service named "E10" it also records the layering-cache Redis
 * maxTotal value, and for every service it adds any MySQL datasource URL it finds.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.ui.util.NacosUtil;

public class WeaverConfigImpl implements Config {

    @Override
    public String groupName() {
        return "服务Nacos配置中心配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        // Loaded once and shared by all servers, so every service is checked against the same item
        // list.
        List<String> items = ConfigRules.getItemsByGroupName("weaver-config");

        List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo serverInfo : allServerInfos) {
            try {
                if (!serverInfo.getServertype().equals("E10_MICRO")) {
                    continue;
                }
                // The fetched map is passed to trans under the same dataId string, which becomes
                // the second key field of each entry.
                Map nacosMap = NacosUtil.getAllConfigByDataId(serverInfo.getServerName()+".properties");
                String serverName = serverInfo.getServerName();
                if("E10".equals(serverName)){
                    //weaver.cache.layering-cache.redis.maxTotal
                    Object maxTotal = nacosMap.get("weaver.cache.layering-cache.redis.maxTotal");
                    if(maxTotal!=null){
                        resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(),"-", "-", "weaver.cache.layering-cache.redis.maxTotal", maxTotal.toString()));
                    }
                }
                resultList.addAll(trans(serverInfo, serverInfo.getServerName()+".properties", items, nacosMap));
            } catch (Exception e) {
            }
        }
        return resultList;
    }

    /**
     * For each item that is a key in the map, records the key with its value. If the item is not a
     * key but matches a value, it records every key whose value is the MyBatis stdout logging
     * class, and the item becomes the entry value.
     */
    private List<StaticConfig> trans(ServerInfo serverInfo, String dataid, List<String> items, Map<String, Object> nacosMap) {
        List<StaticConfig> resultList = new ArrayList<>();
        for (String i : items) {
            if (nacosMap.containsKey(i)) {
                StaticConfig sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), dataid, i, nacosMap.get(i).toString());
                resultList.add(sc);
            }else if(nacosMap.containsValue(i)){
                nacosMap.entrySet().stream().filter(map -> "org.apache.ibatis.logging.stdout.StdOutImpl".equals(map.getValue())).forEach(map -> {
                    StaticConfig sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), dataid, map.getKey(), i);
                    resultList.add(sc);
                });
            }
        }
        // Independent of the item list, adds every key containing "spring.datasource.url" whose
        // value mentions mysql. Each one is stored under the plain name "spring.datasource.url",
        // so several matching keys give several entries with the same name.
        for(Map.Entry<String,Object> entry:nacosMap.entrySet()){
            if(entry.getKey().contains("spring.datasource.url") && entry.getValue().toString().contains("mysql")){
                StaticConfig sc = new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(), dataid, "spring.datasource.url", entry.getValue().toString());
                resultList.add(sc);
            }
        }
        return resultList;
    }

}
