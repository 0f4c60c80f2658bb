/*
 * Reads and updates SQL file match records, and assembles per-task match lists that combine three
 * mappers. For a task, queryByTaskIdInEm walks the task's SQL files, loads each file's match, and
 * annotates it with the distinct target names of that file's scripts. The other methods pass
 * single calls through to SqlFileMatchMapper. The three mappers are created with the repository
 * and hold its only state.
 */
package weaver.monitor.upgrade.adapter.repository.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

import weaver.monitor.upgrade.domain.Script;
import weaver.monitor.upgrade.domain.SqlFile;
import weaver.monitor.upgrade.domain.SqlFileMatch;
import weaver.monitor.upgrade.domain.repository.SqlFileMatchRepository;
import weaver.monitor.upgrade.infrastructure.mapper.ScriptMapper;
import weaver.monitor.upgrade.infrastructure.mapper.SqlFileMapper;
import weaver.monitor.upgrade.infrastructure.mapper.SqlFileMatchMapper;
import weaver.monitor.util.Util;

@Component
public class SqlFileMatchRepositoryImpl implements SqlFileMatchRepository {

    SqlFileMatchMapper sqlFileMatchMapper = new SqlFileMatchMapper();

    ScriptMapper scriptMapper = new ScriptMapper();

    SqlFileMapper sqlFileMapper = new SqlFileMapper();

    /**
     * 根据脚本文件ID获取脚本文件匹配
     *
     * @param sqlFileId 脚本文件ID
     * @return 脚本文件匹配
     */
    @Override
    public SqlFileMatch queryBySqlFileIdInEm(String sqlFileId) throws Exception {
        SqlFileMatch arg = null;
        try {
            arg = sqlFileMatchMapper.queryBySqlFileIdInEm(sqlFileId);
        } catch (Exception e) {
            // Plain rethrow: the mapper's exception reaches the caller unchanged, and a null match
            // is returned as null.
            throw e;
        }
        return arg;
    }

    /**
     * 已信任
     *
     * @param sqlFileId 脚本文件ID
     * @return boolean
     */
    @Override
    public boolean signedRecord(String sqlFileId) throws Exception {
        boolean arg = false;
        try {
            // Marks the match record of this SQL file as signed. The boolean is the mapper's
            // result.
            arg = sqlFileMatchMapper.signedRecord(sqlFileId);
        } catch (Exception e) {
            throw e;
        }
        return arg;
    }

    /**
     * @param taskId 任务Id
     * @return 任务中所有 脚本文件ID已信任
     */
    @Override
    public Set<String> querySignedByTaskIdInEm(String taskId) throws Exception {
        List<String> list = this.sqlFileMatchMapper.querySignedByTaskIdInEm(taskId);
        // The list is copied into a HashSet, which drops duplicate file IDs and loses order.
        if (list != null && list.size() > 0) {
            return new HashSet<>(list);
        }
        // No signed files gives null, not an empty set, so callers must check for null before
        // using the result.
        return null;
    }

    /**
     * 新增或修改脚本文件匹配
     *
     * @param sqlFileMatch 脚本文件匹配
     * @return boolean
     */
    @Override
    public boolean insertOrUpdateInEm(SqlFileMatch sqlFileMatch) throws Exception {
        return sqlFileMatchMapper.insertOrUpdateInEm(sqlFileMatch);
    }

    @Override
    public List<SqlFileMatch> queryByTaskIdInEm(String taskId) throws Exception {
        List<SqlFileMatch> result = new ArrayList<>();
        // Files without a match record are skipped below. The result can be shorter than this
        // list, and it is empty (never null) when the task has no files.
        List<SqlFile> list = this.sqlFileMapper.queryByTaskId(taskId);
        if (list != null && list.size() > 0) {
            for (SqlFile bean : list) {
                SqlFileMatch usrm = this.sqlFileMatchMapper.queryBySqlFileIdInEm(bean.getId());
                if (usrm != null) {
                    Set<String> tableNames = new HashSet<>();
                    // Scripts are looked up by the match's own sqlfileId, which is assumed to
                    // identify the same file as bean.getId().
                    List<Script> ussbList = this.scriptMapper.queryBySqlFileIdInEm(usrm.getSqlfileId());
                    if (ussbList != null && ussbList.size() > 0) {
                        for (Script scriptBean : ussbList) {
                            // Blank or null target names are filtered out. A Set keeps each name
                            // once even when several scripts target the same table.
                            String targetName = Util.null2String(scriptBean.getSqlTargetName());
                            if (!Util.isBlank(targetName)) {
                                tableNames.add(scriptBean.getSqlTargetName());
                            }

                        }
                    }
                    // Names are joined with ", " in HashSet order, which is not stable. For
                    // targets A, B, A the result holds A and B once each, in either order. Files
                    // whose scripts have no target names get an empty string.
                    String tableNameJoined = tableNames.size() > 0 ? String.join(", ", tableNames) : "";
                    usrm.setTableNames(tableNameJoined);
                    result.add(usrm);
                }
            }
        }

        return result;
    }
}
