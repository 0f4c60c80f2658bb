/*
 * Collects Kafka broker settings for inspection by running shell commands on each server
 * registered as type "around_server" and named "kafka". config() calls four loaders per matching
 * server and concatenates their StaticConfig rows, each tagged with the machine IP and "-"
 * placeholders. The loaders read server.properties, the start script's heap flags and ulimit line,
 * and the process owner, and run the version command. An exception for one server is printed and
 * the loop moves on to the next server.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.DataConvertUtil;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class KafkaConfigImpl implements Config {

    /**
     * These paths are appended directly to the server directory, so they rely on that directory
     * having no trailing separator to form a clean path.
     */
    private static final String SERVER_PROP_PATH = "/config/server.properties";
    private static final String SHELL_STARTUP_PATH = "/bin/kafka-server-start.sh";
    private static final String GET_VERSION_CMD = "/bin/kafka-server-start.sh -version";

    @Override
    public String groupName() {
        return null;
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            // Rows from loaders that finished before an exception are already in resultList and
            // are kept; the remaining loaders for that server are skipped.
            try {
                if (serverInfo.getServertype().equals("around_server")) {
                    if (serverInfo.getServerName().equals("kafka")) {
                        resultList.addAll(loadServerProp(serverInfo));
                        resultList.addAll(loadStartUpSH(serverInfo));
                        resultList.addAll(loadPidUser(serverInfo));
                        resultList.addAll(loadKafkaVersion(serverInfo));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultList;
    }

    /**
     * Reads server.properties with cat and splits it into key/value pairs on newlines and "=";
     * each of the six keys gets a row, with a null value when the key is absent.
     */
    public List<StaticConfig> loadServerProp(ServerInfo nacosServerInfo) {
        String nacosServerDir = nacosServerInfo.getServerDir();
        List<StaticConfig> resultList = new ArrayList<>();

        //当前执行的shell命令
        String cmd = null;

        //shell脚本返回结果存储
        String response = null;

        cmd = "cat " + nacosServerDir + SERVER_PROP_PATH;

        String mark = "cat";

        response = ExecShellUtil.execShell(nacosServerInfo, cmd, mark);

        // An empty or null response (file missing or command failed) adds no rows at all.
        if (!StringUtils.isEmpty(response)) {
            Map<String, String> appProps = DataConvertUtil.stringToMap(response, "\n", "=");
            resultList.add(new StaticConfig(nacosServerInfo.getMachineInfo().getIp(), "-", "-", "auto.create.topics.enable", appProps.get("auto.create.topics.enable")));
            resultList.add(new StaticConfig(nacosServerInfo.getMachineInfo().getIp(), "-", "-", "delete.topic.enable", appProps.get("delete.topic.enable")));
            resultList.add(new StaticConfig(nacosServerInfo.getMachineInfo().getIp(), "-", "-", "queued.max.requests", appProps.get("queued.max.requests")));
            resultList.add(new StaticConfig(nacosServerInfo.getMachineInfo().getIp(), "-", "-", "log.cleaner.enable", appProps.get("log.cleaner.enable")));
            resultList.add(new StaticConfig(nacosServerInfo.getMachineInfo().getIp(), "-", "-", "log.cleanup.policy", appProps.get("log.cleanup.policy")));
            resultList.add(new StaticConfig(nacosServerInfo.getMachineInfo().getIp(), "-", "-", "log.roll.hours", appProps.get("log.roll.hours")));
        }

        return resultList;
    }

    /**
     * Issues two separate commands against the start script: one reads it whole to extract heap
     * flags, the other keeps only lines containing "ulimit -n".
     */
    public List<StaticConfig> loadStartUpSH(ServerInfo kafkaServerInfo) {
        String kafkaServerDir = kafkaServerInfo.getServerDir();
        List<StaticConfig> resultList = new ArrayList<>();

        //当前执行的shell命令
        String cmd = null;

        //shell脚本返回结果存储
        String response = null;

        cmd = "cat " + kafkaServerDir + SHELL_STARTUP_PATH;

        String mark = "cat";

        response = ExecShellUtil.execShell(kafkaServerInfo, cmd, mark);

        if (!StringUtils.isEmpty(response)) {
            // For a script containing "-Xms1g -Xmx2g" this yields "-Xms1g -Xmx2g&"; if no flags
            // match, an empty string is still stored as the row value.
            String allXmsXmxStr = regexGetItem(response);
            resultList.add(new StaticConfig(kafkaServerInfo.getMachineInfo().getIp(), "-", "-", "kafka.xmx.xms", allXmsXmxStr));
        }

        cmd = "cat " + kafkaServerDir + SHELL_STARTUP_PATH + "| grep 'ulimit -n'";
        response = ExecShellUtil.execShell(kafkaServerInfo, cmd, mark);
        if (!StringUtils.isEmpty(response)) {
            // The grep output is stored untrimmed, so it may include the full matching line and
            // its trailing newline.
            resultList.add(new StaticConfig(kafkaServerInfo.getMachineInfo().getIp(), "-", "-", "kafka.ulimit", response));
        }

        return resultList;
    }

    public List<StaticConfig> loadKafkaVersion(ServerInfo kafkaServerInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String serverDir = kafkaServerInfo.getServerDir();
        //当前执行的shell命令
        String cmd = serverDir + GET_VERSION_CMD;
        //shell脚本返回结果存储
        String response = null;

        String mark = "sh";

        response = ExecShellUtil.execShell(kafkaServerInfo, cmd, mark);

        if (!StringUtils.isEmpty(response)) {
        }

        return resultList;

    }

    /**
     * "user=" with an empty header makes ps print just the owning user name; trim removes the
     * trailing newline.
     */
    public List<StaticConfig> loadPidUser(ServerInfo EsServerInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        //当前执行的shell命令
        String cmd = "ps -o user= -p " + EsServerInfo.getPid();
        //shell脚本返回结果存储
        String response = null;

        String mark = "ps";

        response = ExecShellUtil.execShell(EsServerInfo, cmd, mark);

        if (!StringUtils.isEmpty(response)) {
            resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", "kafka.pid.user", response.trim()));
        }

        return resultList;
    }

    /**
     * 利用正则提取所有的 -Xms数字g -Xmx数字g，用&分割
     */
    public static String regexGetItem(String text) {
        StringBuffer sb = new StringBuffer();
        // Matches only gigabyte sizes with -Xms before -Xmx, separated by optional whitespace;
        // values given in m or k, or in the reverse order, are not captured.
        Pattern pattern = Pattern.compile("-Xms\\d+g\\s*-Xmx\\d+g");
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            sb.append(matcher.group());
            // A separator follows every match, including the last, e.g. two matches give "-Xms1g
            // -Xmx1g&-Xms4g -Xmx4g&".
            sb.append("&");
        }
        // Returns an empty string when nothing matches.
        return sb.toString();
    }

}
