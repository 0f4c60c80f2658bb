/*
 * Stand-in for outside code that no registry serves: the private sharding-update extension of the
 * platform's maker. Its sharding engine can't be had, so this stand-in runs no SQL: it cannot tell a
 * service's sharding (getShardingInfo throws), every statement comes back as not run (success false),
 * the sync switch reads as off, and it holds no connections to close.
 */
package org.apache.shardingsphere.api.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeaverShardingUpdateImpl implements WeaverShardingUpdate {
    private static final String UNAVAILABLE = "分库分表组件不可用，语句未执行";

    @Override
    public int getShardingInfo(String serverName, Map<String, Object> nacosMap) throws Exception {
        throw new UnsupportedOperationException("分库分表组件不可用，无法获取服务 " + serverName + " 的分库分表信息");
    }

    @Override
    public ShardingResult executeShardingSql(String sql, String serverName, Map<String, Object> nacosMap, boolean isRollback) {
        return notRun();
    }

    @Override
    public ShardingResult executeShardingSql(String sql, String serverName, Map<String, Object> nacosMap, boolean isRollback,
                                             Map<String, HashMap<String, String>> switchMap) {
        return notRun();
    }

    @Override
    public boolean closeAllConn() {
        return true;
    }

    @Override
    public boolean checkOpenSync(Map<String, Object> nacosMap) {
        return false;
    }

    @Override
    public ShardingResult executeSyncSql(String sql, Map<String, Object> nacosMap) {
        return notRun();
    }

    @Override
    public ShardingResult executeBatchSyncSql(List<String> sqls, Map<String, Object> nacosMap) {
        return notRun();
    }

    private static ShardingResult notRun() {
        return new ShardingResult(false, UNAVAILABLE, new ArrayList<>());
    }
}
