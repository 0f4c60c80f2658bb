/*
 * Runs an authenticated curl request that lists indices against each peripheral server registered
 * under the name ELK. ServerInfoManager supplies the servers, and the command template gets each
 * server's address substituted in. ExecShellUtil runs the command in that server's context and
 * returns its text output. An exception for one server is printed, and the loop moves on to the
 * next.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class ELKConfigImpl implements Config {
    /**
     * The {IP:PORT} token is replaced for each server with its combined ip:port string before the
     * command runs.
     */
    private static final String ELK_TEST_CURL = "curl --user elastic:PASSWORD_PLACEHOLDER -X GET http://{IP:PORT}/_cat/indices";

    @Override
    public String groupName() {
        return "ES开启鉴权后，要检查logstash是否配置了ES的账号密码";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            try {
                // Both servertype and serverName must match exactly; a null type throws inside the
                // try, so only that server is skipped.
                if (serverInfo.getServertype().equals("around_server") && serverInfo.getServerName().equals("ELK")) {
                    String response = null;
                    String cmd = ELK_TEST_CURL.replace("{IP:PORT}", serverInfo.getIpPortServer());
                    String mark = "curl";
                    response = ExecShellUtil.execShell(serverInfo, cmd, mark);
                    if (!StringUtils.isEmpty(response) && response.contains("40")) {

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultList;
    }

    private List<StaticConfig> checkLogStash(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();

        return resultList;
    }
}
