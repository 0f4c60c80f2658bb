/*
 * Dispatches each POST operation whose name starts with rs_ and returns null for all others. Each
 * handled call is first recorded as a task step together with the caller's IP. Names starting with
 * rs_install_ go to a new RemergeInstallControl, and the rest are matched against a fixed set of
 * names served by the task manager and the merge services. If the call finishes without an
 * exception, even when no name matched, the task manager is told the step succeeded. An exception
 * skips that notice and propagates.
 */
package weaver.monitor.rule.common.ui.control.remerge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.entity.remerge.RemergeUILine;
import weaver.monitor.rule.common.entity.remerge.UIVO;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.remerge.RemergeServerDatabaseService;
import weaver.monitor.rule.common.ui.services.remerge.RemergeServerInstallService;
import weaver.monitor.rule.common.ui.services.remerge.RemergeServerService;
import weaver.monitor.rule.common.ui.services.remerge.RemergeServerUIService;
import weaver.monitor.rule.common.ui.services.remerge.manager.RemergeServerTaskManager;

/**
 * 合并服务器控制器
 *
 */
public class RemergeServerControl extends BaseControl {

    private static Logger logger = Logger.getLogger(RemergeServerControl.class);


    /**
     * Holder idiom: the single instance is created on the first getInstance call, and class
     * initialization makes that creation happen only once.
     */
    private static class RemergeServerControlHolder {
        private final static RemergeServerControl HOLDER = new RemergeServerControl();
    }

    public static RemergeServerControl getInstance() {
        return RemergeServerControl.RemergeServerControlHolder.HOLDER;
    }

    /**
     * Service references are fetched once per controller instance and shared by every request that
     * instance handles.
     */
    private RemergeServerTaskManager remergeServerTaskManager = RemergeServerTaskManager.getInstance();
    private RemergeServerService remergeServerService = RemergeServerService.getInstance();
    private RemergeServerUIService remergeServerUIService = RemergeServerUIService.getInstance();
    private RemergeServerInstallService remergeServerInstallService = RemergeServerInstallService.getInstance();
    private RemergeServerDatabaseService remergeServerDatabaseService = RemergeServerDatabaseService.getInstance();

    @SuppressWarnings("unchecked")
    @Override
    public Object doPost(String operation, HttpServletRequest request,
                         HttpServletResponse response, Map<String, Object> requestBody) throws Exception {
        if (!operation.startsWith("rs_")) {
            // 非合并页面的拦截器选项，不处理
            return null;
        }

        // The caller's IP goes both into the step record and into task id creation.
        String remoteIp = getRemoteIP(request);

        // 记录接口
        remergeServerTaskManager.saveTaskStep(operation, remoteIp, requestBody);

        // Tracks whether the body threw, so finally reports success only on a normal return. An
        // install call returns from inside try, so its success is reported here as well.
        boolean hasError = false;
        try {
            // A new install controller is built for each call. It receives the full operation name
            // and strips the prefix itself.
            if (operation.startsWith("rs_install_")) {
                //调用合并服务器安装的接口处理器
                return new RemergeInstallControl().doPost(operation, request, response, requestBody);
            }
            if (operation.equals("rs_createTaskId.json")) {
                // 任务id
                boolean closePrev = true;
                // Always passes closePrev as true, together with the caller's IP.
                return HttpResponse.createInstance(remergeServerTaskManager.createTaskId(closePrev, remoteIp));
            } else if (operation.equals("rs_getServers.json")) {
                String input = (String) requestBody.get("input");
                // 查找服务器信息
                return HttpResponse.createInstance(remergeServerService.getAllServers(input));
            } else if (operation.equals("rs_getServersAndIncludes.json")) {
                // 查找水平切分信息
                List<String> ids = (ArrayList<String>) requestBody.get("ids");
                // The service receives splitDb before getServersAndIncludes runs. A value that is
                // not an Integer throws ClassCastException.
                Integer splitDb = (Integer) requestBody.get("splitDb");
                remergeServerService.isSplitDB(splitDb);
                return HttpResponse.createInstance(remergeServerUIService
                        .conversionToUIObject(remergeServerService
                                .getServersAndIncludes(ids)));
            } else if (operation.equals("rs_saveServerAndIncludes.json")) {
                List<Map<String, Object>> serversMap = (List<Map<String, Object>>) requestBody.get("servers");
                List<Map<String, Object>> dbsMap = (List<Map<String, Object>>) requestBody.get("dbs");
                List<Map<String, Object>> mapsMap = (List<Map<String, Object>>) requestBody.get("maps");
                // Each list is converted to a JSON string and parsed again, so fastjson rebuilds
                // the raw maps as typed UIVO and RemergeUILine objects.
                List<UIVO> serversUI = JSONObject.parseArray(JSON.toJSONString(serversMap), UIVO.class);
                List<UIVO> dbsUI = JSONObject.parseArray(JSON.toJSONString(dbsMap), UIVO.class);
                List<RemergeUILine> mapsUI = JSONObject.parseArray(JSON.toJSONString(mapsMap), RemergeUILine.class);
                return HttpResponse.createInstance(remergeServerService.saveServerAndIncludes(serversUI, dbsUI, mapsUI, request, response));
            } else if (operation.equals("rs_verifyServerName.json")) {
                String serverName = (String) requestBody.get("serverName");
                return HttpResponse.createInstance(remergeServerService.verifyServerName(request, response, serverName));
            } else if (operation.equals("rs_exportVersion.json")) {
                return HttpResponse.createInstance(remergeServerService.exportVersion());
            } else if (operation.equals("rs_uploadPackage.json")) {
                return HttpResponse.createInstance(remergeServerService.uploadPackage());
            } else if (operation.equals("rs_verifyPackage.json")) {
                return HttpResponse.createInstance(remergeServerService.verifyPackage());
            } else if (operation.equals("rs_getWsUrl.json")) {
                return HttpResponse.createInstance(remergeServerInstallService.getWsUrl());
            } else if (operation.equals("rs_startRemerge.json")) {
                return HttpResponse.createInstance(remergeServerService.startRemerge((String) requestBody.get("targetPage")));
            } else if (operation.equals("rs_remerge.json")) {
                // 开始合并
                return HttpResponse.createInstance(remergeServerService.remerge((String) requestBody.get("targetPage")));
            } else if (operation.equals("rs_testGenDB.json")) {
                // The rs_test operations each run one merge step on its own and answer with a
                // fixed value, 1 or true, rather than the step's result.
                remergeServerDatabaseService.generateScriptFile();
                return HttpResponse.createInstance(1);
            } else if (operation.equals("rs_testInitDbScript.json")) {
                remergeServerService.arrangeInitDbScript();
                return HttpResponse.createInstance(1);
            } else if (operation.equals("rs_testArrageUpgradeData.json")) {
                remergeServerService.lastModifyUpgradeFileAndData(null);

                return HttpResponse.createInstance(1);
            } else if (operation.equals("rs_testWriteVersionToDb.json")) {
                remergeServerService.writeVersionToDb();
                return HttpResponse.createInstance(true);
            }

        } catch (Exception e) {
            hasError = true;
            // Rethrown unchanged, so the caller sees the original exception and no success is
            // recorded.
            throw e;
        } finally {
            if (!hasError) {
                // 如果无异常，则通知任务管理器本步骤成功
                remergeServerTaskManager.success();
            }
        }
        // Reached for rs_ names that match no branch; finally still reports success for them.
        return null;
    }
}
