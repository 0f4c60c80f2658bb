/*
 * Gathers RabbitMQ settings from every around_server named rabbitmq by running rabbitmqctl and
 * rabbitmq-plugins on the host and turning the output into StaticConfig records keyed by the
 * machine IP. config() reads the RabbitMQService rule items, runs rabbitmqctl status filtered to
 * the vm_memory_high_watermark line, and hands the items and raw output to
 * ConfigPraseUtil.praseMqConfigItems. It then appends the SSL versions, the management plugin
 * state and the broker version, in that order.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class RabbitMqConfigImpl implements Config {
    /**
     * An absolute path; unlike the nginx paths it is not joined to the server directory.
     */
    public static final String CONFIG_PATH = "/etc/rabbitmq/rabbitmq.conf";

    @Override
    public String groupName() {
        return "RabbitMQ配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();

        // These item names are what the parser looks for in the status output.
        List<String> list = ConfigRules.getItemsByGroupName("RabbitMQService");
        StringJoiner joiner = new StringJoiner("\\|", " '", "' ");
        list.forEach(joiner::add);

        List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo serverInfo : allServerInfos) {
            if (!serverInfo.getServertype().equals("around_server") || !serverInfo.getServerName().equals("rabbitmq")) {
                continue;
            }
            String response = null;
            List<StaticConfig> staticList = new ArrayList<>();
            String cmd = "sudo rabbitmqctl status --formatter json | grep vm_memory_high_watermark ";
            String mark = "rabbitmqctl_status";
            // The command uses sudo with JSON output, and its response goes to the parser as is,
            // with no empty check here.
            response = ExecShellUtil.execShell(serverInfo, cmd, mark);
            resultList.addAll(ConfigPraseUtil.praseMqConfigItems(serverInfo, serverInfo.getIpPortServerName(), list, response));
            resultList.addAll(loadRabbitMqOpenSSL(serverInfo));
            resultList.addAll(loadRabbitMqPlugin(serverInfo));
            resultList.addAll(loadRabbitMqVersion(serverInfo));
        }
        return resultList;
    }

    public List<StaticConfig> loadRabbitMqConf(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = "sudo rabbitmqctl status --formatter json | grep {cluster_partition_handling, autoheal} ";
        String mark = "rabbitmqctl";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (!StringUtils.isEmpty(response)) {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "{cluster_partition_handling, autoheal}", response));
        }
        return resultList;
    }

    public List<StaticConfig> loadRabbitMqDefaults(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = "sudo rabbitmqctl status --formatter json | grep SYS_PREFIX={{ INSTALL_DIR }} ";
        String mark = "rabbitmqctl";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (!StringUtils.isEmpty(response)) {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "install_dir", response));
        }
        return resultList;
    }

    /**
     * application:set_env(ssl, versions, ['tlsv1.2', 'tlsv1.1', tlsv1]).
     *
     * @param serverInfo
     * @return
     */
    public List<StaticConfig> loadRabbitMqOpenSSL(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        // application:get_env is an Erlang call that returns {ok, Value} when the ssl versions are
        // set and the atom undefined when they are not.
        String cmd = "sudo rabbitmqctl eval 'application:get_env(ssl, versions).'";
        String mark = "rabbitmqctl";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (!StringUtils.isEmpty(response)) {
            // String.replace is literal, so only the two-character sequence backslash-dot is
            // removed; plain dots such as the one in tlsv1.2 stay.
            response = response.replace("\\.","").trim();
            if(!"undefined".equals(response)){
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "rabbitmq_ssl", response));
            }else {
                // When the versions are unset the record still appears, with "000" as its value.
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "rabbitmq_ssl", "000"));
            }

        }
        return resultList;
    }

    public List<StaticConfig> loadRabbitMqVersion(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        // Unlike the status calls above this one runs without sudo, and the same string serves as
        // the mark.
        String cmd = " rabbitmqctl status | grep RabbitMQ ";
        String mark = " rabbitmqctl status | grep RabbitMQ ";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (response != null && !response.isEmpty() && !response.contains("No such file or directory") && response.contains("RabbitMQ")) {
            // For a line such as "RabbitMQ version: 3.8.9" the text after the first colon is "
            // 3.8.9", stored trimmed as 3.8.9; shell "No such file or directory" output is
            // excluded before this point.
            String version = response.split(":")[1].trim();
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "rabbitmq_version", version));
        }
        return resultList;
    }

    /**
     * rabbitmq-plugins list
     * [E] amqp_client                       3.7.9
     * [E] rabbitmq_consistent_hash_exchange 3.7.9
     * [e*] rabbitmq_management               3.7.9
     * [E*] rabbitmq_management_agent         3.7.9
     * [E] rabbitmq_rabbitmq_ui              3.7.9
     *
     * @param serverInfo
     * @return
     */
    public List<StaticConfig> loadRabbitMqPlugin(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = "rabbitmq-plugins list";
        String mark = "sh";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (!StringUtils.isEmpty(response)) {
            // Only checks that both names occur somewhere in the listing; the bracket markers are
            // not examined, and rabbitmq_management is also a substring of
            // rabbitmq_management_agent.
            if(response.contains("rabbitmq_management") && response.contains("rabbitmq_management_agent")){
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "rabbitmq.plugin.rabbitmq_management", "true"));
            }else{
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "rabbitmq.plugin.rabbitmq_management", "false"));
            }
        }
        return resultList;
    }

}
