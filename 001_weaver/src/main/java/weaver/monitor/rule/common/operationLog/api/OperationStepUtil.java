/*
 * Inserts the steps of long operations into operation_step through the Spring JdbcTemplate. A step
 * is written once, with its start time and input. Errors are logged and reported as false.
 */
package weaver.monitor.rule.common.operationLog.api;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.operationLog.entity.OperationStep;
import weaver.monitor.util.SpringContextUtil;

/**
 * Writes the steps of the platform's long operations (operation_step).
 */
public class OperationStepUtil {
    private static final Logger logger = Logger.getLogger(OperationStepUtil.class);

    private static final OperationStepUtil INSTANCE = new OperationStepUtil();

    private OperationStepUtil() {
    }

    public static OperationStepUtil getInstance() {
        return INSTANCE;
    }

    public boolean addStep(OperationStep step) {
        try {
            // The JdbcTemplate is fetched from the Spring context on each call, so the context
            // must be running. A failed insert, such as a duplicate id, returns false.
            return SpringContextUtil.getBean(JdbcTemplate.class).update(
                    "insert into operation_step (id, task_id, step_name, begin_step_time, in_param) values (?, ?, ?, ?, ?)",
                    step.getId(), step.getTaskid(), step.getStepName(), step.getBeginStepTime(), step.getInParam()) > 0;
        } catch (Exception e) {
            logger.error("addStep " + step.getTaskid(), e);
            return false;
        }
    }
}
