/*
 * Serves paged event rows from the event_info table for one machine or one server, with the
 * warning name joined in from warn_center_option. Both public entry points read the same request
 * shape: "ids" as a string or a list, and an optional "pageInfo" map with "limit" and "offset".
 * Each looks up its target through a manager singleton, then queries one page of rows and a total
 * count. It then adds identity fields to each row, formats INFO_TIME, and returns a map with
 * "rows" and "pageInfo". The SERVERNAME column is matched against a machine id in one path and an
 * ip-port-server-name key in the other.
 */
package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.monitor.common.TimeUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.CommonUtils;
import weaver.monitor.util.SpringContextUtil;

public class EventInfoServer {
    private static Logger logger = Logger.getLogger(EventInfoServer.class);

    private JdbcTemplate jdbcTemplate;

    /**
     * The JdbcTemplate is taken from the Spring context when the object is built, so that context
     * must be ready before the first getInstance call.
     */
    public EventInfoServer(){
        super();
        this.jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * Expects "ids" to hold at least one entry and uses only the first, as a machine id. "offset"
     * is a page index, not a row index: limit 10 and offset 2 read rows 20 to 29, newest first.
     */
    public Object getListForMahine(Map<String,Object> requestParam) {
        Map<String, Object> result = new HashMap<>();
        List<String> ids = new ArrayList<>();
        // A single string id is wrapped in a list; any other value is cast to a list as it is.
        if(requestParam.get("ids") instanceof String){
            ids.add((String) requestParam.get("ids"));
        }else{
            ids =(List)requestParam.get("ids");
        }
        String lastTime = requestParam.get("lasttime")!=null&&!"null".equals(requestParam.get("lasttime"))?requestParam.get("lasttime") +"":null;
        int limit = 10;
        int offset = 0;
        // Page values may arrive as numbers or strings, since each is parsed from its toString
        // form; missing keys keep the defaults 10 and 0.
        if(requestParam.get("pageInfo")!=null&&requestParam.get("pageInfo") instanceof Map){
            Map<Object,Object> pageInfo = (Map)requestParam.get("pageInfo");
            if(pageInfo.get("limit")!=null){
                limit = Integer.parseInt(pageInfo.get("limit").toString());
            }
            if(pageInfo.get("offset")!=null){
                offset = Integer.parseInt(pageInfo.get("offset").toString());
            }
        }
        List<Map<String, Object>> list = new ArrayList<>();
        int count = 0;
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(ids.get(0));
        // The count covers every event row for this key, so pageInfo reports the total while
        // "rows" holds one page.
        count = getLocalCount(machineInfo.getId());
        List<Map<String, Object>> listtmp = getLocalList(machineInfo.getId(),offset*limit,limit);
        for(Map<String,Object> m:listtmp){
            m.put("machineName",machineInfo.getMachineName());
            m.put("ip",machineInfo.getIp());
            list.add(m);
        }
        List<Map<String, Object>> resultList = new ArrayList<>();
        // Keeps at most limit rows from the page the query returned.
        for (int i = 0; i < list.size() && i < limit; i++) {
            Map<String,Object>m = list.get(i);
            resultList.add(m);
        }
        // INFO_TIME is replaced in place with TimeUtil's parsed value before the rows are
        // returned.
        resultList.forEach(stringObjectMap -> stringObjectMap.put("INFO_TIME", TimeUtil.parseDateTime(stringObjectMap.get("INFO_TIME"))));
        result.put("rows", resultList);
        result.put("pageInfo", CommonUtils.convertOldPageMap(limit,offset,count));
        return result;
    }

        /**
         * Holder idiom: the JVM builds the single shared instance the first time getInstance
         * touches this class, with no explicit locking.
         */
        private static class EventInfoServerHolder{
        private static final EventInfoServer eventInfoServer = new EventInfoServer();
    }

    private final static AppClusterConfig appClusterConfig = AppClusterConfig.getInstance();

    public static EventInfoServer getInstance(){
        return EventInfoServerHolder.eventInfoServer;
    }

    /**
     * Handles the request like getListForMahine, but the ids name a server from ServerInfoManager,
     * and rows carry servername, ip and port. With no servers known it returns an empty map with
     * no rows or pageInfo. With no ids it returns empty rows and a count of 0.
     */
    public Object getList(Map<String,Object> requestParam){
        Map<String, Object> result = new HashMap<>();
        List<String> ids = new ArrayList<>();
        if(requestParam.get("ids") instanceof String){
            ids.add((String) requestParam.get("ids"));
        }else{
            ids =(List)requestParam.get("ids");
        }
        String lastTime = requestParam.get("lasttime")!=null&&!"null".equals(requestParam.get("lasttime"))?requestParam.get("lasttime") +"":null;
        int limit = 10;
        int offset = 0;
        if(requestParam.get("pageInfo")!=null&&requestParam.get("pageInfo") instanceof Map){
            Map<Object,Object> pageInfo = (Map)requestParam.get("pageInfo");
            if(pageInfo.get("limit")!=null){
                limit = Integer.parseInt(pageInfo.get("limit").toString());
            }
            if(pageInfo.get("offset")!=null){
                offset = Integer.parseInt(pageInfo.get("offset").toString());
            }
        }
        List<Map<String, Object>> list = new ArrayList<>();
        int count = 0;
        List<ServerInfo> serverInfoss = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if(serverInfoss.size()==0){
            return result;
        }
        ServerInfo serverInfo = serverInfoss.get(0);
        if(ids.size()>0){
            // Uses only the first id and the first match for it; events are keyed by that server's
            // ip-port-server-name string.
            serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(ids.get(0)).get(0);
            count = getLocalCount(serverInfo.getIpPortServerName());
            List<Map<String, Object>> listtmp = getLocalList(serverInfo.getIpPortServerName(),offset*limit,limit);
            listtmp.forEach(stringObjectMap -> stringObjectMap.put("INFO_TIME", TimeUtil.parseDateTime(stringObjectMap.get("INFO_TIME"))));
            for(Map<String,Object> m:listtmp){
                m.put("servername",serverInfo.getServerName());
                m.put("ip",serverInfo.getMachineInfo().getIp());
                m.put("port",serverInfo.getServerport());
                list.add(m);
            }
            List<Map<String, Object>> resultList = new ArrayList<>();
            for (int i = 0; i < list.size() && i < limit; i++) {
                Map<String,Object>m = list.get(i);
                resultList.add(m);
            }
            result.put("rows", resultList);
            result.put("pageInfo", CommonUtils.convertOldPageMap(limit,offset,count));
            return result;
        }
        result.put("rows",new ArrayList<>());
        result.put("pageInfo", CommonUtils.convertOldPageMap(limit,offset,count));
        return result;
    }

    /**
     * Returns the servers whose id appears in ids, in server-list order; a server is added once
     * for each matching id, so duplicate ids give duplicate entries.
     */
    private List<ServerInfo> searchRM(List<String> ids, List<ServerInfo> serverInfos){
        List<ServerInfo> rs = new ArrayList<>();
        for(ServerInfo serverInfo:serverInfos){
            for(String id:ids){
                if(serverInfo.getId().equals(id)){
                    rs.add(serverInfo);
                }
            }
        }
        return rs;
    }

    /**
     * Uses MySQL's LIMIT start,count form, so the third argument is a row count and not an end
     * index: start 20 with 10 reads rows 20 to 29 of the newest-first ordering.
     */
    private List<Map<String,Object>> getLocalList(String servername,int start,int end){
        List<Map<String,Object>> list = null;
        String sql = "select INFO_TIME,event_desc,warn_name from ( SELECT ei.INFO_TIME,ei.EVENT_DESC,wco.warn_name FROM event_info ei,warn_center_option wco WHERE ei.OPTION_ID=wco.id and ei.SERVERNAME = ? ORDER BY INFO_TIME DESC) a LIMIT ?,?";
        list = jdbcTemplate.queryForList(sql,servername,start,end);
        return list;
    }
    /**
     * Counts event_info rows alone, without the warn_center_option join used for the listed rows.
     */
    private int getLocalCount(String servername){
        String sql = "select count(1) from EVENT_INFO WHERE SERVERNAME = ?";
        int count = jdbcTemplate.queryForObject(sql,new Object[]{servername},Integer.class);
        return count;
    }

}
