package weaver.monitor.upgrade.domain.repository;

import java.util.List;

import weaver.monitor.upgrade.domain.Script;

/**
 * Scripts in the EM store. One SQL file id can yield several scripts, so lookups return lists.
 * Writes add or update.
 */
public interface ScriptRepository {
    /**
     * 在em从库中根据sql文件的唯一标识获取脚本
     * @param sqlFileId
     * @return
     */
    List<Script> queryBySqlFileIdInEm(String sqlFileId) throws Exception;

    /**
     * 添加或更新脚本
     * @param script
     * @return
     */
    boolean insertOrUpdateInEm(Script script) throws Exception;

    /**
     * 列表查询
     * @param sqlFileId
     * @param modelCode
     * @return
     */
    List<Script> queryListInEm(String sqlFileId, String modelCode) throws Exception;
}
