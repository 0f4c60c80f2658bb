/*
 * Works out a service type from a server's name and stores it in a cached map keyed by server id.
 * ParseServerInfo queues one instance per server id, and its consumer thread later calls parseOp,
 * which looks up the server, derives the type and writes it under the SERVERINFO_TYPES key.
 * getServerinfoTypes reads that same map back.
 */
package weaver.monitor.rule.common.relation;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.cache.CacheManagerEntity;
import weaver.monitor.cache.MonitorCacheManager;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.netty.server.handler.JoinClusterRequestHandler;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 解析服务信息中的类型
 * type
 */

public class ServerInfoAndType implements RelationTask {


    private static final Logger logger = Logger.getLogger(JoinClusterRequestHandler.class);

    private static final String SERVERINFO_TYPES = "SERVERINFO_TYPES";


    private String serverId;
    private String type;

    public ServerInfoAndType(){}

    public ServerInfoAndType(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void parseOp() {

        // Uses the first ServerInfo returned for the id; a null entry ends the task with nothing
        // cached.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        if (serverInfo == null) {
            return;
        }
        String serverName = serverInfo.getServerName().trim();
        // Hyphen parts decide the type: "a-b-c" gives "a-b", "weaver-x" keeps both parts, "foo-x"
        // gives "foo", and a name without a hyphen is used whole.
        String[] servernameArr = serverName.split("-");
        if (servernameArr.length > 2) {
            type = servernameArr[0] + "-" + servernameArr[1];
        } else if (servernameArr.length == 2) {
            if (serverName.startsWith("weaver-") || serverName.startsWith("eteams-")) {
                type = servernameArr[0] + "-" + servernameArr[1];
            } else {
                type = servernameArr[0];
            }
        } else {
            type = serverName;
        }

        Map<String, String> serverinfoTypes = new HashMap<>();
        MonitorCacheManager cacheManager = MonitorCacheManager.getInstance();
        CacheManagerEntity cached;
        // An existing cached map is mutated in place; otherwise a new entity wraps a fresh map.
        if (cacheManager.isContains(SERVERINFO_TYPES)) {
            cached = cacheManager.getCacheByKey(SERVERINFO_TYPES);
            serverinfoTypes = (Map<String, String>)cached.getDatas();
        } else {
            cached = new CacheManagerEntity(serverinfoTypes);
        }
        if (type == null) {
            logger.info("解析服务类型错误，type为null,{}", serverInfo);
            return;
        }
        serverinfoTypes.put(serverId, type);
        cacheManager.putCache(SERVERINFO_TYPES, cached);

    }

    /**
     * Returns the cached map itself when present, otherwise a new empty map that is never cached.
     */
    public Map<String,String> getServerinfoTypes(){
        Map<String, String> serverinfoTypes = new HashMap<>();
        MonitorCacheManager cacheManager = MonitorCacheManager.getInstance();
        if (cacheManager.isContains(SERVERINFO_TYPES)) {
            CacheManagerEntity cached = cacheManager.getCacheByKey(SERVERINFO_TYPES);
            serverinfoTypes = (Map<String, String>)cached.getDatas();
        }
       return serverinfoTypes;
    }

}
