/*
 * Builds log-shipping configuration for Filebeat and Logstash, writes it to the target machine and
 * restarts the matching service. Filebeat YAML is assembled in code from the DTO's applications
 * and two position-paired property lists. Logstash config comes from a template file whose
 * placeholders are filled from arguments and Nacos credentials. In both flows, a target IP that is
 * the master monitor has its old file renamed and the new one written through local calls. Any
 * other IP gets the same two steps as HTTP shell and file requests. Each flow finishes with
 * restartService, which stops and then starts the service by id.
 */
package weaver.monitor.rule.common.ui.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.dto.ElkInfoDto;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.util.UtilShell;

public class FilebeatUtil {

    private static final Logger logger = Logger.getLogger(FilebeatUtil.class);

    private static boolean isEnableGenFilebeatConfig = false;

    private static boolean isEnableGenLogstashConfig = false;

    /**
     * 生成Filebeat配置文件，并重启服务
     *
     * @param serviceId 服务ID
     */
    public static boolean generateFilebeatConfig(String serviceId, ElkInfoDto filebeatDto, String kafkaHosts) {
        try {
            if (null == filebeatDto || StringUtils.isEmpty(kafkaHosts)) {
                logger.warn("Param filebeatDto can not be null, Please check your parameters in filebeatDto");
                return false;
            }
            if (null == filebeatDto.getApplicationInfos() || filebeatDto.getApplicationInfos().size() == 0) {
                logger.warn("Param filebeatDto.getApplicationInfos can not be null ");
                return false;
            }
            String begin = "filebeat:\n" +
                    "  inputs:";
            // The log list and the document list are paired by index, so the nth log file gets the
            // nth document name. Each default has eleven entries, and sys-provider.log and
            // sys-consumer.log both map to sys-dubbo.
            String[] serviceLogs = SystemSetting.getRealProperty("elk-genFilebeat-logs", "sys-provider.log,sys-consumer.log,sys-http.log,sys-sql.log,sys-redis.log,sys.log,sys-err.log,sys-sharding.log,sys-dubboThreadPool.log,sys-sqlFast.log,sys-bigSql.log").split(",");
            String[] serviceDocuments = SystemSetting.getRealProperty("elk-genFilebeat-documents", "sys-dubbo,sys-dubbo,sys-http,sys-sql,sys-redis,sys-log,sys-err,sys-sharding,sys-dubbothreadpool,sys-sqlfast,sys-bigsql").split(",");
            StringBuilder logContent = new StringBuilder(begin);
            // Every application gets one input block per configured log file, so two applications
            // with the default list produce twenty-two inputs.
            for (ElkInfoDto.ApplicationInfo app : filebeatDto.getApplicationInfos()) {
                int logCount = 0;
                for (String serviceLog : serviceLogs) {
                    // Trims a single trailing slash on the DTO itself, so "/opt/app/" becomes
                    // "/opt/app" and the path reads "/opt/app/logs/sys.log". Only the first inner
                    // pass changes anything, and "//" loses just one slash.
                    if (app.getServicePath().endsWith("/")) {
                        app.setServicePath(app.getServicePath().substring(0, app.getServicePath().length() - 1));
                    }
                    // Because fields_under_root is true, document sits at the top level of each
                    // event, which is where the Kafka topic pattern below reads it.
                    String logStr = "\n" +
                            "  - type: log\n" +
                            "    enabled: true\n" +
                            "    paths:\n" +
                            "      - " + app.getServicePath() + "/logs/" + serviceLog + "\n" +
                            "    multiline.negate: true\n" +
                            "    multiline.match: after\n" +
                            "    multiline.pattern: '^\\[|^ \\['\n" +
                            "    multiline.timeout: 2s\n" +
                            "    tail_files: true\n" +
                            "    fields:\n" +
                            "      document: " + serviceDocuments[logCount] + "\n" +
                            "      ip: " + filebeatDto.getIp() + "\n" +
                            "      host: " + filebeatDto.getHostName() + "\n" +
                            "      app_name: " + app.getServiceName() + "\n" +
                            "    fields_under_root: true";
                    logCount++;
                    logContent.append(logStr);
                }
            }
            // The Java escape writes a literal "\${path.config}" into the file. The topic pattern
            // sends each event to "log-" plus its document value, so sys-dubbo events land in
            // log-sys-dubbo.
            logContent.append("\n" +
                    "filebeat.config.modules:\n" +
                    "  path: \\${path.config}/modules.d/*.yml\n" +
                    "  reload.enabled: true\n" +
                    "\n" +
                    "output.kafka:\n" +
                    "  hosts: " + kafkaHosts + "\n" +
                    "  topic: \"log-%{[document]}\"  \n" +
                    "  max_message_bytes: 10000000\n" +
                    "  compression: gzip");

            // The master monitor edits the file on its own disk. Any other IP is driven through
            // HTTP requests to that machine.
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor_ByIp(filebeatDto.getIp());
            if (masterMonitor) {
                String filebeatOaConfigPath = filebeatDto.getFilebeatConfigPath() + File.separator + "filebeat_oa.yml";
                // Renames the old file to a backup named by appending the dd-MM-yyyy-HH:mm:ss
                // timestamp directly after ".yml". Arguments go as a list, so no shell quoting is
                // needed here.
                UtilShell.getInstance().doLinuxShell(
                        Arrays.asList("mv", filebeatOaConfigPath, filebeatOaConfigPath + new SimpleDateFormat("dd-MM-yyyy-HH:mm:ss").format(new Date())),
                        new File(RuntimeUtil.E_MONITOR_ROOT_PATH), "", 60000L, "");

                // Only a failed local write returns false before the restart.
                if (!doingConfigFile(filebeatOaConfigPath, logContent.toString())) {
                    return false;
                }

            } else {
                Map<String, Object> req = new HashMap<>();
                String filebeatOaConfigPath = filebeatDto.getFilebeatConfigPath() + File.separator + "filebeat_oa.yml";
                // The remote command is one shell string, so both paths are quoted to keep spaces
                // or quotes in the configured directory from splitting the arguments.
                String shell = "mv " + shellQuote(filebeatOaConfigPath) + " " + shellQuote(filebeatOaConfigPath + new SimpleDateFormat("dd-MM-yyyy-HH:mm:ss").format(new Date()));
                req.put("shell", shell);
                // The responses of both remote calls are not inspected. Only an exception from
                // HttpClient reaches the catch and yields false.
                HttpClient.doPostSecurityByIp("DO_LINUXSHELL", filebeatDto.getIp(), req, 6000000, 60000);

                req = new HashMap<>();
                req.put("fileName", filebeatOaConfigPath);
                req.put("fileValue", logContent.toString());
                HttpClient.doPostSecurityByIp("DO_fILE", filebeatDto.getIp(), req, 6000000, 60000);
            }
            // Runs only after the new file is in place, so the service starts with the new
            // configuration.
            restartService(serviceId);

            return true;
        } catch (Exception e) {
            logger.error("Generate FilebeatYaml error", e);
            return false;
        }
    }

    /**
     * 根据模板及实时配置，生成Logstash配置文件
     *
     * @param serviceId         服务ID
     * @param logstashIp        logstash服务IP
     * @param logstashPath      logstash路径
     * @param kafkaHosts        kafka地址
     * @param elasticSearchHosts ES的地址和端口号
     */
    public static boolean generateLogstashConfig(String serviceId, String logstashIp, String logstashPath, String kafkaHosts, String elasticSearchHosts) {
        try {
            // A missing or unreadable template comes back as null and stops here before any file
            // is touched.
            String content = readContentFromTemplate();
            if (StringUtils.isEmpty(content)) {
                logger.warn("Generate logstashConfig content is null..... Please check filePath");
                return false;
            }
            // String.replace throws on a null replacement, so a null kafkaHosts or
            // elasticSearchHosts ends in the catch and returns false.
            content = content.replace("#{kafkaHosts}", kafkaHosts);
            content = content.replace("#{elasticSearchHosts}", elasticSearchHosts);
            boolean isEnableEsAuth = false;
            // Credentials are inserted only when all three hold: the Nacos config is non-empty, at
            // least one elasticsearch entry exists, and both username and password are non-blank.
            Map<String, Object> config = NacosUtil.getAllConfigByDataId("weaver-architecture-service.properties");
            if (config != null && config.size() > 0) {
                List<Map<String, Object>> esList = AroundServerManager.getInstance().queryByType("elasticsearch");
                if (esList.size() > 0) {
                    String esUserName = (String) config.get("weaver.architecture.es.server.username");
                    String esPassword = (String) config.get("weaver.architecture.es.server.password");
                    if (StringUtils.isNotBlank(esUserName) && StringUtils.isNotBlank(esPassword)) {
                        isEnableEsAuth = true;
                        content = content.replace("#{elasticUserName}", "user => \"" + esUserName + "\"");
                        content = content.replace("#{elasticPassword}", "password => \"" + esPassword + "\"");
                    }
                }
            }
            // When auth is not enabled, both placeholders are blanked so no "#{...}" text is left
            // in the file.
            if (!isEnableEsAuth) {
                content = content.replace("#{elasticUserName}", "");
                content = content.replace("#{elasticPassword}", "");
            }
            Map<String, Object> req = new HashMap<>();
            String logstashConfigPath = logstashPath + File.separator + "config" + File.separator + "logstash.conf";
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor_ByIp(logstashIp);

            // Mirrors the Filebeat flow: rename the old file with a timestamp suffix, then write
            // the new content locally or over HTTP.
            if (masterMonitor) {
                UtilShell.getInstance().doLinuxShell(
                        Arrays.asList("mv", logstashConfigPath , logstashConfigPath + new SimpleDateFormat("dd-MM-yyyy-HH:mm:ss").format(new Date())),
                        new File(RuntimeUtil.E_MONITOR_ROOT_PATH), "", 60000L, "");

                if (!doingConfigFile(logstashConfigPath, content.toString())) {
                    return false;
                }

            } else {
                String shell = "mv " + shellQuote(logstashConfigPath) + " " + shellQuote(logstashConfigPath + new SimpleDateFormat("dd-MM-yyyy-HH:mm:ss").format(new Date()));
                req.put("shell", shell);
                HttpClient.doPostSecurityByIp("DO_LINUXSHELL", logstashIp, req, 6000000, 60000);

                req = new HashMap<>();
                req.put("fileName", logstashConfigPath);
                req.put("fileValue", content);
                HttpClient.doPostSecurityByIp("DO_fILE", logstashIp, req, 6000000, 60000);
            }
            // Ownership and permission changes are always sent over HTTP, even when the target is
            // the master handled locally above.
            String shell = "chown -R logstash:logstash " + shellQuote(logstashPath);
            req = new HashMap<>();
            req.put("shell", shell);
            System.out.println("filebeat shell:" + shell);
            String do_linuxshell = HttpClient.doPostSecurityByIp("DO_LINUXSHELL", logstashIp, req, 6000000, 60000);
            System.out.println("filebeat shell:" + do_linuxshell);

            shell = "chmod 755 " + shellQuote(logstashConfigPath);
            req = new HashMap<>();
            req.put("shell", shell);
            System.out.println("filebeat chmod:" + shell);
            String do_linuxshell1 = HttpClient.doPostSecurityByIp("DO_LINUXSHELL", logstashIp, req, 6000000, 60000);
            System.out.println("filebeat chmod:" + do_linuxshell1);

            shell = "chmod 755 " + shellQuote(logstashPath);
            req = new HashMap<>();
            req.put("shell", shell);
            HttpClient.doPostSecurityByIp("DO_LINUXSHELL", logstashIp, req, 6000000, 60000);

            // The template flow restarts the same way as the Filebeat flow, by stopping and then
            // starting through ServerAction.
            restartService(serviceId);
            return true;
        } catch (Exception e) {
            logger.error("Generate logstash error", e);
            return false;
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell
     * rejoins it. For example, a'b becomes 'a'\''b'. A null value becomes 'null'.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Stop must come before start. Both calls receive the same map, which carries only the service
     * id.
     */
    private static void restartService(String serviceId) {
        // 先停止服务，再重新启动
        HashMap<String, Object> serverInfoMap = new HashMap<String, Object>();
        serverInfoMap.put("id", serviceId);

        logger.info("停止服务：" + serviceId);
        System.out.println("停止服务：" + serviceId);
        ServerAction.getInstance().stopServer(serverInfoMap);
        System.out.println("启动服务：" + serviceId);
        logger.info("启动服务：" + serviceId);
        ServerAction.getInstance().startServer(serverInfoMap);
        logger.info("logstash restart serviceId={}", serviceId);
    }

    /**
     * Looks in the monitor app conf directory first and then in the bundled update path. It
     * returns null if neither file exists or reading fails.
     */
    private static String readContentFromTemplate() {
        try {
            String logstashPath = RuntimeUtil.getMonitorAppConf() + File.separator + "logstash.conf";
            File file = new File(logstashPath);
            if (!file.exists()) {
                logstashPath = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "app/updateMasterAndAgent/e-monitor/app/config/logstash.conf";
                file = new File(logstashPath);
                if (!file.exists()) {
                    logger.warn("LogstashPath not found");
                    return null;
                }
            }
            try (BufferedReader br = Files.newBufferedReader(Paths.get(logstashPath))) {
                StringBuilder content = new StringBuilder();
                String line;
                // readLine strips line endings, so each line gets "\n" back. The result ends with
                // a newline even when the file did not.
                while ((line = br.readLine()) != null) {
                    content.append(line).append("\n");
                }
                return content.toString();
            } catch (Exception e) {
                logger.error("Read logstash.conf error", e);
                return null;
            }

        } catch (Exception e) {
            logger.error("Read logstash.conf error", e);
            return null;
        }

    }
    /**
     * Creates any missing parent directories, then overwrites the file from the start. Returns
     * false only when opening or writing throws an IOException.
     */
    public static Boolean doingConfigFile(String fileName, String fileValue) {
        BufferedWriter bw = null;
        File shell = new File(fileName);
        if (!shell.getParentFile().exists()) {
            shell.getParentFile().mkdirs();
        }
        try {
            bw = new BufferedWriter(new FileWriter(shell));
            bw.write(fileValue);
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException ignored) {
                }
            }
        }
        return true;
    }
}
