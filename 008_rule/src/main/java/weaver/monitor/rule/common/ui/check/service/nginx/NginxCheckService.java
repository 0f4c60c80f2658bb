/*
 * For each registered nginx server, checks whether conf.d/weapp.conf under its install path
 * contains the text my_Cache_Control and appends one record per server. The record is a failure
 * when no line contains that text, otherwise a pass whose reason starts with the install path.
 */
package weaver.monitor.rule.common.ui.check.service.nginx;

import java.io.File;
import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.check.pojo.CheckResultEnum;
import weaver.monitor.rule.common.ui.check.pojo.EnvCheckInfo;
import weaver.monitor.rule.common.ui.check.service.BaseCheckService;

public class NginxCheckService extends BaseCheckService {

    @Override
    public void check(List<EnvCheckInfo> envCheckInfoList) {
        List<ServerInfo> nginx = queryServerInfo("nginx");
        for (ServerInfo serverInfo : nginx) {
            String ip = serverInfo.getMachineInfo().getIp();
            String installPath = serverInfo.getInstallPath();
            List<String> lineContend = getListByLine(ip, installPath + File.separator + "conf.d" + File.separator + "weapp.conf");
            // Any line containing the text counts, wherever it appears. An empty line list makes
            // noneMatch true and so yields the failure record.
            if (lineContend.stream().noneMatch(str -> str.contains("my_Cache_Control"))) {
                EnvCheckInfo build = EnvCheckInfo.builder()
                        .ip(ip)
                        .reason("静态资源缓存未开启")
                        .result(CheckResultEnum.FALSE.getResult())
                        .type("nginx")
                        .build();
                envCheckInfoList.add(build);
            } else {
                EnvCheckInfo build = EnvCheckInfo.builder()
                        .ip(ip)
                        .reason(installPath + "静态资源缓存已开启")
                        .result(CheckResultEnum.TRUE.getResult())
                        .type("nginx")
                        .build();
                envCheckInfoList.add(build);
            }
        }
    }
}
