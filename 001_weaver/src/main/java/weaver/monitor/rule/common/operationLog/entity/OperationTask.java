package weaver.monitor.rule.common.operationLog.entity;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A long operation of the platform (operation_task), followed step by step (operation_step).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OperationTask {
    private String taskId;
    private String ip;
    private String taskType;
    private String taskName;
    private String currentStepId;
    private Timestamp beginTime;
    private Timestamp endTime;
    private String result;
}
