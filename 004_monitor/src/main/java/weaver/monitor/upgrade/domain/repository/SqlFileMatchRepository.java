package weaver.monitor.upgrade.domain.repository;

import java.util.List;
import java.util.Set;

import weaver.monitor.upgrade.domain.SqlFileMatch;

/**
 * SQL file match records in the EM store. querySignedByTaskIdInEm returns a Set, so repeated signs
 * within one task collapse to a single entry.
 */
public interface SqlFileMatchRepository {
    /**
     *
     * @param id 文件唯一ID
     * @return
     * @throws Exception
     */
    SqlFileMatch queryBySqlFileIdInEm(String id) throws Exception;

    boolean insertOrUpdateInEm(SqlFileMatch sqlFileMatch) throws Exception;

    /**
     * 获取签名（sign字段）
     * @param sign
     * @return
     * @throws Exception
     */
    boolean signedRecord(String sign) throws Exception;

    /**
     * 根据taskId获取所有的签名
     * @param taskId
     * @return
     * @throws Exception
     */
    Set<String> querySignedByTaskIdInEm(String taskId) throws Exception;

    /**
     * 根据taskId获取SqlFileMatch
     * @param taskId
     * @return
     */
    List<SqlFileMatch> queryByTaskIdInEm(String taskId) throws Exception;
}
