/*
 * Tracks, per SQL script file, whether loading succeeded, in the UP_SQLFILE table. Rows are looked
 * up by file name plus database name or by task id. A synchronized insert-or-update, keyed on the
 * caller's id, stamps operate_time with the current time string. Each public method turns any
 * failure into a plain Exception. sqlmap provides a CREATE TABLE plus an id index per database
 * type, and the operate_time column type differs per type.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.SqlFile;
import weaver.monitor.util.SpringContextUtil;

public class SqlFileMapper extends UpBaseMapper {
    private static Logger logger = LogManager.getLogger(SqlFileMapper.class);

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public static String tableName = "UP_SQLFILE";

    /**
     * Returns null, not an empty list, when nothing matches, so callers must null-check. Both
     * conditions are always bound, and a null argument compared with = matches no row in SQL.
     */
    public List<SqlFile> queryListInEm(String sqlfilename, String dbname) throws Exception {
        String sql = "select * from " + tableName + " where  sqlfilename=? and db_name=? ";
        try {
            List<SqlFile> list = jdbcTemplate.query(sql, new Object[]{sqlfilename, dbname}, upSqlFileBeanRemoteRowMapper);
            if (list.size() <= 0) {
                return null;
            }
            return list;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * Unlike queryListInEm, this returns an empty list when no row has the task id.
     */
    public List<SqlFile> queryByTaskId(String taskId) throws Exception {
        String sql = "select * from " + tableName + " where  task_id=?";
        try {
            List<SqlFile> list = jdbcTemplate.query(sql, new Object[]{taskId}, upSqlFileBeanRemoteRowMapper);
            return list;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }
    /**
     * synchronized stops threads using this same instance from interleaving between the count
     * check and the write. It does not cover other instances or other processes writing the table.
     */
    public synchronized boolean insertOrUpdateInEm(SqlFile bean) throws Exception {
        boolean result = false;
        try {
            //row already exists: update it
            if (jdbcTemplate.queryForObject("select count(1) from " + tableName + " where  id=?", new Object[]{bean.getId()}, Integer.class) > 0) {
                // Rewrites every stored field except id, and always sets operate_time to the
                // current time rather than to the bean's value.
                result = jdbcTemplate.update("update " + tableName + " set exception_msg=?,load_success=?,operate_time=?,sqlfilename=?,server_name=?,db_name=?,task_id=? where id=?",
                        new Object[]{
                                bean.getExceptionMsg(),
                                bean.getLoadSuccess(),
                                TimeUtil.getCurrentTimeString(),
                                bean.getSqlfilename(),
                                bean.getServerName(),
                                bean.getDbname(),
                                bean.getTaskId(),
                                bean.getId()
                        }) > 0;
            } else {
                // The insert uses the bean's own id, so the caller decides the row key.
                result = jdbcTemplate.update("insert into " + tableName + "(id,sqlfilename,server_name,task_id,db_name,exception_msg,load_success,operate_time) values(?,?,?,?,?,?,?,?)",
                        new Object[]{
                                bean.getId(), bean.getSqlfilename(), bean.getServerName(), bean.getTaskId(), bean.getDbname(), bean.getExceptionMsg(), bean.getLoadSuccess(), TimeUtil.getCurrentTimeString()
                        }) > 0;
            }
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
        return result;
    }

    /**
     * A failed row logs a warning and is rethrown, so the query fails rather than returning a null
     * entry. load_success reads as 0 when the column is NULL.
     */
    private RowMapper<SqlFile> upSqlFileBeanRemoteRowMapper = (rs, i) -> {
        try {
            SqlFile usfb = new SqlFile();
            usfb.setId(rs.getString("id"));
            usfb.setSqlfilename(rs.getString("sqlfilename"));
            usfb.setTaskId(rs.getString("task_id"));
            usfb.setDbname(rs.getString("db_name"));
            usfb.setServerName(rs.getString("server_name"));
            usfb.setExceptionMsg(rs.getString("exception_msg"));
            usfb.setLoadSuccess(rs.getInt("load_success"));
            usfb.setOperateTime(rs.getString("operate_time"));
            return usfb;
        } catch (Exception e) {
            logger.warn("SqlFileMapper row mapper error ", e);
            // The error is wrapped as SQLException to satisfy mapRow's checked signature.
            // JdbcTemplate then translates it, and the public query methods wrap it again.
            throw new SQLException("SqlFileMapper row mapper error", e);
        }
    };

    /**
     * sql init
     */
    public static Map<String, List<String>> sqlmap = new HashMap<>();

    static {
        // id is indexed but is not a primary key, so the table itself does not stop duplicate ids.
        // Only the count check in insertOrUpdateInEm guards against them.
        sqlmap.put("mysql", Arrays.asList(
                new String[]{"CREATE TABLE " + tableName +
                        "( id varchar(64), task_id varchar(64), sqlfilename varchar(300) comment '脚本文件名', db_name VARCHAR(200)  comment '库名', " +
                        "server_name  VARCHAR(128) comment '服务名', exception_msg  VARCHAR(2000) comment '错误详情', load_success int  comment '解析状态 " +
                        "0:加载脚本文件失败 1:加载脚本文件成功', operate_time datetime  )",
                        " create index " + tableName + "_index_id ON " + tableName + "(id)"}));

        // H2 gets a mutable copy of the MySQL statements, column comments included.
        sqlmap.put("h2", new ArrayList<String>(sqlmap.get("mysql")));

        sqlmap.put("sqlserver", Arrays.asList(new String[]{"CREATE TABLE " + tableName +
                        "( id varchar(64), task_id varchar(64), sqlfilename varchar(300) , db_name VARCHAR(200) , server_name  VARCHAR(128) " +
                        ", exception_msg  VARCHAR(2000) , load_success int , operate_time datetime  )",
                " create index " + tableName + "_index_id ON " + tableName + "(id)"}));

        // Oracle uses varchar2 columns and stores operate_time as varchar2(30) text.
        sqlmap.put("oracle", Arrays.asList(new String[]{"CREATE TABLE " + tableName +
                        "( id varchar2(64), task_id varchar2(64), sqlfilename varchar2(300) , db_name VARCHAR2(200) , server_name  VARCHAR2(128) " +
                        ", exception_msg  VARCHAR2(2000) , load_success int , " +
                        "operate_time varchar2(30)  )",
                " create index " + tableName + "_index_id ON " + tableName + "(id)"}));

        // DM stores operate_time as date.
        sqlmap.put("dm", Arrays.asList(new String[]{"CREATE TABLE " + tableName +
                        "( id varchar(64), task_id varchar(64), sqlfilename varchar(300) , db_name VARCHAR(200) , server_name  VARCHAR(128) " +
                        ", exception_msg  VARCHAR(2000) , load_success int , " +
                        "operate_time date  )",
                " create index " + tableName + "_index_id ON " + tableName + "(id)"}));

        // This type reuses the DM statements in a separate mutable list.
        sqlmap.put("st", new ArrayList<String>(sqlmap.get("dm")));

        // PostgreSQL stores operate_time as timestamp.
        sqlmap.put("pg", Arrays.asList(new String[]{"CREATE TABLE " + tableName +
                        "( id varchar(64), task_id varchar(64), sqlfilename varchar(300) , db_name VARCHAR(200) , server_name  VARCHAR(128) " +
                        ", exception_msg  VARCHAR(2000) , load_success int , " +
                        "operate_time timestamp  )",
                " create index " + tableName + "_index_id ON " + tableName + "(id)"}));

    }
}
