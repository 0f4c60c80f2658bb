/*
 * Reads and acts on the monitored application's database connection pools. capturePoolStatistics
 * posts a POOL action to the target's /robot endpoint and takes the JSON in its "data" field,
 * keyed by pool alias. It turns each entry into a PoolStatistics, and the alias overload picks one
 * of them from that list. releaseDummy, releaseAll and killThreadsByName send GET requests for
 * monitorXOperation.jsp operations through the shared AppHttpClient. Every public-facing method
 * catches Throwable, logs a warning and returns null or -1, so callers must check those values.
 */
package weaver.monitor.rule.common.serverOperation;

import com.fasterxml.jackson.core.type.TypeReference;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.json.JSONObject;

import weaver.monitor.common.Const;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.connect.AppHttpClient;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.JsonUtil;

/**
 * OA连接池操作
 */
public class PoolHelper {
    private static final Logger logger = Logger.getLogger(PoolHelper.class);

	private static final AppHttpClient APP_HTTP_CLIENT = AppHttpClient.getInstance();

    /**
     * Appears only in warning messages; the statistics themselves come from getPoolInfoByUrl.
     */
    private static final String CONN_NUM_URL = "/join/monitorXOperation.jsp?dataType=json&op=getPoolConNum";

    private static final String RELEASE_DUMMY_URL = "/join/monitorXOperation.jsp?dataType=json&op=releaseAllActiveConnOfDummyThread";

    private static final String RELEASE_ALL_URL = "/join/monitorXOperation.jsp?dataType=json&op=releaseAllActiveConn";

    private static final String KILL_THREADS_URL = "/join/monitorXOperation.jsp?dataType=obj&op=killThreads";

    /**
     * The keys below are read from each alias entry of the pool JSON.
     */
    private static final String ACTIVE = "active";

    private static final String AVAILABLE = "available";

    private static final String MAX = "max";

    private static final String START_DATE = "startDate";

    private static final String SNAPSHOT_DATE = "snapshotDate";

    private static final String SERVED = "served";

    private static final String REFUSED = "refused";

    /**
     * Ten-second limits shared by the statistics and release calls; killThreadsByName builds its
     * own 120-second config instead.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(10000)
            .setConnectionRequestTimeout(10000)
            .setSocketTimeout(10000).build();


    /**
     * 构造函数私有化
     */
    private PoolHelper(){}

    /**
     * The holder class defers creating the singleton until getInstance is first called.
     */
    private static class PoolHelperHolder{
        private static final PoolHelper poolHelper = new PoolHelper();
    }

    static PoolHelper getInstance(){
        return PoolHelperHolder.poolHelper;
    }


    /**
     * 获取所有连接池的活动连接数、可用连接数
     * @return
     */
    List<PoolStatistics> capturePoolStatistics(String ip, String port){
        try{
            String poolInfo = getPoolInfoByUrl(ip, port);
            // A blank robot response gives null, which is different from an empty list for a pool
            // map with no aliases.
            if(poolInfo==null){
            	return null;
            }
            List<PoolStatistics> pss = new ArrayList<PoolStatistics>();
            Map<String, Object> poolMap = JsonUtil.toObject(poolInfo, new TypeReference<Map<String, Object>>() {});
            // Each top-level key is a pool alias. If its value is not a JSON object, the cast
            // fails and the whole call returns null through the catch.
            for(String alias:poolMap.keySet()){
                Map<String, Object> aliasInfo = (Map)poolMap.get(alias);
                PoolStatistics ps = new PoolStatistics();
                ps.setAlias(alias);
                // Values are parsed from their string form. A missing count becomes 0; a value
                // such as 5.0 fails parseInt and aborts the whole list.
                ps.setActive(aliasInfo.get(ACTIVE)!=null?
                		Integer.parseInt(aliasInfo.get(ACTIVE).toString()):0);
                ps.setAvailable(aliasInfo.get(AVAILABLE)!=null?
                		Integer.parseInt(aliasInfo.get(AVAILABLE).toString()):0);
                ps.setMax(aliasInfo.get(MAX)!=null?
                		Integer.parseInt(aliasInfo.get(MAX).toString()):0);
                // Dates arrive as epoch milliseconds; a missing date stays null.
                ps.setStartDate(aliasInfo.get(START_DATE)!=null?
                		new Date(Long.parseLong(aliasInfo.get(START_DATE).toString())):null);
                ps.setSnapshotDate(aliasInfo.get(SNAPSHOT_DATE)!=null?
                		new Date(Long.parseLong(aliasInfo.get(SNAPSHOT_DATE).toString())):null);
                ps.setServed(aliasInfo.get(SERVED)!=null?
                		Long.parseLong(aliasInfo.get(SERVED).toString()):0);
                ps.setRefused(aliasInfo.get(REFUSED)!=null?
                		Long.parseLong(aliasInfo.get(REFUSED).toString()):0);
                pss.add(ps);
            }
            return pss;
        }catch(Throwable t){
            logger.warn("capturePoolStatistics error, path: {}, msg: {}",
                        CONN_NUM_URL, t.getMessage());
        }
        return null;
    }


    /**
     * 获取指定连接池的活动连接数、可用连接数
     * @return
     */
    PoolStatistics capturePoolStatistics(String ip, String port, String alias){
        try{
        	// A blank alias returns null before any request is sent.
        	if(StringUtils.isBlank(alias)){
        		return null;
        	}
        	// Fetches every pool and scans the list, so each call costs one full robot request.
        	List<PoolStatistics> pss = capturePoolStatistics(ip, port);
        	if(pss!=null){
        		for(PoolStatistics ps:pss){
        			// The alias must match exactly, including case, and the first matching entry
        			// is returned.
        			if(alias.equals(ps.getAlias())){
        				return ps;
        			}
        		}
        	}
            return null;
        }catch(Throwable t){
            logger.warn("capturePoolStatistics error, path: {}, msg: {}",
                        CONN_NUM_URL, t.getMessage());
        }
        return null;
    }


    /**
     * release active connection that created by dummy thread
     * @return
     */
    Map<String, Object> releaseDummy(String alias, long minActiveTime){
        String url = null;
        try{
            // The alias is URL-encoded and minActiveTime is appended as is. A null alias makes
            // URLEncoder throw, which ends in the catch and returns null.
            url = RELEASE_DUMMY_URL + "&alias=" + URLEncoder.encode(alias, "UTF-8") +
                    "&activeTime=" + minActiveTime;
            String resp = APP_HTTP_CLIENT.httpGet(url, Const.UTF8_CHARSET, REQUEST_CONFIG);
            // A null, empty or whitespace-only response returns null.
            if(!StringUtils.isNotBlank(resp)) {
                return null;
            }
            // The body must be a JSON object; otherwise parsing throws, and the method logs the
            // error and returns null.
            return JsonUtil.toObject(resp, new TypeReference<Map<String, Object>>() {});
        }catch(Throwable t){
            logger.warn("releaseDummy error, path: {}, msg: {}", url, t.getMessage());
        }
        return null;
    }


    /**
     * release all active connection
     * @return
     */
    Map<String, Object> releaseAll(String alias, long minActiveTime){
        String url = null;
        try{
            // Same flow as releaseDummy, but with the operation that releases all active
            // connections of the alias.
            url = RELEASE_ALL_URL + "&alias=" + URLEncoder.encode(alias, "UTF-8") + "&activeTime=" + minActiveTime;
            String resp = APP_HTTP_CLIENT.httpGet(url, Const.UTF8_CHARSET, REQUEST_CONFIG);
            if(!StringUtils.isNotBlank(resp)) {
                return null;
            }
            return JsonUtil.toObject(resp, new TypeReference<Map<String, Object>>() {});
        }catch(Throwable t){
            logger.warn("releaseAll error, path: {}, msg: {}", url, t.getMessage());
        }
        return null;
    }


    /**
     * 结束指定的线程
     * @param threadNames
     * @return
     */
    int killThreadsByName(Set<String> threadNames){
    	// Returns -1 for an empty or null set, just as for a blank response or any failure, so -1
    	// alone does not tell these cases apart.
    	if(threadNames==null || threadNames.size() == 0){
    		return -1;
    	}
    	String url = null;
        try{
            // The names are joined with commas into one parameter before encoding, for example {a,
            // b} becomes a%2Cb; the order follows the Set's iteration order.
            url = KILL_THREADS_URL + "&threadNames=" +
            		URLEncoder.encode(StringUtils.join(threadNames, ","), "UTF-8");
            // Uses a 120-second config instead of the shared ten-second one.
            String resp = APP_HTTP_CLIENT.httpGet(url, Const.UTF8_CHARSET, customConfig(120));
            if(!StringUtils.isNotBlank(resp)) {
                return -1;
            }
            // The trimmed body is read as the number of threads killed.
            return Integer.parseInt(resp.trim());  //killed thread count
        }catch(Throwable t){
            logger.warn("killThreadsByName error, path: {}, msg: {}", url, t.getMessage());
        }
    	return -1;
    }

    /**
     * Converts seconds to milliseconds for all three limits, for example 120 gives 120000.
     */
    private RequestConfig customConfig(int timeoutSeconds){
        return RequestConfig.custom()
                .setConnectTimeout(timeoutSeconds * 1000)
                .setConnectionRequestTimeout(timeoutSeconds * 1000)
                .setSocketTimeout(timeoutSeconds * 1000).build();
    }

    private String getPoolInfoByUrl(String ip, String port) throws Throwable {
		// Always plain http to the given ip and port, bypassing APP_HTTP_CLIENT and its configured
		// base URL.
		String url = "http://" + ip + ":" + port + "/robot";
    	Map<String, Object> requestParam = new HashMap<>();
    	requestParam.put("action", "POOL");
    	requestParam.put("pluginId", "monitor-robot-ecology");
		String resp = HttpClient.doPostSecurity(url, requestParam, ip);
		if(StringUtils.isBlank(resp)){
			return null;
		}
		JSONObject json = new JSONObject(resp);
		// JSONObject.get throws if "data" is absent, and that reaches the caller's catch.
		// Appending "" turns a nested object into JSON text, which capturePoolStatistics parses
		// again.
		String result = json.get("data")+"";
		return result;
    }
}
