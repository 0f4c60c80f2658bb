/*
 * Stores backup progress records in the SYSTEMBAKUP_PROCESS table through plain SQL on a
 * JdbcTemplate taken from the Spring context. Loading the class runs the static block, which
 * creates the table when BakupTool reports it missing, so the static jdbcTemplate field must stay
 * declared above that block. insertOrUpdateTable uses the pair of task id and file name to choose
 * between update and insert. The query methods turn result rows back into SystemBakupProcess
 * objects with every value as a string. Write methods log a failure and return false instead of
 * throwing.
 */
package weaver.monitor.rule.common.systemBakup.mapper;

import cn.hutool.core.collection.CollUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupProcess;
import weaver.monitor.rule.common.systemBakup.utils.BakupTool;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.SpringContextUtil;

public class SystemBakupProcessMapper {
    private static final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    
    // 根据数据库类型生成创建表的SQL
    private static String getCreateTableSql() {
        // The database product name from the connection metadata selects the DDL dialect. The
        // connection is closed by try-with-resources once the check is done.
        try (Connection conn = jdbcTemplate.getDataSource().getConnection()) {
            String dbType = conn.getMetaData().getDatabaseProductName();
            // Every branch, including the failure path, produces the same columns: an
            // auto-increment id, deleted defaulting to 0, and start_time defaulting to the insert
            // time.
            if("H2".equalsIgnoreCase(dbType)) {
                return "CREATE TABLE SYSTEMBAKUP_PROCESS (" +
                        "id INT auto_increment PRIMARY KEY, " +
                        "taskId VARCHAR(64), " +
                        "file_name VARCHAR(64), " +
                        "status VARCHAR(1024), " +
                        "process VARCHAR(10), " +
                        "deleted INT DEFAULT 0, " +
                        "start_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "end_time TIMESTAMP)";
            } else {
                // 默认使用MySQL语法
                return "CREATE TABLE SYSTEMBAKUP_PROCESS (" +
                        "id INT AUTO_INCREMENT PRIMARY KEY, " +
                        "taskId VARCHAR(64), " +
                        "file_name VARCHAR(64), " +
                        "status VARCHAR(1024), " +
                        "process VARCHAR(10), " +
                        "deleted INT DEFAULT 0, " +
                        "start_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "end_time TIMESTAMP)";
            }
        } catch (Exception e) {
            // When the metadata cannot be read, the MySQL form is still returned, so table
            // creation can still be attempted.
            LoggerUtil.writeErrorLog(e, "获取数据库类型失败，使用默认MySQL语法");
            // 发生异常时使用默认的MySQL语法
            return "CREATE TABLE SYSTEMBAKUP_PROCESS (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY, " +
                    "taskId VARCHAR(64), " +
                    "file_name VARCHAR(64), " +
                    "status VARCHAR(1024), " +
                    "process VARCHAR(10), " +
                    "deleted INT DEFAULT 0, " +
                    "start_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                    "end_time TIMESTAMP)";
        }
    }

    /**
     * Base listing used by queryRule for both the count and the page. It hides rows marked deleted
     * and puts the newest start_time first.
     */
    private String QUERY_TABLE_SQL = "select * from SYSTEMBAKUP_PROCESS where deleted = 0 order by start_time desc";

    /**
     * start_time and deleted are left out so their column defaults fill them.
     */
    private static String INSERT_TABLE_SQL = "insert into SYSTEMBAKUP_PROCESS(taskId,file_name,status,process,end_time) values(?,?,?,?,?)";


    public boolean insertTable(SystemBakupProcess bakupProcess) {
        try {
            // Any database error is logged and turned into a false result rather than thrown.
            jdbcTemplate.update(INSERT_TABLE_SQL, bakupProcess.getTaskId(),bakupProcess.getFileName(),bakupProcess.getStatus(),bakupProcess.getProcess(),bakupProcess.getEndTime());
            return true;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e,"更新SYSTEMBAKUP_RULE表抛出异常");
            return false;
        }
    }
    
    /**
     * 插入或更新备份进度记录
     */
    @Transactional
    public boolean insertOrUpdateTable(SystemBakupProcess bakupProcess) {
        try {
            // 检查记录是否存在
            String checkExistsSql = "SELECT COUNT(1) FROM SYSTEMBAKUP_PROCESS WHERE taskId = ? AND file_name = ?";
            // The count over taskId and file_name decides the branch. More than one matching row
            // still leads to the update, which then changes every matching row.
            int count = jdbcTemplate.queryForObject(checkExistsSql,
                new Object[]{bakupProcess.getTaskId(), bakupProcess.getFileName()}, Integer.class);
            
            if (count > 0) {
                // 记录已存在，执行更新操作
                String updateSql = "UPDATE SYSTEMBAKUP_PROCESS SET status = ?, process = ?, end_time = ? WHERE taskId = ? AND file_name = ?";
                jdbcTemplate.update(updateSql, 
                    bakupProcess.getStatus(), 
                    bakupProcess.getProcess(), 
                    bakupProcess.getEndTime(),
                    bakupProcess.getTaskId(), 
                    bakupProcess.getFileName());
                
                LoggerUtil.writeInfoLog("更新备份进度记录：" + bakupProcess.getTaskId() + " - " + bakupProcess.getFileName());
            } else {
                // 记录不存在，执行插入操作
                jdbcTemplate.update(INSERT_TABLE_SQL, 
                    bakupProcess.getTaskId(),
                    bakupProcess.getFileName(),
                    bakupProcess.getStatus(),
                    bakupProcess.getProcess(),
                    bakupProcess.getEndTime());
                
                LoggerUtil.writeInfoLog("插入备份进度记录：" + bakupProcess.getTaskId() + " - " + bakupProcess.getFileName());
            }
            return true;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "插入或更新SYSTEMBAKUP_PROCESS表抛出异常");
            return false;
        }
    }

    /**
     * Returns a map whose "data" entry holds one page of records and whose "totalSize" entry holds
     * the count of all non-deleted rows. currentPage is 1-based.
     */
    public Map<String, Object> queryRule(Integer currentPage, Integer pageSize) {
        // 先获取总数
        String countSql = "select count(*) from (" + QUERY_TABLE_SQL + ") count_table";
        // The count wraps the same base query as a derived table, so the total matches the filter
        // used for the page.
        int totalSize = jdbcTemplate.queryForObject(countSql, Integer.class);
        
        // 构建分页SQL
        int startRow = (currentPage - 1) * pageSize;
        String paginatedSql = QUERY_TABLE_SQL + " LIMIT " + pageSize + " OFFSET " + startRow;
        
        List<Map<String, Object>> list = jdbcTemplate.queryForList(paginatedSql);
        List<SystemBakupProcess> arrayList = new ArrayList<>();
        Map<String, Object> map = null;
        if (CollUtil.isNotEmpty(list)) {
            for (int i = 0; i < list.size(); i++) {
                map = list.get(i);
                // Each column is turned into text by concatenation, so a null value, such as an
                // end_time not yet set, becomes the string "null".
                String id = map.get("id") + "";
                String taskId = map.get("taskId") + "";
                String fileName = map.get("file_name") + "";
                String status = map.get("status") + "";
                String process = map.get("process") + "";
                String startTime = map.get("start_time") + "";
                String endTime = map.get("end_time") + "";
                SystemBakupProcess bakupProcess = new SystemBakupProcess();
                bakupProcess.setId(id);
                bakupProcess.setTaskId(taskId);
                bakupProcess.setFileName(fileName);
                bakupProcess.setStatus(status);
                bakupProcess.setProcess(process);
                bakupProcess.setStartTime(startTime);
                bakupProcess.setEndTime(endTime);
                arrayList.add(bakupProcess);
            }
        }
        map = new HashMap<>();
        map.put("data", arrayList);
        map.put("totalSize", totalSize);
        return map;
    }

    public List<SystemBakupProcess> queryByTaskId(String taskId) {
        // Unlike queryRule, this lookup is unpaged and unordered. It returns every non-deleted row
        // of the task, or an empty list when none match.
        String QUERY_TABLE_SQL = "select * from SYSTEMBAKUP_PROCESS where taskId = ? and deleted = 0";
        List<Map<String, Object>> list = jdbcTemplate.queryForList(QUERY_TABLE_SQL, taskId);
        List<SystemBakupProcess> alist = new ArrayList<>();
        Map<String, Object> map = null;
        if (CollUtil.isNotEmpty(list)) {
            for (int i = 0; i < list.size(); i++) {
                map = list.get(i);
                String id = map.get("id") + "";
                String aTaskId = map.get("taskId") + "";
                String fileName = map.get("file_name") + "";
                String status = map.get("status") + "";
                String process = map.get("process") + "";
                String startTime = map.get("start_time") + "";
                String endTime = map.get("end_time") + "";
                SystemBakupProcess bakupProcess = new SystemBakupProcess();
                bakupProcess.setId(id);
                bakupProcess.setTaskId(aTaskId);
                bakupProcess.setFileName(fileName);
                bakupProcess.setStatus(status);
                bakupProcess.setProcess(process);
                bakupProcess.setStartTime(startTime);
                bakupProcess.setEndTime(endTime);
                alist.add(bakupProcess);
            }
            return alist;
        } else {
            return alist;
        }

    }

    public List<String> getAllTaskId() {
        // Deleted rows are not filtered here, so task ids whose records are all marked deleted
        // still appear.
        String QUERY_TABLE_SQL = "SELECT DISTINCT taskId FROM systembakup_process;";
        List<String> list = jdbcTemplate.queryForList(QUERY_TABLE_SQL, String.class);
        if (CollUtil.isNotEmpty(list)) {
            return list;
        } else {
            return new ArrayList<>();
        }

    }

    static {
        // Runs once at class load. A failed create is only logged, which leaves later queries to
        // fail against the missing table.
        if (!BakupTool.checkTableExists("SYSTEMBAKUP_PROCESS")) {
            try {
                jdbcTemplate.execute(getCreateTableSql());
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "创建SYSTEMBAKUP_PROCESS备份开关表失败");
            }
        }
    }

}
