/*
 * Tracks a server-merge task as a chain of step records stored through a MyBatis-Plus mapper,
 * keeping the step now being worked on in an inheritable thread-local. createTaskId either starts
 * a fresh task or resumes the most recently updated enabled record. saveTaskStep inserts one
 * record per operation and copies before/after snapshot fields from earlier steps of the same
 * task. success marks the current step as succeeded and then clears the thread-local. updateTask
 * writes the thread-local's fields back onto the matching rows, so it must run before success on
 * the same thread, because it reads the thread-local without a null check.
 */
package weaver.monitor.rule.common.ui.services.remerge.manager;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.rule.common.entity.remerge.RemergeServerTaskStep;
import weaver.monitor.rule.common.mapper.RemergeServerTaskStepMapper;
import weaver.monitor.rule.common.ui.constant.remerge.RemergeServerStepConstant;
import weaver.monitor.util.SpringContextUtil;

/**
 * @Description: 合服任务进度 task id
 */
public class RemergeServerTaskManager {

    /**
     * 使用内部类构建单例模式-懒汉式
     */
    private RemergeServerTaskManager() {
    }

    /**
     * 基于 holder 实现懒加载
     */
    private static class RemergeServerTaskManagerHolder {
        /**
         * The JVM initialises this holder class only on first access, which gives lazy creation
         * that is thread-safe without locking.
         */
        private static final RemergeServerTaskManager HOLDER = new RemergeServerTaskManager();
    }

    /**
     * 返回单例对象
     *
     * @return Singleton
     */
    public static RemergeServerTaskManager getInstance() {
        // The first call loads the holder class and creates the single instance.
        return RemergeServerTaskManagerHolder.HOLDER;
    }

    /**
     * 本地保存日志存储实体
     */
    private static InheritableThreadLocal<RemergeServerTaskStep> RSTSThreadLocal = new InheritableThreadLocal<>();

    /**
     * Returns the calling thread's current step, or null if none was set or success has already
     * cleared it; threads created after a set start with the same object reference.
     */
    public static RemergeServerTaskStep getRemergeServerTaskStep() {
        return RSTSThreadLocal.get();
    }

    private static Logger logger = Logger.getLogger(LoggerType.REMERGE_SERVER_LOGGER);
    /**
     * Resolved once through SpringContextUtil when this class is initialised and shared by every
     * caller.
     */
    private static RemergeServerTaskStepMapper mapper = SpringContextUtil.getBean(RemergeServerTaskStepMapper.class);

    /**
     * 生成任务id
     *
     * @param isNew
     * @param remoteIp
     * @return RemergeServerTaskStep
     */
    public RemergeServerTaskStep createTaskId(boolean isNew, String remoteIp) {
        RemergeServerTaskStep remergeServerTaskStep;
        // With isNew set, a task is always started fresh, and any earlier records are ignored.
        if (isNew) {
            remergeServerTaskStep = newTask(remoteIp);
            addRemergeServerTaskStep(remergeServerTaskStep);
            return remergeServerTaskStep;
        } else {
            // Resumes from the single enabled record with the latest update time; "limit 1" is
            // appended verbatim to the generated SQL.
            remergeServerTaskStep = mapper.selectOne(
                    new LambdaQueryWrapper<RemergeServerTaskStep>()
                            .eq(RemergeServerTaskStep::getEnable, 1)
                            .orderByDesc(RemergeServerTaskStep::getUpdateTime).last("limit 1"));
            // When no enabled record exists, a new task is started even though isNew was false.
            if (remergeServerTaskStep == null) {
                remergeServerTaskStep = newTask(remoteIp);
                addRemergeServerTaskStep(remergeServerTaskStep);
                return remergeServerTaskStep;
            } else {
                // A finished step has only its stepName replaced by the following step's name, and
                // nothing is saved; an unfinished step is returned unchanged so that the caller
                // repeats it.
                if (remergeServerTaskStep.getSuccess() == 1) {
                    return nextTask(remergeServerTaskStep);
                }
                return remergeServerTaskStep;
            }
        }
    }

    /**
     * 添加合服日志
     *
     * @param remergeServerTaskStep
     */
    private static void addRemergeServerTaskStep(RemergeServerTaskStep remergeServerTaskStep) {
        // The row is inserted first and then made current, so that a later success or updateTask
        // acts on this record.
        mapper.insert(remergeServerTaskStep);
        RSTSThreadLocal.set(remergeServerTaskStep);
    }

    /**
     * 更新合服日志
     *
     * @param remergeServerTaskStep
     */
    public static void updateRemergeServerTaskStep(RemergeServerTaskStep remergeServerTaskStep) {
        // Only the thread-local copy is replaced; nothing is persisted until updateTask or success
        // runs.
        RSTSThreadLocal.set(remergeServerTaskStep);
    }

    /**
     * 保存任务进度
     *
     * @param operation
     * @param remoteIP
     * @param requestBody
     */
    public void saveTaskStep(String operation, String remoteIP, Map<String, Object> requestBody) {
        // Task-creation requests are skipped because createTaskId already records them; without a
        // body there is no taskId to attach.
        if (requestBody == null || operation.equals("rs_createTaskId.json")) {
            return;
        }
        // A body without "taskId" yields a null task id on the new record.
        String taskId = (String) requestBody.get("taskId");
        RemergeServerTaskStep remergeServerTaskStep =
                RemergeServerTaskStep
                        .builder()
                        .taskId(taskId)
                        .stepName(RemergeServerStepConstant.get(operation).getStepName())
                        .operation(operation)
                        .remoteIp(remoteIP)
                        .params(JSON.toJSONString(requestBody))
                        .success(0)
                        .enable(1)
                        .build();

        // Steps that rank after GET_SERVER_AND_INCLUDES, as decided by
        // RemergeServerStepConstant.gt, inherit the before-merge ids and servers from that step's
        // latest record for the same task.
        if (RemergeServerStepConstant.gt(operation, RemergeServerStepConstant.GET_SERVER_AND_INCLUDES.getOperation())) {
            RemergeServerTaskStep lastGetSAI =
                    mapper.selectOne(new LambdaQueryWrapper<RemergeServerTaskStep>()
                            .eq(RemergeServerTaskStep::getOperation, RemergeServerStepConstant.GET_SERVER_AND_INCLUDES.getOperation())
                            .eq(RemergeServerTaskStep::getTaskId, taskId)
                            .orderByDesc(RemergeServerTaskStep::getUpdateTime).last("limit 1"));
            if (lastGetSAI != null) {
                if (lastGetSAI.getBeforeIds() != null) {
                    remergeServerTaskStep.setBeforeIds(lastGetSAI.getBeforeIds());
                }
                if (lastGetSAI.getBeforeServers() != null) {
                    remergeServerTaskStep.setBeforeServers(lastGetSAI.getBeforeServers());
                }
            }
        }

        // Steps that rank after SAVE_SERVER_AND_INCLUDES also inherit the after-merge servers, the
        // server maps and the database lists; only non-null values are copied.
        if (RemergeServerStepConstant.gt(operation, RemergeServerStepConstant.SAVE_SERVER_AND_INCLUDES.getOperation())) {
            RemergeServerTaskStep lastSAVESAI =
                    mapper.selectOne(new LambdaQueryWrapper<RemergeServerTaskStep>()
                            .eq(RemergeServerTaskStep::getOperation, RemergeServerStepConstant.SAVE_SERVER_AND_INCLUDES.getOperation())
                            .eq(RemergeServerTaskStep::getTaskId, taskId)
                            .orderByDesc(RemergeServerTaskStep::getUpdateTime).last("limit 1"));
            if (lastSAVESAI != null) {
                if (lastSAVESAI.getAfterServers() != null) {
                    remergeServerTaskStep.setAfterServers(lastSAVESAI.getAfterServers());
                }
                if (lastSAVESAI.getRemergeServerMaps() != null) {
                    remergeServerTaskStep.setRemergeServerMaps(lastSAVESAI.getRemergeServerMaps());
                }
                if (lastSAVESAI.getNewDbs() != null) {
                    remergeServerTaskStep.setNewDbs(lastSAVESAI.getNewDbs());
                }
                if (lastSAVESAI.getBeforeDbs() != null) {
                    remergeServerTaskStep.setBeforeDbs(lastSAVESAI.getBeforeDbs());
                }
                if (lastSAVESAI.getAfterDbs() != null) {
                    remergeServerTaskStep.setAfterDbs(lastSAVESAI.getAfterDbs());
                }
            }
        }

        // Each saved operation becomes a new row with success 0 and is made the thread's current
        // step.
        addRemergeServerTaskStep(remergeServerTaskStep);
    }

    /**
     * 新建任务
     *
     * @param remoteIp
     * @return RemergeServerTaskStep
     */
    public RemergeServerTaskStep newTask(String remoteIp) {
        // 此时尚未触发保存操作
        return RemergeServerTaskStep.builder()
                .taskId(UUID.randomUUID().toString())
                .remoteIp(remoteIp)
                .operation(RemergeServerStepConstant.CREATE_TASK_ID.getOperation())
                .stepName(RemergeServerStepConstant.CREATE_TASK_ID.getStepName())
                .build();
    }

    /**
     * 下一步操作
     *
     * @param remergeServerTaskStep
     * @return RemergeServerTaskStep
     */
    public RemergeServerTaskStep nextTask(RemergeServerTaskStep remergeServerTaskStep) {
        // Only stepName advances; operation keeps the finished step's value.
        remergeServerTaskStep.setStepName(RemergeServerStepConstant.nextStep(remergeServerTaskStep.getOperation()).getStepName());
        return remergeServerTaskStep;
    }

    /**
     * Does nothing when no current step is set on this thread.
     */
    public void success() {
        if (getRemergeServerTaskStep() != null) {
            RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
            // When rows already exist for this taskId and operation, every one of them is flagged
            // as successful; otherwise the in-memory step is inserted already marked as
            // successful.
            if (mapper.selectCount(new LambdaQueryWrapper<RemergeServerTaskStep>()
                    .eq(RemergeServerTaskStep::getTaskId, remergeServerTaskStep.getTaskId())
                    .eq(RemergeServerTaskStep::getOperation, remergeServerTaskStep.getOperation())) > 0) {
                mapper.update(null, new LambdaUpdateWrapper<RemergeServerTaskStep>()
                        .set(RemergeServerTaskStep::getSuccess, 1)
                        .eq(RemergeServerTaskStep::getTaskId, remergeServerTaskStep.getTaskId())
                        .eq(RemergeServerTaskStep::getOperation, remergeServerTaskStep.getOperation())
                );
            } else {
                remergeServerTaskStep.setSuccess(1);
                mapper.insert(remergeServerTaskStep);
            }
            // Cleared so that a repeated success call on the same thread does nothing.
            RSTSThreadLocal.remove();
        }
    }

    /**
     * 修改任务
     */
    public void updateTask() {
        // Every row matching the current step's taskId and operation is updated from the entity's
        // fields.
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        mapper.update(remergeServerTaskStep, new LambdaUpdateWrapper<RemergeServerTaskStep>()
                .eq(RemergeServerTaskStep::getTaskId, remergeServerTaskStep.getTaskId())
                .eq(RemergeServerTaskStep::getOperation, remergeServerTaskStep.getOperation()));
    }
}
