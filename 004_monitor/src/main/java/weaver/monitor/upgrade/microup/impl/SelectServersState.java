/*
 * Runs the server-selection step of an upgrade task, from pre-upgrade checks to the saved batch
 * plan. getAllServers runs preCheck; then, on a retry or when no policy is given, getAllUpProcess
 * builds one UpProcess per server node and fills it through checkOneServer. transferSelectServerVo
 * turns each process into a display row kept in the static TaskManager.selectServerVOList, and
 * switchUpPolicy groups those rows by policy for the response. selectServers later reads the
 * connection, database, version and file-change results stored on those processes, so it depends
 * on getAllServers having rebuilt them for the same task. All methods reach the task through
 * taskManager by task id, and both fan-outs run on fixed pools of ten threads that are waited on
 * before any result is read.
 */
package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.outrefer.infrastructure.dataobject.SelectServerVerVO;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.ui.fileMonitor.services.FileMonitorService;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.mapper.ServerInfoExtraMapper;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.adapter.repository.impl.UpProcessRepositoryImpl;
import weaver.monitor.upgrade.adapter.repository.impl.UpTaskRepositoryImpl;
import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.domain.ServiceInfoVO;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.UpgradeReport;
import weaver.monitor.upgrade.domain.VersionOverview;
import weaver.monitor.upgrade.domain.repository.UpProcessRepository;
import weaver.monitor.upgrade.domain.repository.UpTaskRepository;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpgradeReportMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.JarHandler;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpCheckServerUtil;
import weaver.monitor.upgrade.microup.UpFileListCheckUtil;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.upgrade.microup.VersionCheckUtil;
import weaver.monitor.upgrade.microup.VersionExprotUtil;
import weaver.monitor.upgrade.microup.VersionInfoComparator;
import weaver.monitor.upgrade.microup.policy.Default;
import weaver.monitor.upgrade.microup.policy.Diy;
import weaver.monitor.upgrade.microup.policy.Half;
import weaver.monitor.upgrade.microup.policy.NodePolling;
import weaver.monitor.upgrade.microup.policy.SwitchPolicy;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;

/**
 * The taskManager, helper, uplogger, upServerInfoManager and fileUtils used below are not declared
 * here, so they come from State or a supertype; every request handler looks up the same UpTask
 * through taskManager.getUpTaskByTaskId, and that task is the state shared between getAllServers,
 * selectServers and updateUpSort.
 */
public class SelectServersState extends State {

    private static Logger logger = LogManager.getLogger(SelectServersState.class);
    /**
     * One manager per state object, used from the pool threads of getAllUpProcess, from the
     * mongodb fallback in checkOneServer and from transferModualComm to look up server records by
     * name.
     */
    private UpServerInfoManager usim = new UpServerInfoManager();

    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return null;
    }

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

    /**
     * Builds the server list shown for selection, together with the policy buttons the settings
     * allow. It returns early on a missing task, a failed pre-check, a failed ECIM reload or an
     * SDK package with nothing to upgrade; otherwise it answers with rows grouped by the task's
     * policy.
     */
    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        // The three inputs are read from request attributes, not parameters. An operationType of
        // retry or an empty upPolicy makes the method rebuild the rows from scratch; any other
        // call only regroups the rows that the previous rebuild left in
        // TaskManager.selectServerVOList.
        String taskId = Util.null2String(request.getAttribute("taskId"));
        String operationType = Util.null2String(request.getAttribute("operationType"));
        String upPolicy = Util.null2String(request.getAttribute("upPolicy"));

        // Without a task nothing else can run, so the failure JSON is returned before any setting
        // or server is touched.
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }

        // Only the first upgrade package drives the buttons, the pre-checks and the server list;
        // this line sits outside the try block, so an empty package list throws
        // IndexOutOfBoundsException to the caller instead of giving a failure response.
        UpPackageFile upg = new ArrayList<>(upTask.getUpgradePackages()).get(0);

        List<JSONObject> btns = new ArrayList<>();
        // Buttons are chosen by substring tests on the ALLOW_UPPOLICY setting, in the fixed order
        // default, half, node polling, diy; a blank setting gives no buttons. For a BASE_LINE
        // package, unless CLOSE_UPPOLICY_LIMIT equals 1, the three non-default buttons are still
        // listed but get disabled set to 1 and a suffix on the title. Example: a setting holding
        // the HALF and DIY keys with a baseline package yields Half and Diy, both disabled.
        String allowUpPolicy = UpSettingEnum.ALLOW_UPPOLICY.getPropVal("");
        if (!Util.isBlank(allowUpPolicy)) {
            if (allowUpPolicy.contains(UpPolicyEnum.DEFAULT.getKey())) {
                btns.add(Default.getButton());
            }
            if (upg.getPgType() == PackageTypeEnum.BASE_LINE && !UpSettingEnum.CLOSE_UPPOLICY_LIMIT.encryptEquals("1")) {
                if (allowUpPolicy.contains(UpPolicyEnum.HALF.getKey())) {
                    JSONObject halfBtn = Half.getButton();
                    halfBtn.put("disabled", "1");
                    halfBtn.put("title", (halfBtn.getString("title") + "（基线升级不支持此类型）"));
                    btns.add(halfBtn);
                }
                if (allowUpPolicy.contains(UpPolicyEnum.NODE_POLLING.getKey())) {
                    JSONObject nodePollingBtn = NodePolling.getButton();
                    nodePollingBtn.put("disabled", "1");
                    nodePollingBtn.put("title", (nodePollingBtn.getString("title") + "（基线升级不支持此类型）"));
                    btns.add(nodePollingBtn);
                }
                if (allowUpPolicy.contains(UpPolicyEnum.DIY.getKey())) {
                    JSONObject diyBtn = Diy.getButton();
                    diyBtn.put("disabled", "1");
                    diyBtn.put("title", (diyBtn.getString("title") + "（基线升级不支持此类型）"));
                    btns.add(diyBtn);
                }
            } else {
                if (allowUpPolicy.contains(UpPolicyEnum.HALF.getKey())) {
                    btns.add(Half.getButton());
                }
                if (allowUpPolicy.contains(UpPolicyEnum.NODE_POLLING.getKey())) {
                    btns.add(NodePolling.getButton());
                }
                if (allowUpPolicy.contains(UpPolicyEnum.DIY.getKey())) {
                    btns.add(Diy.getButton());
                }
            }
        }

        // A policy given in the request wins; otherwise the upPolicyType of the first button is
        // used, or DEFAULT when there are no buttons. Example: no request policy and buttons Half
        // then Diy sets the Half policy here.
        if (!Util.isBlank(upPolicy)) {
            upTask.setUpPolicy(UpPolicyEnum.keyOf(upPolicy));
        } else {
            if (btns.size() == 0) {
                upTask.setUpPolicy(UpPolicyEnum.DEFAULT);
            } else {
                upTask.setUpPolicy(UpPolicyEnum.keyOf(btns.get(0).getString("upPolicyType")));
            }
        }

        // With this flag set, transferSelectServerVo reports every server as not yet upgraded
        // instead of asking the repository whether all of its package codes were already applied.
        if (UpSettingEnum.OPEN_REPEATED_UPGRADE.encryptEquals("1")) {
            upTask.setOpenRepeatedUpgrade(true);
        }

        // Default response, replaced by the grouped result on success or by a failure message in
        // the catch at the end.
        JSONObject resJson = helper.successed("默认状态");
        //升级前通用校验
        try {

            uplogger.info("前置校验", true);
            // The exemption flag must be stored before preCheck runs, because preCheck, crossCheck
            // and checkOneServer all read upTask.isNotNeedCheck() to skip the file-list, cross and
            // file-change checks.
            upTask.setNotNeedCheck(isNotNeedCheck(upg.getPgCode()));

            long starttime = System.currentTimeMillis();
            // A pre-check failure (status 0) is returned unchanged so that its extra keys, such as
            // anchorTile or crossCheckInfo, reach the caller.
            JSONObject preCheckJson = preCheck(taskId);
            uplogger.info("spendTime==========preCheck:" + (System.currentTimeMillis() - starttime), true);

            if (preCheckJson.getIntValue("status") == 0) {
                return preCheckJson;
            }


            // ecim环境加载服务id和数据库id的关系文件
            if ("1".equals(UpSettingEnum.IS_ECIM.getPropVal("0"))) {
                // In an ECIM environment the relation between service ids and database ids is
                // reloaded before any server is checked, and a failed reload stops the request
                // with the exception message.
                try {
                    helper.reloadDbInfoRelation();
                    uplogger.info("加载数据库关系信息成功", true);
                } catch (Exception e) {
                    e.printStackTrace();
                    return failed("加载数据库关系信息失败：" + e.getMessage());
                }
            }

            // This branch sets the policy to DEFAULT whatever was chosen above and rebuilds the
            // rows; a requested policy is kept only on calls that skip this branch and regroup the
            // existing rows.
            if (operationType.equals("retry") || Util.isBlank(upPolicy)) {
                upTask.setUpPolicy(UpPolicyEnum.DEFAULT);
                List<UpProcess> upProcessList;
                try {
                    starttime = System.currentTimeMillis();
                    // getAllUpProcess clears and refills the task's process map and runs every
                    // per-server check. An SDK_UP package whose directories resolve to no server
                    // gives an empty list, which is reported as a failure with an HTML message,
                    // useCustomStylesMsg set to 1 and a blank specialCommonTip.
                    upProcessList = getAllUpProcess(upTask);
                    uplogger.info("spendTime==========getAllUpProcess:" + (System.currentTimeMillis() - starttime), true);
                    if (upProcessList.size() == 0 && upg.getPgType() == PackageTypeEnum.SDK_UP) {
                        JSONObject noUpgradeJson = failed("<svg viewBox='0 0 1024 1024' focusable='false' data-icon='close-circle' width='1.2em' height='1.2em' fill='currentColor' aria-hidden='true' style='font-size:12px;position:relative;right:1px;top:2px;'><path d='M512 938.666667c-235.264 0-426.666667-191.402667-426.666667-426.666667s191.402667-426.666667 426.666667-426.666667 426.666667 191.402667 426.666667 426.666667-191.402667 426.666667-426.666667 426.666667M512 0a512 512 0 1 0 0 1024A512 512 0 0 0 512 0' fill='#1890ff' p-id='4269'></path><path d='M487.509333 634.197333h48.981334a23.296 23.296 0 0 0 23.296-22.016l20.650666-372.309333a23.296 23.296 0 0 0-23.210666-24.576H466.773333a23.296 23.296 0 0 0-23.210666 24.576l20.650666 372.309333a23.296 23.296 0 0 0 23.296 22.016M512 669.013333a69.802667 69.802667 0 1 0 0 139.605334 69.802667 69.802667 0 0 0 0-139.52' fill='#1890ff' p-id='4270'></path></svg><font style='color:#1890ff;font-weight:bold;'>当前环境无需升级，可直接点击【取消升级】按钮。<br>原因：此环境已达到本升级包升级目标，无需升级。</font>");
                        noUpgradeJson.put("useCustomStylesMsg", 1);
                        noUpgradeJson.put("specialCommonTip", " ");
                        return noUpgradeJson;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return failed("获取到升级服务列表异常：" + e.getMessage());
                }

                starttime = System.currentTimeMillis();
                // The shared static row list is emptied before the pool adds one row per process,
                // so rows from an earlier call do not linger. Rows arrive in completion order, and
                // the sort below only partly reorders them.
                TaskManager.selectServerVOList.clear();
                ExecutorService executor = Executors.newFixedThreadPool(10);
                List<Future<?>> voFutures = new ArrayList<>();

                // One conversion task per process on a pool of ten threads; with 25 processes at
                // most ten rows are built at once and the rest wait in the pool's queue.
                for (UpProcess upProcess : upProcessList) {
                    // The Futures are read once all conversions have ended, so an exception thrown
                    // by one conversion fails the request.
                    voFutures.add(executor.submit(() -> {
                        SelectServerVO vo = transferSelectServerVo(upProcess);
                        TaskManager.selectServerVOList.add(vo);
                    }));
                }

                // shutdown stops new submissions, and awaitTermination is polled in 60-second
                // steps with no overall limit, so a hung conversion keeps the request waiting. The
                // futures are read only after termination: get rethrows a conversion failure as
                // ExecutionException, which this catch does not handle, so it reaches the outer
                // catch and becomes a failure response with the exception message. An interrupt
                // instead cancels the remaining work through shutdownNow and is rethrown as a
                // RuntimeException, which ends in the same outer catch.
                try {
                    // 关闭线程池，并等待所有任务完成
                    executor.shutdown();
                    // 每次最多等待60秒，直到所有任务完成
                    while (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                        uplogger.info("等待中... transferSelectServerVo仍有任务未完成，继续等待 60 秒...");
                    }
                    uplogger.info("transferSelectServerVo所有任务已完成，线程池已关闭");
                    for (Future<?> voFuture : voFutures) {
                        voFuture.get();
                    }
                } catch (InterruptedException e) {
                    uplogger.info("transferSelectServerVo等待线程池关闭时被中断：" + e);
                    executor.shutdownNow();
                    throw new RuntimeException("transferSelectServerVo等待线程池关闭时被中断：" + e);
                }
                uplogger.info("spendTime==========transferSelectServerVo:" + (System.currentTimeMillis() - starttime), true);

                try {
                    // Rows are ordered by how many of serverAvailable and versionStatus are 0,
                    // fewest first. Example: a row with availability 2 and version 1 scores 0, a
                    // row with availability 1 and version 0 scores 1, and a row with both at 0
                    // scores 2; they come out in that order. A warning value of 2 does not count
                    // against a row.
                    TaskManager.selectServerVOList.sort((vo1, vo2) -> {
                        int vo1ZeroCount = (vo1.getServerAvailable() == 0 ? 1 : 0) + (vo1.getVersionStatus() == 0 ? 1 : 0);
                        int vo2ZeroCount = (vo2.getServerAvailable() == 0 ? 1 : 0) + (vo2.getVersionStatus() == 0 ? 1 : 0);
                        return Integer.compare(vo1ZeroCount, vo2ZeroCount);
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    return failed("排序服务列表失败：" + e.getMessage());
                }


            }

            uplogger.info("按照升级策略（" + upTask.getUpPolicy().getName() + "）来聚合", true);
            // The policy groups the rows; each group becomes one entry with moduleName and
            // serverInfos, in the order switchUpPolicy returns them.
            List<Map<String, Object>> selectServerVO_UpPolicy = switchUpPolicy(upTask.getUpPolicy(), TaskManager.selectServerVOList);
            resJson = helper.successed("获取成功!");

            // The grouped list is copied into a new ArrayList for the response. openSelectAll is 1
            // only when OPEN_SELECT_ALL matches 1, else 0, and upPolicyList carries the buttons
            // built above on both rebuilding and regrouping calls.
            resJson.put("result", new ArrayList<>(selectServerVO_UpPolicy));
            resJson.put("upPolicy", upTask.getUpPolicy().getKey());
            String openSelectAll = UpSettingEnum.OPEN_SELECT_ALL.encryptEquals("1") ? "1" : "0";
            resJson.put("openSelectAll", openSelectAll);
            resJson.put("upPolicyList", btns);
            // Baseline packages also get a tip for the next button, in line with the disabled
            // non-default buttons above.
            if (upg.getPgType() == PackageTypeEnum.BASE_LINE) {
                resJson.put("clickNextBtnTips", "基线升级涉及较多sql脚本，为确保数据安全暂不提供半量升级功能，必须使用默认的批量升级方式，即所有节点同时升级。升级过程中会影响系统正常使用，请提前发送运维通知！");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("获取服务出现异常！", e);
            resJson = helper.failed("未获取到升级服务列表：" + e.getMessage());
        }
        return resJson;
    }

    /**
     * Gives every selected server the upgrade order 1. The comma list is trimmed, split and put in
     * a LinkedHashSet, so duplicates collapse and first-seen order is kept: b,a,b gives b then a.
     * The outer loop numbers each set from 1 upward, but only one set is built here, so i is
     * always 1. The task's policy is then replaced by the requested one and the task is saved
     * through taskManager.
     */
    @SuppressWarnings("static-access")
    public JSONObject updateUpSort(HttpServletRequest request) throws Exception {
        String taskId = (String) request.getAttribute("taskId");
        UpPolicyEnum upPolicy = UpPolicyEnum.keyOf(Util.null2String(request.getAttribute("upPolicy")));
        String selectServerIds = Util.TrimComma(Util.null2String(request.getAttribute("selectServerIds")));

        // A blank selection fails before the task is even looked up.
        if (Util.isBlank(selectServerIds)) {
            return failed("未选择服务，请重新选择服务！（已经升级成功的补丁包，无法再次升级）");
        }

        LinkedHashSet<String> selectServerIdSet = new LinkedHashSet<>(Arrays.asList(selectServerIds.split(",")));
        uplogger.info("本次升级选择的serverIds：" + Util.join(selectServerIdSet.iterator(), ','), true);
        List<LinkedHashSet<String>> selectServerIdList = new ArrayList<>();
        selectServerIdList.add(selectServerIdSet);
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        int i = 0;

        for (LinkedHashSet<String> set : selectServerIdList) {
            i++;
            for (String id : set) {
                // Ids are looked up in the task's process map, which getAllUpProcess filled during
                // the last rebuild.
                UpProcess upProcess = upTask.getUpProcessById(id);
                upProcess.setUpSort(i);
            }
        }
        upTask.setUpPolicy(upPolicy);
        taskManager.saveUpTask(upTask);
        return successed("更新服务顺序成功");
    }

    /**
     * Validates and stores the batches the user picked. selectServerIds is a JSON array of arrays
     * with one inner array per batch, for example [["a","b"],["c"]] for two batches. Each selected
     * process must have passed the connection and database checks and, unless DONT_CHECK_VERSION
     * is 1, the version check from the last getAllServers run. Every process in the task is then
     * saved with its new status, and, when the file-change switches allow, the summed file-change
     * count decides whether the user must confirm.
     */
    @Override
    @SuppressWarnings("static-access")
    public JSONObject selectServers(HttpServletRequest request) {
        UpProcessRepository upProcessRepository = new UpProcessRepositoryImpl();
        String taskId = (String) request.getAttribute("taskId");
        String selectServerIds = Util.TrimComma(Util.null2String(request.getAttribute("selectServerIds")));
        // These settings are read once per call. DONT_SHOW_FILECHANGE defaults to 1, and in that
        // case a high file-change count is only logged, not returned; openFrontWithHalf only
        // changes the log text.
        String dontCheckFileChange4Ecim = UpSettingEnum.DONT_CHECK_FILECHANGE_4_ECIM. //ecim环境文件无需校验开关
                getPropVal("0");
        boolean openFrontWithHalf = UpSettingEnum.OPEN_FRONT_WITH_HALF.getPropVal("0").equals("1");
        String dontShowFileChange = UpSettingEnum.DONT_SHOW_FILECHANGE.getPropVal("1");

        // The JSON is parsed and each inner list is copied into an ArrayList. This line is outside
        // the try block, so malformed JSON throws from the method instead of giving a failure
        // response, while an empty array reaches the isEmpty failure below.
        List<List<String>> selectServerIdsList = (List) JSONObject.parseArray(selectServerIds, List.class).stream().map(ArrayList::new).collect(Collectors.toList());

        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        try {
            if (Util.isEmpty(selectServerIdsList)) {
                return failed("未选择服务，请重新选择服务！（已经升级成功的补丁包，无法再次升级）");
            }

            uplogger.info("本次升级选择的serverIds：" + selectServerIdsList, true);

            upTask.setSelectedServerIdsList(selectServerIdsList);

            // The flat id list is taken before the DEFAULT branch rewrites the batch list; it
            // decides below which processes are checked and which become UPGRADEING.
            List<String> allSelectServerIds = upTask.getAllSelectServerIds();
            // Under DEFAULT every selected server runs at once: Arrays.asList wraps the list from
            // getAllSelectServerIds into a single batch, so [["a","b"],["c"]] becomes one batch
            // and totalBatch is 1. Under any other policy the first batch runs first and
            // totalBatch counts the batches, 2 in that example.
            if (upTask.getUpPolicy() == UpPolicyEnum.DEFAULT) {
                upTask.setRunningSelectServerIds(upTask.getAllSelectServerIds());
                upTask.setSelectedServerIdsList(new ArrayList<>(Arrays.asList(upTask.getAllSelectServerIds())));
            } else {
                uplogger.info("本次升级采用策略：" + upTask.getUpPolicy().getName() + "，前端" + (openFrontWithHalf ? "已" : "不") + "开启半量升级功能。选择的服务为：" + selectServerIdsList.get(0), true);
                upTask.setRunningSelectServerIds(selectServerIdsList.get(0));
            }
            // The batch counters and restart time are reset, so a second call to selectServers
            // starts the plan again from batch 1.
            upTask.setCurrentBatch(1);
            upTask.setRestartTime(0L);
            upTask.setTotalBatch(upTask.getSelectedServerIdsList().size());
            upTask.setTotal(upTask.getAllSelectServerIds().size());


            // Only the selected processes are checked, all before any status is saved, so a
            // connection, database or version problem on a selected server blocks the selection.
            // Every process, selected or not, is then saved with its new status.
            Iterator<UpProcess> iterator = upTask.getUpProcessMap().values().iterator();
            // Checking stops at the first selected process that fails and returns its message;
            // processes outside the selection are skipped even when their own checks failed.
            while (iterator.hasNext()) {
                UpProcess upProcess = iterator.next();
                UpServerInfo serverInfo = upProcess.getUpServerInfo();
                if (!allSelectServerIds.contains(serverInfo.getServerId())) {
                    continue;
                }
                if ((upProcess.getConnectAvailable() != 1)) {
                    return failed(upProcess.getConnectAvailableMsg());
                }
                if ((upProcess.getDbAvailable() != 1)) {
                    return failed("检测到" + "服务" + serverInfo.getServerName() + "数据库连接异常，无法进行升级！异常信息：" + upProcess.getDbAvailableMsg());
                }


                // The version check can be switched off with DONT_CHECK_VERSION; the connection
                // and database checks cannot.
                if (upProcess.getVersionStatus() != 1 && !UpSettingEnum.DONT_CHECK_VERSION.encryptEquals("1")) {
                    return failed("检测到所选服务" + serverInfo.getServerName() + "版本状态异常或者补丁包包号不合法，无法进行升级！");
                }
            }

            // Selected processes become UPGRADEING and all others NOT_UPGRADE, so one save pass
            // records the whole selection in the repository.
            for (UpProcess upProcess : upTask.getUpProcessMap().values()) {
                String serverId = upProcess.getUpServerInfo().getServerId();
                if (allSelectServerIds.contains(serverId)) {
                    upProcess.setProcessStatus(UpProcess.ProcessStatusEnum.UPGRADEING);
                } else {
                    upProcess.setProcessStatus(UpProcess.ProcessStatusEnum.NOT_UPGRADE);
                }

                // The server's jar list from before the upgrade is stored only when it is
                // non-empty; a failure to read it is only printed, so the process is still saved
                // with whatever source jars it already held.
                try {
                    List<String> sourceJars = JarHandler.getOneServerJars(serverId, true); // 获取升级前当前环境的jar信息
                    if (!Util.isEmpty(sourceJars)) {
                        upProcess.setSourceJars(sourceJars);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 更新当前升级到数据库
                upProcessRepository.insertOrUpdateInEm(upProcess);
            }

            //检测文件是否有变动
            if (!UpSettingEnum.DONT_CHECK_FILECHANGE.encryptEquals("1")) {
                // Two switches skip this gate: DONT_CHECK_FILECHANGE and the ECIM-specific
                // DONT_CHECK_FILECHANGE_4_ECIM. The count sums checkFileChangeCount over every
                // process in the task whose file-change status is not 1, selected or not, and each
                // log line shows the running total so far, not that process's own count.
                if (!dontCheckFileChange4Ecim.equals("1")) {
                    int allFileChangeCount = 0;
                    for (UpProcess u : upTask.getUpProcessMap().values()) {
                        if (u.getCheckFileChangeStatus() != 1) {
                            allFileChangeCount = allFileChangeCount + u.getCheckFileChangeCount();
                            uplogger.info(u.getUpServerInfo().getMainInfoMsg() + "【文件变动检查】不通过，" + allFileChangeCount + "个文件发生过变动，变动文件为：" + u.getCheckFileChangeStatusMsg(), true);
                        }
                    }
                    // Up to 70 gets the plain risk prefix, 71 to 100 the high-risk prefix and
                    // above 100 the very-high-risk prefix. Example: processes with 40 and 45
                    // changed files give 85, the high-risk prefix and the forced-confirmation
                    // branch.
                    String level = allFileChangeCount <= 70 ? "风险：" : (allFileChangeCount > 70 && allFileChangeCount <= 100 ? "高风险：" : "超高风险：");
                    StringBuilder sb = new StringBuilder("<b>" + level + "【文件变动检查】不通过，共检测到" + allFileChangeCount + "个文件发生过变动！</b><br/>");

                    // A count of 0 passes, 1 to 70 is logged and let through, and only above 70 is
                    // a FILE_CHANGE failure with an anchorTile built; the processes were already
                    // saved above, so returning here leaves them marked UPGRADEING.
                    if (allFileChangeCount == 0) {
                        uplogger.info("【文件变动检查】通过！", true);
                    } else if (allFileChangeCount > 0 && allFileChangeCount <= 70) {//allFileChangeCount <= 70
                        uplogger.info("【文件变动检查】不通过，共检测到" + allFileChangeCount + "个，风险较低，此次自动跳过，不再强制确认！", true);
                    } else {//allFileChangeCount > 70
                        uplogger.info("【文件变动检查】不通过，共检测到" + allFileChangeCount + "个，风险较高，需要强制确认！", true);
                        JSONObject resJson = failed(sb.toString());
                        resJson.put("anchorTile", "文件变动检查不通过");
                        resJson.put("reportType", UpgradeReport.ReportEnum.FILE_CHANGE.getKey());
                        // The failure goes back for confirmation only when DONT_SHOW_FILECHANGE is
                        // not 1; with the default of 1 the finding is only logged and the
                        // selection succeeds.
                        if (!dontShowFileChange.equals("1")) {
                            return resJson;
                        }else {
                            uplogger.info("【文件变动检查】检测到变动，已关闭前端展示，仅做记录！", true);
                        }
                    }

                } else {
                    uplogger.info("开启了强制不检查文件变动开关，此次不做文件变动检查！", true);
                }

            } else {
                uplogger.info("已使用快速秘钥跳过本次文件变动检查！", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return failed("选择服务出现异常！");
        }
        return successed("选择服务成功");
    }

    /**
     * Groups display rows by the given policy. SwitchPolicy returns a LinkedHashMap from a group
     * key to a set of rows, and each entry becomes a map with moduleName set to the key and
     * serverInfos set to a JSONArray of its rows, in the map's order. Example: A holding r1 and r2
     * then B holding r3 gives two maps, A with two rows, then B with one. A grouping failure is
     * logged and rethrown, so getAllServers turns it into a failure response.
     */
    @SuppressWarnings({"static-access"})
    public List<Map<String, Object>> switchUpPolicy(UpPolicyEnum upPolicy, List<SelectServerVO> selectServerVOs) throws Exception {

        LinkedHashMap<String, LinkedHashSet<SelectServerVO>> resMap = new LinkedHashMap<>();
        List<Map<String, Object>> resList = new ArrayList<>();
        try {
            SwitchPolicy switchPolicy = new SwitchPolicy(upPolicy);
            resMap = switchPolicy.getResult(selectServerVOs);
        } catch (Exception e) {
            e.printStackTrace();
            uplogger.info("根绝升级策略组装服务信息出现异常：" + e.getMessage());
            throw e;
        }

        for (String key : resMap.keySet()) {
            Map<String, Object> m = new HashMap<>();
            LinkedHashSet<SelectServerVO> upList = resMap.get(key);
            JSONArray resArray = new JSONArray();
            for (SelectServerVO selectServerVO : upList) {
                resArray.add(selectServerVO);
            }
            m.put("moduleName", key);
            m.put("serverInfos", resArray);
            resList.add(m);
        }
        return resList;
    }

    /**
     * Runs the pre-upgrade checks in a fixed order and returns the first failure: database type of
     * the package against the common database, minimum tool version, supplementary-install
     * detection, a test connection to the common database, crossCheck and the file-list check. The
     * first two compare only when the package has a .properties file under public/packageDesc and
     * read the first one found; their exceptions are only logged, so they never block. The task
     * must exist, because it is used without a null test.
     */
    @SuppressWarnings("static-access")
    public JSONObject preCheck(String taskId) {
        JSONObject resJson = new JSONObject();
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        UpPackageFile upg = upTask.getUpgradePackages().get(0);
        // The unzipped package lives under unzipVersionTempPath followed by rootDir, an underscore
        // and pgCode; the Linux-formatted form goes to checkMergeAdd, and the raw form builds the
        // label and mergeInfo paths.
        String upPackageFilePath = UpFileUtil.formatLinuxPath(GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode());
        String labelDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "packageDesc";
        labelDir += File.separator;
        List<String> labels = UpFileUtil.getAllFilePath(labelDir, ".properties");
        String dbType;
        if (!Util.isEmpty(labels)) {
            String label_t = labels.get(0);
            try {
                // Both types must be non-blank to be compared, and the comparison ignores case, so
                // a package value abc passes on an environment reporting ABC.
                dbType = UpDBUtils.getCommondbOrgindbtype();
                String dbTypeInPg = Util.null2String(PropUtil.getProperties(label_t, "dbType"), "");
                if (Util.isNotBlank(dbTypeInPg) && Util.isNotBlank(dbType)) {
                    if (!dbType.equalsIgnoreCase(dbTypeInPg)) {
                        return helper.failed("当前升级包的数据库类型为" + dbTypeInPg + "，与当前环境的数据库类型" + dbType + "不一致，无法升级！");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                uplogger.info("对比升级包与当前环境数据库类型时，出现异常：" + e.getMessage(), true);
            }
        }

        if (!Util.isEmpty(labels)) {
            String label_t = labels.get(0);
            try {
                // A positive result from compareVersion with the package minimum first and
                // TaskManager.toolVersion second fails the check; a blank or absent
                // minUpgToolVersion skips it.
                String minUpgToolVersionInPg = Util.null2String(PropUtil.getProperties(label_t, "minUpgToolVersion"), "");
                if (Util.isNotBlank(minUpgToolVersionInPg)) {
                    if (VersionUtil.compareVersion(minUpgToolVersionInPg, TaskManager.toolVersion) > 0) {
                        return helper.failed("当前升级包要求的最小升级工具版本为" + minUpgToolVersionInPg + "，当前环境的升级工具版本为" + TaskManager.toolVersion + "不满足升级条件，无法升级！");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                uplogger.info("对比升级包与当前环境的升级工具版本时，出现异常：" + e.getMessage(), true);
            }
        }

        uplogger.info("开始检测补充安装前环境", true);
        // When the task has no supplementary-install status (null or 0), a mergeInfo.json under
        // public/install in the package sets it to 2, so the added-service check below still runs.
        if (upTask.getAddInstallStatu() == null || upTask.getAddInstallStatu() == 0) {
            String mergeInfoFile = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "install" + File.separator + "mergeInfo.json";
            if (new File(mergeInfoFile).exists()) {
                upTask.setAddInstallStatu(2);
                uplogger.info("preCheck 兜底检测到 mergeInfo.json，设置 addInstallStatu=2，mergeInfoFile=" + mergeInfoFile, true);
            }
        }
        // Status 2 has ServiceUtil.checkMergeAdd validate the newly added services; any response
        // code other than 200 fails with the response data appended.
        if (upTask.getAddInstallStatu() == 2) {// 预检测新增模块服务
            HttpResponse httpResponse = ServiceUtil.checkMergeAdd(upPackageFilePath, upg.getPgCode());
            String code = httpResponse.getCode();
            if (!"200".equals(code)) {
                return helper.failed("新增服务检测异常" + httpResponse.getData());
            }
        }


        // The connection is opened only to prove that the common database is reachable and is
        // closed at once; a null connection or an exception fails the pre-check.
        try {
            uplogger.info("开始检查公共库数据库是否正常", true);
            UpDBUtils upDBUtils = new UpDBUtils();
            Connection collection = upDBUtils.getCommondbConnection();
            if (collection == null) {
                return helper.failed("公共库连接失败！请检查weaver.properties中的数据库配置是否正确！");
            }
            collection.close();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return helper.failed("公共库连接失败！" + e.getMessage());
        }

        // The cross check runs unless DONT_CHECK_VERSION_SNAPSHOT is 1; its result becomes
        // resJson, which the file-list branch below reuses when it has to report a failure.
        if (!UpSettingEnum.DONT_CHECK_VERSION_SNAPSHOT.encryptEquals("1")) { //判断开关是否打开，打开了就跳过交叉校验
            try {
                uplogger.info("开始【交叉校验】", true);
                resJson = crossCheck(taskId);
                if (resJson.getIntValue("status") == 0) {
                    uplogger.info("【交叉校验】不通过！检查结果数据：" + resJson.toJSONString(), true);
                    return resJson;
                } else {
                    uplogger.info("【交叉校验】通过！", true);
                }
            } catch (Exception e) {
                logger.error("【交叉校验】出现异常！", e);
                e.printStackTrace();
                return helper.failed("交叉校验服务信息出现异常！" + e);
            }
        } else {
            uplogger.info("本次【交叉校验】已使用快速秘钥跳过检查！", true);
        }

        if (!UpSettingEnum.DONT_CHECK_FILELIST.encryptEquals("1")) { //判断开关是否打开，打开了就跳过文件列表检查
            try {
                uplogger.info("开始【文件列表检查】", true);


                // For an exempt package the method returns success here, before
                // UpFileListCheckUtil runs, so the final completion log line is not written.
                if (upTask.isNotNeedCheck()) {// 符合免校验条件时不做文件列表检查
                    String msg = "当前补丁包" + upg.getPgFileName() + "符合免校验【文件列表检查】条件，不做校验";
                    uplogger.info(msg, true);
                    return helper.successed(msg);
                }

                JSONObject checkFileListRes = UpFileListCheckUtil.check(taskId);
                if (checkFileListRes.getIntValue("status") == 0) {
                    // On failure the message is wrapped in bold markup and written into resJson,
                    // which is either the passed cross-check result or, when that check was
                    // switched off, the empty object made at the start; crossCheckInfo is copied
                    // only when the file-list result carries one.
                    resJson.put("status", 0);
                    StringBuilder sb = new StringBuilder();

                    sb.append("<b>" + checkFileListRes.getString("message") + "</b><br/>");

                    resJson.put("message", sb.toString());
                    resJson.put("anchorTile", "文件列表检查不通过");

                    if (checkFileListRes.get("crossCheckInfo") != null) {
                        uplogger.info("【文件列表检查】不通过！检查出的结果数据为：" + checkFileListRes.toJSONString(), true);
                        resJson.put("crossCheckInfo", checkFileListRes.get("crossCheckInfo"));
                    }
                    return resJson;
                } else {
                    uplogger.info("【文件列表检查】通过", true);
                }
            } catch (Exception e) {
                logger.error("文件列表检查出现异常！", e);
                e.printStackTrace();
                return helper.failed("文件列表检查出现异常！" + e);
            }
        } else {
            uplogger.info("本次升级已使用快速秘钥跳过【文件列表检查】", true);
        }

        uplogger.info("已完成前置校验", true);
        return helper.successed("前置校验通过！");
    }

    /**
     * Decides whether this package code is exempt from the file-list, cross and file-change
     * checks. Among stored tasks for the code it takes the first whose status reached at least
     * TRANSFER_PACKAGE, and with none the answer is false. Otherwise the answer is true when
     * queryAfterId returns nothing for that id, or when every returned task has empty pgCodes or
     * exactly this code. Example: later tasks with codes P and empty keep P exempt, while one with
     * Q or P,Q ends it. Any exception yields false.
     */
    private boolean isNotNeedCheck(String pgcode) {
        boolean isNotNeedCheck = false;
        try {
            String id = "";
            UpTaskMapper mtm = new UpTaskMapper();
            List<UpTaskDo> list = mtm.queryByPgcodeInEm(pgcode);
            for (UpTaskDo utd : list) {
                if (Status.keyOf(utd.getStatus()).getValue() >= Status.TRANSFER_PACKAGE.getValue()) {
                    id = utd.getId();
                    break;
                }
            }
            if (!Util.isBlank(id)) {
                List<UpTaskDo> listAfterId = mtm.queryAfterId(id);
                if (Util.isEmpty(listAfterId)) {
                    isNotNeedCheck = true;
                } else {
                    for (UpTaskDo utd : listAfterId) {
                        if (!Util.isEmpty(utd.getPgCodes())
                                && !pgcode.equals(utd.getPgCodes())) {
                            return false;
                        }
                    }
                    isNotNeedCheck = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isNotNeedCheck;
    }

    /**
     * Compares the service versions listed in the package with a fresh snapshot of the current
     * environment. It runs only when a .txt file exists under public/other/versionJson in a
     * directory named ecology_ plus the package code, and succeeds when there is none. A failed
     * export, an empty side, a failed comparison or an exception each set status 0. An exempt
     * package gets a second pass: without mergeInfo.json the failure is waived to success, and
     * with one the supplementary services are merged into both lists and
     * secondCheckUpgradeInstitutions decides.
     */
    @SuppressWarnings("static-access")
    public JSONObject crossCheck(String taskId) {
        JSONObject resJson = helper.successed("默认成功状态");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        VersionInfoComparator vic = new VersionInfoComparator();
        JSONObject getVersionJsonRes = null;
        List<String> upgVersionJsonList = null;

        UpPackageFile upg = new ArrayList<>(upTask.getUpgradePackages()).get(0);

        try {
            upgVersionJsonList = UpFileUtil.getAllFilePath(GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode() + File.separator + "public" + File.separator + "other" + File.separator + "versionJson", ".txt");
            // 补丁包中存在版本文件时才做交叉校验
            if (!Util.isEmpty(upgVersionJsonList)) {
                // On status 1 the fullpath key of the export result names the file parsed for the
                // current side, while the package side uses the first .txt file found.
                getVersionJsonRes = new VersionExprotUtil().exprotSysVersionSnapWithCF(null, false);
                if (getVersionJsonRes.getIntValue("status") == 1) { // 状态为成功，解析版本文件进行交叉校验
                    List<ServiceInfoVO> upgServiceInfoVOList = vic.readServiceInfos(upgVersionJsonList.get(0));
                    List<ServiceInfoVO> curServiceInfoVOList = vic.readServiceInfos(getVersionJsonRes.getString("fullpath")); //当前环境的fullpath
                    // If either side parses to no services, the check fails and the message
                    // reports both counts, with 0 for an empty side: 12 current services and none
                    // in the package reports 12 and 0.
                    if (Util.isEmpty(upgServiceInfoVOList) || Util.isEmpty(curServiceInfoVOList)) {
                        resJson.put("status", 0);
                        resJson.put("message", "交叉校验获取服务数据异常！当前环境服务数：" + ((Util.isEmpty(curServiceInfoVOList) ? "0" : curServiceInfoVOList.size()) + ",升级包中的服务数：" + (Util.isEmpty(upgServiceInfoVOList) ? "0" : upgServiceInfoVOList.size())));
                    } else {
                        // On a failed comparison the comparator's message is embedded in styled
                        // HTML followed by two fixed remedies, and crossCheckInfo is passed
                        // through when present.
                        JSONObject compareRes = VersionInfoComparator.compareVersion(upgServiceInfoVOList, curServiceInfoVOList);
                        if (compareRes.getIntValue("status") == 0) {
                            resJson.put("status", 0);
                            String customMsg = "<svg viewBox='0 0 1024 1024' focusable='false' data-icon='close-circle' width='1.2em' height='1.2em' fill='currentColor' aria-hidden='true' style='font-size:12px;position:relative;right:2px;top:2px;'><path d='M512 938.666667c-235.264 0-426.666667-191.402667-426.666667-426.666667s191.402667-426.666667 426.666667-426.666667 426.666667 191.402667 426.666667 426.666667-191.402667 426.666667-426.666667 426.666667M512 0a512 512 0 1 0 0 1024A512 512 0 0 0 512 0' fill='#ff6600' p-id='4539'></path><path d='M487.509333 634.197333h48.981334a23.296 23.296 0 0 0 23.296-22.016l20.650666-372.309333a23.296 23.296 0 0 0-23.210666-24.576H466.773333a23.296 23.296 0 0 0-23.210666 24.576l20.650666 372.309333a23.296 23.296 0 0 0 23.296 22.016M512 669.013333a69.802667 69.802667 0 1 0 0 139.605334 69.802667 69.802667 0 0 0 0-139.52' fill='#ff6600' p-id='4540'></path></svg><font style='color:#ff6600;font-weight:bold;'>" + compareRes.getString("message") + "解决方案如下：</font><br/><font style='color:#ff6600;'>1. 取消升级，直接点击[取消升级]按钮</font><br/><font style='color:#ff6600;'>2. 重新导出版本文件，并申请正确的升级包进行升级</font>";
                            resJson.put("message", customMsg);
                            resJson.put("useCustomStylesMsg", 1);
                            resJson.put("specialCommonTip", " ");
                            if (compareRes.get("crossCheckInfo") != null) {
                                resJson.put("crossCheckInfo", compareRes.get("crossCheckInfo"));
                            }
                        }
                    }

                } else {
                    resJson.put("status", 0);
                    resJson.put("message", "获取当前环境服务版本文件异常！" + getVersionJsonRes.getString("message"));
                }
            } else {
                uplogger.info("当前补丁包中没有发现版本文件，本次升级不做交叉校验");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("交叉校验出现异常！", e);
            resJson.put("status", 0);
            resJson.put("message", "交叉校验出现异常!" + e);
        }

        try {
            // The second pass applies only to a failed first pass on an exempt package; a passing
            // result or a non-exempt task falls through to the final return.
            if (resJson.getIntValue("status") == 0) {
                if (upTask.isNotNeedCheck()) {
                    uplogger.info("【交叉校验】不通过！检查结果数据：" + resJson.toJSONString(), true);
                    String mergeInfoFile = GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode() + File.separator + "public" + File.separator + "install" + File.separator + "mergeInfo.json";
                    // The mergeInfo path uses the same ecology_ directory as the version files
                    // above.
                    if (!new File(mergeInfoFile).exists()) {
                        uplogger.info("当前补丁包" + upg.getPgFileName() + "没有补充安装服务，并符合免校验【交叉校验】条件，不做校验");
                        return helper.successed("当前补丁包" + upg.getPgFileName() + "没有补充安装服务，并符合免校验【交叉校验】条件，不做校验");
                    } else {
                        JSONObject secondCheckJSON;
                        uplogger.info("【交叉校验】检测到有补充安装服务，做二次校验", true);
                        // For the package list every extra service is appended to the include list
                        // of the entry with the matching service name. For the environment list a
                        // copy of the include list is extended only with names it lacks and then
                        // set back. Example: current includes a and b, extras b and c, giving a, b
                        // and c.
                        Map<String, List<ServiceInfoVO>> extraIncludeServiceMap = getMergeInfoJsonData(mergeInfoFile);
                        List<ServiceInfoVO> upgServiceInfoVOList = new ArrayList<>(vic.readServiceInfos(upgVersionJsonList.get(0)));
                        List<ServiceInfoVO> curServiceInfoVOList = vic.readServiceInfos(getVersionJsonRes.getString("fullpath")); //当前环境的fullpath
                        if (extraIncludeServiceMap != null && extraIncludeServiceMap.size() > 0) {
                            for (String extraMergeServiceName : extraIncludeServiceMap.keySet()) {
                                ServiceInfoVO upgServiceInfo = upgServiceInfoVOList.stream().filter(vo -> extraMergeServiceName.equals(vo.getServiceName())).findFirst().orElse(null);
                                if (upgServiceInfo != null) {
                                    upgServiceInfo.getIncludeService().addAll(extraIncludeServiceMap.get(extraMergeServiceName));
                                }
                                ServiceInfoVO curServiceInfo = curServiceInfoVOList.stream().filter(vo -> extraMergeServiceName.equals(vo.getServiceName())).findFirst().orElse(null);
                                if (curServiceInfo != null) {
                                    List<ServiceInfoVO> curList = new ArrayList<>(curServiceInfo.getIncludeService());
                                    List<ServiceInfoVO> extraList = extraIncludeServiceMap.get(extraMergeServiceName);
                                    for (ServiceInfoVO vo : extraList) {
                                        boolean exists = false;
                                        for (ServiceInfoVO existingVO : curList) {
                                            if (existingVO.getServiceName().equals(vo.getServiceName())) {
                                                exists = true;
                                                break;
                                            }
                                        }
                                        if (!exists) {
                                            curList.add(vo);
                                        }
                                    }
                                    curServiceInfo.setIncludeService(curList);
                                }
                            }
                        }
                        // The second check's result is returned whether it passes or fails, and a
                        // failure gets the same styled message and flags as the first pass. Any
                        // exception in this block is printed and the first-pass result is
                        // returned.
                        secondCheckJSON = VersionInfoComparator.secondCheckUpgradeInstitutions(upgServiceInfoVOList, curServiceInfoVOList);
                        if (secondCheckJSON.getIntValue("status") == 0) {
                            String customMsg = "<svg viewBox='0 0 1024 1024' focusable='false' data-icon='close-circle' width='1.2em' height='1.2em' fill='currentColor' aria-hidden='true' style='font-size:12px;position:relative;right:2px;top:2px;'><path d='M512 938.666667c-235.264 0-426.666667-191.402667-426.666667-426.666667s191.402667-426.666667 426.666667-426.666667 426.666667 191.402667 426.666667 426.666667-191.402667 426.666667-426.666667 426.666667M512 0a512 512 0 1 0 0 1024A512 512 0 0 0 512 0' fill='#ff6600' p-id='4539'></path><path d='M487.509333 634.197333h48.981334a23.296 23.296 0 0 0 23.296-22.016l20.650666-372.309333a23.296 23.296 0 0 0-23.210666-24.576H466.773333a23.296 23.296 0 0 0-23.210666 24.576l20.650666 372.309333a23.296 23.296 0 0 0 23.296 22.016M512 669.013333a69.802667 69.802667 0 1 0 0 139.605334 69.802667 69.802667 0 0 0 0-139.52' fill='#ff6600' p-id='4540'></path></svg><font style='color:#ff6600;font-weight:bold;'>" + secondCheckJSON.getString("message") + "解决方案如下：</font><br/><font style='color:#ff6600;'>1. 取消升级，直接点击[取消升级]按钮</font><br/><font style='color:#ff6600;'>2. 重新导出版本文件，并申请正确的升级包进行升级</font>";
                            secondCheckJSON.put("message", customMsg);
                            secondCheckJSON.put("useCustomStylesMsg", 1);
                            secondCheckJSON.put("specialCommonTip", " ");
                        }
                        return secondCheckJSON;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resJson;
    }

    /**
     * Turns one checked process into the row shown for server selection by copying identity,
     * version labels and check results. Only the first package's file name is listed.
     * serverUpgraded is 1 only when repeated upgrade is off and the repository reports every
     * package code of the process as already upgraded on that server.
     */
    @SuppressWarnings("static-access")
    public SelectServerVO transferSelectServerVo(UpProcess upProcess) {
        String dontShowFileChange = UpSettingEnum.DONT_SHOW_FILECHANGE.getPropVal("1");

        SelectServerVO vo = new SelectServerVO();
        UpProcessRepository upProcessRepository = new UpProcessRepositoryImpl();
        UpServerInfo upServerInfo = upProcess.getUpServerInfo();
        SelectServerVO.UpMachineInfoVO machineInfo = new SelectServerVO.UpMachineInfoVO();
        UpTask upTask = taskManager.getUpTaskByTaskId(upProcess.getTaskId());

        Set<String> pgFileNames = new HashSet<>();
        Set<String> pgCodes = upProcess.getPgCodes();
        boolean serverUpgraded = upTask.isOpenRepeatedUpgrade() ? false : upProcessRepository.judgeAllPackageIsUpgraded(upServerInfo.getServerId(), pgCodes);

        pgFileNames.add(upTask.getUpgradePackages().get(0).getPgFileName());

        machineInfo.setIp(upServerInfo.getMachineInfo().getIp());
        vo.setMachineInfo(machineInfo);
        vo.setServerId(upServerInfo.getServerId());
        vo.setPgFileNames(String.join(",", pgFileNames));
        vo.setShowName(upServerInfo.getShowName());
        vo.setServerPort(upServerInfo.getServerPort());
        vo.setServerName(upServerInfo.getServerName());
        //服务是否已经升级完成
        vo.setServerUpgraded(serverUpgraded ? 1 : 0);
        vo.setNowMaxUpLable(upProcess.getNowMaxUpLable());
        vo.setNowSysVer(upProcess.getNowSysVer());
        vo.setUpLables(upProcess.getUpLables());

        // Availability starts at 1, rises to 2 when file changes are shown (DONT_SHOW_FILECHANGE
        // not 1) and the file-change status is not 1, and drops to 0 when the connection or
        // database status is not 1. The 0 test comes last so it overrides a warning: file-change 0
        // with database 0 gives 0, file-change 0 with both others at 1 gives 2.
        int serverAvailable = 1;
        // status: 0 -- 异常 1 -- 正常 2 -- 警告

        if (!dontShowFileChange.equals("1") && upProcess.getCheckFileChangeStatus() != 1) {
            serverAvailable = 2;
        }
        if (upProcess.getConnectAvailable() != 1 || upProcess.getDbAvailable() != 1) {
            serverAvailable = 0;
        }
        vo.setServerAvailable(serverAvailable);
        //构建serverAvailableMsg
        if (dontShowFileChange.equals("1")) {
            // The availability message joins the connection and database messages with a slash,
            // and adds the file-change message only when file changes are shown.
            vo.setServerAvailableMsg(upProcess.getConnectAvailableMsg() + " / " + upProcess.getDbAvailableMsg());
        } else {
            vo.setServerAvailableMsg(upProcess.getConnectAvailableMsg() + " / " + upProcess.getDbAvailableMsg() + " / " + upProcess.getCheckFileChangeStatusMsg());
        }

        // 服务版本列表
        vo.setVersionStatusDetail(upProcess.getUpServerVersionList());
        vo.setVersionStatusDetailColoums(SelectServerVerVO.getColoums());

        vo.setVersionStatus(upProcess.getVersionStatus());

        // A failed version check explains itself. With no version list it uses versionStatusMsg,
        // or a default text when that is blank, as after an exception in checkOneServer, which
        // sets no message. With a list present a generic failure text is used.
        if (upProcess.getVersionStatus() == 0) {
            if (Util.isEmpty(upProcess.getUpServerVersionList())) {
                String msg = upProcess.getVersionStatusMsg();
                vo.setSkipVersionInfo(Util.isBlank(msg) ? "版本检查不通过,获取服务版本信息失败！" : msg);
            } else {
                vo.setSkipVersionInfo("版本检查不通过");
            }
        } else {
            vo.setSkipVersionInfo("版本检查正常");
        }
        return vo;
    }

    /**
     * Runs the checks for one node and stores every result on the process: robot-module
     * connection, file changes since the last recorded change time, database and, for weaver-im,
     * mongodb reachability, environment version labels, and package version status. The
     * file-change, database and version checks catch their own errors and record a failed status,
     * so a node that fails one of them still gets a complete row. dbCheckCache and
     * versionCheckUtil are shared by all pool threads of one getAllUpProcess call.
     */
    @SuppressWarnings("static-access")
    public void checkOneServer(UpProcess upProcess, Set<String> dbCheckCache,
                               VersionCheckUtil versionCheckUtil) throws Exception {
        UpProcessRepository upProcessRepository = new UpProcessRepositoryImpl();
        UpTask upTask = taskManager.getUpTaskByTaskId(upProcess.getTaskId());
        FileMonitorService fms = new FileMonitorService();
        JSONObject skipversionJson;
        JSONObject connectAvailableJson;
        UpServerInfo upServerInfo = upProcess.getUpServerInfo();
        VersionOverview vov = VersionOverview.getInstance();
        UpDBUtils dbUtils;
        UpCheckServerUtil checkServerUtil = new UpCheckServerUtil();

        Set<String> pgCodes = upProcess.getPgCodes();
        String serverId = upServerInfo.getServerId();
        String serverName = upServerInfo.getServerName();

        uplogger.info(serverName + " 检查服务可用性", true);

        uplogger.info(serverName + " 检查robot升级模块是否能正常通信", true);
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", upProcess.getTaskId());
        params.put("serverId", serverId);
        // The probe targets the e-monitor-robot-upgrade module with task and server ids. On status
        // 1 the returned uploadDirPath is stored on the task's process for this server id; in
        // getAllUpProcess that is the process being checked, put into the map just before this
        // call.
        connectAvailableJson = checkServerUtil.checkOneServerConnect(serverId, "e-monitor-robot-upgrade", params);
        if (connectAvailableJson.getIntValue("status") == 1) {
            String uploadDirPath = Util.null2String(connectAvailableJson.getString("uploadDirPath"));
            upTask.getUpProcessById(serverId).setUploadDirPath(uploadDirPath);
        }

        // Status and message are copied as received, so any status other than 1 later blocks
        // selection in selectServers and makes the row unavailable.
        upProcess.setConnectAvailable(connectAvailableJson.getIntValue("status"));
        upProcess.setConnectAvailableMsg(connectAvailableJson.getString("message"));

        uplogger.info(serverName + " 检查文件MD5是否变动过", true);
        try {
            if (!UpSettingEnum.DONT_CHECK_FILECHANGE.encryptEquals("1")) {
                UpPackageFile upg = new ArrayList<>(upTask.getUpgradePackages()).get(0);

                // Special servers and exempt packages pass without asking the file monitor;
                // otherwise changes are collected since the task repository's last change time,
                // falling back to the current time when none is stored.
                if (upServerInfo.isSpecial()) {
                    upProcess.setCheckFileChangeStatus(1);
                    upProcess.setCheckFileChangeStatusMsg("专项服务，无需检测文件变动");
                } else if (upTask.isNotNeedCheck()) {
                    upProcess.setCheckFileChangeStatus(1);
                    upProcess.setCheckFileChangeStatusMsg("当前补丁包符合免校验【文件变动检查】条件，不做校验");
                } else {
                    UpTaskRepository upTaskRepository = new UpTaskRepositoryImpl();
                    String lastUpdateTime = Util.null2String(upTaskRepository.getLastUpdateTime4FileChange(),
                            TimeUtil.getCurrentTimeString()); //当前补丁包对应最新一次变动的时间

                    Map<String, Object> map = fms.getFileChangeMessage(serverId, lastUpdateTime);

                    List<String> insertFileList = new ArrayList();
                    List<String> updateFileList = new ArrayList();
                    List<String> deleteFileList = new ArrayList();
                    int fileChangeCount = 0;
                    boolean hasChangeFile = false;
                    String msg = Util.null2String(map.get("msg"));

                    JSONObject detailJson = new JSONObject();

                    // A false status throws, and a missing one fails the cast to boolean; both
                    // land in the catch below, which records status 0 with the exception text.
                    if ((boolean) map.get("status")) {
                        // A list is read only when its string form is non-empty, and counted only
                        // when it has entries. Example: 2 inserted, 3 updated and no deleted files
                        // give count 5, status 0, a detail with two keys and a FILE_CHANGE report
                        // whose title states 5.
                        if (Util.null2String(map.get("insertFileList")).length() > 0) {
                            insertFileList = (List) map.get("insertFileList");
                            if (!Util.isEmpty(insertFileList)) {
                                hasChangeFile = true;
                                fileChangeCount += insertFileList.size();
                                msg = msg + " 新增文件列表:" + insertFileList;
                                detailJson.put("insertFileList", insertFileList);
                            }
                        }

                        if (Util.null2String(map.get("updateFileList")).length() > 0) {
                            updateFileList = (List) map.get("updateFileList");
                            if (!Util.isEmpty(updateFileList)) {
                                hasChangeFile = true;
                                fileChangeCount += updateFileList.size();
                                msg = msg + " 被修改的文件列表:" + updateFileList;
                                detailJson.put("updateFileList", updateFileList);
                            }
                        }

                        if (Util.null2String(map.get("deleteFileList")).length() > 0) {
                            deleteFileList = (List) map.get("deleteFileList");
                            if (!Util.isEmpty(deleteFileList)) {
                                hasChangeFile = true;
                                fileChangeCount += deleteFileList.size();
                                msg = msg + " 被删除的文件列表:" + deleteFileList;
                                detailJson.put("deleteFileList", deleteFileList);
                            }
                        }

                    } else {
                        throw new Exception(Util.null2String(map.get("msg")));
                    }
                    upProcess.setCheckFileChangeStatus(hasChangeFile ? 0 : 1);
                    upProcess.setCheckFileChangeStatusMsg(msg);
                    upProcess.setCheckFileChangeCount(fileChangeCount);

                    // The report is saved only when some list had entries, tagged with server,
                    // task and machine ip, with the lists as JSON detail.
                    if (detailJson.size() > 0) {//存入升级报告
                        UpgradeReport upReport = new UpgradeReport();
                        upReport.setServerId(serverId);
                        upReport.setServerName(serverName);
                        upReport.setTaskId(upTask.getTaskId());
                        upReport.setReportType(UpgradeReport.ReportEnum.FILE_CHANGE);
                        upReport.setDetail(detailJson.toJSONString());
                        upReport.setIp(upServerInfo.getMachineInfo().getIp());

                        StringBuilder sb = new StringBuilder("【文件变动检查】不通过，共检测到" + fileChangeCount + "个文件发生过变动！");
                        upReport.setTitle(sb.toString());

                        UpgradeReportMapper upgradeReportMapper = new UpgradeReportMapper();
                        upgradeReportMapper.saveOrUpgrade2Em(upReport);
                    }
                }

            } else {
                upProcess.setCheckFileChangeStatus(1);
                upProcess.setCheckFileChangeStatusMsg("文件变动开关未开启，不做强制校验");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            // An error marks the check failed without setting a count, so selectServers adds
            // whatever count the process already holds, and the row shows a warning when file
            // changes are shown.
            upProcess.setCheckFileChangeStatus(0);
            upProcess.setCheckFileChangeStatusMsg("检查文件列表变动出现异常：" + e);
        }

        uplogger.info(serverName + " 检查数据库是否正常", true);
        try {
            // No main database, or a weaver-im node without a data id, needs no database check and
            // passes.
            if (Util.isBlank(upServerInfo.getMainDb())) {
                upProcess.setDbAvailable(1);
                upProcess.setDbAvailableMsg("无需检测数据库");
            } else if ("weaver-im".equals(upServerInfo.getServerName()) && Util.isBlank(upServerInfo.getDataId())) {
                upProcess.setDbAvailable(1);
                upProcess.setDbAvailableMsg("无需检测数据库（未指定）");
            } else {
                dbUtils = new UpDBUtils();
                // The cache key is server name plus main database, so once one node of a service
                // connects, later nodes with the same pair pass without a new connection. A failed
                // connection is not cached, so each such node tries again.
                if (dbCheckCache.contains(serverName + "_" + upServerInfo.getMainDb())) {
                    upProcess.setDbAvailable(1);
                    upProcess.setDbAvailableMsg("连接E10数据库连接正常（集群）");
                } else {
                    // try-with-resources closes the connection; a null connection or an exception
                    // marks the database failed.
                    try (Connection collection = dbUtils.getConnection(serverId)) {
                        if (collection != null) { // 机器或库都为空，都是不会连接成功的
                            upProcess.setDbAvailable(1);
                            upProcess.setDbAvailableMsg("连接E10数据库正常");
                            dbCheckCache.add(serverName + "_" + upServerInfo.getMainDb());
                        } else {
                            upProcess.setDbAvailable(0);
                            upProcess.setDbAvailableMsg("连接E10数据库失败");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        upProcess.setDbAvailable(0);
                        upProcess.setDbAvailableMsg("连接E10数据库失败：" + e.getMessage());
                    }
                }

                // For a failed weaver-im connection, compareImDbMsg replaces the message with its
                // own finding when it returns status 0; errors from it are only logged.
                if (upProcess.getDbAvailable() == 0 && "weaver-im".equals(upServerInfo.getServerName())) {
                    try {
                        JSONObject compareResJson = checkServerUtil.compareImDbMsg(upServerInfo);
                        if (compareResJson.getIntValue("status") == 0) {
                            upProcess.setDbAvailableMsg(compareResJson.getString("message"));
                        }
                    } catch (Exception e) {
                        uplogger.info("检查im数据库配置信息中的ip/port是否一致时出现异常！" + e.getMessage());
                        e.printStackTrace();
                    }
                }

                //判断是否能连接mongodb
                if ("weaver-im".equals(upServerInfo.getServerName()) && upProcess.getDbAvailable() == 1
                        && !UpSettingEnum.DONT_EXECUTE_MONGODB.encryptEquals("1")) {

                    // mongodb is tested only for weaver-im with a working database and
                    // DONT_EXECUTE_MONGODB not 1, and TEST_MONGO_CONNECTION_IN_LOCAL picks the
                    // local test or the one through the jar. A configuration with usesql set to 1
                    // skips the test and passes.
                    boolean testMongoConnectionInLocal = UpSettingEnum.TEST_MONGO_CONNECTION_IN_LOCAL.encryptEquals("1");

                    try {
                        Map<String, String> connectionInfo = dbUtils.getMongoDbConfig(serverId, testMongoConnectionInLocal);
                        if (Util.null2String(connectionInfo.get("usesql")).equals("1")) {
                            upProcess.setDbAvailable(1);
                            upProcess.setDbAvailableMsg(upProcess.getDbAvailableMsg() + "，已指定不使用mongodb！");
                        } else {
                            if (testMongoConnectionInLocal) {
                                dbUtils.testMongoConnectionInLocal(connectionInfo);//调用本地
                            } else {
                                dbUtils.testMongoConnection(connectionInfo);//调用im的jar包
                            }
                            upProcess.setDbAvailable(1);
                            upProcess.setDbAvailableMsg(upProcess.getDbAvailableMsg() + "，mongodb连接正常！");
                            uplogger.info("【数据库连接】使用" + (testMongoConnectionInLocal ? "本地" : "jar包") + "连接mongodb正常！");
                        }
                    } catch (Exception e) {
                        // The failure message states which of the two tests failed. If a server
                        // named mongodb is registered and its status is not 6, the message is
                        // replaced with a hint to check that service; either way the database
                        // status becomes 0.
                        String dbAvailableMsg = upProcess.getDbAvailableMsg() + "，" + (testMongoConnectionInLocal ? "本地" : "jar包") + "连接mongodb失败：" + e.getMessage() + "【如有疑问，咨询技术支持-李明】";
                        e.printStackTrace();
                        logger.error("", e);
                        try {
                            List<UpServerInfo> serverInfos = usim.getServerInfosByServerName("mongodb");
                            if (!Util.isEmpty(serverInfos)) {
                                UpServerInfo serverInfo = serverInfos.get(0);
                                int serverStatus = usim.getServerStatus(serverInfo.getServerId());
                                if (6 != serverStatus) { //6是running状态
                                    dbAvailableMsg = upProcess.getDbAvailableMsg() + "，连接mongodb失败，请检查mongodb服务是否启动！异常信息：" + e.getMessage();
                                }
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            logger.error("", e1);
                        }
                        upProcess.setDbAvailable(0);
                        upProcess.setDbAvailableMsg(dbAvailableMsg);
                    }
                }
            }

        } catch (Exception e) {
            // Any other error in the database block marks it failed, with the exception text.
            upProcess.setDbAvailable(0);
            upProcess.setDbAvailableMsg("数据库连接失败" + e.getMessage());
            e.printStackTrace();
            logger.error("", e);
        }

        // Both labels come from the VersionOverview singleton's environment info, so every process
        // gets the same values.
        upProcess.setNowMaxUpLable(vov.getEnvInfo().getMaxLabel()); // 服务最新的version
        upProcess.setNowSysVer(vov.getEnvInfo().getSysVersion()); // 服务最新的系统版本

        uplogger.info(serverName + " 检查服务跳包信息", true);
        // 获取服务版本信息
        skipversionJson = null;
        try {
            // Status 1 copies versionStatus and the data list; any other status records 0 with the
            // message; an exception records 0 with neither a message nor a list.
            skipversionJson = versionCheckUtil.checkServerVersionInfo(serverId, upProcess.getTaskId());
            if (skipversionJson.getIntValue("status") == 1) {
                upProcess.setVersionStatus(skipversionJson.getIntValue("versionStatus"));
                @SuppressWarnings("unchecked")
                List<SelectServerVerVO> selectServerVerVOListJson = (List<SelectServerVerVO>) skipversionJson.get("data");
                upProcess.setUpServerVersionList(selectServerVerVOListJson);
            } else {
                upProcess.setVersionStatus(0);
                upProcess.setVersionStatusMsg(skipversionJson.getString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            upProcess.setVersionStatus(0);
        }
    }

    @SuppressWarnings({"unused", "static-access"})
    private JSONObject restartServer4SelectServers(HttpServletRequest request) {
        return helper.failed("重启服务功能已停用");
    }

    /**
     * Rebuilds the task's processes from the first package's server directories: it clears the
     * process map, maps directories to server names, then creates and checks one process per
     * registered node on a pool of ten threads. The public directory is dropped, build maps to
     * e10-front when such a server is registered, and other directories go through
     * helper.findServerNameWithServerDir. An unresolved directory or unknown server throws unless
     * AUTO_IGNORE_ERRORSERVER is 1. Example: public, build and x, with x resolving to two names,
     * gives three server names sharing the package code.
     */
    @SuppressWarnings("static-access")
    public List<UpProcess> getAllUpProcess(UpTask upTask) throws Exception {
        ServerInfoExtraMapper serverInfoExtraMapper = new ServerInfoExtraMapper();
        Map<String, Set<String>> serverDirMap = new HashMap<>();
        Map<String, Set<String>> serverNamesMap = new HashMap<>();
        // The database cache is a concurrent set because pool threads read and add to it at the
        // same time, and the process list is a CopyOnWriteArrayList for the same reason.
        Set<String> dbCheckCache = ConcurrentHashMap.newKeySet();
        List<UpProcess> upProcesses = new CopyOnWriteArrayList<>(); // 线程安全的集合
        List<Future<?>> futures = new ArrayList<>(); // 用于存储任务结果

        String taskId = upTask.getTaskId();
        // Clearing first means no process from an earlier call for this task survives the rebuild.
        upTask.getUpProcessMap().clear(); // 清空升级进程map

        // 获取升级包中的服务
        UpPackageFile upg = upTask.getUpgradePackages().get(0);
        // Each directory gets a new set holding only this package's code.
        Set<String> dirNames = new HashSet<>(upg.getServerDirNames()); // 该升级包包含的服务目录

        for (String dirName : dirNames) {
            if (serverDirMap.containsKey(dirName)) {
                Set<String> set_t = new HashSet<>(serverDirMap.get(dirName));
                set_t.add(upg.getPgCode());
                serverDirMap.put(dirName, set_t);
            } else {
                serverDirMap.put(dirName, new HashSet<>(Arrays.asList(upg.getPgCode())));
            }
        }
        for (Iterator<String> iterator = serverDirMap.keySet().iterator(); iterator.hasNext(); ) {
            String serverDir = iterator.next();
            uplogger.info("解析升级包中文件夹：" + serverDir, true);
            Set<String> pgCodes = serverDirMap.get(serverDir);
            if (serverDir.equalsIgnoreCase("public")) {
                iterator.remove();
            } else if (serverDir.equalsIgnoreCase("build")) {
                // The build directory needs at least one registered e10-front server; otherwise it
                // is a resolution failure like any unknown directory.
                if (upServerInfoManager.getServerInfosByServerName("e10-front").size() > 0) {
                    serverNamesMap.put("e10-front", pgCodes);
                } else {
                    uplogger.info("根据升级包中文件夹：" + serverDir + "解析服务失败！");
                    if (!UpSettingEnum.AUTO_IGNORE_ERRORSERVER.encryptEquals("1")) {// 未指定自动忽略异常服务的话，单独抛异常
                        throw new Exception("根据升级包中文件夹：" + serverDir + "解析服务失败！");
                    }
                }
            } else {
                Set<String> serverNames = helper.findServerNameWithServerDir(serverDir);
                if (!Util.isEmpty(serverNames)) {
                    for (String serverName : serverNames) {
                        serverNamesMap.put(serverName, pgCodes);
                    }
                } else {// 未找到服务的话，判断是否需要忽略
                    uplogger.info("根据升级包中文件夹：" + serverDir + "解析服务失败！");
                    if (!UpSettingEnum.AUTO_IGNORE_ERRORSERVER.encryptEquals("1")) {// 未指定自动忽略异常服务的话，单独抛异常
                        throw new Exception("根据升级包中文件夹：" + serverDir + "解析服务失败！");
                    }
                }
            }
        }

        // SDK升级包未解析出任何服务时直接返回空列表
        if (serverNamesMap.size() == 0 && upg.getPgType() == PackageTypeEnum.SDK_UP) {
            // An SDK_UP package that resolves to no server returns the empty list before any pool
            // is created; for other package types an empty name map still goes through the pool
            // and also yields an empty list.
            return upProcesses;
        }

        VersionCheckUtil versionCheckUtil = new VersionCheckUtil();
        ExecutorService executor = Executors.newFixedThreadPool(10);

        for (String serverName : serverNamesMap.keySet()) {
            // One task per server name. A name with no registered server gets an extra record
            // inserted through helper and is looked up again, and if there is still none the task
            // throws. Every node of the name gets its own process, starting as NOT_UPGRADE, with
            // the task's labels joined by commas.
            Callable<Void> task = () -> {
                uplogger.info(">>>>给服务" + serverName + "创建升级进程", true);
                List<UpServerInfo> upServerInfos = usim.getServerInfosByServerName(serverName);
                if (Util.isEmpty(upServerInfos)) {
                    helper.insertExtraServerInfo(serverName);
                    upServerInfos = usim.getServerInfosByServerName(serverName);
                }
                // 判断升级服务是否能被检测
                if (Util.isEmpty(upServerInfos)) {
                    throw new Exception("解析服务失败，无法识别服务：" + serverName);
                }

                for (UpServerInfo usi : upServerInfos) {
                    UpProcess upProcess = new UpProcess(taskId, usi.getServerId());
                    upProcess.setPgCodes(serverNamesMap.get(serverName));
                    upProcess.setTaskId(taskId);
                    upProcess.setUpLables(Util.join(upTask.getUpLables().iterator(), ','));
                    upProcess.setProcessStatus(UpProcess.ProcessStatusEnum.NOT_UPGRADE); // 初始为不需要升级
                    // The process goes into the map, under a lock on the map, before
                    // checkOneServer runs, because the connection check looks it up there by
                    // server id to store its upload directory.
                    synchronized (upTask.getUpProcessMap()) {
                        upTask.getUpProcessMap().put(usi.getServerId(), upProcess);
                    }
                    checkOneServer(upProcess, dbCheckCache, versionCheckUtil);
                    synchronized (upProcesses) {
                        upProcesses.add(upProcess);  // 使用同步块
                    }
                }
                return null;
            };

            Future<?> future = executor.submit(task); // 提交任务到线程池
            futures.add(future);
        }

        // Futures are read only after every task has ended. A failed task is logged and skipped
        // when AUTO_IGNORE_ERRORSERVER is 1 and otherwise ends the method with a RuntimeException;
        // a skipped name keeps whatever processes it had already put into the map and list. An
        // interrupt while waiting cancels the rest and is rethrown.
        try {
            // 关闭线程池，并等待所有任务完成
            executor.shutdown();
            // 每次最多等待60秒，直到所有任务完成
            while (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                uplogger.info("等待中... getAllUpProcess仍有任务未完成，继续等待 60 秒...");
            }
            uplogger.info("getAllUpProcess所有任务已完成，线程池已关闭");
            for (Future<?> future : futures) {
                try {
                    future.get();  // 检查是否有任务发生异常
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    if (UpSettingEnum.AUTO_IGNORE_ERRORSERVER.encryptEquals("1")) {// 指定了自动忽略异常服务时，跳过该异常
                        uplogger.info("捕获到异常服务，自动忽略异常服务：" + e.getMessage());
                    } else {
                        // 处理任务执行过程中的异常
                        throw new RuntimeException("任务执行过程中发生异常：" + e.getMessage(), e);
                    }
                }
            }
        } catch (InterruptedException e) {
            uplogger.info("getAllUpProcess等待线程池关闭时被中断：" + e);
            executor.shutdownNow();
            throw new RuntimeException("getAllUpProcess等待线程池关闭时被中断：" + e);
        }
        return upProcesses;
    }


    /**
     * Groups new, unchecked processes by module name in the order of the given map. The module
     * name comes from InstallConstant.SERVER_MAP; without an entry or a name there, e10-front gets
     * the front-end label and every other server the unknown-type label. Any failure, including a
     * name with no registered server, is rethrown as one exception naming the server.
     */
    @SuppressWarnings({"static-access"})
    public Map<String, List<UpProcess>> transferModualComm(String taskId, Map<String, Set<String>> serverNamesMap) throws Exception {
        Map<String, List<UpProcess>> upProcessMap = new LinkedHashMap<>();
        for (String serverName : serverNamesMap.keySet()) {
            try {
                String moduleName = "";
                List<UpProcess> upProcesses = new ArrayList<>();
                ServerRelation sr;
                try {
                    // Any exception from the lookup is treated as no entry, so the fallback labels
                    // apply.
                    sr = InstallConstant.SERVER_MAP.get(serverName);
                } catch (Exception e) {
                    sr = null;
                }

                if ((sr != null) && !Util.isBlank(sr.getModuleName())) {
                    moduleName = sr.getModuleName();
                } else {
                    if (serverName.equalsIgnoreCase("e10-front")) {
                        moduleName = "前端服务";
                    } else {
                        moduleName = "未知类型服务";
                    }
                }

                List<UpServerInfo> upServerInfos = usim.getServerInfosByServerName(serverName);
                // 判断升级服务是否能被检测
                if (Util.isEmpty(upServerInfos)) {
                    throw new Exception("解析服务失败，无法识别服务：" + serverName);
                }

                for (UpServerInfo usi : upServerInfos) {
                    UpProcess upProcess = new UpProcess(taskId, usi.getServerId());
                    upProcess.setPgCodes(serverNamesMap.get(serverName));

                    // Arrays.asList gives a fixed-size list, so an existing group is copied into
                    // an ArrayList before appending and then put back. Example: two nodes of one
                    // module give a one-element list, then a two-element ArrayList.
                    if (upProcessMap.containsKey(moduleName)) {
                        List<UpProcess> list_temp = new ArrayList<>(upProcessMap.get(moduleName));
                        list_temp.add(upProcess);
                        upProcessMap.put(moduleName, list_temp);
                    } else {
                        upProcessMap.put(moduleName, Arrays.asList(upProcess));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
                throw new Exception("解析服务出现异常，无法识别服务：" + serverName);
            }
        }
        return upProcessMap;
    }

    // mergeInfo.json 每项包含 mergeServiceName、projectName、serviceName
    private Map<String, List<ServiceInfoVO>> getMergeInfoJsonData(String mergeInfoJsonPath) {
        // Reads mergeInfo.json into a map from mergeServiceName to ServiceInfoVO entries of type
        // single with an empty version, skipping entries whose mergeServiceName is e10-front.
        // Example: entries (A, p1, s1), (A, p2, s2) and (e10-front, p3, s3) give A mapped to s1
        // and s2. A missing file gives an empty map, and a read or parse error is printed and the
        // entries built so far are returned.
        Map<String, List<ServiceInfoVO>> resMap = new HashMap<>();
        File mergeInfoFile = new File(mergeInfoJsonPath);
        if (!mergeInfoFile.exists()) {
            uplogger.info("路径：" + mergeInfoJsonPath + "不存在", true);
            return resMap;
        }
        try {
            String read = fileUtils.readFileToString(new File(mergeInfoJsonPath));
            List<Map<String, String>> mergeInfoList = JSONArray.parseObject(read, List.class);//含e10-front
            if (!Util.isEmpty(mergeInfoList)) {
                for (Map<String, String> map : mergeInfoList) {
                    String mergeServiceName = map.get("mergeServiceName");
                    if (!"e10-front".equals(mergeServiceName)) {
                        ServiceInfoVO siv = new ServiceInfoVO();
                        siv.setServiceType("single");
                        siv.setProjectName(Util.null2String(map.get("projectName")));
                        siv.setServiceName(Util.null2String(map.get("serviceName")));
                        siv.setServiceVersion("");
                        // Each add copies the key's current list into a new ArrayList and puts it
                        // back, so entries under one mergeServiceName accumulate in file order.
                        List<ServiceInfoVO> list = resMap.containsKey(mergeServiceName) ? new ArrayList<>(resMap.get(mergeServiceName)) : new ArrayList<>();
                        list.add(siv);
                        resMap.put(mergeServiceName, list);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resMap;
    }

    /**
     * Returns the result of UpCheckServerUtil.checkOneServerStatus for the given server as it
     * comes, without changing it.
     */
    @SuppressWarnings("static-access")
    public JSONObject checkServerStatus(String serverId, String taskId) throws Exception {
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        UpCheckServerUtil checkServerUtil = new UpCheckServerUtil();
        JSONObject resJson = checkServerUtil.checkOneServerStatus(serverId);
        return resJson;
    }

    /* 转移包 */
    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return null;
    }

    /* 停止服务 */
    @Override
    public JSONObject stopServer(HttpServletRequest request) {
        return null;
    }

    /* 校验数据库备份 */
    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return null;
    }

    /* 自定义校验数据库备份 */
    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return null;
    }

    /* 解压包 */
    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return null;
    }

    /* 备份文件 */
    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return null;
    }

    /* 备份数据库 */
    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return null;
    }

    /* 覆盖文件 */
    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return null;
    }

    /* 执行SQL */
    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return null;
    }

    /* 继续执行 */
    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }

    /* 重启服务 */
    @Override
    public JSONObject restartServer(HttpServletRequest request) {
        return null;
    }

    /* 升级后续工作 */
    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    /* 完成 */
    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }

}
