/*
 * Records each step of a multi-step server fusion task in a step table, so a client can resume
 * from the last enabled step. createTaskId either creates a new UUID task that starts at the
 * get-all-servers step, or reads the latest enabled row. It returns that row's next step if the
 * row succeeded, or the same step with its saved params if not. saveTaskStep gets the task id and
 * step name from the operation or the request body, records them through RcBaseService and passes
 * the step to saveFusionTask. saveFusionTask inserts or updates the row by task id, operation and
 * enable, then publishes it to FusionServerTaskManager.
 */
package weaver.monitor.rule.common.ui.services.fusion.server;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.springframework.util.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.entity.fusion.FusionServerTaskStep;
import weaver.monitor.rule.common.mapper.FusionServerTaskStepMapper;
import weaver.monitor.rule.common.ui.constant.FusionServerStepConstant;
import weaver.monitor.rule.common.ui.vo.fusion.FusionServerSearchStepVO;
import weaver.monitor.util.SpringContextUtil;

public class FusionServerTaskService {

    private FusionServerTaskService(){}

    /**
     * Holder idiom: the single instance is built when getInstance first loads this class, and
     * class initialisation makes that thread-safe.
     */
    private static class FusionServerTaskServiceHolder {

        private static final FusionServerTaskService HOLDER = new FusionServerTaskService();
    }

    public static FusionServerTaskService getInstance() {

        return FusionServerTaskServiceHolder.HOLDER;
    }

    /**
     * Resolved once from the Spring context, at the moment the single instance is constructed.
     */
    private FusionServerTaskStepMapper fusionServerTaskStepMapper = SpringContextUtil.getBean(FusionServerTaskStepMapper.class);

    private static Logger logger = Logger.getLogger(LoggerType.MERGE_SERVER_LOGGER);

    /**
     * Every branch returns a FusionServerSearchStepVO, even though the declared type is Object.
     */
    public Object createTaskId(boolean isNew) {
        if (isNew) {
           return new FusionServerSearchStepVO(UUID.randomUUID().toString(), FusionServerStepConstant.GET_ALL_SERVER.getStepName());
        } else {
            // 根据流程操作step,step下一步，获取taskId，如果表为空时无先前taskId
            QueryWrapper<FusionServerTaskStep> qw = new QueryWrapper<>();
            // Takes the most recently modified enabled row; "limit 1" is appended to the SQL as
            // raw text.
            qw.eq("enable", 1).orderByDesc("modify_time").last("limit 1");
            FusionServerTaskStep fusionServerTaskStep = fusionServerTaskStepMapper.selectOne(qw);
            if (fusionServerTaskStep == null) {
                return new FusionServerSearchStepVO(UUID.randomUUID().toString(), FusionServerStepConstant.GET_ALL_SERVER.getStepName());
            } else if (fusionServerTaskStep.getSuccess() == 1) {
                // The last step succeeded, so the client is sent on to the step that follows its
                // operation.
                return new FusionServerSearchStepVO(fusionServerTaskStep.getTaskId(), FusionServerStepConstant.nextStep(fusionServerTaskStep.getOperation()).getStepName());
            } else {
                // The last step did not succeed, so the same operation is returned with its stored
                // params so it can be run again.
                return new FusionServerSearchStepVO(fusionServerTaskStep.getTaskId(), fusionServerTaskStep.getOperation(),fusionServerTaskStep.getParams());
            }
        }

    }

    public FusionServerTaskStep saveTaskStep(String operation, String remoteIP, Map<String, Object> requestBody) {
        // Only the update-package operation may arrive without a request body.
        if (requestBody == null && !operation.startsWith("ms_upgrade_updatePackage")) {
            return null;
        }
        String taskId;
        String stepName;
        if (operation.startsWith("ms_upgrade_updatePackage")) {
            // The task id is taken from the operation name, for example
            // "ms_upgrade_updatePackage_abc.json" gives "abc".
            taskId = operation.replace("ms_upgrade_updatePackage_", "").replace(".json", "");
            stepName = "ms_upgrade_updatePackage";
        } else {
            taskId = (String) requestBody.get("taskId");
            stepName = (String) requestBody.get("stepName");
        }
        // This is checked after the id is extracted, so creating a task id stores nothing and
        // returns null.
        if (operation.equals(FusionServerStepConstant.CREATE_TASK_ID.getOperation())) {
            return null;
        }
        RcBaseService rcBaseService = new RcBaseService();
        // Decides whether the step name or the raw operation is recorded, and is also passed on to
        // saveStepTask as its flag.
        boolean notEmpty = StringUtils.hasText(stepName);
        String operationName;
        if (notEmpty){
            operationName = stepName;
        }else {
            operationName = operation;
        }
        String params = JSON.toJSONString(requestBody);
        rcBaseService.saveStepTask(operationName, taskId, params, "", "fusionServer", remoteIP, notEmpty);
        FusionServerTaskStep fusionServerTask = new FusionServerTaskStep(stepName, operation, taskId, params);
        // A step always starts as enabled and not yet successful.
        fusionServerTask.setSuccess(0);
        fusionServerTask.setEnable(1);
        fusionServerTask = saveFusionTask(fusionServerTask);
        FusionServerTaskManager.setFusionServerTaskStep(fusionServerTask);
        return fusionServerTask;
    }

    public FusionServerTaskStep saveFusionTask(FusionServerTaskStep fusionServerTask) {
        // Looks up an earlier upgrade task id only when this step does not already carry one.
        if (fusionServerTask.getUpgradeTaskId() == null) {
            String upgradeTaskId = getUpgradeTaskId(fusionServerTask);
            fusionServerTask.setUpgradeTaskId(upgradeTaskId);
        }
        QueryWrapper<FusionServerTaskStep> qw = new QueryWrapper<>();
        // Counts enabled rows that have the same task and operation.
        qw.eq("task_id", fusionServerTask.getTaskId()).and(wapper -> wapper.eq("operation", fusionServerTask.getOperation())).and(wapper -> wapper.eq("enable", 1));
        Long count = fusionServerTaskStepMapper.selectCount(qw);
        long time = System.currentTimeMillis();
        Date now = new Date(time);
        fusionServerTask.setModifyTime(now);
        // An existing row is overwritten in place. Otherwise a new row is inserted with a random
        // id and a creation time equal to its modify time.
        if (count > 0) {
            LambdaUpdateWrapper<FusionServerTaskStep> lambdaUpdateWrapper = new LambdaUpdateWrapper<>();
            lambdaUpdateWrapper.eq(FusionServerTaskStep::getTaskId, fusionServerTask.getTaskId()).
                    eq(FusionServerTaskStep::getOperation, fusionServerTask.getOperation()).
                    eq(FusionServerTaskStep::getEnable, fusionServerTask.getEnable());
            fusionServerTaskStepMapper.update(fusionServerTask, lambdaUpdateWrapper);
        } else {
            fusionServerTask.setCreateTime(now);
            fusionServerTask.setId(UUID.randomUUID().toString());
            fusionServerTask.setEnable(1);
            fusionServerTaskStepMapper.insert(fusionServerTask);
        }
        FusionServerTaskManager.setFusionServerTaskStep(fusionServerTask);
        // Reuses the count query with ordering and a limit added, so the caller gets the stored
        // row rather than the in-memory object.
        return  fusionServerTaskStepMapper.selectOne(qw.orderByDesc("modify_time").last("limit 1"));
    }

    public String getUpgradeTaskId(FusionServerTaskStep fusionServerTask) {
        String upgradeTaskId = null;
        LambdaQueryWrapper<FusionServerTaskStep> selectUpgradeTaskId = new LambdaQueryWrapper<>();
        // Matches rows with the same enable value as the given step, and only rows that already
        // hold an upgrade id, taking the newest.
        selectUpgradeTaskId.eq(FusionServerTaskStep::getTaskId, fusionServerTask.getTaskId())
                .eq(FusionServerTaskStep::getEnable, fusionServerTask.getEnable()).isNotNull(FusionServerTaskStep::getUpgradeTaskId)
                .orderByDesc(FusionServerTaskStep::getModifyTime).last("limit 1");
        FusionServerTaskStep fusionServerTaskStep = fusionServerTaskStepMapper.selectOne(selectUpgradeTaskId);
        if (fusionServerTaskStep != null) {
            upgradeTaskId = fusionServerTaskStep.getUpgradeTaskId();
        }
        return upgradeTaskId;
    }

    /**
     * Returns the newest enabled, successful pre-check row for this task, or null if there is
     * none.
     */
    public FusionServerTaskStep getPerCheckStep(FusionServerTaskStep fusionServerTask) {
        return fusionServerTaskStepMapper.
                selectOne(
                        new QueryWrapper<FusionServerTaskStep>().eq("task_id", fusionServerTask.getTaskId())
                                .and(wapper -> wapper.eq("operation", FusionServerStepConstant.PER_CHECK.getOperation()))
                                .and(wapper -> wapper.eq("enable", 1))
                                .and(wapper -> wapper.eq("success", 1)).orderByDesc("modify_time").last("limit 1"));
    }

}
