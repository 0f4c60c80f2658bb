/*
 * Records each system backup restore, per task and per server, in SYSTEMBAKUP_RECOVERY_RECORD,
 * which is created on first class load if it is missing. insertRecord adds a row, and updateStatus
 * later fills in the status, error text and end time for the row matched by task and server name.
 * The two query methods read rows back newest first through mapResultsToRecords. Updates and
 * queries skip rows whose deleted value is not 0. Each public method turns a database error into a
 * false or empty result after logging it.
 */
package weaver.monitor.rule.common.systemBakup.mapper;

import cn.hutool.core.collection.CollUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.rule.common.systemBakup.entity.SystemRecoveryRecord;
import weaver.monitor.rule.common.systemBakup.utils.BakupTool;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * @功能: 系统备份还原记录表Mapper，负责管理系统备份还原操作的记录
 */
public class SystemRecoveryRecordMapper {

    /**
     * Shared by all instances and assigned once in the static block; every method below relies on
     * it.
     */
    private static final JdbcTemplate jdbcTemplate;
    /**
     * deleted defaults to 0, and updates and queries only touch rows still at 0. id and deleted
     * are left out of INSERT_SQL so the database fills them in.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE SYSTEMBAKUP_RECOVERY_RECORD (" +
            "id BIGINT AUTO_INCREMENT PRIMARY KEY, " +
            "taskId VARCHAR(64), " +
            "serverId VARCHAR(64), " +
            "serverName VARCHAR(255), " +
            "sourceIp VARCHAR(64), " +
            "targetIp VARCHAR(64), " +
            "backupPath VARCHAR(512), " +
            "recoveryPath VARCHAR(512), " +
            "status VARCHAR(255), " +
            "errorMessage TEXT, " +
            "startTime TIMESTAMP, " +
            "endTime TIMESTAMP, " +
            "deleted INT DEFAULT 0)";

    /**
     * The eleven placeholders are bound in exactly this order by insertRecord, so adding or moving
     * a column means changing both lists together.
     */
    private static final String INSERT_SQL = "INSERT INTO SYSTEMBAKUP_RECOVERY_RECORD " +
            "(taskId, serverId,serverName, sourceIp, targetIp, backupPath, recoveryPath, status, errorMessage, startTime, endTime) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Matches on taskId plus serverName, so one server's row in a multi-server task can be updated
     * alone; if several live rows share both values, all of them change.
     */
    private static final String UPDATE_SQL = "UPDATE SYSTEMBAKUP_RECOVERY_RECORD SET " +
            "status = ?, errorMessage = ?, endTime = ? WHERE taskId = ? AND serverName = ? AND deleted = 0";

    private static final String QUERY_BY_TASK_ID_SQL = "SELECT * FROM SYSTEMBAKUP_RECOVERY_RECORD WHERE taskId = ? AND deleted = 0 ORDER BY startTime DESC";

    private static final String QUERY_BY_TASK_ID_AND_SERVER_NAME_SQL = "SELECT * FROM SYSTEMBAKUP_RECOVERY_RECORD WHERE taskId = ? AND serverName = ? AND deleted = 0 ORDER BY startTime DESC";

    static {
        jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        // 检查表是否存在
        if (!BakupTool.checkTableExists("SYSTEMBAKUP_RECOVERY_RECORD")) {
            // A failure here is only logged, so the class still loads and later calls fall into
            // their own catch blocks.
            try {
                jdbcTemplate.execute(CREATE_TABLE_SQL);
                LoggerUtil.writeInfoLog("SYSTEMBAKUP_RECOVERY_RECORD table created successfully.");
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "创建SYSTEMBAKUP_RECOVERY_RECORD表失败");
            }
        }
    }

    /**
     * @功能: 插入还原记录
     * @参数: record - 还原记录实体
     * @返回值: 操作是否成功
     */
    public boolean insertRecord(SystemRecoveryRecord record) {
        // Returns true once the statement runs without throwing; unlike updateStatus, the
        // affected-row count is not checked.
        try {
            jdbcTemplate.update(INSERT_SQL, new Object[]{
                    record.getTaskId(),
                    record.getServerId(),
                    record.getServerName(),
                    record.getSourceIp(),
                    record.getTargetIp(),
                    record.getBackupPath(),
                    record.getRecoveryPath(),
                    record.getStatus(),
                    record.getErrorMessage(),
                    record.getStartTime(),
                    record.getEndTime()});
            return true;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "插入还原记录失败: " + record.toString());
            return false;
        }
    }

    /**
     * @功能: 更新还原记录状态
     * @参数: taskId - 任务ID
     *       serverName - 服务器名称
     *       status - 还原状态
     *       errorMessage - 错误信息
     *       endTime - 结束时间
     * @返回值: 操作是否成功
     */
    public boolean updateStatus(String taskId, String serverName, String status, String errorMessage, String endTime) {
        try {
            int rowsAffected = jdbcTemplate.update(UPDATE_SQL, new Object[]{status, errorMessage, endTime, taskId, serverName});
            // Zero rows means there is no live record for that task and server, for example
            // because the insert never happened or the row is marked deleted. This is logged as
            // info and reported as false.
            if (rowsAffected == 0) {
                LoggerUtil.writeInfoLog("更新还原记录状态时未找到匹配的记录: taskId=" + taskId + ", serverName=" + serverName);
            }
            return rowsAffected > 0;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "更新还原记录状态失败: taskId=" + taskId + ", serverName=" + serverName);
            return false;
        }
    }

    /**
     * @功能: 根据任务ID查询还原记录
     * @参数: taskId - 任务ID
     * @返回值: 还原记录列表
     */
    public List<SystemRecoveryRecord> queryByTaskId(String taskId) {
        try {
            // Rows come back by startTime descending, so index 0 is the most recent restore for
            // the task. A cast failure inside mapResultsToRecords is also caught here and yields
            // an empty list.
            List<Map<String, Object>> results = jdbcTemplate.queryForList(QUERY_BY_TASK_ID_SQL, new Object[]{taskId});
            return mapResultsToRecords(results);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "根据taskId查询还原记录失败: " + taskId);
            return Collections.emptyList();
        }
    }

    /**
     * @功能: 根据任务ID和服务器名称查询还原记录
     * @参数: taskId - 任务ID
     *       serverName - 服务器名称
     * @返回值: 还原记录列表
     */
    public List<SystemRecoveryRecord> queryByTaskIdAndServerName(String taskId, String serverName) {
        try {
            // Same ordering and error handling as queryByTaskId, narrowed to one server name
            // within the task.
            List<Map<String, Object>> results = jdbcTemplate.queryForList(QUERY_BY_TASK_ID_AND_SERVER_NAME_SQL, new Object[]{taskId, serverName});
            return mapResultsToRecords(results);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "根据taskId和serverName查询还原记录失败: taskId=" + taskId + ", serverName=" + serverName);
            return Collections.emptyList();
        }
    }

    /**
     * @功能: 将查询结果映射为还原记录实体列表
     * @参数: results - 查询结果列表
     * @返回值: 还原记录实体列表
     */
    private List<SystemRecoveryRecord> mapResultsToRecords(List<Map<String, Object>> results) {
        // Always returns a new mutable list, which is empty when results is null or empty.
        List<SystemRecoveryRecord> records = new ArrayList<>();
        if (CollUtil.isNotEmpty(results)) {
            for (Map<String, Object> row : results) {
                // Keys are read with the same camelCase spelling as the DDL. id and deleted are
                // turned into strings with String.valueOf, and the timestamps with toString. A
                // null deleted falls back to "0", so a row with id 42 and deleted null gives id
                // "42" and deleted "0". The other columns are cast directly to String.
                SystemRecoveryRecord record = SystemRecoveryRecord.builder()
                        .id(row.get("id") != null ? String.valueOf(row.get("id")) : null)
                        .taskId((String) row.get("taskId"))
                        .serverId((String) row.get("serverId"))
                        .serverName((String) row.get("serverName"))
                        .sourceIp((String) row.get("sourceIp"))
                        .targetIp((String) row.get("targetIp"))
                        .backupPath((String) row.get("backupPath"))
                        .recoveryPath((String) row.get("recoveryPath"))
                        .status((String) row.get("status"))
                        .errorMessage((String) row.get("errorMessage"))
                        .startTime(row.get("startTime") != null ? row.get("startTime").toString() : null)
                        .endTime(row.get("endTime") != null ? row.get("endTime").toString() : null)
                        .deleted(row.get("deleted") != null ? String.valueOf(row.get("deleted")) : "0")
                        .build();
                records.add(record);
            }
        }
        return records;
    }
}
