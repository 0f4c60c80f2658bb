/*
 * Finds the JDK that a server's Tomcat start script points at and, on request, the Java version of
 * that JDK on the remote machine. For each server it builds the path
 * `<installPath>/bin/catalina.sh`, reads that file remotely and extracts a JDK path from it. When
 * a version is wanted, it runs `<jdkPath>/bin/java -version` on the machine and parses the output
 * with three regexes. Failures do not throw: they come back as an error text inside a per-machine
 * result holder. `listAllJdkServiceVersions` computes that holder once per machine and copies it
 * into the row of every server on that machine.
 */
package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.vo.JdkServiceVersionVO;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.JdkPathExtractor;
import weaver.monitor.rule.common.util.RemoteFileUtil;

public class JdkVersionQueryService {

    /**
     * Eager singleton. Apart from the compiled patterns the class has no fields, so one instance
     * serves every caller.
     */
    private static final JdkVersionQueryService INSTANCE = new JdkVersionQueryService();

    /**
     * Captures the first double-quoted text anywhere in the output; for example `java version
     * "1.8.0_292"` gives 1.8.0_292.
     */
    private static final Pattern VERSION_QUOTED = Pattern.compile("\"([^\"]+)\"");
    /**
     * Fallback for output without quotes. It needs "version" followed by a token that starts with
     * a digit; for example `version 17.0.2` gives 17.0.2.
     */
    private static final Pattern VERSION_KEYWORD = Pattern.compile("version\\s+\"?([0-9][^\\s\"]*)\"?");
    /**
     * Last fallback, and case-sensitive; for example `openjdk 17.0.2` gives 17.0.2.
     */
    private static final Pattern OPENJDK = Pattern.compile("openjdk\\s+([0-9][^\\s]*)");

    private JdkVersionQueryService() {
    }

    public static JdkVersionQueryService getInstance() {
        return INSTANCE;
    }

    /**
     * Passes false, so no remote command runs and only catalina.sh files are read. The result is
     * empty when no server's script yields a path; the error text is discarded.
     */
    public Optional<String> resolveJdkPath(List<ServerInfo> serverInfos) {
        MachineJdkInfo machineJdkInfo = resolveMachineJdkInfo(serverInfos, false);
        if (StringUtils.isBlank(machineJdkInfo.jdkPath)) {
            return Optional.empty();
        }
        return Optional.of(machineJdkInfo.jdkPath);
    }

    /**
     * Runs the full lookup, including the remote `java -version`. Any failure along the way gives
     * an empty Optional rather than an exception.
     */
    public Optional<String> resolveJavaVersion(List<ServerInfo> serverInfos) {
        MachineJdkInfo machineJdkInfo = resolveMachineJdkInfo(serverInfos, true);
        if (StringUtils.isBlank(machineJdkInfo.javaVersion)) {
            return Optional.empty();
        }
        return Optional.of(machineJdkInfo.javaVersion);
    }

    public List<JdkServiceVersionVO> listAllJdkServiceVersions() {
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.UPGRADE).getAllE10JavaServerInfos();
        if (CollectionUtils.isEmpty(serverInfos)) {
            return Collections.emptyList();
        }

        // Grouping by machine id means catalina.sh is read and `java -version` is run once per
        // machine, not once per server.
        Map<String, List<ServerInfo>> serverInfosByMachine = serverInfos.stream()
                .collect(Collectors.groupingBy(serverInfo -> serverInfo.getMachineInfo().getId()));

        List<JdkServiceVersionVO> results = new ArrayList<>();
        for (Map.Entry<String, List<ServerInfo>> entry : serverInfosByMachine.entrySet()) {
            List<ServerInfo> machineServers = entry.getValue();
            // Every server of the machine receives this same path, version and error, including
            // servers whose own catalina.sh was never read.
            MachineJdkInfo machineJdkInfo = resolveMachineJdkInfo(machineServers, true);
            for (ServerInfo serverInfo : machineServers) {
                results.add(buildResult(serverInfo, machineJdkInfo));
            }
        }
        return results;
    }

    /**
     * Always returns a holder, never null. Servers are tried in list order, and the first
     * catalina.sh that yields a JDK path wins. An empty list, a missing path or a failed or
     * unparsable version each leave a message in `error`.
     */
    private MachineJdkInfo resolveMachineJdkInfo(List<ServerInfo> serverInfos, boolean resolveVersion) {
        MachineJdkInfo info = new MachineJdkInfo();
        if (CollectionUtils.isEmpty(serverInfos)) {
            info.error = "服务器列表为空";
            return info;
        }

        // ip and machineId come from the first server. The version command later runs against this
        // machineId.
        String ip = serverInfos.get(0).getMachineInfo().getIp();
        info.ip = ip;
        info.machineId = serverInfos.get(0).getMachineInfo().getId();

        for (ServerInfo serverInfo : serverInfos) {
            // Servers with a blank install path are skipped, as are scripts that read back blank.
            String catalinaPath = buildCatalinaPath(serverInfo);
            if (StringUtils.isBlank(catalinaPath)) {
                continue;
            }
            String catalinaContent = RemoteFileUtil.read(catalinaPath, serverInfo.getMachineInfo().getId());
            if (StringUtils.isBlank(catalinaContent)) {
                continue;
            }
            Optional<String> jdkPathOpt = JdkPathExtractor.extractJdkPath(catalinaContent);
            if (jdkPathOpt.isPresent()) {
                info.catalinaPath = catalinaPath;
                info.jdkPath = jdkPathOpt.get();
                // Stops at the first hit, so later servers' scripts are not read.
                break;
            }
        }

        if (StringUtils.isBlank(info.jdkPath)) {
            info.error = "无法从catalina.sh中提取JDK路径";
            return info;
        }
        if (!resolveVersion) {
            return info;
        }

        // Output lines are joined with newlines so that each regex sees the whole text at once.
        // Empty or null output leaves this blank and is reported as a failure below.
        String versionOutput = "";
        try {
            String cmd = info.jdkPath + "/bin/java -version";
            List<String> outputLines = CommandUtil.executeRemoteCommand(info.machineId, cmd);
            if (!CollectionUtils.isEmpty(outputLines)) {
                versionOutput = String.join("\n", outputLines);
            }
        } catch (Exception e) {
            // An exception from the remote call is turned into an error text that carries its
            // message; jdkPath stays set.
            info.error = "执行java -version失败: " + e.getMessage();
            return info;
        }
        if (StringUtils.isBlank(versionOutput)) {
            info.error = "执行java -version失败";
            return info;
        }
        // `parseJavaVersion` returns "" when nothing matches, which is recorded as a parse error.
        info.javaVersion = parseJavaVersion(versionOutput);
        if (StringUtils.isBlank(info.javaVersion)) {
            info.error = "无法解析java -version输出";
        }
        return info;
    }

    /**
     * Server-specific fields come from the ServerInfo; the JDK fields may be null when an earlier
     * step failed and `error` says which.
     */
    private JdkServiceVersionVO buildResult(ServerInfo serverInfo, MachineJdkInfo machineJdkInfo) {
        return JdkServiceVersionVO.builder()
                .serverId(serverInfo.getId())
                .serverName(serverInfo.getServerName())
                .machineId(serverInfo.getMachineInfo().getId())
                .ip(serverInfo.getMachineInfo().getIp())
                .installPath(serverInfo.getInstallPath())
                .catalinaPath(machineJdkInfo.catalinaPath)
                .jdkPath(machineJdkInfo.jdkPath)
                .javaVersion(machineJdkInfo.javaVersion)
                .error(machineJdkInfo.error)
                .build();
    }

    private String buildCatalinaPath(ServerInfo serverInfo) {
        // If the formatted path is /opt/app, the result is /opt/app/bin/catalina.sh; a blank path
        // gives null.
        String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
        if (StringUtils.isBlank(installPath)) {
            return null;
        }
        return installPath + "/bin/catalina.sh";
    }

    /**
     * Order matters because the quoted pattern is tried first. `openjdk version "11.0.12"` gives
     * 11.0.12 from the quotes, but any earlier quoted text in the output would be returned
     * instead.
     */
    private String parseJavaVersion(String output) {
        Matcher quoted = VERSION_QUOTED.matcher(output);
        if (quoted.find()) {
            return quoted.group(1);
        }

        Matcher versionKeyword = VERSION_KEYWORD.matcher(output);
        if (versionKeyword.find()) {
            return versionKeyword.group(1);
        }

        Matcher openJdk = OPENJDK.matcher(output);
        if (openJdk.find()) {
            return openJdk.group(1);
        }

        return "";
    }

    /**
     * Mutable per-machine result filled step by step in `resolveMachineJdkInfo`; fields after the
     * failing step stay null.
     */
    private static class MachineJdkInfo {
        private String machineId;
        private String ip;
        private String catalinaPath;
        private String jdkPath;
        private String javaVersion;
        private String error;
    }
}
