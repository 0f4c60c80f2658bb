/*
 * Stores and reads links between a parsed statement (script_id) and its SQL file, together with a
 * rule description, in the UP_ScriptMatch table. Rows are written by an upsert keyed on script_id
 * that takes a new id from generateId() on insert. They are read through a mapper that keeps only
 * sqlfile_id, script_id and rule_desc. The per-database DDL in sqlmap makes id the primary key.
 * refreshId backfills ids for rows that have none and then tries to add the primary key, which
 * pairs with the MySQL/H2 statement that adds an id column.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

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
import weaver.monitor.upgrade.domain.ScriptMatch;
import weaver.monitor.util.SpringContextUtil;

public class ScriptMatchMapper extends UpBaseMapper {
    private static Logger logger = LogManager.getLogger(ScriptMatchMapper.class);
    private  JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Concatenated into every statement here and into the DDL at class load.
     */
    public static String tableName = "UP_ScriptMatch";
    public static Map<String, List<String>> sqlmap = new HashMap<String, List<String>>();

    public List<ScriptMatch> queryBySqlFileIdInEm(String sqlfileId) throws Exception {
        String sql = "select * from "+tableName+" where sqlfile_id=?";
        try {
            List<ScriptMatch> list = jdbcTemplate.query(sql, new Object[] {sqlfileId }, scriptMatchRowMapper);
            return list;
        }catch (Exception e){
            throw new Exception("数据库执行脚本失败！"+e);
        }

    }
    /**
     * Returns the first row for the script id, or null when there is none. With several rows,
     * which one comes first depends on the database, because the query has no ORDER BY.
     */
    public ScriptMatch queryByScriptIdInEm(String scriptId) throws Exception {
        String sql = "select * from "+tableName+" where script_id=?";
        try {
            List<ScriptMatch> list = jdbcTemplate.query(sql, new Object[] {scriptId }, scriptMatchRowMapper);
            if(list.size()<=0){
                return  null;
            }
            return list.get(0);
        }catch (Exception e){
            throw new Exception("数据库执行脚本失败！"+e);
        }

    }
    /**
     * Reads only the three link columns and leaves id unread. On any read error it logs the
     * message and returns null for that row, so the lists built from it can hold null elements.
     */
    private RowMapper<ScriptMatch> scriptMatchRowMapper = (rs, i) -> {
        try {
            String upSqlFileBeanId = rs.getString("sqlfile_id");
            String upSqlBeanId = rs.getString("script_id");
            String ruleDesc = rs.getString("rule_desc");

            ScriptMatch d = ScriptMatch.Builder()
                    .upSqlFileBeanId(upSqlFileBeanId)
                    .upSqlBeanId(upSqlBeanId)
                    .ruleDesc(ruleDesc).build();
            return d;
        }catch (Exception e){
            logger.warn("scriptMatchMapper row mapper error, {}", e.getMessage());
            return  null;
        }
    };
    static{
        // Besides CREATE TABLE, the MySQL list holds an ALTER that adds a decimal id as the first
        // column. refreshId later fills such ids and adds the key.
        sqlmap.put("mysql",Arrays.asList("CREATE TABLE "+tableName+"(id  decimal(20,0) primary key  comment 'ID', sqlfile_id varchar(64),script_id varchar(64),"
                + "rule_desc varchar(800)   )"," alter table "+tableName+" add id  decimal(20,0) first"));
        // H2 gets its own copy of the MySQL list, including the ALTER.
        sqlmap.put("h2", new ArrayList<>(sqlmap.get("mysql")));
        sqlmap.put("sqlserver",Arrays.asList("CREATE TABLE "+tableName+"(id  bigint primary key , sqlfile_id varchar(64),script_id varchar(64),"
                + "rule_desc varchar(800)   )"));
        sqlmap.put("oracle",Arrays.asList("CREATE TABLE "+tableName+"(id number primary key , sqlfile_id varchar2(64),script_id varchar2(64),"
                + "rule_desc varchar2(800)   )"));
        //达梦
        sqlmap.put("dm",Arrays.asList("CREATE TABLE "+tableName+"(id number primary key , sqlfile_id varchar(64),script_id varchar(64),"
                + "rule_desc varchar(800)   )"));
        sqlmap.put("st", new ArrayList<String>(sqlmap.get("dm")));

        sqlmap.put("pg",Arrays.asList("CREATE TABLE "+tableName+"(id  bigint primary key , sqlfile_id varchar(64),script_id varchar(64),"
                + "rule_desc varchar(800)   )"));
    }
    /**
     * Upserts keyed on script_id, not id. An existing match gets a new sqlfile_id and rule_desc
     * but keeps its id, and a new match takes its id from generateId().
     */
    public synchronized boolean insertOrUpdateInEm(ScriptMatch d) throws Exception {
        try {
            boolean success = false;
            int count = jdbcTemplate.queryForObject("select count(1) from "+tableName+" where script_id=?",
                    new Object[] { d.getScriptId() }, Integer.class);
            if (count > 0) {
                success = jdbcTemplate.update("update "+tableName+" set sqlfile_id=?,"
                                + "rule_desc=? where script_id=?",
                        new Object[] {
                                d.getSqlfileId(),
                                d.getRuleDesc(),
                                d.getScriptId()}) > 0;
            }else {
                success = jdbcTemplate.update("insert into "+tableName+"(id,sqlfile_id,script_id,"
                                + "rule_desc) "
                                + "values(?,?,?,?)",
                        new Object[] {
                                generateId(),
                                d.getSqlfileId(),
                                d.getScriptId(),
                                d.getRuleDesc()}) > 0;
            }
            return success;
        }catch (Exception e){
            throw new Exception("数据库执行脚本失败！"+e);
        }

    }
    /**
     * Backfills ids for rows whose id is null, handling them in script_id order, then tries to add
     * the primary key on id.
     */
    public void refreshId(){
        String sql = "select * from "+tableName+"  where id is null  order by script_id asc";
        List<ScriptMatch> result = jdbcTemplate.query(sql, new Object[] {}, scriptMatchRowMapper);
        for(ScriptMatch d:result) {
            try {
                // The "id is null" condition skips rows that are already filled. Rows sharing a
                // script_id all receive the id generated on the first pass, and later passes for
                // that script_id change nothing. A failed row is logged and the loop goes on.
                jdbcTemplate.update("update "+tableName+" set id=? where script_id=? and id is null",new Object[]{generateId(),d.getScriptId()});
            }catch (Exception e1){
                logger.warn("refreshId error, {}", e1.getMessage());
            }
        }
        //加主键
        try {
            // Any failure here is treated as the key already existing: it is printed and
            // swallowed, so refreshId does not throw from this step.
            jdbcTemplate.update("alter table  "+tableName+" add primary key(id)");
        }catch (Exception e1){
            Exception e = new Exception("已添加过主键", e1);
            e.printStackTrace();
        }

    }

}
