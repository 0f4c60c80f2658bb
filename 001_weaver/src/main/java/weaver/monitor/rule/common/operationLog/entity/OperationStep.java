/*
 * Plain data holder with no logic; Lombok makes the getters, setters, builder and both
 * constructors.
 */
package weaver.monitor.rule.common.operationLog.entity;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A step of an operation task (operation_step).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OperationStep {
    private String id;
    private Timestamp beginStepTime;
    private String stepName;
    /**
     * Lombok names these getTaskid and setTaskid, unlike OperationTask's getTaskId.
     */
    private String taskid;
    private String inParam;
}
