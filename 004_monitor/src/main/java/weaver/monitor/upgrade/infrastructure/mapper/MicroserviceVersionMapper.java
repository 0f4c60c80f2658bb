/*
 * Holds the table definitions for up_microserviceversion, a table of single-service versions,
 * together with its queries, deletes and pgcode updates. A static block fills sqlmap with
 * per-dialect statement lists, and every list indexes both id and single_service_name. Em methods
 * use the JdbcTemplate from the Spring context, and Ec methods use a fresh UpDBUtils bound to a
 * serverId. A row inserted without a pgcode gets the default '0'; updatePgcodeInEm and
 * refreshPgcode stamp a value on every live row still holding it, and queryInEm filters on that
 * value. addOne2Ec writes to the SqlFileLogInfoMapper table rather than this one.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.domain.SqlFileLogInfo;
import weaver.monitor.upgrade.domain.UpMicroseviceVersion;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

public class MicroserviceVersionMapper extends UpBaseMapper {
    /**
     * Set in an instance initializer, which runs on every construction, so a JdbcTemplate bean
     * must be in the Spring context before any instance is created.
     */
    private JdbcTemplate jdbcTemplate;

    {
        jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * Public and non-final; the DDL reads it at class load, while each method reads it again when
     * it builds its SQL.
     */
    public static String tableName = "up_microserviceversion";

    public static Map<String, List<String>> sqlmap = new HashMap<String, List<String>>();

    static {
        // Only this MySQL list and its h2 and ob copies contain the alter statements; they follow
        // the create statement and add deleted and pgcode to a table built before those columns
        // were in the schema.
        List<String> sqls = Arrays.asList("create table " + tableName + " (id  decimal(20,0) primary key  comment 'ID', " +
                "single_service_name  VARCHAR(200) comment '单个的服务名（对应的是不带后缀的项目编译后的war/jar包名）:weaver-meeting-service', " +
                "single_service_version  VARCHAR(30)    comment '单个微服务的版本号：1.0.1,1.0.2....', " +
                "single_project_name VARCHAR(200) comment 'gitlab上的项目名:weaver-meeting', " +
                "content VARCHAR(2000) comment '单个微服务版本对应的内容', " +
                "pgcode VARCHAR(64) default '0', " +
                "operation_time datetime comment '操作日期时间', " +
                "deleted  int  default 0 " +
                ")",
                " alter table " + tableName + " add deleted int  default '0' ", // 这个是为了兼容之前的老版本
                " alter table " + tableName + " add pgcode VARCHAR(64)  default '0' ", // 这个是为了兼容之前的老版本
                " create index " + tableName + "_index_id ON " + tableName + "(id)",
                " create index " + tableName + "_index_single_service_name ON " + tableName + "(single_service_name)");

        sqlmap.put("mysql", sqls);
        sqlmap.put("h2", new ArrayList<String>(sqlmap.get("mysql")));
        sqlmap.put("ob", new ArrayList<String>(sqlmap.get("mysql")));

        // The lists from here on create the table with deleted and pgcode already in place and
        // contain no alter statements.
        sqls = Arrays.asList("CREATE TABLE " + tableName + "(id  bigint primary key , " +
                "single_service_name  VARCHAR(200) , " +
                "single_service_version  VARCHAR(30) , " +
                "single_project_name VARCHAR(200) , " +
                "content VARCHAR(2000) , " +
                "pgcode VARCHAR(64)  default '0' , " +
                "operation_time datetime , " +
                "deleted  int  default 0  " +
                ")",
                " create index " + tableName + "_index_id ON " + tableName + "(id)",
                " create index " + tableName + "_index_single_service_name ON " + tableName + "(single_service_name)");
        sqlmap.put("sqlserver", sqls);

        // As in the other tables, Oracle keeps operation_time as varchar2(30), and every reader
        // fetches it with getString.
        sqls = Arrays.asList("CREATE TABLE " + tableName + "(id number primary key , " +
                "single_service_name  VARCHAR2(200) , " +
                "single_service_version  VARCHAR2(30) , " +
                "single_project_name VARCHAR2(200) , " +
                "content VARCHAR2(2000) , " +
                "pgcode VARCHAR2(64)  default '0' , " +
                "operation_time varchar2(30) , " +
                "deleted  int  default 0 " +
                ")",
                " create index " + tableName + "_index_id ON " + tableName + "(id)",
                " create index " + tableName + "_index_single_service_name ON " + tableName + "(single_service_name)");

        sqlmap.put("oracle", sqls);
        sqlmap.put("oboracle", new ArrayList<String>(sqlmap.get("oracle")));

        sqls = Arrays.asList("CREATE TABLE " + tableName + "(id number primary key , " +
                "single_service_name  VARCHAR(200) , " +
                "single_service_version  VARCHAR(30) , " +
                "single_project_name VARCHAR(200) , " +
                "content VARCHAR(2000) , " +
                "pgcode VARCHAR(64)  default '0' , " +
                "operation_time date , " +
                "deleted  int  default 0 " +
                ")",
                " create index " + tableName + "_index_id ON " + tableName + "(id)",
                " create index " + tableName + "_index_single_service_name ON " + tableName + "(single_service_name)");
        sqlmap.put("dm", sqls);
        // st reuses the dm statements, where operation_time is a date column.
        sqlmap.put("st", new ArrayList<String>(sqlmap.get("dm")));

        sqls = Arrays.asList("CREATE TABLE " + tableName + "(id  bigint primary key , " +
                "single_service_name  VARCHAR(200) , " +
                "single_service_version  VARCHAR(30) , " +
                "single_project_name VARCHAR(200) , " +
                "content VARCHAR(2000) , " +
                "pgcode VARCHAR(64) default '0' , " +
                "operation_time timestamp , " +
                "deleted  int  default 0 " +
                ")",
                " create index " + tableName + "_index_id ON " + tableName + "(id)",
                " create index " + tableName + "_index_single_service_name ON " + tableName + "(single_service_name)");

        sqlmap.put("pg", sqls);
        sqlmap.put("og", new ArrayList<String>(sqlmap.get("pg")));
        // ogoracle copies the pg list, so it gets a timestamp operation_time rather than the
        // Oracle varchar2 one.
        sqlmap.put("ogoracle", new ArrayList<String>(sqlmap.get("pg")));
    }

    /**
     * Matches on both the service name and pgcode, so rows still holding the default '0' come back
     * only when '0' is passed as pgcode.
     */
    public List<UpMicroseviceVersion> queryInEm(String serverName, String pgcode) throws Exception {
        String sql = "select * from " + tableName + " where deleted=0 and single_service_name=? and pgcode=?";
        try {
            List<UpMicroseviceVersion> list = jdbcTemplate.query(sql, new Object[]{serverName, pgcode},
                    upMicroseviceVersionRowMapper);
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("查询UpMicroseviceVersion数据失败！" + e.getMessage());
        }
    }

    /**
     * Unlike queryInEm, this ignores pgcode and returns every live row for the name on serverId's
     * database; the name and version are set as returned, without Util.null2String.
     */
    public List<UpMicroseviceVersion> queryByServerNameInEc(String serverId, String serverName) {
        UpDBUtils rs = new UpDBUtils();
        List<UpMicroseviceVersion> list = new ArrayList<UpMicroseviceVersion>();
        String sql = "select * from " + tableName + " where deleted=0 and  single_service_name =? ";
        rs.executeSqlNew(serverId, sql, true, new Object[]{serverName});
        while (rs.next()) {
            UpMicroseviceVersion umv = new UpMicroseviceVersion();
            umv.setId(rs.getString("id"));
            umv.setSingleServiceName(rs.getString("single_service_name"));
            umv.setSingleServiceVersion(rs.getString("single_service_version"));
            umv.setSingleProjectName(Util.null2String(rs.getString("single_project_name")));
            umv.setContent(Util.null2String(rs.getString("content")));
            umv.setOperationTime(rs.getString("operation_time"));
            list.add(umv);
        }
        return list;
    }


    /**
     * Returns one version per live row, duplicates included, in the database's order.
     */
    public List<String> queryVersionInEm(String singleServiceName) throws Exception {
        String sql = "select single_service_version from " + tableName + " where  deleted=0 and single_service_name=?";
        try {
            List<String> list = jdbcTemplate.queryForList(sql, new Object[]{singleServiceName}, String.class);
            return list;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * Stamps pgcode on every live row still holding '0'; for example, with two such rows and
     * pgcode "p1", both become "p1" and the result is true, while a second call finds none and
     * returns false.
     */
    public boolean updatePgcodeInEm(String pgcode) throws Exception {
        try {
            return jdbcTemplate.update("update " + tableName + " set pgcode=? where deleted=0 and  pgcode='0' ", pgcode) > 0;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * count(1) always yields exactly one row, so queryForObject gets a number, 0 for an empty
     * table, rather than an empty result.
     */
    public int countRecord() {
        String sql = "select count(1) from " + tableName + " where deleted=0";
        return jdbcTemplate.queryForObject(sql, new Object[]{}, Integer.class);
    }

    /**
     * On a read error this prints the stack trace and rethrows, so queryInEm fails rather than
     * return null elements.
     */
    private RowMapper<UpMicroseviceVersion> upMicroseviceVersionRowMapper = (rs, i) -> {

        try {
            // Neither pgcode nor deleted is read here or in queryByServerNameInEc, so the entity
            // never carries them.
            UpMicroseviceVersion umv = new UpMicroseviceVersion();
            String id = rs.getString("id");
            String singleServiceName = rs.getString("single_service_name");
            String singleServiceVersion = rs.getString("single_service_version");
            String singleProjectName = rs.getString("single_project_name");
            String content = rs.getString("content");
            String operationTime = rs.getString("operation_time");
            umv.setId(id);
            umv.setSingleServiceName(singleServiceName);
            umv.setSingleServiceVersion(singleServiceVersion);
            umv.setSingleProjectName(Util.null2String(singleProjectName));
            umv.setContent(Util.null2String(content));
            umv.setOperationTime(operationTime);
            return umv;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        }
    };

    /**
     * Deletes the row itself instead of setting deleted, and returns true only when at least one
     * row was removed.
     */
    public boolean deleteOneInEm(String id) throws Exception {
        try {
            return jdbcTemplate.update("delete from " + tableName + " where id=?", id) > 0;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * A blank id returns false without touching the database; otherwise the result comes from
     * executeSqlNew on serverId's database.
     */
    public boolean deleteOneInEc(String serverId, String id) throws Exception {
        if (Util.isBlank(id)) return false;
        UpDBUtils rs = new UpDBUtils();
        String sql = "delete from " + tableName + " where id=?";
        return rs.executeSqlNew(serverId, sql, false, new Object[]{id});
    }

    /**
     * Removes every row whose single_service_name matches, live or marked deleted; a blank name
     * returns false first.
     */
    public boolean deleteByServerNameInEc(String serverId, String singleServiceName) throws Exception {
        if (Util.isBlank(singleServiceName)) {
            return false;
        }
        UpDBUtils rs = new UpDBUtils();
        String sql = "delete from " + tableName + " where single_service_name=?";
        return rs.executeSqlNew(serverId, sql, false, new Object[]{singleServiceName});
    }

    /**
     * Em counterpart of deleteByServerNameInEc; true means at least one row was deleted.
     */
    public boolean deleteByServerNameInEm(String singleServiceName) throws Exception {
        if (Util.isBlank(singleServiceName)) {
            return false;
        }
        try {
            return jdbcTemplate.update("delete from " + tableName + " where single_service_name=?", singleServiceName) > 0;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * Inserts a log row on the database of d's own server id; a blank db name skips the insert,
     * and the result of executeSqlNew is not passed back to the caller.
     */
    public void addOne2Ec(SqlFileLogInfo d) {
        if (Util.isBlank(d.getDbName())) return;
        UpDBUtils rs = new UpDBUtils();
        // The nine placeholders follow the column list in order; generateId() supplies the key,
        // and the dest location goes through Util.null2String.
        String sql = "insert into " + SqlFileLogInfoMapper.tableName + "(id,server_id,task_id,merge_service_name,sqlfilename,db_name,expendtime,exectime,dest_location) values (?,?,?,?,?,?,?,?,?)";
        rs.executeSqlNew(d.getServerId(), sql, false, new Object[]{generateId(), d.getServerId(), d.getTaskId(), d.getMergeServiceName(), d.getSqlFileName(), d.getDbName(), d.getExpendTime(), d.getExecTime(), Util.null2String(d.getDestLocation())});
    }

    /**
     * Selects the same rows as updatePgcodeInEm but sets the fixed value not_specified and ignores
     * the update count; afterwards, queryInEm with pgcode '0' no longer finds those rows.
     */
    public void refreshPgcode() {
        jdbcTemplate.update("update " + tableName + " set pgcode='not_specified' where  deleted=0 and pgcode='0'");
    }

}
