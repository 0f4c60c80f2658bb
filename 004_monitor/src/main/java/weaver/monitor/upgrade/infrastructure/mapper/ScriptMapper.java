/*
 * Stores and reads parsed SQL statements in the UP_Script table through Spring's JdbcTemplate.
 * Each row holds one statement's text, the file, server and database it came from, and its parse
 * results: statement type, target object, operation, backup code and parse status. The static
 * sqlmap holds per-database DDL for the table, keyed by database type. Reads go through one row
 * mapper that builds a Script from the identity columns and then fills in the parse results.
 * Writes use a count-then-update-or-insert keyed on id, and every public method rethrows failures
 * as a plain Exception.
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
import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.Script;
import weaver.monitor.util.SpringContextUtil;

@Component
public class ScriptMapper extends UpBaseMapper {
    protected static Logger logger = LogManager.getLogger(ScriptMapper.class);
    /**
     * Fetched through SpringContextUtil when the instance is created, not injected by Spring.
     */
    private  JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Every statement in this class concatenates this name into its SQL. The static DDL below is
     * built from it once at class load, so a later change reaches the queries but not sqlmap.
     */
    public static String tableName = "UP_Script";
    /**
     * Keyed by database type ("mysql", "h2", "sqlserver", "oracle", "dm", "st", "pg"). Each value
     * is an ordered DDL list: CREATE TABLE, then an index on id and an index on sqlfile_id.
     */
    public static Map<String, List<String>> sqlmap = new HashMap<String, List<String>>();
    /**
     * Returns every row that matches both the file name and the database name, which may be an
     * empty list. Both values are bound as parameters, not concatenated.
     */
    public List<Script> queryListInEm(String sqlfilename,String dbname) throws Exception{
        String sql = "select * from "+tableName+" where sqlfilename=? and db_name=?";
        try {
            List<Script> list = jdbcTemplate.query(sql, new Object[] {sqlfilename,dbname }, scriptRowMapper);
            return list;
        }catch (Exception e){
            // The cause's text is appended to the message instead of being attached as the cause,
            // so the original stack trace is not carried. SQLExceptions thrown by the row mapper
            // also end up here.
            throw new Exception("数据库执行脚本失败！"+e);
        }

    }

    /**
     * Returns all statements parsed from one SQL file, matched on sqlfile_id. An unknown id gives
     * an empty list.
     */
    public List<Script> queryBySqlFileIdInEm(String upsqlfilebeanId) throws Exception {
        String sql = "select * from "+tableName+" where sqlfile_id=?";
        try {
            List<Script> list = jdbcTemplate.query(sql, new Object[] {upsqlfilebeanId }, scriptRowMapper);
            return list;
        }catch (Exception e){
            throw new Exception("数据库执行脚本失败！"+e);
        }

    }
    /**
     * Columns are read by name, so a column renamed in the DDL must be renamed here too. A read
     * failure is logged and rethrown, so the whole query fails rather than returning a null entry.
     */
    private RowMapper<Script> scriptRowMapper = (rs, i) -> {
        try {
            String id = rs.getString("id");
            String upSqlFileBeanId = rs.getString("sqlfile_id");
            String serverId = rs.getString("server_id");
            String sqlfilename = rs.getString("sqlfilename");
            String serverName = rs.getString("server_name");
            String dbname = rs.getString("db_name");
            String scriptContent = rs.getString("script_content");

            String sqltype = rs.getString("sql_type");
            String sqlTargetName = rs.getString("sqltarget_name");
            String operateType = rs.getString("operate_type");
            int baktype = rs.getInt("bak_type");
            int parsestatus = rs.getInt("parsestatus");
            // The constructor takes the identity and content columns, and the parse-result columns
            // are applied afterwards, so every Script built here carries both sets.
            Script d = new Script(id, upSqlFileBeanId,serverId,sqlfilename,serverName,dbname,scriptContent);
            d.fillParseSqlResult(sqltype, sqlTargetName, operateType,baktype,parsestatus);
            return d;
        }catch (Exception e){
            logger.warn("scriptMapper row mapper error", e);
            throw new SQLException("scriptMapper row mapper error", e);
        }
    };
    static{
        // The MySQL DDL also records, as column comments, the codes stored in bak_type and
        // parsestatus. The other dialects use the same columns without comments.
        sqlmap.put("mysql",Arrays.asList("CREATE TABLE "+tableName+"(id varchar(64), sqlfile_id varchar(64),  server_id varchar(64),  sqlfilename varchar(300) comment '脚本文件名',"
                + " server_name  VARCHAR(128) comment '服务名', db_name VARCHAR(200)  comment '库名', "
                + "script_content varchar(3800)  comment 'sql语句内容', sql_type VARCHAR(20)  comment '语句所属类型：TABLE、TRIGGER, "
                + "FUNCTION, PROCEDURE, VIEW, SEQUENCE, INDEX, TYPE', "
                + "sqltarget_name VARCHAR(200)  comment '表名、触发器名、函数名、存储过程名...', "
                + "operate_type VARCHAR(20) comment '操作类型：UPDATE、DELETE、INSERT、ALTER、CREATE、DROP',  "
                + "bak_type varchar(2) comment '0:不需要备份,1:需要备份 2:需要删除 -1:暂不支持',  "
                + "parsestatus varchar(2)  comment '解析状态 0:解析失败 1:解析成功 2:暂未解析' )"," create index "+tableName+"_index_id ON "+tableName+"(id)",
                " create index "+tableName+"_index_sqlfile_id ON "+tableName+"(sqlfile_id)"));
        // H2 reuses the MySQL statements as its own ArrayList copy, whereas the lists from
        // Arrays.asList are fixed-size.
        sqlmap.put("h2", new ArrayList<>(sqlmap.get("mysql")));
        sqlmap.put("sqlserver",Arrays.asList("CREATE TABLE "+tableName+"(id varchar(64), sqlfile_id varchar(64),  server_id varchar(64),  sqlfilename varchar(300) ,"
                + " server_name  VARCHAR(128) , db_name VARCHAR(200) , "
                + "script_content varchar(3800) , sql_type VARCHAR(20) , "
                + "sqltarget_name VARCHAR(200) , "
                + "operate_type VARCHAR(20) ,  "
                + "bak_type varchar(2) ,  "
                + "parsestatus varchar(2)  )"
                ," create index "+tableName+"_index_id ON "+tableName+"(id)",
                " create index "+tableName+"_index_sqlfile_id ON "+tableName+"(sqlfile_id)"));
        sqlmap.put("oracle",Arrays.asList("CREATE TABLE "+tableName+"(id varchar2(64), sqlfile_id varchar2(64),  server_id varchar2(64),  sqlfilename varchar2(300) ,"
                + " server_name  VARCHAR2(128) , db_name VARCHAR2(200) , "
                + "script_content varchar2(3800) , sql_type VARCHAR2(20) , "
                + "sqltarget_name VARCHAR2(200) , "
                + "operate_type VARCHAR2(20) ,  "
                + "bak_type varchar2(2) ,  "
                + "parsestatus varchar2(2)  )"
                ," create index "+tableName+"_index_id ON "+tableName+"(id)",
                " create index "+tableName+"_index_sqlfile_id ON "+tableName+"(sqlfile_id)"));
        //达梦
        sqlmap.put("dm",Arrays.asList("CREATE TABLE "+tableName+"(id varchar(64), sqlfile_id varchar(64),  server_id varchar(64),  sqlfilename varchar(300) ,"
                + " server_name  VARCHAR(128) , db_name VARCHAR(200) , "
                + "script_content varchar(3800) , sql_type VARCHAR(20) , "
                + "sqltarget_name VARCHAR(200) , "
                + "operate_type VARCHAR(20) ,  "
                + "bak_type varchar(2) ,  "
                + "parsestatus varchar(2)  )"," create index "+tableName+"_index_id ON "+tableName+"(id)",
                " create index "+tableName+"_index_sqlfile_id ON "+tableName+"(sqlfile_id)"));
        // The "st" key reuses the Dameng DDL as a separate copy.
        sqlmap.put("st", new ArrayList<String>(sqlmap.get("dm")));

        sqlmap.put("pg",Arrays.asList("CREATE TABLE "+tableName+"(id varchar(64), sqlfile_id varchar(64),  server_id varchar(64),  sqlfilename varchar(300) ,"
                + " server_name  VARCHAR(128) , db_name VARCHAR(200) , "
                + "script_content varchar(3800) , sql_type VARCHAR(20) , "
                + "sqltarget_name VARCHAR(200) , "
                + "operate_type VARCHAR(20) ,  "
                + "bak_type varchar(2) ,  "
                + "parsestatus varchar(2)  )"," create index "+tableName+"_index_id ON "+tableName+"(id)",
                " create index "+tableName+"_index_sqlfile_id ON "+tableName+"(sqlfile_id)"));
    }
    /**
     * Upserts by id. It counts rows with the script's id, updates them when any exist, and
     * otherwise inserts a new row. For example, if id "a1" is already stored, count is 1, the
     * update runs, and true is returned when at least one row changed. Being synchronized makes
     * the count and the write atomic only against other callers of this same instance.
     */
    public synchronized boolean insertOrUpdateInEm(Script d) throws Exception {
        try {
            boolean success = false;
            int count = jdbcTemplate.queryForObject("select count(1) from "+tableName+" where id=?",
                    new Object[] { d.getId() }, Integer.class);
            if (count > 0) {
                // sqlfile_id is not in the update list, so an existing row keeps the file id it
                // was first inserted with.
                success = jdbcTemplate.update("update "+tableName+" set server_id=?,"
                                + "sqlfilename=?,server_name=?,db_name=?,script_content=?,"
                                + "sql_type=?,sqltarget_name=?,operate_type=?,bak_type=?,parsestatus=? where id=?",
                        new Object[] {
                                d.getServerId(),
                                d.getSqlfilename(),
                                d.getServerName(),
                                d.getDbname(),
                                d.getScriptContent(),
                                d.getSqltype(),
                                d.getSqlTargetName(),
                                d.getOperateType(),
                                d.getBaktype(),
                                d.getParsestatus(),
                                d.getId() }) > 0;
            }else {
                // Inserts all twelve columns in the order of the column list. The id comes from
                // the Script; none is generated here.
                success = jdbcTemplate.update("insert into "+tableName+"(id,sqlfile_id,server_id,"
                                + "sqlfilename,server_name,"
                                + "db_name,script_content,"
                                + "sql_type,sqltarget_name,"
                                + "operate_type,bak_type,parsestatus) "
                                + "values(?,?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[] {
                                d.getId(),
                                d.getSqlfileId(),
                                d.getServerId(),
                                d.getSqlfilename(),
                                d.getServerName(),
                                d.getDbname(),
                                d.getScriptContent(),
                                d.getSqltype(),
                                d.getSqlTargetName(),
                                d.getOperateType(),
                                d.getBaktype(),
                                d.getParsestatus()}) > 0;
            }
            return success;
        }catch (Exception e){
            throw new Exception("数据库执行脚本失败！"+e);
        }

    }



}
