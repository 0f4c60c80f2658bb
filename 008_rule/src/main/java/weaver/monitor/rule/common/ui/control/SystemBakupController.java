/*
 * Routes posted system-backup operations to one SystemBakupService and wraps each result in an
 * HttpResponse. Operation names are compared in turn. The read calls take no input, while the
 * switch, submission and progress calls pass the raw request body straight to the service.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.systemBakup.services.SystemBakupService;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * @description 系统备份信息控制器
 */
public class SystemBakupController extends BaseControl {
    /**
     * Created per controller instance; every operation this instance handles goes to the same
     * service object.
     */
    SystemBakupService bakupService = new SystemBakupService();

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("getSystemBakupSwitchStatus.json".equals(operation)) {
            JSONObject obj = bakupService.getSystemBakupSwitchStatus();
            return HttpResponse.createInstance(obj);
        }
        if ("setSystemBakupSwitchStartOrStop.json".equals(operation)) {
            JSONObject obj = bakupService.setSystemBackupStatus(requestBody);
            return HttpResponse.createInstance(obj);
        }
        if ("getSystemBakupMachineMsg.json".equals(operation)) {
            Object obj = bakupService.getSystemBakupMachineMsg();
            return HttpResponse.createInstance(obj);
        }

        if ("getSystemBakupServerNames.json".equals(operation)) {
            JSONObject obj = bakupService.getSystemBakupServerNames();
            return HttpResponse.createInstance(obj);
        }
        if ("submitSystemBakup.json".equals(operation)) {
            JSONObject obj = null;
            // On any exception from the submission the error is logged and obj stays null, so the
            // caller still gets an HttpResponse wrapping null instead of an error.
            try {
                obj = bakupService.submitSystemBakup(requestBody);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "提交备份策略接口异常");
            }
            return HttpResponse.createInstance(obj);
        }
        if ("getSystemBakupConfig.json".equals(operation)) {
            JSONObject obj = bakupService.getSystemBakupConfig();
            return HttpResponse.createInstance(obj);
        }
        if ("getSystemBakupProgress.json".equals(operation)) {
            JSONObject obj = bakupService.getSystemBakupProgressByTask(requestBody);
            return HttpResponse.createInstance(obj);
        }
        if ("getSystemBakupServerInfo.json".equals(operation)) {
            JSONObject obj = bakupService.getSystemBakupServerInfo();
            return HttpResponse.createInstance(obj);
        }
        if ("preCheck.json".equals(operation)) {
            bakupService.timeCheck();
        }


        // Returned for any name not matched above, and also after preCheck.json has run its time
        // check.
        return null;
    }
}
