/*
 * Trims old upgrade backup records and unused shared jars on each machine that hosts microservices
 * or the front-end service. process blocks overlapping runs and pending upgrades through shared
 * TaskManager state, groups qualifying services by IP, and submits one ClearBakRecordTask per IP
 * to a fixed pool. It then polls the futures every 100 ms and cancels them if an upgrade moves
 * past START_UPGRADE. Each task calls clearBakRecord for each of its services, which prunes old
 * timestamped backup directories locally on the master monitor or through an agent HTTP call, and
 * then calls clearBakRecordJarsMain once for the machine. Results travel as JSON objects whose
 * status is 1 for success and 0 for failure.
 */
package weaver.monitor.rule.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.mapper.BackupRecordMapper;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.util.Util;

/**
 * Runs as a cron-scheduled rule. process is the entry point and the only method here that reads or
 * writes the shared clearBakRecordRunning flag.
 */
public class ClearBakRecord extends CronScheduleRuleTemplate {

    @Override
    public void process() {

        // 记录本次执行的唯一标识，方便查看日志，避免干扰
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
        // Every log line of one run carries the same 32-character hex id, so interleaved runs can
        // be told apart in the bakRecordClear log.
        writeLog("##################### 清理备份记录(" + uuid + ")start #####################");

        // 0. 判断是否有正在执行的清理备份记录任务，有则不再执行,其他任务可以并行
        if (!TaskManager.getInstance().clearBakRecordRunning.compareAndSet(false, true)) {
            writeLog("清理备份记录任务正在执行中，不再重复执行");
            writeLog("##################### 清理备份记录(" + uuid + ")end ###############");
            return;
        }
        // 1. 判断是否存在升级任务，如果有则不执行
        List<String> upgradingTasks = TaskManager.getAllTaskId();
        if (!CollectionUtils.isEmpty(upgradingTasks)) {
            writeLog("检测到有升级任务未结束，无法清理备份记录！");
            TaskManager.clearBakRecordRunning.set(false);

            writeLog("##################### 清理备份记录(" + uuid + ")end ###############");
            return;
        }

        // 设置任务为运行中
        TaskManager.clearBakRecordRunning.set(true);
        // If the configured value is not an integer, parseInt throws, the exception is printed,
        // and the default of 10 stays in effect.
        int reservedQuantity = 10;
        // 从配置中获取保留次数
        try {
            String res = UpSettingEnum.CLEAR_BAKRECORD_RESERVED_QUANTITY.getPropVal("10");
            reservedQuantity = Integer.parseInt(res);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 按ip分组获取服务信息
        Map<String, List<UpServerInfo>> upServerInfoMap = getServerInfosGroupByIp();
        // 线程池至少一个线程，没有服务信息时也能正常结束并复位运行标识
        ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, upServerInfoMap.size()));
        CompletionService<JSONObject> completionService = new ExecutorCompletionService<>(executorService);
        try {

            // 收集任务结果
            List<Future<JSONObject>> clearBakRecordTasks = new ArrayList<>();

            // There is one task per IP, so services on the same machine are cleaned one after
            // another, while different machines are cleaned in parallel.
            for (String ip : upServerInfoMap.keySet()) {
                List<UpServerInfo> upServerInfos = upServerInfoMap.get(ip);
                ClearBakRecordTask task = new ClearBakRecordTask(upServerInfos, reservedQuantity);
                // Futures are kept in a list and polled directly. The completion service's
                // take/poll queue is never read.
                clearBakRecordTasks.add(completionService.submit(task));
            }

            // These flags are only touched by this thread, so they act as plain mutable booleans
            // that the loop and the catch block can both set.
            AtomicBoolean allTasksCompleted = new AtomicBoolean(false);
            // 是否停止所有的任务
            AtomicBoolean stopAllTasks = new AtomicBoolean(false);
            List<String> doneTask = new ArrayList<>();

            // 定义返回的结果
            JSONObject resultJson = failed("执行自动清理任务失败");

            while (!allTasksCompleted.get()) {

                // 检测是否有升级任务正在执行，有则停止所有清理任务
                Set<UpTask> taskSet = TaskManager.getAllTask();
                if (!Util.isEmpty(taskSet)) {
                    // Only one element of the task set is examined. Copying a set to a list does
                    // not give a defined order unless the set itself is ordered.
                    UpTask upgradingTask = new ArrayList<UpTask>(taskSet).get(0);
                    // 判断是否有正在执行的升级任务
                    if (upgradingTask.getStatus().getValue() > Status.START_UPGRADE.getValue()) {
                        stopAllTasks.set(true);
                        resultJson = failed("升级任务正在执行，无法执行清理备份记录任务！");
                    }
                }

                for (Future<JSONObject> future : clearBakRecordTasks) {
                    // 是否停止所有的任务
                    if (stopAllTasks.get()) {
                        break;
                    }
                    // The future's string form is the key for futures whose result has already
                    // been read and logged, so each result is logged only once across polling
                    // passes.
                    if (doneTask.contains(future.toString())) {
                        continue;
                    }
                    if (future.isDone()) {
                        doneTask.add(future.toString());
                        try {
                            // If the result is read here, it overwrites resultJson. This means the
                            // final check below sees only the last finished task's status.
                            resultJson = future.get();
                            writeLog("清理备份记录结果：" + resultJson.toJSONString());
                        } catch (InterruptedException | ExecutionException e) {
                            // get throws ExecutionException only if call threw. call catches
                            // nothing itself, but clearBakRecord returns failures as JSON instead
                            // of throwing.
                            resultJson = failed("覆盖升级包文件任务报错：" + e);
                            writeLog("清理备份记录结果：" + resultJson.toJSONString());
                            e.printStackTrace();
                        }
                    } else {
                        if (stopAllTasks.get()) {
                            writeLog("清理备份记录任务被终止");
                            break;
                        }
                    }
                }
                // 被停止的任务，取消执行
                if (stopAllTasks.get()) {
                    // cancel(true) interrupts a running task. A cancelled future reports isDone as
                    // true, so the allMatch check below ends the loop on the same pass.
                    for (Future<JSONObject> future : clearBakRecordTasks) {
                        if (!future.isDone()) {
                            writeLog("清理备份记录任务被终止" + future.toString());
                            future.cancel(true);
                        }
                    }
                }
                // 如果所有任务都执行完毕，则退出循环
                if (clearBakRecordTasks.stream().allMatch(Future::isDone)) {
                    allTasksCompleted.set(true);
                }

                try {
                    // An interrupted sleep keeps the interrupt and stops all cleanup tasks.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    stopAllTasks.set(true);
                }
            }
            // 记录结果
            if (resultJson.getIntValue("status") == 0) {
                writeLog("清理备份记录结束：" + resultJson.toJSONString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            String errorMsg = "清理备份记录出现异常：" + e.getMessage();
            writeLog(errorMsg);
        } finally {
            // shutdown does not wait for tasks still running. The running flag is reset in this
            // finally block, so an exception cannot block later runs, while the early return for a
            // running cleanup never set it and the one for pending upgrades resets it itself.
            executorService.shutdown();
            // 设置任务为未运行中
            TaskManager.clearBakRecordRunning.set(false);
            writeLog("##################### 清理备份记录(" + uuid + ")end ###############\n\n\n");
        }
    }

    /**
     * 根据ip获取所有的服务器信息
     */
    public Map<String, List<UpServerInfo>> getServerInfosGroupByIp() {

        Map<String, List<UpServerInfo>> resMap = new HashMap<>();
        try {
            List<UpServerInfo> list = new UpServerInfoManager().getAllServerInfos();
            for (UpServerInfo usi : list) {
                // 只处理微服务和前端服务
                if (usi.getServerType().equals("E10_MICRO") || usi.getServerName().equals("e10-front")) {
                    // 服务器ip
                    String ip = usi.getMachineInfo().getIp();
                    List<UpServerInfo> serverInfos = null;
                    if (resMap.containsKey(ip)) {
                        // A fresh copy of the existing list is made on each addition. The result
                        // is the same as appending in place, with the services in encounter order.
                        serverInfos = new ArrayList<>(resMap.get(ip));
                    } else {
                        serverInfos = new ArrayList<>();
                    }
                    serverInfos.add(usi);
                    resMap.put(ip, serverInfos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            writeLog("清理备份记录异常，获取服务信息失败！" + e.getMessage());
        }
        return resMap;
    }

    /**
     * Keeps the newest reservedQuantity timestamp-named backup entries for one service and deletes
     * the rest, marking each deleted entry with status 2 by its file name. It returns success or
     * failure JSON instead of throwing. Deletion runs locally when the service's machine is the
     * master monitor, otherwise it is delegated to that machine's agent.
     */
    public JSONObject clearBakRecord(UpServerInfo usi, int reservedQuantity) {

        BackupRecordMapper backupRecordMapper = new BackupRecordMapper();
        try {
            boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(usi.getMachineInfo().getId());
            List<String> bakRecordFiles = new ArrayList<>();

            if (isMonitorMaster) {
                // On the master, the backup root is the configured backup path with the project
                // name appended directly, with no separator added here.
                String bakRecordRootPath = GCONSTUClient.bakRecordPath + usi.getProjectName();
                File bakRecordRootFile = new File(bakRecordRootPath);
                if (!bakRecordRootFile.exists()) {
                    return successed("备份记录目录不存在，无需清理！");
                }
                bakRecordFiles = UpFileUtil.getDirsNameUnderDirectory(bakRecordRootPath, false);
            } else {
                // 调用代理获取备份记录目录
                Map<String, Object> params = new HashMap<>();
                params.put("projectName", usi.getProjectName());
                // The agent's reply must have status 1. Otherwise, or when its data is empty, the
                // reply object is returned unchanged as this service's result.
                String resp = HttpClient.doPostSecurity("getBakRecordFiles", "e-monitor-robot-upgrade", usi.getMachineInfo().getIp(), params, 889032704, 60 * 60 * 24 * 1000);
                // 解析resp JSONObject
                JSONObject obj = JSON.parseObject(resp);
                if (obj.getIntValue("status") != 1) {
                    return obj;
                }
                // data是字符串，转换为List
                String bakRecordFilesStr = obj.getString("data");
                if (Util.isEmpty(bakRecordFilesStr)) {
                    return obj;
                }
                // The agent's data field is a JSON array string, which is parsed into the list of
                // backup entry names.
                bakRecordFiles = JSONObject.parseArray(bakRecordFilesStr, String.class);
            }
            if (Util.isEmpty(bakRecordFiles)) {
                return successed("备份记录目录为空，无需清理！");
            }
            // Only entries containing an underscore, then 4-2-2-6 digit groups joined by dashes,
            // then another underscore are candidates. Entries without this stamp are never
            // deleted.
            bakRecordFiles = bakRecordFiles.stream().filter(s -> s.matches(".*_[0-9]{4}-[0-9]{2}-[0-9]{2}-[0-9]{6}_.*")).collect(Collectors.toList());

            // The count is taken after filtering. For example, with reservedQuantity 10 and 10
            // stamped entries, nothing is deleted.
            if (bakRecordFiles.size() <= reservedQuantity) {
                return successed("备份记录数量未超过保留个数" + reservedQuantity + "，无需清理！");
            }
            // 对bakRecordFiles按照名称进行排序，按日期时间倒序，最新的在前面
            bakRecordFiles.sort((s1, s2) -> s2.compareTo(s1));
            // bakRecordFiles中只保留前N个备份记录，其余多余的记录需要清理
            bakRecordFiles = bakRecordFiles.subList(reservedQuantity, bakRecordFiles.size());

            // 删除前判断是否有升级任务正在执行，如果有则不执行
            for (String bakRecordFile : bakRecordFiles) {
                // The upgrade check is repeated before every deletion. An upgrade starting
                // mid-loop stops further deletions, but entries already deleted stay deleted.
                Set<UpTask> taskSet = TaskManager.getAllTask();
                if (!Util.isEmpty(taskSet)) {
                    UpTask upgradingTask = new ArrayList<UpTask>(taskSet).get(0);
                    // 判断是否有正在执行的升级任务
                    if (upgradingTask.getStatus().getValue() > Status.START_UPGRADE.getValue()) {
                        return failed("==== 清理备份检测到有升级任务正在进行，不再继续清理备份记录！===");
                    }
                }

                writeLog("清理备份记录" + usi.getMainInfoMsg() + "：" + bakRecordFile);

                // Per-entry errors are logged and skipped, so one failed deletion does not stop
                // the others or change the overall success result.
                try {
                    if (isMonitorMaster) {
                        // 直接删除备份文件
                        UpFileUtil.deleteFileWithForce(bakRecordFile, true);
                        backupRecordMapper.updateStatus(new File(bakRecordFile).getName(), 2);
                    } else {
                        // 调用代理删除备份记录文件
                        Map<String, Object> params = new HashMap<>();
                        params.put("deleteFilePath", bakRecordFile);
                        String deleteResp = HttpClient.doPostSecurity("deleteFile", "e-monitor-robot-upgrade", usi.getMachineInfo().getIp(), params, 889032704, 60 * 60 * 24 * 1000);
                        writeLog("调用代理删除" + bakRecordFile + "结果：" + deleteResp);
                        JSONObject deleteObj = JSON.parseObject(deleteResp);
                        // The record's status is updated only when the agent reports status 1 for
                        // the delete. A failed or unparsable reply leaves the database row as it
                        // was.
                        if (deleteObj != null && deleteObj.getIntValue("status") == 1) {
                            backupRecordMapper.updateStatus(new File(bakRecordFile).getName(), 2);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    writeLog("清理备份记录出错：" + bakRecordFile + " " + e.getMessage());
                }
            }
            return successed("备份记录清理成功！");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("", e);
            return failed("覆盖升级包文件步骤出错!" + e.getMessage());
        }
    }

    /**
     * 清理AUTOBAK_COMMON下失效的jar包
     */
    private JSONObject clearBakRecordJars() {
        String bakRecordRootPath = GCONSTUClient.bakRecordPath;
        // 列出所有的备份记录目录
        List<String> dirsNameUnderDirectory = UpFileUtil.getDirsNameUnderDirectory(bakRecordRootPath, false);
        if (Util.isEmpty(dirsNameUnderDirectory)) {
            return successed("备份记录目录为空，无需清理！");
        }

        // AUTOBAK_COMMON目录下的jar包，jar包名称为key，路径为value
        Map<String, String> autoBakRecordJars = new HashMap<>();

        // lib.txt中引用到的有用jar包名称
        Set<String> usefullJars = Collections.synchronizedSet(new HashSet<>());

        try {
            // 匹配每行开头到第一个.jar为止的内容
            String regex = "^.*?\\.jar";
            Pattern pattern = Pattern.compile(regex);

            // 第一步：统计AUTOBAK_COMMON目录下的jar包，记录到autoBakRecordJars
            // 第二步：扫描其他备份目录下的WEB-INF/lib/lib.txt文件，记录其中引用的jar包到usefullJars
            // 第三步：不在任何lib.txt中的AUTOBAK_COMMON jar包视为无用，删除掉
            for (String dir : dirsNameUnderDirectory) {
                // Path.endsWith compares whole name elements, so only a directory whose last
                // element is exactly AUTOBAK_COMMON takes the jar-collecting branch.
                if (!Paths.get(dir).endsWith("AUTOBAK_COMMON")) {
                    // 第二步
                    writeLog("扫描" + dir + "目录中的lib.txt文件...");
                    // 获取所有的lib.txt文件
                    List<String> libTxtList = UpFileUtil.getAllFilePath(dir, "WEB-INF/lib/lib.txt", false, false);
                    if (Util.isEmpty(libTxtList)) {
                        writeLog("扫描lib.txt文件为空，无需清理！");
                        continue;
                    }
                    writeLog("扫描到lib.txt文件：" + libTxtList.size() + "个");
                    // 读取每个lib.txt文件中的jar包
                    List<String> scanJars = Collections.synchronizedList(new ArrayList<>());
                    for (String libTxt : libTxtList) {
                        try (BufferedReader br = new BufferedReader(new FileReader(libTxt))) {
                            // 声明一个字符串变量，用于保存读取到的每一行内容
                            String line;
                            // 使用循环来逐行读取文件
                            while ((line = br.readLine()) != null) {
                                Matcher matcher = pattern.matcher(line);
                                if (matcher.find()) {
                                    String jarStr = matcher.group();
                                    scanJars.add(jarStr);
                                }
                            }
                            writeLog("扫描lib.txt文件：" + libTxt + "完成，扫描到的jar包：" + scanJars.size() + "个");
                            if (!Util.isEmpty(scanJars)) {
                                usefullJars.addAll(scanJars);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A single unreadable lib.txt aborts the whole jar cleanup before
                            // anything is deleted.
                            return failed("扫描lib.txt文件失败，具体原因：" + e);
                        }
                    }
                } else {
                    // 第一步
                    writeLog("扫描AUTOBAK_COMMON目录中的jar包（" + dir + "）...");
                    // 扫描AUTOBAK_COMMON/lib目录下的jar包
                    String libPath = UpFileUtil.formatLinuxPath(dir + "/lib");
                    List<String> allFilePath = UpFileUtil.getAllFilePath(libPath, ".jar", false, false);
                    if (Util.isEmpty(allFilePath)) {
                        // This returns as soon as the AUTOBAK_COMMON lib holds no jars.
                        // Directories not yet visited in the listing are then left unscanned.
                        return successed("备份记录中AUTOBAK_COMMON目录下没有jar包，无需清理！");
                    }
                    // 填充jar包信息
                    for (String filePath : allFilePath) {
                        // 获取文件的名称
                        String fileName = Paths.get(filePath).getFileName().toString();
                        autoBakRecordJars.put(fileName, filePath);
                    }
                    writeLog("扫描AUTOBAK_COMMON目录下的jar包完成：" + autoBakRecordJars.size() + "个jar包");

                }
            }
            writeLog("AUTOBAK_COMMON目录下的jar包(autoBakRecordJars)：" + autoBakRecordJars.size());
            writeLog("扫描所有lib.txt文件，有用的jar包(usefullJars)：" + usefullJars.size());

            // 第三步 两边都有数据时才删除无用的jar包
            if (Util.isEmpty(usefullJars) || Util.isEmpty(autoBakRecordJars)) {
                return failed("本次不做清理，userfullJars:" + usefullJars.size() + "， autoBakRecordJars:" + autoBakRecordJars.size() + "必须同时存在有效数据！");
            }
            writeLog("开始清理失效的jar包...");
            // 定义清理的成功jar包
            List<String> deletedJars = new ArrayList<>();
            for (String jarName : autoBakRecordJars.keySet()) {
                // 判断该jar包是否在有用的jar包中
                if (!usefullJars.contains(jarName)) {
                    String jarPath = autoBakRecordJars.get(jarName);
                    Path target = Paths.get(jarPath);
                    // 删除文件
                    Files.deleteIfExists(target);

                    deletedJars.add(jarName);
                }
            }
            writeLog("清理失效的jar包完成，删除的jar包：" + deletedJars.size() + "个，具体为：" + deletedJars);
            return successed("清理AUTOBAK_COMMON目录下失效的jar包已完成，删除的jar包：" + deletedJars.size() + "个");
        } catch (Exception e) {
            e.printStackTrace();
            return failed("扫描bakRecord目录下的jar包信息出现异常！" + e.getMessage());
        }
    }

    /**
     * 清理AUTOBAK_COMMON下失效的jar包
     */
    public JSONObject clearBakRecordJarsMain(List<UpServerInfo> upServerInfos) {
        if (Util.isEmpty(upServerInfos)) {
            return successed("没有需要清理的服务器信息！");
        }

        UpServerInfo usi = upServerInfos.get(0);
        boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(usi.getMachineInfo().getId());
        writeLog("##开始## 根据" + usi.getMainInfoMsg() + "清理AUTOBAK_COMMON目录下失效的jar包 ...");
        JSONObject clearAutoBakRecordJarsRes = new JSONObject();
        if (isMonitorMaster) {
            clearAutoBakRecordJarsRes = clearBakRecordJars();
        } else {
            // 调用代理清理失效的jar包
            String resp = HttpClient.doPostSecurity("clearBakRecordJarsMain", "e-monitor-robot-upgrade", usi.getMachineInfo().getIp(), new HashMap<>(), 1000 * 60 * 60 * 24, 1000 * 60 * 60 * 24);
            clearAutoBakRecordJarsRes = JSON.parseObject(resp);
        }
        writeLog("##结束## 根据" + usi.getMainInfoMsg() + "清理AUTOBAK_COMMON目录下失效的jar包已完成！返回的结果为：" + clearAutoBakRecordJarsRes.toJSONString());
        return clearAutoBakRecordJarsRes;
    }

    /**
     * 清理备份记录任务
     */
    class ClearBakRecordTask implements Callable<JSONObject> {

        private List<UpServerInfo> upServerInfos;

        /**
         * The default of 10 is always overwritten by the constructor argument.
         */
        private int reservedQuantity = 10;

        public ClearBakRecordTask(List<UpServerInfo> upServerInfos, int reservedQuantity) {
            this.upServerInfos = upServerInfos;
            this.reservedQuantity = reservedQuantity;
        }

        @Override
        public JSONObject call() {

            for (UpServerInfo usi : upServerInfos) {
                JSONObject clearBakRecordRes = new JSONObject();
                // 判断是否有正在执行的升级任务，如果有则不执行
                Set<UpTask> taskSet = TaskManager.getAllTask();
                // This check runs before each service, so an upgrade that starts mid-task skips
                // the remaining services while still letting the jar cleanup after the loop run.
                if (!Util.isEmpty(taskSet) && new ArrayList<UpTask>(taskSet).get(0).getStatus().getValue() > Status.START_UPGRADE.getValue()) {
                    clearBakRecordRes = failed("==== 清理备份检测到有升级任务正在进行，不再继续清理备份记录！===");
                } else if ("weaver-im".equalsIgnoreCase(usi.getServerName())) {
                    // Services named weaver-im (compared case-insensitively) always keep 5
                    // backups, whatever the configured quantity.
                    clearBakRecordRes = clearBakRecord(usi, 5);
                } else {
                    clearBakRecordRes = clearBakRecord(usi, reservedQuantity);
                }
                writeLog(usi.getMainInfoMsg() + "清理备份记录结果：" + clearBakRecordRes.toJSONString());
            }
            clearBakRecordJarsMain(upServerInfos);
            // The first element always exists here, because the grouping adds a list for an IP
            // only together with a service.
            return successed("服务器【" + upServerInfos.get(0).getMachineInfo().getIp() + "】备份文件清理任务已结束！");
        }
    }

    /**
     * Builds a result object with status 1 and the message. The single-argument form adds no task
     * details.
     */
    public synchronized static JSONObject successed(String message) {
        return successed(message, null);
    }

    public synchronized static JSONObject successed(String message, UpTask upgradeProcess) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 1);
        resObj.put("message", message);
        if (upgradeProcess != null) {
            resObj.put("taskId", Util.null2String("taskId"));
            resObj.put("step", upgradeProcess.getStatus());
        }
        return resObj;
    }

    public synchronized static JSONObject failed(String message) {
        return failed(message, null);
    }

    /**
     * Builds a result object with status 0 and the message. When a task is given, its status is
     * added under "step".
     */
    public synchronized static JSONObject failed(String message, UpTask upTask) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 0);
        resObj.put("message", message);
        if (upTask != null) {
            resObj.put("taskId", Util.null2String("taskId"));
            resObj.put("step", upTask.getStatus());
        }
        return resObj;
    }

    /**
     * All messages from this class, including those written from pool threads, go to the shared
     * bakRecordClear upgrade log.
     */
    public void writeLog(String msg) {
        UpgradeLogger.writeLog("bakRecordClear", msg);
    }
}
