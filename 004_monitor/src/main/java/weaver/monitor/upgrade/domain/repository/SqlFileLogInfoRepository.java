/*
 * Declares storage of SQL file execution logs in three stores, EM, EC and commondb, with existence
 * checks, list queries and single or batch inserts for each store. EM queries key on server id and
 * package code, while EC queries key on process id or server name.
 */
package weaver.monitor.upgrade.domain.repository;

import java.sql.Connection;
import java.util.List;

import weaver.monitor.upgrade.domain.SqlFileLogInfo;

public interface SqlFileLogInfoRepository {
    boolean existInEm(String serverId, String sqlfileid, String pgcode);
    List<SqlFileLogInfo> getList4Em(String serverId, String pgcode);
    List<String> getInstallSqlfilenameList4Em(String serverId, String pgcode);
    List<String> getExecutedSqlList4Em(String serverId, String pgcode);
    List<SqlFileLogInfo> getList4Em(String sqlfilename);

    void addOne2Em(SqlFileLogInfo sqlFileLogInfo);
    void batchAdd2Em(List<SqlFileLogInfo> sqlFileLogInfos);
    boolean existInEc(String processId, String sqlfileid);
    List<SqlFileLogInfo> getList4Ec(String processId);

    List<String> getSqlfilenameList4Ec(String serverName);
    List<String> getSqlfilenameListInCommondb();

    boolean addOne2Ec(SqlFileLogInfo sqlFileLogInfo);
    /**
     * Takes a caller-supplied Connection, unlike addOne2Ec, so several writes can share one
     * connection; batchAdd2CommondbButDontCloseConn does the same for batches.
     */
    boolean addOne2EcButDontCloseConn(Connection connection, SqlFileLogInfo sqlFileLogInfo);
    void batchAdd2Ec(List<SqlFileLogInfo> sqlFileLogInfos);
    void addOne2Commondb(SqlFileLogInfo sqlFileLogInfo);
    boolean batchAdd2Commondb(List<SqlFileLogInfo> sqlFileLogInfos);
    boolean batchAdd2CommondbButDontCloseConn(Connection connection, List<SqlFileLogInfo> sqlFileLogInfos);

}
