/*
 * Keeps one row per SQL script id in UP_SqlFileMatch, linking the script to a task, a file name, a
 * database name and a signed flag. sqlmap holds DDL statements keyed by database type.
 * insertOrUpdateInEm writes rows and signedRecord sets the flag. queryBySqlFileIdInEm reads one
 * row by script id, and querySignedByTaskIdInEm reads the signed file names of a task. refreshId
 * fills in ids for rows that have none and then adds a primary key on id, which fits the MySQL
 * statement that adds an id column to an existing table. Each data method except refreshId wraps a
 * failure in a plain Exception that carries the original's text.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.sql.ResultSet;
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

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.SqlFileMatch;
import weaver.monitor.util.SpringContextUtil;

public class SqlFileMatchMapper  extends UpBaseMapper {
    private static Logger logger = LogManager.getLogger(SqlFileMatchMapper.class);
    /**
     * Resolved through SpringContextUtil once per instance, when the instance is constructed.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    public static String tableName = "UP_SqlFileMatch";

    /**
     * Maps a database type key to its DDL statements: the first entry creates the table, and the
     * extra MySQL entry adds an id column as the first column of an existing table.
     */
    public static Map<String,List<String>> sqlmap=new HashMap<String,List<String>>();

    static{
        sqlmap.put("mysql", Arrays.asList("CREATE TABLE " + tableName + "(id  decimal(20,0) primary key  comment 'ID', sqlfile_id varchar(64),task_id varchar(64),sqlfilename varchar(300) comment '脚本文件名', db_name VARCHAR(200)  comment '库名', signed int comment '是否被标记' )" ," alter table " + tableName + " add id  decimal(20,0) first"));
        // Copied into a new ArrayList, so the h2 list is separate from the MySQL list and can be
        // resized, unlike the fixed-size list from Arrays.asList.
        sqlmap.put("h2", new ArrayList<>(sqlmap.get("mysql")));
        sqlmap.put("sqlserver", Arrays.asList("CREATE TABLE " + tableName + "(id  bigint primary key , sqlfile_id varchar(64),task_id varchar(64),sqlfilename varchar(300) comment '脚本文件名', db_name VARCHAR(200)  comment '库名', signed int comment '是否被标记' )"));
        sqlmap.put("oracle", Arrays.asList("CREATE TABLE " + tableName + "(id number primary key , sqlfile_id varchar2(64),task_id varchar2(64),sqlfilename varchar2(300) comment '脚本文件名', db_name VARCHAR2(200)  comment '库名', signed int comment '是否被标记' )"));
        sqlmap.put("dm", Arrays.asList("CREATE TABLE " + tableName + "(id number primary key , sqlfile_id varchar(64),task_id varchar(64),sqlfilename varchar(300) comment '脚本文件名', db_name VARCHAR(200)  comment '库名', signed int comment '是否被标记' )"));
        // The st key gets its own copy of the dm statement.
        sqlmap.put("st", new ArrayList<>(sqlmap.get("dm")));
        sqlmap.put("pg", Arrays.asList("CREATE TABLE " + tableName + "(id  bigint primary key , sqlfile_id varchar(64),task_id varchar(64),sqlfilename varchar(300) comment '脚本文件名', db_name VARCHAR(200)  comment '库名', signed int comment '是否被标记' )"));
    }

    /**
     * 将指定脚本记录标记为 signed=1
     */
    public boolean signedRecord(String sqlfile_id) throws Exception {
        try{
            // Updates every row with this sqlfile_id and returns true if at least one row changed;
            // an unknown id gives false, not an exception.
            return jdbcTemplate.update("update "+tableName+" set signed=? where sqlfile_id=?", new Object[]{1,sqlfile_id})>0;
        }catch(Exception e){
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    public SqlFileMatch queryBySqlFileIdInEm(String sqlfileId) throws Exception {
        String sql = "select * from "+tableName+" where sqlfile_id=?";
        try {
            List<SqlFileMatch> list = jdbcTemplate.query(sql, new Object[]{sqlfileId}, sqlFileMatchRowMapper);
            // With no match the result is null; with several matches only the first row the query
            // returns is used.
            if(list.size()<=0){
                return null;
            }
            return list.get(0);
        }catch(Exception e){
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    public List<String> querySignedByTaskIdInEm(String taskId) throws Exception {
        String sql = "select sqlfilename from "+tableName+" where task_id=? and signed=1 ";
        try {
            // Reads column 1, the only selected column; a task with no signed rows gives an empty
            // list.
            List<String> rs = jdbcTemplate.query(sql,new Object[]{taskId}, new RowMapper<String>() {
                @Override
                public String mapRow(ResultSet resultSet, int i) throws SQLException {
                    return resultSet.getString(1);
                }
            });
            return rs;
        }catch(Exception e){
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * id is not read, so mapped objects carry no id. A mapping error is logged and rethrown, so
     * the whole query fails rather than yielding a null element.
     */
    private RowMapper<SqlFileMatch> sqlFileMatchRowMapper = (rs, rowNum) ->{
        try{
            String sqlfileId = rs.getString("sqlfile_id");
            String taskId = rs.getString("task_id");
            String sqlfilename = rs.getString("sqlfilename");
            String dbName = rs.getString("db_name");
            int signed = rs.getInt("signed");

            return SqlFileMatch.Builder().sqlfileId(sqlfileId).taskId(taskId).sqlfilename(sqlfilename).dbname(dbName).signed(signed).build();
        }catch(Exception e){
            logger.warn("sqlFileMatchRowMapper row mapper error, {}", e.getMessage());
            throw new SQLException("sqlFileMatchRowMapper row mapper error", e);
        }
    };

    /**
     * Synchronized on this instance, so the count check and the write that follows are not
     * interleaved with another call on the same object; calls on other instances do not share this
     * lock.
     */
    public synchronized boolean insertOrUpdateInEm(SqlFileMatch d) throws Exception{
        try {
            boolean success;
            String sql = "select count(1) from "+tableName+" where sqlfile_id=?";
            int count = jdbcTemplate.queryForObject(sql, new Object[]{d.getSqlfileId()}, Integer.class);
            // An existing sqlfile_id is updated in place and keeps its id; only a new sqlfile_id
            // gets an id from the inherited generateId().
            if(count>0){
                success = jdbcTemplate.update("update "+tableName+" set task_id=?,sqlfilename=?,db_name=?,signed=? where sqlfile_id=?", new Object[]{d.getTaskId(),d.getSqlfileName(),d.getDbname(),d.getSigned(),d.getSqlfileId()})>0;
            }else{
                success = jdbcTemplate.update("insert into "+tableName+"(id,sqlfile_id,task_id,sqlfilename,db_name,signed) values(?,?,?,?,?,?)", new Object[]{generateId(),d.getSqlfileId(),d.getTaskId(),d.getSqlfileName(),d.getDbname(),d.getSigned()})>0;
            }
            return success;
        }catch(Exception e){
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    public void refreshId() {
        // Rows without an id are read only to get their sqlfile_id, which the update below uses as
        // its key.
        String sql="select * from "+tableName+"  where id is null order by sqlfile_id asc";
        List<SqlFileMatch> result = jdbcTemplate.query(sql, new Object[]{}, sqlFileMatchRowMapper);
        for (SqlFileMatch d : result) {
            try{
                // One statement gives the same new value to every id-less row that shares this
                // sqlfile_id, so later loop passes for that sqlfile_id match nothing. A failed
                // update is logged and the loop goes on.
                jdbcTemplate.update("update "+tableName+" set id=? where sqlfile_id=? and id is null", new Object[]{generateId(),d.getSqlfileId()});
            }catch(Exception e){
                logger.warn("refreshId error, {}", e.getMessage());
            }

        }

        try {
            // Runs after the loop so that rows have ids first; if the statement fails, for example
            // because a key is already there, the stack trace is printed and the method returns
            // normally.
            jdbcTemplate.update("alter table  "+tableName+" add primary key(id)");
        }catch (Exception e){
            (new Exception("已添加过主键", e)).printStackTrace();
        }

    }
}
