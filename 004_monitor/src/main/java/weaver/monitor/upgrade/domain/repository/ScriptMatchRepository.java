/*
 * Declares EM-side access to script match records: fetch all matches for one SQL file identifier,
 * or insert-or-update one match and report success as a boolean.
 */
package weaver.monitor.upgrade.domain.repository;

import java.util.List;

import weaver.monitor.upgrade.domain.ScriptMatch;

public interface ScriptMatchRepository {
    /**
     * 在em从库中根据sql文件的唯一标识获取脚本匹配记录
     * @param sqlFileId
     * @return
     */
    List<ScriptMatch> queryBySqlFileIdInEm(String sqlFileId) throws Exception;

    /**
     * 添加或更新脚本
     * @param scriptMatch
     * @return
     */
    boolean insertOrUpdateInEm(ScriptMatch scriptMatch) throws Exception;
}
