/*
 * Checks each registered microservice record against what is actually deployed on its machine and
 * returns only the failed checks. verify() loads every server info of type E10_MICRO except the
 * two im services, and isRealServer routes each by name: two names get a docker container check,
 * the two gateway names get a jar-file check, and all others get a check that compares the
 * database merge relations with the service's merge properties file. Each check reads local files
 * or runs a local shell when the machine is the master monitor, and otherwise reaches the machine
 * by its IP. An exception inside a check becomes a failed result, so one broken server does not
 * stop the rest of the scan.
 */
package weaver.monitor.rule.common.baseDataVerify.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.baseDataVerify.service.BaseDataVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.BaseVerify;
import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

/**
 * 数据库的server_machine和核心包(war或者jar,包括docker启动的)的数据对比
 *
 */
public class ServerToFileVerifyService extends BaseVerify implements BaseDataVerifyService {

    /**
     * Private so that the only instance is the one created by the holder class and returned by
     * getInstance().
     */
    private ServerToFileVerifyService() {

    }

    /**
     * Lazy holder: HOLDER is built when getInstance() first touches this class, and class
     * initialisation runs once, so concurrent first calls still share one instance.
     */
    private static class SMSISymmetryServiceHolder {
        private static final ServerToFileVerifyService HOLDER = new ServerToFileVerifyService();
    }

    public static ServerToFileVerifyService getInstance() {
        return ServerToFileVerifyService.SMSISymmetryServiceHolder.HOLDER;
    }

    /**
     * Looked up from the Spring context when the singleton is constructed, so the context must
     * already hold a JdbcTemplate before getInstance() is first called.
     */
    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Failure texts. MESSAGE1, 2, 3 and 7 belong to the properties-file check, 8, 9, 10 and 10_1
     * to the docker check, and 11 to the jar check. The *_ERROR texts are used when a check
     * throws, and LOSE_ERROR is used when the remote call returns nothing or no scan data.
     */
    private static final String VERIFY_MESSAGE1 = "组合服务核心配置文件(allinone-merge-metadata.properties)不存在,请检查";
    private static final String VERIFY_MESSAGE2 = "组合服务核心配置文件(allinone-merge-metadata.properties)内容异常,请检查";
    private static final String VERIFY_MESSAGE3 = "运维平台基础数据组合关系与组合服务配置文件数据不一致,请检查";
    private static final String VERIFY_MESSAGE7 = "组合服务核心配置文件(allinone-merge-metadata.properties)服务名和运维平台基础数据服务名不一致,请检查";
    private static final String VERIFY_MESSAGE8 = "未查询到docker容器,请检查";
    private static final String VERIFY_MESSAGE9 = "docker命令不存在,请检查";
    private static final String VERIFY_MESSAGE10 = "docker容器映射端口与运维平台基础数据端口不一致,请检查";
    private static final String VERIFY_MESSAGE10_1 = "docker未启动,请检查";
    private static final String VERIFY_MESSAGE11 = "核心jar不存在,请检查";
    private static final String VERIFY_MESSAGE_DOCKER_ERROR = "docker容器和运维平台基础数据，检查异常，请联系管理员处理！";
    private static final String VERIFY_MESSAGE_JAR_ERROR = "核心jar检查异常，请联系管理员处理！";
    private static final String VERIFY_MESSAGE_ERROR = "核心配置文件和运维平台基础数据，检查异常，请联系管理员处理！";
    private static final String VERIFY_MESSAGE_LOSE_ERROR = "docker容器和运维平台基础数据，检查异常(代理失联)，请联系管理员处理！";

    /**
     * Takes one server_machine id. It keeps the server only if it has status 4, is enabled and is
     * not deleted. The server's name is joined to merge_module rows whose task belongs to a
     * finished, undeleted install task, and each included service gets its chinese_name from
     * non-merged micro_server rows. Grouping by service_include and chinese_name removes duplicate
     * include rows. No rows means the server is not a merged service.
     */
    public static final String SERVER_AND_INCLUDE_SQL="SELECT smmm.service_include,ms.chinese_name FROM"+
            "(SELECT sm.id smId,sm.server_name,sm.task_id,mm.id mmId,mm.module_name,mm.service_include "+
            "FROM server_machine sm INNER JOIN merge_module mm ON sm.server_name = mm.service_name "+
            "WHERE sm.id = ? and sm.status=4 and sm.deleted=0 and sm.enable=1 and mm.deleted=0 "+
            "and mm.task_id in (select task_id from server_install_task where status = 4 and deleted = 0)) AS smmm LEFT JOIN ( SELECT server_name, chinese_name "+
            "FROM micro_server where is_merge=0 GROUP BY server_name, chinese_name ) ms "+
            "ON smmm.service_include = ms.server_name  "+
            "GROUP BY service_include,chinese_name";

    /**
     * Returns an empty list when every server passes. Only failures are reported.
     */
    @Override
    public List<VerifyResultVO> verify() {
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos().stream()
                .filter(serverInfo -> serverInfo.getServertype().equals("E10_MICRO"))
                .filter(serverInfo -> !serverInfo.getServerName().equals("weaver-im") && !serverInfo.getServerName().equals("weaver-im-leveldb"))
                .collect(Collectors.toList());
        // Each server yields exactly one result, and passed ones are dropped here. Passed results
        // carry no data, so nothing useful is lost.
        return serverInfos.stream()
                .map(this::isRealServer)
                .filter(verifyResultVO -> !verifyResultVO.isVerifyPassed())
                .collect(Collectors.toList());
    }

    /**
     * Name matching here ignores case. Any name not listed falls through to the properties-file
     * check.
     */
    private VerifyResultVO isRealServer(ServerInfo serverInfo) {
        if ("weaver-serverless".equalsIgnoreCase(serverInfo.getServerName()) || "ecode-ide".equalsIgnoreCase(serverInfo.getServerName())) {
            return isRealServerContainer(serverInfo);
        } else if ("weaver-gateway".equalsIgnoreCase(serverInfo.getServerName()) || "weaver-open-gateway".equalsIgnoreCase(serverInfo.getServerName())) {
            return isRealServerJar(serverInfo);
        }
        return isRealServerNormal(serverInfo);
    }

    private VerifyResultVO isRealServerJar(ServerInfo serverInfo) {
        try {
            // The jar path is serverDir plus the server name and ".jar". For example, dir /opt/gw
            // and name weaver-gateway give /opt/gw/weaver-gateway.jar.
            File jarFile = new File(serverInfo.getServerDir(), serverInfo.getServerName() + ".jar");
            // On the master monitor the file is checked through the local filesystem. Elsewhere
            // the same absolute path is checked on the remote host by IP.
            if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                if (!jarFile.exists()) {
                    return VerifyResultVO.builder()
                            .tableName("server_info")
                            .verifyMessage(VERIFY_MESSAGE11)
                            .verifyPassed(false)
                            .data(formatServerInfo(serverInfo) + ":" + jarFile.getAbsolutePath())
                            .build();
                }
            } else {
                if (!RemoteFileUtil.exists(jarFile.getAbsolutePath(), serverInfo.getMachineInfo().getIp())) {
                    return VerifyResultVO.builder()
                            .tableName("server_info")
                            .verifyMessage(VERIFY_MESSAGE11)
                            .verifyPassed(false)
                            .data(formatServerInfo(serverInfo) + ":" + jarFile.getAbsolutePath())
                            .build();
                }
            }
        } catch (Exception e) {
            // This failure has no tableName, unlike the missing-jar result, which marks it as an
            // error in the check itself rather than a data mismatch.
            e.printStackTrace();
            return VerifyResultVO.builder()
                    .verifyMessage(VERIFY_MESSAGE_JAR_ERROR)
                    .verifyPassed(false)
                    .data(formatServerInfo(serverInfo))
                    .build();
        }
        // Reached only when the jar exists.
        return VerifyResultVO.builder()
                .verifyPassed(true)
                .build();
    }

    private VerifyResultVO isRealServerContainer(ServerInfo serverInfo) {
        try {
            // The container name is the server name with hyphens turned into underscores, so
            // ecode-ide becomes ecode_ide. weaver-serverless is instead looked up by the container
            // name whisk-scheduler.
            String containerName = serverInfo.getServerName().replace("-", "_");
            if (serverInfo.getServerName().equals("weaver-serverless")) {
                containerName = "whisk-scheduler";
            }
            List<String> cmdParam = new ArrayList<>();
            cmdParam.add("/bin/sh");
            cmdParam.add("-c");
            // -a also lists stopped containers. grep matches the name anywhere in a line, so any
            // line mentioning the name counts as found.
            cmdParam.add("docker ps -a --no-trunc | grep " + containerName);
            String scanResult = null;
            // The same mark value goes to both the local and the remote execution paths.
            String mark = "docker ps -a --no-trunc" + containerName;
            if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                // The timeout argument is in milliseconds: 60 * 1000 is one minute.
                scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60 * 1000, mark);
            } else {
                // For a remote host, the three command parts are joined with the separator token
                // into one shellPath string. This mirrors the local cmdParam list, and the request
                // uses the same timeout and mark.
                String monitorSplit = "##monitor-split##";
                String cmdString = "/bin/sh" + monitorSplit + "-c" + monitorSplit + "docker ps -a --no-trunc | grep " + containerName + "";
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("shellPath", cmdString);
                paramMap.put("execPath", null);
                paramMap.put("overTime", 60 * 1000);
                paramMap.put("mark", mark);
                paramMap.put("targetPage", "");
                paramMap.put("dataType", "");
                String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 600000, 5000);
                // An empty reply is treated as the remote agent being unreachable, not as a
                // missing container.
                if (StringUtils.isEmpty(response)) {
                    return VerifyResultVO.builder()
                            .verifyMessage(VERIFY_MESSAGE_LOSE_ERROR)
                            .verifyPassed(false)
                            .data(formatServerInfo(serverInfo))
                            .build();
                }
                // The command output is the "data" field of the JSON reply. If that field is
                // absent, scanResult stays null and is caught just below.
                JSONObject jsonObject = JSON.parseObject(response);
                scanResult = jsonObject.getString("data");
            }

            // The order of these tests matters. Error output such as "command not found" holds no
            // port, so if the port test ran first it would wrongly report a port mismatch. Blank
            // output means grep matched nothing.
            if (scanResult == null) {
                return VerifyResultVO.builder()
                        .verifyMessage(VERIFY_MESSAGE_LOSE_ERROR)
                        .verifyPassed(false)
                        .data(formatServerInfo(serverInfo))
                        .build();
            } else if (scanResult.trim().equals("")) {
                return VerifyResultVO.builder()
                        .verifyMessage(VERIFY_MESSAGE8)
                        .verifyPassed(false)
                        .data(formatServerInfo(serverInfo))
                        .build();
            } else if (scanResult.contains("command not found")) {
                return VerifyResultVO.builder()
                        .verifyMessage(VERIFY_MESSAGE9)
                        .verifyPassed(false)
                        .data(formatServerInfo(serverInfo))
                        .build();
            } else if (scanResult.toLowerCase().contains("cannot connect to the docker daemon")) {
                return VerifyResultVO.builder()
                        .verifyMessage(VERIFY_MESSAGE10_1)
                        .verifyPassed(false)
                        .data(formatServerInfo(serverInfo))
                        .build();
            } else if (!scanResult.contains(serverInfo.getServerport())) {
                // The port must appear as a substring anywhere in the matching docker ps lines,
                // which include the port mappings.
                return VerifyResultVO.builder()
                        .verifyMessage(VERIFY_MESSAGE10)
                        .verifyPassed(false)
                        .data(formatServerInfo(serverInfo))
                        .build();
            }
        } catch (Exception e) {
            // Covers failed shell runs, HTTP errors and JSON parse errors alike.
            e.printStackTrace();
            return VerifyResultVO.builder()
                    .verifyMessage(VERIFY_MESSAGE_DOCKER_ERROR)
                    .verifyPassed(false)
                    .data(formatServerInfo(serverInfo))
                    .build();
        }
        return VerifyResultVO.builder()
                .verifyPassed(true)
                .build();
    }

    private VerifyResultVO isRealServerNormal(ServerInfo serverInfo) {
        try {
            // Each row holds one service_include and its chinese_name. Only service_include is
            // used below.
            List<Map<String, Object>> serverAndIncludes = jdbcTemplate.queryForList(SERVER_AND_INCLUDE_SQL, serverInfo.getId());
            // With no merge rows the server is not a merged service, so it skips straight to a
            // pass.
            if (serverAndIncludes.size() > 0) {
                // The properties file is looked up under the server's rootdir. For example,
                // rootdir /opt/app gives
                // /opt/app/WEB-INF/classes/allinone-merge-metadata.properties.
                File propFile = new File(serverInfo.getRootdir(), "WEB-INF/classes/allinone-merge-metadata.properties");
                if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                    if (!propFile.exists()) {
                        return VerifyResultVO.builder()
                                .tableName("server_info")
                                .verifyMessage(VERIFY_MESSAGE1)
                                .verifyPassed(false)
                                .data(formatServerInfo(serverInfo) + ":" + propFile.getAbsolutePath())
                                .build();
                    }
                } else {
                    if (!RemoteFileUtil.exists(propFile.getAbsolutePath(), serverInfo.getMachineInfo().getIp())) {
                        return VerifyResultVO.builder()
                                .tableName("server_info")
                                .verifyMessage(VERIFY_MESSAGE1)
                                .verifyPassed(false)
                                .data(formatServerInfo(serverInfo) + ":" + propFile.getAbsolutePath())
                                .build();
                    }
                }
                // 获取properties文件中的服务名并与数据库中的进行比较
                String realServerName;
                // Existence is confirmed first, so a null or empty value here means the key is
                // missing or blank rather than the file being absent.
                if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                    realServerName = PropUtil.getProperties(propFile.getAbsolutePath(), "spring.application.name");
                } else {
                    realServerName = RemoteFileUtil.getPropValue(propFile.getAbsolutePath(), "spring.application.name", serverInfo.getMachineInfo().getIp());
                }
                // A name is accepted when it is equal or differs only by a "-service" suffix on
                // either side. For example, database name foo matches file foo or foo-service, and
                // database name foo-service matches file foo.
                if (StringUtils.isEmpty(realServerName)) {
                    return VerifyResultVO.builder()
                            .tableName("server_info")
                            .verifyMessage(VERIFY_MESSAGE2)
                            .verifyPassed(false)
                            .data(formatServerInfo(serverInfo) + ":" + propFile.getAbsolutePath())
                            .build();
                } else if (!realServerName.equals(serverInfo.getServerName()) && !(realServerName + "-service").equals(serverInfo.getServerName()) && !realServerName.equals(serverInfo.getServerName() + "-service")) {
                    return VerifyResultVO.builder()
                            .tableName("server_info")
                            .verifyMessage(VERIFY_MESSAGE7)
                            .verifyPassed(false)
                            .data(formatServerInfo(serverInfo) + ":配置：" + realServerName + ",运维平台：" + serverInfo.getServerName())
                            .build();
                }
                // properties文件中全部include
                String realIncludes;
                // merge_metadata_services holds the included service names as a comma-separated
                // list.
                if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                    realIncludes = PropUtil.getProperties(propFile.getAbsolutePath(), "merge_metadata_services");
                } else {
                    realIncludes = RemoteFileUtil.getPropValue(propFile.getAbsolutePath(), "merge_metadata_services", serverInfo.getMachineInfo().getIp());
                }
                if (StringUtils.isEmpty(realIncludes)) {
                    return VerifyResultVO.builder()
                            .tableName("server_info")
                            .verifyMessage(VERIFY_MESSAGE2)
                            .verifyPassed(false)
                            .data(formatServerInfo(serverInfo) + ":" + propFile.getAbsolutePath())
                            .build();
                }
                // The list is split on commas without trimming, so entries must match the database
                // values character for character. Duplicates collapse in the set.
                Set<String> includeServerNames = new HashSet<>(Arrays.asList(realIncludes.split(",")));
                // First direction: services the database says are merged in but the file does not
                // list. For example, database {a, b} and file "a,c" report b here and return
                // before c is checked.
                List<String> realNotIncludes = serverAndIncludes.stream()
                        .filter(stringObjectMap -> !includeServerNames.contains(stringObjectMap.get("service_include")))
                        .map(m -> (String) m.get("service_include"))
                        .collect(Collectors.toList());
                if (realNotIncludes.size() > 0) {
                    return VerifyResultVO.builder()
                            .tableName("server_info")
                            .verifyMessage(VERIFY_MESSAGE3)
                            .verifyPassed(false)
                            .data(formatServerInfo(serverInfo) + ":" + String.join(",", realNotIncludes))
                            .build();
                }
                // Second direction: services listed in the file with no matching database row.
                // With database {a, c} and file "a,c,d", this reports d. Both directions share
                // VERIFY_MESSAGE3 and differ only in the listed names.
                List<String> monitorDataNotIncludes = includeServerNames.stream()
                        .filter(includeServerName -> !serverAndIncludes.stream()
                                .map(m -> m.get("service_include")).collect(Collectors.toList()).contains(includeServerName))
                        .collect(Collectors.toList());

                if (monitorDataNotIncludes.size() > 0) {
                    return VerifyResultVO.builder()
                            .tableName("server_info")
                            .verifyMessage(VERIFY_MESSAGE3)
                            .verifyPassed(false)
                            .data(formatServerInfo(serverInfo) + ":" + String.join(",", monitorDataNotIncludes))
                            .build();
                }

            }
        } catch (Exception e) {
            // Catches failures in the query, the file access and the remote property reads.
            e.printStackTrace();
            return VerifyResultVO.builder()
                    .verifyMessage(VERIFY_MESSAGE_ERROR)
                    .verifyPassed(false)
                    .data(formatServerInfo(serverInfo))
                    .build();
        }
        // Reached when there are no merge rows, or when the file's name and include list match the
        // database in both directions.
        return VerifyResultVO.builder()
                .verifyPassed(true)
                .build();
    }

}
