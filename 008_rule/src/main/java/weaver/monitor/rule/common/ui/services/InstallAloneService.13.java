package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.SyncServerIdService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.request.CheckModelReq;
import weaver.monitor.rule.common.ui.bean.ServerInstallDbInfo;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallDbInfoManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;

/**
 * 单独安装
 **/
public class InstallAloneService extends InstallBaseService {

    private static Map<String, String> StartErrorMap = new HashMap<>();

    /**
     * Static and insertion-ordered. Keys are label plus IP, so a repeated call for the same IP
     * overwrites its entry, while entries for other IPs remain.
     */
    public static LinkedHashMap<String, String> serverInfoMessage = new LinkedHashMap<>();
    /**
     * 按安装模式组装每台机器上要安装的服务信息
     *
     * @param aroundList 周边服务
     * @param serverInfo 服务
     */
    private void  serverInfoMessageBuilder(List<String>aroundList, String serverInfo, MachineInfo e10, MachineInfo around, String arroundPath, String installPath, CheckModelReq checkmodel, MachineInfo ipEs) {

        checkmodel.getMachineInfos();
        List<String> list = aroundList.stream().filter(x -> !x.equals("nginx")).collect(Collectors.toList());
        // Joins the names and strips the outer brackets, e.g. [redis, mysql] becomes "redis,
        // mysql". An empty list gives "".
        String result = list.stream().collect(Collectors.joining(", ", "[", "]")).replaceAll("^\\[|\\]$", "");
        if ("1".equals(checkmodel.getModel())) {
            if (isWindows()) {
                // Mode 1 puts everything on one machine: NGINX on Windows, E10_FRONT elsewhere.
                serverInfoMessage.put("机器一【" + e10.getIp() + "】", "[" + serverInfo + ", " + result + ", NGINX]");
            } else {
                serverInfoMessage.put("机器一【" + e10.getIp() + "】", "[" + serverInfo + ", E10_FRONT]");
            }
        }

        if("2".equals(checkmodel.getModel())) {
            // Mode 2 adds IM to the caller's list itself.
            aroundList.add("IM");
            if (isWindows()) {
                serverInfoMessage.put("机器一【" + e10.getIp() + "】", "[" + serverInfo + ", NGINX]");
                serverInfoMessage.put("机器二【" + around.getIp() + "】", aroundList.stream().filter(x -> !x.equals("nginx")).collect(Collectors.toList()).toString());
            } else {
                serverInfoMessage.put("机器一【" + e10.getIp() + "】", "[" + serverInfo + ", E10_FRONT]");
                serverInfoMessage.put("机器二【" + around.getIp() + "】", aroundList.stream().filter(x -> !x.equals("e10-front")).collect(Collectors.toList()).toString());
            }
        }

        if("3".equals(checkmodel.getModel())) {
            if (isWindows()) {
                serverInfoMessage.put("机器一【" + e10.getIp() + "】", "[" + serverInfo + ", NGINX]");
                serverInfoMessage.put("机器二【" + around.getIp() + "】", aroundList.stream().filter(x -> !x.equals("nginx") && !x.equals("elasticsearch")).collect(Collectors.toList()).toString());
                // Mode 3 moves elasticsearch off machine two onto its own machine with IM.
                serverInfoMessage.put("机器三【" + ipEs.getIp() + "】", "[elasticsearch, IM]");
            } else {
                serverInfoMessage.put("机器一【" + e10.getIp() + "】", "[" + serverInfo + ", E10_FRONT]");
                serverInfoMessage.put("机器二【" + around.getIp() + "】", aroundList.stream().filter(x -> !x.equals("e10-front") && !x.equals("elasticsearch")).collect(Collectors.toList()).toString());
                serverInfoMessage.put("机器三【" + ipEs.getIp() + "】", "[elasticsearch, IM]");
            }
        }
    }

    private void setMicroServer(String taskId, String e10InstallPath, List<ServerMachine> serverMachineList, String serverName, String serverPort, String machineId){
        ServerMachine serverMachine = new ServerMachine();
        String id = UUID.randomUUID().toString().replace("-", "");
        serverMachine.setId(id);
        serverMachine.setServerName(serverName);
        serverMachine.setServerType("E10_MICRO");
        // A null machineId means the master machine.
        if(machineId==null){
            serverMachine.setMachineId(getMasterMachineId());
        }else{
            serverMachine.setMachineId(machineId);
        }
        serverMachine.setTaskId(taskId);

        if("E10".equals(serverName)){
            serverMachine.setProductName("E10");
        }else{
            Map<String, Object> resultMap = MicroServerManager.getInstance().queryMicroByName(serverMachine.getServerName());
            String product_name = (String) resultMap.get("product_name");

            serverMachine.setProductName(product_name);
        }
        // Throws NumberFormatException if serverPort is not a number.
        serverMachine.setServerPort(getServerPort(serverName, Integer.parseInt(serverPort), serverMachine.getMachineId()));
        serverMachine.setInstallPath(e10InstallPath);
        serverMachineList.add(serverMachine);
    }

    public JsonResponse updateE10Config(String taskId) {
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        if(ObjectUtils.isEmpty(mapList)){
            String msg = "未查到E10服务的信息";
            writeLog(msg);
            return failed(msg);
        }
        //是否把配置文件都复制成功了
        boolean copyConfig = true;
        writeLog("开始复制配置文件");
        String targetPath = InstallConstant.PACKAGE_PATH + "nacos" + File.separator + taskId + File.separator + "target";
        //遍历这些每台机器
        for (Map<String, Object> map : mapList) {
            String machineId = (String) map.get("machine_id");
            String installPath = (String) map.get("install_path");
            String serverName = (String) map.get("server_name");
            // IM services are never given config-center files.
            if("weaver-im".equals(serverName) || "weaver-im-leveldb".equals(serverName)){
                continue;
            }
            String configCenter = installPath + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center";
            //主机器
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if(masterMonitor){
                File file = new File(configCenter);
                if(!file.exists()){
                    writeLog(configCenter + "路径不存在,无需处理配置");
                    continue;
                }
                String[] list = file.list();
                if(ObjectUtils.isEmpty(list)){
                    writeLog(configCenter + "下边没有文件");
                    continue;
                }
                List<String> newList = new ArrayList<>(Arrays.asList(list));
                // Moving weaver-env.properties to the end makes it the last file copied. It is
                // appended even when the directory did not list it, so a missing source copy fails
                // the step.
                newList.remove("weaver-env.properties");
                newList.add("weaver-env.properties");
                //遍历目标目录下的每个文件
                for (String s : newList) {
                    // On the master machine, weaver-im.properties is never overwritten.
                    if("weaver-im.properties".equals(s)){
                        continue;
                    }
                    String source = targetPath + File.separator + s;
                    File configFile = new File(source);
                    if(!configFile.exists()){
                        writeLog(targetPath + File.separator + s + "文件不存在");
                        copyConfig = false;
                        continue;
                    }
                    if(configFile.isDirectory()){
                        writeLog(targetPath + File.separator + s + "是个目录，不做处理");
                        copyConfig = false;
                        continue;
                    }
                    // Overwrites the existing file in config-center.
                    cn.hutool.core.io.FileUtil.copy(source, configCenter + File.separator + s, true);
                }
            }else {
                MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                if(ObjectUtils.isEmpty(machineInfoById)){
                    writeLog("未查到机器信息,machineId=" + machineId);
                    continue;
                }
                boolean exists = RemoteFileUtil.exists(configCenter, machineInfoById.getIp());
                if(!exists){
                    writeLog(configCenter + "路径不存在,无需处理配置");
                    continue;
                }
                // The existence check above uses the IP, while this listing uses machineId.
                List<String> strings = RemoteFileUtil.fileList(configCenter, machineId);
                if(ObjectUtils.isEmpty(strings)){
                    writeLog(configCenter + "下边没有文件");
                    continue;
                }
                // Same reordering as on the master: weaver-env.properties is always sent last, and
                // is added if the remote listing lacked it.
                strings.remove("weaver-env.properties");
                strings.add("weaver-env.properties");
                //遍历目标目录下的每个文件
                for (String s : strings) {
                    String source = targetPath + File.separator + s;
                    File configFile = new File(source);
                    if(!configFile.exists()){
                        writeLog(targetPath + File.separator + s + "文件不存在");
                        copyConfig = false;
                        continue;
                    }
                    if(configFile.isDirectory()){
                        writeLog(targetPath + File.separator + s + "是个目录，不做处理");
                        copyConfig = false;
                        continue;
                    }
                    List<String> sendFiles = new ArrayList<>();
                    sendFiles.add(source);
                    // Each file goes to the remote machine in its own request.
                    HttpClient.postUpdateSecurity(machineInfoById.getIp(), false, configCenter, sendFiles);
                }
            }
        }

        // A bad file does not stop the loop; every machine and file is still tried before failure
        // is reported.
        if(!copyConfig){
            writeLog("复制配置文件失败");
            return failed("复制配置文件失败");
        }
        return successed(true);
    }

    public JsonResponse updateMaindb(String taskId) {
        List<ServerInstallDbInfo> serverInstallDbInfoList = ServerInstallDbInfoManager.getInstance().getByTid(taskId);
        // With no db rows nothing is synced, including weaver-secondev-service.
        if(ObjectUtils.isEmpty(serverInstallDbInfoList)){
            return successed("");
        }
        writeLog("开始同步micro_server的数据库名称");
        for (ServerInstallDbInfo serverInstallDbInfo : serverInstallDbInfoList) {
            MicroServerManager.getInstance().updateMainDBByTid(serverInstallDbInfo.getNewDbName(), serverInstallDbInfo.getDbName(), taskId);
        }
        String ecology = DBUtil.getFinalDB(taskId, "ecology");
        // Runs after the per-task renames, so weaver-secondev-service ends up on the final ecology
        // db name.
        MicroServerManager.getInstance().updateMainDBByName(ecology, "weaver-secondev-service");
        writeLog("同步micro_server的数据库名称完成");
        return successed("");
    }

    public JsonResponse startE10Server(String taskId, String serverName) {
        String startserver = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "startserver");
        if(startserver!=null && startserver.equalsIgnoreCase("0")){
            writeLog("设置服务不需启动"+serverName);
            return successed(true);
        }
        List<Map<String, Object>> mapList = MicroServerManager.getInstance().queryByServerNameAndTid(serverName, taskId);
        if (ObjectUtils.isEmpty(mapList)) {
            writeLog("没有查到要启动的"+serverName);
            return successed(true);
        }
        ExecutorService executorService = Executors.newFixedThreadPool(mapList.size());
        AtomicBoolean E10start = new AtomicBoolean(true);
        for (Map<String, Object> map : mapList) {
            String serverId = (String) map.get("id");
            writeLog("开始启动"+serverName+",serverId=" + serverId);
            MicroServerManager.getInstance().updateStatus(serverId, 4);
            SyncServerIdService.robotInstallServerSync();

            try {
                // Every row costs at least 30 s here, even when the server turns out to be running
                // already.
                Thread.sleep(30 * 1000L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            Integer status = checkServerStart(serverId);
            // 6 is the running status; see checkServerStart for how an app status of 2 is mapped
            // onto it.
            if(status!=null && status==6){
                //已经启动了，无需再执行启动
                writeLog("检测到服务"+serverName+"已启动，无需启动");
                continue;
            }
            //启动前先停止服务
            ServerAction.getInstance().stopServer(map);
            writeLog("开始执行启动命令");
            executorService.submit(() -> {
                try {
                    // Clear any earlier error before the script runs; waitServerStart treats a
                    // non-blank entry for this serverId as a start that failed immediately.
                    StartErrorMap.put(serverId, "");
                    boolean result = ServerAction.getInstance().startServer(map);
                    writeLog("startServer,serverId="+serverId + ",调用启动脚本结果：" + result);
                } catch (Exception e) {
                    writeErrorLog("启动发生异常，原因：",e);
                    StartErrorMap.put(serverId, e.getMessage());
                }
            });
            writeLog("启动命令已执行,开始检测服务状态...");
            // This thread blocks until this server is up or has failed, so the rows start one
            // after another even though the pool has a thread per row.
            JsonResponse jsonResponse = waitServerStart(serverId, serverName);
            // Any result other than true, including a failed response, marks the whole E10 start
            // as not successful.
            if(!jsonResponse.getData().equals(true)){
                E10start.set(false);
            }
            writeLog(serverName+"服务启动完成,serverId="+serverId+",结果：" + jsonResponse.getData());
        }
        // shutdown does not interrupt start scripts that are still running; it only lets the pool
        // threads end.
        executorService.shutdown();
        //如果有一个没启动成功，就都说E10服务未启动成功
        return successed(E10start.get());
    }

    public JsonResponse createMergeMD5Json(String taskId) {
        //如果这一步执行过，就跳过checkSkip
        if (checkSkip("createMergeMD5Json", taskId)){
            return null;
        }
        List<Map<String, Object>> serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);
        String msg = "";
        if (ObjectUtils.isEmpty(serverMachineList)){
            msg = "没有查到服务信息，taskId=" + taskId;
            writeLog(msg);
            return failed(msg);
        }
        String sourcePath = InstallConstant.ECOLOGY_PROJECT + File.separator + "md5Indo" + File.separator;
        boolean success = true;
        for (Map<String, Object> map : serverMachineList) {
            String serverName = (String) map.get("server_name");
            Map<String, Object> microMap = MicroServerManager.getInstance().queryAllMicroByServerName(serverName);
            Integer isMerge = (Integer) microMap.get("is_merge");
            // weaver-secondev-service always gets an md5 file, whatever its is_merge value.
            if ((isMerge !=null && isMerge==1) || "weaver-secondev-service".equals(serverName)) {
                String targetPath = InstallConstant.PACKAGE_PATH + "e10-allinone-tools-latest/merge/[taskId]/[serverName]/target/[serverName].json";
                writeLog("开始复制"+ serverName +"的md5文件，source=" + (sourcePath + serverName + ".json") + ",target=" + targetPath);
                File sourceFile = new File(sourcePath + serverName + ".json");
                if (!sourceFile.exists()) {
                    msg = sourcePath + serverName + ".json文件不存在,阻断安装";
                    writeLog(msg);
                    //复制源文件不存在，直接return失败
                    return failed(msg);
                }
                targetPath = targetPath.replace("[taskId]", taskId).replace("[serverName]", serverName);
                File file = new File(targetPath);
                // Delete any stale copy so the check after the copy reflects this run only.
                if (file.exists()){
                    file.delete();
                }else if(!file.getParentFile().exists()){
                    file.getParentFile().mkdirs();
                }
                FileUtil.copyFileUsingFileChannels(sourcePath + serverName + ".json", targetPath);
                File targetFile = new File(targetPath);
                if (!targetFile.exists()){
                    success = false;
                }
                writeLog("处理结果："+targetFile.exists());
                // The backup is rebuilt after each merged server, so it ends up holding the tools
                // directory after the last copy.
                File backup = new File(InstallConstant.PACKAGE_PATH + "e10-allinone-tools-latest_backup");
                if(backup.exists()){
                    cn.hutool.core.io.FileUtil.del(backup);
                }
                try {
                    FileUtils.copyDirectory(new File(InstallConstant.PACKAGE_PATH + "e10-allinone-tools-latest"), backup);
                } catch (IOException e) {
                    writeErrorLog("备份e10-allinone-tools-latest发生异常，原因：",e);
                    success = false;
                }
            } else {
                msg = serverName + "不是组合服务，无需md5文件";
                writeLog(msg);
            }
        }
        writeLog("所有md5文件处理完成，结果："+success);
        if(success){
            // Recorded only when every server succeeded, so a failed run redoes all servers next
            // time.
            updateSuccessStep("createMergeMD5Json", taskId);
            return null;
        }
        return failed("md5文件处理失败");
    }


    public JsonResponse checkInstalled(){
        ServerInstallTask successTask = ServerInstallTaskManager.getInstance().getSuccessTask();
        boolean installed = false;
        // Any successful install task counts as installed.
        if(successTask!=null){
            return successed(true);
        }
        return successed(false);
    }

    public JsonResponse waitServerStart(String serverId, String serverName) {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        AtomicBoolean start = new AtomicBoolean(false);
        try {
            // Gives the start script 10 s to fail fast before any status polling begins.
            Thread.sleep(10 * 1000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        String startError = StartErrorMap.get(serverId);
        if(StringUtils.isNotBlank(startError)){
            //启动脚本还没拉起来就执行失败了
            return successed(false);
        }
        int delay = 2 * 60;
        if("E10".equals(serverName)){
            delay = 7 * 60;
        }
        try {
            Runnable task = () -> {
                String s = StartErrorMap.get(serverId);
                //启动脚本没拉起来
                if(StringUtils.isNotBlank(s)){
                    start.set(false);
                    //线程池关闭
                    executor.shutdown();
                }
                Integer status = checkServerStart(serverId);
                if (status !=null){
                    // A status of 6 alone is not enough; checkE10Status must also pass, otherwise
                    // polling continues.
                    if (status == 6) {
                        boolean b = checkE10Status(serverId, serverName);
                        if(b){
                            start.set(true);
                            //线程池关闭
                            executor.shutdown();
                        }
                    }
                    // Status 7 is treated as a failed start and ends polling with false.
                    if(status==7){
                        start.set(false);
                        //线程池关闭
                        executor.shutdown();
                    }
                }
            };
            // The periodic task stops once the executor is shut down, so each shutdown inside the
            // task ends the polling and lets awaitTermination return. First check after 120 s, or
            // 420 s for E10, then every 30 s, with a 60-minute cap.
            executor.scheduleAtFixedRate(task, delay, 30, TimeUnit.SECONDS);
            boolean b = executor.awaitTermination(60, TimeUnit.MINUTES);
            if(!b){
                logger.error("检测服务启动的线程60分钟还未检测到服务启动其起来，强制关闭线程池");
                executor.shutdown();
                // Worst case is about 10 s plus 60 minutes per server before this failure is
                // returned.
                return failed("服务60分钟还未启动成功，请查看服务日志");
            }
        } catch (Exception e) {
            writeErrorLog("检测服务状态发生异常，原因：",e);
            return failed("检测服务状态发生异常");
        }
        return successed(start.get());
    }


    public Integer checkServerStart(String serverId){
        ServerInfo status = ServerAction.getInstance().getStatus(serverId);
        if (ObjectUtils.isEmpty(status)){
            return null;
        }
        writeLog("waitStart", "", "serverId=" + serverId + "serverName=" + status.getServerName() + ",当前的服务状态：" + status.getServerstatus());
        Integer appStatus = status.getServerstatus();
        if(appStatus!=null && appStatus==6){
            return appStatus;
        }
        Integer pid = status.getPid();
        if(pid!=null){
            // The monitor does not report running, so fall back to the app status for this pid: 2
            // maps to running (6) and 3 maps to failed (7). Any other value keeps the monitor's
            // status.
            Integer serverStatus = getAppStatus(serverId, String.valueOf(pid));
            writeLog("waitStart", "", "pid=" + pid + ",serverId=" + serverId + ",serverName=" + status.getServerName() + ",从配置文件获取的服务状态：" + serverStatus);
            if(serverStatus!=null && serverStatus==2){
                writeLog("waitStart", "", "pid=" + pid + "serverId=" +serverId + ",serverName=" + status.getServerName() + ",将状态" + serverStatus + "转化为运维平台监控服务已启动的状态6");
                appStatus = 6;
            }
            if(serverStatus!=null && serverStatus==3){
                appStatus = 7;
            }
        }
        // Returns null only when no ServerInfo exists. Otherwise it is 6, 7 or the raw monitor
        // status.
        return appStatus;
    }

}
