/*
 * Records and reads SQL file execution logs in three stores through one SqlFileLogInfoMapper: the
 * Ecology database (Ec), the common database and the Em store. Existence checks turn a query
 * result into a boolean. Name-list methods always return a non-null list, and for Em they reduce
 * log records to their file names. Writes come in single, batch and variants that take a
 * caller-owned Connection.
 */
package weaver.monitor.upgrade.adapter.repository.impl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import weaver.monitor.upgrade.domain.SqlFileLogInfo;
import weaver.monitor.upgrade.domain.repository.SqlFileLogInfoRepository;
import weaver.monitor.upgrade.infrastructure.mapper.SqlFileLogInfoMapper;
import weaver.monitor.util.Util;

@Component
public class SqlFileLogInfoRepositoryImpl implements SqlFileLogInfoRepository {

    SqlFileLogInfoMapper sqlFileLogInfoMapper = new SqlFileLogInfoMapper();

    @Override
    public boolean existInEc(String serverId, String sqlfilename) {
        // Existence is derived from whether the mapper query returns a non-empty result, not from
        // a count. Any returned row for this server and file name gives true.
        return !Util.isEmpty(this.sqlFileLogInfoMapper.queryInEc(serverId, sqlfilename));
    }

    @Override
    public List<SqlFileLogInfo> getList4Ec(String serverId) {
        return this.sqlFileLogInfoMapper.getListInEc(serverId);
    }

    @Override
    public List<String> getSqlfilenameList4Ec(String serverId) {
        List<String> list = this.sqlFileLogInfoMapper.getSqlfilenameListInEc(serverId);
        // Null or empty mapper results become a new empty list, so callers can iterate without a
        // null check. getList4Ec and getList4Em do not do this and return the mapper result as is.
        if (Util.isEmpty(list)) {
            return new ArrayList<String>();
        }
        return list;
    }

    @Override
    public List<String> getSqlfilenameListInCommondb() {
        List<String> list = this.sqlFileLogInfoMapper.getSqlfilenameListInCommondb();
        if (Util.isEmpty(list)) {
            return new ArrayList<String>();
        }
        return list;
    }

    @Override
    public List<SqlFileLogInfo> getList4Em(String serverId) {
        return this.sqlFileLogInfoMapper.getListInEm(serverId);
    }

    @Override
    public List<SqlFileLogInfo> getList4Em(String serverId, String destLocation) {
        return this.sqlFileLogInfoMapper.getListInEm(serverId, destLocation);
    }

    @Override
    public List<String> getInstallSqlfilenameList4Em(String dbname, String destLocation) {
        // Full log records are fetched here, and only their file names are kept below.
        List<SqlFileLogInfo> list = this.sqlFileLogInfoMapper.getInstallSqlList4Em(dbname, destLocation);
        if (Util.isEmpty(list)) {
            return new ArrayList<String>();
        }
        // The names keep the mapper's row order. Duplicates are not removed, so a file logged
        // twice appears twice.
        return list.stream().map(SqlFileLogInfo::getSqlFileName).collect(Collectors.toList());
    }

    @Override
    public List<String> getExecutedSqlList4Em(String dbname, String destLocation) {
        List<SqlFileLogInfo> list = this.sqlFileLogInfoMapper.getExecutedSqlList4Em(dbname, destLocation);
        if (Util.isEmpty(list)) {
            return new ArrayList<String>();
        }
        return list.stream().map(SqlFileLogInfo::getSqlFileName).collect(Collectors.toList());
    }

    @Override
    public boolean existInEm(String serverId, String sqlfilename, String destLocation) {
        // Like existInEc, but the Em lookup also keys on destLocation. The same server and file at
        // a different location count as absent.
        return !Util.isEmpty(this.sqlFileLogInfoMapper.queryInEm(serverId, sqlfilename, destLocation));
    }

    @Override
    public boolean addOne2Ec(SqlFileLogInfo sqlFileLogInfo) {
        return this.sqlFileLogInfoMapper.addOne2Ec(sqlFileLogInfo);
    }

    /**
     * The caller supplies the connection and, by the method's name, remains responsible for
     * closing it. This lets the insert share the caller's connection with other statements.
     */
    @Override
    public boolean addOne2EcButDontCloseConn(Connection conn, SqlFileLogInfo sqlFileLogInfo) {
        return this.sqlFileLogInfoMapper.addOne2EcButDontCloseConn(conn, sqlFileLogInfo);
    }

    @Override
    public void batchAdd2Ec(List<SqlFileLogInfo> sqlFileLogInfos) {
        this.sqlFileLogInfoMapper.batchAdd2Ec(sqlFileLogInfos);
    }

    @Override
    public void addOne2Commondb(SqlFileLogInfo sqlFileLogInfo) {
        this.sqlFileLogInfoMapper.addOne2Commondb(sqlFileLogInfo);
    }

    @Override
    public boolean batchAdd2Commondb(List<SqlFileLogInfo> sqlFileLogInfos) {
        return this.sqlFileLogInfoMapper.batchAdd2Commondb(sqlFileLogInfos);
    }

    /**
     * Batch variant that runs on the caller's connection. The mapper's boolean reports the
     * outcome, while batchAdd2Ec and batchAdd2Em return nothing.
     */
    @Override
    public boolean batchAdd2CommondbButDontCloseConn(Connection conn, List<SqlFileLogInfo> sqlFileLogInfos) {
        return this.sqlFileLogInfoMapper.batchAdd2CommondbButDontCloseConn(conn, sqlFileLogInfos);
    }

    @Override
    public void addOne2Em(SqlFileLogInfo sqlFileLogInfo) {
        this.sqlFileLogInfoMapper.addOne2Em(sqlFileLogInfo);
    }

    @Override
    public void batchAdd2Em(List<SqlFileLogInfo> sqlFileLogInfos) {
        this.sqlFileLogInfoMapper.batchAdd2Em(sqlFileLogInfos);
    }
}
