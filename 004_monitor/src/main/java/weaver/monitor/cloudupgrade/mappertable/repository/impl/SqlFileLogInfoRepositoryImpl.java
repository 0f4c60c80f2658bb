/*
 * Converts between SqlFileLogInfo entities and the SqlFileLogInfoDo objects used by
 * SqlFileLogInfoMapper, which does all the database work. Reads fetch a Do list from the mapper
 * and turn each element into an entity with buildEntity. Writes turn the entity into a Do with
 * buildDo and hand it to the matching add method on the mapper. Both converters handle the same
 * six fields: server id, server name, SQL file name, exec time, expend time and dest location.
 */
package weaver.monitor.cloudupgrade.mappertable.repository.impl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import weaver.monitor.cloudupgrade.mappertable.entity.SqlFileLogInfo;
import weaver.monitor.cloudupgrade.mappertable.entity.SqlFileLogInfoDo;
import weaver.monitor.cloudupgrade.mappertable.mapper.SqlFileLogInfoMapper;
import weaver.monitor.cloudupgrade.mappertable.repository.SqlFileLogInfoRepository;

@Component
public class SqlFileLogInfoRepositoryImpl implements SqlFileLogInfoRepository {
    /**
     * Built with new rather than injected, so every instance of this class has its own mapper.
     */
    SqlFileLogInfoMapper sqlFileLogInfoMapper = new SqlFileLogInfoMapper();

    @Override
    public List<SqlFileLogInfo> getList4Ec(String serverId, String sqlfilename) {
        // An empty mapper list gives an empty result; a null one would throw NullPointerException
        // in the loop.
        List<SqlFileLogInfoDo> sqlFileLogInfoDoList = sqlFileLogInfoMapper.getListInEC(serverId, sqlfilename);
        List<SqlFileLogInfo> list = new ArrayList<SqlFileLogInfo>();
        for (SqlFileLogInfoDo d : sqlFileLogInfoDoList) {
            list.add(buildEntity(d));
        }
        return list;
    }

    @Override
    public List<SqlFileLogInfo> getList4Em(String serverId, String sqlfilename) {
        List<SqlFileLogInfoDo> sqlFileLogInfoDoList = sqlFileLogInfoMapper.getListInEM(serverId, sqlfilename);
        List<SqlFileLogInfo> list = new ArrayList<SqlFileLogInfo>();
        for (SqlFileLogInfoDo d : sqlFileLogInfoDoList) {
            list.add(buildEntity(d));
        }
        return list;
    }

    @Override
    public List<SqlFileLogInfo> getList4Em(String serverId, String sqlfilename, String destLocation) {
        // Same conversion as the two-argument overload; destLocation is only passed on to the
        // mapper.
        List<SqlFileLogInfoDo> sqlFileLogInfoDoList = sqlFileLogInfoMapper.getListInEM(serverId, sqlfilename, destLocation);
        List<SqlFileLogInfo> list = new ArrayList<SqlFileLogInfo>();
        for (SqlFileLogInfoDo d : sqlFileLogInfoDoList) {
            list.add(buildEntity(d));
        }
        return list;
    }

    @Override
    public void addOne2Ec(SqlFileLogInfo sqlFileLogInfo) {
        // Write path: copy into a Do first, then delegate; the three add methods differ only in
        // which mapper method they call.
        SqlFileLogInfoDo d = buildDo(sqlFileLogInfo);
        sqlFileLogInfoMapper.addOne2Ec(d);
    }

    @Override
    public void addOne2Commondb(SqlFileLogInfo sqlFileLogInfo) {
        SqlFileLogInfoDo d = buildDo(sqlFileLogInfo);
        sqlFileLogInfoMapper.addOne2Commondb(d);
    }

    @Override
    public void addOne2Em(SqlFileLogInfo sqlFileLogInfo) {
        SqlFileLogInfoDo d = buildDo(sqlFileLogInfo);
        sqlFileLogInfoMapper.addOne2Em(d);
    }

    /**
     * A null argument throws NullPointerException on the first getter; no other checks are made.
     */
    public SqlFileLogInfoDo buildDo(SqlFileLogInfo sqlFileLogInfo) {
        SqlFileLogInfoDo sqlFileLogInfoDo = new SqlFileLogInfoDo();
        sqlFileLogInfoDo.setServerId(sqlFileLogInfo.getServerId());
        sqlFileLogInfoDo.setSqlFileName(sqlFileLogInfo.getSqlFileName());
        sqlFileLogInfoDo.setServerName(sqlFileLogInfo.getServerName());
        sqlFileLogInfoDo.setExpendTime(sqlFileLogInfo.getExpendTime());
        sqlFileLogInfoDo.setExecTime(sqlFileLogInfo.getExecTime());
        sqlFileLogInfoDo.setDestLocation(sqlFileLogInfo.getDestLocation());
        return sqlFileLogInfoDo;
    }

    /**
     * Uses the entity's builder and sets the same six fields that buildDo copies, in the other
     * direction.
     */
    public SqlFileLogInfo buildEntity(SqlFileLogInfoDo d) {
        return SqlFileLogInfo.Builder()
                .serverId(d.getServerId())
                .serverName(d.getServerName())
                .sqlFileName(d.getSqlFileName())
                .execTime(d.getExecTime())
                .expendTime(d.getExpendTime())
                .destLocation(d.getDestLocation())
                .build();
    }
}
