/*
 * Moves a set of deployed microservices from one group of servers to another. generateAllServerWar
 * zips each service's install files on its own machine, with one worker thread per machine, copies
 * the zips into workDir and records each outcome as a TransferInfo in war.info files gathered
 * under workDir/info. replaceAllServerWar, replaceClass and pushVersionFile read those records
 * back, so a pull has to finish first; they restore the packages onto the machines in use, rebuild
 * the local war and jar files, or push only version files. changeIp rewrites the machine, server,
 * agent and connection rows in the database from the old-to-new IP map in transfer.config.
 * doGenerateAllServerWar, doReplaceAllServerWar, doReplaceClass and doPushVersionFile each guard
 * their run with a static flag and a lock.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.transfer.pojo.TransferInfo;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.WebSocketSender;
import weaver.monitor.cloudupgrade.util.WebSocketBody;

/**
 * Every member is static, so the loading flags, locks, shared WebSocketBody and JdbcTemplate are
 * shared by all callers for as long as the class is loaded.
 */
public class TransferUtils {

    /**
     * Serves as the log name for every LogUtil call here, as the last segment of the work
     * directory, and as the suffix of per-service and backup directories such as "<name>_transfer"
     * and "transfer_bak". Inside showMsg, the parameter of the same name hides it.
     */
    static String type = "transfer";

    /**
     * The entries are separated by spaces and placed unquoted in the remote zip commands, so the
     * remote shell expands version_*.txt. The replace and push paths split the string on single
     * spaces to move each entry aside one at a time.
     */
    public static String warDirs = "version_*.txt change-info relConfig upflag version versionupgrade applog webapps";
    /**
     * The path ends with a separator, and later code still appends File.separator, which only
     * doubles the slash. new File strips the trailing separator, which is why its getName()
     * returns the type.
     */
    public static String workDir = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + type + File.separator;
    /**
     * Set before the lock is tried, so a second caller gets a log line and returns at once instead
     * of waiting. It is cleared in the finally, together with the unlock.
     */
    static boolean makewar_loading = false;
    /**
     * Serializes whole pull runs. A caller whose tryLock finds the lock held runs nothing and
     * still returns true.
     */
    private static Lock lock = new ReentrantLock();
    /**
     * One body is shared by all "addNode" messages, and only its content changes per message.
     * Setting and sending happen while holding the body's monitor, so no other thread can change
     * the content in between.
     */
    static WebSocketBody body = new WebSocketBody();

    /**
     * Sends one progress line to a websocket page and always appends it to the "transfer" and
     * "xcMigation" logs, even when no page is given. The "addNode" type reuses the shared body;
     * any other type sends a new map holding the message and the type.
     */
    public static void showMsg(String type, String targetPage, String content) {
        if (StringUtils.isNotEmpty(targetPage)) {
            if ("addNode".equals(type)) {
                synchronized (body) {
                    body.setContent(content);
                    new WebSocketSender().send(body, targetPage);
                }
            } else {
                Map<String, Object> msgMap = new HashMap<>();
                msgMap.put("message", content);
                msgMap.put("type", type);
                new WebSocketSender().send(msgMap, targetPage);
            }
        }
        LogUtil.writeLog("transfer", "", content);
        LogUtil.writeLog("xcMigation", "", content);
    }

    /**
     * Entry point for the pull. It returns true in every case: when it skips the run, finds one in
     * progress, or the run itself fails. The real outcome shows only in the logs and in
     * result.info. The run happens when isXC() holds or a migrationTarget is set.
     */
    public static boolean doGenerateAllServerWar(String msgType, List<String> serverNameList, String targetPage) {
        if (!PlatformConfigHelper.isXC() && StringUtils.isEmpty(PlatformConfigHelper.migrationTarget)) {
            return true;
        }
        // The flag is read and then set before the lock is tried, so a duplicate request logs a
        // warning rather than blocking.
        if (makewar_loading) {
            LogUtil.writeLog(TransferUtils.type, "", "正在拉取原始包，请勿重复请求，会导致异常！！！");
            return true;
        }
        makewar_loading = true;
        // If the lock is taken, the finally clears the flag and unlocks even when
        // generateAllServerWar throws.
        if (lock.tryLock()) {
            try {
                generateAllServerWar(msgType, serverNameList, targetPage);
            } catch (Exception e) {
                LogUtil.writeLog(TransferUtils.type, "", "执行异常" + XcUtils.getExceptionString(e));
            } finally {
                makewar_loading = false;
                lock.unlock();
            }
        }
        return true;
    }

    /**
     * Pulls one package per E10_MICRO service name into a fresh workDir. It filters the service
     * list, swaps weaver-im for the node chosen by getWeaverImInfo, moves the old workDir aside
     * and writes plan.info. It then runs getAllPkg once per machine in parallel, waits for them,
     * and writes result.info from the collected records. It returns false only when an exception
     * escapes the body; failed packages still give true.
     */
    public static boolean generateAllServerWar(String msgType, List<String> serverNameList, String targetPage) {
        LogUtil.writeLog(TransferUtils.type, "", "#######################" + new Date() + "######################");
        try {
            ServerInstallTaskManager.getInstance().getSuccessTaskId();
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
            // A null serverNameList keeps every service. Otherwise only the listed names stay, and
            // listed names that match nothing are ignored.
            if (serverNameList != null) {
                serverInfos = serverInfos.stream().filter(sm -> serverNameList.contains(sm.getServerName())).collect(Collectors.toList());
            }
            // Keeps the first entry for each server name and drops later ones. A service deployed
            // on several machines is therefore pulled only from whichever machine comes first; for
            // example, weaver-a listed on m1 and then m2 is pulled from m1 only.
            HashSet<String> serveNameSet = new HashSet<>();
            serverInfos = serverInfos.stream().filter(serverInfo -> {
                String serverName = serverInfo.getServerName();
                //部署位置保证唯一性
                if (serveNameSet.contains(serverName)) {
                    return false;
                }
                serveNameSet.add(serverName);
                return true;
            }).collect(Collectors.toList());
            // These four service names are never pulled.
            serverInfos = serverInfos.stream().filter(s -> !"weaver-serverless".equals(s.getServerName())
                    && !"ecode-ide".equals(s.getServerName()) && !"weaver-dw-ai".equals(s.getServerName()) && !"weaver-rule-engine".equals(s.getServerName())
            ).collect(Collectors.toList());
            //处理多节点IM的情况
            for (int i = 0; i < serverInfos.size(); i++) {
                // Only the first weaver-im entry is swapped for the node from getWeaverImInfo.
                // After the deduplication above there is at most one such entry, so when
                // getWeaverImInfo returns null the original entry stays in the list.
                if (StringUtils.equals(serverInfos.get(i).getServerName(), "weaver-im")) {
                    ServerInfo weaverImInfo = getWeaverImInfo();
                    if (weaverImInfo != null) {
                        serverInfos.set(i, weaverImInfo);
                        break;
                    }
                }
            }
            // Counts down once per service across all machine threads, to report how many services
            // remain.
            AtomicInteger total = new AtomicInteger(serverInfos.size());
            // Kills local processes whose ps line mentions workDir before the directory is moved,
            // so no earlier run keeps writing into it.
            XcShellUtils.doLinuxShellLocal("ps -ef | grep " + workDir + " | grep -v grep |awk '{print $2}' | xargs  kill -9", "kill");
            File file = new File(workDir);
            LogUtil.writeLog(TransferUtils.type, "", "备份原始文件" + workDir);
            // new File drops the trailing separator, so the name is "transfer" and the old
            // directory is renamed. Paths.get also drops the trailing slash, so the yyyyMMddHHmmss
            // stamp is appended straight onto the directory name. mkdirs then recreates an empty
            // workDir.
            if (file.getName().equals(TransferUtils.type)) {
                XcShellUtils.doLinuxShellLocal("mv " + workDir + " " + Paths.get(workDir) + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            }
            file.mkdirs();
            // Groups the services by machine id. Each machine gets one worker that pulls its
            // services one after another, while different machines run in parallel.
            Map<String, List<ServerInfo>> serverInfosByMachine = serverInfos.stream().collect(Collectors.groupingBy(si -> si.getMachineInfo().getId()));

            //将拉取计划信息输出到文件中
            try {
                // plan.info records which services will be pulled from which machine. A failure to
                // write it is logged and the pull still goes on.
                String planFilePath = workDir + File.separator + "plan.info";
                XcUtils.writeContent2File(planFilePath, JSONUtil.toJsonPrettyStr(serverInfosByMachine));
            } catch (IOException e) {
                LogUtil.writeLog(TransferUtils.type, "", "生成拉取计划异常" + XcUtils.getExceptionString(e));
            }

            int size = serverInfosByMachine.size();
            // Uses one thread per machine. If no services are left after filtering, the size is 0,
            // newFixedThreadPool throws IllegalArgumentException, and the outer catch returns
            // false.
            ExecutorService executorService = Executors.newFixedThreadPool(size);

            // Counted down in each task's finally, so the wait below ends once every getAllPkg
            // call has returned or thrown.
            CountDownLatch latch = new CountDownLatch(size);
            Map<String, Integer> latchMap = new HashMap<>();
            Iterator<Map.Entry<String, List<ServerInfo>>> iterator = serverInfosByMachine.entrySet().iterator();
            // The info directory collects a copy of every service's war.info under a flattened
            // name. The replace and push steps read only this directory.
            new File(workDir + File.separator + "info").mkdirs();

            // Workers on different machines append to this list at the same time, which is why it
            // is a copy-on-write list.
            CopyOnWriteArrayList<TransferInfo> resultList = new CopyOnWriteArrayList<>();
            while (iterator.hasNext()) {
                Map.Entry<String, List<ServerInfo>> next = iterator.next();
                // Each task captures its own map entry. Exceptions from getAllPkg are logged with
                // the machine's IP and do not stop the other machines.
                executorService.submit(() -> {
                    String ip = MachineInfoManager.getInstance().getMachineInfoById(next.getKey()).getIp();
                    try {
                        getAllPkg(workDir, next, resultList, total, msgType, targetPage);
                    } catch (Exception ex) {
                        LogUtil.writeLog(TransferUtils.type, "", ip + "拉取war异常" + XcUtils.getExceptionString(ex));
                        ex.printStackTrace();
                    } finally {
                        latch.countDown();
                    }
                });
            }
            try {
                // Waits at most five hours. After a timeout or an interrupt, the summary is built
                // from whatever records exist at that point, and shutdown lets any pulls still
                // running finish without waiting for them.
                latch.await(5, TimeUnit.HOURS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            executorService.shutdown();
            List<TransferInfo> successList = resultList.stream().filter(e -> e.isSuccess()).collect(Collectors.toList());
            List<TransferInfo> failList = resultList.stream().filter(e -> !e.isSuccess()).collect(Collectors.toList());
            String resultInfo = workDir + "result.info";
            try {
                // Sorts failed records (key 0) before successful ones (key 1). The sort is stable,
                // so each group keeps its append order.
                XcUtils.writeContent2File(resultInfo, JSONUtil.toJsonPrettyStr(resultList.stream().sorted(Comparator.comparingInt(o -> o.isSuccess() ? 1 : 0)).collect(Collectors.toList())));
            } catch (IOException e) {
                LogUtil.writeLog(TransferUtils.type, "", "汇总记录写出失败");
                e.printStackTrace();
            }
            LogUtil.writeLog(TransferUtils.type, "", "生成完毕，成功" + successList.size() + "条，失败" + failList.size() + "条,详细信息查看" + resultInfo);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.writeLog(TransferUtils.type, "", XcUtils.getExceptionString(e));
            return false;
        }
        LogUtil.writeLog(TransferUtils.type, "", "完成");
        return true;
    }

    /**
     * Pulls every service of one machine, one after another, into workDir/<ip>/<name>_transfer.
     * For each service it adds a TransferInfo, zips the needed files on the remote host, copies
     * the zip back, and decides success by whether the local file now exists. It then writes the
     * record to war.info and copies it into workDir/info. It always returns true; failures live
     * only in the records and the logs.
     */
    private static boolean getAllPkg(String workDir, Map.Entry<String, List<ServerInfo>> next, CopyOnWriteArrayList<TransferInfo> resultList, AtomicInteger total, String msgType, String targetPage) {
        String machineId = next.getKey();
        String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
        String machineWorkDir = workDir + File.separator + ip;
        new File(machineWorkDir).mkdirs();
        List<ServerInfo> value = next.getValue();
        if (CollectionUtils.isEmpty(value)) {
            LogUtil.writeLog(TransferUtils.type, "", ip + "无需拉取");

            return true;
        }
        int size = next.getValue().size();
        LogUtil.writeLog(TransferUtils.type, "", ip + "拉取任务数量" + size);
        for (ServerInfo serverInfo : value) {
            String serverName = serverInfo.getServerName();
            // getAndDecrement returns the value before decrementing, so with 10 services the first
            // message says 10 and the last says 1. The counter is shared by all machines, so
            // numbers from different IPs interleave.
            TransferUtils.showMsg(msgType, targetPage, String.format("当前拉取[%s]的[%s],剩余拉取项目数量[%s]", ip, serverName, total.getAndDecrement()));
            String installPath = serverInfo.getInstallPath();
            String e10InstallPath = installPath;
            // e10InstallPath is only stored in the record; the remote commands below use
            // installPath.
            if (ServerNameUtil.containsServerName(installPath)) {
                e10InstallPath = ServerNameUtil.getE10ServerInstallPath(installPath);
            }
            String webappsPath = installPath + "/webapps";
            String ROOTPath = webappsPath + "/ROOT";
            String webappsZipPath = installPath + "/webapps.zip";
            // The last segment of installPath becomes the record's name. replaceAllServerWar and
            // pushVersionFile look records up by that same segment of their own install paths.
            String name = new File(installPath).getName();
            String transferWorkDir = machineWorkDir + File.separator + name + "_" + type;

            String serverPath = transferWorkDir + File.separator + "webapps.zip";
            TransferInfo transferInfo = new TransferInfo();
            // The record joins the shared list before its fields are filled in. It counts as
            // successful until a step below marks it failed.
            resultList.add(transferInfo);
            transferInfo.setIp(ip);
            transferInfo.setSuccess(true);
            transferInfo.setReason("");
            transferInfo.setName(name);
            transferInfo.setE10InstallPath(e10InstallPath);
            transferInfo.setServerPackageInstallPath(webappsPath);
            // Stored relative to E_MONITOR_ROOT_PATH; readers prepend the root again to find the
            // zip. The IM and gateway branches overwrite it with the name of the zip they actually
            // fetch.
            transferInfo.setServerPathInEmonitor(serverPath.replace(AnsibleConfig.E_MONITOR_ROOT_PATH, ""));
            // When webapps.zip is already present locally, nothing is fetched and the record is
            // written as a success. In a fresh workDir this happens only when two services on this
            // machine share an install directory name.
            if (!new File(serverPath).exists()) {
                // Ordinary services go here: the remote webapps/ROOT must exist, and the name must
                // not be one of the three handled by the branches below.
                if (XcShellUtils.isRemoteFileExist(ip, ROOTPath) && !StringUtils.equals("weaver-im", name) && !StringUtils.equals("weaver-gateway", name) && !StringUtils.equals("weaver-open-gateway", name)) {
                    LogUtil.writeLog(TransferUtils.type, "", ip + "开始远程压缩文件" + webappsPath);
                    // Any existing remote webapps.zip is first renamed aside with a timestamp,
                    // because zip -r on an existing archive adds to it instead of starting a new
                    // one.
                    XcShellUtils.doLinuxShellRemote2(ip, "cd " + installPath + ";mv webapps.zip webapps_for_migration_only_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".zip");
                    // Runs inside installPath, so the archive holds the warDirs entries with paths
                    // relative to the install directory. unzip -o later restores exactly that
                    // layout.
                    XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + installPath + ";zip -q -r webapps.zip " + warDirs);
                    if (!result.isSuccess()) {
                        transferInfo.setReason("远程压缩失败");
                        transferInfo.setSuccess(false);
                    } else {
                        LogUtil.writeLog(TransferUtils.type, "", ip + "远程压缩文件完毕" + webappsPath);
                        LogUtil.writeLog(TransferUtils.type, "", ip + "开始拉取文件" + webappsZipPath + "到--->" + transferWorkDir);
                        XcShellResult fileFromRemote = XcShellUtils.getFileFromRemote(ip, webappsZipPath, transferWorkDir);
                        // Success is judged by the local file, not by the copy command's result.
                        // On failure, the command's output becomes the reason.
                        if (XcUtils.fileExist(serverPath)) {
                            LogUtil.writeLog(TransferUtils.type, "", "从" + ip + "开始拉取文件" + serverPath + "成功");
                        } else {
                            LogUtil.writeLog(TransferUtils.type, "", "从" + ip + "开始拉取文件" + serverPath + "失败" + fileFromRemote);
                            transferInfo.setReason(fileFromRemote.getResult());
                            transferInfo.setSuccess(false);
                        }
                    }
                } else if ("weaver-im".equals(name)) {
                    //处理im的情况
                    String transferWorkDir_zip = transferWorkDir + "/weaver-im.zip";
                    // For IM, the whole weaver-im directory is zipped from its parent, so the
                    // archive unpacks back into a weaver-im directory.
                    transferInfo.setServerPathInEmonitor(transferWorkDir_zip.replace(AnsibleConfig.E_MONITOR_ROOT_PATH, ""));
                    LogUtil.writeLog(TransferUtils.type, "", ip + "开始远程压缩文件" + installPath);
                    String parent = Paths.get(installPath).getParent().toString();
                    XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + parent + ";zip -q -r weaver-im.zip weaver-im");
                    if (!result.isSuccess()) {
                        transferInfo.setReason("远程压缩失败" + result.getResult());
                        transferInfo.setSuccess(false);
                    } else {
                        String imZip = parent + "/weaver-im.zip";
                        LogUtil.writeLog(TransferUtils.type, "", ip + "远程压缩文件完毕" + imZip);
                        LogUtil.writeLog(TransferUtils.type, "", ip + "开始拉取文件" + imZip + "到--->" + transferWorkDir);
                        XcShellResult fileFromRemote = XcShellUtils.getFileFromRemote(ip, imZip, transferWorkDir);
                        if (XcUtils.fileExist(transferWorkDir_zip)) {
                            LogUtil.writeLog(TransferUtils.type, "", "从" + ip + "开始拉取文件" + transferWorkDir_zip + "成功");
                        } else {
                            LogUtil.writeLog(TransferUtils.type, "", "从" + ip + "开始拉取文件" + transferWorkDir_zip + "失败" + fileFromRemote);
                            transferInfo.setReason(fileFromRemote.getResult());
                            transferInfo.setSuccess(false);
                        }
                    }
                } else if ("weaver-im-leveldb".equals(name)) {
                    //处理im中leveldb安装包
                    String transferWorkDir_zip = transferWorkDir + "/weaver-im-leveldb.zip";
                    transferInfo.setServerPathInEmonitor(transferWorkDir_zip.replace(AnsibleConfig.E_MONITOR_ROOT_PATH, ""));
                    // Cuts the path just after "weaver-im-leveldb-install", which is 25 characters
                    // long. For example, "/opt/x/weaver-im-leveldb-install/a/weaver-im-leveldb"
                    // becomes "/opt/x/weaver-im-leveldb-install", and that whole directory is
                    // zipped from its parent.
                    installPath = installPath.substring(0, installPath.indexOf("weaver-im-leveldb-install") + 25);
                    LogUtil.writeLog(TransferUtils.type, "", ip + "开始远程压缩文件" + installPath);
                    String parent = Paths.get(installPath).getParent().toString();
                    XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + parent + ";zip -q -r weaver-im-leveldb.zip weaver-im-leveldb-install");
                    if (!result.isSuccess()) {
                        transferInfo.setReason("远程压缩失败" + result.getResult());
                        transferInfo.setSuccess(false);
                    } else {
                        String imZip = parent + "/weaver-im-leveldb.zip";
                        LogUtil.writeLog(TransferUtils.type, "", ip + "远程压缩文件完毕" + imZip);
                        LogUtil.writeLog(TransferUtils.type, "", ip + "开始拉取文件" + imZip + "到--->" + transferWorkDir);
                        XcShellResult fileFromRemote = XcShellUtils.getFileFromRemote(ip, imZip, transferWorkDir);
                        if (XcUtils.fileExist(transferWorkDir_zip)) {
                            LogUtil.writeLog(TransferUtils.type, "", "从" + ip + "开始拉取文件" + transferWorkDir_zip + "成功");
                        } else {
                            LogUtil.writeLog(TransferUtils.type, "", "从" + ip + "开始拉取文件" + transferWorkDir_zip + "失败" + fileFromRemote);
                            transferInfo.setReason(fileFromRemote.getResult());
                            transferInfo.setSuccess(false);
                        }
                    }
                } else if ("weaver-gateway".equals(name) || "weaver-open-gateway".equals(name)) {
                    // Gateways ship as a jar, so the jar and the warDirs entries are zipped into
                    // <name>.jar.zip inside installPath, for example weaver-gateway.jar.zip.
                    // transferWorkDir_jar and transferWorkDir_zip name the same local file.
                    String zipName = name + ".jar.zip";
                    String transferWorkDir_jar = transferWorkDir + "/" + zipName;
                    String gateJarPath = installPath + "/" + name + ".jar";
                    String gateJarPathzip = installPath + "/" + name + ".jar.zip";
                    String transferWorkDir_zip = transferWorkDir + "/" + zipName;
                    transferInfo.setServerPathInEmonitor(transferWorkDir_jar.replace(AnsibleConfig.E_MONITOR_ROOT_PATH, ""));
                    LogUtil.writeLog(TransferUtils.type, "", ip + "开始远程压缩文件" + installPath);
                    XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + installPath + ";zip -q -r " + zipName + " " + name + ".jar " + warDirs);
                    if (!result.isSuccess()) {
                        transferInfo.setReason("远程压缩失败" + result.getResult());
                        transferInfo.setSuccess(false);
                    } else {
                        LogUtil.writeLog(TransferUtils.type, "", ip + "远程压缩文件完毕" + gateJarPathzip);
                        LogUtil.writeLog(TransferUtils.type, "", ip + "开始拉取文件" + gateJarPathzip + "到--->" + transferWorkDir);
                        XcShellResult fileFromRemote = XcShellUtils.getFileFromRemote(ip, gateJarPathzip, transferWorkDir);
                        if (XcUtils.fileExist(transferWorkDir_zip)) {
                            LogUtil.writeLog(TransferUtils.type, "", "从" + ip + "开始拉取文件" + transferWorkDir_zip + "成功");
                        } else {
                            LogUtil.writeLog(TransferUtils.type, "", "从" + ip + "开始拉取文件" + transferWorkDir_zip + "失败" + fileFromRemote);
                            transferInfo.setReason(fileFromRemote.getResult());
                            transferInfo.setSuccess(false);
                        }
                    }
                } else {
                    // Reached when ROOT is missing for a service that is neither IM, leveldb nor a
                    // gateway. The pull is recorded as failed, with the missing path as the
                    // reason.
                    LogUtil.writeLog(TransferUtils.type, "", ip + "上的" + ROOTPath + "文件不存在");
                    transferInfo.setReason(ip + "上的" + ROOTPath + "文件不存在");
                    transferInfo.setSuccess(false);
                }
            }
            // Serialized only after every branch has set its fields, so war.info holds the final
            // outcome.
            String json = JSONUtil.toJsonStr(transferInfo);
            boolean suc = true;
            String warInfoFilePath = transferWorkDir + File.separator + "war.info";
            try {
                XcUtils.writeContent2File(warInfoFilePath, json);
            } catch (IOException e) {
                LogUtil.writeLog(TransferUtils.type, "", name + "记录文件生成结果：" + XcUtils.getExceptionString(e));
                e.printStackTrace();
                suc = false;
            }
            LogUtil.writeLog(TransferUtils.type, "", name + "记录文件生成结果：" + suc);
            if (suc) {
                // The copy's name is the full war.info path with every "/" turned into "_", so
                // records from different IPs cannot collide. For example,
                // ".../hostA/svc_transfer/war.info" becomes
                // "..._hostA_svc_transfer_war.info_war.info". An existing copy is overwritten.
                cn.hutool.core.io.FileUtil.copy(new File(transferWorkDir + File.separator + "war.info"),
                        new File(workDir + File.separator + "info" + File.separator + warInfoFilePath.replace("/", "_") + "_war.info"), true);
            }
        }
        return true;
    }


    //判断是否正在替换
    static boolean replace_loading = false;
    /**
     * Guards replaceAllServerWar in the same way the pull is guarded. The flag and lock are its
     * own, so this guard and the pull's guard do not block each other.
     */
    private static Lock replaceLock = new ReentrantLock();

    /**
     * Runs only when isXC() holds. Like the other entry points, it returns true whether it ran,
     * skipped or failed.
     */
    public static boolean doReplaceAllServerWar() {
        if (!PlatformConfigHelper.isXC()) {
            return true;
        }
        if (replace_loading) {
            LogUtil.writeLog(TransferUtils.type, "", "正在替换，请勿重复请求，会导致异常！！！");
            return true;
        }
        replace_loading = true;
        if (replaceLock.tryLock()) {
            try {
                replaceAllServerWar();
            } catch (Exception e) {
                LogUtil.writeLog(TransferUtils.type, "", "执行异常" + XcUtils.getExceptionString(e));
            } finally {
                replace_loading = false;
                replaceLock.unlock();
            }
        }
        return true;
    }

    /**
     * Puts the pulled packages back onto every service in use and restarts them. Nothing remote
     * changes until four checks pass: workDir exists, the records under workDir/info can be read,
     * none records a failed pull, and every service in use has a record matching its install
     * directory name. Then each machine's backup directory is rotated, and each service is
     * stopped, has its current files moved into the backup, and has the package sent and unzipped.
     * All collected start scripts run at the end. It returns false only when a check fails.
     */
    public static boolean replaceAllServerWar() {
        LogUtil.writeLog(TransferUtils.type, "", "#######################" + new Date() + "######################");
        try {
            ServerInstallTaskManager.getInstance().getSuccessTaskId();
            // queryAllServerInUse decides which services are replaced, and this set can differ
            // from the list the pull used.
            List<ServerMachine> serverMachines = MicroServerManager.getInstance().queryAllServerInUse();

            //1、杀掉workDir下运行的进程
            XcShellUtils.doLinuxShellLocal("ps -ef | grep " + workDir + " | grep -v grep |awk '{print $2}' | xargs  kill -9", "kill");
            //2、判断包目录是否存在
            if (!XcUtils.fileExist(workDir)) {
                LogUtil.writeLog(TransferUtils.type, "", "未找到原始包" + workDir);
                return false;
            }
            //将serverMachine按服务器分组
            Map<String, List<ServerMachine>> serverMachinesByMachine = serverMachines.stream().collect(Collectors.groupingBy(serverMachine1 -> serverMachine1.getMachineId()));
            // getTransferInfos returns null when nothing can be read; CollectionUtils.isEmpty
            // treats null and an empty list alike.
            ArrayList<TransferInfo> pkgTransferInfos = getTransferInfos();
            if (CollectionUtils.isEmpty(pkgTransferInfos)) {
                LogUtil.writeLog(TransferUtils.type, "", "读取迁移信息出现异常");
                return false;
            }
            // Keyed by service name. When names repeat, the first record in the directory listing
            // wins, and File.listFiles gives no fixed order.
            Map<String, TransferInfo> transferInfoMap = pkgTransferInfos.stream().collect(Collectors.toMap(TransferInfo::getName, v -> v, (existing, replacement) -> existing));
            // A single failed pull aborts the whole replace.
            List<TransferInfo> failList = pkgTransferInfos.stream().filter(p -> !p.isSuccess()).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(failList)) {
                LogUtil.writeLog(TransferUtils.type, "", "停止替换,原安装包拉取存在失败的情况" + failList);
                return false;
            }
            //检查是否存在匹配问题
            Iterator<Map.Entry<String, List<ServerMachine>>> iterator = serverMachinesByMachine.entrySet().iterator();
            // The match check covers every machine before any service is stopped, so a missing
            // record leaves all machines untouched.
            while (iterator.hasNext()) {
                Map.Entry<String, List<ServerMachine>> next = iterator.next();
                List<ServerMachine> value = next.getValue();
                for (ServerMachine serverMachine : value) {
                    String name = Paths.get(serverMachine.getInstallPath()).getFileName().toString();
                    if (!transferInfoMap.containsKey(name)) {
                        LogUtil.writeLog(TransferUtils.type, "", JSONUtil.toJsonStr(serverMachine) + "未在原始的包中找到" + name + "服务");
                        LogUtil.writeLog(TransferUtils.type, "", "停止当前操作");
                        return false;
                    }
                    LogUtil.writeLog(TransferUtils.type, "", JSONUtil.toJsonStr(serverMachine) + "成功找到原始记录" + name + "服务");
                }
            }
            // A set, so a start script shared by several services runs only once. Entries have the
            // form "ip###path", are split back apart at restart time, and run in no fixed order.
            HashSet<String> startShList = new HashSet<>();
            iterator = serverMachinesByMachine.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<ServerMachine>> next = iterator.next();
                List<ServerMachine> value = next.getValue();
                String machineId = next.getKey();
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
                String ip = machineInfoById.getIp();
                String monitorDir = machineInfoById.getMonitorDir();
                // One timestamp per machine names that machine's rotated backup.
                String format = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                String bakPath = "";
                // On the master monitor node, the backup lives under the local
                // E_MONITOR_ROOT_PATH; on other machines it lives under the machine's monitorDir.
                // Either way, the old transfer_bak is renamed with the stamp and an empty one is
                // created, so this run's backup starts empty.
                if (masterMonitor) {
                    bakPath = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + TransferUtils.type + "_bak";
                    //每次替换之前，都先备份原始的替换包
                    XcShellUtils.doLinuxShellLocal("cd " + AnsibleConfig.E_MONITOR_ROOT_PATH + ";mv " + TransferUtils.type + "_bak " + TransferUtils.type + "_bak" + format + ";mkdir " + TransferUtils.type + "_bak");
                } else {
                    bakPath = monitorDir + File.separator + TransferUtils.type + "_bak";
                    XcShellUtils.doLinuxShellRemote(ip, "cd " + monitorDir + ";mv transfer_bak  transfer_bak" + format + ";mkdir transfer_bak");
                }
                for (ServerMachine serverMachine : value) {
                    String installPath = serverMachine.getInstallPath();
                    String installPathParent = Paths.get(installPath).getParent().toString();
                    String webappsPath = installPath + "/webapps";
                    String name = Paths.get(installPath).getFileName().toString();
                    TransferInfo transferInfo = transferInfoMap.get(name);
                    // Absolute local path of the pulled zip. Its file name is webapps.zip,
                    // weaver-im.zip, weaver-im-leveldb.zip or <name>.jar.zip, depending on which
                    // branch pulled it.
                    String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + transferInfo.getServerPathInEmonitor();
                    String zipName = Paths.get(serverPathInEmonitor).getFileName().toString();
                    if ("weaver-im".equals(name) || "weaver-im-leveldb".equals(name)) {
                        //处理im服务
                        LogUtil.writeLog(TransferUtils.type, "", ip + "停止当前服务服务" + installPath);
                        // Stops the process by its install path, then waits three seconds before
                        // its files are moved.
                        XcShellUtils.killProcessByPath(machineId, installPath);
                        sleep();
                        // The pull zipped the IM directory, or the whole weaver-im-leveldb-install
                        // directory of the leveldb, from its parent: that directory is moved into
                        // the backup and the zip is unpacked in its parent.
                        String imPath = installPath;
                        String imPathParent = installPathParent;
                        if ("weaver-im-leveldb".equals(name)) {
                            imPath = installPath.substring(0, installPath.indexOf("weaver-im-leveldb-install") + 25);
                            imPathParent = Paths.get(imPath).getParent().toString();
                        }
                        // The backup mirrors that directory under bakPath. It is the parent, since
                        // the whole directory is moved into it. For example, bakPath
                        // "/m/transfer_bak" with "/opt/e/weaver-im" gives "/m/transfer_bak/opt/e".
                        String pkgBak = Paths.get(bakPath + imPath).getParent().toString();
                        LogUtil.writeLog(TransferUtils.type, "", ip + "备份当前新安装的补丁包" + imPath + "到" + pkgBak);
                        XcShellUtils.doLinuxShellRemote(ip, "mkdir -p " + pkgBak);
                        // Moves the whole directory into the backup, so the unzip below recreates
                        // it instead of writing over old files.
                        XcShellUtils.doLinuxShellRemote(ip, "mv " + imPath + " " + pkgBak);
                        LogUtil.writeLog(TransferUtils.type, "", ip + "移动原始安装包" + serverPathInEmonitor + "到" + imPathParent);
                        // The zip lands in the parent directory, where unzip -o recreates the
                        // directory the zip was made from.
                        XcShellUtils.sendFileRemote(ip, serverPathInEmonitor, imPathParent);
                        LogUtil.writeLog(TransferUtils.type, "", ip + "解压" + serverPathInEmonitor + "命令执行cd " + imPathParent + ";unzip -o " + zipName);
                        XcShellUtils.doLinuxShellRemote(ip, "cd " + imPathParent + ";unzip -o " + zipName);
                        // IM and leveldb both restart through bin/start-all.sh under their own
                        // install path.
                        startShList.add(ip + "###" + Paths.get(installPath + "/bin/start-all.sh"));
                    } else if ("weaver-gateway".equals(name) || "weaver-open-gateway".equals(name)) {
                        // For gateways, the process is stopped by installPath, while the start
                        // script comes from the E10 install path that ServerNameUtil derives.
                        String e10ServerInstallPath = ServerNameUtil.getE10ServerInstallPath(installPath);
                        LogUtil.writeLog(TransferUtils.type, "", ip + "停止当前服务服务" + installPath);
                        XcShellUtils.killProcessByPath(machineId, installPath);
                        sleep();
                        String jarPath = installPath + File.separator + name + ".jar";
                        String versionPath = installPath + File.separator + "version";
                        LogUtil.writeLog(TransferUtils.type, "", ip + "备份当前新安装的补丁包" + installPath + File.separator + name);
                        // Only the jar and the warDirs entries are moved, into bakPath plus the
                        // full install path. For example, "/m/transfer_bak" with
                        // "/opt/e/weaver-gateway" gives "/m/transfer_bak/opt/e/weaver-gateway".
                        // The install directory itself stays in place.
                        String pkgBak = Paths.get(bakPath + installPath).toString();
                        XcShellUtils.doLinuxShellRemote(ip, "mkdir -p " + pkgBak);
                        XcShellUtils.doLinuxShellRemote(ip, "mv " + jarPath + " " + pkgBak);
                        // Each entry is moved only if it exists on the remote host, so a service
                        // lacking some version entries still goes through.
                        for (String dir : warDirs.split(" ")) {
                            if (XcShellUtils.isRemoteFileExist(ip, installPath + File.separator + dir)) {
                                XcShellUtils.doLinuxShellRemote(ip, "mv " + installPath + File.separator + dir + " " + pkgBak);
                            }
                        }
                        LogUtil.writeLog(TransferUtils.type, "", ip + "移动原始安装包" + serverPathInEmonitor + "到" + installPath);
                        // Sending the zip and running unzip -o in installPath restores the jar and
                        // the version entries from <name>.jar.zip.
                        XcShellUtils.sendFileRemote(ip, serverPathInEmonitor, installPath);
                        LogUtil.writeLog(TransferUtils.type, "", ip + "解压" + serverPathInEmonitor + "命令执行cd " + installPath + ";unzip -o " + zipName);
                        XcShellUtils.doLinuxShellRemote(ip, "cd " + installPath + ";unzip -o " + zipName);
                        startShList.add(ip + "###" + Paths.get(e10ServerInstallPath + "/start.sh"));
                    } else {
                        LogUtil.writeLog(TransferUtils.type, "", ip + "停止当前服务服务" + installPath);
                        // Ordinary services are stopped by their E10 install path rather than by
                        // installPath.
                        String e10ServerInstallPath = ServerNameUtil.getE10ServerInstallPath(installPath);
                        XcShellUtils.killProcessByPath(machineId, e10ServerInstallPath);
                        sleep();
                        LogUtil.writeLog(TransferUtils.type, "", ip + "备份当前新安装的补丁包" + webappsPath);
                        // The backup directory is the parent of bakPath plus webappsPath, which
                        // equals bakPath plus installPath, so webapps keeps its own name inside
                        // it.
                        String pkgBak = Paths.get(bakPath + webappsPath).getParent().toString();
                        XcShellUtils.doLinuxShellRemote(ip, "mkdir -p " + pkgBak);
                        XcShellUtils.doLinuxShellRemote(ip, "mv " + webappsPath + " " + pkgBak);
                        // webapps was already moved just above, so its existence check here fails
                        // and only the other entries move.
                        for (String dir : warDirs.split(" ")) {
                            if (XcShellUtils.isRemoteFileExist(ip, installPath + File.separator + dir)) {
                                XcShellUtils.doLinuxShellRemote(ip, "mv " + installPath + File.separator + dir + " " + pkgBak);
                            }
                        }
                        LogUtil.writeLog(TransferUtils.type, "", ip + "移动原始安装包" + serverPathInEmonitor + "到" + installPath);
                        XcShellUtils.sendFileRemote(ip, serverPathInEmonitor, installPath);
                        LogUtil.writeLog(TransferUtils.type, "", ip + "解压cd " + installPath + ";unzip -o webapps.zip");
                        // unzip -o in installPath restores webapps and the version entries exactly
                        // as they were zipped during the pull.
                        XcShellUtils.doLinuxShellRemote(ip, "cd " + installPath + ";unzip -o webapps.zip");
                        // Ordinary services restart through start.sh in their E10 install path.
                        startShList.add(ip + "###" + Paths.get(e10ServerInstallPath + "/start.sh"));
                    }
                }
            }

            LogUtil.writeLog(TransferUtils.type, "", "##########################开始重启##########################");
            // Restarts begin only after every machine's files have been replaced.
            for (String sh : startShList) {
                String[] split = sh.split("###");
                String ip = split[0];
                String cmd = split[1];
                XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, cmd);
                LogUtil.writeLog(TransferUtils.type, "", ip + "开始重启" + cmd + "结果" + result);
            }
        } catch (Exception e) {
            // An exception skips the remaining machines and restarts and is logged, but the method
            // still returns true.
            e.printStackTrace();
            LogUtil.writeLog(TransferUtils.type, "", e.getStackTrace().toString());
        }
        LogUtil.writeLog(TransferUtils.type, "", "完成");
        return true;
    }

    /**
     * Reads every file under workDir/info as one TransferInfo JSON record. It returns null rather
     * than an empty list when the directory is missing or empty, or when any file fails to read,
     * so one unreadable record stops the caller entirely.
     */
    public static ArrayList<TransferInfo> getTransferInfos() {
        // listFiles returns null when the directory does not exist.
        File[] files = new File(workDir + File.separator + "info").listFiles();
        if (files == null || files.length == 0) {
            LogUtil.writeLog(TransferUtils.type, "", workDir + File.separator + "info未找到原打包记录文件");
            return null;
        }
        ArrayList<TransferInfo> pkgTransferInfos = new ArrayList<>();
        for (File file : files) {
            TransferInfo transferInfo = null;
            try {
                transferInfo = JSONUtil.toBean(XcUtils.readContent2String(file.getAbsolutePath()), TransferInfo.class);
            } catch (IOException e) {
                LogUtil.writeLog(TransferUtils.type, "", "读取迁移信息出现异常,停止当前操作" + XcUtils.getExceptionString(e));
                e.printStackTrace();
                return null;
            }
            LogUtil.writeLog(TransferUtils.type, "", "读取迁移信息" + transferInfo);
            String ip = transferInfo.getIp();
            pkgTransferInfos.add(transferInfo);
        }
        return pkgTransferInfos;
    }


    /**
     * 替换class
     */

    static boolean replaceClass_loading = false;
    /**
     * The guard for replaceClass, kept separate from the other entry points' guards.
     */
    private static Lock replaceClassLock = new ReentrantLock();

    /**
     * Runs only when isXC() holds and returns true in every case, using the same flag-then-tryLock
     * pattern as the other entry points.
     */
    public static boolean doReplaceClass() {
        if (!PlatformConfigHelper.isXC()) {
            return true;
        }
        if (replaceClass_loading) {
            LogUtil.writeLog(TransferUtils.type, "", "正在替换，请勿重复请求，会导致异常！！！");
            return true;
        }
        replaceClass_loading = true;
        if (replaceClassLock.tryLock()) {
            try {
                replaceClass();
            } catch (Exception e) {
                LogUtil.writeLog(TransferUtils.type, "", "执行异常" + XcUtils.getExceptionString(e));
            } finally {
                replaceClass_loading = false;
                replaceClassLock.unlock();
            }
        }
        return true;
    }

    /**
     * Rebuilds the local war and jar files under ECOLOGY_PROJECT and its merge subdirectory from
     * the pulled packages. It reads the records, leaving out the IM ones, stops on any failed
     * pull, maps every file in both directories by name, requires a file for each record, and
     * copies ECOLOGY_PROJECT to a timestamped backup. For each record it then unzips the pulled
     * package beside it, builds the war or takes the jar, and renames the result over the target
     * file. It returns false only when a check fails; replacement failures are logged and still
     * return true.
     */
    public static boolean replaceClass() {
        LogUtil.writeLog(TransferUtils.type, "", "#######################" + new Date() + "######################");
        try {
            ServerInstallTaskManager.getInstance().getSuccessTaskId();
            //1、杀掉workDir下运行的进程
            XcShellUtils.doLinuxShellLocal("ps -ef | grep " + workDir + " | grep -v grep |awk '{print $2}' | xargs  kill -9", "kill");
            //2、判断包目录是否存在
            if (!XcUtils.fileExist(workDir)) {
                LogUtil.writeLog(TransferUtils.type, "", "未找到原始包" + workDir);
                return false;
            }
            //原始记录
            File[] files = new File(workDir + File.separator + "info").listFiles();
            // The records are read here directly, not through getTransferInfos, so the IM ones can
            // be dropped while reading.
            if (files == null || files.length == 0) {
                LogUtil.writeLog(TransferUtils.type, "", workDir + File.separator + "info未找到原打包记录文件");
                return false;
            }
            ArrayList<TransferInfo> pkgTransferInfos = new ArrayList<>();
            for (File file : files) {
                TransferInfo transferInfo = null;
                try {
                    transferInfo = JSONUtil.toBean(XcUtils.readContent2String(file.getAbsolutePath()), TransferInfo.class);
                } catch (IOException e) {
                    LogUtil.writeLog(TransferUtils.type, "", "读取迁移信息出现异常,停止当前操作" + XcUtils.getExceptionString(e));
                    e.printStackTrace();
                    return false;
                }
                LogUtil.writeLog(TransferUtils.type, "", "读取迁移信息" + transferInfo);
                String ip = transferInfo.getIp();

                // contains matches both weaver-im and weaver-im-leveldb, and neither has a war to
                // rebuild.
                if (!transferInfo.getName().contains("weaver-im")) {
                    pkgTransferInfos.add(transferInfo);
                }
            }
            List<TransferInfo> failList = pkgTransferInfos.stream().filter(p -> !p.isSuccess()).collect(Collectors.toList());

            if (!CollectionUtils.isEmpty(failList)) {
                LogUtil.writeLog(TransferUtils.type, "", "停止替换,原安装包拉取存在失败的情况" + failList);
                return false;
            }
            HashMap<String, WarInfo> warInfos = new HashMap<>();
            // Both the top directory and merge must exist and hold files. Each file maps to its
            // name without .war or .jar, so weaver-a.war maps to weaver-a. merge is read second,
            // so its file replaces a same-named top-level entry as the target.
            for (String warPath : Arrays.asList(InstallConstant.ECOLOGY_PROJECT, InstallConstant.ECOLOGY_PROJECT + File.separator + "merge")) {
                File ecology_project = new File(warPath);
                if (ecology_project.exists()) {
                    if (ecology_project.listFiles() == null || ecology_project.listFiles().length == 0) {
                        LogUtil.writeLog(TransferUtils.type, "", warPath + "下没有文件");
                        return false;
                    }
                    for (File file : ecology_project.listFiles()) {
                        String serverName = file.getName().replace(".war", "").replace(".jar", "");
                        warInfos.put(serverName, new WarInfo(serverName, file.getName(), file.getAbsolutePath()));
                    }
                } else {
                    LogUtil.writeLog(TransferUtils.type, "", warPath + "不存在");
                    return false;
                }
            }
            // All missing names are logged before the run stops, not just the first.
            int count = 0;
            for (TransferInfo pkgTransferInfo : pkgTransferInfos) {
                if (!warInfos.containsKey(pkgTransferInfo.getName())) {
                    LogUtil.writeLog(TransferUtils.type, "", "原先环境中拉取的" + pkgTransferInfo.getName() + "在当前环境中不存在,暂停处理");
                    count++;
                }
            }
            if (count != 0) {
                return false;
            }
            LogUtil.writeLog(TransferUtils.type, "", "验证完毕准备开始替换，任务列表" + JSONUtil.toJsonPrettyStr(pkgTransferInfos));
            LogUtil.writeLog(TransferUtils.type, "", "备份原先的文件夹" + InstallConstant.ECOLOGY_PROJECT);
            // The backup is a sibling directory named ECOLOGY_PROJECT plus a yyyyMMddHHmmss stamp.
            // If the backup lists no files, the run stops before any file is replaced.
            String bak = InstallConstant.ECOLOGY_PROJECT + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            new File(bak).mkdirs();
            XcUtils.copyFile(InstallConstant.ECOLOGY_PROJECT, bak);
            String[] bakFiles = new File(bak).list();
            if (bakFiles == null || bakFiles.length == 0) {
                LogUtil.writeLog(TransferUtils.type, "", bak + "备份失败");
                return false;
            }
            ArrayList<TransferInfo> failReplaceList = new ArrayList<>();
            int size = pkgTransferInfos.size();
            for (TransferInfo pkgTransferInfo : pkgTransferInfos) {
                LogUtil.writeLog(TransferUtils.type, "", "剩余等待处理数量" + size);
                size--;
                String name = pkgTransferInfo.getName();
                //找到ecology_project
                WarInfo warInfo = warInfos.get(name);
                LogUtil.writeLog(TransferUtils.type, "", "处理" + pkgTransferInfo.getName() + "位置" + AnsibleConfig.E_MONITOR_ROOT_PATH + pkgTransferInfo.getServerPathInEmonitor() + "待替换目标位置" + warInfo.getPath());
                // Absolute path of the pulled zip. Its directory also receives the extracted
                // files, which pushVersionFile later sends out.
                String webappsZipPath = AnsibleConfig.E_MONITOR_ROOT_PATH + pkgTransferInfo.getServerPathInEmonitor();
                File newWarPath = null;
                // For gateways, <name>.jar.zip is unzipped where it lies, which yields <name>.jar
                // ready to move.
                if (name.equals("weaver-gateway") || name.equals("weaver-open-gateway")) {
                    XcShellUtils.doLinuxShellLocal("cd " + Paths.get(webappsZipPath).getParent() + ";unzip -o " + Paths.get(webappsZipPath).getFileName());
                    newWarPath = new File(Paths.get(webappsZipPath).getParent() + File.separator + name + ".jar");
                } else {
                    // For other services, webapps.zip is unzipped, and the contents of
                    // webapps/ROOT are zipped into a file named like the target, such as
                    // weaver-a.war, created inside ROOT itself.
                    XcShellUtils.doLinuxShellLocal("cd " + Paths.get(webappsZipPath).getParent() + ";unzip -o webapps.zip");
                    XcShellUtils.doLinuxShellLocal("cd " + Paths.get(webappsZipPath).getParent() + "/webapps/ROOT;zip -r " + warInfo.getFileName() + " ./*");
                    newWarPath = new File(Paths.get(webappsZipPath).getParent() + "/webapps/ROOT/" + warInfo.getFileName());
                }

                // A missing result counts as a failure for this record, and the loop moves on to
                // the next one.
                if (!newWarPath.exists()) {
                    LogUtil.writeLog(TransferUtils.type, "", newWarPath.getAbsolutePath() + "生成失败");
                    failReplaceList.add(pkgTransferInfo);
                    continue;
                }
                LogUtil.writeLog(TransferUtils.type, "", "开始替换" + newWarPath.getAbsolutePath() + "到" + warInfo.getPath());
                // renameTo moves the built file onto the target path. A false result is recorded
                // as a failure but does not stop the loop.
                boolean renamed = newWarPath.renameTo(new File(warInfo.getPath()));
                if (!renamed) {
                    LogUtil.writeLog(TransferUtils.type, "", newWarPath.getAbsolutePath() + "替换失败");
                    failReplaceList.add(pkgTransferInfo);
                }
            }
            if (!CollectionUtils.isEmpty(failReplaceList)) {
                LogUtil.writeLog(TransferUtils.type, "", "成功" + (pkgTransferInfos.size() - failReplaceList.size()) + "失败" + failReplaceList.size() + "条" + failReplaceList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.writeLog(TransferUtils.type, "", e.getStackTrace().toString());
        }
        LogUtil.writeLog(TransferUtils.type, "", "完成");
        return true;
    }


    static boolean pushVersionFile_loading = false;
    /**
     * The guard for pushVersionFile, kept separate from the other entry points' guards.
     */
    private static Lock pushVersionFileLock = new ReentrantLock();

    public static boolean doPushVersionFile() {
        if (!PlatformConfigHelper.isXC()) {
            return true;
        }
        if (pushVersionFile_loading) {
            LogUtil.writeLog(TransferUtils.type, "", "正在替换，请勿重复请求，会导致异常！！！");
            return true;
        }
        pushVersionFile_loading = true;
        if (pushVersionFileLock.tryLock()) {
            try {
                pushVersionFile();
            } catch (Exception e) {
                LogUtil.writeLog(TransferUtils.type, "", "执行异常" + XcUtils.getExceptionString(e));
            } finally {
                pushVersionFile_loading = false;
                pushVersionFileLock.unlock();
            }
        }
        return true;
    }

    /**
     * Refreshes only the version files of each service in use and restarts it, leaving webapps and
     * the jar in place. It runs the same read, failed-pull and name-match checks as
     * replaceAllServerWar and rotates backups the same way. For each gateway or ordinary service
     * it stops the process, moves the remote warDirs entries other than webapps into the backup,
     * and sends every file in the pulled package's local directory except the packages, their
     * unzipped webapps and war.info.
     */
    public static boolean pushVersionFile() {
        LogUtil.writeLog(TransferUtils.type, "", "#######################" + new Date() + "######################");
        try {
            ServerInstallTaskManager.getInstance().getSuccessTaskId();
            List<ServerMachine> serverMachines = MicroServerManager.getInstance().queryAllServerInUse();
            // Counts down once per service for the remaining-count log line.
            int size = serverMachines.size();
            //1、杀掉workDir下运行的进程
            XcShellUtils.doLinuxShellLocal("ps -ef | grep " + workDir + " | grep -v grep |awk '{print $2}' | xargs  kill -9", "kill");
            //2、判断包目录是否存在
            if (!XcUtils.fileExist(workDir)) {
                LogUtil.writeLog(TransferUtils.type, "", "未找到原始包" + workDir);
                return false;
            }
            //将serverMachine按服务器分组
            Map<String, List<ServerMachine>> serverMachinesByMachine = serverMachines.stream().collect(Collectors.groupingBy(serverMachine1 -> serverMachine1.getMachineId()));
            //原始记录
            File[] files = new File(workDir + File.separator + "info").listFiles();
            if (files == null || files.length == 0) {
                LogUtil.writeLog(TransferUtils.type, "", workDir + File.separator + "info未找到原打包记录文件");
                return false;
            }
            ArrayList<TransferInfo> pkgTransferInfos = new ArrayList<>();
            for (File file : files) {
                TransferInfo transferInfo = null;
                try {
                    transferInfo = JSONUtil.toBean(XcUtils.readContent2String(file.getAbsolutePath()), TransferInfo.class);
                } catch (IOException e) {
                    LogUtil.writeLog(TransferUtils.type, "", "读取迁移信息出现异常,停止当前操作" + XcUtils.getExceptionString(e));
                    e.printStackTrace();
                    return false;
                }
                LogUtil.writeLog(TransferUtils.type, "", "读取迁移信息" + transferInfo);
                String ip = transferInfo.getIp();
                pkgTransferInfos.add(transferInfo);
            }
            // When names repeat, the first record in the directory listing wins, as in
            // replaceAllServerWar.
            Map<String, TransferInfo> transferInfoMap = pkgTransferInfos.stream().collect(Collectors.toMap(TransferInfo::getName, v -> v, (existing, replacement) -> existing));
            List<TransferInfo> failList = pkgTransferInfos.stream().filter(p -> !p.isSuccess()).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(failList)) {
                LogUtil.writeLog(TransferUtils.type, "", "停止替换,原安装包拉取存在失败的情况" + failList);
                return false;
            }
            //检查是否存在匹配问题
            Iterator<Map.Entry<String, List<ServerMachine>>> iterator = serverMachinesByMachine.entrySet().iterator();
            // Every service in use must have a record before any machine is touched.
            while (iterator.hasNext()) {
                Map.Entry<String, List<ServerMachine>> next = iterator.next();
                List<ServerMachine> value = next.getValue();
                for (ServerMachine serverMachine : value) {
                    String name = Paths.get(serverMachine.getInstallPath()).getFileName().toString();
                    if (!transferInfoMap.containsKey(name)) {
                        LogUtil.writeLog(TransferUtils.type, "", JSONUtil.toJsonStr(serverMachine) + "未在原始的包中找到" + name + "服务");
                        LogUtil.writeLog(TransferUtils.type, "", "停止当前操作");
                        return false;
                    }
                    LogUtil.writeLog(TransferUtils.type, "", JSONUtil.toJsonStr(serverMachine) + "成功找到原始记录" + name + "服务");

                }
            }
            HashSet<String> startShList = new HashSet<>();
            iterator = serverMachinesByMachine.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<ServerMachine>> next = iterator.next();
                String machineId = next.getKey();
                List<ServerMachine> value = next.getValue();
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
                String ip = machineInfoById.getIp();
                String monitorDir = machineInfoById.getMonitorDir();
                String format = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                String bakPath = "";
                // Rotates the backup directory per machine, in the same way as
                // replaceAllServerWar.
                if (masterMonitor) {
                    bakPath = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + TransferUtils.type + "_bak";
                    //每次替换之前，都先备份原始的替换包
                    XcShellUtils.doLinuxShellLocal("cd " + AnsibleConfig.E_MONITOR_ROOT_PATH + ";mv " + TransferUtils.type + "_bak " + TransferUtils.type + "_bak" + format + ";mkdir " + TransferUtils.type + "_bak");
                } else {
                    bakPath = monitorDir + File.separator + TransferUtils.type + "_bak";
                    XcShellUtils.doLinuxShellRemote(ip, "cd " + monitorDir + ";mv transfer_bak  transfer_bak" + format + ";mkdir transfer_bak");
                }

                for (ServerMachine serverMachine : value) {
                    LogUtil.writeLog(TransferUtils.type, "", "剩余等待处理数量" + size);
                    size--;
                    String installPath = serverMachine.getInstallPath();
                    String installPathParent = Paths.get(installPath).getParent().toString();
                    String webappsPath = installPath + "/webapps";
                    String name = Paths.get(installPath).getFileName().toString();
                    TransferInfo transferInfo = transferInfoMap.get(name);
                    // Absolute local path of the pulled zip; its parent directory is the source of
                    // the files sent below.
                    String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + transferInfo.getServerPathInEmonitor();
                    String zipName = Paths.get(serverPathInEmonitor).getFileName().toString();
                    // IM and its leveldb are only restarted; their files are not touched.
                    if ("weaver-im".equals(name) || "weaver-im-leveldb".equals(name)) {
                        //处理im服务
                        startShList.add(ip + "###" + Paths.get(installPath + "/bin/start-all.sh"));
                    } else if ("weaver-gateway".equals(name) || "weaver-open-gateway".equals(name)) {
                        String e10ServerInstallPath = ServerNameUtil.getE10ServerInstallPath(installPath);
                        LogUtil.writeLog(TransferUtils.type, "", ip + "停止当前服务服务" + installPath);
                        XcShellUtils.killProcessByPath(machineId, installPath);
                        sleep();
                        String jarPath = installPath + File.separator + name + ".jar";
                        // The backup path is bakPath plus the full install path, as for gateways
                        // in replaceAllServerWar.
                        String pkgBak = Paths.get(bakPath + installPath).toString();
                        XcShellUtils.doLinuxShellRemote(ip, "mkdir -p " + pkgBak);
                        for (String dir : warDirs.split(" ")) {
                            // webapps is skipped so the deployed application stays; only the
                            // version metadata is swapped.
                            if ("webapps".equals(dir)) {
                                continue;
                            }
                            if (XcShellUtils.isRemoteFileExist(ip, installPath + File.separator + dir)) {
                                XcShellUtils.doLinuxShellRemote(ip, "mv " + installPath + File.separator + dir + " " + pkgBak);
                            }
                        }
                        // Unzips the jar package locally, so its version entries sit beside it
                        // ready to be sent.
                        XcShellUtils.doLinuxShellLocal("cd " + new File(serverPathInEmonitor).getParent() + ";unzip -o " + name + ".jar.zip");

                        // Sends everything in that local directory except the packages, their
                        // unzipped webapps and war.info into installPath, for example the version,
                        // relConfig and version_*.txt entries extracted from the zip.
                        File[] listFiles = new File(new File(serverPathInEmonitor).getParent()).listFiles(f -> {
                            if (f.getName().equals("webapps") || f.getName().equals("webapps.zip")
                                    || f.getName().equals(name + ".jar") || f.getName().equals(name + ".jar.zip")
                                    || f.getName().equals("war.info")) {
                                return false;
                            }
                            return true;
                        });
                        if (listFiles != null && listFiles.length != 0) {
                            for (File file : listFiles) {
                                LogUtil.writeLog(TransferUtils.type, "", ip + "移动" + name + "版本信息" + file.getAbsolutePath() + "到" + installPath);
                                XcShellUtils.sendFileRemote(ip, file.getAbsolutePath(), installPath);
                            }
                        }


                        startShList.add(ip + "###" + Paths.get(e10ServerInstallPath + "/start.sh"));
                    } else {
                        LogUtil.writeLog(TransferUtils.type, "", ip + "停止当前服务服务" + installPath);
                        String e10ServerInstallPath = ServerNameUtil.getE10ServerInstallPath(installPath);
                        // Ordinary services are stopped by their E10 install path, as in
                        // replaceAllServerWar.
                        XcShellUtils.killProcessByPath(machineId, e10ServerInstallPath);
                        sleep();
                        // No unzip happens for ordinary services, so only files already extracted
                        // in the package's local directory, such as by replaceClass's unzip of
                        // webapps.zip, are sent below.
                        String pkgBak = Paths.get(bakPath + webappsPath).getParent().toString();
                        XcShellUtils.doLinuxShellRemote(ip, "mkdir -p " + pkgBak);
                        for (String dir : warDirs.split(" ")) {
                            if ("webapps".equals(dir)) {
                                continue;
                            }
                            if (XcShellUtils.isRemoteFileExist(ip, installPath + File.separator + dir)) {
                                XcShellUtils.doLinuxShellRemote(ip, "mv " + installPath + File.separator + dir + " " + pkgBak);
                            }
                        }

                        // Only webapps, webapps.zip and war.info are excluded here, because there
                        // is no jar package.
                        File[] listFiles = new File(new File(serverPathInEmonitor).getParent()).listFiles(f -> {
                            if (f.getName().equals("webapps") || f.getName().equals("webapps.zip") || f.getName().equals("war.info")) {
                                return false;
                            }
                            return true;
                        });
                        if (listFiles != null && listFiles.length != 0) {
                            for (File file : listFiles) {
                                LogUtil.writeLog(TransferUtils.type, "", ip + "移动" + name + "版本信息" + file.getAbsolutePath() + "到" + installPath);
                                XcShellUtils.sendFileRemote(ip, file.getAbsolutePath(), installPath);

                            }
                        }
                        startShList.add(ip + "###" + Paths.get(e10ServerInstallPath + "/start.sh"));
                    }
                }
            }

            LogUtil.writeLog(TransferUtils.type, "", "##########################开始重启##########################");
            // Restarts begin only after every machine has been handled.
            for (String sh : startShList) {
                String[] split = sh.split("###");
                String ip = split[0];
                String cmd = split[1];
                XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, cmd);
                LogUtil.writeLog(TransferUtils.type, "", ip + "开始重启" + cmd + "结果" + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.writeLog(TransferUtils.type, "", e.getStackTrace().toString());
        }
        LogUtil.writeLog(TransferUtils.type, "", "完成");
        return true;
    }

    /**
     * A properties file whose keys are new IPs and whose values are comma-separated old IPs, plus
     * optional dbIp, dbPort, dbDriver and dbType for connection_db. For example,
     * "hostN=hostA,hostB" moves hostA and hostB onto hostN.
     */
    public final static String TRANSFER_CONFIG = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "transfer.config";


    /**
     * Turns any exception from changeIp into the returned text, so the caller always receives a
     * message string.
     */
    public static String doChangeIp() {
        try {
            return changeIp();
        } catch (Exception e) {
            return e.getMessage() + XcUtils.getExceptionString(e);
        }
    }


    /**
     * 根据transfer.config中配置的新旧ip映射，将数据库中的机器信息迁移到新服务器
     *
     * @return 执行结果信息
     */
    public static String changeIp() {
        // Returns an empty string when isXC() is false, and a message for every other outcome.
        // These checks run before any change: the config exists, no value contains a full-width
        // comma, some enabled machine still has an old IP, a main node exists, the number of keys
        // equals the number of new machines, and no old IP appears under two keys. Only then is
        // the db directory copied and the tables rewritten.
        if (!PlatformConfigHelper.isXC()) {
            return "";
        }
        //TRANSFER_CONFIG文件不存在，直接返回
        if (!new File(TRANSFER_CONFIG).exists()) {
            LogUtil.writeLog(TransferUtils.type, "", TRANSFER_CONFIG + "文件不存在");
            return TRANSFER_CONFIG + "文件不存在";
        }
        //读取key，value状态，将ipMap的数据提取出来
        HashMap<String, String> propertiesParamMap = XcUtils.getPropertiesParamMap(TRANSFER_CONFIG);
        // A copy without the four db keys, so every remaining entry is a new-to-old IP mapping.
        HashMap<String, String> ipMap = new HashMap<>(propertiesParamMap);
        for (String dbParam : Arrays.asList("dbIp", "dbPort", "dbDriver", "dbType")) {
            ipMap.remove(dbParam);
        }
        //判断是否存在中文逗号，存在则直接中断执行
        for (Map.Entry<String, String> entry : ipMap.entrySet()) {
            // A full-width comma would not be split on, so two IPs would stay joined in one value.
            if (entry.getValue().contains("，")) {
                String message = entry.getKey() + "配置错误，存在中文逗号";
                LogUtil.writeLog(TransferUtils.type, "", message);
                return message;
            }
        }
        //获取启用的服务器集合
        List<MachineInfo> enableMachineInfo = MachineInfoManager.getInstance().getEnableMachineInfo();
        //当前服务器集合和配置的旧ip没有交集，说明已经执行过
        Set<String> oldIpSet = ipMap.values().stream().map(ips -> ips.split(",")).flatMap(Arrays::stream).collect(Collectors.toSet());
        // Old IPs come from the flattened values and are compared exactly with the IPs of enabled
        // machines.
        Set<String> enableIpSet = enableMachineInfo.stream().map(m -> m.getIp()).collect(Collectors.toSet());
        // If no enabled machine still carries an old IP, the old machines were already disabled by
        // an earlier run, so the method stops here.
        if (!enableIpSet.stream().filter(m -> oldIpSet.contains(m)).findAny().isPresent()) {
            String message = "已经执行过该操作，请不要重复执行!";
            LogUtil.writeLog(TransferUtils.type, "", message);
            return message;
        }
        //区分新旧服务器
        List<MachineInfo> enableMachineInfo_new = new ArrayList<>();
        List<MachineInfo> enableMachineInfo_old = new ArrayList<>();
        String mainIp = "";
        // A machine counts as new when its IP is a config key and as old otherwise. The main node
        // is found by its machine-name label.
        for (MachineInfo machineInfo : enableMachineInfo) {
            String ip = machineInfo.getIp();
            String machineName = machineInfo.getMachineName();
            if ("运维平台主节点".equals(machineName)) {
                mainIp = ip;
            }
            if (propertiesParamMap.containsKey(ip)) {
                enableMachineInfo_new.add(machineInfo);
            } else {
                enableMachineInfo_old.add(machineInfo);
            }
        }
        if (StringUtils.isEmpty(mainIp)) {
            String message = "未查询到运维平台代理主节点的信息";
            LogUtil.writeLog(TransferUtils.type, "", message);
            return message;
        }
        // With 2 keys and 3 new machines this message is returned; with 3 keys and 2 new machines,
        // the count message below is returned instead.
        if (ipMap.size() < enableMachineInfo_new.size()) {
            String message = "暂不支持服务器少迁多的情况";
            LogUtil.writeLog(TransferUtils.type, "", message);
            return message;
        }
        //配置的新ip数量必须和数据库中的新服务器数量一致
        if (ipMap.size() != enableMachineInfo_new.size()) {
            String message = "当前在配置文件中查询到的key,[当前ip]数量为" + ipMap.size() + "具体为" + ipMap +
                    ",在数据库中查到的新添加的服务器数量为" + enableMachineInfo_new.size() + "具体为" + enableMachineInfo_new +
                    ",数量不符合，停止修改";
            LogUtil.writeLog(TransferUtils.type, "", message);
            return message;
        }
        //检测规则：一个key中配置的oldIp不能出现在其他key的配置中
        for (Map.Entry<String, String> entry : ipMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Flags any other entry whose value contains one of this key's old IPs as a substring.
            // The method stops at the first conflicting key and points to the log.
            long count = ipMap.entrySet().stream().filter(entry1 -> {
                if (!entry1.getKey().equals(key)) {
                    for (String ipPart : value.split(",")) {
                        if (entry1.getValue().contains(ipPart)) {
                            LogUtil.writeLog(TransferUtils.type, "", entry1.getKey() + "中配置的ip和" + key + "中有冲突,请先修改!");
                            return true;
                        }
                    }
                }
                return false;
            }).count();
            if (count != 0) {
                return key + "配置冲突，具体查看日志" + AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "packages/transfer.log";
            }
        }
        //备份原数据库,如果存在，则不要进行备份
        if (!new File(AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "db_transfer").exists()) {
            // The copy is made only if db_transfer does not exist yet, so a second attempt keeps
            // the first attempt's copy rather than overwriting it with data that has already
            // changed.
            LogUtil.writeLog(TransferUtils.type, "", TRANSFER_CONFIG + "开始备份数据库");
            XcShellUtils.doLinuxShellLocal("cd " + AnsibleConfig.E_MONITOR_ROOT_PATH + ";cp -r db db_transfer");
            // Checking after the copy stops the run if the copy did not appear.
            if (!new File(AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "db_transfer").exists()) {
                LogUtil.writeLog(TransferUtils.type, "", "备份数据库失败，停止操作");
                return "备份数据库失败，停止操作";
            }
        }
        //重新映射关系，更新server_machine和server_info中的machineId
        replaceMachineId(ipMap, enableMachineInfo_new, enableMachineInfo_old);
        //对重复的节点进行删除
        checkServerNumber();

        //重置step中的状态
        updateStep();
        //connection_db
        int updateConnectionDbCount = updateConnectionDb(propertiesParamMap.get("dbIp"), propertiesParamMap.get("dbPort"), propertiesParamMap.get("dbDriver"), propertiesParamMap.get("dbType"));
        // Runs after machine ids are remapped, duplicates are removed and step states are reset.
        LogUtil.writeLog(TransferUtils.type, "", "connection_db更新数量" + updateConnectionDbCount);

        //machine_info中原先的服务器更新为停用
        for (MachineInfo machineInfo : enableMachineInfo_old) {
            // Old machines are disabled after their rows have moved to the new ids, which also
            // makes a repeat run stop at the old-IP check.
            LogUtil.writeLog(TransferUtils.type, "", machineInfo.getIp() + "--" + "MachineInfo更新结果" + updateMachineInfo(machineInfo.getId()));
        }

        // The first new IP whose old-IP list contains the main node's IP takes over the main
        // node's name and the Linux type.
        for (Map.Entry<String, String> entry : ipMap.entrySet()) {
            String newIp = entry.getKey();
            String oldIp = entry.getValue();
            if (oldIp.contains(mainIp)) {
                LogUtil.writeLog(TransferUtils.type, "", "machine_info更新" + newIp + "为主节点");
                String sql = "update machine_info  set  machine_name='运维平台主节点' ,machine_type = 'Linux' where ip = ?";
                jdbcTemplate.update(sql, newIp);
                break;
            }
        }
        //monitoragent中的旧ip更新为新ip
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList("select * from monitoragent");
        // Flattened list of all old IPs, matched exactly against each agent's ip column.
        List<String> oldIps = ipMap.values().stream().map(m -> String.valueOf(m).split(",")).flatMap(Arrays::stream).collect(Collectors.toList());
        for (Map<String, Object> map : mapList) {
            String id = String.valueOf(map.get("id"));
            String ip = String.valueOf(map.get("ip"));
            if (oldIps.contains(ip)) {
                // For each matching agent, the key is found again by substring on the value, and
                // then the new machine with that IP. The agent's id has its old-IP text replaced
                // by the new IP.
                Map.Entry<String, String> entry = ipMap.entrySet().stream().filter(m -> m.getValue().contains(ip)).findFirst().get();
                String newIp = entry.getKey();
                MachineInfo newMachineInfo = enableMachineInfo_new.stream().filter(m -> m.getIp().equals(newIp)).findFirst().get();
                String sql = "update monitoragent  set  id= ? ,ip = ?,machine_id = ? where ip = ?";
                LogUtil.writeLog(TransferUtils.type, "", "monitoragent更新" + ip + "为" + newIp);
                jdbcTemplate.update(sql, id.replace(ip, newIp), newIp, newMachineInfo.getId(), ip);
            }
        }
        // Every server_install_task row is set to status 1, with no filter.
        LogUtil.writeLog(TransferUtils.type, "", "server_install_task更新数量" + jdbcTemplate.update("update server_install_task  set  status=1"));

        return "成功";
    }

    /**
     * Resets the install step markers. In every properties file under the step directory, each key
     * is set to "0" except merge_war and init_db, which keep their values. A missing or empty
     * directory is logged and skipped.
     */
    private static void updateStep() {
        //将step中除merge_war和init_db外的所有状态更改为0
        File step = new File(InstallConstant.PACKAGE_PATH + "step");
        if (!step.exists()) {
            LogUtil.writeLog(TransferUtils.type, "", step.getAbsolutePath() + "不存在，跳过");
            return;
        }
        File[] files = step.listFiles();
        if (files == null || files.length == 0) {
            LogUtil.writeLog(TransferUtils.type, "", step.getAbsolutePath() + "下没有文件，跳过");
            return;
        }
        for (File file : files) {
            Properties properties = PropUtil.getProperties(file);
            for (Map.Entry<Object, Object> item : properties.entrySet()) {
                String key = (String) item.getKey();
                if (!"merge_war".equals(key) && !"init_db".equals(key)) {
                    // Keys are written one at a time through putSafeProperties.
                    PropUtil.putSafeProperties(file.getAbsolutePath(), key, "0");
                }
            }
        }
    }

    /**
     * Moves services from old machines to new ones in the database. First, all server_machine rows
     * get status 0. Then, for each new IP and each of its old IPs, the server_machine and
     * server_info rows of the old machine id are rewritten to the new machine's id. Old IPs that
     * are not among the enabled old machines are skipped.
     */
    private static void replaceMachineId(HashMap<String, String> ipMap, List<MachineInfo> enableMachineInfo_new, List<MachineInfo> enableMachineInfo_old) {
        jdbcTemplate.update("update server_machine  set  status = 0");
        for (Map.Entry<String, String> entry : ipMap.entrySet()) {
            //找到newIp的machineId
            String key = entry.getKey();
            String value = entry.getValue();
            for (String oldIp : value.split(",")) {
                // get() throws NoSuchElementException when no new machine has this key's IP.
                MachineInfo machineInfo = enableMachineInfo_new.stream().filter(m -> m.getIp().equals(key)).findFirst().get();
                //找到oldIp的machineId更新server_machine,server_info中的machineId
                Optional<MachineInfo> oldMachineInfo = enableMachineInfo_old.stream().filter(m -> m.getIp().equals(oldIp)).findFirst();
                if (!oldMachineInfo.isPresent()) {
                    LogUtil.writeLog(TransferUtils.type, "", oldIp + "不存在于数据库，跳过");
                    continue;
                }
                MachineInfo machineInfo_old = oldMachineInfo.get();
                // Mapping several old IPs onto one new IP puts all their services on one machine
                // id; checkServerNumber later removes the duplicates.
                int updateServerMachineStatusAndMachineCount = updateServerMachineStatusAndMachineId(machineInfo.getId(), machineInfo_old.getId(), 0);
                LogUtil.writeLog(TransferUtils.type, "", "server_machine更新数量" + updateServerMachineStatusAndMachineCount);
                int updateServerInfoMachineIdCount = updateServerInfoMachineId(machineInfo.getId(), machineInfo_old.getId());
                LogUtil.writeLog(TransferUtils.type, "", "server_info更新数量" + updateServerInfoMachineIdCount);
            }
        }
    }

    /**
     * Keeps one enabled server_machine row per machine and service name and disables the rest. The
     * list is shuffled first, so which duplicate survives is random. For each extra row, it marks
     * the row deleted and disables the server_info rows with the same name, machine and port. It
     * runs after replaceMachineId, which can leave two rows of one service on one machine.
     */
    private static void checkServerNumber() {
        List<weaver.monitor.rule.common.entity.ServerMachine> allEnableMachineInfo = ServerMachineManager.getInstance().getAllEnableServerMachine();
        Collections.shuffle(allEnableMachineInfo);
        HashMap<String, String> serverInMachine = new HashMap<>();
        for (weaver.monitor.rule.common.entity.ServerMachine serverMachine : allEnableMachineInfo) {
            String id = serverMachine.getId().trim();
            String serverName = serverMachine.getServerName().trim();
            String machineId = serverMachine.getMachineId().trim();
            String serverPort = serverMachine.getServerPort().trim();
            // The key is the trimmed machine id and server name joined by "-", for example
            // "m1-weaver-a".
            String key = machineId + "-" + serverName;
            if (serverInMachine.containsKey(key)) {
                int update = jdbcTemplate.update("update server_machine  set  enable = 0 ,deleted = 1 where id = ?", id);
                LogUtil.writeLog(TransferUtils.type, "", String.format("server_machine服务数量检查：删除多余的服务%s,服务器%s,端口%s,修改数量%s", serverName, machineId, serverPort, update));
                int serverInfoUpdate = jdbcTemplate.update("update server_info  set  enable=0  where server_name = ? and machine_id = ? and server_port = ?", serverName, machineId, serverPort);
                LogUtil.writeLog(TransferUtils.type, "", String.format("server_info服务数量检查：删除多余的服务%s,服务器%s,端口%s,修改数量%s", serverName, machineId, serverPort, serverInfoUpdate));
            } else {
                serverInMachine.put(key, "");
            }

        }
    }


    /**
     * Looked up from the Spring context when the class is initialized, so the context must be
     * ready before this class is first used.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Disables one machine_info row and returns the number of rows changed.
     */
    public static int updateMachineInfo(String id) {
        String sql = "update machine_info  set  enable=0  where id = ?";
        return jdbcTemplate.update(sql, id);
    }

    /**
     * Moves every server_machine row of the old machine onto the new one, sets the given status,
     * and returns the row count.
     */
    public static int updateServerMachineStatusAndMachineId(String newMachineId, String oldMachineId, int status) {
        String sql = "update server_machine set  machine_id=? , status = ?  where machine_id = ?";
        return jdbcTemplate.update(sql, newMachineId, status, oldMachineId);
    }

    /**
     * Points every server_info row of the old machine at the new one and returns the row count.
     */
    public static int updateServerInfoMachineId(String newMachineId, String oldMachineId) {
        String sql = "update server_info  set  machine_id=?  where machine_id = ?";
        return jdbcTemplate.update(sql, newMachineId, oldMachineId);
    }

    //修改connection_db
    public static int updateConnectionDb(String ip, String port, String driver, String dbType) {
        // Updates connection_db only when the table holds exactly one row and all four values are
        // configured; otherwise it logs why and returns 0. The update has no WHERE clause, so it
        // changes that single row.
        List<ConnectionDb> dbs = ConnectionDbManager.getInstance().getAllConnectionInfo();
        if (dbs.size() == 0) {
            LogUtil.writeLog(TransferUtils.type, "", "CONNECTION_DB未查询到数据，跳过");
            return 0;
        }
        if (dbs.size() > 1) {
            LogUtil.writeLog(TransferUtils.type, "", "多实例暂不支持，请后续手动修改");
            return 0;
        }
        if (StringUtil.isEmpty(ip)) {
            LogUtil.writeLog(TransferUtils.type, "", TRANSFER_CONFIG + "中配置的ip为空，跳过");
            return 0;
        }
        if (StringUtil.isEmpty(port)) {
            LogUtil.writeLog(TransferUtils.type, "", TRANSFER_CONFIG + "中配置的port为空，跳过");
            return 0;
        }
        if (StringUtil.isEmpty(driver)) {
            LogUtil.writeLog(TransferUtils.type, "", TRANSFER_CONFIG + "中配置的driver为空，跳过");
            return 0;
        }
        if (StringUtil.isEmpty(dbType)) {
            LogUtil.writeLog(TransferUtils.type, "", TRANSFER_CONFIG + "中配置的dbType为空，跳过");
            return 0;
        }
        String sql = "update connection_db  set  ip=? , port=? , driver=? , db_type=?";
        return jdbcTemplate.update(sql, ip, port, driver, dbType);
    }

    /**
     * A three-second pause after stopping a process, so it can exit before its files are moved. An
     * interrupt is only printed, and the caller carries on.
     */
    public static void sleep() {
        try {
            TimeUnit.SECONDS.sleep(3);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects weaver-im rows with status 4 and deleted 0, together with their machine IPs, ordered
     * by mi.ip. getWeaverImInfo uses only the first row.
     */
    private static String queryMulityWeaverImSql =
            " select sm.machine_id, sm.server_name, sm.server_port, mi.ip from server_machine sm, machine_info mi" +
                    " where sm.machine_id = mi.id " +
                    "  and sm.server_name = 'weaver-im' and sm.status=4 and sm.deleted=0 order by mi.ip ";

    /**
     * 获取weaver-im单独处理
     *
     * @return 按ip排序的第一个weaver-im的ServerInfo，获取失败返回null
     */
    public static ServerInfo getWeaverImInfo() {
        // Picks the weaver-im node to pull: the IP from the query's first row, then the matching
        // ServerInfo, accepted only if checkImConfigTxt passes. Returns null when there is no
        // weaver-im info, the query fails or returns nothing, no info sits on that IP, or the
        // check fails.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
        String firstIp = "";
        if (null == infoList || infoList.size() < 1) {
            LogUtil.writeLog(TransferUtils.type, "", "获取不到weaver-im对应的serverInfo");
            return null;
        } else {
            try {
                List<Map<String, Object>> mapList = jdbcTemplate.queryForList(queryMulityWeaverImSql);
                if (null != mapList && mapList.size() > 0) {
                    Map<String, Object> map = mapList.get(0);
                    if (null != map && null != map.get("ip")) {
                        firstIp = map.get("ip").toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.writeLog(TransferUtils.type, "", "存在多个weaver-im的情况，打包第一个，按Ip排序，王小明给的方案");
            }
            LogUtil.writeLog(TransferUtils.type, "", "获取到的IP为:" + firstIp);
            //找到了IP,验证weaver-im配置文件是否正常
            if (firstIp.length() > 1) {
                for (ServerInfo info : infoList) {
                    if (info.getMachineInfo().getIp().equals(firstIp)) {
                        LogUtil.writeLog(TransferUtils.type, "", "获取的ServerInfo信息为:" + info.getIpPortServerName());
                        //检查配置文件是否正常
                        if (!checkImConfigTxt(info)) {
                            LogUtil.writeLog(TransferUtils.type, "", "该服务器" + info.getIpPortServerName() + "//上检测imConfig.txt文件失败");
                            return null;
                        } else {
                            return info;
                        }
                    }
                }
            }
            LogUtil.writeLog(TransferUtils.type, "", "多节点IM的情况获取serverinfo信息失败");
            //找不到IP,return null
            return null;
        }
    }

    /**
     * Checks whether an IM node can be migrated. For any machine other than one fixed id, it asks
     * the node over HTTP and accepts only a JSON status of "1"; a response that fails to parse
     * counts as false. For that fixed id, it looks locally for imConfig.txt and
     * fileConfig.properties, each first under app/importantConfig and then under
     * package/weaver-im-install/config, and requires both.
     */
    public static boolean checkImConfigTxt(ServerInfo serverInfo) {
        String machineId = serverInfo.getMachineInfo().getId();
        if (!machineId.equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
            //远程检测IM是否可以迁移
            Map<String, Object> map = new HashMap<String, Object>();
            // An empty parameter map is posted.
            String respon = HttpClient.doPostSecurity("checkImMigrationMethod", "e-monitor-robot-e10", serverInfo.getMachineInfo().getIp(), map, 21600000, 15000);
            LogUtil.writeLog(TransferUtils.type, "", "检测IM是否可以迁移返回值:" + respon);
            try {
                JSONObject jsonObject = JSON.parseObject(respon);
                String status = jsonObject.getString("status");
                LogUtil.writeLog(TransferUtils.type, "", "status:" + status);
                if ("1".equals(status)) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.writeLog(TransferUtils.type, "", "检测IM是否可以迁移返回值:" + e.toString());
                return false;
            }
        } else {
            //本地校验文件
            String imconfigPath = AnsibleConfig.E_MONITOR_ROOT_PATH + "/app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
            String fileConfigPath = AnsibleConfig.E_MONITOR_ROOT_PATH + "/app" + File.separator + "importantConfig" + File.separator + "fileConfig.properties";
            // Each file falls back to the package config path independently, so the two files may
            // come from different directories.
            if (!(new File(fileConfigPath)).exists()) {
                fileConfigPath = AnsibleConfig.E_MONITOR_ROOT_PATH + "/package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "fileConfig.properties";
            }
            if (!(new File(imconfigPath)).exists()) {
                imconfigPath = AnsibleConfig.E_MONITOR_ROOT_PATH + "/package" + File.separator + "weaver-im-install" + File.separator + "config" + File.separator + "imConfig.txt";
            }
            if ((new File(imconfigPath)).exists() && (new File(fileConfigPath).exists())) {
                return true;
            }
        }

        // Reached only on the local branch when at least one of the two files is missing.
        return false;
    }
}
