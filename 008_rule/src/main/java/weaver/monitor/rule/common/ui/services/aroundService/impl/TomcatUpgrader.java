/*
 * Upgrades the Tomcat that hosts every E10 Java service, working from a single uploaded package
 * and sending progress to a websocket target as it goes. upgradeMiddleware checks the package's
 * path and layout, then stops all services through a shared five-thread pool. For each service it
 * either upgrades the local copy itself or hands the work to the agent on the remote machine, and
 * finally starts all services again. For a local service the old directory is first moved into a
 * timestamped backup tree. Configuration is then carried into the new Tomcat from that backup
 * (catalina.sh and server.xml on Linux; registry values, service.bat and install_conf.ps1 on
 * Windows). A failure part-way through puts the backup back in place.
 */
package weaver.monitor.rule.common.ui.services.aroundService.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.TomcatScriptUpdater;
import weaver.monitor.rule.common.util.WinRegUtil;
import weaver.monitor.rule.common.util.WindowsHandleUtil;
import weaver.monitor.util.ZipUtils;
import weaver.monitor.websocket.SendWsProcessor;

public class TomcatUpgrader implements MiddlewareUpgrader {
    /**
     * Decides whether a service's machine is the master node, which upgrades locally, or a remote
     * node, which goes through its agent.
     */
    MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
    /**
     * Supplies the list of E10 Java services to upgrade; it is obtained for the UPGRADE action
     * type.
     */
    ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
    /**
     * Shared by stopServices and startServices, so no more than five stop or start calls run at
     * once.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(5);
    private static final String LOG_PREFIX = "TomcatUpgrader: ";

    /**
     * The Options9 set that isDefaultOptions9 compares against. When the registry holds exactly
     * these options, the service.bat from the package is left unchanged.
     */
    private static final List<String> DEFAULT_OPTIONS9 = Arrays.asList(
            "--add-opens=java.base/java.lang=ALL-UNNAMED",
            "--add-opens=java.base/java.io=ALL-UNNAMED",
            "--add-opens=java.base/java.util=ALL-UNNAMED",
            "--add-opens=java.base/java.util.concurrent=ALL-UNNAMED",
            "--add-opens=java.rmi/sun.rmi.transport=ALL-UNNAMED");

    /**
     * Runs its checks in order and throws a BaseException with code 500 at the first one that
     * fails: the host must not be Windows, the platform must be Tomcat, and the update-tomcat
     * setting must be "1".
     */
    @Override
    public void checkEnvironment() {
        LoggerUtil.writeInfoLog("开始执行Tomcat升级环境检查");
        //判断是否为windows系统
        if (SystemUtil.getOsInfo().isWindows()) {
            throw new BaseException("500", "暂不支持 win 环境升级");
        }
        //判断执行升级是否为tomcat
        if (!PlatformConfigHelper.isTomcat()) {
            throw new BaseException("500", "不支持非 Tomcat 中间件升级");
        }

        //判断当前环境是否开启tomcat升级配置
        String updateTomcat = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "update-tomcat"), "0");
        if (!"1".equals(updateTomcat)) {
            throw new BaseException("500", "此环境暂未开启Tomcat升级配置，不允许升级");
        }
        
        LoggerUtil.writeInfoLog("Tomcat升级环境检查完成");
    }


    /**
     * Entry point of the upgrade. Problems before the services are stopped (bad path, missing
     * file, bad layout, a stop failure) throw and end the run. After that, a failure in one
     * service is counted and logged and the loop moves on, and every service is started again at
     * the end whatever the outcome.
     */
    @Override
    public void upgradeMiddleware(String fileName, String targetId) {
        LoggerUtil.writeInfoLog("开始执行Tomcat中间件升级，升级包: " + fileName);
        //检查下传过来的文件是否存在
        String tomcatDir = ConfigPath.TEMP_DIR_PATH + "tomcat-update";
        String tomcatFile = tomcatDir + File.separator + fileName;
        // Rejects a fileName whose canonical path falls outside the upload directory. For example,
        // "../x.tar.gz" resolves one level above tomcat-update and is refused before any file is
        // read.
        if (!isWithinDirectory(tomcatDir, tomcatFile)) {
            String errorMsg = "升级包文件路径不合法: " + fileName;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        if (!FileUtil.exist(tomcatFile)) {
            String errorMsg = "升级包文件不存在: " + tomcatFile;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        LoggerUtil.writeInfoLog("升级包文件存在，路径: " + tomcatFile);

        // The file extension only selects which layout check to run: a .zip goes to the Windows
        // check, anything else to the tar.gz check. Which upgrade path a local service takes
        // depends on the host OS, not on the package.
        boolean isWindowsPackage = StrUtil.endWithIgnoreCase(tomcatFile, ".zip");
        if (isWindowsPackage) {
            validateWindowsTomcatPackageStructure(tomcatFile, targetId);
        } else {
            validateTomcatPackageStructure(tomcatFile, targetId);
        }

        // 统一处理所有E10 java类型服务
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在获取所有E10服务信息");
        // The same list is used for stopping, upgrading and restarting, so services named
        // "gateway" are stopped and restarted even though the loop below skips their upgrade.
        List<ServerInfo> allE10JavaServerInfos = serverInfoManager.getAllE10JavaServerInfos();
        LoggerUtil.writeInfoLog("获取到 " + allE10JavaServerInfos.size() + " 个E10服务需要升级");

        /**
         * 停止所有服务
         */
        LoggerUtil.writeInfoLog("准备停止所有E10服务");
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始停止全部 E10 服务");
        // Throws if any service fails to stop. In that case none of the services have been changed
        // yet.
        stopServices(allE10JavaServerInfos);

        // Gateway services are counted in neither total. For example, five services with one
        // gateway, three successes and one failure give a summary of "total 5, success 3, failed
        // 1".
        int successCount = 0;
        int failedCount = 0;
        List<String> failedServers = new ArrayList<>();

        // 开始升级流程
        LoggerUtil.writeInfoLog("开始逐个处理Tomcat服务");
        // One timestamp (yyyyMMddHHmmss, fourteen digits) is taken for the whole run. All backups
        // from this run therefore go under the same tomcat-update-bak/<timestamp> folder, and
        // remote agents receive the same value.
        Date backupTime = new Date();
        String backupTimestamp = DateUtil.format(backupTime, "yyyyMMddHHmmss");
        // 逐个升级服务
        for (ServerInfo serverInfo : allE10JavaServerInfos) {
            String serverName = serverInfo.getServerName();
            // Any service whose name contains "gateway" is skipped entirely. It adds to neither
            // counter and gets no "finished" message.
            if (serverName.contains("gateway")) {
                continue;
            }
            // Example: installPath /opt/e10/svcA gives parentPath /opt/e10 and dirName svcA. The
            // backup, the extracted tomcat folder and the uploaded package on a remote node all
            // sit beside the service directory in parentPath.
            String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            String parentPath = FileUtil.getParent(installPath,1);
            String dirName = new File(installPath).getName();
            String ip = machineInfo.getIp();
            String logPrefix = "服务[" + dirName + "] " + "IP[" + ip + "]: ";

            LoggerUtil.writeInfoLog(logPrefix + "开始处理");
            String restoreBackupDir = null;
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始处理服务 " + dirName + " ip " + ip);

            // restoreBackupDir is non-null only while a moved-away backup exists and the new
            // install is not yet complete. The finally block below uses it to undo a partial
            // upgrade, including on the many continue exits.
            try {
                // 主节点不走代理
                if(machineInfoManager.isMasterMonitor(machineInfo.getId())) {
                    LoggerUtil.writeInfoLog(logPrefix + "当前服务器为主节点，本地处理");

                    // The local path is chosen by the host OS. A Windows host runs the zip-based
                    // installer flow, everything else runs the tar-based flow below.
                    boolean localWindows = SystemUtil.getOsInfo().isWindows();
                    if (localWindows) {
                        // Set before the Windows call, which moves the directory to this same
                        // path. If that call throws after the move, the finally block restores the
                        // directory. If it throws before the move, the path does not exist and
                        // nothing is restored.
                        restoreBackupDir = parentPath + File.separator + "tomcat-update-bak" + File.separator + backupTimestamp + File.separator + dirName;
                        handleLocalWindowsUpgrade(tomcatFile, targetId, serverInfo, backupTimestamp, logPrefix, installPath, parentPath, dirName);
                        restoreBackupDir = null;
                        successCount++;
                        continue;
                    }
                    /** 第一步：备份服务 */
                    LoggerUtil.writeInfoLog(logPrefix + "正在备份服务，时间戳: " + backupTimestamp);
                    SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在备份服务 " + dirName + " ip " + ip);
                    //判断当前服务器的路径是否存在
                    if (!FileUtil.exist(installPath)) {
                        // Nothing has been moved at this point, so a missing install path is
                        // simply counted as a failure with nothing to restore.
                        String errorMsg = logPrefix + "安装路径不存在: " + installPath;
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }
                    // 移动前检查服务目录: 没有webapps或bin/catalina.sh的目录不升级，留在原处
                    if (!FileUtil.exist(installPath + File.separator + "webapps") || !FileUtil.exist(installPath + File.separator + "bin" + File.separator + "catalina.sh")) {
                        // Checked before the move because the new install later needs both webapps
                        // and catalina.sh from the backup. A directory missing either one is left
                        // where it is.
                        String errorMsg = logPrefix + "服务目录缺少webapps或bin/catalina.sh: " + installPath;
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }
                    //创建tomcat-update-bak文件夹与升级时间目录，将当前服务目录移动到此备份目录中
                    String backupBaseDir = parentPath + File.separator + "tomcat-update-bak";
                    FileUtil.mkdir(backupBaseDir);
                    String backupTimestampDir = backupBaseDir + File.separator + backupTimestamp;
                    FileUtil.mkdir(backupTimestampDir);
                    String targetDir = backupTimestampDir + File.separator + dirName;
                    FileUtil.move(new File(installPath), new File(targetDir), true);
                    restoreBackupDir = targetDir;
                    LoggerUtil.writeInfoLog(logPrefix + "服务备份完成: " + targetDir);

                    /** 第二步：解压升级包   */

                    LoggerUtil.writeInfoLog(logPrefix + "开始解压Tomcat升级包");
                    SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在解压 Tomcat " + dirName + " ip " + ip);
                    //解压升级包
                    String cmd = String.format("tar -zxf %s -C %s", tomcatFile, parentPath);
                    LoggerUtil.writeInfoLog(logPrefix + "执行解压命令: " + cmd);
                    CommandUtil.execSystemCommand(cmd);
                    LoggerUtil.writeInfoLog(logPrefix + "解压完成，准备重命名");

                    //获取解压后的目录
                    if (!FileUtil.exist(parentPath + File.separator + "tomcat")) {
                        // Without parentPath/tomcat there is nothing to rename into installPath.
                        // The backup still exists, so the finally block moves it back.
                        String errorMsg = logPrefix + "解压后的tomcat目录不存在";
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }
                    // 给tomcat目录进行赋执行权限
                    try {
                        // A chmod failure is only reported and the upgrade continues. The tomcat
                        // folder is then renamed to dirName, overwriting anything there, so that
                        // it takes over the original installPath.
                        String permissionCmd = String.format("chmod -R 755 %s", parentPath + File.separator + "tomcat");
                        LoggerUtil.writeInfoLog(logPrefix + "执行赋权，命令: " + permissionCmd);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在给解压后的Tomcat目录赋权 " + dirName + " ip " + ip);
                        CommandUtil.execSystemCommand(permissionCmd);
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "执行赋权失败: " + e.getMessage();
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        // 继续执行，不阻断流程
                    }
                    //修改当前目录名称tomcat 为dirName
                    FileUtil.rename(new File(parentPath + File.separator + "tomcat"), dirName,true);
                    LoggerUtil.writeInfoLog(logPrefix + "重命名解压后的目录完成");

                    /** 第三步：复制webapps目录 */

                    LoggerUtil.writeInfoLog(logPrefix + "开始复制webapps目录");
                    SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在复制服务文件 " + dirName + " ip " + ip);
                    // The old webapps comes from the backup, and copying it into the new
                    // installPath carries the deployed applications over to the new Tomcat.
                    String oldWebappsPath = targetDir + File.separator + "webapps";
                    if (!FileUtil.exist(oldWebappsPath)) {
                        String errorMsg = logPrefix + "原webapps目录不存在: " + oldWebappsPath;
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }
                    try {
                        //复制备份目录中的webapps到新的升级目录
                        FileUtil.copy(oldWebappsPath, installPath, true);
                        LoggerUtil.writeInfoLog(logPrefix + "复制webapps目录完成: " + oldWebappsPath + " -> " + installPath);
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "复制webapps目录失败: " + e.getMessage();
                        LoggerUtil.writeInfoLog(errorMsg,e);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    /** 第四步：处理配置文件 */

                    LoggerUtil.writeInfoLog(logPrefix + "开始处理Tomcat配置文件");
                    SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在处理 Tomcat 配置文件 " + dirName + " ip " + ip);
                    // catalina.sh from the backup replaces the one in the package, and
                    // updateCatalinaScript then edits that copied file in place. The copy must
                    // therefore happen before the update.
                    String oldCatalinaPath = targetDir + File.separator + "bin" + File.separator + "catalina.sh";
                    String newBinPath = installPath + File.separator + "bin";
                    if (!FileUtil.exist(oldCatalinaPath)) {
                        String errorMsg = logPrefix + "原catalina.sh文件不存在: " + oldCatalinaPath;
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }
                    try {
                        //复制catalina.sh文件到新的升级目录的bin下
                        FileUtil.copy(oldCatalinaPath, newBinPath, true);
                        LoggerUtil.writeInfoLog(logPrefix + "复制catalina.sh完成: " + oldCatalinaPath + " -> " + newBinPath);
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "复制catalina.sh文件失败: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e,errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }
                    //catalina文件内容替换
                    LoggerUtil.writeInfoLog(logPrefix + "开始更新catalina.sh脚本");
                    try {
                        // Any exception here ends this service's upgrade, and the finally block
                        // discards the new directory in favour of the backup.
                        TomcatScriptUpdater.updateCatalinaScript(installPath + File.separator + "bin" + File.separator + "catalina.sh");
                        LoggerUtil.writeInfoLog(logPrefix + "更新catalina.sh脚本成功");
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "更新catalina.sh脚本失败: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e,errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // updateServerScript takes the old server.xml as its source and the new one as
                    // its target. A failure restores the backup in the same way as the earlier
                    // steps.
                    String oldServerXmlPath = targetDir + File.separator + "conf" + File.separator + "server.xml";
                    String newServerXmlPath = installPath + File.separator + "conf" + File.separator + "server.xml";
                    LoggerUtil.writeInfoLog(logPrefix + "开始更新server.xml配置文件");
                    try {
                        TomcatScriptUpdater.updateServerScript(oldServerXmlPath, newServerXmlPath);
                        LoggerUtil.writeInfoLog(logPrefix + "更新server.xml配置文件成功");
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "更新server.xml文件失败: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e,errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }
                    LoggerUtil.writeInfoLog(logPrefix + "本地Tomcat升级完成");
                    // Clearing this before the finally block runs keeps the successful new install
                    // and leaves the backup under tomcat-update-bak.
                    restoreBackupDir = null;
                    successCount++;
                } else {
                    LoggerUtil.writeInfoLog(logPrefix + "当前服务器为远程节点，通过代理处理");

                    /** 第一步：传输升级包   */
                    LoggerUtil.writeInfoLog(logPrefix + "开始传输升级包到远程节点");
                    // Remote nodes get only the package upload and a single agent call. Nothing is
                    // moved locally, so restoreBackupDir stays null and this process never
                    // restores anything for them.
                    List<String> fileList = new ArrayList<>();
                    fileList.add(tomcatFile);
                    
                    try {
                        // The package is uploaded into the remote service's parentPath, and the
                        // tomcatFile parameter below points the agent at that location.
                        HttpClient.postUpdateSecurity(ip, false,parentPath,  fileList);
                        LoggerUtil.writeInfoLog(logPrefix + "升级包传输成功");
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "传输升级包异常: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e,errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }
                    /** 第二步：调用代理执行升级   */
                    Map<String, Object> params = new HashMap<String, Object>();
                    // Sends the agent the service identity plus memory, port and JDK values from
                    // the local records, and the shared backupTimestamp so remote backups use the
                    // same folder name.
                    params.put("installPath", installPath);
                    params.put("tomcatFile", parentPath + File.separator + fileName);
                    params.put("targetId", targetId);
                    params.put("ip", ip);
                    params.put("backupTimestamp", backupTimestamp);
                    // 添加服务器配置信息
                    params.put("serverName", serverInfo.getServerName());
                    params.put("serverPort", serverInfo.getServerport());
                    params.put("xmx", serverInfo.getXmx());
                    params.put("xms", serverInfo.getXms());
                    params.put("jdkHome", machineInfo.getJdkHome());

                    LoggerUtil.writeInfoLog(logPrefix + "开始执行远程升级");
                    SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始处理服务 " + dirName + " ip " + ip);
                    String resp;
                    try {
                        LoggerUtil.writeInfoLog(logPrefix + "调用远程升级接口，参数：" + JSON.toJSONString(params));
                        // The last argument evaluates to 86,400,000, one day expressed in
                        // milliseconds. Any exception from the call counts this service as failed.
                        resp = HttpClient.doPostSecurity("upgradeMiddleware", "e-monitor-robot-server", ip, params,889032704, 1000 * 60 * 60 * 24);
                        LoggerUtil.writeInfoLog(logPrefix + "远程升级接口返回：" + resp);
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "调用远程升级接口异常: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e,errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // A blank response is treated as the agent not responding, and the service is
                    // counted as failed.
                    if (StrUtil.isBlank(resp)) {
                        String errorMsg = logPrefix + "远程升级失败，代理失联";
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }
                    try {
                        // Only a status that turns into the string "1" counts as success. If data
                        // is not a string, the cast throws and the catch below records a parse
                        // failure.
                        JSONObject result = JSON.parseObject(resp);
                        String status = String.valueOf(result.get("status"));
                        String data = (String) result.get("data");
                        if ("1".equals(status)) {
                            LoggerUtil.writeInfoLog(logPrefix + "远程升级成功，返回信息: " + data);
                            successCount++;
                        } else {
                            String errorMsg = logPrefix + "远程升级失败: " + data;
                            LoggerUtil.writeInfoLog(errorMsg);
                            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                            failedCount++;
                            failedServers.add(dirName + "(" + ip + ")");
                            continue;
                        }
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "解析远程升级结果异常: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e,errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }
                }

            } catch (Exception e) {
                // Catches anything the steps above did not catch themselves, including
                // BaseExceptions thrown by the Windows flow, and counts the service as failed.
                String errorMsg = logPrefix + "升级过程发生异常: " + e.getMessage();
                LoggerUtil.writeErrorLog(e,errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                failedCount++;
                failedServers.add(dirName + "(" + ip + ")");
                continue;
            } finally {
                if (restoreBackupDir != null && FileUtil.exist(restoreBackupDir)) {
                    restoreLocalBackup(restoreBackupDir, installPath, logPrefix);
                }
            }
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "处理服务完毕 " + dirName + " ip " + ip);
        }

        // The total is the size of the whole service list, so it can be larger than success plus
        // failed when gateway services were skipped.
        String summaryMsg = String.format("Tomcat升级完成，总共: %d，成功: %d，失败: %d",
                allE10JavaServerInfos.size(), successCount, failedCount);
        LoggerUtil.writeInfoLog(summaryMsg);
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + summaryMsg);

        if (failedCount > 0) {
            String failedMsg = "升级失败的服务: " + String.join(", ", failedServers);
            LoggerUtil.writeInfoLog(failedMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + failedMsg);
        }

        /**
         * 启动所有服务
         */
        LoggerUtil.writeInfoLog("开始启动所有E10服务");
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "处理完毕，开始启动全部 E10 服务");
        // Starts every service, including ones that failed or were skipped. Start problems are
        // only logged and do not throw, so the method always reaches the final messages.
        startServices(allE10JavaServerInfos);
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "等待服务启动完成");

        LoggerUtil.writeInfoLog("Tomcat中间件升级流程完成");
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "Tomcat中间件升级流程完成");
    }

    /**
     * Reports "tomcat" as the middleware type this upgrader handles.
     */
    @Override
    public String getType() {
        return "tomcat";
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check.
     * Adding the separator stops a sibling such as tomcat-update2 from passing as a prefix match.
     * If either path cannot be resolved, the result is false.
     */
    private boolean isWithinDirectory(String baseDir, String filePath) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes whatever partial install is in installPath, then moves the backup back. A failure
     * here is only logged, so the caller's failure count is unaffected.
     */
    private void restoreLocalBackup(String backupDir, String installPath, String logPrefix) {
        try {
            FileUtil.del(installPath);
            FileUtil.move(new File(backupDir), new File(installPath), true);
            LoggerUtil.writeInfoLog(logPrefix + "已从备份恢复服务目录: " + backupDir + " -> " + installPath);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "从备份恢复服务目录失败: " + e.getMessage());
        }
    }

    /**
     * Stops every server in parallel on the shared pool and throws a BaseException if any server
     * fails to stop or the overall wait runs past 20 minutes. An empty or null list returns at
     * once.
     */
    private void stopServices(List<ServerInfo> serversToStop) {
        if (serversToStop == null || serversToStop.isEmpty()) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "无服务需要停止。");
            return;
        }
        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在停止 {} 个服务...", serversToStop.size());
        List<CompletableFuture<Boolean>> futures = new ArrayList<>();
        List<String> serverLabels = new ArrayList<>();
        for (ServerInfo server : serversToStop) {
            serverLabels.add(server.getServerName() + "(" + server.getMachineInfo().getIp() + ")");
            // Each task catches its own exceptions and returns false, so one failing server does
            // not cut short the others.
            CompletableFuture<Boolean> future = CompletableFuture.supplyAsync(() -> {
                try {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "正在停止服务: {} (位于 {})", server.getServerName(), server.getMachineInfo().getIp());
                    Map<String,Object> requestBody = new HashMap<>();
                    requestBody.put("id",server.getId());
                    boolean stopSucceeded  = ServerAction.getInstance().stopServer(requestBody);
                    // Waits 10 seconds after each stop call. With five pool threads, for example,
                    // twelve servers run in three waves, each taking at least 10 seconds.
                    Thread.sleep(10000);
                    if (stopSucceeded) {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 {} 已停止。", server.getServerName());
                        return true;
                    } else {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "未能停止服务 {} 或超时。", server.getServerName());
                        return false;
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e,LOG_PREFIX + "停止服务 {} 时发生异常: {}", server.getServerName(), e.getMessage());
                    return false;
                }
            }, executorService);
            futures.add(future);
        }

        // serverLabels and futures are filled in the same order as serversToStop, so index i
        // refers to the same server in all three lists.
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));

        // 添加超时机制：如果等待时间超过20分钟，则抛出异常
        ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
        // The timer completes only the combined future, making join throw a CompletionException
        // whose cause is a TimeoutException. The individual stop tasks keep running.
        ScheduledFuture<?> timeoutFuture = timeoutExecutor.schedule(() -> {
            allFutures.completeExceptionally(new TimeoutException("等待服务停止超时"));
        }, 20, TimeUnit.MINUTES);

        try {
            // The tasks catch their own exceptions, so a timeout is the usual way this join fails.
            allFutures.join();
            timeoutFuture.cancel(false);
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof TimeoutException) {
                String errorMsg = "等待服务停止超时";
                LoggerUtil.writeErrorLog(e,LOG_PREFIX + "等待服务停止时发生超时: {}", cause.getMessage());
                throw new BaseException("500", errorMsg);
            } else {
                // 安全地获取错误消息
                String causeMsg = cause == null ? e.getMessage() : cause.getMessage();
                String errorMsg = "等待服务停止时发生错误: " + causeMsg;
                LoggerUtil.writeErrorLog(e,LOG_PREFIX + "等待服务停止时发生错误: {}", causeMsg);
                throw new BaseException("500", errorMsg);
            }
        } finally {
            timeoutExecutor.shutdownNow(); // 确保定时任务执行器被关闭
        }

        // Reached only after allOf has completed normally, so every future is already done and
        // each join below returns straight away.
        List<String> failedServers = new ArrayList<>();
        List<ServerInfo> stoppedServers = new ArrayList<>();
        for (int i = 0; i < futures.size(); i++) {
            Boolean stopped = futures.get(i).join();
            if (!Boolean.TRUE.equals(stopped)) {
                failedServers.add(serverLabels.get(i));
            } else {
                stoppedServers.add(serversToStop.get(i));
            }
        }
        if (!failedServers.isEmpty()) {
            String errorMsg = "以下服务未成功停止: " + String.join(", ", failedServers);
            LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg);
            // When only some servers stopped, those servers are started again before throwing, so
            // the upgrade ends without leaving part of the system down.
            if (!stoppedServers.isEmpty()) {
                startServices(stoppedServers);
            }
            throw new BaseException("500", errorMsg);
        }
        LoggerUtil.writeInfoLog(LOG_PREFIX + "所有服务已成功停止。");
    }


    /**
     * Starts every server in parallel and waits up to 10 minutes. A start failure, exception or
     * timeout is only logged and never thrown. The list must not be null, because its size is read
     * first.
     */
    private void startServices(List<ServerInfo> serversToStart) {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在启动 {} 个服务...", serversToStart.size());
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (ServerInfo server : serversToStart) {
            // Each task sleeps 10 seconds after its start call, which spaces out starts on the
            // five-thread pool in the same way as stopping.
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                try {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "正在启动服务: {} (位于 {})", server.getServerName(), server.getMachineInfo().getIp());
                    boolean started = ServerAction.getInstance().startServer(server);
                    Thread.sleep(10000);
                    if (started) {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "服务 {} 已启动。", server.getServerName());
                    } else {
                        LoggerUtil.writeInfoLog(LOG_PREFIX + "未能启动服务 {} 或超时。", server.getServerName());
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e,LOG_PREFIX + "启动服务 {} 时发生异常: {}", server.getServerName(), e.getMessage());
                }
            }, executorService);
            futures.add(future);
        }

        // An empty list gives an allOf that is already complete, so the method returns straight
        // away.
        try {
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));

            // 创建一个单独的线程池用于处理超时
            ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
            ScheduledFuture<?> timeoutFuture = timeoutExecutor.schedule(() -> {
                allFutures.completeExceptionally(new TimeoutException("等待服务启动超时"));
            }, 10, TimeUnit.MINUTES);

            try {
                allFutures.join();
                timeoutFuture.cancel(false); // 如果完成了，取消超时任务
            } finally {
                timeoutExecutor.shutdownNow(); // 确保关闭定时任务执行器
            }

            LoggerUtil.writeInfoLog(LOG_PREFIX + "所有服务启动操作已完成。");
        } catch (CompletionException e) {
            // The timer is what usually makes the combined future fail. Either way, the outcome is
            // logged and the caller goes on.
            Throwable cause = e.getCause();
            if (cause instanceof TimeoutException) {
                LoggerUtil.writeErrorLog(e,LOG_PREFIX + "等待服务启动时发生超时: {}。继续后续操作。", cause.getMessage());
            } else {
                LoggerUtil.writeErrorLog(e,LOG_PREFIX + "等待服务启动时发生错误: {}。继续后续操作。", e.getMessage());
            }
        }
    }

    /**
     * 本机 Windows 环境的 Tomcat 单服务升级：
     * 1. 释放目录占用后，备份当前服务目录到 tomcat-update-bak
     * 2. 解压下发的 tomcat 包到 install_path 上级目录下的 tomcat-update-win-时间戳 工作目录
     * 3. 将备份中的 webapps/ROOT 打包为工作目录下的 服务名.war
     * 4. 读取注册表参数 + 备份 service.bat，更新工作目录中的 service.bat 与 install_conf.ps1
     * 5. 执行 TomcatInstall.ps1 安装脚本
     */
    private void handleLocalWindowsUpgrade(String tomcatFile, String targetId, ServerInfo serverInfo, String backupTimestamp, String logPrefix, String installPath, String parentPath, String dirName) {
        // Every failure in this method throws a BaseException. The caller counts it as a failure,
        // and its finally block restores the backup if the directory was already moved.
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始执行 Windows Tomcat 升级 " + dirName);

        if (!FileUtil.exist(installPath)) {
            String errorMsg = logPrefix + "安装路径不存在: " + installPath;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }

        // Tries to release open handles on the directory before moving it. This is best effort:
        // the result and any exception are only logged.
        try {
            boolean released = WindowsHandleUtil.forceReleaseDirectory(installPath);
            LoggerUtil.writeInfoLog(logPrefix + "Handle 释放占用结果: " + released);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e,logPrefix + "调用 Handle 工具释放句柄异常: {}", e.getMessage());
        }
        // 第1步：安全移动旧服务到备份目录（搜索句柄+解锁后再移动，避免 Access Denied）
        String backupBaseDir = parentPath + File.separator + "tomcat-update-bak";
        // Uses the same tomcat-update-bak/<timestamp>/<dirName> layout as the Linux path, so the
        // restore path set by the caller matches targetDir.
        FileUtil.mkdir(backupBaseDir);
        String backupTimestampDir = backupBaseDir + File.separator + backupTimestamp;
        FileUtil.mkdir(backupTimestampDir);
        String targetDir = backupTimestampDir + File.separator + dirName;

        // If the helper rename reports failure, a plain forced move is tried next. Only when that
        // also throws does the upgrade of this service stop.
        boolean moved = WindowsHandleUtil.safeRenameDirectory(installPath, targetDir,3);
        if (!moved) {
            try {
                FileUtil.move(new File(installPath), new File(targetDir), true);
                moved = true;
            } catch (Exception e) {
                String errorMsg = logPrefix + "服务备份失败，目录仍被占用或移动异常: " + e.getMessage();
                LoggerUtil.writeErrorLog(e,errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                throw new BaseException("500", errorMsg);
            }
        }
        LoggerUtil.writeInfoLog(logPrefix + "服务备份完成: " + targetDir);

        // 第2步：检查旧版的 webapps/ROOT 是否存在
        String oldRootPath = targetDir + File.separator + "webapps" + File.separator + "ROOT";
        // ROOT from the backup is required because it becomes the service's war file below.
        if (!FileUtil.exist(oldRootPath)) {
            String errorMsg = logPrefix + "原webapps/ROOT 不存在: " + oldRootPath;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }

        // 第3步：解压windows升级包到 install_path 父路径下的临时工作目录
        String workDir = parentPath + File.separator + "tomcat-update-win-" + backupTimestamp;
        FileUtil.mkdir(workDir);
        try {
            ZipUtil.unzip(tomcatFile, workDir);
            LoggerUtil.writeInfoLog(logPrefix + "解压 windows tomcat 包完成，目录: " + workDir);
        } catch (Exception e) {
            String errorMsg = logPrefix + "解压 windows 包失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e,errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }

        // 将旧版 ROOT 打包为工作目录下的服务war
        File warFile = new File(workDir, serverInfo.getServerName() + ".war");

        // The old ROOT is packed as <serverName>.war inside the working directory, next to the
        // installer files.
        try {
            ZipUtils.packDir(new File(oldRootPath), warFile);
        } catch (Exception e) {
            String errorMsg = logPrefix + "生成 war 包失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e,errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }

        // 第4步：定位内层 apache-tomcat zip（留在workdir，后续安装脚本使用）
        File innerZip = findInnerTomcatZip(workDir);
        // The inner apache-tomcat zip stays in the working directory for the installer. This check
        // only confirms that it is there.
        if (innerZip == null) {
            String errorMsg = logPrefix + "未找到内层 apache-tomcat zip";
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }

        // 第5步：读取注册表Java配置并更新 service.bat + install_conf.ps1

        Map<String, Object> regConfig = readRegJavaConfig("weaver_" + serverInfo.getServerName());
        // Options9 is read from the service's Procrun registry entry. An absent value gives an
        // empty list, which adjustWorkdirServiceBatOptions9 treats as "leave unchanged".
        List<String> options9 = (List<String>) regConfig.getOrDefault("options9", new ArrayList<String>());
        adjustWorkdirServiceBatOptions9(workDir, options9, logPrefix, targetId);
        String installConfPath = workDir + File.separator + "install_conf.ps1";
        // install_conf.ps1 is rewritten with values taken from the registry, the backed-up
        // service.bat and the server record, all before the installer runs.
        updateInstallConf(installConfPath, serverInfo, installPath, targetDir);

        // 第6步：执行安装脚本（工作目录）
        try {
            // The command is run with workDir as its working directory, so the relative
            // TomcatInstall.ps1 refers to the file unpacked there.
            String cmd = "powershell -ExecutionPolicy Bypass -File TomcatInstall.ps1";
            LoggerUtil.writeInfoLog(logPrefix + "执行 Windows 安装脚本: " + cmd);
            CommandUtil.execSystemCommand(cmd, workDir);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 安装脚本执行完成");
        } catch (Exception e) {
            String errorMsg = logPrefix + "执行 TomcatInstall.ps1 失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e,errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
    }

    /**
     * Searches only the top level of the directory. Names must start with apache-tomcat and end
     * with .zip, ignoring case. When several files match, the first one listFiles returns is used,
     * and that order is not guaranteed. Returns null if nothing matches or the directory cannot be
     * listed.
     */
    private File findInnerTomcatZip(String workDir) {
        File dir = new File(workDir);
        File[] files = dir.listFiles((d, name) -> StrUtil.startWithIgnoreCase(name, "apache-tomcat") && StrUtil.endWithIgnoreCase(name, ".zip"));
        if (files != null && files.length > 0) {
            return files[0];
        }
        return null;
    }

    /**
     * Searches the directory recursively for a file named service.bat, ignoring case, and returns
     * the first one found. Returns null if the directory does not exist or has no such file.
     */
    private File findServiceBat(String dir) {
        File base = new File(dir);
        if (!base.exists()) return null;
        List<File> files = FileUtil.loopFiles(base, f -> f.getName().equalsIgnoreCase("service.bat"));
        if (files.isEmpty()) return null;
        return files.get(0);
    }

    /**
     * Rewrites install_conf.ps1 one line at a time. A line whose trimmed text starts with a known
     * variable name is replaced by a freshly built assignment, and every other line is kept as it
     * is. Throws if the file is missing.
     */
    private void updateInstallConf(String installConfPath, ServerInfo serverInfo, String installPath, String backupDir) {
        if (!FileUtil.exist(installConfPath)) {
            throw new BaseException("500", "install_conf.ps1 不存在: " + installConfPath);
        }
        List<String> lines = FileUtil.readUtf8Lines(installConfPath);
        List<String> newLines = new ArrayList<>();

        // The port comes from the server record first. If that is blank, the first Connector port
        // in the backed-up server.xml is used. If both are blank, the existing $INSTALL_PORT line
        // is kept.
        String serverPort = StrUtil.emptyToDefault(serverInfo.getServerport(), "");
        if (StrUtil.isBlank(serverPort)) {
            String oldServerXml = backupDir + File.separator + "conf" + File.separator + "server.xml";
            serverPort = readServerPort(oldServerXml);
        }
        // Must match the Procrun service name under which the registry values are stored.
        String serviceName = "weaver_" + serverInfo.getServerName();

        // 注册表 Java 配置
        Map<String, Object> regConfig = readRegJavaConfig(serviceName);

        // 备份 service.bat 配置
        Map<String, String> batConfig = parseServiceBat(backupDir + File.separator + "bin" + File.separator + "service.bat");

        // JVM 参数：注册表优先，其次备份的 service.bat
        List<String> options = (List<String>) regConfig.getOrDefault("options", new ArrayList<String>());
        // Registry Options override service.bat and are joined with semicolons. For example,
        // ["-Xss1m","-Dfile.encoding=UTF-8"] becomes "-Xss1m;-Dfile.encoding=UTF-8".
        String jvmArgs;
        if (options != null && !options.isEmpty()) {
            jvmArgs = String.join(";", options);
        } else {
            jvmArgs = StrUtil.emptyToDefault(batConfig.getOrDefault("jvmArgs", ""), "");
        }

        // JAVA_HOME is taken from the first non-blank source, in this order: registry JavaHome,
        // then set JAVA_HOME in the backed-up service.bat, then the machine's JDK home.
        String javaHome = (String) regConfig.getOrDefault("javaHome", "");
        if (StrUtil.isBlank(javaHome)) {
            javaHome = batConfig.getOrDefault("javaHome", "");
        }
        if (StrUtil.isBlank(javaHome) && serverInfo.getMachineInfo() != null) {
            javaHome = StrUtil.emptyToDefault(serverInfo.getMachineInfo().getJdkHome(), "");
        }
        // When every source is blank, the value is two quote characters. Quotes are removed when
        // the line is written, so the result is $JAVA_HOME="".
        if (StrUtil.isBlank(javaHome)) {
            javaHome = "\"\"";
        }

        // The whole line is replaced, so indentation and any trailing text on a matched line are
        // lost. Assignments that are not matched pass through unchanged.
        for (String line : lines) {
            String trimmed = line.trim();
            if (StrUtil.startWith(trimmed, "$INSTALL_DIR")) {
                // Backslashes are doubled inside the quoted path. For example, C:\e10\svcA is
                // written as "C:\\e10\\svcA".
                newLines.add("$INSTALL_DIR = \"" + installPath.replace("\\", "\\\\") + "\"");
            } else if (StrUtil.startWith(trimmed, "$INSTALL_PORT")) {
                if (StrUtil.isNotBlank(serverPort)) {
                    newLines.add("$INSTALL_PORT = " + serverPort);
                } else {
                    newLines.add(line);
                }
            } else if (StrUtil.startWith(trimmed, "$JAVA_HOME")) {
                // Any quotes already in javaHome are removed so the value is not quoted twice
                // inside the new quotes.
                newLines.add("$JAVA_HOME=\"" + javaHome.replace("\"", "") + "\"");
            } else if (StrUtil.startWith(trimmed, "$ServiceName")) {
                newLines.add("$ServiceName = \"" + serviceName + "\"");
            } else if (StrUtil.startWith(trimmed, "$XMX")) {
                // Heap size is taken from the first non-blank source, in this order: registry
                // JvmMx, then set JvmMx in service.bat, then the server record. If all are blank,
                // the original line is kept. $XMS below follows the same order.
                String useXmx = (String) regConfig.getOrDefault("xmx", "");
                if (StrUtil.isBlank(useXmx)) {
                    useXmx = batConfig.getOrDefault("xmx", "");
                }
                if (StrUtil.isBlank(useXmx)) {
                    useXmx = serverInfo.getXmx();
                }
                if (StrUtil.isNotBlank(useXmx)) {
                    newLines.add("$XMX=" + useXmx);
                } else {
                    newLines.add(line);
                }
            } else if (StrUtil.startWith(trimmed, "$XMS")) {
                String useXms = (String) regConfig.getOrDefault("xms", "");
                if (StrUtil.isBlank(useXms)) {
                    useXms = batConfig.getOrDefault("xms", "");
                }
                if (StrUtil.isBlank(useXms)) {
                    useXms = serverInfo.getXms();
                }
                if (StrUtil.isNotBlank(useXms)) {
                    newLines.add("$XMS=" + useXms);
                } else {
                    newLines.add(line);
                }
            } else if (StrUtil.startWith(trimmed, "$JVM_ARGS")) {
                // Written inside quotes when present. A blank value keeps the line already in the
                // package.
                if (StrUtil.isNotBlank(jvmArgs)) {
                    newLines.add("$JVM_ARGS=\"" + jvmArgs + "\"");
                } else {
                    newLines.add(line);
                }
            } else {
                newLines.add(line);
            }
        }
        // Overwrites the file in place with UTF-8 encoding.
        FileUtil.writeUtf8Lines(newLines, installConfPath);
    }

    /**
     * Collects four settings from a service.bat, matching "set name=" case-insensitively. A
     * missing file gives an empty map, and a later line replaces an earlier value for the same
     * key.
     */
    private Map<String, String> parseServiceBat(String serviceBatPath) {
        Map<String, String> map = new HashMap<>();
        if (!FileUtil.exist(serviceBatPath)) return map;
        List<String> lines = FileUtil.readUtf8Lines(serviceBatPath);
        for (String line : lines) {
            String lower = line.trim().toLowerCase();
            if (lower.startsWith("set jvmargs=")) {
                // The value is taken from the original line after the first "=". Only jvmArgs has
                // surrounding quotes removed, so "set JvmMx=4096" gives xmx "4096".
                String val = line.substring(line.indexOf('=') + 1).trim();
                val = StrUtil.removePrefix(val, "\"");
                val = StrUtil.removeSuffix(val, "\"");
                map.put("jvmArgs", val);
            } else if (lower.startsWith("set jvmms=")) {
                String val = line.substring(line.indexOf('=') + 1).trim();
                map.put("xms", val);
            } else if (lower.startsWith("set jvmmx=")) {
                String val = line.substring(line.indexOf('=') + 1).trim();
                map.put("xmx", val);
            } else if (lower.startsWith("set java_home=")) {
                String val = line.substring(line.indexOf('=') + 1).trim();
                map.put("javaHome", val);
            }
        }
        return map;
    }

    /**
     * Reads the service's Java parameters from the 32-bit registry view of Procrun. Values that
     * are null or blank are left out of the map, so callers fall back with getOrDefault. Any
     * failure is logged and whatever was read so far is returned.
     */
    private Map<String, Object> readRegJavaConfig(String serviceName) {
        Map<String, Object> map = new HashMap<>();
        try {
            String regeditPath = "HKLM\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\" + serviceName + "\\Parameters\\Java";
            List<String> options = WinRegUtil.queryVLine(regeditPath, "Options");
            List<String> options9 = WinRegUtil.queryVLine(regeditPath, "Options9");
            // Options and Options9 are multi-line registry values, stored here as lists. The other
            // three values are single strings.
            if (options != null) {
                map.put("options", options);
            }
            if (options9 != null) {
                map.put("options9", options9);
            }
            String javaHome = WinRegUtil.queryV(regeditPath, "JavaHome");
            if (StrUtil.isNotBlank(javaHome)) {
                map.put("javaHome", javaHome);
            }
            String jvmMs = WinRegUtil.queryV(regeditPath, "JvmMs");
            if (StrUtil.isNotBlank(jvmMs)) {
                map.put("xms", jvmMs);
            }
            String jvmMx = WinRegUtil.queryV(regeditPath, "JvmMx");
            if (StrUtil.isNotBlank(jvmMx)) {
                map.put("xmx", jvmMx);
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "读取注册表 Java 配置失败: " + e.getMessage());
        }
        return map;
    }

    /**
     * Returns the port of the first Connector in the file that has one. A missing file or a parse
     * failure returns "". For example, an HTTP connector on 8080 listed before an AJP connector
     * gives "8080".
     */
    private String readServerPort(String serverXmlPath) {
        if (!FileUtil.exist(serverXmlPath)) return "";
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Doctype declarations are disallowed and external entities are turned off, so parsing
            // reads only the file itself.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new File(serverXmlPath));
            NodeList connectors = document.getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++) {
                Element connector = (Element) connectors.item(i);
                if (connector.hasAttribute("port")) {
                    return connector.getAttribute("port");
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "解析 server.xml 端口失败: " + e.getMessage());
        }
        return "";
    }

    /**
     * Extracts the tar package into a temporary directory beside it, named with a millisecond
     * timestamp, and requires tomcat/lib to exist as a directory. The temporary directory is
     * deleted in every case. Any failure becomes a BaseException.
     */
    private void validateTomcatPackageStructure(String tomcatFile, String targetId) {
        String parentDir = FileUtil.getParent(tomcatFile, 1);
        String tempDirName = "tomcat-update-" + DateUtil.format(new Date(), "yyyyMMddHHmmssSSS");
        String tempDirPath = parentDir + File.separator + tempDirName;
        File tempDir = new File(tempDirPath);

        try {
            FileUtil.mkdir(tempDir);
            String cmd = String.format("tar -zxf %s -C %s", tomcatFile, tempDirPath);
            LoggerUtil.writeInfoLog(LOG_PREFIX + "校验升级包结构，解压命令: " + cmd);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在校验Tomcat升级包结构");
            CommandUtil.execSystemCommand(cmd);

            File tomcatRoot = new File(tempDirPath, "tomcat");
            File libDir = new File(tomcatRoot, "lib");
            // Only tomcat/lib is checked. The rest of the package is assumed to have the layout
            // the later rename and copy steps need.
            if (!tomcatRoot.exists() || !tomcatRoot.isDirectory() || !libDir.exists() || !libDir.isDirectory()) {
                String errorMsg = "Tomcat升级包结构不正确，缺少 tomcat/lib 目录";
                LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                throw new BaseException("500", errorMsg);
            }

            LoggerUtil.writeInfoLog(LOG_PREFIX + "Tomcat升级包结构校验通过");
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "Tomcat升级包结构校验通过");
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            String errorMsg = "Tomcat升级包结构校验失败: " + e.getMessage();
            LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg, e);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        } finally {
            FileUtil.del(tempDir);
        }
    }

    /**
     * Same approach as the tar check, but for the zip. The unzipped top level must contain an
     * apache-tomcat*.zip, install_conf.ps1 and TomcatInstall.ps1.
     */
    private void validateWindowsTomcatPackageStructure(String tomcatFile, String targetId) {
        String parentDir = FileUtil.getParent(tomcatFile, 1);
        String tempDirName = "tomcat-update-win-" + DateUtil.format(new Date(), "yyyyMMddHHmmssSSS");
        String tempDirPath = parentDir + File.separator + tempDirName;
        File tempDir = new File(tempDirPath);
        try {
            FileUtil.mkdir(tempDir);
            LoggerUtil.writeInfoLog(LOG_PREFIX + "校验Windows升级包结构，解压目录: " + tempDirPath);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在校验Tomcat升级包结构");
            ZipUtil.unzip(tomcatFile, tempDirPath);
            File innerZip = findInnerTomcatZip(tempDirPath);
            File installConf = new File(tempDirPath, "install_conf.ps1");
            File installScript = new File(tempDirPath, "TomcatInstall.ps1");
            if (innerZip == null || !installConf.exists() || !installScript.exists()) {
                String errorMsg = "Windows Tomcat升级包结构不正确，缺少 apache-tomcat-*.zip 或脚本文件";
                LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                throw new BaseException("500", errorMsg);
            }
            LoggerUtil.writeInfoLog(LOG_PREFIX + "Windows Tomcat升级包结构校验通过");
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "Tomcat升级包结构校验通过");
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            String errorMsg = "Windows Tomcat升级包结构校验失败: " + e.getMessage();
            LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg, e);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        } finally {
            FileUtil.del(tempDir);
        }
    }

    /**
     * Copies custom Options9 values from the registry into the packaged service.bat. Nothing
     * changes when the list is empty or equals the defaults, or when no service.bat is found, and
     * write errors are only logged.
     */
    private void adjustWorkdirServiceBatOptions9(String workDir, List<String> options9, String logPrefix, String targetId) {
        if (options9 == null || options9.isEmpty() || isDefaultOptions9(options9)) {
            return;
        }
        File serviceBat = findServiceBat(workDir);
        if (serviceBat == null) {
            LoggerUtil.writeInfoLog(logPrefix + "工作目录未找到 service.bat，跳过 Options9 替换");
            return;
        }
        try {
            List<String> lines = FileUtil.readUtf8Lines(serviceBat);
            List<String> newLines = new ArrayList<>();
            // The options are joined with "#". For example, ["-a","-b"] produces --JvmOptions9
            // "-a#-b".
            String join = String.join("#", options9);
            for (String line : lines) {
                // Everything from --JvmOptions9 to the end of the line is replaced. The text
                // before it is kept, and a trailing caret is added back so the batch command
                // continues on the next line.
                if (line.contains("--JvmOptions9")) {
                    String prefix = line.substring(0, line.indexOf("--JvmOptions9"));
                    String suffix = line.trim().endsWith("^") ? " ^" : "";
                    newLines.add(prefix + "--JvmOptions9 \"" + join + "\"" + suffix);
                } else {
                    newLines.add(line);
                }
            }
            FileUtil.writeUtf8Lines(newLines, serviceBat);
            LoggerUtil.writeInfoLog(logPrefix + "已更新工作目录 service.bat 中的 JvmOptions9");
            if (targetId != null) {
                SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "已应用自定义 Options9 参数");
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "更新 service.bat Options9 失败: " + e.getMessage());
        }
    }

    /**
     * Drops blank entries and trims the rest, then compares with DEFAULT_OPTIONS9 without regard
     * to order. The five defaults in any order, plus a blank entry, still count as default.
     */
    private boolean isDefaultOptions9(List<String> opts9) {
        List<String> cleaned = new ArrayList<>();
        for (String s : opts9) {
            if (StrUtil.isNotBlank(s)) {
                cleaned.add(s.trim());
            }
        }
        // The size is checked on the trimmed list before duplicates are collapsed. Five entries
        // that repeat one default and leave another out pass this check but fail the set
        // comparison.
        if (cleaned.size() != DEFAULT_OPTIONS9.size()) {
            return false;
        }
        Set<String> set = new HashSet<>(cleaned);
        return set.equals(new HashSet<>(DEFAULT_OPTIONS9));
    }
}
