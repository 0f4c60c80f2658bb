/*
 * Takes warning events from a shared queue and, for each one, may first gather diagnostic data and
 * then runs the follow-up operations configured for that warning option and severity. run loops
 * forever. Every 500 ms it pulls events from WarningSharedResource.getOp() until that returns
 * null. For each event it queries the enabled WarnAfterOperation rows and hands each row to an
 * executor obtained from ExecutorFactory. Operation type 1 clears the logs configured for the
 * warned machine, and type 3 asks E10 Java services for thread dumps through a class loaded
 * reflectively from the "rule-ui" rule's classloader, with the class and method cached in static
 * fields.
 */
package weaver.monitor.rule.common.warn;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.clearLog.ClearLogHelper;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.log.ServerLogManager;
import weaver.monitor.rule.common.entity.warn.WarnAfterOperation;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.operationLog.api.OperationLogUtil;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.rule.common.warn.ai.group.BaseCollector;
import weaver.monitor.rule.common.warn.ai.group.SystemCpuDataCollector;
import weaver.monitor.rule.common.warn.ai.group.SystemDiskspaceDataCollector;
import weaver.monitor.rule.common.warn.ai.group.SystemMemDataCollector;
import weaver.monitor.rule.common.warn.content.WarnAIContent;
import weaver.monitor.rule.common.warn.content.WarnOptionId;

/**
 * 处理完告警解决方案
 **/
public class WarningAfterOperationConsumer extends WarningConsumer implements Runnable {

    /**
     * Private so that the only instance is the one created by the holder below.
     */
    private WarningAfterOperationConsumer() {
    }

    /**
     * Holder idiom: the JVM initialises this nested class on the first getInstance call, so HOLDER
     * is built lazily and exactly once under class-initialisation locking.
     */
    private static class WarningAfterOperationConsumerHolder {
        private final static WarningAfterOperationConsumer HOLDER = new WarningAfterOperationConsumer();
    }

    public static WarningAfterOperationConsumer getInstance() {
        return WarningAfterOperationConsumerHolder.HOLDER;
    }

    @Override
    public void run() {
        // Never exits. Each pass waits 500 ms, then handles every event queued so far before
        // waiting again.
        while (true) {
            try {
                Thread.sleep(500);
            } catch (Exception ignored) {
            }
            WarnInfoDTO warnInfoDTO = WarningSharedResource.getOp();
            // Drains the queue. The finally block fetches the next event even when handling the
            // current one throws, so one bad event does not stop the others.
            while (warnInfoDTO != null) {
                try {
                    WarnOption warnOption = warnInfoDTO.getWarnOption();
                    // Data collection runs on this thread and finishes before any follow-up
                    // operation is queued.
                    if (WarnAIContent.isEnable()) {
                        warnCollectData(warnInfoDTO);
                    }
                    // Selects the enabled operations bound to this warning option; the severity
                    // condition is added below.
                    LambdaQueryWrapper<WarnAfterOperation> queryWrapper = new LambdaQueryWrapper<WarnAfterOperation>()
                            .eq(WarnAfterOperation::getOptionId, warnOption.getId())
                            .eq(WarnAfterOperation::getEnable, 1);
                    // Each severity has its own flag column. A level that is neither HIGH nor MID,
                    // including LOW, falls through to operationLow.
                    if (warnInfoDTO.getWarnLevel() == WarnLevel.HIGH) {
                        queryWrapper.eq(WarnAfterOperation::getOperationHigh, 1);
                    } else if (warnInfoDTO.getWarnLevel() == WarnLevel.MID) {
                        queryWrapper.eq(WarnAfterOperation::getOperationMiddle, 1);
                    } else
                        queryWrapper.eq(WarnAfterOperation::getOperationLow, 1);
                    List<WarnAfterOperation> warnAfterOperation = warnAfterOperationMapper.selectList(queryWrapper);
                    for (WarnAfterOperation afterOperation : warnAfterOperation) {
                        // The executor is requested per operation row, with the name "wo-" plus
                        // the operation name and a pool size of 1.
                        ExecutorService executorService = ExecutorFactory.getFixedThreadPool("wo-" + afterOperation.getOperationName(), 1);
                        // warnInfoDTO is reassigned in the finally block, so the lambda needs this
                        // effectively-final copy.
                        WarnInfoDTO finalWarnInfoDTO = warnInfoDTO;
                        executorService.execute(() -> {
                            try {
                                // Only types 1 (log clearing) and 3 (thread output) do anything;
                                // rows of any other type run an empty task.
                                if (afterOperation.getOperationType() == 1) {
                                    deleteLogOperation(finalWarnInfoDTO);
                                } else if (afterOperation.getOperationType() == 3) {
                                    outputThreadOperation(finalWarnInfoDTO);
                                }
                            }catch (Exception e){
                                // Task failures are logged together with the operation name,
                                // because the submitting loop has already moved on.
                                logger.error("告警触发动作执行异常，"+afterOperation.getOperationName(), e);
                            }
                        });
                    }
                } catch (Exception e) {
                    logger.error("告警后操作失败02", e);
                } finally {
                    warnInfoDTO = WarningSharedResource.getOp();
                }
            }
        }
    }

    /**
     * Picks collectors by matching the option id against the WarnOptionId constants; an option
     * matching none collects nothing. Throwable is caught so a collector failure cannot break the
     * consumer loop.
     */
    private void warnCollectData(WarnInfoDTO warnInfoDTO) {
        try {
            //内存异常
            if (warnInfoDTO.getWarnOption().getId().equals(WarnOptionId.SYSTEM_MEM.getWarnOptionId())) {
                //记录内存排名前十的进程信息
                new SystemMemDataCollector().saveProcessMemTop10(warnInfoDTO.getIp());
                //采集Linux-/var/log/messages日志信息
                new SystemMemDataCollector().saveLinuxMessageLogInfo(warnInfoDTO.getIp());
            } else if (warnInfoDTO.getWarnOption().getId().equals(WarnOptionId.SYSTEM_CPU.getWarnOptionId())) {
                // CPU warnings record the top CPU processes, top output and the message log.
                new SystemCpuDataCollector().saveProcessCpuTop10(warnInfoDTO.getIp());
                new BaseCollector().saveLinuxTopInfo(warnInfoDTO.getIp());
                new SystemMemDataCollector().saveLinuxMessageLogInfo(warnInfoDTO.getIp());
            } else if (warnInfoDTO.getWarnOption().getId().equals(WarnOptionId.SYSTEM_DISKSPACE.getWarnOptionId())
                    || warnInfoDTO.getWarnOption().getId().equals(WarnOptionId.SYSTEM_GEN_DISKSPACE.getWarnOptionId())) {
                // Both disk-space option ids use the large-file collector, which also receives the
                // warning text.
                new SystemDiskspaceDataCollector().saveLargeFiles(warnInfoDTO.getWarnContent(), warnInfoDTO.getIp());
            } else if (warnInfoDTO.getWarnOption().getId().equals(WarnOptionId.SYSTEM_LOADAVG.getWarnOptionId())) {
                new BaseCollector().saveLinuxTopInfo(warnInfoDTO.getIp());
                new SystemMemDataCollector().saveLinuxMessageLogInfo(warnInfoDTO.getIp());
            }
        } catch (Throwable e) {
            logger.error("告警后采集数据异常", e);
        }
    }

    /**
     * Looks up the machine by the warning's IP and returns quietly if none is known. Otherwise it
     * clears every log entry configured for that machine's id.
     */
    private void deleteLogOperation(WarnInfoDTO finalWarnInfoDTO) {
        //清理该机器配置的日志
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(finalWarnInfoDTO.getIp());
        if (machineInfo == null) {
            return;
        }
        String msg;
        List<ServerLogManager> serverLogManagers = serverLogManagerMapper.selectList(new LambdaQueryWrapper<ServerLogManager>().eq(ServerLogManager::getMachineId, machineInfo.getId()));
        for (ServerLogManager serverLogManager : serverLogManagers) {
            // Each entry has its own try, so one failed clear does not skip the remaining entries.
            try {
                Long now = System.currentTimeMillis();
                // The time window is computed per entry from its own clear time range against the
                // current time.
                Long timeDiff = ClearLogHelper.parseTimeDiff(serverLogManager.getClearTimeRange(), now, false);
                System.out.println("clear磁盘空间告警自动触发清理日志，ip:" + machineInfo.getIp() + "，路径：" + serverLogManager.getLogPath() + "，日志：" + serverLogManager.getFileName());
                boolean rs = ClearLogHelper.doClearLog(serverLogManager, machineInfo.getId(), serverLogManager.getClearTimeRange(), serverLogManager.getFileName(), serverLogManager.getLogPath(), timeDiff, true);
                msg = "磁盘空间告警自动触发清理日志，ip:" + machineInfo.getIp() + "，路径：" + serverLogManager.getLogPath() + "，日志：" + serverLogManager.getFileName() + "，结果：" + rs;
                logger.info(msg);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("告警触发自动清理日志异常日志类型" + serverLogManager.getId(), e);
            }
        }
        msg = "磁盘空间告警自动触发清理日志已完成";
        // One summary operation-log record is written after the loop, even if no entries exist or
        // every clear failed.
        OperationLog ol = new OperationLog("system_operation", machineInfo.getIp(), "autoClearLog", "告警触发清理日志", msg, "system");
        OperationLogUtil.getInstance().addLog(ol);
    }

    /**
     * 需要对所有微服务输出线程的告警项id和名称
     */
    private static final Map<String, String> afterOutPutAllServerStack = new HashMap<String, String>() {{
        // Option ids whose warnings trigger thread output for all E10 Java services rather than
        // only the warned target.
        put("483aa654-a865-386a-7005-f4fc2fa47679", "Mysql线程数");
        put("4cc086be-c014-87bc-90d7-0a03c1675998", "Redis客户端连接数");
        put("082c434b-e504-4f84-84fd-7863383e3d85", "周边服务状态异常告警");
        put("17f2d4f9-7855-1e9a-e666-cff8ae0b8b31", "RedisQPS");
    }};
    /**
     * Also one of the map keys above. For this option the warned service's status is checked
     * first.
     */
    private static final String aroundServerStatusWarn = "082c434b-e504-4f84-84fd-7863383e3d85";

    /**
     * Looked up on first use in outputThreadOperation and reused afterwards.
     */
    private static Class<?> scanCheckServiceClass = null;
    private static Method createJstakMethod = null;

    /**
     * 输出线程
     *
     * @param warnInfoDTO 告警内容
     */
    private void outputThreadOperation(WarnInfoDTO warnInfoDTO) {
        //判断对应哪个微服务和对应哪个机器
        List<ServerInfo> serverInfos;
        // Ids in the map widen the target to all E10 Java services; other ids target only the
        // warned machine or service.
        if (afterOutPutAllServerStack.containsKey(warnInfoDTO.getWarnOption().getId())) {
            if (aroundServerStatusWarn.equals(warnInfoDTO.getWarnOption().getId())) {
                try {
                    // Refreshes the status of the first service registered under the warned id.
                    // Status 1 means the service started normally, so no dump is taken. If this
                    // check throws, the error is logged and dumps for all services still proceed.
                    ServerInfo serverInfo = ServerAction.getInstance().getStatus(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(warnInfoDTO.getServerInfo().getId()).get(0));
                    if (serverInfo.getServerstatus() == 1) {//只对启动异常的输出
                        return;
                    }
                } catch (Exception e) {
                    logger.error("outputThreadOperation error", e);
                }
            }
            //对所有E10 java微服务做
            serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllE10JavaServerInfos();
        } else {
            //只对告警机器做
            if (warnInfoDTO.getIp() != null && (warnInfoDTO.getServerInfo() == null || warnInfoDTO.getServerInfo().getId() == null)) {
                serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(warnInfoDTO.getIp());
            } else {
                serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(warnInfoDTO.getServerInfo().getId());
            }
        }
        //只保留E10微服务，并过滤非java服务
        serverInfos = serverInfos.stream()
                .filter(serverInfo1 -> StringUtils.equalsIgnoreCase(serverInfo1.getServertype(), "E10_MICRO"))
                .filter(serverInfo1 -> {
                    // The exclusion list is rebuilt for each server tested; matching is by exact
                    // server name.
                    List<String> notJavaServers = new ArrayList<String>() {
                        {
                            add("ecode-ide");
                            add("weaver-serverless");
                            //非java程序
                            add("weaver-im");
                            add("weaver-im-leveldb");
                        }
                    };
                    return !notJavaServers.contains(serverInfo1.getServerName());
                })
                .collect(Collectors.toList());
        // With no targets, the method returns before any reflective loading happens.
        if (serverInfos.size() == 0) {
            return;
        }
        String classname = "weaver.monitor.rule.common.scanRobot.ScanCheckService";
        try {
            // The class comes from the classloader of the latest "rule-ui" rule, so it is resolved
            // at run time instead of being linked directly.
            if (scanCheckServiceClass == null) {
                scanCheckServiceClass = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(classname);
            }
            if (createJstakMethod == null) {
                createJstakMethod = scanCheckServiceClass.getMethod("createJstak", ServerInfo.class);
            }
            // A fresh instance serves this call. Each server's dump is invoked separately, and a
            // failure is logged without stopping the rest.
            Object instance = scanCheckServiceClass.newInstance();
            for (ServerInfo serverInfo : serverInfos) {
                try {
                    createJstakMethod.invoke(instance, serverInfo);
                    logger.info("告警触发输出{}线程日志", serverInfo.getIpPortServerName());
                } catch (Exception e) {
                    logger.error("触发线程日志输出异常", e);
                }
            }
        } catch (Exception e) {
            // Failures in loading, method lookup or instantiation are only printed, and no dumps
            // are taken for this warning.
            e.printStackTrace();
        }
    }


}
