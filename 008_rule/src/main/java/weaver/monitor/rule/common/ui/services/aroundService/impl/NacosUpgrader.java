/*
 * Upgrades every Docker-deployed Nacos instance in the server registry from a tar image package
 * held in the temp directory. checkEnvironment gates the operation on platform, deployment type
 * and an opt-in setting. upgradeMiddleware then validates the package name, checks the image
 * architecture once against the local machine, and walks each Nacos server record. For each record
 * it recovers the original docker run command from run.txt or the install log. It then either runs
 * stop, remove, load, run and a status check locally on the master, or ships the package over HTTP
 * and runs the same steps on the remote machine. Progress goes to the log and to the websocket
 * channel keyed by targetId, and one server's failure is recorded without stopping the others.
 */
package weaver.monitor.rule.common.ui.services.aroundService.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * Nacos 容器化升级实现
 *
 */
public class NacosUpgrader implements MiddlewareUpgrader {
    /**
     * Prepended to every log line written by this class, so its entries can be told apart in
     * shared logs.
     */
    private static final String LOG_PREFIX = "NacosUpgrader: ";
    /**
     * Used with String.matches, so the whole name must fit: "nacos__2.2.3.tar" passes, while
     * "nacos__2.2.3.tar.gz" or "nacos_2.2.3.tar" is rejected.
     */
    private static final String NACOS_FILE_PATTERN = "nacos__[A-Za-z0-9._-]*\\.tar";
    /**
     * Milliseconds slept after the new container is started and before its status is queried, i.e.
     * a fixed 10 second grace period.
     */
    private static final int CONTAINER_START_WAIT_TIME = 10000;
    private static final int REMOTE_TIMEOUT = 1800000;
    private static final int REMOTE_READ_TIMEOUT = 300000;
    /**
     * Fixed pool of five threads; cleanup is the only method here that touches it, and only to
     * shut it down.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(5);
    private final MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
    private final ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);

    /**
     * Three gates run in order, and each throws BaseException with code "500" on failure: the host
     * must not be Windows and NacosService.useLocalConfig() must be false; the recorded Nacos
     * deploy type must be exactly "docker"; and the update-nacos setting must be "1".
     */
    @Override
    public void checkEnvironment() {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "开始执行Nacos升级环境检查");

        // 检查当前环境是否使用容器化部署
        if (SystemUtil.getOsInfo().isWindows() || NacosService.useLocalConfig()) {
            throw new BaseException("500", "暂不支持Windows环境的Nacos容器化升级");
        }
        String nacosDeployType = ServiceUtil.getServerDeployType("nacos");
        if (StrUtil.isEmpty(nacosDeployType) || !"docker".equals(nacosDeployType)) {
            throw new BaseException("500", "未检测到Nacos容器化部署，仅支持容器化部署的升级");
        }

        // 检查升级配置
        String updateNacos = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "update-nacos"), "0");
        if (!StrUtil.equals("1", updateNacos)) {
            throw new BaseException("500", "此环境暂未开启Nacos升级配置，不允许升级");
        }
        LoggerUtil.writeInfoLog(LOG_PREFIX + "Nacos升级环境检查完成");
    }

    /**
     * Fatal checks (bad name, missing package, architecture mismatch) throw before any container
     * is touched. After that, per-server errors are caught and counted, so the method returns
     * normally even when every server fails. Callers see failures only through the log and
     * websocket messages.
     */
    @Override
    public void upgradeMiddleware(String fileName, String targetId) {
        LoggerUtil.writeInfoLog(LOG_PREFIX + "开始执行Nacos容器化升级，升级包: " + fileName);
        // The blank check comes first so a null name is rejected before matches is called on it.
        if (StrUtil.isBlank(fileName) || !fileName.matches(NACOS_FILE_PATTERN)) {
            throw new BaseException("500", "无效的Nacos升级包文件名，应为nacos__版本号.tar格式");
        }

        // The package is looked up only in the nacos-update subfolder of the temp directory, so
        // the caller must have placed it there under exactly this file name.
        String nacosFile = ConfigPath.TEMP_DIR_PATH + "nacos-update" + File.separator + fileName;
        if (!FileUtil.exist(nacosFile)) {
            String errorMsg = "Nacos升级包文件不存在: " + nacosFile;
            LoggerUtil.writeInfoLog(errorMsg);
            // Every websocket message gets the same bracketed timestamp prefix built from the
            // current time.
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }

        // For a name that passed the pattern above, this is the text between "nacos__" and the
        // final ".tar", e.g. "2.2.3" for "nacos__2.2.3.tar".
        String version = extractVersionFromFileName(fileName);
        LoggerUtil.writeInfoLog(LOG_PREFIX + "检测到Nacos版本: " + version);
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始升级Nacos到版本: " + version);

        try {
            // Runs once before any server is processed, using the local Docker daemon and this
            // JVM's os.arch. An incompatible image therefore aborts the whole upgrade instead of
            // failing per server.
            String architecture = detectImageArchitecture(nacosFile);
            LoggerUtil.writeInfoLog(LOG_PREFIX + "镜像架构检测结果: " + architecture);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "镜像架构: " + architecture);
        } catch (Exception e) {
            String errorMsg = "镜像架构检测失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }

        List<ServerInfo> nacosInfos = serverInfoManager.getServerInfosByServerName("nacos");
        // An empty list ends the method with a message but no exception.
        if (nacosInfos.isEmpty()) {
            String errorMsg = "未找到任何Nacos容器化部署，升级取消";
            LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            return;
        }

        LoggerUtil.writeInfoLog(LOG_PREFIX + "找到 " + nacosInfos.size() + " 个Nacos容器化部署");
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "找到 " + nacosInfos.size() + " 个Nacos容器化部署");

        int successCount = 0;
        int failedCount = 0;
        List<String> failedServers = new ArrayList<>();

        // Servers are handled one after another in list order. Each iteration's try/catch isolates
        // failures, so a broken node does not block the later ones.
        for (ServerInfo serverInfo : nacosInfos) {
            String serverIp = serverInfo.getMachineInfo().getIp();
            String containerName = serverInfo.getServerName();
            String machineId = serverInfo.getMachineInfo().getId();
            String logPrefix = "服务器[" + serverIp + "] 容器[" + containerName + "]: ";

            LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "开始处理");
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + logPrefix + "开始升级");

            try {
                NacosDeployment deployment = createDeploymentFromServerInfo(serverInfo);
                // The master monitor runs docker commands directly; every other machine gets the
                // package transferred and the commands executed remotely by machine id.
                if (machineInfoManager.isMasterMonitor(machineId)) {
                    upgradeNacosOnMaster(deployment, nacosFile, version, targetId, logPrefix);
                } else {
                    upgradeNacosOnRemote(deployment, nacosFile, fileName, version, targetId, logPrefix);
                }
                successCount++;
                LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "升级完成");
                SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + logPrefix + "升级完成");
            } catch (Exception e) {
                failedCount++;
                // Recorded as "ip(containerName)" so the closing summary can name each failed
                // target.
                failedServers.add(serverIp + "(" + containerName + ")");
                String errorMsg = logPrefix + "升级失败: " + e.getMessage();
                LoggerUtil.writeErrorLog(e, LOG_PREFIX + errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            }
        }

        // The total is the size of the server list. successCount plus failedCount always equals
        // it, because every iteration increments exactly one of them.
        String summaryMsg = String.format("Nacos升级完成，总共: %d，成功: %d，失败: %d",
                nacosInfos.size(), successCount, failedCount);
        LoggerUtil.writeInfoLog(LOG_PREFIX + summaryMsg);
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + summaryMsg);

        if (failedCount > 0) {
            String failedMsg = "升级失败的服务: " + String.join(", ", failedServers);
            LoggerUtil.writeInfoLog(LOG_PREFIX + failedMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + failedMsg);
        }
        LoggerUtil.writeInfoLog(LOG_PREFIX + "Nacos容器化升级流程完成");
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "Nacos容器化升级流程完成");
    }

    /**
     * 清理资源
     */
    @SuppressWarnings("unused")
    public void cleanup() {
        // Shuts the pool down only if it is not already shut down. Any exception is logged rather
        // than rethrown.
        try {
            if (executorService != null && !executorService.isShutdown()) {
                executorService.shutdown();
                LoggerUtil.writeInfoLog(LOG_PREFIX + "ExecutorService已关闭");
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "资源清理失败: " + e.getMessage());
        }
    }

    /**
     * Identifies this upgrader by the type string "nacos".
     */
    @Override
    public String getType() {
        return "nacos";
    }

    // 创建部署信息
    private NacosDeployment createDeploymentFromServerInfo(ServerInfo serverInfo) throws Exception {
        String serverIp = serverInfo.getMachineInfo().getIp();
        String containerName = serverInfo.getServerName();
        String installPath = serverInfo.getInstallPath();
        String machineId = serverInfo.getMachineInfo().getId();
        String runFilePath = installPath + File.separator + "run.txt";
        try {
            String runCommand = RemoteFileUtil.read(runFilePath, machineId);
            if (StrUtil.isNotBlank(runCommand)) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "使用run.txt中的启动命令: " + serverIp);
                // The run.txt content is trimmed, so trailing newlines do not end up in the
                // command that is executed later.
                return new NacosDeployment(serverIp, containerName, installPath, runCommand.trim(), machineId);
            }
        } catch (Exception e) {
            // run.txt不存在或读取失败，尝试从dockerInstall.log解析
            LoggerUtil.writeInfoLog(LOG_PREFIX + "run.txt不存在或读取失败，尝试从dockerInstall.log解析: " + e.getMessage());
        }
        String runCommand = extractNacosCommandFromDockerLog(serverIp, machineId);
        if (StrUtil.isBlank(runCommand)) {
            String errorMsg = String.format("无法获取服务器[%s]的nacos启动命令：run.txt不存在且dockerInstall.log中未找到匹配的nacos部署命令", serverIp);
            LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg);
            throw new Exception(errorMsg);
        }
        LoggerUtil.writeInfoLog(LOG_PREFIX + "从dockerInstall.log成功解析nacos启动命令: " + serverIp);
        return new NacosDeployment(serverIp, containerName, installPath, runCommand, machineId);
    }

    /**
     * 从 dockerInstall.log 提取nacos命令
     */
    private String extractNacosCommandFromDockerLog(String serverIp, String machineId) {
        // This log path is built from InstallConstant.PACKAGE_PATH and checked with FileUtil on
        // the machine running this code, not on the target server. Entries are told apart only by
        // the IP written in each line.
        String logPath = InstallConstant.PACKAGE_PATH + "logs" + File.separator + "dockerInstall.log";
        try {
            if (!FileUtil.exist(logPath)) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "dockerInstall.log文件不存在: " + logPath);
                return null;
            }
            String logContent = FileUtil.readUtf8String(logPath);
            // Returns null, rather than throwing, for a missing file, blank content or any read or
            // parse exception. The caller treats null as "no command found".
            if (StrUtil.isBlank(logContent)) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "dockerInstall.log文件为空");
                return null;
            }
            return parseNacosCommandFromLogContent(logContent, serverIp);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "解析dockerInstall.log失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 从日志内容解析nacos命令
     */
    private String parseNacosCommandFromLogContent(String logContent, String targetServerIp) {
        // Matches a bracketed timestamp made of digits, hyphens, spaces and colons, then the
        // server IP written directly before the marker text 开始执行命令：, then the command. Group 1 is
        // the IP and group 2 is the rest of the line.
        Pattern logLinePattern = Pattern.compile("\\[[\\d\\-\\s:]+\\]\\s*([0-9.]+)开始执行命令：(.+)");
        // Lines are split on "\n" only; the later trim removes any trailing "\r" from
        // Windows-style line endings.
        String[] lines = logContent.split("\n");
        String lastMatchedCommand = null;
        int matchCount = 0;
        for (String line : lines) {
            line = line.trim();
            if (StrUtil.isBlank(line)) {
                continue;
            }
            java.util.regex.Matcher matcher = logLinePattern.matcher(line);
            if (matcher.find()) {
                String logServerIp = matcher.group(1).trim();
                String command = matcher.group(2).trim();
                // The IP must equal the target exactly, and the command must pass
                // isNacosDockerCommand. Each match overwrites the previous one, so the last
                // matching line in the log wins.
                if (targetServerIp.equals(logServerIp) && isNacosDockerCommand(command)) {
                    lastMatchedCommand = command;
                    matchCount++;
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "找到服务器[" + targetServerIp + "]的nacos命令: " + command);
                }
            }
        }
        if (matchCount > 1) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "服务器[" + targetServerIp + "]发现多个nacos命令(" + matchCount + "个)，使用最后一个");
        }
        return lastMatchedCommand;
    }

    /**
     * 判断是否为nacos Docker命令
     */
    private boolean isNacosDockerCommand(String command) {
        if (!command.startsWith("docker run")) {
            return false;
        }
        // Both substrings are checked independently anywhere in the command, so they do not have
        // to be adjacent.
        boolean hasNacosName = command.contains("--name") && command.contains("nacos");
        boolean hasNacosImage = command.matches(".*nacos:[\\d\\.]+.*");
        // 也可以根据端口来判断
        boolean hasNacosPort = command.contains(":20000") || command.contains("20000:");
        return hasNacosName || hasNacosImage || hasNacosPort;
    }

    /**
     * 从文件名提取版本号
     */
    private String extractVersionFromFileName(String fileName) {
        // find with a greedy group captures up to the last ".tar". "unknown" is returned only when
        // the name lacks "nacos__" or ".tar" altogether.
        Pattern pattern = Pattern.compile("nacos__(.+)\\.tar");
        java.util.regex.Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "unknown";
    }

    /**
     * 检测镜像架构
     */
    private String detectImageArchitecture(String imagePath) throws Exception {
        String loadedImageName = null;
        try {
            List<String> strings = CommandUtil.execSystemCommand("docker load -i " + imagePath, true);
            // Output lines are joined with spaces, so the image-name regex sees a single line.
            String loadResult = ArrayUtil.join(strings.toArray(), " ").trim();
            LoggerUtil.writeInfoLog(LOG_PREFIX + "临时加载镜像结果: " + loadResult);
            loadedImageName = extractImageNameFromLoadResult(loadResult);
            if (StrUtil.isBlank(loadedImageName)) {
                throw new Exception("无法从docker load结果中提取镜像名称: " + loadResult);
            }
            // Docker prints the Architecture field wrapped in the single quotes of the template,
            // which is why they are stripped below.
            String inspectCommand = String.format("docker inspect %s --format='{{.Architecture}}'", loadedImageName);
            List<String> execSystemCommand = CommandUtil.execSystemCommand(inspectCommand, true);
            String inspectResult = ArrayUtil.join(execSystemCommand.toArray(), " ").trim();
            String architecture = inspectResult.trim().replace("'", "");
            LoggerUtil.writeInfoLog(LOG_PREFIX + "检测到镜像架构: " + architecture);
            String systemArch = System.getProperty("os.arch").toLowerCase();
            LoggerUtil.writeInfoLog(LOG_PREFIX + "当前系统架构: " + systemArch);
            // Docker reports "amd64" where Java usually reports "amd64" or "x86_64", and Docker's
            // "arm64" corresponds to Java's "aarch64". These two pairings are the only ones
            // accepted.
            if ((architecture.contains("amd64") || architecture.contains("x86_64")) &&
                    (systemArch.contains("amd64") || systemArch.contains("x86_64"))) {
                return "x86_64";
            } else if (architecture.contains("arm64") && systemArch.contains("aarch64")) {
                return "arm64";
            } else {
                throw new Exception(String.format("架构不兼容: 镜像架构[%s], 系统架构[%s]", architecture, systemArch));
            }
        } finally {
            if (StrUtil.isNotBlank(loadedImageName)) {
                try {
                    // The shell fallback "|| true" and the discarded stderr keep a failed removal
                    // quiet. A thrown exception is still caught and only logged, so cleanup never
                    // masks the method's own result or exception.
                    String removeCommand = String.format("docker rmi %s 2>/dev/null || true", loadedImageName);
                    CommandUtil.execSystemCommand(removeCommand);
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "已清理临时镜像: " + loadedImageName);
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, LOG_PREFIX + "清理临时镜像失败: " + loadedImageName);
                }
            }
        }
    }

    /**
     * 从docker load结果中提取镜像名称
     */
    private String extractImageNameFromLoadResult(String loadResult) {
        Pattern pattern = Pattern.compile("Loaded image: ([A-Za-z0-9_][A-Za-z0-9_./:@\\-]*)");
        java.util.regex.Matcher matcher = pattern.matcher(loadResult);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    // 本地升级
    private void upgradeNacosOnMaster(NacosDeployment deployment, String nacosFile, String version,
                                      String targetId, String logPrefix) throws Exception {
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "开始本地升级流程");
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + logPrefix + "停止现有容器");
        CommandUtil.execSystemCommand("docker stop " + deployment.containerName);
        CommandUtil.execSystemCommand("docker rm " + deployment.containerName);
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + logPrefix + "加载新镜像");
        List<String> loadResult = CommandUtil.execSystemCommand("docker load -i " + nacosFile, true);
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "镜像加载结果: " + loadResult);
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + logPrefix + "启动新容器");
        String loadResultStr = ArrayUtil.join(loadResult.toArray(), " ").trim();
        // If no image name can be extracted from the load output, the saved command is run
        // unchanged.
        String newRunCommand = updateRunCommandWithNewImage(deployment.runCommand, loadResultStr);
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "执行启动命令: " + newRunCommand);
        CommandUtil.execSystemCommand(newRunCommand);
        Thread.sleep(CONTAINER_START_WAIT_TIME);
        // docker ps name filters match substrings of container names, so any running container
        // whose name contains this one can satisfy the check.
        String statusCommand = String.format("docker ps --filter 'name=%s' --format '{{.Status}}'", deployment.containerName);
        List<String> containerStatusList = CommandUtil.execSystemCommand(statusCommand, true);
        String containerStatus = ArrayUtil.join(containerStatusList.toArray(), " ").trim();
        // Empty output means no running container matched. Any text without "Up" (for example a
        // restarting state) is also treated as a failure.
        if (StrUtil.isBlank(containerStatus) || !containerStatus.contains("Up")) {
            throw new Exception("容器启动失败或未在运行状态");
        }
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "容器启动成功，状态: " + containerStatus);
    }

    /**
     * The package is posted to the remote node's install path and is expected there under its
     * original file name. A transfer error is rethrown with its own message so the per-server
     * summary shows why this node failed.
     */
    private void upgradeNacosOnRemote(NacosDeployment deployment, String nacosFile, String fileName,
                                      String version, String targetId, String logPrefix) throws Exception {
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "开始远程升级流程");
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + logPrefix + "传输升级包到远程节点");
        List<String> fileList = new ArrayList<>();
        fileList.add(nacosFile);
        try {
            HttpClient.postUpdateSecurity(deployment.serverIp,false, deployment.installPath,fileList);
            LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "升级包传输成功");
        } catch (Exception e) {
            throw new Exception("传输升级包失败: " + e.getMessage());
        }
        String remoteFilePath = deployment.installPath + File.separator + fileName;
        executeRemoteUpgradeSteps(deployment, remoteFilePath, targetId, logPrefix);
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "远程升级成功");
    }

    /**
     * Same step order and "Up" check as the local path, but each command runs on the target
     * machine identified by machineId.
     */
    private void executeRemoteUpgradeSteps(NacosDeployment deployment, String remoteFilePath,
                                           String targetId, String logPrefix) throws Exception {
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + logPrefix + "停止现有容器");
        executeRemoteCommand(deployment.machineId, "docker stop " + deployment.containerName);
        executeRemoteCommand(deployment.machineId, "docker rm " + deployment.containerName);
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + logPrefix + "加载新镜像");
        String loadResult = executeRemoteCommand(deployment.machineId, "docker load -i " + remoteFilePath);
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "远程镜像加载结果: " + loadResult);
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + logPrefix + "启动新容器");
        String newRunCommand = updateRunCommandWithNewImage(deployment.runCommand, loadResult);
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "远程执行启动命令: " + newRunCommand);
        executeRemoteCommand(deployment.machineId, newRunCommand);
        Thread.sleep(CONTAINER_START_WAIT_TIME);
        String statusCommand = String.format("docker ps --filter 'name=%s' --format '{{.Status}}'", deployment.containerName);
        String containerStatus = executeRemoteCommand(deployment.machineId, statusCommand);
        if (StrUtil.isBlank(containerStatus) || !containerStatus.contains("Up")) {
            throw new Exception("远程容器启动失败或未在运行状态");
        }
        LoggerUtil.writeInfoLog(LOG_PREFIX + logPrefix + "远程容器启动成功，状态: " + containerStatus);
    }

    private String executeRemoteCommand(String machineId, String command) {
        // Output lines are joined with "\n". updateRunCommandWithNewImage and the status check
        // only need substring and whitespace-delimited matches, so this works as well as the
        // space-joined local output.
        List<String> resultList = CommandUtil.executeRemoteCommand(machineId, command);
        return String.join("\n", resultList);
    }

    /**
     * 用新镜像名替换原运行命令中的镜像名部分
     */
    private String updateRunCommandWithNewImage(String originalCommand, String loadResult) {
        // 从加载结果中提取新镜像名称
        String newImageName = extractImageNameFromLoadResult(loadResult);
        if (StrUtil.isBlank(newImageName)) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "无法提取新镜像名称，使用原命令");
            return originalCommand;
        }

        LoggerUtil.writeInfoLog(LOG_PREFIX + "准备替换镜像名称: " + newImageName);

        // Tokens are rejoined with single spaces, so the rebuilt command does not keep the
        // original whitespace layout.
        String[] parts = originalCommand.split("\\s+");
        int runIndex = -1;
        for (int i = 0; i < parts.length; i++) {
            if ("run".equals(parts[i])) {
                runIndex = i;
                break;
            }
        }

        if (runIndex == -1) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "未找到'run'关键字，使用原命令");
            return originalCommand;
        }

        int imageIndex = -1;
        for (int i = runIndex + 1; i < parts.length; i++) {
            String part = parts[i];
            // Options written as "--opt=value" start with "-" and are not in the list, so they are
            // skipped as one token, which is correct because the value is attached.
            if (part.startsWith("-")) {
                if (isOptionWithValue(part) && i + 1 < parts.length) {
                    i++;
                }
                continue;
            }
            imageIndex = i;
            break;
        }

        // Without a non-option token after "run", the saved command is returned unchanged instead
        // of being altered blindly.
        if (imageIndex != -1) {
            String oldImageName = parts[imageIndex];
            parts[imageIndex] = newImageName;
            LoggerUtil.writeInfoLog(LOG_PREFIX + "镜像名替换成功: " + oldImageName + " -> " + newImageName);
            return String.join(" ", parts);
        } else {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "未找到镜像名位置，使用原命令");
            return originalCommand;
        }
    }

    /**
     * 判断给定的选项是否需要跟参数值
     */
    private boolean isOptionWithValue(String option) {
        return option.equals("-e") ||
                option.equals("--env") ||
                option.equals("-v") ||
                option.equals("--volume") ||
                option.equals("-p") ||
                option.equals("--publish") ||
                option.equals("--name") ||
                option.equals("--net") ||
                option.equals("--network") ||
                option.equals("--restart") ||
                option.equals("-w") ||
                option.equals("--workdir") ||
                option.equals("-u") ||
                option.equals("--user") ||
                option.equals("--cpus") ||
                option.equals("-m") ||
                option.equals("--memory") ||
                option.equals("-h") ||
                option.equals("--hostname") ||
                option.equals("--log-driver") ||
                option.equals("--log-opt") ||
                option.equals("--add-host") ||
                option.equals("--env-file") ||
                option.equals("-l") ||
                option.equals("--label") ||
                option.equals("--label-file") ||
                option.equals("--entrypoint") ||
                option.equals("--mount") ||
                option.equals("--ulimit") ||
                option.equals("--dns") ||
                option.equals("--dns-search") ||
                option.equals("--ip") ||
                option.equals("--link") ||
                option.equals("--device") ||
                option.equals("--tmpfs") ||
                option.equals("--shm-size") ||
                option.equals("--memory-swap") ||
                option.equals("--memory-reservation") ||
                option.equals("--cpuset-cpus") ||
                option.equals("--cpu-shares") ||
                option.equals("-c") ||
                option.equals("--expose") ||
                option.equals("--volumes-from") ||
                option.equals("--security-opt") ||
                option.equals("--cap-add") ||
                option.equals("--cap-drop") ||
                option.equals("--sysctl") ||
                option.equals("--pid") ||
                option.equals("--ipc") ||
                option.equals("--platform") ||
                option.equals("--network-alias") ||
                option.equals("--health-cmd") ||
                option.equals("--health-interval") ||
                option.equals("--health-retries") ||
                option.equals("--health-timeout") ||
                option.equals("--stop-signal") ||
                option.equals("--stop-timeout") ||
                option.equals("--group-add") ||
                option.equals("--runtime") ||
                option.equals("--pids-limit");
    }

    // Nacos容器部署信息类
    private static class NacosDeployment {
        public String serverIp;
        public String containerName;
        public String installPath;
        public String runCommand;
        public String machineId;

        public NacosDeployment(String serverIp, String containerName, String installPath, String runCommand, String machineId) {
            this.serverIp = serverIp;
            this.containerName = containerName;
            this.installPath = installPath;
            this.runCommand = runCommand;
            this.machineId = machineId;
        }
    }
}
