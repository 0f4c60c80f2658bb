/*
 * Records long operations in operation_task through the Spring JdbcTemplate. addOrUpdate creates a
 * task row or moves an existing one to its current step, and updateFinishTask later stores the end
 * time and result. Both log errors and return false instead of throwing.
 */
package weaver.monitor.rule.common.operationLog.api;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.operationLog.entity.OperationTask;
import weaver.monitor.util.SpringContextUtil;

/**
 * Writes the platform's long operations (operation_task).
 */
public class OperationTaskUtil {
    private static final Logger logger = Logger.getLogger(OperationTaskUtil.class);

    private static final OperationTaskUtil INSTANCE = new OperationTaskUtil();

    private OperationTaskUtil() {
    }

    public static OperationTaskUtil getInstance() {
        return INSTANCE;
    }

    private JdbcTemplate jdbcTemplate() {
        // Looked up from the Spring context on every call, so nothing is cached in the singleton.
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * A new task, or the task of that id moved on to its current step.
     */
    public boolean addOrUpdate(OperationTask task) {
        try {
            // The update runs first and changes only current_step_id. When it hits a row, the
            // other columns stay as they were.
            int updated = jdbcTemplate().update("update operation_task set current_step_id = ? where task_id = ?",
                    task.getCurrentStepId(), task.getTaskId());
            if (updated > 0) {
                return true;
            }
            // Reached only when no row has this task_id, so the full task is inserted with its
            // begin time.
            return jdbcTemplate().update("insert into operation_task (task_id, ip, task_type, task_name, current_step_id, begin_time) values (?, ?, ?, ?, ?, ?)",
                    task.getTaskId(), task.getIp(), task.getTaskType(), task.getTaskName(), task.getCurrentStepId(), task.getBeginTime()) > 0;
        } catch (Exception e) {
            logger.error("addOrUpdate task " + task.getTaskId(), e);
            return false;
        }
    }

    /**
     * Records the end time and the result of the task.
     */
    public boolean updateFinishTask(OperationTask task) {
        try {
            // False when no task with that id exists, since zero rows are updated.
            return jdbcTemplate().update("update operation_task set end_time = ?, result = ? where task_id = ?",
                    task.getEndTime(), task.getResult(), task.getTaskId()) > 0;
        } catch (Exception e) {
            logger.error("updateFinishTask " + task.getTaskId(), e);
            return false;
        }
    }
}
