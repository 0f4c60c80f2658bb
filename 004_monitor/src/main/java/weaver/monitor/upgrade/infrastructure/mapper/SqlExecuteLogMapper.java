/*
 * Records and reads per-script execution results in the UP_SQLEXECUTELOG table through a
 * JdbcTemplate taken from the Spring context. Every read keeps only rows with deleted=0 and adds
 * one bound condition per non-blank filter. querySqlRecord gives the same filtering to a count
 * query and a paged list query through queryForPage. save2Em and insertBatch shorten oversized
 * message, exec_detail and upgnames text before binding it. The static sqlmap holds the DDL for
 * this table, keyed by database type.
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
import org.springframework.stereotype.Component;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.SqlExecuteLog;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

@Component
public class SqlExecuteLogMapper extends UpBaseMapper {

    /**
     * Looked up from the Spring context when the instance is constructed, not injected, so that
     * lookup runs at construction time.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static Logger logger = LogManager.getLogger(SqlExecuteLogMapper.class);

    /**
     * Public, static and not final. The static block reads it once at class initialization, so a
     * later change reaches the query strings but not the DDL already stored in sqlmap.
     */
    public static String tableName = "UP_SQLEXECUTELOG";

    /**
     * Runs the same lookup as queryInEm with no server-name argument.
     */
    public List<SqlExecuteLog> getListInEm(String taskId, String serverId, String sqlfileName) {

        return queryInEm(taskId, serverId, null, sqlfileName);
    }

    public List<SqlExecuteLog> queryInEm(String taskId, String serverId, String serverName, String sqlfilename) {
        // deleted=0 is always present, and each clause ends with a space so the next "and" joins
        // cleanly. For example, taskId "t1", a blank serverId and sqlfilename "a.sql" give " where
        // deleted=0 and task_id=? and sqlfilename=? " with args [t1, a.sql].
        String sqlwhere = " where deleted=0 ";
        List<Object> argsArrayList = new ArrayList<>();
        if(!Util.isBlank(taskId)){
            sqlwhere += "and task_id=? ";
            argsArrayList.add(taskId);
        }
        if(!Util.isBlank(serverId)){
            sqlwhere += "and server_id=? ";
            argsArrayList.add(serverId);
        }
        if(!Util.isBlank(serverName)){
            sqlwhere += "and server_name=? ";
            argsArrayList.add(serverName);
        }
        if(!Util.isBlank(sqlfilename)){
            sqlwhere += "and sqlfilename=? ";
            argsArrayList.add(sqlfilename);
        }
        String sql = "select * from " + tableName + sqlwhere;
        // Placeholders and argument values are added in the same order, which keeps them aligned.
        // When no row matches, JdbcTemplate returns an empty list.
        List<SqlExecuteLog> doList = jdbcTemplate.query(sql, argsArrayList.toArray(), upSqlExecuteLogBeanRemoteRowMapper);
        return doList;
    }

    public PageInfo<SqlExecuteLog> querySqlRecord(String sqlfilename, int page, int size) {
        StringBuilder whereSql = new StringBuilder();
        // Built once and shared by the count and list statements, so the total and the page always
        // use the same filter.
        whereSql.append(" from ").append(tableName).append(" where deleted=0 ");
        List<Object> argsArrayList = new ArrayList<>();
        if (!Util.isBlank(sqlfilename)) {
            whereSql.append("and sqlfilename like ? ");
            // The value is wrapped in % for a substring match, so any % or _ typed in sqlfilename
            // also acts as a wildcard.
            argsArrayList.add("%" + sqlfilename + "%");
        }
        String countSql = new StringBuilder("select count(1)").append(whereSql).toString();
        // Rows are ordered newest exectime first. argsArrayList holds only the filter value, so
        // the two trailing placeholders are left for queryForPage to fill from page and size.
        String listSql = new StringBuilder("select *").append(whereSql).append("order by exectime desc limit ? offset ?").toString();
        return queryForPage(listSql, countSql, argsArrayList.toArray(), page, size, upSqlExecuteLogBeanRemoteRowMapper);
    }

    /**
     * Any read failure is logged and rethrown, so the query fails rather than returning null entries.
     * err_count and skip_count read as 0 when the column is SQL NULL.
     */
    private RowMapper<SqlExecuteLog> upSqlExecuteLogBeanRemoteRowMapper = (rs, i) -> {
        try {
            SqlExecuteLog d = new SqlExecuteLog();
            d.setId(rs.getString("id"));
            d.setTaskId(rs.getString("task_id"));
            d.setServerId(rs.getString("server_id"));
            d.setServerName(rs.getString("server_name"));
            d.setSqlFileName(rs.getString("sqlfilename"));
            d.setSqlFilePath(rs.getString("sqlfilepath"));
            d.setIp(rs.getString("ip"));
            d.setDbName(rs.getString("db_name"));
            d.setDataId(rs.getString("data_id"));
            d.setUpgNames(rs.getString("upgnames"));
            d.setExectime(rs.getString("exectime"));
            d.setErrCount(rs.getInt("err_count"));
            d.setSkipCount(rs.getInt("skip_count"));
            d.setMessage(rs.getString("message"));
            d.setDbUrl(rs.getString("db_url"));
            d.setExecDetail(rs.getString("exec_detail"));

            return d;
        } catch (Exception e) {
            logger.error("SqlExecuteLogMapper row mapper error", e);
            throw e;
        }
    };

    /**
     * sql init
     */
    public static Map<String, List<String>> sqlmap = new HashMap<>();

    static {
        // Arrays.asList gives a fixed-size list. The first entry creates the full table, and the
        // later entries add data_id, db_url and two named indexes as separate statements.
        sqlmap.put("mysql", Arrays.asList(
                new String[]{"CREATE TABLE " + tableName +
                        "(id  decimal(20,0) primary key  comment 'ID', sqlfilename varchar(300) not null comment '脚本文件名', server_name  VARCHAR(128) " +
                        "comment '服务名', db_name varchar(100) not null  comment 'dbname', data_id varchar(100) , ip VARCHAR(64) comment 'ip', " +
                        "message varchar(550) comment '备注信息', task_id varchar(64)  comment '任务id', server_id varchar(64)  comment '服务id', " +
                        "sqlfilepath varchar(350) not null comment '脚本路径', upgnames VARCHAR(550) comment '补丁包名', err_count int default 0 comment '错误次数', " +
                        "skip_count int default 0 comment '跳过次数', exec_detail varchar(2500) comment '执行信息', db_url varchar(500) comment '数据库连接url', " +
                        "exectime datetime default CURRENT_TIMESTAMP comment '执行时间戳', deleted int default 0 comment '删除标记', " +
                        "index index_sqlfilename (sqlfilename), index index_db_name (db_name))",
                        " alter table " + tableName + " add data_id varchar(100) ",
                        " alter table " + tableName + " add db_url varchar(500) ",
                        " alter table " + tableName + " add INDEX " + tableName + "_index_sqlfilename (sqlfilename)",
                        " alter table " + tableName + " add INDEX " + tableName + "_index_db_name (db_name)",
                })
        );

        // H2 reuses the MySQL statements through a mutable copy, so a change to one list does not
        // reach the other.
        sqlmap.put("h2", new ArrayList<String>(sqlmap.get("mysql")));
        // These database types get empty lists, so no DDL for this table is provided for them.
        sqlmap.put("sqlserver", new ArrayList<String>());
        sqlmap.put("oracle", new ArrayList<String>());
        sqlmap.put("dm", new ArrayList<String>());
        sqlmap.put("st", new ArrayList<String>());
        sqlmap.put("pg", new ArrayList<String>());
    }

    /**
     * Updates the row when d has a non-blank id that already exists. Otherwise it inserts a new
     * row whose id comes from generateId(), not from d. An update writes only err_count,
     * skip_count, message and exec_detail. Any failure is rethrown as a plain Exception whose
     * message carries the cause's toString.
     */
    public boolean save2Em(SqlExecuteLog d) throws Exception {
        boolean success = false;
        try {
            String message = Util.null2String(d.getMessage());
            String execDetail = Util.null2String(d.getExecDetail());
            String upgnames = Util.null2String(d.getUpgNames());
            // A 600-char message becomes its first 250 chars, then "......", then its last 250
            // chars, then "--length(600)". That totals 519 chars, which stays under the
            // varchar(550) column.
            if (message.length() > 500) {
                message = message.substring(0, 250) + "......" + message.substring(message.length() - 250) + "--length(" + message.length() + ")";
            }
            // A 3000-char detail becomes 1200 + 6 + 1200 + 14 ("--length(3000)") = 2420 chars,
            // which stays within varchar(2500).
            if (execDetail.length() > 2500) {
                execDetail = execDetail.substring(0, 1200) + "......" + execDetail.substring(execDetail.length() - 1200) + "--length(" + execDetail.length() + ")";
            }
            if (upgnames.length() > 500) {
                upgnames = upgnames.substring(0, 250) + "......" + upgnames.substring(upgnames.length() - 250) + "--length(" + upgnames.length() + ")";
            }
            // With a blank id the && short-circuits, so the count query is skipped and the code
            // goes straight to insert.
            if (!Util.isBlank(d.getId()) && jdbcTemplate.queryForObject("select count(1) from " + tableName + " where  id=?", new Object[]{d.getId()}, Integer.class) > 0){
                success = jdbcTemplate.update("update " + tableName + " set err_count=?,skip_count=?,message=?,exec_detail=? where id=?",
                        new Object[]{d.getErrCount(), d.getSkipCount(), message, execDetail, d.getId()}) > 0;
            } else {
                String sql = "insert into " + tableName + "(id,sqlfilename,server_name,db_name,data_id,ip,message," +
                        "task_id,server_id,sqlfilepath,upgnames,err_count,skip_count,exec_detail,db_url,exectime,deleted) " +
                        "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
                // The 17 values follow the column list in order. exectime is bound from the bean
                // as given, and deleted starts at 0.
                success = jdbcTemplate.update(sql, new Object[]{generateId(),
                        d.getSqlFileName(),
                        d.getServerName(),
                        d.getDbName(),
                        d.getDataId(),
                        d.getIp(),
                        message,
                        d.getTaskId(),
                        d.getServerId(),
                        d.getSqlFilePath(),
                        upgnames,
                        d.getErrCount(),
                        d.getSkipCount(),
                        execDetail,
                        d.getDbUrl(),
                        d.getExectime(),
                        0}) > 0;
            }
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
        return success;
    }

    /**
     * Always inserts, giving every element a fresh generateId() and applying the same length
     * shortening as save2Em.
     */
    public void insertBatch(List<SqlExecuteLog> sqlExecuteLogs){
        String sql = "insert into " + tableName + "(id,sqlfilename,server_name,db_name,data_id,ip,message," +
                "task_id,server_id,sqlfilepath,upgnames,err_count,skip_count,exec_detail,db_url,exectime,deleted) " +
                "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
        List<Object[]> batchArgs = new ArrayList<>();
        for(SqlExecuteLog sqlExecuteLog : sqlExecuteLogs){
            String message = Util.null2String(sqlExecuteLog.getMessage());
            String execDetail = Util.null2String(sqlExecuteLog.getExecDetail());
            String upgnames = Util.null2String(sqlExecuteLog.getUpgNames());
            if (message.length() > 500) {
                message = message.substring(0, 250) + "......" + message.substring(message.length() - 250) + "--length(" + message.length() + ")";
            }
            if (execDetail.length() > 2500) {
                execDetail = execDetail.substring(0, 1200) + "......" + execDetail.substring(execDetail.length() - 1200) + "--length(" + execDetail.length() + ")";
            }
            if (upgnames.length() > 500) {
                upgnames = upgnames.substring(0, 250) + "......" + upgnames.substring(upgnames.length() - 250) + "--length(" + upgnames.length() + ")";
            }
            Object[] object = new Object[]{
                    generateId(),
                    sqlExecuteLog.getSqlFileName(),
                    sqlExecuteLog.getServerName(),
                    sqlExecuteLog.getDbName(),
                    sqlExecuteLog.getDataId(),
                    sqlExecuteLog.getIp(),
                    message,
                    sqlExecuteLog.getTaskId(),
                    sqlExecuteLog.getServerId(),
                    sqlExecuteLog.getSqlFilePath(),
                    upgnames,
                    sqlExecuteLog.getErrCount(),
                    sqlExecuteLog.getSkipCount(),
                    execDetail,
                    sqlExecuteLog.getDbUrl(),
                    sqlExecuteLog.getExectime(),
                    0};
            batchArgs.add(object);
        }
        // Sends all rows as one JDBC batch. The per-row update counts are discarded.
        jdbcTemplate.batchUpdate(sql, batchArgs);
    }
}
