/*
 * Adapts the sharding component's WeaverShardingUpdate API for one server name at a time. Each
 * call loads that server's Nacos configuration map and adds the server name to it under
 * "serverName". It then passes the map to the component and either returns the component's answer
 * or copies the component's result into the local ShardingResult type. Any failure is rethrown as
 * a plain Exception with a Chinese prefix describing which step failed.
 */
package weaver.monitor.rule.api.sharding;

import java.util.Map;

import org.apache.shardingsphere.api.upgrade.WeaverShardingUpdate;
import org.apache.shardingsphere.api.upgrade.WeaverShardingUpdateImpl;
import org.springframework.beans.BeanUtils;

import weaver.monitor.rule.common.ui.util.NacosUtil;

public class ShardingManager {

    /**
     * Each ShardingManager creates its own implementation instance, and both methods below use it.
     */
    WeaverShardingUpdate weaverShardingUpdate = new WeaverShardingUpdateImpl();

    /**
     * 获取分库分表信息并转换，解决包名不一致问题
     * @param serverName
     * @return
     */
    public int getShardingInfo(String serverName) throws Exception {
        int result = -1;
        try {

            Map<String, Object> nacosMap = NacosUtil.getNacosConfigByServerName(serverName);
            // The map sent to the component carries the server name both as a separate argument
            // and as the "serverName" entry.
            nacosMap.put("serverName", serverName);
            //调用组件包接口获取分库分表信息
            result =  weaverShardingUpdate.getShardingInfo(serverName,nacosMap);
            return result;
        } catch (Exception e) {
            // Only the message of the original exception is appended, so the new exception carries
            // no cause object.
            throw new Exception("获取分库分表信息接口出现异常！" + e.getMessage());
        }
    }

    /**
     * 执行分库分表语句并转换结果,解决包名不一致问题
     * @param sql
     * @param serverName
     * @param isRollback
     * @return
     * @throws Exception
     */
    public ShardingResult executeShardingSql(String sql, String serverName, boolean isRollback) throws Exception {
        ShardingResult usr = new ShardingResult();
        try {
            Map<String, Object> nacosMap = NacosUtil.getNacosConfigByServerName(serverName);
            nacosMap.put("serverName", serverName);
            //调用组件包接口进行sql语句执行
            org.apache.shardingsphere.api.upgrade.ShardingResult sr =  weaverShardingUpdate.executeShardingSql(sql,serverName,nacosMap,isRollback);
            try {
                // Spring copies readable properties from the component's result into writable
                // properties of the local result whose names match, so a property that exists on
                // only one side is left unset.
                BeanUtils.copyProperties(sr,usr);
                return usr;
            } catch (Exception e) {
                // This exception is caught by the outer catch below and wrapped again, so a
                // conversion failure's message carries both the conversion prefix and the
                // execution prefix.
                throw new Exception("分库分表执行结果转换异常！" + e);
            }
        } catch (Exception e) {
            throw new Exception("分库分表接口执行语句出现异常！" + e);
        }
    }

}
