/*
 * Stand-in for outside code that no registry serves: the interface of the private sharding-update
 * extension of the platform's maker. Written here from its callers only.
 */
package org.apache.shardingsphere.api.upgrade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs upgrade SQL on a service's sharded databases. nacosMap holds the service's configuration.
 */
public interface WeaverShardingUpdate {

    /**
     * 1 database sharding, 2 table sharding, 3 both, 4 none.
     */
    int getShardingInfo(String serverName, Map<String, Object> nacosMap) throws Exception;

    ShardingResult executeShardingSql(String sql, String serverName, Map<String, Object> nacosMap, boolean isRollback) throws Exception;

    ShardingResult executeShardingSql(String sql, String serverName, Map<String, Object> nacosMap, boolean isRollback,
                                      Map<String, HashMap<String, String>> switchMap) throws Exception;

    boolean closeAllConn() throws Exception;

    boolean checkOpenSync(Map<String, Object> nacosMap) throws Exception;

    ShardingResult executeSyncSql(String sql, Map<String, Object> nacosMap) throws Exception;

    ShardingResult executeBatchSyncSql(List<String> sqls, Map<String, Object> nacosMap) throws Exception;
}
