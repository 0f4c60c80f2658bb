/*
 * Stores and queries script records through a single ScriptMapper. Before saving, over-long script
 * content is shortened so the stored text has a bounded length. Lookup is by script file ID, or by
 * file name and database name together.
 */
package weaver.monitor.upgrade.adapter.repository.impl;

import java.util.List;

import org.springframework.stereotype.Component;

import weaver.monitor.upgrade.domain.Script;
import weaver.monitor.upgrade.domain.repository.ScriptRepository;
import weaver.monitor.upgrade.infrastructure.mapper.ScriptMapper;

@Component
public class ScriptRepositoryImpl implements ScriptRepository {

    ScriptMapper scriptMapper = new ScriptMapper();

    /**
     * 根据脚本文件ID查询脚本
     *
     * @param sqlFileId 脚本文件ID
     * @return 脚本列表
     */
    @Override
    public List<Script> queryBySqlFileIdInEm(String sqlFileId) throws Exception {
        List<Script> arg = null;
        try {
            arg = scriptMapper.queryBySqlFileIdInEm(sqlFileId);
        } catch (Exception e) {
            throw e;
        }
        return arg;
    }

    /**
     * 新增或修改脚本
     *
     * @param script Script
     * @return boolean
     */
    @Override
    public boolean insertOrUpdateInEm(Script script) throws Exception {
        // The limit is in Java chars. For example, 5000 chars of content are cut to the first
        // 3600, and the suffix is appended, so the stored value is slightly longer than 3600. The
        // passed Script object itself is modified, and the caller sees the shortened content
        // afterwards.
        if (script.getScriptContent().length() > 3600) {
            script.setScriptContent(script.getScriptContent().substring(0, 3600) + "...(过长已截断)");
        }
        return scriptMapper.insertOrUpdateInEm(script);
    }

    @Override
    public List<Script> queryListInEm(String filename, String dbname) throws Exception {
        List<Script> list = this.scriptMapper.queryListInEm(filename, dbname);
        return list;
    }
}
