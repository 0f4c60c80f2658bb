/*
 * Reads and writes execution records of SQL script files in the UP_SQLFILELOGINFO table, which it
 * can reach in three places: a per-server "Ec" database through UpDBUtils.executeSqlNew keyed by
 * server id, a "Commondb" database through UpDBUtils.executeCommondbSql, and an "Em" database
 * through a Spring JdbcTemplate. Queries keep only rows with deleted=0, and rollback marks rows
 * with deleted=1 instead of removing them. Em reads go through one shared RowMapper, while Ec and
 * Commondb reads copy each column by hand in a loop. The static sqlmap keeps the table's create,
 * alter and index statements for each database type.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.domain.SqlFileLogInfo;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**
 * Spring component whose parent UpBaseMapper supplies getDbNameByServerId, which most Ec and Em
 * reads need to succeed, and generateId, which every insert calls once per row.
 */
@Component
public class SqlFileLogInfoMapper extends UpBaseMapper {

    /**
     * Looked up from SpringContextUtil when the instance is built, not injected by Spring, so the
     * application context must already be up at that point; every Em method runs through this
     * template.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static Logger logger = LogManager.getLogger(SqlFileLogInfoMapper.class);
    /**
     * Every statement here adds this name to its SQL text, including the DDL in sqlmap and the
     * index names built from it.
     */
    public static String tableName = "UP_SQLFILELOGINFO";

    /**
     * Returns every row that has not been deleted from the Ec database of the given server. The
     * list is empty if no database name is found for that server.
     */
    public List<SqlFileLogInfo> getListInEc(String serverId) {
        UpDBUtils rs = new UpDBUtils();
        List<SqlFileLogInfo> list = new ArrayList<>();
        String dbname = getDbNameByServerId(serverId);
        // This checks that a database name exists for the server, but the query itself does not
        // filter on db_name.
        if (Util.isBlank(dbname)) return list;
        String sql = "select * from " + tableName + " where deleted=0 ";
        rs.executeSqlNew(serverId, sql, true);
        while (rs.next()) {
            // Each entry takes the serverId that was passed in, not a value read from the row, and
            // task_id is not read at all.
            SqlFileLogInfo d = new SqlFileLogInfo(serverId);
            d.setId(rs.getString("id"));
            d.setMergeServiceName(rs.getString("merge_service_name"));
            d.setSqlFileName(rs.getString("sqlfilename"));
            d.setPgcode(rs.getString("pgcode"));
            d.setDbName(rs.getString("db_name"));
            // The column is read as text and parsed, so a NULL or non-numeric expendtime throws
            // NumberFormatException and the caller gets no list at all.
            d.setExpendTime(Long.parseLong(rs.getString("expendtime")));
            d.setExecTime(rs.getString("exectime"));
            list.add(d);
        }
        return list;
    }

    /**
     * Same row filter as getListInEc, but it returns only the script file names. Names are not
     * made unique, so a script logged twice appears twice.
     */
    public List<String> getSqlfilenameListInEc(String serverId) {
        UpDBUtils rs = new UpDBUtils();
        List<String> list = new ArrayList<>();
        String dbname = getDbNameByServerId(serverId);
        if (Util.isBlank(dbname)) return list;
        String sql = "select sqlfilename from " + tableName + " where deleted=0 ";
        rs.executeSqlNew(serverId, sql, true);
        while (rs.next()) {
            list.add(rs.getString("sqlfilename"));
        }
        return list;
    }

    /**
     * Commondb version of getSqlfilenameListInEc; it needs no server id and does no database-name
     * check.
     */
    public List<String> getSqlfilenameListInCommondb() {
        UpDBUtils rs = new UpDBUtils();
        List<String> list = new ArrayList<>();
        String sql = "select sqlfilename from " + tableName + " where deleted=0 ";
        rs.executeCommondbSql(sql, true);
        while (rs.next()) {
            list.add(rs.getString("sqlfilename"));
        }
        return list;
    }

    /**
     * Ec rows for one script file name; the name is passed as a bind parameter, not joined into
     * the SQL.
     */
    public List<SqlFileLogInfo> queryInEc(String serverId, String filename) {
        UpDBUtils rs = new UpDBUtils();
        List<SqlFileLogInfo> list = new ArrayList<>();
        String dbname = getDbNameByServerId(serverId);
        if (Util.isBlank(dbname)) return list;
        String sql = "select * from " + tableName + " where deleted=0 and   sqlfilename =? ";
        rs.executeSqlNew(serverId, sql, true, filename);
        while (rs.next()) {
            SqlFileLogInfo d = new SqlFileLogInfo(serverId);
            d.setId(rs.getString("id"));
            d.setMergeServiceName(rs.getString("merge_service_name"));
            d.setSqlFileName(rs.getString("sqlfilename"));
            d.setPgcode(rs.getString("pgcode"));
            d.setDbName(rs.getString("db_name"));
            d.setExpendTime(Long.parseLong(rs.getString("expendtime")));
            d.setExecTime(rs.getString("exectime"));
            list.add(d);
        }
        return list;
    }

    /**
     * Returns the non-deleted row with the highest id, skipping rows whose task_id is in
     * excludeTaskIds. Because id is the primary key in every DDL below, the list holds at most one
     * entry, or none when no row matches.
     */
    public List<SqlFileLogInfo> queryLastOneInEc(String serverId, List<String> excludeTaskIds) {
        UpDBUtils rs = new UpDBUtils();
        List<SqlFileLogInfo> list = new ArrayList<>();

        String sql = "";
        Object[] params = new Object[0];
        if (Util.isEmpty(excludeTaskIds)) {
            // With no exclusions, only the max(id) subquery picks the row.
            sql = "select * from " + tableName + " us  where deleted =0 and id=( select max(id) from up_sqlfileloginfo where deleted=0)";
        } else {
            // one bind placeholder per excluded task id
            String excludeTaskIdsStr = excludeTaskIds.stream().map(id -> "?").collect(Collectors.joining(","));
            // Example: excludeTaskIds ["t1","t2"] gives "not in (?,?)", and params becomes
            // {"t1","t2"}. The placeholders and the array come from the same list, so their counts
            // always match.
            sql = "select * from " + tableName + " us  where deleted =0 and id=( select max(id) from up_sqlfileloginfo where deleted=0 and task_id not in (" + excludeTaskIdsStr + ") )";
            params = excludeTaskIds.toArray();
        }
        boolean execSuccess = rs.executeSqlNew(serverId, sql, true, params);
        // Unlike the other Ec readers, this one tells a failed execution (null) apart from "no
        // row" (empty list), so callers must check for null.
        if (!execSuccess) {
            return null;
        }
        while (rs.next()) {
            SqlFileLogInfo d = new SqlFileLogInfo(serverId);
            d.setId(rs.getString("id"));
            d.setMergeServiceName(rs.getString("merge_service_name"));
            d.setSqlFileName(rs.getString("sqlfilename"));
            d.setPgcode(rs.getString("pgcode"));
            d.setDbName(rs.getString("db_name"));
            d.setExpendTime(Long.parseLong(rs.getString("expendtime")));
            d.setExecTime(rs.getString("exectime"));
            list.add(d);
        }
        return list;
    }

    /**
     * Commondb version of queryLastOneInEc. The result of execution is not checked, so a failed
     * query and an empty table both give an empty list.
     */
    public List<SqlFileLogInfo> queryLastOneInCommondb(List<String> excludeTaskIds) {
        UpDBUtils rs = new UpDBUtils();
        List<SqlFileLogInfo> list = new ArrayList<>();

        String sql = "";
        Object[] params = new Object[0];
        if (Util.isEmpty(excludeTaskIds)) {
            sql = "select * from " + tableName + " us  where deleted =0 and id=( select max(id) from up_sqlfileloginfo where deleted=0)";
        } else {
            // one bind placeholder per excluded task id
            String excludeTaskIdsStr = excludeTaskIds.stream().map(id -> "?").collect(Collectors.joining(","));
            sql = "select * from " + tableName + " us  where deleted =0 and id=( select max(id) from up_sqlfileloginfo where deleted=0 and task_id not in (" + excludeTaskIdsStr + ") )";
            params = excludeTaskIds.toArray();
        }
        rs.executeCommondbSql(sql, true, params);
        while (rs.next()) {
            // Entries read from Commondb are built with an empty server id, because server_id is
            // not read here.
            SqlFileLogInfo d = new SqlFileLogInfo("");
            d.setId(rs.getString("id"));
            d.setMergeServiceName(rs.getString("merge_service_name"));
            d.setSqlFileName(rs.getString("sqlfilename"));
            d.setPgcode(rs.getString("pgcode"));
            d.setDbName(rs.getString("db_name"));
            d.setExpendTime(Long.parseLong(rs.getString("expendtime")));
            d.setExecTime(rs.getString("exectime"));
            list.add(d);
        }
        return list;
    }

    /**
     * Counts rows in the server's Ec database. With exclusions it also keeps only non-deleted rows
     * whose task_id is outside the list, using one placeholder per id as in queryLastOneInEc.
     */
    public int countAllInEc(String serverId, List<String> excludeTaskIds) {
        UpDBUtils rs = new UpDBUtils();
        String sql = "";
        Object[] params = new Object[0];
        if (Util.isEmpty(excludeTaskIds)) {
            sql = "select count(1) as countNum from " + tableName;
        } else {
            // one bind placeholder per excluded task id
            String excludeTaskIdsStr = excludeTaskIds.stream().map(id -> "?").collect(Collectors.joining(","));
            sql = "select count(1) as countNum from " + tableName + " where deleted=0 and task_id not in (" + excludeTaskIdsStr + ")";
            params = excludeTaskIds.toArray();
        }
        rs.executeSqlNew(serverId, sql, true, params);
        // count(1) always returns one row when the query succeeds, so 0 is returned when execution
        // fails or yields nothing.
        if (rs.next()) {
            return rs.getInt("countNum");
        }
        return 0;
    }

    /**
     * Commondb version of countAllInEc with the same SQL and placeholder building.
     */
    public int countAllInCommondb(List<String> excludeTaskIds) {
        UpDBUtils rs = new UpDBUtils();
        String sql = "";
        Object[] params = new Object[0];
        if (Util.isEmpty(excludeTaskIds)) {
            sql = "select count(1) as countNum from " + tableName;
        } else {
            // one bind placeholder per excluded task id
            String excludeTaskIdsStr = excludeTaskIds.stream().map(id -> "?").collect(Collectors.joining(","));
            sql = "select count(1) as countNum from " + tableName + " where deleted=0 and task_id not in (" + excludeTaskIdsStr + ")";
            params = excludeTaskIds.toArray();
        }
        rs.executeCommondbSql(sql, true, params);
        if (rs.next()) {
            return rs.getInt("countNum");
        }
        return 0;
    }

    /**
     * Passes a null destination, which takes the branch in the two-argument overload that has no
     * dest_location filter.
     */
    public List<SqlFileLogInfo> getListInEm(String serverId) {
        return getListInEm(serverId, null);
    }

    /**
     * Em rows for one script file in the database mapped to the server, narrowed to one
     * dest_location when one is given. The list is empty if no database name is found.
     */
    public List<SqlFileLogInfo> queryInEm(String serverId, String sqlfilename, String dest_location) {
        String dbname = getDbNameByServerId(serverId);
        if (Util.isBlank(dbname)) return new ArrayList<>();
        List<SqlFileLogInfo> doList = null;
        // A blank destination drops the dest_location condition, so records for every destination
        // are returned.
        if (!Util.isBlank(dest_location)) {
            String sql = "select * from " + tableName + " where deleted=0 and  sqlfilename =? and db_name=? and dest_location=? ";
            doList = jdbcTemplate.query(sql, new Object[]{sqlfilename, dbname, dest_location}, upSqlFileLogInfoBeanRemoteRowMapper);
        } else {
            String sql = "select * from " + tableName + " where deleted=0 and  sqlfilename =? and db_name=?  ";
            doList = jdbcTemplate.query(sql, new Object[]{sqlfilename, dbname}, upSqlFileLogInfoBeanRemoteRowMapper);
        }
        return doList;
    }

    /**
     * All non-deleted Em rows for the server's database, optionally limited to one dest_location.
     */
    public List<SqlFileLogInfo> getListInEm(String serverId, String dest_location) {
        String dbname = getDbNameByServerId(serverId);
        if (Util.isBlank(dbname)) return new ArrayList<>();
        List<SqlFileLogInfo> doList = null;
        if (!Util.isBlank(dest_location)) {
            String sql = "select * from " + tableName + " where  deleted=0 and db_name=? and dest_location=? ";
            doList = jdbcTemplate.query(sql, new Object[]{dbname, dest_location}, upSqlFileLogInfoBeanRemoteRowMapper);
        } else {
            String sql = "select * from " + tableName + " where  deleted=0 and db_name=?  ";
            doList = jdbcTemplate.query(sql, new Object[]{dbname}, upSqlFileLogInfoBeanRemoteRowMapper);
        }
        return doList;
    }

    /**
     * Takes a database name directly, not a server id, and returns Em rows that have no task id
     * (NULL or empty text), optionally limited to one destination.
     */
    public List<SqlFileLogInfo> getInstallSqlList4Em(String dbname, String dest_location) {
        if (Util.isBlank(dbname)) return new ArrayList<>();
        List<SqlFileLogInfo> doList = null;
        if (!Util.isBlank(dest_location)) {
            // Both forms of "no task id" are tested because some rows may hold NULL and others an
            // empty string.
            String sql = "select * from " + tableName + " where deleted=0 and   db_name=? and dest_location=? and  (task_id is null or task_id='')";
            doList = jdbcTemplate.query(sql, new Object[]{dbname, dest_location}, upSqlFileLogInfoBeanRemoteRowMapper);
        } else {
            String sql = "select * from " + tableName + " where  deleted=0 and  db_name=?  and  (task_id is null or task_id='') ";
            doList = jdbcTemplate.query(sql, new Object[]{dbname}, upSqlFileLogInfoBeanRemoteRowMapper);
        }
        return doList;
    }

    /**
     * Distinct database names that have at least one non-deleted row without a task id. It is the
     * counterpart of getInstallSqlList4Em across all databases.
     */
    public List<String> getAllInstallDbList4Em() {
        String sql = "select distinct db_name from " + tableName + " where deleted=0 and  (task_id is null or task_id='') ";
        return jdbcTemplate.queryForList(sql, String.class);
    }

    /**
     * Em rows for a database that do carry a task id; this is the complement of
     * getInstallSqlList4Em for the same database and destination.
     */
    public List<SqlFileLogInfo> getExecutedSqlList4Em(String dbname, String dest_location) {
        if (Util.isBlank(dbname)) return new ArrayList<>();
        List<SqlFileLogInfo> doList = null;
        if (!Util.isBlank(dest_location)) {
            String sql = "select * from " + tableName + " where deleted=0 and  db_name=? and dest_location=? and  task_id is not null ";
            doList = jdbcTemplate.query(sql, new Object[]{dbname, dest_location}, upSqlFileLogInfoBeanRemoteRowMapper);
        } else {
            String sql = "select * from " + tableName + " where  deleted=0 and  db_name=?  and  task_id is not null ";
            doList = jdbcTemplate.query(sql, new Object[]{dbname}, upSqlFileLogInfoBeanRemoteRowMapper);
        }
        // "task_id is not null" in SQL still keeps rows where task_id is an empty string, so those
        // are removed here. The null check is needed because the row mapper returns null for a row
        // it could not map.
        doList.removeIf(d -> d != null && "".equals(d.getTaskId()));
        return doList;
    }

    /**
     * Shared by every Em read. Unlike the Ec readers, it takes the server id and task id from the
     * row itself.
     */
    private RowMapper<SqlFileLogInfo> upSqlFileLogInfoBeanRemoteRowMapper = (rs, rowNum) -> {
        try {
            String serverId = rs.getString("server_id");
            SqlFileLogInfo d = new SqlFileLogInfo(serverId);
            d.setId(rs.getString("id"));
            d.setTaskId(rs.getString("task_id"));
            d.setMergeServiceName(rs.getString("merge_service_name"));
            d.setSqlFileName(rs.getString("sqlfilename"));
            d.setPgcode(rs.getString("pgcode"));
            d.setDbName(rs.getString("db_name"));
            // getLong returns 0 for SQL NULL, so a missing expendtime becomes 0 here instead of
            // throwing as it does in the Ec readers.
            d.setExpendTime(Long.parseLong(String.valueOf(rs.getLong("expendtime"))));
            // String.valueOf turns a NULL exectime into the four-letter text "null", not a Java
            // null.
            d.setExecTime(String.valueOf(rs.getString("exectime")));
            return d;
        } catch (Exception e) {
            logger.error("SqlFileLogInfoMapper row mapper error", e);
        }
        return null;
    };

    /**
     * Maps a database type key to an ordered list: create table, add deleted, add pgcode, an index
     * on sqlfilename, an index on db_name. The alters and indexes use the same column names and
     * index names as the create statement.
     */
    public static Map<String, List<String>> sqlmap = new HashMap<>();

    static {
        // Only the mysql variant carries column comments; id is decimal(20,0) and exectime is
        // datetime.
        sqlmap.put("mysql", Arrays.asList("CREATE TABLE " + tableName + "(id  decimal(20,0) primary key  comment 'ID', server_id varchar(64)  comment '服务id', task_id varchar(64)  comment '任务id', pgcode VARCHAR(64) comment '补丁包码', merge_service_name varchar(200) comment '合体服务名（ecology下一级目录）例如:weaver-allinone-base', db_name varchar(100) not null  comment 'dbname', sqlfilename varchar(300) not null comment '脚本文件名', expendtime int comment '脚本执行耗时', exectime datetime   comment '执行时间戳', dest_location varchar(20) default 'EC' comment 'sql脚本执行到的目标位置：EC，EM,安装时用EC默认值即可', deleted  int  default 0)"
                , " alter table " + tableName + " add deleted  int  default 0 "
                , " alter table " + tableName + " add pgcode VARCHAR(64) "
                , " create INDEX " + tableName + "_index_sqlfilename ON " + tableName + "(sqlfilename)"
                , " create INDEX " + tableName + "_index_db_name ON " + tableName + "(db_name)"
        ));
        // The h2 and ob keys get their own mutable copies of the mysql list; the lists built with
        // Arrays.asList are fixed-size.
        sqlmap.put("h2", new ArrayList<String>(sqlmap.get("mysql")));
        sqlmap.put("ob", new ArrayList<String>(sqlmap.get("mysql")));
        // Same columns as mysql without comments, with id as bigint.
        sqlmap.put("sqlserver", Arrays.asList("CREATE TABLE " + tableName + "(id  bigint primary key , server_id varchar(64) , task_id varchar(64) , pgcode VARCHAR(64) , merge_service_name varchar(200) , db_name varchar(100) not null , sqlfilename varchar(300) not null , expendtime int , exectime datetime , dest_location varchar(20) default 'EC', deleted  int  default 0)"
                , " alter table " + tableName + " add deleted  int  default 0 "
                , " alter table " + tableName + " add pgcode VARCHAR(64) "
                , "create INDEX " + tableName + "_index_sqlfilename ON " + tableName + "(sqlfilename)"
                , "create INDEX " + tableName + "_index_db_name ON " + tableName + "(db_name)"
        ));
        // Oracle variant uses number and varchar2, and stores exectime as varchar2(30) rather than
        // a date type.
        sqlmap.put("oracle", Arrays.asList("CREATE TABLE " + tableName + "(id number primary key , server_id varchar2(64) , task_id varchar2(64) , pgcode VARCHAR2(64) , merge_service_name varchar2(200) , db_name varchar2(100) not null , sqlfilename varchar2(300) not null , expendtime int , exectime varchar2(30) , dest_location varchar2(20) default 'EC', deleted  int  default 0 )"
                , " alter table " + tableName + " add deleted  int  default 0 "
                , " alter table " + tableName + " add pgcode VARCHAR2(64) "
                , " CREATE INDEX " + tableName + "_index_sqlfilename ON " + tableName + "(sqlfilename)"
                , " CREATE INDEX " + tableName + "_index_db_name ON " + tableName + "(db_name)"
        ));
        sqlmap.put("oboracle", new ArrayList<String>(sqlmap.get("oracle")));
        sqlmap.put("dm", Arrays.asList("CREATE TABLE " + tableName + "(id number primary key , server_id varchar(64) , task_id varchar(64) , pgcode VARCHAR(64) , merge_service_name varchar(200) , db_name varchar(100) not null , sqlfilename varchar(300) not null , expendtime int , exectime date  , dest_location varchar(20) default 'EC', deleted  int  default 0  )"
                , " alter table " + tableName + " add deleted  int  default 0 "
                , " alter table " + tableName + " add pgcode VARCHAR(64) "
                , " CREATE INDEX " + tableName + "_index_sqlfilename ON " + tableName + "(sqlfilename)"
                , " CREATE INDEX " + tableName + "_index_db_name ON " + tableName + "(db_name)"
        ));
        sqlmap.put("st", new ArrayList<String>(sqlmap.get("dm")));
        // exectime is a timestamp here; the og and ogoracle keys both copy this list.
        sqlmap.put("pg", Arrays.asList("CREATE TABLE " + tableName + "(id  bigint primary key , server_id varchar(64) , task_id varchar(64) , pgcode VARCHAR(64) , merge_service_name varchar(200) , db_name varchar(100) not null , sqlfilename varchar(300) not null , expendtime int , exectime timestamp  , dest_location varchar(20) default 'EC' ,deleted  int  default 0 )"
                , " alter table " + tableName + " add deleted  int  default 0 "
                , " alter table " + tableName + " add pgcode VARCHAR(64) "
                , " CREATE INDEX " + tableName + "_index_sqlfilename ON " + tableName + "(sqlfilename)"
                , " CREATE INDEX " + tableName + "_index_db_name ON " + tableName + "(db_name)"
        ));
        sqlmap.put("og", new ArrayList<String>(sqlmap.get("pg")));
        sqlmap.put("ogoracle", new ArrayList<String>(sqlmap.get("pg")));
    }

    /**
     * Inserts one Em row with a new id. Nothing is written when dbName is blank. pgcode is not
     * inserted, and deleted takes the column default of 0 from the DDL, so the row shows up in
     * every deleted=0 query.
     */
    public void addOne2Em(SqlFileLogInfo d) {
        if (Util.isBlank(d.getDbName())) return;
        String sql = "insert into " + tableName + "(id,server_id,task_id,merge_service_name,sqlfilename,db_name,expendtime,exectime,dest_location) values (?,?,?,?,?,?,?,?,?) ";
        // The nine values follow the column list order exactly, so changing one means changing the
        // other.
        jdbcTemplate.update(sql, generateId(), d.getServerId(), d.getTaskId(), d.getMergeServiceName(), d.getSqlFileName(), d.getDbName(), d.getExpendTime(), d.getExecTime(), Util.null2String(d.getDestLocation()));
    }

    /**
     * Batch form of addOne2Em. An empty or null list does nothing, and unlike the single insert it
     * does not skip entries with a blank dbName.
     */
    public void batchAdd2Em(List<SqlFileLogInfo> sqlFileLogInfos) {
        if (Util.isEmpty(sqlFileLogInfos)) return;
        String sql = "insert into " + tableName + "(id,server_id,task_id,merge_service_name,sqlfilename,db_name,expendtime,exectime,dest_location) values (?,?,?,?,?,?,?,?,?) ";
        List<Object[]> batchArgs = new ArrayList<>();
        // generateId is called once per element, so each row in the batch gets its own id.
        for (SqlFileLogInfo d : sqlFileLogInfos)
            batchArgs.add(new Object[]{generateId(), d.getServerId(), d.getTaskId(), d.getMergeServiceName(), d.getSqlFileName(), d.getDbName(), d.getExpendTime(), d.getExecTime(), Util.null2String(d.getDestLocation())});
        jdbcTemplate.batchUpdate(sql, batchArgs);
    }

    /**
     * Ec insert into the database of the record's own server; it returns false for a blank dbName,
     * otherwise the result of UpDBUtils.
     */
    public boolean addOne2Ec(SqlFileLogInfo d) {
        if (Util.isBlank(d.getDbName())) return false;
        UpDBUtils rs = new UpDBUtils();
        String sql = "insert into " + tableName + "(id,server_id,task_id,merge_service_name,sqlfilename,db_name,expendtime,exectime,dest_location) values (?,?,?,?,?,?,?,?,?)";
        return rs.executeSqlNew(d.getServerId(), sql, false, generateId(), d.getServerId(), d.getTaskId(), d.getMergeServiceName(), d.getSqlFileName(), d.getDbName(), d.getExpendTime(), d.getExecTime(), Util.null2String(d.getDestLocation()));
    }

    /**
     * Same insert as addOne2Ec, but run on a Connection the caller supplies and still owns. This
     * lets the caller group it with other statements on that connection and close it afterwards.
     */
    public boolean addOne2EcButDontCloseConn(Connection conn, SqlFileLogInfo d) {
        if (Util.isBlank(d.getDbName())) return false;
        UpDBUtils rs = new UpDBUtils();
        String sql = "insert into " + tableName + "(id,server_id,task_id,merge_service_name,sqlfilename,db_name,expendtime,exectime,dest_location) values (?,?,?,?,?,?,?,?,?)";
        return rs.executeButDontCloseConn(conn, sql, false, generateId(), d.getServerId(), d.getTaskId(), d.getMergeServiceName(), d.getSqlFileName(), d.getDbName(), d.getExpendTime(), d.getExecTime(), Util.null2String(d.getDestLocation()));
    }

    /**
     * All rows are sent to the Ec database of the first element's server, so every element should
     * belong to the same server. The execution result is discarded.
     */
    public void batchAdd2Ec(List<SqlFileLogInfo> sqlFileLogInfos) {
        if (Util.isEmpty(sqlFileLogInfos)) return;
        UpDBUtils rs = new UpDBUtils();

        String sql = "insert into " + tableName + "(id,server_id,task_id,merge_service_name,sqlfilename,db_name,expendtime,exectime,dest_location) values (?,?,?,?,?,?,?,?,?)";
        List<Object[]> batchArgs = new ArrayList<>();
        for (SqlFileLogInfo d : sqlFileLogInfos) {
            batchArgs.add(new Object[]{generateId(), d.getServerId(), d.getTaskId(), d.getMergeServiceName(), d.getSqlFileName(), d.getDbName(), d.getExpendTime(), d.getExecTime(), Util.null2String(d.getDestLocation())});
        }

        rs.executeSqlNew(sqlFileLogInfos.get(0).getServerId(), sql, false, batchArgs);
    }

    /**
     * Commondb single insert; blank dbName is skipped, and the result of execution is not
     * returned.
     */
    public void addOne2Commondb(SqlFileLogInfo d) {
        if (Util.isBlank(d.getDbName())) return;
        UpDBUtils rs = new UpDBUtils();
        String sql = "insert into " + tableName + "(id,server_id,task_id,merge_service_name,sqlfilename,db_name,expendtime,exectime,dest_location) values (?,?,?,?,?,?,?,?,?)";
        rs.executeCommondbSql(sql, false, generateId(), d.getServerId(), d.getTaskId(), d.getMergeServiceName(), d.getSqlFileName(), d.getDbName(), d.getExpendTime(), d.getExecTime(), Util.null2String(d.getDestLocation()));
    }

    /**
     * Batch insert into Commondb with one generated id per row. It returns false for an empty
     * list, otherwise the result of batchExecuteCommondbSql.
     */
    public boolean batchAdd2Commondb(List<SqlFileLogInfo> sqlFileLogInfos) {
        if (Util.isEmpty(sqlFileLogInfos)) return false;
        UpDBUtils rs = new UpDBUtils();

        String sql = "insert into " + tableName + "(id,server_id,task_id,merge_service_name,sqlfilename,db_name,expendtime,exectime,dest_location) values (?,?,?,?,?,?,?,?,?)";
        List<Object[]> batchArgs = new ArrayList<>();
        for (SqlFileLogInfo d : sqlFileLogInfos) {
            batchArgs.add(new Object[]{generateId(), d.getServerId(), d.getTaskId(), d.getMergeServiceName(), d.getSqlFileName(), d.getDbName(), d.getExpendTime(), d.getExecTime(), Util.null2String(d.getDestLocation())});
        }
        return rs.batchExecuteCommondbSql(sql, batchArgs);
    }

    /**
     * Batch version of the caller-owned-connection insert; the caller keeps control of closing the
     * connection.
     */
    public boolean batchAdd2CommondbButDontCloseConn(Connection conn, List<SqlFileLogInfo> sqlFileLogInfos) {
        if (Util.isEmpty(sqlFileLogInfos)) return false;
        UpDBUtils rs = new UpDBUtils();

        String sql = "insert into " + tableName + "(id,server_id,task_id,merge_service_name,sqlfilename,db_name,expendtime,exectime,dest_location) values (?,?,?,?,?,?,?,?,?)";
        List<Object[]> batchArgs = new ArrayList<>();
        for (SqlFileLogInfo d : sqlFileLogInfos) {
            batchArgs.add(new Object[]{generateId(), d.getServerId(), d.getTaskId(), d.getMergeServiceName(), d.getSqlFileName(), d.getDbName(), d.getExpendTime(), d.getExecTime(), Util.null2String(d.getDestLocation())});
        }
        return rs.batchExecuteButDontCloseConn(conn, sql, batchArgs);
    }

    /**
     * Soft-deletes, in Em, the upgrade_ script records of one task and service. It throws if
     * either argument is blank and returns true only when at least one row changed.
     */
    public boolean deleteVersionRecord4RollbackInEm(String taskId, String serverName) throws Exception {
        if (Util.isBlank(taskId) || Util.isBlank(serverName)) {
            throw new Exception("回滚脚本执行记录异常：缺少必要参数支持！");
        }
        try {
            // Sets deleted=1 instead of removing rows, so every reader above skips them while the
            // data stays in the table.
            return jdbcTemplate.update("update " + tableName + " set deleted=1 where task_id=? and  merge_service_name=? and sqlfilename like 'upgrade_%'", taskId, serverName) > 0;
        } catch (Exception e) {
            // Any database error is rethrown as a plain Exception whose message contains the
            // original error's text.
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * Ec version of the rollback soft delete, run in the given server's database. It returns the
     * execution result from UpDBUtils, not whether any row changed.
     */
    public boolean deleteVersionRecord4RollbackInEc(String serverId, String taskId, String serverName) throws Exception {
        if (Util.isBlank(serverId) || Util.isBlank(taskId) || Util.isBlank(serverName)) {
            throw new Exception("回滚脚本执行记录异常：缺少必要参数支持！");
        }
        UpDBUtils rs = new UpDBUtils();
        String sql = "update " + tableName + " set deleted=1  where task_id=? and  merge_service_name=? and sqlfilename like 'upgrade_%'";
        return rs.executeSqlNew(serverId, sql, false, taskId, serverName);
    }

    /**
     * Non-deleted Em rows for one task and merged service name, mapped by the shared row mapper.
     */
    public List<SqlFileLogInfo> queryByTaskIdAndServerNameInEm(String taskId, String serverName) throws Exception {
        String sql = "select * from " + tableName + " where  deleted=0 and task_id=? and merge_service_name=? ";
        List<SqlFileLogInfo> doList = jdbcTemplate.query(sql, new Object[]{taskId, serverName}, upSqlFileLogInfoBeanRemoteRowMapper);
        return doList;
    }

    /**
     * Same filter as queryByTaskIdAndServerNameInEm, but it returns only the file names as a
     * single String column.
     */
    public List<String> querySqlFileNameByTaskIdAndServerNameInEm(String taskId, String serverName) throws Exception {
        String sql = "select sqlfilename from " + tableName + " where  deleted=0  and task_id=? and merge_service_name=? ";
        List<String> doList = jdbcTemplate.queryForList(sql, new Object[]{taskId, serverName}, String.class);
        return doList;
    }

    public void chaifen(String oldDbName, String newDbName, String oldServerName, String newServerName) {
    }
}
