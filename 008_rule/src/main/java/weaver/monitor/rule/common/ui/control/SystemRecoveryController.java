/*
 * Handles two POST operations for system restore. "systemRecovery.json" runs a restore of a backup
 * task, passing along a WebSocket target id, and answers with a message plus flag "1" on success
 * or "0" on failure. "getRecoveryRecords.json" returns the recovery records stored for a task id.
 * The record mapper is built once per controller and shared by every request, while each restore
 * builds its own service.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.systemBakup.mapper.SystemRecoveryRecordMapper;
import weaver.monitor.rule.common.systemBakup.services.SystemRecoveryService;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * @description 系统还原功能控制器
 */
public class SystemRecoveryController extends BaseControl {

    private SystemRecoveryRecordMapper systemRecoveryRecordMapper = new SystemRecoveryRecordMapper();

    // 日志前缀
    private static final String LOG_PREFIX_CONTROLLER = "SystemRecoveryController: ";

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {

        if ("systemRecovery.json".equals(operation)) {
            String backupTaskId = (String) requestBody.get("taskId");
            String webSocketTargetId = (String) requestBody.get("targetId");

            LoggerUtil.writeInfoLog(LOG_PREFIX_CONTROLLER + "收到 systemRecovery 请求。备份任务 ID: " + backupTaskId + ", WebSocket 目标 ID: " + webSocketTargetId);

            // Both ids are required, but only null is rejected; empty strings pass on to the
            // restore.
            if (backupTaskId == null || webSocketTargetId == null) {
                LoggerUtil.writeErrorLog(null, LOG_PREFIX_CONTROLLER + "systemRecovery 缺少 taskId 或 targetId。");
                return HttpResponse.createInstance("请求参数不完整 (taskId 或 targetId 缺失)", "0");
            }

            try {
                // UIController keeps one control per class and recovery shuts its service's pool
                // down, so each restore runs on a service of its own.
                new SystemRecoveryService().recovery(backupTaskId, webSocketTargetId);
            } catch (Exception e) {
                // Any exception from the restore ends up here, so the caller gets flag "0" instead
                // of an error.
                LoggerUtil.writeErrorLog(e, LOG_PREFIX_CONTROLLER + "E10备份还原失败 (异步) 任务: " + backupTaskId);
                return HttpResponse.createInstance("还原任务失败", "0");
            }

            // Reached only when recovery returned without throwing.
            LoggerUtil.writeInfoLog(LOG_PREFIX_CONTROLLER + "还原任务：" + backupTaskId + "已经完成");

            return HttpResponse.createInstance("还原任务成功", "1");
        }
        if ("getRecoveryRecords.json".equals(operation)) {
            String taskId = (String) requestBody.get("taskId");
            return HttpResponse.createInstance(systemRecoveryRecordMapper.queryByTaskId(taskId));
        }
        // Any other operation name gets a null result.
        return null;
    }
}
