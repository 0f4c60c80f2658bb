/*
 * Backs up RabbitMQ broker definitions as JSON files for a system migration. bakRabbitMQ fetches
 * one broker's definitions over HTTP and writes the response body to a given file. Test looks up
 * the configured RabbitMQ credentials and server entries, builds a management URL and a target
 * file per server, calls bakRabbitMQ for each, and logs the outcome.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;

public class RabbitMQService {
    /**
     * 备份RabbitMQ JSON数据
     * @param rabbitmqUrl
     * @param rabbitmqUsername
     * @param rabbitmqPassword
     * @param rabbitMQFileName
     * @param rabbitMQFile
     * @return
     */
    public static boolean bakRabbitMQ(String rabbitmqUrl, String rabbitmqUsername, String rabbitmqPassword,String rabbitMQFileName, File rabbitMQFile) {
        // Credentials are joined as user:password and Base64-encoded with the platform default
        // charset; the result travels as the auth query parameter, not as an HTTP header.
        String rabbitmqAuth =
                Base64.getEncoder().encodeToString((rabbitmqUsername + ":" + rabbitmqPassword).getBytes());
        String url = rabbitmqUrl + "/api/definitions?download="+rabbitMQFileName+"&auth=" + rabbitmqAuth;
        String resnpose = HttpClient.doGetForLicense(url).entity;
        // A null body, or one of at most one character, counts as no data, so nothing is written
        // and false is returned.
        if (null != resnpose && resnpose.length() > 1) {
            // 将json字符串写入到本地作为备份文件
            try {
                // createNewFile does not create parent directories, so a missing parent raises
                // IOException and the method returns false; Test creates the directory before
                // calling.
                if (!rabbitMQFile.exists()) {
                    rabbitMQFile.createNewFile();
                }
                // FileWriter opened without append mode truncates, so an existing backup with the
                // same name is replaced by the new response.
                try (FileWriter fw = new FileWriter(rabbitMQFile.getAbsoluteFile());
                     BufferedWriter bw = new BufferedWriter(fw)) {
                    bw.write(resnpose);
                }
                SystemMigrationLogger.info("RabbitMQ数据备份成功");
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 测试 rabbitMQ
     */
    public static void Test() {
        // 先确认当前环境有无rabbitMQ
        List<Map<String, Object>> rabbitMQMap = AroundServerManager.getInstance().queryByType("rabbitmq");
        // Each record supplies credentials, but the server list below is fetched independently of
        // it, so with two records every server is backed up twice and the second write replaces
        // the first file. A missing username or password becomes the text "null" through string
        // concatenation.
        if (null != rabbitMQMap && rabbitMQMap.size() > 0) {
            for (Map<String, Object> map : rabbitMQMap) {
                String username = map.get("username") + "";
                String password = map.get("password") + "";
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("rabbitmq");
                for (ServerInfo info : infoList) {
                    String ip = info.getMachineInfo().getIp();
                    // Port 15672 is the RabbitMQ management HTTP port, which serves
                    // /api/definitions.
                    String rabbitMQUrl = "http://" + ip + ":15672";
                    String rabbitMQDataDir = "/opt/e-monitor/migration/20230411113025" + File.separator + "rabbitMQData";
                    if (!new File(rabbitMQDataDir).exists()) {
                        new File(rabbitMQDataDir).mkdirs();
                    }
                    // The same name is sent as the download parameter, so each server ends up with
                    // its own <ipPortServerName>_rabbitMq.json file under the fixed data
                    // directory.
                    String fileName = info.getIpPortServerName() + "_rabbitMq.json";
                    File rabbitMqJsonFile = new File(rabbitMQDataDir + File.separator + fileName);
                    boolean rabbitFlag = bakRabbitMQ(rabbitMQUrl, username, password,fileName,rabbitMqJsonFile);
                    if (rabbitFlag) {
                        SystemMigrationLogger.info("RabbitMq对应json数据备份成功");
                    } else {
                        SystemMigrationLogger.info("RabbitMq对应json数据备份失败");
                    }
                }
            }
        } else {
            SystemMigrationLogger.info("当前环境没有RabbitMq，不做RabbitMQ数据备份");
        }
    }
}
