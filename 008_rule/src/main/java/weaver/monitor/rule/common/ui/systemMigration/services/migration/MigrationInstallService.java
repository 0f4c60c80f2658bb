/*
 * Installs migrated services onto target machines during a system migration, and extends existing
 * services onto new nodes. install reads a persisted migration uuid and reloads the saved install
 * plan. For each planned service it runs four resumable steps: send the package, run the install
 * script, set memory, port and version, then update server_machine. Each step's outcome goes into
 * a JSON file under the migration directory, so a rerun skips finished steps, and weaver-im and
 * weaver-im-leveldb get their own loops afterwards. extensionNode runs a similar flow for a chosen
 * machine list, reports progress to the websocket page stored in extendMsgTargetPage, then updates
 * table rows, starts the services and adds filebeat.
 */
package weaver.monitor.rule.common.ui.systemMigration.services.migration;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.transfer.pojo.TransferInfo;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.services.ConfigManageService;
import weaver.monitor.rule.common.ui.services.InstallELKService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.MidLicenseService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationE10Service;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZipFolderService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZookeeperService;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.pojo.MigrationInstallResult;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.ServerNameUtil;
import weaver.monitor.rule.common.util.TomcatUtil;
import weaver.monitor.rule.common.util.TransferUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.WebSocketBody;
import weaver.monitor.util.FileUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.WebSocketSender;

/**
 * 迁移过程中安装相关的服务
 **/
public class MigrationInstallService extends MigrationE10Service {
    /**
     * Websocket page id used by showExtenMsg; it stays empty until extensionNode sets it, and
     * while empty every extension message is dropped except for a log note that the page id is
     * missing.
     */
    private String extendMsgTargetPage = "";

    /**
     * Passes the websocket helper to the parent; install uses it as wsUtil for the robot
     * connectivity message.
     */
    public MigrationInstallService(MigrationWsUtil wsUtilInput) {
        super(wsUtilInput);
    }

    public MigrationInstallService() {
    }

    /**
     * Sends one progress line to the extension page and also writes it to both the "transfer" and
     * "xcMigation" logs, so extension progress can be followed from the log files as well as from
     * the page.
     */
    public void showExtenMsg(String content) {
        if (StringUtils.isEmpty(extendMsgTargetPage)) {
            LogUtil.writeLog("xcMigation", "", "ws 消息页面标识为空");
            return;
        }
        WebSocketBody body = new WebSocketBody();
        body.setContent(content);
        new WebSocketSender().send(body, extendMsgTargetPage);
        LogUtil.writeLog("transfer", "", content);
        LogUtil.writeLog("xcMigation", "", content);
    }

    /**
     * 判断当前是否为独立部署模式（存在E10或weaver-allinone服务）
     */
    public Boolean isStandAlone() {
        // The result decides the deploy type handed to InstallMicroService.setConfig: true gives
        // DeployEnum.STANDALONE, false gives DeployEnum.MICRO, both in install and in
        // extensionNode.
        List<ServerMachine> allInUse = ServerMachineManager.getInstance().getAllInUse();
        return allInUse.stream().anyMatch(s -> StringUtils.equals(s.getServerName(), "E10") || StringUtils.equals(s.getServerName(), "weaver-allinone"));
    }

    /**
     * Runs under the instance lock, so two install calls on one object cannot interleave their
     * writes to the shared result file. Every pause returns false after saving the finished step
     * flags, so calling it again with the same task resumes where it stopped; true is returned
     * only after all three loops finish.
     */
    public synchronized boolean install(String taskId) {
        // An empty task id is treated as a running migration: the user is asked to wait and
        // nothing is done.
        if (StringUtils.isEmpty(taskId)) {
            showMsg("已有迁移任务,请等待上次迁移完成", 1);
            return false;
        }

        //step1: 读取持久化的migration_uuid
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        // Without the uuid nothing can be resumed, because the plan file and the per-service
        // result file both live under MIGRATION_DIR/<uuid>.
        if (StringUtils.isEmpty(migration_uuid)) {
            showMsg("未读取到持久化的migration_uuid值,暂停迁移微服务", 1);
            return false;
        }

        // Checks the proxy node first, so no package work starts while remote commands could not
        // reach the machines.
        if (!EnvCheck.checkRobotStatus()) {
            wsUtil.sendWsMessage("迁移检查代理节点联通性不通过,暂停迁移微服务", 1);
            SystemMigrationLogger.info("迁移检查代理节点联通性不通过");
            return false;
        }


        try {
            //step2: 准备安装相关的包
            if(!StringUtils.equals(PlatformConfigHelper.migrationTarget, "tomcat")){
                prepareInstallPacket();
            }

            //step3: 计划安装的任务
            List<MigrationDistributeEntity> distributeEntities = MigrationService.distributeEntities;
            // The cached plan in MigrationService.distributeEntities is only logged. The plan
            // actually used comes from getInstallPlan, which rereads installPlanList.info and
            // drops services already at status 4. If getInstallPlan returns null, the stream calls
            // below throw, and the outer catch reports the failure.
            LogUtil.writeLog("xcMigation", "", "缓存中的安装计划" + (MigrationService.distributeEntities == null ? "null" : JSONUtil.toJsonPrettyStr(distributeEntities)));
            distributeEntities = getInstallPlan(taskId, migration_uuid);
            LogUtil.writeLog("xcMigation", "", "计划安装任务");

            String msg = JSONUtil.toJsonPrettyStr(distributeEntities);
            LogUtil.writeLog("xcMigation", "", msg);
            // saveInstallPlan writes only when the plan file is missing, so an existing plan file
            // keeps its first content.
            saveInstallPlan(msg, migration_uuid);
            Map<String, List<MigrationDistributeEntity>> installPlan = distributeEntities.stream().collect(Collectors.groupingBy(d -> d.getIp()));
            ArrayList<TransferInfo> transferInfos = TransferUtils.getTransferInfos();
            // Transfer records are looked up by name, which must equal the last path segment of a
            // plan entry's lastInstallPath; when two records share a name, the first one is kept.
            Map<String, TransferInfo> transferInfoMap = transferInfos.stream().collect(Collectors.toMap(TransferInfo::getName, v -> v, (a, b) -> a));

            LogUtil.writeLog("xcMigation", "", "transferInfoMap   " + JSONUtil.toJsonPrettyStr(transferInfoMap));

            //weaver-im和weaver-im-leveldb需要单独安装
            List<MigrationDistributeEntity> imInstallPlan = distributeEntities.stream().filter(e1 -> "weaver-im".equals(e1.getServerName())).collect(Collectors.toList());
            List<MigrationDistributeEntity> imLeveldbInstallPlan = distributeEntities.stream().filter(e1 -> "weaver-im-leveldb".equals(e1.getServerName())).collect(Collectors.toList());

            boolean migTomcat = StringUtils.equals("tomcat", PlatformConfigHelper.migrationTarget);
            boolean standAlone = isStandAlone();

            // Each plan entry is resumed from its stored result record, not from scratch.
            for (int i = 0; i < distributeEntities.size(); i++) {
                MigrationDistributeEntity distributeEntity = distributeEntities.get(i);
                showMsg("共迁移" + distributeEntities.size() + "个服务,当前迁移第" + (i + 1) + "个服务");

                String ip = distributeEntity.getIp();
                String lastInstallPath = distributeEntity.getLastInstallPath();
                String installPath = distributeEntity.getInstallPath();
                String xmx = distributeEntity.getLastXmx();
                String port = distributeEntity.getPort();
                String serverName = distributeEntity.getServerName();
                // The last segment of lastInstallPath is the key both for the result record and
                // for the transfer map; for example, "/opt/app/svc-1.0" gives "svc-1.0".
                String serverFileName = Paths.get(lastInstallPath).getFileName().toString();
                // E10 always uses the fixed value 8550 in place of its recorded xmx; later steps
                // append "m" for catalina.sh or parse it as a number for the middleware script.
                if ("E10".equals(serverName)) {
                    xmx = "8550";
                }

                // A null record means the result file could not be read or written, so the run
                // pauses instead of guessing which steps are done.
                MigrationInstallResult migrationInstallResult = getMigrationInstallResult(ip, serverFileName);
                if (migrationInstallResult == null) {
                    showMsg(String.format("服务器[%s]上的[%s]服务读取失败，迁移暂停", ip, serverName));
                    return false;
                }
                // A record that reports full success is skipped without touching the machine
                // again.
                if (migrationInstallResult.isAllSuccess()) {
                    showMsg(String.format("服务器[%s]上的[%s]服务已安装成功,无需重复安装", ip, serverName));
                    continue;
                }
                // These flags gate steps 1 to 4 below. Each step runs only while its flag is false
                // and saves its new flag at once, so a rerun starts at the first unfinished step.
                Boolean sendResult = migrationInstallResult.getSendResult();
                Boolean installResult = migrationInstallResult.getInstallResult();
                Boolean otherResult = migrationInstallResult.getOtherResult();
                Boolean saveDataResult = migrationInstallResult.getSaveDataResult();

                Optional<MigrationDistributeEntity> weaverOpenGateway = distributeEntities.stream().filter(m -> StringUtils.equals(m.getServerName(), "weaver-open-gateway") && StringUtils.equals(m.getIp(), ip)).findFirst();
                Optional<MigrationDistributeEntity> weaverGateway = distributeEntities.stream().filter(m -> StringUtils.equals(m.getServerName(), "weaver-gateway") && StringUtils.equals(m.getIp(), ip)).findFirst();
                // The gateway ports come from plan entries on the same ip; when that ip hosts no
                // gateway, "1" is passed to setConfig instead.
                String openGatewayPort = weaverOpenGateway.isPresent() ? weaverOpenGateway.get().getPort() : "1";
                String gatewayPort = weaverGateway.isPresent() ? weaverGateway.get().getPort() : "1";

                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);

                //在E_MONITOR下的新包路径
                String doInstallPath = machineInfo.getMonitorDir() + "/package/xcMigration/" + InstallConstant.TOMCAT;
                TransferInfo transferInfo = transferInfoMap.get(serverFileName);
                if (transferInfo == null) {
                    showMsg(String.format("未找到[%s]的传输信息,暂停迁移", serverFileName));
                    return false;
                }
                // The transfer package sits under the E_MONITOR root, and its parent directory is
                // the local work area. There the package is unzipped and version.zip and the
                // application file are rebuilt; versionPath and warPath point to the rebuilt
                // files.
                String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
                String xxx_transferPath = Paths.get(serverPathInEmonitor).getParent().toString();
                String versionPath = xxx_transferPath + "/version.zip";
                String appFileName = "";

                String warName = transferInfo.getName();
                // The regex must match the whole server name, so only weaver-gateway and
                // weaver-open-gateway become jar files; for example, "weaver-gateway" gives
                // "weaver-gateway.jar", and every other service gives "<name>.war".
                if (!serverName.matches("weaver-gateway|weaver-open-gateway")) {
                    appFileName = warName + ".war";
                } else {
                    appFileName = warName + ".jar";
                }
                String warPath = xxx_transferPath + "/" + appFileName;

                //步骤1: 将微服务压缩包上传服务器
                if(!sendResult){
                    showMsg(String.format("开始准备[%s]安装包%s", ip, serverName));
                    if (transferInfo == null) {
                        showMsg(String.format("未找到[%s]的传输信息,暂停迁移", serverFileName));
                        return false;
                    }
                    // For gateways, <app>.jar.zip is unzipped into app/, the version directories
                    // (warDirs without the "webapps" part) are zipped into version.zip, and
                    // version.zip and the jar are moved up. Piping "y" into mv answers an
                    // overwrite prompt.
                    if (serverName.matches("weaver-gateway|weaver-open-gateway")) {

                        //解压,压缩
                        List<String> prepare = Arrays.asList(
                                "cd " + xxx_transferPath + ";unzip -o " + appFileName + ".zip -d app;",
                                 "cd " + xxx_transferPath + "/app;zip -r version.zip " + TransferUtils.warDirs.replace("webapps", ""),
                                "y|mv " + xxx_transferPath + "/app/version.zip " + xxx_transferPath,
                                "y|mv " + xxx_transferPath + "/app/" + appFileName + " " + xxx_transferPath
                        );
                        for (String cmd : prepare) {
                            XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                        }
                    } else {
                        // The im services leave the main loop here with continue, so they never
                        // reach steps 2 to 4 in this loop.
                        if("weaver-im".equals(serverName) || "weaver-im-leveldb".equals(serverName)){
                            showMsg(serverName+"跳过，单独处理");
                            continue;
                        }

                        //解压,压缩
                        List<String> prepare = Arrays.asList(
                                "cd " + xxx_transferPath + ";unzip -o webapps.zip -d app;",
                                 "cd " + xxx_transferPath + "/app;zip -r version.zip " + TransferUtils.warDirs.replace("webapps", ""),
                                "cd " + xxx_transferPath + "/app/webapps/ROOT;zip -r " + appFileName + " *;",
                                "y|mv " + xxx_transferPath + "/app/version.zip " + xxx_transferPath,
                                "y|mv " + xxx_transferPath + "/app/webapps/ROOT/" + appFileName + " " + xxx_transferPath,
                                "rm -rf " + xxx_transferPath + "/app"
                        );
                        for (String cmd : prepare) {
                            XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                        }
                    }
                    // The send call's own result is not used; success is judged by whether the
                    // file exists at doInstallPath/appFileName on the remote machine.
                    XcShellUtils.sendFileRemoteWithResult(ip, warPath, doInstallPath);
                    boolean sendSucc = XcShellUtils.isRemoteFileExist(ip, doInstallPath + "/" + appFileName);
                    showMsg(String.format("发送应用包%s到%s结果%s", serverName, ip, sendSucc));
                    migrationInstallResult.setSendResult(sendSucc);
                    saveInstallResult(migrationInstallResult);
                    if (!sendSucc) {
                        showMsg(String.format("发送应用包[%s]到[%s]失败,迁移暂停", serverFileName, ip));
                        return false;
                    }
                }else{
                    showMsg(String.format("已经发送应用包[%s]到[%s],无需重复发送", serverFileName, ip));
                }

                // Outside all-container setups, the first server directory name from
                // ServerNameUtil is appended when the path lacks it; for example, "/data/x" with
                // name "S" becomes "/data/x/S", passed through XcUtils.beautyPath.
                if (!EnvHelper.isAllContainer()) {
                    //安装路径中不包含服务目录时，补上服务目录
                    installPath = installPath.contains(ServerNameUtil.getServerNameByIndex(0)) ? installPath : XcUtils.beautyPath(installPath + "/" + ServerNameUtil.getServerNameByIndex(0));
                }

                String machineId = machineInfo.getId();
                // 步骤2: 安装应用包
                if(!installResult){
                    String deploy = standAlone ? DeployEnum.STANDALONE.getType() : DeployEnum.MICRO.getType();
                    showMsg("部署环境模式:" + deploy);

                    //发送tomcat安装包或必需的安装文件
                    if (migTomcat) {
                        // Takes the first file in the tools folder whose name contains
                        // "apache-tomcat". listFiles returns no defined order, so only one such
                        // archive should be there. unzip -j flattens it into the install work
                        // folder.
                        File[] tomcatFiles = new File(InstallConstant.ECOLOGY_TOOLS).listFiles(f -> f.getName().contains("apache-tomcat"));
                        File file = tomcatFiles == null || tomcatFiles.length == 0 ? null : tomcatFiles[0];
                        if (file == null) {
                            showMsg("未找到apache-tomcat安装包");
                            return false;
                        }
                        XcShellUtils.sendFileRemote(ip, file.getAbsolutePath(), doInstallPath);
                        String script = "cd " + doInstallPath + ";unzip -o -j  " + file.getName();
                        XcShellUtils.doLinuxShellRemote2(ip, script);

                        //发送7zzs
                        if(MiddlewareContext.isArm(ip)){
                            XcShellUtils.sendFileRemote(ip, InstallConstant.XC_TOOLS_XC + "7zzs/arm/7zzs", doInstallPath);
                            XcShellUtils.doLinuxShellRemote(ip, "chmod +x "+doInstallPath + "/7zzs");
                        }
                    }else{
                        // Non-tomcat targets get a fixed set of jars plus the middleware package
                        // in the same work folder before the install script runs.
                        List<String> mustPackage = Arrays.asList(
                                InstallConstant.E10MONITOR_JAR,
                                InstallConstant.SERVER_JAR,
                                InstallConstant.BES_WEBSOCKET,
                                InstallConstant.infor_WEBSOCKET,
                                MiddlewareContext.getMiddlewarePkgPath()
                        );
                        for (String file : mustPackage) {
                            XcShellUtils.sendFileRemote(ip, file, doInstallPath);
                        }

                    }
                    showMsg(String.format("v2开始生成安装配置信息" + "workDir: %s, taskid: %s, installPath: %s, machineId: %s, gatewayPort: %s, openGatewayPort: %s, deploy: %s, serverName: %s",
                            "xcMigration/" + InstallConstant.TOMCAT, taskId, installPath, machineId, gatewayPort, openGatewayPort, deploy, serverName));
                    // The install configuration is written with the work folder, install path,
                    // gateway ports, deploy type and task id before the install script is started
                    // on the machine.
                    new InstallMicroService().setConfig("xcMigration/" + InstallConstant.TOMCAT, machineId, installPath, gatewayPort, openGatewayPort, deploy, taskId, 1,serverName);
                    showMsg("开始安装迁移后微服务");
                    //在对应机器上执行安装脚本
                    String script = "";
                    XcShellResult result = null;
                    if (migTomcat) {
                        script = "cd " + doInstallPath + ";sh install.sh";
                        result = XcShellUtils.doLinuxShellRemote2(ip, script);
                    } else {
                        // Every "|tail" in the middleware install command is replaced so the war
                        // name is passed as an argument before the pipe; for example,
                        // "install.sh|tail" becomes "install.sh weaver-a|tail".
                        script = "cd " + doInstallPath + MiddlewareContext.getInstallSh(ip).replace("|tail", " " + warName + "|tail");
                        result = XcShellUtils.doLinuxShellRemote2(ip, script);
                    }
                    showMsg(String.format("%s[%s]安装结果%s", ip, script, result.toString()));
                    Boolean insResult = true;
                    // For tomcat, the raw output must contain "status":"true" and must not contain
                    // the 7zzs exec error. Otherwise the JSON part of the output must hold a
                    // status equal to the string "true"; unparsable output also counts as a
                    // failure.
                    if (migTomcat) {
                        if (!result.getResult().contains("\"status\":\"true\"") || result.getResult().contains("7zzs: cannot execute binary"))  {
                            showMsg(ip + "安装失败");
                            insResult = false;
                        }
                    } else {
                        try {
                            JSONObject entries = JSONUtil.parseObj(XcUtils.getJsonStr(result.getResult()));
                            Object status = entries.get("status");
                            if (!"true".equals(status)) {
                                showMsg(ip  +"  "+ warName + "安装失败");
                                insResult = false;
                            }
                        } catch (Exception e) {
                            showMsg(ip + "安装失败");
                            insResult = false;
                        }
                    }
                    migrationInstallResult.setInstallResult(insResult);
                    saveInstallResult(migrationInstallResult);
                    if (!insResult) {
                        showMsg(String.format("安装应用包[%s]到[%s]失败,迁移暂停", serverFileName, ip));
                        return false;
                    }
                }else{
                    showMsg(String.format("已经安装应用[%s]到[%s],无需重复安装", warName, ip));
                }

                // 步骤3: 修改内存、端口、版本信息
                if(!otherResult){
                    showMsg(String.format("[ %s ] 开始修改 [ %s ] 端口 [ %s ]内存[ %s ] 版本信息", ip, warName, port, xmx));

                    // Counts failed sub-steps; zero means memory, port and version all succeeded.
                    // For example, a failed port script plus a good memory script and version
                    // unzip gives 1.
                    int result = 0;
                    String versionRemoteDir = "";
                    // The version directory sits under the service folder in the new deploy
                    // layout, and under the middleware domain fragment otherwise; the table update
                    // in step 4 builds the same path.
                    if(PlatformConfigHelper.isNewDeployType()){
                        versionRemoteDir = installPath + "/" + warName;
                    } else {
                        versionRemoteDir = installPath + "/" + MiddlewareContext.getDomainDirFragment() + "/" + warName;
                    }

                    // Gateways and weaver-im keep their own memory and port settings, so only the
                    // version archive is shipped and unzipped.
                    if (warName.matches("weaver-open-gateway|weaver-gateway|weaver-im")) {
                        showMsg(String.format("[ %s ][ %s ]无需修改内存端口", ip, warName));

                        // 将版本zip包复制到安装地址，提取版本文件
                        XcShellUtils.sendFileRemote(ip, versionPath, versionRemoteDir);
                        XcShellResult version = XcShellUtils.doLinuxShellRemote2(ip, "cd " + versionRemoteDir + ";unzip -o version.zip");
                        boolean versionSuccess = version.isSuccess();
                        showMsg(String.format("[ %s ][ %s ]---[版本信息 %s]", ip, warName, versionSuccess));
                        result += (versionSuccess ? 0 : 1);
                    } else {
                        // 将版本zip包复制到安装地址，提取版本文件

                        XcShellUtils.sendFileRemote(ip, versionPath, versionRemoteDir);
                        //修改内存,修改内存取决于tomcat/springboot
                        if(migTomcat){
                            // For tomcat, the port goes into conf/server.xml, and xms and xmx are
                            // both set in bin/catalina.sh to the value with "m" appended, for
                            // example "2048m". Only the version unzip adds to result here; the
                            // port and memory outcomes are shown in the message.
                            String serverConfigPath = installPath + File.separator + warName + File.separator + "conf" + File.separator + "server.xml";
                            boolean updatePort = TomcatUtil.updateTomcatPort(machineId, serverConfigPath, Integer.parseInt(port), warName);
                            String filePath = installPath + File.separator + warName + File.separator + "bin" + File.separator + "catalina.sh";
                            Map<String, Object> map = ConfigManageService.getInstance().modifyConfigByPath("xms", xmx + "m", filePath, ip);
                            Map<String, Object> map1 = ConfigManageService.getInstance().modifyConfigByPath("xmx", xmx + "m", filePath, ip);
                            XcShellResult version = XcShellUtils.doLinuxShellRemote2(ip, "cd " + versionRemoteDir + ";unzip -o version.zip");
                            boolean versionSuccess = version.isSuccess();
                            showMsg(String.format("[ %s ]修改结果[内存 %s , %s]---[端口 %s , %s]---[版本信息 %s]", ip,
                                    filePath, JSONUtil.toJsonStr(map) + " " + JSONUtil.toJsonStr(map1),
                                    serverConfigPath, updatePort, versionSuccess));
                            result += (versionSuccess ? 0 : 1);
                        } else {
                            // Newlines are stripped from the script output before checkResult
                            // judges it; each of memory, port and version adds 1 to result when it
                            // fails.
                            String updateMem = XcShellUtils.doLinuxShellRemote(ip, MiddlewareContext.getMemUpdateSh(installPath, Long.valueOf(xmx), warName)).replace("\n", "");
                            String updatePort = XcShellUtils.doLinuxShellRemote(ip, MiddlewareContext.getServerUpdatePortSh(installPath, warName, Integer.valueOf(port))).replace("\n", "");
                            XcShellResult version = XcShellUtils.doLinuxShellRemote2(ip, "cd " + versionRemoteDir + ";unzip -o version.zip");

                            boolean memResult = checkResult(updateMem);
                            boolean portResult = checkResult(updatePort);
                            boolean versionSuccess = version.isSuccess();
                            showMsg(String.format("[ %s ]修改结果[内存 %s]---[端口 %s]---[版本信息 %s]", ip, memResult, portResult, versionSuccess));
                            result += (memResult ? 0 : 1);
                            result += (portResult ? 0 : 1);
                            result += (versionSuccess ? 0 : 1);
                        }
                    }

                    // result never goes below zero, so the flag is true exactly when result is 0.
                    migrationInstallResult.setOtherResult(result <= 0);
                    saveInstallResult(migrationInstallResult);
                    if (result != 0) {
                        showMsg(String.format("[ %s ] 修改 [ %s ] 端口 [ %s ]内存[ %s ] 失败", ip, warName, port, xmx), 1);
                        return false;
                    }
                }else{
                    showMsg(String.format("[ %s ] 修改 [ %s ] 端口 [ %s ]内存[ %s ] 已经修改过，跳过", ip, warName, port, xmx));
                }

                //步骤4:保存表数据
                if(!saveDataResult){
                    //表server_machine 更新信息
                    String update_server_machineSql = " update server_machine set status =4 ,install_path=?,enable=1 where task_Id=? and server_name=?  and machine_id=?";
                    // The stored install_path follows the same layout rule as the version
                    // directory. Exactly one updated row counts as success; zero or several rows
                    // pause the run.
                    int update = jdbcTemplate.update(update_server_machineSql, XcUtils.beautyPath(PlatformConfigHelper.isNewDeployType() ? installPath + "/" + warName :installPath + "/" + MiddlewareContext.getDomainDirFragment() + "/" + warName), taskId, serverName, machineId);
                    showMsg(update_server_machineSql + "执行结果:" + update);
                    migrationInstallResult.setSaveDataResult(update==1);
                    saveInstallResult(migrationInstallResult);
                    if (update != 1) {
                        showMsg(String.format("[ %s ] 修改 [ %s ] 数据保存失败，迁移暂停", ip, warName), 1);
                        return false;
                    }
                }else{
                    showMsg(String.format("[ %s ] [ %s ] 已经保存过，跳过", ip, warName));
                }
            }

            //step4: 开始安装weaver-im
            showMsg("开始处理weaver-im");
            // Each weaver-im entry is copied from its transfer location into the migration folder
            // under its source file name. It is then sent to the parent of its install path,
            // unzipped there, and its .sh files are made executable.
            for (MigrationDistributeEntity im : imInstallPlan) {
                String sourceFileName = im.getSourceFileName();
                String installPath = im.getInstallPath();
                String machineId = im.getMachineId();
                String ip = im.getIp();

                String sourceFileAbsPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + sourceFileName;

                String lastInstallPath = im.getLastInstallPath();
                //这个带版本信息
                String serverFileName = Paths.get(lastInstallPath).getFileName().toString();

                MigrationInstallResult migrationInstallResult = getMigrationInstallResult(ip, serverFileName);
                if (migrationInstallResult == null) {
                    showMsg(String.format("服务器[%s]上的[%s]服务读取失败，迁移暂停", ip, serverFileName));
                    return false;
                }
                if (migrationInstallResult.isAllSuccess()) {
                    showMsg(String.format("服务器[%s]上的[%s]服务已安装成功,无需重复安装", ip, serverFileName));
                    continue;
                }

                Boolean sendResult = migrationInstallResult.getSendResult();
                Boolean saveDataResult = migrationInstallResult.getSaveDataResult();

                // weaver-im has no separate install or config step, so one counter decides the
                // send, install and other flags together.
                if(!sendResult){
                    int re = 0;
                    //上传到服务器
                    TransferInfo transferInfo = transferInfoMap.get(serverFileName);
                    //不要修改这里的文件路径，这里的文件只是做一次复制
                    String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();

                    // The copy into MIGRATION_DIR/<uuid> gives the send and unzip below a fixed
                    // file name, sourceFileName, to use.
                    FileUtils.copy(new File(serverPathInEmonitor), new File(sourceFileAbsPath));
                    handleRobotNodeWeaverImMsg(im, migration_uuid, im.getIp());
                    showMsg(ip + "开始发送weaver-im");
                    XcShellResult result = XcShellUtils.sendFileRemoteWithResult(ip, sourceFileAbsPath, Paths.get(installPath).getParent().toString());
                    showMsg(ip + " weaver-im发送结果:"+result);
                    re+=(result.isSuccess() ? 0 : 1);

                    //解压
                    result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + Paths.get(installPath).getParent().toString() + ";unzip -o " + sourceFileName);
                    boolean success = result.isSuccess();
                    // When the unzip fails, the chmod is skipped and result still holds the failed
                    // unzip, so the same failure adds 1 twice and re becomes at least 2.
                    re+=(result.isSuccess() ? 0 : 1);
                    showMsg(ip + " weaver-im解压结果:"+success);
                    //赋权
                    if(success){
                        result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + installPath + "&&find . -name \"*.sh\" -exec chmod +x {} \\;");
                    }
                    showMsg(ip + " weaver-im脚本赋权结果:"+result);
                    re+=(result.isSuccess() ? 0 : 1);

                    migrationInstallResult.setSendResult(re==0);
                    migrationInstallResult.setInstallResult(re==0);
                    migrationInstallResult.setOtherResult(re==0);
                    saveInstallResult(migrationInstallResult);
                    if(re !=0){
                        showMsg(String.format("[ %s ] im安装失败，迁移暂停", ip), 1);
                        return false;
                    }
                }else{
                    showMsg(ip + " weaver-im已经发送过，跳过");
                }

                if(!saveDataResult){
                    //表server_machine 更新信息
                    String update_server_machineSql = " update server_machine set status =4 ,install_path=?,enable=1 where task_Id=? and server_name='" + "weaver-im" + "'  and machine_id=?";
                    int update = jdbcTemplate.update(update_server_machineSql, installPath, taskId, machineId);
                    showMsg(update_server_machineSql + "执行结果:" + update);

                    migrationInstallResult.setSaveDataResult(update==1);
                    saveInstallResult(migrationInstallResult);

                    if (update != 1) {
                        showMsg(String.format("[ %s ] im数据保存失败，迁移暂停", ip), 1);
                        return false;
                    }
                }else{
                    showMsg(String.format("[ %s ] im数据已经保存过，跳过", ip));
                }

            }

            //step5: 开始安装weaver-im-leveldb
            showMsg("开始处理weaver-im-leveldb");
            // getInstallPlan always keeps weaver-im-leveldb entries whatever their status, so this
            // loop relies on the result records to skip machines that are already finished.
            for (MigrationDistributeEntity imleveldb : imLeveldbInstallPlan) {
                String installPath = imleveldb.getInstallPath();
                String machineId = imleveldb.getMachineId();
                String ip = imleveldb.getIp();

                String lastInstallPath = imleveldb.getLastInstallPath();//这个带版本信息
                String serverFileName = Paths.get(lastInstallPath).getFileName().toString();

                MigrationInstallResult migrationInstallResult = getMigrationInstallResult(ip, serverFileName);
                if (migrationInstallResult == null) {
                    showMsg(String.format("服务器[%s]上的[%s]服务读取失败，迁移暂停", ip, serverFileName));
                    return false;
                }
                if (migrationInstallResult.isAllSuccess()) {
                    showMsg(String.format("服务器[%s]上的[%s]服务已安装成功,无需重复安装", ip, serverFileName));
                    continue;
                }

                Boolean sendResult = migrationInstallResult.getSendResult();
                Boolean saveDataResult = migrationInstallResult.getSaveDataResult();

                if(!sendResult){
                    int re = 0;
                    //上传到服务器
                    TransferInfo transferInfo = transferInfoMap.get(serverFileName);
                    String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
                    // Cuts installPath right after the 25-character marker
                    // "weaver-im-leveldb-install" and takes the parent; for example,
                    // "/data/weaver-im-leveldb-install/x" gives "/data". installPath must contain
                    // the marker.
                    String targetPath = Paths.get(installPath.substring(0,installPath.indexOf("weaver-im-leveldb-install")+25)).getParent().toString();
                    XcShellResult result = XcShellUtils.sendFileRemoteWithResult(ip, serverPathInEmonitor, targetPath);
                    showMsg("weaver-im-leveldb发送结果"+result);
                    re+=(result.isSuccess() ? 0 : 1);
                    //解压
                    result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + targetPath + ";unzip -o " + Paths.get(serverPathInEmonitor).getFileName());
                    showMsg("weaver-im-leveldb解压结果"+result.isSuccess());
                    re+=(result.isSuccess() ? 0 : 1);

                    // As with weaver-im, one counter covering send and unzip sets the first three
                    // flags together.
                    migrationInstallResult.setSendResult(re==0);
                    migrationInstallResult.setInstallResult(re==0);
                    migrationInstallResult.setOtherResult(re==0);
                    saveInstallResult(migrationInstallResult);
                    if(re !=0){
                        showMsg(String.format("[ %s ] im安装失败，迁移暂停", ip), 1);
                        return false;
                    }
                }else{
                    showMsg(ip + " weaver-im已经发送过，跳过");
                }

                if(!saveDataResult){
                    //表server_machine 更新信息
                    String update_server_machineSql = " update server_machine set status =4 ,install_path=?,enable=1 where task_Id=? and server_name='" + "weaver-im-leveldb" + "'  and machine_id=?";
                    int update = jdbcTemplate.update(update_server_machineSql, installPath, taskId, machineId);
                    showMsg(update_server_machineSql + "执行结果:" + update);

                    migrationInstallResult.setSaveDataResult(update==1);
                    saveInstallResult(migrationInstallResult);

                    if (update != 1) {
                        showMsg(String.format("[ %s ] im数据保存失败，迁移暂停", ip), 1);
                        return false;
                    }
                }else{
                    showMsg(String.format("[ %s ] im数据已经保存过，跳过", ip));
                }
            }
        } catch (Exception e) {
            showMsg("迁移微服务过程抛出异常，迁移失败:" + XcUtils.getExceptionString(e), 1);
            return false;
        }
        showMsg("信创迁移微服务 安装过程结束，下面开始别的步骤");
        return true;
    }


    /**
     * 扩节点：在新机器上安装所选的微服务，并更新表数据、启动服务
     */
    public Boolean extensionNode(List<weaver.monitor.rule.common.ui.bean.ServerMachine> machineList, String targetPage,String taskId) {
        // Stored first so that every later showExtenMsg call reaches the caller's page.
        this.extendMsgTargetPage = targetPage;
        LogUtil.writeLog("xcMigation", "", "迁移计划" + JSONUtil.toJsonPrettyStr(machineList));

        List<ServerInfo> gatewayserverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-gateway");
        List<ServerInfo> openGatewayserverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-open-gateway");
        // Gateway ports are taken from the first registered gateway instance, or "" when there is
        // none, and are reused for every service in the list.
        String gatewayPort = gatewayserverInfo != null && !gatewayserverInfo.isEmpty() ? gatewayserverInfo.get(0).getServerport() : "";
        String openGatewayPort = openGatewayserverInfo != null && !openGatewayserverInfo.isEmpty() ? openGatewayserverInfo.get(0).getServerport() : "";

        // This pass only warns when a service already runs on the target machine (a machine other
        // than the first instance's); it does not stop the extension.
        for (int i = 0; i < machineList.size(); i++) {
            weaver.monitor.rule.common.ui.bean.ServerMachine serverMachine = machineList.get(i);
            String targetMacheinId = serverMachine.getMachineId();
            String serverName = serverMachine.getServerName();
            // get(0) expects at least one registered instance of the service; an empty list
            // throws.
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0);
            String sourceMachineId = serverInfo.getMachineInfo().getId();

            //检查扩节点的微服务是否已经在目标机器上安装过了
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverInfo.getServerName());
            for (ServerInfo info : serverInfos) {
                if (!info.getMachineInfo().getId().equals(sourceMachineId) && info.getMachineInfo().getId().equals(targetMacheinId) && info.getServerName().equals(serverName)) {
                    String ip = info.getMachineInfo().getIp();
                    showExtenMsg(String.format("微服务%s已经在%s上安装过了", serverName, ip));
                }
            }
        }

        showExtenMsg("新版扩节点标识x");
        // Packages are built once for the distinct service names; afterwards every transfer record
        // must report success, or the extension stops.
        List<String> serverNameList = machineList.stream().map(m -> m.getServerName()).distinct().collect(Collectors.toList());
        showExtenMsg("开始拉取应用包");
        TransferUtils.generateAllServerWar("addNode", serverNameList, targetPage);
        ArrayList<TransferInfo> transferInfos = TransferUtils.getTransferInfos();

        if (CollectionUtils.isEmpty(transferInfos)) {
            showExtenMsg("拉取失败" + JSONUtil.toJsonStr(transferInfos));
            return false;
        }
        List<String> failList = transferInfos.stream().filter(s1 -> !s1.isSuccess()).map(s1 -> s1.getIp() + s1.getName()).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(failList)) {
            showExtenMsg("拉取失败" + JSONUtil.toJsonStr(failList));
            return false;
        }
        Map<String, TransferInfo> transferInfoMap = transferInfos.stream().collect(Collectors.toMap(TransferInfo::getName, v -> v, (a, b) -> a));
        showExtenMsg("拉取应用包完成");
        List<ServerRelation> all = MicroServerManager.getInstance().getAll();
        // installPath and imInstallPath are shared by every service in the list. The update loop
        // below uses the imInstallPath left by the last service that set it and looks up the
        // install path per machine.
        String installPath = "";
        String imInstallPath = "";
        for (int i = 0; i < machineList.size(); i++) {
            weaver.monitor.rule.common.ui.bean.ServerMachine serverMachine = machineList.get(i);
            String targetMacheinId = serverMachine.getMachineId();
            String serverName = serverMachine.getServerName();
            String targetPort = serverMachine.getServerPort();
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0);

            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(targetMacheinId);
            String ip = machineInfo.getIp();
            //传输的war包
            TransferInfo transferInfo = transferInfoMap.get(Paths.get(serverInfo.getServerDir()).getFileName().toString());
            String serverPathInEmonitor = AnsibleConfig.E_MONITOR_ROOT_PATH + "/" + transferInfo.getServerPathInEmonitor();
            String warName = transferInfo.getName();

            String xxx_transferPath = Paths.get(serverPathInEmonitor).getParent().toString();
            String warPath = "";
            String versionPath="";
            showExtenMsg(ip + "开始处理   " + serverPathInEmonitor);
            String appFileName = serverName.matches("weaver-gateway|weaver-open-gateway") ? warName + ".jar" : warName + ".war";
            // Gateways only unzip and build version.zip; warPath and versionPath then point inside
            // app/, which is not removed here.
            if (serverName.matches("weaver-gateway|weaver-open-gateway") ) {
                //解压,压缩
                List<String> prepare = Arrays.asList(
                        "cd " + xxx_transferPath + ";unzip -o " + appFileName + ".zip -d app;",
                         "cd " + xxx_transferPath + "/app;zip -r version.zip " + TransferUtils.warDirs.replace("webapps", "")
                );
                for (String cmd : prepare) {
                    XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                }
                warPath = xxx_transferPath + "/app/"  + appFileName;
                versionPath = xxx_transferPath + "/app/version.zip";

            }else if("weaver-im".equals(serverName) || "weaver-im-leveldb".equals(serverName)){
                showExtenMsg(ip+"开始发送weaver-im   " + serverPathInEmonitor);

                Map<String, Object> sm = ServerMachineManager.getInstance().getByServerName("weaver-im");

                imInstallPath = (String) sm.get("installPath");
                if(StringUtils.isBlank(imInstallPath)){
                    showExtenMsg(ip+"  "+"未查询到weaver-im安装地址，迁移暂停");
                    return false;
                }
                if(!new File(serverPathInEmonitor).exists()){
                    showExtenMsg(ip+"  "+"找到im打包文件["+serverPathInEmonitor+"]，迁移暂停");
                    return false;
                }
                showExtenMsg(ip+"开始发送weaver-im   " + serverPathInEmonitor+"   "+Paths.get(imInstallPath).getParent().toString());
                XcShellResult result = XcShellUtils.sendFileRemoteWithResult(ip, serverPathInEmonitor, Paths.get(imInstallPath).getParent().toString(), "xcMigation");
                if(!result.isSuccess()){
                    showExtenMsg(ip+"  "+serverPathInEmonitor+"发送失败，迁移暂停");
                    return false;
                }

                //解压
                result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + Paths.get(imInstallPath).getParent().toString() + ";unzip -o " + warName);
                if(!result.isSuccess()){
                    showExtenMsg(ip+"  "+serverPathInEmonitor+"解压失败["+result.getResult()+"]，迁移暂停");
                    return false;
                }
            }else{

                //解压,压缩
                List<String> prepare = Arrays.asList(
                        "cd " + xxx_transferPath + ";unzip -o webapps.zip -d app;",
                         "cd " + xxx_transferPath + "/app;zip -r version.zip " + TransferUtils.warDirs.replace("webapps", ""),
                        "cd " + xxx_transferPath + "/app/webapps/ROOT;zip -r " + appFileName + " *;"
                );
                for (String cmd : prepare) {
                    XcShellUtils.doLinuxShellLocal(cmd, "transfer");
                }
                // Other services get their war zipped from app/webapps/ROOT, and the files are
                // used in place inside app/.
                warPath = xxx_transferPath + "/app/webapps/ROOT/" + appFileName;
                versionPath = xxx_transferPath + "/app/version.zip";
            }


            //1. 发送应用包： 将微服务压缩包上传服务器  (weaver-im跳过)
            if(!"weaver-im".equals(serverName) ){
                Optional<ServerRelation> first = all.stream().filter(m -> StringUtils.equals(m.getServerName(), serverName)).findFirst();
                //有对应服务的取其xmx，获取不到的服务使用默认的2048
                Long xmx = 2048L;
                if (first.isPresent()){
                    xmx = first.get().getInitXmx();
                }

                //在E_MONITOR下的新包路径
                String doInstallPath = machineInfo.getMonitorDir() + "/package/xcMigration/" + InstallConstant.TOMCAT;
                showExtenMsg("开始发送安装包" + warPath);
                XcShellUtils.sendFileRemoteWithResult(ip, warPath, doInstallPath);
                showExtenMsg(String.format("发送应用包%s到%s结果%s", serverName, ip, XcShellUtils.isRemoteFileExist(ip, doInstallPath + "/" + appFileName)));
                String machineId = targetMacheinId;
                // The install root is looked up per target machine from registered E10_MICRO
                // services by getInstallPath; the outer variable keeps the last value, while the
                // update loop looks it up again per machine.
                installPath = getInstallPath(machineId);
                String targetPath = XcUtils.beautyPath(installPath);
                showExtenMsg(String.format("%s [%s] 待安装地址[%s]", ip, machineId, targetPath));
                showExtenMsg(String.format("%s开始准备安装,安装地址[%s]", ip, targetPath));
                // The middleware packets are prepared again for each service before the
                // configuration is written and the jars are sent.
                MiddlewareContext.prepareInstallPacket();
                boolean standAlone = isStandAlone();
                String deploy = standAlone ? DeployEnum.STANDALONE.getType() : DeployEnum.MICRO.getType();
                showExtenMsg("安装模式" + deploy);
                new InstallMicroService().setConfig("xcMigration/" + InstallConstant.TOMCAT, machineId, targetPath, gatewayPort, openGatewayPort, deploy, taskId, 1, serverName);
                Arrays.asList(
                        InstallConstant.E10MONITOR_JAR,
                        InstallConstant.SERVER_JAR,
                        InstallConstant.BES_WEBSOCKET,
                        InstallConstant.infor_WEBSOCKET,
                        MiddlewareContext.getMiddlewarePkgPath()
                ).forEach(jar -> XcShellUtils.sendFileRemote(ip, jar, doInstallPath));
                // Uses the same middleware install command as install, with the war name placed
                // before "|tail".
                XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, "cd " + doInstallPath + MiddlewareContext.getInstallSh(ip).replace("|tail", " " + warName + "|tail"), "xcMigation");
                showExtenMsg(String.format("%s安装结果%s", ip, result.toString()));
                try {
                    JSONObject entries = JSONUtil.parseObj(XcUtils.getJsonStr(result.getResult()));
                    Object status = entries.get("status");
                    // This failure message goes through showMsg rather than the extension page; in
                    // both failure branches the method returns false and later services are not
                    // handled.
                    if (!"true".equals(status)) {
                        showMsg(ip + "  " + warName + "安装失败");
                        return false;
                    }
                } catch (Exception e) {
                    showExtenMsg("返回安装结果校验失败，安装失败");
                    return false;
                }


                //修改内存和端口和版本信息
                String versionRemoteDir = "";
                if(PlatformConfigHelper.isNewDeployType()){
                    versionRemoteDir = targetPath + "/" + warName;
                } else {
                    versionRemoteDir = targetPath + "/" + MiddlewareContext.getDomainDirFragment() + "/" + warName;
                }
                String targetIp = ip;
                // E10 gets the fixed value 8550 here as well, in place of the xmx from the service
                // relation or the 2048 default.
                if ("E10".equals(serverName)) {
                    xmx = Long.parseLong("8550");
                }

                // Unlike install, this list also includes weaver-im-leveldb, so it receives only
                // the version unzip.
                if (warName.matches("weaver-open-gateway|weaver-gateway|weaver-im|weaver-im-leveldb")) {
                    showExtenMsg(String.format("[ %s ][ %s ]无需修改内存端口", targetIp, warName));

                    // 将版本zip包复制到安装地址，提取版本文件
                    XcShellUtils.sendFileRemote(targetIp, versionPath, versionRemoteDir);
                    XcShellResult version = XcShellUtils.doLinuxShellRemote2(targetIp, "cd " + versionRemoteDir + ";unzip -o version.zip");
                    showExtenMsg(String.format("[ %s ][ %s ]---[版本信息 %s]", targetIp, warName, version.isSuccess()));
                } else {
                    // 将版本zip包复制到安装地址，提取版本文件
                    int port = Integer.parseInt(targetPort);
                    showExtenMsg(String.format("[ %s ] 修改 [ %s ] 端口 [ %s ]内存[ %s ] 版本信息", targetIp, warName, port, xmx));

                    String updateMem = XcShellUtils.doLinuxShellRemote(targetIp, MiddlewareContext.getMemUpdateSh(targetPath, xmx, warName)).replace("\n", "");
                    String updatePort = XcShellUtils.doLinuxShellRemote(targetIp, MiddlewareContext.getServerUpdatePortSh(targetPath, warName, Integer.valueOf(port))).replace("\n", "");
                    XcShellUtils.sendFileRemote(targetIp, versionPath, versionRemoteDir);
                    XcShellResult version = XcShellUtils.doLinuxShellRemote2(targetIp, "cd " + versionRemoteDir + ";unzip -o version.zip");
                    // The memory, port and version outcomes are only reported; the loop goes on to
                    // the next service regardless.
                    showExtenMsg(String.format("[ %s ]修改结果[内存 %s]---[端口 %s]---[版本信息 %s]", targetIp, checkResult(updateMem), checkResult(updatePort), version.isSuccess()));

                }
            }

            showExtenMsg("开始处理下一个服务");
        }


        //更新表数据并启动服务
        showExtenMsg("开始更新服务，启动服务");
        // Runs after all packages are installed. It uses a fresh install root for each machine and
        // the last imInstallPath set in the loop above.
        for (weaver.monitor.rule.common.ui.bean.ServerMachine serverMachine : machineList) {
            String machineId = serverMachine.getMachineId();
            String serverName = serverMachine.getServerName();
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName).get(0);
            updateServerMachineAfterMigateXc(machineId, serverName, getInstallPath(machineId), imInstallPath, serverInfo, taskId);
        }

        //为新节点补充安装filebeat
        try {
            // Filebeat is installed once for each distinct machine; any exception only skips the
            // rest of this part, and the method still returns true.
            Set<String> machineIdSet = machineList.stream().map(m -> m.getMachineId()).collect(Collectors.toSet());
            showExtenMsg("开始补充安装filebeat" + machineIdSet);
            for (String machineId : machineIdSet) {
                boolean succ = new InstallELKService().installFileBeatForOneMachine(machineId);
                showExtenMsg(machineId + "补充安装filebeat结果" + succ);
            }
        }catch (Exception e){
            showExtenMsg("补充安装filebeat异常,跳过" + XcUtils.getExceptionString(e));
        }

        showExtenMsg("扩节点安装微服务部分结束...");
        return true;
    }

    /**
     * Returns the E10 install root on the given machine. Im services, weaver-serverless and
     * ecode-ide are excluded. If the machine has none, the root is derived from any other
     * E10_MICRO install path, and null is returned when no such service exists at all.
     */
    private String getInstallPath(String machineId) {
        // 目标机器上没有E10_MICRO服务时，取任一E10_MICRO服务的安装路径
        List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO").stream().filter(s->!StringUtils.equals(s.getServerName(), "weaver-im") && !s.getServerName().contains("weaver-im") && !s.getServerName().contains("weaver-im-leveldb") && !StringUtils.equals(s.getServerName(),"weaver-serverless") && !StringUtils.equals(s.getServerName(),"ecode-ide")).collect(Collectors.toList());
        List<ServerInfo> serverInfos = allServerInfos.stream().filter(s -> StringUtils.equals("E10_MICRO", s.getServertype())
                && StringUtils.equals(s.getMachineInfo().getId(), machineId)
        ).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(serverInfos)){
            if(!CollectionUtils.isEmpty(allServerInfos)){
                String installPath = allServerInfos.get(0).getInstallPath();
                // String.split treats SERVERPATH as a regex; the part before it plus the first
                // server name forms the root, so "A<SERVERPATH>B" gives "A/<name>".
                String[] split = installPath.split(InstallConstant.SERVERPATH);
                return split[0] + File.separator + ServerNameUtil.getServerNameByIndex(0);
            }
            return null;
        }
        List<String> allInstallPath = serverInfos.stream().map(f -> f.getInstallPath()).collect(Collectors.toList());
        // With several services on the machine, the first one's path decides the root.
        return ServerNameUtil.getE10ServerInstallPath(allInstallPath.get(0));
    }

    private void updateServerMachineAfterMigateXc(String machineId, String serverName, String installPath, String imInstallPath, ServerInfo serverInfo, String taskId) {
        String update_server_machineSql = "";
        try {
            // The folder name comes from the source instance's install path and is joined under
            // the new root by the same layout rule as the version directory.
            String serverDirName = Paths.get(serverInfo.getInstallPath()).getFileName().toString();
            installPath = XcUtils.beautyPath(PlatformConfigHelper.isNewDeployType() ? installPath + File.separator + serverDirName : installPath + File.separator + MiddlewareContext.getDomainDirFragment() + File.separator + serverDirName);
            // weaver-im keeps the path it was unzipped into instead of the derived one.
            if("weaver-im".equals(serverName)){
                installPath = imInstallPath;
            }

            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();

            // Only rows still at status 0 and not deleted are moved to status 4; the task id is
            // rewritten to the success task id, and rows may match either the given task or the
            // success task.
            update_server_machineSql = "update server_machine set status =4 ,deleted = 0 ,install_path=? ,enable=1, task_id =? where task_Id in (?,?) and server_name=?"
                    + " and status = 0 and deleted = 0 and machine_id =?";
            showExtenMsg("更新表中数据sql: " + update_server_machineSql);
            jdbcTemplate.update(update_server_machineSql, installPath, ServerInstallTaskManager.getInstance().getSuccessTaskId(), taskId, successTaskId, serverInfo.getServerName(), machineId);
            String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
            //给扩展的节点加上微服务的授权
            MidLicenseService midLicenseService = new MidLicenseService();
            // The license is pushed for the success task to the new node's ip before the service
            // is started.
            midLicenseService.pushMicroLicense(successTaskId,ip);

            //启动服务
            String re="";
            if("weaver-im".equals(serverName)){
                // weaver-im starts through bin/start-all.sh, and other services through
                // script/start.sh; both run in the background with output discarded, so re shows
                // only the launch, not the service's health.
                re=XcShellUtils.doLinuxShellRemoteWithMachineId(machineId,"cd "+installPath+"/bin;nohup >/dev/null 2>&1 ./start-all.sh &");
            } else{
                re=XcShellUtils.doLinuxShellRemoteWithMachineId(machineId,"cd "+installPath+"/script;nohup >/dev/null 2>&1 ./start.sh &");
            }

            showExtenMsg(String.format("[%s]启动[%s]结果[%s]", ip, installPath, re));
        } catch (Exception e) {
            showExtenMsg(String.format("迁移成功后，更新server_machine表信息失败%s---[%s]", XcUtils.getExceptionString(e), update_server_machineSql));
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored step record for an ip and name pair, creating and saving an all-false
     * record on first use. The uuid is reread on every call. The returned object is parsed from
     * the file, so changes to it persist only through saveInstallResult. Null means the save or
     * read failed.
     */
    public MigrationInstallResult getMigrationInstallResult(String ip, String name) {
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        String migrationInstallPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "migrationInstall.info";
        try {
            List<MigrationInstallResult> migrationInstallResults;
            // A missing file is created empty and treated as holding no records; createNewFile
            // needs the uuid folder to exist, or it throws and null is returned.
            if (!new File(migrationInstallPath).exists()) {
                new File(migrationInstallPath).createNewFile();
                migrationInstallResults = new ArrayList<>();

            } else {
                String result = null;
                result = XcUtils.readContent2String(migrationInstallPath);

                if (StringUtils.isBlank(result)) {
                    migrationInstallResults = new ArrayList<>();
                } else {
                    migrationInstallResults = JSONUtil.toList(result, MigrationInstallResult.class);
                }
            }
            Optional<MigrationInstallResult> first = migrationInstallResults.stream().filter(m -> ip.equals(m.getIp()) && name.equals(m.getName())).findFirst();
            if (first.isPresent()) {
                return first.get();
            } else {
                // A new record starts with all four step flags false, so every step runs on the
                // first pass.
                MigrationInstallResult build = MigrationInstallResult.builder().ip(ip).sendResult(false).otherResult(false).installResult(false).saveDataResult(false).name(name).build();
                boolean succ = saveInstallResult(build);
                if(!succ){
                    return null;
                }
                return build;
            }
        } catch (Exception e) {
            showMsg(String.format("获取迁移安装结果异常，ip：%s，name：%s ,Exception %s", ip, name, XcUtils.getExceptionString(e)), 1);
            return null;
        }
    }

    /**
     * Read-modify-write of the shared result file under the instance lock. A record matching on ip
     * and name gets its four flags overwritten, a new one is appended, and the whole list is
     * written back as pretty JSON. Only IOException becomes false here; other exceptions reach the
     * caller.
     */
    public synchronized boolean saveInstallResult(MigrationInstallResult migrationInstallResult) {
        String migration_uuid = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt");
        String migrationInstallPath = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "migrationInstall.info";
        try {
            if (!new File(migrationInstallPath).exists()) {
                new File(migrationInstallPath).createNewFile();
            }
            String result = XcUtils.readContent2String(migrationInstallPath);
            List<MigrationInstallResult> migrationInstallResults;
            if (StringUtils.isBlank(result)) {
                migrationInstallResults = new ArrayList<>();
            } else {
                migrationInstallResults = JSONUtil.toList(result, MigrationInstallResult.class);
            }
            // ip and name must not be null on the record passed in, since they are the match key
            // and equals is called on them.
            boolean present = migrationInstallResults.stream().anyMatch(m -> migrationInstallResult.getIp().equals(m.getIp()) && migrationInstallResult.getName().equals(m.getName()));
            if (present) {
                migrationInstallResults.stream().filter(m -> migrationInstallResult.getIp().equals(m.getIp()) && migrationInstallResult.getName().equals(m.getName()))
                        .findFirst().ifPresent(m -> {
                            m.setSendResult(migrationInstallResult.getSendResult());
                            m.setInstallResult(migrationInstallResult.getInstallResult());
                            m.setOtherResult(migrationInstallResult.getOtherResult());
                            m.setSaveDataResult(migrationInstallResult.getSaveDataResult());
                        });
            } else {
                migrationInstallResults.add(migrationInstallResult);
            }

            XcUtils.writeContent2File(migrationInstallPath, JSONUtil.toJsonPrettyStr(migrationInstallResults));
            return true;
        } catch (IOException e) {
            showMsg("保存迁移结果失败，迁移暂停:" + XcUtils.getExceptionString(e), 1);
            return false;
        }
    }


    /**
     * Writes the plan JSON only on XC platforms and only when the plan file is absent, so an
     * existing plan is never overwritten; a write error is shown, not thrown.
     */
    public void saveInstallPlan(String str, String migration_uuid) {
        if (!PlatformConfigHelper.isXC()) {
            return;
        }
        String installPlanList = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "installPlanList.info";
        if (!new File(installPlanList).exists()) {
            //将计划写入到文件中,方便后续使用
            try {
                XcUtils.writeContent2File(installPlanList, str);
            } catch (IOException e) {
                showMsg("写出安装计划出错:" + e.getMessage());
                e.printStackTrace();
            }
        }

    }

    /**
     * Rebuilds the plan from installPlanList.info and returns null when the platform is not XC,
     * the file is missing, or reading fails. The plan keeps only entries whose ip and port still
     * match an unfinished E10_MICRO row of the task, plus every weaver-im-leveldb entry.
     */
    public List<MigrationDistributeEntity> getInstallPlan(String taskId, String migration_uuid) {

        if (!PlatformConfigHelper.isXC()) {
            return null;
        }
        String installPlanList = ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid + File.separator + "installPlanList.info";
        if (!new File(installPlanList).exists()) {
            showMsg(installPlanList + "文件不存在，终止迁移！");
            return null;
        } else {
            try {
                String split = "---";

                // 如果有服务已经迁移成功了,那么重新执行时不应该再安装已经安装过的服务
                List<String> notInstallList = ServerMachineManager.getInstance().getAll(taskId).stream()
                        .filter(s -> StringUtils.equals(s.get("server_type") + "", "E10_MICRO") && Integer.parseInt(s.get("status") + "") != 4)
                        .map(s -> s.get("ip") + split + s.get("server_port")).collect(Collectors.toList());

                List<MigrationDistributeEntity> migrationDistributeEntities = JSONUtil.toList(XcUtils.readContent2String(installPlanList), MigrationDistributeEntity.class);
                showMsg("从缓存文件中获取到的原始[所有]安装计划:"+migrationDistributeEntities.stream().map(MigrationDistributeEntity::getServerName).collect(Collectors.toList()));
                Iterator<MigrationDistributeEntity> iterator = migrationDistributeEntities.iterator();
                while (iterator.hasNext()) {
                    MigrationDistributeEntity next = iterator.next();
                    String ip = next.getIp();
                    String port = next.getPort();
                    String serverName = next.getServerName();
                    //只看要进行迁移的服务,删除掉所有的安装成功的步骤
                    if (!notInstallList.contains(ip + split + port) && !"weaver-im-leveldb".equals(serverName)) {
                        iterator.remove();
                    }
                }
                if (CollectionUtils.isEmpty(migrationDistributeEntities)) {
                    showMsg("无法从缓存文件中获取安装计划");
                } else {
                    showMsg("从缓存文件中获取安装计划:" + migrationDistributeEntities.stream().map(MigrationDistributeEntity::getServerName).collect(Collectors.toList()));
                }
                return migrationDistributeEntities;

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Returns the deploy type from the install config's "deploy" property. When that is empty, it
     * returns the MERGE type if any non-deleted install task has deploy merge or micro, and
     * STANDALONE otherwise.
     */
    protected String getDeploy() {
        String deploy = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "deploy");
        if (StringUtils.isEmpty(deploy)) {
            // A JdbcTemplate is fetched from the Spring context here instead of using the
            // inherited field.
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            List<Map<String, Object>> maps = jdbcTemplate.queryForList("select * from server_install_task where deleted = 0 and (deploy = 'merge' or deploy = 'micro')");
            if (!CollectionUtils.isEmpty(maps)) {
                return DeployEnum.MERGE.getType();
            } else {
                return DeployEnum.STANDALONE.getType();
            }
        } else {
            return deploy;
        }
    }
}
