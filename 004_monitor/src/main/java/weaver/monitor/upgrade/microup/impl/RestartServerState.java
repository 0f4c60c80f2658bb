package weaver.monitor.upgrade.microup.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import hotswap.HookUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.JdkVersionQueryService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.services.aroundService.impl.JdkUpgrader;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.ui.util.SystemUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.ConfigProcess;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.adapter.repository.impl.UpProcessRepositoryImpl;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.UpProcessRepository;
import weaver.monitor.upgrade.entity.PackageCategoryEnum;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

public class RestartServerState extends State {

    /**
     * A private constructor plus the eager static instance make this a singleton. Because
     * restartServer is synchronized on it, only one restart pass runs at a time, and inherited
     * fields such as percent are shared by every call.
     */
    private RestartServerState() {}

    private static RestartServerState instance = new RestartServerState();

    /**
     * Returns the single shared instance created when the class loads.
     */
    public static RestartServerState getInstance() {
        return instance;
    }

    /**
     * Receives stack traces of unexpected errors; progress lines meant for the upgrade log go
     * through the inherited uplogger instead.
     */
    private static Logger logger = LogManager.getLogger(RestartServerState.class);


    @Override
    public JSONObject createTask(HttpServletRequest req) {
        // Rejects a call that does not belong to the restart phase. Element [1] of the current
        // stack trace is this method, so the message names the rejected operation, e.g.
        // "...RestartServerState执行createTask方法失败，状态不匹配！".
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest req) {
        // Same state-mismatch rejection, with this method's name in the message.
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest req) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest req) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest req) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest req) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest req) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject selectServers(HttpServletRequest req) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override

    public JSONObject transferPackage(HttpServletRequest req) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");

    }

    /**
     * Runs one restart pass over the task's running selected servers. When operationType is set it
     * resumes at the saved index. It returns a failure object as soon as a step fails, so the
     * caller can continue or retry, and otherwise returns success after any waiting the policy
     * requires.
     */
    @Override
    public synchronized JSONObject restartServer(HttpServletRequest request) {
        // The task id arrives as a request attribute. A blank id, or a task that taskManager no
        // longer holds (for example a cancelled one), ends the call before any state changes.
        String taskId = (String) request.getAttribute("taskId");
        if (Util.isBlank(taskId)) {
            return failed("未找到要升级的任务!");
        }
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        // Drops results that restart threads wrote in an earlier pass, so waitRestartServerFinish
        // only sees outcomes from restarts started from now on.
        taskManager.restartServerReturnMap.clear();
        // A non-blank operationType marks a continue or retry request, so the loop resumes at the
        // task's saved currentIndex instead of 1. The same value is handed to the upgrade hook.
        String operationType = Util.null2String(request.getAttribute("operationType"));
        WebSocketUtil webSocket = upTask.webSocket;
        // currentIndex refers to positions in this list, so the order must match earlier passes
        // for a resumed run to pick up the right server.
        LinkedList<String> selectedServerIds = new LinkedList<>(upTask.getRunningSelectServerIds());
        UpProcessRepository upProcessRepository = new UpProcessRepositoryImpl();

        JSONObject resObj = null;
        // index is 1-based while the loop counter is 0-based. For example, resuming with
        // currentIndex 3 of total 5 starts at i = 2, the third server, and redoes that server from
        // its flag-file step.
        int total = selectedServerIds.size();
        int index = 1;
        if (!Util.isBlank(operationType)) {
            index = upTask.getCurrentIndex();
        } else {
            index = 1;
        }
        upTask.setCurrentIndex(index);

        // Collects the servers that must start only after the others. They still get their flag
        // file and progress message in the loop, but their restart happens after it.
        Set<String> delayRestartServerIds = new HashSet<>();
        //开启了前端半数开关、选择了多台服务且存在多台e10-front时,前端延迟到最后再启动
        boolean needRestartFrontServer = false;
        // Delaying the front-end servers needs three things: the OPEN_FRONT_WITH_HALF setting
        // equal to "1" (default "0"), more than one entry in the selected-server list, and at
        // least two processes with the front-end server name. limit(2) stops the scan once a
        // second one is found.
        if ("1".equals(UpSettingEnum.OPEN_FRONT_WITH_HALF.getPropVal("0"))
                && !Util.isEmpty(upTask.getSelectedServerIdsList()) && upTask.getSelectedServerIdsList().size() > 1) {
            needRestartFrontServer = upTask.getUpProcessMap().values().stream().map(UpProcess::getUpServerInfo).filter(Objects::nonNull).map(UpServerInfo::getServerName)
                    .filter(Objects::nonNull).filter(n -> n.equalsIgnoreCase("e10-front")).limit(2).count() > 1;
        }
        try {
            // Every server follows the same path: progress message, flag file, first-server setup,
            // restart or skip, temp cleanup, index advance and FINISH status. A return in the
            // middle leaves currentIndex on the failing server, so a later continue reruns that
            // server.
            for (int i = index - 1; i < total; i++) { // 循环到第i个时, 当前正在启动是i+1个, 上次已经启动完成的是i个
                String serverId = selectedServerIds.get(i);
                UpProcess upProcess = upTask.getUpProcessById(serverId);
                UpServerInfo upServerInfo = upProcess.getUpServerInfo();
                String ip = upServerInfo.getMachineInfo().getIp();
                // Progress grows linearly with index on top of the task's base percent. With total
                // 4, percentBase 20, percent 60 and index 2 this gives 0.25 × 20 × 2 + 60 = 70.
                // The value is stored in the inherited percent field, which the wait methods
                // reuse.
                percent = MathUtil.floatDivide(1, total) * upTask.getPercentBase() * index + upTask.getPercent();
                WSMsgBody wsMsgBody;
                // In standalone Nacos mode the auth back-end server named here is held back. Like
                // every delayed server it gets a message now, but the restart branch below passes
                // over it.
                if (upServerInfo.getServerName().equalsIgnoreCase("weaver-intunifyauth-backserver") && NacosService.isStandAlone()) {
                    // weaver-intunifyauth-backserver单体环境,启动依赖问题,延迟启动
                    delayRestartServerIds.add(serverId);
                    wsMsgBody = buildWsMsg(upServerInfo).change("重启服务", "存在依赖启动服务，延迟重启已升级服务:" + upServerInfo.getServerName(), percent, index, total);
                } else if (needRestartFrontServer && upServerInfo.getServerName().equalsIgnoreCase("e10-front")) {
                    // 存在多台e10-front,延迟启动
                    delayRestartServerIds.add(serverId);
                    wsMsgBody = buildWsMsg(upServerInfo).change("重启服务", "存在依赖启动服务，延迟重启已升级服务:" + upServerInfo.getServerName(), percent, index, total);
                } else {
                    wsMsgBody = buildWsMsg(upServerInfo).change("重启服务", "开始重启已升级服务:" + upServerInfo.getServerName(), percent, index, total);
                }
                webSocket.send(wsMsgBody, UpTask.targetPage, 20);

                //生成升级标志文件
                String webInfDir = UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath() + "/webapps/ROOT/WEB-INF/");
                int isMonitorMaster = upProcess.getInMonitorMaster();
                //升级标志文件
                if (1 == isMonitorMaster) {
                    if (new File(webInfDir).exists()){
                        FileUtil.writeToFile(webInfDir + File.separator + "UpgradeFinishFlag.txt", Arrays.asList(TimeUtil.getCurrentTimeString()));
                    }
                } else {
                    if (RemoteFileUtil.exists(webInfDir, ip)){
                        RemoteFileUtil.writeToFile(webInfDir + File.separator + "UpgradeFinishFlag.txt",
                                TimeUtil.getCurrentTimeString(), upServerInfo.getMachineInfo().getId());
                    }
                }

                //第一个服务的重启前处理提出来
                if (upTask.getCurrentBatch() == 1 && index == 1) {
                    // Only the first server of the first batch runs config handling and the JDK
                    // step. A resumed pass with an index above 1 skips both, so they are not
                    // repeated after a later failure.
                    try {
                        // 处理配置先行
                        webSocket.send(wsMsgBody.change("配置文件处理", "重启前检查配置文件...", percent, index, total), UpTask.targetPage, 20);
                        // A failed config check returns at once with currentIndex still at 1, so a
                        // continue reprocesses the config directories that are still pending.
                        JSONObject configRes = checkConfigFile(request);
                        if (configRes.getIntValue("status") != 1) {
                            return configRes;
                        } else {
                            webSocket.send(wsMsgBody.change("配置文件处理成功", "配置文件处理成功", percent, index, total), UpTask.targetPage, 20);
                            try {
                                // Every return of this helper is a success, so its outcome never
                                // stops the restart. Only a thrown exception gets reported here,
                                // and the step is then skipped.
                                upgradeJdkWithUpgradePackageIfNeeded(upTask, webSocket, wsMsgBody, index, total);
                            } catch (Exception e) {
                                logger.error("weaver-bisheng-sdk升级异常：", e);
                                webSocket.send(wsMsgBody.change("weaver-bisheng-sdk升级", "weaver-bisheng-sdk升级异常已跳过：" + e.getMessage(),percent, index, total),UpTask.targetPage, 20);
                            }
                        }
                    } catch (Exception e) {
                        // Rewrapped exceptions are caught by the loop's outer handler, which turns
                        // them into a failure object. The normal configRes return above is not
                        // affected.
                        throw new Exception("配置文件处理异常:" + e);
                    }
                }//end 重启前检查配置文件

                //检测本次升级是否有hook
                if (upTask.getCurrentBatch() == 1 && index == 1) {
                    // The hook directory sits under unzipVersionTempPath, which
                    // cleanUpgradeTempFiles deletes, so the hook must run in this first iteration,
                    // before the first cleanup. Only the first upgrade package's pgCode is used to
                    // build the path, and with no packages no hook runs.
                    CopyOnWriteArrayList<UpPackageFile> upgradePackages = upTask.getUpgradePackages();
                    if (!CollectionUtils.isEmpty(upgradePackages)) {
                        UpPackageFile upPackageFile = upTask.getUpgradePackages().get(0);
                        String hookPath = GCONSTUClient.unzipVersionTempPath + "ecology_" + upPackageFile.getPgCode() + File.separator
                                + "public" + File.separator + "other" + File.separator + "upgradeHook";
                        try {
                            HookUtil.execute(operationType,hookPath);
                        } catch (Exception e) {
                            // A blank exception message falls back to the exception's toString, so
                            // the failure always carries text.
                            String message = StrUtil.emptyToDefault(e.getMessage(), e.toString());
                            // Newlines become <br> and tabs become &emsp;, so multi-line hook
                            // output renders on the HTML progress page.
                            String formattedMessage = message.replace("\n", "<br>").replace("\r", "").replace("\t", "&emsp;");
                            return failed("执行升级钩子时发生异常，请联系总部技术处理" + formattedMessage);
                        }
                    }
                }

                // restart4Thread reads only the "id" and "serverName" keys, and may add
                // "runContainer" itself.
                Map<String, Object> requestMap = new HashMap<String, Object>();
                requestMap.put("id", upServerInfo.getServerId());
                requestMap.put("serverName", upServerInfo.getServerName());

                // Three skip cases are checked in order: front-end servers when delayed front
                // start is off, special servers, and processes flagged as not needing a restart.
                // All three still go on to cleanup and the FINISH update.
                if ("e10-front".equalsIgnoreCase(upServerInfo.getServerName()) && !needRestartFrontServer) {
                    webSocket.send(wsMsgBody.change("重启服务", "前端服务无需重启，已跳过", percent, index, total),	UpTask.targetPage, 10);
                    //特殊服务不用重启
                } else if (upServerInfo.isSpecial()) {
                    webSocket.send(wsMsgBody.change("升级后重启服务", "专项服务无需重启，已跳过", percent, index, total),
                            UpTask.targetPage, 10);
                    //不用重启的
                } else if (!upProcess.getNeedRestartServer()) {
                    webSocket.send(wsMsgBody.change("升级后重启服务", "该服务升级过程无需启停，已跳过", percent, index, total),
                            UpTask.targetPage, 10);
                } else {
                    // A delayed server skips its cleanup and the FINISH status update in this
                    // pass, but still advances the index. It is restarted only after the other
                    // servers have been started.
                    if (delayRestartServerIds.contains(serverId)) {
                        // 延迟重启的服务,等待其他服务启动完成后再执行重启
                        if (index != total) {
                            index++;
                            upTask.setCurrentIndex(index);
                        }
                        continue;
                    } else {
                        // Returns once the background stop-and-start thread is launched, after at
                        // most a synchronous stop and a 15 s pause. The loop therefore moves on
                        // without waiting for startup, and the outcome appears later in
                        // restartServerReturnMap.
                        restart4Thread(requestMap);
                    }
                }

                //清理升级临时文件
                webSocket.send(wsMsgBody.change("清理升级临时文件", "开始清理升级临时文件...", percent, index, total), UpTask.targetPage, 20);
                // Local cleanup deletes the files in this process. For a server on another
                // machine, the robot service at its IP is asked to do the cleanup, and its JSON
                // reply is handled the same way.
                if (1 == isMonitorMaster) {
                    resObj = cleanUpgradeTempFiles(upProcess);
                } else {// 服务不在监控主节点所在机器
                    // 调用robot 删除
                    Map<String, Object> requestParam = new HashMap<>();
                    requestParam.put("uploadDirPath", upProcess.getUploadDirPath());
                    requestParam.put("unzipTempPath", GCONSTUClient.getUnzipTempPath(serverId));
                    requestParam.put("upServerInfo", upServerInfo.toJSONObject());
                    String resp = HttpClient.doPostSecurity("cleanUpgradeTempFiles", "e-monitor-robot-upgrade", ip, requestParam, 889032704, 86400000);
                    resObj = JSON.parseObject(resp);
                }
                // The task may be cancelled while cleanup runs. The failure returned then also
                // carries dontNeedRetryBtn = 1.
                if (taskManager.getUpTaskByTaskId(taskId) == null) {
                    resObj = failed("当前任务:" + taskId + "已经被取消！");
                    resObj.put("dontNeedRetryBtn", 1);
                    return resObj;
                }
                // cleanUpgradeTempFiles always answers success, so only a remote reply can reach
                // this branch. currentIndex has not advanced yet, so continue or retry redoes this
                // server, including its restart.
                if (resObj.getIntValue("status") != 1) {
                    resObj.put("continue", "选择继续,系统将尝试再次清理临时文件");
                    resObj.put("retry", "选择重试,系统将尝试再次重新清理临时文件");
                    return resObj; //删除历史程序包失败则退出操作
                }

                // The index stops at total, so after the last server currentIndex equals total.
                // With 3 servers it runs 1, 2, 3 and stays at 3, which the closing messages show
                // as current/total.
                if (index != total) {
                    index++;
                    //设置TOMCAT重启的指标数
                    upTask.setCurrentIndex(index);
                }

                //更新进度
                upProcessRepository.updateProcessStatus(serverId, taskId, UpProcess.ProcessStatusEnum.FINISH);
                // FINISH has been stored by this point, and only after cleanup succeeded. Skipped
                // servers are marked too, but delayed ones are not, because they continued
                // earlier.
                webSocket.send(wsMsgBody.change("清理升级临时文件", "清理升级临时文件结束...", percent, index, total), UpTask.targetPage, 20);
            }
        } catch (Exception e) {
            // Any exception from the loop, including the rewrapped config error, ends the pass
            // with a failure while the index stays on the server in progress.
            e.printStackTrace();
            logger.error("", e);
            return failed("升级完成后处理异常" + e);
        }
        //该批次最后一个服务进入启动状态，才有意义
        if (upTask.getRestartTime() == 0) {
            // Set only while still zero, so the first pass's time is kept. waitRestartServerFinish
            // counts elapsed minutes from this value.
            upTask.setRestartTime(System.currentTimeMillis());
        }

        //刷新weaver-i18n-backserver 多语言缓存
        UpHelper.refreshI18nCache();

        // The request thread waits here only under a non-DEFAULT policy while currentBatch is
        // below the size of the selected-server list. Batch 1 of 3 waits here; batch 3 of 3, or
        // the DEFAULT policy, takes the else branch.
        if (upTask.getUpPolicy() != UpPolicyEnum.DEFAULT && upTask.getCurrentBatch() < upTask.getSelectedServerIdsList().size()) {
            // Awaits every server of the pass except the delayed ones, including those skipped
            // above. A server leaves the wait only when its status check succeeds, it is skipped
            // by hand, or it times out.
            List<String> needRestartServerIds = new ArrayList<>(selectedServerIds);
            if (delayRestartServerIds.size() > 0) {
                needRestartServerIds.removeAll(delayRestartServerIds);
            }
            JSONObject waitResJson = waitRestartServerFinish(needRestartServerIds, taskId);
            if (waitResJson.getIntValue("status") != 1) {
                return waitResJson;
            }

            //等待期间任务可能已被关闭
            if (!this.taskManager.isTaskExists(taskId)) {
                return failed("当前任务:" + taskId + "已经被取消！");
            }
            //开启延时升级,重启服务
            List<Set<String>> restartBatch4All = new ArrayList<>();
            // Splits the delayed servers into two ordered batches: non-front-end servers first,
            // front-end servers last. The removeAll leaves only the first group in
            // delayRestartServerIds.
            Set<String> restartBatch4Front = new HashSet<>();
            if (delayRestartServerIds.size() > 0) {
                for (String serverId : delayRestartServerIds) {
                    if (upTask.getUpProcessById(serverId).getUpServerInfo().getServerName().equalsIgnoreCase("e10-front")) {
                        // 前端服务放到最后一批启动
                        restartBatch4Front.add(serverId);
                    }
                }
            }
            delayRestartServerIds.removeAll(restartBatch4Front);
            restartBatch4All.add(delayRestartServerIds);
            restartBatch4All.add(restartBatch4Front);

            // For each non-empty batch: wait one minute, restart its servers, reset restartTime so
            // the timeout counts from this batch, then wait for them. A failed wait returns before
            // any later batch starts.
            for (Set<String> restartBatch : restartBatch4All) {
                if (Util.isEmpty(restartBatch)) {
                    continue;
                }
                webSocket.send(new WSMsgBody().change("重启服务", "本次升级检测到存在服务需要延迟启动,预计1分钟后开始启动需要延迟启动的服务...", 100f,upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 0);
                try {
                    Thread.sleep(1000 * 60);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                for (String serverId : restartBatch) {
                    Map<String, Object> requestMap = new HashMap<String, Object>();
                    requestMap.put("id", serverId);
                    requestMap.put("serverName", upTask.getUpProcessById(serverId).getUpServerInfo().getServerName());
                    restart4Thread(requestMap);
                }
                //刷新服务启动时间戳,用于计算延迟启动服务的等待时长
                upTask.setRestartTime(System.currentTimeMillis());
                JSONObject waitDelayResJson = waitRestartServerFinish(new ArrayList<>(restartBatch), taskId);
                if (waitDelayResJson.getIntValue("status") != 1) {
                    return waitDelayResJson;
                }
            }
        } else {
            // In this branch the delayed servers are handled on a detached thread, and the request
            // does not wait for the other servers to come up.
            if (delayRestartServerIds.size() > 0) {
                new Thread(() -> {
                    try {
                        // The thread works on its own copies and reads server names from
                        // upServerInfoManager rather than from the task, because the task may have
                        // ended by then.
                        List<String> localDelayRestartServerIds = new ArrayList<>(delayRestartServerIds);
                        List<String> needRestartServerIds = new ArrayList<>(selectedServerIds);
                        if (localDelayRestartServerIds.size() > 0) {
                            needRestartServerIds.removeAll(localDelayRestartServerIds);
                        }
                        JSONObject waitResJson = waitRestartServerFinishForThread(needRestartServerIds, taskId);
                        // A failed or abandoned wait is only logged; the delayed servers are still
                        // restarted one minute later.
                        if (waitResJson.getIntValue("status") != 1) {
                            uplogger.info("异步等待服务重启完成失败！返回结果：" + waitResJson.toJSONString());
                        }
                        if (localDelayRestartServerIds.size() > 0) {
                            uplogger.info("任务" + taskId + "本次升级检测到存在服务需要延迟启动,预计1分钟后开始启动需要延迟启动的服务...");
                            try {
                                Thread.sleep(1000 * 60);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            for (String serverId : localDelayRestartServerIds) {
                                Map<String, Object> requestMap = new HashMap<String, Object>();
                                requestMap.put("id", serverId);
                                requestMap.put("serverName", upServerInfoManager.getServerInfosByID(serverId).get(0).getServerName());
                                restart4Thread(requestMap);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
                // The request thread pauses one minute before answering and reports a failure if
                // the task was removed in the meantime. An interrupt just ends the pause early.
                try {
                    uplogger.info("检测到存在需要延时启动的服务，即将异步处理处理，服务实际启动情况请在“服务启停”菜单中查看 ...");
                    Thread.sleep(1000 * 60);
                    if (!this.taskManager.isTaskExists(taskId)) {
                        return failed("当前任务:" + taskId + "已经被取消！");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Sent on every successful path at 100 percent, whether or not the delayed servers are up
        // yet.
        webSocket.send(new WSMsgBody().change("重启服务", "当前批次升级完成，即将进入下一批次升级", 100f, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 0);
        return successed("启动服务成功!");
    }

    /**
     * Returns true once for a server whose name exactly equals the trimmed
     * MANUAL_SKIP_RESTART_SERVER setting. A value such as "abc_17" is compared as "abc". On a
     * match the key is removed from the settings file, so one setting skips one wait one time. Any
     * exception yields false.
     */
    private boolean isManualSkip(UpServerInfo upServerInfo) {
        try {
            String manualSkipRestartServer = UpSettingEnum.MANUAL_SKIP_RESTART_SERVER.getPropVal("");
            if (manualSkipRestartServer.contains("_")) {
                manualSkipRestartServer = manualSkipRestartServer.split("_")[0];
            }
            if (Util.isNotBlank(manualSkipRestartServer)) {
                if (manualSkipRestartServer.trim().equals(upServerInfo.getServerName())) {
                    PropUtil.remove(GCONSTUClient.upgradeSettingPath, UpSettingEnum.MANUAL_SKIP_RESTART_SERVER.getKey());
                    return true;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * Polls the given servers about once a minute until each has started, been skipped by hand, or
     * been dropped after the configured timeout. It returns a failure if the task is closed or an
     * exception occurs. Elapsed time comes from the task's restartTime, so that value must already
     * be set.
     */
    public JSONObject waitRestartServerFinish(List<String> needRestartServers, String taskId) {
        UpProcessRepository upProcessRepository = new UpProcessRepositoryImpl();
        //记录重启不成功的服务,下次检查
        List<String> waitSuccessServers = new ArrayList<>(needRestartServers);
        // Servers are removed from the working copy as they finish, while needRestartServers keeps
        // the total count used in messages.
        UpTask upTask = this.taskManager.getUpTaskByTaskId(taskId);
        WebSocketUtil webSocket = upTask.webSocket;
        // Passing 40 minutes only adds a "taking too long" note to the message; it never removes a
        // server.
        long restartErrorMaxTime = 40; //单位分钟；服务重启，预计从启动到启动完成最大时长
        try {
            while (waitSuccessServers.size() > 0) {
                // Whole minutes since the task's restartTime, by integer division; 125 000 ms
                // gives 2.
                long restartSpendTime = (System.currentTimeMillis() - upTask.getRestartTime()) / 1000 / 60;
                for (Iterator<String> iterator = waitSuccessServers.iterator(); iterator.hasNext(); ) {
                    String serverId = iterator.next();
                    UpProcess upProcess = upTask.getUpProcessById(serverId);
                    UpServerInfo upServerInfo = upProcess.getUpServerInfo();
                    JSONObject statusJson = upCheckServerUtil.checkOneServerStatus(serverId);
                    WSMsgBody wsMsgBody = buildWsMsg(upServerInfo).change("重启服务", "等待服务重启完成");
                    // The auto-skip limit is re-read for every server in every round, so a changed
                    // setting takes effect at once. A blank, unparsable, zero or negative value
                    // disables auto-skip.
                    String autoSkipRestartErrorServerMinuteTime = UpSettingEnum.AUTO_SKIP_RESTART_ERROR_SERVER_MINUTE_TIME.getPropVal("");
                    long maxTimeOut = 0l;
                    if (!Util.isEmpty(autoSkipRestartErrorServerMinuteTime)) {
                        try {
                            maxTimeOut = Long.parseLong(autoSkipRestartErrorServerMinuteTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (statusJson.getIntValue("status") == 1) {
                        //服务已启动成功
                        String msg = "启动成功！服务[" + upServerInfo.getServerName() + "]状态：" + statusJson.getString("message");
                        webSocket.send(wsMsgBody.change("重启服务", msg, percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 0);
                        iterator.remove();
                    } else if (isManualSkip(upServerInfo)) {
                        String msg = "人工干预强制跳过等待服务重启：" + upServerInfo.getMachineInfo() + "，不再等待服务重启完成";
                        webSocket.send(wsMsgBody.change("重启服务", msg, percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 0);
                        iterator.remove();
                    } else {
                        // Until the restart thread has written an entry for this server, the
                        // status is forced to 4 with a "wait result" message. This keeps an old
                        // failure status from being acted on while stop and start are still
                        // running.
                        if (!taskManager.restartServerReturnMap.containsKey(serverId)) {
                            //重启线程尚未返回结果,视为启动中
                            statusJson.put("serverStatus", 4);
                            statusJson.put("message", "服务启动中（wait result）");
                        }
                        int serverStatus = statusJson.getIntValue("serverStatus");
                        String startFailedReason = Util.null2String(statusJson.getString("startFailedReason"));
                        // With a limit of 30 minutes, a server still not up at minute 30 is
                        // dropped. It is removed from the task's upgrade servers, recorded as
                        // auto-skipped, and marked UPGRADE_FAILED both in memory and in the
                        // repository.
                        if (maxTimeOut > 0 && restartSpendTime >= maxTimeOut) {
                            iterator.remove();
                            String msg = "当前服务[" + upServerInfo.getServerName() + "]重启时间（" + restartSpendTime + "分钟）已超过设定的等待时间（" + maxTimeOut + "分钟）,将自动跳过当前服务升级";
                            webSocket.send(wsMsgBody.change("重启服务", msg, percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 0);
                            upTask.removeUpgradeServer(upServerInfo.getServerName());//去除升级
                            upTask.getAutoSkipErrorRestartServerIds().add(serverId); //记录自动跳过的服务
                            upProcess.setProcessStatus(UpProcess.ProcessStatusEnum.UPGRADE_FAILED);
                            upProcessRepository.updateProcessStatus(serverId, taskId, UpProcess.ProcessStatusEnum.UPGRADE_FAILED);
                        } else {
                            String msg = "等待服务启动，[" + upServerInfo.getServerName() + "]当前状态：" + statusJson.getString("message") + "已等" + restartSpendTime + "分钟"+(maxTimeOut>0?"。暂未超过设定的等待时间（"+maxTimeOut+"分钟）":"");
                            // Status 1 or 7 is treated as a failed start. If the restart thread
                            // recorded exception text, the entry is removed and the server is
                            // restarted once more, so the next round shows it as waiting again.
                            // Without such text, a contact hint and any captured failure reason
                            // are added and polling continues.
                            if (1 == serverStatus || 7 == serverStatus) {
                                if (taskManager.restartServerReturnMap.containsKey(serverId)
                                        && !Util.isBlank(taskManager.restartServerReturnMap.get(serverId))) {
                                    String findPersionMsg = "。当前启动失败，异常信息[" + taskManager.restartServerReturnMap.get(serverId) + "]。请根据异常信息做对应修复，升级程序会自动尝试再次启动该服务";
                                    msg += findPersionMsg;
                                    //再重启一次
                                    uplogger.info(upServerInfo.getMainInfoMsg() + "启动异常，尝试再次重启一下");
                                    taskManager.restartServerReturnMap.remove(serverId);
                                    Map<String, Object> requestMap = new HashMap<String, Object>();
                                    requestMap.put("id", serverId);
                                    requestMap.put("serverName", upServerInfo.getServerName());
                                    restart4Thread(requestMap);
                                } else {
                                    try {
                                        String findPersionMsg = "。" + (Util.isBlank(startFailedReason) ? "" : "捕获到启动失败原因【" + startFailedReason + "】。") + "当前启动失败，请联系【" + findPersionMsg(upServerInfo) + "】处理，处理完成后需要去“服务启停”菜单中重启该服务。升级程序仍将持续监测该服务状态变化";
                                        msg += findPersionMsg;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (restartSpendTime > restartErrorMaxTime) {
                                //启动时间过长
                                try {
                                    // Reached only when the status is not a failed one and more
                                    // than 40 whole minutes have passed.
                                    String findPersionMsg = "。当前启动时间过长，请联系【" + findPersionMsg(upServerInfo) + "】处理";
                                    msg += findPersionMsg;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            msg += " ######";
                            webSocket.send(wsMsgBody.change("重启服务", msg, percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 0);
                        }
                    }
                    // Checked after every server, so a closed task ends the wait within one status
                    // check.
                    if (this.taskManager.getUpTaskByTaskId(taskId) == null) {
                        return failed("任务" + taskId + "已被关闭,不再等待启动结果");
                    }
                }
                // Pauses one minute between rounds. The else part runs only in the last round,
                // once the list is empty, and names any ids in the task's auto-skip list.
                if (waitSuccessServers.size() > 0) {
                    try {
                        Thread.sleep(1000 * 60);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reports the remaining count against the full count passed in; after three of
                    // five servers are done it shows "剩余2(共5)".
                    webSocket.send(new WSMsgBody().change("重启服务",
                            "持续检测当前服务启动情况：剩余" + waitSuccessServers.size() + "(共" + needRestartServers.size() + ")个服务启动中......", percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 0);
                } else {
                    String msgTemp = "";
                    if (upTask.getAutoSkipErrorRestartServerIds().size() > 0) {
                        for (String sn : upTask.getAutoSkipErrorRestartServerIds()) {
                            msgTemp += "[" + sn + "]";
                        }
                        msgTemp = "其中" + upTask.getAutoSkipErrorRestartServerIds().size() + "个服务" + msgTemp + "因重启时间超过设定时间后，已自动忽略，不再等待启动完成。";
                    }
                    webSocket.send(new WSMsgBody().change("重启服务", "当前批次所有服务重启完成" + msgTemp, 100f, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return failed("等待服务启动过程出现异常" + e);
        }
        return successed("当前批次启动服务成功!");
    }

    /**
     * Log-only wait used by the detached delayed-restart thread. Time counts from this call, and
     * there is no auto-skip and no retry on restart errors. It gives up only once the task is gone
     * and either more than 40 minutes have passed or the first task in getAllTask has reached
     * SELECT_SERVERS or later.
     */
    public JSONObject waitRestartServerFinishForThread(List<String> needRestartServers, String taskId) {
        //记录重启不成功的服务,下次检查
        long startTime = System.currentTimeMillis();
        List<String> waitSuccessServers = new ArrayList<>(needRestartServers);
        try {
            while (waitSuccessServers.size() > 0) {
                long restartSpendTime = (System.currentTimeMillis() - startTime) / 1000 / 60;
                // While the task still exists, this wait has no time limit.
                if (!this.taskManager.isTaskExists(taskId)) {
                    //任务已结束时,超时或已有新任务进入选择服务阶段则不再等待
                    if (restartSpendTime > 40) {
                        return failed("任务" + taskId + "已结束,并且重启时间超过40分钟,不再等待启动结果");
                    }
                    // Only the first task in getAllTask's iteration order is checked.
                    Set<UpTask> allTask = this.taskManager.getAllTask();
                    if (allTask.size() > 0) {
                        UpTask newUpTask = allTask.iterator().next();
                        if (newUpTask.getStatus().getValue() >= Status.SELECT_SERVERS.getValue()) {
                            return failed("任务" + taskId + "已结束,并且已经发现有新的升级任务,不再等待启动结果");
                        }
                    }
                }
                for (Iterator<String> iterator = waitSuccessServers.iterator(); iterator.hasNext(); ) {
                    String serverId = iterator.next();
                    // Server info comes from upServerInfoManager rather than the task, since the
                    // task may already be gone.
                    UpServerInfo upServerInfo = upServerInfoManager.getServerInfosByID(serverId).get(0);
                    JSONObject statusJson = upCheckServerUtil.checkOneServerStatus(serverId);
                    if (statusJson.getIntValue("status") == 1) {
                        //服务已启动成功
                        String msg = "启动成功！服务[" + upServerInfo.getServerName() + "]状态：" + statusJson.getString("message");
                        uplogger.info(msg);
                        iterator.remove();
                    } else if (isManualSkip(upServerInfo)) {
                        String msg = "人工干预强制跳过等待服务重启：" + upServerInfo.getMachineInfo() + "，不再等待服务重启完成";
                        uplogger.info(msg);
                        iterator.remove();
                    } else {
                        String msg = "等待服务启动，[" + upServerInfo.getServerName() + "]当前状态：" + statusJson.getString("message") + "已等" + restartSpendTime + "分钟";
                        msg += " ######";
                        uplogger.info(msg);
                    }
                }
                if (waitSuccessServers.size() > 0) {
                    try {
                        Thread.sleep(1000 * 60);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    uplogger.info("等待服务启动，剩余" + waitSuccessServers.size() + "(共" + needRestartServers.size() + ")个服务启动中......");
                } else {
                    uplogger.info("所有服务启动成功！");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return failed("等待服务启动过程出现异常" + e);
        }
        return successed("当前批次启动服务成功!");
    }

    /**
     * If the server reports running (status 1), it is stopped synchronously and followed by a 15 s
     * pause; a stop-and-start then runs on a new thread. Errors in the first part are only logged
     * and do not prevent the thread from starting.
     */
    public void restart4Thread(Map<String, Object> requestMap) {
        //升级包触发了服务的重启功能,先尝试关闭服务,在开启
        try {
            String serverId = (String) requestMap.get("id");
            JSONObject statusJson = upCheckServerUtil.checkOneServerStatus(serverId);
            if (statusJson.getIntValue("status") == 1) {
                //查询接口中返回还存在运行中的情况
                action.stopServer(requestMap);
                Thread.sleep(1000 * 15);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
        }
        // The thread writes its outcome into taskManager.restartServerReturnMap: an empty string
        // when stop and start ran or when stop returned false, or the exception text when one was
        // thrown. waitRestartServerFinish treats a non-blank entry as a reason to retry.
        Thread thread = new Thread(() -> {
            String serverName = (String) requestMap.get("serverName");
            String serverId = (String) requestMap.get("id");
            String mainInfoMsg = "";
            try {
                UpServerInfo usi = upServerInfoManager.getServerInfosByID(serverId).get(0);
                mainInfoMsg = usi.getMainInfoMsg();
            } catch (Exception e1) {
                throw new RuntimeException(e1);
            }
            mainInfoMsg = Util.isBlank(mainInfoMsg) ? serverName : mainInfoMsg;
            try {
                // These two server names get runContainer = 1 in the shared request map before
                // stop and start.
                if ("ecode-ide".equalsIgnoreCase(serverName)||
                        "weaver-serverless".equalsIgnoreCase(serverName)) {
                    requestMap.put("runContainer", "1");
                }
                // Start runs only when stop reports true; otherwise the failure is just logged.
                boolean restartRes = action.stopServer(requestMap);
                if (restartRes) {
                    uplogger.info("执行启动服务" + mainInfoMsg + "动作", true);
                    action.startServer(requestMap);
                } else {
                    uplogger.info("启动服务" + mainInfoMsg + "失败", true);
                }
                taskManager.restartServerReturnMap.put(serverId, "");
            } catch (Exception e1) {
                e1.printStackTrace();
                taskManager.restartServerReturnMap.put(serverId, "启动服务出现异常：" + e1);
                uplogger.info("启动服务" + mainInfoMsg + "出现异常" + e1, true);
                logger.error("", e1);
            }
        });
        thread.start();
    }

    /**
     * Processes each entry under the config folder. Plain files are moved to the configed folder
     * untouched. Directories are applied by ConfigProcess and moved there on success, so a rerun
     * only sees what is still pending. A missing config folder counts as success.
     */
    public JSONObject checkConfigFile(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        String targetPage = (String) request.getAttribute("targetPage");
        WebSocketUtil webSocket = upTask.webSocket;
        boolean allsuccess = true;
        String errorMsg = "";
        String waitConfigFilePath = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "config" + File.separator;
        String configedFilePath = GCONSTUClient.sqlExecuteRootPath + "public" + File.separator + "configed" + File.separator;
        File configF = new File(waitConfigFilePath);
        if (!configF.exists()) {
            return successed("未发现新增的配置文件，检查配置文件结束");
        }
        File[] files = configF.listFiles();

        WSMsgBody wsMsgBody = new WSMsgBody();
        List<String> updateConfigFailedFileName = new ArrayList<>();
        // A failure does not stop the loop: later entries are still processed, and errorMsg keeps
        // the message of the last failing directory.
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String configPath = f.getAbsolutePath();
            try {
                if (!f.isDirectory()) {
                    webSocket.send(wsMsgBody.change("自动配置", "配置文件" + f.getAbsolutePath() + "不是配置文件目录，不做处理", percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);
                    UpFileUtil.moveFileToDirectory(f, new File(configedFilePath), true);
                } else {
                    webSocket.send(wsMsgBody.change("自动配置", "开始处理配置文件" + f.getAbsolutePath(), percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);
                    ConfigProcess configProcess = ConfigProcess.getInstance();
                    JSONObject configRes = configProcess.upgrade(configPath);
                    // A failed directory stays under config, so the next run retries it.
                    if (configRes.getIntValue("status") != 1) {
                        errorMsg = StrUtil.emptyToDefault((String) configRes.get("message"), "配置文件" + f.getAbsolutePath() + "配置失败");
                        allsuccess = false;
                        webSocket.send(wsMsgBody.change("自动配置", errorMsg, percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);
                    } else {
                        UpFileUtil.moveDirectoryToDirectory(f, new File(configedFilePath), true);
                        webSocket.send(wsMsgBody.change("自动配置", "配置文件" + f.getAbsolutePath() + "处理完成", percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);

                        //补充安装，处理逻辑
                        if (upTask.getAddInstallStatu() == 2) {
                            // For a supplementary install (getAddInstallStatu() == 2), each
                            // successfully applied directory also triggers updateAddConfig on the
                            // first upgrade package's unzipped folder. A false result returns at
                            // once and leaves the remaining entries unprocessed.
                            UpPackageFile upPackageFile = upTask.getUpgradePackages().get(0);
                            String upPackageFilePath = UpFileUtil.formatLinuxPath(GCONSTUClient.unzipVersionTempPath + upPackageFile.getRootDir() + "_" + upPackageFile.getPgCode());
                            boolean result = ServiceUtil.updateAddConfig(upPackageFilePath,upPackageFile.getPgCode());
                            if (result) {
                                webSocket.send(wsMsgBody.change("自动配置", "补充安装特殊处理配置成功", percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);
                            } else {
                                return failed("补充安装处理配置中心失败");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("升级时配置处理失败：", e);
                // An exception marks the run as failed, but the remaining entries are still
                // processed.
                allsuccess = false;
                webSocket.send(wsMsgBody.change("清理升级临时文件", "处理配置文件" + f.getAbsolutePath() + "出现异常" + e, percent, upTask.getCurrentIndex(), upTask.getTotal()), UpTask.targetPage, 20);
            }
        }
        if (allsuccess) {
            return successed("配置文件处理成功");
        } else {
            return failed(errorMsg);
        }
    }

    /**
     * 信创环境和非单体环境不升级JDK；其余环境按版本预检必须全部为JDK8。
     * JDK8时需校验升级包是否按机器架构携带可用的 weaver-bisheng-sdk 压缩包；满足条件才静默升级。
     */
    private JSONObject upgradeJdkWithUpgradePackageIfNeeded(UpTask upTask,
                                                           WebSocketUtil webSocket,
                                                           WSMsgBody wsMsgBody,
                                                           int index,
                                                           int total) {
        // The gates run in order: platform flag, standalone config, packages present, machines
        // found, precheck, package choice, architecture archive. Every exit returns success with
        // an explanatory message, so the caller never treats this step as a failure.
        if (PlatformConfigHelper.withJar) {
            logJdkStep(upTask, webSocket, wsMsgBody, index, total, "信创环境跳过weaver-bisheng-sdk升级");
            return successed("信创环境跳过weaver-bisheng-sdk升级");
        }
        // 仅单体环境升级
        if (!NacosService.useLocalConfig()) {
            logJdkStep(upTask, webSocket, wsMsgBody, index, total, "非单体环境跳过weaver-bisheng-sdk升级");
            return successed("非单体环境跳过weaver-bisheng-sdk升级");
        }
        CopyOnWriteArrayList<UpPackageFile> upgradePackages = upTask.getUpgradePackages();
        if (CollectionUtils.isEmpty(upgradePackages)) {
            logJdkStep(upTask, webSocket, wsMsgBody, index, total, "未发现升级包，跳过weaver-bisheng-sdk升级");
            return successed("未发现升级包，跳过weaver-bisheng-sdk升级");
        }
        // Builds one entry per machine across all E10 Java servers the manager knows, not only the
        // servers selected for this upgrade.
        List<MachineCheckInfo> machineInfos = buildMachineCheckInfos();
        if (machineInfos.isEmpty()) {
            logJdkStep(upTask, webSocket, wsMsgBody, index, total, "未发现需要升级的机器，跳过weaver-bisheng-sdk升级");
            return successed("未发现需要升级的机器，跳过weaver-bisheng-sdk升级");
        }
        logJdkDetail("weaver-bisheng-sdk升级候选机器数: " + machineInfos.size()
                + "，IP列表: "
                + machineInfos.stream().map(info -> info.ip + "(" + info.machineId + ")").collect(Collectors.joining(", ")));

        JSONObject precheckRes = precheckJdkUpgrade(machineInfos, upTask, webSocket, wsMsgBody, index, total);
        if (precheckRes.getIntValue("status") != 1) {
            String message = StrUtil.emptyToDefault(precheckRes.getString("message"), "weaver-bisheng-sdk升级前置检查未通过");
            logJdkDetail(message + "，已跳过weaver-bisheng-sdk升级");
            return successed(message + "，已跳过weaver-bisheng-sdk升级");
        }

        // 需要升级，寻找升级包
        UpPackageFile upPackageFile = resolveJdkPackage(upgradePackages);
        if (upPackageFile == null) {
            logJdkStep(upTask, webSocket, wsMsgBody, index, total, "未找到可用的升级包，跳过weaver-bisheng-sdk升级");
            return successed("未找到可用的升级包，跳过weaver-bisheng-sdk升级");
        }
        logJdkDetail("weaver-bisheng-sdk升级包选择: pgCode=" + upPackageFile.getPgCode()
                + ", pgFile=" + upPackageFile.getPgFileName()
                + ", rootDir=" + upPackageFile.getRootDir()
                + ", category=" + (upPackageFile.getPgCategory() == null ? "" : upPackageFile.getPgCategory().getInfo()));
        // With a blank rootDir and pgCode P1, the archive is searched under unzipVersionTempPath +
        // "ecology_P1/public/tools/jdk/" plus the architecture folder.
        String rootDir = StrUtil.emptyToDefault(upPackageFile.getRootDir(), "ecology");
        String jdkBaseDir = GCONSTUClient.unzipVersionTempPath + rootDir + "_" + upPackageFile.getPgCode()
                + File.separator + "public" + File.separator + "tools" + File.separator + "jdk";
        logJdkDetail("weaver-bisheng-sdk升级包目录: " + jdkBaseDir);
        // The precheck has ensured all machines share one OS type, so the first machine's type
        // picks the architecture folder for all of them.
        String osType = machineInfos.get(0).osType;
        String archDir = resolveArchDir(osType);
        logJdkDetail("weaver-bisheng-sdk升级架构目录: " + archDir + "，osType=" + osType);
        String jdkPackageFile = resolveJdkPackageFile(jdkBaseDir, archDir);
        if (StrUtil.isBlank(jdkPackageFile)) {
            String message = "升级包未携带架构[" + archDir + "]的weaver-bisheng-sdk压缩包，已跳过weaver-bisheng-sdk升级";
            logJdkStep(upTask, webSocket, wsMsgBody, index, total, message);
            return successed(message);
        }
        logJdkDetail("weaver-bisheng-sdk升级包路径: " + jdkPackageFile + "，大小: " + new File(jdkPackageFile).length());

        logJdkStep(upTask, webSocket, wsMsgBody, index, total, "开始静默升级weaver-bisheng-sdk");
        // One timestamp tag with second resolution is shared by every machine upgraded in this
        // run.
        String backupTag = DateUtil.format(new Date(), "yyyyMMddHHmmss");
        JdkUpgrader jdkUpgrader = new JdkUpgrader();
        List<String> failedMachines = new ArrayList<>();
        // Each machine's OS type is read again and its server info checked. A mismatch or missing
        // info puts it on the failed list and the loop moves on. Only the machine's first
        // ServerInfo is handed to the upgrader.
        for (MachineCheckInfo machineInfo : machineInfos) {
            String ip = machineInfo.ip;
            String machineId = machineInfo.machineId;
            String currentOsType = SystemUtil.getOs(machineId);
            if (!StrUtil.equals(currentOsType, osType)) {
                failedMachines.add(ip + "(架构不一致:" + currentOsType + ")");
                continue;
            }
            List<ServerInfo> serverInfos = machineInfo.serverInfos;
            if (CollectionUtils.isEmpty(serverInfos)) {
                failedMachines.add(ip + "(未找到服务信息)");
                continue;
            }
            ServerInfo serverInfo = serverInfos.get(0);
            String logPrefix = "服务器[" + ip + "]: ";
            logJdkDetail(logPrefix + "准备升级weaver-bisheng-sdk，machineId=" + machineId + "，osType=" + currentOsType);
            boolean ok = jdkUpgrader.upgradeJdkForLinuxServer(serverInfo, jdkPackageFile, new File(jdkPackageFile).getName(),
                    "", logPrefix, backupTag);
            if (!ok) {
                failedMachines.add(ip);
            }
        }
        // Failed machines are listed in the message, yet the step still returns success.
        if (!failedMachines.isEmpty()) {
            String message = "weaver-bisheng-sdk升级失败，已跳过失败机器：" + String.join(", ", failedMachines);
            logJdkStep(upTask, webSocket, wsMsgBody, index, total, message);
            return successed(message);
        }
        logJdkStep(upTask, webSocket, wsMsgBody, index, total, "weaver-bisheng-sdk升级完成");
        return successed("weaver-bisheng-sdk升级完成");
    }

    /**
     * 基于服务器信息构建机器维度的检测对象
     */
    private List<MachineCheckInfo> buildMachineCheckInfos() {
        // 使用升级类型的ServerInfoManager
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
        // Groups servers by machine id in first-seen order, dropping entries without machine info
        // or with a blank id. Servers on A, B, A give two entries, with A holding two servers, and
        // the OS type is looked up once per machine.
        List<ServerInfo> allE10Servers = serverInfoManager.getAllE10JavaServerInfos();
        if (CollectionUtils.isEmpty(allE10Servers)) {
            return Collections.emptyList();
        }
        Map<String, MachineCheckInfo> machineInfoMap = new LinkedHashMap<>();
        for (ServerInfo serverInfo : allE10Servers) {
            if (serverInfo == null || serverInfo.getMachineInfo() == null) {
                continue;
            }
            String machineId = serverInfo.getMachineInfo().getId();
            if (StrUtil.isBlank(machineId)) {
                continue;
            }
            MachineCheckInfo info = machineInfoMap.get(machineId);
            if (info == null) {
                info = new MachineCheckInfo();
                info.machineId = machineId;
                info.ip = serverInfo.getMachineInfo().getIp();
                info.osType = SystemUtil.getOs(machineId);
                info.serverInfos = new ArrayList<>();
                machineInfoMap.put(machineId, info);
            }
            info.serverInfos.add(serverInfo);
        }
        return new ArrayList<>(machineInfoMap.values());
    }

    /**
     * weaver-bisheng-sdk静默升级前置条件校验
     */
    private JSONObject precheckJdkUpgrade(List<MachineCheckInfo> machineInfos,
                                         UpTask upTask,
                                         WebSocketUtil webSocket,
                                         WSMsgBody wsMsgBody,
                                         int index,
                                         int total) {
        // Three gates run in order, each returning a failure that lists the offending machines: a
        // usable OS type, a single OS type across all machines, and JDK major version 8 on every
        // machine.
        logJdkStep(upTask, webSocket, wsMsgBody, index, total, "开始weaver-bisheng-sdk升级前置检查");
        // OS校验：非空且不以win开头即视为Linux
        List<String> invalidOsMachines = new ArrayList<>();
        Map<String, List<String>> osTypeMap = new LinkedHashMap<>();
        for (MachineCheckInfo info : machineInfos) {
            String osType = StrUtil.emptyToDefault(info.osType, "");
            logJdkDetail("JDK预检: machineId=" + info.machineId + ", ip=" + info.ip + ", osType=" + osType);
            if (StrUtil.isBlank(osType) || osType.startsWith("win")) {
                invalidOsMachines.add(info.ip + "(" + osType + ")");
            } else {
                osTypeMap.computeIfAbsent(osType, key -> new ArrayList<>()).add(info.ip);
            }
        }
        if (!invalidOsMachines.isEmpty()) {
            String message = "存在非Linux机器，已跳过weaver-bisheng-sdk升级："
                    + String.join(", ", invalidOsMachines);
            logJdkStep(upTask, webSocket, wsMsgBody, index, total, message);
            return failed(message);
        }

        // 要求所有机器架构一致
        if (osTypeMap.size() > 1) {
            // Lists each OS type with its IP list, separated by "; ", and trims the trailing
            // space.
            StringBuilder sb = new StringBuilder("机器架构不一致，已跳过weaver-bisheng-sdk升级：");
            for (Map.Entry<String, List<String>> entry : osTypeMap.entrySet()) {
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append("; ");
            }
            String message = sb.toString().trim();
            logJdkStep(upTask, webSocket, wsMsgBody, index, total, message);
            return failed(message);
        }

        // JDK版本校验
        List<String> notJdk8Machines = new ArrayList<>();
        // A machine fails this gate when it has no server info, its version cannot be resolved, or
        // the resolved version is not 8.
        for (MachineCheckInfo info : machineInfos) {
            if (CollectionUtils.isEmpty(info.serverInfos)) {
                notJdk8Machines.add(info.ip + "(无法获取服务信息)");
                continue;
            }
            Optional<String> versionOpt = JdkVersionQueryService.getInstance()
                    .resolveJavaVersion(info.serverInfos);
            if (!versionOpt.isPresent()) {
                notJdk8Machines.add(info.ip + "(无法获取JDK版本)");
                continue;
            }
            String version = versionOpt.get();
            logJdkDetail("JDK预检: machineId=" + info.machineId + ", ip=" + info.ip + ", jdkVersion=" + version);
            if (!isJdk8Version(version)) {
                notJdk8Machines.add(info.ip + "(当前JDK版本:" + version + ")");
            }
        }
        if (!notJdk8Machines.isEmpty()) {
            String message = "存在非JDK8机器，已跳过weaver-bisheng-sdk升级："
                    + String.join(", ", notJdk8Machines);
            logJdkStep(upTask, webSocket, wsMsgBody, index, total, message);
            return failed(message);
        }
        logJdkStep(upTask, webSocket, wsMsgBody, index, total, "weaver-bisheng-sdk升级前置检查通过");
        return successed("weaver-bisheng-sdk升级前置检查通过");
    }

    /**
     * 判断是否为JDK8
     */
    private boolean isJdk8Version(String version) {
        // Handles legacy and modern version strings. "1.8.0_292", "8u292" and "8.0.1" return true.
        // "1.7.0_80", "11.0.2" and "17" return false. Blank input, text with no leading digits, or
        // a digit run too long for int also returns false.
        if (StrUtil.isBlank(version)) {
            return false;
        }
        String value = version.trim();
        if (value.startsWith("1.8")) {
            return true;
        }
        if (value.startsWith("1.")) {
            String rest = value.substring(2);
            int i = 0;
            while (i < rest.length() && Character.isDigit(rest.charAt(i))) {
                i++;
            }
            if (i == 0) {
                return false;
            }
            return "8".equals(rest.substring(0, i));
        }
        int i = 0;
        while (i < value.length() && Character.isDigit(value.charAt(i))) {
            i++;
        }
        if (i == 0) {
            return false;
        }
        try {
            return Integer.parseInt(value.substring(0, i)) == 8;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 在升级包目录中查找可用的weaver-bisheng-sdk压缩包
     */
    private String resolveJdkPackageFile(String jdkBaseDir, String archDir) {
        // Looks only at regular files in the architecture sub-folder, sorted by name, and takes
        // the first .zip, else the first .tar.gz or .tgz, else the first .tar; extensions are
        // matched case-insensitively. Given b.tar.gz, a.tar and c.zip it returns c.zip, and
        // without c.zip it returns b.tar.gz. Returns null when nothing qualifies.
        String jdkArchDir = jdkBaseDir + File.separator + archDir;
        File dir = new File(jdkArchDir);
        if (!dir.exists() || !dir.isDirectory()) {
            logJdkDetail("weaver-bisheng-sdk升级包目录不存在: " + jdkArchDir);
            return null;
        }
        File[] files = dir.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            logJdkDetail("weaver-bisheng-sdk升级包目录未发现压缩包: " + jdkArchDir);
            return null;
        }
        List<File> fileList = new ArrayList<>(Arrays.asList(files));
        fileList.sort(Comparator.comparing(File::getName));
        for (File file : fileList) {
            String name = file.getName().toLowerCase();
            if (name.endsWith(".zip")) {
                return file.getAbsolutePath();
            }
        }
        for (File file : fileList) {
            String name = file.getName().toLowerCase();
            if (name.endsWith(".tar.gz") || name.endsWith(".tgz")) {
                return file.getAbsolutePath();
            }
        }
        for (File file : fileList) {
            String name = file.getName().toLowerCase();
            if (name.endsWith(".tar")) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * 根据OS类型映射架构目录
     */
    private String resolveArchDir(String osType) {
        // Only the exact value "arm" selects the ARM folder; any other value, including null,
        // selects linux-x86.
        if ("arm".equals(osType)) {
            return "linux-arm";
        }
        return "linux-x86";
    }

    /**
     * 解析JDK升级包（优先ecology，其次ECOLOGY类型）
     */
    private UpPackageFile resolveJdkPackage(List<UpPackageFile> upgradePackages) {
        // Given X (rootDir "foo", category ECOLOGY) and Y (rootDir "ECOLOGY"), Y wins, because the
        // case-insensitive root-dir match is checked first. If neither rule matches, the first
        // package is used.
        if (CollectionUtils.isEmpty(upgradePackages)) {
            return null;
        }
        for (UpPackageFile upg : upgradePackages) {
            String rootDir = StrUtil.emptyToDefault(upg.getRootDir(), "");
            if ("ecology".equalsIgnoreCase(rootDir)) {
                return upg;
            }
        }
        for (UpPackageFile upg : upgradePackages) {
            if (upg.getPgCategory() == PackageCategoryEnum.ECOLOGY) {
                return upg;
            }
        }
        return upgradePackages.get(0);
    }

    /**
     * Writes only to the upgrade log.
     */
    private void logJdkDetail(String message) {
        uplogger.info(message);
    }

    /**
     * Sends only to the progress page over the WebSocket and does not write to the log.
     */
    private void logJdkStep(UpTask upTask, WebSocketUtil webSocket, WSMsgBody wsMsgBody, int index, int total, String message) {
        webSocket.send(wsMsgBody.change("weaver-bisheng-sdk升级", message, percent, index, total), UpTask.targetPage, 20);
    }

    /**
     * Per-machine aggregate filled only by buildMachineCheckInfos: the machine id, its IP, the OS
     * type looked up once, and every server on that machine.
     */
    private static class MachineCheckInfo {
        private String machineId;
        private String ip;
        private String osType;
        private List<ServerInfo> serverInfos;
    }

    /**
     * Returns a fixed support-contact label for failure messages, chosen first by server name and
     * then by PlatformConfigHelper.isXC(), without any lookup.
     */
    public static String findPersionMsg(UpServerInfo upServerInfo) {
        if (upServerInfo.getServerName().equalsIgnoreCase("weaver-im")) {
            return "技术支持-李明";
        }
        if (upServerInfo.getServerName().equalsIgnoreCase("")) {
            return "技术支持-王芳";
        }
        if (PlatformConfigHelper.isXC()) {
            return "技术支持-赵强";
        }
        return "技术支持-陈静";
    }

    /**
     * Deletes this server's unzip temp folder and the shared unzipped-version folder. Errors are
     * only logged, and the result is always success. Because the shared folder goes with the first
     * cleanup, anything under it (the hook, the JDK archive) must be used before then.
     */
    public JSONObject cleanUpgradeTempFiles(UpProcess upProcess) {
        try {
            String unzipTempPath = Util.null2String(GCONSTUClient.getUnzipTempPath(upProcess.getUpServerInfo().getServerId()));
            File unzipTemp = new File(unzipTempPath);
            if (unzipTemp.exists()) {
                UpFileUtil.deleteFileWithForce(unzipTemp.getAbsolutePath(), true);
            }
            File unzipVersionTemp = new File(GCONSTUClient.unzipVersionTempPath);
            if (unzipVersionTemp.exists()) {
                UpFileUtil.deleteFileWithForce(unzipVersionTemp.getAbsolutePath(), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            uplogger.info("清理升级临时文件失败：" + e);
        }
        return successed("删除升级临时文件成功！");
    }

    @Override
    public JSONObject checkDB(HttpServletRequest req) {
        // Database, backup, unzip, file-overwrite and SQL operations are rejected here with the
        // same state-mismatch failure.
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest req) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest req) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject bakDB(HttpServletRequest req) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject executeSql(HttpServletRequest req) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest req) {
        // In this state, continue simply reruns restartServer; with a non-blank operationType
        // attribute the pass resumes at the saved currentIndex.
        return restartServer(req);
    }

    @Override
    public JSONObject stopServer(HttpServletRequest req) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject lastWork(HttpServletRequest req) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest req) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }
}
