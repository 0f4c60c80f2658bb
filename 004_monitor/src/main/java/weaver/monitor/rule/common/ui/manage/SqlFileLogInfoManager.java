package weaver.monitor.rule.common.ui.manage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.rule.common.ui.bean.PageResult;
import weaver.monitor.rule.common.ui.bean.SqlFilelog;
import weaver.monitor.util.SpringContextUtil;

/**
 * The SQL scripts of the installs (table sql_file_log): one row a script file and database of an
 * install task, with its state (0 to run, 1 run, 2 failed, 4 skipped as a copy, 5 ignored) and
 * how long it ran; and the scripts handed on to the upgrade centre (table up_sql_file_log).
 */
public class SqlFileLogInfoManager {

    private static final String COLUMNS = "id, sql_file_name, sql_file_path, db_name, db_id, status";

    private static final RowMapper<SqlFilelog> MAPPER = (rs, i) -> new SqlFilelog(rs.getString("id"), rs.getString("sql_file_name"),
            rs.getString("sql_file_path"), rs.getString("db_name"), rs.getString("db_id"), rs.getInt("status"));

    private static final SqlFileLogInfoManager INSTANCE = new SqlFileLogInfoManager();

    public static SqlFileLogInfoManager getInstance() {
        return INSTANCE;
    }

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    private static List<SqlFilelog> list(String where, Object... args) {
        return jdbcTemplate().query("select " + COLUMNS + " from sql_file_log where deleted = 0 and " + where + " order by sql_file_path", MAPPER, args);
    }

    // ---------------------------------------------------------------- writing

    /**
     * Saves rows {id, server name, file path, file name, task id, database id, database name, status}.
     */
    public boolean saveFileBatch(List<Object[]> batchArgs) {
        if (batchArgs == null || batchArgs.isEmpty()) {
            return true;
        }
        jdbcTemplate().batchUpdate("insert into sql_file_log (id, server_name, sql_file_path, sql_file_name, task_id, db_id, db_name, status,"
                + " expend_time, create_time, deleted) values (?,?,?,?,?,?,?,?,0,current_timestamp,0)", batchArgs);
        return true;
    }

    /**
     * Sets the state of scripts: rows {status, task id, database name, file name}.
     */
    public boolean updateFileBatch(List<Object[]> batchArgs) {
        if (batchArgs == null || batchArgs.isEmpty()) {
            return true;
        }
        jdbcTemplate().batchUpdate("update sql_file_log set status = ? where task_id = ? and db_name = ? and sql_file_name = ? and deleted = 0", batchArgs);
        return true;
    }

    /** Records the outcome of one script and how long it ran (ms). */
    public boolean updateFileStatus(String id, int status, long expendTime) {
        return jdbcTemplate().update("update sql_file_log set status = ?, expend_time = ? where id = ?", status, expendTime, id) > 0;
    }

    /** Marks every script of the task still to run as run. */
    public boolean updateAll(String taskId) {
        return jdbcTemplate().update("update sql_file_log set status = 1 where task_id = ? and status = 0 and deleted = 0", taskId) >= 0;
    }

    /** Hands the scripts of a task over to another task. */
    public boolean updateTaskId(String taskId, String newTaskId) {
        return jdbcTemplate().update("update sql_file_log set task_id = ? where task_id = ?", newTaskId, taskId) >= 0;
    }

    public boolean deleted() {
        return jdbcTemplate().update("update sql_file_log set deleted = 1 where deleted = 0") >= 0;
    }

    public boolean deletedByTaskId(String taskId) {
        return jdbcTemplate().update("update sql_file_log set deleted = 1 where task_id = ?", taskId) >= 0;
    }

    /** Brings back the scripts of the task (an interrupted install goes on). */
    public boolean recovery(String taskId) {
        return jdbcTemplate().update("update sql_file_log set deleted = 0 where task_id = ?", taskId) >= 0;
    }

    // ---------------------------------------------------------------- queries

    /** The script paths recorded for the task and database. */
    public List<String> queryExsitsFile(String taskId, String dbName) {
        return jdbcTemplate().queryForList("select sql_file_path from sql_file_log where task_id = ? and db_name = ? and deleted = 0",
                String.class, taskId, dbName);
    }

    /** A script of that name has been recorded for the database. */
    public boolean checkExsits(String dbName, String sqlFileName) {
        Integer count = jdbcTemplate().queryForObject("select count(*) from sql_file_log where db_name = ? and sql_file_name = ? and deleted = 0",
                Integer.class, dbName, sqlFileName);
        return count != null && count > 0;
    }

    /** The databases the task has scripts for. */
    public List<String> queryExsitsDB(String taskId) {
        return jdbcTemplate().queryForList("select distinct db_name from sql_file_log where task_id = ? and deleted = 0", String.class, taskId);
    }

    /** The names of the scripts recorded for the database. */
    public List<String> getSqlFileByDb(String dbName) {
        return jdbcTemplate().queryForList("select distinct sql_file_name from sql_file_log where db_name = ? and deleted = 0", String.class, dbName);
    }

    /** The names of the scripts ignored (state 5) for the database. */
    public List<String> getIgnoreSql(String dbName) {
        return jdbcTemplate().queryForList("select distinct sql_file_name from sql_file_log where db_name = ? and status = 5 and deleted = 0",
                String.class, dbName);
    }

    /**
     * The databases (db_id, db_name) of the task: with pending = 0 those with scripts still to
     * run, otherwise all of them.
     */
    public List<Map<String, Object>> queryAllDB(String taskId, int pending) {
        String where = pending == 0 ? " and status = 0" : "";
        return jdbcTemplate().queryForList("select distinct db_id, db_name from sql_file_log where task_id = ? and deleted = 0" + where
                + " order by db_name", taskId);
    }

    /** The databases (db_id) of that name in the task. */
    public List<Map<String, Object>> queryDBIdByName(String taskId, String dbName) {
        return jdbcTemplate().queryForList("select distinct db_id, db_name from sql_file_log where task_id = ? and db_name = ? and deleted = 0",
                taskId, dbName);
    }

    /** How many scripts of the task are in that state. */
    public int count(int status, String taskId) {
        Integer count = jdbcTemplate().queryForObject("select count(*) from sql_file_log where status = ? and task_id = ? and deleted = 0",
                Integer.class, status, taskId);
        return count == null ? 0 : count;
    }

    /** The scripts of the database still to run. */
    public List<SqlFilelog> queryByDB(String taskId, String dbName, String dbId) {
        return list("task_id = ? and db_name = ? and db_id = ? and status = 0", taskId, dbName, dbId);
    }

    /** The scripts still to run outside the i18n folders. */
    public List<SqlFilelog> queryNoI18n(String taskId, String dbName, String dbId) {
        return list("task_id = ? and db_name = ? and db_id = ? and status = 0 and sql_file_path not like ?", taskId, dbName, dbId, "%i18n%");
    }

    /** The scripts still to run under that folder. */
    public List<SqlFilelog> queryByPath(String taskId, String dbName, String dbId, String path) {
        return list("task_id = ? and db_name = ? and db_id = ? and status = 0 and sql_file_path like ?", taskId, dbName, dbId, path + "%");
    }

    /** The incremental scripts (named sql*) still to run. */
    public List<SqlFilelog> queryIncrementSql(String taskId, String dbName, String dbId) {
        return list("task_id = ? and db_name = ? and db_id = ? and status = 0 and sql_file_name like ?", taskId, dbName, dbId, "sql%");
    }

    public List<SqlFilelog> queryById(String id) {
        return list("id = ?", id);
    }

    /** The rows of a script name for a database of the task. */
    public List<SqlFilelog> queryByDBAndFileName(String sqlFileName, String taskId, String dbName, String dbId) {
        return list("sql_file_name = ? and task_id = ? and db_name = ? and db_id = ?", sqlFileName, taskId, dbName, dbId);
    }

    /** The scripts of the task and database. */
    public List<SqlFilelog> queryFileByDBName(String taskId, String dbName) {
        return list("task_id = ? and db_name = ?", taskId, dbName);
    }

    /**
     * One row for each script name that the task holds more than once for a database while still
     * to run.
     */
    public List<SqlFilelog> getDuplicateFile(String taskId) {
        List<SqlFilelog> rows = list("task_id = ? and status = 0", taskId);
        Map<String, Integer> counts = new java.util.HashMap<>();
        rows.forEach(r -> counts.merge(r.getDbId() + "|" + r.getDbName() + "|" + r.getSqlFileName(), 1, Integer::sum));
        List<SqlFilelog> result = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (SqlFilelog r : rows) {
            String key = r.getDbId() + "|" + r.getDbName() + "|" + r.getSqlFileName();
            if (counts.get(key) > 1 && seen.add(key)) {
                result.add(r);
            }
        }
        return result;
    }

    /** The grant scripts (named *12.sql) of the task still to run. */
    public List<SqlFilelog> getRightFile(String taskId) {
        return list("task_id = ? and status = 0 and sql_file_name like ?", taskId, "%12.sql");
    }

    /** A page of the runs of scripts of that name (all when no name is given). */
    public PageResult queryBySqlFileName(String sqlFileName, int page, int size) {
        String where = " from sql_file_log where deleted = 0 and sql_file_name like ?";
        String like = "%" + (sqlFileName == null ? "" : sqlFileName) + "%";
        Integer total = jdbcTemplate().queryForObject("select count(*)" + where, Integer.class, like);
        int pageNo = Math.max(page, 1);
        List<Map<String, Object>> rows = jdbcTemplate().queryForList("select id, sql_file_name, sql_file_path, task_id, db_name, db_id, status,"
                + " expend_time, create_time" + where + " order by create_time desc limit ? offset ?", like, size, (pageNo - 1) * size);
        return new PageResult(rows, total == null ? 0 : total);
    }

    // ---------------------------------------------------------------- handed on to the upgrade centre

    /** Saves the scripts of the database as known to the upgrade centre. */
    public boolean saveUpSqlFileLogBatch(String dbName, List<SqlFilelog> sqlFilelogs) {
        if (sqlFilelogs == null || sqlFilelogs.isEmpty()) {
            return true;
        }
        List<Object[]> args = new ArrayList<>();
        for (SqlFilelog log : sqlFilelogs) {
            args.add(new Object[]{dbName, log.getSqlFileName(), log.getSqlFilePath(), log.getStatus()});
        }
        jdbcTemplate().batchUpdate("insert into up_sql_file_log (db_name, sql_file_name, sql_file_path, status, create_time)"
                + " values (?,?,?,?,current_timestamp)", args);
        return true;
    }

    public List<Map<String, Object>> queryUpSqlFileLog(String dbName, String sqlFileName) {
        return jdbcTemplate().queryForList("select * from up_sql_file_log where db_name = ? and sql_file_name = ?", dbName, sqlFileName);
    }

    public boolean deleteUpSqlFileLog() {
        return jdbcTemplate().update("delete from up_sql_file_log") >= 0;
    }
}
