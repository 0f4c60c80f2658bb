/*
 * Upgrades the JDK under all E10 Java services on the master machine and on remote machines,
 * registered as the "jdk" middleware upgrader. upgradeMiddleware checks the update-jdk switch, the
 * package name and the package's presence in the temp directory. It then stops every service in
 * parallel, upgrades each distinct machine IP once, and starts every service again. On Linux the
 * package is unpacked into a new directory beside the current JDK, and each instance's catalina.sh
 * is rewritten to point at it. On Windows the old JDK is moved to a backup folder, the archive is
 * expanded into its parent, and each service's registry options are updated. The master works on
 * local files and commands, other machines are driven through RemoteFileUtil and HTTP command
 * calls, and failures on one machine are counted and reported over WebSocket instead of thrown.
 */
package weaver.monitor.rule.common.ui.services.aroundService.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.profesorfalken.jpowershell.PowerShell;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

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
import weaver.monitor.rule.common.ui.services.JdkVersionQueryService;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.JvmParameterUpdater;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.WindowsJvmParameterUpdater;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Per-run values (package path, backup tag, WebSocket target, log prefix) travel through method
 * parameters. The fields hold only the shared managers, the worker pool and the two line patterns,
 * so one instance can serve repeated runs.
 */
public class JdkUpgrader implements MiddlewareUpgrader {

    /**
     * Used only through isMasterMonitor, whose answer decides for every step whether files and
     * commands are handled locally or on a remote machine.
     */
    MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
    /**
     * Obtained for the UPGRADE action. It supplies the E10 Java service list both for the whole
     * run and for the per-IP grouping in getServerInfosOnSameMachine.
     */
    ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);

    private static final String LOG_PREFIX = "JdkUpgrader: ";

    /**
     * 线程池用于并行操作服务启动/停止
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(5);
    /**
     * Matched against a trimmed line and needs the whole line to match. "export
     * JAVA_HOME=/opt/jdk" and "JAVA_HOME = $X" match, but "JAVA_HOME_OLD=x" does not, because only
     * whitespace may sit between the name and "=".
     */
    private static final Pattern JAVA_HOME_PATTERN = Pattern.compile("^\\s*(export\\s+)?JAVA_HOME\\s*=.*");
    /**
     * Same shape for JRE_HOME. Both patterns are tried only after comment and blank lines have
     * been passed through unchanged in updateJavaHomeInCatalinaContent.
     */
    private static final Pattern JRE_HOME_PATTERN = Pattern.compile("^\\s*(export\\s+)?JRE_HOME\\s*=.*");

    /**
     * Progress messages are best-effort. A blank target id or blank message is dropped silently,
     * so the upgrade runs the same with no WebSocket client attached.
     */
    private void sendWs(String targetId, String message) {
        if (StrUtil.isBlank(targetId) || StrUtil.isBlank(message)) {
            return;
        }
        SendWsProcessor.getInstance().sendWebsocket(targetId, message);
    }

    @Override
    public void checkEnvironment() {
        LoggerUtil.writeInfoLog("开始执行JDK升级环境检查");
        
        // 首先判断是否允许更新JDK
        String updateJsk = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "update-jdk"), "0");
        // A missing or empty setting becomes "0", and only the exact string "1" lets the check
        // pass. Values such as "true" or " 1" are refused.
        if (!"1".equals(updateJsk)) {
            throw new BaseException("500", "未开启jdk升级，不允许升级");
        }
        
        LoggerUtil.writeInfoLog("JDK升级环境检查完成");
    }

    /**
     * Returns the first path name under the root, prefixed with the path's root, or with "/" when
     * it has none. Example: "/opt/weaver/jdk" gives "/opt", and a path with no names gives "/".
     */
    public static String getRootDirectory(String fullPath) {
        Path path = Paths.get(fullPath);
        // Windows paths follow the same rule, for example "D:\weaver\jdk" has root "D:\" and first
        // name "weaver", giving "D:\weaver", which backupOriginalJdk uses as the base of its
        // backup folder.
        if (path.getNameCount() > 0) {
            Path root = path.getRoot();
            // A relative path has no root, so "jdk/bin" gives "/" + "jdk" = "/jdk".
            return (root != null ? root.toString() : "/") + path.getName(0).toString();
        }
        return "/";
    }

    @Override
    public void upgradeMiddleware(String fileName, String targetId) {
        // jar包模式暂不支持JDK升级
        if (PlatformConfigHelper.withJar) {
            // Jar-mode deployments are refused before any setting is read or any file or service
            // is touched.
            throw new BaseException("500", "Jar模式暂不支持JDK升级");
        }

        // 判断是否允许更新JDK
        String updateJDK = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "update-jdk"), "0");
        // Repeats the checkEnvironment gate, so a direct call to this method still honours the
        // update-jdk switch.
        if (!"1".equals(updateJDK)) {
            throw new BaseException("500", "未开启JDK升级，不允许升级");
        }

        LoggerUtil.writeInfoLog("开始执行JDK升级，升级包: " + fileName);

        // The name is later joined onto the local temp directory and onto the remote JDK parent
        // directory. Names such as "../x.zip", "a\b.zip" or "C:x.zip" are therefore refused before
        // any path is built.
        if (!isPlainFileName(fileName)) {
            String errorMsg = "升级包文件名不合法: " + fileName;
            LoggerUtil.writeInfoLog(errorMsg);
            // Every message sent to the client gets a "[yyyy-MM-dd HH:mm:ss] " timestamp prefix so
            // progress lines can be read in order.
            sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }

        // 检查升级包文件是否存在
        String jdkFile = ConfigPath.TEMP_DIR_PATH + "jdk-update" + File.separator + fileName;
        // The package must already sit in TEMP_DIR_PATH + "jdk-update" + separator. Nothing is
        // uploaded to the master here, and a missing file stops the run before any service is
        // stopped.
        if (!FileUtil.exist(jdkFile)) {
            String errorMsg = "升级包文件不存在: " + jdkFile;
            LoggerUtil.writeInfoLog(errorMsg);
            sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        LoggerUtil.writeInfoLog("升级包文件存在，路径: " + jdkFile);

        // 获取所有Java服务信息
        sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在获取所有E10服务信息");
        // The full list is kept for stopping and starting every service. The copy below keeps one
        // entry per machine IP, keeps the first entry seen for each IP, and comes out in no set
        // order, so each machine's JDK is upgraded once. Entries without machine info or IP are
        // left out of the upgrade but are still passed to stop and start.
        List<ServerInfo> allE10JavaServerInfos = serverInfoManager.getAllE10JavaServerInfos();

        // 根据machineInfo中的ip去重，然后再进行后续逻辑
        List<ServerInfo> uniqueServerInfos = new ArrayList<>(
                allE10JavaServerInfos.stream()
                        .filter(Objects::nonNull)
                        .filter(serverInfo -> Optional.ofNullable(serverInfo.getMachineInfo())
                                .map(MachineInfo::getIp).isPresent())
                        .collect(Collectors.toMap(
                                serverInfo -> serverInfo.getMachineInfo().getIp(),
                                serverInfo -> serverInfo,
                                // 保留第一个遇到的实例
                                (existing, replacement) -> existing
                        ))
                        .values()
        );

        LoggerUtil.writeInfoLog("获取到 " + uniqueServerInfos.size() + " 个唯一服务器需要升级JDK");

        // 统一停止所有服务器上的服务
        LoggerUtil.writeInfoLog("准备停止所有E10服务");
        sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始停止全部 E10 服务");
        // Services are stopped before any JDK is touched. stopServices returns once all stop tasks
        // finish or ten minutes pass, and a timeout is only logged.
        stopServices(allE10JavaServerInfos);

        // 统一处理所有服务器的JDK升级
        LoggerUtil.writeInfoLog("开始逐个处理JDK升级");
        // One timestamp is shared by all machines in this run, so every catalina.sh backup made in
        // the run ends with the same ".bak_yyyyMMddHHmmss" suffix.
        String backupTag = DateUtil.format(new Date(), "yyyyMMddHHmmss");
        int successCount = 0;
        int failedCount = 0;
        List<String> failedServers = new ArrayList<>();

        // Machines are handled one after another. A false result or an exception marks only that
        // IP as failed, and the loop moves on to the next machine.
        for (ServerInfo serverInfo : uniqueServerInfos) {
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            String ip = machineInfo.getIp();
            String logPrefix = "服务器[" + ip + "]: ";

            LoggerUtil.writeInfoLog(logPrefix + "开始处理JDK升级");
            sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始处理服务器 " + ip + " 的JDK升级");

            try {
                // 根据操作系统类型选择不同的处理逻辑
                boolean isWindows = SystemUtil.getOsInfo().isWindows();
                // The branch follows the operating system of the process running this code, read
                // through SystemUtil, so every machine in one run takes the same branch.
                boolean upgradeResult;
                if (isWindows) {
                    // Windows系统逻辑
                    upgradeResult = upgradeJdkForWindowsServer(serverInfo, jdkFile, fileName, targetId, logPrefix);
                } else {
                    // Linux系统逻辑
                    upgradeResult = upgradeJdkForLinuxServer(serverInfo, jdkFile, fileName, targetId, logPrefix, backupTag);
                }

                if (upgradeResult) {
                    LoggerUtil.writeInfoLog(logPrefix + "JDK升级成功");
                    successCount++;
                } else {
                    LoggerUtil.writeInfoLog(logPrefix + "JDK升级失败");
                    failedCount++;
                    failedServers.add(ip);
                }

            } catch (Exception e) {
                // Both helpers already catch their own errors and return false. This catch covers
                // anything that still escapes, and it is counted exactly like a false result.
                String errorMsg = logPrefix + "JDK升级过程发生异常: " + e.getMessage();
                LoggerUtil.writeErrorLog(e, errorMsg);
                sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                failedCount++;
                failedServers.add(ip);
            }
            sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "处理服务器完毕 " + ip);
        }

        // 输出升级结果统计
        String summaryMsg = String.format("JDK升级完成，总共: %d，成功: %d，失败: %d",
                uniqueServerInfos.size(), successCount, failedCount);
        // The total counts unique machines, not services. Three machines running eight services
        // with one failed machine reports total 3, success 2, failed 1.
        LoggerUtil.writeInfoLog(summaryMsg);
        sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + summaryMsg);

        if (failedCount > 0) {
            String failedMsg = "升级失败的服务器: " + String.join(", ", failedServers);
            LoggerUtil.writeInfoLog(failedMsg);
            sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + failedMsg);
        }

        // 统一启动所有服务器上的服务
        LoggerUtil.writeInfoLog("开始启动所有E10服务");
        sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "处理完毕，开始启动全部 E10 服务");
        // Start is attempted for every service even when some or all upgrades failed. Services on
        // a failed machine come back on whatever JDK their configuration then points to.
        startServices(allE10JavaServerInfos);
        
        sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "等待服务启动完成");

        LoggerUtil.writeInfoLog("JDK升级流程完成");
        sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "JDK升级流程完成");
    }

    /**
     * Linux系统JDK升级方法
     * 处理完整的Linux JDK升级流程，包括备份、解压、配置更新和文件清理
     * 
     * @param serverInfo 服务器信息
     * @param jdkFile 本地JDK文件路径
     * @param fileName 升级包文件名
     * @param targetId WebSocket目标ID
     * @param logPrefix 日志前缀
     * @return 升级是否成功
     */
    public boolean upgradeJdkForLinuxServer(ServerInfo serverInfo,
                                            String jdkFile,
                                            String fileName,
                                            String targetId,
                                            String logPrefix,
                                            String backupTag) {
        // The finally block reads upgradeSuccess and needCleanup. A copied package is deleted
        // there only if the run fails after the copy was made, while a successful run deletes it
        // in the main path.
        boolean upgradeSuccess = false;
        boolean needCleanup = false;
        String targetJdkFile = null;
        String machineId = null;
        try {
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            String ip = machineInfo.getIp();
            machineId = machineInfo.getId();
            // The master handles every step locally. Any other machine is reached by its machine
            // id for most file calls and by its IP for commands, uploads and existence checks.
            boolean isMaster = machineInfoManager.isMasterMonitor(machineId);

            // 获取同一台机器上的所有Java服务实例
            List<ServerInfo> serverInfosOnSameMachine = getServerInfosOnSameMachine(ip);
            // All services sharing this IP are gathered again, because the machine was picked once
            // but each of its instances has its own catalina.sh that must point at the new JDK.
            if (serverInfosOnSameMachine.isEmpty()) {
                LoggerUtil.writeInfoLog(logPrefix + "未找到服务器上的Java服务实例");
                return false;
            }

            // 提取现有JDK路径
            Optional<String> jdkPathOpt = JdkVersionQueryService.getInstance()
                    .resolveJdkPath(serverInfosOnSameMachine);
            // Without a current JDK path there is neither a parent directory for the new JDK nor a
            // fallback jar tool, so the machine ends with no file changed.
            if (!jdkPathOpt.isPresent()) {
                LoggerUtil.writeInfoLog(logPrefix + "无法从catalina.sh中提取JDK路径");
                return false;
            }
            String jdkPath = jdkPathOpt.get();
            LoggerUtil.writeInfoLog(logPrefix + "提取到JDK路径: " + jdkPath);

            // Gives the package path as seen on the machine being upgraded. For the master this is
            // the local temp file. For a remote machine with jdkPath "/opt/weaver/jdk" and
            // fileName "jdk17.tar.gz" it is "/opt/weaver/jdk17.tar.gz".
            targetJdkFile = transferJdkPackage(jdkPath, jdkFile, fileName, isMaster, machineId, ip, targetId, logPrefix);
            if (targetJdkFile == null) {
                return false;
            }
            // True only for a remote machine whose copy differs from the local path, so the
            // master's own package in the temp directory is never deleted by this method.
            needCleanup = !isMaster && !StrUtil.equals(targetJdkFile, jdkFile);

            // 解压升级包到同级目录，并返回新的JDK路径
            String newJdkPath = extractJdkPackageToSibling(jdkPath, targetJdkFile, isMaster, machineId, ip, targetId, logPrefix);
            // Extraction leaves the current JDK directory untouched and yields a new sibling
            // directory. A blank result means no catalina.sh has been changed yet.
            if (StrUtil.isBlank(newJdkPath)) {
                return false;
            }
            LoggerUtil.writeInfoLog(logPrefix + "新JDK路径: " + newJdkPath);

            LoggerUtil.writeInfoLog(logPrefix + "开始更新JAVA_HOME/JRE_HOME与JVM参数");
            sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在更新JAVA_HOME/JVM参数 " + ip);
            // Returns false if any instance could not be updated. Instances handled earlier in
            // that loop keep their rewritten file and the new JDK directory stays on disk, with
            // each changed catalina.sh having its ".bak_" copy beside it.
            boolean updated = updateLinuxServerConfigs(
                    serverInfosOnSameMachine,
                    machineId,
                    ip,
                    isMaster,
                    newJdkPath,
                    logPrefix,
                    backupTag);

            if (!updated) {
                return false;
            }

            // 清理临时文件：如果是远程服务器且文件不同，删除远程临时文件
            if (!isMaster && !targetJdkFile.equals(jdkFile)) {
                // The copy is deleted here on success. upgradeSuccess is set only afterwards, so
                // if this delete throws, the finally block tries the delete once more.
                RemoteFileUtil.deleteFileForMachineId(targetJdkFile, machineId);
            }
            LoggerUtil.writeInfoLog(logPrefix + "Linux JDK升级完成");
            upgradeSuccess = true;
            return true;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "Linux JDK升级过程发生异常: " + e.getMessage());
            return false;
        } finally {
            // Cleanup needs a copy that was made (needCleanup), a failed run, and non-blank values
            // for both path and machine. Errors during cleanup are logged and never replace the
            // method's result.
            if (needCleanup && !upgradeSuccess && StrUtil.isNotBlank(targetJdkFile) && StrUtil.isNotBlank(machineId)) {
                try {
                    RemoteFileUtil.deleteFileForMachineId(targetJdkFile, machineId);
                    LoggerUtil.writeInfoLog(logPrefix + "失败回滚清理JDK升级包: " + targetJdkFile);
                } catch (Exception cleanupEx) {
                    LoggerUtil.writeInfoLog(logPrefix + "失败回滚清理JDK升级包异常: " + cleanupEx.getMessage());
                }
            }
        }
    }

    /**
     * Windows系统JDK升级方法
     * 处理完整的Windows JDK升级流程，包括注册表查询、备份、解压和JVM参数更新
     * 
     * @param serverInfo 服务器信息
     * @param jdkFile 本地JDK文件路径
     * @param fileName 升级包文件名
     * @param targetId WebSocket目标ID
     * @param logPrefix 日志前缀
     * @return 升级是否成功
     */
    private boolean upgradeJdkForWindowsServer(ServerInfo serverInfo, String jdkFile, String fileName, String targetId, String logPrefix) {
        // Unlike the Linux path, the JDK location comes from the registry entry of the first
        // service on the machine, and the old directory is moved away instead of left beside the
        // new one.
        try {
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            String ip = machineInfo.getIp();
            String machineId = machineInfo.getId();
            boolean isMaster = machineInfoManager.isMasterMonitor(machineId);

            // 获取同一台机器上的所有Java服务实例
            List<ServerInfo> serverInfosOnSameMachine = getServerInfosOnSameMachine(ip);
            if (serverInfosOnSameMachine.isEmpty()) {
                LoggerUtil.writeInfoLog(logPrefix + "未找到服务器上的Java服务实例");
                return false;
            }

            // 从Windows注册表查询JDK路径
            String jdkPath = extractJdkPathFromWindowsRegistry(serverInfosOnSameMachine.get(0), isMaster, machineId, ip, logPrefix);
            // A null path stops this machine before the package is transferred or any directory is
            // moved.
            if (jdkPath == null) {
                return false;
            }

            // Windows order matters. The backup moves the JDK directory away, and the archive is
            // then expanded into the parent with overwrite. So the package must recreate the
            // directory at jdkPath for the services to find a JDK again. If the expansion fails,
            // the original JDK is moved back from the backup folder.
            LoggerUtil.writeInfoLog(logPrefix + "从注册表提取到JDK路径: " + jdkPath);

            // 传输JDK包
            String targetJdkFile = transferJdkPackage(jdkPath, jdkFile, fileName, isMaster, machineId, ip, targetId, logPrefix);
            if (targetJdkFile == null) {
                return false;
            }

            // 备份现有JDK
            String backupPath = backupOriginalJdk(jdkPath, isMaster, machineId, ip, targetId, logPrefix);
            // Transfer runs before the backup, so a failed upload returns with the JDK still in
            // place. A failed backup also returns before any expansion.
            if (backupPath == null) {
                return false;
            }

            // Windows解压包到指定目录（会覆盖原JDK文件）
            if (!extractJdkPackageForWindows(jdkPath, targetJdkFile, isMaster, machineId, ip, targetId, logPrefix)) {
                // Whatever the failed expansion left at jdkPath is deleted, and the backup is
                // moved back under the original name.
                restoreOriginalJdk(jdkPath, backupPath, isMaster, machineId, ip, logPrefix);
                return false;
            }
            LoggerUtil.writeInfoLog(logPrefix + "开始更新Windows注册表JVM参数");
            sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在更新注册表JVM参数 " + ip);
            // Errors inside the registry update are logged and swallowed by the called method, so
            // they do not make this machine count as failed.
            updateJvmParametersForWindowsServer(serverInfosOnSameMachine, machineId, ip, isMaster, logPrefix);

            // 清理临时文件：如果是远程服务器且文件不同，删除远程临时文件
            if (!isMaster && !targetJdkFile.equals(jdkFile)) {
                // Only the remote copy is removed. The master's temp package stays where
                // upgradeMiddleware found it.
                RemoteFileUtil.deleteFileForMachineId(targetJdkFile, machineId);
            }

            LoggerUtil.writeInfoLog(logPrefix + "Windows JDK升级完成");
            return true;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "Windows JDK升级过程发生异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * 获取同一台机器上的所有Java服务实例
     * 
     * @param ip 服务器IP地址
     * @return 同IP的Java服务实例列表
     */
    private List<ServerInfo> getServerInfosOnSameMachine(String ip) {
        // Queries the manager afresh on each call and compares IP strings exactly. The same host
        // listed under two different address strings forms two groups.
        return serverInfoManager.getAllE10JavaServerInfos()
                .stream()
                .filter(server -> server != null && server.getMachineInfo() != null
                        && ip.equals(server.getMachineInfo().getIp()))
                .collect(Collectors.toList());
    }

    /**
     * 从Windows注册表提取JDK路径
     * 查询第一个服务实例的JDK路径
     */
    private String extractJdkPathFromWindowsRegistry(ServerInfo serverInfo, boolean isMaster, String machineId, String ip, String logPrefix) {
        try {
            // 通过PowerShell查询注册表获取JDK路径
            String serverName = serverInfo.getServerName();
            String jdkPathCommand = WindowsJvmParameterUpdater.getJdkPathCommand(serverName, isMaster, ip);
            String jdkPath;
            // The command text comes from WindowsJvmParameterUpdater for the first service's name.
            // Local output is trimmed as a whole, while remote output is reduced to its first
            // non-blank line, trimmed.
            if (isMaster) {
                // 本地执行PowerShell命令
                String result = PowerShell.executeSingleCommand(jdkPathCommand).getCommandOutput();
                jdkPath = result != null ? result.trim() : null;
            } else {
                // 远程执行PowerShell命令
                String output = executeRemoteCommandForOutput("powershell.exe -Command \"" + jdkPathCommand + "\"", ip, logPrefix);
                jdkPath = firstNonEmptyLine(output);
            }

            // A blank answer and any exception both give null, which the caller treats as a
            // failure before anything is changed.
            if (StrUtil.isBlank(jdkPath)) {
                LoggerUtil.writeInfoLog(logPrefix + "无法从注册表中获取JDK路径");
                return null;
            }
            return jdkPath;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "从注册表提取JDK路径时发生异常: " + e.getMessage());
            return null;
        }
    }

    /**
     * 备份原有JDK
     * 重命名原有JDK目录作为备份，返回备份目录，失败时返回null
     */
    private String backupOriginalJdk(String jdkPath, boolean isMaster, String machineId, String ip, String targetId, String logPrefix) {
        try {
            // The name has minute precision. With jdkPath "D:\weaver\jdk" the JDK moves to
            // "D:\weaver\jdk-update-bak\jdk-" plus the yyyyMMddHHmm stamp, so two backups on the
            // same root within one minute get the same target.
            String bakName = "jdk-" + DateUtil.format(new Date(), "yyyyMMddHHmm");
            LoggerUtil.writeInfoLog(logPrefix + "正在备份JDK到 " + bakName);
            sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在备份JDK " + ip);

            // 创建备份目录
            String rootDirectory = getRootDirectory(jdkPath);
            String backupDir = rootDirectory + File.separator + "jdk-update-bak";
            String targetBackupDir = backupDir + File.separator + bakName;

            if (isMaster) {
                // 本地备份
                FileUtil.mkdir(backupDir);
                // The JDK directory itself is moved to the backup path, so jdkPath no longer
                // exists until the archive recreates it. A failing local move surfaces as an
                // exception, caught below.
                FileUtil.move(new File(jdkPath), new File(targetBackupDir), true);
            } else {
                // 远程备份
                RemoteFileUtil.createDir(machineId, backupDir);
                // The remote branch checks the move result, and false stops the upgrade while the
                // JDK still sits at its original path.
                boolean moved = RemoteFileUtil.moveFile(jdkPath, targetBackupDir, machineId);
                if (!moved) {
                    LoggerUtil.writeInfoLog(logPrefix + "备份JDK失败");
                    return null;
                }
            }

            LoggerUtil.writeInfoLog(logPrefix + "JDK备份完成: " + targetBackupDir);
            return targetBackupDir;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "备份JDK时发生异常: " + e.getMessage());
            return null;
        }
    }

    /**
     * Errors are only logged, because the caller already returns false after calling this. A
     * failed restore can leave jdkPath empty with the JDK still in the backup folder.
     */
    private void restoreOriginalJdk(String jdkPath, String backupPath, boolean isMaster, String machineId, String ip, String logPrefix) {
        try {
            // A partly expanded directory at jdkPath would block the move back, so it is deleted
            // first, using the same local or remote route as the rest of the method.
            if (pathExists(jdkPath, isMaster, machineId, ip)) {
                if (isMaster) {
                    FileUtil.del(jdkPath);
                } else {
                    RemoteFileUtil.deleteFileForMachineId(jdkPath, machineId);
                }
            }
            if (isMaster) {
                FileUtil.move(new File(backupPath), new File(jdkPath), true);
            } else {
                RemoteFileUtil.moveFile(backupPath, jdkPath, machineId);
            }
            LoggerUtil.writeInfoLog(logPrefix + "已还原原JDK: " + jdkPath);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "还原原JDK失败: " + e.getMessage());
        }
    }

    /**
     * 传输JDK升级包到目标服务器
     * 将本地JDK包传输到远程服务器指定目录
     */
    private String transferJdkPackage(String jdkPath,
                                      String jdkFile,
                                      String fileName,
                                      boolean isMaster,
                                      String machineId,
                                      String ip,
                                      String targetId,
                                      String logPrefix) {
        try {
            // The package goes beside the current JDK, for example "/opt/weaver/jdk" gives the
            // parent "/opt/weaver".
            String parentPath = new java.io.File(jdkPath).getParent();
            String targetJdkFile = parentPath + File.separator + fileName;

            // Only remote machines receive an upload. The parent directory is created first, and
            // the returned path is built from fileName instead of being read back from the upload
            // response.
            if (!isMaster) {
                LoggerUtil.writeInfoLog(logPrefix + "开始传输JDK升级包到远程服务器");
                sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在传输JDK升级包 " + ip);

                // 远程环境：创建目标目录
                RemoteFileUtil.createDir(machineId, parentPath);

                //远程环境：传输JDK包文件
                if (!uploadFileToRemote(ip, parentPath, jdkFile, logPrefix)) {
                    LoggerUtil.writeInfoLog(logPrefix + "传输JDK升级包失败");
                    return null;
                }

                LoggerUtil.writeInfoLog(logPrefix + "JDK升级包传输完成");
            } else {
                // On the master the package is used straight from the temp directory, with no
                // copy, so the later cleanup checks find it equal to jdkFile and skip it.
                targetJdkFile = jdkFile;
            }

            return targetJdkFile;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "传输JDK升级包时发生异常: " + e.getMessage());
            return null;
        }
    }

    private boolean uploadFileToRemote(String ip, String targetDir, String sourceFile, String logPrefix) {
        try {
            List<String> files = new ArrayList<>();
            files.add(sourceFile);

            // A single-file upload of sourceFile into targetDir on the machine at ip.
            String resp = HttpClient.postUpdateSecurity(ip, false, targetDir, files);
            if (StrUtil.isBlank(resp)) {
                LoggerUtil.writeInfoLog(logPrefix + "文件上传响应为空");
                return false;
            }

            JSONObject obj = JSON.parseObject(resp);
            Integer status = obj.getInteger("status");
            // Success needs a JSON "status" of exactly 1. A blank response, any other status, and
            // a parse error all give false, with the raw response or error written to the info
            // log.
            if (status != null && status == 1) {
                return true;
            }

            LoggerUtil.writeInfoLog(logPrefix + "文件上传失败，响应: " + resp);
            return false;
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "文件上传异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * 解压JDK升级包到同级目录
     * 解压到临时目录后移动为新JDK目录
     */
    private String extractJdkPackageToSibling(String jdkPath,
                                              String targetJdkFile,
                                              boolean isMaster,
                                              String machineId,
                                              String ip,
                                              String targetId,
                                              String logPrefix) {
        try {
            LoggerUtil.writeInfoLog(logPrefix + "开始解压JDK升级包");
            sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在解压 JDK " + ip);

            String parentPath = new java.io.File(jdkPath).getParent();
            // The stamp runs to milliseconds, so each call gets its own "jdk-update-tmp-"
            // directory beside the current JDK and nothing already in the parent is overwritten
            // during extraction.
            String tmpDirName = "jdk-update-tmp-" + DateUtil.format(new Date(), "yyyyMMddHHmmssSSS");
            String tmpDir = parentPath + File.separator + tmpDirName;

            if (isMaster) {
                FileUtil.mkdir(tmpDir);
            } else {
                RemoteFileUtil.createDir(machineId, tmpDir);
            }

            boolean extracted = false;
            // A ".zip" package is tried with unzip and then with the current JDK's jar tool. Any
            // other package is treated as a gzip tar.
            if (isZipPackage(targetJdkFile)) {
                // "-o" overwrites without asking, and both paths are single-quoted by
                // wrapShellPath so spaces or quotes in them stay one shell word.
                String unzipCmd = String.format("unzip -o %s -d %s",
                        wrapShellPath(targetJdkFile),
                        wrapShellPath(tmpDir));
                LoggerUtil.writeInfoLog(logPrefix + "执行解压命令: " + unzipCmd);
                extracted = executeRemoteOrLocalCommandSafe(isMaster, ip, unzipCmd, logPrefix);

                if (!extracted) {
                    // "jar xf" writes into the working directory, hence the cd into tmpDir first.
                    // "&&" stops the extraction if the cd fails. The jar tool is taken from the
                    // JDK that is still in place.
                    String jarCmd = String.format("cd %s && %s xf %s",
                            wrapShellPath(tmpDir),
                            wrapShellPath(jdkPath + File.separator + "bin" + File.separator + "jar"),
                            wrapShellPath(targetJdkFile));
                    LoggerUtil.writeInfoLog(logPrefix + "unzip失败，尝试jar解压: " + jarCmd);
                    extracted = executeRemoteOrLocalCommandSafe(isMaster, ip, jarCmd, logPrefix);
                }
            } else {
                // "-z" means any package that is not a zip must be a gzip-compressed tar, such as
                // ".tar.gz" or ".tgz".
                String cmd = String.format("tar -zxf %s -C %s",
                        wrapShellPath(targetJdkFile),
                        wrapShellPath(tmpDir));
                LoggerUtil.writeInfoLog(logPrefix + "执行解压命令: " + cmd);
                extracted = executeRemoteOrLocalCommandSafe(isMaster, ip, cmd, logPrefix);
            }

            if (!extracted) {
                cleanupTempDir(tmpDir, isMaster, machineId, logPrefix);
                return null;
            }

            // Only directories count. Loose files at the top of the archive are ignored and
            // removed with the temp directory, and an empty list (also given on any listing error)
            // ends the extraction.
            List<String> candidateDirs = listSubDirectories(tmpDir, isMaster, machineId, ip, logPrefix);
            if (candidateDirs.isEmpty()) {
                LoggerUtil.writeInfoLog(logPrefix + "解压目录为空，无法识别JDK目录");
                cleanupTempDir(tmpDir, isMaster, machineId, logPrefix);
                return null;
            }

            // With several top-level directories, one is chosen by name as pickBestJdkDir
            // explains.
            String extractedDirName = pickBestJdkDir(candidateDirs, logPrefix);
            String extractedDirPath = tmpDir + File.separator + extractedDirName;

            // Decides the final sibling name without touching the current JDK. A null result means
            // no free name was found.
            String finalJdkPath = resolveTargetJdkPath(parentPath, extractedDirName, jdkPath, isMaster, machineId, ip, logPrefix);
            if (StrUtil.isBlank(finalJdkPath)) {
                cleanupTempDir(tmpDir, isMaster, machineId, logPrefix);
                return null;
            }

            boolean moved;
            if (isMaster) {
                // The local move is checked by the target's existence afterwards, not by a return
                // value.
                FileUtil.move(new File(extractedDirPath), new File(finalJdkPath), true);
                moved = FileUtil.exist(finalJdkPath);
            } else {
                // The remote move is addressed by IP, while the temp-directory calls above use the
                // machine id.
                moved = RemoteFileUtil.moveDirectory(extractedDirPath, finalJdkPath, ip);
            }

            if (!moved) {
                LoggerUtil.writeInfoLog(logPrefix + "移动新JDK目录失败: " + extractedDirPath + " -> " + finalJdkPath);
                cleanupTempDir(tmpDir, isMaster, machineId, logPrefix);
                return null;
            }

            // The extracted directory has already moved out, so this removes only what else the
            // archive contained.
            cleanupTempDir(tmpDir, isMaster, machineId, logPrefix);
            LoggerUtil.writeInfoLog(logPrefix + "解压完成，新JDK路径: " + finalJdkPath);
            return finalJdkPath;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "解压JDK升级包时发生异常: " + e.getMessage());
            return null;
        }
    }

    private boolean executeRemoteOrLocalCommand(boolean isMaster, String ip, String cmd, String logPrefix) {
        // On the master the command runs through CommandUtil and true is returned without reading
        // its output. Only the remote route reports a real status.
        if (isMaster) {
            CommandUtil.execSystemCommand(cmd);
            return true;
        }

        // A remote command is posted to "execSystemCommand" on the machine at ip. Success needs
        // the reply's "status" to be exactly 1, and the message and raw reply are logged
        // otherwise.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("command", cmd);
        String response = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, paramMap, 1800 * 1000, 1800 * 1000);
        if (StrUtil.isBlank(response)) {
            LoggerUtil.writeInfoLog(logPrefix + "远程执行命令失败，响应为空");
            return false;
        }

        JSONObject result = JSON.parseObject(response);
        Integer status = (Integer) result.get("status");
        if (status != null && status == 1) {
            return true;
        }

        LoggerUtil.writeInfoLog(logPrefix + "远程执行命令失败: " + result.getString("message") + "，响应: " + response);
        return false;
    }

    /**
     * Any exception, such as a failed HTTP call, unreadable JSON or a non-Integer "status" (a
     * ClassCastException on the cast), becomes false so extraction can try its fallback or clean
     * up.
     */
    private boolean executeRemoteOrLocalCommandSafe(boolean isMaster, String ip, String cmd, String logPrefix) {
        try {
            return executeRemoteOrLocalCommand(isMaster, ip, cmd, logPrefix);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "执行命令失败: " + e.getMessage());
            return false;
        }
    }

    private boolean isPlainFileName(String name) {
        // "jdk17.tar.gz" passes. Blank names, "." and ".." fail, and any name with "/", "\", ":"
        // or a NUL character fails below.
        if (StrUtil.isBlank(name) || ".".equals(name) || "..".equals(name)) {
            return false;
        }
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf(':') < 0
                && name.indexOf('\0') < 0;
    }

    private boolean isZipPackage(String filePath) {
        if (filePath == null) {
            return false;
        }
        // Case-insensitive, so "JDK.ZIP" counts as zip. Every other name, including ".jar", goes
        // to the tar branch.
        return filePath.toLowerCase().endsWith(".zip");
    }

    private List<String> listSubDirectories(String path, boolean isMaster, String machineId, String ip, String logPrefix) {
        try {
            // Locally only entries that are directories are listed. A missing path, a
            // non-directory or an unreadable directory gives an empty list.
            if (isMaster) {
                File dir = new File(path);
                if (!dir.exists() || !dir.isDirectory()) {
                    return Collections.emptyList();
                }
                File[] files = dir.listFiles(File::isDirectory);
                if (files == null || files.length == 0) {
                    return Collections.emptyList();
                }
                return Arrays.stream(files).map(File::getName).collect(Collectors.toList());
            }

            // Remotely the names are listed first, then each entry needs its own isDirectory call.
            // A null answer counts as not a directory.
            List<String> names = RemoteFileUtil.fileList(path, machineId);
            if (names == null || names.isEmpty()) {
                return Collections.emptyList();
            }

            List<String> dirs = new ArrayList<>();
            for (String name : names) {
                String fullPath = path + File.separator + name;
                Boolean isDir = RemoteFileUtil.isDirectory(machineId, fullPath);
                if (Boolean.TRUE.equals(isDir)) {
                    dirs.add(name);
                }
            }
            return dirs;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "获取解压目录失败: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Example: ["jdk-17", "legal"] gives "jdk-17" because only one name starts with "jdk".
     * ["openjdk-17", "docs"] has none starting with "jdk" and exactly one containing it, so it
     * gives "openjdk-17".
     */
    private String pickBestJdkDir(List<String> candidates, String logPrefix) {
        if (candidates.size() == 1) {
            return candidates.get(0);
        }

        List<String> preferred = new ArrayList<>();
        for (String name : candidates) {
            String lower = name.toLowerCase();
            if (lower.startsWith("jdk")) {
                preferred.add(name);
            }
        }
        // Exactly one name starting with "jdk" wins. With two or more such names the "contains"
        // step is skipped and the sort below decides.
        if (preferred.size() == 1) {
            return preferred.get(0);
        }

        if (preferred.isEmpty()) {
            for (String name : candidates) {
                String lower = name.toLowerCase();
                if (lower.contains("jdk")) {
                    preferred.add(name);
                }
            }
            if (preferred.size() == 1) {
                return preferred.get(0);
            }
        }

        // The sort runs over all candidates, not only the preferred ones. ["jdk-b", "jdk-a",
        // "zulu"] gives "jdk-a", and ["a", "jdk1", "jdk2"] gives "a".
        List<String> sorted = new ArrayList<>(candidates);
        Collections.sort(sorted);
        LoggerUtil.writeInfoLog(logPrefix + "解压目录存在多个候选，默认使用: " + sorted.get(0) + "，候选列表: " + sorted);
        return sorted.get(0);
    }

    private String resolveTargetJdkPath(String parentPath,
                                        String extractedDirName,
                                        String oldJdkPath,
                                        boolean isMaster,
                                        String machineId,
                                        String ip,
                                        String logPrefix) {
        // Example: parent "/opt/weaver" with extracted "jdk-17" gives "/opt/weaver/jdk-17". If
        // that is the current JDK or already exists, it becomes "/opt/weaver/jdk-17-" plus a
        // millisecond stamp.
        String finalName = extractedDirName;
        String finalPath = parentPath + File.separator + finalName;

        // The textual comparison keeps the upgrade from reusing the running JDK's directory when
        // the archive's top folder has the same name, even if the existence check cannot answer.
        if (isSamePath(finalPath, oldJdkPath) || pathExists(finalPath, isMaster, machineId, ip)) {
            String suffix = DateUtil.format(new Date(), "yyyyMMddHHmmssSSS");
            finalName = extractedDirName + "-" + suffix;
            finalPath = parentPath + File.separator + finalName;

            // A stamped name that also exists gives up with null instead of trying again, so an
            // existing directory is never overwritten.
            if (pathExists(finalPath, isMaster, machineId, ip)) {
                LoggerUtil.writeInfoLog(logPrefix + "目标JDK目录已存在，无法确定新路径: " + finalPath);
                return null;
            }
        }

        return finalPath;
    }

    private boolean pathExists(String path, boolean isMaster, String machineId, String ip) {
        if (isMaster) {
            return FileUtil.exist(path);
        }
        // Remote existence is checked by IP through the "Safe" variant, which gives a plain
        // boolean to both of its callers.
        return RemoteFileUtil.existsSafe(path, ip);
    }

    private boolean isSamePath(String left, String right) {
        // Only surrounding whitespace is ignored, so "/opt/jdk/" and "/opt/jdk" count as different
        // paths.
        return StrUtil.equals(StrUtil.trim(left), StrUtil.trim(right));
    }

    private void cleanupTempDir(String tmpDir, boolean isMaster, String machineId, String logPrefix) {
        // A blank path is skipped. Deletion errors are only logged, so cleanup never changes the
        // result the caller returns.
        if (StrUtil.isBlank(tmpDir)) {
            return;
        }
        try {
            RemoteFileUtil.deleteFileForMachineId(tmpDir, machineId);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "清理解压临时目录失败: " + e.getMessage());
        }
    }

    private String wrapShellPath(String path) {
        if (path == null) {
            return "''";
        }
        // Single-quoting stops all shell expansion. An embedded quote closes the quote, adds a
        // double-quoted quote and reopens, so O'Brien becomes 'O'"'"'Brien'. A null path becomes
        // '' (an empty argument).
        return "'" + path.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Windows系统JDK解压
     */
    private boolean extractJdkPackageForWindows(String jdkPath, String targetJdkFile, boolean isMaster, String machineId, String ip, String targetId, String logPrefix) {
        try {
            LoggerUtil.writeInfoLog(logPrefix + "开始解压Windows JDK升级包");
            sendWs(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在解压 Windows JDK " + ip);

            // The archive is expanded into the JDK's parent, for example "D:\weaver\jdk" gives
            // "D:\weaver". With -Force, files already there with the same names are overwritten.
            String parentPath = new java.io.File(jdkPath).getParent();
            // PowerShell单引号字符串中的单引号需双写转义
            String cmd = String.format("powershell.exe -Command \"Expand-Archive -Path '%s' -DestinationPath '%s' -Force\"",
                    StrUtil.replace(targetJdkFile, "'", "''"), StrUtil.replace(parentPath, "'", "''"));
            // A path such as "C:\it's\jdk.zip" is written as 'C:\it''s\jdk.zip' inside the
            // command, keeping the PowerShell string intact.
            LoggerUtil.writeInfoLog(logPrefix + "执行Windows解压命令: " + cmd);

            // Locally the command's result is not read, so success here means only that no
            // exception was thrown. Remotely the command status decides.
            if (isMaster) {
                PowerShell.executeSingleCommand(cmd);
            } else {
                if (!executeRemoteOrLocalCommandSafe(false, ip, cmd, logPrefix)) {
                    return false;
                }
            }

            LoggerUtil.writeInfoLog(logPrefix + "Windows JDK解压完成");
            return true;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "解压Windows JDK升级包时发生异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * 更新Linux服务器上所有Tomcat实例的配置文件
     * 逐个更新catalina.sh中的JAVA_HOME、JRE_HOME和JVM参数
     * 
     * @param serverInfos 同机器上的服务实例列表
     * @param machineId 机器ID
     * @param ip 服务器IP
     * @param isMaster 是否master节点
     * @param newJdkPath 新JDK路径
     * @param logPrefix 日志前缀
     * @return 所有实例的配置文件是否全部更新成功
     */
    private boolean updateLinuxServerConfigs(List<ServerInfo> serverInfos,
                                             String machineId,
                                             String ip,
                                             boolean isMaster,
                                             String newJdkPath,
                                             String logPrefix,
                                             String backupTag) {
        // A missing catalina.sh is skipped without marking failure. Empty content, a failed backup
        // or a failed write marks failure but moves on to the next instance.
        boolean allSuccess = true;

        try {
            LoggerUtil.writeInfoLog(logPrefix + "在服务器上找到 " + serverInfos.size() + " 个Tomcat实例需要更新配置");

            // 逐个更新每个服务实例的catalina.sh，更新java_home和jvm参数
            for (ServerInfo serverInfo : serverInfos) {
                // Example: an install path "/opt/weaver/tomcat1" gives
                // "/opt/weaver/tomcat1/bin/catalina.sh".
                String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
                String catalinaFile = installPath + File.separator + "bin" + File.separator + "catalina.sh";
                String serverName = serverInfo.getServerName();

                boolean catalinaExists = isMaster ? FileUtil.exist(catalinaFile) : RemoteFileUtil.existsSafe(catalinaFile, ip);

                // Only a missing file is skipped silently. A machine whose instances all lack
                // catalina.sh still returns true.
                if (!catalinaExists) {
                    LoggerUtil.writeInfoLog(logPrefix + "服务 " + serverName + " 的catalina.sh文件不存在，跳过: " + catalinaFile);
                    continue;
                }

                LoggerUtil.writeInfoLog(logPrefix + "开始更新服务 " + serverName + " 的JAVA_HOME与JVM参数");

                String originalContent = isMaster ? FileUtil.readUtf8String(catalinaFile) : RemoteFileUtil.read(catalinaFile, machineId);

                if (StrUtil.isBlank(originalContent)) {
                    LoggerUtil.writeInfoLog(logPrefix + "服务 " + serverName + " 的catalina.sh内容为空，跳过");
                    allSuccess = false;
                    continue;
                }

                // The copy is made before the write, so every rewritten file has an untouched
                // ".bak_<tag>" copy beside it. Without a copy the file is left unchanged.
                if (!backupConfigFile(catalinaFile, isMaster, machineId, logPrefix, backupTag)) {
                    LoggerUtil.writeInfoLog(logPrefix + "服务 " + serverName + " 备份catalina.sh失败，跳过更新");
                    allSuccess = false;
                    continue;
                }

                // 更新JAVA_HOME与JVM参数
                String updatedContent = updateJavaHomeInCatalinaContent(originalContent, newJdkPath);
                // JAVA_HOME and JRE_HOME are set first, and the result is then passed to
                // JvmParameterUpdater for the JVM option changes.
                updatedContent = JvmParameterUpdater.updateJvmParameters(updatedContent);

                boolean writeOk;
                if (isMaster) {
                    FileUtil.writeUtf8String(updatedContent, catalinaFile);
                    writeOk = true;
                } else {
                    // A remote write reports success or failure. A local write counts as success
                    // unless it throws, which the outer catch turns into false for the whole
                    // machine.
                    writeOk = RemoteFileUtil.writeToFilePreservePermissions(catalinaFile, updatedContent, machineId);
                }

                if (!writeOk) {
                    LoggerUtil.writeInfoLog(logPrefix + "服务 " + serverName + " 的catalina.sh写入失败");
                    allSuccess = false;
                    continue;
                }

                LoggerUtil.writeInfoLog(logPrefix + "服务 " + serverName + " 的JAVA_HOME与JVM参数更新完成");
            }

            LoggerUtil.writeInfoLog(logPrefix + "所有Tomcat实例配置更新完成");
            return allSuccess;

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "更新Linux配置时发生异常: " + e.getMessage());
            return false;
        }
    }

    private boolean backupConfigFile(String filePath, boolean isMaster, String machineId, String logPrefix, String backupTag) {
        try {
            // A blank tag falls back to a fresh second-precision stamp. Example:
            // "/opt/t1/bin/catalina.sh" is copied to "/opt/t1/bin/catalina.sh.bak_" plus the tag,
            // overwriting an earlier copy with the same tag.
            String resolvedTag = StrUtil.isBlank(backupTag) ? DateUtil.format(new Date(), "yyyyMMddHHmmss") : backupTag;
            String backupPath = filePath + ".bak_" + resolvedTag;
            boolean copied;
            if (isMaster) {
                FileUtil.copy(new File(filePath), new File(backupPath), true);
                // The local copy is confirmed by the target's existence. The remote copy reports
                // its own result.
                copied = FileUtil.exist(backupPath);
            } else {
                copied = RemoteFileUtil.copyFileForMachineId(filePath, backupPath, machineId);
            }
            if (!copied) {
                LoggerUtil.writeInfoLog(logPrefix + "备份配置文件失败: " + filePath);
            }
            return copied;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "备份配置文件异常: " + e.getMessage());
            return false;
        }
    }

    private String updateJavaHomeInCatalinaContent(String originalContent, String newJdkPath) {
        if (StrUtil.isBlank(originalContent)) {
            return originalContent;
        }
        // The -1 limit keeps trailing empty strings, so "a\nb\n" splits into ["a", "b", ""] and
        // the join below keeps the final newline. Every line break becomes System.lineSeparator(),
        // so CRLF files come out with LF on Linux.
        String[] lines = originalContent.split("\\R", -1);
        List<String> updatedLines = new ArrayList<>();
        boolean javaHomeFound = false;
        for (String line : lines) {
            String trimmed = line.trim();
            // Comment lines such as "# JAVA_HOME=/old" and blank lines are copied unchanged and
            // never count as an assignment.
            if (trimmed.startsWith("#") || trimmed.isEmpty()) {
                updatedLines.add(line);
                continue;
            }
            // Every matching line is replaced, not only the first. The replacement always starts
            // with "export " at column zero, so an indented "JAVA_HOME=/old" inside an if block
            // becomes "export JAVA_HOME=/new" with the indent dropped.
            if (JAVA_HOME_PATTERN.matcher(trimmed).matches()) {
                updatedLines.add("export JAVA_HOME=" + newJdkPath);
                javaHomeFound = true;
                continue;
            }
            // JRE_HOME is rewritten only where a line already sets it, and it is never inserted
            // when absent.
            if (JRE_HOME_PATTERN.matcher(trimmed).matches()) {
                updatedLines.add("export JRE_HOME=" + newJdkPath);
                continue;
            }
            updatedLines.add(line);
        }
        // With no JAVA_HOME line, one is inserted after a "#!" first line or at the top.
        // "#!/bin/sh\nX=1" becomes "#!/bin/sh", "export JAVA_HOME=/new", "X=1".
        if (!javaHomeFound) {
            int insertIndex = 0;
            if (lines.length > 0 && lines[0].startsWith("#!")) {
                insertIndex = 1;
            }
            updatedLines.add(insertIndex, "export JAVA_HOME=" + newJdkPath);
        }
        return String.join(System.lineSeparator(), updatedLines);
    }

    /**
     * 更新Windows服务器上所有Tomcat实例的注册表JVM参数
     * 更新注册表中Options和Options9参数，适配JDK版本
     * 
     * @param serverInfos 同机器上的服务实例列表
     * @param machineId 机器ID
     * @param ip 服务器IP
     * @param isMaster 是否master节点
     * @param logPrefix 日志前缀
     */
    private void updateJvmParametersForWindowsServer(List<ServerInfo> serverInfos, String machineId, String ip, boolean isMaster, String logPrefix) {
        try {
            LoggerUtil.writeInfoLog(logPrefix + "在Windows服务器上找到 " + serverInfos.size() + " 个服务需要更新注册表JVM参数");

            // For each service the Options value is updated first and then Options9. Each helper
            // catches its own errors, so one failing service does not stop the rest, and nothing
            // is reported back to the caller.
            for (ServerInfo serverInfo : serverInfos) {
                String serverName = serverInfo.getServerName();
                LoggerUtil.writeInfoLog(logPrefix + "开始更新Windows服务 " + serverName + " 的注册表JVM参数");

                updateWindowsRegistryOptions(serverName, isMaster, machineId, ip, logPrefix);
                updateWindowsRegistryOptions9(serverName, isMaster, machineId, ip, logPrefix);

                LoggerUtil.writeInfoLog(logPrefix + "Windows服务 " + serverName + " 的注册表JVM参数更新完成");
            }

            LoggerUtil.writeInfoLog(logPrefix + "所有Windows服务的注册表JVM参数更新完成");

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "更新Windows注册表JVM参数时发生异常: " + e.getMessage());
        }
    }

    /**
     * 更新Windows注册表中的Options参数
     */
    private void updateWindowsRegistryOptions(String serverName,
                                              boolean isMaster, String machineId, String ip, String logPrefix) {
        try {
            // Read, change, write: the current value is read with the generated command, parsed
            // into an array, changed by WindowsJvmParameterUpdater, and written back with a second
            // generated command.
            String getOptionsCmd = WindowsJvmParameterUpdater.getOptionsCommand(serverName, isMaster, ip);
            String currentOptionsOutput;
            if (isMaster) {
                currentOptionsOutput = PowerShell.executeSingleCommand(getOptionsCmd).getCommandOutput();
            } else {
                currentOptionsOutput = executeRemotePowerShellCommand(getOptionsCmd, ip, logPrefix);
            }

            // Local output comes from PowerShell as-is. Remote output has been joined into
            // "\n"-separated lines by executeRemoteCommandForOutput before parsing.
            String[] currentOptions = WindowsJvmParameterUpdater.parsePowerShellArray(currentOptionsOutput);

            String[] updatedOptions = WindowsJvmParameterUpdater.updateOptions(currentOptions);

            String setOptionsCmd = WindowsJvmParameterUpdater.getSetOptionsCommand(serverName, updatedOptions, isMaster, ip);
            if (isMaster) {
                PowerShell.executeSingleCommand(setOptionsCmd);
            } else {
                executeRemotePowerShellCommand(setOptionsCmd, ip, logPrefix);
            }

            LoggerUtil.writeInfoLog(logPrefix + "Windows服务 " + serverName + " 的Options参数更新完成");
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "更新Windows Options参数时发生异常: " + e.getMessage());
        }
    }

    /**
     * 更新Windows注册表中的Options9参数
     */
    private void updateWindowsRegistryOptions9(String serverName, boolean isMaster, String machineId, String ip, String logPrefix) {
        try {
            // 获取当前Options9参数
            String getOptions9Cmd = WindowsJvmParameterUpdater.getOptions9Command(serverName, isMaster, ip);
            String currentOptions9Output;
            if (isMaster) {
                currentOptions9Output = PowerShell.executeSingleCommand(getOptions9Cmd).getCommandOutput();
            } else {
                currentOptions9Output = executeRemotePowerShellCommand(getOptions9Cmd, ip, logPrefix);
            }
            
            String[] currentOptions9 = WindowsJvmParameterUpdater.parsePowerShellArray(currentOptions9Output);

            String[] updatedOptions9 = WindowsJvmParameterUpdater.updateOptions9(currentOptions9);

            String setOptions9Cmd = WindowsJvmParameterUpdater.getSetOptions9Command(serverName, updatedOptions9, isMaster, ip);
            if (isMaster) {
                PowerShell.executeSingleCommand(setOptions9Cmd);
            } else {
                executeRemotePowerShellCommand(setOptions9Cmd, ip, logPrefix);
            }

            LoggerUtil.writeInfoLog(logPrefix + "Windows服务 " + serverName + " 的Options9参数更新完成");
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, logPrefix + "更新Windows Options9参数时发生异常: " + e.getMessage());
        }
    }

    private String executeRemotePowerShellCommand(String command, String ip, String logPrefix) throws Exception {
        // The command is placed inside one double-quoted -Command argument, so it must not contain
        // an unescaped double quote of its own.
        return executeRemoteCommandForOutput("powershell.exe -Command \"" + command + "\"", ip, logPrefix);
    }

    private String executeRemoteCommandForOutput(String command, String ip, String logPrefix) throws Exception {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("command", command);
        // Unlike executeRemoteOrLocalCommand, this variant throws on a blank reply or a status
        // other than 1, and returns the reply's "data" instead of a flag.
        String response = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, paramMap, 1800 * 1000, 1800 * 1000);
        if (StrUtil.isBlank(response)) {
            throw new Exception("远程执行命令失败，响应为空");
        }
        JSONObject result = JSON.parseObject(response);
        Integer status = (Integer) result.get("status");
        if (status != null && status == 1) {
            Object data = result.get("data");
            // List data is joined with "\n", so ["C:\jdk", ""] gives "C:\jdk\n". Other data uses
            // toString, and null data gives "".
            if (data instanceof List) {
                List<String> lines = (List<String>) data;
                return String.join("\n", lines);
            }
            return data == null ? "" : data.toString();
        }
        throw new Exception("远程执行命令失败: " + result.getString("message"));
    }

    private String firstNonEmptyLine(String output) {
        // Blank output gives null. "\n  C:\jdk  \nX" gives "C:\jdk", the first non-blank line
        // trimmed.
        if (StrUtil.isBlank(output)) {
            return null;
        }
        String[] lines = output.split("\\R");
        for (String line : lines) {
            if (StrUtil.isNotBlank(line)) {
                return line.trim();
            }
        }
        return null;
    }

    private void stopServices(List<ServerInfo> serversToStop) {
        // Each service gets one task on the five-thread pool, and every task sleeps 10 seconds
        // after its stop call. Twelve services therefore run in three waves and take at least 30
        // seconds.
        LoggerUtil.writeInfoLog("JdkUpgrader: 正在停止 {} 个服务...", serversToStop.size());
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (ServerInfo server : serversToStop) {
            futures.add(CompletableFuture.runAsync(() -> {
                try {
                    LoggerUtil.writeInfoLog("JdkUpgrader: 正在停止服务: {} (位于 {})", server.getServerName(), server.getMachineInfo().getIp());
                    Map<String, Object> requestBody = new HashMap<>();
                    // Stops are requested by the service id in a request map. startServices passes
                    // the whole ServerInfo instead.
                    requestBody.put("id", server.getId());
                    boolean stopped = ServerAction.getInstance().stopServer(requestBody);
                    Thread.sleep(1000 * 10);
                    if (stopped) {
                        LoggerUtil.writeInfoLog("JdkUpgrader: 服务 {} 已停止。", server.getServerName());
                    } else {
                        LoggerUtil.writeInfoLog("JdkUpgrader: 未能停止服务 {} 或超时。", server.getServerName());
                    }
                } catch (Exception e) {
                    // Errors are caught per task, including a missing machine info when the log
                    // line is built, so one failure never fails the combined future below.
                    LoggerUtil.writeErrorLog(e, "JdkUpgrader: 停止服务 {} 时发生异常: {}", server.getServerName(), e.getMessage());
                }
            }, executorService));
        }
        try {
            // allOf over an empty list completes at once, so a run with no services does not wait.
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
            // 使用ScheduledExecutorService实现超时
            java.util.concurrent.ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
            // After ten minutes the combined future is failed with a TimeoutException. This only
            // ends the wait, and stop tasks still running carry on in the pool.
            java.util.concurrent.ScheduledFuture<?> timeoutFuture = timeoutExecutor.schedule(() -> {
                allFutures.completeExceptionally(new TimeoutException("等待服务停止超时"));
            }, 10, TimeUnit.MINUTES);
            
            try {
                // join throws CompletionException when the timer fires first, with the
                // TimeoutException as its cause.
                allFutures.join(); // Wait for all stop operations to complete or timeout
                timeoutFuture.cancel(false);
            } finally {
                // shutdownNow in finally releases the timer thread whether join returned or threw,
                // and also discards the timer if it has not fired.
                timeoutExecutor.shutdownNow();
            }
            
            LoggerUtil.writeInfoLog("JdkUpgrader: 所有服务停止操作已完成。");
        } catch (java.util.concurrent.CompletionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof TimeoutException) {
                LoggerUtil.writeErrorLog(e, "JdkUpgrader: 等待服务停止时发生超时: {}。继续后续操作。", cause.getMessage());
            } else {
                LoggerUtil.writeErrorLog(e, "JdkUpgrader: 等待服务停止时发生错误: {}。继续后续操作。", e.getMessage());
            }
        }
    }

    private void startServices(List<ServerInfo> serversToStart) {
        LoggerUtil.writeInfoLog("JdkUpgrader: 正在启动 {} 个服务...", serversToStart.size());
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (ServerInfo server : serversToStart) {
            // Mirrors stopServices: one task per service on the same pool, a 10-second pause after
            // each start call, and per-task error logging.
            futures.add(CompletableFuture.runAsync(() -> {
                try {
                    LoggerUtil.writeInfoLog("JdkUpgrader: 正在启动服务: {} (位于 {})", server.getServerName(), server.getMachineInfo().getIp());
                    boolean started = ServerAction.getInstance().startServer(server);
                    Thread.sleep(1000 * 10);
                    if (started) {
                        LoggerUtil.writeInfoLog("JdkUpgrader: 服务 {} 已启动。", server.getServerName());
                    } else {
                        LoggerUtil.writeInfoLog("JdkUpgrader: 未能启动服务 {} 或超时。", server.getServerName());
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "JdkUpgrader: 启动服务 {} 时发生异常: {}", server.getServerName(), e.getMessage());
                }
            }, executorService));
        }
        try {
            // The same ten-minute limit applies. Start tasks still running when it fires carry on
            // after this method returns.
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
            // 使用ScheduledExecutorService实现超时
            java.util.concurrent.ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
            java.util.concurrent.ScheduledFuture<?> timeoutFuture = timeoutExecutor.schedule(() -> {
                allFutures.completeExceptionally(new TimeoutException("等待服务启动超时"));
            }, 10, TimeUnit.MINUTES);
            
            try {
                allFutures.join(); // Wait for all start operations to complete or timeout
                timeoutFuture.cancel(false);
            } finally {
                timeoutExecutor.shutdownNow();
            }
            
            LoggerUtil.writeInfoLog("JdkUpgrader: 所有服务启动操作已完成。");
        } catch (java.util.concurrent.CompletionException e) {
            Throwable cause = e.getCause();
            // As in stopServices, the outcome is only logged and the caller continues whether the
            // starts finished or not.
            if (cause instanceof TimeoutException) {
                LoggerUtil.writeErrorLog(e, "JdkUpgrader: 等待服务启动时发生超时: {}。继续后续操作。", cause.getMessage());
            } else {
                LoggerUtil.writeErrorLog(e, "JdkUpgrader: 等待服务启动时发生错误: {}。继续后续操作。", e.getMessage());
            }
        }
    }

    @Override
    public String getType() {
        // The type key this upgrader is registered under among the MiddlewareUpgrader
        // implementations.
        return "jdk";
    }
}
