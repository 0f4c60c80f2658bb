package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;

/**
 * 检查系统问题
 */
public class ScanForSystemIssues {
    /**
     * Lists hosts of the print service where no LibreOffice command reports a version, and returns
     * an empty list at once on Windows or in a container deployment. Servers come from the UPGRADE
     * server registry and are kept only when their name equals the deployed name that
     * getFinalServiceName yields for the base service name. The five commands are tried in order
     * per host, and the first output containing "LibreOffice" ends that host's loop, so a host
     * gets at most one entry.
     */
    public static List<ServerDetInfo> libreofficeDet() {
        if (SystemUtil.getOsInfo().isWindows() || ContainerUtil.isContainerDeploy()) {
            return new ArrayList<>();
        }
        MicroServerManager microServerManager = MicroServerManager.getInstance();
        String finalServiceName = microServerManager.getFinalServiceName("weaver-prints-service");
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
        List<ServerInfo> serverInfos = serverInfoManager.getAllServerInfos();
        List<ServerInfo> collect = serverInfos.stream()
                .filter(serverInfo -> finalServiceName.equals(serverInfo.getServerName()))
                .collect(Collectors.toList());
        // Candidates run from the plain name on the PATH to versioned binaries, then an absolute
        // soffice path, and finally soffice inside a container named libreoffice. Any hit clears
        // the host, so the order only decides how many commands run.
        List<String> cmdList = CollUtil.newArrayList(
                "libreoffice --version",
                "libreoffice5.3 --version",
                "libreoffice5.4 --version",
                "/usr/bin/libreoffice5.4/program/soffice --version",
                "docker exec libreoffice /opt/libreoffice5.4/program/soffice --version");
        List<ServerDetInfo> serverDetInfos = new ArrayList<>();
        for (ServerInfo serverInfo : collect) {
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            String installPath = serverInfo.getInstallPath();
            String serverName = serverInfo.getServerName();
            String ip = machineInfo.getIp();
            // isMaster picks the execution channel: the master monitor runs the command itself
            // inside the server's install path, and any other machine is asked through its agent
            // by IP.
            Boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
            int count = 0;
            if (isMaster) {
                for (String cmd : cmdList) {
                    List<String> outputLines = CommandUtil.execSystemCommand(cmd, installPath, true);
                    // Output lines are joined with single spaces before matching, and the test for
                    // "LibreOffice" here is case-sensitive, unlike the lowercased keyword match
                    // the shared helpers below use.
                    @SuppressWarnings("all") String msg = ArrayUtil.join(outputLines.toArray(), " ").trim();
                    if (!msg.contains("LibreOffice")) {
                        // count records misses, and the entry is added only when count reaches the
                        // list size, which happens on the last command. With five commands that
                        // all miss, count goes from 1 to 5 and only the fifth miss adds the single
                        // entry.
                        count++;
                        if (cmdList.size() == count) {
                            serverDetInfos.add(ServerDetInfo.builder()
                                    .serverName(serverName)
                                    .ip(ip)
                                    .msg("未检测到libreoffice安装").build());
                        }
                    } else {
                        break;
                    }
                }
            } else {
                // The try wraps the whole command loop. The first remote failure ends the
                // remaining commands for this host, whether it is a blank reply, unparsable JSON,
                // or a reply with no data array (getJSONArray returns null and the next call
                // throws). That failure is recorded as one "检测失败" entry carrying the exception
                // message instead of the not-installed message.
                try {
                for (String cmd : cmdList) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("command", cmd);
                    // A blank agent response throws here; it is caught for this host below, so the
                    // other hosts are still checked.
                    String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, 3600000, 3600000);
                    if (StringUtils.isBlank(resp)) {
                        throw new RuntimeException(ip + "代理连通异常");
                    }
                    JSONObject result = JSON.parseObject(resp);
                    List<String> lines = result.getJSONArray("data").toJavaList(String.class);
                    @SuppressWarnings("all") String output = ArrayUtil.join(lines.toArray(), " ").trim();
                    if (!output.contains("LibreOffice")) {
                        count++;
                        if (cmdList.size() == count) {
                            serverDetInfos.add(ServerDetInfo.builder()
                                    .serverName(serverName)
                                    .ip(ip)
                                    .msg("未检测到libreoffice安装").build());
                        }
                    } else {
                        break;
                    }
                }
                } catch (Exception e) {
                    serverDetInfos.add(ServerDetInfo.builder()
                            .serverName(serverName)
                            .ip(ip)
                            .msg("检测失败: " + e.getMessage()).build());
                }
            }
        }
        return serverDetInfos;
    }

    /**
     * 通用软件检测方法
     *
     * @param serviceName    服务名称
     * @param cmdList        命令列表
     * @param keyword        关键词
     * @param errorMsg       错误信息
     * @param skipWindows    是否跳过Windows检测
     * @return 检测结果
     */
    private static List<ServerDetInfo> detectSoftware(String serviceName, List<String> cmdList, String keyword, String errorMsg, boolean skipWindows) {
        // Shared flow for wkhtmltopdf and Chrome: finds every registered server of the given
        // service and records one entry for each server whose commands all fail to show the
        // keyword. Container deployments always yield an empty list, while Windows does so only
        // when skipWindows is set. Command errors are absorbed per command inside the helpers, and
        // anything that still escapes them becomes a "检测失败" entry for that server, so the loop
        // continues with the next one.
        if (ContainerUtil.isContainerDeploy() || (skipWindows && SystemUtil.getOsInfo().isWindows())) {
            return new ArrayList<>();
        }
        MicroServerManager microServerManager = MicroServerManager.getInstance();
        // getFinalServiceName maps the base service name to the name servers are registered under.
        // The filter uses equals, so any difference in case or suffix excludes a server.
        String finalServiceName = microServerManager.getFinalServiceName(serviceName);
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
        List<ServerInfo> serverInfos = serverInfoManager.getAllServerInfos();
        List<ServerInfo> collect = serverInfos.stream()
                .filter(serverInfo -> finalServiceName.equals(serverInfo.getServerName()))
                .collect(Collectors.toList());
        
        List<ServerDetInfo> serverDetInfos = new ArrayList<>();
        for (ServerInfo serverInfo : collect) {
            MachineInfo machineInfo = serverInfo.getMachineInfo();
            String installPath = serverInfo.getInstallPath();
            String serverName = serverInfo.getServerName();
            String ip = machineInfo.getIp();
            Boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
            
            try {
                // The master monitor runs the commands locally inside the server's install path.
                // Other machines go through their agent by IP and are given no install path.
                if (isMaster) {
                    checkLocalInstallation(cmdList, keyword, errorMsg, serverName, ip, installPath, serverDetInfos);
                } else {
                    checkRemoteInstallation(cmdList, keyword, errorMsg, serverName, ip, serverDetInfos);
                }
            } catch (Exception e) {
                serverDetInfos.add(ServerDetInfo.builder()
                        .serverName(serverName)
                        .ip(ip)
                        .msg("检测失败: " + e.getMessage())
                        .build());
            }
        }
        return serverDetInfos;
    }

    /**
     * 检查本机安装
     */
    private static void checkLocalInstallation(List<String> cmdList, String keyword, String errorMsg, 
                                               String serverName, String ip, String installPath, 
                                               List<ServerDetInfo> serverDetInfos) {
        // Runs each command on this machine from installPath and returns as soon as one output
        // passes isValidCommandOutput. That test lowercases both sides, so the keyword match
        // ignores case, but output that also contains an error phrase such as "not found" or
        // "error" does not count. Exceptions are swallowed per command and count as misses, so a
        // broken first command still lets later ones run. With an empty cmdList, count 0 equals
        // size 0 and the error entry is appended without running anything.
        int count = 0;
        for (String cmd : cmdList) {
            try {
                List<String> outputLines = CommandUtil.execSystemCommand(cmd, installPath, true);
                // Lines are joined with spaces so a keyword printed on any line of the output
                // counts.
                String msg = ArrayUtil.join(outputLines.toArray(), " ").trim().toLowerCase();
                
                if (isValidCommandOutput(msg, keyword)) {
                    return; // 找到有效输出，退出检测
                }
            } catch (Exception e) {
                // 单个命令执行失败不影响其他命令
            }
            
            // Reached after a failed check or a swallowed exception; a successful check returns
            // before this increment.
            count++;
        }
        // The entry is added only when every command missed, so one host yields at most one entry.
        if (cmdList.size() == count) {
            serverDetInfos.add(ServerDetInfo.builder()
                    .serverName(serverName)
                    .ip(ip)
                    .msg(errorMsg)
                    .build());
        }
    }

    /**
     * 检查远程安装
     */
    private static void checkRemoteInstallation(List<String> cmdList, String keyword, String errorMsg, 
                                                String serverName, String ip, List<ServerDetInfo> serverDetInfos) {
        // Remote counterpart of checkLocalInstallation: each command is posted to the agent at ip,
        // and the reply's data array holds the output lines. A blank reply, a reply without data,
        // or an HTTP error is caught for that one command and counted as a miss. Unlike
        // libreofficeDet, the other commands still run, and the host ends with the not-installed
        // message rather than a failure message.
        int count = 0;
        for (String cmd : cmdList) {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("command", cmd);
                String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, 3600000, 3600000);
                
                // Thrown so that a blank reply takes the same catch path as the other per-command
                // errors and is counted as a miss.
                if (StringUtils.isBlank(resp)) {
                    throw new RuntimeException(ip + "代理连通异常");
                }
                
                JSONObject result = JSON.parseObject(resp);
                List<String> lines = result.getJSONArray("data").toJavaList(String.class);
                String msg = ArrayUtil.join(lines.toArray(), " ").trim().toLowerCase();
                
                if (isValidCommandOutput(msg, keyword)) {
                    return; // 找到有效输出，退出检测
                }
            } catch (Exception e) {
                // 单个命令执行失败不影响其他命令
            }
            
            count++;
        }
        if (cmdList.size() == count) {
            serverDetInfos.add(ServerDetInfo.builder()
                    .serverName(serverName)
                    .ip(ip)
                    .msg(errorMsg)
                    .build());
        }
    }

    /**
     * 检测wkhtmltopdf安装
     */
    public static List<ServerDetInfo> pdfDet() throws Exception {
        // Builds the wkhtmltopdf probe commands from two Nacos property files in DEFAULT_GROUP:
        // the converter service's install path, and the deployment file's container id and
        // in-container path. The Windows test looks at the machine running this code, not at each
        // target, so a Windows host here sends the Windows command to every server. skipWindows is
        // false, so this check also runs on Windows.
        String serverProp = NacosUtil.getProp("DEFAULT_GROUP", "weaver-convert-topdf-service.properties");
        String localPath = PropUtil.getProperties(serverProp, "weaver.convert.topdf.wkpath");
        String commonProp = NacosUtil.getProp("DEFAULT_GROUP", "weaver-emonitor-deployment.properties");
        String imageId = PropUtil.getProperties(commonProp, "weaver.wkhtmltopdf.imageId");
        String dockerPath = PropUtil.getProperties(commonProp, "weaver.wkhtmltopdf.containerDeployPath");

        List<String> cmdList = new ArrayList<>();
        // If a property came back null, String.format writes the text "null" into the command,
        // which then fails and counts as a miss.
        if (SystemUtil.getOsInfo().isWindows()) {
            cmdList.add(String.format("%s\\bin\\wkhtmltopdf.exe --version", localPath));
        } else {
            cmdList.add(String.format("%s/bin/wkhtmltopdf --version", localPath));
            // The container variant runs the configured binary path inside the container named by
            // imageId through docker exec.
            cmdList.add(String.format("docker exec %s %s --version", imageId, dockerPath));
        }

        return detectSoftware("weaver-convert-topdf-service", cmdList, "wkhtmltopdf", "未检测到wkhtmltopdf安装", false);
    }

    /**
     * 检测Chrome浏览器安装
     */
    public static List<ServerDetInfo> chromeDet() throws Exception {
        // Probes Chrome from the batch service's configured browser path and from a container
        // given by the deployment properties. skipWindows is set, so Windows and container
        // deployments both return an empty list. The keyword "chrome" is matched
        // case-insensitively, so a version line naming Chrome passes unless it also contains one
        // of the error phrases.
        String serverProp = NacosUtil.getProp("DEFAULT_GROUP", "weaver-ebatch-service.properties");
        String localPath = PropUtil.getProperties(serverProp, "weaver.ebatch.chromePath");
        String commonProp = NacosUtil.getProp("DEFAULT_GROUP", "weaver-emonitor-deployment.properties");
        String imageId = PropUtil.getProperties(commonProp, "weaver.chrome.imageId");
        String dockerPath = PropUtil.getProperties(commonProp, "weaver.chrome.containerDeployPath");
        List<String> cmdList = CollUtil.newArrayList(
                String.format("%s --version", localPath),
                String.format("docker exec %s %s --version", imageId, dockerPath)
        );

        return detectSoftware("weaver-ebatch-service", cmdList, "chrome", "未检测到Chrome浏览器安装", true);
    }

    /**
     * Whole-string match for language_region.utf8 names such as zh-CN.UTF8 or en_US.utf-8, with
     * either '_' or '-' as separator and an optional hyphen in utf8. It is case-insensitive, so
     * normalizeLocaleValue can map zh-CN.UTF8 to zh_cn.utf-8.
     */
    private static final Pattern LOCALE_NAME_PATTERN = Pattern.compile("([a-z]{2})[_-]([a-z]{2})\\.(utf-?8)", Pattern.CASE_INSENSITIVE);

    /**
     * 检测服务器时区 不做数据库时区校验
     */
    public static List<String> detectServerTimezone() {
        // Checks only operating-system consistency and the configuration values. With no
        // connections, resolveDbConnections returns an empty list and the database queries are
        // skipped. A blank db type skips the JDBC serverTimezone requirement, which applies only
        // to mysql and ob.
        return detectServerTimezone(Collections.emptyList(), "", TimezoneDetectionOptions.defaultOptions());
    }

    /**
     * 检测服务器时区与服务配置一致性
     */
    public static List<String> detectServerTimezone(List<Map<String, Object>> eteamsConnections, String dbType) {
        // Same as the three-argument form with default options, under which a MySQL or ob SYSTEM
        // time zone that cannot be mapped to a database host is reported.
        return detectServerTimezone(eteamsConnections, dbType, TimezoneDetectionOptions.defaultOptions());
    }

    /**
     * Returns human-readable problems, empty when every check passes. The steps run in a fixed
     * order: detect each enabled machine's OS time zone, enforce the naming and DST rules, fix a
     * baseline, compare each machine with it, and only then check configuration and databases
     * against that baseline. Windows or container deployments return an empty list at once. No
     * enabled machine yields a single message, and a missing baseline returns before any
     * configuration or database check runs.
     */
    public static List<String> detectServerTimezone(List<Map<String, Object>> eteamsConnections,
                                                    String dbType,
                                                    TimezoneDetectionOptions options) {
        // A null options argument behaves like defaultOptions(), so the SYSTEM-fallback warnings
        // are kept.
        TimezoneDetectionOptions effectiveOptions = (options == null) ? TimezoneDetectionOptions.defaultOptions() : options;
        if (SystemUtil.getOsInfo().isWindows() || ContainerUtil.isContainerDeploy()) {
            LoggerUtil.writeInfoLog("检测到Windows或容器环境，跳过时区检测");
            return new ArrayList<>();
        }
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        List<MachineInfo> machineInfos = machineInfoManager.getEnableMachineInfo();
        List<String> errorInfos = new ArrayList<>();
        if (CollUtil.isEmpty(machineInfos)) {
            errorInfos.add("未找到可用的机器进行时区检测");
            return errorInfos;
        }
        // The db type is trimmed here and lowercased later in validateAppAndDbTimezone, so "MySQL
        // " and "mysql" select the same checks.
        String callerDbType = dbType == null ? "" : dbType.trim();
        LoggerUtil.writeInfoLog("TimezoneCheck: 调用方提供的数据库类型=" + callerDbType);

        // Keyed by IP, so two machines sharing an IP keep only the later result. It is a HashMap,
        // so the loops below visit machines in hash order rather than in the order of
        // machineInfos, and that order decides which machine becomes the baseline.
        Map<String, TimeZoneInfo> machineTz = new HashMap<>();
        LoggerUtil.writeInfoLog("TimezoneCheck: 开始时区检测，目标机器数量=" + machineInfos.size());
        for (MachineInfo machineInfo : machineInfos) {
            try {
                boolean isMaster = machineInfoManager.isMasterMonitor(machineInfo.getId());
                // detectTimeZoneForMachine swallows command failures and always returns an object.
                // A machine whose commands all failed therefore still enters the map with an empty
                // TimeZoneInfo and is reported below as undetectable, not here.
                TimeZoneInfo info = detectTimeZoneForMachine(isMaster, machineInfo.getIp());
                machineTz.put(machineInfo.getIp(), info);
                LoggerUtil.writeInfoLog("TimezoneCheck: 机器=" + machineInfo.getIp() + ", zoneName=" + (info == null ? "" : info.zoneName) + ", offset=" + (info == null ? "" : info.offset) + ", abbr=" + (info == null ? "" : info.abbr) + ", dstActive=" + (info == null ? "" : String.valueOf(info.dstActive)));
            } catch (Exception e) {
                errorInfos.add(machineInfo.getIp() + " 时区检测失败: " + e.getMessage());
                LoggerUtil.writeErrorLog(e, "时区检测失败：" + machineInfo.getIp());
            }
        }

        // 一致性：以第一个成功检测到的机器作为基线，校验其他机器是否一致
        // 若无法确定基线，则直接返回，不做后续校验
        String baselineOffset = null;
        String baselineZoneKey = null;
        boolean baselineSet = false;
        for (Map.Entry<String, TimeZoneInfo> entry : machineTz.entrySet()) {
            String ip = entry.getKey();
            TimeZoneInfo tz = entry.getValue();
            // isDetected needs a zone name, an offset or an abbreviation. Machines without any of
            // them are reported and excluded from both baseline selection and the comparison.
            if (!tz.isDetected()) {
                errorInfos.add(ip + " 无法检测到有效时区信息，请检查timedatectl、date配置文件");
                continue;
            }
            // DST开启检查：不允许DST
            if (Boolean.TRUE.equals(tz.dstActive) || (StrUtil.isNotBlank(tz.abbr) && tz.abbr.toUpperCase().endsWith("DT"))) {
                errorInfos.add(ip + " 检测到启用夏令时(DST): " + tz.humanReadable() + "，请使用非DST的标准时区");
            }
            // 命名规则：不允许UTC±H格式；不允许Etc/GMT-N（方向与预期相反）；CST缩写需带地区名
            if (StrUtil.isNotBlank(tz.zoneName)) {
                String zn = tz.zoneName.trim();
                String lower = zn.toLowerCase();
                // These naming checks only add messages; the machine still takes part in baseline
                // selection. UTC+8 style names are refused in favour of a region or GMT±H.
                // Etc/GMT-8 is refused because the sign in Etc names is inverted: Etc/GMT-8 is
                // eight hours ahead of UTC.
                if (lower.startsWith("utc+") || lower.startsWith("utc-")) {
                    errorInfos.add(ip + " 服务器时区命名不合规: " + zn + "，请使用标准地区名或GMT±H格式");
                }
                if (lower.startsWith("etc/gmt-")) {
                    errorInfos.add(ip + " 服务器时区命名不合规: " + zn + "（Etc/GMT±N方向与预期相反）");
                }
            }
            if (StrUtil.isNotBlank(tz.abbr)) {
                String ab = tz.abbr.trim();
                // A bare CST is reported because it names several zones. A zone name containing a
                // slash, such as Asia/Shanghai, removes the ambiguity and suppresses the message.
                if ("CST".equalsIgnoreCase(ab) && (StrUtil.isBlank(tz.zoneName) || !tz.zoneName.contains("/"))) {
                    errorInfos.add(ip + " 服务器时区缩写含糊不清: " + ab + ", 请显式设置地区名（如 Asia/Shanghai）");
                }
            }
            // Offsets are compared in ±HH:MM form, so date's +0800 becomes +08:00 and machines
            // reporting the same offset in different spellings still match.
            String thisOffset = normalizeOffset(tz.offset);
            String zoneKey = null;
            // Only region-style names with a slash become zone keys, lowercased. A name like UTC
            // leaves zoneKey null, so the comparison falls back to the offset.
            if (StrUtil.isNotBlank(tz.zoneName) && tz.zoneName.contains("/")) {
                zoneKey = tz.zoneName.toLowerCase();
            }
            // The first detected machine with a zone key or an offset becomes the baseline; a
            // machine known only by its abbreviation cannot. Both baseline values come from that
            // one machine, so either of them may be null.
            if (!baselineSet && (StrUtil.isNotBlank(zoneKey) || StrUtil.isNotBlank(thisOffset))) {
                baselineZoneKey = zoneKey;
                baselineOffset = thisOffset;
                baselineSet = true;
                LoggerUtil.writeInfoLog("TimezoneCheck: 已确定基线，baselineZone=" + (StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : "") + ", baselineOffset=" + (StrUtil.isNotBlank(baselineOffset) ? baselineOffset : ""));
            }
        }

        // Returning here skips the configuration and database checks entirely, because they
        // compare against a baseline that does not exist.
        if (!baselineSet) {
            errorInfos.add("无法确定服务器基准时区（未能获取到任何有效时区或偏移）");
            return errorInfos;
        }

        // 其余机器与基线比较
        for (Map.Entry<String, TimeZoneInfo> entry : machineTz.entrySet()) {
            String ip = entry.getKey();
            TimeZoneInfo tz = entry.getValue();
            if (!tz.isDetected()) {
                continue;
            }
            String thisOffset = normalizeOffset(tz.offset);
            String thisZoneKey = null;
            if (StrUtil.isNotBlank(tz.zoneName) && tz.zoneName.contains("/")) {
                thisZoneKey = tz.zoneName.toLowerCase();
            }
            boolean ok;
            if (StrUtil.isNotBlank(baselineZoneKey) && StrUtil.isNotBlank(thisZoneKey)) {
                ok = baselineZoneKey.equals(thisZoneKey);
            } else {
                ok = Objects.equals(baselineOffset, thisOffset);
            }
            if (!ok) {
                errorInfos.add(ip + " 服务器时区与基线不一致: 当前=" + tz.humanReadable() + ", 基线=" + (StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : baselineOffset));
            }
        }

        LoggerUtil.writeInfoLog("TimezoneCheck: OS时区一致性检查完成，开始校验应用与数据库时区");
        // Reached only when a baseline exists. The placeholder-or-real contexts built here are
        // filtered again in validateAppAndDbTimezone before any query runs.
        List<DbConnContext> dbConnContexts = resolveDbConnections(eteamsConnections);
        // 追加：校验应用配置 weaver.time-zone 与 JDBC serverTimezone
        validateAppAndDbTimezone(errorInfos, baselineZoneKey, baselineOffset, callerDbType, dbConnContexts, effectiveOptions);
        LoggerUtil.writeInfoLog("TimezoneCheck: 完成，errorCount=" + errorInfos.size());
        return errorInfos;
    }

    /**
     * Turns caller-supplied maps into contexts by reading a java.sql.Connection under "connection"
     * and a String under "address". Entries that are null, lack a Connection, hold a closed one,
     * or fail the isClosed() call are skipped with a log line. index counts every entry, null ones
     * included, so a label such as candidate#3 names the third map in the list. When nothing
     * usable remains but an entry carried an address, a single context with a null connection and
     * the last non-blank address is returned.
     */
    private static List<DbConnContext> resolveDbConnections(List<Map<String, Object>> connectionCandidates) {
        if (CollUtil.isEmpty(connectionCandidates)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 未提供数据库连接，安装阶段跳过数据库时区检测");
            return Collections.emptyList();
        }
        List<DbConnContext> contexts = new ArrayList<>();
        boolean candidateProvided = false;
        String lastAddress = null;
        int index = 0;
        for (Map<String, Object> candidate : connectionCandidates) {
            index++;
            candidateProvided = true;
            if (candidate == null) {
                continue;
            }
            Object connObj = candidate.get("connection");
            Object addrObj = candidate.get("address");
            Connection connection = (connObj instanceof Connection) ? (Connection) connObj : null;
            String address = (addrObj instanceof String) ? (String) addrObj : null;
            // lastAddress keeps the most recent non-blank address, even from entries skipped
            // below, and feeds the fallback context at the end.
            lastAddress = StrUtil.isNotBlank(address) ? address : lastAddress;
            if (connection == null) {
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: 跳过无效的数据库连接，address=" + formatAddressForLog(address));
                continue;
            }
            try {
                if (connection.isClosed()) {
                    LoggerUtil.writeInfoLog("TimezoneCheck.DB: 传入的数据库连接已关闭，address=" + formatAddressForLog(address));
                    continue;
                }
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: 使用调用方提供的数据库连接，address=" + formatAddressForLog(address));
                contexts.add(new DbConnContext(connection, address, resolveCandidateLabel(address, index)));
            } catch (SQLException e) {
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: 检测数据库连接状态失败，address=" + formatAddressForLog(address) + ", err=" + e.getMessage());
            }
        }
        if (CollUtil.isNotEmpty(contexts)) {
            return contexts;
        }
        if (candidateProvided) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 未找到可用数据库连接，安装阶段跳过数据库时区检测");
        } else {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 提供的连接列表为空，安装阶段跳过数据库时区检测");
        }
        if (StrUtil.isNotBlank(lastAddress)) {
            // The connection is null here, so validateAppAndDbTimezone drops this context as
            // unusable and only its label and address survive.
            return Collections.singletonList(new DbConnContext(null, lastAddress, resolveCandidateLabel(lastAddress, index)));
        }
        return Collections.emptyList();
    }

    /**
     * Labels a connection by its address, or by its 1-based position in the candidate list when
     * the address is blank, e.g. candidate#2.
     */
    private static String resolveCandidateLabel(String address, int index) {
        if (StrUtil.isNotBlank(address)) {
            return address;
        }
        return "candidate#" + index;
    }

    private static String appendConnLabel(String message, DbConnContext context) {
        if (context == null) {
            return message;
        }
        String label = context.displayLabel();
        if (StrUtil.isBlank(label)) {
            return message;
        }
        return message + "（连接: " + label + "）";
    }

    /**
     * Substitutes 未知 for a blank address; used only in log lines.
     */
    private static String formatAddressForLog(String address) {
        return StrUtil.isNotBlank(address) ? address : "未知";
    }

    

    /**
     * Collects one machine's time zone from up to six sources. Each runs through execCmdSafe,
     * which returns an empty list on any failure, so the result is never null. The zone name comes
     * from the first source that yields a value containing a slash, in this order: timedatectl,
     * /etc/timezone, the /etc/localtime link, /etc/sysconfig/clock, and the TZ variable. Later
     * sources run only while the name is still blank. date runs last in every case and, when it
     * prints two tokens, overwrites the abbreviation and offset timedatectl may have set.
     */
    private static TimeZoneInfo detectTimeZoneForMachine(boolean isMaster, String ip) {
        TimeZoneInfo info = new TimeZoneInfo();
        // 1) 首选 timedatectl 输出解析（兼容中英文、DST字段）
        List<String> timedateOut = execCmdSafe(isMaster, ip, "timedatectl 2>/dev/null || timedatectl status 2>/dev/null");
        if (CollUtil.isNotEmpty(timedateOut)) {
            parseTimedatectlOutput(timedateOut, info);
            if (info.isDetected()) {
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=timedatectl zone=" + (info.zoneName == null ? "" : info.zoneName) + " abbr=" + (info.abbr == null ? "" : info.abbr) + " offset=" + (info.offset == null ? "" : info.offset));
            }
        }
        // 2) /etc/timezone
        if (StrUtil.isBlank(info.zoneName)) {
            // Takes the first output line containing a slash. A bare value such as UTC is ignored
            // so a later source can still supply a region name.
            List<String> tzFile = execCmdSafe(isMaster, ip, "test -f /etc/timezone && cat /etc/timezone 2>/dev/null");
            if (CollUtil.isNotEmpty(tzFile)) {
                for (String line : tzFile) {
                    String z = line.trim();
                    if (z.contains("/")) {
                        info.zoneName = z;
                        info.source = "/etc/timezone";
                        LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=/etc/timezone zone=" + info.zoneName);
                        break;
                    }
                }
            }
        }
        // 3) /etc/localtime 符号链接解析
        if (StrUtil.isBlank(info.zoneName)) {
            // readlink -f yields the resolved target path, and ls -l is the fallback when readlink
            // fails; parseZoneFromLocaltime handles both shapes.
            List<String> link = execCmdSafe(isMaster, ip, "readlink -f /etc/localtime 2>/dev/null || ls -l /etc/localtime 2>/dev/null");
            String z = parseZoneFromLocaltime(link);
            if (StrUtil.isNotBlank(z)) {
                info.zoneName = z;
                info.source = "/etc/localtime";
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=/etc/localtime zone=" + info.zoneName);
            }
        }
        // 4) /etc/sysconfig/clock (CentOS)
        if (StrUtil.isBlank(info.zoneName)) {
            // Reads the ZONE= line and strips its double quotes, so ZONE="Asia/Shanghai" gives
            // Asia/Shanghai. Only the first output line is considered.
            List<String> clock = execCmdSafe(isMaster, ip, "test -f /etc/sysconfig/clock && grep -E '^ZONE=' /etc/sysconfig/clock | cut -d= -f2 | tr -d '\"' 2>/dev/null");
            if (CollUtil.isNotEmpty(clock)) {
                String z = clock.get(0).trim();
                if (z.contains("/")) {
                    info.zoneName = z;
                    info.source = "/etc/sysconfig/clock";
                    LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=/etc/sysconfig/clock zone=" + info.zoneName);
                }
            }
        }
        // 5) 环境变量 TZ
        if (StrUtil.isBlank(info.zoneName)) {
            // printenv reports the TZ of the shell that runs the command, i.e. the environment
            // this process or the agent passes on.
            List<String> envTz = execCmdSafe(isMaster, ip, "printenv TZ 2>/dev/null");
            if (CollUtil.isNotEmpty(envTz)) {
                String z = envTz.get(0).trim();
                if (z.contains("/")) {
                    info.zoneName = z;
                    info.source = "env.TZ";
                    LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=env.TZ zone=" + info.zoneName);
                }
            }
        }
        // 6) date 输出补充（缩写与偏移）
        List<String> dateOut = execCmdSafe(isMaster, ip, "date +\"%Z %z\" 2>/dev/null");
        if (CollUtil.isNotEmpty(dateOut)) {
            String line = ArrayUtil.join(dateOut.toArray(), " ").trim();
            // 形如 "CST +0800"
            String[] parts = line.split("\\s+");
            if (parts.length >= 2) {
                info.abbr = parts[0].trim();
                info.offset = parts[1].trim();
            }
            // An abbreviation ending in DT only ever sets dstActive to true. A false value from
            // timedatectl can be overwritten here, but a true one is never cleared.
            if (StrUtil.isNotBlank(info.abbr) && info.abbr.toUpperCase().endsWith("DT")) {
                info.dstActive = true;
            }
            // source ends up as date whenever an abbreviation or offset is present after this
            // step, so humanReadable shows src=date even when the zone name came from an earlier
            // source.
            if (StrUtil.isNotBlank(info.abbr) || StrUtil.isNotBlank(info.offset)) {
                info.source = "date";
                LoggerUtil.writeInfoLog("TimezoneCheck.OS: ip=" + ip + " source=date abbr=" + (info.abbr == null ? "" : info.abbr) + " offset=" + (info.offset == null ? "" : info.offset));
            }
        }
        return info;
    }



    /**
     * Reads timedatectl lines in English or Chinese. A zone line sets zoneName, and the first
     * parenthesised group sets abbr and offset: "Time zone: Asia/Shanghai (CST, +0800)" gives
     * Asia/Shanghai, CST and +0800. A DST line sets dstActive from yes or no. On the same line, a
     * zone match is tried before the DST patterns, and a later zone line overwrites an earlier
     * one.
     */
    private static void parseTimedatectlOutput(List<String> lines, TimeZoneInfo info) {
        if (CollUtil.isEmpty(lines)) {
            return;
        }
        // 支持：
        // Time zone: Asia/Shanghai (CST, +0800)
        // DST active: no / Daylight saving time: yes|no
        // 时区: Asia/Shanghai (CST, +0800)
        Pattern pZoneEn = Pattern.compile("^\\s*Time\\s*zone:\\s*([\\w_./+-]+)");
        Pattern pZoneZh = Pattern.compile("^\\s*时区[:：]\\s*([\\w_./+-]+)");
        // Accepts "DST active" or "DST enabled" with an optional colon, in any case, plus the
        // longer "Daylight saving time" form. The yes/no answer sits in group 2 for the first
        // pattern and group 1 for the second, hence the different group indexes below.
        Pattern pDstEn = Pattern.compile("\\bDST\\s*(active|enabled)[:：]?\\s*(yes|no)", Pattern.CASE_INSENSITIVE);
        Pattern pDstLongEn = Pattern.compile("Daylight saving time[:：]?\\s*(yes|no)", Pattern.CASE_INSENSITIVE);
        Pattern pOffsetInParen = Pattern.compile("\\(([^)]+)\\)"); // CST, +0800
        for (String raw : lines) {
            String line = raw.trim();
            Matcher m1 = pZoneEn.matcher(line);
            Matcher m1z = pZoneZh.matcher(line);
            if (m1.find()) {
                info.zoneName = m1.group(1);
                Matcher offM = pOffsetInParen.matcher(line);
                if (offM.find()) {
                    String inner = offM.group(1); // e.g. CST, +0800
                    // Splitting "CST, +0800" on the comma gives the abbreviation first and the
                    // trimmed offset second. A group without a comma sets only abbr.
                    String[] parts = inner.split(",");
                    if (parts.length >= 1) info.abbr = parts[0].trim();
                    if (parts.length >= 2) info.offset = parts[1].trim();
                }
                info.source = "timedatectl";
                continue;
            }
            if (m1z.find()) {
                info.zoneName = m1z.group(1);
                Matcher offM = pOffsetInParen.matcher(line);
                if (offM.find()) {
                    String inner = offM.group(1);
                    String[] parts = inner.split(",");
                    if (parts.length >= 1) info.abbr = parts[0].trim();
                    if (parts.length >= 2) info.offset = parts[1].trim();
                }
                info.source = "timedatectl";
                continue;
            }
            Matcher d1 = pDstEn.matcher(line);
            if (d1.find()) {
                info.dstActive = "yes".equalsIgnoreCase(d1.group(2));
                continue;
            }
            Matcher d2 = pDstLongEn.matcher(line);
            if (d2.find()) {
                info.dstActive = "yes".equalsIgnoreCase(d2.group(1));
                continue;
            }
        }
    }

    /**
     * Extracts the zoneinfo-relative name from readlink or ls -l output, so
     * "/usr/share/zoneinfo/Asia/Shanghai" gives Asia/Shanghai. The prefix search scans the whole
     * line, so an ls -l line ending in "-> /usr/share/zoneinfo/Asia/Shanghai" is already handled
     * by the first branch. Names without a slash, such as UTC, are rejected, and extra directory
     * levels are kept: /usr/share/zoneinfo/posix/Asia/Shanghai yields posix/Asia/Shanghai. Returns
     * null for empty input or no match.
     */
    private static String parseZoneFromLocaltime(List<String> linkLines) {
        if (CollUtil.isEmpty(linkLines)) return null;
        for (String l : linkLines) {
            String line = l.trim();
            // readlink -f 输出完整路径
            int idx = line.indexOf("/usr/share/zoneinfo/");
            if (idx >= 0) {
                String suffix = line.substring(idx + "/usr/share/zoneinfo/".length());
                if (suffix.contains("/")) {
                    return suffix;
                }
            }
            // ls -l 形式：
            // lrwxrwxrwx 1 root root 38 Mar 10 12:00 /etc/localtime -> /usr/share/zoneinfo/Asia/Shanghai
            if (line.contains("zoneinfo/")) {
                String[] parts = line.split("\\s+->\\s+");
                if (parts.length == 2) {
                    String target = parts[1].trim();
                    int i = target.indexOf("/usr/share/zoneinfo/");
                    if (i >= 0) {
                        String suffix = target.substring(i + "/usr/share/zoneinfo/".length());
                        if (suffix.contains("/")) return suffix;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs cmd on this machine when isMaster is true, with no working directory given, and through
     * the agent at ip otherwise. Any exception, including the blank or data-less reply that
     * executeRemoteCommand throws on, becomes an empty list, which the time-zone parsers read as
     * no information.
     */
    private static List<String> execCmdSafe(boolean isMaster, String ip, String cmd) {
        try {
            if (isMaster) {
                return CommandUtil.execSystemCommand(cmd, true);
            }
            return executeRemoteCommand(cmd, ip);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * 通用系统工具安装检测方法
     *
     * @param cmdList  命令列表
     * @param toolName 工具名称 (unzip, tar等)
     * @param errorMsg 错误信息
     * @return 检测结果
     */
    private static List<ServerDetInfo> detectSystemToolInstallation(List<String> cmdList, String toolName, String errorMsg) {
        // Checks every enabled machine, not just the servers of one service, and records entries
        // that carry only an IP. Windows and container filtering is left to the callers unzipDet
        // and tarDet. An exception escaping a helper becomes a "检测<tool>失败" entry for that
        // machine, and the loop continues.
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        List<MachineInfo> machineInfos = machineInfoManager.getEnableMachineInfo();

        List<ServerDetInfo> serverDetInfos = new ArrayList<>();

        for (MachineInfo machineInfo : machineInfos) {
            String ip = machineInfo.getIp();
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());

            try {
                if (isMaster) {
                    checkLocalToolInstallation(cmdList, toolName, errorMsg, ip, serverDetInfos);
                } else {
                    checkRemoteToolInstallation(cmdList, toolName, errorMsg, ip, serverDetInfos);
                }
            } catch (Exception e) {
                serverDetInfos.add(ServerDetInfo.builder()
                        .ip(ip)
                        .msg(String.format("检测%s失败: %s", toolName, e.getMessage()))
                        .build());
            }
        }

        return serverDetInfos;
    }

    /**
     * Returns one message per problem machine, each prefixed by its IP; an empty list means every
     * checked machine has a usable UTF-8 locale set as LANG. The check is skipped entirely when
     * the closeServerEncodingCheck setting under ConfigPath.PARAM_PATH is "1" (an absent setting
     * counts as "0") or when this JVM runs on Windows. Machines flagged as container deployments
     * are skipped one by one. A machine missing its IP or id adds a generic incompleteness message
     * without naming itself.
     */
    public static List<String> detectServerEncoding() {
        String closeServerEncodingCheck = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "closeServerEncodingCheck"), "0");
        if ("1".equals(closeServerEncodingCheck)) {
            LoggerUtil.writeInfoLog("关闭编码检测");
            return new ArrayList<>();
        }
        if (SystemUtil.getOsInfo().isWindows()) {
            LoggerUtil.writeInfoLog("检测到Windows系统，跳过编码检测");
            return new ArrayList<>();
        }
        // Priority order for choosing the target charset: English before Chinese, and the
        // hyphenated spelling before utf8. These strings are exactly the keys
        // detectAvailableCharsetsWithOriginalFormat puts into its map, so findBestCharset can look
        // them up directly.
        List<String> priorityCharsetList = CollUtil.newArrayList("en_US.UTF-8", "en_US.utf8", "zh_CN.UTF-8", "zh_CN.utf8");
        // Three listings of locale -a, so that a filter missing one spelling still lets another
        // find it; results from all three are merged into one map.
        List<String> cmdList = CollUtil.newArrayList(
                "locale -a | grep -i utf",
                "locale -a | grep zh_CN",
                "locale -a | grep en_US"
        );
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        List<MachineInfo> machineInfos = machineInfoManager.getEnableMachineInfo();
        if (CollUtil.isEmpty(machineInfos)) {
            LoggerUtil.writeInfoLog("未找到可用的机器进行编码检测");
            return Collections.singletonList("未找到可用的机器进行编码检测");
        }
        List<String> errorInfos = new ArrayList<>();
        for (MachineInfo machineInfo : machineInfos) {
            if (ObjectUtil.equal(machineInfo.getIsContainerDeploy(), 1)) {
                continue;
            }
            if (StrUtil.isEmpty(machineInfo.getIp()) || StrUtil.isEmpty(machineInfo.getId())) {
                errorInfos.add("MachineInfo 信息不完整");
                continue;
            }
            boolean isMaster = machineInfoManager.isMasterMonitor(machineInfo.getId());
            String ip = machineInfo.getIp();
            String machineId = machineInfo.getId();
            try {
                // processServer adds at most one combined line per machine. Exceptions escaping it
                // are reported here per IP, so the remaining machines are still checked.
                processServer(machineId, ip, cmdList, errorInfos, priorityCharsetList, isMaster);
            } catch (Exception e) {
                errorInfos.add(ip + " 编码检测失败: " + e.getMessage());
                LoggerUtil.writeErrorLog(e, "编码检测失败：" + ip);
            }
        }
        return errorInfos;
    }

    // 封装每台服务器的处理逻辑
    private static void processServer(String machineId, String ip, List<String> cmdList, List<String> errorInfos, List<String> priorityCharsetList, boolean isMaster) {
        // Decides which charset LANG should use on one machine and appends at most one line: the
        // IP followed by all messages joined with "；". Permission messages from the access check
        // come first. When charsets were found, the configured LANG family wins if it is
        // installed; for example, LANG=zh_CN.UTF-8 with zh_CN.utf8 installed targets zh_CN.utf8.
        // With no usable LANG, the priority list decides. Command problems are summarised in both
        // branches.
        LoggerUtil.writeInfoLog(String.format("LocaleCheck: 开始检测主机 %s (isMaster=%s)", ip, isMaster));
        CharsetDetectionResult detectionResult = detectAvailableCharsetsWithOriginalFormat(cmdList, isMaster, ip);
        Map<String, String> availableCharsets = detectionResult.getAvailableCharsets();
        List<String> machineMessages = new ArrayList<>();
        LocalePermissionContext permissionContext = collectLocalePermissionContext(machineId, isMaster);
        if (permissionContext != null) {
            machineMessages.addAll(permissionContext.getMessages());
        }
        // An empty map means no listing produced a recognised UTF-8 name. In that case the command
        // issues, if any, explain why; otherwise the generic missing-charset message is used.
        if (CollUtil.isNotEmpty(availableCharsets)) {
            ConfiguredLocaleInfo configuredLocale = detectConfiguredLocaleInfo(machineId, permissionContext);
            LocaleFamily configuredFamily = (configuredLocale == null) ? null : configuredLocale.family;
            String configuredFamilyCharset = selectCharsetForFamily(configuredFamily, availableCharsets, priorityCharsetList);
            // A configured family with no installed charset is reported but not rewritten. A
            // system set to zh_CN whose only installed locale is en_US.UTF-8 therefore gets an
            // install hint and keeps its files. displayLang falls back to the family name, e.g.
            // ZH_CN, when the file's raw value was blank.
            if (configuredFamily != null && StrUtil.isBlank(configuredFamilyCharset)) {
                String displayLang = (configuredLocale == null) ? "" : StrUtil.emptyToDefault(configuredLocale.displayLang, "");
                if (StrUtil.isBlank(displayLang)) {
                    displayLang = configuredFamily.name();
                }
                machineMessages.add("系统未检测到与当前 LANG 匹配的UTF-8字符集（当前 LANG=" + displayLang + "），请安装对应字符集");
            } else {
                String targetCharset;
                if (StrUtil.isNotBlank(configuredFamilyCharset)) {
                    targetCharset = configuredFamilyCharset;
                } else {
                    // Without a configured family, the priority list picks the key and the map
                    // value supplies the spelling locale -a printed, e.g. key en_US.utf8 with
                    // value en_US.utf8. The key itself is used if the value is empty.
                    String bestCharsetKey = findBestCharset(availableCharsets.keySet(), priorityCharsetList);
                    targetCharset = StrUtil.isBlank(bestCharsetKey) ? null : StrUtil.emptyToDefault(availableCharsets.get(bestCharsetKey), bestCharsetKey);
                }
                if (StrUtil.isBlank(targetCharset)) {
                    machineMessages.add("服务器缺少必需的UTF-8字符集(en_US.utf-8/zh_CN.utf-8)，请先安装字符集");
                } else {
                    //检测并修复locale配置
                    String fixResult = detectAndFixLocaleFiles(targetCharset, ip, machineId, permissionContext);
                    if (StrUtil.isNotEmpty(fixResult)) {
                        machineMessages.add(fixResult);
                    }
                }
            }
            // Command issues are reported even when charsets were found, so a failing listing
            // stays visible next to a successful one.
            String issueSummary = summarizeIssues(detectionResult.getIssues());
            if (StrUtil.isNotBlank(issueSummary)) {
                machineMessages.add(issueSummary);
            }
        } else {
            String issueSummary = summarizeIssues(detectionResult.getIssues());
            if (StrUtil.isNotBlank(issueSummary)) {
                machineMessages.add(issueSummary);
            } else {
                machineMessages.add("服务器缺少必需的UTF-8字符集(en_US.utf-8/zh_CN.utf-8)，请先安装字符集");
            }
        }
        if (CollUtil.isNotEmpty(machineMessages)) {
            errorInfos.add(ip + " " + String.join("；", machineMessages));
        }
    }

    /**
     * Finds the LANG family the machine is configured with, checking /etc/locale.conf before
     * /etc/default/locale. A file whose LANG resolves to a family wins. Otherwise the locale.conf
     * result is preferred over the other one, and its null family makes processServer fall back to
     * the priority list. A blank machineId returns null without touching either file.
     */
    private static ConfiguredLocaleInfo detectConfiguredLocaleInfo(String machineId, LocalePermissionContext permissionContext) {
        if (StrUtil.isBlank(machineId)) {
            return null;
        }
        String localeConfPath = "/etc/locale.conf";
        String defaultLocalePath = "/etc/default/locale";
        ConfiguredLocaleInfo fromLocaleConf = detectConfiguredLocaleInfoFromFile(localeConfPath, machineId, permissionContext, true);
        if (fromLocaleConf != null && fromLocaleConf.family != null) {
            return fromLocaleConf;
        }
        ConfiguredLocaleInfo fromDefaultLocale = detectConfiguredLocaleInfoFromFile(defaultLocalePath, machineId, permissionContext, false);
        if (fromDefaultLocale != null && fromDefaultLocale.family != null) {
            return fromDefaultLocale;
        }
        return fromLocaleConf != null ? fromLocaleConf : fromDefaultLocale;
    }

    /**
     * Returns null only when the file does not exist. An unreadable, empty or unparsable file, or
     * any exception while reading, yields an info object with a null family and the path, so
     * callers can tell an absent file from an unusable one. isLocaleConf only picks which parser
     * runs; both parsers apply the same line rules.
     */
    private static ConfiguredLocaleInfo detectConfiguredLocaleInfoFromFile(String path, String machineId, LocalePermissionContext permissionContext, boolean isLocaleConf) {
        try {
            boolean exists = existsLocaleFile(path, machineId, permissionContext);
            if (!exists) {
                return null;
            }
            if (permissionContext != null && !permissionContext.canRead(path)) {
                return new ConfiguredLocaleInfo(null, path, null);
            }
            String content = readLocaleFile(path, machineId, permissionContext);
            if (StrUtil.isBlank(content)) {
                return new ConfiguredLocaleInfo(null, path, null);
            }
            LocaleConfig config = isLocaleConf ? parseLocaleConfFile(content) : parseDefaultLocaleFile(content);
            if (config == null) {
                return new ConfiguredLocaleInfo(null, path, null);
            }
            // displayLang prefers the raw text as written, quotes included, so messages echo what
            // the file holds, e.g. "zh_CN.UTF-8" rather than zh_cn.utf-8.
            String displayLang = StrUtil.firstNonBlank(config.langRaw, config.lang);
            return new ConfiguredLocaleInfo(config.langFamily, path, displayLang);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("LocaleCheck: 读取 %s 失败: %s", path, sanitizeDetail(e.getMessage())));
            return new ConfiguredLocaleInfo(null, path, null);
        }
    }

    /**
     * Picks the installed charset for one family and returns the spelling locale -a printed.
     * Priority-list keys of that family are tried first in list order, then any installed key of
     * that family in map order. Example: family ZH_CN with only zh_CN.utf8 installed skips
     * zh_CN.UTF-8, finds zh_CN.utf8 and returns its printed name. Returns null for a null family,
     * an empty map, or no installed charset of that family.
     */
    private static String selectCharsetForFamily(LocaleFamily family, Map<String, String> availableCharsets, List<String> priorityCharsetList) {
        if (family == null || CollUtil.isEmpty(availableCharsets)) {
            return null;
        }
        if (CollUtil.isEmpty(priorityCharsetList)) {
            for (Map.Entry<String, String> entry : availableCharsets.entrySet()) {
                if (family == resolveLocaleFamily(entry.getKey())) {
                    return StrUtil.emptyToDefault(entry.getValue(), entry.getKey());
                }
            }
            return null;
        }
        for (String key : priorityCharsetList) {
            if (family != resolveLocaleFamily(key)) {
                continue;
            }
            if (!availableCharsets.containsKey(key)) {
                continue;
            }
            return StrUtil.emptyToDefault(availableCharsets.get(key), key);
        }
        for (Map.Entry<String, String> entry : availableCharsets.entrySet()) {
            if (family == resolveLocaleFamily(entry.getKey())) {
                return StrUtil.emptyToDefault(entry.getValue(), entry.getKey());
            }
        }
        return null;
    }

    /**
     * Result of reading one locale file. family is null when the file was unreadable, blank or
     * unparsable, or when its LANG lies outside the en_US and zh_CN UTF-8 families.
     */
    private static final class ConfiguredLocaleInfo {
        final LocaleFamily family;
        final String sourcePath;
        final String displayLang;

        private ConfiguredLocaleInfo(LocaleFamily family, String sourcePath, String displayLang) {
            this.family = family;
            this.sourcePath = sourcePath;
            this.displayLang = displayLang;
        }
    }

    /**
     * 检测并修复locale文件（采用重写逻辑，而不是修改）
     * <p>
     * 主要逻辑：
     * 1. 独立检测每个文件存在性并记录日志
     * 2. 重写整个文件而不是修改
     *
     * @param actualCharset 实际检测到的字符集
     * @param ip            服务器IP
     * @param machineId     机器ID
     * @return 检查结果信息，空字符串表示一致，非空字符串表示存在问题
     */
    private static String detectAndFixLocaleFiles(String actualCharset, String ip, String machineId, LocalePermissionContext permissionContext) {
        // A file counts as valid when its LANG family equals the target's, so en_US.utf8 in the
        // file satisfies target en_US.UTF-8 and is left alone. A mismatched file is replaced with
        // generated content holding only the LANG-related keys, and only when the permission
        // context allows writing. After any rewrites, validateLocaleLangConfig re-reads both
        // files, and its message is returned if non-blank. When neither file exists, an empty
        // string is returned and treated as no problem.
        if (StrUtil.isEmpty(actualCharset)) {
            return "无效的字符集配置";
        }
        String localeConfPath = "/etc/locale.conf";
        String defaultLocalePath = "/etc/default/locale";
        try {
            boolean localeConfExists = existsLocaleFile(localeConfPath, machineId, permissionContext);
            boolean defaultLocaleExists = existsLocaleFile(defaultLocalePath, machineId, permissionContext);
            if (!localeConfExists && !defaultLocaleExists) {
                LoggerUtil.writeInfoLog(String.format("LocaleCheck: %s 未发现 %s 或 %s，检测已跳过",
                        ip, localeConfPath, defaultLocalePath));
                return "";
            }
            logMissingLocaleFile(localeConfExists, localeConfPath, ip);
            logMissingLocaleFile(defaultLocaleExists, defaultLocalePath, ip);
            LocaleConfig localeConfConfig = localeConfExists
                    ? parseLocaleConfFile(readLocaleFile(localeConfPath, machineId, permissionContext)) : null;
            LocaleConfig defaultLocaleConfig = defaultLocaleExists
                    ? parseDefaultLocaleFile(readLocaleFile(defaultLocalePath, machineId, permissionContext)) : null;

            boolean fixed = false;
            // A file that exists but could not be read parses to null and so counts as invalid.
            // The write that follows is still refused by writeLocaleFile when the context marks
            // the file unwritable.
            if (localeConfExists && !isValidCharsetConfig(localeConfConfig, actualCharset)) {
                String content = generateLocaleConfContent(actualCharset);
                if (writeLocaleFile(localeConfPath, content, machineId, permissionContext)) {
                    LoggerUtil.writeInfoLog(String.format("LocaleCheck: %s 已重写 %s", ip, localeConfPath));
                    localeConfConfig = parseLocaleConfFile(readLocaleFile(localeConfPath, machineId, permissionContext));
                    fixed = true;
                }
            }
            if (defaultLocaleExists && !isValidCharsetConfig(defaultLocaleConfig, actualCharset)) {
                String content = generateDefaultLocaleContent(actualCharset);
                if (writeLocaleFile(defaultLocalePath, content, machineId, permissionContext)) {
                    LoggerUtil.writeInfoLog(String.format("LocaleCheck: %s 已重写 %s", ip, defaultLocalePath));
                    defaultLocaleConfig = parseDefaultLocaleFile(readLocaleFile(defaultLocalePath, machineId, permissionContext));
                    fixed = true;
                }
            }
            // Validation re-reads both files instead of relying on the write result, so a write
            // that reported success without changing LANG still surfaces as a message.
            String validationMessage = validateLocaleLangConfig(actualCharset, localeConfPath, defaultLocalePath, machineId, permissionContext);
            if (StrUtil.isNotBlank(validationMessage)) {
                return validationMessage;
            }
            if (fixed) {
                LoggerUtil.writeInfoLog(String.format("LocaleCheck: %s 编码配置已同步为 %s", ip, actualCharset));
            }
            return "";
        } catch (Exception e) {
            String detail = sanitizeDetail(e.getMessage());
            String errorMsg = String.format("编码配置修复失败：%s",
                    StrUtil.isNotBlank(detail) ? detail : "未知错误");
            LoggerUtil.writeErrorLog(e, errorMsg);
            return errorMsg;
        }
    }

    /**
     * Uses the cached access-check result when one exists for the path, NOT_FOUND results
     * included. Only without a cached result does it ask RemoteFileUtil directly.
     */
    private static boolean existsLocaleFile(String path, String machineId, LocalePermissionContext context) {
        if (context != null) {
            RemoteFileUtil.FileAccessCheckResult result = context.get(path);
            if (result != null) {
                return result.isExists();
            }
        }
        return RemoteFileUtil.existsForMachineId(path, machineId);
    }

    /**
     * Returns null when the context marks the path unreadable. The parsers turn null into a null
     * config, which callers handle as an unreadable file.
     */
    private static String readLocaleFile(String path, String machineId, LocalePermissionContext context) {
        if (context != null && !context.canRead(path)) {
            return null;
        }
        return RemoteFileUtil.read(path, machineId);
    }

    /**
     * Returns false without writing when the cached check reported no write permission, a missing
     * parent directory, or a failed or unknown check. Otherwise it writes through RemoteFileUtil,
     * keeping the file's permissions.
     */
    private static boolean writeLocaleFile(String path, String content, String machineId, LocalePermissionContext context) {
        if (context != null && !context.canWrite(path)) {
            return false;
        }
        return RemoteFileUtil.writeToFilePreservePermissions(path, content, machineId);
    }

    private static void logMissingLocaleFile(boolean exists, String path, String ip) {
        if (exists) {
            return;
        }
        LoggerUtil.writeInfoLog(String.format("LocaleCheck: %s %s 不存在，已跳过", ip, path));
    }


    /**
     * Re-reads the existence and content of both files, so the result reflects any rewrite just
     * made. It then grades each file and merges the two grades into one message, which is empty
     * when both match or are skipped.
     */
    private static String validateLocaleLangConfig(String actualCharset, String localeConfPath, String defaultLocalePath, String machineId, LocalePermissionContext permissionContext) {
        boolean localeConfExists = existsLocaleFile(localeConfPath, machineId, permissionContext);
        boolean defaultLocaleExists = existsLocaleFile(defaultLocalePath, machineId, permissionContext);
        LocaleConfig localeConfConfig = localeConfExists
                ? parseLocaleConfFile(readLocaleFile(localeConfPath, machineId, permissionContext)) : null;
        LocaleConfig defaultLocaleConfig = defaultLocaleExists
                ? parseDefaultLocaleFile(readLocaleFile(defaultLocalePath, machineId, permissionContext)) : null;
        LangCheckResult localeConfResult = evaluateLangConfig(localeConfPath, localeConfExists, localeConfConfig, actualCharset, permissionContext);
        LangCheckResult defaultLocaleResult = evaluateLangConfig(defaultLocalePath, defaultLocaleExists, defaultLocaleConfig, actualCharset, permissionContext);
        return summarizeLangCheckResults(actualCharset, localeConfResult, defaultLocaleResult);
    }

    /**
     * Merges the two grades; MATCH and SKIPPED count as no issue. The headline prefers MISMATCH
     * over UNAVAILABLE, then falls back to a generic failure. It is followed by the detail
     * messages of the files at issue, with blanks dropped, all joined with "；". For example, a
     * remaining mismatch against target en_US.UTF-8 yields a message starting "LANG 未配置为
     * en_US.UTF-8", followed by that file's detail.
     */
    private static String summarizeLangCheckResults(String actualCharset, LangCheckResult localeConfResult, LangCheckResult defaultLocaleResult) {
        boolean localeIssue = localeConfResult != null && localeConfResult.state != LangCheckState.MATCH && localeConfResult.state != LangCheckState.SKIPPED;
        boolean defaultIssue = defaultLocaleResult != null && defaultLocaleResult.state != LangCheckState.MATCH && defaultLocaleResult.state != LangCheckState.SKIPPED;
        if (!localeIssue && !defaultIssue) {
            return "";
        }
        List<String> details = new ArrayList<>();
        if (localeIssue && CollUtil.isNotEmpty(localeConfResult.messages)) {
            details.addAll(localeConfResult.messages);
        }
        if (defaultIssue && CollUtil.isNotEmpty(defaultLocaleResult.messages)) {
            details.addAll(defaultLocaleResult.messages);
        }
        boolean mismatch = (localeIssue && localeConfResult.state == LangCheckState.MISMATCH)
                || (defaultIssue && defaultLocaleResult.state == LangCheckState.MISMATCH);
        boolean unavailable = (localeIssue && localeConfResult.state == LangCheckState.UNAVAILABLE)
                || (defaultIssue && defaultLocaleResult.state == LangCheckState.UNAVAILABLE);
        String summary;
        if (mismatch) {
            summary = "LANG 未配置为 " + actualCharset;
        } else if (unavailable) {
            summary = "无法验证 LANG 是否为 " + actualCharset;
        } else {
            summary = "LANG 校验未通过";
        }
        if (details.isEmpty()) {
            return summary;
        }
        details.add(0, summary);
        return details.stream()
                .filter(CharSequenceUtil::isNotBlank)
                .collect(Collectors.joining("；"));
    }

    /**
     * Adds the reason a file kept its wrong LANG when the context says it cannot be written. The
     * deferred message recorded by LocalePermissionContext.add is used if there is one; otherwise
     * a generic insufficient-permission note.
     */
    private static String appendWriteHint(String base, String path, LocalePermissionContext permissionContext) {
        if (permissionContext != null && !permissionContext.canWrite(path)) {
            String writeIssue = permissionContext.getWriteIssueMessage(path);
            if (StrUtil.isNotBlank(writeIssue)) {
                return base + "；" + writeIssue;
            }
            return base + "；无法写入（权限不足）";
        }
        return base;
    }

    /**
     * Grades one file against the target charset: SKIPPED when the file is absent, UNAVAILABLE
     * when it is unreadable or unparsable, MATCH when the LANG family equals the target's, and
     * MISMATCH otherwise. A missing or empty LANG reads "未设置 LANG", while a LANG that normalizes
     * to empty but has raw text, such as "", is shown as an invalid value. A LANG outside the two
     * families, e.g. C.UTF-8, is a MISMATCH because its family is null. Mismatch messages carry
     * the write-permission hint.
     */
    private static LangCheckResult evaluateLangConfig(String path, boolean exists, LocaleConfig config, String actualCharset, LocalePermissionContext permissionContext) {
        if (!exists) {
            return LangCheckResult.skipped();
        }
        boolean canRead = permissionContext == null || permissionContext.canRead(path);
        if (!canRead) {
            return LangCheckResult.of(LangCheckState.UNAVAILABLE, false, Collections.singletonList(path + " 无法读取"));
        }
        if (config == null) {
            return LangCheckResult.of(LangCheckState.UNAVAILABLE, false, Collections.singletonList(path + " 内容解析失败"));
        }
        String langValue = StrUtil.emptyToNull(config.lang);
        String displayLang = StrUtil.firstNonBlank(config.langRaw, config.lang);
        if (langValue == null) {
            String message;
            if (StrUtil.isNotBlank(displayLang)) {
                message = path + " 当前 LANG=" + displayLang + "（无效值）";
            } else {
                message = path + " 未设置 LANG";
            }
            message = appendWriteHint(message + "（目标 " + actualCharset + "）", path, permissionContext);
            return LangCheckResult.of(LangCheckState.MISMATCH, false, Collections.singletonList(message));
        }
        LocaleFamily actualFamily = resolveLocaleFamily(actualCharset);
        LocaleFamily configFamily = config.langFamily;
        if (actualFamily == null || configFamily == null) {
            String message = path + " 当前 LANG=" + StrUtil.nullToEmpty(displayLang) + "（目标 " + actualCharset + "）";
            message = appendWriteHint(message, path, permissionContext);
            return LangCheckResult.of(LangCheckState.MISMATCH, true, Collections.singletonList(message));
        }
        if (actualFamily == configFamily) {
            return LangCheckResult.of(LangCheckState.MATCH, true, Collections.emptyList());
        }
        String message = path + " 当前 LANG=" + StrUtil.nullToEmpty(displayLang) + "（目标 " + actualCharset + "）";
        message = appendWriteHint(message, path, permissionContext);
        return LangCheckResult.of(LangCheckState.MISMATCH, true, Collections.singletonList(message));
    }

    /**
     * Outcome of one file's LANG check; summarizeLangCheckResults treats only MISMATCH and
     * UNAVAILABLE as problems.
     */
    private enum LangCheckState {
        MATCH,
        MISMATCH,
        UNAVAILABLE,
        SKIPPED
    }

    /**
     * One file's grade with its messages. The factory replaces a null list with an empty one, so
     * callers can test messages without a null check.
     */
    private static final class LangCheckResult {
        final LangCheckState state;
        final boolean hasReadableLang;
        final List<String> messages;

        private LangCheckResult(LangCheckState state, boolean hasReadableLang, List<String> messages) {
            this.state = state;
            this.hasReadableLang = hasReadableLang;
            this.messages = messages;
        }

        static LangCheckResult of(LangCheckState state, boolean hasReadableLang, List<String> messages) {
            return new LangCheckResult(state, hasReadableLang, messages == null ? Collections.emptyList() : messages);
        }

        static LangCheckResult skipped() {
            return of(LangCheckState.SKIPPED, false, Collections.emptyList());
        }
    }

    /**
     * Turns an access-check result into a message naming the path. NO_PARENT_WRITE and NOT_FOUND
     * name the parent directory instead, e.g. /etc/default for /etc/default/locale. Results
     * without an issue, with a null type, or with an unlisted type give null. The detail from the
     * check, if any, replaces the fallback reason inside the parentheses.
     */
    private static String buildPermissionMessage(String path, RemoteFileUtil.FileAccessCheckResult result) {
        if (result == null || result.getIssueType() == null || !result.hasIssue()) {
            return null;
        }
        String detail = StrUtil.emptyToDefault(result.getDetail(), "");
        switch (result.getIssueType()) {
            case NO_READ:
                return String.format("无法读取 %s%s", path, formatPermissionDetail("权限不足", detail));
            case NO_WRITE:
                return String.format("无法写入 %s%s", path, formatPermissionDetail("权限不足", detail));
            case NO_PARENT_WRITE:
                return String.format("无法在 %s 创建 %s%s", resolveParentPath(path), path, formatPermissionDetail("缺少写权限", detail));
            case NOT_FOUND:
                return String.format("目录 %s 不存在", resolveParentPath(path));
            case AGENT_ERROR:
                return String.format("%s 权限检测失败%s", path, formatPermissionDetail("未知原因", detail));
            case UNKNOWN:
                return String.format("%s 权限检测未知异常%s", path, formatPermissionDetail("未知原因", detail));
            default:
                return null;
        }
    }

    /**
     * Wraps the detail, or the fallback when the detail is blank, in full-width parentheses:
     * ("权限不足", "") gives （权限不足）, and both blank gives an empty string.
     */
    private static String formatPermissionDetail(String fallback, String detail) {
        String content = StrUtil.isNotBlank(detail) ? detail : fallback;
        if (StrUtil.isBlank(content)) {
            return "";
        }
        return "（" + content + "）";
    }

    /**
     * Returns the parent directory for messages, e.g. /etc for /etc/locale.conf. A path with no
     * parent, or one Paths cannot parse, is returned unchanged.
     */
    private static String resolveParentPath(String path) {
        try {
            Path parent = Paths.get(path).getParent();
            return parent != null ? parent.toString() : path;
        } catch (Exception ignore) {
            return path;
        }
    }

    /**
     * Per-machine cache of access checks for the two locale files. collectLocalePermissionContext
     * fills it once, and every existence, read and write step then consults it. Read problems,
     * agent errors and unknown results become immediate messages shown for the machine. Write
     * problems are held per path and surface only when a LANG mismatch needs that file rewritten.
     */
    private static final class LocalePermissionContext {
        private final Map<String, RemoteFileUtil.FileAccessCheckResult> accessMap = new HashMap<>();
        private final List<String> immediateMessages = new ArrayList<>();
        private final Map<String, String> deferredWriteMessages = new HashMap<>();

        void add(String path, RemoteFileUtil.FileAccessCheckResult result) {
            if (result == null) {
                return;
            }
            // Every non-null result is cached, NOT_FOUND included, so existsLocaleFile can answer
            // from it. NONE and NOT_FOUND produce no message.
            accessMap.put(path, result);
            RemoteFileUtil.FileAccessIssueType issueType = result.getIssueType();
            if (issueType == null || issueType == RemoteFileUtil.FileAccessIssueType.NONE || issueType == RemoteFileUtil.FileAccessIssueType.NOT_FOUND) {
                return;
            }
            String message = ScanForSystemIssues.buildPermissionMessage(path, result);
            if (StrUtil.isBlank(message)) {
                return;
            }
            if (issueType == RemoteFileUtil.FileAccessIssueType.NO_WRITE || issueType == RemoteFileUtil.FileAccessIssueType.NO_PARENT_WRITE) {
                // putIfAbsent keeps the first write message for a path if add is called twice for
                // it.
                deferredWriteMessages.putIfAbsent(path, message);
                return;
            }
            immediateMessages.add(message);
        }

        RemoteFileUtil.FileAccessCheckResult get(String path) {
            return accessMap.get(path);
        }

        /**
         * A path never checked, or one with no issue type, counts as readable, so the caller
         * attempts the read itself. NOT_FOUND, agent errors and unknown results block reading;
         * write-only problems do not.
         */
        boolean canRead(String path) {
            RemoteFileUtil.FileAccessCheckResult result = accessMap.get(path);
            if (result == null || result.getIssueType() == null) {
                return true;
            }
            switch (result.getIssueType()) {
                case NO_READ:
                case NOT_FOUND:
                case AGENT_ERROR:
                case UNKNOWN:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Writing is blocked by either write issue and by the same NOT_FOUND, agent-error and
         * unknown results. A NO_READ result alone still allows a write.
         */
        boolean canWrite(String path) {
            RemoteFileUtil.FileAccessCheckResult result = accessMap.get(path);
            if (result == null || result.getIssueType() == null) {
                return true;
            }
            switch (result.getIssueType()) {
                case NO_WRITE:
                case NO_PARENT_WRITE:
                case NOT_FOUND:
                case AGENT_ERROR:
                case UNKNOWN:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Returns the live list rather than a copy; processServer only reads it.
         */
        List<String> getMessages() {
            return immediateMessages;
        }

        String getWriteIssueMessage(String path) {
            return deferredWriteMessages.get(path);
        }
    }

    /**
     * Checks read and write access to both locale files once per machine, before anything else
     * touches them. Returns null when machineId is empty, in which case every helper falls back to
     * direct RemoteFileUtil calls with no permission gating.
     */
    private static LocalePermissionContext collectLocalePermissionContext(String machineId, boolean isMaster) {
        if (StrUtil.isEmpty(machineId)) {
            return null;
        }
        LocalePermissionContext context = new LocalePermissionContext();
        context.add("/etc/locale.conf", RemoteFileUtil.checkFileReadWriteAccess("/etc/locale.conf", machineId));
        context.add("/etc/default/locale", RemoteFileUtil.checkFileReadWriteAccess("/etc/default/locale", machineId));
        return context;
    }

    /**
     * 解析 /etc/locale.conf 文件内容
     *
     * @param content 文件内容
     * @return LocaleConfig对象
     */
    private static LocaleConfig parseLocaleConfFile(String content) {
        // Reads KEY=VALUE lines: comments and blank lines are skipped, keys are uppercased so
        // lang= counts as LANG, and a repeated key keeps its last value. Lines are split on \n
        // only, and the trim removes a trailing \r. A line such as export LANG=... gives the key
        // EXPORT LANG and is ignored. Returns null for empty content, otherwise a config whose
        // lang is null when no LANG line exists.
        if (StrUtil.isEmpty(content)) {
            return null;
        }
        LocaleConfig config = new LocaleConfig();
        String[] lines = content.split("\n");
        for (String line : lines) {
            line = line.trim();
            // 跳过注释行和空行
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }
            LocaleKeyValue keyValue = parseLocaleLine(line);
            if (keyValue == null) {
                continue;
            }
            if ("LANG".equals(keyValue.key)) {
                config.lang = keyValue.normalizedValue;
                config.langRaw = keyValue.rawValue;
                config.langFamily = keyValue.localeFamily;
            } else if ("LC_ALL".equals(keyValue.key)) {
                config.lcAll = keyValue.normalizedValue;
                config.lcAllRaw = keyValue.rawValue;
            } else if ("LANGUAGE".equals(keyValue.key)) {
                config.language = keyValue.normalizedValue;
                config.languageRaw = keyValue.rawValue;
            }
        }
        return config;
    }

    /**
     * 解析 /etc/default/locale 文件内容
     *
     * @param content 文件内容
     * @return LocaleConfig对象
     */
    private static LocaleConfig parseDefaultLocaleFile(String content) {
        // Applies the same line rules as parseLocaleConfFile; a change to one parser does not
        // reach the other.
        if (StrUtil.isEmpty(content)) {
            return null;
        }
        LocaleConfig config = new LocaleConfig();
        String[] lines = content.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }
            LocaleKeyValue keyValue = parseLocaleLine(line);
            if (keyValue == null) {
                continue;
            }
            if ("LANG".equals(keyValue.key)) {
                config.lang = keyValue.normalizedValue;
                config.langRaw = keyValue.rawValue;
                config.langFamily = keyValue.localeFamily;
            } else if ("LC_ALL".equals(keyValue.key)) {
                config.lcAll = keyValue.normalizedValue;
                config.lcAllRaw = keyValue.rawValue;
            } else if ("LANGUAGE".equals(keyValue.key)) {
                config.language = keyValue.normalizedValue;
                config.languageRaw = keyValue.rawValue;
            }
        }
        return config;
    }

    /**
     * Splits at the first '=', strips an unquoted # comment, then stores the trimmed raw value,
     * its normalized form and its family. Example: LANG="zh_CN.UTF-8" # default gives key LANG,
     * raw "zh_CN.UTF-8", normalized zh_cn.utf-8 and family ZH_CN. Returns null for blank or
     * comment lines, lines without '=' and lines with an empty key.
     */
    private static LocaleKeyValue parseLocaleLine(String line) {
        if (StrUtil.isBlank(line) || line.startsWith("#")) {
            return null;
        }
        int equalsIndex = line.indexOf('=');
        if (equalsIndex < 0) {
            return null;
        }
        String key = line.substring(0, equalsIndex).trim();
        if (StrUtil.isEmpty(key)) {
            return null;
        }
        String valuePart = line.substring(equalsIndex + 1);
        String sanitizedValue = stripInlineComment(valuePart);
        String trimmedValue = sanitizedValue == null ? "" : sanitizedValue.trim();
        LocaleKeyValue keyValue = new LocaleKeyValue();
        keyValue.key = key.toUpperCase();
        keyValue.rawValue = trimmedValue;
        keyValue.normalizedValue = normalizeLocaleValue(trimmedValue);
        keyValue.localeFamily = resolveLocaleFamily(keyValue.normalizedValue);
        return keyValue;
    }

    /**
     * Reduces a locale value to a comparable form. One matching pair of surrounding quotes is
     * removed, then all whitespace, and names matching LOCALE_NAME_PATTERN are rewritten in lower
     * case as lang_region.utf-8. Examples: "en_US.UTF8" becomes en_us.utf-8 and zh-CN.utf-8
     * becomes zh_cn.utf-8, while C.UTF-8 or zh_CN.GBK come back unchanged apart from the
     * stripping. null stays null, and blank input becomes an empty string.
     */
    static String normalizeLocaleValue(String value) {
        if (value == null) {
            return null;
        }
        String candidate = value.trim();
        if (candidate.isEmpty()) {
            return "";
        }
        if ((candidate.startsWith("\"") && candidate.endsWith("\"") && candidate.length() > 1)
                || (candidate.startsWith("'") && candidate.endsWith("'") && candidate.length() > 1)) {
            candidate = candidate.substring(1, candidate.length() - 1);
        }
        candidate = candidate.trim();
        if (candidate.isEmpty()) {
            return "";
        }
        candidate = candidate.replaceAll("\\s+", "");
        Matcher matcher = LOCALE_NAME_PATTERN.matcher(candidate);
        if (matcher.matches()) {
            String lang = matcher.group(1).toLowerCase(Locale.ROOT);
            String region = matcher.group(2).toLowerCase(Locale.ROOT);
            return lang + "_" + region + ".utf-8";
        }
        return candidate;
    }

    /**
     * Maps a value to EN_US or ZH_CN only when its normalized form starts with en_us. or zh_cn.
     * and ends with .utf-8. Anything else gives null, including other UTF-8 locales such as
     * ja_JP.UTF-8 and non-UTF-8 ones such as zh_CN.GBK. Because it normalizes again, it accepts
     * both raw and already-normalized strings.
     */
    static LocaleFamily resolveLocaleFamily(String value) {
        if (StrUtil.isBlank(value)) {
            return null;
        }
        String normalized = normalizeLocaleValue(value);
        if (StrUtil.isBlank(normalized)) {
            return null;
        }
        String lower = normalized.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".utf-8")) {
            return null;
        }
        if (lower.startsWith("en_us.")) {
            return LocaleFamily.EN_US;
        }
        if (lower.startsWith("zh_cn.")) {
            return LocaleFamily.ZH_CN;
        }
        return null;
    }

    /**
     * Cuts the value at the first # outside single or double quotes and trims it. A quote toggles
     * its state only when not inside the other kind, so a # inside "a#b" is kept. Example:
     * "zh_CN.UTF-8" # note becomes "zh_CN.UTF-8".
     */
    private static String stripInlineComment(String value) {
        if (value == null) {
            return null;
        }
        boolean inSingle = false;
        boolean inDouble = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\'' && !inDouble) {
                inSingle = !inSingle;
                continue;
            }
            if (c == '"' && !inSingle) {
                inDouble = !inDouble;
                continue;
            }
            if (c == '#' && !inSingle && !inDouble) {
                return value.substring(0, i).trim();
            }
        }
        return value.trim();
    }

    /**
     * 生成 /etc/locale.conf 文件内容
     *
     * @param actualCharset 实际字符集（如en_US.utf-8或zh_CN.utf-8）
     * @return 文件内容
     */
    private static String generateLocaleConfContent(String actualCharset) {
        // Produces unquoted LANG and LC_ALL lines with the charset as locale -a spelled it, e.g.
        // LANG=en_US.utf8 followed by LC_ALL=en_US.utf8.
        StringBuilder content = new StringBuilder();
        content.append("LANG=").append(actualCharset).append("\n");
        content.append("LC_ALL=").append(actualCharset).append("\n");
        return content.toString();
    }

    /**
     * 生成 /etc/default/locale 文件内容
     *
     * @param actualCharset 实际字符集（如en_US.utf-8或zh_CN.utf-8）
     * @return 文件内容
     */
    private static String generateDefaultLocaleContent(String actualCharset) {
        // Produces quoted LANG, LANGUAGE and LC_ALL lines, e.g. LANG="zh_CN.UTF-8".
        // normalizeLocaleValue removes the quotes again when the file is parsed back.
        StringBuilder content = new StringBuilder();
        content.append("LANG=\"").append(actualCharset).append("\"\n");
        content.append("LANGUAGE=\"").append(actualCharset).append("\"\n");
        content.append("LC_ALL=\"").append(actualCharset).append("\"\n");
        return content.toString();
    }

    /**
     * 检查 LocaleConfig 配置值是否有效
     * 与实际检测到的字符集进行比较
     *
     * @param config        LocaleConfig对象
     * @param actualCharset 实际检测到的字符集
     * @return 配置是否有效
     */
    private static boolean isValidCharsetConfig(LocaleConfig config, String actualCharset) {
        // Compares families, not spellings, so a config LANG of en_US.utf8 is valid for target
        // en_US.UTF-8. A null config, a blank LANG, or a target or LANG outside the two families
        // counts as invalid, which makes detectAndFixLocaleFiles attempt a rewrite.
        if (config == null || StrUtil.isBlank(config.lang)) {
            return false;
        }
        LocaleFamily actualFamily = resolveLocaleFamily(actualCharset);
        if (actualFamily == null) {
            return false;
        }
        return config.langFamily != null && config.langFamily == actualFamily;
    }

    /**
     * 检查两个 LocaleConfig 的字符集是否与实际字符集一致
     *
     * @param config1       LocaleConfig 对象1
     * @param config2       LocaleConfig 对象2
     * @param actualCharset 实际字符集
     * @return 两个配置的字符集是否都与实际一致
     */
    private static boolean isCharsetConsistent(LocaleConfig config1, LocaleConfig config2, String actualCharset) {
        if (config1 == null || config2 == null) {
            return false;
        }
        LocaleFamily actualFamily = resolveLocaleFamily(actualCharset);
        if (actualFamily == null) {
            return false;
        }
        return config1.langFamily == actualFamily && config2.langFamily == actualFamily;
    }

    /**
     * Locale配置类
     */
    private static class LocaleConfig {
        String lang;     // LANG 标准化后的字符集
        String langRaw;  // LANG 后面原始值
        LocaleFamily langFamily; // LANG 字符集家族标记
        String lcAll;    // LC_ALL 标准化后的字符集
        String lcAllRaw; // LC_ALL 原始值
        String language; // LANGUAGE 标准化后的字符集
        String languageRaw; // LANGUAGE 原始值

        @Override
        public String toString() {
            return "LocaleConfig{" +
                    "lang='" + lang + '\'' +
                    ", langRaw='" + langRaw + '\'' +
                    ", langFamily=" + langFamily +
                    ", lcAll='" + lcAll + '\'' +
                    ", lcAllRaw='" + lcAllRaw + '\'' +
                    ", language='" + language + '\'' +
                    ", languageRaw='" + languageRaw + '\'' +
                    '}';
        }
    }

    /**
     * One parsed KEY=VALUE line. key is uppercased, rawValue is the trimmed text after '=' without
     * its comment, and localeFamily is derived from normalizedValue.
     */
    private static final class LocaleKeyValue {
        String key;
        String rawValue;
        String normalizedValue;
        LocaleFamily localeFamily;
    }

    /**
     * The two locale families the encoding check accepts as LANG targets.
     */
    enum LocaleFamily {
        EN_US,
        ZH_CN
    }

    /**
     * 从指定机器检测可用的字符集，并保留原始字符集名称格式
     *
     * @param cmdList  命令列表
     * @param isMaster 是否主机
     * @param ip       IP地址
     * @return 字符集检测结果
     */
    private static CharsetDetectionResult detectAvailableCharsetsWithOriginalFormat(List<String> cmdList,
                                                                                    boolean isMaster,
                                                                                    String ip) {
        // Runs each listing with LOCPATH removed from the environment, so a LOCPATH in the
        // caller's environment does not change what locale -a lists, either locally or through the
        // agent. Failed runs and error-looking output lines are kept as deduplicated issues.
        // Recognised lines fill a map whose keys are the four fixed spellings from the priority
        // list and whose values are the names exactly as printed. A later command overwrites an
        // earlier value for the same key. Example: the line en_US.utf8 lowercases to en_us.utf8,
        // so key en_US.utf8 maps to en_US.utf8.
        CharsetDetectionResult result = new CharsetDetectionResult();
        Map<String, String> availableCharsets = result.getAvailableCharsets();

        for (String cmd : cmdList) {
            // The prefix becomes part of the command text, so issues record the prefixed command
            // and extractCommandName strips it again.
            cmd = "env -u LOCPATH " + cmd;
            CommandExecutionOutcome outcome = isMaster ? executeLocalCommand(cmd)
                    : executeRemoteCommandWithCapture(cmd, ip);
            // A failure outcome carries an empty line list, so after its issue is recorded the
            // loop moves on to the next command.
            if (outcome.hasIssue()) {
                result.addIssue(outcome.getIssue());
            }
            List<String> lines = outcome.getLines();
            if (CollUtil.isEmpty(lines)) {
                continue;
            }
            for (String line : lines) {
                String trimmedLine = line.trim();
                if (StrUtil.isEmpty(trimmedLine)) {
                    continue;
                }
                String lowerLine = trimmedLine.toLowerCase();

                // 跳过错误信息行
                if (isErrorOrWarningLine(lowerLine)) {
                    // Warning or error lines, e.g. "locale: Cannot set LC_CTYPE to default
                    // locale", are turned into issues classified by their text instead of being
                    // parsed as locale names.
                    CommandExecutionIssue issueFromOutput = CommandExecutionIssue.of(cmd, classifyIssueByMessage(trimmedLine), trimmedLine);
                    result.addIssue(issueFromOutput);
                    continue;
                }
                // Each of the four checks confirms the exact name through extractCharsetFromLine
                // before storing it, so a line that only mentions a name inside a longer text is
                // not taken.
                if (lowerLine.contains("en_us.utf-8")) {
                    String extractedCharset = extractCharsetFromLine(trimmedLine, "en_us.utf-8");
                    if (extractedCharset != null) {
                        availableCharsets.put("en_US.UTF-8", extractedCharset);
                    }
                }
                if (lowerLine.contains("en_us.utf8")) {
                    String extractedCharset = extractCharsetFromLine(trimmedLine, "en_us.utf8");
                    if (extractedCharset != null) {
                        availableCharsets.put("en_US.utf8", extractedCharset);
                    }
                }
                if (lowerLine.contains("zh_cn.utf-8")) {
                    String extractedCharset = extractCharsetFromLine(trimmedLine, "zh_cn.utf-8");
                    if (extractedCharset != null) {
                        availableCharsets.put("zh_CN.UTF-8", extractedCharset);
                    }
                }
                if (lowerLine.contains("zh_cn.utf8")) {
                    String extractedCharset = extractCharsetFromLine(trimmedLine, "zh_cn.utf8");
                    if (extractedCharset != null) {
                        availableCharsets.put("zh_CN.utf8", extractedCharset);
                    }
                }
            }
        }

        return result;
    }

    /**
     * 判断是否为错误或警告行
     */
    private static boolean isErrorOrWarningLine(String lowerLine) {
        // Flags lines that look like shell, locale or perl diagnostics by substring. The input
        // must already be lower case, which is why the keywords are written in lower case.
        String[] errorKeywords = {
                "warning:", "error:", "cannot change locale",
                "cannot set lc_", "no such file or directory",
                "/bin/bash:", "locale:", "perl:",
                "failed to set locale"
        };

        for (String keyword : errorKeywords) {
            if (lowerLine.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从一行中提取字符集，保留原始大小写格式
     *
     * @param line          原始行
     * @param targetPattern 目标模式（小写）
     * @return 提取的字符集（保留原始大小写），如果未找到则返回null
     */
    private static String extractCharsetFromLine(String line, String targetPattern) {
        // Returns the locale name as printed when the line holds the target spelling. Lines
        // containing a slash or colon, or longer than 50 characters, are rejected as paths or
        // messages. Each case-insensitive regex is tried in turn, and its first match is accepted
        // only if, with hyphens removed, it equals the target with hyphens removed; so target
        // en_us.utf-8 also accepts en_US.utf8. Failing that, a whitespace-separated token equal to
        // the target, with or without its hyphen, is returned.
        String lowerLine = line.toLowerCase();
        String lowerTarget = targetPattern.toLowerCase();

        // 跳过路径、错误信息和过长的行
        if (line.contains("/") || line.contains(":") || line.length() > 50) {
            return null;
        }

        // 查找匹配模式（考虑不同大小写组合）
        String[] patterns = {
                "\\ben_US\\.utf-?8\\b",
                "\\ben_US\\.UTF-?8\\b",
                "\\bzh_CN\\.utf-?8\\b",
                "\\bzh_CN\\.UTF-?8\\b"
        };

        for (String pattern : patterns) {
            Pattern regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = regex.matcher(line);
            if (matcher.find()) {
                String found = matcher.group();
                // 检查是否匹配目标模式（不考虑-）
                String normalizedFound = found.toLowerCase().replace("-", "");
                String normalizedTarget = lowerTarget.replace("-", "");
                if (normalizedFound.equals(normalizedTarget)) {
                    return found;
                }
            }
        }

        // 如果没有正则匹配，检查是否包含字符集名称（精确匹配）
        if (lowerLine.contains(lowerTarget)) {
            // 提取包含该字符串的部分
            String[] parts = line.split("\\s+");
            for (String part : parts) {
                String cleanPart = part.trim();
                if (cleanPart.toLowerCase().equals(lowerTarget) ||
                        cleanPart.toLowerCase().equals(lowerTarget.replace("-", ""))) {
                    return cleanPart;
                }
            }
        }

        return null;
    }

    /**
     * 查找最佳字符集
     *
     * @param availableCharsetKeys 可用字符集键（标准化格式）
     * @param priorityCharsetList  优先级列表
     * @return 最佳字符集键，如果未找到返回null
     */
    private static String findBestCharset(Set<String> availableCharsetKeys, List<String> priorityCharsetList) {
        // Returns the first priority key present in the set, or null. The set's keys use the same
        // fixed spellings as the list.
        for (String charset : priorityCharsetList) {
            if (availableCharsetKeys.contains(charset)) {
                return charset;
            }
        }
        return null;
    }

    /**
     * 执行远程命令（通过HTTP客户端调用代理服务）
     *
     * @param cmd 要执行的命令
     * @param ip  目标服务器IP
     * @return 命令输出的行列表（data数组的内容）
     * @throws RuntimeException 当代理响应为空或数据格式错误时抛出
     */
    private static List<String> executeRemoteCommand(String cmd, String ip) {
        // Posts cmd to the agent at ip and returns the lines in the reply's data array. A blank
        // reply, a null parse result or a reply without data throws, which execCmdSafe turns into
        // an empty list.
        Map<String, Object> params = new HashMap<>();
        params.put("command", cmd);
        int socketTime = 3600000;
        int connectTime = 3600000;
        String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, socketTime, connectTime);

        if (StringUtils.isBlank(resp)) {
            throw new RuntimeException(ip + " 代理响应为空");
        }

        JSONObject result = JSON.parseObject(resp);
        if (result == null || result.getJSONArray("data") == null) {
            throw new RuntimeException(ip + " 代理返回数据格式错误");
        }

        return result.getJSONArray("data").toJavaList(String.class);
    }

    /**
     * Wraps a local run so that a failure becomes an issue instead of an exception. The message is
     * flattened by sanitizeDetail before it is classified.
     */
    private static CommandExecutionOutcome executeLocalCommand(String cmd) {
        try {
            return CommandExecutionOutcome.success(CommandUtil.execSystemCommand(cmd, true));
        } catch (Exception e) {
            String detail = sanitizeDetail(e.getMessage());
            IssueCategory category = classifyIssueByMessage(detail);
            LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(本地) %s: %s", cmd, detail));
            return CommandExecutionOutcome.failure(CommandExecutionIssue.of(cmd, category, detail));
        }
    }

    /**
     * 执行远程命令并捕获错误
     */
    private static CommandExecutionOutcome executeRemoteCommandWithCapture(String cmd, String ip) {
        // Remote counterpart that never throws. A blank reply or a JSON null is AGENT_UNREACHABLE.
        // An explicit success:false is classified from its message. A reply without a data array
        // is AGENT_UNREACHABLE with the reply's message, if any. Any exception is classified from
        // its text. A reply that omits success altogether is treated as successful.
        Map<String, Object> params = new HashMap<>();
        params.put("command", cmd);
        int socketTime = 3600000;
        int connectTime = 3600000;
        try {
            String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, socketTime, connectTime);
            if (StringUtils.isBlank(resp)) {
                CommandExecutionIssue issue = CommandExecutionIssue.of(cmd, IssueCategory.AGENT_UNREACHABLE, "代理响应为空");
                LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(远程 %s) %s: %s", ip, cmd, issue.getDetail()));
                return CommandExecutionOutcome.failure(issue);
            }
            JSONObject result = JSON.parseObject(resp);
            if (result == null) {
                CommandExecutionIssue issue = CommandExecutionIssue.of(cmd, IssueCategory.AGENT_UNREACHABLE, "代理返回空JSON");
                LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(远程 %s) %s: %s", ip, cmd, issue.getDetail()));
                return CommandExecutionOutcome.failure(issue);
            }
            Boolean successFlag = result.getBoolean("success");
            if (successFlag != null && !successFlag) {
                String message = result.getString("message");
                message = sanitizeDetail(message);
                IssueCategory category = classifyIssueByMessage(message);
                String summary = StrUtil.isNotBlank(message) ? message : "远程命令执行失败";
                CommandExecutionIssue issue = CommandExecutionIssue.of(cmd, category, summary);
                LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(远程 %s) %s: %s", ip, cmd, issue.getDetail()));
                return CommandExecutionOutcome.failure(issue);
            }
            JSONObject dataContainer = result;
            if (dataContainer.getJSONArray("data") == null) {
                String message = dataContainer.getString("message");
                message = sanitizeDetail(message);
                String summary = StrUtil.isNotBlank(message) ? message : "代理返回数据格式错误";
                CommandExecutionIssue issue = CommandExecutionIssue.of(cmd, IssueCategory.AGENT_UNREACHABLE, summary);
                LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(远程 %s) %s: %s", ip, cmd, issue.getDetail()));
                return CommandExecutionOutcome.failure(issue);
            }
            List<String> lines = dataContainer.getJSONArray("data").toJavaList(String.class);
            return CommandExecutionOutcome.success(lines);
        } catch (Exception e) {
            String detail = sanitizeDetail(e.getMessage());
            IssueCategory category = classifyIssueByMessage(detail);
            String summary = StrUtil.isNotBlank(detail) ? detail : "远程命令执行异常";
            CommandExecutionIssue issue = CommandExecutionIssue.of(cmd, category, summary);
            LoggerUtil.writeInfoLog(String.format("Locale 命令执行异常(远程 %s) %s: %s", ip, cmd, issue.getDetail()));
            return CommandExecutionOutcome.failure(issue);
        }
    }

    /**
     * Buckets a message by keyword, ignoring case: agent problems first, then permission, then
     * command errors, and the first group with a hit decides. Examples: "Read timed out" is
     * AGENT_UNREACHABLE, "Permission denied" is PERMISSION_DENIED, and "bash: locale: command not
     * found" is COMMAND_ERROR. Because "http" is an agent keyword, any message mentioning it
     * counts as an agent problem. A blank message is UNKNOWN.
     */
    private static IssueCategory classifyIssueByMessage(String message) {
        if (StrUtil.isBlank(message)) {
            return IssueCategory.UNKNOWN;
        }
        String lower = message.toLowerCase();
        String[] agentKeywords = {"代理", "timeout", "time out", "timed out", "连接超时", "connection reset", "http"};
        for (String keyword : agentKeywords) {
            if (lower.contains(keyword)) {
                return IssueCategory.AGENT_UNREACHABLE;
            }
        }
        String[] permissionKeywords = {"permission denied", "operation not permitted", "errno 13", "access denied", "权限不足", "权限不够"};
        for (String keyword : permissionKeywords) {
            if (lower.contains(keyword)) {
                return IssueCategory.PERMISSION_DENIED;
            }
        }
        String[] commandKeywords = {"command not found", "locale:", "no such file", "not found", "找不到", "不存在"};
        for (String keyword : commandKeywords) {
            if (lower.contains(keyword)) {
                return IssueCategory.COMMAND_ERROR;
            }
        }
        return IssueCategory.UNKNOWN;
    }

    /**
     * Accumulates one machine's charset map and issues. addIssue ignores null or blank-detail
     * issues and any issue whose category and detail equal one already stored, so the same failure
     * seen by all three listings is kept once.
     */
    private static final class CharsetDetectionResult {
        private final Map<String, String> availableCharsets = new HashMap<>();
        private final List<CommandExecutionIssue> issues = new ArrayList<>();

        Map<String, String> getAvailableCharsets() {
            return availableCharsets;
        }

        List<CommandExecutionIssue> getIssues() {
            return issues;
        }

        void addIssue(CommandExecutionIssue issue) {
            if (issue == null || StrUtil.isBlank(issue.getDetail())) {
                return;
            }
            for (CommandExecutionIssue existing : issues) {
                if (existing.getCategory() == issue.getCategory() && StrUtil.equals(existing.getDetail(), issue.getDetail())) {
                    return;
                }
            }
            issues.add(issue);
        }
    }

    /**
     * Result of one command. lines is never null, and a failure carries an issue together with an
     * empty line list.
     */
    private static final class CommandExecutionOutcome {
        private final List<String> lines;
        private final CommandExecutionIssue issue;

        private CommandExecutionOutcome(List<String> lines, CommandExecutionIssue issue) {
            this.lines = lines == null ? new ArrayList<>() : lines;
            this.issue = issue;
        }

        static CommandExecutionOutcome success(List<String> lines) {
            return new CommandExecutionOutcome(lines, null);
        }

        static CommandExecutionOutcome failure(CommandExecutionIssue issue) {
            return new CommandExecutionOutcome(new ArrayList<>(), issue);
        }

        List<String> getLines() {
            return lines;
        }

        CommandExecutionIssue getIssue() {
            return issue;
        }

        boolean hasIssue() {
            return issue != null;
        }
    }

    /**
     * Describes one failed command. category defaults to UNKNOWN and detail to an empty string,
     * and of() flattens and caps the detail through sanitizeDetail.
     */
    private static final class CommandExecutionIssue {
        private final String command;
        private final IssueCategory category;
        private final String detail;

        private CommandExecutionIssue(String command, IssueCategory category, String detail) {
            this.command = command;
            this.category = category == null ? IssueCategory.UNKNOWN : category;
            this.detail = detail == null ? "" : detail;
        }

        static CommandExecutionIssue of(String command, IssueCategory category, String detail) {
            return new CommandExecutionIssue(command, category, sanitizeDetail(detail));
        }

        String getCommand() {
            return command;
        }

        IssueCategory getCategory() {
            return category;
        }

        String getDetail() {
            return detail;
        }
    }

    /**
     * Reports only the most serious issue: the lowest priority number wins, and among equals the
     * earliest recorded one. Example: a COMMAND_ERROR recorded before an AGENT_UNREACHABLE still
     * gives "编码检测失败：代理连通异常（...）". Permission and command messages name the program through
     * extractCommandName, e.g. locale.
     */
    private static String summarizeIssues(List<CommandExecutionIssue> issues) {
        if (CollUtil.isEmpty(issues)) {
            return "";
        }
        CommandExecutionIssue top = issues.stream()
                .min((o1, o2) -> Integer.compare(o1.getCategory().priority(), o2.getCategory().priority()))
                .orElse(null);
        if (top == null) {
            return "";
        }
        String commandName = extractCommandName(top.getCommand());
        String detail = sanitizeDetail(top.getDetail());
        switch (top.getCategory()) {
            case AGENT_UNREACHABLE:
                return String.format("编码检测失败：代理连通异常（%s）", StrUtil.isNotBlank(detail) ? detail : "未知原因");
            case PERMISSION_DENIED:
                return String.format("编码检测失败：%s 命令无执行权限（%s）", commandName, StrUtil.isNotBlank(detail) ? detail : "权限不足");
            case COMMAND_ERROR:
                return String.format("编码检测失败：%s 命令执行错误（%s）", commandName, StrUtil.isNotBlank(detail) ? detail : "命令异常");
            case UNKNOWN:
            default:
                return String.format("编码检测失败：%s", StrUtil.isNotBlank(detail) ? detail : "出现未知错误");
        }
    }

    /**
     * Strips the env -u LOCPATH prefix and returns the first word, so "env -u LOCPATH locale -a |
     * grep zh_CN" gives locale. A blank command gives 命令.
     */
    private static String extractCommandName(String command) {
        if (StrUtil.isBlank(command)) {
            return "命令";
        }
        String trimmed = command.trim();
        if (trimmed.startsWith("env -u LOCPATH")) {
            trimmed = trimmed.substring("env -u LOCPATH".length()).trim();
        }
        int spaceIdx = trimmed.indexOf(' ');
        if (spaceIdx > 0) {
            return trimmed.substring(0, spaceIdx);
        }
        return trimmed;
    }

    /**
     * Flattens line breaks into spaces and trims. Anything longer than 180 characters is cut to
     * its first 177 plus "...", exactly 180 in total. null becomes an empty string.
     */
    private static String sanitizeDetail(String detail) {
        if (detail == null) {
            return "";
        }
        String sanitized = detail.replaceAll("[\\r\\n]+", " ").trim();
        if (sanitized.length() > 180) {
            return sanitized.substring(0, 177) + "...";
        }
        return sanitized;
    }

    /**
     * Severity order used by summarizeIssues: a lower number is reported first, so an unreachable
     * agent outranks permission and command errors.
     */
    private enum IssueCategory {
        AGENT_UNREACHABLE(0),
        PERMISSION_DENIED(1),
        COMMAND_ERROR(2),
        UNKNOWN(3);

        private final int priority;

        IssueCategory(int priority) {
            this.priority = priority;
        }

        int priority() {
            return priority;
        }
    }

    /**
     * 验证命令输出是否有效
     *
     * @param output  命令输出
     * @param keyword 关键词
     * @return 是否有效
     */
    private static boolean isValidCommandOutput(String output, String keyword) {
        // 包含错误信息则无效
        List<String> errorPatterns = Arrays.asList(
                "not found", "no such", "is a directory", "找不到", "不存在", "没有那个文件或目录",
                "权限不足", "权限不够", "permission denied", "command not found", "无法找到",
                "错误", "error", "failed", "no unzip", "no tar"
        );

        // 如果包含错误信息，认为无效
        boolean hasError = errorPatterns.stream()
                .anyMatch(pattern -> output.toLowerCase().contains(pattern.toLowerCase()));

        // 如果没有错误信息且包含关键词，认为有效
        return !hasError && output.toLowerCase().contains(keyword.toLowerCase());
    }

    /**
     * Checks every enabled machine for unzip through its version output, which, or command -v. The
     * path printed by which, e.g. /usr/bin/unzip, contains the keyword and so passes. Windows or
     * container deployments return an empty list.
     */
    public static List<ServerDetInfo> unzipDet() {
        if (SystemUtil.getOsInfo().isWindows() || ContainerUtil.isContainerDeploy()) {
            return new ArrayList<>();
        }
        List<String> cmdList = CollUtil.newArrayList("unzip -v", "which unzip", "command -v unzip");
        return detectSystemToolInstallation(cmdList, "unzip", "未检测到unzip安装");
    }

    /**
     * Same flow as unzipDet, for tar.
     */
    public static List<ServerDetInfo> tarDet() {
        if (SystemUtil.getOsInfo().isWindows() || ContainerUtil.isContainerDeploy()) {
            return new ArrayList<>();
        }
        List<String> cmdList = CollUtil.newArrayList("tar --version", "which tar", "command -v tar");
        return detectSystemToolInstallation(cmdList, "tar", "未检测到tar安装");
    }

    /**
     * 检查本机系统工具安装
     */
    private static void checkLocalToolInstallation(List<String> cmdList, String toolName, String errorMsg, String ip, List<ServerDetInfo> serverDetInfos) {
        // Like checkLocalInstallation but without an install path, and its entries carry only the
        // IP. An empty cmdList still adds the error entry, because count 0 equals size 0.
        int count = 0;
        for (String cmd : cmdList) {
            
            try {
                List<String> outputLines = CommandUtil.execSystemCommand(cmd, true);
                String msg = ArrayUtil.join(outputLines.toArray(), " ").trim().toLowerCase();
                
                // 验证命令是否真正成功执行且输出有效
                // 1. 不包含错误信息
                // 2. 包含预期的关键词（如unzip, tar等）
                if (isValidCommandOutput(msg, toolName)) {
                    return; // 找到有效输出，退出检测
                }
            } catch (Exception e) {
                // 单个命令执行失败不影响其他命令
            }
            
            count++;
        }
        if (cmdList.size() == count) {
            serverDetInfos.add(ServerDetInfo.builder()
                    .ip(ip)
                    .msg(errorMsg)
                    .build());
        }
    }

    /**
     * 检查远程系统工具安装
     */
    private static void checkRemoteToolInstallation(List<String> cmdList, String toolName, String errorMsg, String ip, List<ServerDetInfo> serverDetInfos) {
        // Agent counterpart of checkLocalToolInstallation. Blank replies, replies without data and
        // HTTP errors count as misses for that command only.
        int count = 0;
        for (String cmd : cmdList) {
            
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("command", cmd);
                String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, 3600000, 3600000);
                
                if (StringUtils.isBlank(resp)) {
                    throw new RuntimeException(ip + "代理连通异常");
                }
                
                JSONObject result = JSON.parseObject(resp);
                List<String> lines = result.getJSONArray("data").toJavaList(String.class);
                String msg = ArrayUtil.join(lines.toArray(), " ").trim().toLowerCase();
                
                // 验证命令是否真正成功执行且输出有效
                if (isValidCommandOutput(msg, toolName)) {
                    return; // 找到有效输出，退出检测
                }
            } catch (Exception e) {
                // 单个命令执行失败不影响其他命令
            }
            
            count++;
        }
        if (cmdList.size() == count) {
            serverDetInfos.add(ServerDetInfo.builder()
                    .ip(ip)
                    .msg(errorMsg)
                    .build());
        }
    }

    // ================== 后端校验：应用与数据库时区 ==================
    private static ConfigFetchResult fetchConfigValue(String dataId, String key) {
        // Looks up a single key in a Nacos data id. Any exception or a null value counts as
        // missing, and the caller skips that check. An empty string is not missing, so a key
        // present with a blank value reaches the caller's blank checks.
        String value = null;
        try {
            value = NacosUtil.getSingleConfigByDataId(dataId, key);
        } catch (Exception ignore) {
        }
        if (value == null) {
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: dataId=" + dataId + ", key=" + key + " 未找到或暂不可用，跳过该项检测");
            return ConfigFetchResult.missing();
        }
        return ConfigFetchResult.of(value);
    }

    /**
     * Checks configuration and database time zones against the OS baseline. Each configured value
     * is normalized, reported as illegal when normalization fails, and also run through the
     * baseline comparison, which then sees neither region nor offset. matchesBaseline accepts a
     * region match or an equal offset; Asia/Chongqing, for example, passes against baseline
     * asia/shanghai +08:00 because both normalize to +08:00. Database sessions come last, one
     * usable connection at a time, and only for mysql, ob, pg and postgre.
     */
    private static void validateAppAndDbTimezone(List<String> errorInfos, String baselineZoneKey, String baselineOffset, String dbType, List<DbConnContext> dbConnContexts, TimezoneDetectionOptions options) {
        // a) weaver.time-zone
        // 某项配置拉取不到时跳过该项，不影响其他配置的时区检测
        ConfigFetchResult weaverTzRes = fetchConfigValue("weaver.properties", "weaver.time-zone");
        ConfigFetchResult jacksonTzRes = fetchConfigValue("weaver.properties", "spring.jackson.time-zone");
        ConfigFetchResult jdbcPrimaryRes = fetchConfigValue("weaver.properties", "spring.datasource.url");
        ConfigFetchResult jdbcSecondaryRes = fetchConfigValue("weaver.properties", "commondb.spring.datasource.url");
        ConfigFetchResult dsTzRes = fetchConfigValue("weaver-data-search-service.properties", "weaver.datasearch.serverTimezone");

        String weaverTz = weaverTzRes.value;
        String jacksonTz = jacksonTzRes.value;
        // The primary datasource URL wins, and the secondary key is used only when the primary is
        // missing.
        String jdbcUrl = jdbcPrimaryRes.value != null ? jdbcPrimaryRes.value : jdbcSecondaryRes.value;
        boolean jdbcConfigMissing = jdbcPrimaryRes.missing && jdbcSecondaryRes.missing;
        String dbTypeLower = StrUtil.isBlank(dbType) ? "" : dbType.trim().toLowerCase();
        String dsTz = dsTzRes.value;
        boolean dsConfigMissing = dsTzRes.missing;

        // Three distinct cases: a missing value skips the check with a log line, a present but
        // blank value is an error, and anything else is normalized and compared.
        if (weaverTzRes.missing) {
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: 跳过 weaver.time-zone 校验（配置文件缺失或未拉取）");
        } else if (StrUtil.isBlank(weaverTz)) {
            errorInfos.add("weaver.properties 中缺少 weaver.time-zone 配置");
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: 缺少 weaver.time-zone");
        } else {
            NormalizedTz n = normalizeTzString(weaverTz);
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: weaver.time-zone raw=" + weaverTz + ", norm=" + n.display());
            if (n.hasError()) errorInfos.add("weaver.time-zone 非法: " + n.errorMsg);
            if (!matchesBaseline(n, baselineZoneKey, baselineOffset)) {
                errorInfos.add("weaver.time-zone 与服务器时区不一致: 当前=" + n.display() + concatBaseline(baselineZoneKey, baselineOffset));
            }
        }

        // The Jackson time zone is optional: missing or blank skips it. A ${key:default}
        // placeholder is resolved within the same data id before normalizing, so a reference to
        // another key is checked by that key's value.
        if (!jacksonTzRes.missing && StrUtil.isNotBlank(jacksonTz)) {
            String jacksonResolved = resolveInnerRef("weaver.properties", jacksonTz);
            if (!Objects.equals(jacksonResolved, jacksonTz)) {
                LoggerUtil.writeInfoLog("TimezoneCheck.Config: spring.jackson.time-zone detected placeholder, resolvedTo=" + jacksonResolved);
            }
            NormalizedTz n = normalizeTzString(jacksonResolved);
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: spring.jackson.time-zone raw=" + jacksonTz + ", norm=" + n.display());
            if (n.hasError()) errorInfos.add("spring.jackson.time-zone 非法: " + n.errorMsg);
            if (!matchesBaseline(n, baselineZoneKey, baselineOffset)) {
                errorInfos.add("spring.jackson.time-zone 与服务器时区不一致: 当前=" + n.display() + concatBaseline(baselineZoneKey, baselineOffset));
            }
        }
        boolean dsTimezonePresent = false;
        if (dsConfigMissing) {
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: weaver.datasearch.serverTimezone 配置文件缺失，跳过该项校验");
        } else if (!StrUtil.isBlank(dsTz) && !StrUtil.isBlank(dsTz.trim())) {
            NormalizedTz n = normalizeTzString(dsTz);
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: weaver.datasearch.serverTimezone raw=" + dsTz + ", norm=" + n.display());
            if (n.hasError()) errorInfos.add("weaver.datasearch.serverTimezone 非法: " + n.errorMsg);
            if (!matchesBaseline(n, baselineZoneKey, baselineOffset)) {
                errorInfos.add("weaver.datasearch.serverTimezone 与服务器时区不一致: " + "当前=" + n.display() + concatBaseline(baselineZoneKey, baselineOffset));
            }
            dsTimezonePresent = true;
        } else {
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: weaver.datasearch.serverTimezone 未配置或空白，已跳过该项与DB时区校验");
        }

        // b) JDBC serverTimezone（仅 MySQL/OB）
        LoggerUtil.writeInfoLog("TimezoneCheck.Config: dbType=" + dbTypeLower + ", jdbcUrl.present=" + (jdbcUrl != null));
        // With both URL keys missing, the serverTimezone check is skipped as not yet generated,
        // and a blank URL is an error. Otherwise serverTimezone is required only for mysql and ob;
        // a pg URL is not inspected here.
        if (jdbcUrl == null) {
            if (jdbcConfigMissing) {
                LoggerUtil.writeInfoLog("TimezoneCheck.Config: JDBC URL 配置尚未生成，跳过 serverTimezone 校验");
            } else {
                errorInfos.add("weaver.properties 中缺少 spring.datasource.url/commondb.spring.datasource.url 配置，无法校验 serverTimezone");
                LoggerUtil.writeInfoLog("TimezoneCheck.Config: 缺少 JDBC URL");
            }
        } else if (StrUtil.isNotBlank(jdbcUrl)) {
            if ("mysql".equals(dbTypeLower) || "ob".equals(dbTypeLower)) {
                // serverTimezone is read raw from the query string and decoded inside
                // normalizeTzString, so serverTimezone=Asia%2FShanghai becomes asia/shanghai with
                // offset +08:00.
                String stz = extractServerTimezone(jdbcUrl);
                if (StrUtil.isBlank(stz)) {
                    errorInfos.add("spring.datasource.url 缺少 serverTimezone 参数（MySQL/OB 必须配置）");
                    LoggerUtil.writeInfoLog("TimezoneCheck.Config: serverTimezone 缺失（MySQL/OB 必填）");
                } else {
                    NormalizedTz n = normalizeTzString(stz);
                    LoggerUtil.writeInfoLog("TimezoneCheck.Config: serverTimezone raw=" + stz + ", norm=" + n.display());
                    if (n.hasError()) errorInfos.add("spring.datasource.url.serverTimezone 非法: " + n.errorMsg + ", " + "原始值=" + stz);
                    if (!matchesBaseline(n, baselineZoneKey, baselineOffset)) {
                        errorInfos.add("spring.datasource.url.serverTimezone 与服务器时区不一致: " + "当前=" + n.display() + concatBaseline(baselineZoneKey, baselineOffset));
                    }
                }
            }
        } else {
            errorInfos.add("weaver.properties 中缺少 spring.datasource.url/commondb.spring.datasource.url 配置，无法校验 serverTimezone");
            LoggerUtil.writeInfoLog("TimezoneCheck.Config: JDBC URL 为空");
        }

        // Placeholder contexts with a null connection, built by resolveDbConnections from a bare
        // address, are dropped here and never reach the database queries.
        List<DbConnContext> usableContexts = new ArrayList<>();
        if (CollUtil.isNotEmpty(dbConnContexts)) {
            for (DbConnContext ctx : dbConnContexts) {
                if (ctx != null && ctx.hasUsableConnection()) {
                    usableContexts.add(ctx);
                }
            }
        }
        // Database checks need both a usable connection and a supported type. pg and postgre are
        // accepted here, although the JDBC serverTimezone rule above applies only to mysql and ob.
        boolean supportedDb = "mysql".equals(dbTypeLower) || "ob".equals(dbTypeLower) || "pg".equals(dbTypeLower) || "postgre".equals(dbTypeLower);
        if (CollUtil.isEmpty(usableContexts)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 未获取到可用数据库连接，已跳过数据库时区校验");
        } else if (supportedDb) {
            for (DbConnContext ctx : usableContexts) {
                validateDatabaseTimezone(errorInfos, baselineZoneKey, baselineOffset,
                        dbTypeLower, jdbcUrl, ctx, options);
            }
        } else {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 跳过数据库全局/会话时区校验, 条件 - dsTimezonePresent=" + dsTimezonePresent + ", dbType=" + dbTypeLower);
        }
    }

    /**
     * Time zone of the machine hosting the database: host is its IP, zoneKey a lowercased region
     * name or null, and offset in ±HH:MM form or null.
     */
    private static class DbHostTz {
        String host;
        String zoneKey;
        String offset;
    }

    /**
     * Caller switch for the MySQL/ob SYSTEM fallback. When true, a SYSTEM time zone whose database
     * host cannot be resolved is compared against the application baseline without adding a
     * warning; defaultOptions() keeps the warning.
     */
    public static class TimezoneDetectionOptions {
        private final boolean ignoreSystemTimezoneWhenHostMissing;

        private TimezoneDetectionOptions(boolean ignoreSystemTimezoneWhenHostMissing) {
            this.ignoreSystemTimezoneWhenHostMissing = ignoreSystemTimezoneWhenHostMissing;
        }

        public static TimezoneDetectionOptions defaultOptions() {
            return new TimezoneDetectionOptions(false);
        }

        public static TimezoneDetectionOptions create(boolean ignoreSystemTimezoneWhenHostMissing) {
            return new TimezoneDetectionOptions(ignoreSystemTimezoneWhenHostMissing);
        }

        public boolean ignoreSystemTimezoneWhenHostMissing() {
            return ignoreSystemTimezoneWhenHostMissing;
        }
    }

    /**
     * Finds the OS time zone of the database's machine so that a MySQL or ob SYSTEM value can be
     * replaced. The caller's address is tried first when it looks like an IP and matches a known
     * machine. If that fails, the JDBC URL's hosts are tried in order, skipping non-IP hosts and
     * unknown machines, and the first host with a detected zone wins. Host names are never
     * resolved, so a URL naming its host by hostname yields null.
     */
    private static DbHostTz resolveDbHostTimezone(String jdbcUrl, DbConnContext dbConnContext) {
        MachineInfoManager manager = MachineInfoManager.getInstance();
        // 1) 优先使用调用方提供的 address 解析（若为 IP）
        if (dbConnContext != null && StrUtil.isNotBlank(dbConnContext.address)) {
            String addr = dbConnContext.address.trim();
            LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: 尝试使用调用方提供的地址解析=" + addr);
            if (looksLikeIp(addr)) {
                MachineInfo mi = manager.getMachineInfoByIp(addr);
                if (mi != null) {
                    boolean isMaster = manager.isMasterMonitor(mi.getId());
                    LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: address=" + addr + " machineId=" + mi.getId() + " isMaster=" + isMaster);
                    TimeZoneInfo tz = detectTimeZoneForMachine(isMaster, addr);
                    if (tz != null && tz.isDetected()) {
                        DbHostTz d = new DbHostTz();
                        d.host = addr;
                        if (StrUtil.isNotBlank(tz.zoneName) && tz.zoneName.contains("/")) d.zoneKey = tz.zoneName.toLowerCase();
                        d.offset = normalizeOffset(tz.offset);
                        LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: 使用 address 解析成功 zoneKey=" + (d.zoneKey == null ? "" : d.zoneKey) + " offset=" + (d.offset == null ? "" : d.offset));
                        return d;
                    }
                } else {
                    LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: address=" + addr + " 未在 MACHINE_INFO 中找到记录");
                }
            } else {
                LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: address=" + addr + " 非IP格式，跳过直接解析");
            }
        }

        // 2) 回退：解析 jdbcUrl 中的主机（支持多主机）
        if (StrUtil.isBlank(jdbcUrl)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: jdbcUrl 缺失，无法根据配置解析数据库主机");
            return null;
        }
        LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: jdbcUrl=" + jdbcUrl);

        List<String> hosts = parseJdbcHosts(jdbcUrl);
        LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: parsedHosts=" + JSON.toJSONString(hosts));
        if (CollUtil.isEmpty(hosts)) return null;

        for (String host : hosts) {
            if (StrUtil.isBlank(host)) continue;
            if (!looksLikeIp(host)) {
                LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: skip non-ip host=" + host);
                continue;
            }
            MachineInfo mi = manager.getMachineInfoByIp(host);
            if (mi == null) {
                LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: host=" + host + " not found in MACHINE_INFO");
                continue;
            }
            boolean isMaster = manager.isMasterMonitor(mi.getId());
            LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: resolve ip=" + host + " machineId=" + mi.getId() + " isMaster=" + isMaster);
            TimeZoneInfo tz = detectTimeZoneForMachine(isMaster, host);
            if (tz == null || !tz.isDetected()) continue;

            DbHostTz d = new DbHostTz();
            d.host = host;
            if (StrUtil.isNotBlank(tz.zoneName) && tz.zoneName.contains("/")) d.zoneKey = tz.zoneName.toLowerCase();
            d.offset = normalizeOffset(tz.offset);
            LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: tzResolved zoneKey=" + (d.zoneKey == null ? "" : d.zoneKey) + " offset=" + (d.offset == null ? "" : d.offset) + " src=" + (tz.source == null ? "" : tz.source));
            return d;
        }
        return null;
    }

    /**
     * Formats the baseline suffix of a mismatch message, preferring the zone key. A baseline
     * always has at least one of the two values, since the OS check returns earlier otherwise.
     */
    private static String concatBaseline(String baselineZoneKey, String baselineOffset) {
        String baseline = StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : baselineOffset;
        return ", 基线=" + baseline;
    }

    /**
     * 从 JDBC URL 中解析出所有主机（不含端口）
     */
    private static List<String> parseJdbcHosts(String url) {
        try {
            String s = url.trim();
            int idx = s.indexOf("://");
            if (idx < 0) return new ArrayList<>();
            String rest = s.substring(idx + 3);
            int slash = rest.indexOf('/');
            int q = rest.indexOf('?');
            int end = -1;
            if (slash >= 0 && q >= 0) end = Math.min(slash, q);
            else if (slash >= 0) end = slash;
            else if (q >= 0) end = q;
            else end = rest.length();
            String hostPorts = rest.substring(0, end);
            // 去除可能的用户信息 user:pass@
            int at = hostPorts.lastIndexOf('@');
            if (at >= 0) hostPorts = hostPorts.substring(at + 1);
            // 多主机可能用逗号分隔，支持 IPv6 带中括号的格式
            String[] parts = hostPorts.split(",");
            List<String> hosts = new ArrayList<>();
            for (String p : parts) {
                String hp = p.trim();
                if (hp.isEmpty()) continue;
                // 处理 [ipv6]:port
                if (hp.startsWith("[")) {
                    int r = hp.indexOf(']');
                    if (r > 1) hosts.add(hp.substring(1, r));
                } else {
                    int colon = hp.indexOf(':');
                    hosts.add(colon > 0 ? hp.substring(0, colon) : hp);
                }
            }
            return hosts;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private static boolean looksLikeIp(String host) {
        if (StrUtil.isBlank(host)) return false;
        String h = host.trim();
        // 简单判定：IPv6或IPv4
        if (h.contains(":")) return h.contains(":");
        return h.matches("^(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)){3}$");
    }

    private static void validateDatabaseTimezone(List<String> errorInfos,
                                                 String baselineZoneKey,
                                                 String baselineOffset,
                                                 String dbTypeLower,
                                                 String jdbcUrl,
                                                 DbConnContext dbConnContext,
                                                 TimezoneDetectionOptions options) {
        String connLabel = (dbConnContext != null) ? dbConnContext.displayLabel() : "未知连接";
        LoggerUtil.writeInfoLog("TimezoneCheck.DB: 开始针对连接=" + connLabel + " 进行数据库时区检测");
        if (!("mysql".equals(dbTypeLower) || "ob".equals(dbTypeLower) || "pg".equals(dbTypeLower) || "postgre".equals(dbTypeLower))) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 非受支持数据库类型，已跳过数据库时区检测, dbType=" + dbTypeLower);
            return;
        }
        Connection conn = (dbConnContext != null) ? dbConnContext.connection : null;
        if (conn == null) {
            LoggerUtil.writeInfoLog("TimezoneCheck.DB: 未提供可用数据库连接，已跳过数据库时区检测, connLabel=" + connLabel);
            return;
        }
        try {
            String pgSessionOffset = null;
            // 子步骤：解析DB主机时区（作为 SYSTEM 的替代）
            DbHostTz dbHostTz = resolveDbHostTimezone(jdbcUrl, dbConnContext);
            boolean ignoreSystemHostMissing = options != null && options.ignoreSystemTimezoneWhenHostMissing();
            if (dbHostTz != null) {
                LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: host=" + dbHostTz.host + ", zone=" + (dbHostTz.zoneKey == null ? "" : dbHostTz.zoneKey) + ", offset=" + (dbHostTz.offset == null ? "" : dbHostTz.offset));
            } else {
                LoggerUtil.writeInfoLog("TimezoneCheck.DBHost: 未能解析DB主机或未找到对应代理节点，降级使用应用服务器基线");
            }

            String globalTz = null, sessionTz = null;
            if ("mysql".equals(dbTypeLower) || "ob".equals(dbTypeLower)) {
                // querySingleString turns query errors into null, which the global and session
                // checks below report as an empty value.
                globalTz = querySingleString(conn, "SELECT @@global.time_zone");
                sessionTz = querySingleString(conn, "SELECT @@session.time_zone");
                // 若返回 SYSTEM，则以 DB 主机OS时区替代
                if (StrUtil.equalsIgnoreCase("SYSTEM", globalTz)) {
                    // The host's zone key is preferred over its offset as the replacement, e.g.
                    // asia/shanghai rather than +08:00.
                    if (dbHostTz != null && (StrUtil.isNotBlank(dbHostTz.zoneKey) || StrUtil.isNotBlank(dbHostTz.offset))) {
                        globalTz = StrUtil.isNotBlank(dbHostTz.zoneKey) ? dbHostTz.zoneKey : dbHostTz.offset;
                        LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): global is SYSTEM, using DB host baseline=" + globalTz);
                    } else {
                        // 无法解析主机时区：降级使用应用基线，按配置决定是否告警
                        globalTz = StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : baselineOffset;
                        LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): global is SYSTEM, fallback to app baseline=" + globalTz);
                        // The fallback value is the baseline itself, so it always passes the
                        // comparison below; without this warning, a SYSTEM value on an unresolved
                        // host would pass silently.
                        if (ignoreSystemHostMissing) {
                            LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): 根据配置忽略未解析DB主机OS时区的全局SYSTEM告警");
                        } else {
                            errorInfos.add(appendConnLabel("数据库全局时区为SYSTEM，但未能解析DB主机OS时区，已降级为应用服务器基线进行比对", dbConnContext));
                        }
                    }
                }
                // A session SYSTEM value is handled like the global one and has its own warning.
                if (StrUtil.equalsIgnoreCase("SYSTEM", sessionTz)) {
                    if (dbHostTz != null && (StrUtil.isNotBlank(dbHostTz.zoneKey) || StrUtil.isNotBlank(dbHostTz.offset))) {
                        sessionTz = StrUtil.isNotBlank(dbHostTz.zoneKey) ? dbHostTz.zoneKey : dbHostTz.offset;
                        LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): session is SYSTEM, using DB host baseline=" + sessionTz);
                    } else {
                        sessionTz = StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : baselineOffset;
                        LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): session is SYSTEM, fallback to app baseline=" + sessionTz);
                        if (ignoreSystemHostMissing) {
                            LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): 根据配置忽略未解析DB主机OS时区的会话SYSTEM告警");
                        } else {
                            errorInfos.add(appendConnLabel("数据库会话时区为SYSTEM，但未能解析DB主机OS时区，已降级为应用服务器基线进行比对", dbConnContext));
                        }
                    }
                }
                LoggerUtil.writeInfoLog("TimezoneCheck.DB(MySQL/OB): globalRaw=" + globalTz + ", sessionRaw=" + sessionTz);
            } else if ("pg".equals(dbTypeLower) || "postgre".equals(dbTypeLower)) {
                // pg_settings gives the server-wide TimeZone setting, and SHOW TimeZone gives the
                // current session's value.
                globalTz = querySingleString(conn, "SELECT setting FROM pg_settings WHERE name='TimeZone'");
                sessionTz = querySingleString(conn, "SHOW TimeZone");
                LoggerUtil.writeInfoLog("TimezoneCheck.DB(PG): globalRaw=" + globalTz + ", sessionRaw=" + sessionTz);
                // PG 补充：通过 now() 的 timezone 字段获取当前会话偏移，用于未知时区命名时的兜底比对
                String sec = querySingleString(conn, "SELECT EXTRACT(timezone FROM now())");
                if (StrUtil.isNotBlank(sec)) {
                    String off = secondsToOffset(sec);
                    if (StrUtil.isNotBlank(off)) {
                        LoggerUtil.writeInfoLog("TimezoneCheck.DB(PG): sessionOffset=" + off);
                        pgSessionOffset = off;
                    }
                }
            }

            // 校验全局
            if (StrUtil.isBlank(globalTz)) {
                errorInfos.add(appendConnLabel("数据库全局时区获取为空", dbConnContext));
            } else {
                NormalizedTz n = normalizeTzString(globalTz);
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: globalNorm=" + n.display());
                if (n.hasError()) {
                    // PG 兼容：当无法标准化但会话偏移可用时，使用会话偏移与基线比对
                    if (("pg".equals(dbTypeLower) || "postgre".equals(dbTypeLower)) && StrUtil.isNotBlank(pgSessionOffset)) {
                        NormalizedTz n2 = new NormalizedTz();
                        n2.offset = pgSessionOffset;
                        if (!matchesBaseline(n2, baselineZoneKey, baselineOffset)) {
                            errorInfos.add(appendConnLabel("数据库全局时区无法识别，且与服务器时区偏移不一致: 当前偏移=" + n2.display() + concatBaseline(baselineZoneKey, baselineOffset), dbConnContext));
                        }
                    } else {
                        errorInfos.add(appendConnLabel("数据库全局时区非法: " + n.errorMsg + ", 原始值=" + globalTz, dbConnContext));
                    }
                }
                boolean match = matchesBaseline(n, baselineZoneKey, baselineOffset);
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: global compare result=" + match + ", withBaseline=" + (StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : baselineOffset));
                if (!match) {
                    errorInfos.add(appendConnLabel("数据库全局时区与服务器时区不一致: 当前=" + n.display() + concatBaseline(baselineZoneKey, baselineOffset), dbConnContext));
                }
            }
            // 校验会话
            if (StrUtil.isBlank(sessionTz)) {
                errorInfos.add(appendConnLabel("数据库会话时区获取为空", dbConnContext));
            } else {
                NormalizedTz n = normalizeTzString(sessionTz);
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: sessionNorm=" + n.display());
                if (n.hasError()) {
                    if (("pg".equals(dbTypeLower) || "postgre".equals(dbTypeLower)) && StrUtil.isNotBlank(pgSessionOffset)) {
                        NormalizedTz n2 = new NormalizedTz();
                        n2.offset = pgSessionOffset;
                        if (!matchesBaseline(n2, baselineZoneKey, baselineOffset)) {
                            errorInfos.add(appendConnLabel("数据库会话时区无法识别，且与服务器时区偏移不一致: 当前偏移=" + n2.display() + concatBaseline(baselineZoneKey, baselineOffset), dbConnContext));
                        }
                    } else {
                        errorInfos.add(appendConnLabel("数据库会话时区非法: " + n.errorMsg + ", 原始值=" + sessionTz, dbConnContext));
                    }
                }
                boolean matchSess = matchesBaseline(n, baselineZoneKey, baselineOffset);
                LoggerUtil.writeInfoLog("TimezoneCheck.DB: session compare result=" + matchSess + ", withBaseline=" + (StrUtil.isNotBlank(baselineZoneKey) ? baselineZoneKey : baselineOffset));
                if (!matchSess) {
                    errorInfos.add(appendConnLabel("数据库会话时区与服务器时区不一致: 当前=" + n.display() + concatBaseline(baselineZoneKey, baselineOffset), dbConnContext));
                }
            }
            // 全局 vs 会话一致性
            if (StrUtil.isNotBlank(globalTz) && StrUtil.isNotBlank(sessionTz)) {
                NormalizedTz g = normalizeTzString(globalTz);
                NormalizedTz s = normalizeTzString(sessionTz);
                if (dbHostTz != null && StrUtil.isNotBlank(dbHostTz.zoneKey)) {
                    if (g.offset == null && dbHostTz.zoneKey.equalsIgnoreCase(g.region)) g.offset = dbHostTz.offset;
                    if (s.offset == null && dbHostTz.zoneKey.equalsIgnoreCase(s.region)) s.offset = dbHostTz.offset;
                }
                if (!normalizedEquals(g, s)) {
                    errorInfos.add(appendConnLabel("数据库全局时区与会话时区不一致: 全局=" + g.display() + ", 会话=" + s.display(), dbConnContext));
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "数据库时区检测异常");
            errorInfos.add(appendConnLabel("数据库时区检测异常: " + e.getMessage(), dbConnContext));
        }
    }

    /**
     * Converts seconds east of UTC into ±HH:MM, rounding to whole minutes: 28800 gives +08:00,
     * -19800 gives -05:30 and 19800.0 gives +05:30. Unparsable input returns null.
     */
    private static String secondsToOffset(String secondsStr) {
        try {
            // seconds 可能带有小数，用 double 解析再转整数偏移
            double secD = Double.parseDouble(secondsStr.trim());
            // 分钟精度
            int totalMinutes = (int) Math.round(secD / 60.0);
            int sign = totalMinutes >= 0 ? 1 : -1;
            int minutes = Math.abs(totalMinutes);
            int hh = minutes / 60;
            int mm = minutes % 60;
            String hhs = (hh < 10 ? "0" : "") + hh;
            String mms = (mm < 10 ? "0" : "") + mm;
            return (sign < 0 ? "-" : "+") + hhs + ":" + mms;
        } catch (Exception ignore) {
            return null;
        }
    }
    /**
     * Pairs a caller's connection with its address and label. The connection is null for the
     * placeholder built from an address alone, and hasUsableConnection is the test applied before
     * querying.
     */
    private static class DbConnContext {
        final Connection connection;
        final String address;
        final String label;

        DbConnContext(Connection connection, String address, String label) {
            this.connection = connection;
            this.address = address;
            this.label = label;
        }

        boolean hasUsableConnection() {
            return connection != null;
        }

        /**
         * Label first, then address, then 未知, so every database message can name its connection.
         */
        String displayLabel() {
            if (StrUtil.isNotBlank(label)) {
                return label;
            }
            if (StrUtil.isNotBlank(address)) {
                return address;
            }
            return "未知";
        }
    }

    /**
     * Separates a key that could not be fetched (missing, value null) from one fetched with a
     * possibly blank value, so callers can skip the former and report the latter.
     */
    private static class ConfigFetchResult {
        final String value;
        final boolean missing;

        private ConfigFetchResult(String value, boolean missing) {
            this.value = value;
            this.missing = missing;
        }

        static ConfigFetchResult missing() {
            return new ConfigFetchResult(null, true);
        }

        static ConfigFetchResult of(String value) {
            return new ConfigFetchResult(value, false);
        }
    }

    /**
     * Regions decide, ignoring case, when both sides have one; otherwise the offsets must be
     * equal.
     */
    private static boolean normalizedEquals(NormalizedTz a, NormalizedTz b) {
        if (a == null || b == null) return false;
        if (StrUtil.isNotBlank(a.region) && StrUtil.isNotBlank(b.region)) {
            return a.region.equalsIgnoreCase(b.region);
        }
        return Objects.equals(a.offset, b.offset);
    }

    /**
     * Normalized form of a time-zone value: region is a lowercased name with a slash, offset is
     * ±HH:MM, and a non-blank errorMsg marks the value as rejected. display() shows the region,
     * else the offset, else an empty string.
     */
    private static class NormalizedTz {
        String region; // 如 asia/shanghai（小写）
        String offset; // 如 +08:00
        String errorMsg;

        boolean hasError() {
            return StrUtil.isNotBlank(errorMsg);
        }

        String display() {
            return StrUtil.isNotBlank(region) ? region : (offset == null ? "" : offset);
        }
    }

    /**
     * Runs sql on the caller's connection and returns the first column of the first row, trimmed.
     * No row, a SQL NULL or any exception gives null. A 5-second query timeout is requested where
     * the driver allows it. The statement and result set are closed here, but the connection is
     * not, since the caller supplied it.
     */
    private static String querySingleString(Connection conn, String sql) {
        ResultSet rs = null;
        Statement st = null;
        try {
            st = conn.createStatement();
            try { st.setQueryTimeout(5); } catch (Exception ignore) {}
            rs = st.executeQuery(sql);
            if (rs.next()) {
                String v = rs.getString(1);
                return v == null ? null : v.trim();
            }
            return null;
        } catch (Exception e) {
            // 查询异常时返回null，避免中断流程
            return null;
        } finally {
            try { if (rs != null) rs.close(); } catch (Exception ignore) {}
            try { if (st != null) st.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * 将缩写/偏移/地区统一标准化：
     * - GMT±（去GMT后解析）→ ±HH:MM
     * - PRC→Asia/Shanghai, Zulu/Universal/UCT/Greenwich/GMT0→UTC
     * - 拒绝裸缩写 CST
     * - 拒绝 Etc/GMT- 与 UTC±H
     */
    private static NormalizedTz normalizeTzString(String raw) {
        // Normalizes a time-zone string in a fixed order: URL-decode; map aliases such as PRC or
        // Zulu; reject values starting with utc+, utc- or etc/gmt- and a bare CST; then accept a
        // region name, a GMT offset, a plain offset or UTC; and reject SYSTEM or anything else.
        // URL decoding turns '+' into a space, which the offset parser then reads as a positive
        // sign: GMT+8 becomes GMT 8 and then +08:00, and +0800 becomes +08:00. Regions are
        // lowercased, and only the four listed China zones get an offset.
        NormalizedTz n = new NormalizedTz();
        if (StrUtil.isBlank(raw)) {
            n.errorMsg = "值为空";
            return n;
        }
        String s = raw.trim();
        // URL解码
        try { s = URLDecoder.decode(s, "UTF-8"); } catch (Exception ignore) {}
        String lower = s.toLowerCase();

        // 简易别名表：将常见宽泛别名映射到标准地区（大小写不敏感）
        Map<String, String> tzAlias = new HashMap<>();
        tzAlias.put("prc", "Asia/Shanghai");
        tzAlias.put("hongkong", "Asia/Hong_Kong");
        tzAlias.put("roc", "Asia/Taipei");
        tzAlias.put("japan", "Asia/Tokyo");
        tzAlias.put("zulu", "UTC");
        tzAlias.put("uct", "UTC");
        tzAlias.put("gmt0", "UTC");
        tzAlias.put("gmt", "UTC");
        tzAlias.put("greenwich", "UTC");
        tzAlias.put("universal", "UTC");
        // Aliases match the whole lowercased value. GMT maps to UTC here and so never reaches the
        // GMT-offset branch; UTC itself is handled near the end as +00:00.
        if (tzAlias.containsKey(lower)) {
            String mapped = tzAlias.get(lower);
            LoggerUtil.writeInfoLog("TimezoneCheck.Normalize: alias '" + s + "' -> '" + mapped + "'");
            s = mapped;
            lower = s.toLowerCase();
        }

        // 仅对极少数常见区域名做别名规范（如 Asia/Calcutta -> Asia/Kolkata）
        if ("asia/calcutta".equals(lower)) {
            LoggerUtil.writeInfoLog("TimezoneCheck.Normalize: alias 'Asia/Calcutta' -> 'Asia/Kolkata'");
            s = "Asia/Kolkata";
            lower = s.toLowerCase();
        }

        // 别名与规则校验
        if (lower.startsWith("utc+") || lower.startsWith("utc-")) {
            n.errorMsg = "不允许UTC±H格式";
            return n;
        }
        if (lower.startsWith("etc/gmt-")) {
            n.errorMsg = "不允许Etc/GMT-形式（符号方向相反）";
            return n;
        }
        if ("cst".equalsIgnoreCase(s)) {
            n.errorMsg = "不允许使用歧义缩写CST";
            return n;
        }
        if ("prc".equalsIgnoreCase(s)) {
            s = "Asia/Shanghai";
            lower = s.toLowerCase();
        }

        // Any value with a slash is accepted as a region without checking that the zone exists.
        // Asia/Tokyo therefore gets no offset and can match the baseline only by region.
        if (lower.contains("/")) {
            n.region = lower;
            // 常见中国区域名补充偏移
            if ("asia/shanghai".equals(n.region) || "asia/chongqing".equals(n.region) || "asia/urumqi".equals(n.region) || "asia/harbin".equals(n.region)) {
                n.offset = "+08:00";
            }
            return n;
        }
        // The text after the three GMT letters is parsed as an offset, so GMT-5 gives -05:00 and
        // GMT+08:00 (decoded to GMT 08:00) gives +08:00.
        if (lower.startsWith("gmt")) {
            String remain = s.substring(3);
            String off = normalizeOffset(remain);
            if (off == null) {
                n.errorMsg = "GMT偏移解析失败: " + s;
                return n;
            }
            n.offset = off;
            return n;
        }
        // 纯偏移
        String off = normalizeOffset(s);
        if (off != null) {
            n.offset = off;
            return n;
        }
        // UTC
        if ("utc".equalsIgnoreCase(s)) {
            n.offset = "+00:00";
            return n;
        }
        if ("system".equalsIgnoreCase(s)) {
            n.errorMsg = "SYSTEM 值不可直接比对，请改为明确时区";
            return n;
        }
        n.errorMsg = "无法识别的时区值: " + s;
        return n;
    }

    /**
     * A region match with the baseline zone key is enough. Otherwise the offsets decide, so a
     * value carrying only an offset, such as +08:00, matches any baseline whose offset is +08:00,
     * whatever its region.
     */
    private static boolean matchesBaseline(NormalizedTz n, String baselineZoneKey, String baselineOffset) {
        if (n == null) return false;
        // 优先匹配地区
        if (StrUtil.isNotBlank(baselineZoneKey) && StrUtil.isNotBlank(n.region)
                && baselineZoneKey.equalsIgnoreCase(n.region)) {
            return true;
        }
        // 其次偏移
        return Objects.equals(baselineOffset, n.offset);
    }

    /**
     * Parses an offset into ±HH:MM after removing spaces: +0800 and +08:00 give +08:00, +8 gives
     * +08:00, -0530 gives -05:30, and an unsigned 9 gives +09:00. Hours take one or two digits and
     * minutes zero to two, and a single minute digit is zero-padded, so +5:3 gives +05:03. Blank
     * or non-matching input returns null.
     */
    private static String normalizeOffset(String raw) {
        if (StrUtil.isBlank(raw)) {
            return null;
        }
        String s = raw.trim();
        // 接受 +08:00 / +0800 / -0530 / +8 / -5 等格式
        Pattern p = Pattern.compile("^([+-]?)(\\d{1,2})(:?)(\\d{0,2})$");
        Matcher m = p.matcher(s.replace(" ", ""));
        if (m.find()) {
            String sign = m.group(1);
            String hh = m.group(2);
            String colon = m.group(3);
            String mm = m.group(4);
            if (StrUtil.isBlank(sign)) {
                sign = s.startsWith("-") ? "-" : "+";
            }
            if (StrUtil.isBlank(mm)) {
                if (":".equals(colon)) {
                    mm = "00";
                } else {
                    // 形如 5 或 05 → 视为小时，分钟=00
                    if (hh.length() > 2) {
                        mm = hh.substring(hh.length() - 2);
                        hh = hh.substring(0, hh.length() - 2);
                    } else {
                        mm = "00";
                    }
                }
            }
            // 补齐
            if (hh.length() == 1) {
                hh = "0" + hh;
            }
            if (mm.length() == 1) {
                mm = "0" + mm;
            }
            return ("-".equals(sign) ? "-" : "+") + hh + ":" + mm;
        }
        if (s.matches("^[+-]\\d{2}:\\d{2}$")) return s;
        return null;
    }

    /**
     * Returns the raw serverTimezone value from the URL's query string, matching the key without
     * regard to case and splitting parameters on & or ;. Example:
     * ...?useSSL=false&serverTimezone=Asia%2FShanghai gives Asia%2FShanghai, left encoded for
     * normalizeTzString to decode. Returns null when the URL has no query string or no such key.
     */
    private static String extractServerTimezone(String url) {
        if (StrUtil.isBlank(url)) return null;
        try {
            String u = url;
            int q = u.indexOf('?');
            if (q < 0) return null;
            String qs = u.substring(q + 1);
            // 以 & 或 ; 分隔
            String[] parts = qs.split("[&;]");
            for (String p : parts) {
                String[] kv = p.split("=", 2);
                if (kv.length == 2 && "servertimezone".equalsIgnoreCase(kv[0].trim())) {
                    String v = kv[1].trim();
                    return v;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解析形如 ${KEY:default} 的内部引用。若当前 key 不存在或获取失败，则保持原字符串。
     */
    private static String resolveInnerRef(String dataId, String raw) {
        // Only a value that is wholly a ${...} reference is resolved. The key before the first
        // colon is looked up in the same data id, and the default after it is not used. ${env....}
        // references, blank lookups and lookup errors return the raw value unchanged;
        // ${app.tz:UTC} with app.tz unset, for instance, is normalized as the literal placeholder
        // and reported as unrecognized.
        if (StrUtil.isBlank(raw)) return raw;
        String s = raw.trim();
        if (s.startsWith("${") && s.endsWith("}")) {
            // 跳过以 env. 开头的引用
            if (s.startsWith("${env.")) {
                return raw;
            }

            try {
                String inner = s.substring(2, s.length() - 1);
                String key = inner.split(":", 2)[0];
                if (StrUtil.isBlank(key)) return raw;
                String v = NacosUtil.getSingleConfigByDataId(dataId, key);
                return StrUtil.isBlank(v) ? raw : v;
            } catch (Exception ignore) {
                return raw;
            }
        }
        return raw;
    }

    /**
     * OS time-zone facts gathered for one machine. Any field may be null, and isDetected needs at
     * least a zone name, an offset or an abbreviation.
     */
    private static class TimeZoneInfo {
        String zoneName; // 地区时区，如 Asia/Shanghai
        String offset;   // UTC偏移，如 +08:00 或 +0800
        String abbr;     // 时区缩写，如 CST
        Boolean dstActive; // 是否启用夏令时
        String source;   // 数据来源标记，如 timedatectl、/etc/timezone、/etc/localtime、/etc/sysconfig/clock、env.TZ、date

        boolean isDetected() {
            return StrUtil.isNotBlank(zoneName) || StrUtil.isNotBlank(offset) || StrUtil.isNotBlank(abbr);
        }

        /**
         * Joins the fields that are present with spaces for messages, e.g. Asia/Shanghai CST +0800
         * src=date.
         */
        String humanReadable() {
            List<String> parts = new ArrayList<>();
            if (StrUtil.isNotBlank(zoneName)) parts.add(zoneName);
            if (StrUtil.isNotBlank(abbr)) parts.add(abbr);
            if (StrUtil.isNotBlank(offset)) parts.add(offset);
            if (StrUtil.isNotBlank(source)) parts.add("src=" + source);
            return CollUtil.join(parts, " ");
        }

        String getConsistencyKey() {
            if (StrUtil.isNotBlank(zoneName) && zoneName.contains("/")) {
                return zoneName.toLowerCase();
            }
            if (StrUtil.isNotBlank(offset)) {
                return offset;
            }
            return null;
        }
    }
}
