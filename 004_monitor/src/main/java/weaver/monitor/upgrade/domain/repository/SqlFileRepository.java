package weaver.monitor.upgrade.domain.repository;

import java.util.List;

import weaver.monitor.upgrade.domain.SqlFile;

/**
 * SQL file records in EM, listed by model code and version. Writes add a new record or update an
 * existing one.
 */
public interface SqlFileRepository {
    /**
     * 列表查询
     * @param modelCode
     * @param version
     * @return
     */
    List<SqlFile> queryListInEm(String modelCode, String version) throws Exception;

    /**
     * 添加或更新SqlFile
     * @param sqlFile
     * @return
     */
    boolean insertOrUpdateInEm(SqlFile sqlFile) throws Exception;
}
