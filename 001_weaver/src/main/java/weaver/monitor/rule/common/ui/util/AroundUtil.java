/*
 * Builds lists of "host:port" strings for reaching RabbitMQ management endpoints. On non-Windows
 * systems, hosts come from three sources in turn: database records paired with a port from an
 * ansible yml, server infos of type around_server named rabbitmq with the fixed port 15672, and
 * the comma-separated rabbitMqUrl setting taken verbatim. On Windows, only the database records
 * are used, with a port parsed from a PowerShell config script. getRabbitMqManageHostAuto picks
 * between the two by the running OS.
 */
package weaver.monitor.rule.common.ui.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.util.YamlUtil;

/**
 * rabbitmq 的管理后台工具类
 */
public class AroundUtil {
    public static List<String> getRabbitMqManageHost() {
        //数据库中的ip地址
        List<String> hosts = new ArrayList<>();
        // Any exception in this block, such as a missing yml file, an empty document list or a
        // port not stored as an Integer, is printed and ends the database source early; the later
        // sources still run.
        try {
            List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryHostByTypeAndName("around_server", "rabbitmq", 4);
            String rabbitYmlPath = InstallConstant.PACKAGE_PATH + "ansible-" + "rabbitmq" + File.separator + "rabbitmq" + ".yml";
            List<LinkedHashMap> propList = (List) YamlUtil.getObject(new File(rabbitYmlPath));
            // Only the vars map of the first yml document is read.
            Object vars = propList.get(0).get("vars");
            LinkedHashMap<String, Object> propMap = (LinkedHashMap) vars;
            Integer managementPort = (Integer) propMap.get("rabbitmq_management_port");
            if (managementPort == null) {
                managementPort = PortConstant.RABBITMQ_MANAGEMENT_PORT_VAL;
            }
            for (Map<String, Object> map : mapList) {
                String ip = (String) map.get("ip");
                hosts.add(ip + ":" + managementPort);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<ServerInfo> around_server = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("around_server");

        // Hosts are not deduplicated, so a machine found both by the database query and in these
        // server infos appears twice, possibly with different ports.
        for (ServerInfo serverInfo : around_server) {
            if ("rabbitmq".equals(serverInfo.getServerName())) {
                String ip = serverInfo.getMachineInfo().getIp();
                hosts.add(ip + ":15672");
            }
        }

        //配置文件中的ip地址
        String rabbitMqUrl = SystemSetting.getProperty("rabbitMqUrl");
        if (!StringUtils.isEmpty(rabbitMqUrl)) {
            String[] urls = rabbitMqUrl.split(",");
            for (String url : urls) {
                url = url.trim(); // 去除可能存在的空格
                if (!StringUtils.isEmpty(url)) {
                    hosts.add(url);
                    // 如果URL包含端口号，提取IP地址（用于记录日志）
                    String ip = url.contains(":") ? url.split(":")[0] : url;
                    System.out.println("从配置文件读取的RabbitMQ IP地址: " + ip);
                }
            }
        }
        return hosts;
    }


    public static List<String> getRabbitMqManageHostForWin() {
        // This query runs outside any try, so its exceptions reach the caller; neither server
        // infos nor rabbitMqUrl are consulted here.
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryHostByTypeAndName("around_server", "rabbitmq", 4);
        String redis_install_conf = InstallConstant.PACKAGE_PATH + "windows-" + "rabbitmq" + File.separator + "install_conf.ps1";
        Integer mPort = PortConstant.RABBITMQ_MANAGEMENT_PORT_VAL;
        if (new File(redis_install_conf).exists() && new File(redis_install_conf).isFile()) {
            BufferedReader reader = null;
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(redis_install_conf);
                reader = new BufferedReader(fileReader);
                String line = reader.readLine();
                while (line != null) {
                    // The prefix must start the line exactly, and each later matching line
                    // overrides the port, e.g. "$RABBITMQ_MANAGE_PORT=15673" yields 15673.
                    if (line.startsWith("$RABBITMQ_MANAGE_PORT=")) {
                        String[] split = line.split("=");
                        if (split.length > 1 && !"".equals(split[1])) {
                            try {
                                mPort = Integer.valueOf(split[1]);
                            } catch (Exception e) {
                                // A non-numeric value, including one with trailing spaces, stops
                                // the scan and keeps the port found so far or the default.
                                break;
                            }
                        }
                    }
                    line = reader.readLine();
                }
                reader.close();
                fileReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        List<String> hosts = new ArrayList<>();
        for (Map<String, Object> map : mapList) {
            String ip = (String) map.get("ip");
            hosts.add(ip + ":" + mPort);
        }
        return hosts;
    }


    public static List<String> getRabbitMqManageHostAuto() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return getRabbitMqManageHostForWin();
        } else {
            return getRabbitMqManageHost();
        }
    }
}
