package weaver.monitor.upgrade.domain.repository;

import weaver.monitor.upgrade.domain.SqlExecuteCache;

/**
 * Each method writes to one store only. A caller that needs the record in both ec and commondb
 * must call both methods.
 */
public interface SqlExecuteCacheRepository {

    /**
     * 在ec库中添加记录
     * 处理方式:
     * 若有更新则update - success字段
     * @param sqlExecuteCache
     * @return
     * @throws Exception
     */
    boolean insertOrUpdateInEc(SqlExecuteCache sqlExecuteCache) throws Exception;

    /**
     * 在commondb库中添加记录
     * @param sqlExecuteCache
     * @return
     * @throws Exception
     */
    boolean insertOrUpdateInCommondb(SqlExecuteCache sqlExecuteCache) throws Exception;
}
