/*
 * Collects inspection rows that describe each Elasticsearch server's own configuration. config()
 * walks every known server and, for each one of type around_server named elasticsearch, runs the
 * load methods in turn. Each load method runs a shell command through ExecShellUtil (cat, curl,
 * ps, or the plugin list tool) and turns the output into StaticConfig rows keyed by the machine
 * IP. JVM heap settings are gathered once by loadMemoryConfig, which makes its own pass over all
 * servers. If a check throws, the rows already added are kept, the remaining checks for that
 * server are skipped, and the loop moves on.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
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
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;
import weaver.monitor.rule.common.serviceInspection.util.DataConvertUtil;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class ElasticsearchLocalConfigImpl implements Config {
    private static final String ES_YML_PATH = "/config/elasticsearch.yml";
    private static final String ES_DEFAULT_POLICY_PATH = "/jdk/lib/security/default.policy";
    /**
     * {host} is replaced in loadVersion; the port stays fixed at 20400 whatever port the server
     * record holds.
     */
    private static final String GET_VERSION_CMD = "curl -X GET \"http://{host}:20400/\"";
    /**
     * The command is prefixed with the server directory, and loadPlugin appends the item name
     * after the grep.
     */
    private static final String ES_PLUGIN_LIST_CMD = "/bin/elasticsearch-plugin list | grep ";
    /**
     * Unlike the two paths above, this one has no leading slash, so loadMemoryConfig joins it to
     * the server directory with File.separator.
     */
    private static final String CONFIG_PATH = "config/jvm.options"; // jvm.options 文件相对路径


    @Override
    public String groupName() {
        return "Elasticsearch自身配置检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        // Flips only after the first matching server's other checks succeed, so a server that
        // throws earlier leaves it false and the next matching server triggers the memory scan.
        // With no around_server elasticsearch entry, memory rows are never gathered, even for
        // E10_ELK servers.
        boolean memoryLoaded = false;
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            try {
                // A null type or name throws a NullPointerException here, which the catch below
                // absorbs for that server alone.
                if (serverInfo.getServertype().equals("around_server") && serverInfo.getServerName().equals("elasticsearch")) {
                    resultList.addAll(loadEsYML(serverInfo));
                    resultList.addAll(loadVersion(serverInfo));
                    resultList.addAll(loadDefaultPolicy(serverInfo));
                    resultList.addAll(loadPidUser(serverInfo));
                    resultList.addAll(loadPlugin(serverInfo));
                    if (!memoryLoaded) {
                        resultList.addAll(loadMemoryConfig());
                        memoryLoaded = true;
                    }
                }
            } catch (Exception e) {
                // Errors are only printed, so one unreachable or malformed server does not stop
                // the rest of the scan.
                e.printStackTrace();
            }
        }
        return resultList;
    }

    public List<StaticConfig> loadEsYML(ServerInfo EsServerInfo) {
        String EsServerDir = EsServerInfo.getServerDir();
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = "cat " + EsServerDir + ES_YML_PATH;
        String mark = "cat";
        String response = ExecShellUtil.execShell(EsServerInfo, cmd, mark);
        // A missing file produces error text rather than empty output, so that text is checked for
        // and no rows are added in that case.
        if (!StringUtils.isEmpty(response) && !response.contains("No such file or directory")) {
            // The output is split with newline and colon as separators. A key absent from the file
            // still yields a row, carrying whatever get returns for it.
            Map<String, String> appProps = DataConvertUtil.stringToMap(response, "\n", ":");

            // Each row holds the IP, two "-" placeholders, the item name and its value; twelve
            // rows are always added in this fixed order when the file is read.
            resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", "http.cors.enabled", appProps.get("http.cors.enabled")));
            resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", "http.cors.allow-origin", appProps.get("http.cors.allow-origin")));
            resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", "xpack.license.self_generated.type", appProps.get("xpack.license.self_generated.type")));
            resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", "xpack.security.transport.ssl.enabled", appProps.get("xpack.security.transport.ssl.enabled")));
            resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", "xpack.security.enabled", appProps.get("xpack.security.enabled")));
            resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", "xpack.ml.enabled", appProps.get("xpack.ml.enabled")));
            resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", "xpack.security.transport.ssl.verification_mode", appProps.get("xpack.security.transport.ssl.verification_mode")));
            resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", "xpack.security.transport.ssl.key", appProps.get("xpack.security.transport.ssl.key")));
            resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", "xpack.security.transport.ssl.certificate", appProps.get("xpack.security.transport.ssl.certificate")));
            resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", "xpack.security.transport.ssl.certificate_authorities", appProps.get("xpack.security.transport.ssl.certificate_authorities")));
            // The row label uses dots while the lookup key uses underscores, so the label and the
            // yml key differ.
            resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", "action.auto.create.index", appProps.get("action.auto_create_index")));
            resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", "cluster.max_shards_per_node", appProps.get("cluster.max_shards_per_node")));
        }
        return resultList;
    }

    public List<StaticConfig> loadVersion(ServerInfo EsServerInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String response = null;
        String cmd = GET_VERSION_CMD.replace("{host}", EsServerInfo.getIpPortServer().split(":")[0]);
        String mark = "curl";
        response = ExecShellUtil.execShell(EsServerInfo, cmd, mark);
        if (!StringUtils.isEmpty(response)) {
            // Anything printed before the JSON body is cut off at the first '{'. If there is no
            // brace, the whole output is parsed.
            int startIndex = response.indexOf('{');
            if (startIndex != -1) {
                response = response.substring(startIndex);
            }
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> responseMap = null;
            try {
                responseMap = mapper.readValue(response, Map.class);
                Map<String, Object> versionMap = (Map<String, Object>) responseMap.get("version");
                if (versionMap != null) {
                    // String.valueOf turns a missing number into the text "null" rather than
                    // dropping the row.
                    resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", "ES_version", String.valueOf(versionMap.get("number"))));
                }
            } catch (JsonProcessingException e) {
                // A parse failure becomes an unchecked exception, which config() catches, so that
                // server's later checks are skipped.
                throw new RuntimeException(e);
            }
        }
        return resultList;
    }

    public List<StaticConfig> loadDefaultPolicy(ServerInfo EsServerInfo) {
        String EsServerDir = EsServerInfo.getServerDir();
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = "cat " + EsServerDir + ES_DEFAULT_POLICY_PATH;
        String mark = "cat";
        String response = ExecShellUtil.execShell(EsServerInfo, cmd, mark);
        if (!StringUtils.isEmpty(response)) {
            StringBuffer allSimilarityConf = new StringBuffer();
            // Only blocks written as "grant {" with a single space are captured, and each match
            // ends at the first '}', so a block body cannot contain braces.
            Pattern pattern = Pattern.compile("grant \\{([^}]+)\\}");
            Matcher matcher = pattern.matcher(response);
            while (matcher.find()) {
                // The trailing comma after every block gives "grant{...},grant{...}," for two
                // blocks, the same shape as standardValue.
                allSimilarityConf.append(matcher.group());
                allSimilarityConf.append(",");
            }
            String standardValue = "grant{permissionjava.lang.RuntimePermission\"accessClassInPackage.com.sun.beans\";permissionjava.lang.RuntimePermission\"accessClassInPackage.com.sun.beans.*\";permissionjava.lang.RuntimePermission\"accessClassInPackage.com.sun.java.swing.plaf.*\";permissionjava.lang.RuntimePermission\"accessClassInPackage.com.apple.*\";},grant{permissionjava.lang.RuntimePermission\"getClassLoader\";permissionjava.lang.RuntimePermission\"accessDeclaredMembers\";permissionjava.lang.RuntimePermission\"accessClassInPackage.sun.misc\";permissionjava.lang.reflect.ReflectPermission\"suppressAccessChecks\";permissionjava.io.FilePermission\"<<ALLFILES>>\",\"read,write,delete\";permissionorg.elasticsearch.script.ClassPermission\"com.hankcs.*\";},";
            // Only spaces and newlines are stripped before the exact comparison, so the blocks
            // must match in count, order and content; any extra or reordered grant block gives
            // "false".
            if (standardValue.equals(allSimilarityConf.toString().trim().replace(" ", "").replace("\n", ""))) {
                resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", "es-grant", "true"));
            } else {
                resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", "es-grant", "false"));
            }
        }
        return resultList;
    }

    public List<StaticConfig> loadPidUser(ServerInfo EsServerInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        // With "user=" ps prints only the owner name and no header. An unknown pid gives empty
        // output, so no row is added.
        String cmd = "ps -o user= -p " + EsServerInfo.getPid();
        String mark = "ps";
        String response = ExecShellUtil.execShell(EsServerInfo, cmd, mark);
        // trim drops the trailing newline that ps prints after the name.
        if (!StringUtils.isEmpty(response)) {
            resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", "es.pid.user", response.trim()));
        }
        return resultList;
    }

    public List<StaticConfig> loadPlugin(ServerInfo EsServerInfo) {
        String EsServerDir = EsServerInfo.getServerDir();
        List<StaticConfig> resultList = new ArrayList<>();
        // One row is produced per configured item, so an empty item list gives no plugin rows.
        List<String> items = ConfigRules.getItemsByGroupName("ElasticsearchPluginService");
        for (String item : items) {
            // The plugin tool is run from the server directory. grep matches substrings, so any
            // non-empty output counts as installed, including a longer plugin name that contains
            // the item.
            String cmd = EsServerDir + ES_PLUGIN_LIST_CMD + item;
            String mark = "ps";
            String response = ExecShellUtil.execShell(EsServerInfo, cmd, mark);
            if (!StringUtils.isEmpty(response)) {
                resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", item, "true"));
            } else {
                resultList.add(new StaticConfig(EsServerInfo.getMachineInfo().getIp(), "-", "-", item, "false"));
            }
        }
        return resultList;
    }


    /**
     * Scans every known server itself, not only the server config() is handling. config() calls
     * it only once, so its rows are added a single time.
     */
    public List<StaticConfig> loadMemoryConfig() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            // Reset for each server so a previous server's output is never parsed again.
            String response = null;
            // Only passed to the parser as a label; the command below builds the same path itself.
            String filePath = serverInfo.getServerDir() + File.separator + ElasticsearchLocalConfigImpl.CONFIG_PATH;
            // grep keeps only lines containing -Xmx or -Xms, the heap size options from
            // jvm.options.
            String cmd = "cat  " + serverInfo.getServerDir() + File.separator + ElasticsearchLocalConfigImpl.CONFIG_PATH + " | grep '\\-Xmx\\|\\-Xms' ";
            String mark = "cat";
            // The two branches differ only in the type label passed to the parser; since the types
            // differ, a server can match at most one of them.
            if (serverInfo.getServertype().equals("E10_ELK") && serverInfo.getServerName().equals("elasticsearch")) {
                response = ExecShellUtil.execShell(serverInfo, cmd, mark);
                if (!StringUtils.isEmpty(response)) {
                    // Empty output, such as a file with no heap lines, adds nothing for this
                    // server.
                    resultList.addAll(ConfigPraseUtil.praseEsConfigItems(serverInfo, "E10_ELK", filePath, response));
                }
            }
            if (serverInfo.getServertype().equals("around_server") && serverInfo.getServerName().equals("elasticsearch")) {
                response = ExecShellUtil.execShell(serverInfo, cmd, mark);
                if (!StringUtils.isEmpty(response)) {
                    resultList.addAll(ConfigPraseUtil.praseEsConfigItems(serverInfo, "around_server", filePath, response));
                }
            }
        }
        return resultList;
    }
}
