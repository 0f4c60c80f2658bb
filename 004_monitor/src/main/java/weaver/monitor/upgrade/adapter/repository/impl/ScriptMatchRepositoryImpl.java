/*
 * Reads and saves script match records by delegating each call to one ScriptMatchMapper, which the
 * repository creates itself. Neither method adds logic: results and exceptions pass through
 * unchanged.
 */
package weaver.monitor.upgrade.adapter.repository.impl;

import java.util.List;

import org.springframework.stereotype.Component;

import weaver.monitor.upgrade.domain.ScriptMatch;
import weaver.monitor.upgrade.domain.repository.ScriptMatchRepository;
import weaver.monitor.upgrade.infrastructure.mapper.ScriptMatchMapper;

@Component
public class ScriptMatchRepositoryImpl implements ScriptMatchRepository {

    ScriptMatchMapper scriptMatchMapper = new ScriptMatchMapper();

    /**
     * 根据脚本文件ID获取脚本匹配
     *
     * @param sqlFileId 脚本文件ID
     * @return 脚本匹配
     */
    @Override
    public List<ScriptMatch> queryBySqlFileIdInEm(String sqlFileId) throws Exception {
        List<ScriptMatch> arg = null;
        try {
            arg = scriptMatchMapper.queryBySqlFileIdInEm(sqlFileId);
        } catch (Exception e) {
            // The catch only rethrows, so the caller sees the mapper's exception unchanged. The
            // null initial value is returned only if the mapper itself returns null.
            throw e;
        }
        return arg;
    }

    @Override
    public boolean insertOrUpdateInEm(ScriptMatch scriptMatch) throws Exception {
        boolean arg = false;
        try {
            arg = scriptMatchMapper.insertOrUpdateInEm(scriptMatch);
        } catch (Exception e) {
            // As in the query method, the catch only rethrows. The boolean comes straight from the
            // mapper's insert-or-update.
            throw e;
        }
        return arg;
    }
}
