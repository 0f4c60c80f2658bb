/*
 * Adapts the ShardingSphere WeaverShardingUpdate interface for upgrade code: sharding lookups, SQL
 * execution against sharded and sync targets, and closing connections. The server-based calls
 * fetch that service's configuration map through NacosUtil and add a serverName key before
 * delegating. The sync calls pass a map built by the caller unchanged. Each library ShardingResult
 * is copied property by property into an UpShardingResult, and every failure is rethrown as a
 * plain Exception with a prefixed message.
 */
package weaver.monitor.rule.common.upgrade.manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shardingsphere.api.upgrade.ShardingResult;
import org.apache.shardingsphere.api.upgrade.WeaverShardingUpdate;
import org.apache.shardingsphere.api.upgrade.WeaverShardingUpdateImpl;
import org.springframework.beans.BeanUtils;

import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.upgrade.sharding.UpShardingResult;

public class WeaverShardingUpdateManager {
    WeaverShardingUpdate weaverShardingUpdate = new WeaverShardingUpdateImpl();

    /**
     *  获取分库分表信息
     */
    public int getShardingInfo(String serverName) throws Exception {
        int result = -1;
        try {
            // In standalone mode 4 is returned without reading configuration or calling the
            // library. Otherwise the library's value is returned, since any failure is rethrown
            // rather than leaving -1.
            if(NacosService.isStandAlone()) return 4;
            Map<String, Object> nacosMap = NacosUtil.getNacosConfigByServerName(serverName);
            // serverName is added into the map that NacosUtil returned before that map is handed
            // to the library.
            nacosMap.put("serverName", serverName);
            result = weaverShardingUpdate.getShardingInfo( serverName,  nacosMap);
        } catch (Exception e) {
            // Only the cause's message is kept; the new exception carries no cause or original
            // stack trace.
            throw new Exception("获取分库分表信息接口出现异常！" + e.getMessage());
        }
        return result;
    }


    public UpShardingResult executeShardingSql(String sql, String serverName, boolean isRollback) throws Exception {
        UpShardingResult usr = new UpShardingResult();
        try {
            Map<String, Object> nacosMap = NacosUtil.getNacosConfigByServerName(serverName);
            nacosMap.put("serverName", serverName);
            // The rollback flag is passed straight to the library together with the configuration
            // map.
            ShardingResult sr = weaverShardingUpdate.executeShardingSql(sql, serverName, nacosMap, isRollback);
            try{
                BeanUtils.copyProperties(sr, usr);
                return usr;
            }catch (Exception e){
                throw new Exception("分库分表执行结果转换异常！" + e);
            }
        } catch (Exception e) {
            // A conversion failure thrown above is caught here too, so its message arrives wrapped
            // under both prefixes.
            throw new Exception("分库分表接口执行语句出现异常！" + e);
        }
    }

    public boolean closeAllConn() throws Exception{
        try {
            // Any exception is printed, then rethrown with the cause's text appended.
            return weaverShardingUpdate.closeAllConn();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("调用分库分表关闭所有连接出现异常！" + e);
        }
    }

    /**
     * 检测同步开关是否开启
     */
    public boolean checkOpenSync(Map<String, Object> nacosMap) throws Exception {
        boolean openSync = false;
        try {
            // nacosMap is passed as given; unlike the server-based calls, no serverName key is
            // added.
            openSync = weaverShardingUpdate.checkOpenSync(nacosMap);
        } catch (Exception e) {
            throw new Exception("获取同步开关出现异常！" + e);
        }
        return openSync;
    }

    /**
     * 执行同步语句
     */
    public UpShardingResult executeSyncSql(String sql, Map<String, Object> nacosMap) throws Exception {
        UpShardingResult usr = new UpShardingResult();
        try {
            // The caller-supplied map is used unchanged, as in checkOpenSync.
            ShardingResult sr = weaverShardingUpdate.executeSyncSql( sql, nacosMap);
            try{
                BeanUtils.copyProperties(sr, usr);
                return usr;
            }catch (Exception e){
                throw new Exception("分库分表执行结果转换异常！" + e);
            }
        } catch (Exception e) {
            throw new Exception("分库分表接口执行语句出现异常！" + e);
        }
    }

    /**
     * 批量执行
     */
    public UpShardingResult executeBatchSyncSql(List<String> sqls, Map<String, Object> nacosMap) throws Exception {
        UpShardingResult usr = new UpShardingResult();
        try {
            // Every statement goes to the library in one call with the same map.
            ShardingResult sr = weaverShardingUpdate.executeBatchSyncSql(sqls, nacosMap);
            try{
                BeanUtils.copyProperties(sr, usr);
                return usr;
            }catch (Exception e){
                throw new Exception("分库分表执行结果转换异常！" + e);
            }
        } catch (Exception e) {
            throw new Exception("分库分表接口执行语句出现异常！" + e);
        }
    }

    /**
     * 按开关配置执行分库分表语句
     */
    public UpShardingResult executeShardingSqlByFs(String sql, String serverName, boolean isRollback, Map<String, HashMap<String,String>> switchMap) throws Exception {
        UpShardingResult usr = new UpShardingResult();
        try {
            Map<String, Object> nacosMap = NacosUtil.getNacosConfigByServerName(serverName);
            nacosMap.put("serverName", serverName);
            // Works like executeShardingSql but passes switchMap to the library overload that
            // takes it. It also prints the stack trace before wrapping.
            ShardingResult sr = weaverShardingUpdate.executeShardingSql(sql, serverName, nacosMap, isRollback,switchMap);

            try{
                BeanUtils.copyProperties(sr, usr);
                return usr;
            }catch (Exception e){
                throw new Exception("分库分表执行结果转换异常！" + e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("分库分表接口执行语句出现异常！" + e);
        }
    }
}
