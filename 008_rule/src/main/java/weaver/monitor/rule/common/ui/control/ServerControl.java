/*
 * Routes each install-wizard and maintenance request, chosen by its operation string, to the
 * matching installation, database, configuration, container or configuration-center service, and
 * wraps the result for the HTTP reply. doPost first trims the request body and records the step,
 * then tests the operation against a long chain of string comparisons. If nothing in its own chain
 * returns, it asks the helper methods dbUtil, installEbuilder, configUtil, serviceUtil, container
 * and nacosUtil in that fixed order, and returns null when none of them answers. Long-running
 * install operations share state across requests: a thread named "install_" plus the task id marks
 * a running install, and these operations also use the MonitorCheckService mutual-exclusion events
 * and the ProgressUtils progress channel.
 */
package weaver.monitor.rule.common.ui.control;

import cn.hutool.core.util.StrUtil;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.weaver.common.lndevops.util.LN;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.entity.install.ServerInstallInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.license.LicenseUtil;
import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.constant.InstallStepConstant;
import weaver.monitor.rule.common.ui.imservice.service.ImConfigService;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallConfigManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.EnvConfigService;
import weaver.monitor.rule.common.ui.services.InitNewDBService;
import weaver.monitor.rule.common.ui.services.InstallAddService;
import weaver.monitor.rule.common.ui.services.InstallAloneService;
import weaver.monitor.rule.common.ui.services.InstallAroundContainerService;
import weaver.monitor.rule.common.ui.services.InstallAroundService;
import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.rule.common.ui.services.InstallContainerService;
import weaver.monitor.rule.common.ui.services.InstallELKService;
import weaver.monitor.rule.common.ui.services.InstallEbuilderNewService;
import weaver.monitor.rule.common.ui.services.InstallEbuilderService;
import weaver.monitor.rule.common.ui.services.InstallEnvShellCheckService;
import weaver.monitor.rule.common.ui.services.InstallEvnShellCheckServicePojo;
import weaver.monitor.rule.common.ui.services.InstallIdeService;
import weaver.monitor.rule.common.ui.services.InstallMergeService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.InstallSecdevService;
import weaver.monitor.rule.common.ui.services.MongodbService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.services.SendInstallMsg;
import weaver.monitor.rule.common.ui.services.ServerInstallInfoService;
import weaver.monitor.rule.common.ui.services.ServerService;
import weaver.monitor.rule.common.ui.services.dashboard.DashBoardService;
import weaver.monitor.rule.common.ui.services.impl.AddMergeServiceImpl;
import weaver.monitor.rule.common.ui.services.impl.ServerInstallInfoServiceImpl;
import weaver.monitor.rule.common.ui.services.reinstallServies.ContinueInstallMain;
import weaver.monitor.rule.common.ui.services.reinstallServies.InstallStepAndStatus;
import weaver.monitor.rule.common.ui.services.reinstallServies.InstallStepStatusService;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.ImUtil;
import weaver.monitor.rule.common.ui.util.InstallConfigUtil;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.ui.util.SystemUtil;
import weaver.monitor.rule.common.ui.vo.MergeServerVerify;
import weaver.monitor.rule.common.util.CheckUtil;
import weaver.monitor.rule.common.util.ConfigProcess;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.MonitorVersionUtils;
import weaver.monitor.rule.common.util.ProgressUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.input.MonitorInfoIptVO;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Holds no per-request state of its own, so one instance can serve many requests; all coordination
 * between concurrent requests goes through static state such as the class lock, thread names and
 * the shared managers.
 */
public class ServerControl extends BaseControl {
    /**
     * One logger per class.
     */
    private static Logger logger = Logger.getLogger(ServerControl.class);
    /**
     * Fetched from the Spring context once, when the class is first loaded, so that context must
     * already be up by then.
     */
    private static LN ln = SpringContextUtil.getBean(LN.class);

    /**
     * Returns the handler's result for the operation, or null when no branch in this method or its
     * helpers returns a value. Branches that read requestBody need a non-null body, because only
     * the opening block checks for null. When the body is null, taskId stays the empty string and
     * no step is recorded. A matched branch that does not return keeps going down the chain. Since
     * no later string matches it, that path ends in null after each helper has been tried.
     */
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        String taskId = "";
        String remoteIP = "";
        String emonitorUrl = "";
        // Runs the bookkeeping below only when a body was sent: trimming, step recording and
        // saving the caller's base URL.
        if (requestBody != null) {
            // Trims string values in place before any branch reads them, so later isEmpty and
            // isBlank checks see values without their outer spaces.
            requestTrim(requestBody);
            String operationName = "";
            taskId = (String) requestBody.get("taskId");
            String stepName = (String) requestBody.get("stepName");
            RcBaseService rcBaseService = new RcBaseService();
            // Gives the peer address, with any forwarded-for chain appended (see getRemoteIP), and
            // is stored with the step record.
            remoteIP = getRemoteIP(request);
            // Reduces the request URL to scheme, host and port. The result is null if the URL
            // cannot be parsed, and the isNotBlank check below then skips saving it.
            emonitorUrl = getEmonitorUrl(request);
            // The base URL is stored in the task's install config only when there is a task to
            // attach it to. Later steps that read "emonitorUrl" from that config depend on this
            // happening on an earlier request.
            if (StringUtils.isNotBlank(emonitorUrl) && StringUtils.isNotBlank(taskId)) {
                InstallConfigUtil.updateConfig(taskId, "emonitorUrl", emonitorUrl);
            }
            // A non-blank stepName from the client replaces the operation name in the step log.
            // The flag is passed on too, so saveStepTask can tell an explicit step from a plain
            // operation call.
            boolean notEmpty = org.springframework.util.StringUtils.hasText(stepName);
            if (notEmpty) {
                operationName = stepName;
            } else {
                operationName = operation;
            }
            // Records the whole trimmed body as JSON against the task before the operation runs,
            // so the step is logged even when the handler later throws.
            rcBaseService.saveStepTask(operationName, taskId, JSON.toJSONString(requestBody), "", "installServic", remoteIP, notEmpty);
            // For container tasks, starting the automatic install also writes a second step record
            // marked as an explicit step. It is written straight after the first, so both exist
            // before the install begins.
            if (ServiceUtil.isContainer(taskId) && operationName.equals("auto_install.json")) {
                rcBaseService.saveStepTask("meger$installing", taskId, "<-step->", "", "installServic", remoteIP, true);
            }
        }
        if ("getApiResponse.json".equals(operation)) {
            // Converts the body map to the view object by a JSON round trip, so field names in the
            // body must match the object's properties.
            MonitorInfoIptVO monitorInfoIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), MonitorInfoIptVO.class);
            StringBuilder stringUrl = new StringBuilder();
            stringUrl.append("http://");
            stringUrl.append(monitorInfoIptVO.getIp());
            stringUrl.append(":");
            stringUrl.append(monitorInfoIptVO.getPort());
            stringUrl.append(monitorInfoIptVO.getPath());
            String result = HttpClient.doGet(stringUrl.toString(), "utf-8");
            return HttpResponse.createInstance(result);
        }
        if ("rc_uploadInstallPackage.json".equals(operation)) {
            return new InstallMicroService().uploadInstallPackage2(request);
        }
        if ("rc_default_path.json".equals(operation)) {
            String serverType = (String) requestBody.get("serverType");
            return HttpResponse.createInstance(new InstallMicroService().getInstallPath(serverType));
        }
        // The plain and "_new" machine queries share this same lookup and the same keyword, page
        // and size arguments.
        if ("rc_machine_query.json".equals(operation)) {
            String keyword = (String) requestBody.get("keyword");
            Integer page = (Integer) requestBody.get("page");
            Integer size = (Integer) requestBody.get("size");
            return HttpResponse.createInstance(MachineInfoManager.getInstance().getEnableMachineInfo(keyword, page, size));
        }
        if ("rc_machine_query_new.json".equals(operation)) {
            String keyword = (String) requestBody.get("keyword");
            Integer page = (Integer) requestBody.get("page");
            Integer size = (Integer) requestBody.get("size");
            return HttpResponse.createInstance(MachineInfoManager.getInstance().getEnableMachineInfo(keyword, page, size));
        }
        // An add (supplementary install) task has no machine layout of its own. Its id is swapped
        // for the last successful task's id, so the page shows the machines that install used.
        if ("rc_machine_page_query.json".equals(operation)) {
            InstallBaseService installBaseService = new InstallBaseService();
            boolean add = installBaseService.isAdd(taskId);
            if (add) {
                taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            }
            return HttpResponse.createInstance(MicroServerManager.getInstance().getMachinePage(taskId));
        }
        // Copies the license into the license service directory, then asks the running
        // security-framework service to reload it. The reload happens only if the copy succeeded.
        if ("license_check.json".equals(operation)) {
            boolean uploadFlag=new LicenseUtil().uploadLicense();
            if(!uploadFlag){
                return failed("拷贝license到license服务目录下失败");
            }

            // Uses the port from the first row returned for the framework service, so at least one
            // row must exist. The reload call goes to the loopback address on that port.
            List<Map<String, Object>> licenseInfo = MicroServerManager.getInstance().queryByServerName("weaver-security-framework-service");

            String port=licenseInfo.get(0).get("server_port")+"";
            boolean success=new LicenseUtil().reloadLicense("127.0.0.1",port);
            if(success){
                return HttpResponse.createInstance("license授权成功！");
            }else {
                return failed("license授权失败！");
            }
        }
        // A front-end-only install returns front info at once and never parses the package.
        // Otherwise all microservices must be parsed and saved first, because the grouped service
        // list is read from that saved data.
        if ("rc_micro_server_query.json".equals(operation)) {
            InstallMicroService installMicroService = new InstallMicroService();
            if (installMicroService.onlyFront()) {
                return HttpResponse.createInstance(installMicroService.getFrontInfo());
            }
            boolean success = installMicroService.saveAllMicroServers();
            if (!success) {
                return failed("解析服务详情失败!");
            }
            Map<String, List<ServerRelation>> serversWithModule = installMicroService.getServiceListMap(requestBody, installMicroService);
            return HttpResponse.createInstance(serversWithModule);
        }
        // Same flow as the query above, with a longer failure text and the newer grouped-list
        // format.
        if ("rc_micro_server_query_new.json".equals(operation)) {
            InstallMicroService installMicroService = new InstallMicroService();
            if (installMicroService.onlyFront()) {
                return HttpResponse.createInstance(installMicroService.getFrontInfo());
            }
            boolean success = installMicroService.saveAllMicroServers();
            if (!success) {
                return failed("解析服务详情失败，请检查e-monitor同级目录是否存在wes安装包，如已存在请联系管理员!");
            }
            return HttpResponse.createInstance(installMicroService.getServiceListMapNew(requestBody, installMicroService));
        }
        if ("rc_micro_server_dbInfo.json".equals(operation)) {
            Integer page = (Integer) requestBody.get("page");
            Integer size = (Integer) requestBody.get("size");
            return HttpResponse.createInstance(MicroServerManager.getInstance().queryServerAndDB(taskId, "E10_MICRO", page, size));
        }
        // A front-end-only install has no server selection, so it reports true without saving
        // anything.
        if ("server_select.json".equals(operation)) {
            InstallMicroService installMicroService = new InstallMicroService();
            if (installMicroService.onlyFront()) {
                return HttpResponse.createInstance(true);
            }
            List<String> serverList = (List) requestBody.get("serverList");
            return HttpResponse.createInstance(installMicroService.saveInstallServers(serverList, taskId));
        }
        // The install type is read from the key spelled "intallTtype", the key the client sends; a
        // blank value falls back to "normal".
        if ("hasMicroHistory.json".equals(operation)) {
            String installType = (String) requestBody.get("intallTtype");
            if (StringUtils.isBlank(installType)) {
                installType = "normal";
            }
            return HttpResponse.createInstance(MicroServerManager.getInstance().hasMicroHistoryByInstallType(installType));
        }
        // Cancelling clears data only while the task exists and has status 0. In every other case
        // it just logs, and it returns true either way, so the client cannot tell whether anything
        // was deleted.
        if ("delete_server_machine.json".equals(operation)) {
            ServerInstallTask task = ServerInstallTaskManager.getInstance().queryByTid(taskId);
            if (task == null || task.getStatus() != 0) {
                LogUtil.writeLog("taskId=" + taskId + "任务状态不为0，不做取消安装数据处理");
            } else {
                // Deletes rows keyed by task id, then the task, then rows keyed by tid, in that
                // order.
                MicroServerManager.getInstance().deleteByTaskId(taskId);
                ServerInstallTaskManager.getInstance().deleteTask(taskId);
                MicroServerManager.getInstance().deleteByTid(taskId);
            }
            return HttpResponse.createInstance(true);
        }
        if ("bind_machine_list.json".equals(operation)) {
            Integer page = (Integer) requestBody.get("page");
            Integer size = (Integer) requestBody.get("size");
            return HttpResponse.createInstance(new InstallMergeService().getAllBindList(taskId));
        }
        // Gives each requested server an initial node count of 1, so duplicate names collapse into
        // one key: ["a","b","a"] yields {a:1, b:1}. A missing servers list throws inside the try
        // and turns into the failure reply.
        if ("handle_nodes.json".equals(operation)) {
            try {
                List<String> servers = (List<String>) requestBody.get("servers");
                List<String> machineIds = (List<String>) requestBody.get("machineIds");
                Map<String, Integer> resultMap = new HashMap<>();
                for (String server : servers) {
                    resultMap.put(server, 1);
                }
                return HttpResponse.createInstance(resultMap);
            } catch (Exception e) {
                e.printStackTrace();
                return failed("初始分配节点数失败！");
            }
        }
        // After binding, the two detail records that depend on machine bindings are refreshed. The
        // bind response is returned whatever those updates do.
        if ("bind_machine.json".equals(operation)) {
            JsonResponse jsonResponse = new InstallMicroService().bindMachine(requestBody);
            InstallEbuilderNewService installEbuilderNewService = new InstallEbuilderNewService();
            installEbuilderNewService.updateEbMicroDetail(taskId);
            new InstallSecdevService().updateSecondevMicroDetail(taskId);
            return jsonResponse;
        }
        if ("distributeMachine.json".equals(operation)) {
            List<Map> serverList = (List<Map>) requestBody.get("serverList");
            List<String> machineList = (List<String>) requestBody.get("machineIds");
            return new InstallMicroService().distributeMachine(serverList, machineList, taskId);
        }
        if ("bind_reset.json".equals(operation)) {
            boolean reset = new InstallMicroService().reset(taskId);
            return HttpResponse.createInstance(reset);
        }
        if ("bind_machine_query.json".equals(operation)) {
            String serverName = (String) requestBody.get("serverName");
            return HttpResponse.createInstance(new InstallMicroService().getBindListByName(serverName, taskId));
        }

        // Accepts either "machineId" or the older "machineName" key, and either "port" or
        // "serverPort", taking the second only when the first is blank. The server type passed on
        // is always "E10_MICRO".
        if ("bind_machine_update.json".equals(operation)) {
            String id = (String) requestBody.get("id");
            String machineId = (String) requestBody.get("machineId");
            if (StringUtils.isBlank(machineId)) {
                machineId = (String) requestBody.get("machineName");
            }
            String port = (String) requestBody.get("port");
            if (StringUtils.isBlank(port)) {
                port = (String) requestBody.get("serverPort");
            }
            String serverName = (String) requestBody.get("serverName");
            String serverType = (String) requestBody.get("serverType");
            String groupName = (String) requestBody.get("groupName");
            return new InstallMicroService().editServerMchine(id, machineId, port, taskId, serverName, "E10_MICRO", groupName);
        }
        if ("bind_machine_delete.json".equals(operation)) {
            String id = (String) requestBody.get("id");
            return finished(new InstallMicroService().deleteServerMachine(id));
        }
        if ("around_server_select.json".equals(operation)) {
            return new InstallAroundService().aroundServerSelect(requestBody);
        }
        if ("around_server_query.json".equals(operation)) {
            return HttpResponse.createInstance(new InstallAroundService().getAroundServiceList(taskId));
        }
        if ("around_server_query_unroot.json".equals(operation)) {
            return HttpResponse.createInstance(new InstallAroundService().getAroundServiceListUnRoot(taskId));
        }
        if ("around_server_save_unroot.json".equals(operation)) {
            return new InstallAroundService().saveUnRootAroundInfo(requestBody);
        }
        if ("around_server_check_unroot.json".equals(operation)) {
            return new InstallAroundService().checkAllAroundServer();
        }
        if ("create_nginx_unroot.json".equals(operation)) {
            return new InstallAroundService().createNginxConfig(taskId);
        }
        // Reports root mode without checking the actual user.
        if ("is_root.json".equals(operation)) {
            // 判断 root 还是非 root
            return HttpResponse.createInstance(true);
        }
        // All three paths are required. Because the body was already trimmed, a value of only
        // spaces counts as empty here.
        if ("micro_server_installpath_update.json".equals(operation)) {
            String nfsPath = (String) requestBody.get("nfsPath");
            if (StringUtils.isEmpty(nfsPath)) {
                return failed("nfs目录不能为空");
            }
            String installPath = (String) requestBody.get("installPath");
            if (StringUtils.isEmpty(installPath)) {
                return failed("安装目录不能为空");
            }
            installPath = installPath.trim();
            String jdkPath = (String) requestBody.get("jdkPath");
            if (StringUtils.isEmpty(jdkPath)) {
                return failed("jdk目录不能为空");
            }
            List<String> machineIds = MicroServerManager.getInstance().queryAllMachine(taskId, "E10_MICRO");
            // The directory check on every bound machine is skipped for split, fusion and remerge
            // tasks, which reuse an existing layout.
            if (!(new InstallBaseService().isSplit(taskId) || new InstallBaseService().isFusion(taskId) || new InstallBaseService().isRemerge(taskId))) {
                Map<String, Object> checkMap = CheckUtil.dirsCheck(machineIds, installPath);
                boolean pass = (boolean) checkMap.get("status");
                if (!pass) return failed(checkMap.get("msg"));
            }
            // JDK home is written one machine at a time, and the first failure returns at once.
            // Machines updated before it keep the new value, and the install path is then not
            // saved.
            for (String machineId : machineIds) {
                Map<String, Object> map = new HashMap<>();
                map.put("machineId", machineId);
                map.put("jdkHome", jdkPath);
                JsonResponse jsonResponse = new InstallBaseService().updateJDKHome(map);
                if (!jsonResponse.isSuccess()) {
                    return failed(jsonResponse.getData());
                }
            }
            return HttpResponse.createInstance(new InstallMicroService().setMicroInstallPath(installPath, nfsPath, jdkPath, taskId));
        }
        // After validation, addInitSql may answer for the whole request: any non-null response
        // returns at once and the DB properties are not saved.
        if ("set_db_info.json".equals(operation)) {
            List<Map<String, Object>> dbInfo = (List) requestBody.get("dbInfo");
            if (dbInfo == null || dbInfo.size() == 0) {
                return failed("数据库信息不能为空");
            }
            InitNewDBService initNewDBService = new InitNewDBService();
            JsonResponse jsonResponse = initNewDBService.addInitSql(taskId);
            if (jsonResponse != null) {
                return jsonResponse;
            }
            String targetPage = (String) requestBody.get("targetPage");
            Integer needCurrentDb = (Integer) requestBody.get("needCurrentDb");
            return new InstallMicroService().setDBPropNew(taskId, dbInfo, targetPage, needCurrentDb);
        }
        // A test run of the same save as set_db_info.json, without the init-SQL step in front of
        // it.
        if ("test_binddb.json".equals(operation)) {
            List<Map<String, Object>> dbInfo = (List) requestBody.get("dbInfo");
            if (dbInfo == null || dbInfo.size() == 0) {
                return failed("数据库信息不能为空");
            }
            String targetPage = (String) requestBody.get("targetPage");
            Integer needCurrentDb = (Integer) requestBody.get("needCurrentDb");
            return new InstallMicroService().setDBPropNew(taskId, dbInfo, targetPage, needCurrentDb);
        }
        // Runs the full automatic install synchronously in this request thread. The
        // mutual-exclusion event is opened first and closed on the refusal, success and exception
        // paths below.
        if ("auto_install.json".equals(operation)) {
            MonitorCheckService.openMutEvent(operation);
            // The progress bar here has 8 steps, and step 1 is sent before the duplicate checks
            // run.
            ProgressUtils.setPercentMax(8);

            String msg = "准备安装，检测是否有其他安装任务...";
            ProgressUtils.sendProgress("installLoadingProgress", 1, "准备安装，环境准备中...");
            // Any earlier install that ended normally blocks a fresh automatic install for good;
            // only supplementary install paths remain.
            int count = MicroServerManager.getInstance().selectNormalInstallRecord();
            if (count > 0) {
                MonitorCheckService.closeMutEvent(operation);
                ProgressUtils.sendProgressMessage("installLoadingProgress", "已存在安装成功的记录，不允许安装", true);
                return failed("已存在安装成功的记录，不允许安装");
            }
            // The thread name is the running-install marker. Scanning the thread group and
            // renaming this thread happen under one class-wide lock, so two requests for the same
            // task cannot both pass the scan. Example: if a thread named "install_T1" is alive in
            // this group, a second request for T1 is refused.
            synchronized (ServerControl.class) {
                String newName = "install_" + taskId;
                ThreadGroup currentGroup =
                        Thread.currentThread().getThreadGroup();
                // activeCount is only an estimate, so the loop uses the count enumerate actually
                // filled rather than the array length.
                int noThreads = currentGroup.activeCount();
                Thread[] lstThreads = new Thread[noThreads];
                noThreads = currentGroup.enumerate(lstThreads);
                for (int i = 0; i < noThreads; i++) {
                    String threadName = lstThreads[i].getName();
                    if (newName.equals(threadName)) {
                        return new JsonResponse(false, "正在安装中，请不要重复点击");
                    }
                }
                // From here until the rename below, this thread is the marker that makes other
                // requests for the task refuse to start.
                Thread.currentThread().setName(newName);
            }

            try {
                // The two clear flags are passed through as Integer, so a missing value reaches
                // autoInstall as null.
                Integer isClearAround = (Integer) requestBody.get("isClearAround");
                Integer isClearE10 = (Integer) requestBody.get("isClearE10");
                // Moves the wizard's saved step to "installing" before the work starts, so a
                // reload during the install shows the right page.
                new InstallStepStatusService().nextOrPreStep(InstallStepConstant.INSTALLING.getName(), taskId);
                JsonResponse jsonResponse = new InstallMicroService().autoInstall(taskId, isClearAround, isClearE10);
                String errorMsg = "，详情见" + InstallConstant.PACKAGE_PATH + File.separator + "logs" + File.separator + "install.log";
                // A failed install sends the failure text with the log path to the progress
                // channel and stops the progress bar. The task status is still set by the code
                // check below.
                if (!jsonResponse.isSuccess()) {
                    ProgressUtils.sendProgressMessage("installLoadingProgress", "安装失败" + errorMsg, true);
                    ProgressUtils.stopProgress();
                }
                // Response code 0 gives task status 4 and sets autoInstall=1 in the config; any
                // other code gives status 5.
                if (jsonResponse.getCode() == 0) {
                    ServerInstallTaskManager.getInstance().updateTask(taskId, 4);
                    InstallConfigUtil.updateConfig(taskId, "autoInstall", "1");
                    // Renaming the thread away from "install_" plus the task id releases the
                    // marker, so later requests for this task are allowed again.
                    Thread.currentThread().setName("ServerInstallTaskManager-4");
                } else {
                    ServerInstallTaskManager.getInstance().updateTask(taskId, 5);
                    Thread.currentThread().setName("ServerInstallTaskManager-5");
                }
                MonitorCheckService.closeMutEvent(operation);
                return jsonResponse;
            } catch (Exception e) {
                ServerInstallTaskManager.getInstance().updateTask(taskId, 5);
                Thread.currentThread().setName("ServerInstallTaskManager-5");
                LogUtil.writeErrorLog("安装失败，原因：", e);
                MonitorCheckService.closeMutEvent(operation);
                return failed("安装失败");
            }
        }
        // Refuses to run while a thread named "install_" plus the task id exists, which means an
        // automatic install for the same task is running. Unlike auto_install.json, this branch
        // does not rename its own thread.
        if ("increment_install.json".equals(operation)) {
            MonitorCheckService.openMutEvent(operation);
            synchronized (ServerControl.class) {
                String newName = "install_" + taskId;
                ThreadGroup currentGroup =
                        Thread.currentThread().getThreadGroup();
                int noThreads = currentGroup.activeCount();
                Thread[] lstThreads = new Thread[noThreads];
                noThreads = currentGroup.enumerate(lstThreads);
                for (int i = 0; i < noThreads; i++) {
                    String threadName = lstThreads[i].getName();
                    if (newName.equals(threadName)) {
                        return new JsonResponse(false, "不允许安装过程中重装");
                    }
                }
            }
            InstallMicroService installMicroService = new InstallMicroService();
            JsonResponse jsonResponse = new JsonResponse();
            try {
                // A front-end-only supplementary install returns its response straight away,
                // without the task-status update below.
                if (installMicroService.onlyFront()) {
                    return installMicroService.incrementFrontOnly(taskId);
                }
                // A standalone add whose only target is the secondary-development service goes
                // through the microservice path. Other standalone adds go through
                // InstallAloneService, and non-standalone tasks use the general incremental
                // install.
                if (installMicroService.isAddStandAlone(taskId)) {
                    if (NacosService.onlySecondev(taskId)) {
                        // 创新一体化补充安装
                        jsonResponse = installMicroService.incrementInstallSecondev(taskId);
                    } else {
                        jsonResponse = new InstallAloneService().incrementInstall(taskId);
                    }
                } else {
                    jsonResponse = installMicroService.incrementInstall(taskId);
                }

                // Code 0 gives status 4, anything else status 5, as in the automatic install.
                if (jsonResponse.getCode() == 0) {
                    ServerInstallTaskManager.getInstance().updateTask(taskId, 4);
                    // The task id is moved onto existing servers when the task may add to existing
                    // servers, or when it is a standalone add of only the secondary-development
                    // service.
                    if (installMicroService.isAllowAddExistServer(taskId) ||
                            (installMicroService.isAddStandAlone(taskId) && NacosService.onlySecondev(taskId))) {
                        new InstallAloneService().SplitServerUpdateTaskId(taskId);
                    }
                    Thread.currentThread().setName("ServerInstallTaskManager-4");


                } else {
                    ServerInstallTaskManager.getInstance().updateTask(taskId, 5);
                    Thread.currentThread().setName("ServerInstallTaskManager-5");
                }
            } catch (Exception e) {
                // An exception records status 5, logs it and closes the event before the failure
                // reply, so the event is not left open.
                ServerInstallTaskManager.getInstance().updateTask(taskId, 5);
                Thread.currentThread().setName("ServerInstallTaskManager-5");
                LogUtil.writeErrorLog("补充安装失败，原因：", e);
                MonitorCheckService.closeMutEvent(operation);
                return failed("补充安装失败");
            }
            MonitorCheckService.closeMutEvent(operation);
            return jsonResponse;
        }
        if ("splitServerUpdateTaskId.json".equals(operation)) {
            new InstallAloneService().SplitServerUpdateTaskId(taskId);
            return HttpResponse.createInstance(true);
        }
        if ("incrementFront".equals(operation)) {
            new InstallMicroService().incrementFront(taskId);
            return HttpResponse.createInstance(true);
        }
        if ("updateImDomainUrl.json".equals(operation)) {
            return new InstallAloneService().updateImDomainUrl(taskId);
        }
        if ("update_install_version.json".equals(operation)) {
            return new InstallMicroService().updateInstallVersion(taskId);
        }
        if ("increment_nacos.json".equals(operation)) {
            new InstallMicroService().incrementNacos(taskId);
            return HttpResponse.createInstance("");
        }

        if ("install_detail_list.json".equals(operation)) {
            String machineId = (String) requestBody.get("machineId");
            Integer page = (Integer) requestBody.get("page");
            Integer size = (Integer) requestBody.get("size");

            return HttpResponse.createInstance(new InstallMicroService().getInstallDetailList(taskId, machineId, page, size));
        }
        // machineIds comes as one comma-separated string: "m1,m2" becomes ["m1","m2"] for the
        // progress push.
        if ("progress".equals(operation)) {
            String machineIds = (String) requestBody.get("machineIds");
            Integer period = (Integer) requestBody.get("period");
            String[] split = machineIds.split(",");
            new InstallMicroService().sendProgress(Arrays.asList(split), period);
            return HttpResponse.createInstance("");
        }
        // Pushes a failure message and does not return, so the rest of the chain is tested and the
        // method ends with null.
        if ("process_error".equals(operation)) {
            String machineId = (String) requestBody.get("machineId");
            String msg = (String) requestBody.get("msg");
            new InstallMicroService().sendFailMsg(machineId, msg);
        }
        if ("stop_progress.json".equals(operation)) {
            new InstallMicroService().stopScheduled();
            return HttpResponse.createInstance("");
        }
        if ("save_micro_servers.json".equals(operation)) {
            return finished(new InstallMicroService().saveAllMicroServers());
        }
        // A missing or empty needCurrentDb property counts as 0. A non-numeric value makes
        // parseInt throw.
        if ("check_needCurrentDb.json".equals(operation)) {
            String properties = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "needCurrentDb");
            Integer isNeedCurrentDB = null;
            if (StringUtils.isEmpty(properties)) {
                isNeedCurrentDB = 0;
            } else {
                isNeedCurrentDB = Integer.parseInt(properties);
            }
            return HttpResponse.createInstance(isNeedCurrentDB);
        }
        // onlyDB defaults to 1 when the client leaves it out.
        if ("create_db_download.json".equals(operation)) {
            Integer onlyDB = (Integer) requestBody.get("onlyDB");
            if (onlyDB == null) {
                onlyDB = 1;
            }
            JsonResponse downloadFile = new InitNewDBService().createDownloadFile(onlyDB, taskId);
            return downloadFile;
        }
        if ("test_send".equals(operation)) {
            Integer status = (Integer) requestBody.get("status");
            new InstallMicroService().getServersStatus(taskId, status);
        }
        if ("rc_renameServer.json".equals(operation)) {
            return HttpResponse.createInstance(new ServerService().rename(requestBody));
        }
        if ("rc_removeServer.json".equals(operation)) {
            return HttpResponse.createInstance(new ServerService().remove(requestBody));
        }
        if ("rc_install_micro.json".equals(operation)) {
            return HttpResponse.createInstance(new InstallMicroService().installMicroServer(taskId));
        }
        // The database is initialised from the machine whose IP is the local intranet IP in the
        // cluster config. Failures are pushed to the page over the websocket instead of being
        // returned, and the branch falls through to a null result.
        if ("rc_initdb.json".equals(operation)) {
            InitNewDBService initDBService = new InitNewDBService();
            String masterIp = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
            String machineId = MachineInfoManager.getInstance().getMachineIdByIp(masterIp);
            try {
                String isContinue = (String) requestBody.get("isContinue");
                initDBService.initDBMicro(taskId, machineId, isContinue);
            } catch (Exception e) {
                SendWsProcessor.getInstance().sendWebsocketHavePageFail(null, "数据库初始化异常" + e.getMessage());
                e.printStackTrace();
            }
        }
        if ("run_sql.json".equals(operation)) {
            InitNewDBService initNewDBService = new InitNewDBService();
            try {
                initNewDBService.runSqlByDBNameNew(taskId, "");
            } catch (Exception e) {
                LogUtil.writeErrorLog("执行脚本异常，原因：", e);
                return HttpResponse.createInstance(false);
            }
            return HttpResponse.createInstance(true);
        }
        if ("save_sql.json".equals(operation)) {
            InitNewDBService initDBService = new InitNewDBService();
            Integer isContinue = (Integer) requestBody.get("isContinue");
            initDBService.saveInitSqlFileByDB(taskId, isContinue);
            return HttpResponse.createInstance(true);
        }
        // The branches from here to install_IM2.json do not return. Their work runs and the result
        // is null from the end of the chain.
        if ("sync".equals(operation)) {
            new InstallMicroService().syncServerId(taskId);
        }
        if ("start.json".equals(operation)) {
            try {
                new InstallMicroService().startServer(taskId);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // An IM install failure is only logged, and the branch does not return.
        if ("install_IM2.json".equals(operation)) {
            // 安装im
            try {
                new InstallMicroService().installIMServer(taskId);
            } catch (Exception e) {
                LogUtil.writeErrorLog("weaver-im", "IM安装异常，原因：", e);
            }
        }
        if ("create_im.json".equals(operation)) {
            //生成压缩包
            Boolean imPackageForIp = new InstallMicroService().createIMPackageForIp(taskId);
            return HttpResponse.createInstance(imPackageForIp);
        }
        // When a machineId is given, one package is sent to that machine and the response
        // returned. Otherwise packages go to every target of the task and true is returned.
        if ("send_im.json".equals(operation)) {
            // 发送压缩包
            String unzipPath = (String) requestBody.get("path");
            String packagePath = (String) requestBody.get("packagePath");
            String machineId = (String) requestBody.get("machineId");
            if (StringUtils.isNotBlank(machineId)) {
                return new InstallMicroService().sendIMPackage(machineId, packagePath);
            }
            new InstallMicroService().sendPackageForIp(taskId);
            return HttpResponse.createInstance(true);
        }
        if ("move_im.json".equals(operation)) {
            new InstallMicroService().moveIMFile(taskId);
            return HttpResponse.createInstance(true);
        }
        if ("run_im.json".equals(operation)) {
            new InstallMicroService().runIm2(taskId);
            return HttpResponse.createInstance(true);
        }
        if ("start_im.json".equals(operation)) {
            new InstallMicroService().startIM(taskId);
            return HttpResponse.createInstance(true);
        }
        if ("pushImConfig.json".equals(operation)) {
            return new InstallAloneService().pushImConfig(taskId);
        }
        if ("backup_config.json".equals(operation)) {
            new InstallMicroService().backupConfig(taskId);
            return HttpResponse.createInstance(true);
        }
        // Both config-install branches read the task id again from the body instead of using
        // taskId. A missing dataId becomes "".
        if ("install_config".equals(operation)) {
            String id = (String) requestBody.get("taskId");
            String dataId = StrUtil.emptyToDefault((String) requestBody.get("dataId"), "");
            ConfigProcess configProcess = ConfigProcess.getInstance();
            return configProcess.install(id, dataId, true);
        }
        if ("install_config_old".equals(operation)) {
            String id = (String) requestBody.get("taskId");
            String dataId = StrUtil.emptyToDefault((String) requestBody.get("dataId"), "");
            NacosService nacosService = new NacosService();
            return nacosService.setNacosNeedProp(id, dataId);
        }
        // The jar build installs peripheral services in Java; other builds go through the ansible
        // playbooks. On interruption, the interrupt flag is set again so callers higher up can
        // still see it.
        if ("install_around.json".equals(operation)) {
            InstallAroundService clusterService = new InstallAroundService();
            try {
                boolean b = false;
                if (PlatformConfigHelper.withJar) {
                    b = clusterService.installByJava(taskId);
                } else {
                    b = clusterService.installByAnsible(taskId);
                }
                return HttpResponse.createInstance(b);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return failed("周边服务安装被中断");
            }
        }
        if ("sql".equals(operation)) {
            new InitNewDBService().setSqlFile(taskId);
            return finished(true);
        }
        // A non-null result from getMergePackage is an answer to return; null means nothing needed
        // reporting.
        if ("merge".equals(operation)) {
            InstallAloneService installAloneService = new InstallAloneService();
            JsonResponse mergePackage = installAloneService.getMergePackage(taskId);
            if (mergePackage != null) {
                return mergePackage;
            }
            return finished(true);
        }
        if ("free_machine.json".equals(operation)) {
            String keyword = (String) requestBody.get("keyword");
            Integer page = (Integer) requestBody.get("page");
            Integer size = (Integer) requestBody.get("size");
            InstallELKService installELKService = new InstallELKService();
            return HttpResponse.createInstance(installELKService.getFreeMachine(keyword, page, size));
        }
        // The machine id list is joined with commas, e.g. ["m1","m2"] becomes "m1,m2". The port
        // must be numeric text, because parseInt throws on null or non-digits.
        if ("elk_save.json".equals(operation)) {
            InstallELKService installELKService = new InstallELKService();
            String installPath = (String) requestBody.get("installPath");
            String serverPort = (String) requestBody.get("port");
            List<String> machineId = (List<String>) requestBody.get("machineId");
            String targetMachineId = String.join(",", machineId);
            return installELKService.saveServer(taskId, installPath, Integer.parseInt(serverPort), targetMachineId);
        }
        if ("query_elk.json".equals(operation)) {
            InstallELKService installELKService = new InstallELKService();
            return installELKService.queryELKConfig(taskId);
        }
        if ("install_elk.json".equals(operation)) {
            InstallELKService installELKService = new InstallELKService();
            JsonResponse jsonResponse = installELKService.installELK(taskId);
            return jsonResponse;
        }
        if ("install_server.json".equals(operation)) {
            InstallELKService installELKService = new InstallELKService();
            String serverName = (String) requestBody.get("serverName");
            boolean b = installELKService.installServer(taskId, serverName);
            return HttpResponse.createInstance(b);
        }

        // #################
        //  断点续装接口
        // #################
        if ("reinstall_getInstallServiceStatus.bak.json".equals(operation)) {
            // Older status endpoint kept beside reinstall_getInstallServiceStatus.json, which
            // takes an install type.
            InstallStepAndStatus installStepAndStatus = new InstallStepAndStatus();
            return HttpResponse.createInstance(installStepAndStatus.getInstallServiceStatus());
        }
        if ("reinstall_ContinueInstallMain.json".equals(operation)) {
            ContinueInstallMain continueInstallMain = new ContinueInstallMain();
            // The resumed install shows 7 progress steps on Windows and 8 on Linux. On any other
            // OS the maximum is not set here.
            if (SystemUtils.IS_OS_WINDOWS) {
                ProgressUtils.setPercentMax(7);
            } else if (SystemUtils.IS_OS_LINUX) {
                ProgressUtils.setPercentMax(8);
            }
            String msg = "准备安装，检测是否有其他安装任务...";
            SendInstallMsg.sendInstallMsg(msg);
            ProgressUtils.sendProgress("installLoadingProgress", 1, "准备安装，环境准备中...");
            JsonResponse jsonResponse = continueInstallMain.installServices();
            // Unlike most branches, the service's JsonResponse is wrapped inside an HttpResponse
            // rather than returned directly.
            return HttpResponse.createInstance(jsonResponse);
        }
        if ("nacos_query.json".equals(operation)) {
            String name = (String) requestBody.get("name");
            String fileName = (String) requestBody.get("fileName");
            String key = (String) requestBody.get("key");
            String serverId = (String) requestBody.get("serverId");
            // A file name selects the config by data id. Without one, the lookup uses the service
            // name, key and server id.
            if (StringUtils.isNotBlank(fileName)) {
                return HttpResponse.createInstance(NacosUtil.getSingleConfigByDataId(fileName, key));
            } else {
                return HttpResponse.createInstance(NacosUtil.getSingleConfigByServerName(name, key, serverId));
            }
        }
        if ("nacos_revert.json".equals(operation)) {
            String configPath = (String) requestBody.get("configPath");
            String fileName = (String) requestBody.get("fileName");
            return HttpResponse.createInstance(NacosUtil.revert(configPath, fileName));
        }
        if ("dashBoardCards_WarmInfoCards.json".equals(operation)) {
            return HttpResponse.createInstance(DashBoardService.getInstance().getWarningList());
        }

        // Reads the task id again from the body under "taskId" and runs the static shell check.
        if ("doInstallMachineCheck.json".equals(operation)) {
            String taskID = (String) requestBody.get("taskId");
            InstallEnvShellCheckService installEnvShellCheckService = new InstallEnvShellCheckService();
            return HttpResponse.createInstance(InstallEnvShellCheckService.shCheck(taskID));
        }
        if ("install_lib.json".equals(operation)) {
            return HttpResponse.createInstance(new InstallAroundService().installLibeoffice(taskId));
        }
        if ("install_wk.json".equals(operation)) {
            return HttpResponse.createInstance(new InstallAroundService().installWkhtmltopdf(taskId));
        }
        if ("install_fonts.json".equals(operation)) {
            return HttpResponse.createInstance(new InstallAroundService().installFonts(taskId));
        }
        if ("install_chrome.json".equals(operation)) {
            return HttpResponse.createInstance(new InstallAroundService().installChrome(taskId));
        }
        // Returns a bare Boolean rather than a response wrapper.
        if ("save_server_install.json".equals(operation)) {
            String serverName = (String) requestBody.get("serverName");
            new InstallMicroService().saveDependentService(taskId, serverName);
            return true;
        }
        if ("merge_module.json".equals(operation)) {
            String ids = (String) requestBody.get("ids");
            if (StringUtils.isBlank(ids)) {
                return failed("要合并的模块不能为空，请重新选择");
            }
            return new InstallMergeService().mergeModule(ids, taskId);
        }
        if ("update_merge_module.json".equals(operation)) {
            String ids = (String) requestBody.get("ids");
            Integer mergeStatus = (Integer) requestBody.get("mergeStatus");
            return new InstallMergeService().updateMergeStatus(mergeStatus, ids);
        }
        if ("query_module_list.json".equals(operation)) {
            return new InstallMergeService().queryInstallModule(taskId);
        }
        if ("query_merge_module.json".equals(operation)) {
            Integer id = (Integer) requestBody.get("id");
            String keyword = (String) requestBody.get("keyword");
            return new InstallMergeService().queryCanMergeModule(id, taskId, keyword);
        }
        if ("confirm_merge_module.json".equals(operation)) {
            new ServerInstallManager().restInstallServices(taskId);
            return HttpResponse.createInstance(true);
        }
        if ("merge_war.json".equals(operation)) {
            String name = (String) requestBody.get("name");
            return HttpResponse.createInstance(new InstallMergeService().getMergePackage2(taskId, name));
        }
        if ("package_war.json".equals(operation)) {
            String derector = (String) requestBody.get("derector");
            String filePath = (String) requestBody.get("filePath");
            return HttpResponse.createInstance(new InstallMergeService().packageWar(derector, filePath));
        }
        // The verification message is returned with code "0" whatever the verify status is.
        if ("quick_merge.json".equals(operation)) {
            Integer type = (Integer) requestBody.get("type");
            MergeServerVerify msv = new InstallMergeService().quickMerge(taskId, type);
            return HttpResponse.createInstance(msv.getMsg(), "0");
        }
        if ("query_merge_info.json".equals(operation)) {
            Integer type = (Integer) requestBody.get("type");
            Integer isEteams = (Integer) requestBody.get("isEteams");
            String keyword = (String) requestBody.get("keyword");
            return new InstallMergeService().queryMergeInfoByTaskId(taskId, type, isEteams, keyword);
        }
        if ("create_merge_file.json".equals(operation)) {
            new InstallMergeService().createMergeInfoExcel(taskId);
            return HttpResponse.createInstance(true);
        }
        if ("upload_merge_file.json".equals(operation)) {
            return HttpResponse.createInstance(new InstallMergeService().getUploadMergeFile(request));
        }
        // A failed name check throws BaseException with code "-2" instead of returning a failure
        // body, so the error reaches the client through whatever handles that exception.
        if ("verify_server_name.json".equals(operation)) {
            String module_name = (String) requestBody.get("module_name");
            String server_name = (String) requestBody.get("server_name");
            String server_desc = (String) requestBody.get("server_desc");
            Integer isEteams = (Integer) requestBody.get("isEteams");
            MergeServerVerify mergeServerVerify =
                    (MergeServerVerify) new InstallMergeService().verifyServerName(taskId, module_name, server_name, server_desc, isEteams);
            if (!mergeServerVerify.getStatus()) {
                throw new BaseException("-2", mergeServerVerify.getMsg());
            }
            return HttpResponse.createInstance(mergeServerVerify.getMsg(), "0");
        }
        if ("save_merge_info.json".equals(operation)) {
            return new InstallMergeService().saveMergeInfo(requestBody);
        }
        if ("select_merge_service.json".equals(operation)) {
            String serviceName = (String) requestBody.get("server_name");
            return new InstallMergeService().selectMergeServiceList(taskId, serviceName);
        }
        if ("cancel_merge_service.json".equals(operation)) {
            return new InstallMergeService().cancelMerge(requestBody);
        }
        if ("delete_merge_service.json".equals(operation)) {
            return new InstallMergeService().deleteMerge(requestBody);
        }
        if ("query_need_memory.json".equals(operation)) {
            return new InstallMergeService().queryNeedMemory(taskId);
        }
        if ("initMergeTool.json".equals(operation)) {
            new InstallMergeService().initMergeTool();
            return true;
        }
        if ("query_db_mapping.json".equals(operation)) {
            return new InstallMicroService().queryDBMapping(taskId);
        }
        if ("save_db_mapping.json".equals(operation)) {
            List<Map<String, String>> dbMapList = (List<Map<String, String>>) requestBody.get("dbMapList");
            return new InstallMicroService().saveDBMapping(dbMapList, taskId);
        }
        if ("query_db_bind_info.json".equals(operation)) {
            return new InitNewDBService().queryDBBindInfo(taskId);
        }
        if ("save_db_bind_info.json".equals(operation)) {
            List<Map<String, Object>> dbBindList = (List<Map<String, Object>>) requestBody.get("dbBindList");
            return new InitNewDBService().saveDBBind(taskId, dbBindList);
        }
        if ("cancel_db_bind.json".equals(operation)) {
            List<String> dbList = (List<String>) requestBody.get("serviceList");
            return new InitNewDBService().cancelDBBind(taskId, dbList);
        }
        if ("delete_db_bind.json".equals(operation)) {
            String ip = (String) requestBody.get("id");
            return new InitNewDBService().deletedDBBind(taskId, ip);
        }
        if ("select_db_bind.json".equals(operation)) {
            String service = (String) requestBody.get("server_name");
            JsonResponse jsonResponse = new InitNewDBService().selectDBBind(taskId, service);
            return jsonResponse;
        }
        if ("select_install_type.json".equals(operation)) {
            String intallTtype = (String) requestBody.get("intallTtype");
            return new InstallMicroService().selectInstallType(intallTtype);
        }
        // A failed package check returns at once, and nothing about the mode is saved.
        if ("select_deploy_mode.json".equals(operation)) {
            InstallBaseService installBaseService = new InstallBaseService();
            JsonResponse jsonResponse = installBaseService.checkInstallPackage(taskId);
            if (jsonResponse != null && !jsonResponse.isSuccess()) {
                return jsonResponse;
            }
            String mode = (String) requestBody.get("mode");
            // The mode is saved whenever it is given, before any check on it.
            if (StringUtils.isNotBlank(mode)) {
                InstallConfigUtil.updateConfig(taskId, "mode", mode);
            }
            String subMode = (String) requestBody.get("sub_mode");
            // A non-blank sub_mode is saved and the request ends here with success. The mode
            // check, OS check and deploy selection below are skipped.
            if (StringUtils.isNotBlank(subMode)) {
                InstallConfigUtil.updateConfig(taskId, "sub_mode", subMode);
                return successed(true);
            }

            InstallAloneService installAloneService = new InstallAloneService();
            // An unsupported mode is not an error reply: it returns a success wrapper around
            // false.
            boolean b = installAloneService.checkInstallMode(mode);
            if (!b) {
                return successed(b);
            }
            // The container flag may come as a number or as text. Any other type, or none, leaves
            // it empty: 1 becomes "1", "1" stays "1".
            Object isContainer = requestBody.get("isContainer");
            String container = "";
            if (isContainer instanceof Integer) {
                container = String.valueOf(isContainer);
            }
            if (isContainer instanceof String) {
                container = (String) isContainer;
            }

            InstallEnvShellCheckService installEnvShellCheckService = new InstallEnvShellCheckService();
            // A non-blank message from the OS check is a refusal and is returned as the failure
            // text.
            String s = installEnvShellCheckService.checkOs(container);
            if (StringUtils.isNotBlank(s)) {
                return failed(s);
            }
            // A numeric deploy value is mapped to its name through DeployEnum.getType; a string is
            // used as it is.
            Object deploy = requestBody.get("deploy");
            String deployMode = "";
            if (deploy instanceof Integer) {
                deployMode = DeployEnum.getType((Integer) deploy);
            }
            if (deploy instanceof String) {
                deployMode = (String) deploy;
            }
            return new InstallMicroService().selectDeployMode(deployMode, container, taskId);
        }


        if ("query_db_info.json".equals(operation)) {
            return new InitNewDBService().queryDBInfo(taskId);
        }
        if ("saveInstallVersion.json".equals(operation)) {
            new InstallMicroService().saveInstallVersion(taskId);
            return HttpResponse.createInstance(true);
        }
        if ("set_java_home.json".equals(operation)) {
            new InstallMergeService().setJaveHome();
            return HttpResponse.createInstance(true);
        }
        if ("set_xmx.json".equals(operation)) {
            String name = (String) requestBody.get("name");
            String machineId = (String) requestBody.get("machineId");
            String path = (String) requestBody.get("path");
            new InstallBaseService().setXmx(name,machineId,path,taskId);
            return HttpResponse.createInstance(true);
        }
        if ("confirm.json".equals(operation)){
            JsonResponse confirm = new InstallMergeService().confirm(taskId);
            return confirm;
        }
        if ("query_service.json".equals(operation)){
            String serviceName = (String)requestBody.get("name");
            return HttpResponse.createInstance(MicroServerManager.getInstance().getFinalServiceName(serviceName));
        }
        // Runs shell commands on a machine. Type "xc" goes through XcShellUtils with only the
        // machine id and commands; any other type passes the directory to doLinuxNew as well.
        if ("linux.json".equals(operation)){
            String machineId = (String)requestBody.get("machineId");
            String cmds = (String)requestBody.get("cmds");
            String director = (String)requestBody.get("director");
            String type = (String)requestBody.get("type");
            String result = "";
            if ("xc".equals(type)){
                result = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, cmds);
            }else {
                result = new InstallBaseService().doLinuxNew(machineId,cmds,director);
            }
            return HttpResponse.createInstance(result);
        }
        if ("query_jdkHome.json".equals(operation)){
            return new InstallBaseService().initJDKHome();
        }
        if ("query_cnetOs.json".equals(operation)){
            return HttpResponse.createInstance(MachineInfoManager.getInstance().getCentOsMachineInfos());
        }
        if ("right.json".equals(operation)){
            new InitNewDBService().runOtherRightSql(taskId);
            return successed(true);
        }
        if ("startIm.json".equals(operation)){
            String imFilePath = (String) requestBody.get("imFilePath");
            String os = (String) requestBody.get("os");
            String changePath = (String) requestBody.get("changePath");
            new InitNewDBService().start(imFilePath,os,taskId,changePath);
            return successed(true);
        }
        // With no database name, every SQL file of the task is synced; with one, only that
        // database's files are synced. isContinue is used only in the first case.
        if ("sync_sql.json".equals(operation)){
            String dbName = (String) requestBody.get("dbName");
            String isContinue = (String) requestBody.get("isContinue");
            if (StringUtils.isEmpty(dbName)){
                new InitNewDBService().syncUpSqlFileByTid(taskId,isContinue,false);
            }else {
                new InitNewDBService().syncUpSqlFileByName(taskId,dbName,false);
            }
            return HttpResponse.createInstance(true);
        }
        if ("reinstall_getInstallServiceStatus.json".equals(operation)) {
            String installType = (String) requestBody.get("intallTtype");
            if (StringUtils.isBlank(installType)) {
                installType = "normal";
            }
            InstallStepStatusService installStepStatusService = new InstallStepStatusService();
            return HttpResponse.createInstance(installStepStatusService.getInstallServiceStatus(installType));
        }
        // Checks for the marker of the task the manager sees as current, not a task id from the
        // body. Step names are reset only when no thread named "install_" plus that id is alive.
        if ("reinstall.json".equals(operation)) {
            String currentTaskId = ServerInstallTaskManager.getInstance().getCurrentTaskId();
            synchronized (ServerControl.class) {
                String newName = "install_" + currentTaskId;
                ThreadGroup currentGroup =
                        Thread.currentThread().getThreadGroup();
                int noThreads = currentGroup.activeCount();
                Thread[] lstThreads = new Thread[noThreads];
                noThreads = currentGroup.enumerate(lstThreads);
                for (int i = 0; i < noThreads; i++) {
                    String threadName = lstThreads[i].getName();
                    if (newName.equals(threadName)) {
                        return new JsonResponse(false, "不允许安装过程中重装");
                    }
                }
            }

            new InstallMicroService().resetStepName();
            return HttpResponse.createInstance(true);

        }
        if ("reinstall_alert.json".equals(operation)) {
            InstallAloneService installAloneService = new InstallAloneService();
            return installAloneService.reinstallAlert();
        }
        if ("nextOrPreStep.json".equals(operation)) {
            String stepName = (String) requestBody.get("stepName");
            InstallStepStatusService installStepStatusService = new InstallStepStatusService();
            return HttpResponse.createInstance(installStepStatusService.nextOrPreStep(stepName, taskId));
        }
        if ("getMoreIp.json".equals(operation)) {
            String machineId = (String) requestBody.get("machineId");
            return HttpResponse.createInstance(new InstallBaseService().getMoreIp(machineId));
        }
        if ("saveIp.json".equals(operation)) {
            String machineId = (String) requestBody.get("machineId");
            String ip = (String) requestBody.get("ip");
            return HttpResponse.createInstance(new InstallBaseService().saveIp(machineId, ip));
        }
        if ("saveInstallInfo.json".equals(operation)) {
            new InstallMicroService().saveInstallInfo(taskId);
            return HttpResponse.createInstance(true);
        }
        if ("queryInstallInfo.json".equals(operation)) {
            String name = (String) requestBody.get("name");
            ServerInstallInfoService installInfoService = new ServerInstallInfoServiceImpl();
            List<ServerInstallInfo> serverInstallInfos = installInfoService.selectByServerName(name);
            return HttpResponse.createInstance(serverInstallInfos);
        }
        if ("jdk".equals(operation)) {
            String machineId = (String) requestBody.get("machineId");
            new InstallMicroService().createJdk(machineId);
            return HttpResponse.createInstance(true);
        }

        // A checked IOException from the conversion is rethrown unchecked, so it leaves the
        // request as a runtime error.
        if ("im_convert.json".equals(operation)) {
            String souce = (String) requestBody.get("source");
            String configPath = (String) requestBody.get("configPath");
            String machineId = (String) requestBody.get("machineId");
            try {
                new InstallMicroService().convertIM(souce,machineId);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return HttpResponse.createInstance(true);
        }
        if ("save_conn_info.json".equals(operation)) {
            InitNewDBService initNewDBService = new InitNewDBService();
            return initNewDBService.saveDB(requestBody);
        }
        if ("query_conn_info.json".equals(operation)) {
            InitNewDBService initNewDBService = new InitNewDBService();
            return initNewDBService.getAllDBConn();
        }
        if ("getSystem.json".equals(operation)) {
            String key = (String) requestBody.get("key");
            String machineId = (String) requestBody.get("machineId");
            String prop = SystemUtil.getProp(key, machineId);
            return HttpResponse.createInstance(prop);
        }
        if ("newNginx.json".equals(operation)) {
            boolean newNgnixConfig = new InstallAroundService().createNewNgnixConfig(taskId);
            return HttpResponse.createInstance(newNgnixConfig);
        }
        if ("nginxConfig.json".equals(operation)) {
            String nginxPath = (String) requestBody.get("nginxPath");
            String targetPath = (String) requestBody.get("targetPath");
            boolean newNgnixConfig = new InstallAroundService().setNginxConfigByJava2(nginxPath, targetPath);
            return HttpResponse.createInstance(newNgnixConfig);
        }
        if ("updateNginx.json".equals(operation)) {
            String newConfigPath = (String) requestBody.get("newConfigPath");
            new InstallAroundService().updateNginxConfd(newConfigPath);
            return HttpResponse.createInstance(true);
        }
        if ("updataNacos.json".equals(operation)) {
            NacosService nacosService = new NacosService();
            nacosService.updateNacos(taskId);
            return HttpResponse.createInstance(true);
        }
        // Any failure in the split install or split configuration becomes a BaseException with
        // code "500".
        if ("split_install.json".equals(operation)) {
            JsonResponse jsonResponse = null;
            try {
                jsonResponse = new InstallMicroService().splitInstall(taskId);
                return jsonResponse;
            } catch (Exception e) {
                throw new BaseException("500", e);
            }
        }
        if ("splitNacos".equals(operation)) {
            try {
                new InstallMicroService().splitNacos(taskId);
            } catch (Exception e) {
                throw new BaseException("500", e);
            }
            return HttpResponse.createInstance(true);
        }
        if ("getDiskInfo.json".equals(operation)) {
            String ip = (String) requestBody.get("ip");
            String path = (String) requestBody.get("path");
            Object diskInfo = new InstallBaseService().getDiskInfo2(ip, path);
            return HttpResponse.createInstance(diskInfo);
        }
        // An IP unknown to the machine registry gets its "server does not exist" text wrapped as a
        // normal result, not as a failure, so the client must read the message itself.
        if ("checkDiskSpace.json".equals(operation)) {
            String ip = (String) requestBody.get("ip");
            MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
            if (machineInfoByIp == null) {
                return HttpResponse.createInstance(ip + "服务器不存在，请确认");
            }
            return HttpResponse.createInstance(InstallEnvShellCheckService.checkDiskSpace(machineInfoByIp.getId(), taskId));
        }
        if ("setAroundConfig.json".equals(operation)) {
            new InstallAroundService().setAroundConfig(taskId);
            return HttpResponse.createInstance(true);
        }
        if ("query_host.json".equals(operation)) {
            String name = (String) requestBody.get("name");
            return HttpResponse.createInstance(new InstallAroundService().getHostByPname(taskId, name));
        }
        // Both of these branches run their work and then fall through to the null result. The
        // second writes through the servlet response itself.
        if ("clearOld.json".equals(operation)) {
            new InstallMicroService().clearOldService(taskId);
        }
        if ("upgradeImConfig.json".equals(operation)) {
            new ImConfigService().upgradeImConfig();
            return HttpResponse.createInstance(true);
        }
        if ("test_upgradeIMConfig".equals(operation)) {
            ImUtil.upgradeIMConfig(request, response);
        }
        if ("query_service_mapping.json".equals(operation)) {
            NacosService nacosService = new NacosService();
            return nacosService.getServiceMapping();
        }

        // Later groups of operations live in helper methods, each returning null when it does not
        // handle the operation. Any non-null value, including a failure reply, ends dispatch at
        // once.
        Object o = dbUtil(operation, requestBody, taskId);
        if (o != null) return o;

        if ("send_jar.json".equals(operation)) {
            String machineId = (String) requestBody.get("machineId");
            String name = (String) requestBody.get("name");
            return new InstallMicroService().sendJar(machineId, name, taskId);
        }

        if ("im_config.json".equals(operation)) {
            String path = (String) requestBody.get("path");
            ImConfigService imConfigService = new ImConfigService("imConfig", "txt");
            boolean configAndPush = imConfigService.setImConfigAndPush(taskId, path + File.separatorChar + "config", "");
            return HttpResponse.createInstance(configAndPush);
        }
        if ("needJar.json".equals(operation)) {
            String name = (String) requestBody.get("name");
            InstallMicroService installMicroService = new InstallMicroService();
            boolean needJar = installMicroService.isNeedJar(name, taskId, "");
            return HttpResponse.createInstance(needJar);
        }
        if ("install_ide.json".equals(operation)) {
            InstallIdeService installIdeService = new InstallIdeService();
            String serviceName = (String) requestBody.get("name");
            return HttpResponse.createInstance(installIdeService.installByServiceName(taskId, serviceName));
        }
        // The port must arrive as a JSON number, because the cast is to Integer.
        if ("checkPort.json".equals(operation)) {
            String ip = (String) requestBody.get("ip");
            Integer port = (Integer) requestBody.get("port");
            return successed(CheckUtil.portCheck(ip, port));
        }
        // Reports true for a front-end-only install and also for a standalone install.
        if ("only_front.json".equals(operation)) {
            InstallMicroService installMicroService = new InstallMicroService();
            boolean b = installMicroService.onlyFront();
            if (b || installMicroService.isStandAlone()) {
                b = true;
            }
            return HttpResponse.createInstance(b);
        }
        if ("add_type.json".equals(operation)) {
            InstallMicroService installMicroService = new InstallMicroService();
            boolean b = installMicroService.onlyFront();
            if (b) return HttpResponse.createInstance("front");
            return HttpResponse.createInstance("other");
        }
        if ("front_info.json".equals(operation)) {
            InstallMicroService installMicroService = new InstallMicroService();
            return HttpResponse.createInstance(installMicroService.getFrontInfo());
        }
        if ("getTool.json".equals(operation)) {
            InstallAroundService installAroundService = new InstallAroundService();
            String toolName = (String) requestBody.get("name");
            return HttpResponse.createInstance(installAroundService.getTools("ansible-" + toolName));
        }

        // The helpers are tried in a fixed order, with a few direct branches between them. An
        // operation handled by an earlier helper never reaches a later one.
        Object ebuilderResult = installEbuilder(operation, requestBody, taskId);
        if (ebuilderResult != null) return ebuilderResult;

        if ("installSpecial.json".equals(operation)) {
            InstallMicroService installMicroService = new InstallMicroService();
            installMicroService.installSpecial(taskId);
            return HttpResponse.createInstance(true);
        }
        if ("getConfigSecretkey.json".equals(operation)) {
            return HttpResponse.createInstance(ServerInstallConfigManager.getInstance().getConfigSecretkey());
        }
        if ("save_config.json".equals(operation)) {
            NacosService nacosService = new NacosService();
            String source = (String) requestBody.get("source");
            String filePath = (String) requestBody.get("path");
            return HttpResponse.createInstance(nacosService.saveConfigPush(source, filePath));
        }

        Object configUtilResult = configUtil(operation, requestBody, taskId);
        if (configUtilResult != null) return configUtilResult;

        Object serviceUtilResult = serviceUtil(operation, requestBody, taskId);
        if (serviceUtilResult != null) return serviceUtilResult;

        Object containerResult = container(operation, requestBody, taskId);
        if (containerResult != null) return containerResult;

        if ("configChanged.json".equals(operation)) {
            String path = (String) requestBody.get("path");
            String fileName = (String) requestBody.get("fileName");
            NacosService nacosService = new NacosService();
            return HttpResponse.createInstance(nacosService.configChanged(path, fileName));
        }

        Object nacosUtilResult = nacosUtil(operation, requestBody, taskId);
        if (nacosUtilResult != null) return nacosUtilResult;

        //docker环境判断
        if ("checkDocker.json".equals(operation)) {
            // As with checkDiskSpace.json, an unknown IP gives a wrapped message instead of a
            // failure.
            String ip = (String) requestBody.get("ip");
            MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
            if (machineInfoByIp == null) {
                return HttpResponse.createInstance(ip + "服务器不存在，请确认");
            }
            return HttpResponse.createInstance(InstallEnvShellCheckService.checkDocker(machineInfoByIp.getId()));
        }
        //磁盘速率判断
        if ("checkDiskSpeed.json".equals(operation)) {
            InstallEvnShellCheckServicePojo checkServicePojo = InstallEnvShellCheckService.checkDiskSpeed();
            return HttpResponse.createInstance(checkServicePojo);
        }
        //nfs路径映射判断
        if ("checkNfs.json".equals(operation)) {
            // The check runs for the whole task; the machineId read from the body is not passed
            // on.
            String machineId = (String) requestBody.get("machineId");
            return HttpResponse.createInstance(InstallEnvShellCheckService.checkNfs(taskId));
        }
        //操作系统终端编码判断
        if ("checkServerEncoding.json".equals(operation)) {
            return HttpResponse.createInstance(InstallEnvShellCheckService.checkServerEncoding());
        }
        //清理安装文件
        if ("cleanInstallFiles.json".equals(operation)) {
            InstallMicroService installMicroService = new InstallMicroService();
            return HttpResponse.createInstance(installMicroService.cleanInstallFiles());
        }
        //检测是否为windows
        if ("checkIsWindows.json".equals(operation)) {
            InstallBaseService installBaseService = new InstallBaseService();
            boolean windows = InstallBaseService.isWindows();
            return successed(windows);
        }

        //是否启用了H2数据库
        if ("checkIsH2.json".equals(operation)) {
            boolean isH2 = JdbcTemplateUtil.DataBaseName.isH2();
            return successed(isH2);
        }
        //判断 license 参数是否已提交
        if ("waitForGetLicenseCode".equals(operation)) {
            InstallAloneService installAloneService = new InstallAloneService();
            return successed(installAloneService.waitForGetLicenseCode(request));
        }
        if ("getOtherStepNew.json".equals(operation)) {
            InstallAloneService installAloneService = new InstallAloneService();
            String type=(String) requestBody.get("type");
            return installAloneService.getOtherStepNew(type,request);
        }
        if ("checkDbMode.json".equals(operation)) {
            InstallAloneService installAloneService = new InstallAloneService();
            String mode = (String) requestBody.get("dbMode");
            return installAloneService.checkDBMode(mode, emonitorUrl, taskId);
        }
        if ("checkInstallPackage.json".equals(operation)) {
            InstallBaseService installBaseService = new InstallBaseService();
            return installBaseService.checkInstallPackage(taskId);
        }
        if ("disableIPv6.json".equals(operation)) {
            InstallBaseService installBaseService = new InstallBaseService();
            return successed(installBaseService.disableIPv6(taskId));
        }
        if ("set_hosts.json".equals(operation)) {
            InstallBaseService installBaseService = new InstallBaseService();
            return successed(installBaseService.setHosts(taskId));
        }
        if ("updateImProp.json".equals(operation)) {
            ImConfigService imConfigService = new ImConfigService();
            boolean b = imConfigService.updateImProp(taskId);
            return successed(b);
        }
        if ("getE10InnerUrl.json".equals(operation)) {
            return successed(new ImConfigService().getE10InnerUrl());
        }
        if ("cleanOldData.json".equals(operation)) {
            InstallBaseService installBaseService = new InstallBaseService();
            return successed(installBaseService.cleanOldData(taskId));
        }
        if ("cleanInstallFile.json".equals(operation)) {
            InstallBaseService installBaseService = new InstallBaseService();
            installBaseService.cleanInstallFile();
            return successed(true);
        }
        if ("getAddList.json".equals(operation)) {
            return new InstallAddService().getAddList();
        }
        // A non-blank addName in the install config overrides the service name sent by the client.
        if ("addInstall.json".equals(operation)) {
            String serverName = (String) requestBody.get("name");
            String addName = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "addName");
            if (StringUtils.isNotBlank(addName)) {
                serverName = addName;
            }
            return new InstallAddService().addInstall(serverName, taskId);
        }
        if ("unzipFile.json".equals(operation)) {
            String targetMachineId = (String) requestBody.get("machineId");
            String sourcePath = (String) requestBody.get("sourcePath");
            String destPath = (String) requestBody.get("destPath");
            // Unzips sourcePath into destPath on the target machine through the generic remote
            // action, with "unzipFile" as the action name.
            boolean unzipSuccess = new InstallBaseService()
                    .remoteAction("unzipFile", targetMachineId, sourcePath, destPath, "", "msg", "unzipPackage");
            return successed(unzipSuccess);
        }
        // A non-null response from the secondary-development nginx update is returned as it is;
        // null means success with empty data.
        if ("updateSecondevNginxConfig.json".equals(operation)) {
            InstallSecdevService installSecdevService = new InstallSecdevService();
            JsonResponse jsonResponse = installSecdevService.updateNginxConfig(taskId);
            if (jsonResponse != null) return jsonResponse;
            return successed("");
        }
        // Returns only when the JVM update gives a non-null response. Otherwise control goes on
        // down the chain and ends in null.
        if ("updateSecondevJvm.json".equals(operation)) {
            JsonResponse updateJvmOptions = new InstallSecdevService().updateJvmOptions(taskId);
            if (updateJvmOptions != null) return updateJvmOptions;
        }
        if ("checkUzip.json".equals(operation)) {
            return new InstallBaseService().checkUnzip();
        }
        if ("updateElasticConfig.json".equals(operation)) {
            InstallAddService installAddService = new InstallAddService();
            return installAddService.updateElasticsearchProp(taskId);
        }
        // Nothing matched, or a matched branch did not return, so the caller gets null.
        return null;
    }

    /**
     * Reports whether the license folder under the platform's web app holds at least one file
     * ending in ".license", and stops at the first one found.
     */
    private boolean hasLicense() {
        String licensePath = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app" + File.separator +
                "WEB-INF" + File.separator + "license";
        File licenseDir = new File(licensePath);
        File[] files = licenseDir.listFiles();
        int len = files.length;
        for (int i = 0; i < len; i++) {
            //存在证书文件
            if (files[i].getName().endsWith(".license")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the peer address, with the X-Forwarded-For header appended after a comma when it is
     * present and not "unknown" in any letter case. Example: peer "A" and header "B, C" give "A,B,
     * C"; the header is appended as it is.
     */
    @Override
    public String getRemoteIP(HttpServletRequest request) {
        String ip = request.getRemoteAddr();
        if (request.getHeader("x-forwarded-for") != null && !"unknown".equalsIgnoreCase(request.getHeader("x-forwarded-for"))) {
            ip += ("," + request.getHeader("x-forwarded-for"));
        }
        return ip;
    }

    /**
     * First helper in the fallback chain: database, version and connection operations. Returns
     * null for operations it does not handle.
     */
    private Object dbUtil(String operation, Map<String, Object> requestBody, String taskId) {
        if ("query_service_mapping.json".equals(operation)) {
            NacosService nacosService = new NacosService();
            return nacosService.getServiceMapping();
        }
        if ("query_db_info_by_name.json".equals(operation)) {
            String name = (String) requestBody.get("name");
            return HttpResponse.createInstance(DBUtil.getDBInfo(name));
        }
        if ("sync_main_db.json".equals(operation)) {
            DBUtil.syncMainDBNew();
            return HttpResponse.createInstance(true);
        }
        if ("getConfigMainDb.json".equals(operation)) {
            String serverName = (String) requestBody.get("serverName");
            String configMainDb = DBUtil.getConfigMainDb(serverName);
            return HttpResponse.createInstance(configMainDb);
        }
        if ("getFinalDB.json".equals(operation)) {
            String dbName = (String) requestBody.get("name");
            return HttpResponse.createInstance(DBUtil.getFinalDB(dbName));
        }
        if ("getGrantSqlFile.json".equals(operation)) {
            String source = (String) requestBody.get("source");
            String target = (String) requestBody.get("target");
            DBUtil.getGrantSqlFile(source, target);
            return HttpResponse.createInstance(true);
        }
        if ("getDBIdByDBName.json".equals(operation)) {
            String dbName = (String) requestBody.get("name");
            return HttpResponse.createInstance(DBUtil.getDBIdByDBName(dbName));
        }
        // Reports a fixed build label hard-coded here, not one read from the package.
        if ("version.json".equals(operation)) {
            return HttpResponse.createInstance("202302071100");
        }
        // Checks the DB properties and does not return, so control goes on through this helper and
        // it returns null.
        if ("check_db_prop.json".equals(operation)) {
            InitNewDBService initNewDBService = new InitNewDBService();
            initNewDBService.checkDBProp(taskId);
        }
        //安装mysql
        if ("install_mysql.json".equals(operation)) {
            // With an IP the MySQL install is done remotely on that Windows host; without one it
            // uses the task's own machines. An interruption comes back as an unchecked exception.
            try {
                String ip = (String) requestBody.get("ip");
                if (StringUtils.isNotBlank(ip)) {
                    new InstallMicroService().installMysqlWinRemote(taskId, ip);
                } else {
                    new InstallMicroService().installMysql(taskId);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return HttpResponse.createInstance(true);
        }
        if ("select_dbtype.json".equals(operation)) {
            String dbType = (String) requestBody.get("dbType");
            Integer autoMysql = (Integer) requestBody.get("autoMysql");
            return HttpResponse.createInstance(new InstallMicroService().selectDBType(taskId, dbType, autoMysql));
        }
        if ("query_dbType_select.json".equals(operation)) {
            return HttpResponse.createInstance(new InstallMicroService().getDBTypeSelect(taskId));
        }
        if ("getDBType.json".equals(operation)) {
            return HttpResponse.createInstance(DBUtil.getDBType(taskId));
        }
        // An empty timezone means the check failed or the microservice nodes disagree, and this is
        // reported by throwing BaseException with code 500.
        if ("check_serverTimezone.json".equals(operation)) {
            String serverTimeZone = new InstallMicroService().getServerTimeZone();
            if ("".equals(serverTimeZone)) {
                throw new BaseException(Integer.valueOf(500), "时区检测异常或者各微服务节点不一致");
            } else {
                return HttpResponse.createInstance(serverTimeZone);
            }
        }
        if ("pushIMConfigAtOnce.json".equals(operation)){
            String templateIMFile = (String) requestBody.get("templateIMFile");
            String IMConfigFile = (String) requestBody.get("IMConfigFile");
            boolean b = ImUtil.getImConfigAndPushNacos(templateIMFile,IMConfigFile,taskId);
            return HttpResponse.createInstance(b);
        }
        // Clears the stored install message under the progress key, then pushes a null payload on
        // the same websocket channel so open pages drop it too.
        if ("clearSendInstallMsg.json".equals(operation)){
            SendInstallMsg.put("installAndAddInstanceProgress", "SendInstallMsg#setNullToMsg");
            SendWsProcessor.getInstance().sendWebsocket("installAndAddInstanceProgress", null);
            return HttpResponse.createInstance(true);
        }

        // Every outcome except "upgrade needed" returns failed(null). That covers the switch being
        // off, an unreadable online version, an up-to-date install and an error during the check,
        // and the client treats that reply as "no upgrade".
        if ("checkMonitorVer.json".equals(operation)) {
            // The check is active only when CHECK_MONITOR_VERSION is exactly "1" in the install
            // config.
            String properties = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "CHECK_MONITOR_VERSION");
            if (!"1".equals(properties)) return failed(null);
            try {
                String minimumVersion = MonitorVersionUtils.getVersion().getMinimumVersion();
                String localVersion = MonitorAgentService.getMonitorNewVersionLog().getVersion();
                if (StringUtils.isBlank(minimumVersion) || !minimumVersion.matches("V\\d+\\.\\d+\\.\\d+\\.\\d+-RC")) {
                    LogUtil.writeLog("checkMonitorVer", null, "线版本{无法获取}，本地版本{" + localVersion + "}，请确认升级到最新版本运维平台再做补充安装！！！");
                    return failed(null);
                }
                // An upgrade is needed only when compareVersion puts the local version strictly
                // below the online minimum; equal versions need none.
                boolean needUpgrade = MonitorVersionUtils.compareVersion(localVersion, minimumVersion) < 0;
                if (!needUpgrade) {
                    LogUtil.writeLog("checkMonitorVer", null, "在线版本{" + minimumVersion + "}，本地版本{" + localVersion + "}，无须升级，可直接补充安装");
                    return failed(null);
                } else {
                    LogUtil.writeLog("checkMonitorVer", null, "在线版本 {" + minimumVersion + "}，本地版本 {" + localVersion + "}，请点击确认升级运维平台后再进行补充安装！！！");
                    // Returns the target version and the message text that the page shows before
                    // sending the user to the upgrade page.
                    return HttpResponse.createInstance(new HashMap<String, String>() {{
                        put("monitorVersion", minimumVersion);
                        put("msg", "当前运维平台版本为：V" + localVersion + "，即将升级到运维平台新版本：V" + minimumVersion + "。点击“确定”即跳转到运维平台自动升级页面。期间会自动重启运维平台，请知悉！");
                    }});
                }
            } catch (Exception e) {
                LogUtil.writeErrorLog("checkMonitorVer", e);
                // 检测异常则默认无须更新
                return failed(null);
            }
        }
        // A task that adds the low-code builder returns empty text instead of the list of existing
        // databases.
        if ("getExsitDB.json".equals(operation)) {
            InstallBaseService installBaseService = new InstallBaseService();
            boolean addEbuilder = installBaseService.isAddEbuilder(taskId);
            if (addEbuilder) {
                return HttpResponse.createInstance("");
            }
            List<String> exsitDB = DBUtil.getExsitDB();
            return HttpResponse.createInstance(exsitDB);
        }
        if ("saveInitDb.json".equals(operation)) {
            InitNewDBService initNewDBService = new InitNewDBService();
            String isContinue = (String) requestBody.get("isContinue");
            initNewDBService.saveInitSqlFile(taskId, isContinue);
            return HttpResponse.createInstance(true);
        }
        // SyncUpSqlFile
        if ("syncUpSq.json".equals(operation)) {
            return HttpResponse.createInstance(DBUtil.syncSqlFile());
        }
        if ("syncFileToTable.json".equals(operation)) {
            try {
                new InitNewDBService().syncFileToTable();
            } catch (Exception e) {
                new InstallBaseService().writeErrorLog("syncFileToTable.json异常，原因：", e);
                return HttpResponse.createInstance(false);
            }
            return HttpResponse.createInstance(true);
        }
        if ("updateOtherIgnoreSql.json".equals(operation)) {
            String dbName = (String) requestBody.get("dbName");
            new InitNewDBService().updateOtherIgnoreSql(dbName, taskId);
            return HttpResponse.createInstance(true);
        }
        if ("runStandAloneRightSql.json".equals(operation)) {
            return DBUtil.runStandAloneRightSql();
        }
        if ("checkStandAloneRight.json".equals(operation)) {
            return HttpResponse.createInstance(DBUtil.checkStandAloneRight());
        }
        if ("md5.json".equals(operation)) {
            return new InstallAloneService().createMergeMD5Json(taskId);
        }
        if ("getDiscoveryUrl.json".equals(operation)) {
            String name = (String) requestBody.get("name");
            String discoveryUrl = new InstallMicroService().getDiscoveryUrl(taskId, name);
            return successed(discoveryUrl);
        }
        if ("sendFile.json".equals(operation)) {
            String sourcePath = (String) requestBody.get("sourcePath");
            String targetPath = (String) requestBody.get("targetPath");
            String fileName = (String) requestBody.get("fileName");
            String ip = (String) requestBody.get("ip");
            InstallBaseService installBaseService = new InstallBaseService();
            MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
            if (machineInfoByIp == null) return failed(ip + "服务器不存在");
            boolean b = installBaseService.sendFile(machineInfoByIp.getId(), fileName, sourcePath, targetPath);
            return successed(b);
        }
        if ("updateLeveldb.json".equals(operation)) {
            try {
                boolean b = ImConfigService.updateLeveldb();
                return successed(b);
            } catch (IOException e) {
                LogUtil.writeErrorLog("weaver-im", "updateLeveldb异常，原因：", e);
                return failed("处理失败");
            }
        }
        if ("frontVersion.json".equals(operation)) {
            return successed(new InstallMicroService().frontVersion());
        }
        // Tests a JDBC connection built from the given driver, URL and credentials. The
        // try-with-resources block closes it right away, and any exception becomes a logged
        // failure reply.
        if ("getConn.json".equals(operation)) {
            String url = (String) requestBody.get("url");
            String driver = (String) requestBody.get("driver");
            String username = (String) requestBody.get("username");
            String password = (String) requestBody.get("password");
            try {
                try (Connection connection = JdbcUtil.getConnection(driver, username, password, url)) {
                    if (connection != null) {
                        return successed("获取连接成功");
                    } else {
                        return failed("获取连接失败");
                    }
                }
            } catch (Exception e) {
                LogUtil.writeErrorLog("获取连接发生异常，原因：", e);
                return failed("获取连接发生异常");
            }
        }
        if ("getIgnore.json".equals(operation)) {
            String dbType = (String) requestBody.get("dbType");
            return successed(DBTypeEnum.getIgnoreError(dbType));
        }
        if ("getE10DbInfo.json".equals(operation)) {
            return successed(DBUtil.getE10DbInfo());
        }
        if ("dbtypeInfo.json".equals(operation)){
            return successed(DBUtil.getDbTypeInfo());
        }
        if ("getDbTypeList.json".equals(operation)){
            return successed(DBUtil.getDbTypeList());
        }
        if ("getConnByDruid.json".equals(operation)){
            InitNewDBService initNewDBService = new InitNewDBService();
            String dbName = (String) requestBody.get("dbName");
            String dbId = (String) requestBody.get("dbId");
            String dbType = (String) requestBody.get("dbType");
            // Builds a pooled data source for the named database and tests it the same way. If no
            // data source is returned, the branch falls through to this helper's null.
            DruidDataSource dataSource = initNewDBService.getDataSource(dbName, dbId, taskId, dbType);
            if (dataSource != null){
                try {
                    try (Connection connection = dataSource.getConnection()) {
                        if (connection != null) {
                            return successed("获取连接成功");
                        } else {
                            return failed("获取连接失败");
                        }
                    }
                } catch (Exception e) {
                    LogUtil.writeErrorLog("获取连接发生异常，原因：", e);
                    return failed("获取连接发生异常");
                }
            }
        }
        return null;
    }

    /**
     * Second helper group, for low-code builder and database-user operations. It builds the
     * builder service before testing any operation, so every call that reaches this helper pays
     * for that object.
     */
    private Object installEbuilder(String operation, Map<String, Object> requestBody, String taskId) {
        InstallEbuilderService installEbuilderService = new InstallEbuilderService();
        if ("save_eb.json".equals(operation)) {
            installEbuilderService.saveDetail(taskId);
            return HttpResponse.createInstance(true);
        }
        if ("updateOpts.json".equals(operation)) {
            installEbuilderService.updateJavaOpts(taskId);
            return HttpResponse.createInstance(true);
        }
        if ("isAddEB.json".equals(operation)) {
            InstallBaseService installBaseService = new InstallBaseService();
            boolean addEbuilder = installBaseService.isAddEbuilder(taskId);
            return HttpResponse.createInstance(addEbuilder);
        }
        if ("saveEB.json".equals(operation)) {
            installEbuilderService.saveOldEBDetail();
            return HttpResponse.createInstance(true);
        }
        if ("checkEb.json".equals(operation)) {
            return installEbuilderService.checkEbData();
        }
        if ("queryDbUserInfo.json".equals(operation)) {
            InstallMicroService installMicroService = new InstallMicroService();
            return installMicroService.queryDbUserInfo(taskId);
        }
        if ("saveDbUserInfo.json".equals(operation)) {
            InstallMicroService installMicroService = new InstallMicroService();
            return installMicroService.saveDbUserInfo(requestBody);
        }
        if ("getDBFile.json".equals(operation)) {
            InitNewDBService initNewDBService = new InitNewDBService();
            String dbType = (String) requestBody.get("dbType");
            String dbName = (String) requestBody.get("dbName");
            List<String> allFile2 = initNewDBService.getAllFile2(dbType, dbName, new ArrayList<>(),taskId);
            return HttpResponse.createInstance(allFile2);
        }
        if ("getI18nFiles.json".equals(operation)) {
            InitNewDBService initNewDBService = new InitNewDBService();
            String dbType = (String) requestBody.get("dbType");
            String dbName = (String) requestBody.get("dbName");
            List<String> i18nFiles = initNewDBService.getI18nFiles(dbType, dbName);
            return HttpResponse.createInstance(i18nFiles);
        }
        // The newer builder service is created only once none of the earlier operations in this
        // helper matched.
        InstallEbuilderNewService installEbuilderNewService = new InstallEbuilderNewService();
        if ("updateEbServerName.json".equals(operation)) {
            return successed(installEbuilderNewService.updateEbMicroServerName(taskId));
        }
        if ("updateEBConfig.json".equals(operation)) {
            return installEbuilderNewService.updateEBConfig(taskId);
        }
        return null;
    }

    /**
     * Third helper group, for config history, backend application settings and environment DB
     * properties.
     */
    public Object configUtil(String operation, Map<String, Object> requestBody, String taskId) {
        NacosService nacosService = new NacosService();
        // Type "1" saves upgrade config history; any other value, including a missing one, saves
        // install history.
        if ("saveHistory.json".equals(operation)) {
            String type = (String) requestBody.get("type");
            if ("1".equals(type)) {
                nacosService.saveUpgradeConfigHistory();
            } else {
                nacosService.saveInstallConfigHistory();
            }
            return HttpResponse.createInstance(true);
        }
        if ("updateBackServerApplication.json".equals(operation)) {
            String type = (String) requestBody.get("type");
            int typeInt = 0;
            // A blank type means 0, and any other text must be numeric, because parseInt throws
            // otherwise.
            if (StringUtils.isNotBlank(type)) {
                typeInt = Integer.parseInt(type);
            }
            String s = nacosService.updateBackServerApplication(taskId, typeInt);
            return HttpResponse.createInstance(s);
        }
        if ("createEnvDBProp.json".equals(operation)) {
            try {
                boolean envDBProp = new EnvConfigService().createEnvDBProp(taskId);
                return HttpResponse.createInstance(envDBProp);
            } catch (Exception e) {
                LogUtil.writeErrorLog("createEnvDBProp发生异常，原因：", e);
                return null;
            }
        }

        return null;
    }

    /**
     * Fourth helper group, for merging, startup checks, deployment data and JVM settings. It reads
     * "path" and "id" from the body before testing any operation, so every call that reaches it
     * needs a non-null body.
     */
    public Object serviceUtil(String operation, Map<String, Object> requestBody, String taskId) {
        String path = (String) requestBody.get("path");
        String pgId = (String) requestBody.get("id");
        AddMergeServiceImpl impl = new AddMergeServiceImpl();
        if ("addServiceToMerge.json".equals(operation)) {
            boolean b = ServiceUtil.addServiceToMerge(path, pgId);
            return HttpResponse.createInstance(b);
        }
        if ("checkAddMerge.json".equals(operation)) {
            return ServiceUtil.checkMergeAdd(path, pgId);
        }
        if ("updateAddConfig.json".equals(operation)) {
            boolean b = impl.updateConfig(path, pgId);
            return HttpResponse.createInstance(b);
        }
        if ("updateAddXmx.json".equals(operation)) {
            boolean b = impl.updateXmx(path, pgId);
            return HttpResponse.createInstance(b);
        }
        if ("installLeveldb.json".equals(operation)) {
            boolean b = new InstallMicroService().installLeveldb(taskId);
            return HttpResponse.createInstance(b);
        }
        if ("getDockerPort.json".equals(operation)) {
            InstallIdeService installIdeService = new InstallIdeService();
            String ip = (String) requestBody.get("ip");
            MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
            if (machineInfoByIp == null) {
                return failed("ip在运维平台中找不到");
            }
            String dockerPort = installIdeService.getDockerPort(machineInfoByIp.getId());
            return HttpResponse.createInstance(dockerPort);
        }
        if ("getFramework.json".equals(operation)) {
            InstallMicroService installMicroService = new InstallMicroService();
            return installMicroService.getFramework(taskId);
        }
        if ("setFramework.json".equals(operation)) {
            InstallMicroService installMicroService = new InstallMicroService();
            return installMicroService.setFramework(requestBody);
        }
        // With no task id the global options are returned; with one, the options for that task.
        if ("getTechUpgradeOptions.json".equals(operation)) {
            String result = "";
            if (StringUtils.isBlank(taskId)) {
                result = ServiceUtil.getTechUpgradeOptions();
            } else {
                result = ServiceUtil.getTechUpgradeOptions(taskId);
            }
            return HttpResponse.createInstance(result);
        }
        if ("isContainer.json".equals(operation)) {
            boolean container = ServiceUtil.isContainer(taskId);
            return HttpResponse.createInstance(container);
        }
        if ("syncEbServerId.json".equals(operation)) {
            JsonResponse jsonResponse = ServiceUtil.syncEbServerId();
            return jsonResponse;
        }
        if ("getRegistermode.json".equals(operation)) {
            InstallMicroService installMicroService = new InstallMicroService();
            String registermode = installMicroService.getRegistermode(taskId);
            return successed(registermode);
        }
        if ("showFirstStep.json".equals(operation)) {
            InstallBaseService installBaseService = new InstallBaseService();
            return successed(new InstallAloneService().exsitsInstallTask());
        }
        if ("checkOtherStep.json".equals(operation)) {
            InstallAloneService installAloneService = new InstallAloneService();
            return installAloneService.checkOtherStep();
        }
        if ("checkAllServerStart.json".equals(operation)) {
            InstallAloneService installAloneService = new InstallAloneService();
            boolean b = installAloneService.checkAllServerStart();
            return successed(b);
        }
        if ("firstInstall.json".equals(operation)) {
            InstallAloneService installAloneService = new InstallAloneService();
            return installAloneService.firstInstall();
        }
        if ("showOtherMenu.json".equals(operation)) {
            InstallAloneService installAloneService = new InstallAloneService();
            return installAloneService.showOtherMenu();
        }
        if ("checkServerStart.json".equals(operation)) {
            InstallAloneService installAloneService = new InstallAloneService();
            String id = (String) requestBody.get("id");
            return installAloneService.checkServerStart(id);
        }
        if ("waitServerStart.json".equals(operation)) {
            InstallAloneService installAloneService = new InstallAloneService();
            String id = (String) requestBody.get("id");
            return installAloneService.waitServerStart(id, "");
        }
        // The branches for pushInstall.json, updateIpv6.json and startServerByName.json do their
        // work without returning, so the request ends in null from the end of the chain.
        if ("pushInstall.json".equals(operation)) {
            InstallAloneService installAloneService = new InstallAloneService();
            installAloneService.pushInstall(taskId, "0", "http://203.0.113.10:20600/papi/secondev/cm/installCount");
        }
        if ("isntall_info.json".equals(operation)) {
            InstallAloneService installAloneService = new InstallAloneService();
            installAloneService.saveInstalledInfo(taskId);
            return successed(true);
        }
        if ("test_progress.json".equals(operation)) {
            InstallAloneService installAloneService = new InstallAloneService();
            return successed(true);
        }
        if ("register_user.json".equals(operation)) {
            InstallAloneService installAloneService = new InstallAloneService();
            return installAloneService.registerUser(taskId);
        }
        if ("secondev_config.json".equals(operation)) {
            InstallAloneService installAloneService = new InstallAloneService();
            installAloneService.updateSecondev(taskId);
            return successed(true);
        }
        // A non-blank task id narrows the MySQL service lookup to that task; otherwise only the
        // machine id is used.
        if ("getMysqlService.json".equals(operation)) {
            String machineId = (String) requestBody.get("machineId");
            if (StringUtils.isNotBlank(taskId))
                return successed(ServiceUtil.getMysqlService(taskId, machineId));
            return successed(ServiceUtil.getMysqlService(machineId));
        }
        if ("checkServer.json".equals(operation)) {
            String serverName = (String) requestBody.get("serverName");
            String ip = (String) requestBody.get("ip");
            String port = (String) requestBody.get("port");
            String user = (String) requestBody.get("user");
            String password = (String) requestBody.get("password");
            String dbName = (String) requestBody.get("dbName");
            return ServiceUtil.checkServer(serverName, ip, port, user, password, dbName);
        }
        if ("getHostName.json".equals(operation)) {
            String ip = (String) requestBody.get("ip");
            return successed(ServiceUtil.getHostName(ip));
        }
        if ("getInstallStatus.json".equals(operation)) {
            return successed(ServiceUtil.getInstallStatus());
        }
        // Without a task id the E10 web port is updated globally; with one it is updated for that
        // task.
        if ("addE10WebPort.json".equals(operation)) {
            String port = (String) requestBody.get("port");
            if (StringUtils.isBlank(taskId)) {
                return new InstallBaseService().updateE10WebPort(port);
            }
            return new InstallBaseService().updateE10WebPort(taskId, port);
        }

        if ("initMongo.json".equals(operation)) {
            MongodbService mongodbService = new MongodbService();
            return mongodbService.initMongoScript(taskId);
        }
        if ("afterAroundInstall.json".equals(operation)) {
            return successed(new InstallBaseService().afterAroundInstall(taskId));
        }
        if ("updateDeploymentConfig.json".equals(operation)) {
            InstallBaseService installBaseService = new InstallBaseService();
            return installBaseService.updateDeploymentConfig(taskId);
        }
        if ("getTenantUserInfo.json".equals(operation)) {
            return new InstallBaseService().getTenantUserInfo(taskId);
        }
        if ("getCustomerDomains.json".equals(operation)) {
            return new InstallBaseService().getCustomerDomains();
        }
        if ("updateOrSaveCustomerDomains.json".equals(operation)) {
            String domains = (String) requestBody.get("domains");
            return new InstallBaseService().updateOrSaveCustomerDomains(domains);
        }
        if ("getJvmargs.json".equals(operation)) {
            String key = (String) requestBody.get("key");
            String name = (String) requestBody.get("name");
            return successed(new InstallBaseService().getJvmargs(name, key));
        }
        if ("updateJvmargs.json".equals(operation)) {
            String key = (String) requestBody.get("key");
            String name = (String) requestBody.get("name");
            return successed(new InstallBaseService().updateJvmargs(name, key));
        }
        if ("updateImNginxConfig.json".equals(operation)) {
            return new InstallAloneService().updateImNginxConfig(taskId);
        }
        if ("frontInfo.json".equals(operation)) {
            return successed(ServiceUtil.getFrontInfoList());
        }
        // An empty name returns the deploy type of every server; a name returns only that server's
        // type.
        if ("getServerDeployType.json".equals(operation)) {
            String serverName = (String) requestBody.get("name");
            if (StringUtils.isEmpty(serverName)) {
                return successed(ServiceUtil.getServerDeployType());
            }
            return successed(ServiceUtil.getServerDeployType(serverName));
        }
        if ("getE10ServerInfo.json".equals(operation)) {
            String name = (String) requestBody.get("name");
            return successed(ServiceUtil.getE10ServerInfo(name));
        }
        if ("isOpenMonitorUpgrade.json".equals(operation)) {
            return successed(ServiceUtil.isOpenMonitorUpgrade());
        }
        if ("checkDeploy.json".equals(operation)) {
            boolean b = ServiceUtil.checkDeploy();
            return successed(b);
        }
        if ("getE10Version.json".equals(operation)) {
            return successed(ServiceUtil.getE10Version());
        }
        if ("updateElkConfig.json".equals(operation)) {
            InstallELKService installELKService = new InstallELKService();
            return successed(installELKService.updateElkConfig(taskId));
        }
        if ("updateELKEnv".equals(operation)) {
            return successed(new EnvConfigService().updateELKEnv(taskId));
        }
        // Without a machine id the IPv6 update targets services by name. With one it targets that
        // machine's install path, and the name is ignored.
        if ("updateIpv6.json".equals(operation)) {
            InstallMicroService installMicroService = new InstallMicroService();
            String machineId = (String) requestBody.get("machineId");
            String installPath = (String) requestBody.get("installPath");
            String name = (String) requestBody.get("name");
            if (StringUtils.isEmpty(machineId)) {
                installMicroService.updateIpv6(name);
            } else {
                installMicroService.updateIpv6(machineId, installPath);
            }
        }
        if ("startServerByName.json".equals(operation)) {
            InstallMicroService installMicroService = new InstallMicroService();
            String name = (String) requestBody.get("name");
            installMicroService.startServerByName(name);
        }
        if ("updateNginxAllow.json".equals(operation)) {
            InstallBaseService installBaseService = new InstallBaseService();
            return installBaseService.updateNginxAllow(taskId);
        }
        // Looks up the Windows search-engine password and returns the install path as the reply
        // data.
        if ("getEsPass.json".equals(operation)) {
            String machineId = (String) requestBody.get("machineId");
            String installPath = (String) requestBody.get("installPath");
            new InstallMicroService().getWinEsPassword(machineId, installPath);
            return successed(installPath);
        }


        // No operation in this group matched.
        return null;
    }

    /**
     * Fifth helper group, for container operations: container engine install, images, the image
     * registry and container-based peripheral services. The container service object is created
     * for every call that reaches this helper.
     */
    public Object container(String operation, Map<String, Object> requestBody, String taskId) {
        InstallContainerService installContainerService = new InstallContainerService();
        if ("installDocker.json".equals(operation)) {
            return HttpResponse.createInstance(installContainerService.installDocker(taskId));
        }
        if ("loadBaseImages.json".equals(operation)) {
            return HttpResponse.createInstance(installContainerService.loadBaseImages(taskId));
        }
        if ("monitorImages.json".equals(operation)) {
            installContainerService.monitorImages();
            return HttpResponse.createInstance(true);
        }
        if ("setHarborInfo.json".equals(operation)) {
            String host = (String) requestBody.get("host");
            String projectName = (String) requestBody.get("projectName");
            String user = (String) requestBody.get("user");
            String password = (String) requestBody.get("password");
            String namespace = (String) requestBody.get("namespace");
            String storageclass = (String) requestBody.get("storageclass");
            String pvc = (String) requestBody.get("pvc");
            return installContainerService.setHarborInfo(host, user, password, projectName, taskId, namespace, storageclass, pvc);
        }
        if ("getHarborInfo.json".equals(operation)) {
            return installContainerService.getHarbofInfo();
        }
        if ("loginHarbor.json".equals(operation)) {
            String host = (String) requestBody.get("host");
            String user = (String) requestBody.get("user");
            String password = (String) requestBody.get("password");
            //直接去查询库中harbor信息
            if (StringUtils.isBlank(host)) {
                // A blank host logs in with the registry details already stored; otherwise the
                // supplied host and credentials are used.
                return installContainerService.loginHarbor(taskId);
            }
            return installContainerService.loginHarbor(host, user, password, taskId);
        }
        if ("makingImages.json".equals(operation)) {
            String serverId = (String) requestBody.get("id");
            // Comma-separated server ids build only those images directly and return true, e.g.
            // "s1,s2" builds s1 and s2. Without ids, every image of the task is built.
            if (StringUtils.isNotBlank(serverId)) {
                ContainerUtil.makingImages(Arrays.asList(serverId.split(",")));
                return HttpResponse.createInstance(true);
            }
            return installContainerService.makingImages(taskId);
        }
        if ("around_container.json".equals(operation)) {
            String name = (String) requestBody.get("name");
            InstallAroundContainerService installAroundContainerService = new InstallAroundContainerService();
            return installAroundContainerService.installByContainer(taskId, name);
        }
        if ("createMongoUsers.json".equals(operation)) {
            InstallAroundContainerService installAroundContainerService = new InstallAroundContainerService();
            return installAroundContainerService.createMongoUsers(taskId);
        }

        return null;

    }

    /**
     * Last helper group, for configuration-center reads, batch replacement, push and revert by
     * task, and machine IP or access-address changes.
     */
    public Object nacosUtil(String operation, Map<String, Object> requestBody, String taskId) {
        if ("getProp.json".equals(operation)) {
            String group = (String) requestBody.get("group");
            // A blank group is sent as an empty string, and lookup errors are rethrown unchecked.
            if (StringUtils.isBlank(group)) group = "";
            String dataId = (String) requestBody.get("dataId");
            String prop = null;
            try {
                prop = NacosUtil.getProp(group, dataId);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return HttpResponse.createInstance(prop);
        }
        if ("updataConfigBatch.json".equals(operation)) {
            String sourceValue = (String) requestBody.get("sourceValue");
            String targetValue = (String) requestBody.get("targetValue");

            NacosUtil.updateConfigBatch(sourceValue, targetValue);
            return successed(true);
        }
        if ("getAllConfig.json".equals(operation)) {
            String path = (String) requestBody.get("path");
            boolean allConfig = NacosUtil.getAllConfig(path);
            return successed(allConfig);
        }
        if ("pushConfigByTid.json".equals(operation)) {
            return successed(NacosUtil.pushConfigByTid(taskId));
        }
        if ("revertConfigByTid.json".equals(operation)) {
            return successed(NacosUtil.revertConfigByTid(taskId));
        }
        if ("getLocalWebUrl.json".equals(operation)) {
            NacosService nacosService = new NacosService();
            return HttpResponse.createInstance(nacosService.getLocalWebUrl(taskId));
        }
        if ("updateMachineIp.json".equals(operation)) {
            InstallMicroService installMicroService = new InstallMicroService();
            String oldIp = (String) requestBody.get("oldIp");
            String newIp = (String) requestBody.get("newIp");
            // The service's JsonResponse is changed into success or failure by its own success
            // flag; see tohttpResponse.
            return tohttpResponse(installMicroService.updateMachineIp(oldIp, newIp));
        }
        if ("updateIp.json".equals(operation)) {
            InstallMicroService installMicroService = new InstallMicroService();
            String sourceIp = (String) requestBody.get("sourceIp");
            String targetIp = (String) requestBody.get("targetIp");
            // An empty source IP runs the update with no arguments; otherwise the source IP is
            // replaced by the target IP.
            if (StringUtils.isEmpty(sourceIp)) {
                return installMicroService.updateIp();
            }
            return installMicroService.updateIp(sourceIp, targetIp);
        }

        // The new address is saved as the customer domain list, and the result is converted
        // through tohttpResponse.
        if ("updateAddr.json".equals(operation)) {
            InstallMicroService installMicroService = new InstallMicroService();
            String sourceAddr = (String) requestBody.get("oldAddr");
            String targetAddr = (String) requestBody.get("newAddr");

            InstallBaseService installBaseService = new InstallBaseService();
            return tohttpResponse(installBaseService.updateOrSaveCustomerDomains(targetAddr));
        }
        // Returns the current E10 access address with a tip: several addresses may be given
        // separated by commas, and a change takes about two minutes to apply.
        if ("getAddr.json".equals(operation)) {
            InstallBaseService installBaseService = new InstallBaseService();
            Map<String, Object> map = new HashMap<>();
            map.put("oldAddr", installBaseService.getE10Addr());
            map.put("tips", "此功能是配置E10的访问地址，可以配置多个地址，多个地址使用逗号隔开，修改后需要等待2分钟生效");

            return successed(map);
        }
        if ("envConfig.json".equals(operation)) {
            NacosService nacosService = new NacosService();
            return successed(new EnvConfigService().updateEnvConfig(taskId));
        }
        if ("getAllConfigByDataId".equals(operation)) {
            String dataId = (String) requestBody.get("dataId");
            try {
                return successed(NacosUtil.getAllConfigByDataId(dataId));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return null;
    }

    public String getEmonitorUrl(HttpServletRequest request) {
        try {
            // 获取当前请求的完整 URL
            String fullURL = request.getRequestURL().toString();
            // URI parsing is stricter than the servlet URL text, which is why a syntax error is
            // caught here.
            URI uri = new URI(fullURL);
            // 获取 scheme（协议）
            String scheme = uri.getScheme();
            // 获取主机名
            String host = uri.getHost();
            // 获取端口号
            int port = uri.getPort();
            // 构建仅包含协议、主机名和端口的字符串
            String baseUrl = scheme + "://" + host + (port == -1 ? "" : ":" + port);
            // A port of -1 means the URL had none, so no colon is added.
            return baseUrl;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Trims in place every string value in the map, every string element in list values, and every
     * map element inside those lists by recursion. Example: {a:" x ", l:[" y ", {b:" z "}]}
     * becomes {a:"x", l:["y", {b:"z"}]}. Maps held directly as values, and lists nested in lists,
     * are left as they are.
     */
    public void requestTrim(Map<String, Object> requestBody) {
        for (Map.Entry<String, Object> entry : requestBody.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Skips null and empty values, so only non-empty strings and lists are touched.
            if (ObjectUtils.isEmpty(value)) continue;
            if (value instanceof String) {
                String trimmed = ((String) value).trim();
                // Writes the trimmed value back under the same key.
                requestBody.put(key, trimmed);
            } else if (value instanceof List) {
                List list = (List) value;
                // List elements are replaced by index, so the list must accept set().
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof String) {
                        list.set(i, ((String) list.get(i)).trim());
                    } else if (list.get(i) instanceof Map) {
                        Map<String, Object> map = (Map<String, Object>) list.get(i);
                        // Recursion handles maps inside lists, following the same rules at each
                        // level.
                        requestTrim(map);
                    }
                }
            }
        }
    }

    /**
     * Turns a service JsonResponse into this controller's success or failure reply carrying the
     * same data. A null input gives null, which the dispatcher treats as "not handled".
     */
    public HttpResponse tohttpResponse(JsonResponse jsonResponse) {
        if (jsonResponse == null) return null;
        if (jsonResponse.isSuccess()) {
            return successed(jsonResponse.getData());
        }
        return failed(jsonResponse.getData());
    }
}
