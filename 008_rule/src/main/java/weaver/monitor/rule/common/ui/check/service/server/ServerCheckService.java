/*
 * Checks the JVM options of each E10_MICRO service process. For each service, a ps listing on its
 * machine is filtered by install path, and the longest matching line is taken as the java command
 * line. That line is split on spaces and three required options are looked for as exact tokens.
 * Results are staged locally and then either collapsed into one TRUE entry or copied out in full,
 * typed "微服务" plus the install path.
 */
package weaver.monitor.rule.common.ui.check.service.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.check.pojo.CheckResultEnum;
import weaver.monitor.rule.common.ui.check.pojo.EnvCheckInfo;
import weaver.monitor.rule.common.ui.check.service.BaseCheckService;

public class ServerCheckService extends BaseCheckService {

    private static final String flag = "------";
    private ArrayList<String> checkTemplate = null;

    @Override
    public void check(List<EnvCheckInfo> envCheckInfoList) {
        List<ServerInfo> e10Micro = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
        for (ServerInfo serverInfo : e10Micro) {
            jvmCheck(serverInfo, envCheckInfoList);
        }
    }

    public void jvmCheck(ServerInfo serverInfo, List<EnvCheckInfo> envCheckInfoList) {
        // String.matches requires the whole server name to equal one listed name, so these
        // services return early and get no entry at all.
        if (serverInfo.getServerName().matches("ecode-ide|weaver-serverless|weaver-im|weaver-im-leveldb|weaver-dw-ai|weaver-rule-engine")) {
            return;
        }

        List<EnvCheckInfo> envCheckInfoListTemp = new ArrayList<>();
        String installPath = serverInfo.getInstallPath();
        String ip = serverInfo.getMachineInfo().getIp();
        String script = "ps -ef | grep java | grep -v grep | grep " + installPath;
        String re = doLinuxShell(ip, script);
        String[] split = re.split("\n");
        List<String> jvmCheckList = Arrays.asList(
                "-Dsun.reflect.inflationThreshold=2147483547",
                "-XX:+UseParNewGC",
                "-XX:+UseConcMarkSweepGC"

        );
        // Output shorter than 10 characters is treated as no running process. One FALSE entry is
        // recorded and the method returns.
        if (re.length() < 10 || !(split.length >= 1)) {
            envCheckInfoList.add(EnvCheckInfo.builder()
                    .ip(ip)
                    .reason("未查询到微服务进程")
                    .result(CheckResultEnum.FALSE.getResult())
                    .fix("")
                    .type("微服务" + installPath)
                    .build());
            return;
        }

        // When several lines match the install path, the longest is taken as the java command
        // line. On equal lengths the stable sort keeps the earlier line.
        List<String> collect = Arrays.stream(split).sorted(Comparator.comparingInt(String::length).reversed()).collect(Collectors.toList());
        String jvmString = collect.get(0);
        // Options are compared as whole tokens. For example, -Dsun.reflect.inflationThreshold=100
        // does not match the required value and counts as missing.
        List<String> jvms = Arrays.stream(jvmString.split(" ")).map(String::trim).collect(Collectors.toList());

        // The full command line is staged as an INFO entry. It reaches the caller only when at
        // least one option is missing.
        envCheckInfoListTemp.add(EnvCheckInfo.builder()
                .ip(ip)
                .reason(jvmString)
                .result(CheckResultEnum.INFO.getResult())
                .fix("")
                .type("微服务" + installPath)
                .build());

        for (String jvm : jvmCheckList) {
            if (!jvms.contains(jvm)) {
                envCheckInfoListTemp.add(EnvCheckInfo.builder()
                        .ip(ip)
                        .reason("未查询到" + jvm)
                        .result(CheckResultEnum.FALSE.getResult())
                        .fix("jvm配置添加" + jvm)
                        .type("微服务" + installPath)
                        .build());
            }
        }

        // INFO entries are not counted as failures. With all three options present, only a TRUE
        // summary listing them is added. If, say, -XX:+UseParNewGC is absent, the INFO line plus
        // one FALSE entry are added.
        if (envCheckInfoListTemp.stream().noneMatch(e -> e.getResult().equals(CheckResultEnum.FALSE.getResult()))) {
            envCheckInfoList.add(EnvCheckInfo.builder()
                    .ip(ip)
                    .reason(installPath + "jvm查询正常" + jvmCheckList.stream().collect(Collectors.joining(",")))
                    .result(CheckResultEnum.TRUE.getResult())
                    .fix("")
                    .type("微服务" + installPath)
                    .build());
        } else {
            envCheckInfoList.addAll(envCheckInfoListTemp);
        }
    }
}
