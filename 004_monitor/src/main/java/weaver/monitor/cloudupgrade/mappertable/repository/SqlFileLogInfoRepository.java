/*
 * Contract for reading SQL file log entries by server id and file name from the Ec and Em sides,
 * and for adding one entry to the Ec side, the Em side or the common database.
 */
package weaver.monitor.cloudupgrade.mappertable.repository;

import java.util.List;

import weaver.monitor.cloudupgrade.mappertable.entity.SqlFileLogInfo;

public interface SqlFileLogInfoRepository {
    List<SqlFileLogInfo> getList4Ec(String serverId, String sqlfilename);

    void addOne2Ec(SqlFileLogInfo sqlFileLogInfo);

    void addOne2Commondb(SqlFileLogInfo sqlFileLogInfo);

    List<SqlFileLogInfo> getList4Em(String serverid, String sqlfilename);

    List<SqlFileLogInfo> getList4Em(String serverId, String sqlfilename, String destLocation);

    void addOne2Em(SqlFileLogInfo sqlFileLogInfo);
}
