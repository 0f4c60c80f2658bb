/*
 * Reads and writes upgrade task rows in UP_TASK through JdbcTemplate, turning each row into an
 * UpTaskDo with upTaskDoRowMapper. Tasks are soft-deleted by setting deleted=1, and most queries
 * filter on deleted=0. insertOrUpdateInEm writes a task by task_id: it updates when a live row
 * exists and otherwise inserts with a new id from generateId. The "last" lookups sort by id
 * descending and take the first row. The static sqlmap holds per-database DDL, whose MySQL list
 * also adds columns one by one to an existing table. refreshId gives ids to rows that lack one and
 * then tries to make id the primary key.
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

import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**
 * <p>
 * 升级任务表 服务类
 * </p>
 *
 */
@Component
public class UpTaskMapper extends UpBaseMapper {

    /**
     * Obtained from the Spring context when the instance is created, even though the class is also
     * a Spring component.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static Logger logger = LogManager.getLogger(UpTaskMapper.class);

    public static String tableName = "UP_TASK";

    /**
     * Keyed by database type name; each value lists the DDL statements for that database, the
     * CREATE TABLE first.
     */
    public static Map<String, List<String>> sqlmap = new HashMap<String, List<String>>();

    public List<UpTaskDo> getListInEm(String taskId) throws Exception {
        // task_id is not declared unique in the DDL, so this returns every live row that has it.
        String sql = "select * from " + tableName + " where  deleted=0 and task_id=?";
        try {
            List<UpTaskDo> list = jdbcTemplate.query(sql, new Object[] {taskId}, upTaskDoRowMapper);
            return list;
        } catch (Exception e) {
            // Only the text of the original exception is kept, inside the message of the checked
            // Exception thrown here.
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * 获取最后一个任务
     *
     * @return
     * @throws Exception
     */
    public UpTaskDo getLastOne() throws Exception {
        // Loads every live row and keeps the one with the largest id; null when the table has no
        // live rows.
        String sql = "select * from " + tableName + " where  deleted=0  order by id desc ";

        try {
            List<UpTaskDo> list = this.jdbcTemplate.query(sql, new Object[] {}, upTaskDoRowMapper);
            if (Util.isEmpty(list)) {
                return null;
            }
            return list.get(0);
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }

    }

    /**
     * 根据pgcodes查询任务
     *
     * @return
     * @throws Exception
     */
    public List<UpTaskDo> queryByPgcodeInEm(String pgcodes) throws Exception {
        // pgcodes is matched as one exact string, not as a member of a list.
        String sql = "select * from " + tableName + " where  deleted=0 and pgcodes=? order by id desc";
        try {
            List<UpTaskDo> list = jdbcTemplate.query(sql, new Object[] {pgcodes}, upTaskDoRowMapper);
            return list;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * 查询id大于指定id的所有任务
     *
     * @throws Exception
     */
    public List<UpTaskDo> queryAfterId(String id) throws Exception {
        // No ORDER BY, so the database decides the order of the returned rows.
        String sql = "select * from " + tableName + " where  deleted=0 and id>?";
        try {
            List<UpTaskDo> list = jdbcTemplate.query(sql, new Object[] {id}, upTaskDoRowMapper);
            return list;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * 获取当前数据库所有的任务
     *
     * @return
     */
    public List<UpTaskDo> getAllInEm() throws Exception {
        String sql = "select * from " + tableName + " where deleted=0 order by id desc";
        try {
            List<UpTaskDo> list = jdbcTemplate.query(sql, new Object[] {}, upTaskDoRowMapper);
            return list;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * 获取最后一个升级成功的预升级任务
     *
     * @throws Exception
     */
    public UpTaskDo getLastOneTask4Preupgrade() throws Exception {
        // Only pre-upgrade tasks whose status equals the key of Status.UPGRADE_SUCCESS count; the
        // one with the largest id is returned.
        String sql = "select * from " + tableName +
                " where  deleted=0 and ispreupgrade=1 and status=? order by id desc ";
        try {
            List<UpTaskDo> list = jdbcTemplate.query(sql,
                    new Object[] {Status.UPGRADE_SUCCESS.getKey()}, upTaskDoRowMapper);

            if (Util.isEmpty(list)) {
                return null;
            }
            return list.get(0);
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * 根据状态查询任务
     *
     * @throws Exception
     */
    public List<UpTaskDo> queryByStatusInEm(String status) throws Exception {
        String sql = "select * from " + tableName + " where deleted=0 and  status =? order by id desc";
        try {
            List<UpTaskDo> list = jdbcTemplate.query(sql, new Object[] {status}, upTaskDoRowMapper);
            return list;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * 获取最后一次成功任务之后的所有非预升级任务，没有成功任务时返回所有非预升级任务
     *
     * @return
     */
    public List<UpTaskDo> queryAllTaskAfterLastSuccessTask() throws Exception {
        try {
            // queryLastSucceedTask returns null only when no task succeeded. A failure of its own
            // query is thrown and reported below.
            UpTaskDo lastSuccessTask = queryLastSucceedTask();
            // With no successful task, every live non-pre-upgrade task is returned, newest id
            // first.
            if (lastSuccessTask == null) {
                return jdbcTemplate.query(
                        "select * from " + tableName + " where deleted=0 and ispreupgrade=0  order by id desc",
                        new Object[] {}, upTaskDoRowMapper);
            }

            String lastSuccessTaskId = lastSuccessTask.getId();
            // With tasks 1 to 5 and task 3 the last success, this returns tasks 5 and 4.
            return jdbcTemplate.query("select * from " + tableName +
                    " where deleted=0  and id > ? and ispreupgrade=0 order by id desc",
                    new Object[] {lastSuccessTaskId}, upTaskDoRowMapper);
        } catch (Exception e) {
            // Unlike the other wrappers here, this keeps the original exception as the cause.
            throw new Exception("查询最后一次成功任务之后的所有任务失败：" + e.getMessage(), e);
        }
    }

    /**
     * 获取最后一条状态为成功的任务返回，如果一个都没有的话返回空
     *
     * @return UpTaskDo
     */
    public UpTaskDo queryLastSucceedTask() {
        // ispreupgrade=0 keeps pre-upgrade successes out, so a successful pre-upgrade never
        // becomes the reference point for queryAllTaskAfterLastSuccessTask.
        String sql = "select * from " + tableName +
                " where deleted=0 and  status =? and ispreupgrade=0 order by id desc";
        try {
            List<UpTaskDo> list = jdbcTemplate.query(sql,
                    new Object[] {Status.UPGRADE_SUCCESS.getKey()}, upTaskDoRowMapper);
            return Util.isEmpty(list) ? null : list.get(0);
        } catch (Exception e) {
            // Errors are printed and thrown on to the caller.
            e.printStackTrace();
            // Thrown as an unchecked RuntimeException, so callers are not forced to declare it.
            throw new RuntimeException("数据库执行脚本失败！" + e, e);
        }
    }

    /**
     * 根据taskId获取pagecode
     */
    public String getPagecodeByTaskId(String taskId) {
        // Returns an empty string when no live row has the task_id, and the first row's pgcodes
        // otherwise.
        String sql = "select * from " + tableName + " where  deleted=0 and task_id = ?";
        List<UpTaskDo> result = jdbcTemplate.query(sql, new Object[] {taskId}, upTaskDoRowMapper);
        if (Util.isEmpty(result)) {
            return "";
        }
        return result.get(0).getPgCodes();
    }

    /**
     * 补充id，并尝试为id添加主键
     */
    public void refreshId() {
        // Rows without an id are taken oldest first by create_time, so ids are handed out in
        // creation order.
        String sql = "select * from " + tableName + " where id is null order by create_time asc";
        List<UpTaskDo> result = jdbcTemplate.query(sql, new Object[] {}, upTaskDoRowMapper);

        for (UpTaskDo upTaskDo : result) {
            if (Util.isBlank(upTaskDo.getId())) {
                // The update matches on task_id among rows still without an id, so all such rows
                // sharing that task_id receive the same id.
                boolean condition = jdbcTemplate.update(
                        "update " + tableName + " set id=? where task_id=? and id is null",
                        generateId(), upTaskDo.getTaskId()) > 0;
            }
        }
        try {
            // Runs after the ids are filled; when a key already exists or ids are still null or
            // repeated the statement fails, and the error is printed rather than thrown.
            jdbcTemplate.update("alter table  " + tableName + " add primary key(id)");
        } catch (Exception e) {
            Exception e1 = new Exception("已添加过主键", e);
            e1.printStackTrace();
        }
    }

    /**
     * 查询最终成功的任务的taskId
     */
    public List<String> querySucceedTaskIds() {
        // No deleted filter here, so soft-deleted successful tasks are included, in creation
        // order.
        String sql = "select task_id from " + tableName + " where status = ? order by create_time asc";
        return jdbcTemplate.queryForList(sql, new Object[] {Status.UPGRADE_SUCCESS.getKey()}, String.class);
    }

    /**
     * 查询最终成功的任务
     */
    public Map<String, Object> querySucceedTask(Integer curPage, Integer pageSize) {
        String baseSql = "select * from " + tableName + " where status = 'upgradesuccess' order by create_time asc";
        // The count wraps the whole query as a subquery, so totalSize is the number of matching
        // rows before paging.
        String countSql = "select count(*) from (" + baseSql + ") count_table";
        int totalSize = jdbcTemplate.queryForObject(countSql, Integer.class);
        // 分页查询数据
        int startRow = (curPage - 1) * pageSize;
        // curPage 3 with pageSize 20 gives startRow 40, which returns rows 41 to
        // 60. curPage starts at 1. A null curPage or pageSize throws when unboxed.
        List<UpTaskDo> all = jdbcTemplate.query(baseSql, upTaskDoRowMapper);
        // All matching rows are loaded and sliced in memory: with 45 rows, page 3 of size 20 gives
        // subList(40, 45), five rows, and a page past the end gives an empty list.
        List<UpTaskDo> list = new ArrayList<>(all.subList(Math.min(startRow, all.size()),
                Math.min(startRow + pageSize, all.size())));
        Map<String, Object> map = new HashMap<>();
        // The result map has two keys: "data" for the page of tasks and "totalSize" for the full
        // count.
        map.put("data", list);
        map.put("totalSize", totalSize);
        return map;
    }

    /**
     * 行映射
     */
    private RowMapper<UpTaskDo> upTaskDoRowMapper = (rs, rowNum) -> {
        try {
            UpTaskDo d = new UpTaskDo();
            d.setId(rs.getString("id"));
            d.setTaskId(rs.getString("task_id"));
            d.setIp(rs.getString("ip"));
            d.setUpgradeType(rs.getString("upgrade_type"));
            d.setStatus(rs.getString("status"));
            // JDBC getInt and getFloat return 0 for SQL NULL, so missing counters and percent read
            // as 0.
            d.setCurrentBatch(rs.getInt("current_batch"));
            d.setTotalBatch(rs.getInt("total_batch"));
            d.setCurrentIndex(rs.getInt("current_index"));
            d.setTotal(rs.getInt("total"));
            d.setPercent(rs.getFloat("percent"));
            d.setDontExecuteSql(rs.getString("dontExecuteSql"));
            d.setCreateTime(rs.getString("create_time"));
            d.setUpdateTime(rs.getString("update_time"));
            d.setUpPolicy(rs.getString("up_policy"));
            d.setCrmId(rs.getString("crmid"));
            // canceled is a varchar(2) column in the DDL but is read as an int, which relies on
            // the driver converting values such as "1".
            d.setCanceled(rs.getInt("canceled"));
            d.setPgCodes(rs.getString("pgcodes"));
            d.setIsPreUpgrade(rs.getInt("ispreupgrade"));
            d.setEmonitorVersion(rs.getString("emonitor_version"));
            d.setUpgradeToolVersion(rs.getString("upgradeToolVersion"));

            return d;
        } catch (Exception e) {
            logger.warn("upTaskDoRowMapper row mapper error ", e);
            // A mapping failure is thrown on, so result lists hold no null entries.
            throw new SQLException("upTaskDoRowMapper row mapper error", e);
        }
    };

    static {
        // The MySQL list creates the full table and then adds single columns and the task_id
        // index, so an existing UP_TASK without those columns can be extended. Against a table
        // that already has them, MySQL reports a duplicate column error whose text contains the
        // keyword "duplicate" from up_sqlexclude.
        sqlmap.put("mysql",
                Arrays.asList("CREATE TABLE " + tableName
                        + "(id  decimal(20,0) primary key comment 'ID', task_id varchar(64), pgcodes varchar(500), ip VARCHAR(64) , upgrade_type  varchar(30), status varchar(60), current_batch  int, total_batch  int, current_index  int, total  int, percent float, dontExecuteSql varchar(2),  create_time datetime, update_time datetime, crmid varchar(30), up_policy varchar(30), emonitor_version varchar(150), upgradeToolVersion varchar(100), ispreupgrade int default 0, deleted int default 0, canceled varchar(2)  )",
                        " alter table " + tableName + " add id  decimal(20,0) comment 'ID'  first ",
                        " alter table " + tableName + " add ip VARCHAR(64) comment 'ip' ",
                        " alter table " + tableName + " add up_policy varchar(30) ",
                        " alter table " + tableName + " add crmid varchar(30) ",
                        " alter table " + tableName + " add current_batch int ",
                        " alter table " + tableName + " add total_batch int ",
                        " alter table " + tableName + " add deleted int default 0",
                        " alter table " + tableName + " add ispreupgrade int default 0",
                        " alter table " + tableName + " add emonitor_version varchar(150)",
                        " alter table " + tableName + " add upgradeToolVersion varchar(100)",
                        " create index " + tableName + "_index_task_id ON " + tableName + "(task_id)"));

        // H2 reuses the MySQL statements in its own copy of the list.
        sqlmap.put("h2", new ArrayList<>(sqlmap.get("mysql")));

        // The other databases only get the full CREATE TABLE and the task_id index.
        sqlmap.put("sqlserver", Arrays
                .asList("CREATE TABLE " + tableName
                        + "(id  bigint primary key , task_id varchar(64), pgcodes varchar(500), ip VARCHAR(64) , upgrade_type  varchar(30), status varchar(60), current_batch  int, total_batch  int, current_index  int, total  int, percent float, dontExecuteSql varchar(2),  create_time datetime , update_time datetime , crmid varchar(30), up_policy varchar(30), emonitor_version varchar(150), upgradeToolVersion varchar(100), ispreupgrade int default 0, deleted int default 0, canceled varchar(2)  )",
                        " create index " + tableName + "_index_task_id ON " + tableName + "(task_id)"));

        // Oracle stores create_time and update_time as varchar2(30), which the mapper reads with
        // getString like every other database.
        sqlmap.put("oracle", Arrays
                .asList("CREATE TABLE " + tableName
                        + "(id number primary key , task_id varchar2(64), pgcodes varchar2(500), ip VARCHAR2(64) , upgrade_type  varchar2(30), status varchar2(60), current_batch  int, total_batch  int, current_index  int, total  int, percent float, dontExecuteSql varchar2(2),  create_time varchar2(30) , update_time varchar2(30) , crmid varchar2(30), up_policy varchar2(30), ispreupgrade int default 0, emonitor_version varchar2(150), upgradeToolVersion varchar2(100), deleted int default 0, canceled varchar2(2)  )",
                        " create index " + tableName + "_index_task_id ON " + tableName + "(task_id)"));
        sqlmap.put("dm", Arrays
                .asList("CREATE TABLE " + tableName
                        + "(id number primary key , task_id varchar(64), pgcodes varchar(500), ip VARCHAR(64) , upgrade_type  varchar(30), status varchar(60), current_batch  int, total_batch  int, current_index  int, total  int, percent float, dontExecuteSql varchar(2),  create_time date , update_time date , crmid varchar(30), up_policy varchar(30), ispreupgrade int default 0, emonitor_version varchar(150), upgradeToolVersion varchar(100), deleted int default 0, canceled varchar(2)  )",
                        " create index " + tableName + "_index_task_id ON " + tableName + "(task_id)"));

        // The "st" type reuses the "dm" statements in its own copy of the list.
        sqlmap.put("st", new ArrayList<>(sqlmap.get("dm")));

        sqlmap.put("pg", Arrays
                .asList("CREATE TABLE " + tableName
                        + "(id  bigint primary key , task_id varchar(64), pgcodes varchar(500), ip VARCHAR(64) , upgrade_type  varchar(30), status varchar(60), current_batch  int, total_batch  int, current_index  int, total  int, percent float, dontExecuteSql varchar(2),  create_time timestamp , update_time timestamp , crmid varchar(30), up_policy varchar(30), ispreupgrade int default 0, emonitor_version varchar(150), upgradeToolVersion varchar(100), deleted int default 0, canceled varchar(2)  )",
                        " create index " + tableName + "_index_task_id ON " + tableName + "(task_id)"));

    }

    /**
     * 往数据库插入或更新任务
     *
     * @return 影响到数据时返回true
     */
    public synchronized boolean insertOrUpdateInEm(UpTaskDo upTask) throws Exception {
        // synchronized keeps the count check and the write of one call together against other
        // calls on this instance only.
        try {
            // 如果数据库中存在则update，否则进行insert
            if (jdbcTemplate.queryForObject("select count(1) from " + tableName + " where deleted=0 and task_id=?",
                    new Object[] {upTask.getTaskId()}, Integer.class) > 0) {
                // The update refreshes update_time to now and leaves id, ip and create_time as
                // they were, for every row with this task_id.
                return jdbcTemplate.update(
                        "update " + tableName
                                + " set pgcodes=?,status=?,percent=?,current_batch=?,total_batch=?,current_index=?,total=?,upgrade_type=?,dontExecuteSql=?,canceled=?,crmid=?,up_policy=?,ispreupgrade=?,upgradeToolVersion=?,emonitor_version=?,update_time=? where task_id=?",
                        upTask.getPgCodes(), upTask.getStatus(), upTask.getPercent(), upTask.getCurrentBatch(),
                        upTask.getTotalBatch(), upTask.getCurrentIndex(), upTask.getTotal(), upTask.getUpgradeType(),
                        upTask.getDontExecuteSql(),
                        upTask.getCanceled(), upTask.getCrmId(), upTask.getUpPolicy(), upTask.getIsPreUpgrade(),
                        upTask.getUpgradeToolVersion(), upTask.getEmonitorVersion(), TimeUtil.getCurrentTimeString(),
                        upTask.getTaskId()) > 0;
            } else {
                // An insert takes create_time from the task object and a new id from generateId,
                // and leaves update_time unset.
                return jdbcTemplate.update(
                        "insert into " + tableName
                                + "(id,task_id,ip,pgcodes,status,percent,current_batch,total_batch,current_index,total,upgrade_type,canceled,crmid,up_policy,ispreupgrade,upgradeToolVersion,emonitor_version,dontExecuteSql,create_time) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        generateId(),
                        upTask.getTaskId(), upTask.getIp(), upTask.getPgCodes(), upTask.getStatus(),
                        upTask.getPercent(), upTask.getCurrentBatch(), upTask.getTotalBatch(), upTask.getCurrentIndex(),
                        upTask.getTotal(), upTask.getUpgradeType(), upTask.getCanceled(), upTask.getCrmId(),
                        upTask.getUpPolicy(),
                        upTask.getIsPreUpgrade(),
                        upTask.getUpgradeToolVersion(), upTask.getEmonitorVersion(), upTask.getDontExecuteSql(),
                        upTask.getCreateTime()) > 0;
            }
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * 取消任务
     */
    public boolean cancelTask(String taskId) {
        // Sets canceled to 1 for every row with this task_id, deleted or not; true when at least
        // one row changed.
        return jdbcTemplate.update("update " + tableName + " set canceled=1,update_time=? where task_id=?",
                TimeUtil.getCurrentTimeString(), taskId) > 0;
    }

    /**
     * 忽略当前错误的SQL
     *
     * @throws Exception
     */
    public boolean dontExecuteSql(String dontExecuteSql, String taskId) throws Exception {
        try {
            // Stores the caller's value in the dontExecuteSql column for the task; true when at
            // least one row changed.
            return jdbcTemplate.update("update " + tableName + " set dontExecuteSql=? where task_id=?",
                    dontExecuteSql, taskId) > 0;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * 删除任务，软删除
     *
     * @throws Exception
     */
    public boolean deleteTask(String taskId) throws Exception {
        try {
            // Soft delete: the row stays in the table and disappears only from queries that filter
            // on deleted=0.
            return jdbcTemplate.update("update " + tableName + " set deleted=1 where task_id=?", taskId) > 0;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }
}
