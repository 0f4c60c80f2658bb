/*
 * Saves SQL execution cache entries to one of two stores, the Ecology database or the common
 * database. Each call goes to the matching method of its own SqlExecuteCacheMapper, which returns
 * the success flag.
 */
package weaver.monitor.upgrade.adapter.repository.impl;

import weaver.monitor.upgrade.domain.SqlExecuteCache;
import weaver.monitor.upgrade.domain.repository.SqlExecuteCacheRepository;
import weaver.monitor.upgrade.infrastructure.mapper.SqlExecuteCacheMapper;

public class SqlExecuteCacheRepositoryImpl implements SqlExecuteCacheRepository {
    SqlExecuteCacheMapper sqlExecuteCacheMapper = new SqlExecuteCacheMapper();

    @Override
    public boolean insertOrUpdateInEc(SqlExecuteCache sqlExecuteCache) throws Exception {
        return this.sqlExecuteCacheMapper.insertOrUpdateInEc(sqlExecuteCache);
    }

    @Override
    public boolean insertOrUpdateInCommondb(SqlExecuteCache sqlExecuteCache) throws Exception {
        return this.sqlExecuteCacheMapper.insertOrUpdateInCommondb(sqlExecuteCache);
    }
}
