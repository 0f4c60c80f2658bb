/*
 * Singleton that inserts operation_step rows and finds a task's newest step by begin_step_time.
 * Each call fetches the JdbcTemplate from the Spring context.
 */
package weaver.monitor.rule.common.operationLog.manager;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.operationLog.entity.OperationStep;
import weaver.monitor.util.SpringContextUtil;

/**
 * The steps of the platform's long operations (operation_step).
 */
public class OperationStepManager {
    private static final OperationStepManager INSTANCE = new OperationStepManager();

    private OperationStepManager() {
    }

    public static OperationStepManager getInstance() {
        return INSTANCE;
    }

    /**
     * Looked up per call rather than held in a field, so the Spring context only has to be ready
     * when a method runs.
     */
    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * Writes only id, task id, name, begin time and input parameters; other columns keep their
     * defaults. Returns the affected row count.
     */
    public int addOperationStep(OperationStep step) {
        return jdbcTemplate().update("insert into operation_step (id, task_id, step_name, begin_step_time, in_param) values (?, ?, ?, ?, ?)",
                step.getId(), step.getTaskid(), step.getStepName(), step.getBeginStepTime(), step.getInParam());
    }

    /**
     * The id of the latest step of the task, or null when it has none.
     */
    public String queryInstallStepIdByTaskId(String taskId) {
        // Every step id of the task is fetched, newest first, and only the first is used. Rows
        // with equal begin_step_time may come back in any order.
        List<String> ids = jdbcTemplate().queryForList("select id from operation_step where task_id = ? order by begin_step_time desc",
                String.class, taskId);
        return ids.isEmpty() ? null : ids.get(0);
    }
}
