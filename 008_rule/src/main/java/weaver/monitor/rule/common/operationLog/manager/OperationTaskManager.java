/*
 * Singleton that points an operation_task row at its current step through the Spring JdbcTemplate.
 */
package weaver.monitor.rule.common.operationLog.manager;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The platform's long operations (operation_task).
 */
public class OperationTaskManager {
    private static final OperationTaskManager INSTANCE = new OperationTaskManager();

    private OperationTaskManager() {
    }

    public static OperationTaskManager getInstance() {
        return INSTANCE;
    }

    /**
     * Moves the task on to the given step.
     */
    public int updateTaskCurrentStep(String stepId, String taskId) {
        // Returns the updated row count. It is 0 when no task has that task_id, and no row is
        // inserted in that case.
        return SpringContextUtil.getBean(JdbcTemplate.class).update("update operation_task set current_step_id = ? where task_id = ?",
                stepId, taskId);
    }
}
