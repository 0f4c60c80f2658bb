/*
 * Collects configuration and health facts about a deployment's Nacos, Redis and weaver-ecode
 * servers as flat StaticConfig rows. config walks the server list from ServerInfoManager three
 * times. Nacos servers get the startup script, properties file, version, process, port and
 * cross-server telnet checks. Redis servers get their port and requirepass compared with the cache
 * settings stored in Nacos, and the weaver-ecode micro service gets its logging level read from
 * Nacos. Each check runs a shell command through ExecShellUtil against a ServerInfo and turns the
 * text output into rows keyed by machine IP.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.DataConvertUtil;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;
import weaver.monitor.rule.common.serviceInspection.util.Util;
import weaver.monitor.rule.common.ui.util.NacosUtil;

/**
 * @use nacos配置
 */
public class NacosConfigImpl implements Config {

    /**
     * Both paths are appended to the server's install directory, e.g. dir /opt/nacos gives cat
     * /opt/nacos/conf/application.properties.
     */
    private static final String APP_PROP_PATH = "/conf/application.properties";
    private static final String SHELL_STARTUP_PATH = "/bin/startup.sh";
    /**
     * {localhost}:{port} is replaced as one token by the whole ip:port string in loadNacosVersion,
     * while {host} and {port} below are replaced separately in loadNacosPort.
     */
    private static final String NACOS_VERSION_URL =
            "curl -X GET http://{localhost}:{port}/nacos/v1/console/server/state";
    /**
     * pgrep prints matching process ids, so loadNacosJar counts any non-empty output as a running
     * process.
     */
    private static final String NACOS_JAR_CMD =
            "pgrep -f nacos-server.jar";
    private static final String NACOS_CURL_CMD =
            "curl -X GET \"http://{host}:{port}/nacos\"";

    @Override
    public String groupName() {
        return "Nacos自身配置检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        // The same collection is reused by all three passes below; loadNacosPortOtherServer
        // fetches it again for each Nacos server.
        Collection<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo serverInfo : allServerInfos) {
            // The try sits inside the loop, so an exception from one server is printed and the
            // loop moves on. Each step's rows are added as soon as it returns, so a failure at
            // step 3 keeps the rows of steps 1 and 2 for that server but drops steps 4 to 6.
            try {
                if(serverInfo.getServertype().equals("around_server")
                        && serverInfo.getServerName().equals("nacos")){
                    //1.加载startUp.sh
                    resultList.addAll(loadStartUpSH(serverInfo));
                    //2.加载application.properties
                    resultList.addAll(loadAppProp(serverInfo));
                    //3.加载nacos版本
                    resultList.addAll(loadNacosVersion(serverInfo));
                    //4.检查nacos进程是否运行
                    resultList.addAll(loadNacosJar(serverInfo));
                    //5.检查nacos端口是否正常
                    resultList.addAll(loadNacosPort(serverInfo));
                    //6.其他机器通过配置文件中的端口可连通
                    resultList.addAll(loadNacosPortOtherServer(serverInfo));
                }

            }catch (Exception e){
                e.printStackTrace();
            }}
        //7.各个微服务上缓存配置与redis配置是否一致
        for (ServerInfo serverInfo : allServerInfos) {
            try {
                if(serverInfo.getServertype().equals("around_server")
                        && serverInfo.getServerName().equals("redis")){
                    // loadRedisConfig wraps a failed Nacos lookup in a RuntimeException, which
                    // lands in this catch and yields no row for that Redis server.
                    resultList.addAll(loadRedisConfig(serverInfo));
                }

            }catch (Exception e){
                e.printStackTrace();
            }}
        //8.检查Ecode服务是否是debug
        for (ServerInfo serverInfo : allServerInfos) {
            try {
                if(serverInfo.getServertype().equals("E10_MICRO")
                        && serverInfo.getServerName().equals("weaver-ecode")){
                    // loadEcodeLogConfig catches its own errors, so a failed lookup returns an
                    // empty list rather than reaching this catch.
                    resultList.addAll(loadEcodeLogConfig(serverInfo));
                }

            }catch (Exception e){
                e.printStackTrace();
            }}
        return resultList;
    }


    /**
     * nacos.xmx.xms        startup.sh 中的 Xms/Xmx 配置
     * @param nacosServerInfo
     * @return
     */
    public List<StaticConfig> loadStartUpSH(ServerInfo nacosServerInfo){
        String nacosServerDir = nacosServerInfo.getServerDir();
        List<StaticConfig> resultList = new ArrayList<>();
        String response = null;
        // The whole script is read; picking out the heap options is left to
        // DataConvertUtil.regexGetItem.
        String cmd = "cat " + nacosServerDir + SHELL_STARTUP_PATH;
        String mark = "cat";
        response = ExecShellUtil.execShell(nacosServerInfo, cmd, mark);
        // No row is produced when the command output is null or empty, so an unreadable script
        // leaves nacos.xmx.xms out of the results.
        if(!StringUtils.isEmpty(response)){
            String allXmsXmxStr = DataConvertUtil.regexGetItem(response);
            resultList.add(
                    new StaticConfig(
                            nacosServerInfo.getMachineInfo().getIp(),
                            "-",
                            "-",
                            "nacos.xmx.xms",
                            allXmsXmxStr));
        }

        return resultList;

    }

    /**
     * server.tomcat.threads.max        nacos tomcat 最大线程数
     * server.tomcat.max-connections    nacos tomcat 最大连接数
     * nacos.core.auth.enabled          nacos的auth是否开启
     * server.tomcat.accesslog.enabled  nacos的tomcat访问日志是否开启
     * @return
     */
    public List<StaticConfig> loadAppProp(ServerInfo nacosServerInfo){
        String nacosServerDir = nacosServerInfo.getServerDir();
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = "cat " + nacosServerDir + APP_PROP_PATH;
        String mark = "cat";
        String response = ExecShellUtil.execShell(nacosServerInfo, cmd, mark);

        if(!StringUtils.isEmpty(response)){
            // Each line is split at '=' into a key and value. The four keys below are looked up by
            // exact name, and a key absent from the file still yields a row, with whatever get
            // returns for a missing key.
            Map<String, String> appProps = DataConvertUtil.
                    stringToMap(response, "\n", "=");
            resultList.add(
                    new StaticConfig(
                            nacosServerInfo.getMachineInfo().getIp(),
                            "-",
                            "-",
                            "server.tomcat.threads.max",
                            appProps.get("server.tomcat.threads.max")));
            resultList.add(
                    new StaticConfig(
                            nacosServerInfo.getMachineInfo().getIp(),
                            "-",
                            "-",
                            "server.tomcat.max-connections",
                            appProps.get("server.tomcat.max-connections")));
            resultList.add(
                    new StaticConfig(
                            nacosServerInfo.getMachineInfo().getIp(),
                            "-",
                            "-",
                            "nacos.core.auth.enabled",
                            appProps.get("nacos.core.auth.enabled")));
            resultList.add(
                    new StaticConfig(
                            nacosServerInfo.getMachineInfo().getIp(),
                            "-",
                            "-",
                            "server.tomcat.accesslog.enabled",
                            appProps.get("server.tomcat.accesslog.enabled")));
        }

        return resultList;


    }

    /**
     * nacos.version 当前安装的版本
     * @param nacosServerInfo
     * @return
     */
    public List<StaticConfig> loadNacosVersion(ServerInfo nacosServerInfo){
        String nacosIpPort = nacosServerInfo.getIpPortServer();
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = NACOS_VERSION_URL.replace("{localhost}:{port}", nacosIpPort);
        String mark = "curl";
        String response = ExecShellUtil.execShell(nacosServerInfo, cmd, mark);

        if(!StringUtils.isEmpty(response)){
            // The response must be a JSON object. Non-JSON text makes parseObject throw, which
            // propagates to config and ends that server's remaining checks.
            JSONObject jsonObject = JSON.parseObject(response);
            String version = jsonObject.getString("version");
            resultList.add(
                    new StaticConfig(
                            nacosServerInfo.getMachineInfo().getIp(),
                            "-",
                            "-",
                            "nacos.version",
                            version));
        }
        return resultList;
    }

    /**
     * nacos.jar    nacos-server.jar 进程是否存在 true/false
     * @param nacosServerInfo
     * @return
     */
    public List<StaticConfig> loadNacosJar(ServerInfo nacosServerInfo){
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = NACOS_JAR_CMD;
        String mark = "ps";
        String response = ExecShellUtil.execShell(nacosServerInfo, cmd, mark);
        // Only the presence of output decides the flag; the process ids themselves are not
        // inspected.
        if(!StringUtils.isEmpty(response)){
            resultList.add(
                    new StaticConfig(
                            nacosServerInfo.getMachineInfo().getIp(),
                            "-",
                            "-",
                            "nacos.jar",
                            "true"));
        }else {
            resultList.add(
                    new StaticConfig(
                            nacosServerInfo.getMachineInfo().getIp(),
                            "-",
                            "-",
                            "nacos.jar",
                            "false"));
        }

        return resultList;
    }

    /**
     * nacos.port    nacos端口是否设置正常 true/false
     * @param nacosServerInfo
     * @return
     */
    public List<StaticConfig> loadNacosPort(ServerInfo nacosServerInfo){

        List<StaticConfig> resultList = new ArrayList<>();
        // nacosPort stays empty when the properties file cannot be read or has no server.port. No
        // nacos.port row is then produced at all, unlike loadNacosJar, which adds a row either
        // way.
        String nacosPort = "";
        Map<String, String> appProps = null;
        String cmd = "cat " + nacosServerInfo.getServerDir() + APP_PROP_PATH;
        String mark = "cat";
        String response = ExecShellUtil.execShell(nacosServerInfo, cmd, mark);
        if(!StringUtils.isEmpty(response)){
            appProps =DataConvertUtil.
                    stringToMap(response, "\n", "=");
            nacosPort = appProps.get("server.port");
        }

        String nacosHost = nacosServerInfo.getIpPortServer().split(":")[0];

        String curlCmd = null;
        String curlResponse = null;

        if(StringUtils.isNotBlank(nacosPort)){
            curlCmd = NACOS_CURL_CMD.replace("{host}", nacosHost)
                    .replace("{port}", nacosPort);

            curlResponse =ExecShellUtil.execShell(nacosServerInfo, curlCmd, mark);

            // A true result needs the reply to contain the text ./js/main.js; any other reply, or
            // a null result, is reported as false.
            if(curlResponse != null && curlResponse.contains("./js/main.js")){
                resultList.add(
                        new StaticConfig(
                                nacosServerInfo.getMachineInfo().getIp(),
                                "-",
                                "-",
                                "nacos.port",
                                "true"));
            }else {
                resultList.add(
                        new StaticConfig(
                                nacosServerInfo.getMachineInfo().getIp(),
                                "-",
                                "-",
                                "nacos.port",
                                "false"));
            }
        }

        return resultList;
    }

    /**
     * nacos.telnet.port with other Server 与其他服务的可连通性
     * @param nacosServerInfo
     * @return
     */
    public List<StaticConfig> loadNacosPortOtherServer(ServerInfo nacosServerInfo){

        List<StaticConfig> resultList = new ArrayList<>();
        String nacosPort = "";
        Map<String, String> appProps = null;
        String cmd = "cat " + nacosServerInfo.getServerDir() + APP_PROP_PATH;
        String mark = "cat";
        String response = ExecShellUtil.execShell(nacosServerInfo, cmd, mark);
        if(!StringUtils.isEmpty(response)){
            appProps =DataConvertUtil.
                    stringToMap(response, "\n", "=");
            nacosPort = appProps.get("server.port");
        }

        String nacosHost = nacosServerInfo.getIpPortServer().split(":")[0];

        String curlResponse = null;

        // The same telnet target is used for every server in the list, so each probe tests
        // reachability from that server to the Nacos host and configured port.
        cmd = "telnet " + nacosHost + " " + nacosPort;

        Collection<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        // Every known server runs the probe, the Nacos server included. This adds one row per
        // server, keyed by the probing server's IP rather than the Nacos IP.
        for (ServerInfo serverInfo : allServerInfos) {
            curlResponse =ExecShellUtil.execShell(serverInfo, cmd, mark);

            // telnet prints "Escape character is" once a connection opens, so its presence marks
            // the port as reachable; a refused or timed-out connection gives false.
            if(curlResponse != null && curlResponse.contains("Escape character is")){
                resultList.add(
                        new StaticConfig(
                                serverInfo.getMachineInfo().getIp(),
                                "-",
                                "-",
                                "nacos.telnet.port",
                                "true"));
            }else {
                resultList.add(
                        new StaticConfig(
                                serverInfo.getMachineInfo().getIp(),
                                "-",
                                "-",
                                "nacos.telnet.port",
                                "false"));
            }
        }

        return resultList;
    }

    /**
     *nacos.cache.config         nacos中的缓存配置与redis实际配置是否一致
     * @param redisServerInfo
     * @return
     */
    public List<StaticConfig> loadRedisConfig (ServerInfo redisServerInfo){
        // Both maps use the same three keys, redisHost, redisPort and redisAuth, so compareMaps
        // can match them entry by entry.
        Map<String, String> cacheConfig = new HashMap<>();
        Map<String, String> actualConfig = new HashMap<>();
        List<StaticConfig> resultList= new ArrayList<>();

        Map nacosMap =null;
        try {
            // Values come from the weaver-cache.properties data id in Nacos; a key missing there
            // becomes the text "null" through String.valueOf.
            nacosMap =NacosUtil.getAllConfigByDataId("weaver-cache.properties");

            String redisAuth = String.valueOf(nacosMap.get("weaver.cache.layering-cache.redis.password"));
            cacheConfig.put("redisAuth", redisAuth);
            String redisHost = String.valueOf(nacosMap.get("weaver.cache.layering-cache.redis.host"));
            cacheConfig.put("redisHost", redisHost);
            String redisPort = String.valueOf(nacosMap.get("weaver.cache.layering-cache.redis.port"));
            cacheConfig.put("redisPort", redisPort);
        } catch (Exception e) {
            // Rethrowing ends this check; config catches the exception and prints the trace, so no
            // nacos.cache.config row appears for this server.
            throw new RuntimeException(e);
        }

        // The value is read as ip:port, e.g. redis-host:6379 gives host redis-host and port 6379,
        // and the file read below is <dir>/6379.conf.
        String redisIpPortServer = redisServerInfo.getIpPortServer();
        actualConfig.put("redisHost", redisIpPortServer.split(":")[0]);
        actualConfig.put("redisPort", redisIpPortServer.split(":")[1]);
        String redisDir = redisServerInfo.getServerDir();
        // grep keeps only lines that begin with requirepass, so commented-out settings are
        // ignored.
        String cmd = "cat " + redisDir + "/" + redisIpPortServer.split(":")[1] + ".conf | grep '^requirepass' " ;
        String mark = "cat";
        String response =ExecShellUtil.execShell(redisServerInfo, cmd, mark);
        if(!StringUtils.isEmpty(response)){
            // For a line such as "requirepass abc", the second space-separated token is taken as
            // the value. With no such line, actualConfig has no redisAuth entry, while cacheConfig
            // always has one.
            actualConfig.put("redisAuth", response.trim().split(" ")[1]);
        }

        // Only a single true/false row results; which of host, port or password differed is not
        // reported.
        boolean flag = Util.compareMaps(cacheConfig, actualConfig);
        resultList.add(
                new StaticConfig(
                        redisServerInfo.getMachineInfo().getIp(),
                        "-",
                        "-",
                        "nacos.cache.config",
                        String.valueOf(flag)));
        return resultList;
    }

    /**
     * nacos.ecode.logging
     * @param serverInfo
     * @return
     */
    public List<StaticConfig> loadEcodeLogConfig(ServerInfo serverInfo){
        List<StaticConfig> resultList= new ArrayList<>();
        Map nacosMap =null;
        try {
            // Unlike loadRedisConfig, failures here are printed and swallowed, so config receives
            // an empty list.
            nacosMap =NacosUtil.getAllConfigByDataId("weaver-ecode-service.properties");
            // A missing logging.level.com.weaver.ecode key yields a row with the text "null"
            // rather than no row.
            String ecodeLogging = String.valueOf(nacosMap.get("logging.level.com.weaver.ecode"));
            resultList.add(
                    new StaticConfig(
                            serverInfo.getMachineInfo().getIp(),
                            "-",
                            "-",
                            "nacos.ecode.logging",
                            ecodeLogging));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultList;
    }

}
