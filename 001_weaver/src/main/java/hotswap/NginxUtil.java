/*
 * Merges nginx location blocks into the business server of front.conf or weapp.conf on each
 * front-end server and restarts every server whose file changed. The three public entry points
 * share one per-server flow. Each resolves the target servers, uses the deploy mode and the OS to
 * pick which conf files to probe, skips servers that already have the location, picks a write
 * target, and writes locally on this machine or through the agent's HTTP endpoints elsewhere.
 * Failures are gathered per server, and the remaining servers are still handled before one
 * combined exception is thrown. The location merge itself is done by NginxConfigTextEditor,
 * reached through updateNginxConfig.
 */
package hotswap;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.FrontInfo;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * Stateless utility: every member is static, and the two manager singletons below are the only
 * shared state.
 */
public class NginxUtil {
    private static final Logger logger = LoggerFactory.getLogger(NginxUtil.class);
    /**
     * Group 1 is the path text up to the first '{' and group 2 is the body up to the first '}'. A
     * body that holds its own braces is therefore cut at its first '}'.
     */
    private static final Pattern LOCATION_BLOCK_PATTERN = Pattern.compile(
            "\\s*location\\s+([^{]+)\\s*\\{([^}]*)\\}",
            Pattern.DOTALL
    );
    /**
     * A directive line must start with a name made of letters or underscores and must end in ';'.
     * For example, "alias /data/x;" passes, while "$v 1;" and "2x;" fail.
     */
    private static final Pattern VALID_DIRECTIVE_PATTERN = Pattern.compile(
            "^\\s*[a-zA-Z_]+.*?;\\s*$"
    );

    // 获取服务器信息
    private static final ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);

    // 获取机器信息
    private static final MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();

    // 辅助方法 - 验证location块内容
    private static void validateLocationBlock(String blockContent, String path, int locationIndex) {
        // Receives a location body taken by LOCATION_BLOCK_PATTERN, plus the block's 1-based
        // position and its path for error messages. It throws on the first bad line and returns
        // nothing on success.
        if (blockContent == null || blockContent.trim().isEmpty()) {
            throw new NginxConfigValidationException(
                    String.format("Location块 #%d (%s): 配置内容不能为空",
                            locationIndex, path)
            );
        }

        // lineNum counts from the first non-blank line of the trimmed body. Skipped blank and
        // comment lines still advance it, so reported line numbers are relative to that body.
        String[] lines = blockContent.trim().split("\n");
        boolean hasValidDirective = false;
        int lineNum = 1;

        for (String line : lines) {
            String trimmedLine = line.trim();

            // 跳过空行和注释
            if (trimmedLine.isEmpty() || trimmedLine.startsWith("#")) {
                lineNum++;
                continue;
            }

            // 检查嵌套location
            if (trimmedLine.contains("location")) {
                // A match here is a plain substring test. Any line containing the text "location",
                // even inside an argument, is rejected.
                throw new NginxConfigValidationException(
                        String.format("Location块 #%d (%s): 第%d行不允许嵌套location配置: %s",
                                locationIndex, path, lineNum, trimmedLine)
                );
            }

            // 检查分号结尾
            if (!trimmedLine.endsWith(";")) {
                throw new NginxConfigValidationException(
                        String.format("Location块 #%d (%s): 第%d行缺少分号结尾: %s",
                                locationIndex, path, lineNum, trimmedLine)
                );
            }

            // 验证指令格式
            if (!VALID_DIRECTIVE_PATTERN.matcher(trimmedLine).matches()) {
                // This check adds to the ';' test above: the line must also begin with a directive
                // name. Otherwise the line "; ;" would pass the earlier test.
                throw new NginxConfigValidationException(
                        String.format("Location块 #%d (%s): 第%d行指令格式不正确: %s",
                                locationIndex, path, lineNum, trimmedLine)
                );
            }

            hasValidDirective = true;
            lineNum++;
        }

        // A body made only of blank lines and comments reaches this point with the flag still
        // false.
        if (!hasValidDirective) {
            throw new NginxConfigValidationException(
                    String.format("Location块 #%d (%s): 必须包含至少一个有效的指令",
                            locationIndex, path)
            );
        }
    }

    /**
     * 同步 location 配置到前端服务器
     * 自动适配 Win 与 Linux 的文件及部署方式：
     *  - Windows: 仅写入 front.conf
     *  - Linux 合并部署：优先写入 front.conf；若不存在则写入 weapp.conf
     *  - Linux 分离部署：仅使用 front.conf
     * 已存在 location /visitstatic/ 时跳过；写入成功后按部署类型重启：
     *  - normal: 调用 ServerAction 停止/启动前端服务
     *  - docker: 执行命令 `docker restart nginx`
     * @param nginxConfigContent 包含 location 块的配置内容
     */
    public static void syncNginxConfig(String nginxConfigContent) {
        // The snippet is validated and reformatted before any server is touched, so malformed
        // input fails without writing anything. The formatted text is only a fallback:
        // buildVisitstaticValidatedConfig may replace it per server with a block built from that
        // server's own /api/file/visitstatic/ alias.
        try {
            // 校验并格式化配置
            String fallbackValidatedConfig = validateAndFormatNginxConfig(nginxConfigContent);

            // 先识别环境部署形态（影响 Linux 的目标文件选择策略）
            EnvDeployMode envDeployMode = detectEnvDeployMode();

            // 识别操作系统类型
            boolean windows = SystemUtil.getOsInfo().isWindows();

            // 目标服务器列表：优先前端列表，缺省按部署形态取 e10-front 或 nginx 服务
            String nginxDeployType = ServiceUtil.getServerDeployType("nginx");
            // Server selection runs in this order. If nginx is docker-deployed in a merged
            // environment, the servers named "nginx" are used. Otherwise the front list maps each
            // serverId to the first ServerInfo with that id, and ids with no match are dropped. If
            // the front list is empty, "e10-front" is used when the mode is SEPARATED and "nginx"
            // when it is MERGED. This list is not passed through distinctServerInfos.
            List<ServerInfo> serverInfos;
            if (!StrUtil.isEmpty(nginxDeployType) && "docker".equals(nginxDeployType) && envDeployMode == EnvDeployMode.MERGED) {
                serverInfos = serverInfoManager.getServerInfosByServerName("nginx");
            } else {
                List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
                if (CollectionUtils.isEmpty(frontInfoList)) {
                    serverInfos = envDeployMode == EnvDeployMode.SEPARATED
                            ? serverInfoManager.getServerInfosByServerName("e10-front")
                            : serverInfoManager.getServerInfosByServerName("nginx");
                } else {
                    serverInfos = frontInfoList.stream()
                            .flatMap(frontInfo -> {
                                List<ServerInfo> infos = serverInfoManager.getServerInfosByID(frontInfo.getServerId());
                                return CollectionUtils.isEmpty(infos) ? Stream.empty() : Stream.of(infos.get(0));
                            })
                            .collect(Collectors.toList());
                }
            }

            if (CollectionUtils.isEmpty(serverInfos)) {
                throw new RuntimeException("未找到任何前端服务器");
            }

            List<String> errors = new ArrayList<>();

            for (ServerInfo frontServer : serverInfos) {
                // Set only after a write succeeds. The restart block below reads it, so a server
                // that was skipped or failed is not restarted.
                boolean patched = false;
                try {
                    String serverName = frontServer.getServerName();
                    // The OS is that of the JVM running this code, so it holds only for a server on
                    // this machine; any other is taken as Linux. On non-Windows the install path
                    // goes through formatLinuxPath first.
                    boolean isWindows = windows && machineInfoManager.isMasterMonitor(frontServer.getMachineInfo().getId());
                    // Local Windows paths are used as given. Every other path is normalised by
                    // formatLinuxPath before "/nginx/conf.d" or "/conf.d" is appended.
                    String installPath = isWindows
                            ? frontServer.getInstallPath()
                            : SharedUtility.formatLinuxPath(frontServer.getInstallPath());
                    String confDir = resolveConfDir(serverName, installPath);

                    String frontConfPath = confDir + "/front.conf";
                    String weappConfPath = confDir + "/weapp.conf";

                    // 检测 location /visitstatic/ 是否已存在，避免重复新增
                    List<String> probeFiles = buildVisitstaticProbeFiles(isWindows, envDeployMode, frontConfPath, weappConfPath);
                    MachineInfo frontMachine = frontServer.getMachineInfo();
                    // If any probed file already has /visitstatic in its business server, the
                    // continue skips both the write and the restart for this server.
                    boolean alreadyExists = existsVisitstaticInAnyFile(frontMachine, probeFiles);
                    if (alreadyExists) {
                        LoggerUtil.writeInfoLog("检测到已存在 location /visitstatic/，跳过配置新增，服务器: {}", frontMachine.getIp());
                        continue;
                    }

                    // On Linux in a merged environment, front.conf wins and weapp.conf is the
                    // fallback. On Windows, or when the mode is SEPARATED, only front.conf is
                    // accepted. The method throws when the chosen file does not exist.
                    String targetFile = chooseVisitstaticWriteTarget(isWindows, envDeployMode, frontMachine, frontConfPath, weappConfPath);

                    // 优先使用同机配置中 /api/file/visitstatic/ 的 alias 生成 location
                    String validatedConfig = buildVisitstaticValidatedConfig(frontMachine, probeFiles, fallbackValidatedConfig);

                    // The master-monitor machine is this JVM's own machine, so its file is edited
                    // directly. Any other machine receives the block and the target path through
                    // the agent's syncNginxConfig endpoint, which performs the merge there.
                    if (machineInfoManager.isMasterMonitor(frontMachine.getId())) {
                        // 本地同步
                        syncConfigLocally(targetFile, validatedConfig, installPath);
                        LoggerUtil.writeInfoLog("成功同步到主节点服务器: {}", frontMachine.getIp());
                        patched = true;
                    } else {
                        // 远程同步
                        syncConfigRemotely(frontMachine.getIp(), targetFile, validatedConfig, installPath);
                        LoggerUtil.writeInfoLog("成功同步到代理节点服务器: {}", frontMachine.getIp());
                        patched = true;
                    }
                } catch (Exception e) {
                    String errorMsg = String.format("同步到服务器 %s 失败: %s",
                            frontServer.getMachineInfo().getIp(), e.getMessage());
                    logger.error(errorMsg, e);
                    errors.add(errorMsg);
                }

                // 写入成功后按部署类型重启
                try {
                    // The restart runs in its own try, so a restart failure is only logged. It
                    // does not enter errors and does not fail the call.
                    if (!patched) {
                        continue;
                    }
                    String deployType = ServiceUtil.getServerDeployType(frontServer.getServerName());
                    // For a "normal" deployment the service is stopped and then started through
                    // ServerAction, using the server's id and name. Any other deploy type except
                    // "docker" gets no restart.
                    if ("normal".equals(deployType)) {

                        Map<String, Object> requestMap = new HashMap<>();
                        requestMap.put("id", frontServer.getId());
                        requestMap.put("serverName", frontServer.getServerName());
                        ServerAction.getInstance().stopServer(requestMap);
                        LoggerUtil.writeInfoLog("Nginx E10 配置修改-停止 " + frontServer.getMachineInfo().getIp() + " Nginx 成功");
                        ServerAction.getInstance().startServer(requestMap);
                        LoggerUtil.writeInfoLog("Nginx E10 配置修改-启动 " + frontServer.getMachineInfo().getIp() + " Nginx 成功");
                    } else if ("docker".equals(deployType)) {
                        // 重启 docker 中的 nginx 容器
                        String cmd = "docker restart nginx";
                        // 主节点本机直接执行，代理节点通过接口执行
                        if (machineInfoManager.isMasterMonitor(frontServer.getMachineInfo().getId())) {
                            CommandUtil.execSystemCommand(cmd);
                        } else {
                            Map<String, Object> params = new HashMap<>();
                            params.put("command", cmd);
                            // A remote machine runs the restart command through the agent's
                            // execSystemCommand endpoint. Connect and read timeouts are both
                            // 60,000 ms.
                            HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", frontServer.getMachineInfo().getIp(), params, 60 * 1000, 60 * 1000);
                        }
                    }
                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "重启周边失败");
                }
            }

            // Reached only after every server has been tried. The message lists one "server IP:
            // reason" line for each failed server.
            if (!errors.isEmpty()) {
                throw new RuntimeException("部分服务器同步失败:\n" + String.join("\n", errors));
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "同步 nginx 配置失败");
            // Everything, including the combined per-server failure, is rethrown as a new
            // RuntimeException carrying only the message text. The original exception is logged
            // just above.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 注入 visitstatic 的 location 块
     * <p>
     * 说明：
     * - 入参为已渲染完成的 location /visitstatic/ 配置块
     * - 内部会进行基本结构校验并格式化后再写入前端配置文件（Windows: front.conf；Linux: front/weapp 按部署形态选择）
     * - 失败即抛异常，成功时自动重启前端服务
     *
     * @param visitstaticLocationBlock location /visitstatic/ 的完整配置块
     */
    public static void applyVisitstaticLocationPatch(String visitstaticLocationBlock) {
        // A thin alias for syncNginxConfig. The same validation, per-server skip and restart rules
        // apply.
        syncNginxConfig(visitstaticLocationBlock);
    }

    /**
     * 替换业务 server 中旧的 OPTIONS 204 写法，并在缺失时新增 location /.well-known/caldav 的 proxy_pass 配置
     */
    public static void applyCorsOptionsAndCaldavPatch() {
        // This patch has two stages per server. First the old OPTIONS handling in the business
        // server of every existing probe file is rewritten in place. Then a /.well-known/caldav
        // location is appended if no file has one. The server is restarted once if either stage
        // wrote anything.
        boolean windows = SystemUtil.getOsInfo().isWindows();
        EnvDeployMode envDeployMode = detectEnvDeployMode();

        // In a SEPARATED environment both the "e10-front" and the "nginx" servers are patched.
        // Otherwise the list comes from resolveFrontServerInfos.
        List<ServerInfo> serverInfos = resolveServerInfosForCorsPatch(envDeployMode);
        if (CollectionUtils.isEmpty(serverInfos)) {
            throw new RuntimeException("未找到任何前端/Nginx服务器，无法执行 250901 配置修复");
        }

        List<String> errors = new ArrayList<>();
        for (ServerInfo serverInfo : serverInfos) {
            boolean patched = false;
            try {
                String serverName = serverInfo.getServerName();
                // Windows only for a server on this machine, as in syncNginxConfig.
                boolean isWindows = windows && machineInfoManager.isMasterMonitor(serverInfo.getMachineInfo().getId());
                String installPath = isWindows
                        ? serverInfo.getInstallPath()
                        : SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
                String confDir = resolveConfDir(serverName, installPath);

                String frontConfPath = confDir + "/front.conf";
                String weappConfPath = confDir + "/weapp.conf";

                MachineInfo machine = serverInfo.getMachineInfo();
                String machineId = machine.getId();
                boolean masterMonitor = machineInfoManager.isMasterMonitor(machineId);

                List<String> probeFiles = buildProbeFilesForCorsPatch(isWindows, frontConfPath, weappConfPath);
                // One existence query covers every probe file of this machine. Files reported
                // missing are never read, and they are absent from the contents map.
                Map<String, Boolean> existsMap = RemoteFileUtil.checkFilesExsits(probeFiles, machineId);

                Map<String, String> contents = new HashMap<>();
                // All existing files are read up front. The caldav check later scans these cached
                // texts, so each file is read once per server for the check.
                for (String filePath : probeFiles) {
                    if (!Boolean.TRUE.equals(existsMap.get(filePath))) {
                        continue;
                    }
                    String content = masterMonitor ? safeReadLocal(filePath) : safeReadRemote(filePath, machineId);
                    contents.put(filePath, content);
                }

                String preferLocationFile = null;
                for (String filePath : probeFiles) {
                    String content = contents.get(filePath);
                    if (StrUtil.isBlank(content)) {
                        continue;
                    }

                    // When the editor returns text equal to the input, there is nothing to replace
                    // and the file is left alone, with no backup or write.
                    String updated = NginxConfigTextEditor.replaceOldOptions204InBusinessServer(content);
                    if (StrUtil.equals(content, updated)) {
                        continue;
                    }

                    writeConfigFileWithBackup(machine, filePath, updated);
                    // The cache is refreshed with the rewritten text so the caldav check scans
                    // what is now on disk. syncConfigLocally also re-reads the file, so its merge
                    // starts from the rewritten version.
                    contents.put(filePath, updated);
                    patched = true;
                    // The first file whose OPTIONS logic changed becomes the preferred target for
                    // the caldav block. Both edits then land in the same file where possible.
                    if (preferLocationFile == null) {
                        preferLocationFile = filePath;
                    }
                    LoggerUtil.writeInfoLog("250901：已更新 OPTIONS CORS 逻辑，文件：" + filePath);
                }

                boolean caldavExists = false;
                // A single file with the location anywhere in its business server is enough to
                // skip the append for the whole server.
                for (String content : contents.values()) {
                    if (NginxConfigTextEditor.hasLocationInBusinessServer(content, "/.well-known/caldav")) {
                        caldavExists = true;
                        break;
                    }
                }

                if (!caldavExists) {
                    // Falls back to the mode- and OS-based choice when no file was rewritten, or
                    // when the preferred file is not reported as existing.
                    String targetFile = chooseWriteTargetForCaldavLocation(isWindows, envDeployMode, machine, existsMap, frontConfPath, weappConfPath, preferLocationFile);
                    String caldavLocationBlock = buildCaldavLocationBlock();

                    // The caldav block goes straight to the merge step without
                    // validateAndFormatNginxConfig, so its text is inserted as built.
                    if (machineInfoManager.isMasterMonitor(machineId)) {
                        syncConfigLocally(targetFile, caldavLocationBlock, installPath);
                    } else {
                        syncConfigRemotely(machine.getIp(), targetFile, caldavLocationBlock, installPath);
                    }
                    patched = true;
                    LoggerUtil.writeInfoLog("250901：已新增 location /.well-known/caldav，文件：" + targetFile);
                } else {
                    LoggerUtil.writeInfoLog("250901：检测到已存在 location /.well-known/caldav，跳过新增，服务器：" + machine.getIp());
                }
            } catch (Exception e) {
                // A failure in the caldav stage still leaves patched true if the OPTIONS stage had
                // already written. That server is restarted below and also reported in errors.
                String errorMsg = String.format("250901：同步到服务器 %s 失败: %s",
                        serverInfo.getMachineInfo().getIp(), e.getMessage());
                logger.error(errorMsg, e);
                errors.add(errorMsg);
            }

            // Restart failures are swallowed inside restartFrontServerSafely, so only failures
            // from the try above can make this call throw.
            if (patched) {
                restartFrontServerSafely(serverInfo);
            }
        }

        if (!errors.isEmpty()) {
            throw new RuntimeException("250901：部分服务器同步失败:\n" + String.join("\n", errors));
        }
    }

    /**
     * Nginx 增加 /mapping/intauthclient 映射规则
     */
    public static void applyIntauthclientMappingPatch() {
        // Appends a /mapping/intauthclient location whose root is copied from an existing
        // login-type location in the same file. Servers that already have the location are
        // skipped, and there is no restart for them.
        boolean windows = SystemUtil.getOsInfo().isWindows();
        EnvDeployMode envDeployMode = detectEnvDeployMode();

        List<ServerInfo> serverInfos = resolveFrontServerInfos(envDeployMode);
        if (CollectionUtils.isEmpty(serverInfos)) {
            throw new RuntimeException("未找到任何前端服务器，无法执行 251201 配置修复");
        }

        List<String> errors = new ArrayList<>();
        for (ServerInfo serverInfo : serverInfos) {
            boolean patched = false;
            try {
                String serverName = serverInfo.getServerName();
                // Windows only for a server on this machine, as in syncNginxConfig.
                boolean isWindows = windows && machineInfoManager.isMasterMonitor(serverInfo.getMachineInfo().getId());
                String installPath = isWindows
                        ? serverInfo.getInstallPath()
                        : SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
                String confDir = resolveConfDir(serverName, installPath);

                String frontConfPath = confDir + "/front.conf";
                String weappConfPath = confDir + "/weapp.conf";

                MachineInfo machine = serverInfo.getMachineInfo();
                String machineId = machine.getId();
                boolean masterMonitor = machineInfoManager.isMasterMonitor(machineId);

                List<String> probeFiles = buildProbeFilesForLocationPatch(isWindows, envDeployMode, frontConfPath, weappConfPath);
                Map<String, Boolean> existsMap = RemoteFileUtil.checkFilesExsits(probeFiles, machineId);

                // The skip check reads every existing probe file. The root lookup below reads only
                // the chosen target.
                boolean exists = existsLocationInAnyFile(machine, probeFiles, existsMap, "/mapping/intauthclient");
                if (exists) {
                    LoggerUtil.writeInfoLog("251201：检测到已存在 location /mapping/intauthclient，跳过新增，服务器：" + machine.getIp());
                    continue;
                }

                String targetFile = chooseWriteTargetForLocationPatch(isWindows, envDeployMode, machine, existsMap, frontConfPath, weappConfPath);
                // safeReadLocal returns null for a missing file, and
                // resolveRootForIntauthclientMapping maps null or blank text to null. In that case
                // the error below is raised rather than a write.
                String baseContent = masterMonitor ? safeReadLocal(targetFile) : safeReadRemote(targetFile, machineId);
                // The root is taken only from the target file, even when weapp.conf was also
                // probed.
                String rootFromLogin = resolveRootForIntauthclientMapping(baseContent);
                if (StrUtil.isBlank(rootFromLogin)) {
                    throw new RuntimeException("251201：未能在配置中找到 location /login 的 root 指令，无法自动推导 /mapping/intauthclient 的 root，文件：" + targetFile);
                }

                // For example, a /login root of "/srv/web" gives a block with "root /srv/web;",
                // then try_files into /build/intauthclient/verify/index.html and a Cache-Control
                // header taken from $my_Cache_Control.
                String mappingBlock = buildIntauthclientMappingBlock(rootFromLogin);
                if (masterMonitor) {
                    syncConfigLocally(targetFile, mappingBlock, installPath);
                } else {
                    syncConfigRemotely(machine.getIp(), targetFile, mappingBlock, installPath);
                }
                patched = true;
                LoggerUtil.writeInfoLog("251201：已新增 location /mapping/intauthclient，文件：" + targetFile);
            } catch (Exception e) {
                String errorMsg = String.format("251201：同步到服务器 %s 失败: %s",
                        serverInfo.getMachineInfo().getIp(), e.getMessage());
                logger.error(errorMsg, e);
                errors.add(errorMsg);
            }

            if (patched) {
                restartFrontServerSafely(serverInfo);
            }
        }

        if (!errors.isEmpty()) {
            throw new RuntimeException("251201：部分服务器同步失败:\n" + String.join("\n", errors));
        }
    }

    /**
     * Returns the root of the first location found, checking "/login" and then the fallbacks in
     * array order. If none of them has a non-blank root in the business server, it returns null.
     */
    private static String resolveRootForIntauthclientMapping(String configText) {
        if (StrUtil.isBlank(configText)) {
            return null;
        }
        String root = NginxConfigTextEditor.findRootInBusinessServerLocation(configText, "/login");
        if (StrUtil.isNotBlank(root)) {
            return root;
        }
        // The order matters. When several of these locations exist with different roots, the
        // earlier one in this list decides the root.
        String[] fallbackLocations = new String[]{"/adminlogin", "/customlogin", "/signup", "/passport"};
        for (String location : fallbackLocations) {
            root = NginxConfigTextEditor.findRootInBusinessServerLocation(configText, location);
            if (StrUtil.isNotBlank(root)) {
                return root;
            }
        }
        return null;
    }

    /**
     * The environment counts as SEPARATED as soon as at least one "e10-front" server is
     * registered. No such server, or any lookup error, gives MERGED.
     */
    private static EnvDeployMode detectEnvDeployMode() {
        try {
            List<ServerInfo> e10FrontServers = serverInfoManager.getServerInfosByServerName("e10-front");
            if (!CollectionUtils.isEmpty(e10FrontServers)) {
                return EnvDeployMode.SEPARATED;
            }
            return EnvDeployMode.MERGED;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "判定环境部署形态失败，默认按合并部署处理");
            return EnvDeployMode.MERGED;
        }
    }

    /**
     * Server "nginx" keeps conf.d directly under its install path, and every other server keeps it
     * under nginx/. "/opt/w" gives "/opt/w/conf.d" for nginx and "/opt/w/nginx/conf.d" otherwise;
     * "/" suits a remote Linux machine and Java on Windows alike.
     */
    private static String resolveConfDir(String serverName, String installPath) {
        if ("nginx".equals(serverName)) {
            return installPath + "/conf.d";
        }
        return installPath + "/nginx/conf.d";
    }

    /**
     * Chooses servers by the same three-way rule as syncNginxConfig. The difference is that each
     * result passes through distinctServerInfos.
     */
    private static List<ServerInfo> resolveFrontServerInfos(EnvDeployMode envDeployMode) {
        String nginxDeployType = ServiceUtil.getServerDeployType("nginx");
        if (!StrUtil.isEmpty(nginxDeployType) && "docker".equals(nginxDeployType) && envDeployMode == EnvDeployMode.MERGED) {
            return distinctServerInfos(serverInfoManager.getServerInfosByServerName("nginx"));
        }

        List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
        if (CollectionUtils.isEmpty(frontInfoList)) {
            List<ServerInfo> fallback = envDeployMode == EnvDeployMode.SEPARATED
                    ? serverInfoManager.getServerInfosByServerName("e10-front")
                    : serverInfoManager.getServerInfosByServerName("nginx");
            return distinctServerInfos(fallback);
        }

        List<ServerInfo> serverInfos = frontInfoList.stream()
                .flatMap(frontInfo -> {
                    List<ServerInfo> infos = serverInfoManager.getServerInfosByID(frontInfo.getServerId());
                    return CollectionUtils.isEmpty(infos) ? Stream.empty() : Stream.of(infos.get(0));
                })
                .collect(Collectors.toList());
        return distinctServerInfos(serverInfos);
    }

    /**
     * Only the SEPARATED branch differs from resolveFrontServerInfos. It merges both server lists,
     * with front servers first, then de-duplicates them.
     */
    private static List<ServerInfo> resolveServerInfosForCorsPatch(EnvDeployMode envDeployMode) {
        if (envDeployMode == EnvDeployMode.SEPARATED) {
            List<ServerInfo> rs = new ArrayList<>();
            List<ServerInfo> fronts = serverInfoManager.getServerInfosByServerName("e10-front");
            if (!CollectionUtils.isEmpty(fronts)) {
                rs.addAll(fronts);
            }
            List<ServerInfo> nginx = serverInfoManager.getServerInfosByServerName("nginx");
            if (!CollectionUtils.isEmpty(nginx)) {
                rs.addAll(nginx);
            }
            return distinctServerInfos(rs);
        }
        return resolveFrontServerInfos(envDeployMode);
    }

    /**
     * Duplicates are keyed by "serverName:id". A repeated key keeps its first position in the
     * order, but LinkedHashMap.put stores the later object. Null entries are dropped, and a null
     * or empty input is returned as is.
     */
    private static List<ServerInfo> distinctServerInfos(List<ServerInfo> serverInfos) {
        if (CollectionUtils.isEmpty(serverInfos)) {
            return serverInfos;
        }
        Map<String, ServerInfo> map = new LinkedHashMap<>();
        for (ServerInfo serverInfo : serverInfos) {
            if (serverInfo == null) {
                continue;
            }
            String id = serverInfo.getId();
            if (StrUtil.isBlank(id)) {
                // A blank id cannot be matched, so the current map size serves as a unique key.
                // Every such entry is then kept.
                map.put(String.valueOf(map.size()), serverInfo);
                continue;
            }
            map.put(serverInfo.getServerName() + ":" + id, serverInfo);
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Unlike the location probes, weapp.conf is probed on every non-Windows server whatever the
     * deploy mode.
     */
    private static List<String> buildProbeFilesForCorsPatch(boolean isWindows, String frontConfPath, String weappConfPath) {
        List<String> files = new ArrayList<>();
        files.add(frontConfPath);
        if (!isWindows) {
            files.add(weappConfPath);
        }
        return files;
    }

    /**
     * weapp.conf is probed only on Linux in a merged environment. On Windows, or when SEPARATED,
     * only front.conf is inspected.
     */
    private static List<String> buildProbeFilesForLocationPatch(boolean isWindows, EnvDeployMode envDeployMode, String frontConfPath, String weappConfPath) {
        List<String> files = new ArrayList<>();
        files.add(frontConfPath);
        if (!isWindows && envDeployMode == EnvDeployMode.MERGED) {
            files.add(weappConfPath);
        }
        return files;
    }

    /**
     * Returns false when there is no machine, no probe files or no existence map, which lets the
     * caller go on to write. Otherwise it stops at the first existing file whose business server
     * has the location.
     */
    private static boolean existsLocationInAnyFile(MachineInfo machine, List<String> probeFiles, Map<String, Boolean> existsMap, String locationPath) {
        if (machine == null || CollectionUtils.isEmpty(probeFiles) || existsMap == null) {
            return false;
        }
        String machineId = machine.getId();
        boolean masterMonitor = machineInfoManager.isMasterMonitor(machineId);
        for (String filePath : probeFiles) {
            if (!Boolean.TRUE.equals(existsMap.get(filePath))) {
                continue;
            }
            String content = masterMonitor ? safeReadLocal(filePath) : safeReadRemote(filePath, machineId);
            if (NginxConfigTextEditor.hasLocationInBusinessServer(content, locationPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Files are tried in a fixed order. Linux outside SEPARATED takes front.conf, then weapp.conf.
     * Windows or SEPARATED requires front.conf. A missing candidate throws rather than creating a
     * file. The existsMap must contain both paths, and a missing key counts as absent.
     */
    private static String chooseWriteTargetForLocationPatch(boolean isWindows, EnvDeployMode envDeployMode, MachineInfo machine,
                                                           Map<String, Boolean> existsMap, String frontConfPath,
                                                           String weappConfPath) {
        if (machine == null) {
            throw new RuntimeException("machine 为空，无法选择写入目标文件");
        }
        boolean frontExists = Boolean.TRUE.equals(existsMap.get(frontConfPath));
        boolean weappExists = Boolean.TRUE.equals(existsMap.get(weappConfPath));

        if (!isWindows && envDeployMode != EnvDeployMode.SEPARATED) {
            if (frontExists) return frontConfPath;
            if (weappExists) return weappConfPath;
            throw new RuntimeException("未找到 front.conf/weapp.conf，无法自动新增配置，路径：" + frontConfPath + " 或 " + weappConfPath);
        }

        if (!frontExists) {
            throw new RuntimeException("未找到 front.conf，无法自动新增配置，路径：" + frontConfPath);
        }
        return frontConfPath;
    }

    /**
     * Here a Linux SEPARATED server may fall back to weapp.conf, whereas
     * chooseWriteTargetForLocationPatch would demand front.conf in that case. Every other
     * combination is delegated to that method.
     */
    private static String chooseWriteTargetForCaldavLocation(boolean isWindows, EnvDeployMode envDeployMode, MachineInfo machine,
                                                              Map<String, Boolean> existsMap, String frontConfPath,
                                                              String weappConfPath, String preferFile) {
        if (StrUtil.isNotBlank(preferFile) && Boolean.TRUE.equals(existsMap.get(preferFile))) {
            return preferFile;
        }
        if (!isWindows && envDeployMode == EnvDeployMode.SEPARATED) {
            boolean frontExists = Boolean.TRUE.equals(existsMap.get(frontConfPath));
            boolean weappExists = Boolean.TRUE.equals(existsMap.get(weappConfPath));
            if (frontExists) return frontConfPath;
            if (weappExists) return weappConfPath;
            throw new RuntimeException("未找到 front.conf/weapp.conf，无法自动新增 caldav 配置，路径：" + frontConfPath + " 或 " + weappConfPath);
        }
        return chooseWriteTargetForLocationPatch(isWindows, envDeployMode, machine, existsMap, frontConfPath, weappConfPath);
    }

    /**
     * A fixed block with two-space indents matching the formatted output. It has no alias or root
     * taken from the server's files.
     */
    private static String buildCaldavLocationBlock() {
        return "location /.well-known/caldav {\n        proxy_pass http://weaver-gateway-re/papi/ebcalendar/.well-known/caldav;\n    }";
    }

    /**
     * The alias is trimmed and inserted verbatim, so it must already carry any trailing '/' the
     * target location needs.
     */
    private static String buildVisitstaticLocationBlock(String aliasPath) {
        String alias = StrUtil.trim(aliasPath);
        return "location /visitstatic/ {\n        alias " + alias + ";\n    }";
    }

    /**
     * The root is trimmed and inserted verbatim. The remaining directives are fixed text.
     */
    private static String buildIntauthclientMappingBlock(String rootPath) {
        String root = StrUtil.trim(rootPath);
        return "location /mapping/intauthclient {\n        root " + root + ";\n        try_files /$uri /build/intauthclient/verify/index.html;\n        add_header Cache-Control $my_Cache_Control;\n    }";
    }

    /**
     * Returns the fallback unchanged when the input snippet has no /visitstatic location. When it
     * does have one, the snippet is fully replaced by a block whose alias comes from this server's
     * /api/file/visitstatic/ location. Any other locations in the input are dropped. If no alias
     * is found, it throws.
     */
    private static String buildVisitstaticValidatedConfig(MachineInfo machine, List<String> probeFiles, String fallbackValidatedConfig) {
        if (machine == null || CollectionUtils.isEmpty(probeFiles)) {
            return fallbackValidatedConfig;
        }
        // The snippet is already formatted, so "location /visitstatic/ {" has become "location
        // /visitstatic {". The regex therefore matches the normalised "/visitstatic" followed by
        // whitespace, '{' or end of line.
        if (!hasLocationInValidatedSnippet(fallbackValidatedConfig, "/visitstatic")) {
            return fallbackValidatedConfig;
        }
        String machineId = machine.getId();
        boolean masterMonitor = machineInfoManager.isMasterMonitor(machineId);

        String aliasFromApi = resolveVisitstaticAliasFromApiLocation(machine, masterMonitor, probeFiles);
        if (StrUtil.isBlank(aliasFromApi)) {
            throw new RuntimeException("未能从 location /api/file/visitstatic/ 推导 alias（未找到 alias 指令），无法自动新增 location /visitstatic/，服务器：" + machine.getIp());
        }

        String visitstaticBlock = buildVisitstaticLocationBlock(aliasFromApi);
        return validateAndFormatNginxConfig(visitstaticBlock);
    }

    private static boolean hasLocationInValidatedSnippet(String validatedSnippet, String locationPath) {
        if (StrUtil.isBlank(validatedSnippet) || StrUtil.isBlank(locationPath)) {
            return false;
        }
        String normalized = normalizeLocationPath(locationPath);
        // Pattern.quote keeps characters such as '.' or '~' in the path literal. The trailing
        // group stops "/visitstatic" from matching "/visitstaticx".
        Pattern p = Pattern.compile("(?m)^\\s*location\\s+" + Pattern.quote(normalized) + "(\\s|\\{|$)");
        return p.matcher(validatedSnippet).find();
    }

    /**
     * Existence is checked again here, independently of the caller's probe. Files are scanned in
     * probe order, so the alias in front.conf wins over the one in weapp.conf.
     */
    private static String resolveVisitstaticAliasFromApiLocation(MachineInfo machine, boolean masterMonitor, List<String> probeFiles) {
        if (machine == null || CollectionUtils.isEmpty(probeFiles)) {
            return null;
        }
        String machineId = machine.getId();
        Map<String, Boolean> existsMap = RemoteFileUtil.checkFilesExsits(probeFiles, machineId);
        for (String filePath : probeFiles) {
            if (!Boolean.TRUE.equals(existsMap.get(filePath))) {
                continue;
            }
            String content = masterMonitor ? safeReadLocal(filePath) : safeReadRemote(filePath, machineId);
            String alias = NginxConfigTextEditor.findAliasInBusinessServerLocation(content, "/api/file/visitstatic/");
            if (StrUtil.isNotBlank(alias)) {
                LoggerUtil.writeInfoLog("从配置中推导到 visitstatic alias：{}，来源文件：{}", alias, filePath);
                return alias;
            }
        }
        return null;
    }

    /**
     * Replaces a whole file's text and keeps a timestamped .bak copy next to it. On this machine a
     * failed write is rolled back from that copy. On another machine the backup must succeed
     * first, and the written text is then read back and compared.
     */
    private static void writeConfigFileWithBackup(MachineInfo machine, String filePath, String content) {
        if (machine == null) {
            throw new RuntimeException("machine 为空，无法写入配置文件");
        }
        if (StrUtil.isBlank(filePath)) {
            throw new RuntimeException("filePath 为空，无法写入配置文件");
        }

        String machineId = machine.getId();
        boolean masterMonitor = machineInfoManager.isMasterMonitor(machineId);
        String dataStr = DateUtil.format(new Date(), "yyyyMMddHHmmss");
        // For example, "/n/conf.d/front.conf" gets the backup
        // "/n/conf.d/front.conf-<yyyyMMddHHmmss>.bak".
        String backupPath = filePath + "-" + dataStr + ".bak";

        // If the source file is missing, the copy throws before any backup exists. The rollback is
        // then skipped and only the wrapped error is thrown.
        if (masterMonitor) {
            try {
                FileUtil.copy(filePath, backupPath, true);
                Files.write(Paths.get(filePath), StrUtil.nullToEmpty(content).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "写入本地 Nginx 配置失败，尝试回滚，文件：" + filePath + "，备份：" + backupPath);
                try {
                    if (FileUtil.exist(backupPath)) {
                        FileUtil.copy(backupPath, filePath, true);
                    }
                } catch (Exception rollbackEx) {
                    LoggerUtil.writeErrorLog(rollbackEx, "回滚本地 Nginx 配置失败，文件：" + filePath + "，备份：" + backupPath);
                }
                throw new RuntimeException("写入本地 Nginx 配置失败：" + e.getMessage(), e);
            }
            return;
        }

        // No write is attempted unless the remote backup was made, so a rollback source always
        // exists.
        boolean backupOk = RemoteFileUtil.copyFileForMachineId(filePath, backupPath, machineId);
        if (!backupOk) {
            throw new RuntimeException("代理节点备份 Nginx 配置失败，文件：" + filePath + "，备份：" + backupPath);
        }

        boolean ok;
        try {
            ok = RemoteFileUtil.writeToFilePreservePermissions(filePath, StrUtil.nullToEmpty(content), machineId);
        } catch (Exception e) {
            ok = false;
            LoggerUtil.writeErrorLog(e, "代理节点写入 Nginx 配置异常，文件：" + filePath);
        }

        if (!ok) {
            LoggerUtil.writeInfoLog("代理节点写入 Nginx 配置失败，尝试回滚，文件：" + filePath + "，备份：" + backupPath);
            try {
                RemoteFileUtil.copyFileForMachineId(backupPath, filePath, machineId);
            } catch (Exception ignored) {
            }
            throw new RuntimeException("代理节点写入 Nginx 配置失败，文件：" + filePath);
        }

        // The read-back comparison ignores line-separator differences, so CRLF against LF is not a
        // mismatch. Any other difference restores the backup and throws. Errors during rollback
        // are ignored so that the original cause is reported.
        String remoteContent = safeReadRemote(filePath, machineId);
        if (!NginxTextPatchUtil.equalsIgnoreLineSeparators(remoteContent, content)) {
            LoggerUtil.writeInfoLog("代理节点写入后校验失败，尝试回滚，文件：" + filePath + "，备份：" + backupPath);
            try {
                RemoteFileUtil.copyFileForMachineId(backupPath, filePath, machineId);
            } catch (Exception ignored) {
            }
            throw new RuntimeException("代理节点写入后校验失败，文件：" + filePath);
        }
    }

    /**
     * First looks for an exact parsed block, then falls back to a line-start regex. The regex also
     * finds locations whose bodies contain braces, which the block parser cannot match.
     */
    private static boolean hasLocationFast(String configText, String locationPath) {
        if (StrUtil.isBlank(configText) || StrUtil.isBlank(locationPath)) {
            return false;
        }
        if (hasLocation(configText, locationPath)) {
            return true;
        }
        String normalized = normalizeLocationPath(locationPath);
        Pattern p = Pattern.compile("(?m)^\\s*location\\s+" + Pattern.quote(normalized) + "(\\s|\\{|$)");
        return p.matcher(configText).find();
    }

    /**
     * Follows the same restart rules as syncNginxConfig. Errors are only logged, so patching of
     * the remaining servers goes on.
     */
    private static void restartFrontServerSafely(ServerInfo serverInfo) {
        try {
            String deployType = ServiceUtil.getServerDeployType(serverInfo.getServerName());
            if ("normal".equals(deployType)) {
                Map<String, Object> requestMap = new HashMap<>();
                requestMap.put("id", serverInfo.getId());
                requestMap.put("serverName", serverInfo.getServerName());
                ServerAction.getInstance().stopServer(requestMap);
                LoggerUtil.writeInfoLog("Nginx 配置修改-停止 " + serverInfo.getMachineInfo().getIp() + " " + serverInfo.getServerName() + " 成功");
                ServerAction.getInstance().startServer(requestMap);
                LoggerUtil.writeInfoLog("Nginx 配置修改-启动 " + serverInfo.getMachineInfo().getIp() + " " + serverInfo.getServerName() + " 成功");
            } else if ("docker".equals(deployType)) {
                // 重启 docker 中的 nginx 容器
                String cmd = "docker restart nginx";
                // 主节点本机直接执行，代理节点通过接口执行
                if (machineInfoManager.isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                    CommandUtil.execSystemCommand(cmd);
                } else {
                    Map<String, Object> params = new HashMap<>();
                    params.put("command", cmd);
                    HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), params, 60 * 1000, 60 * 1000);
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "重启周边失败");
        }
    }

    /**
     * Has the same probe rule as buildProbeFilesForLocationPatch: weapp.conf only on Linux in a
     * merged environment.
     */
    private static List<String> buildVisitstaticProbeFiles(boolean isWindows, EnvDeployMode envDeployMode, String frontConfPath, String weappConfPath) {
        List<String> files = new ArrayList<>();
        files.add(frontConfPath);
        if (!isWindows && envDeployMode == EnvDeployMode.MERGED) {
            files.add(weappConfPath);
        }
        return files;
    }

    /**
     * Performs its own existence query. It returns on the first file that already has
     * /visitstatic, and that file is logged.
     */
    private static boolean existsVisitstaticInAnyFile(MachineInfo machine, List<String> probeFiles) {
        if (machine == null || CollectionUtils.isEmpty(probeFiles)) {
            return false;
        }
        String machineId = machine.getId();
        boolean masterMonitor = machineInfoManager.isMasterMonitor(machineId);
        Map<String, Boolean> existsMap = RemoteFileUtil.checkFilesExsits(probeFiles, machineId);
        for (String filePath : probeFiles) {
            if (!Boolean.TRUE.equals(existsMap.get(filePath))) {
                continue;
            }
            String content = masterMonitor ? safeReadLocal(filePath) : safeReadRemote(filePath, machineId);
            if (NginxConfigTextEditor.hasLocationInBusinessServer(content, "/visitstatic")) {
                LoggerUtil.writeInfoLog("检测到已存在 location /visitstatic/，文件：" + filePath);
                return true;
            }
        }
        return false;
    }

    /**
     * The existence query always covers both files, even on Windows, where weapp.conf is never
     * chosen.
     */
    private static String chooseVisitstaticWriteTarget(boolean isWindows, EnvDeployMode envDeployMode, MachineInfo machine,
                                                       String frontConfPath, String weappConfPath) {
        String machineId = machine.getId();
        java.util.Map<String, Boolean> existsMap = RemoteFileUtil.checkFilesExsits(Arrays.asList(frontConfPath, weappConfPath), machineId);
        boolean frontExists = Boolean.TRUE.equals(existsMap.get(frontConfPath));
        boolean weappExists = Boolean.TRUE.equals(existsMap.get(weappConfPath));

        if (!isWindows && envDeployMode != EnvDeployMode.SEPARATED) {
            if (frontExists) return frontConfPath;
            if (weappExists) return weappConfPath;
            throw new RuntimeException("未找到 front.conf/weapp.conf，无法自动新增 /visitstatic，路径：" + frontConfPath + " 或 " + weappConfPath);
        }

        if (!frontExists) {
            throw new RuntimeException("未找到 front.conf，无法自动新增 /visitstatic，路径：" + frontConfPath);
        }
        return frontConfPath;
    }

    /**
     * A missing file gives null so callers can treat it as empty. A file that exists but cannot be
     * read throws instead.
     */
    private static String safeReadLocal(String filePath) {
        try {
            if (!FileUtil.exist(filePath)) {
                return null;
            }
            return FileUtil.readUtf8String(filePath);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "读取本地 Nginx 配置失败：" + filePath);
            throw new RuntimeException("读取本地 Nginx 配置失败：" + filePath + "，原因：" + e.getMessage());
        }
    }

    /**
     * Unlike safeReadLocal, a fetch failure throws rather than returning null. The temporary copy
     * is deleted in finally whether the read succeeds or not.
     */
    private static String safeReadRemote(String remotePath, String machineId) {
        // For example, machine "m1" and ".../conf.d/front.conf" give TEMP_DIR_PATH +
        // "nginx-m1-front.conf". Two reads of same-named files from one machine share this path.
        String tempFilePath = ConfigPath.TEMP_DIR_PATH + "nginx-" + machineId + "-" + new File(remotePath).getName();
        try {
            boolean ok = RemoteFileUtil.getFile(remotePath, tempFilePath, machineId);
            if (!ok) {
                throw new RuntimeException("从代理节点获取文件失败：" + remotePath);
            }
            return FileUtil.readUtf8String(tempFilePath);
        } finally {
            FileUtil.del(tempFilePath);
        }
    }

    // 辅助方法 - 检查目标配置中的location块
    private static boolean hasLocation(String configText, String path) {
        // For example, "location /api/ {" is stored under "/api". Asking for "api/" normalises to
        // "/api" and finds it.
        if (StrUtil.isBlank(configText) || StrUtil.isBlank(path)) {
            return false;
        }
        String normalized = normalizeLocationPath(path);
        Map<String, String> blocks = parseLocationBlocks(configText);
        return blocks.containsKey(normalized);
    }

    // 辅助方法 - 本地同步文件
    private static void syncConfigLocally(String ngConfigPath, String nginxConfigContent, String installPath) {
        // The merged text is built before the backup is taken. A merge error therefore leaves the
        // file untouched and creates no .bak. Only IOException is wrapped here, and validation
        // errors from the merge propagate as they are.
        try {
            String existingConfig = new String(Files.readAllBytes(Paths.get(ngConfigPath)), StandardCharsets.UTF_8);
            String updatedConfig = updateNginxConfig(existingConfig, nginxConfigContent);
            String dataStr = DateUtil.format(new Date(), "yyyyMMddHHmmss");
            FileUtil.copy(ngConfigPath, ngConfigPath + "-" + dataStr + ".bak", true);
            Files.write(Paths.get(ngConfigPath), updatedConfig.getBytes(StandardCharsets.UTF_8));

            LoggerUtil.writeInfoLog("[NginxConfigSync] 本地 Nginx 配置同步完成");
        } catch (IOException e) {
            LoggerUtil.writeErrorLog(e, "本地 Nginx 配置同步失败");
            throw new RuntimeException("本地 Nginx 配置同步失败: " + e.getMessage());
        }
    }

    // 辅助方法 - 远程同步文件
    private static void syncConfigRemotely(String ip, String ngConfigPath, String nginxConfigContent, String installPath) {
        // The agent receives the target path, the block and the install path, and performs the
        // merge on its own machine.
        Map<String, Object> params = new HashMap<>();
        params.put("ngConfigPath", ngConfigPath);
        params.put("nginxConfigContent", nginxConfigContent);
        params.put("installPath", installPath);
        String resp = HttpClient.doPostSecurity("syncNginxConfig", "e-monitor-robot-upgrade", ip, params, 60000, 60000);
        if (resp != null && !resp.isEmpty()) {
            JSONObject result = JSON.parseObject(resp);
            String status = String.valueOf(result.get("status"));
            // Only status "0" is treated as failure. A null or empty response body is reported as
            // a connection problem with that IP.
            if ("0".equals(status)) {
                throw new RuntimeException("在代理节点同步配置失败: " + result.getString("message"));
            }
            LoggerUtil.writeInfoLog("远程 Nginx 配置同步完成");
        } else {
            throw new RuntimeException("代理节点" + ip + "连接异常");
        }
    }

    private static String updateNginxConfig(String existingConfig, String newConfig) {
        // 检查是否存在http块
        Pattern httpPattern = Pattern.compile("http\\s*\\{", Pattern.CASE_INSENSITIVE);
        Matcher httpMatcher = httpPattern.matcher(existingConfig);

        if (httpMatcher.find()) {
            // 存在http块，需要在http块内查找server块
            return updateConfigWithHttpBlock(existingConfig, newConfig);
        }

        // 不存在http块，直接处理配置
        return updateConfigWithoutHttpBlock(existingConfig, newConfig);
    }

    private static String updateConfigWithHttpBlock(String existingConfig, String newConfig) {
        StringBuilder result = new StringBuilder();
        // Group 1 runs to the first "http {", and group 3 is the final '}' with its trailing
        // whitespace. The text must therefore end in '}' plus whitespace, or the method throws.
        // Group 2 is everything between them.
        Pattern httpBlockPattern = Pattern.compile(
                "(.*?http\\s*\\{)(.*?)(\\}\\s*)$",
                Pattern.DOTALL | Pattern.CASE_INSENSITIVE
        );

        Matcher httpBlockMatcher = httpBlockPattern.matcher(existingConfig);
        if (!httpBlockMatcher.find()) {
            throw new NginxConfigValidationException("HTTP块格式不正确");
        }

        // A newline is added after "http {" on reassembly, so each merge adds one blank line
        // there.
        String beforeHttp = httpBlockMatcher.group(1);
        String httpContent = httpBlockMatcher.group(2);
        String afterHttp = httpBlockMatcher.group(3);

        // 在http块内处理server块
        String updatedHttpContent = updateServerBlockInHttp(httpContent, newConfig);

        // 重构完整配置
        result.append(beforeHttp).append("\n");
        result.append(updatedHttpContent);
        result.append(afterHttp);

        return result.toString();
    }

    /**
     * Exceptions from the editor are logged and rethrown as NginxConfigValidationException,
     * keeping only the message.
     */
    private static String updateServerBlockInHttp(String httpContent, String newConfig) {
        try {
            // 仅在业务 server 内进行定点插入，其他 server 块不变动
            return NginxConfigTextEditor.upsertLocationsIntoBusinessServer(httpContent, newConfig);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "更新 http 块内 server 配置失败");
            throw new NginxConfigValidationException("更新 http 块内 server 配置失败: " + e.getMessage());
        }
    }

    /**
     * Used for conf.d snippets with no http wrapper, where the business server sits at the top
     * level.
     */
    private static String updateConfigWithoutHttpBlock(String existingConfig, String newConfig) {
        try {
            // 直接对全局配置中的业务 server 进行定点插入（兼容无 http 包裹情况）
            return NginxConfigTextEditor.upsertLocationsIntoBusinessServer(existingConfig, newConfig);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "处理location块时发生错误");
            throw new NginxConfigValidationException("更新 Nginx 配置失败: " + e.getMessage());
        }
    }

    /**
     * Counts braces from startPos and returns the text up to the brace that brings the count back
     * to zero after the first '{'. For "server { a { } } x" it returns "server { a { } }".
     * Unbalanced text gives null. Braces inside comments or quoted strings are counted too.
     */
    private static String extractCompleteServerBlock(String content, int startPos) {
        int braceCount = 0;
        boolean inServerBlock = false;

        for (int pos = startPos; pos < content.length(); pos++) {
            char c = content.charAt(pos);
            if (c == '{') {
                braceCount++;
                inServerBlock = true;
            } else if (c == '}') {
                braceCount--;
                if (inServerBlock && braceCount == 0) {
                    return content.substring(startPos, pos + 1);
                }
            }
        }
        return null;
    }

    private static boolean isHttpServerBlock(String serverBlock) {
        String[] sslIndicators = {
                "ssl on",
                "ssl_certificate",
                "ssl_certificate_key",
                "listen.*ssl",
                "listen.*443"
        };

        String lowerCaseBlock = serverBlock.toLowerCase();
        for (String indicator : sslIndicators) {
            if (lowerCaseBlock.matches(".*" + indicator + ".*")) {
                return false;
            }
        }

        // Matches "listen" followed by a port other than exactly 443 with no "ssl" later on the
        // same line. For example, "listen 80;" and "listen 4430;" match, while "listen 443;" and
        // "listen 8080 ssl;" do not.
        Pattern httpListenPattern = Pattern.compile("listen\\s+(?!443\\b)\\d+(?!.*ssl)", Pattern.CASE_INSENSITIVE);
        Matcher httpListenMatcher = httpListenPattern.matcher(serverBlock);
        return httpListenMatcher.find();
    }

    /**
     * The block must end in '}' plus whitespace. Group 1 is everything between the first '{' after
     * "server" and that final '}'. The block is rebuilt from "server {", processed locations and
     * the remaining text. formatFinalConfig then restores the closing brace.
     */
    private static String updateServerBlockContent(String serverBlock, String newConfig) {
        // 提取原server块内容
        Pattern serverContentPattern = Pattern.compile(
                "server\\s*\\{(.*?)\\}\\s*$",
                Pattern.DOTALL
        );

        Matcher serverContentMatcher = serverContentPattern.matcher(serverBlock);
        if (!serverContentMatcher.find()) {
            throw new NginxConfigValidationException("Server块格式不正确");
        }

        String serverContent = serverContentMatcher.group(1);
        StringBuilder result = new StringBuilder();

        // 保持server块开头
        result.append("server {\n");

        // 处理现有的location块和更新
        try {
            processLocationBlocks(result, serverContent, parseLocationBlocks(newConfig));
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "处理server块中的location时发生错误");
            throw new NginxConfigValidationException("更新server块失败: " + e.getMessage());
        }

        return formatFinalConfig(result.toString());
    }

    /**
     * Walks the existing location blocks in order and copies the text between them. Each block is
     * handed to the processor, which may keep it, replace it or drop it. The processor removes
     * entries from newLocationBlocks as it consumes them.
     */
    private static void processLocationBlocks(StringBuilder result, String serverContent,
                                              Map<String, String> newLocationBlocks) {
        // Leading '#' comment lines are captured with their block, so a replaced block loses its
        // comments too. A block whose body contains braces is cut at its first '}'.
        Pattern locationBlockPattern = Pattern.compile(
                "\\s*(#[^\\n]*\\n\\s*)*location\\s+([^{]+)\\{[^}]*\\}\\s*",
                Pattern.DOTALL
        );

        Matcher locationMatcher = locationBlockPattern.matcher(serverContent);
        int lastEnd = 0;

        LocationBlockProcessor processor = new LocationBlockProcessor(result, newLocationBlocks);

        while (locationMatcher.find()) {
            String beforeContent = serverContent.substring(lastEnd, locationMatcher.start());
            String locationPath = normalizeLocationPath(locationMatcher.group(2).trim());

            processor.processLocationBlock(beforeContent, locationPath, locationMatcher.group());
            lastEnd = locationMatcher.end();
        }

        // Whatever follows the last block, often the server's closing text, is emitted after any
        // unused new blocks.
        processor.processRemainingBlocks(serverContent.substring(lastEnd));
    }

    /**
     * For example, "server {\n  location / {...}" gets "\n}" appended. A text already ending in
     * '}' is kept as trimmed.
     */
    private static String formatFinalConfig(String config) {
        String finalConfig = config.trim();
        if (!finalConfig.endsWith("}")) {
            finalConfig = finalConfig + "\n}";
        }
        return finalConfig;
    }

    /**
     * Writes into the caller's StringBuilder and consumes the caller's map. One instance serves
     * one server block, and processLocationBlock calls must come in file order, followed by a
     * single processRemainingBlocks call.
     */
    private static class LocationBlockProcessor {
        private final StringBuilder result;
        private final Map<String, String> newLocationBlocks;
        /**
         * Normalised paths already emitted. A later existing block with the same path is dropped,
         * although the text before it is still copied.
         */
        private final Set<String> processedPaths = new HashSet<>();
        /**
         * Records that the visitstatic block was placed before /api, so processRemainingBlocks
         * does not add it a second time.
         */
        private boolean visitstaticAdded = false;

        public LocationBlockProcessor(StringBuilder result, Map<String, String> newLocationBlocks) {
            this.result = result;
            this.newLocationBlocks = newLocationBlocks;
        }

        /**
         * Paths arrive normalised, so "/api/" and "/api" both reach the /api branch.
         */
        public void processLocationBlock(String beforeContent, String locationPath, String locationBlock) {
            if ("/api".equals(locationPath)) {
                processApiLocation(beforeContent, locationBlock);
                return;
            }

            if ("/api/file/visitstatic".equals(locationPath)) {
                processApiFileVisitstaticLocation(beforeContent, locationPath, locationBlock);
                return;
            }

            processNormalLocation(beforeContent, locationPath, locationBlock);
        }

        /**
         * The new /api/file/visitstatic block, if any, is written just before the existing /api
         * block. The existing /api block itself is kept unchanged.
         */
        private void processApiLocation(String beforeContent, String locationBlock) {
            result.append(beforeContent);
            if (newLocationBlocks.containsKey("/api/file/visitstatic")) {
                result.append(newLocationBlocks.get("/api/file/visitstatic")).append("\n\n");
                newLocationBlocks.remove("/api/file/visitstatic");
                visitstaticAdded = true;
            }
            result.append(locationBlock);
        }

        /**
         * When a replacement exists, the old block is dropped here. The new one is written before
         * /api or at the end.
         */
        private void processApiFileVisitstaticLocation(String beforeContent, String locationPath, String locationBlock) {
            if (!beforeContent.trim().isEmpty()) {
                result.append(beforeContent);
            }
            if (newLocationBlocks.containsKey(locationPath)) {
                return;
            }
            processNormalLocation("", locationPath, locationBlock);
        }

        /**
         * Whitespace-only gaps are dropped, while non-blank text such as directives is kept. The
         * first existing block for a path is replaced when a new block has the same normalised
         * path. Otherwise it is copied as is.
         */
        private void processNormalLocation(String beforeContent, String locationPath, String locationBlock) {
            if (!beforeContent.trim().isEmpty()) {
                result.append(beforeContent);
            }
            if (!processedPaths.contains(locationPath)) {
                processedPaths.add(locationPath);
                String matchingPath = findMatchingPath(locationPath, newLocationBlocks.keySet());
                if (matchingPath != null) {
                    result.append(newLocationBlocks.get(matchingPath)).append("\n");
                    newLocationBlocks.remove(matchingPath);
                } else {
                    result.append(locationBlock);
                }
            }
        }

        /**
         * Unused new blocks are appended in map order, with visitstatic first. Each one is
         * indented by four spaces and followed by a blank line.
         */
        public void processRemainingBlocks(String remainingContent) {
            if (!visitstaticAdded && newLocationBlocks.containsKey("/api/file/visitstatic")) {
                result.append("    ").append(newLocationBlocks.get("/api/file/visitstatic")).append("\n\n");
                newLocationBlocks.remove("/api/file/visitstatic");
            }
            if (!newLocationBlocks.isEmpty()) {
                for (String newLocation : newLocationBlocks.values()) {
                    result.append("    ").append(newLocation).append("\n\n");
                }
            }
            if (!remainingContent.trim().isEmpty()) {
                result.append(remainingContent);
            }
        }
    }

    /**
     * For example, "api/" becomes "/api", while "/" stays "/". A path starting with '~' still gets
     * a '/' prefix here, unlike in normalizePath.
     */
    private static String normalizeLocationPath(String path) {
        path = path.trim();
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Returns the key exactly as stored, so the caller can remove it from the map.
     */
    private static String findMatchingPath(String existingPath, Set<String> newPaths) {
        String normalizedExisting = normalizeLocationPath(existingPath);
        for (String newPath : newPaths) {
            String normalizedNew = normalizeLocationPath(newPath);
            if (normalizedExisting.equals(normalizedNew)) {
                return newPath;
            }
        }
        return null;
    }

    /**
     * Keys are normalised paths and values are the trimmed blocks, including their leading comment
     * lines. The map keeps the source order.
     */
    private static Map<String, String> parseLocationBlocks(String config) {
        Map<String, String> locationBlocks = new LinkedHashMap<>();
        Pattern locationPattern = Pattern.compile(
                "\\s*(#[^\\n]*\\n\\s*)*location\\s+([^{]+)\\{[^}]*\\}\\s*",
                Pattern.DOTALL
        );
        Matcher matcher = locationPattern.matcher(config);

        while (matcher.find()) {
            String fullBlock = matcher.group().trim();
            String path = normalizeLocationPath(matcher.group(2).trim());
            // A second block with the same path replaces the stored text but keeps the first
            // block's position.
            locationBlocks.put(path, fullBlock);
        }
        return locationBlocks;
    }

    /**
     * Validation runs in stages: balanced braces, no leftover location or brace text outside
     * well-formed blocks, then per-block checks. It returns only the location blocks, re-indented
     * and separated by blank lines. Any other top-level directives in the input are discarded.
     */
    private static String validateAndFormatNginxConfig(String nfsConfigContent) {
        if (nfsConfigContent == null || nfsConfigContent.trim().isEmpty()) {
            throw new NginxConfigValidationException("nginx 配置内容不能为空");
        }

        // 检查配置文件的括号匹配
        int openBraces = 0;
        // The brace check fails at the first position where the count goes negative. For example,
        // "}{" throws on its first character, even though the totals would balance.
        for (char c : nfsConfigContent.toCharArray()) {
            if (c == '{') openBraces++;
            if (c == '}') openBraces--;
            if (openBraces < 0) {
                throw new NginxConfigValidationException("配置文件中存在多余的右大括号 '}'");
            }
        }
        if (openBraces > 0) {
            throw new NginxConfigValidationException("配置文件中存在未闭合的左大括号 '{'");
        }

        // 检查是否存在格式不正确的location块
        Pattern strictLocationPattern = Pattern.compile(
                "\\s*location\\s+([^{]+?)\\s*\\{([^}]+)\\}",
                Pattern.DOTALL
        );
        // Well-formed blocks are removed from a copy of the text, and whatever survives is
        // checked. A body with nested braces leaves a stray '}' behind and is rejected here.
        Matcher strictMatcher = strictLocationPattern.matcher(nfsConfigContent);
        String remainingContent = nfsConfigContent;

        while (strictMatcher.find()) {
            remainingContent = remainingContent.replace(strictMatcher.group(), "");
        }

        // 检查剩余内容中是否存在可能的错误location块
        remainingContent = remainingContent.trim();
        // Leftover text without braces or the word "location" passes this stage and is not carried
        // into the output.
        if (!remainingContent.isEmpty()) {
            // 检查是否包含location关键字
            if (remainingContent.contains("location")) {
                throw new NginxConfigValidationException(
                        "发现格式不正确的location块配置:\n" + remainingContent
                );
            }
            // 检查是否包含大括号（可能的配置块）
            if (remainingContent.contains("{") || remainingContent.contains("}")) {
                throw new NginxConfigValidationException(
                        "发现不完整的配置块:\n" + remainingContent
                );
            }
        }

        // 逐个校验并格式化location块
        StringBuilder formattedConfig = new StringBuilder();
        // Each block is checked in source order, and locationCount gives the 1-based number used
        // in the error messages.
        Matcher matcher = LOCATION_BLOCK_PATTERN.matcher(nfsConfigContent);
        boolean foundLocation = false;
        int locationCount = 0;

        while (matcher.find()) {
            foundLocation = true;
            locationCount++;
            String path = matcher.group(1).trim();
            String blockContent = matcher.group(2);

            validateLocationPath(path, locationCount);
            validateLocationBlock(blockContent, path, locationCount);

            // 构建格式化的location块
            formattedConfig.append("    location ").append(normalizePath(path)).append(" {\n");
            // The path is normalised, so "/visitstatic/" is written as "/visitstatic". Bodies are
            // re-indented by eight spaces and the block is closed with four.
            String formattedBlock = formatLocationBlock(blockContent, locationCount);
            formattedConfig.append(formattedBlock);
            formattedConfig.append("    }\n\n");
        }

        if (!foundLocation) {
            throw new NginxConfigValidationException("配置必须包含至少一个有效的location块");
        }

        return formattedConfig.toString();
    }

    /**
     * A path must start with '/' or '~' and must not contain "..", "//" or any of < > " ' | \. For
     * example, "~ \.php$" is rejected for its backslash.
     */
    private static void validateLocationPath(String path, int locationIndex) {
        if (path == null || path.trim().isEmpty()) {
            throw new NginxConfigValidationException(
                    String.format("Location块 #%d: 路径不能为空", locationIndex)
            );
        }

        String trimmedPath = path.trim();
        if (!trimmedPath.startsWith("/") && !trimmedPath.startsWith("~")) {
            throw new NginxConfigValidationException(
                    String.format("Location块 #%d: 路径必须以/或~开头，当前路径: %s",
                            locationIndex, path)
            );
        }

        if (trimmedPath.contains("..")) {
            throw new NginxConfigValidationException(
                    String.format("Location块 #%d: 路径不能包含'..'，当前路径: %s",
                            locationIndex, path)
            );
        }

        if (trimmedPath.contains("//")) {
            throw new NginxConfigValidationException(
                    String.format("Location块 #%d: 路径不能包含连续的//，当前路径: %s",
                            locationIndex, path)
            );
        }

        if (trimmedPath.matches(".*[<>\"'|\\\\]+.*")) {
            throw new NginxConfigValidationException(
                    String.format("Location块 #%d: 路径包含非法字符，当前路径: %s",
                            locationIndex, path)
            );
        }
    }

    /**
     * Blank lines are dropped, comments are re-indented unchanged, and ';' is appended to any
     * directive line that lacks one.
     */
    private static String formatLocationBlock(String blockContent, int locationIndex) {
        StringBuilder formatted = new StringBuilder();
        String[] lines = blockContent.trim().split("\n");

        for (String line : lines) {
            String trimmedLine = line.trim();
            if (trimmedLine.isEmpty()) {
                continue;
            }

            if (trimmedLine.startsWith("#")) {
                formatted.append("        ").append(trimmedLine).append("\n");
                continue;
            }

            if (!trimmedLine.endsWith(";")) {
                trimmedLine = trimmedLine + ";";
            }

            formatted.append("        ").append(trimmedLine).append("\n");
        }

        return formatted.toString();
    }

    /**
     * Differs from normalizeLocationPath in that regex paths starting with '~' are returned only
     * trimmed. For example, "/static/" becomes "/static".
     */
    private static String normalizePath(String path) {
        String trimmedPath = path.trim();
        if (trimmedPath.startsWith("~")) {
            return trimmedPath;
        }
        if (!trimmedPath.startsWith("/")) {
            trimmedPath = "/" + trimmedPath;
        }
        if (trimmedPath.length() > 1 && trimmedPath.endsWith("/")) {
            trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
        }
        return trimmedPath;
    }

    /**
     * Unchecked and message-only. Callers in this class either let it propagate or wrap its
     * message in a RuntimeException.
     */
    private static class NginxConfigValidationException extends RuntimeException {
        public NginxConfigValidationException(String message) {
            super(message);
        }
    }
}
