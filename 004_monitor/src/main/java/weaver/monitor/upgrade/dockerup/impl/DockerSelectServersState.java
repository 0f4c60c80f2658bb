/*
 * Runs the server-selection step of an upgrade: it lists the servers that a task's single patch
 * package touches, checks them, and stores which ones the user picked and in what batches.
 * getAllServers first runs preCheck, which covers database type, tool version, merge install,
 * common database, crossCheck and the file-list check. It then calls getAllUpProcess, which maps
 * the package's folders to server names and, on a ten-thread pool, builds one UpProcess per server
 * instance; checkOneServer fills each one's health fields. transferSelectServerVo turns each
 * process into a display record in the static TaskManager.selectServerVOList, and switchUpPolicy
 * groups that list under the task's upgrade policy. selectServers later reads the same process
 * fields from the task's process map to reject servers and to gate on file changes, so
 * getAllServers must have built them for that task first. The task is fetched by id from
 * taskManager on each call and changed in place.
 */
package weaver.monitor.upgrade.dockerup.impl;

import cn.hutool.core.util.StrUtil;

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
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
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
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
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
import weaver.monitor.upgrade.microup.policy.SwitchPolicy;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;

/**
 * @description: docker环境下第二节点选择服务
 */
public class DockerSelectServersState extends DockerState {

    private static Logger logger = LogManager.getLogger(DockerSelectServersState.class);

    /**
     * Shared by the instance methods and read from getAllUpProcess's worker threads, which look up
     * server instances by name through it; checkOneServer also uses it to find a server named
     * mongodb and read its status.
     */
    private UpServerInfoManager usim = new UpServerInfoManager();

    /**
     * @description: 创建升级任务
     */
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return null;
    }

    /**
     * @description: 开始升级
     */
    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

    /**
     * @description: 停止升级
     */
    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return null;
    }

    /**
     * @description: 上传升级包
     */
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
     * @description: 选择服务-获取所有服务列表
     */
    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        // Inputs come from request attributes. An operationType of "retry" or a blank upPolicy
        // makes the code below rebuild the whole server list; otherwise the list from an earlier
        // call is only regrouped.
        String taskId = Util.null2String(request.getAttribute("taskId"));
        String operationType = Util.null2String(request.getAttribute("operationType"));
        String upPolicy = Util.null2String(request.getAttribute("upPolicy"));

        // A task unknown to taskManager ends the call here with a failure asking the user to
        // restart the upgrade.
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }

        // 本次升级支持一个补丁包
        UpPackageFile upg = new ArrayList<>(upTask.getUpgradePackages()).get(0);

        // These buttons go back to the page as upPolicyList. Only Default's button is added, so a
        // request without upPolicy takes the policy from that button's upPolicyType.
        List<JSONObject> btns = new ArrayList<>();
        btns.add(Default.getButton());

        // An explicit upPolicy from the request wins here. When upPolicy is blank, or on a retry,
        // the rebuild branch below resets the policy to DEFAULT before grouping, so this choice is
        // overridden in those cases.
        if (!Util.isBlank(upPolicy)) {
            upTask.setUpPolicy(UpPolicyEnum.keyOf(upPolicy));
        } else if (btns.size() == 0) {
            upTask.setUpPolicy(UpPolicyEnum.DEFAULT);
        } else {
            upTask.setUpPolicy(UpPolicyEnum.keyOf(btns.get(0).getString("upPolicyType")));
        }

        // The setting only switches repeated upgrade on and never off, so a true value left on the
        // task by an earlier request stays true. While it is on, transferSelectServerVo reports
        // every server as not yet upgraded.
        if (UpSettingEnum.OPEN_REPEATED_UPGRADE.encryptEquals("1")) {
            // 开启了支持重复升级开关
            upTask.setOpenRepeatedUpgrade(true);
        }

        JSONObject resJson = UpHelper.successed("默认状态");

        try {
            /*****************************  前置校验  **********************************************/
            uplogger.info("前置校验", true);

            // 判断本补丁包是否符合免校验条件
            upTask.setNotNeedCheck(isNotNeedCheck(upg.getPgCode()));

            long starttime = System.currentTimeMillis();
            // preCheck stops at the first failing check with status 0. That JSON is returned
            // unchanged, so the page receives the check's own message, anchorTile and
            // crossCheckInfo fields.
            JSONObject preCheckJson = preCheck(taskId);
            uplogger.info("spendTime==========preCheck:" + (System.currentTimeMillis() - starttime), true);
            if (preCheckJson.getIntValue("status") == 0) {
                return preCheckJson;
            }

            // ECIM来源则重新加载数据库连接信息
            String isEcim = UpSettingEnum.IS_ECIM.getPropVal("0");
            if ("1".equals(isEcim)){
                // 重新加载数据库连接信息
                try {
                    helper.reloadDbInfoRelation();
                    uplogger.info("加载数据库关系信息成功",true);
                } catch (Exception e) {
                    e.printStackTrace();
                    return failed("加载数据库关系信息失败：" + e.getMessage());
                }
            }

            /*****************************  选择服务的信息封装及排序  **********************************************/

            if (operationType.equals("retry") || Util.isBlank(upPolicy)) {
                // 重试或未指定升级策略时，重新封装并排序选择服务信息

                upTask.setUpPolicy(UpPolicyEnum.DEFAULT);

                /******************         填充     upProcessMap     *******************************/
                List<UpProcess> upProcessList;
                // Reached on a retry or when no policy was sent, with the policy just reset to
                // DEFAULT. When a policy comes without retry, this block is skipped and the list
                // left in the static TaskManager.selectServerVOList by an earlier call is only
                // regrouped under that policy.
                try {
                    starttime = System.currentTimeMillis();
                    // getAllUpProcess empties and refills the task's process map and runs
                    // checkOneServer on every instance. This is where the connection, database,
                    // file-change and version fields that selectServers later checks are computed.
                    upProcessList = getAllUpProcess(upTask);
                    uplogger.info("spendTime==========getAllUpProcess:" + (System.currentTimeMillis() - starttime), true);
                    // 此升级包，无需匹配的服务
                    if (upProcessList.size() == 0 && PackageTypeEnum.SDK_UP == upg.getPgType()) {
                        // 跳出去
                        JSONObject noUpgradeJson = failed("<svg viewBox='0 0 1024 1024' focusable='false' data-icon='close-circle' " +
                                "width='1.2em' height='1.2em' fill='currentColor' aria-hidden='true' style='font-size:12px;position:relative;right:1px;top:2px;'>" +
                                "<path d='M512 938.666667c-235.264 0-426.666667-191.402667-426.666667-426.666667s191.402667-426.666667 " +
                                "426.666667-426.666667 426.666667 191.402667 426.666667 426.666667-191.402667 426.666667-426.666667 " +
                                "426.666667M512 0a512 512 0 1 0 0 1024A512 512 0 0 0 512 0' fill='#1890ff' p-id='4269'></path>" +
                                "<path d='M487.509333 634.197333h48.981334a23.296 23.296 0 0 0 23.296-22.016l20.650666-372.309333a23.296 " +
                                "23.296 0 0 0-23.210666-24.576H466.773333a23.296 23.296 0 0 0-23.210666 24.576l20.650666 372.309333a23.296 " +
                                "23.296 0 0 0 23.296 22.016M512 669.013333a69.802667 69.802667 0 1 0 0 139.605334 69.802667 69.802667 " +
                                "0 0 0 0-139.52' fill='#1890ff' p-id='4270'></path></svg>" +
                                "<font style='color:#1890ff;font-weight:bold;'>当前环境无需升级，可直接点击【取消升级】按钮。<br>原因：此环境已达到本升级包升级目标，无需升级。</font>");
                        // An SDK package that matches no server means the environment already
                        // meets the package's target. The HTML message carries useCustomStylesMsg
                        // and a one-space specialCommonTip, the same pair of keys crossCheck sets
                        // on its styled failures.
                        noUpgradeJson.put("useCustomStylesMsg",1);
                        noUpgradeJson.put("specialCommonTip"," ");
                        return noUpgradeJson;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures from getAllUpProcess, such as a package folder that maps to no
                    // server or a wrapped worker failure, end the request here with the exception
                    // message.
                    return failed("获取到升级服务列表异常："+e.getMessage());
                }

                // The timer restarts so that the next spendTime log line covers only the VO
                // conversion.
                starttime = System.currentTimeMillis();
                // transferSelectServerVo
                TaskManager.selectServerVOList.clear();

                // 创建一个固定大小为10的线程池
                ExecutorService executor = Executors.newFixedThreadPool(10);
                List<Future<?>> voFutures = new ArrayList<>();

                // 并发转换每个升级进程的选择服务信息
                for (UpProcess upProcess : upProcessList) {
                    // Each worker appends its VO as soon as it is built, so the list's order
                    // follows completion order rather than the order of upProcessList. The static
                    // list was cleared just above.
                    voFutures.add(executor.submit(() -> {
                        SelectServerVO vo = transferSelectServerVo(upProcess);
                        TaskManager.selectServerVOList.add(vo);
                    }));
                }

                try {
                    executor.shutdown();  // 不再接受新的任务
                    // This waits with no overall limit and logs every 60 seconds. Exceptions
                    // thrown inside these submitted Runnables are read from their Futures
                    // afterwards, so a failing conversion fails the request.
                    while (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                        // 等待所有任务完成
                        uplogger.info("等待中... transferSelectServerVo仍有任务未完成，继续等待 60 秒...");
                    }
                    uplogger.info("transferSelectServerVo所有任务已完成，线程池已关闭");
                    for (Future<?> voFuture : voFutures) {
                        // get() rethrows a worker's exception as ExecutionException. The inner
                        // catch only handles interruption, so that exception reaches the method's
                        // outer catch and the whole call answers 未获取到升级服务列表 with its message.
                        voFuture.get();
                    }
                } catch (InterruptedException e) {
                    // 如果等待过程中被中断
                    uplogger.info("transferSelectServerVo等待线程池关闭时被中断：" + e);
                    // 强制关闭线程池中的所有任务
                    executor.shutdownNow();
                    // Interruption while waiting cancels the remaining conversions and is rethrown
                    // unchecked. The outer catch then turns it into a failure response.
                    throw new RuntimeException("transferSelectServerVo等待线程池关闭时被中断：" + e);
                }

                uplogger.info("spendTime==========transferSelectServerVo:" + (System.currentTimeMillis() - starttime), true);
                // 版本状态异常的、管理服务不可连接的，排在后面
                try {
                    // Sorts by how many of serverAvailable and versionStatus equal 0, fewest
                    // first. Example: A (available 1, version 1) counts 0, B (available 0, version
                    // 1) counts 1, and C (both 0) counts 2, giving the order A, B, C. A risky
                    // server with available 2 counts the same as a healthy one.
                    TaskManager.selectServerVOList.sort((vo1, vo2) -> {
                        // 统计计数为0的字段数量
                        int vo1ZeroCount = (vo1.getServerAvailable() == 0 ? 1 : 0) +
                                (vo1.getVersionStatus() == 0 ? 1 : 0);
                        int vo2ZeroCount = (vo2.getServerAvailable() == 0 ? 1 : 0) +
                                (vo2.getVersionStatus() == 0 ? 1 : 0);

                        // 比较计数
                        return Integer.compare(vo1ZeroCount, vo2ZeroCount);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    return failed("排序服务列表失败："+e.getMessage());
                }
            }


            uplogger.info("按照升级策略（" + upTask.getUpPolicy().getName() + "）来聚合", true);

            // Groups whichever list is current, either just rebuilt or left from an earlier call,
            // under the task's policy. A grouping failure is rethrown and ends in the outer catch.
            List<Map<String, Object>> selectServerVO_UpPolicy = switchUpPolicy(upTask.getUpPolicy(), TaskManager.selectServerVOList);
            resJson = UpHelper.successed("获取成功!");
            resJson.put("result", new ArrayList(selectServerVO_UpPolicy));
            resJson.put("upPolicy",upTask.getUpPolicy().getKey());
            String openSelectAll = UpSettingEnum.OPEN_SELECT_ALL.encryptEquals("1")?"1":"0";
            resJson.put("openSelectAll",openSelectAll);

            resJson.put("upPolicyList",btns);
            return resJson;
        } catch (Exception e) {
            // Catches failures from preCheck, the conversion futures and switchUpPolicy. Each is
            // logged and returned as a failure carrying the exception message.
            e.printStackTrace();
            logger.error("获取服务出现异常！", e);
            resJson = UpHelper.failed("未获取到升级服务列表：" + e.getMessage());
            return resJson;
        }
    }

    /**
     * @description: 更新待升级服务顺序
     */
    public JSONObject updateUpSort(HttpServletRequest request) throws Exception {
        String taskId = (String) request.getAttribute("taskId");
        UpPolicyEnum upPolicy = UpPolicyEnum.keyOf(Util.null2String(request.getAttribute("upPolicy")));
        // The emptiness check runs before the task lookup, so an empty selection fails even for an
        // unknown task id.
        String selectServerIds = Util.TrimComma(Util.null2String(request.getAttribute("selectServerIds")));
        if (Util.isBlank(selectServerIds)) {
            return failed("未选择服务，请重新选择服务！（已经升级成功的补丁包，无法再次升级）");
        }
        // Ids are comma separated. The LinkedHashSet drops repeated ids and keeps first-seen
        // order: "s2,s1,s2" becomes [s2, s1].
        LinkedHashSet<String> selectServerIdSet = new LinkedHashSet<>(Arrays.asList(selectServerIds.split(",")));
        uplogger.info("本次升级选择的serverIds：" + Util.join(selectServerIdSet.iterator(), ','), true);
        List<LinkedHashSet<String>> selectServerIdList = new ArrayList<>();
        selectServerIdList.add(selectServerIdSet);

        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }

        // i numbers the batches from 1. Only one set was added above, so every selected id gets
        // upSort 1. Each id must name a process that is already in the task's process map.
        int i = 0;
        for (LinkedHashSet<String> set : selectServerIdList) {
            i++;
            for (String id : set) {
                UpProcess upProcess = upTask.getUpProcessById(id);
                upProcess.setUpSort(i);
            }
        }
        upTask.setUpPolicy(upPolicy);
        // saveUpTask stores the task after both the sort numbers and the new policy are set on it.
        taskManager.saveUpTask(upTask);
        return successed("更新服务顺序成功");
    }

    /**
     * @description: 执行选择服务
     */
    @Override
    public JSONObject selectServers(HttpServletRequest request) {

        // One repository instance writes every process's status at the end of the selection.
        UpProcessRepository upProcessRepository = new UpProcessRepositoryImpl();

        String taskId = (String) request.getAttribute("taskId");
        String selectServerIds = Util.TrimComma(Util.null2String(request.getAttribute("selectServerIds")));

        // ECIM来源时不检查文件变动的开关
        String dontCheckFileChange4Ecim = UpSettingEnum.DONT_CHECK_FILECHANGE_4_ECIM.getPropVal("0");

        // DONT_SHOW_FILECHANGE defaults to "1". With that default, even a high file-change count
        // is only logged and never blocks the selection.
        String dontShowFileChange = UpSettingEnum.DONT_SHOW_FILECHANGE.getPropVal("1");
        // selectServerIds is a JSON array of arrays, one inner array per batch:
        // [["s1","s2"],["s3"]] gives two batches. Each inner list is copied into a mutable
        // ArrayList. This parse runs before the try below, so malformed JSON throws out of the
        // method.
        List<List<String>> selectServerIdsList = (List) JSONObject.parseArray(selectServerIds, List.class).stream().map(ArrayList::new).collect(Collectors.toList());

        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }

        try {
            // A parsed but empty array such as "[]" fails here with the same message as an empty
            // selection.
            if (Util.isEmpty(selectServerIdsList)) {
                return failed("未选择服务，请重新选择服务！（已经升级成功的补丁包，无法再次升级）");
            }

            uplogger.info("本次升级选择的serverIds：" + selectServerIdsList, true);

            // The batches are stored first. allSelectServerIds, read from the task right after, is
            // the id set that every later check filters on.
            upTask.setSelectedServerIdsList(selectServerIdsList);

            List<String> allSelectServerIds = upTask.getAllSelectServerIds();

            if (upTask.getUpPolicy() == UpPolicyEnum.DEFAULT) {
                // 默认策略下一次升级所有选择的服务
                upTask.setRunningSelectServerIds(upTask.getAllSelectServerIds());
                // Under DEFAULT the batch list is replaced by a single batch holding all selected
                // ids, so totalBatch below becomes 1.
                upTask.setSelectedServerIdsList(new ArrayList<>(Arrays.asList(upTask.getAllSelectServerIds())));

            } else {
                uplogger.info("本次升级采用策略：" + upTask.getUpPolicy().getName() + "，选择的服务为：" + selectServerIdsList.get(0), true);
                // Under other policies only the first batch runs now. For [["s1","s2"],["s3"]],
                // [s1, s2] runs and totalBatch is 2.
                upTask.setRunningSelectServerIds(selectServerIdsList.get(0));
            }

            // The batch counters restart for this selection: current batch 1 and restart time 0,
            // with the totals taken from the batch lists just set.
            upTask.setCurrentBatch(1);
            upTask.setRestartTime(0L);
            upTask.setTotalBatch(upTask.getSelectedServerIdsList().size());
            upTask.setTotal(upTask.getAllSelectServerIds().size());

            // Only the selected processes are checked, all before any status is saved. The first
            // unreachable server, database failure or bad version status returns a failure.
            Iterator<UpProcess> iterator = upTask.getUpProcessMap().values().iterator();
            while (iterator.hasNext()){
                UpProcess upProcess = iterator.next();
                UpServerInfo serverInfo = upProcess.getUpServerInfo();
                if (!allSelectServerIds.contains(serverInfo.getServerId())) {
                    continue;
                }
                // These statuses were set by checkOneServer during getAllServers, and 1 means
                // passed. Processes whose server id is not selected are skipped.
                if (upProcess.getConnectAvailable() != 1){
                    return failed(upProcess.getConnectAvailableMsg());
                }

                if (upProcess.getDbAvailable() != 1) {
                    return failed("检测到服务" + serverInfo.getServerName() + "数据库连接异常，无法进行升级！异常信息：" + upProcess.getDbAvailableMsg());
                }

                // A version status other than 1 blocks unless DONT_CHECK_VERSION matches "1". The
                // connection and database checks above have no such bypass.
                if (upProcess.getVersionStatus() != 1 && !UpSettingEnum.DONT_CHECK_VERSION.encryptEquals("1")) {
                    return failed("检测到所选服务" + serverInfo.getServerName() + "版本状态异常或者补丁包包号不合法，无法进行升级！");
                }
            }

            // Runs over every process in the task, not only the selected ones. Selected ones
            // become UPGRADEING, the rest NOT_UPGRADE, and each is written with
            // insertOrUpdateInEm.
            for (UpProcess upProcess : upTask.getUpProcessMap().values()) {
                String serverId = upProcess.getUpServerInfo().getServerId();

                if (allSelectServerIds.contains(serverId)) {
                    upProcess.setProcessStatus(UpProcess.ProcessStatusEnum.UPGRADEING);
                } else {
                    upProcess.setProcessStatus(UpProcess.ProcessStatusEnum.NOT_UPGRADE);
                }

                // 获取服务的源jar包列表并赋值
                try {
                    // A failure while reading the server's jars is only printed. An empty or
                    // failed lookup leaves any earlier sourceJars value on the process.
                    List<String> sourceJars = JarHandler.getOneServerJars(serverId, true);
                    if (!Util.isEmpty(sourceJars)) {
                        upProcess.setSourceJars(sourceJars);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 更新服务的状态
                upProcessRepository.insertOrUpdateInEm(upProcess);

            }

            // The file-change gate is skipped when DONT_CHECK_FILECHANGE matches "1" or when the
            // ECIM switch read above equals "1".
            if (!UpSettingEnum.DONT_CHECK_FILECHANGE.encryptEquals("1")) {
                if (!dontCheckFileChange4Ecim.equals("1")) {
                    int allFileChangeCount = 0;
                    // Sums the counts of every process in the task whose file-change status is not
                    // 1, whether selected or not. The counts were set by checkOneServer.
                    for (UpProcess u : upTask.getUpProcessMap().values()) {
                        if (u.getCheckFileChangeStatus() != 1) {
                            allFileChangeCount += u.getCheckFileChangeCount();
                            uplogger.info(u.getUpServerInfo().getMainInfoMsg() + "【文件变动检查】不通过，" + allFileChangeCount + "个文件发生过变动，变动文件为：" + u.getCheckFileChangeStatusMsg(), true);
                        }
                    }

                    String level = "";
                    // Level bands: up to 70 is 风险, 71 to 100 is 高风险, and above 100 is 超高风险. Only
                    // the label is chosen here. With 85 changes the label is 高风险 and confirmation
                    // is needed; with 40 it is 风险 and the selection passes with a log line.
                    if (allFileChangeCount <= 70) {
                        level = "风险：";
                    } else if (allFileChangeCount > 70 && allFileChangeCount <= 100) {
                        level = "高风险：";
                    } else {
                        level = "超高风险：";
                    }

                    StringBuilder sb = new StringBuilder("<b>" + level + "【文件变动检查】不通过，共检测到" + allFileChangeCount + "个文件发生过变动！</b></br>");

                    // A count of 0 passes and 1 to 70 passes with a log entry. Above 70, a failure
                    // carrying reportType FILE_CHANGE is returned, unless DONT_SHOW_FILECHANGE is
                    // "1", in which case the result is only logged. Process statuses were already
                    // saved above, so they stay UPGRADEING even when this returns a failure.
                    if (allFileChangeCount == 0) {
                        uplogger.info("【文件变动检查】通过！", true);
                    } else if (allFileChangeCount > 0 && allFileChangeCount <= 70) {
                        uplogger.info("【文件变动检查】不通过，共检测到" + allFileChangeCount + "个，风险较低，此次自动跳过，不再强制确认！", true);
                    } else {
                        uplogger.info("【文件变动检查】不通过，共检测到" + allFileChangeCount + "个，风险较高，需要强制确认！", true);
                        JSONObject resJson = failed(sb.toString());
                        resJson.put("anchorTile", "文件变动检查不通过");
                        resJson.put("reportType", UpgradeReport.ReportEnum.FILE_CHANGE.getKey());
                        if (dontShowFileChange.equals("1")) {
                            uplogger.info("【文件变动检查】检测到变动，已关闭前端展示，仅做记录！", true);
                        } else {
                            return resJson;
                        }
                    }
                } else {
                    uplogger.info("开启了强制不检查文件变动开关，此次不做文件变动检查！", true);
                }
            } else {
                uplogger.info("已使用快速秘钥跳过本次文件变动检查！", true);
            }


        } catch (Exception e) {
            // Any exception during the checks or the status writes is logged and turned into a
            // general failure. Statuses already written are not rolled back.
            e.printStackTrace();
            logger.error("", e);
            return failed("选择服务出现异常！");
        }
        return successed("选择服务成功");

    }

    /**
     * @description:  聚合升级策略
     * @param upPolicy
     * @param selectServerVOs
     * @return java.util.List<java.util.Map>
     */
    public List<Map<String, Object>> switchUpPolicy(UpPolicyEnum upPolicy, List<SelectServerVO> selectServerVOs) throws Exception {
        // This empty map is replaced by SwitchPolicy's result. Its keys are the group names that
        // go out as moduleName.
        LinkedHashMap<String,LinkedHashSet<SelectServerVO>> resMap = new LinkedHashMap<>();
        List<Map<String, Object>> resList = new ArrayList<>();

        try {
            // SwitchPolicy applies the grouping rule for the given policy. A failure is logged and
            // rethrown to getAllServers, which turns it into a failure response.
            SwitchPolicy switchPolicy = new SwitchPolicy(upPolicy);
            resMap = switchPolicy.getResult(selectServerVOs);
        } catch (Exception e) {
            e.printStackTrace();
            uplogger.info("根绝升级策略组装服务信息出现异常：" + e.getMessage());
            throw e;
        }

        // The LinkedHashMap keeps the group order SwitchPolicy produced and each LinkedHashSet
        // keeps its server order, so the page sees both unchanged. Each group becomes {moduleName,
        // serverInfos}: key "A" with two VOs gives one map whose serverInfos array has two
        // entries.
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
     * @description: 升级进程前置校验
     * @param taskId
     * @return com.alibaba.fastjson.JSONObject
     */
    public JSONObject preCheck(String taskId) {
        // Replaced by crossCheck's result when that check runs. A later file-list failure writes
        // status, message and anchorTile into that same object.
        JSONObject resJson = new JSONObject();

        // The task must exist. getAllServers checks this before calling, and other callers must do
        // the same.
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        // 本次升级支持一个补丁包
        UpPackageFile upg = upTask.getUpgradePackages().get(0);

        // The package is read unzipped under unzipVersionTempPath, in a folder named
        // rootDir_pgCode. This normalised path is what checkMergeAdd receives, while labelDir
        // below is built from the same parts with File.separator.
        String upPackageFilePath = UpFileUtil.formatLinuxPath(GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode());
        // 获取升级包文件夹地址
        String labelDir = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "packageDesc" + File.separator;
        // The two label checks read only the first .properties file found under
        // public/packageDesc. When none is found, both checks are skipped.
        List<String> labels = UpFileUtil.getAllFilePath(labelDir, ".properties");

        // 【数据库类型匹配】升级包中数据库类型跟当前环境一致，才允许升级
        if (!Util.isEmpty(labels)) {
            String label_t = labels.get(0);
            try {
                // The package is blocked only when both types are non-blank and differ ignoring
                // case: "oracle" against "mysql" fails, while "MySQL" against "mysql" passes. A
                // read error is logged and the check counts as passed.
                String dbType = UpDBUtils.getCommondbOrgindbtype();
                String dbTypeInPg =Util.null2String(PropUtil.getProperties(label_t, "dbType"),"");
                if(Util.isNotBlank(dbTypeInPg) && Util.isNotBlank(dbType) && !dbType.equalsIgnoreCase(dbTypeInPg)){
                    return UpHelper.failed("当前升级包的数据库类型为" + dbTypeInPg + "，与当前环境的数据库类型" + dbType + "不一致，无法升级！");
                }
            } catch (Exception e) {
                e.printStackTrace();
                uplogger.info("对比升级包与当前环境数据库类型时，出现异常：" + e.getMessage(), true);
            }
        }


        // 【升级包版本限制】对比升级包配置的最小升级工具版本与当前升级工具版本
        if (!Util.isEmpty(labels)) {
            String label_t = labels.get(0);
            try {
                // A positive compareVersion(minimum, current) result blocks the upgrade. A blank
                // minimum or a read error lets the check pass.
                String minUpgToolVersionInPg = Util.null2String(PropUtil.getProperties(label_t, "minUpgToolVersion"),"");
                if(Util.isNotBlank(minUpgToolVersionInPg) && VersionUtil.compareVersion(minUpgToolVersionInPg,TaskManager.toolVersion) > 0){
                    return UpHelper.failed("当前升级包要求的最小升级工具版本为" + minUpgToolVersionInPg + "，当前环境的升级工具版本为" + TaskManager.toolVersion + "不满足升级条件，无法升级！");
                }
            } catch (Exception e) {
                e.printStackTrace();
                uplogger.info("对比升级包与当前环境的升级工具版本时，出现异常：" + e.getMessage(), true);
            }
        }

        //【补充安装前环境】新增服务跟补充安装服务的校验
        uplogger.info("开始检测补充安装前环境",true);

        // When the task does not already mark a merge install (null or 0), the presence of
        // public/install/mergeInfo.json in the unzipped package sets the mark to 2. The merge
        // check below then runs for such packages too.
        if (upTask.getAddInstallStatu() == null || upTask.getAddInstallStatu() == 0) {
            // 兜底检测升级包中是否存在 mergeInfo.json
            String mergeInfoFile = GCONSTUClient.unzipVersionTempPath + upg.getRootDir() + "_" + upg.getPgCode() + File.separator + "public" + File.separator + "install"  + File.separator + "mergeInfo.json";
            if (new File(mergeInfoFile).exists()) {
                upTask.setAddInstallStatu(2);
                uplogger.info("preCheck 兜底检测到 mergeInfo.json，设置 addInstallStatu=2，mergeInfoFile=" + mergeInfoFile, true);
            }
        }

        if (upTask.getAddInstallStatu() != null && upTask.getAddInstallStatu() == 2) {
            // 调用前置问题检测方法
            HttpResponse httpResponse = ServiceUtil.checkMergeAdd(upPackageFilePath, upg.getPgCode());

            String code = httpResponse.getCode();
            if (!"200".equals(code)){
                return UpHelper.failed("新增服务检测异常"+httpResponse.getData());
            }
        }

        // 【数据库正常】 检测公共库是否能正常连接
        // 判断是否禁用SQL执行
        String disableExecuteSql = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH,"disableExecuteSql"), "");
        // Only the exact value "1" for disableExecuteSql skips the common database check.
        // checkOneServer applies the same switch to the per-server database checks.
        if (StrUtil.isNotEmpty(disableExecuteSql) && "1".equals(disableExecuteSql)) {
            // 不检测
        } else {
            try {
                uplogger.info("开始检查公共库数据库是否正常", true);
                // A null connection and a thrown exception both fail the check. The connection is
                // opened only to prove it works and is closed at once.
                Connection collection = new UpDBUtils().getCommondbConnection();
                if (collection == null) {
                    return helper.failed("公共库连接失败！请检查weaver.properties中的数据库配置是否正确！");
                }
                collection.close();
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
                return helper.failed("公共库连接失败！" + e.getMessage());
            }
        }

        // 【交叉校验】
        if (!UpSettingEnum.DONT_CHECK_VERSION_SNAPSHOT.encryptEquals("1")) {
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

        // 【文件列表检查】
        if (!UpSettingEnum.DONT_CHECK_FILELIST.encryptEquals("1")) {
            try {
                uplogger.info("开始【文件列表检查】", true);
                // An exempt package returns success here, which also ends preCheck before the
                // completion log below.
                if (upTask.isNotNeedCheck()) {
                    String msg = "当前补丁包" + upg.getPgFileName() + "符合免校验【文件列表检查】条件，不做校验";
                    uplogger.info(msg, true);
                    return UpHelper.successed(msg);
                }
                // 调用对比文件版本信息的方法
                JSONObject checkFileListRes = UpFileListCheckUtil.check(taskId);
                if (checkFileListRes.getIntValue("status") == 0) {
                    resJson.put("status", 0);
                    StringBuilder sb = new StringBuilder();
                    sb.append("<b>" + checkFileListRes.getString("message") + "</b></br>");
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
     * @description: 判断此补丁包是否符合免校验条件
     * @param pgcode
     * @return boolean
     */
    private boolean isNotNeedCheck(String pgcode){
        // The result stays false on every path except the two that set it true. An exception
        // anywhere also leaves it false.
        boolean isNotNeedCheck = false;
        try {
            String id = "";

            UpTaskMapper mtm = new UpTaskMapper();

            // Takes the first task recorded for this package code, in the mapper's order, whose
            // status has reached at least TRANSFER_PACKAGE. Without such a task the package is not
            // exempt.
            List<UpTaskDo> list = mtm.queryByPgcodeInEm(pgcode);
            for (UpTaskDo utd : list) {
                if (Status.keyOf(utd.getStatus()).getValue() >= Status.TRANSFER_PACKAGE.getValue()) {
                    id = utd.getId();
                    break;
                }
            }

            if (Util.isBlank(id)) {
                return isNotNeedCheck;
            }else {
                // Tasks recorded after that one decide. No later tasks, or only later tasks with
                // this same code or an empty code, make the package exempt. For package P, later
                // codes P, "", P give true; a later task with code Q gives false.
                List<UpTaskDo> listAfterId = mtm.queryAfterId(id);

                if (Util.isEmpty(listAfterId)){
                    isNotNeedCheck = true;
                    return isNotNeedCheck;
                }

                for (UpTaskDo utd : listAfterId){
                    if (!Util.isEmpty(utd.getPgCodes())){
                        // pgCodes is compared as one whole string with equals, so a value holding
                        // several codes counts as a different package.
                        if (pgcode.equals(utd.getPgCodes())){
                            continue;
                        }else {
                            // 之后存在其他补丁包的任务
                            return false;
                        }
                    }
                }
                isNotNeedCheck = true;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isNotNeedCheck;
    }

    /**
     * @description: 【交叉校验】的对比校验检查核心方法
     * @param taskId
     * @return com.alibaba.fastjson.JSONObject
     */
    public JSONObject crossCheck(String taskId) {
        // Starts as a pass. Each failure path below sets status 0 and a message on this object.
        JSONObject resJson = helper.successed("默认成功状态");

        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);

        VersionInfoComparator vic = new VersionInfoComparator();
        JSONObject getVersionJsonRes = null;
        List<String> upgVersionJsonList = null;

        // 本次升级支持一个补丁包
        UpPackageFile upg = new ArrayList<>(upTask.getUpgradePackages()).get(0);

        try {
            // Only the first .txt file under public/other/versionJson of the folder named ecology_
            // plus the package code is compared. With no such file the cross check passes.
            upgVersionJsonList = UpFileUtil.getAllFilePath(GCONSTUClient.unzipVersionTempPath +
                    "ecology_" + upg.getPgCode() + File.separator + "public" + File.separator + "other" + File.separator + "versionJson", ".txt");
            if (Util.isEmpty(upgVersionJsonList)) {
                // 升级包中没有版本文件，则不进行此步检查
                uplogger.info("当前补丁包中没有发现版本文件，本次升级不做交叉校验");
            } else {
                // 导出当前环境的版本快照
                getVersionJsonRes = new VersionExprotUtil().exprotSysVersionSnapWithCF(null, false);
                if (getVersionJsonRes.getIntValue("status") == 1) {
                    List<ServiceInfoVO> upgServiceInfoVOList = vic.readServiceInfos(upgVersionJsonList.get(0));
                    List<ServiceInfoVO> curServiceInfoVOList = vic.readServiceInfos(getVersionJsonRes.getString("fullpath"));
                    // If either side parses to an empty list, the check fails with both counts in
                    // the message, for example 当前环境服务数：0 alongside the package's count.
                    if (Util.isEmpty(upgServiceInfoVOList) || Util.isEmpty(curServiceInfoVOList)) {
                        resJson.put("status", 0);
                        resJson.put("message", "交叉校验获取服务数据异常！" +
                                "当前环境服务数：" + (Util.isEmpty(curServiceInfoVOList) ? "0" : curServiceInfoVOList.size()) +
                                ",升级包中的服务数：" + (Util.isEmpty(upgServiceInfoVOList) ? "0" : upgServiceInfoVOList.size()));
                    } else {
                        // 交叉校验逻辑
                        JSONObject compareRes = VersionInfoComparator.compareVersion(upgServiceInfoVOList, curServiceInfoVOList);

                        // A comparison result with status 0 becomes a styled HTML failure holding
                        // the comparer's message and two remedies. crossCheckInfo is copied when
                        // present.
                        if (compareRes.getIntValue("status") == 0) {
                            resJson.put("status", 0);
                            String customMsg = "<svg viewBox='0 0 1024 1024' focusable='false' data-icon='close-circle' " +
                                    "width='1.2em' height='1.2em' fill='currentColor' aria-hidden='true' style='font-size:12px;position:relative;right:2px;top:2px;'>" +
                                    "<path d='M512 938.666667c-235.264 0-426.666667-191.402667-426.666667-426.666667s191.402667-426.666667 " +
                                    "426.666667-426.666667 426.666667 191.402667 426.666667 426.666667-191.402667 426.666667-426.666667 " +
                                    "426.666667M512 0a512 512 0 1 0 0 1024A512 512 0 0 0 512 0' fill='#ff6600' p-id='4539'></path>" +
                                    "<path d='M487.509333 634.197333h48.981334a23.296 23.296 0 0 0 23.296-22.016l20.650666-372.309333a23.296 " +
                                    "23.296 0 0 0-23.210666-24.576H466.773333a23.296 23.296 0 0 0-23.210666 24.576l20.650666 372.309333a23.296 " +
                                    "23.296 0 0 0 23.296 22.016M512 669.013333a69.802667 69.802667 0 1 0 0 139.605334 69.802667 69.802667 " +
                                    "0 0 0 0-139.52' fill='#ff6600' p-id='4540'></path></svg>" +
                                    "<font style='color:#ff6600;font-weight:bold;'>" + compareRes.getString("message") + "解决方案如下：</font></br>" +
                                    "<font style='color:#ff6600;'>1. 取消升级，直接点击[取消升级]按钮</font></br>" +
                                    "<font style='color:#ff6600;'>2. 重新导出版本文件，并申请正确的升级包进行升级</font>";
                            resJson.put("message", customMsg);
                            resJson.put("useCustomStylesMsg",1);
                            resJson.put("specialCommonTip"," ");
                            if (compareRes.get("crossCheckInfo") != null) {
                                resJson.put("crossCheckInfo", compareRes.get("crossCheckInfo"));
                            }
                        }
                    }
                } else {
                    resJson.put("status", 0);
                    // A failed snapshot export fails the check with the exporter's message
                    // appended.
                    resJson.put("message", "获取当前环境服务版本文件异常！" + getVersionJsonRes.getString("message"));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("交叉校验出现异常！", e);
            resJson.put("status", 0);
            resJson.put("message", "交叉校验出现异常!" + e);
        }

        // The second pass runs only when the first pass failed and the task is exempt per
        // isNotNeedCheck; otherwise the first-pass result is returned. Any exception in this block
        // returns the first-pass failure.
        try {
            // 交叉校验不通过且符合免校验条件时，补充安装服务信息后再做一次校验
            if (resJson.getIntValue("status") != 0) {
                // 校验都通过，直接结束
                return resJson;
            } else {
                if (!upTask.isNotNeedCheck()) {
                    // 不符合免校验条件，无需二次校验
                    return resJson;
                }

                uplogger.info("【交叉校验】不通过！检查结果数据：" + resJson.toJSONString(), true);

                String mergeInfoFile = GCONSTUClient.unzipVersionTempPath + "ecology_" + upg.getPgCode() + File.separator + "public" + File.separator + "install"  + File.separator + "mergeInfo.json";
                // Without mergeInfo.json, an exempt package passes outright and the first-pass
                // failure is discarded.
                if (!new File(mergeInfoFile).exists()) {
                    // 无需补充服务
                    uplogger.info("当前补丁包" + upg.getPgFileName() + "没有补充安装服务，并符合免校验【交叉校验】条件，不做校验");
                    return helper.successed("当前补丁包" + upg.getPgFileName() + "没有补充安装服务，并符合免校验【交叉校验】条件，不做校验");
                }

                // 有补充安装服务，并且符合免校验条件，则需要再次做校验
                uplogger.info("【交叉校验】检测到有补充安装服务，做二次校验", true);
                // Maps each merge target's service name to the extra services it includes, as read
                // from mergeInfo.json.
                Map<String, List<ServiceInfoVO>> extraIncludeServiceMap = getMergeInfoJsonData(mergeInfoFile);

                // Both service lists are read again from the same files as the first pass rather
                // than reusing the earlier objects, so the additions below start from the file
                // contents.
                List<ServiceInfoVO> upgServiceInfoVOList = new ArrayList<>(vic.readServiceInfos(upgVersionJsonList.get(0)));
                List<ServiceInfoVO> curServiceInfoVOList = vic.readServiceInfos(getVersionJsonRes.getString("fullpath"));

                if (extraIncludeServiceMap != null && extraIncludeServiceMap.size() > 0) {
                    // For each merge target, the package-side entry gets all extra services
                    // appended, duplicates included, while the environment-side entry gets only
                    // names it lacks. With extras [x, y] for svcA and environment includes [x],
                    // the environment becomes [x, y] and the package entry gains both x and y.
                    for (String extraMergeServiceName : extraIncludeServiceMap.keySet()) {
                        // 升级包中的版本信息
                        ServiceInfoVO upgServiceInfo = upgServiceInfoVOList.stream()
                                .filter(vo1 -> extraMergeServiceName.equals(vo1.getServiceName())).findFirst().orElse(null);
                        if (upgServiceInfo != null) {
                            // 无论如何都追加
                            upgServiceInfo.getIncludeService().addAll(extraIncludeServiceMap.get(extraMergeServiceName));
                        }

                        // 当前环境服务版本信息
                        ServiceInfoVO curServiceInfo = curServiceInfoVOList.stream()
                                .filter(vo1 -> extraMergeServiceName.equals(vo1.getServiceName())).findFirst().orElse(null);

                        // A merge target missing from the environment list is left as is; only the
                        // package side was extended for it.
                        if (curServiceInfo == null) {
                            // 当前环境中，不存在本次补充的服务
                        }else {
                            // 选出不存在的服务
                            // 获取原始列表
                            List<ServiceInfoVO> curList = new ArrayList<>(curServiceInfo.getIncludeService());
                            // 获取额外服务列表
                            List<ServiceInfoVO> extraList = extraIncludeServiceMap.get(extraMergeServiceName);
                            // 遍历额外服务列表，将不存在于curList中的服务加入到curList中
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
                            // 更新原始列表
                            curServiceInfo.setIncludeService(curList);
                        }
                    }
                }

                // secondCheckUpgradeInstitutions decides the final result. On status 0 its message
                // is wrapped in the same styled HTML as the first pass, and the result is returned
                // whatever its status.
                JSONObject secondCheckJSON = VersionInfoComparator.secondCheckUpgradeInstitutions(upgServiceInfoVOList, curServiceInfoVOList);

                if (secondCheckJSON.getIntValue("status") == 0) {
                    String customMsg = "<svg viewBox='0 0 1024 1024' focusable='false' data-icon='close-circle' " +
                            "width='1.2em' height='1.2em' fill='currentColor' aria-hidden='true' style='font-size:12px;position:relative;right:2px;top:2px;'>" +
                            "<path d='M512 938.666667c-235.264 0-426.666667-191.402667-426.666667-426.666667s191.402667-426.666667 " +
                            "426.666667-426.666667 426.666667 191.402667 426.666667 426.666667-191.402667 426.666667-426.666667 " +
                            "426.666667M512 0a512 512 0 1 0 0 1024A512 512 0 0 0 512 0' fill='#ff6600' p-id='4539'></path>" +
                            "<path d='M487.509333 634.197333h48.981334a23.296 23.296 0 0 0 23.296-22.016l20.650666-372.309333a23.296 " +
                            "23.296 0 0 0-23.210666-24.576H466.773333a23.296 23.296 0 0 0-23.210666 24.576l20.650666 372.309333a23.296 " +
                            "23.296 0 0 0 23.296 22.016M512 669.013333a69.802667 69.802667 0 1 0 0 139.605334 69.802667 69.802667 " +
                            "0 0 0 0-139.52' fill='#ff6600' p-id='4540'></path></svg>" +
                            "<font style='color:#ff6600;font-weight:bold;'>" + secondCheckJSON.getString("message") + "解决方案如下：</font></br>" +
                            "<font style='color:#ff6600;'>1. 取消升级，直接点击[取消升级]按钮</font></br>" +
                            "<font style='color:#ff6600;'>2. 重新导出版本文件，并申请正确的升级包进行升级</font>";
                    secondCheckJSON.put("message", customMsg);
                    secondCheckJSON.put("useCustomStylesMsg",1);
                    secondCheckJSON.put("specialCommonTip"," ");
                }

                return secondCheckJSON;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return resJson;
        }
    }

    /**
     * @description: 根据选择的服务信息，注入返回前端的选择页面数据
     * @param upProcess
     * @return weaver.monitor.upgrade.domain.SelectServerVO
     */
    public SelectServerVO transferSelectServerVo(UpProcess upProcess) {
        // 是否不展示文件变动检查结果
        String dontShowFileChange = UpSettingEnum.DONT_SHOW_FILECHANGE.getPropVal("1");

        // DONT_SHOW_FILECHANGE is read on every call. With the default "1", file-change results
        // neither lower serverAvailable nor appear in its message.
        SelectServerVO vo = new SelectServerVO();
        UpProcessRepository upProcessRepository = new UpProcessRepositoryImpl();
        UpServerInfo upServerInfo = upProcess.getUpServerInfo();
        SelectServerVO.UpMachineInfoVO machineInfo = new SelectServerVO.UpMachineInfoVO();
        // The task is looked up by the process's taskId, so the process must belong to a task that
        // taskManager still holds. The first package's file name is the only name shown.
        UpTask upTask = taskManager.getUpTaskByTaskId(upProcess.getTaskId());
        Set<String> pgFileNames = new HashSet<>();
        Set<String> pgCodes = upProcess.getPgCodes();
        // With repeated upgrade enabled, every server shows as not upgraded. Otherwise the
        // repository decides from the server id and the process's package codes.
        boolean serverUpgraded = upTask.isOpenRepeatedUpgrade()?false:upProcessRepository.judgeAllPackageIsUpgraded(upServerInfo.getServerId(), pgCodes);
        pgFileNames.add(upTask.getUpgradePackages().get(0).getPgFileName());

        machineInfo.setIp(upServerInfo.getMachineInfo().getIp());
        vo.setMachineInfo(machineInfo);
        vo.setServerId(upServerInfo.getServerId());
        vo.setPgFileNames(String.join(",", pgFileNames));
        vo.setShowName(upServerInfo.getShowName());
        vo.setServerPort(upServerInfo.getServerPort());
        vo.setServerName(upServerInfo.getServerName());
        vo.setServerUpgraded(serverUpgraded ? 1 : 0);
        vo.setNowMaxUpLable(upProcess.getNowMaxUpLable());
        vo.setNowSysVer(upProcess.getNowSysVer());
        vo.setUpLables(upProcess.getUpLables());

        // 0-管理服务不可连接  1-可用  2-风险可用
        int serverAvailable = 1;
        // 如果开关不处在开启且服务中的文件有变动，则状态置为 风险可用
        if (!dontShowFileChange.equals("1") && upProcess.getCheckFileChangeStatus() != 1) {
            serverAvailable = 2;
        }
        // 只要有一个不可连接，就置为 管理服务不可连接
        if (upProcess.getConnectAvailable() != 1 || upProcess.getDbAvailable() != 1) {
            serverAvailable = 0;
        }
        // With connection 1, database 1 and file change 0 with display on, the value is 2. Any
        // connection or database failure gives 0 whatever the file result, and getAllServers sorts
        // such servers toward the end.
        vo.setServerAvailable(serverAvailable);
        // The message joins the connection and database messages with " / ", adding the
        // file-change message only while results are displayed.
        if (dontShowFileChange.equals("1")) {
            // 不展示文件变动检查结果
            vo.setServerAvailableMsg(upProcess.getConnectAvailableMsg() + " / " + upProcess.getDbAvailableMsg());
        } else {
            // 加入文件变动检查结果
            vo.setServerAvailableMsg(upProcess.getConnectAvailableMsg() + " / " + upProcess.getDbAvailableMsg() + " / " + upProcess.getCheckFileChangeStatusMsg());
        }

        vo.setVersionStatusDetail(upProcess.getUpServerVersionList());
        vo.setVersionStatusDetailColoums(SelectServerVerVO.getColoums());

        vo.setVersionStatus(upProcess.getVersionStatus());
        // Version status 0 with no version rows shows the stored message, or a default text when
        // that message is blank. Status 0 with rows shows a generic failure text, and any other
        // status shows the normal text.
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
     * Fills one process's health fields in place: connection (always set to success here),
     * file-change status and count, database status, environment labels and version status. It
     * runs on getAllUpProcess's worker threads, which share dbCheckCache and versionCheckUtil, so
     * a database already reached under the same server name and main database is not connected
     * again. Failures inside the three checks are caught and recorded on the process rather than
     * thrown.
     */
    public void checkOneServer(UpProcess upProcess, Set<String> dbCheckCache, VersionCheckUtil versionCheckUtil) throws Exception {
        new UpProcessRepositoryImpl();
        UpTask upTask = taskManager.getUpTaskByTaskId(upProcess.getTaskId());
        FileMonitorService fms = new FileMonitorService();
        UpServerInfo upServerInfo = upProcess.getUpServerInfo();
        VersionOverview vov = VersionOverview.getInstance();
        // 基于原子按钮的校验工具
        UpCheckServerUtil checkServerUtil = new UpCheckServerUtil();
        upProcess.getPgCodes();
        // 服务id
        String serverId = upServerInfo.getServerId();
        // 服务名
        String serverName = upServerInfo.getServerName();

        // 服务可用状态检查
        // 0-管理服务不可连接  1-可用
        upProcess.setConnectAvailable(1);
        // The connection check is fixed at success here. selectServers still blocks on any value
        // other than 1.
        upProcess.setConnectAvailableMsg("检测成功！");

        // 文件 MD5 检查变动
        uplogger.info(serverName + " 检查文件MD5是否变动过", true);
        try {
            // DONT_CHECK_FILECHANGE matching "1" marks the check passed. Special servers and
            // exempt packages also pass before any file lookup is made.
            if (!UpSettingEnum.DONT_CHECK_FILECHANGE.encryptEquals("1")) {
                // 本次升级支持一个补丁包
                UpPackageFile upg = new ArrayList<>(upTask.getUpgradePackages()).get(0);

                if (upServerInfo.isSpecial()) {
                    // 专项升级, 直接跳过本次检查
                    upProcess.setCheckFileChangeStatus(1);
                    upProcess.setCheckFileChangeStatusMsg("专项服务，无需检测文件变动");
                } else if (upTask.isNotNeedCheck()) {
                    // 满足前置校验免校验条件
                    upProcess.setCheckFileChangeStatus(1);
                    upProcess.setCheckFileChangeStatusMsg("当前补丁包符合免校验【文件变动检查】条件，不做校验");
                } else {

                    UpTaskRepository upTaskRepository = new UpTaskRepositoryImpl();
                    // Changes are requested since the last update time stored for file-change
                    // checks, or since the current time when none is stored.
                    String lastUpdateTime = Util.null2String(upTaskRepository.getLastUpdateTime4FileChange(), TimeUtil.getCurrentTimeString());

                    Map<String, Object> map = fms.getFileChangeMessage(serverId, lastUpdateTime);
                    List<String> insertFileList = new ArrayList<>();
                    List<String> updateFileList = new ArrayList<>();
                    List<String> deleteFileList = new ArrayList<>();
                    int fileChangeCount = 0;

                    boolean hasChangeFile = false;
                    String msg = Util.null2String(map.get("msg"));

                    JSONObject detailJson = new JSONObject();

                    // A false status throws with the service's msg, which the catch below records
                    // as status 0. Each list is read only when its string form is non-empty, and
                    // the count adds all three: 2 new, 3 changed and 0 deleted give count 5 and
                    // status 0.
                    if ((Boolean) map.get("status")) {

                        if (Util.null2String(map.get("insertFileList")).length() > 0) {
                            insertFileList = (List<String>) map.get("insertFileList");
                            if (!Util.isEmpty(insertFileList)) {
                                hasChangeFile = true;
                                fileChangeCount += insertFileList.size();
                                msg += " 新增文件列表:" + insertFileList;
                                detailJson.put("insertFileList", insertFileList);
                            }
                        }

                        if (Util.null2String(map.get("updateFileList")).length() > 0) {
                            updateFileList = (List<String>) map.get("updateFileList");
                            if (!Util.isEmpty(updateFileList)) {
                                hasChangeFile = true;
                                fileChangeCount += updateFileList.size();
                                msg += " 被修改的文件列表:" + updateFileList;
                                detailJson.put("updateFileList", updateFileList);
                            }
                        }

                        if (Util.null2String(map.get("deleteFileList")).length() > 0) {
                            deleteFileList = (List<String>) map.get("deleteFileList");
                            if (!Util.isEmpty(deleteFileList)) {
                                hasChangeFile = true;
                                fileChangeCount += deleteFileList.size();
                                msg += " 被删除的文件列表:" + deleteFileList;
                                detailJson.put("deleteFileList", deleteFileList);
                            }
                        }
                    } else {
                        // 获取接口异常，则直接异常处理
                        throw new Exception(Util.null2String(map.get("msg")));
                    }

                    // The status is 0 only when some list had entries. The message keeps the
                    // service's msg and appends each non-empty list.
                    upProcess.setCheckFileChangeStatus(hasChangeFile ? 0 : 1);
                    upProcess.setCheckFileChangeStatusMsg(msg);
                    upProcess.setCheckFileChangeCount(fileChangeCount);

                    // A FILE_CHANGE report is saved only when files changed. selectServers later
                    // sends the same type back as reportType.
                    if (detailJson.size() > 0) {
                        // 保存
                        UpgradeReport upReport = new UpgradeReport();
                        upReport.setServerId(serverId);
                        upReport.setServerName(serverName);
                        upReport.setTaskId(upTask.getTaskId());
                        upReport.setReportType(UpgradeReport.ReportEnum.FILE_CHANGE);
                        upReport.setDetail(detailJson.toJSONString());
                        upReport.setIp(upServerInfo.getMachineInfo().getIp());

                        StringBuilder sb = new StringBuilder("【文件变动检查】不通过，共检测到" + fileChangeCount + "个文件发生过变动！");
                        upReport.setTitle(sb.toString());

                        new UpgradeReportMapper().saveOrUpgrade2Em(upReport);
                    }

                }
            } else {
                upProcess.setCheckFileChangeStatus(1);
                upProcess.setCheckFileChangeStatusMsg("文件变动开关未开启，不做强制校验");
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            // Any failure marks the check as not passed, so this server joins the sum in
            // selectServers. The count is not set on this path.
            upProcess.setCheckFileChangeStatus(0);
            upProcess.setCheckFileChangeStatusMsg("检查文件列表变动出现异常：" + e);
        }

        // 数据库联通状态检查
        // 0-不可连接  1-可用
        uplogger.info(serverName + " 检查数据库是否正常", true);
        try {
            // Exemptions come first: disableExecuteSql "1", no main database, or weaver-im without
            // a data id each mark the database available without connecting.
            String disableExecuteSql = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH,"disableExecuteSql"), "");
            if("1".equals(disableExecuteSql)){
                upProcess.setDbAvailable(1);
                upProcess.setDbAvailableMsg("无需检测数据库");
            } else if (Util.isBlank(upServerInfo.getMainDb())) {
                upProcess.setDbAvailable(1);
                upProcess.setDbAvailableMsg("无需检测数据库");
            } else if ("weaver-im".equals(upServerInfo.getServerName()) && Util.isBlank(upServerInfo.getDataId())) {
                // im 服务未指定数据源
                upProcess.setDbAvailable(1);
                upProcess.setDbAvailableMsg("无需检测数据库（未指定）");
            } else {
                UpDBUtils dbUtils = new UpDBUtils();
                // 同一服务同一主库已检测通过，直接就成功
                if (dbCheckCache.contains(serverName + "_" + upServerInfo.getMainDb())) {
                    upProcess.setDbAvailable(1);
                    upProcess.setDbAvailableMsg("连接E10数据库连接正常（集群）");
                } else {
                    // 常规检测
                    try (Connection collection = dbUtils.getConnection(serverId);) {
                        if (collection != null) {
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

                // For weaver-im only, a failed connection is followed by a comparison of its
                // configured ip/port. A status 0 from that comparison replaces the failure
                // message, and dbAvailable stays 0.
                if (upProcess.getDbAvailable() == 0) {
                    // 如果数据库连接失败，则检测IM的数据库配置信息中，ip/port是否配置正确
                    if ("weaver-im".equals(upServerInfo.getServerName())) {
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

                }

                // mongoDB连接
                if ("weaver-im".equals(upServerInfo.getServerName()) && upProcess.getDbAvailable() == 1) {
                    boolean isInWhiteList = !UpSettingEnum.DONT_EXECUTE_MONGODB.encryptEquals("1");
                    if (isInWhiteList) {
                        // 是否使用本地包方式连接mongoDB
                        boolean testMongoConnectionInLocal = UpSettingEnum.TEST_MONGO_CONNECTION_IN_LOCAL.encryptEquals("1");
                        try {
                            Map<String, String> connectionInfo = dbUtils.getMongoDbConfig(serverId,testMongoConnectionInLocal);

                            // usesql "1" in the config skips the mongodb test. Otherwise the
                            // chosen test throws on failure, so reaching the lines below means the
                            // connection worked.
                            if (Util.null2String(connectionInfo.get("usesql")).equals("1")){
                                upProcess.setDbAvailable(1);
                                upProcess.setDbAvailableMsg(upProcess.getDbAvailableMsg() + "，已指定不使用mongodb！");
                            }else {
                                if (testMongoConnectionInLocal) {
                                    // 本地方式测试连接
                                    UpDBUtils.testMongoConnectionInLocal(connectionInfo);
                                } else {
                                    // jar包方式测试连接
                                    UpDBUtils.testMongoConnection(connectionInfo);
                                }

                                upProcess.setDbAvailable(1);
                                upProcess.setDbAvailableMsg(upProcess.getDbAvailableMsg() + "，mongodb连接正常！");
                                uplogger.info("【数据库连接】使用" + (testMongoConnectionInLocal ? "本地" : "jar包") + "连接mongodb正常！");
                            }
                        } catch (Exception e) {
                            // The failure message extends the database message. If a server named
                            // mongodb exists and its status is not 6, the message is replaced by
                            // one pointing at the mongodb service. Errors during that lookup keep
                            // the first message.
                            String dbAvailableMsg = upProcess.getDbAvailableMsg() + "，" + (testMongoConnectionInLocal ?
                                    "本地" : "jar包") + "连接mongodb失败：" + e.getMessage() +
                                    "【如有疑问，咨询运维支持-李明】";
                            e.printStackTrace();
                            logger.error("", e);
                            try {
                                List<UpServerInfo> serverInfos = usim.getServerInfosByServerName("mongodb");
                                if (!Util.isEmpty(serverInfos)) {
                                    UpServerInfo serverInfo = serverInfos.get(0);
                                    int serverStatus = usim.getServerStatus(serverInfo.getServerId());
                                    if (6 != serverStatus) {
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

            }
        } catch (Exception e) {
            // Anything thrown outside the inner catches, such as by the settings read, marks the
            // database unavailable.
            upProcess.setDbAvailable(0);
            upProcess.setDbAvailableMsg("数据库连接失败" + e.getMessage());
            e.printStackTrace();
            logger.error("", e);
        }

        // Both values come from the same VersionOverview instance, so every process gets the same
        // environment label and system version.
        upProcess.setNowMaxUpLable(vov.getEnvInfo().getMaxLabel());
        upProcess.setNowSysVer(vov.getEnvInfo().getSysVersion());

        // 检查服务跳包信息
        uplogger.info(serverName + " 检查服务跳包信息", true);
        JSONObject skipversionJson = null;
        try {
            // Status 1 takes versionStatus and the display rows from the result. Any other status
            // or an exception sets 0, with the result's message kept only when the call returned.
            skipversionJson = versionCheckUtil.checkServerVersionInfo(serverId, upProcess.getTaskId());
            if (skipversionJson.getIntValue("status") == 1) {
                upProcess.setVersionStatus(skipversionJson.getIntValue("versionStatus"));
                // 用来返回前端展示信息
                List<SelectServerVerVO> selectServerVerVOListJson = (List<SelectServerVerVO>) skipversionJson.get("data");
                upProcess.setUpServerVersionList(selectServerVerVOListJson);
            } else {
                // 赋默认值
                upProcess.setVersionStatus(0);
                upProcess.setVersionStatusMsg(skipversionJson.getString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            // 赋默认值
            upProcess.setVersionStatus(0);
        }
    }

    /**
     * Always returns a failure saying that restarting services is disabled; the request is not
     * read.
     */
    private JSONObject restartServer4SelectServers(HttpServletRequest request) {
        return helper.failed("重启服务功能已停用");
    }

    /**
     * @description: 获取所有升级进程信息
     * @param upTask
     * @return java.util.List<weaver.monitor.upgrade.domain.UpProcess>
     */
    public List<UpProcess> getAllUpProcess(UpTask upTask) throws Exception {
        new ServerInfoExtraMapper();
        // serverDirMap maps each package folder to the package codes it carries. serverNamesMap
        // maps each resolved server name to those codes.
        Map<String, Set<String>> serverDirMap = new HashMap<>();
        Map<String, Set<String>> serverNamesMap = new HashMap<>();

        // A concurrent set and a copy-on-write list are used because both are written from the
        // pool's worker threads.
        Set<String> dbCheckCache = ConcurrentHashMap.newKeySet();
        List<UpProcess> upProcesses = new CopyOnWriteArrayList<>();

        String taskId = upTask.getTaskId();
        // The task's process map is emptied first, so processes from an earlier listing do not
        // survive a retry.
        upTask.getUpProcessMap().clear();

        // 本次升级支持一个补丁包
        UpPackageFile upg = new ArrayList<UpPackageFile>(upTask.getUpgradePackages()).get(0);

        // 包含的文件夹去重
        Set<String> dirNames = new HashSet<>(upg.getServerDirNames());

        // Each folder gets a set holding the package code. With one package and deduplicated
        // folder names, every entry is a one-element set.
        for (String dirName : dirNames) {
            if (serverDirMap.containsKey(dirName)) {
                // 文件夹名称相同时，合并补丁包号
                Set<String> set_t = new HashSet<>(serverDirMap.get(dirName));
                set_t.add(upg.getPgCode());
                serverDirMap.put(dirName, set_t);
            } else {
                serverDirMap.put(dirName, new HashSet<>(Arrays.asList(upg.getPgCode())));
            }
        }

        //  根据文件夹解析服务名称
        Iterator<String> iterator = serverDirMap.keySet().iterator();
        while (iterator.hasNext()) {
            String serverDir = iterator.next();
            uplogger.info("解析升级包中文件夹：" + serverDir, true);
            Set<String> pgCodes = serverDirMap.get(serverDir);
            // public is dropped. build maps to e10-front when such a server is registered, and any
            // other folder is resolved by the helper, which may return several names. An
            // unresolvable folder throws unless AUTO_IGNORE_ERRORSERVER matches "1", in which case
            // it is skipped.
            if (serverDir.equalsIgnoreCase("public")) {
                iterator.remove();
            } else if (serverDir.equalsIgnoreCase("build")) {
                // build 目录对应 e10-front
                if(upServerInfoManager.getServerInfosByServerName("e10-front").size() > 0) {
                    serverNamesMap.put("e10-front", pgCodes);
                } else {
                    uplogger.info("根据升级包中文件夹：" + serverDir + "解析服务失败！");
                    if (!UpSettingEnum.AUTO_IGNORE_ERRORSERVER.encryptEquals("1")) {
                        throw new Exception( "根据升级包中文件夹：" + serverDir + "解析服务失败！");
                    }
                }
            } else {
                Set<String> serverNames = helper.findServerNameWithServerDir(serverDir);
                if (!Util.isEmpty(serverNames)) {
                    for (String serverName : serverNames) {
                        // A server name resolved from several folders keeps the codes of the last
                        // folder processed.
                        serverNamesMap.put(serverName, pgCodes);
                    }
                } else {
                    uplogger.info("根据升级包中文件夹：" + serverDir + "解析服务失败！");
                    if (!UpSettingEnum.AUTO_IGNORE_ERRORSERVER.encryptEquals("1")) {
                        throw new Exception( "根据升级包中文件夹：" + serverDir + "解析服务失败！");
                    }
                }

            }
        }

        // An SDK package with no server returns empty at once, and getAllServers then reports that
        // no upgrade is needed. Other package types with no server continue with no tasks and also
        // return an empty list.
        if (serverNamesMap.size() == 0 && PackageTypeEnum.SDK_UP == upg.getPgType()) {
            return upProcesses;
        }

        VersionCheckUtil versionCheckUtil = new VersionCheckUtil();

        // 创建一个固定大小为10的线程池
        ExecutorService executor = Executors.newFixedThreadPool(10);

        // 保存提交的任务，用于检查执行结果
        List<Future<?>> futures = new ArrayList<>();

        // Creates one task per server name, not per instance; each task walks every instance of
        // that name.
        for (String serverName : serverNamesMap.keySet()) {
            Callable<Void> task = () -> {
                uplogger.info(">>>>给服务" + serverName + "创建升级进程", true);

                // An unknown name gets an extra server record inserted and is looked up once more.
                // If it is still unknown the task throws, and the futures loop then applies
                // AUTO_IGNORE_ERRORSERVER.
                List<UpServerInfo> upServerInfos = usim.getServerInfosByServerName(serverName);
                if (Util.isEmpty(upServerInfos)) {
                    helper.insertExtraServerInfo(serverName);
                    upServerInfos = usim.getServerInfosByServerName(serverName);
                }
                if (Util.isEmpty(upServerInfos)) {
                    throw new Exception("解析服务失败，无法识别服务：" + serverName);
                }
                for (UpServerInfo usi : upServerInfos) {
                    UpProcess upProcess = new UpProcess(taskId, usi.getServerId());
                    upProcess.setPgCodes(serverNamesMap.get(serverName));
                    upProcess.setTaskId(taskId);
                    upProcess.setUpLables(Util.join(upTask.getUpLables().iterator(), ','));
                    upProcess.setProcessStatus(UpProcess.ProcessStatusEnum.NOT_UPGRADE);

                    // The process is registered in the task before it is checked. If
                    // checkOneServer throws, the process stays in the task's map but is not added
                    // to the returned list.
                    synchronized (upTask.getUpProcessMap()) {
                        upTask.getUpProcessMap().put(usi.getServerId(), upProcess);
                    }

                    checkOneServer(upProcess, dbCheckCache, versionCheckUtil);

                    synchronized (upProcesses) {
                        upProcesses.add(upProcess);
                    }

                }

                return null;
            };

            // 提交异步任务到线程池，并将其添加到任务列表中
            Future<?> future = executor.submit(task);
            futures.add(future);
        }

        try {
            executor.shutdown();  // 不再接受新的任务
            // Waits with no time limit, logging every 60 seconds until all tasks have ended.
            while (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                // 等待所有任务完成
                uplogger.info("等待中... getAllUpProcess仍有任务未完成，继续等待 60 秒...");
            }
            uplogger.info("getAllUpProcess所有任务已完成，线程池已关闭");

            // 处理任务执行过程中抛出的异常
            for (Future<?> future : futures) {
                try {
                    // A task failure is logged and skipped when AUTO_IGNORE_ERRORSERVER matches
                    // "1"; otherwise it aborts the listing with a RuntimeException wrapping it.
                    // Processes from other tasks are already in the list either way.
                    future.get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    // 处理异常
                    if (UpSettingEnum.AUTO_IGNORE_ERRORSERVER.encryptEquals("1")) {
                        uplogger.info("捕获到异常服务，自动忽略异常服务：" + e.getMessage());
                    } else {
                        throw new RuntimeException("任务执行过程中发生异常：" + e.getMessage(), e);
                    }
                }
            }
            // The returned list follows check completion order, not server name order.
            return upProcesses;

        } catch (InterruptedException e) {
            // 如果等待过程中被中断
            uplogger.info("getAllUpProcess等待线程池关闭时被中断：" + e);
            // 强制关闭线程池中的所有任务
            executor.shutdownNow();
            throw new RuntimeException("getAllUpProcess等待线程池关闭时被中断：" + e);
        }

    }

    /**
     * @description: 把服务按照模块分类
     * @param taskId
     * @param serverNamesMap
     * @return java.util.Map<java.lang.String,java.util.List<weaver.monitor.upgrade.domain.UpProcess>>
     */
    public Map<String, List<UpProcess>> transferModualComm(String taskId, Map<String, Set<String>> serverNamesMap) throws Exception {
        // Groups new, unchecked processes by module name in first-seen order. Unlike
        // getAllUpProcess, it neither registers them in a task nor calls checkOneServer.
        Map<String, List<UpProcess>> upProcessMap = new LinkedHashMap<>();

        for (String serverName : serverNamesMap.keySet()) {
            try {
                String moduleName;
                List<UpServerInfo> upServerInfos;

                ServerRelation sr;
                // Errors from SERVER_MAP count as no entry. A missing or blank module name falls
                // back to 前端服务 for e10-front and to 未知类型服务 for any other name.
                try {
                    sr = InstallConstant.SERVER_MAP.get(serverName);
                } catch (Exception e) {
                    sr = null;
                }
                if (sr != null && !Util.isBlank(sr.getModuleName())) {
                    moduleName = sr.getModuleName();
                } else if (serverName.equalsIgnoreCase("e10-front")) {
                    moduleName = "前端服务";
                } else {
                    moduleName = "未知类型服务";
                }

                upServerInfos = usim.getServerInfosByServerName(serverName);

                if (Util.isEmpty(upServerInfos)) {
                    throw new Exception("解析服务失败，无法识别服务：" + serverName);
                }
                for (UpServerInfo usi : upServerInfos) {
                    UpProcess upProcess = new UpProcess(taskId, usi.getServerId());
                    upProcess.setPgCodes(serverNamesMap.get(serverName));

                    // 将服务按照模块分类
                    if (upProcessMap.containsKey(moduleName)) {
                        List<UpProcess> list_temp = new ArrayList<>(upProcessMap.get(moduleName));
                        list_temp.add(upProcess);
                        upProcessMap.put(moduleName, list_temp);
                    } else {
                        upProcessMap.put(moduleName, Arrays.asList(upProcess));
                    }
                }

            } catch (Exception e) {
                // Any failure for a name, including an unknown server, is logged and rethrown with
                // only the server name in the message.
                e.printStackTrace();
                logger.error("", e);
                throw new Exception("解析服务出现异常，无法识别服务：" + serverName);
            }
        }

        return upProcessMap;
    }

    /**
     * @description: 解析mergeInfo.json数据
     * @param mergeInfoJsonPath: 文件路径
     * @return java.util.Map<java.lang.String,java.util.List<weaver.monitor.upgrade.domain.ServiceInfoVO>>
     */
    private Map<String, List<ServiceInfoVO>> getMergeInfoJsonData(String mergeInfoJsonPath) {
        // Returns an empty map when the file is missing, empty or unreadable. A failure inside the
        // loop keeps the entries built so far.
        Map<String, List<ServiceInfoVO>> resMap = new HashMap<>();

        File mergeInfoFile = new File(mergeInfoJsonPath);

        if (!mergeInfoFile.exists()) {
            uplogger.info("路径：" + mergeInfoJsonPath + "不存在", true);
            return resMap;
        }

        try {
            String read = FileUtils.readFileToString(new File(mergeInfoJsonPath));
            // Expects a JSON array of objects with mergeServiceName, serviceName and projectName:
            // [{"mergeServiceName":"A","serviceName":"x","projectName":"p"}] gives A mapped to
            // [x].
            List<Map<String, String>> mergeInfoList = JSONArray.parseObject(read, List.class);

            if (Util.isEmpty(mergeInfoList)) {
                return resMap;
            }

            for (Map<String, String> map : mergeInfoList) {
                String mergeServiceName = map.get("mergeServiceName");
                // 前端不参与
                if ("e10-front".equals(mergeServiceName)) {
                    continue;
                }

                // Each entry becomes a single-type service with an empty version string, which
                // crossCheck adds under its merge target.
                ServiceInfoVO siv = new ServiceInfoVO();
                siv.setServiceType("single");
                siv.setProjectName(Util.null2String(map.get("projectName")));
                siv.setServiceName(Util.null2String(map.get("serviceName")));
                // 给个空串
                siv.setServiceVersion("");


                List<ServiceInfoVO> list;
                // The group list is copied on each add, and entries sharing a merge target keep
                // their order from the file.
                if (resMap.containsKey(mergeServiceName)) {
                    list = new ArrayList<>(resMap.get(mergeServiceName));
                } else {
                    list = new ArrayList<>();
                }

                list.add(siv);
                resMap.put(mergeServiceName, list);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return resMap;
    }

    /**
     * @description: 快速返回，检查第二节点弹窗内的服务状态
     * @param serverId
     * @param taskId
     * @return com.alibaba.fastjson.JSONObject
     */
    public JSONObject checkServerStatus(String serverId, String taskId) throws Exception{
        taskManager.getUpTaskByTaskId(taskId);
        UpCheckServerUtil checkServerUtil = new UpCheckServerUtil();
        // Delegates the single-server status check to UpCheckServerUtil and returns its JSON
        // unchanged.
        JSONObject resJson = checkServerUtil.checkOneServerStatus(serverId);
        return resJson;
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
    public JSONObject productImage(HttpServletRequest request) {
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
