/*
 * Runs the pre-upgrade checks for a non-container upgrade and either creates a new upgrade task or
 * reports the one already in progress. createTask first runs global gates: a database test,
 * reloading the environment, clearing leftover rehearsal tasks, rejecting container hosts and
 * syncing server ids. It then calls the synchronized createTask_batch, which checks agents, tool
 * versions, process permissions and the customer id, and resolves any existing task. Finally,
 * createTask adds big-table findings, a note about a rehearsed package and an HTML instruction
 * text to the result. Only createTask does work; every other State operation here returns null.
 */
package weaver.monitor.upgrade.microup.impl;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.i18n.common.ThreadVarLanguage;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.entity.warn.TableSize;
import weaver.monitor.rule.common.serverOperation.ServerProcessPermissionHelper;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.warnCenter.DataBaseOpHelper;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.VersionOverview;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.upgrade.microup.UpgradeAfterInstall;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;

/**
 * Upgrade state in which only task creation is handled; all the step operations overridden below
 * return null.
 */
public class CreateTaskState extends State {

    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Entry point for the create-task request; it reads containerType, upgradeMonitorRestart and
     * isPreUpgrade from request attributes. Any gate that fails returns a failed JSON straight
     * away, so later steps run only after the earlier ones pass.
     */
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        // An absent attribute becomes an empty string, which never matches NO_CONTAINER and so
        // ends in the unrecognised-type failure below.
        String containerType = Util.null2String(request.getAttribute("containerType"));
        // Defaults to "0"; the value is stored on the resolved task later, and "1" adds the
        // unfinished-upgrade hint.
        String upgradeMonitorRestart = Util.null2String(request.getAttribute("upgradeMonitorRestart"), "0");
        try {
            // The database test is skipped only when the disableExecuteSql setting is exactly "1";
            // a missing setting becomes "" and the test runs.
            String disableExecuteSql = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "disableExecuteSql"), "");
            if (!"1".equals(disableExecuteSql)) {
                JSONObject testEteamsRes = UpHelper.testEteamsDbNewForWeb();
                // A status of 0 from the test is returned unchanged so that the caller sees the
                // test's own message.
                if(testEteamsRes.getIntValue("status") == 0){
                    return testEteamsRes;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed(e.getMessage());
        }

        try{
            uplogger.info("开始加载环境信息");
            // Must run before createTask_batch, which reads taskManager.envInfo for the customer
            // id; any exception aborts creation.
            taskManager.reloadEnvInfo();
            uplogger.info("加载环境信息完成");
        }catch (Exception e){
            e.printStackTrace();
            return failed("无法加载环境信息，创建任务失败，错误信息：" + e.getMessage());
        }
        // 0 means a normal upgrade, 1 an upgrade rehearsal, and 2 the hotfix prompt variant. A
        // non-numeric value throws NumberFormatException out of this method.
        int isPreUpgrade = Integer.parseInt(Util.null2String(request.getAttribute("isPreUpgrade"), "0"));
        // Only a normal upgrade (0) removes leftover rehearsal tasks. Otherwise they would be
        // counted in createTask_batch's task set and block creation; values 1 and 2 keep them.
        if(isPreUpgrade == 0) {
            Set<UpTask> taskSet = taskManager.getAllTaskByType(null);
            if (!Util.isEmpty(taskSet)) {
                for (UpTask upTask: taskSet) {
                    if (upTask.getIsPreUpgrade() == 1) {
                        taskManager.removeUpTask(upTask.getTaskId());
                    }
                }
            }
        }
        // The existence of the container marker file alone rejects this upgrade path. The
        // rehearsal cleanup above has already happened by then.
        File dockerServerFile = new File(GCONSTUClient.dockerServer);
        if(dockerServerFile.exists()){
            return failed("容器化环境不允许执行非容器化升级操作！请进入容器升级菜单进行升级！");
        }

        //先尝试修复eb中各项数据的serverId
        try{
            uplogger.info("开始修复eb数据", true);
            // A null response counts as success; only a non-null response whose isSuccess is false
            // aborts.
            JsonResponse res = ServiceUtil.syncEbServerId();
            if(res != null && !res.isSuccess()){
                return failed("修复eb数据失败,错误信息："+res.getData() );
            }
        }catch (Exception e){
            e.printStackTrace();
            return failed("修复eb数据异常,错误信息："+e.getMessage() );
        }

        if(ContainerTypeEnum.NO_CONTAINER.getKey().equals(containerType)){
            // The rehearsal flag is set here and not in createTask_batch, and only when creation
            // succeeded with status 1. The value 2 is never stored on the task.
            JSONObject resJson = createTask_batch(request);
            if(isPreUpgrade == 1 && resJson.getIntValue("status") == 1){
                taskManager.getUpTaskByTaskId(resJson.getString("taskId")).setIsPreUpgrade(isPreUpgrade);
            }
            // The big-table check runs unless the setting is "1"; its default is "0".
            String closeBigTableCheck = UpSettingEnum.CLOSE_BIG_TABLE_CHECK.getPropVal("0");
            if(!"1".equals(closeBigTableCheck)){
                //检测大表
                try{
                    // The findings are copied into resJson even when resJson is already a failure.
                    // An exception is only logged, so this check never blocks task creation.
                    JSONObject res = checkAllServerTableSizeGtN();
                    if(res.getIntValue("status") != 1){
                        resJson.put("bigTableCheckInfo", res.get("bigTableCheckInfo"));
                        resJson.put("bigTableCheckInfoColumns", res.get("bigTableCheckInfoColumns"));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    uplogger.info("大表检测出现异常："+e.getMessage());
                }
            }
            // Stays null unless this is a normal upgrade and the last rehearsal package is newer
            // than the environment's highest label; only then is the "already rehearsed" hint
            // shown.
            UpPackageFile preUpgradePackage = null;
            if(isPreUpgrade == 0) {
                try {
                    uplogger.info("开始加载所有服务的版本信息总览",true);
                    VersionOverview vov = VersionOverview.getInstance();
                    uplogger.info("开始加载所有服务的版本信息总览已完成",true);
                    // A missing max label becomes "0", so any rehearsal label that compares higher
                    // still produces the hint.
                    String maxLabel = Util.null2String(vov.getEnvInfo().getMaxLabel(),"0");
                    UpTaskMapper upTaskMapper = new UpTaskMapper();
                    //获取最近一次预升级任务的补丁包pgcode
                    UpTaskDo upTaskDo = upTaskMapper.getLastOneTask4Preupgrade();
                    String preUpgradePgcode = upTaskDo.getPgCodes();

                    UpPackageFileMapper upPackageFileMapper = new UpPackageFileMapper();
                    UpPackageFile upg = upPackageFileMapper.getByPgCodeInEm(preUpgradePgcode);
                    if(upg != null){
                        String preUpgradeUpglabel = Util.null2String(upg.getLable(), "0");
                        //预演补丁包版本高于当前环境最高版本时才提示
                        int v = VersionUtil.compareVersion(preUpgradeUpglabel,maxLabel);
                        if(v > 0){
                            preUpgradePackage = upg;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Pixel sizes for the instruction HTML are 23/18/16 for language id 7 and 18/12/10 for
            // every other language.
            Map<String,Integer> sizeMap = new HashMap<>();
            sizeMap.put("title", 23);
            sizeMap.put("tip", 18);
            sizeMap.put("minTip", 16);
            int languageid = ThreadVarLanguage.getLang();
            if (languageid != 7) {
                sizeMap.put("title", 18);
                sizeMap.put("tip", 12);
                sizeMap.put("minTip", 10);
            }
            // Called ahead of the isPreUpgrade == 2 branch, which reads the static
            // UpgradeAfterInstall.upgradeAfterInstallJson; the returned instance is unused.
            UpgradeAfterInstall.getInstance();

            StringBuilder sb = new StringBuilder();
            // Three instruction variants: rehearsal (1), hotfix prompt (2, used only while
            // closeUpgradeAfterInstall is 0), and the general text for everything else, including
            // 2 when that flag is non-zero.
            if(isPreUpgrade == 1) {
                sb.append("<span style='color:#FAAD14;font-size:"+sizeMap.get("title")+"px;')>升级预演说明：</span><br/>");
                sb.append("<span style='color:grey;font-size:"+sizeMap.get("tip")+"px;'>升级预演是使用升级包预先模拟升级，走一遍升级过程。</span><br/>");
                sb.append("<span style='color:grey;font-size:"+sizeMap.get("tip")+"px;'>• 升级预演过程中，不会影响E10服务正常使用，也不会修改任何E10服务文件。</span><br/>");
                sb.append("<span style='color:grey;font-size:"+sizeMap.get("tip")+"px;'>• <span style='color:red;font-weight:bold;'>不会真实升级服务，仅做升级预演</span>，排除可能存在的风险。</span><br/>");
                sb.append("<span style='color:grey;font-size:"+sizeMap.get("tip")+"px;'>• 升级预演完成后，做真实升级时，会节约补丁包上传、校验、传输的时间。</span><br/>");
                sb.append("<span style='color:grey;font-size:"+sizeMap.get("tip")+"px;'>• 为提高升级效率，建议真实升级前先做升级预演。</span><br/>");
                sb.append("<span style='color:grey;font-size:"+sizeMap.get("tip")+"px;'>• <span style='color:red;font-weight:bold;'>升级预演完成后，并不意味着补丁包已经成功升级，还需要进行真正的升级操作</span>。你需要点击“E10服务升级”菜单来完成补丁包的升级。</span><br/>");
            }else if(isPreUpgrade == 2 && UpgradeAfterInstall.upgradeAfterInstallJson.getCloseUpgradeAfterInstall() == 0){
                sb.append("<span style=' color: #007BFF;font-size:"+sizeMap.get("title")+"px;')>检测到总部已发布新的hotfix版本，是否需要现在升级？</span><br/>");
                sb.append("<span style='font-size: 18px; font-weight: bold; margin-top: 10px; display: block;'>说明：</span>");
                sb.append("<span style='color:grey;font-size:"+sizeMap.get("tip")+"px;'> 如不需要现在升级，可以关闭本窗口取消升级，不会对系统产生任何不良影响。<br/>后续可以参考升级手册再次进行升级。</span><br/>");
            }else {
                sb.append("<span style='color:#FAAD14;font-size:"+sizeMap.get("title")+"px;')>说明：</span><br/>");
                sb.append("<span style='color:grey;font-size:"+sizeMap.get("tip")+"px;'>• 支持服务独立升级。</span><br/>");
                sb.append("<span style='color:grey;font-size:"+sizeMap.get("tip")+"px;'>• 从服务维度允许跳版本升级。</span><br/>");
                sb.append("<span style='color:grey;font-size:"+sizeMap.get("tip")+"px;'>• 注意：升级过程会自动备份E10服务文件，但不会备份数据库，请手动备份数据库。</span><br/>");
                // The rehearsed-package hint appears only in the general variant.
                if(preUpgradePackage != null) {
                    sb.append("<span style='color:grey;font-size:"+sizeMap.get("minTip")+"px;'><span style='color:green;font-size:"+sizeMap.get("minTip")+"px;font-weight:bold;'>• 补丁包【" + preUpgradePackage.getPgFileName() + "】已做升级预演</span>。点击“开始升级”，可直接在“历史补丁包升级”菜单中选择该补丁包，无需再次上传补丁包。</span>");
                }
            }
            //说明：上次升级未完成的
            UpTask upTask = taskManager.getUpTaskByTaskId(Util.null2String(resJson.getString("taskId")));
            if(upTask != null) {
                // Stores the restart flag on whichever task was resolved, new or existing,
                // whatever its value.
                upTask.setUpgradeMonitorRestart(upgradeMonitorRestart);
                if(upgradeMonitorRestart.equals("1")) {
                    sb.append("<span style='color:grey;font-size:" + sizeMap.get("minTip") + "px;'><span style='color:red;font-size:"+sizeMap.get("tip")+"px;font-weight:bold;'>• 检测到上次升级未完成！</span>点击“开始升级”，可直接在“历史补丁包升级”菜单中，选择未升级完成的补丁包继续升级，无需再次上传补丁包。</span>");
                }
            }
            // The half-upgrade manual-confirm notice is appended in every variant whenever that
            // setting is "1".
            if(UpSettingEnum.OPEN_HALF_UP_MANUAL_CONFIRM.getPropVal("0").equals("1")){
                sb.append("<span style='color:grey;font-size:"+sizeMap.get("minTip")+"px;'><span style='color:red;font-size:"+sizeMap.get("tip")+"px;font-weight:bold;'>• 当前环境已开启“半量升级手动确认”开关！</span>在进行半量升级时，第一批次完成后，系统自动暂停，点击“重试”开始第二批次升级！</span>");
            }
            // The instructions are attached whether resJson reports success or failure, so blocked
            // requests still carry the text.
            resJson.put("upgradeInstructions", sb.toString());
            return resJson;
        } else {
            // Reached for any containerType other than NO_CONTAINER, including an empty one.
            JSONObject errJson = failed("未识别的升级类型");
            return errJson;
        }
    }

    /**
     * Validates all agents and servers, then creates or resolves the single upgrade task. It is
     * synchronized on this instance, so concurrent requests cannot both see an empty task set and
     * both create a task. On success it returns a JSON with taskId. When a task already exists, it
     * returns reconnectUpgradeFlag, reconnectTaskId or showReconnectUpgradeCodeBtn along with
     * currentStep.
     */
    private synchronized JSONObject createTask_batch(HttpServletRequest request){
        String containerType = Util.null2String(request.getAttribute("containerType"));
        String reconnectUpgradeCode = Util.null2String(request.getAttribute("reconnectUpgradeCode"));
        int isPreUpgrade = Integer.parseInt(Util.null2String(request.getAttribute("isPreUpgrade"), "0"));
        // The task set is captured before the checks and decides the outcome at the end. Rehearsal
        // tasks removed in createTask are already gone from it for a normal upgrade.
        Set<UpTask> taskSet = taskManager.getAllTaskByType(null);
        /*------------------------------判断代理连通性和是否为主服务器------------------------------*/
        List<Map<String, Object>> agentList = MonitorAgentManager.getInstance().getAllAgent();
        List<String> lost = new ArrayList<>();

        // An agent counts as lost whenever its monitorstatus is not "1", including when it is
        // missing. An exception while reading one agent is logged and that agent is skipped.
        for (Map<String, Object> agent : agentList) {
            try {
                String monitorstatus = Util.null2String(agent.get("monitorstatus")).trim();
                if(!"1".equals(monitorstatus)){
                    //monitorstatus != 1时 ，手动触发失联
                    lost.add((String) agent.get("ip"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("检测失联出现异常", e);
            }
        }
        // All lost IPs are reported together in one failure message.
        if(!Util.isEmpty(lost)){
            JSONObject resObj = failed("检测到存在服务器失联,请先处理好失联问题后再升级！失联的服务："+lost);
            return resObj;
        }

        try {
            //比较工具版本的变量
            List<String> errorVersionList = new ArrayList<>();
            List<String> errorPermissionList = new ArrayList<>();
            List<String> checkedIp = new ArrayList<>();

            List<UpServerInfo> serverInfos = upServerInfoManager.getAllServerInfos();
            for (UpServerInfo usi : serverInfos) {
                Map<String, Object> params = new HashMap<>();
                //校验进程权限信息（微服务和e10-front）
                if("E10_MICRO".equals(usi.getServerType()) || "e10-front".equals(usi.getServerName())){
                    try{
                        // A permission mismatch is collected rather than returned, so every server
                        // is examined. An exception here is logged and treated as a pass.
                        ServerProcessPermissionHelper.ProcessPermissionCheckResult permissionCheckResult = ServerProcessPermissionHelper.compareProcessPermissionWithMonitor(usi.getServerId());
                        if(!permissionCheckResult.getIsSame()){
                            errorPermissionList.add(usi.getMainInfoMsg() + permissionCheckResult.getMsg());
                            uplogger.info("检查服务"+ usi.getMainInfoMsg() + "进程权限不通过:" + permissionCheckResult.getMsg());
                        }else {
                            uplogger.info("检查服务"+ usi.getMainInfoMsg() + "进程权限通过" );
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        uplogger.info("检查服务"+ usi.getMainInfoMsg() + "进程权限出现异常：" + e.getMessage() );
                    }

                    params.put("serverId", usi.getServerId());
                    String ip = usi.getMachineInfo().getIp();
                    // An IP is added to checkedIp only when its agent reports isMonitorMaster "0".
                    // For example, two such servers on one non-master IP are checked once, but two
                    // servers on the master IP are each checked.
                    if(!Util.isBlank(ip) && !checkedIp.contains(ip)) {
                        //检查服务所在代理的连通性
                        JSONObject checkRes = upCheckServerUtil.checkOneServerConnect(usi.getServerId(), "e-monitor-robot-upgrade", params);
                        String isMonitorMaster = checkRes.getString("isMonitorMaster");
                        //升级工具连通性不正常
                        if (checkRes.getIntValue("status") == 0) {
                            JSONObject resObj = failed("检测运维平台代理连通性异常，无法进行升级！请检查服务器" + ip + "运维平台代理是否正常！");
                            return resObj;
                        } else {
                            //当前操作的代理被判断为非主节点，则校验工具版本
                            if("0".equals(isMonitorMaster)){
                                checkedIp.add(ip);
                                String robotToolVersion = Util.null2String(checkRes.getString("toolVersion"));
                                // A valid tool version lies between allowMinRobotVersion and
                                // taskManager.toolVersion inclusive. Older versions are too low,
                                // and newer ones mean the agent is out of step with the platform.
                                if (VersionUtil.compareVersion(robotToolVersion, taskManager.allowMinRobotVersion) < 0) {
                                    errorVersionList.add("代理【" + ip + "】工具版本【" + robotToolVersion + "】不符合系统要求的最低版本【" + taskManager.allowMinRobotVersion + "】 ");
                                } else if (VersionUtil.compareVersion(robotToolVersion, taskManager.toolVersion) > 0) {
                                    errorVersionList.add("代理【" + ip + "】工具版本【" + robotToolVersion + "】和运维平台版本" + taskManager.toolVersion + "不配套！运维平台主节点规则可能已被非法更新！建议重新点击“版本”，上传运维平台更新包，更新运维平台！");
                                }
                            }
                        }
                    }
                }
            }
            // Version errors take priority over permission errors. The list's string form, "[a,
            // b]", becomes the message.
            if (errorVersionList.size() > 0) {
                JSONObject resObj = failed(errorVersionList + "");
                return resObj;
            }
            if (errorPermissionList.size() > 0) {
                JSONObject resObj = failed(errorPermissionList + "");
                return resObj;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("检查各个服务的工具版本和连通性出现异常", e);
            return failed("检查各个服务的工具版本和连通性出现异常，无法进行升级！错误信息：" + e.getMessage());
        }
        try {
            // A blank customer id blocks creation; an exception while reading it is only logged
            // and creation proceeds.
            if(Util.isBlank(taskManager.envInfo.getCustomerId())){
                return failed("无法获取客户信息，请检查license是否正常！");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
        }


        // With no unfinished task, a new one is created as NO_CONTAINER and tagged with the
        // requester's IP.
        if(taskSet.size() == 0) {
            //没有正在操作的任务，允许创建任务
            UpTask upTask = taskManager.createUpTask();
            upTask.setContainerType(ContainerTypeEnum.NO_CONTAINER);
            upTask.setIp(Util.null2String(UpHelper.getRequestIp(request)));
            JSONObject resObj = successed("升级前检查完成!");
            resObj.put("taskId", upTask.getTaskId());
            return resObj;
        } else if (taskSet.size() == 1) {
            //只有一个正在操作的任务
            UpTask upTask = new ArrayList<>(taskSet).get(0);
            JSONObject resObj;
            //任务处于创建任务或开始升级阶段时，直接返回该任务
            if(upTask.getStatus() == Status.CREATE_TASK || upTask.getStatus() == Status.START_UPGRADE) {
                resObj = successed("升级前检查完成!");
                resObj.put("taskId", upTask.getTaskId());
                return resObj;
            }else {
                //任务已进入后续步骤，判断是否允许接回
                String requestIp = UpHelper.getRequestIp(request);
                // The IP stored in the last database task row replaces the in-memory one. It is
                // used only to derive the reconnect code; if the read fails, the task's own IP is
                // kept.
                String dbTaskIp = upTask.getIp();
                try {
                    UpTaskMapper upTaskMapper = new UpTaskMapper();
                    UpTaskDo upTaskDo = upTaskMapper.getLastOne();
                    dbTaskIp = upTaskDo.getIp();
                }catch (Exception e){
                    e.printStackTrace();
                }

                // Rehearsal request: an existing real upgrade always blocks it, while an existing
                // rehearsal of the same container type is offered for reconnection.
                if(isPreUpgrade == 1){
                    if(upTask.getIsPreUpgrade() == 0){
                        if (upTask.getContainerType().getKey().equals(containerType)) {
                            resObj = failed("检测到存在未完成的升级任务！" + upTask.getCurrentTaskMsg(request) + "暂时无法进行升级预演操作！");
                        }else{
                            resObj = failed("检测到存在未完成的升级任务！" + upTask.getCurrentTaskMsg(request) + "暂时无法进行预升级操作！");
                        }
                        resObj.put("reconnectUpgradeFlag", 0);
                        resObj.put("reconnectTaskId", TaskManager.ErrorTaskId);
                    }else {
                        if (upTask.getContainerType().getKey().equals(containerType)) {
                            resObj = failed("检测到存在未完成的升级任务！" + upTask.getCurrentTaskMsg(request) + "是否需要跳转到该任务继续升级？");
                            resObj.put("reconnectUpgradeFlag", 1);
                            resObj.put("reconnectTaskId", upTask.getTaskId());
                        } else {
                            resObj = failed("检测到存在未完成的升级任务！" + upTask.getCurrentTaskMsg(request) + "暂时无法进行预升级操作！");
                            resObj.put("reconnectUpgradeFlag", 0);
                            resObj.put("reconnectTaskId", TaskManager.ErrorTaskId);
                        }
                    }
                }else if ((upTask.getStatus() != Status.UPLOAD_PACKAGE) &&
                        (Util.isBlank(requestIp) || !upTask.getIp().equals(requestIp)) &&
                        (Util.isBlank(reconnectUpgradeCode) || !TaskManager.reconnectCode(dbTaskIp, upTask.getTaskId()).equals(reconnectUpgradeCode))) {
                    if (upTask.getContainerType().getKey().equals(containerType)) {
                        resObj = failed(upTask.getCurrentTaskMsgNew(request));
                        // Tells the page to show a button for entering the reconnect code.
                        resObj.put("showReconnectUpgradeCodeBtn", 1);
                        resObj.put("specialCommonTip", "");
                    }else{
                        resObj = failed("检测到存在未完成的升级任务！" + upTask.getCurrentTaskMsg(request) + "无法从当前页面接回！");
                    }
                } else {
                    if (upTask.getContainerType().getKey().equals(containerType)) {
                        resObj = failed("检测到存在未完成的升级任务！" + upTask.getCurrentTaskMsg(request) + "是否需要跳转到该任务继续升级？");
                        resObj.put("reconnectUpgradeFlag", 1);
                        resObj.put("reconnectTaskId", upTask.getTaskId());
                    } else {
                        // Unlike the refused cases, this branch still returns the real task id in
                        // reconnectTaskId, with reconnectUpgradeFlag set to 0.
                        resObj = failed("检测到存在未完成的升级任务！" + upTask.getCurrentTaskMsg(request) + "无法从当前页面接回！");
                        resObj.put("reconnectUpgradeFlag", 0);
                        resObj.put("reconnectTaskId", upTask.getTaskId());
                    }
                }

                // Every single-task branch past creation reports the task's current step key.
                resObj.put("currentStep", upTask.getStatus().getKey());
                return resObj;
            }
        } else {
            //有多个正在处理的任务，系统出现异常
            String msg = "当前服务有" + taskSet.size() + "个未完成的升级任务正在处理！系统升级存在异常，请联系管理员进行排查";
            return failed(msg);
        }
    }


    /**
     * Looks for database tables larger than the configured size in GB. It returns success when
     * none are found, and otherwise a failure carrying the rows and the column definitions.
     */
    public JSONObject checkAllServerTableSizeGtN() {
        try{
            // The threshold defaults to 50 and is rounded up, so "12.3" becomes 13. A non-numeric
            // value throws NumberFormatException, which is rethrown to createTask's catch.
            String checkTableSizeGtNgb = UpSettingEnum.CHECK_TABLES_SIZE_GT_NGB.getPropVal("50");
            double number = Double.parseDouble(checkTableSizeGtNgb);
            double roundedNumber = Math.ceil(number);
            int gtNgb = (int) roundedNumber;
            List<TableSize> list = DataBaseOpHelper.checkEcTableSizeGtN4Upgrade(gtNgb);
            if(Util.isEmpty(list)){
                return successed("数据库大表检测通过");
            }
            JSONObject resJson = failed("数据库大表检测不通过");
            resJson.put("bigTableCheckInfo", list);
            resJson.put("bigTableCheckInfoColumns", getBigTableCheckInfoColumns());
            return resJson;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Table columns for the big-table result, keyed tableName, tableSchema and sizeGb, each 20%
     * wide.
     */
    public static JSONArray getBigTableCheckInfoColumns() {
        JSONArray coloums = new JSONArray();
        UpHelper.addColoum("表名", "tableName", "20%", coloums);
        UpHelper.addColoum("库名", "tableSchema", "20%", coloums);
        UpHelper.addColoum("大小（GB）", "sizeGb", "20%", coloums);
        return coloums;
    }


    /**
     * Upgrade-step operations are not handled in this state; each of these overrides returns null.
     */
    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject stopServer(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject restartServer(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }
}
