/*
 * Saves and lists SQL file records in the Em store by delegating to one SqlFileMapper. Listing
 * filters by SQL file name and database name together.
 */
package weaver.monitor.upgrade.adapter.repository.impl;

import java.util.List;

import org.springframework.stereotype.Component;

import weaver.monitor.upgrade.domain.SqlFile;
import weaver.monitor.upgrade.domain.repository.SqlFileRepository;
import weaver.monitor.upgrade.infrastructure.mapper.SqlFileMapper;

@Component
public class SqlFileRepositoryImpl implements SqlFileRepository {

    SqlFileMapper sqlFileMapper = new SqlFileMapper();

    /**
     * 新增或修改脚本文件
     *
     * @param sqlFile 脚本文件
     * @return boolean
     */
    @Override
    public boolean insertOrUpdateInEm(SqlFile sqlFile) throws Exception {
        return sqlFileMapper.insertOrUpdateInEm(sqlFile);
    }

    @Override
    public List<SqlFile> queryListInEm(String sqlfilename, String dbname) throws Exception {
        // The mapper's list is returned as is, including a null or empty result.
        List<SqlFile> list = this.sqlFileMapper.queryListInEm(sqlfilename, dbname);
        return list;
    }
}
