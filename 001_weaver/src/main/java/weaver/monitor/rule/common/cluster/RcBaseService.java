/*
 * Writes operation-log records for a task. Each call creates a step entry with a fresh random id
 * and, unless told otherwise, then adds or updates the task entry so that its current step points
 * at that id. Subclasses use saveStepTask as the entry point, and the two protected writers can be
 * overridden. A false return means one of the writes reported failure, which is also logged.
 */
package weaver.monitor.rule.common.cluster;

import java.sql.Timestamp;
import java.util.UUID;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.operationLog.api.OperationStepUtil;
import weaver.monitor.rule.common.operationLog.api.OperationTaskUtil;
import weaver.monitor.rule.common.operationLog.entity.OperationStep;
import weaver.monitor.rule.common.operationLog.entity.OperationTask;

public class RcBaseService {

    protected final Logger logger = Logger.getLogger(RcBaseService.class);

    public boolean saveStepTask(String step, String taskId, String inParam, String taskType, String taskName, String ip, boolean isStep) {
        // The same id is given to the step record and stored as the task's current step id,
        // linking the two.
        String currentStepId = UUID.randomUUID().toString();
        boolean success;
        //保存当前步骤日志
        success = saveStepLog(step, taskId, inParam, currentStepId);
        if (!success) {
            logger.error("记录当前步骤日志失败！step:{},taskId:{}", step, taskId);
            return false;
        }

        // With isStep false only the step is recorded and the task row is left untouched.
        if (!isStep) return success;
        //保存当前任务日志
        success = saveTaskLog(taskId, taskType, step, ip, taskName, currentStepId);
        if (!success) {
            logger.error("记录当前任务日志失败！,taskId:{}", taskId);
            return false;
        }
        return success;
    }

    /**
     * Default form, which writes both the step and the task record.
     */
    public boolean saveStepTask(String step, String taskId, String inParam, String taskType, String taskName, String ip) {
        return saveStepTask(step, taskId, inParam, taskType, taskName, ip, true);
    }

    protected boolean saveStepLog(String step, String taskId, String inParam, String currentStepId) {
        OperationStep operationStep = new OperationStep();
        operationStep.setId(currentStepId);
        // The begin time is the moment of this call; no end time is set here.
        operationStep.setBeginStepTime(new Timestamp(System.currentTimeMillis()));
        operationStep.setStepName(step);
        operationStep.setTaskid(taskId);
        operationStep.setInParam(inParam);
        return OperationStepUtil.getInstance().addStep(operationStep);
    }


    protected boolean saveTaskLog(String taskId, String taskType, String step, String ip, String taskName,
                                  String currentStepId) {
        OperationTask operationTask = new OperationTask();
        operationTask.setTaskId(taskId);
        operationTask.setIp(ip);
        operationTask.setTaskType(taskType);
        operationTask.setTaskName(taskName);
        operationTask.setCurrentStepId(currentStepId);
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        operationTask.setBeginTime(timestamp);
        return OperationTaskUtil.getInstance().addOrUpdate(operationTask);
    }


}
