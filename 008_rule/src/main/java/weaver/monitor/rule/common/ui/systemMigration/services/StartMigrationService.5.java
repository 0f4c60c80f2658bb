package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;

public class StartMigrationService {

    public MigrationWsUtil wsUtil = null;


    private static boolean flag = false;

    /**
     * Rewrites two files under the migration's nacosData folder so their middleware addresses
     * point at this environment. A missing file or key is skipped, and true is always returned.
     */
    public boolean handlerWeaverProperties(String migrationUUid) {
        String weaverPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver.properties";
        String rabbitmqUrl = getUrlForCluster("rabbitmq");
        if(new File(weaverPath).exists()){
            Properties properties = PropUtil.getProperties(new File(weaverPath));
            if(properties.containsKey("spring.rabbitmq.host")){
                String value = (String)properties.getProperty("spring.rabbitmq.host");
                // A value that contains "env" is left alone, such as a ${env...} placeholder like
                // those handleWorkflowFile writes. Only literal addresses are replaced.
                if(null != value && !value.contains("env")){
                    SystemMigrationLogger.info("把weaver.properties文件中spring.rabbitmq.host的值从" + value + ",修改为" + rabbitmqUrl);
                    properties.setProperty("spring.rabbitmq.host",rabbitmqUrl);
                    // The whole property set is written back, and only when the key actually
                    // changed.
                    PropUtil.putSafeObjectProperties(weaverPath, new HashMap(properties));
                }
            }
        }

        /** weaver-im.properties 文件中的mongodb配置项问题 **/
        String imPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-im.properties";
        String mongodbUrl = getUrlForCluster("mongodb");
        Properties properties;
        if(new File(imPath).exists()){
            properties = PropUtil.getProperties(new File(imPath));
            if(properties.containsKey("weaver.im.mongodb.addrs")){
                String value = (String)properties.getProperty("weaver.im.mongodb.addrs");
                if(null != value && !value.contains("env")){
                    SystemMigrationLogger.info("把weaver-im.properties文件中weaver.im.mongodb.addrs的值从" + value + ",修改为" + mongodbUrl);
                    properties.setProperty("weaver.im.mongodb.addrs",mongodbUrl);
                    PropUtil.putSafeObjectProperties(imPath, new HashMap(properties));
                }
            }
        }
        return true;
    }

    /**
     * Points the single sign-on backserver's redis host and port at this environment's redis. Only
     * the first registered node is handled. Returns false only when no such node is registered.
     */
    public boolean handlerBackServerApplication() {
        String redisUrl = getUrlForCluster("redis");
        String redisHost = "";
        String redisPort = getRedisPort();
        SystemMigrationLogger.info("redisUrl:" + redisUrl + " redisHost:" + redisHost + " redisPort:" + redisPort);
        //处理集群的情况
        if(redisUrl.contains(",")){
            //集群返回的格式  10.2.160.201:6379,10.2.160.202:6379,10.2.160.203:6379
            String[] redisUrls = redisUrl.split(",");
            // Cluster example: "h1:6379,h2:6379,h3:6379" builds ",h1,h2,h3". The replaceFirst
            // below drops the leading comma, giving "h1,h2,h3".
            for (String url : redisUrls) {
                redisHost += "," + url.split(":")[0];
            }
            redisHost = redisHost.replaceFirst(",", "");
        }else{
            // Single node: "h1:6379" gives "h1". The port always comes from getRedisPort, not from
            // this url.
            redisHost = redisUrl.split(":")[0];
        }

        //找到单点登录服务的节点，只处理第一个
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-intunifyauth-backserver");
        if(infoList.size() > 0){
            for (ServerInfo info : infoList) {
                String machineId = info.getMachineInfo().getId();
                String appProFilePath = info.getInstallPath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator +
                        "WEB-INF" + File.separator + "classes" + File.separator + "application.properties";

                //单点登录服务在指定机器上，直接修改本地文件
                if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)){
                    File file = new File(appProFilePath);
                    if(!file.exists()){
                        SystemMigrationLogger.info("找不到application.properties文件，不需要处理");
                        // A missing file counts as done, so true is returned and no other node is
                        // tried.
                        return true;
                    }
                    Properties properties = PropUtil.getProperties(file);
                    properties.setProperty("cas.ticket.registry.redis.host", redisHost);
                    properties.setProperty("cas.ticket.registry.redis.port", redisPort);
                    PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap(properties));
                    SystemMigrationLogger.info("处理" + appProFilePath + "文件中redis地址和端口完成");
                    return true;
                }else{
                    //单点登录服务在其它节点，调用代理节点处理
                    Map<String, Object> map = new HashMap<>();
                    map.put("appProFilePath", appProFilePath);
                    map.put("redisHost", redisHost);
                    map.put("redisPort", redisPort);
                    //调用接口
                    String respon = HttpClient.doPostSecurity("handlerBackServerApplication", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 21600000, 15000);
                    SystemMigrationLogger.info("调用代理节点关闭鉴权返回值:" + respon);
                    return true;
                }

            }
        }
        return false;

    }

    /**
     * wsUtil must be assigned before this is called, because the failure path sends through it.
     * Returns true even when writing fails.
     */
    public boolean handleWorkflowFile(File file) {
        //修改workflow.properties文件中spring.elasticsearch.rest.uris、spring.elasticsearch.rest.username和spring.elasticsearch.rest.password三个配置项
        Properties workflowPro = PropUtil.getProperties(file);
        try {
            //以防配置文件中没有这些配置项，不在判断key的情况下直接put
            workflowPro.setProperty("spring.elasticsearch.rest.uris", "${env.weaver.common.esearch.client.elasticsearch.hosts}");
            workflowPro.setProperty("spring.elasticsearch.rest.username", "${env.weaver.common.esearch.client.elasticsearch.account}");
            workflowPro.setProperty("spring.elasticsearch.rest.password", "${env.weaver.common.esearch.client.elasticsearch.password}");
            PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap(workflowPro));
        } catch (Exception e) {
            e.printStackTrace();
            wsUtil.sendWsMessage("处理workflow配置文件失败，请联系李明检查" + file.getAbsolutePath(), 0);
        }
        return true;
    }


    public boolean handleEsearchFile(File file) {
        //修改esearch.properties文件中的三个配置项
        Properties esPro = PropUtil.getProperties(file);
        try {
            esPro.setProperty("weaver.common.esearch.client.elasticsearch.hosts", "${env.weaver.common.esearch.client.elasticsearch.hosts}");
            esPro.setProperty("weaver.common.esearch.client.elasticsearch.account", "${env.weaver.common.esearch.client.elasticsearch.account}");
            esPro.setProperty("weaver.common.esearch.client.elasticsearch.password", "${env.weaver.common.esearch.client.elasticsearch.password}");
            //处理weaver.eteams.internal.url的值含有null的问题
            if (esPro.containsKey("weaver.eteams.internal.url")) {
                //先判断是否包含null,如果包含则需要从around_server表查询nginx地址然后赋值
                String value = (String) esPro.getProperty("weaver.eteams.internal.url");
                // A literal "null" in the value is replaced by the nginx address taken from
                // around_server.
                if (value.contains("null")) {
                    //获取nginx地址
                    List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");
                    if (null == mapList || mapList.size() < 1) {
                        SystemMigrationLogger.info("无法获取当前nginx地址，停止导入nacos信息");
                        // Returns before saving, so the three ES placeholders set above are not
                        // written either.
                        return false;
                    }
                    String nowNginxUrl = "";
                    // Only the last row's ip:port survives this loop.
                    for (Map<String, Object> map : mapList) {
                        // A missing map value turns into the text "null" here, because of string
                        // concatenation.
                        String ip = map.get("ip") + "";
                        String port = map.get("port") + "";
                        nowNginxUrl = ip + ":" + port;
                    }
                    esPro.setProperty("weaver.eteams.internal.url", nowNginxUrl);

                }
            }

            PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap(esPro));
            SystemMigrationLogger.info("处理" + file.getAbsolutePath() + "文件中ES地址完成");
        } catch (Exception e) {
            e.printStackTrace();
            wsUtil.sendWsMessage("处理elasticsearch配置文件失败，请联系李明检查" + file.getAbsolutePath(), 0);
        }
        return true;
    }

    /**
     * Uses the first redis row. Returns "" when there are no rows, and a missing password becomes
     * the text "null".
     */
    public String getRedistPassword() {
        List<Map<String, Object>> esList = AroundServerManager.getInstance().queryByType("redis");
        if (null != esList && esList.size() > 0) {
            String password = esList.get(0).get("password") + "";
            return password;
        }
        return "";
    }

    public String getESAccountPassword() {
        List<Map<String, Object>> esList = AroundServerManager.getInstance().queryByType("elasticsearch");
        if (null != esList && esList.size() > 0) {
            String password = esList.get(0).get("password") + "";
            return password;
        }
        return "";
    }

    /**
     * Returns the first row's port. Falls back to 20100 when no redis row exists.
     */
    public String getRedisPort() {
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("redis");
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                String port = mapObj.get("port") + "";
                SystemMigrationLogger.info("getRedisPort获取到redis端口:" + port);
                return port;
            }
        } else {
            SystemMigrationLogger.info("getRedisPort获取不到redis端口，请检查around_server表");
        }
        return "20100";
    }

    /**
     * A row whose ip is "h1,h2" with port 9200 yields "h1:9200,h2:9200", so all ips in a row share
     * its port. Returns "" when no rows exist.
     */
    public String getUrlForCluster(String type) {
        String url = "";
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType(type);
        if (null != mapList && mapList.size() > 0) {
            //  10.2.160.201:9200,10.2.160.202:9200,10.2.160.201:9571
            for (Map<String, Object> mapObj : mapList) {
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                if (null != ip && ip.length() > 0 && ip.contains(",")) {
                    String[] ips = ip.split(",");
                    for (String strIp : ips) {
                        url += "," + strIp + ":" + port;
                    }
                    url = url.replaceFirst(",", "");
                } else {
                    url = ip + ":" + port;
                }
            }
        }
        // Removes the "null" text that missing ip or port values produce, so "h1:null" becomes
        // "h1:".
        if (url.contains("null")) {
            url = url.replaceAll("null", "");
        }
        SystemMigrationLogger.info("getUrlForCluster获取到" + type + "集群地址:" + url);
        return url;
    }

    /**
     * True only when weaver-env.properties exists as a regular file.
     */
    public boolean hasEnvFile(String migrationUUid) {
        String envPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-env.properties";
        File file = new File(envPath);
        if (file.exists() && file.isFile()) {
            return true;
        }
        return false;
    }

    /**
     * True only when the first redis row and the first ES row both hold comma-separated ip lists.
     * Returns false when either type has no rows.
     */
    public boolean isCluster() {
        List<Map<String, Object>> mapListRedis = AroundServerManager.getInstance().queryByType("redis");
        List<Map<String, Object>> mapListEs = AroundServerManager.getInstance().queryByType("elasticsearch");
        if (null != mapListRedis && mapListRedis.size() > 0 && null != mapListEs && mapListEs.size() > 0) {
            //先判断的是Redis的ip
            String redisIp = mapListRedis.get(0).get("ip") + "";
            //然后判断es的ip地址
            String esIp = mapListEs.get(0).get("ip") + "";
            if (redisIp.contains(",") && esIp.contains(",")) {
                return true;
            } else if (redisIp.contains(",") || !esIp.contains(",")) {
                SystemMigrationLogger.info("redis和es配置是否是集群不一致，请检查around_server表");
                return false;
            }
        } else {
            SystemMigrationLogger.info("检测不到ES和REDIS的配置，请检查around_server表");
        }
        return false;
    }

    /**
     * Returns the first row's ip:port. When no row exists it reports through wsUtil, which must
     * already be assigned, and returns "".
     */
    public String getUrlForStandAloneRedis() {
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("redis");
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                return ip + ":" + port;
            }
        }
        SystemMigrationLogger.info("周边单机环境，获取不到redis地址，请联系李明检查");
        wsUtil.sendWsMessage("周边单机环境，获取不到redis地址，请联系李明检查", 0);
        return "";
    }

    /**
     * "h1:6379,h2:6379" gives "h1,h2". A single address without a comma returns "", and entries
     * that are not exactly host:port are dropped.
     */
    public String getRedisHostsFromUrl(String url) {
        String hosts = "";
        if (url.contains(",") && url.contains(":")) {
            String[] arr = url.split(",");
            for (String s : arr) {
                String[] ipPort = s.split(":");
                if (ipPort.length == 2) {
                    hosts += "," + ipPort[0];
                }
            }
        }
        if (hosts.contains(",")) {
            return hosts.replaceFirst(",", "");
        }
        return "";
    }

    /**
     * 处理weaver-env.properties文件，并分发到二开和IM目录下
     *
     * @return 始终返回true
     */
    public boolean handleWeaverEnvProperties(String migrationUUid) {
        SystemMigrationLogger.info("开始weaver-env.properties文件");
        String envPath = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-env.properties";
        File file = new File(envPath);
        if (file.exists() && file.isFile()) {
            try {
                // These run before the copies below, so the copies carry the changes. An exception
                // is only logged, so copying still goes ahead with a partly processed file.
                handleEnvFileRabbitMq(file);
                handleEnvFileMomgo(file);
                SystemMigrationLogger.info("调用FixClusterOrSentinelRedis方法，处理env和cache里的redis配置文件处理完成");
                SystemMigrationLogger.info("weaver-env.properties文件处理完成");
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("处理weaver-env.properties文件异常:" + e.toString());
            }
            SystemMigrationLogger.info("将处理完的weaver-env.properties文件分发到二开和IM目录下");
            /**
             * 分发到二开配置项中
             */
            boolean flag = false;
            File secondevPath = new File(ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-secondev-service" + File.separator + "weaver-env.properties");
            // An existing target is overwritten. If the target file is absent, nothing is copied
            // there.
            if (secondevPath.exists() && secondevPath.isFile()) {
                flag = FileUtil.copyFileUsingFileChannels(file.getAbsolutePath(), ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-secondev-service" + File.separator + "weaver-env.properties");
                SystemMigrationLogger.info("weaver-env.properties文件分发secondev完成:" + flag);
            }

            /**
             * 分发IM配置项中
             */
            File imPath = new File(ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im" + File.separator + "weaver-env.properties");
            if (imPath.exists() && imPath.isFile()) {
                flag = FileUtil.copyFileUsingFileChannels(file.getAbsolutePath(), ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im" + File.separator + "weaver-env.properties");
                SystemMigrationLogger.info("weaver-env.properties文件分发weaver-im完成:" + flag);

                String weaverImFix = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData_weaver-im" + File.separator + "weaver-im-fix.properties";
                // Only done when the IM env file exists. The copy's result is not checked.
                FileUtil.copyFileUsingFileChannels(weaverImFix, ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid + File.separator + "nacosData" + File.separator + "weaver-im-fix.properties");
            }
            return true;
        } else {
            SystemMigrationLogger.info("weaver-env.properties文件不存在，无需处理");
            return true;
        }

    }

    /**
     * For each ES row, only keys that already exist are overwritten. A hosts key whose current
     * value contains "null" is skipped.
     */
    public void handleEnvFileES(File filePath, Properties properties) {
        //从around_server表查询ES的地址
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("elasticsearch");
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                // A missing username or password is written as the text "null".
                String username = mapObj.get("username") + "";
                String password = mapObj.get("password") + "";
                //修改env.weaver.common.esearch.client.elasticsearch.account
                if (null != properties.getProperty("env.weaver.common.esearch.client.elasticsearch.account")) {
                    properties.setProperty("env.weaver.common.esearch.client.elasticsearch.account", username);
                }
                if (null != properties.getProperty("env.weaver.common.esearch.client.elasticsearch.password")) {
                    properties.setProperty("env.weaver.common.esearch.client.elasticsearch.password", password);
                }

                if (null != properties.getProperty("env.weaver.common.esearch.client.elasticsearch.hosts") && !properties.getProperty("env.weaver.common.esearch.client.elasticsearch.hosts").contains("null")) {
                    //ip格式需要处理成 10.2.160.201:9200,10.2.160.202:9200,10.2.160.201:9571 这种格式
                    if (ip.contains(",")) {
                        String[] ips = ip.split(",");
                        String url = "";
                        for (String strIp : ips) {
                            url += "," + strIp + ":" + port;
                        }
                        url = url.replaceFirst(",", "");
                        SystemMigrationLogger.info("集群环境替换weaver.common.esearch.client.elasticsearch.hosts对应地址信息:" + url);
                        properties.setProperty("env.weaver.common.esearch.client.elasticsearch.hosts", url);
                    } else {
                        SystemMigrationLogger.info("单机环境替换weaver.common.esearch.client.elasticsearch.hosts对应地址信息:" + ip + ":" + port);
                        properties.setProperty("env.weaver.common.esearch.client.elasticsearch.hosts", ip + ":" + port);
                    }
                }
                if (null != properties.getProperty("env.spring.elasticsearch.rest.uris") && !properties.getProperty("env.spring.elasticsearch.rest.uris").contains("null")) {
                    //ip格式需要处理成 10.2.160.201:9200,10.2.160.202:9200,10.2.160.201:9571 这种格式
                    if (ip.contains(",")) {
                        String[] ips = ip.split(",");
                        String url = "";
                        for (String strIp : ips) {
                            url += "," + strIp + ":" + port;
                        }
                        url = url.replaceFirst(",", "");
                        SystemMigrationLogger.info("集群环境替换spring.elasticsearch.rest.uris对应地址信息:" + url);
                        properties.setProperty("env.spring.elasticsearch.rest.uris", url);
                    } else {
                        properties.setProperty("env.spring.elasticsearch.rest.uris", ip + ":" + port);
                    }
                }
                SystemMigrationLogger.info("处理es配置文件完成，保存文件");
                // The file is saved once per row, so with several ES rows the last row's values
                // end up on disk.
                PropUtil.putSafeObjectProperties(filePath.getAbsolutePath(), new HashMap(properties));
            }
        }
    }


}
